/*
 * Declares one interface constant, a compile-time boolean fixed at false.
 */
package com.valtevik.smartautocomplete.core.openai.actions;

public interface ActivateCustomActions {

  boolean ARE_ACTIVE = false;
}
