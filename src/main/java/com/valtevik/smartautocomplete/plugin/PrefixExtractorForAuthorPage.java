package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.plugin.util.AuthorTextUtil;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Base class for prefix extraction on Author page. 
 *
 */
public abstract class PrefixExtractorForAuthorPage implements PrefixExtractor  {

  /**
   * The text access util.
   */
  private AuthorTextUtil authorTextUtil;
  
  /**
   * Constructor.
   * @param documentController Access to model.  
   * @param stylesProvider Styles provider.
   */
  protected PrefixExtractorForAuthorPage(
      AuthorDocumentController documentController,
      AuthorStylesheet stylesProvider) {
    // createAuthorTextUtil is overridable and called from this constructor, so an override runs
    // before the subclass's own fields are set.
    this.authorTextUtil = createAuthorTextUtil(documentController, stylesProvider);
  }
  
  /**
   * Create the author text util from the given params.
   * 
   * @param documentController Access to model.  
   * @param stylesProvider Styles provider.
   * 
   * @return The author text util. 
   */
  protected AuthorTextUtil createAuthorTextUtil(
      AuthorDocumentController documentController,
      AuthorStylesheet stylesProvider) {
    return new AuthorTextUtil(documentController, stylesProvider);
  }
  
  /**
   * Compute the text between the start offset of the given node and the given
   * end offset, replacing each block separator with a newline character.
   * 
   * @param offset The end offset.
   * @param blockNode The start node.
   * 
   * @return The text.
   */
  protected String getTextWithNewlinesBetweenBlocks(int offset, AuthorNode blockNode) {
    // The range starts at the block's start offset. For a block starting at 10 and offset 25, the
    // text spans offsets 10 to 25, with block separators turned into newlines.
    return getTextWithNewlinesBetweenBlocks(blockNode.getStartOffset(), offset);
  }
  
  /**
   * Compute the text between the start offset and the given
   * end offset, replacing each block separator with a newline character.
   * 
   * 
   * @param startOffset The start offset.
   * @param offset The end offset.
   * 
   * @return The text.
   */
  protected String getTextWithNewlinesBetweenBlocks(int startOffset, int offset) {
    // All text access goes through the single util created in the constructor.
    return authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, offset);
  }

  /**
   * Determines the closer non-inline parent of the node at the given offset.
   * 
   * @param offset
   *          Offset to use.
   * 
   * @return The nearest block among {@code node}'s parents. The document root
   *         returned only with full knowledge about the deployed CSS.
   * @throws BadLocationException 
   */
  protected AuthorNode determineNearestBlockIfPossible(int offset) throws BadLocationException {
    return authorTextUtil.determineNearestBlockIfPossible(offset);
  }
}
