package com.valtevik.smartautocomplete.core;

import java.util.List;

/**
 * Responsible to provide text completions details for a given text prefix. 
 */
public interface CompletionDetailsProvider {

  /**
   * @param textPrefix Text for which the completions are returned.
   * @return List of completions to be proposed to the user.
   * @throws CannotComputeCompletionDetailsException When some of the internal steps of the
   * request fail.
   */
  List<Suggestion> getSuggestions(String textPrefix) throws CannotComputeCompletionDetailsException;
}
