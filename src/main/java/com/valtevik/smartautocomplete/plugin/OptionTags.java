package com.valtevik.smartautocomplete.plugin;

/**
 * Option tag ids.
 *
 */
public interface OptionTags {
  /**
   * Common prefix of our options.
   */
  String OPTION_PREFIX = "oxygen.smart.autocomplete.plugin.";
  
  
  /**
   * Which engine to use for completion.
   */
  String OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE = OPTION_PREFIX + "engine.type";

  
  /**
   * Tag for the activate autoinsert option. 
   */
  public static final String OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ACTIVATE_AUTOINSERT = OPTION_PREFIX
      + "activate.autoinsert";

  
  /**
   * Tag for the OpenAI API key option.
   */
  public static final String OXYGEN_SMART_AUTOCOMPLETE_OPENAI_API_KEY = OPTION_PREFIX + "openai.api.key";

  /**
   * Tag for the OpenAI user id.
   */
  public static final String OXYGEN_SMART_AUTOCOMPLETE_OPENAI_USER_ID = OPTION_PREFIX + "openai.user.id";

  /**
   * Tag for the OpenAI selected model id.
   */
  public static final String OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_ID = OPTION_PREFIX
      + "openai.model.id";
  
  /**
   * Tag for the selected OpenAI model property that knows if it was fine tuned or not
   */
  public static final String OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_IS_FINE_TUNE = OPTION_PREFIX
      + "openai.model.is.fine.tune"; 
}
