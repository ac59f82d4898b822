/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.extensions.api.content;

public interface TextContentIterator {

  boolean hasNext();

  TextContext next();
}
