package com.valtevik.smartautocomplete.plugin.none;

import com.valtevik.smartautocomplete.plugin.PrefixExtractor;

/**
 * Prefix extractor of the none engine: there is nothing to complete, so the prefix is empty.
 */
public class NonePrefixExtractor implements PrefixExtractor {

  @Override
  public String computePrefix(int offset) {
    return "";
  }
}
