package com.valtevik.smartautocomplete.core.openai;

/**
 * Supplies the API key; check isApiKeyConfigured before relying on getApiKey.
 */
public interface OpenAIKeyProvider {

  /**
   * OpenAI API key.
   * 
   * @return Open AI API key.
   */
  String getApiKey();

  /**
   * @return <code>true</code> if the key was provided.
   */
  boolean isApiKeyConfigured();
}
