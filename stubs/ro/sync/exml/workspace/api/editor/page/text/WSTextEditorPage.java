/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.editor.page.text;

import javax.swing.text.Document;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

public interface WSTextEditorPage extends WSTextBasedEditorPage {

  Document getDocument();

  Object getTextComponent();
}
