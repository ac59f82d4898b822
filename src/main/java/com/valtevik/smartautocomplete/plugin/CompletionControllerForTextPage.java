/*
 * Gives the base completion controller the Swing text component of a text editor page, where its
 * key and mouse listeners are attached.
 */
package com.valtevik.smartautocomplete.plugin;

import javax.swing.JComponent;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

public class CompletionControllerForTextPage extends CompletionController {

  public CompletionControllerForTextPage(ImplementationDispatcher implementationDispatcher,
      CompletionPresenter uiDelegate, WSTextBasedEditorPage editorPage, WSOptionsStorage wsOptionsStorage) {
    super(implementationDispatcher, uiDelegate, editorPage, wsOptionsStorage);
  }

  @Override
  protected JComponent getComponent() {
    // The cast assumes the page is a text editor page; the base constructor calls this after
    // editorPage is set.
    return (JComponent) ((WSTextEditorPage) editorPage).getTextComponent();
  }
}
