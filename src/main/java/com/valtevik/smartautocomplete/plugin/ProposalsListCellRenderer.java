/*
 * Cell renderer for the proposals list that shows each Suggestion as its tokens joined by single
 * spaces, in blue, with a score tooltip.
 */
package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class ProposalsListCellRenderer extends DefaultListCellRenderer {

  /**
   * The margin.
   */
  static final int MARGIN = 7;

  /**
   * @see DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList,
   * java.lang.Object, int, boolean, boolean)
   */
  @Override
  public Component getListCellRendererComponent(
      JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Values must be Suggestion instances, as ProposalsList supplies.
    Suggestion sugg = (Suggestion) value;
    
    String string = convertSuggestionDetailsToString(sugg);
    JLabel ret = (JLabel) super.getListCellRendererComponent(list, string, index, isSelected,cellHasFocus);
    ret.setForeground(Color.blue);
    // A null background makes the label take its parent's background instead of the selection
    // color.
    ret.setBackground(null);
    ret.setBorder(BorderFactory.createEmptyBorder(MARGIN, MARGIN, 0, 0));
    // The tooltip prefixes the score, e.g. score 0.8 with tokens a, b gives "0.8 - a b".
    ret.setToolTipText(sugg.getScore() + " - " + string);
    
    return ret;
  }
  
  
  /**
   * Convert the suggestion details to a String.
   * 
   * @param sugg The suggestion
   * 
   * @return The concatenated string.
   */
  private String convertSuggestionDetailsToString(Suggestion sugg) {
    List<String> tokenList = sugg.getTokenList();
    StringBuilder sb = new StringBuilder();
    for (String str : tokenList) {
      sb.append(str);
      sb.append(" ");
    }
    
    // Trimming drops the trailing space added after the last token; an empty token list yields an
    // empty string.
    return sb.toString().trim();
    
  }
}
