/*
 * Drives the plug-in's OpenAI engine through the host fixture against an OpenAIServer. The server
 * is started once for the class on the port of the configured base URL, so completions, model
 * lists, fine-tune jobs and HTTP errors all come from it. Each test builds a new fixture and reads
 * the panel's private openAIFacade reflectively, so it can set the key or the model directly.
 * createJob registers jobs through OpenAIFineTuner with the KEY provider, whatever key the host
 * holds. Helpers select tabs, find buttons and synthesise mouse presses, popup triggers and header
 * drags on the event thread, and the tests then poll the status line, the proposals or the jobs
 * table.
 */
package com.valtevik.smartautocomplete.plugin.openai;

import static com.valtevik.smartautocomplete.plugin.HostFixture.dismissDialog;
import static com.valtevik.smartautocomplete.plugin.HostFixture.find;
import static com.valtevik.smartautocomplete.plugin.HostFixture.onEdt;
import static com.valtevik.smartautocomplete.plugin.HostFixture.run;
import static com.valtevik.smartautocomplete.plugin.HostFixture.waitFor;
import static com.valtevik.smartautocomplete.plugin.HostFixture.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.smartautocomplete.core.openai.Engine;
import com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel;
import com.valtevik.smartautocomplete.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.openai.OpenAIFineTuner;
import com.valtevik.smartautocomplete.core.openai.OpenAIKeyProvider;
import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneJSONLInput;
import com.valtevik.smartautocomplete.plugin.HostFixture;
import com.valtevik.smartautocomplete.plugin.OptionTags;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.PluginWorkspace;
import standin.openai.OpenAIServer;

/**
 * The OpenAI engine, in the stand-in host, against the OpenAI stand-in server that
 * the build points the plug-in at.
 */
public class OpenAIJobsTest {

  /**
   * Shared by every test in the class, so jobs made by one test can still be listed in later ones.
   * Tests therefore look up their own job id; the folder test compares job counts before and
   * after.
   */
  static OpenAIServer server;

  /**
   * Sets up jobs on the server whatever key the host has.
   */
  static final OpenAIKeyProvider KEY = new OpenAIKeyProvider() {
    @Override
    public String getApiKey() {
      return "test-key";
    }

    @Override
    public boolean isApiKeyConfigured() {
      return true;
    }
  };

  @TempDir
  Path project;

  HostFixture oxygen;

  OpenAIFacade facade;

