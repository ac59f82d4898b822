package com.valtevik.smartautocomplete.core.openai.actions;

import com.valtevik.smartautocomplete.core.CannotComputeCompletionDetailsException;
import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.core.openai.OpenAICompletionDetailsProvider;
import com.valtevik.smartautocomplete.plugin.CompletionInserter;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action to a completion details provider.
 */
@SuppressWarnings("serial")
public class OpenAICompletionAction extends AbstractAction {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAICompletionAction.class.getName());
  /**
   * Action details.
   */
  private OpenAICompletionActionDetails details;
  /**
   * Who will compute the completion details.
   */
  private CompletionDetailsProvider completionDetailsProvider;
  /**
   * Presents messages to the end user.
   */
  private MessagePresenter messagePresenter;
  /**
   * Inserts the computed completion.
   */
  private CompletionInserter completionInserter;

  /**
   * Constructor.
   * 
   * @param details          Description of the action.
   * @param messagePresenter Presents messages to the end user.
   */
  public OpenAICompletionAction(
      OpenAICompletionActionDetails details,
      MessagePresenter messagePresenter) {
    this.details = details;
    this.messagePresenter = messagePresenter;

    putValue(Action.NAME, details.getTitle());
    putValue(Action.SHORT_DESCRIPTION, details.getDescription());
    putValue(Action.SMALL_ICON, new ColorIcon(details.getColor()));
  }

  /**
   * @see AbstractAction#actionPerformed(ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    logger.debug("Action {}", this);

    // Does nothing, and shows no message, until both the inserter and the provider have been set.
    if (completionInserter != null && completionDetailsProvider != null) {
      String selectedText = completionInserter.getCurrentSelectedText();

      // Check if we have a prefix to complete
      if (selectedText != null && selectedText.length() > 0) {
        // Trimming happens after the emptiness check, so a whitespace-only selection goes on as an
        // empty prefix.
        selectedText = selectedText.trim();
        String prefix = getAggregatedPrefix(selectedText);

        logger.debug("Aggregated prefix:\n {}", prefix);

        // The cast requires an OpenAICompletionDetailsProvider; any other provider throws
        // ClassCastException, which the RuntimeException branch reports as a status message.
        try {
          // Send a completion request
          List<Suggestion> suggestions = ((OpenAICompletionDetailsProvider) completionDetailsProvider)
              .getSuggestions(prefix, details.getParameters());

          // An empty suggestion list leaves the selection unchanged and shows no message.
          if (!suggestions.isEmpty()) {
            // Take the most probable suggestion
            Suggestion suggestion = suggestions.get(0);
            logger.debug("The suggestion: {}", suggestion);


            completionInserter.replaceSelectionWithSuggestion(suggestion, details.isInterpretingCompletionAsMarkup());

            messagePresenter.updateMessageStatus('\'' + details.getTitle() + "' - completed.");
          }
        } catch (CannotComputeCompletionDetailsException | RuntimeException ex) {
          logger.debug(ex.getMessage(), ex);
          messagePresenter.updateMessageStatus(
              ex.getMessage(),
              true);
        }
      } else {
        messagePresenter.updateMessageStatus(
            "There is no selection in the editor. Please select text before invoking the action.",
            true);
      }
    }
  }

  /**
   * Build a prompt from the trigger prefix and the contextual details of this
   * action, such as examples.
   * 
   * @param triggerPrefix Trigger prefix, the text selected by the user.
   * 
   * @return The aggregated prompt.
   */
  private String getAggregatedPrefix(String triggerPrefix) {
    // Layout is context, then each example as prompt + promptEnd + completion, then selection +
    // promptEnd, so the model continues after the last promptEnd. Example: context "C", example
    // ("a", "b"), promptEnd "->", selection "x" gives "Ca->bx->".
    StringBuilder sb = new StringBuilder();
    List<String> prompts = details.getPrompts();
    List<String> completions = details.getCompletions();

    if (details.getContext() != null) {
      sb.append(details.getContext());
    }
    if (prompts != null) {
      // Relies on completions having an entry for every prompt index, which the manager builds in
      // pairs. A null prompt or completion fails on trim with NullPointerException, reported by
      // the caller as a status message.
      for (int i = 0, size = prompts.size(); i < size; i++) {
        sb.append(prompts.get(i).trim());
        sb.append(details.getPromptEnd());
        sb.append(completions.get(i).trim());
      }
    }

    sb.append(triggerPrefix);
    // A null promptEnd is appended as the text "null".
    sb.append(details.getPromptEnd());

    return sb.toString();
  }

  /**
   * Set the inserter used to insert the computed completion.
   *
   * @param completionInserter The inserter to set.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    this.completionInserter = completionInserter;
  }

  /**
   * Set who computes the completion details.
   *
   * @param completionDetailsProvider The provider.
   */
  public void setCompletionDetailsProvider(
      CompletionDetailsProvider completionDetailsProvider) {
    this.completionDetailsProvider = completionDetailsProvider;
  }

  /**
   * @return The internal details of this action.
   */
  public OpenAICompletionActionDetails getActionDetails() {
    return details;
  }
}
