package com.valtevik.smartautocomplete.plugin.util;

import com.valtevik.smartautocomplete.plugin.AuthorStylesheet;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.content.TextContext;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Text utility functions for author mode.
 */
public class AuthorTextUtil {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(AuthorTextUtil.class.getName());

  /**
   * The author document controller.
   */
  private AuthorDocumentController controller;
  
  /**
   * The author stylesheet.
   */
  private AuthorStylesheet stylesheet;
  
  /**
   * Constructor.
   * 
   * @param controller   Controller.
   * @param stylesheet   The stylesheet.
   */
  public AuthorTextUtil(AuthorDocumentController controller, AuthorStylesheet stylesheet) {
    this.controller = controller;
    this.stylesheet = stylesheet;
  }
  
  /**
   * Get the subtree's text.
   * 
   * @param startOffset   Start offset for text.
   * @param endOffset     End offset for text.
   * 
   * @return The text.
   */
  public String getTextWithNewlinesBetweenBlocks(int startOffset, int endOffset) {
    // Blocks end in '\n' but inline nodes add no separator. Block "A" then block "B" gives
    // "A\nB\n", with a newline after the last block too.
    StringBuilder sb = collectText(startOffset, endOffset);
    return sb.toString();
  }
  
  /**
   * Test if the node is inline.
   *
   * @param node The node.
   *
   * @return <code>true</code> if the node is inline.
   */
  protected boolean isInline(AuthorNode node) {
    // Inline or block comes from the styles the stylesheet computes for the node, not from the
    // element name.
    return this.stylesheet.getStyles(node).isInline();
  }
  
  /**
   * Collect the text. Add a '\n' after every block. 
   * 
   * @param startOffset   Start offset for text.
   * @param endOffset     End offset for text.
   * 
   * @return The text.
   */
  private StringBuilder collectText(int startOffset, int endOffset) {
    // The iterator gives one text context per node with text in the offset range, in document
    // order.
    TextContentIterator textContentIterator = controller.getTextContentIterator(startOffset, endOffset );
    StringBuilder sb = new StringBuilder();
    while (textContentIterator.hasNext()) {
      TextContext textContext = textContentIterator.next();
      AuthorNode node = textContext.getNode();
      // Inline text is joined with no separator, so a word split by inline markup stays one word.
      if(isInline(node)) {
        logger.debug("The node is inline {}", node);
        sb.append(textContext.getText());
      } else {
        logger.debug("The node is block {}", node);
        sb.append(textContext.getText());

        sb.append('\n');
      }
    }
    return sb;
  }
  
  /**
   * Return the first block node starting from the text node at the offset.
   * 
   * @param offset The offset.
   * 
   * @return The block node nearest to the offset.
   * 
   * @throws BadLocationException
   */
  public AuthorNode determineNearestBlockIfPossible(int offset) throws BadLocationException {
    // Get the text node from the caret position.
    OffsetInformation offsetInformation = controller.getContentInformationAtOffset(offset);

    // Get its parent until it is a block element.
    // The root element will always be a block element, so make sure we stop.
    // Something went really wrong if we don't find a block element.
    AuthorNode node = offsetInformation.getNodeForOffset();
    // Starts at the node holding the offset. It may stop at that node if its style is block,
    // otherwise it climbs ancestors.
    while (true) {
      // This is the only exit, so the loop ends only when a node with non-inline style is reached.
      if (!this.stylesheet.getStyles(node).isInline()) {
        break;
      }
      node = node.getParent();
    }
    logger.info("The nearest block to the caret is {}", node);
    return node;
  }
}