  @BeforeAll
  static void startServer() throws Exception {
    // Only the port of the base URL the plug-in is configured with is used, so the plug-in's
    // requests reach this server.
    URL base = new URL(System.getProperty("oxygen.smart.autocomplete.plugin.openai.base.url"));
    server = new OpenAIServer(base.getPort(), 5);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  @BeforeEach
  void start() throws Exception {
    oxygen = new HostFixture(project);
    // openAIFacade is a private field of the panel, read reflectively so tests can call setApiKey
    // and setSelectedModel without the UI.
    facade = (OpenAIFacade) HostFixture.field(oxygen.panel, "openAIFacade");
  }

  @AfterEach
  void stop() throws Exception {
    oxygen.close();
  }

  private void chooseOpenAI() throws Exception {
    run(() -> find(oxygen.panel, JRadioButton.class, b -> "OpenAI".equals(b.getText())).doClick());
  }

  private void useKey() throws Exception {
    run(() -> facade.setApiKey("test-key"));
  }

  /**
   * Selects the tab with the given title and returns its component, so the caller works on the tab
   * the user would see.
   */
  private Component tab(String title) throws Exception {
    OpenAIProposalsPanel openAIPanel = onEdt(() -> find(oxygen.panel, OpenAIProposalsPanel.class, p -> true));
    return onEdt(() -> {
      int index = openAIPanel.tabbedPane.indexOfTab(title);
      openAIPanel.tabbedPane.setSelectedIndex(index);
      return openAIPanel.tabbedPane.getComponentAt(index);
    });
  }

  private static JButton button(Container container, String text) throws Exception {
    return onEdt(() -> find(container, JButton.class, b -> text.equals(b.getText())));
  }

  /**
   * Writes a one-line JSONL file with an empty prompt and the sentence as completion, replacing
   * any earlier training.jsonl in the project. It returns the job id that later tests match
   * against table rows and fine-tuned model ids.
   */
  private String createJob(String training) throws Exception {
    Path jsonl = Files.writeString(project.resolve("training.jsonl"),
        "{\"prompt\": \"\", \"completion\": \"" + training + "\"}\n");
    return new OpenAIFineTuner(KEY).createFineTuneJob(new FineTuneJSONLInput("file", jsonl.toFile()),
        OpenAIBaseModel.ADA);
  }

  @Test
  void openAICompletionProposesTheChoicesOfTheChosenModel() throws Exception {
    useKey();
    chooseOpenAI();
    oxygen.open("article.xml");
    run(() -> oxygen.host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).showPage(true));
    JTextComponent author = oxygen.editorText();
    oxygen.typeAtEnd(author, "\nThe calm sea is blue. The.");
    // The space goes in before the final period, so the prefix ends with "The "; the proposal
    // "calm sea is blue" is inserted at the caret and the kept period closes it.
    oxygen.typeAt(author, author.getText().length() - 1, " ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());
    assertEquals("calm sea is blue", oxygen.shown().get(0).toString());
    assertTrue(author.getText().endsWith("The calm sea is blue. The calm sea is blue."));
  }

  @Test
  void theContentFilterLetsAFewUnsafeWordsThroughButNotMostlyUnsafeText() throws Exception {
    useKey();
    OpenAICompletionDetailsProvider provider = new OpenAICompletionDetailsProvider(facade);
    // With one unsafe word among the sea words the suggestion still comes back; with three of four
    // words unsafe there are no suggestions at all.
    assertEquals("calm violent sea", provider.getSuggestions("The calm violent sea. The ").get(0).toString());
    assertTrue(provider.getSuggestions("The violent hateful unsafe sea. The ").isEmpty());
  }

  @Test
  void noKeyATooLongPromptAndHttpErrorsReachTheStatusLine() throws Exception {
    chooseOpenAI();
    oxygen.open("notes.txt");
    JTextComponent text = oxygen.editorText();
    oxygen.typeAtEnd(text, "The sea. The ");
    // No key has been set yet, so the first request reports the missing key on the status line.
    waitFor(() -> "The OpenAI API key is not configured.".equals(oxygen.status()));

    useKey();
    // 220 repetitions of "word " add 1100 characters, which makes the prefix too long, and the
    // length message replaces the completion.
    oxygen.typeAtEnd(text, "word ".repeat(220));
    waitFor(() -> oxygen.status().startsWith("The number of characters in the prefix is too large"));

    // The server does not know the model id "retired", and its 404 reply text is shown as the
    // status.
    run(() -> facade.setSelectedModel(new Engine("retired", false)));
    oxygen.typeAtEnd(text, "\nThe sea. The ");
    waitFor(() -> "404 Not Found".equals(oxygen.status()));
  }

  @Test
  void theApiKeyTabKeepsTheKeyAndReloadsTheModelsAndJobs() throws Exception {
    String jobId = createJob("Gulls follow the boats.");
    chooseOpenAI();
    OpenAIApiKeyPanel keyPanel = (OpenAIApiKeyPanel) tab("API key");
    run(() -> keyPanel.apiKeyField.setText("typed-key"));
    // Typing into the key field stores the option at once, without any confirm step.
    assertEquals("typed-key", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_API_KEY));
    OpenAIEnginesPanel engines = (OpenAIEnginesPanel) tab("Model");
    // Selecting the Model tab is enough for the list to fill; at least five models are expected.
    waitFor(() -> engines.enginesList.getModel().getSize() >= 5);
    Container jobsPanel = (Container) tab("Fine tune jobs");
    JTable jobs = onEdt(() -> find(jobsPanel, JTable.class, t -> true));
    waitFor(() -> rowOf(jobs, jobId) >= 0);

    // Paste reads the system clipboard, so the key is put there first and must then reach the
    // stored option.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("pasted-key"), null);
    run(button((Container) tab("API key"), "Paste")::doClick);
    assertEquals("pasted-key", oxygen.option(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_API_KEY));
  }

