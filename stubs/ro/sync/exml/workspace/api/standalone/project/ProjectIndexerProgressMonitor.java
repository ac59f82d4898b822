/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone.project;

public interface ProjectIndexerProgressMonitor {

  void updateDetailsMessage(String message);

  boolean isCanceled();

  void startIndexing();

  void endIndexing();

  void updateIndexedResourcesCount(int count);

  void cancel();
}
