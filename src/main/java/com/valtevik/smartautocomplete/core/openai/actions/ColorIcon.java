package com.valtevik.smartautocomplete.core.openai.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The action's color, as a small square.
 */
public class ColorIcon implements Icon {

  /**
   * Side of the square.
   */
  private static final int SIZE = 10;

  /**
   * The color, or <code>null</code> for none.
   */
  private Color color;

  /**
   * Constructor.
   * 
   * @param color The color, or <code>null</code> for none.
   */
  public ColorIcon(Color color) {
    this.color = color;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    if (color != null) {
      g.setColor(color);
      g.fillRect(x, y, SIZE, SIZE);
    }
  }

  @Override
  public int getIconWidth() {
    return SIZE;
  }

  @Override
  public int getIconHeight() {
    return SIZE;
  }
}
