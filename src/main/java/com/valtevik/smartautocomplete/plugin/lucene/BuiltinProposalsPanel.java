/*
 * Shows a scrollable proposals list that takes all spare space, with a reindex button under it
 * aligned to the line end. Each proposal call is passed on to the list, and both status message
 * methods do nothing, so this panel never shows status text.
 */
package com.valtevik.smartautocomplete.plugin.lucene;

import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.CompletionInserter;
import com.valtevik.smartautocomplete.plugin.CompletionPresenter;
import com.valtevik.smartautocomplete.plugin.ProposalsList;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * A View component for the proposals popup.
 *
 */
public class BuiltinProposalsPanel extends JPanel implements CompletionPresenter{

  
  /**
   * Receives every proposal call this panel forwards: show, clear, query and the completion
   * inserter.
   */
  ProposalsList proposalsList;
  
  /**
   * Built from reindexAction, so its label and enabled state come from that action.
   */
  JButton reindexButton;
  
  /**
   * Reindex project action.
   */
  private AbstractAction reindexAction;
  
  /**
   * Constructor.
   * 
   * @param reindexAction  Reindex action.
   * @param resourceBundle Resource bundle.
   */
  public BuiltinProposalsPanel(AbstractAction reindexAction, PluginResourceBundle resourceBundle) {
   // Must be set before createReindexButton runs later in this constructor, or the button would be
   // built from a null action.
   this.reindexAction = reindexAction;
   
    setLayout(new GridBagLayout());
    
    proposalsList = new ProposalsList(resourceBundle);
    
    GridBagConstraints constraints = new GridBagConstraints();
    // Weights of 1 on both axes let the scroll pane take all extra space, leaving the button row
    // at its preferred height.
    constraints.weighty = 1;
    constraints.weightx = 1;
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.fill  = GridBagConstraints.BOTH;
    add(new JScrollPane(proposalsList), constraints);

    reindexButton = createReindexButton();
    
    constraints = new GridBagConstraints();
    // Second row, directly below the list.
    constraints.gridy = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    // LINE_END follows the component orientation, so the button sits at the right in left-to-right
    // layouts.
    constraints.anchor = GridBagConstraints.LINE_END;
	add(reindexButton, constraints);
  }

  
  /**
   * @return Create the reindex project button.
   */
  private JButton createReindexButton() {
	return new JButton(reindexAction);
}

  /**
   * Status messages are ignored by this panel.
   */
  @Override
  public void updateMessageStatus(String s) {
    // Nothing
  }

  @Override
  public void updateMessageStatus(String string, boolean modal) {
    // Nothing
    
  }

  @Override
  public void clearProposals() {
    proposalsList.clearProposals();
  }

  @Override
  public void showProposals(int pos, List<Suggestion> suggestions) {
    proposalsList.showProposals(pos, suggestions);
  }

  @Override
  public List<Suggestion> getShownProposals() {
    return proposalsList.getShownProposals();
  }

  /**
   * Passed straight to the list; the panel itself keeps no reference to the inserter.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    proposalsList.setCompletionInserter(completionInserter);
  }
}
