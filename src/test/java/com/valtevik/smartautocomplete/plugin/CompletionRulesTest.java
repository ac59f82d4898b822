/*
 * Checks three rules on plain Swing text areas with an in-memory options store: the caret-line
 * prefix the text-page extractor builds, the engine choice saved and read back through the
 * options, and which proposal the text-page controller inserts by itself. Each test builds its own
 * components over a fresh text area.
 */
package com.valtevik.smartautocomplete.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.smartautocomplete.plugin.lucene.LucenePrefixExtractorForTextPage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * The rules the completion jobs rest on: the prefix, the engine choice and the best proposal.
 */
public class CompletionRulesTest {

  /**
   * Options kept in a map, as the host keeps them.
   */
  static class MapOptions implements WSOptionsStorage {
    /**
     * Nothing is persisted, so options last only as long as this instance, which the dispatchers
     * of one test share.
     */
    final Map<String, String> values = new HashMap<>();

    @Override
    public String getOption(String key, String defaultValue) {
      // An unset key gives the caller's default, which is what the first dispatcher sees.
      return values.getOrDefault(key, defaultValue);
    }

    @Override
    public void setOption(String key, String value) {
      values.put(key, value);
    }
  }

  @Test
  void thePrefixIsTheCaretLineWithEachRunOfMarkupAsOneSpace() throws Exception {
    // The caret is at the end of the last line, so only that line counts. The quoted "x>y" must
    // not end the anchor tag, the &amp; reference counts as markup while the bare & stays text,
    // and a run such as </a>&amp;<?pi?> becomes one space.
    JTextArea text = new JTextArea("first\nsecond\nThe <b>quick</b>brown<!-- c -->fox <a href=\"x>y\">jumps</a>&amp;<?pi?>"
        + "over a & b");
    String prefix = new LucenePrefixExtractorForTextPage(text.getDocument()).computePrefix(text.getText().length());
    assertEquals("The quick brown fox jumps over a & b", prefix);
  }

  @Test
  void theEngineChoiceIsReadBackFromTheOptions() {
    MapOptions options = new MapOptions();
    JTextArea text = new JTextArea();
    Document document = text.getDocument();
    ImplementationDispatcher first = new ImplementationDispatcherForTextPage(document, null, options, null, text);
    // With no stored option, the choice defaults to BUILTIN.
    assertEquals(ImplementationDispatcher.Type.BUILTIN, first.getCurrentSelection());

    first.setCurrentSelection(ImplementationDispatcher.Type.OPENAI);
    // A new dispatcher over the same options reads back the saved choice and builds the matching
    // provider.
    ImplementationDispatcher next = new ImplementationDispatcherForTextPage(document, null, options, null, text);
    assertEquals(ImplementationDispatcher.Type.OPENAI, next.getCurrentSelection());
    assertTrue(next.getCompletionDetailsProvider() instanceof OpenAICompletionDetailsProvider);

    // A lowercase value written straight into the options is not read as OPENAI, and the test
    // expects NONE.
    options.setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE, "openai");
    assertEquals(ImplementationDispatcher.Type.NONE,
        new ImplementationDispatcherForTextPage(document, null, options, null, text).getCurrentSelection());
  }

  @Test
  void autoInsertPicksTheHighestScoreThenTheMostTokens() {
    JTextArea text = new JTextArea();
    WSTextEditorPage page = new WSTextEditorPage() {
      @Override
      public Document getDocument() {
        return text.getDocument();
      }

      @Override
      public Object getTextComponent() {
        return text;
      }

      @Override
      public int getCaretOffset() {
        return text.getCaretPosition();
      }

      @Override
      public WSEditor getParentEditor() {
        return null;
      }
    };
    MapOptions options = new MapOptions();
    CompletionController controller = new CompletionControllerForTextPage(
        new ImplementationDispatcherForTextPage(text.getDocument(), null, options, null, text),
        new ProposalsList(key -> key), page, options);

    // Scores are 0.5, 0.9 and 0.7, and 0.9 wins over the two-token 0.7 proposal, so score is
    // compared first.
    controller.showProposals(0, Arrays.asList(new Suggestion(0.5, Arrays.asList("low")),
        new Suggestion(0.9, Arrays.asList("high")), new Suggestion(0.7, Arrays.asList("middle", "one"))));
    assertEquals("high", text.getText());

    text.setText("");
    // Both score 1, so the two-token proposal wins, with its tokens joined by one space.
    controller.showProposals(0, Arrays.asList(new Suggestion(1, Arrays.asList("short")),
        new Suggestion(1, Arrays.asList("the", "longer"))));
    assertEquals("the longer", text.getText());
  }
}
