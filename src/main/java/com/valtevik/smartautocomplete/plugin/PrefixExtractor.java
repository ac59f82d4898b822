package com.valtevik.smartautocomplete.plugin;

import javax.swing.text.BadLocationException;

/**
 * Extracts the prefix used to query the completions index.
 */
public interface PrefixExtractor {

  /**
   * Compute the prefix immediately preceding the asked offset in the
   * document's content.
   * 
   * @param offset
   *          Offset.
   * 
   * @return The prefix. A non-null, possibly empty, result.
   * 
   * @throws BadLocationException
   */
  public String computePrefix(int offset) throws BadLocationException;

}
