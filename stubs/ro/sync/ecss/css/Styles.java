/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.css;

public class Styles {

  private final boolean inline;

  public Styles(boolean inline) {
    this.inline = inline;
  }

  public boolean isInline() {
    return inline;
  }
}
