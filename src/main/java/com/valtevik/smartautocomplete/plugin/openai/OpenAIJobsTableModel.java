package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.FineTuneJob;
import com.valtevik.smartautocomplete.core.openai.FineTuneJobEvent;
import com.valtevik.smartautocomplete.plugin.Tags;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import ro.sync.basic.util.Equaler;
import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Rows are fine-tune jobs, and columns are id, status and update time in that order. The list is
 * only replaced on the event dispatch thread.
 */
public class OpenAIJobsTableModel extends AbstractTableModel {

  /**
   * OpenAI facade
   */
  private OpenAIFacade openAIFacade;
  
  /**
   * Job list.
   */
  private List<FineTuneJob> jobs = Collections.emptyList();
  
  /**
   * Job column names.
   */
  private String[] columnNames;


  /**
   * Constructor.
   * 
   * @param openAIFacade OpenAI facade.
   * @param resourceBundle Resourcebundle from where we take localized messages.
   */
  public OpenAIJobsTableModel(    
      OpenAIFacade openAIFacade,
      PluginResourceBundle resourceBundle) {
    
    this.openAIFacade = openAIFacade;
    
    columnNames = new String[] {
        resourceBundle.getMessage(Tags.ID),
        resourceBundle.getMessage(Tags.STATUS),
        resourceBundle.getMessage(Tags.UPDATED)
    };
    // Initialize the jobs list.
    refresh();
  }
  
  /**
   * Refresh the table data. Retrieve the jobs from the OpenAI service.
   * The updated jobs are retrieved from the OpenAI service on a separate thread.
   */
  void refresh() {
    // Retrieve the jobs.
    // The method is called on a separate thread, and we need to update the table results on 
    // the UI thread.
    openAIFacade.getFineTuneJobs(newJobs -> SwingUtilities.invokeLater(() -> {
      // Update the table only if we have new data.
      // We check if the list of jobs have the same ids and same updated values.
      if(!sameJobsAndSameUpdated(jobs, newJobs)) {
        jobs = newJobs;
        fireTableDataChanged();
      }
    }));
  }
  
  /**
   * Check if two job lists contain the same jobs and updated attribute values.
   * 
   * @param jobs1 Job list 1.
   * @param jobs2 Job list 2.
   * 
   * @return <code>true</code> if both lists contain the same jobs and the same updated attribute values.
   */
  static boolean sameJobsAndSameUpdated(List<FineTuneJob> jobs1, List<FineTuneJob> jobs2) {
    // Order does not matter. [a@5, b@7] equals [b@7, a@5], but [a@5, b@7] differs from [a@5, b@8].
    // Lists of different sizes are never the same.
    boolean same = true;
    if(jobs1.size() == jobs2.size()) {
      for (FineTuneJob fineTuneJob1 : jobs1) {
        boolean found = false;
        for (FineTuneJob fineTuneJob2 : jobs2) {
          if(Equaler.verifyEquals(fineTuneJob1.getId(), fineTuneJob2.getId()) && 
              fineTuneJob1.getUpdatedAt() == fineTuneJob2.getUpdatedAt()) {
            found = true;
            break;
          }
        }
        if(!found) {
          same = false;
          break;
        }
      }
      
    } else {
      same = false;
    }

    return same;
  }

  @Override
  public int getRowCount() {
    return jobs.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }
  
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    FineTuneJob fineTuneJob = jobs.get(rowIndex);

    Object returnValue = null;

    // Indexes follow the columnNames order. Any other index yields null.
    switch (columnIndex) {
      case 0:
        returnValue = fineTuneJob.getId();
        break;

      case 1:
        returnValue = fineTuneJob.getStatus();
        break;

      case 2:
        returnValue = fineTuneJob.getUpdatedAtAsDate();
        break;
    }

    return returnValue;
  }

  
  public void cancelJob(int row) {
    // The row indexes the current jobs list. The refresh afterwards picks up the new status.
    openAIFacade.cancelJob(jobs.get(row));
    refresh();
  }
  
  public void retrieveFineTuneJobEvents(
      int row, 
      Consumer<List<FineTuneJobEvent>> eventsConsumer) {
    // The consumer may run on another thread.
    openAIFacade.getFineTuneJobEvents(jobs.get(row), eventsConsumer);
  }
}
