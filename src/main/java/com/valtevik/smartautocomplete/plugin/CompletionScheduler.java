package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.CannotComputeCompletionDetailsException;
import com.valtevik.smartautocomplete.core.Suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;

/**
 * Schedules computation and display of completion proposals.
 * <p>
 * This class recommends showing completion proposals only if the typing stops
 * for a while. Consecutive requests are delayed and not all actions trigger
 * computation.
 * </p>
 * <p>
 * It runs on the Swing thread, but the computation of a list of completion
 * proposals happens on a different one.
 * </p>
 * 
 */
public class CompletionScheduler {

  private static final Logger logger = LoggerFactory.getLogger(CompletionScheduler.class.getName());

  /**
   * Report completion proposals only if this number of milliseconds has passed
   * since the last input that triggered completion. Other inputs cancel a
   * pending task. This prevents showing completions while the user is still
   * typing.
   */
  final static long COALESCING_DELAY = 450L;

  /** Task scheduled to compute and show completions. */
  class ComputeProposalsTask extends TimerTask {

    /** Caret offset when the task was scheduled. */
    private final int offset;

    /** Set this bit when the task is canceled, to avoid updating the view. */
    private volatile boolean canceled;

    /**
     * The offset is fixed when the task is scheduled; run compares it with the current caret.
     */
    private ComputeProposalsTask(int offset) {
      this.offset = offset;
    }

    @Override
    public boolean cancel() {
      // The flag is set before TimerTask.cancel, so a run already in progress also drops its
      // result.
      canceled = true;
      return super.cancel();
    }

    @Override
    public void run() {
      // Runs on the timer thread and does no work if the caret moved during the delay.
      if (isCaretAtSameOffset()) {
        List<Suggestion> suggestions = new ArrayList<>();
        try {
          String prefix = implementation.getPrefixExtractor().computePrefix(offset);
          List<Suggestion> result = implementation.getCompletionDetailsProvider().getSuggestions(prefix);
          suggestions.addAll(result);
        } catch (BadLocationException | CannotComputeCompletionDetailsException e) {
          logger.warn(String.valueOf(e), e);
          messagePresenter.updateMessageStatus(e.getMessage());

        }
        if (!canceled) {
          // Display is handed back to the Swing thread, where the flag is read again: a cancel
          // made there after the check above still drops the result.
          SwingUtilities.invokeLater(() -> {
            if (!canceled) {
              presenter.showProposals(offset, suggestions);
            }
          });

        } else {
          logger.debug("Task was canceled, ignoring result.");
        }
      } else {
        logger.debug("Caret has moved");
      }
    }

    private boolean isCaretAtSameOffset() {
      return offset == editorPage.getCaretOffset();
    }
  }

  /** User interface. */
  private CompletionPresenter presenter;

  /** Displays messages to the user. */
  private MessagePresenter messagePresenter;

  /**
   * Defining components for the algorithms that differ between implementations
   * for the Author and Text editor pages.
   */
  private ImplementationDispatcher implementation;

  /** Use to check if the caret moved from the original position. */
  private WSTextBasedEditorPage editorPage;

  /** Used to compute completion proposals asynchronously. */
  private Timer coalescingTimer = new Timer(true);

  /** Latest task to compute completion proposals. */
  private ComputeProposalsTask lastTask;

  /**
   * Constructor.
   * 
   * @param implementation   Specialized components to implement actions.
   * @param presenter        Presents suggestions to the user.
   * @param messagePresenter Displays other messages to the user.
   * @param editorPage       Editor to get the document.
   */
  public CompletionScheduler(ImplementationDispatcher implementation, CompletionPresenter presenter,
      MessagePresenter messagePresenter, WSTextBasedEditorPage editorPage) {
    this.implementation = implementation;
    this.presenter = presenter;
    this.messagePresenter = messagePresenter;
    this.editorPage = editorPage;
  }

  /**
   * Schedule the display of the completion proposals, after a short while,
   * unless a change happens in the meantime.
   */
  public void scheduleCompletionTask() {
    // The user may have typed multiple spaces.
    cancelCompletionTask();

    // Schedule a new task for the current caret position.
    lastTask = new ComputeProposalsTask(editorPage.getCaretOffset());
    // Fires once after COALESCING_DELAY ms. Each new trigger cancels the previous task, so only
    // the last trigger in a burst computes. The single timer thread runs tasks one after another.
    coalescingTimer.schedule(lastTask, COALESCING_DELAY);
    logger.debug("Scheduled completion task {}", lastTask);
  }

  /**
   * Cancel the scheduled activity, if any.
   */
  public void cancelCompletionTask() {
    // Remove pending timer task
    if (lastTask != null) {
      // TimerTask.cancel does not stop a run already in progress; the canceled flag makes that run
      // discard its result.
      lastTask.cancel();
    }
    // Must be executed on the Swing thread.
    SwingUtilities.invokeLater(() -> presenter.clearProposals());
  }

}
