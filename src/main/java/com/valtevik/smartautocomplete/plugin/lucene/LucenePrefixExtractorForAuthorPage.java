package com.valtevik.smartautocomplete.plugin.lucene;

import com.valtevik.smartautocomplete.plugin.AuthorStylesheet;
import com.valtevik.smartautocomplete.plugin.PrefixExtractorForAuthorPage;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * Prefix extractor for the Author page.
 *
 */
public class LucenePrefixExtractorForAuthorPage extends PrefixExtractorForAuthorPage {
    public LucenePrefixExtractorForAuthorPage(AuthorDocumentController controller, AuthorStylesheet stylesheet) {
      super(controller, stylesheet);
    }
  
    
    /* (non-Javadoc)
     * @see com.valtevik.smartautocomplete.plugin.PrefixExtractor#computePrefix(int)
     */
    @Override
    public String computePrefix(int caretOffset) throws BadLocationException {
      

      // The prefix runs from the nearest block up to the character before the caret (the end offset
      // is inclusive), with newlines put between blocks.
      AuthorNode nearestBlock = determineNearestBlockIfPossible(caretOffset);

      // Get all the text needed to form the prefix.
      
      return getTextWithNewlinesBetweenBlocks(caretOffset - 1, nearestBlock);
    }

    /**
     * <p>Check if the given text contains an alphabetic character.</p>
     * 
     * @param text Text to check.
     * 
     * @return <code>true</code> if the text contains at least one alphabetic character.
     */
    static boolean containsAlphabetic(String text) {
      // Only letters count: "a1" gives true, "123" gives false, and ""
      // gives false. A null text throws NullPointerException.
      boolean result = false;
      for (int i = 0, len = text.length(); i < len; i++) {
        if(Character.isAlphabetic(text.charAt(i))) {
          result = true;
          break;
        }
      }
      return result;
    }
  }
