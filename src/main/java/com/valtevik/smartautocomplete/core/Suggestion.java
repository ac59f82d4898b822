/*
 * Holds one autocomplete proposal as a score plus a list of word tokens, with a separate flag
 * telling whether its text may contain markup. Equality and hashing use only the score and the
 * tokens, so two suggestions that differ only in the markup flag compare equal.
 */
package com.valtevik.smartautocomplete.core;

import java.util.Collections;
import java.util.List;

import ro.sync.basic.util.Equaler;

/**
 * Autocomplete suggestion.
 */
public class Suggestion {
  
  /**
   * Shared instance with score zero and an immutable empty token list.
   */
  public static final Suggestion EMPTY = new Suggestion(0, Collections.emptyList());
  
  private double score;
  
  private List<String> tokenList;
  
  private boolean canContainMarkup;


  public Suggestion(double score, List<String> tokenList) {
    this.score = score;
    this.tokenList = tokenList;
  }
  
  public double getScore() {
    return score;
  }
  
  public List<String> getTokenList() {
    return tokenList;
  }
  
  @Override
  public String toString() {
    // Tokens are joined with single spaces, e.g. ["quick", "fox"] gives "quick fox".
    return String.join(" ", tokenList);
  }
  
  @Override
  public boolean equals(Object obj) {
    boolean equals; 
    if (obj == null) {
      equals = false;
    } else {
      if (getClass() != obj.getClass()) {
        equals = false;
      } else {
        Suggestion other = (Suggestion) obj;
        if (other == this) {
          equals = true;
        } else {
          equals = Equaler.verifyEquals(this.tokenList, other.tokenList)
              && this.score == other.score;
        }
      }
    }
    
    return equals;
  }
  
  @Override
  public int hashCode() {
    // A large prime number.
    int hashModulo = 666013;
    int result;
    if (tokenList == null) {
      result = (31 * (int) score)  % hashModulo;
    } else {
      // The score is truncated to int before mixing, e.g. score 2.7 with token hash h gives (31 *
      // 2 * h) % 666013, so scores differing only in their fraction share a hash.
      result = (31 * (int) score * tokenList.hashCode())  % hashModulo;
    }
    
    return result;
  }

  public void setCanContainMarkup(boolean canContainMarkup) {
    this.canContainMarkup = canContainMarkup;
  }

  public boolean isCanContainMarkup() {
    return canContainMarkup;
  }
}
