/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.editor.page.author;

public interface WSAuthorEditorPage extends WSAuthorEditorPageBase {
}
