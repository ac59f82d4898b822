package com.valtevik.smartautocomplete.plugin.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * Utility methods for UI.
 */
public class UIUtil {

  /**
   * Fixed height of rows (to render text better).
   */
  private static final int ADDITIONAL_ROW_HEIGHT_SPACING = 4;

  /**
   * Constant value indicating a spacing of 5 pixels to be applied around for one 
   * component.
   */
  private static final int SPACING = 5;
  
  /**
   * Maximum displayed text of rendered TEXT content. Le's avoid rendering large content that 
   * displays no meaning and can be seen in other viewers.
   */
  private static final int MAX_RENDERED_CONTENT_SIZE = 2000;

  /**
   * Linked label to OpenAI pricing info.
   */
  public static final String CONFIRMER_CONTENT_LINK_PRICE_OPENAI = "OpenAI pricing models";

  
  /**
   * Constructor.
   */
  private UIUtil() {
    // Nothing.
  }

  /**
   * Creates a multi-line text item that is transparent, word-wrapped and non editable. To be used a error message.
   * 
   * @param text  The text. 
   * 
   * @return The text component.
   */
  public static JComponent createWrappedMessage(String text) {
    JTextComponent area = createTransparentTextArea(true);
    area.setText(text);
    // Setting the text moves the caret to its end, so it goes back to 0 to open at the top.
    area.setCaretPosition(0);
    // The area sits in a scroll pane with no border and no background, so long messages scroll
    // while the surrounding panel still shows behind them.
    JScrollPane scPane = new JScrollPane(area);
    scPane.setBorder(BorderFactory.createEmptyBorder());
    scPane.setOpaque(false);
    return scPane;
  }
  
  /**
   * Create transparent text area (without borders, non editable).
   * 
   * @param wrap <code>true</code> to wrap words.
   * 
   * @return A transparent text area.
   */
  public static JTextComponent createTransparentTextArea(boolean wrap) {
    JTextArea area = new JTextArea();
    area.setBorder(BorderFactory.createEmptyBorder());
    area.setEditable(false);
    // With the caret at 0, the view opens at the top of the text.
    area.setCaretPosition(0);
    area.setOpaque(false);
    area.setEditable(false);
    // Without wrapping, long lines stay on one line and need horizontal scrolling.
    if (wrap) {
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
    }
    return area;
  }

  /**
   * @return Spacing on all sides for one component.
   */
  public static Insets getSpacingInsets() {
    // Each call builds a new Insets, so a caller may change the result without affecting other
    // callers.
    return new Insets(SPACING, SPACING, SPACING, SPACING);
  }
  
  /**
   * @return An empty border with spacing on all sides.
   */
  public static Border getSpacingBorder() {
    return BorderFactory.createEmptyBorder(SPACING, SPACING, SPACING, SPACING);
  }
  
  /**
   * Can be used to specify spacing when top spacing is already added.
   * 
   * @return Similar to {@link #getSpacingInsets()} but with no top insets.
   */
  public static Insets getSpacingInsetsNoTop() {
    return new Insets(0, SPACING, SPACING, SPACING);
  }

  /**
   * @return Similar to {@link #getSpacingInsets()} but with no top and no bottom insets.
   */
  public static Insets getSpacingInsetsNoTopNoBottom() {
    return new Insets(0, SPACING, 0, SPACING);
  }
  
  /**
   * @return The spacing value.
   */
  public static int getSpacing() {
    return SPACING;
  }

  /**
   * Create a clickable label with a hand cursor.
   * 
   * @param uri       The location the link points to.
   * @param labelName The name of the label.
   * 
   * @return The configured link.
   */
  public static JLabel createLinkLabel(String uri, String labelName) {
    JLabel label = new JLabel(labelName);
    label.setCursor(new Cursor(Cursor.HAND_CURSOR));
    label.setForeground(Color.blue);
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Any click that is not a popup trigger opens the link.
        if(e.getClickCount() > 0 && ! e.isPopupTrigger()) {
          try {
            // A malformed URI or a failed browser launch is ignored, and the click then does
            // nothing.
            Desktop.getDesktop().browse(new URI(uri));
          } catch (IOException | URISyntaxException ignored) {
          }
        }
      }
    });
    return label;
  }

  /**
   * @return Fixed height of rows (to render text better).
   */
  public static int getAdditionalRowHeightSpacing() {
    // Pixels added to the table's default row height, as TableWithTooltip does.
    return ADDITIONAL_ROW_HEIGHT_SPACING;
  }

  /**
   * @return Maximum displayed text of rendered TEXT content. Le's avoid rendering large content that 
   * displays no meaning and can be seen in other viewers.
   */
  public static int getMaxRenderedContentSize() {
    // Counted in chars. TableWithTooltip cuts tooltips to this length.
    return MAX_RENDERED_CONTENT_SIZE;
  }
}
