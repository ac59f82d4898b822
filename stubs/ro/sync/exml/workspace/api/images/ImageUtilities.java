/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.images;

import java.net.URL;

public interface ImageUtilities {

  Object loadIcon(URL iconURL);
}
