package com.valtevik.smartautocomplete.plugin.util;

import com.valtevik.smartautocomplete.plugin.Tags;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * Table that shows to tooltips the cell content.
 */
public class TableWithTooltip extends JTable {
  
  /**
   * The plugin resource bundle.
   */
  private PluginResourceBundle resourceBundle;

  /**
   * Constructor.
   * 
   * @param resourceBundle The i18n messages.
   */
  public TableWithTooltip(PluginResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;

    // Add extra row height so the text is not too compressed vertically.
    this.setRowHeight(getRowHeight() + UIUtil.getAdditionalRowHeightSpacing());

    createPopupMenu();
  }

  /**
   * Create the popup menu.
   */
  private void createPopupMenu() {
    JPopupMenu popupMenu = new JPopupMenu();

    // The popup menu functionality.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // The popup trigger comes with the press on some platforms and with the release on others.
        mouseReleased(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
          JTable source = (JTable) e.getSource();
          int row = source.rowAtPoint(e.getPoint());
          // A right-click on an unselected row selects only that row, so Copy acts on the row
          // under the mouse. A selection that already holds the row is kept.
          if (!source.isRowSelected(row)) {
            source.setRowSelectionInterval(row, row);
          }

          popupMenu.show(source, e.getX(), e.getY());
        }
      }
    });

    // The copy action.
    JMenuItem copyItem = new JMenuItem(new AbstractAction(resourceBundle.getMessage(Tags.COPY)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        copy();
      }
    });
    popupMenu.add(copyItem);
    
    // Any customization, removed actions.
    this.add(customizePopupMenu(popupMenu));
  }
  
  /**
   * Customize the popup menu.
   * 
   * @param popupMenu The popup menu being tunned.
   * 
   * @return The customize popup menu.
   */
  protected JPopupMenu customizePopupMenu(JPopupMenu popupMenu) {
    // Hook for subclasses. The default keeps the menu with its single Copy item.
    return popupMenu;
  }

  /**
   * Copy the selection to the clipboard.
   */
  void copy() {
    // With several rows selected this is the first one only, and it is -1 when nothing is
    // selected.
    int row = getSelectedRow();
    int column = getSelectedColumn();
    // is there anything checked ?
    if (row != -1) {
      StringBuilder textContent = new StringBuilder();
      
      // Copy the selected cell only.
      if (column != -1) {
        // A null cell value is appended as the text "null".
        textContent.append(getValueAt(row, column));
      } else {
        // No column selected. Copy the whole row.
        for (int i = 0; i < getColumnCount(); i++) {
          textContent.append(getValueAt(row, i));
          if (i < getColumnCount() - 1) {
            textContent.append(' ');
          }
        }
      }
      
      // Copy to the clipboard
      setToClipboard(textContent);
    }
  }

  /**
   * Copy the given content to the clipboard.
   * 
   * @param textContent The content.
   */
  private void setToClipboard(StringBuilder textContent) {
    StringSelection stringSelection = new StringSelection(textContent.toString());
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // The selection is also passed as owner, so it is told when other content replaces it.
    clipboard.setContents(stringSelection, stringSelection);
  }
  
  /**
   * @see javax.swing.JTable#getToolTipText(java.awt.event.MouseEvent)
   */
  @Override
  public String getToolTipText(MouseEvent e) {
    Point p = e.getPoint();
    int rowIndex = rowAtPoint(p);
    int colIndex = columnAtPoint(p);
    String tip = null;
    // Outside any cell rowAtPoint or columnAtPoint give -1 and getValueAt throws. An empty cell
    // throws on toString(). Both end as a null tooltip.
    try {
      tip = getValueAt(rowIndex, colIndex).toString();
      tip = trimTooltip(tip);
    } catch (RuntimeException ex) {
      // No tooltip if the mouse is not over a cell with a value.
    }
    return tip;
  }

  /**
   * Trim big tooltips.
   * 
   * @param tip The tooltip text.
   * 
   * @return The same text trimmed if needed.
   */
  private String trimTooltip(String tip) {
    int max = UIUtil.getMaxRenderedContentSize();
    if (tip != null) {
      if (tip.length() > max) {
        // Keeps only the first MAX_RENDERED_CONTENT_SIZE chars: a 2500-char value shows its first
        // 2000.
        tip = tip.substring(0, max);
      }
    }
    return tip;
  }
}
