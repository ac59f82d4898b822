package com.valtevik.smartautocomplete.plugin.openai;

/**
 * Notified when the OpenAI API key changes.
 */
public interface OpenAIApiKeyListener {

  /**
   * Called after a new API key is stored.
   */
  void apiKeyChanged();
}
