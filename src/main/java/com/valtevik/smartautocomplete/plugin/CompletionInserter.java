package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;

/**
 * Puts a chosen suggestion into the editor. The implementations shown join the tokens with single
 * spaces and select the plain-text result.
 */
public interface CompletionInserter {

	/**
	 * Inserts at caret.
	 * 
	 * @param suggestion {@link Suggestion} to insert.
	 */
	void insertAtCaret(Suggestion suggestion);

	/**
	 * Inserts at the given offset.
	 * @param offset The offset where to insert.
	 * @param suggestion {@link Suggestion} to insert.
	 */
	void insert(int offset, Suggestion suggestion);

	/**
	 * Replaces the current selection in the editor with the chosen suggestion.
	 * 
	 * @param suggestion   The selected suggestion.
	 * @param newNodeAsXML If <code>true</code>, inserts the suggestion as markup,
	 *                     else as plain text.
	 */
	void replaceSelectionWithSuggestion(Suggestion suggestion, boolean newNodeAsXML);

	/**
	 * @return The currently selected text.
	 */
	String getCurrentSelectedText();

}
