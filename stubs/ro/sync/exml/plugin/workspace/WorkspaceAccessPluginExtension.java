/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public interface WorkspaceAccessPluginExtension {

  void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

  boolean applicationClosing();
}
