package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.plugin.AuthorStylesheet;
import com.valtevik.smartautocomplete.plugin.PrefixExtractorForAuthorPage;

import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;

/**
 * Prefix extractor designed for the Author page.
 * 
 */
public class OpenAIPrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIPrefixExtractorForAuthorPage.class.getName());

  /**
   * The maximum number of characters accepted in the prompt.
   */
  private int maxNumberOfCharsInPrompt;
  
  /**
   * Constructor.
   * 
   * @param authorDocumentController The document controller of the current Author page.
   * @param authorStylesheet The stylesheet of the current Author page.
   */
  public OpenAIPrefixExtractorForAuthorPage(
      AuthorDocumentController authorDocumentController,
      AuthorStylesheet authorStylesheet) {
    // The default cap is 1000 characters. This is separate from the Text page limit, which is 1500
    // tokens * 3 = 4500 characters.
    this(authorDocumentController, authorStylesheet, 1000);
  }
  
  /**
   * Constructor.
   * 
   * @param authorDocumentController The document controller of the current Author page.
   * @param authorStylesheet The stylesheet of the current Author page.
   * @param maxNumberOfCharsInPrompt The maximum number of characters accepted in the prompt.
   */
  public OpenAIPrefixExtractorForAuthorPage(
      AuthorDocumentController authorDocumentController,
      AuthorStylesheet authorStylesheet, 
      int maxNumberOfCharsInPrompt) {
    super(authorDocumentController, authorStylesheet);
    
    this.maxNumberOfCharsInPrompt = maxNumberOfCharsInPrompt;
  }
  
  /**
   * @return the prefix to be sent to AI in order to get a completion.
   */
  @Override
  public String computePrefix(int caretOffset) throws BadLocationException {
    // Take the caret offset minus the cap, clamped at 0. For example, caret 300 with cap 1000
    // gives start 0, so the text begins at the document start.
    int startOffset = caretOffset - maxNumberOfCharsInPrompt;

    // Compute the start offset of the prefix.
    if (startOffset < 0) {
      startOffset = 0;
    }

    // The end offset is inclusive: the prefix ends at the character before the caret.
    String prefix = getTextWithNewlinesBetweenBlocks(startOffset, caretOffset - 1);
    
    // Drops a leading partial word that the cut at startOffset may have split. At the document
    // start nothing was cut.
    if (startOffset > 0) {
      prefix = fromFirstPunctuationOrSpace(prefix);
    }
    
    logger.debug("Prefix: {}", prefix);
    
    return prefix;
  }
  
  
  /**
   * Computes the new prefix after eliminating (replacing with nothing)  
   * everything before the first upper case letter, or everything up to
   * and including the first punctuation sign or space character.
   *
   * <p>This is because we don't want the model to consider 
   * partial words and complete them.</p>
   * 
   * @param prefix A prefix to clean. 
   * @return The cleaned prefix or the initial prefix if no upper case letter,
   * punctuation sign or space character was found.
   */
  static String fromFirstPunctuationOrSpace(String prefix) {
    // Only the first uppercase letter or non-alphanumeric character matters, and the uppercase
    // check runs first. "lo World" becomes "World". "Hello x" is kept whole. Text that is empty or
    // only lowercase letters and digits is returned unchanged.
    String ret = prefix;
    int prefixLen = prefix.length();
    boolean found = false;
    
    for (int i = 0; i < prefixLen && !found; i++) {
      char ch = prefix.charAt(i);
      if (Character.isUpperCase(ch)) {
        // We accept upper case letters because those could be
        // proper nouns.
        ret = prefix.substring(i, prefixLen);
        found = true;
      } else if (!Character.isLetterOrDigit(ch)) {
        // Space or punctuation found. 
        ret = prefix.substring(i + 1, prefixLen);
        found = true;
      } 
    }
    
    return ret;
  }
}
