/*
 * Collects the settings for a new fine-tune job in a modal dialog: a base model chosen from the
 * OpenAIBaseModel values, and a training set taken from the project, a folder or a JSONL file. The
 * constructor lays out the rows on a GridBagLayout. Focus listeners and the browse buttons select
 * the radio button that matches the field being used. The Start and Cancel actions set
 * shouldCreateFineTuneJob and then hide the dialog, which releases the caller blocked in
 * setVisible(true). The caller then reads getFineTuneJobDescription, which returns null unless
 * Start was pressed during that showing.
 */
package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel;
import com.valtevik.smartautocomplete.plugin.ProjectURLProvider;
import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Dialog for new Fine Tune Job.
 */
public class OpenAINewFineTuneDialog extends JDialog {

  /**
   * True only after the Start action runs in the current showing. setVisible(true) clears it and
   * getFineTuneJobDescription reads it, so the caller must read the result after the dialog hides
   * and before it is shown again.
   */
  private boolean shouldCreateFineTuneJob = false;
  private JComboBox<OpenAIBaseModel> baseModelComboBox;

  /**
   * Package-private, so other classes in this package can reach these components. The text fields
   * hold raw paths that are trimmed and checked only when the description is built.
   */
  JTextField folderTextField;
  JTextField jsonlFileTextField;
  JButton startFineTuneButton;
  JButton cancelButton;
  JButton reindexButton;
  JRadioButton trainingSetUseProjectRadio;
  JRadioButton trainingSetUseFolderRadio;
  JRadioButton trainingSetUseJSONLFileRadio;
  /**
   * Used only by getProjectFolder, to pick the directory in which both file choosers open.
   */
  private ProjectURLProvider projectURLProvider;
  
  /**
   * Description of a fine tune job.
   */
  public static class FineTuneJobDescription {
    /**
     * When getFineTuneJobDescription builds a description, at most one of folder and jsonlFile is
     * set, because the radio buttons share a group. Both stay null when the project option is
     * chosen or when the chosen path field is blank.
     */
    private File folder;
    private OpenAIBaseModel baseModel;
    private File jsonlFile;

    /**
     * Private, so only the enclosing dialog creates descriptions.
     */
    private FineTuneJobDescription() {
    }

    public void setFolder(File folder) {
      this.folder = folder;
    }

    public File getFolder() {
      return folder;
    }

    private void setBaseModel(OpenAIBaseModel baseModel) {
      this.baseModel = baseModel;
    }

    public OpenAIBaseModel getBaseModel() {
      return baseModel;
    }

    public File getJSONLFile() {
      return jsonlFile;
    }

    public void setJSONLFile(File jsonlFile) {
      this.jsonlFile = jsonlFile;
    }

  }
  
  /**
   * Constructor.
   * 
   * @param parentFrame The parent frame.
   * @param resourceBundle Plugin messages bundle.
   * @param reindexAction The action to be performed when index is needed.
   * @param projectURLProvider Project URL provider.
   */
  public OpenAINewFineTuneDialog(
      JFrame parentFrame, 
      final PluginResourceBundle resourceBundle,
      AbstractAction reindexAction,
      ProjectURLProvider projectURLProvider) {
    // APPLICATION_MODAL blocks the other windows, and it makes setVisible(true) return only once
    // one of the button actions has hidden the dialog.
    super(parentFrame, resourceBundle.getMessage(Tags.NEW_FINE_TUNE), 
        Dialog.ModalityType.APPLICATION_MODAL);

    this.projectURLProvider = projectURLProvider;
    
    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());
    GridBagConstraints constraints;

    // These full spacing insets are shared by the message at the top and the filler row. Most
    // other rows use the no-top variant so that they stack tightly.
    Insets insets = UIUtil.getSpacingInsets();

    JComponent message = UIUtil.createWrappedMessage(
        resourceBundle.getMessage(Tags.NEW_FINE_TUNE_INFO_MESSAGE));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = 3;
    constraints.weightx = 1;
    constraints.insets = insets;
    // The fixed 500x90 preferred size gives the wrapped message a width to wrap at, and pack()
    // later sizes the dialog from it.
    message.setPreferredSize(new Dimension(500, 90));
    contentPane.add(message, constraints);

    JLabel baseModelLabel = new JLabel(resourceBundle.getMessage(Tags.BASE_MODEL));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    contentPane.add(baseModelLabel, constraints);

    baseModelComboBox = createBaseModelComboBox();
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.gridwidth = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.LINE_START;
    contentPane.add(baseModelComboBox, constraints);

    JLabel trainingSetLabel = new JLabel(resourceBundle.getMessage(Tags.TRAINING_SET));
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.LINE_START;
    contentPane.add(trainingSetLabel, constraints);

    trainingSetUseProjectRadio = new JRadioButton(
        resourceBundle.getMessage(Tags.TRAINING_SET_USE_PROJECT));
    // Preselected, so the button group always has one selection and the project set is the
    // default.
    trainingSetUseProjectRadio.setSelected(true);
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 2;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.LINE_START;
    contentPane.add(trainingSetUseProjectRadio, constraints);

