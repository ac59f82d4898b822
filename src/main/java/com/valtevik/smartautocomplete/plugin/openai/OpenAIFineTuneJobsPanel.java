package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.FineTuneJobEvent;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.ProjectURLProvider;
import com.valtevik.smartautocomplete.plugin.Tags;
import com.valtevik.smartautocomplete.plugin.util.TableWithTooltip;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Lists the fine-tune jobs with actions to refresh, view events, cancel and start a job. It
 * registers itself as an API key listener so the list reloads when the key changes.
 */
public class OpenAIFineTuneJobsPanel extends JPanel implements OpenAIApiKeyListener{
	
  
  private OpenAINewFineTuneDialog newFineTuneDialog;
  private OpenAIFacade openAIFacade;


  private PluginResourceBundle resourceBundle;

  /**
   * Table model where we have the jobs data.
   */
  private OpenAIJobsTableModel tableModel;

  /**
   * The Jobs table.
   */
  private JTable jobsTable;

  /**
   * The cancel job action.
   */
  private AbstractAction cancelJobAction;

  /**
   * The parent frame.
   */
  private JFrame parentFrame;

  private OpenAIFineTuneJobConfirmerPanel confirmerPanel;

  /**
   * Presents the status messages.
   */
  private MessagePresenter messagePresenter;

  /**
   * Constructor.
   * 
   * @param parentFrame The parent frame.
   * @param openAIFacade The OpenAI facade.
   * @param resourceBundle The resource bundle.
   * @param messagePresenter The message presenter.
   * @param reindexAction The action to run the indexing of the project.
   * @param projectURLProvider The project URL provider.
   */
  public OpenAIFineTuneJobsPanel(JFrame parentFrame,
      OpenAIFacade openAIFacade,
      PluginResourceBundle resourceBundle,
      MessagePresenter messagePresenter,
      AbstractAction reindexAction,
      ProjectURLProvider projectURLProvider) {
    super(new GridBagLayout());
    this.parentFrame = parentFrame;
    this.messagePresenter = messagePresenter;
    // One confirmer panel is built here and handed to every createFineTuneJob call this panel
    // makes.
    confirmerPanel = 
        // Confirm the fine-tune.
        new OpenAIFineTuneJobConfirmerPanel(parentFrame, resourceBundle);
    this.resourceBundle = resourceBundle;
    this.openAIFacade = openAIFacade;
    openAIFacade.addApiKeyListener(this);

    // The new fine tune dialog. 
    newFineTuneDialog = new OpenAINewFineTuneDialog(parentFrame, resourceBundle, reindexAction, projectURLProvider);

    // Create the jobs table.
    jobsTable = createTable(openAIFacade, resourceBundle);
    
    // Create the message part
    JComponent message = UIUtil.createWrappedMessage(resourceBundle.getMessage(Tags.FINE_TUNE_JOBS_PANEL_INFO_MESSAGE));
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    // The message and the table span all three columns. The two buttons sit in columns 0 and 2
    // with column 1 left empty, which pushes them to opposite ends.
    constraints.gridwidth = 3;
    constraints.insets = UIUtil.getSpacingInsets();

    // GridBagLayout falls back to minimum sizes when space runs short. This keeps the wrapped
    // message at least 200x36.
    message.setMinimumSize(new Dimension(200, 36));
    add(message, constraints);

    // Create the jobs table in a scroll pane.
    JScrollPane jobsScPane = new JScrollPane(jobsTable);
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.gridwidth = 3;
    add(jobsScPane, constraints);
    
    // Refresh button.
    JButton refreshButton = createRefreshButton();
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    add(refreshButton, constraints);

    refreshButton.addActionListener(e -> tableModel.refresh());

    // Add the new fine tune button.
    JButton newFineTuneJobButton = createNewFineTuneJobButton();
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsetsNoTop();
    constraints.anchor = GridBagConstraints.LINE_END;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0;
    constraints.weighty = 0;
    constraints.gridx = 2;
    constraints.gridy = 2;
    constraints.gridwidth = 1;
    add(newFineTuneJobButton, constraints);
  }

  /**
   * Creates the Jobs table.
   * 
   * @param openAIFacade The OpenAI facade.
   * @param resourceBundle The resource bundle.
   * 
   * @return The Jobs table.
   */
  private JTable createTable(
      OpenAIFacade openAIFacade,
      PluginResourceBundle resourceBundle) {

    tableModel = new OpenAIJobsTableModel(openAIFacade, resourceBundle);

    // Create the cancel action.
    cancelJobAction = new AbstractAction(resourceBundle.getMessage(Tags.CANCEL)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        cancelSelectedJob();
      }
    };

    // Create the events action.
    AbstractAction jobsEventsAction = new AbstractAction(
        resourceBundle.getMessage(Tags.JOB_EVENTS)) {

      @Override
      public void actionPerformed(ActionEvent e) {
        showEvents();  
      }
    };


