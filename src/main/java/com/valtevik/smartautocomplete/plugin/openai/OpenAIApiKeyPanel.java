package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * The API key tab: the key is typed or pasted, and kept through the facade.
 */
public class OpenAIApiKeyPanel extends JPanel {

  /**
   * Holds the API key.
   */
  JTextField apiKeyField;

  /**
   * Constructor.
   * 
   * @param openAIFacade Keeps the API key.
   * @param resourceBundle Plugin messages bundle.
   */
  public OpenAIApiKeyPanel(OpenAIFacade openAIFacade, PluginResourceBundle resourceBundle) {
    super(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = UIUtil.getSpacingInsets();
    add(UIUtil.createWrappedMessage(resourceBundle.getMessage(Tags.API_KEY_DESCRIPTION)), constraints);

    apiKeyField = new JTextField(openAIFacade.getApiKey());
    // Every change of the text is a new key, so the listeners reload with it.
    apiKeyField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        openAIFacade.setApiKey(apiKeyField.getText().trim());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        openAIFacade.setApiKey(apiKeyField.getText().trim());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attribute changes leave the key as it is.
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    add(apiKeyField, constraints);

    JButton pasteButton = new JButton(new AbstractAction(resourceBundle.getMessage(Tags.PASTE)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The clipboard content replaces the whole key.
        apiKeyField.selectAll();
        apiKeyField.paste();
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTH;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    add(pasteButton, constraints);
  }
}
