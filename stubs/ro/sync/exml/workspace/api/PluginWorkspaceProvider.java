/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api;

public class PluginWorkspaceProvider {

  private static PluginWorkspace pluginWorkspace;

  private PluginWorkspaceProvider() {
  }

  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
