/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api;

import java.net.URL;

public interface Workspace {

  boolean open(URL url);
}
