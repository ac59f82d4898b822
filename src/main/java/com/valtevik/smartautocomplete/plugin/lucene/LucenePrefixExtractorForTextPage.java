/*
 * Text-page prefix extractor that only fixes the base class's numeric argument at 200.
 */
package com.valtevik.smartautocomplete.plugin.lucene;

import com.valtevik.smartautocomplete.plugin.PrefixExtractorForTextPage;

import javax.swing.text.Document;

public class LucenePrefixExtractorForTextPage extends PrefixExtractorForTextPage{

  public LucenePrefixExtractorForTextPage(Document document) {
    super(document, 200);
  }

}