    reindexButton = new JButton(reindexAction);
    // Besides running reindexAction, pressing the button moves the selection and focus to the
    // project option, since the reindexed project is the training set it produces.
    reindexButton.addActionListener(e -> {
      trainingSetUseProjectRadio.setSelected(true);
      trainingSetUseProjectRadio.requestFocusInWindow();
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 3;
    constraints.gridwidth = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.BASELINE_LEADING;
    contentPane.add(reindexButton, constraints);

    trainingSetUseFolderRadio = new JRadioButton(
        resourceBundle.getMessage(Tags.TRAINING_SET_USE_FOLDER));
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 4;
    constraints.gridwidth = 2;
    constraints.insets = UIUtil.getSpacingInsetsNoTopNoBottom();
    constraints.anchor = GridBagConstraints.LINE_START;
    contentPane.add(trainingSetUseFolderRadio, constraints);

    folderTextField = new JTextField();
    // Focusing the field selects the folder option, so typing a path also chooses that training
    // set.
    folderTextField.addFocusListener(new FocusAdapter() {
      
      @Override
      public void focusGained(FocusEvent e) {
        trainingSetUseFolderRadio.setSelected(true);
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 5;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    // Multiplying the left inset by five indents the field under its radio button instead of
    // aligning it with the radio.
    constraints.insets.left = 5 * constraints.insets.left;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.BASELINE_LEADING;
    contentPane.add(folderTextField, constraints);

    JButton browseButton = createBrowseFolderButton(resourceBundle);
    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 5;
    constraints.gridwidth = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.insets.bottom += 2;
    constraints.anchor = GridBagConstraints.BASELINE_LEADING;
    contentPane.add(browseButton, constraints);
    
    trainingSetUseJSONLFileRadio = new JRadioButton(
        resourceBundle.getMessage(Tags.TRAINING_SET_USE_JSONL_FILE));
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 6;
    constraints.gridwidth = 2;
    constraints.insets = UIUtil.getSpacingInsetsNoTopNoBottom();
    constraints.anchor = GridBagConstraints.LINE_START;
    contentPane.add(trainingSetUseJSONLFileRadio, constraints);
    
    jsonlFileTextField = new JTextField();
    jsonlFileTextField.addFocusListener(new FocusAdapter() {
      
      @Override
      public void focusGained(FocusEvent e) {
        trainingSetUseJSONLFileRadio.setSelected(true);
      }
    });
    constraints = new GridBagConstraints();
    constraints.gridx = 1;
    constraints.gridy = 7;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.insets.left = 5 * constraints.insets.left;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.BASELINE_LEADING;
    contentPane.add(jsonlFileTextField, constraints);

    JButton browseJSONLFileButton = createBrowseJSONLFileButton(resourceBundle);
    constraints = new GridBagConstraints();
    constraints.gridx = 2;
    constraints.gridy = 7;
    constraints.gridwidth = 1;
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.BASELINE_LEADING;
    contentPane.add(browseJSONLFileButton, constraints);

    // The filler has the only non-zero weighty, so it absorbs all extra height when the dialog
    // grows. The rows above stay at the top and the buttons stay at the bottom.
    JPanel filler = new JPanel();
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 8;
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.insets = insets;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.LINE_START;
    filler.setPreferredSize(new Dimension(100, 10));
    contentPane.add(filler, constraints);

    JPanel buttonsPanel = new JPanel(
        new FlowLayout(FlowLayout.TRAILING, UIUtil.getSpacing(), UIUtil.getSpacing()));
    startFineTuneButton = createStartFineTuneButton(resourceBundle);
    // Pressing Enter anywhere in the dialog triggers Start.
    getRootPane().setDefaultButton(startFineTuneButton);
    buttonsPanel.add(startFineTuneButton);
    cancelButton = createCancelButton(resourceBundle);
    buttonsPanel.add(cancelButton);

    constraints = new GridBagConstraints();
    // gridx keeps its RELATIVE default, and since row 9 holds nothing else the panel starts in
    // column 0 and spans all three columns.
    constraints.gridy = 9;
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.EAST;
    contentPane.add(buttonsPanel, constraints);
    
    // The group is what makes the three options mutually exclusive, and getFineTuneJobDescription
    // relies on that when it checks isSelected on each one.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(trainingSetUseProjectRadio);
    buttonGroup.add(trainingSetUseFolderRadio);
    buttonGroup.add(trainingSetUseJSONLFileRadio);
    
    // pack() computes the preferred size of the finished layout. Making that size the minimum
    // stops the user from shrinking the dialog until rows overlap.
    pack();
    setMinimumSize(getSize());
    setLocationRelativeTo(parentFrame);
  }

  /**
   * Creates the "Start fine tune job" button.
   * 
   * @param resourceBundle Plugin messages bundle.
   * 
   * @return the "Start fine tune job" button.
   */
  private JButton createStartFineTuneButton(final PluginResourceBundle resourceBundle) {
    JButton newFineTuneButton = new JButton();
    newFineTuneButton.setAction(new AbstractAction(
        resourceBundle.getMessage(Tags.START_FINE_TUNE_JOB)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // The flag must be set before hiding, because hiding returns control to the caller, which
        // reads the description straight away.
        shouldCreateFineTuneJob = true;
        setVisible(false);
      }
    });

    return newFineTuneButton;
  }
  
  /**
   * Creates the "Cancel" button.
   * 
   * @param resourceBundle Plugin messages bundle.
   * 
   * @return the "Cancel" button.
   */
  private JButton createCancelButton(final PluginResourceBundle resourceBundle) {
    return new JButton(new AbstractAction(
        resourceBundle.getMessage(Tags.CANCEL)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Closing the window by its frame also leaves the flag false, since setVisible(true) reset
        // it when the dialog was shown.
        shouldCreateFineTuneJob = false;
        setVisible(false);
      }
    });
  }


  /**
   * Creates the "Browse..." button that opens a folder selector in order to
   * choose the training set folder.
   * 
   * @param resourceBundle Plugin messages bundle.
   * 
   * @return the "Browse..." button that opens a folder selector in order to
   * choose the training set folder.
   */
  private JButton createBrowseFolderButton(final PluginResourceBundle resourceBundle) {
    JButton browseButton = new JButton();
    browseButton.setAction(new AbstractAction(resourceBundle.getMessage(Tags.BROWSE)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens in the folder that contains the current project file.
        chooser.setCurrentDirectory(getProjectFolder());
        chooser.setDialogTitle(resourceBundle.getMessage(Tags.BROWSE));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // With DIRECTORIES_ONLY and no "all files" filter, only folders can be picked. Approving
        // fills the path field and selects the folder option.
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(OpenAINewFineTuneDialog.this) == JFileChooser.APPROVE_OPTION) {
          folderTextField.setText(chooser.getSelectedFile().getAbsolutePath());
          trainingSetUseFolderRadio.setSelected(true);
        }
      }
    });
    return browseButton;
  }
  
