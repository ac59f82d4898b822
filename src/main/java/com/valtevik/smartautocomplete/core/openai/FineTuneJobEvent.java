/*
 * Holds one event of a fine-tune job: a creation time in seconds, a level and a message, which
 * toString prints separated by spaces.
 */
package com.valtevik.smartautocomplete.core.openai;

import java.util.Date;

/**
 * Fine tune event.
 */
public class FineTuneJobEvent {
  
  /**
   * Date created.
   */
  private int createdAt;
  
  /**
   * Event level.
   */
  private String level;
  
  /**
   * Event message.
   */
  private String message;

  /**
   * Constructor.
   * 
   * @param createdAt
   * @param level
   * @param message
   */
  public FineTuneJobEvent(int createdAt, String level, String message) {
    this.createdAt = createdAt;
    this.level = level;
    this.message = message;
  }
  
  public long getCreatedAt() {
    return createdAt;
  }
  
  public String getLevel() {
    return level;
  }
  
  public String getMessage() {
    return message;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(createdAt);
    sb.append(' ');
    sb.append(level);
    sb.append(' ');
    sb.append(message);
    return sb.toString();
  }

  /**
   * @return Date created.
   */
  public Date getCreatedAtAsDate() {
    // createdAt counts seconds while Date expects milliseconds; multiplying by the long 1000L
    // avoids int overflow, e.g. 2000000000 seconds becomes 2000000000000 ms.
    return new Date(createdAt * 1000L);
  }
}
