package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.CompletionInserter;
import com.valtevik.smartautocomplete.plugin.CompletionPresenter;
import com.valtevik.smartautocomplete.plugin.FileOpener;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.ProjectURLProvider;
import com.valtevik.smartautocomplete.plugin.ProposalsList;
import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * <p>GUI panel for displaying Open AI proposals.</p>
 * 
 * 
 */
public class OpenAIProposalsPanel extends JPanel implements CompletionPresenter {
  /**
   * Content.
   */
  private ProposalsList proposalsList;
  
  /**
   * One button per completion action.
   */
  private OpenAIActionsPanel actionsPanel;
  
  /**
   * Contains the model, fine tune jobs and API key tabs.
   */
  JTabbedPane tabbedPane;

  /**
   * Constructor.
   * 
   * @param parentFrame The parent frame. 
   * @param openAIFacade Facade for the OpenAI API operations.
   * @param resourceBundle Plugin messages bundle.
   * @param messagePresenter GUI message presenter.
   * @param reindexAction The action to be performed when index is needed.
   * @param projectURLProvider Project URL provider.
   * @param fileOpener Opens files into the Oxygen editor.
   */
  public OpenAIProposalsPanel(
      JFrame parentFrame,
      OpenAIFacade openAIFacade,
      PluginResourceBundle resourceBundle, 
      MessagePresenter messagePresenter, 
      AbstractAction reindexAction,
      ProjectURLProvider projectURLProvider,
      FileOpener fileOpener) {
    setLayout(new GridBagLayout());
    
    JPanel containerForListPanelAndActionsPanel = new JPanel();
    containerForListPanelAndActionsPanel.setLayout(new GridBagLayout());
    
    proposalsList = new ProposalsList(resourceBundle);
    JScrollPane scProposalsPane = new JScrollPane(proposalsList);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = UIUtil.getSpacingInsets();
    // The small preferred width lets the fill decide the real width. The 50-pixel minimum height
    // keeps a few rows visible when the split divider is dragged up.
    scProposalsPane.setPreferredSize(new Dimension(30, 105));
    scProposalsPane.setMinimumSize(new Dimension(30, 50));
    containerForListPanelAndActionsPanel.add(scProposalsPane, constraints);
    
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = UIUtil.getSpacingInsets();
    actionsPanel = new OpenAIActionsPanel(resourceBundle, projectURLProvider, messagePresenter, fileOpener);
    // The actions panel has no weighty, so all extra height in this container goes to the
    // proposals list.
    containerForListPanelAndActionsPanel.add(actionsPanel, constraints);
    
    
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(
        resourceBundle.getMessage(Tags.MODEL),
        new OpenAIEnginesPanel(
            openAIFacade, 
            resourceBundle, 
            messagePresenter));
    tabbedPane.addTab(
        resourceBundle.getMessage(Tags.FINE_TUNE_JOBS),
        new OpenAIFineTuneJobsPanel(
            parentFrame, 
            openAIFacade, 
            resourceBundle, 
            messagePresenter, 
            reindexAction,
            projectURLProvider));

    OpenAIApiKeyPanel apiKeyPanel = new OpenAIApiKeyPanel(
        openAIFacade,
        resourceBundle);
    tabbedPane.addTab(resourceBundle.getMessage(Tags.API_KEY), apiKeyPanel);
    
    if (!openAIFacade.isApiKeyConfigured()) {
      // Index 2 is the API key tab only because of the order the tabs are added: Model, Fine tune
      // jobs, API key. Reordering the tabs means updating this index.
      tabbedPane.setSelectedIndex(2);
    }
    
    JSplitPane splitPane = new JSplitPane(
        JSplitPane.VERTICAL_SPLIT, 
        containerForListPanelAndActionsPanel, // Proposals and buttons under it.
        tabbedPane);
    // The divider is placed 260 pixels from the top, giving that much height to the list and
    // action buttons.
    splitPane.setDividerLocation(260);
    splitPane.setBorder(BorderFactory.createEmptyBorder());           
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    // This split pane is the only child, so gridy 1 leaves no empty row above it.
    constraints.gridy = 1;
    constraints.weightx = 1;
    constraints.weighty = 2;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.anchor = GridBagConstraints.NORTH;
    splitPane.setPreferredSize(new Dimension(30, 405));
    add(splitPane, constraints);
  }

  /**
   * Status messages are ignored by this presenter.
   */
  @Override
  public void updateMessageStatus(String message) {
    // Do nothing.
  }
  
  @Override
  public void updateMessageStatus(String message, boolean modal) {
    // Do nothing.
  }

  @Override
  public void clearProposals() {
    proposalsList.clearProposals();
  }

  @Override
  public void showProposals(int offset, List<Suggestion> proposals) {
    proposalsList.showProposals(offset, proposals);
  }

  @Override
  public List<Suggestion> getShownProposals() {
    return proposalsList.getShownProposals();
  }

  /**
   * Set the completion inserter - for applying the selected suggestion.
   * 
   * @param completionInserter The completion inserter to set.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    // Both the list and the actions panel can apply a suggestion, so both need the same inserter.
    proposalsList.setCompletionInserter(completionInserter);
    actionsPanel.setCompletionInserter(completionInserter);
  }

  /**
   * @param completionDetailsProvider Computes the completions of the actions.
   */
  public void setCompletionDetailsProvider(CompletionDetailsProvider completionDetailsProvider) {
      actionsPanel.setCompletionDetailsProvider(completionDetailsProvider);
  }
  
  /**
   * Called when a new project is opened, so we need to refresh.
   */
  public void projectChanged() {
    actionsPanel.projectChanged();
  }


}
