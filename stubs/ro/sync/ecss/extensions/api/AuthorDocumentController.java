/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.ecss.extensions.api;

import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.content.OffsetInformation;
import ro.sync.ecss.extensions.api.content.TextContentIterator;

public interface AuthorDocumentController {

  TextContentIterator getTextContentIterator(int startOffset, int endOffset);

  OffsetInformation getContentInformationAtOffset(int offset) throws BadLocationException;

  void insertText(int offset, String text);

  boolean delete(int startOffset, int endOffset);

  void insertXMLFragmentSchemaAware(String xmlFragment, int offset) throws AuthorOperationException;

  void beginCompoundEdit();

  void endCompoundEdit();
}
