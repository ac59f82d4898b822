package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;

import java.util.List;

/**
 * UI that shows completion proposals at an offset and reports which proposals are shown.
 */
public interface CompletionPresenter extends MessagePresenter {

	
	/**
	 * Lets the presenter decide when to clear the UI.
	 */
  void clearProposals();

  void showProposals(int offset, List<Suggestion> suggestions);

  List<Suggestion> getShownProposals();
}
