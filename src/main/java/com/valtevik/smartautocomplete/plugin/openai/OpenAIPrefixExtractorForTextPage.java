package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.plugin.PrefixExtractorForTextPage;

import javax.swing.text.Document;

/**
 * <p>Prefix extractor designed for the Text page.</p>
 */
public class OpenAIPrefixExtractorForTextPage extends PrefixExtractorForTextPage {
  
  /**
   * <p>Constructor.</p>
   *  
   *  
   * @param document The document for the prefix to be computed.
   */
  public OpenAIPrefixExtractorForTextPage(Document document) {
    // Passes 1500 * 3 = 4500 as the limit to the superclass.
    super(document, 
        OpenAIPrefixExtractorConstants.MAX_NUMBER_OF_TOKENS_IN_PROMPT
      * OpenAIPrefixExtractorConstants.NUMBER_OF_CHARS_IN_TOKEN);
  }
  
}
