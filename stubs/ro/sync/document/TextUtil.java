/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.document;

public class TextUtil {

  private TextUtil() {
  }

  /**
   * At most maxChars characters of the text, cut at the last word boundary that fits.
   */
  public static String getSomeTextConsideringWordBounds(String text, int maxChars) {
    if (text.length() <= maxChars) {
      return text;
    }
    int cut = maxChars;
    while (cut > 0 && !Character.isWhitespace(text.charAt(cut))) {
      cut--;
    }
    return text.substring(0, cut > 0 ? cut : maxChars);
  }

  public static String normalizeAndCollapseWhitespace(String text) {
    return text.replaceAll("\\s+", " ").trim();
  }
}
