/*
 * Relays project indexing progress to a message presenter as localized status text. It disables
 * the presenter's indexing action when indexing starts and enables it again when indexing ends or
 * is canceled. isCanceled always returns false, so this monitor never asks the indexer to stop.
 */
package com.valtevik.smartautocomplete.plugin.lucene;

import com.valtevik.smartautocomplete.plugin.MessagePresenterWithIndexing;
import com.valtevik.smartautocomplete.plugin.Tags;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerProgressMonitor;

public class ProjectIndexerMonitorImpl implements ProjectIndexerProgressMonitor {

  /**
   * Message presenter.
   */
  private final MessagePresenterWithIndexing messagePresenter;

  /**
   * Resource bundle.
   */
  private PluginResourceBundle resourceBundle;

  /**
   * Constructor.
   * 
   * @param messagePresenter Message presenter. 
   * @param resourceBundle Resource bundle.
   */
public ProjectIndexerMonitorImpl(MessagePresenterWithIndexing messagePresenter, PluginResourceBundle resourceBundle) {
    this.messagePresenter = messagePresenter;
	this.resourceBundle = resourceBundle;
}

  @Override
  public void updateDetailsMessage(String s) {
	// Detail messages are passed through as they are, without a resource bundle lookup.
	messagePresenter.updateMessageStatus(s);
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  @Override
  public void startIndexing() {
	messagePresenter.updateMessageStatus(resourceBundle.getMessage(Tags.INDEXING));
	messagePresenter.disableIndexingAction();
  }

  @Override
  public void endIndexing() {
	messagePresenter.updateMessageStatus(resourceBundle.getMessage(Tags.INDEXED));
	messagePresenter.enableIndexingAction();
  }

  @Override
  public void updateIndexedResourcesCount(int size) {
	  // Only multiples of 10 pass: 20 shows the text plus " 20", 15 shows nothing, and 0 also
	  // passes.
	  if(size % 10 == 0) {
		// Update messages every 10 scanned files.
		messagePresenter.updateMessageStatus(resourceBundle.getMessage(Tags.SCANNED) + " "+ size);
	}
  }

  @Override
  public void cancel() {
	messagePresenter.updateMessageStatus(resourceBundle.getMessage(Tags.CANCELED));
	// Cancel enables the action again, just as endIndexing does, so a canceled run can be started
	// again.
	messagePresenter.enableIndexingAction();
  }
}
