package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.plugin.lucene.LucenePrefixExtractorForTextPage;
import com.valtevik.tokenmarker.xml.XMLLexerTokenMarker;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.syntaxhighlight.marker.Token;

/**
 * Implementation for prefix extraction to be used for Text page. 
 *
 */
public class PrefixExtractorForTextPage  implements PrefixExtractor {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(
      LucenePrefixExtractorForTextPage.class.getName());

  /**
   * The document.
   */
  protected Document document;

  /**
   * The maximum number of characters preceding cursor used to build 
   * the query.  
   */
  private int maxNumberOfChars;
  

  /**
   * Constructor.
   * 
   * @param document The document.
   * @param maxNumberOfChars The maximum number of characters preceding cursor used to build 
   * the query.
   */
  public PrefixExtractorForTextPage(Document document, int maxNumberOfChars) {
    this.document = document;
    this.maxNumberOfChars = maxNumberOfChars;
  }
  

  /**
   * Set the maximum number of characters to consider in the query.
   * 
   * @param maxNumberOfChars The maximum number of characters to consider in the query.
   */
  void setMaxNumberOfChars(int maxNumberOfChars) {
    this.maxNumberOfChars = maxNumberOfChars;
  }
  
  @Override
  public String computePrefix(int offset) throws BadLocationException {
    
    // The window is at most maxNumberOfChars long, clamped at the document start. With offset 100
    // and max 50 it reads 50..100. With offset 30 it reads 0..30.
    int begOffset = offset - maxNumberOfChars;
    
    if (begOffset < 0) {
      begOffset = 0;
    }

    // Get the chars preceding the caret position. Value
    // will be non-null, could be empty.
    String rawText = document.getText(begOffset, offset - begOffset);
    logger.debug("Raw text {}", rawText);
    
    // Trim everything before the last newline, aka don't query across multiple lines.
    int indexOfNewline = rawText.lastIndexOf('\n');
    // The cut point is the last newline in the window, so only the caret's line is kept.
    if (indexOfNewline != -1) {
      rawText = rawText.substring(indexOfNewline + 1);
    }
    logger.debug("After last newline {}", rawText);
    
    // Markup is removed after the line trim, so the lexer sees only the trimmed text.
    String textFromTokens = getOnlyTextTokens(rawText);
    logger.debug("Prefix: {}", textFromTokens);
    
    return textFromTokens;
  }

 
  /**
   * Get the tokens that contain only texts.
   * 
   * @param text The text 
   * 
   * @return The text that contain only texts.
   */
  private String getOnlyTextTokens(String text) {
    StringBuilder sb = new StringBuilder();
    
    // A fresh marker is used on each call, so no lexer state carries over from an earlier prefix.
    XMLLexerTokenMarker tokenMarker = new XMLLexerTokenMarker();
    tokenMarker.insertLines(0, 1);
    
    Token token = tokenMarker.markTokens(text, 0);
    
    // It starts false, so markup at the very start still yields one leading space. For example,
    // "<b>x" gives " x".
    boolean afterSpace = false;
    
    while(token != null && token.id != XMLLexerTokenMarker.END) {
      // Text tokens are copied as they are. Any run of markup collapses to one space. For example,
      // "a<b/><i>c" gives "a c".
      if(token.id == XMLLexerTokenMarker.TEXT) {
        // Plain text token.
        sb.append(text.substring(token.offsetInLine, token.offsetInLine + token.length));
        // If the text already ends in whitespace, following markup adds no extra space. For
        // example, "a <b>c" gives "a c".
        afterSpace = Character.isWhitespace(sb.charAt(sb.length() - 1));
      } else if (!afterSpace) {
        // Markup is replaced by a single space.
        sb.append(' ');
        afterSpace = true;
      }
      
      token = token.next;
    }
    
    return sb.toString();
  }
}
