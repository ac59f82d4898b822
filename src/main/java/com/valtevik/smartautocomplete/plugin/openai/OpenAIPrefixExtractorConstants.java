package com.valtevik.smartautocomplete.plugin.openai;

/**
 * Constants used by AI completion requests.
 */
public class OpenAIPrefixExtractorConstants {
  /**
   * The approximate number of characters in a token.
   */
  public static final int NUMBER_OF_CHARS_IN_TOKEN = 3;
  
  /**
   * The maximum number of tokens sent in a prompt.
   */
  public static final int MAX_NUMBER_OF_TOKENS_IN_PROMPT = 1500;
  
  
  /**
   * Private, so this constants holder is never instantiated.
   */
  private OpenAIPrefixExtractorConstants() {
    //Not used
  }
}
