package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.util.AuthorTextUtil;

import java.awt.Component;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;

/**
 * Inserts suggestions into an Author page document, either as plain text or as an XML fragment.
 */
public class CompletionInserterForAuthorPage implements CompletionInserter {

	private static final Logger logger = LoggerFactory.getLogger(CompletionInserterForAuthorPage.class);

	/**
	 * Access to the document
	 */
	private final AuthorDocumentController controller;

	/**
	 * Offers access to the current selection.
	 */
	private final AuthorSelectionModel selectionModel;

	/**
	 * Gets the focus after each insertion of a non-null suggestion.
	 */
	private Component toFocus;

	private AuthorTextUtil authorTextUtil;

	public CompletionInserterForAuthorPage(
	    AuthorDocumentController controller,
	    AuthorStylesheet stylesheet,
	    AuthorSelectionModel selectionModel,
	    Component toFocus) {
		this.controller = controller;
		this.authorTextUtil = new AuthorTextUtil(controller, stylesheet);
		this.selectionModel = selectionModel;
		this.toFocus = toFocus;
	}

	@Override
	public void insert(int offset, Suggestion suggestion) {
		if (suggestion != null) {
			// Groups the selection deletion and the insertion into one compound edit. Ending it in
			// finally keeps a failed insertion from leaving the edit open.
			controller.beginCompoundEdit();
			try {
				insert(offset, suggestion, false);
			} finally {
				controller.endCompoundEdit();
			}
			toFocus.requestFocus();
		}
	}

	private void insert(int offset, Suggestion suggestion, boolean asMarkup) {
		insert(offset, suggestion.getTokenList(), asMarkup);
	}

	private void insert(int offset, List<String> tokensToInsert, boolean asMarkup) {
		if (!tokensToInsert.isEmpty()) {
			// Tokens ["a", "b"] become "a b".
			String text = String.join(" ", tokensToInsert);

			logger.debug("Insert {} as markup {}", text, asMarkup);			

			// An existing selection is deleted first so that the suggestion takes its place.
			clearSelection();
			try {
				if (asMarkup) {
					// The escaped copy goes to the fragment only, so the plain text fallback keeps the "&".
					controller.insertXMLFragmentSchemaAware(escapeDanglingAmps(text), offset);
				} else {
					insertTextAndSelect(offset, text);
				}
			} catch (AuthorOperationException e) {
				// When the fragment is rejected as markup, the same text is inserted as plain text
				// instead.
				logger.debug("Cannot insert the fragment, inserting as plain text.");
				insertTextAndSelect(offset, text);
			}
			logger.debug("Inserted!");
		}
	}

	/**
	 * Escape the dangling "&" that are found in predicted or selected text.
	 * 
	 * @param text The text to escape.
	 * @return The text with escaped "&" signs.
	 */
	private String escapeDanglingAmps(String text) {
		// Only an "&" followed by a space is escaped. "A & B" becomes "A &amp; B", while "&amp;"
		// or a trailing "&" stays as is.
		return text.replace("& ", "&amp; ");
	}

	private void insertTextAndSelect(int offset, String text) {
		controller.insertText(offset, text);
		// Select what we insert.
		selectionModel.setSelection(offset, offset + text.length());
	}

	private void clearSelection() {
		ContentInterval interval = selectionModel.getSelectionInterval();
		int startOffset = interval.getStartOffset();
		int endOffset = interval.getEndOffset();
		if (startOffset != endOffset) {
			// This selection has contents.
			controller.delete(startOffset, endOffset - 1);
		}
	}

	@Override
	public void insertAtCaret(Suggestion item) {
		// The insertion point is the start of the selection interval.
		int caretOffset = selectionModel.getSelectionInterval().getStartOffset();

		insert(caretOffset, item);
	}

	@Override
	public void replaceSelectionWithSuggestion(Suggestion suggestion, boolean newNodeAsXML) {
		// Read before insert clears the selection, so the suggestion lands where the selection
		// began.
		int start = selectionModel.getSelectionInterval().getStartOffset();
		if (suggestion != null) {
			controller.beginCompoundEdit();
			try {
				insert(start, suggestion, newNodeAsXML);
			} finally {
				controller.endCompoundEdit();
			}
			toFocus.requestFocus();
		}
	}

	@Override
	public String getCurrentSelectedText() {
		ContentInterval interval = selectionModel.getSelectionInterval();
		int startOffset = interval.getStartOffset();
		int endOffset = interval.getEndOffset();

		return authorTextUtil.getTextWithNewlinesBetweenBlocks(startOffset, endOffset - 1);
	}

}
