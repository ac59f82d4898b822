package com.valtevik.smartautocomplete.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.smartautocomplete.core.Suggestion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import standin.oxygen.Host;
import standin.oxygen.HostEditor;

/**
 * Starts the stand-in host with the plug-in on a small project, as the README's start command does,
 * and drives it as a user would.
 */
public class HostFixture implements AutoCloseable {

  public final Path project;

  public final Host host;

  public final ProposalsPanel panel;

  public HostFixture(Path project) throws Exception {
    this.project = project;
    write("notes.txt", "The quick brown fox jumps over the lazy dog.\n"
        + "The quick brown fox jumps over the lazy dog.\nThe quick brown fox runs into the forest.\n");
    write("article.xml", "<article>\n  <title>Notes</title>\n"
        + "  <para>The index is built from the <b>project</b> files.</para>\n</article>\n");
    write("data.json", "{\"quick\": true}\n");
    host = new Host(project.toFile());
    run(() -> host.start(new File("plugin.xml")));
    panel = (ProposalsPanel) host.getViewInfo().getComponent();
    waitFor(() -> "Project indexed.".equals(status()));
  }

  public void write(String name, String content) throws Exception {
    Files.write(project.resolve(name), content.getBytes(StandardCharsets.UTF_8));
  }

  public static <T> T onEdt(Callable<T> callable) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(callable.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  public static void run(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  /**
   * Waits up to 15 seconds for the condition, checked on the Swing thread.
   */
  public static void waitFor(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!onEdt(condition::getAsBoolean)) {
      assertTrue(System.currentTimeMillis() < end, "Timed out");
      Thread.sleep(50);
    }
  }

  /**
   * Opens the project's file and gives its editor.
   */
  public HostEditor open(String name) throws Exception {
    return onEdt(() -> {
      host.open(project.resolve(name).toUri().toURL());
      return host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    });
  }

  /**
   * The text component of the current editor's page.
   */
  public JTextComponent editorText() throws Exception {
    return onEdt(() -> {
      WSEditorPage page = host.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA).getCurrentPage();
      return page instanceof WSTextEditorPage ? (JTextComponent) ((WSTextEditorPage) page).getTextComponent()
          : (JTextComponent) ((WSAuthorEditorPage) page).getAuthorAccess().getEditorAccess().getAuthorComponent();
    });
  }

  /**
   * Types at the end of the text: each character is inserted and the key listeners see it; a
   * newline is inserted as Enter does.
   */
  public void typeAtEnd(JTextComponent text, String typed) throws Exception {
    typeAt(text, onEdt(text.getDocument()::getLength), typed);
  }

  /**
   * Types at the offset, as {@link #typeAtEnd(JTextComponent, String)} does.
   */
  public void typeAt(JTextComponent text, int offset, String typed) throws Exception {
    run(() -> text.setCaretPosition(offset));
    for (char ch : typed.toCharArray()) {
      run(() -> {
        if (ch == '\n') {
          text.replaceSelection("\n");
        } else {
          text.dispatchEvent(new KeyEvent(text, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
              KeyEvent.VK_UNDEFINED, ch));
        }
      });
    }
  }

  public List<Suggestion> shown() throws Exception {
    return onEdt(panel::getShownProposals);
  }

  public String status() {
    return ((JTextComponent) field(panel, "messageStatus")).getText();
  }

  public String option(String key) {
    return host.getOptionsStorage().getOption(key, null);
  }

  /**
   * Reads a private field of the plug-in's components.
   */
  public static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The first showing component of the type under the container that passes the test.
   */
  public static <T> T find(Container container, Class<T> type, Predicate<T> test) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child) && child.isShowing() && test.test(type.cast(child))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, test);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Waits for a modal dialog and gives it.
   */
  public static JDialog waitForDialog() throws Exception {
    AtomicReference<JDialog> dialog = new AtomicReference<>();
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          dialog.set((JDialog) window);
        }
      }
      return dialog.get() != null;
    });
    return dialog.get();
  }

  /**
   * Waits for a message dialog, closes it and gives its message.
   */
  public static String dismissDialog() throws Exception {
    JDialog dialog = waitForDialog();
    return onEdt(() -> {
      JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, p -> true);
      dialog.dispose();
      return String.valueOf(pane.getMessage());
    });
  }

  @Override
  public void close() throws Exception {
    run(() -> host.getParentFrame().dispose());
  }
}
