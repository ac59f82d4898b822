package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.openai.actions.ActivateCustomActions;
import com.valtevik.smartautocomplete.core.openai.actions.OpenAICompletionAction;
import com.valtevik.smartautocomplete.core.openai.actions.OpenAICompletionActionsManager;
import com.valtevik.smartautocomplete.plugin.CompletionInserter;
import com.valtevik.smartautocomplete.plugin.FileOpener;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.ProjectURLProvider;
import com.valtevik.smartautocomplete.plugin.Tags;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * One button per OpenAI completion action.
 */
public class OpenAIActionsPanel extends JPanel {

  /**
   * Loads the actions.
   */
  private OpenAICompletionActionsManager actionsManager;

  /**
   * Opens the actions file.
   */
  private FileOpener fileOpener;

  /**
   * Plugin messages bundle.
   */
  private PluginResourceBundle resourceBundle;

  /**
   * Constructor.
   * 
   * @param resourceBundle Plugin messages bundle.
   * @param projectURLProvider Project URL provider.
   * @param messagePresenter Presents the status messages.
   * @param fileOpener Opens files into the editor.
   */
  public OpenAIActionsPanel(
      PluginResourceBundle resourceBundle,
      ProjectURLProvider projectURLProvider,
      MessagePresenter messagePresenter,
      FileOpener fileOpener) {
    super(new FlowLayout(FlowLayout.LEADING));
    this.resourceBundle = resourceBundle;
    this.fileOpener = fileOpener;
    actionsManager = new OpenAICompletionActionsManager(projectURLProvider, messagePresenter,
        actions -> SwingUtilities.invokeLater(() -> rebuildButtons(actions)));
    rebuildButtons(actionsManager.getCompletionActions());
  }

  /**
   * Shows one button per action.
   * 
   * @param actions The actions.
   */
  private void rebuildButtons(List<OpenAICompletionAction> actions) {
    removeAll();
    for (OpenAICompletionAction action : actions) {
      add(new JButton(action));
    }
    if (ActivateCustomActions.ARE_ACTIVE) {
      add(new JButton(new AbstractAction(resourceBundle.getMessage(Tags.CONFIGURE_ACTIONS)) {
        @Override
        public void actionPerformed(ActionEvent e) {
          URL actionsFile = actionsManager.prepareActionsFileIntoTheProject();
          if (actionsFile != null) {
            fileOpener.open(actionsFile);
          }
        }
      }));
    }
    revalidate();
    repaint();
  }

  /**
   * @param completionInserter Inserts the completions of the actions.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    actionsManager.setCompletionInserter(completionInserter);
  }

  /**
   * @param completionDetailsProvider Computes the completions of the actions.
   */
  public void setCompletionDetailsProvider(CompletionDetailsProvider completionDetailsProvider) {
    actionsManager.setCompletionDetailsProvider(completionDetailsProvider);
  }

  /**
   * Reloads the actions for a new project.
   */
  public void projectChanged() {
    actionsManager.refresh();
  }
}
