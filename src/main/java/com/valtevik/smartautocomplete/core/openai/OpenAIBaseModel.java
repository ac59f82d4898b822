package com.valtevik.smartautocomplete.core.openai;

/**
 * The base models that OpenAI fine-tunes.
 */
public enum OpenAIBaseModel {
  ADA("ada"),
  BABBAGE("babbage"),
  CURIE("curie"),
  DAVINCI("davinci");

  /**
   * The model name used with the API.
   */
  private final String modelName;

  OpenAIBaseModel(String modelName) {
    this.modelName = modelName;
  }

  public String getModelName() {
    return modelName;
  }
}
