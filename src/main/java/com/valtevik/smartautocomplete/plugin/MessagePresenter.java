package com.valtevik.smartautocomplete.plugin;

/**
 * Messaging interface.
 */
public interface MessagePresenter {

  /**
   * Update the message.
   * 
   * @param message
   *          The message to display.
   */
  public void updateMessageStatus(String message);

  /**
   * Update the operation status message.
   * 
   * @param message
   *          The message.
   * @param isInformation
   *          {@code true} if it is a message that we want to signal since it
   *          requires feedback/attention from the user, so the message
   *          must be framed differently.
   */
  public void updateMessageStatus(String message, boolean isInformation);
}
