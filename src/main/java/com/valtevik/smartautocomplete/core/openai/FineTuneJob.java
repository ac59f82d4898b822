package com.valtevik.smartautocomplete.core.openai;

import java.util.Date;

/**
 * Fine tune job.
 */
public class FineTuneJob {

  /**
   * Job id.
   */
  private String id;

  /**
   * Job status.
   */
  private String status;

  /**
   * Date of the last update, in seconds.
   */
  private int updatedAt;

  /**
   * Constructor.
   * 
   * @param id Job id.
   * @param status Job status.
   * @param updatedAt Date of the last update, in seconds.
   */
  public FineTuneJob(String id, String status, int updatedAt) {
    this.id = id;
    this.status = status;
    this.updatedAt = updatedAt;
  }

  public String getId() {
    return id;
  }

  public String getStatus() {
    return status;
  }

  public int getUpdatedAt() {
    return updatedAt;
  }

  /**
   * @return Date of the last update.
   */
  public Date getUpdatedAtAsDate() {
    return new Date(updatedAt * 1000L);
  }

  @Override
  public String toString() {
    return id + ' ' + status + ' ' + updatedAt;
  }
}
