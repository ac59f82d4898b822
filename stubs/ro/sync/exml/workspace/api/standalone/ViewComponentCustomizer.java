/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone;

public interface ViewComponentCustomizer {

  void customizeView(ViewInfo viewInfo);
}
