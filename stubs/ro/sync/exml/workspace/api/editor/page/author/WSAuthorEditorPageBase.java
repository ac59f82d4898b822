/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.editor.page.author;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

public interface WSAuthorEditorPageBase extends WSTextBasedEditorPage {

  Styles getStyles(AuthorNode node);

  AuthorAccess getAuthorAccess();

  AuthorSelectionModel getAuthorSelectionModel();
}
