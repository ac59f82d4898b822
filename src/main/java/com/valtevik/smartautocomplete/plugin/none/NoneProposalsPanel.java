package com.valtevik.smartautocomplete.plugin.none;

import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.CompletionPresenter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The card of the none engine: it shows nothing.
 */
public class NoneProposalsPanel extends JPanel implements CompletionPresenter {

  @Override
  public void updateMessageStatus(String message) {
    // Nothing to show.
  }

  @Override
  public void updateMessageStatus(String message, boolean isInformation) {
    // Nothing to show.
  }

  @Override
  public void clearProposals() {
    // Nothing is shown.
  }

  @Override
  public void showProposals(int offset, List<Suggestion> suggestions) {
    // The none engine shows no proposals.
  }

  @Override
  public List<Suggestion> getShownProposals() {
    return new ArrayList<>();
  }
}
