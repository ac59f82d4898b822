/*
 * Swing list that shows completion suggestions and inserts the chosen one through a
 * CompletionInserter. showProposals refills the shared DefaultListModel, and getShownProposals
 * copies it back out. Mouse clicks and Enter both route to insertSelected, which hands the
 * selected Suggestion to the inserter. The inserter must be set through setCompletionInserter
 * before the user can pick an entry. Message updates are ignored, and when the list is disabled it
 * paints a hint text instead.
 */
package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import ro.sync.exml.workspace.api.PluginResourceBundle;

/**
 * List of completion proposals.
 */
public class ProposalsList extends JList<Suggestion> implements CompletionPresenter {
  
  /**
   * List model.
   */
  private DefaultListModel<Suggestion> proposalsModel;
  
  
  /**
   * Completion inserter.
   */
  private CompletionInserter completionInserter;

  /**
   * Set the completion inserter.
   * @param completionInserter The completion inserter.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    this.completionInserter = completionInserter;
  }

  /**
   * Resource bundle.
   */
  private PluginResourceBundle resourceBundle;
  
  /**
   * Constructor.
   * 
   * @param resourceBundle The resource bundle.
   */
  public ProposalsList(PluginResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;
    proposalsModel = new DefaultListModel<>();
    // The list reads directly from this model, so the add and clear calls below update what is
    // shown.
    setModel(proposalsModel);
    
    setCellRenderer(new ProposalsListCellRenderer());
    
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent mouseEvent) {
        // Any click count of one or more qualifies, so a single click already inserts.
        if (mouseEvent.getClickCount() >= 1) {
          // locationToIndex gives -1 for an empty list, which the check below skips.
          int row = locationToIndex(mouseEvent.getPoint());
          if(row >= 0) {
            setSelectedIndex(row);
            insertSelected();
          } 
        } 
      }
    });
    
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent keyEvent) {
        // Enter inserts the current selection, the same as a click.
        if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
          insertSelected();
        }
      }
    });
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        // The mouse has to be over one of the suggestions lines. 
        Rectangle r = getCellBounds(0, getModel().getSize()-1);
        // getCellBounds spans all rows from first to last; for an empty model the range is invalid
        // and it returns null, so the default cursor is kept.
        if (r != null && r.contains(x, y)) {
          setCursor(new Cursor(Cursor.HAND_CURSOR));
        } else {
          setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
      }
    });
  }

  /**
   * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
   */
  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Only when disabled is the hint text drawn over the list, placed one spacing in and one font
    // line plus spacing down.
    if (!isEnabled()) {
      g.drawString(resourceBundle.getMessage(Tags.PLUGIN_ACTIVE_ONLY_IN_AUTHOR_MODE), 
          UIUtil.getSpacing(),
          UIUtil.getSpacing() + g.getFontMetrics().getHeight());
    }
  }

  /**
   * @see com.valtevik.smartautocomplete.plugin.MessagePresenter#updateMessageStatus(java.lang.String)
   */
  @Override
  public void updateMessageStatus(String message) {
    // Does nothing.
  }

  /**
   * @see com.valtevik.smartautocomplete.plugin.MessagePresenter#updateMessageStatus(java.lang.String, boolean)
   */
  @Override
  public void updateMessageStatus(String string, boolean modal) {
    // Does nothing.
  }
  
  /**
   * @see com.valtevik.smartautocomplete.plugin.CompletionPresenter#clearProposals()
   */
  @Override
  public void clearProposals() {
    proposalsModel.clear();
  }
  
  /**
   * @see CompletionPresenter#showProposals(int, java.util.List)
   */
  @Override
  public void showProposals(int offset, List<Suggestion> suggestions) {
    // Clearing first keeps only the latest suggestions; an empty suggestion list therefore leaves
    // the list empty.
    clearProposals();
    
    int idx = 0;
    for (Suggestion sugg : suggestions) {
      proposalsModel.add(idx ++, sugg);
    }
  }
  
  /**
   * @return The shown suggestions.
   */
  @Override
  public List<Suggestion> getShownProposals() {
    // Copies the elements into a new list, so callers get a snapshot that later model changes do
    // not alter.
    int size = proposalsModel.size();
    List<Suggestion> ret = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      ret.add(proposalsModel.elementAt(i));
    }
    return ret;
  }
  /**
   * Insert the selected completion
   */
  private void insertSelected() {
    Suggestion selected = getSelectedValue();
    
    // Nothing is inserted when no row is selected; otherwise the inserter set earlier must be
    // non-null.
    if (selected != null) {
      completionInserter.insertAtCaret(selected);
    }
  }
  
  /**
   * @see java.awt.Component#processKeyEvent(java.awt.event.KeyEvent)
   */
  @Override
  public void processKeyEvent(KeyEvent e) {
    super.processKeyEvent(e);
  }
  
  /**
   * @see java.awt.Component#processMouseEvent(java.awt.event.MouseEvent)
   */
  @Override
  public void processMouseEvent(MouseEvent e) {
    super.processMouseEvent(e);
  }
}
