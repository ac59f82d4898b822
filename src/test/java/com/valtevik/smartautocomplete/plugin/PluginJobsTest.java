/*
 * Exercises the autocomplete plug-in end to end inside the host fixture: it opens project files,
 * types into the editor's text component, and reads back the proposals panel, the status line and
 * the stored options. start builds a new HostFixture over a JUnit temporary project for every
 * test, and stop closes it. Swing state is read and changed through the fixture's run and onEdt
 * helpers. Proposals arrive asynchronously, so tests poll them with waitFor instead of reading
 * them straight after typing. hasController is the shared probe for whether the completion key
 * listener is attached to a given text component.
 */
package com.valtevik.smartautocomplete.plugin;

import static com.valtevik.smartautocomplete.plugin.HostFixture.find;
import static com.valtevik.smartautocomplete.plugin.HostFixture.onEdt;
import static com.valtevik.smartautocomplete.plugin.HostFixture.run;
import static com.valtevik.smartautocomplete.plugin.HostFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * The plug-in in the stand-in host, driven as a user would.
 */
public class PluginJobsTest {

  /**
   * JUnit supplies a new temporary directory per test; it becomes the project the host opens files
   * from.
   */
  @TempDir
  Path project;

  HostFixture oxygen;

  @BeforeEach
  void start() throws Exception {
    // Built before every test, so editors, panel state and listeners from one test are not carried
    // into the next.
    oxygen = new HostFixture(project);
  }

  @AfterEach
  void stop() throws Exception {
    oxygen.close();
  }

  /**
   * Matches on the class-name prefix, so the controller and any nested or anonymous class inside
   * it (whose names begin with the outer name and a $) count as attached, which an instanceof
   * check on the outer class would miss.
   */
  private boolean hasController(JTextComponent text) {
    return Arrays.stream(text.getKeyListeners())
        .anyMatch(l -> l.getClass().getName().startsWith(CompletionController.class.getName()));
  }

  @Test
  void startShowsTheViewWithTheEnginesAutoInsertAndStatus() throws Exception {
    PluginDescriptor descriptor = oxygen.host.getPlugin().getDescriptor();
    assertTrue(oxygen.host.getPlugin() instanceof SmartAutocompletePlugin);
    // new File("plugin.xml").getAbsoluteFile().getParentFile() is simply the working directory, so
    // the descriptor must report the directory the tests run from as its base.
    assertEquals(Arrays.asList("com.valtevik.smartautocomplete", "Smart Autocomplete", "Valtevik", "1.0.0",
        new File("plugin.xml").getAbsoluteFile().getParentFile()), Arrays.asList(descriptor.getID(),
        descriptor.getName(), descriptor.getVendor(), descriptor.getVersion(), descriptor.getBaseDir()));
    assertEquals("Smart Autocomplete", oxygen.host.getViewInfo().getTitle());
    assertNotNull(oxygen.host.getViewInfo().getIcon());
    ProposalsPanel panel = oxygen.panel;
    assertTrue(onEdt(panel::isShowing));
    assertEquals(Arrays.asList("Built-in", "OpenAI", "None"), Arrays.asList(panel.builtInRadioButton.getText(),
        panel.openAIRadioButton.getText(), panel.noneRadioButton.getText()));
    // The defaults are the Built-in engine with auto-insert on; the auto-insert box is visible
    // because the None engine is the case that hides it.
    assertTrue(panel.builtInRadioButton.isSelected());
    assertTrue(panel.autoInsertCheckBox.isSelected() && panel.autoInsertCheckBox.isVisible());
    assertEquals("Project indexed.", oxygen.status());
  }

