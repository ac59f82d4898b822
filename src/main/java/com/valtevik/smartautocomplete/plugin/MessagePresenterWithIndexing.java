package com.valtevik.smartautocomplete.plugin;

/**
 * Messaging interface.
 */
public interface MessagePresenterWithIndexing extends MessagePresenter {

  /**
   * Disable the indexing action.
   */
  public void disableIndexingAction();

  /**
   * Restore the indexing action.
   */
  public void enableIndexingAction();
}
