package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.Engine;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The Model tab: lists the engines, fine-tuned ones first, and the one chosen is used for
 * completions.
 */
public class OpenAIEnginesPanel extends JPanel implements OpenAIApiKeyListener {

  /**
   * OpenAI facade.
   */
  private OpenAIFacade openAIFacade;

  /**
   * Presents the status messages.
   */
  private MessagePresenter messagePresenter;

  /**
   * The engines.
   */
  private DefaultListModel<Engine> enginesModel = new DefaultListModel<>();

  /**
   * The engines list.
   */
  JList<Engine> enginesList = new JList<>(enginesModel);

  /**
   * Constructor.
   * 
   * @param openAIFacade OpenAI facade.
   * @param resourceBundle Plugin messages bundle.
   * @param messagePresenter Presents the status messages.
   */
  public OpenAIEnginesPanel(
      OpenAIFacade openAIFacade,
      PluginResourceBundle resourceBundle,
      MessagePresenter messagePresenter) {
    super(new GridBagLayout());
    this.openAIFacade = openAIFacade;
    this.messagePresenter = messagePresenter;
    openAIFacade.addApiKeyListener(this);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = UIUtil.getSpacingInsets();
    add(UIUtil.createWrappedMessage(resourceBundle.getMessage(Tags.MODELS_PANEL_INFO_MESSAGE)), constraints);

    enginesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    enginesList.addListSelectionListener(e -> {
      Engine selected = enginesList.getSelectedValue();
      if (!e.getValueIsAdjusting() && selected != null) {
        openAIFacade.setSelectedModel(selected);
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    add(new JScrollPane(enginesList), constraints);

    JButton refreshButton = new JButton(new AbstractAction(resourceBundle.getMessage(Tags.REFRESH)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        refresh();
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    add(refreshButton, constraints);

    refresh();
  }

  /**
   * Reloads the engines from the OpenAI service and chooses the selected one.
   */
  private void refresh() {
    openAIFacade.getEngines(engines -> SwingUtilities.invokeLater(() -> {
      // The stored choice is read before the list changes, since filling it may select.
      Engine selectedEngine = openAIFacade.getSelectedEngine();
      enginesModel.clear();
      enginesModel.addAll(engines);
      enginesList.setSelectedValue(selectedEngine, true);
    }));
  }

  @Override
  public void apiKeyChanged() {
    messagePresenter.updateMessageStatus("");
    refresh();
  }
}