  /**
   * Creates the "Browse..." button that opens a file selector in order to
   * choose the training set JSONL file.
   * 
   * @param resourceBundle Plugin messages bundle.
   * 
   * @return the "Browse..." button that opens a file selector in order to
   * choose the training set JSONL file.
   */
  private JButton createBrowseJSONLFileButton(final PluginResourceBundle resourceBundle) {
    JButton browseButton = new JButton();
    browseButton.setAction(new AbstractAction(resourceBundle.getMessage(Tags.BROWSE)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(getProjectFolder());
        chooser.setDialogTitle(resourceBundle.getMessage(Tags.BROWSE));
        // Any file can be picked: no filter is installed and the extension is not checked here.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        if (chooser.showOpenDialog(OpenAINewFineTuneDialog.this) == JFileChooser.APPROVE_OPTION) {
          jsonlFileTextField.setText(chooser.getSelectedFile().getAbsolutePath());
          trainingSetUseJSONLFileRadio.setSelected(true);
        }
      }
    });
    return browseButton;
  }


  /**
   * Creates base model combo box.
   */
  private JComboBox<OpenAIBaseModel> createBaseModelComboBox() {
    // The combo box lists every OpenAIBaseModel constant in declaration order, and the first one
    // starts selected.
    OpenAIBaseModel[] values = OpenAIBaseModel.values();
    return new JComboBox<>(values);
  }


  @Override
  public void setVisible(boolean visible) {
    // The flag is reset only when the dialog is shown. After hiding, it keeps the outcome for
    // getFineTuneJobDescription.
    if (visible) {
      shouldCreateFineTuneJob = false;
    }
    super.setVisible(visible);
  }

  /**
   * Provides the configured fine tune job data.
   * 
   * @return the configured fine tune job data.
   */
  public FineTuneJobDescription getFineTuneJobDescription() {
    // Stays null when the dialog was cancelled or closed, which tells the caller not to start a
    // job.
    FineTuneJobDescription result = null;
    
    if (shouldCreateFineTuneJob) {
      result = new FineTuneJobDescription();
      
      // The path is trimmed, so " /data/set " becomes "/data/set". A blank field is ignored even
      // when its option is selected, and the description then names neither a folder nor a file,
      // like the project option.
      String path = folderTextField.getText().trim();
      if (trainingSetUseFolderRadio.isSelected() && path.length() > 0) {
        result.setFolder(new File(path));
      }
      
      // The JSONL path is checked the same way, so at most one of the two files ends up in the
      // description.
      path = jsonlFileTextField.getText().trim();
      if (trainingSetUseJSONLFileRadio.isSelected() && path.length() > 0) {
        result.setJSONLFile(new File(path));
      }

      // The cast holds because the combo box was filled only with OpenAIBaseModel values.
      result.setBaseModel((OpenAIBaseModel) baseModelComboBox.getSelectedItem());
    }

    return result;
  }
  
  /**
   * @return the folder that contains the current project file.
   */
  private File getProjectFolder() {
    // getFile() takes the path part of the project URL, and the parent of that path is the project
    // file's folder.
    return new File(projectURLProvider.getProjectURL().getFile()).getParentFile();
  }
}
