/*
 * Inserts a suggestion's tokens into a Swing text document as plain text, removing any current
 * selection first and then selecting the inserted text. insertAtCaret passes the selection start
 * to insert, and replaceSelectionWithSuggestion goes through insertAtCaret, ignoring its markup
 * flag.
 */
package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;

import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompletionInserterForTextPage implements CompletionInserter {

  private static final Logger logger = LoggerFactory.getLogger(CompletionInserterForTextPage.class);

  private Document document;
  private JTextComponent textComponent;
  
  
  public CompletionInserterForTextPage(Document document, JTextComponent textComponent) {
    this.document = document;
    this.textComponent = textComponent;
  }
  
  @Override
  public void insert(int offset, Suggestion suggestion) {
    if (suggestion != null) {
      List<String> tokensToInsert = suggestion.getTokenList();
      // An empty token list inserts nothing, but focus still goes back to the text component.
      if (!tokensToInsert.isEmpty()) {
        insertAsText(offset, tokensToInsert);
      }
      textComponent.requestFocus();
    }
  }

  private void insertAsText(int offset, List<String> tokensToInsert) {
    String text = tokensToString(tokensToInsert);
    logger.debug("Insert as text {}", text);
    try {
      // With insertAtCaret the offset is the selection start, so it still points at the right
      // place after the selection is removed.
      clearSelection();
      document.insertString(offset, text, null);
      // Example: tokens [foo, bar] at offset 10 insert "foo bar" and select offsets 10 to 17.
      textComponent.setSelectionStart(offset);
      textComponent.setSelectionEnd(offset + text.length());
    } catch (BadLocationException e) {
      // A bad offset is logged, not rethrown; a selection already removed stays removed.
      logger.error(e.getMessage(), e);
    }
    logger.debug("Inserted!");
  }
  
  /**
   * Turn the suggestion's tokens into a string.
   * 
   * @param tokensToInsert Tokens to insert.
   * 
   * @return The string representation.
   */
  private String tokensToString(List<String> tokensToInsert) {
    return String.join(" ", tokensToInsert);
  }
  
  private void clearSelection() throws BadLocationException {
    int selectionStart = textComponent.getSelectionStart();
    int selectionEnd = textComponent.getSelectionEnd();
    if (selectionStart != selectionEnd) {
      // This selection has contents.
      if (selectionEnd < selectionStart) {
        int tmp = selectionEnd;
        selectionEnd = selectionStart;
        selectionStart = tmp; 
      }
      document.remove(selectionStart, selectionEnd - selectionStart);
    }
  }

  @Override
  public void insertAtCaret(Suggestion item) {
    int caretOffset = textComponent.getSelectionStart();
    insert(caretOffset, item);
  }

  @Override
  public void replaceSelectionWithSuggestion(Suggestion suggestion, boolean asMarkup) {
    insertAtCaret(suggestion);
  }

  @Override
  public String getCurrentSelectedText() {
    return textComponent.getSelectedText();
  }

}
