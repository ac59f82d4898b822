/*
 * Value object naming an OpenAI engine by its id and marking whether it is fine-tuned; toString
 * returns just the id.
 */
package com.valtevik.smartautocomplete.core.openai;

import ro.sync.basic.util.Equaler;

/**
 * Basic info for an engine used by OpenAI.
 */
public class Engine {

  /**
   * The id of the engine.
   */
  private String engineId;
  
  /**
   * Fine tune flag.
   */
  private boolean isFineTune;

  public Engine(String engineId, boolean isFineTune) {
    this.engineId = engineId;
    this.isFineTune = isFineTune;
  }
  
  public String getId() {
    return engineId;
  }
  
  @Override
  public String toString() {
    return engineId;
  }

  public boolean isFineTune() {
    return isFineTune;
  }
  
  @Override
  public int hashCode() {
    // Hashes only the id; equals also checks the fine-tune flag, but equal engines always share an
    // id, so the hash contract holds.
    return engineId.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj instanceof Engine) {
      Engine other = (Engine) obj;
      eq = Equaler.verifyEquals(this.engineId, other.engineId)
          && this.isFineTune == other.isFineTune;
    }
    
    return eq;
  }
}
