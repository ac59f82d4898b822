/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.syntaxhighlight.marker;

/**
 * One token of a marked line; the tokens of a line are linked through next.
 */
public class Token {

  public byte id;

  public int offsetInLine;

  public int length;

  public Token next;

  public Token(int length, byte id) {
    this.length = length;
    this.id = id;
  }
}
