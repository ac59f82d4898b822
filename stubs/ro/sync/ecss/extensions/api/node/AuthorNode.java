/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.extensions.api.node;

public interface AuthorNode {

  int getStartOffset();

  AuthorNode getParent();
}
