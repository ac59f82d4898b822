/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.listeners;

import java.net.URL;

public abstract class WSEditorChangeListener {

  public boolean editorAboutToBeOpenedVeto(URL editorLocation) {
    return true;
  }

  public void editorOpened(URL editorLocation) {
  }

  public boolean editorAboutToBeClosed(URL editorLocation) {
    return true;
  }

  public void editorClosed(URL editorLocation) {
  }

  public void editorRelocated(URL previousEditorLocation, URL newEditorLocation) {
  }

  public void editorPageChanged(URL editorLocation) {
  }

  public void editorSelected(URL editorLocation) {
  }

  public void editorActivated(URL editorLocation) {
  }
}
