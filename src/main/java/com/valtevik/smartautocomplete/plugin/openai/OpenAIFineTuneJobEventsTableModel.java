package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.FineTuneJobEvent;
import com.valtevik.smartautocomplete.plugin.Tags;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Table model for fine-tune job events.
 *
 */
public class OpenAIFineTuneJobEventsTableModel extends AbstractTableModel {

  /**
   * Fine-tune job events.
   */
  private List<FineTuneJobEvent> events;
  /**
   * Column names.
   */
  private String[] columnNames;

  /**
   * Constructor.
   * 
   * @param events Events.
   * @param pluginResourceBundle Resource bundle for the column names.
   */
  public OpenAIFineTuneJobEventsTableModel(List<FineTuneJobEvent> events, PluginResourceBundle pluginResourceBundle) {
    // The list is kept as given, not copied, and this model fires no change events for it.
    this.events = events;
    // The order of these names must match the column cases in getValueAt.
    this.columnNames = new String[] {
        pluginResourceBundle.getMessage(Tags.CREATED), 
        pluginResourceBundle.getMessage(Tags.LEVEL), 
        pluginResourceBundle.getMessage(Tags.MESSAGE)
        };
  }

  /**
   * Get the number of rows in the table.
   * 
   * @return Number of rows in the table.
   */
  @Override
  public int getRowCount() {
    return events.size();
  }

  /**
   * Get the number of columns.
   * 
   * @return Number of columns.
   */
  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  /**
   * Get the name of the column.
   * 
   * @param column The column index.
   * 
   * @return The name of the column.
   */
  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  /**
   * Get the value at column and row.
   * 
   * @param rowIndex Index of row.
   * @param columnIndex Index of column.
   * @return The value, or <code>null</code> for an unknown column.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // rowIndex must be below getRowCount, or the list lookup throws.
    FineTuneJobEvent event = events.get(rowIndex);
    Object value;
    switch (columnIndex) {
      case 0:
        value = event.getCreatedAtAsDate();
        break;
      case 1:
        value = event.getLevel();
        break;
      case 2:
        value = event.getMessage();
        break;
      // Any column past the three named ones renders empty.
      default:
        value = null;
        break;
    }
    return value;
  }

}
