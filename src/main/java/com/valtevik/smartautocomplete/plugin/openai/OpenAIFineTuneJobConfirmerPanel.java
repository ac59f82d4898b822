/*
 * Asks the user to approve a fine-tune job's training set in a modal dialog that shows the token
 * estimate with the base model's name, a pricing link and a three-column table of path, file name
 * and content. The facade calls showConfirmation from its worker thread, so the method first moves
 * itself onto the event dispatch thread and makes the worker wait for the answer. The nested table
 * model sorts the entries once when it is built. A wrapping renderer cuts long string cells before
 * the table's own renderer draws them. The two package-level getters return the message and table
 * model from the last confirmation.
 */
package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel;
import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.TableWithTooltip;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Confirms the training set for fine-tune jobs.
 *
 */
public class OpenAIFineTuneJobConfirmerPanel extends JPanel implements OpenAIFineTuneJobConfirmer {

  /**
   * URL to the OpenAI pricing model.
   */
  private static final String OPEN_AI_PRICING_MODEL_URL = "https://beta.openai.com/docs/guides/fine-tuning/pricing";

  /**
   * Table model for training set.
   *
   */
  private final class TrainingSetTableModel extends AbstractTableModel {
    /**
     * Entry list.
     */
    private final List<Map.Entry<String, String>> entryList;