    /**
     * Customize the popup menu.
     */
    jobsTable = new TableWithTooltip(resourceBundle) {
      @Override
      protected JPopupMenu customizePopupMenu(JPopupMenu popupMenu) {
        // Remove the default item.
        popupMenu.remove(0);

        // Add the custom items.
        popupMenu.add(new JMenuItem(jobsEventsAction));
        popupMenu.add(new JMenuItem(cancelJobAction));

        return popupMenu;
      }
    };
    jobsTable.setModel(tableModel);


    /**
     * Handle double-click to show the events.
     */
    jobsTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Any multi-click opens the events dialog. The first click has already selected the row
        // that showEvents reads.
        if (e.getClickCount() > 1) {
          showEvents();
        }
      }
    });

    // The cancel action is enabled by default until the first selection event. With no row
    // selected, cancelSelectedJob does nothing.
    jobsTable.getSelectionModel().addListSelectionListener(e -> {
      updateCancelAction();
    });

    return jobsTable;
  }

  /**
   * @return The refresh button.
   */
  private JButton createRefreshButton() {
    return new JButton(new AbstractAction(resourceBundle.getMessage(Tags.REFRESH)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        refresh();
      }
    });
  }
  
  
  /**
   * Refresh the Fine-Tunes jobs table.
   */
  private void refresh() {
    // Clear the error messages.
    messagePresenter.updateMessageStatus("");
    // Refresh the table model.
    tableModel.refresh();
  }

  /**
   * @return The new fine tune job button.
   */
  private JButton createNewFineTuneJobButton() {
    JButton newFineTuneButton = new JButton();
    newFineTuneButton.setAction(new AbstractAction(resourceBundle.getMessage(Tags.NEW_FINE_TUNE)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        newFineTuneJob();
      }
    });

    return newFineTuneButton;
  }

  /**
   * Show the new fine tune dialog.
   */
  private void newFineTuneJob() {
    newFineTuneDialog.setVisible(true);

    // Retrieve the description of the fine tune job, after the user
    // closed the dialog.
    OpenAINewFineTuneDialog.FineTuneJobDescription jobDescription = newFineTuneDialog.getFineTuneJobDescription();
    // A null description means no job was requested, so nothing is sent and no refresh happens.
    if (jobDescription != null) {
      // Start the fine tune job.
      openAIFacade.createFineTuneJob(
          jobDescription.getBaseModel(), 
          jobDescription.getFolder(),
          jobDescription.getJSONLFile(),
          confirmerPanel);

      refresh();
    }
  }

  /**
   * Show the events of the selected job.
   */
  private void showEvents() {
    // Verify if we have a selected row.
    int selectedRow = jobsTable.getSelectedRow();
    if (selectedRow != -1) {
      // Retrieve the events of the selected job.
      tableModel.retrieveFineTuneJobEvents(
          selectedRow, 
          // Called with the events list.
          (eventList) -> SwingUtilities.invokeLater(() -> {
            showEventsDialog(eventList);
          })
          );
    }
  }

  /**
   * Show the received events in a dialog.
   * 
   * @param eventList Event list.
   */
  private void showEventsDialog(List<FineTuneJobEvent> eventList) {
    // We use a table to show the events.
    JTable eventsTable = new TableWithTooltip(resourceBundle);
    // The three preferred widths assume the events model has at least three columns. They add up
    // to 160 + 40 + 260 = 460, matching the scroll pane width.
    eventsTable.setModel(new OpenAIFineTuneJobEventsTableModel(eventList, resourceBundle));
    eventsTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    eventsTable.getColumnModel().getColumn(0).setPreferredWidth(160);
    eventsTable.getColumnModel().getColumn(1).setPreferredWidth(40);
    eventsTable.getColumnModel().getColumn(2).setPreferredWidth(260);

    JScrollPane scPane = new JScrollPane(eventsTable);
    scPane.setPreferredSize(new Dimension(460, 400));

    JOptionPane.showMessageDialog(
        parentFrame, 
        scPane, 
        resourceBundle.getMessage(Tags.JOB_EVENTS),
        JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Cancel the selected job.
   */
  private void cancelSelectedJob() {
    int selectedRow = jobsTable.getSelectedRow();
    // The view row is passed straight to the model. This holds only while the table is neither
    // sorted nor filtered.
    if (selectedRow != -1) {
      tableModel.cancelJob(selectedRow);
    }
  }

  /**
   * Called when a selection is made in the table. 
   * If the job is running we enable the cancel button.
   */
  private void updateCancelAction() {
    int selectedRow = jobsTable.getSelectedRow();
    if (selectedRow != -1) {
      // Model column 1 is the status column, wherever the user has dragged it. The cast assumes a
      // String, and a null status would throw here. Matching is by case-insensitive substring, so
      // "in_progress" and "running" both enable cancel.
      String status = ((String) jobsTable.getModel().getValueAt(selectedRow, 1)).toLowerCase();
      cancelJobAction.setEnabled(
          status.contains("running") || status.contains("progress"));
    } else {
      cancelJobAction.setEnabled(false);
    }
  }

  @Override
  public void apiKeyChanged() {
    // Reloads the jobs with the new key and clears any message left from the old one.
    refresh();
  }
}
