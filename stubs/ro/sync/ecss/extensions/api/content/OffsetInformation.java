/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.extensions.api.content;

import ro.sync.ecss.extensions.api.node.AuthorNode;

public class OffsetInformation {

  private final AuthorNode nodeForOffset;

  public OffsetInformation(AuthorNode nodeForOffset) {
    this.nodeForOffset = nodeForOffset;
  }

  public AuthorNode getNodeForOffset() {
    return nodeForOffset;
  }
}
