package com.valtevik.smartautocomplete.core;

/**
 * Exception thrown when some of the internal operations of {@link CompletionDetailsProvider}
 * fail.
 */
public class CannotComputeCompletionDetailsException extends Exception {

  /**
   * Keeps the wrapped failure as the cause, so its stack trace is not lost.
   */
  public CannotComputeCompletionDetailsException(String message, Exception cause) {
    super(message, cause);
  }
  
  public CannotComputeCompletionDetailsException(String message) {
    super(message);
  }
}
