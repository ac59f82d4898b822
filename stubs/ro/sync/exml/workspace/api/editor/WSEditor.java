/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.editor;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

public interface WSEditor {

  WSEditorPage getCurrentPage();

  String getContentType();

  Object getComponent();
}
