/* Stand-in of the Oxygen XML Editor: the Text page, a text component over the file's text. */
package standin.oxygen;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * Wraps one JTextArea, starting with the caret at offset zero, whose document, caret and component
 * the page returns; each getView call adds a new scroll pane.
 */
public class HostTextPage implements WSTextEditorPage {

  private final HostEditor editor;

  private final JTextArea textArea;

  HostTextPage(HostEditor editor, String text) {
    this.editor = editor;
    textArea = new JTextArea(text);
    textArea.setCaretPosition(0);
  }

  JScrollPane getView() {
    return new JScrollPane(textArea);
  }

  @Override
  public Document getDocument() {
    return textArea.getDocument();
  }

  @Override
  public JTextArea getTextComponent() {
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