  /**
   * Reads column 0 of the model, not of the view, so the lookup still works after the user
   * reorders columns.
   */
  private static int rowOf(JTable jobs, String jobId) {
    for (int row = 0; row < jobs.getRowCount(); row++) {
      if (jobId.equals(jobs.getModel().getValueAt(row, 0))) {
        return row;
      }
    }
    return -1;
  }

  @Test
  void theModelTabListsFineTunedModelsFirstAndTheChosenOneCompletes() throws Exception {
    useKey();
    String jobId = createJob("The harbour lights shine at night.");
    chooseOpenAI();
    OpenAIEnginesPanel engines = (OpenAIEnginesPanel) tab("Model");
    JButton refresh = button(engines, "Refresh");
    AtomicReference<Engine> found = new AtomicReference<>();
    // Each poll clicks Refresh, then scans the list: found keeps the entry whose id ends with ":"
    // and the job id, and a fine-tuned entry after a base entry fails the poll. Waiting thus ends
    // only once the job's model is listed and all fine-tuned models come first.
    waitFor(() -> {
      refresh.doClick();
      ListModel<Engine> listed = engines.enginesList.getModel();
      for (int i = 0; i < listed.getSize(); i++) {
        found.set(listed.getElementAt(i).getId().endsWith(":" + jobId) ? listed.getElementAt(i) : found.get());
        if (i > 0 && listed.getElementAt(i).isFineTune() && !listed.getElementAt(i - 1).isFineTune()) {
          return false;
        }
      }
      return found.get() != null && found.get().isFineTune();
    });
    Engine fineTuned = found.get();
    run(() -> engines.enginesList.setSelectedValue(fineTuned, true));
    // Selecting the model in the list sets it as the facade's engine, and the completion below
    // then comes from that fine-tuned model.
    assertEquals(fineTuned, facade.getSelectedEngine());

    oxygen.open("notes.txt");
    oxygen.typeAtEnd(oxygen.editorText(), "At night the harbour ");
    waitFor(() -> !oxygen.panel.getShownProposals().isEmpty());
    assertEquals("lights shine at night", oxygen.shown().get(0).toString());
  }

