package com.valtevik.smartautocomplete.plugin.none;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Completion details provider of the none engine: it proposes nothing.
 */
public class NoneCompletionDetailsProvider implements CompletionDetailsProvider {

  @Override
  public List<Suggestion> getSuggestions(String textPrefix) {
    return new ArrayList<>();
  }
}
