/*
 * Stand-in of the Oxygen XML Editor: the Author page. It shows the document's text without markup,
 * one block per line, and its document controller works on that text; edits stay on this page.
 */
package standin.oxygen;

import java.io.StringReader;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorOperationException;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;
import ro.sync.ecss.extensions.api.content.TextContext;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

public class HostAuthorPage implements WSAuthorEditorPage, AuthorAccess, AuthorDocumentController,
    AuthorSelectionModel, AuthorEditorAccess {

  /**
   * The document's root: every block is its child.
   */
  private static final AuthorNode ROOT = new Block(0, null);

  private final HostEditor editor;

  private final JTextArea textArea = new JTextArea();

  HostAuthorPage(HostEditor editor) {
    this.editor = editor;
  }

  JScrollPane getView() {
    return new JScrollPane(textArea);
  }

  void setText(String text) {
    textArea.setText(text);
    textArea.setCaretPosition(0);
  }

  /**
   * A line of the page.
   */
  private static class Block implements AuthorNode {
    private final int startOffset;

    private final AuthorNode parent;

    Block(int startOffset, AuthorNode parent) {
      this.startOffset = startOffset;
      this.parent = parent;
    }

    @Override
    public int getStartOffset() {
      return startOffset;
    }

    @Override
    public AuthorNode getParent() {
      return parent;
    }
  }

  private Element line(int index) {
    return textArea.getDocument().getDefaultRootElement().getElement(index);
  }

  private int lineIndex(int offset) {
    return textArea.getDocument().getDefaultRootElement().getElementIndex(offset);
  }

  private String text(int start, int end) {
    try {
      return textArea.getText(start, end - start);
    } catch (BadLocationException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * One text context per block in the range; the end offset is inclusive.
   */
  @Override
  public TextContentIterator getTextContentIterator(int startOffset, int endOffset) {
    int lastLine = endOffset < startOffset ? -1 : lineIndex(endOffset);
    return new TextContentIterator() {
      private int lineIndex = lineIndex(startOffset);

      @Override
      public boolean hasNext() {
        return lineIndex <= lastLine;
      }

      @Override
      public TextContext next() {
        Element line = line(lineIndex++);
        int from = Math.max(startOffset, line.getStartOffset());
        int to = Math.max(from, Math.min(endOffset + 1, line.getEndOffset() - 1));
        String text = text(from, to);
        AuthorNode node = new Block(line.getStartOffset(), ROOT);
        return new TextContext() {
          @Override
          public CharSequence getText() {
            return text;
          }

          @Override
          public AuthorNode getNode() {
            return node;
          }
        };
      }
    };
  }

  @Override
  public OffsetInformation getContentInformationAtOffset(int offset) throws BadLocationException {
    if (offset < 0 || offset > textArea.getDocument().getLength()) {
      throw new BadLocationException("No content at the offset", offset);
    }
    return new OffsetInformation(new Block(line(lineIndex(offset)).getStartOffset(), ROOT));
  }

  @Override
  public void insertText(int offset, String text) {
    textArea.insert(text, offset);
  }

  @Override
  public boolean delete(int startOffset, int endOffset) {
    // This always reports success, whereas Oxygen's document controller returns false when the
    // deletion was not performed.
    textArea.replaceRange("", startOffset, endOffset + 1);
    return true;
  }

  /**
   * Inserts the fragment's text; a fragment that is not well-formed is refused.
   */
  @Override
  public void insertXMLFragmentSchemaAware(String xmlFragment, int offset) throws AuthorOperationException {
    String text;
    try {
      // Only the fragment's text is inserted and its elements are dropped, whereas Oxygen inserts
      // the fragment's nodes into the document.
      text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader("<fragment>" + xmlFragment + "</fragment>")))
          .getDocumentElement().getTextContent();
    } catch (Exception e) {
      throw new AuthorOperationException("The fragment is not well-formed: " + e.getMessage());
    }
    insertText(offset, text);
  }

  @Override
  public void beginCompoundEdit() {
    // The stand-in keeps no undo history.
  }

  @Override
  public void endCompoundEdit() {
    // The stand-in keeps no undo history.
  }

  @Override
  public ContentInterval getSelectionInterval() {
    return new ContentInterval(textArea.getSelectionStart(), textArea.getSelectionEnd());
  }

  @Override
  public void setSelection(int startOffset, int endOffset) {
    textArea.setCaretPosition(startOffset);
    textArea.moveCaretPosition(endOffset);
  }

  @Override
  public Styles getStyles(AuthorNode node) {
    // Every node is a block: the lines and the root.
    return new Styles(false);
  }

  @Override
  public AuthorAccess getAuthorAccess() {
    return this;
  }

  @Override
  public AuthorSelectionModel getAuthorSelectionModel() {
    return this;
  }

  @Override
  public AuthorDocumentController getDocumentController() {
    return this;
  }

  @Override
  public AuthorEditorAccess getEditorAccess() {
    return this;
  }

  @Override
  public JTextArea getAuthorComponent() {
    return textArea;
  }

  @Override
  public int getCaretOffset() {
    return textArea.getCaretPosition();
  }

  @Override
  public WSEditor getParentEditor() {
    return editor;
  }
}
