/*
 * Dispatcher variant that still reads and stores the engine selection through the superclass, but
 * builds no extractors, providers or inserter, so its lookups return null.
 */
package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Empty {@link ImplementationDispatcher}.
 *
 */
public class ImplementationDispatcherEmpty extends ImplementationDispatcher {

  /**
   * Constructor.
   * 
   * @param wsOptionsStorage The workspace options storage. 
   */
  public ImplementationDispatcherEmpty(WSOptionsStorage wsOptionsStorage) {
    super(wsOptionsStorage);
  }

  @Override
  public PrefixExtractor getPrefixExtractor() {
    // Null here, without consulting the unfilled map.
    return null;
  }

  @Override
  public CompletionDetailsProvider getCompletionDetailsProvider() {
    return null;
  }

}