  @Test
  void hooksTheTextAndAuthorPagesOfTextXmlMarkdownAndPlainEditors() throws Exception {
    oxygen.open("notes.txt");
    JTextComponent notes = oxygen.editorText();
    assertTrue(hasController(notes));
    assertTrue(oxygen.panel.getImplementationDispatcher() instanceof ImplementationDispatcherForTextPage);

    oxygen.open("article.xml");
    // Opening a second editor detaches the controller from the first editor's text, so only the
    // current editor stays hooked.
    assertFalse(hasController(notes));
    assertTrue(hasController(oxygen.editorText()));
    // showPage(true) switches the editor to its author page; editorText then returns the author
    // component, and the dispatcher changes with it.
    run(() -> oxygen.host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).showPage(true));
    assertTrue(oxygen.panel.getImplementationDispatcher() instanceof ImplementationDispatcherForAuthorPage);
    assertTrue(hasController(oxygen.editorText()));

    oxygen.open("notes.txt");
    // The earlier notes reference passes this check, so the reopened editor is expected to reuse
    // that same text component.
    assertTrue(hasController(notes));
  }

  @Test
  void anotherTypeOrNoEditorUnhooksAndClearsThePanel() throws Exception {
    oxygen.open("notes.txt");
    JTextComponent notes = oxygen.editorText();
    oxygen.typeAtEnd(notes, "The quick ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());

    // A JSON editor is not a supported type: both texts lose the listener, the dispatcher becomes
    // the empty one and the shown proposals are cleared.
    oxygen.open("data.json");
    assertFalse(hasController(notes));
    assertFalse(hasController(oxygen.editorText()));
    assertTrue(oxygen.panel.getImplementationDispatcher() instanceof ImplementationDispatcherEmpty);
    assertTrue(oxygen.shown().isEmpty());

    oxygen.open("notes.txt");
    assertTrue(hasController(notes));
    // notes.txt and data.json are both open here, so two closes leave no editor and the panel
    // again falls back to the empty dispatcher.
    run(oxygen.host::closeCurrentEditor);
    run(oxygen.host::closeCurrentEditor);
    assertFalse(hasController(notes));
    assertTrue(oxygen.panel.getImplementationDispatcher() instanceof ImplementationDispatcherEmpty);
  }

  @Test
  void builtInCompletionOnTheTextPageInsertsTheBestProposal() throws Exception {
    oxygen.open("notes.txt");
    JTextComponent text = oxygen.editorText();
    oxygen.typeAtEnd(text, "The quick ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());
    assertEquals("brown fox jumps over the lazy dog.", oxygen.shown().get(0).toString());
    assertEquals("brown fox runs into the forest.", oxygen.shown().get(1).toString());
    // With auto-insert on, the best of the two proposals is appended after the typed prefix "The
    // quick " and left selected.
    assertTrue(text.getText().endsWith("\nThe quick brown fox jumps over the lazy dog."));
    assertEquals("brown fox jumps over the lazy dog.", text.getSelectedText());
  }

  @Test
  void builtInCompletionOnTheAuthorPageInsertsThroughTheDocumentController() throws Exception {
    oxygen.open("article.xml");
    run(() -> oxygen.host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).showPage(true));
    JTextComponent author = oxygen.editorText();
    assertEquals("Notes\nThe index is built from the project files.", author.getText());
    // The space goes in before "is built", which gives the two spaces in the expected text; the
    // inserted proposal then appears after the paragraph's final period and stays selected.
    oxygen.typeAt(author, author.getText().indexOf("is built"), " ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());
    assertEquals("is built from the project files.", oxygen.shown().get(0).toString());
    assertEquals("Notes\nThe index  is built from the project files.is built from the project files.",
        author.getText());
    assertEquals("is built from the project files.", author.getSelectedText());
    // After the insertion, focus must return to the author text.
    waitFor(author::isFocusOwner);
  }

  @Test
  void aClickOrEnterOnAProposalInsertsItAtTheCaret() throws Exception {
    // Auto-insert starts on, so this click turns it off; both proposals can then be picked by hand
    // without the best one already being inserted.
    run(oxygen.panel.autoInsertCheckBox::doClick);
    oxygen.open("notes.txt");
    JTextComponent text = oxygen.editorText();
    oxygen.typeAtEnd(text, "The quick ");
    waitFor(() -> oxygen.panel.getShownProposals().size() == 2);
    ProposalsList list = onEdt(() -> find(oxygen.panel, ProposalsList.class, l -> true));
    run(() -> {
      Rectangle cell = list.getCellBounds(1, 1);
      // A click two pixels inside the second row's cell picks the second proposal, "brown fox runs
      // into the forest.".
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
          cell.x + 2, cell.y + 2, 1, false));
    });
    assertTrue(text.getText().endsWith("\nThe quick brown fox runs into the forest."));

    run(() -> {
      // With the caret moved to the end and row 0 selected, Enter inserts the first proposal
      // directly after "forest." with no separator.
      text.setCaretPosition(text.getDocument().getLength());
      list.setSelectedIndex(0);
      list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
          KeyEvent.VK_ENTER, '\n'));
    });
    assertTrue(text.getText().endsWith("forest.brown fox jumps over the lazy dog."));
  }

  @Test
  void theEngineChoiceIsKeptAndNoneProposesNothing() throws Exception {
    oxygen.open("notes.txt");
    run(oxygen.panel.noneRadioButton::doClick);
    // The engine choice is stored as the upper-case name, and choosing None hides the auto-insert
    // box.
    assertEquals("NONE", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE));
    assertFalse(oxygen.panel.autoInsertCheckBox.isVisible());
    JTextComponent text = oxygen.editorText();
    oxygen.typeAtEnd(text, "The quick ");
    // A fixed pause is used because nothing is expected to appear, so there is no condition to
    // poll for.
    Thread.sleep(1000);
    assertTrue(oxygen.shown().isEmpty());
    assertTrue(text.getText().endsWith("\nThe quick "));

    oxygen.open("article.xml");
    // The None choice is still selected after switching editors.
    assertTrue(onEdt(oxygen.panel.noneRadioButton::isSelected));
    run(oxygen.panel.openAIRadioButton::doClick);
    assertEquals("OPENAI", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE));
    run(oxygen.panel.builtInRadioButton::doClick);
    assertEquals("BUILTIN", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ENGINE_TYPE));
    assertTrue(oxygen.panel.autoInsertCheckBox.isVisible());
  }

  @Test
  void withAutoInsertOffProposalsAreOnlyListed() throws Exception {
    run(oxygen.panel.autoInsertCheckBox::doClick);
    // The option is stored as the string "false".
    assertEquals("false", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ACTIVATE_AUTOINSERT));
    oxygen.open("notes.txt");
    JTextComponent text = oxygen.editorText();
    oxygen.typeAtEnd(text, "The quick ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());
    assertTrue(text.getText().endsWith("\nThe quick "));
  }

  @Test
  void reindexDisablesTheButtonWhileTheStatusFollowsTheProgress() throws Exception {
    List<Object> enabled = new ArrayList<>();
    List<String> statuses = new ArrayList<>();
    // messageStatus is a private field of the panel, read reflectively through HostFixture.field.
    JTextComponent status = (JTextComponent) HostFixture.field(oxygen.panel, "messageStatus");
    // The listeners are added on the event thread before the click, so the first enabled change
    // and the first status text are not missed.
    run(() -> {
      oxygen.panel.getReindexAction().addPropertyChangeListener(e -> {
        if ("enabled".equals(e.getPropertyName())) {
          enabled.add(e.getNewValue());
        }
      });
      status.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          // setText on a text component removes the old text and then inserts the new one, so
          // recording on inserts alone captures each full status exactly once.
          statuses.add(status.getText());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          // Only the new texts count.
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          // Only the new texts count.
        }
      });
      find(oxygen.panel, JButton.class, b -> "Reindex project".equals(b.getText())).doClick();
    });
    // Two enabled changes are expected: off when reindexing starts and back on when it ends; the
    // two status texts follow the same progress.
    waitFor(() -> enabled.size() == 2);
    assertEquals(Arrays.asList(false, true), enabled);
    assertEquals(Arrays.asList("Indexing the project...", "Project indexed."), statuses);
  }
}
