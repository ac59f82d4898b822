/*
 * Gives the base completion controller the Swing component behind an Author editor page, so key
 * and mouse listeners can be attached to it and later removed.
 */
package com.valtevik.smartautocomplete.plugin;

import javax.swing.JComponent;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

public class CompletionControllerForAuthorPage extends CompletionController {

  public CompletionControllerForAuthorPage(ImplementationDispatcher implementationDispatcher,
      CompletionPresenter uiDelegate, WSTextBasedEditorPage editorPage, WSOptionsStorage wsOptionsStorage) {
    super(implementationDispatcher, uiDelegate, editorPage, wsOptionsStorage);
  }

  @Override
  protected JComponent getComponent() {
    JComponent component = null;
    // The base constructor already calls this through installListeners, after editorPage is set;
    // the cast assumes the page passed in is an Author page.
    AuthorAccess authorAccess = ((WSAuthorEditorPage) editorPage).getAuthorAccess();
    if (authorAccess != null) {
      AuthorEditorAccess editorAccess = authorAccess.getEditorAccess();
      if (editorAccess != null) {
        component = (JComponent) editorAccess.getAuthorComponent();
      }
    }
    // Stays null when either access object is missing, and the base controller then installs or
    // removes no listeners.
    return component;
  }
}
