package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.plugin.lucene.LucenePrefixExtractorForTextPage;
import com.valtevik.smartautocomplete.plugin.none.NonePrefixExtractor;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIPrefixExtractorForTextPage;

import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Provides the prefix extractor and completion details provider
 * for Text page.
 *
 */
public class ImplementationDispatcherForTextPage extends ImplementationDispatcher {
  
  
  /**
   * Constructor.
   * 
   * @param document The document.
   * @param projectIndexer The local project indexer.
   * @param wsOptionsStorage Workspace options storage.
   * @param openAIFacade Implementation of the OpenAI features.
   * @param textComponent The text component
   */
  public ImplementationDispatcherForTextPage(
      Document document, 
      ProjectIndexer projectIndexer,
      WSOptionsStorage wsOptionsStorage, 
      OpenAIFacade openAIFacade, JTextComponent textComponent) {
    // The superclass reads the selection; the providers are created below, before the dispatcher
    // is used.
    super(wsOptionsStorage);
    
    // All extractors read the same Swing Document and compute prefixes at the offset passed in.
    PrefixExtractor builtInPrefixExtractor = new LucenePrefixExtractorForTextPage(document);
    PrefixExtractor openAIPrefixExtractor = new OpenAIPrefixExtractorForTextPage(document);
    PrefixExtractor nonePrefixExtractor = new NonePrefixExtractor(); 
    
    createProviders(projectIndexer, openAIFacade, builtInPrefixExtractor, 
        openAIPrefixExtractor, nonePrefixExtractor);
    
    // The inserter writes into the same document the extractors read.
    inserter = new CompletionInserterForTextPage(document, textComponent);
  }
}
