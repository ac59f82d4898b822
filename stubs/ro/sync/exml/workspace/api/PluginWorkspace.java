/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.images.ImageUtilities;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

public interface PluginWorkspace {

  int MAIN_EDITING_AREA = 0;

  ImageUtilities getImageUtilities();

  WSEditor getCurrentEditorAccess(int editingArea);

  WSOptionsStorage getOptionsStorage();

  void addEditorChangeListener(WSEditorChangeListener listener, int editingArea);

  Object getParentFrame();
}