  @Test
  void theJobsTabListsJobsShowsTheirEventsAndCancelsARunningOne() throws Exception {
    useKey();
    chooseOpenAI();
    String jobId = createJob("Nets dry in the sun.");
    Container jobsPanel = (Container) tab("Fine tune jobs");
    JTable jobs = onEdt(() -> find(jobsPanel, JTable.class, t -> true));
    run(button(jobsPanel, "Refresh")::doClick);
    waitFor(() -> rowOf(jobs, jobId) >= 0);
    // Read through the view before the drag, when view column 1 is still the status.
    assertEquals("running", jobs.getValueAt(rowOf(jobs, jobId), 1));

    // The user drags the id column behind the status column.
    dragFirstColumnToSecond(jobs);
    // After the drag, view column 1 holds the id, so the right-click lands on the job's id cell.
    JPopupMenu menu = rightClick(jobs, rowOf(jobs, jobId), 1);
    JMenuItem cancel = onEdt(() -> find(menu, JMenuItem.class, i -> "Cancel".equals(i.getText())));
    assertTrue(cancel.isEnabled());
    run(cancel::doClick);
    run(() -> menu.setVisible(false));
    // The status is read from model column 1, which is unaffected by the column drag.
    waitFor(() -> rowOf(jobs, jobId) >= 0 && "cancelled".equals(jobs.getModel().getValueAt(rowOf(jobs, jobId), 1)));

    // invokeLater is used because the double-click opens a modal dialog, which would block a run
    // call until the dialog closed.
    SwingUtilities.invokeLater(() -> {
      jobs.setRowSelectionInterval(rowOf(jobs, jobId), rowOf(jobs, jobId));
      jobs.dispatchEvent(new MouseEvent(jobs, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
    });
    JDialog dialog = waitForDialog();
    // The events table sits in a scroll pane that is the message of the dialog's option pane.
    JTable events = onEdt(() -> (JTable) ((JScrollPane) find(dialog.getContentPane(), JOptionPane.class, p -> true)
        .getMessage()).getViewport().getView());
    // Column 2 holds the event messages: the first event records the creation and the last records
    // the cancellation.
    assertEquals("Created fine-tune: " + jobId, events.getValueAt(0, 2));
    assertEquals("Fine-tune cancelled", events.getValueAt(events.getRowCount() - 1, 2));

    // Copy takes the cell that the user sees, with the columns dragged into another order.
    dragFirstColumnToSecond(events);
    // A left click first selects the cell, so Copy has a selected cell to take.
    click(events, 0, 0, MouseEvent.BUTTON1);
    JPopupMenu copyMenu = rightClick(events, 0, 0);
    run(find(copyMenu, JMenuItem.class, i -> "Copy".equals(i.getText()))::doClick);
    run(() -> copyMenu.setVisible(false));
    // View cell (0,0) now shows model column 1, whose value is "info", and that is what must reach
    // the clipboard.
    assertEquals("info", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    run(dialog::dispose);
  }

  private static void click(JTable table, int row, int column, int button) throws Exception {
    run(() -> {
      // The press and release land two pixels inside the cell, so they hit that cell and not its
      // border.
      Rectangle cell = table.getCellRect(row, column, true);
      // As X11 sends it, the right button's press is the popup trigger.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.getMaskForButton(button), cell.x + 2, cell.y + 2, 1, button == MouseEvent.BUTTON3, button));
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
          cell.x + 2, cell.y + 2, 1, false, button));
    });
  }

  private static JPopupMenu rightClick(JTable table, int row, int column) throws Exception {
    click(table, row, column, MouseEvent.BUTTON3);
    // The popup opened by the trigger is the first element of the selected menu path; if no popup
    // opened, the path is empty and indexing it throws.
    return onEdt(() -> (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]);
  }

  /**
   * Presses at the middle of header 0, drags to the middle of header 1 and releases, so the header
   * moves the column; the assertion then checks that model column 0 now sits at view index 1.
   */
  private static void dragFirstColumnToSecond(JTable table) throws Exception {
    run(() -> {
      JTableHeader header = table.getTableHeader();
      Rectangle first = header.getHeaderRect(0);
      Rectangle second = header.getHeaderRect(1);
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, first.x + first.width / 2, 5, 1, false, MouseEvent.BUTTON1));
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, second.x + second.width / 2, 5, 1, false, MouseEvent.BUTTON1));
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
          second.x + second.width / 2, 5, 1, false, MouseEvent.BUTTON1));
    });
    assertEquals(1, table.convertColumnIndexToView(0));
  }

  private OpenAINewFineTuneDialog newFineTuneDialog() throws Exception {
    // The new fine-tune dialog is modal, so the click is queued with invokeLater and the dialog is
    // then awaited.
    SwingUtilities.invokeLater(button((Container) tab("Fine tune jobs"), "New fine tune...")::doClick);
    return (OpenAINewFineTuneDialog) waitForDialog();
  }

  @Test
  void aNewFineTuneFromAFolderIsConfirmedThenUploadedAndCreated() throws Exception {
    useKey();
    chooseOpenAI();
    // The training folder holds one file each of txt, md, xml, html and pdf; the PDF is built with
    // PDFBox and carries a single line of text.
    Path folder = Files.createDirectory(project.resolve("training"));
    Files.writeString(folder.resolve("a.txt"), "Tides rise twice a day.");
    Files.writeString(folder.resolve("b.md"), "# Tides\n\nThe moon pulls the sea.");
    Files.writeString(folder.resolve("c.xml"), "<doc><p>Spring tides are high.</p></doc>");
    Files.writeString(folder.resolve("d.html"), "<html><body><p>Neap tides are low.</p></body></html>");
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage();
      pdf.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        content.newLineAtOffset(50, 700);
        content.showText("Currents carry warm water.");
        content.endText();
      }
      pdf.save(folder.resolve("e.pdf").toFile());
    }
    // Jobs are counted first because the shared server may already hold jobs from other tests.
    int jobsBefore = new OpenAIFineTuner(KEY).listFineTuneJobs().size();

    OpenAINewFineTuneDialog dialog = newFineTuneDialog();
    run(() -> {
      dialog.trainingSetUseFolderRadio.setSelected(true);
      dialog.folderTextField.setText(folder.toString());
      dialog.startFineTuneButton.doClick();
    });

    JDialog confirmation = waitForDialog();
    OpenAIFineTuneJobConfirmerPanel confirmer = onEdt(() -> find(confirmation.getContentPane(),
        OpenAIFineTuneJobConfirmerPanel.class, p -> true));
    // One row per training file, five in all.
    assertEquals(5, confirmer.getTableModel().getRowCount());
    int characters = 0;
    for (int row = 0; row < 5; row++) {
      characters += ((String) confirmer.getTableModel().getValueAt(row, 2)).length();
    }
    // The token estimate is the summed length of the column 2 texts divided by 4 with integer
    // division; for example, 103 characters give 25 tokens.
    assertTrue(confirmer.getMessageText().startsWith("The training set holds about " + characters / 4
        + " tokens, to train on the base model ADA."), confirmer.getMessageText());
    run(button(confirmation, "Confirm fine tune")::doClick);
    waitFor(() -> {
      try {
        // Listing can fail while the upload is in progress, so a failure only means poll again.
        return new OpenAIFineTuner(KEY).listFineTuneJobs().size() == jobsBefore + 1;
      } catch (Exception e) {
        return false;
      }
    });
  }

  @Test
  void aNewFineTuneOnABadJSONLFileIsRefusedOnTheStatusLine() throws Exception {
    useKey();
    chooseOpenAI();
    // A plain sentence is not valid JSONL, and the server's 400 reply is reported on the status
    // line.
    Path jsonl = Files.writeString(project.resolve("bad.jsonl"), "Tides rise twice a day.\n");
    OpenAINewFineTuneDialog dialog = newFineTuneDialog();
    run(() -> {
      dialog.trainingSetUseJSONLFileRadio.setSelected(true);
      dialog.jsonlFileTextField.setText(jsonl.toString());
      dialog.startFineTuneButton.doClick();
    });
    waitFor(() -> "400 Bad Request".equals(oxygen.status()));
  }

  @Test
  void completionActionsReplaceTheSelectionAsTextOrAsAFragment() throws Exception {
    useKey();
    oxygen.open("notes.txt");
    chooseOpenAI();
    JTextComponent text = oxygen.editorText();
    // select(0, 9) covers "The quick"; Rephrase replaces it with the server's "The meeting is
    // moved to later", which leaves " brown fox" after it.
    run(() -> text.select(0, 9));
    // Queued with invokeLater so the test thread can poll the status while the action runs.
    SwingUtilities.invokeLater(button(oxygen.panel, "Rephrase")::doClick);
    waitFor(() -> "'Rephrase' - completed.".equals(oxygen.status()));
    assertTrue(text.getText().startsWith("The meeting is moved to later brown fox"), text.getText());

    oxygen.open("article.xml");
    run(() -> oxygen.host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).showPage(true));
    JTextComponent author = oxygen.editorText();
    // select(0, 5) covers "Notes" on the author page, and Emphasize replaces it with the returned
    // sentence in front of the next paragraph.
    run(() -> author.select(0, 5));
    run(button(oxygen.panel, "Emphasize")::doClick);
    assertTrue(author.getText().startsWith("Save the file before closing the editor\nThe index"), author.getText());
  }

  @Test
  void aCompletionActionWithNoSelectionSaysSo() throws Exception {
    useKey();
    chooseOpenAI();
    oxygen.open("notes.txt");
    JButton rephrase = button(oxygen.panel, "Rephrase");
    // With no selection the action opens a dialog, and dismissDialog closes it and returns its
    // message.
    SwingUtilities.invokeLater(rephrase::doClick);
    assertEquals("There is no selection in the editor. Please select text before invoking the action.",
        dismissDialog());
  }

  @Test
  void aProjectSwitchReloadsTheActions() throws Exception {
    useKey();
    chooseOpenAI();
    oxygen.open("notes.txt");
    JButton before = button(oxygen.panel, "Rephrase");
    File other = Files.createDirectory(project.resolve("other")).toFile();
    run(() -> oxygen.host.openProject(other));
    // After the project switch, find may return null while the panel is rebuilt; waiting ends when
    // a Rephrase button carries a different Action instance from before.
    waitFor(() -> {
      JButton now = find(oxygen.panel, JButton.class, b -> "Rephrase".equals(b.getText()));
      return now != null && now.getAction() != before.getAction();
    });
  }

}
