package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel;

import java.util.Map;

/**
 * Asked before a fine-tune job is submitted. The call comes from the facade's background worker
 * thread, and returning false cancels the job.
 */
public interface OpenAIFineTuneJobConfirmer {

  /**
   * Prompt the user if the model should be generated.
   * 
   * @param tokensEstimate The number of tokens used in generating the model.
   * @param baseModel Model used as base.
   * @param textContent Text content used for fine-tune.
   * @return <code>true</code> if the model should be built.
   */
  boolean showConfirmation(long tokensEstimate, OpenAIBaseModel baseModel, Map<String, String> textContent);

}
