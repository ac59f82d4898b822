/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone;

import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

public interface StandalonePluginWorkspace extends PluginWorkspace {

  PluginResourceBundle getResourceBundle();

  ProjectController getProjectManager();

  void addViewComponentCustomizer(ViewComponentCustomizer customizer);
}
