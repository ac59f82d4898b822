package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.Suggestion;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Controller responsible for showing completions in an editor page.
 *
 */
public abstract class CompletionController implements CompletionPresenter {

  /**
   * The component to present the proposals.
   */
  private final CompletionPresenter uiDelegate;

  /**
   * Read on every showProposals call to look up the auto-insert option.
   */
  private WSOptionsStorage wsOptionsStorage;

  /**
   * Listener to mouse events, part of the set of listeners that are installed to react
   * to activity in the editor.
   */
  private MouseAdapter mouseListener;

  /**
   * Listener to key events, part of the set of listeners that are installed to react
   * to activity in the editor.
   */
  private KeyListener keyListener;

  private CompletionScheduler scheduler;

  /** Component to insert a proposal. */
  private CompletionInserter inserter;

  protected WSTextBasedEditorPage editorPage;



  /**
   * Constructor.
   * 
   * @param implementationDispatcher Entry point to the implementation.
   * @param uiDelegate Presents the proposals and error messages to the user.
   * @param editorPage Dealt with editor.
   * @param wsOptionsStorage Storage of the plugin options.
   */
  public CompletionController(ImplementationDispatcher implementationDispatcher, CompletionPresenter uiDelegate,
      WSTextBasedEditorPage editorPage, WSOptionsStorage wsOptionsStorage) {
    this.inserter = implementationDispatcher.getCompletionInserter();
    this.uiDelegate = uiDelegate;
    this.editorPage = editorPage;
    this.wsOptionsStorage = wsOptionsStorage;

    // This controller is passed as both presenter and message presenter, so results go through
    // showProposals here before reaching uiDelegate.
    scheduler = new CompletionScheduler(implementationDispatcher, this,
        this, editorPage);
    // The listeners must exist before installListeners adds them to the component.
    createListeners();
    installListeners();
  }

  private void createListeners() {
    mouseListener = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        cancelCompletionTask();
      }
    };

    keyListener = new KeyAdapter() {

      @Override
      public void keyTyped(KeyEvent e) {
        // Whitespace other than a newline schedules a completion; any other typed character
        // cancels the pending one.
        if (triggersCompletion(e)) {
          scheduleCompletionTask();
        } else {
          cancelCompletionTask();
        }
      }

      private boolean triggersCompletion(KeyEvent e) {
        return Character.isWhitespace(e.getKeyChar())
                && e.getKeyChar() != '\n';
      }

      @Override
      public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (isCancellingKeyCode(keyCode)) {
          cancelCompletionTask();
        }
      }

    };
  }

  private void cancelCompletionTask() {
    // Queued to the Swing thread, where the scheduler is meant to run.
    SwingUtilities.invokeLater(() -> scheduler.cancelCompletionTask());
  }

  private void scheduleCompletionTask() {
    SwingUtilities.invokeLater(() -> scheduler.scheduleCompletionTask());
  }

  /**
   * Caret navigation cancels the pending task, which only reports proposals for the offset it was
   * scheduled at.
   */
  static boolean isCancellingKeyCode(int keyCode) {
    return keyCode == KeyEvent.VK_DOWN
        || keyCode == KeyEvent.VK_UP
        || keyCode == KeyEvent.VK_LEFT
        || keyCode == KeyEvent.VK_RIGHT
        || keyCode == KeyEvent.VK_HOME
        || keyCode == KeyEvent.VK_END
        || keyCode == KeyEvent.VK_PAGE_UP
        || keyCode == KeyEvent.VK_PAGE_DOWN;
  }

  private static final Logger logger = LoggerFactory.getLogger(
      CompletionController.class.getName());

  /**
   * Install key and mouse listeners on the editor component.
   */
  private void installListeners() {
    JComponent editorPageComponent = getComponent();
    logger.debug("Installing key and mouse listeners on {}", editorPageComponent);
    // When the component is null, no listeners are installed and uninstallListeners removes
    // nothing.
    if (editorPageComponent != null) {
      editorPageComponent.addKeyListener(keyListener);
      editorPageComponent.addMouseListener(mouseListener);
    }
  }

  /**
   * Remove the listeners that were installed on the editor component.
   */
  public void uninstallListeners() {
    // Cancels any pending task before the listeners are detached.
    cancelCompletionTask();
    JComponent editorPageComponent = getComponent();
    if (editorPageComponent != null) {
      editorPageComponent.removeKeyListener(keyListener);
      editorPageComponent.removeMouseListener(mouseListener);
    }
  }

  protected abstract JComponent getComponent();

  @Override
  public void showProposals(int offset, List<Suggestion> suggestions) {
    uiDelegate.showProposals(offset, suggestions);
    // Auto-insert is on unless the stored option is something other than "true"; Boolean.valueOf
    // ignores case.
    if (!suggestions.isEmpty()) {
      String opt = wsOptionsStorage.getOption(
          OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ACTIVATE_AUTOINSERT, Boolean.TRUE.toString());
      boolean autoInsert = Boolean.valueOf(opt);
      if (autoInsert) {
        insertBestProposal(offset, suggestions);
      }
    }
  }

  @Override
  public void clearProposals() {
    uiDelegate.clearProposals();
  }
  
  @Override
  public void updateMessageStatus(String message) {
    uiDelegate.updateMessageStatus(message);
  }

  @Override
  public void updateMessageStatus(String message, boolean modal) {
    uiDelegate.updateMessageStatus(message, modal);
  }

  private void insertBestProposal(int offset, List<Suggestion> data) {
    // The highest score wins. On equal scores the suggestion with more tokens wins, e.g. 2 tokens
    // against 4 picks the 4-token one.
    Optional<Suggestion> optional = data.stream().max(
        (data1, data2) -> data1.getScore() != data2.getScore() ?
        Double.compare(data1.getScore(), data2.getScore()) : 
        // Equal scores, we may prefer the longest suggestions. 
        data1.getTokenList().size() - data2.getTokenList().size());
    if (optional.isPresent()) {
      Suggestion suggestion = optional.get();
      inserter.insert(offset, suggestion);
    }
  }

  /**
   * Used in testing.
   * 
   * @return The installed key listener.
   */
  KeyListener getKeyListener() {
    return keyListener;
  }

  @Override
  public List<Suggestion> getShownProposals() {
    return uiDelegate.getShownProposals();
  }
}
