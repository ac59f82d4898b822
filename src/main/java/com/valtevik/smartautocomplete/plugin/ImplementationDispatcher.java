package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.lucene.LuceneCompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.smartautocomplete.plugin.none.NoneCompletionDetailsProvider;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;

import java.util.EnumMap;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Provides the prefix extractor and completion details provider.
 *
 */
public abstract class ImplementationDispatcher {
  /**
   * Implementation types.
   */
  public enum Type {
    /**
     * OpenAI
     */
    OPENAI, 
    
    /**
     * Built in simple implementation.
     */
    BUILTIN, 
    
    /**
     * The none type.
     */
    NONE
  }



  /**
   * Dispatches {@link Type} to a pair of {@link PrefixExtractor} 
   * and {@link CompletionDetailsProvider}. 
   */
  private EnumMap<Type, Pair<PrefixExtractor, CompletionDetailsProvider>> implMap = new EnumMap<>(Type.class);
  

  /**
   * Selected implementation type. 
   */
  protected Type currentSelection;
 
  
  /**
   * Store here the plugin options.
   */
  private WSOptionsStorage wsOptionsStorage;
  
  
  /**
   * Inserts completion given as parameter in the implementation-specific provider. 
   */
  protected CompletionInserter inserter;
  
  
  /**
   * Constructor
   * 
   * @param wsOptionsStorage Workspace options storage.
   */
  public ImplementationDispatcher(WSOptionsStorage wsOptionsStorage) {
    this.wsOptionsStorage = wsOptionsStorage;
    // Subclasses must call createProviders before getPrefixExtractor or
    // getCompletionDetailsProvider is used, or those lookups find no entry and throw a
    // NullPointerException.
    currentSelection =  getCurrentSelectionFromOptions();
  }
  
  /**
   * @return The selection read from options storage.
   */
  protected Type getCurrentSelectionFromOptions() {
    // With no options storage, selection stays null and the result is NONE. A storage with no
    // saved value gives BUILTIN instead.
    String selection = null;
    if (wsOptionsStorage != null) {
      selection = wsOptionsStorage
          .getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE,
           Type.BUILTIN.name());
    }
    
    Type type;
    // Any stored value other than BUILTIN or OPENAI, including a misspelled one, falls back to
    // NONE.
    if (Type.BUILTIN.name().equals(selection))  {
      type = Type.BUILTIN;
    } else if (Type.OPENAI.name().equals(selection)) {
      type = Type.OPENAI;
    } else {
      type = Type.NONE;
    }
    return type;
  }
  
  /**
   * @return The type of the current selected implementation.
   */
  public Type getCurrentSelection() {
    return currentSelection;
  }
  
  /**
   * Set the type of the current selected implementation.
   * 
   * @param currentSelection The type of the current selected implementation.
   */
  public void setCurrentSelection(Type currentSelection) {
    // The choice is saved to options, so a dispatcher built later from the same storage starts
    // with it. Unlike reading, writing needs a non-null storage.
    this.currentSelection = currentSelection;
    wsOptionsStorage
      .setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE, 
          currentSelection.name());
  }
  

  /**
   * Creates the completion details providers dispatched by 
   * implementation type. 
   * 
   * @param projectIndexer The local project indexer.
   * @param openAIFacade Facade to Open AI functionality.
   * @param builtInPrefixExtractor The prefix extractor for built-in impl.
   * @param openAIPrefixExtractor The prefix extractor for OpenAI impl.
   * @param nonePrefixExtractor The prefix extractor for none impl.
   */
  protected void createProviders(
      ProjectIndexer projectIndexer,
      OpenAIFacade openAIFacade,
      PrefixExtractor builtInPrefixExtractor,
      PrefixExtractor openAIPrefixExtractor,
      PrefixExtractor nonePrefixExtractor) {
    
    CompletionDetailsProvider builtInProvider = new LuceneCompletionDetailsProvider(projectIndexer);
    CompletionDetailsProvider openAIProvider = new OpenAICompletionDetailsProvider(openAIFacade);
    CompletionDetailsProvider noneProvider = new NoneCompletionDetailsProvider();
    
    
    // All three types get an entry, so once this has run the map lookups in the getters always
    // find a pair.
    implMap.put(Type.OPENAI, new Pair<>(openAIPrefixExtractor, openAIProvider));
    implMap.put(Type.BUILTIN, new Pair<>(builtInPrefixExtractor, builtInProvider));
    implMap.put(Type.NONE, new Pair<>(nonePrefixExtractor, noneProvider));
    
  }

  /**
   * @return The current {@link PrefixExtractor} based on the implementation
   * type selection.
   */
  public PrefixExtractor getPrefixExtractor() {
    // The pair comes from createProviders. Without that call the lookup returns null.
    return implMap.get(currentSelection).getLeft();
  }

  /**
   * @return The current {@link CompletionDetailsProvider} based on 
   * the implementation type selection.
   */
  public CompletionDetailsProvider getCompletionDetailsProvider() {
    return implMap.get(currentSelection).getRight();
  }
  
  /**
   * @return The current {@link CompletionInserter}. 
   */
  public CompletionInserter getCompletionInserter() {
    // Stays null unless a subclass constructor assigns it.
    return inserter;
  }
}
