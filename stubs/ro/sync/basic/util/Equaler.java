/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.basic.util;

import java.util.Objects;

public class Equaler {

  private Equaler() {
  }

  public static boolean verifyEquals(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }
}
