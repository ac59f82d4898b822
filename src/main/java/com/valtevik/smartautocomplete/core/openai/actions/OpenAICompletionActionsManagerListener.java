package com.valtevik.smartautocomplete.core.openai.actions;

import java.util.List;

/**
 * Will be notified when a new set of OpenAI completion actions are loaded.
 */
public interface OpenAICompletionActionsManagerListener {

  /**
   * Called when new actions are available.
   * 
   * @param actions the new actions.
   */
  void actionsChanged(List<OpenAICompletionAction> actions);
}
