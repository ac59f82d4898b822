/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.extensions.api;

public class AuthorOperationException extends Exception {

  public AuthorOperationException(String message) {
    super(message);
  }
}
