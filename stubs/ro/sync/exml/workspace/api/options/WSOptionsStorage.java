/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.options;

public interface WSOptionsStorage {

  String getOption(String key, String defaultValue);

  void setOption(String key, String value);
}
