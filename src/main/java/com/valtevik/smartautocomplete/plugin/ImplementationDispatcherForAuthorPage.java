package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.plugin.lucene.LucenePrefixExtractorForAuthorPage;
import com.valtevik.smartautocomplete.plugin.none.NonePrefixExtractor;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIPrefixExtractorForAuthorPage;

import java.awt.Component;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPageBase;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Provides the prefix extractor and completion details provider.
 *
 */
public class ImplementationDispatcherForAuthorPage extends ImplementationDispatcher {

  /**
   * Constructor.
   * 
   * @param authorDocumentController
   *          Access to document's model.
   * @param projectIndexer
   *          The local project indexer.
   * @param authorEditorPage
   *          To access styles.
   * @param wsOptionsStorage
   *          Workspace options storage.
   * @param openAIFacade
   *          Implementation of the OpenAI features.
   */
  public ImplementationDispatcherForAuthorPage(
      AuthorDocumentController authorDocumentController,
      ProjectIndexer projectIndexer, 
      WSAuthorEditorPage authorEditorPage,
      WSOptionsStorage wsOptionsStorage,
      OpenAIFacade openAIFacade) {
    // The selection is read from options first. createProviders must still run before any getter
    // is used.
    super(wsOptionsStorage);
    
    // The cast requires the page to be a WSAuthorEditorPageBase, or it throws ClassCastException.
    // The bound method reference calls getStyles each time styles are needed, so current styles
    // are used instead of a snapshot.
    PrefixExtractor builtInPrefixExtractor = new LucenePrefixExtractorForAuthorPage(
         authorDocumentController,
         ((WSAuthorEditorPageBase) authorEditorPage)::getStyles);

    // Both prefix extractors share the same controller and styles source and differ only in the
    // implementation.
    PrefixExtractor openAIPrefixExtractor = new OpenAIPrefixExtractorForAuthorPage(
        authorDocumentController, 
        ((WSAuthorEditorPageBase) authorEditorPage)::getStyles);

    PrefixExtractor nonePrefixExtractor = new NonePrefixExtractor();

    createProviders(projectIndexer, openAIFacade, builtInPrefixExtractor,  openAIPrefixExtractor,  nonePrefixExtractor);

    // createInserter is overridable and runs from this constructor, so an override runs before its
    // own class's fields are initialised.
    inserter = createInserter(authorDocumentController, authorEditorPage);
  }

  /**
   * Create the completion inserter. 
   * 
   * @param authorDocumentController Access to document model. 
   * @param authorEditorPage For styles access.
   * 
   * @return The completion inserter. 
   */
  protected CompletionInserter createInserter(
      AuthorDocumentController authorDocumentController,
      WSAuthorEditorPage authorEditorPage) {
    // The parent editor's component is cast to Component, so it must be an AWT component.
    return new CompletionInserterForAuthorPage(authorDocumentController,
         ((WSAuthorEditorPageBase) authorEditorPage)::getStyles, 
         authorEditorPage.getAuthorSelectionModel(),
         (Component) authorEditorPage.getParentEditor().getComponent());
  }
}