    /**
     * Constructor.
     * 
     * @param textContent Contained files.
     */
    private TrainingSetTableModel(Map<String, String> textContent) {
      // Copies the entries into a list so rows have fixed indexes, then sorts by parent path and,
      // within the same path, by file name, both compared in lower case; for keys "file:/a/Z.xml"
      // and "file:/a/b.xml" the paths are both "/a", so "b.xml" comes before "Z.xml".
      Set<Map.Entry<String, String>> entrySet = textContent.entrySet();
      entryList = new ArrayList<>(entrySet.size());
      entryList.addAll(entrySet);
      Collections.sort(entryList, (entry1, entry2) -> {
        if (getFilePath(entry1).equals(getFilePath(entry2))) {
          return getFileName(entry1).toLowerCase().compareTo(getFileName(entry2).toLowerCase());
        } else {
          return getFilePath(entry1).toLowerCase().compareTo(getFilePath(entry2).toLowerCase());
        }
      });
    }
    

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Every column reports String, so the trimming renderer registered for String.class draws
      // all three columns.
      return String.class;
    }
    
    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // Column 0 is the parent path, column 1 the file name, and any other index gives the entry's
      // text content.
      String value = "";
      Map.Entry<String,String> entry = entryList.get(rowIndex);
      if (columnIndex == 0) {
        value = getFilePath(entry);
      } else if (columnIndex == 1) {
        value = getFileName(entry);
      } else {
        value = entry.getValue(); 
      }
      return value;
    }

    /**
     * Get the name of the edited file.
     * 
     * @param entry Entry.
     * @return File name.
     */
    private String getFileName(Map.Entry<String, String> entry) {
      // Taken from the raw key, not from the parsed URI path, so it is whatever follows the last
      // separator in the key.
      return new File(entry.getKey()).getName();
    }
    
    /**
     * Get the file path.
     * 
     * @param entry Entry in table.
     * @return File path.
     */
    private String getFilePath(Map.Entry<String, String> entry) {
      String value;
      try {
        // Reads the key as a URI and keeps the parent of its path; a key with no parent, such as
        // "b.xml", gets an empty path instead of null.
        File file = new File(new URI(entry.getKey()).getPath());
        value = file.getParent();
        if (value == null) {
          // Avoid null strings.
          value = "";
        }
      } catch (URISyntaxException urisEx) {
        // A key that is not valid URI syntax is shown whole as the path, and the sort uses it that
        // way too.
        value = entry.getKey();
      }
      return value;
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
      return entryList.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
      // Must match the three branches read by getValueAt and named by getColumnName.
      return 3;
    }
    
    /**
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int column) {
      // Column 0, and any index other than 1 or 2, gets the path header.
      String name = resourceBundle.getMessage(Tags.PATH);
      if (column == 1) {
        name = resourceBundle.getMessage(Tags.FILE);
      }
      if (column == 2) {
        name = resourceBundle.getMessage(Tags.CONTENT);
      }
      return name;
    }
  }
  
  /**
   * The table. 
   */
  private JTable trainingSetTable;
  /**
   * The text area.
   */
  private JTextArea textArea;
  /**
   * Parent frame.
   */
  private JFrame parentFrame;
  /**
   * Resource bundle.
   */
  private PluginResourceBundle resourceBundle;

  /**
   * Constructor.
   * 
   * @param parentFrame The parent frame.
   * @param resourceBundle Resource bundle for the messages.
   */
  public OpenAIFineTuneJobConfirmerPanel(JFrame parentFrame, PluginResourceBundle resourceBundle) {
    this.parentFrame = parentFrame;
    this.resourceBundle = resourceBundle;
    
    // Create the components
    JScrollPane msgComponent = 
        (JScrollPane) UIUtil.createWrappedMessage("");
    // Keeps the text area inside the wrapped message component so that showConfirmation can
    // replace its text each time the dialog opens.
    textArea = (JTextArea) msgComponent.getViewport().getView();
    JLabel link = UIUtil.createLinkLabel(OPEN_AI_PRICING_MODEL_URL, UIUtil.CONFIRMER_CONTENT_LINK_PRICE_OPENAI);
    JLabel estimatedCostLabel = new JLabel(resourceBundle.getMessage(Tags.ESTIMATED_COST_OF_FINE_TUNE) + " ");
    
    // Lay them out.
    setLayout(new GridBagLayout());
    // Lays out three rows: the message across three columns, then the cost label and link, then
    // the table, which takes all the extra space through its weights.
    GridBagConstraints constraints = new GridBagConstraints();
    // First row:
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.PAGE_START;
    constraints.weightx = 1.0;
    constraints.gridwidth = 3;
    add(msgComponent, constraints);
    msgComponent.setPreferredSize(new Dimension(600, 50));
    
    // Second row, place 2 labels:
    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.weightx = 0;
    constraints.gridy = 1;
    add(estimatedCostLabel, constraints);
    
    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.weightx = 0;
    constraints.gridx = 1;
    add(link, constraints);
    
    // Third row, the table.
    constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridy = 2;
    constraints.gridwidth = 3;
    constraints.insets.top = 5;
    trainingSetTable = new TableWithTooltip(resourceBundle);
    // The renderer is set per class on the table, so it stays in place when showConfirmation later
    // swaps the model.
    installTrimmingRenderer();
    JScrollPane tablePanel = new JScrollPane(trainingSetTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    tablePanel.setPreferredSize(new Dimension(600, 400));
    add(tablePanel, constraints);
  }
  
  /**
   * Install a renderer which trims the content.
   */
  private void installTrimmingRenderer() {
    // Wraps the table's own String renderer so that only the text is changed and the look stays
    // the same.
    final TableCellRenderer defaultRenderer = trainingSetTable.getDefaultRenderer(String.class);
    TableCellRenderer wrappingRender = new TableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column) {
        String text = (String) value;
        // Read on every render instead of being cached; with a limit of 100, a 5000-character
        // content cell shows only its first 100 characters.
        int maxRenderedContentSize = UIUtil.getMaxRenderedContentSize();
        if (text != null && text.length() > maxRenderedContentSize) {
          text = text.substring(0, maxRenderedContentSize);
        }
        return defaultRenderer.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
      }
    };
    trainingSetTable.setDefaultRenderer(String.class, wrappingRender);
  }

  /**
   * @see com.valtevik.smartautocomplete.plugin.openai.OpenAIFineTuneJobConfirmer#showConfirmation(long,
   *      com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel, java.util.Map)
   */
  @Override
  public boolean showConfirmation(long tokensEstimate, OpenAIBaseModel baseModel, Map<String, String> textContent) {
    if (!SwingUtilities.isEventDispatchThread()) {
      // Called from the facade's worker thread: the contents and the dialog are handled on the
      // event dispatch thread while the worker waits for the answer. An interrupt is no approval.
      AtomicBoolean approved = new AtomicBoolean();
      try {
        // Blocks the worker until the dialog closes; the nested call runs on the event dispatch
        // thread and takes the branch below.
        SwingUtilities.invokeAndWait(() -> approved.set(showConfirmation(tokensEstimate, baseModel, textContent)));
      } catch (InvocationTargetException e) {
        // Failures inside the dialog code come back on the worker as an unchecked exception with
        // the original cause.
        throw new IllegalStateException(e.getCause());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // After an interrupt the flag keeps its default false, so the job is not created.
      return approved.get();
    }
    // Update the contents.
    String message = MessageFormat.format(resourceBundle.getMessage(Tags.ESTIMATED_NUMBER_OF_TOKENS), 
        tokensEstimate, baseModel.name());
    textArea.setText(message);
    
    // A new model replaces the earlier rows; the widths are set afterwards because setModel
    // rebuilds the table's columns.
    TableModel model = new TrainingSetTableModel(textContent);
    trainingSetTable.setModel(model);
    trainingSetTable.getColumnModel().getColumn(0).setPreferredWidth(200);
    trainingSetTable.getColumnModel().getColumn(1).setPreferredWidth(100);
    trainingSetTable.getColumnModel().getColumn(2).setPreferredWidth(250);
    
    Object[] options = { resourceBundle.getMessage(Tags.CONFIRM_FINE_TUNE), 
        resourceBundle.getMessage(Tags.CANCEL) };
    // Index of the confirm button in options, which is also the index showOptionDialog returns
    // when that button is pressed.
    int confirmOption = 0;
    // The panel itself is the dialog body; pressing cancel returns 1 and closing the window
    // returns CLOSED_OPTION, and neither equals 0.
    int result = JOptionPane.showOptionDialog(parentFrame, this,
        resourceBundle.getMessage(Tags.CONFIRM_FINE_TUNE), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[confirmOption]);
    boolean approved = result == confirmOption;
    
    return approved;
  }

  /**
   * @return The text message shown to the user.
   */
  String getMessageText() {
    // Returns the text set by the last showConfirmation, or the empty initial text if none has
    // run.
    return textArea.getText();
  }
  
  /**
   * @return The table model used to display the content. 
   */
  TableModel getTableModel() {
    // Returns the model from the last confirmation; before that it is the table's default empty
    // model.
    return trainingSetTable.getModel();
  }
}
