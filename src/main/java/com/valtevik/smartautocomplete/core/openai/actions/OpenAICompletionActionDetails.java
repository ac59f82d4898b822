package com.valtevik.smartautocomplete.core.openai.actions;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * An Open AI specific completion action.
 */
class OpenAICompletionActionDetails {
  /**
   * Identifier.
   */
  private String id;
  /**
   * The title.
   */
  private String title;
  /**
   * The type of action. Options: {@code replace-selection-with-fragment} or
   * {@code replace-selection-with-text}.
   */
  private String type;
  /**
   * The color.
   */
  private Color color;
  /**
   * The description.
   */
  private String description;
  /**
   * The context.
   */
  private String context;
  /**
   * The ending used to create the prompts.
   */
  private String promptEnd;
  /**
   * Completions.
   */
  private List<String> completions;
  /**
   * Prompts.
   */
  private List<String> prompts;
  /**
   * OpenAI parameters. (key-value): {@code temperature: 0}.
   */
  private Map<String, Object> parameters;

  /**
   * @return The ID
   */
  String getId() {
    return id;
  }

  /**
   * @return The title
   */
  String getTitle() {
    return title;
  }

  /**
   * @return The description.
   */
  String getDescription() {
    return description;
  }

  /**
   * @return The context.
   */
  String getContext() {
    return context;
  }

  /**
   * @return The prompt ending.
   */
  String getPromptEnd() {
    return promptEnd;
  }

  /**
   * Set the ID.
   *
   * @param id The ID.
   */
  void setId(String id) {
    this.id = id;
  }

  /**
   * Set the title.
   *
   * @param title THe title.
   */
  void setTitle(String title) {
    this.title = title;
  }

  /**
   * Set the description.
   *
   * @param description The description.
   */
  void setDescription(String description) {
    this.description = description;
  }

  /**
   * Set the context.
   *
   * @param context The context.
   */
  void setContext(String context) {
    this.context = context;
  }

  /**
   * Set the prompt ending.
   *
   * @param completionPrefixEnd The ending of the prompt.
   */
  void setPromptEnd(String completionPrefixEnd) {
    this.promptEnd = completionPrefixEnd;
  }

  /**
   * @return The action type.
   */
  String getType() {
    return type;
  }

  /**
   * Set the action type.
   *
   * @param type The action type.
   */
  void setType(String type) {
    this.type = type;
  }

  /**
   * Set the completions.
   *
   * @param completions The completions.
   */
  void setCompletions(List<String> completions) {
    this.completions = completions;
  }

  /**
   * Set the prompts.
   *
   * @param prompts The prompts.
   */
  void setPrompts(List<String> prompts) {
    this.prompts = prompts;
  }

  /**
   * @return The prompts.
   */
  List<String> getPrompts() {
    return prompts;
  }

  /**
   * @return The completions.
   */
  List<String> getCompletions() {
    return completions;
  }

  /**
   * Set details to use when sending request to OpenAI.
   *
   * @param parameters The request details.
   */
  void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }

  /**
   * @return The OpenAI request details.
   */
  Map<String, Object> getParameters() {
    return parameters;
  }

  /**
   * Stays null until setColor receives a non-null value.
   */
  public Color getColor() {
    return color;
  }

  /**
   * Accepts hex RGB with or without a leading '#'. Example: "#FF8000" gives red 255, green 128,
   * blue 0. A null argument keeps the previous color.
   */
  public void setColor(String color) {
    if (color != null) {
      if (color.startsWith("#")) {
        color = color.substring(1);
      }

      int rgb = 0;
      try { 
        rgb = Integer.parseInt(color, 16);
      } catch (NumberFormatException e) {
        // Ignore invalid color so it will be black.
      }
      // Color(int) keeps only the low 24 bits, so extra high digits are dropped. Text above
      // 7FFFFFFF does not parse and gives black.
      this.color = new Color(rgb);
    }
  }

  /**
   * @return <code>true</code> if the completion is interpreted as Markup instead
   *         of Text.
   */
  public boolean isInterpretingCompletionAsMarkup() {
    // Any other type, including null or unknown values, inserts the completion as plain text.
    return "replace-selection-with-fragment".equals(type);
  }
}
