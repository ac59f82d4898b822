/*
 * Supplies autocomplete suggestions by querying the project's index through the host editor's
 * ProjectIndexer. getSuggestions delegates to a private helper that asks the indexer for
 * completion proposals for the given prefix and turns each one into a Suggestion. Any
 * ProjectIndexerException raised there is rethrown as CannotComputeCompletionDetailsException with
 * the same message and the original exception as its cause. The indexer passed to the constructor
 * is kept and used on every call.
 */
package com.valtevik.smartautocomplete.core.lucene;

import com.valtevik.smartautocomplete.core.CannotComputeCompletionDetailsException;
import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;
import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposal;
import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposalsOptions;

public class LuceneCompletionDetailsProvider implements CompletionDetailsProvider  {
  
  public static final int MINIMUM_NUMBER_OF_TEXT_TOKENS_FOR_QUERY = 4;
  
  public static final int MAXIMUM_NUMBER_OF_TEXT_TOKENS_FOR_QUERY = 6;
  
  /**
   * The project indexer.
   */
  private ProjectIndexer projectIndexer;

  /**
   * Constructor.
   * 
   * @param projectIndexer The project indexer used to compute the completions.
   */
  public LuceneCompletionDetailsProvider(ProjectIndexer projectIndexer) {
    this.projectIndexer = projectIndexer;
  }

  /* (non-Javadoc)
   * @see com.valtevik.smartautocomplete.core.CompletionDetailsProvider#getSuggestions(java.lang.String)
   */
  @Override
  public List<Suggestion> getSuggestions(String textPrefix) throws CannotComputeCompletionDetailsException {
    try {
      return getCompletionDetailsInternal(textPrefix);
    } catch (ProjectIndexerException e) {
      // Wrapping lets callers depend only on the CompletionDetailsProvider contract, while the
      // cause keeps the indexer's stack trace.
      throw new CannotComputeCompletionDetailsException(e.getMessage(), e);
    }
  }
  
  /**
   * Internal version of {@link CompletionDetailsProvider#getSuggestions(String)} which accepts the 
   * prompt content.
   * 
   * @param promptContent The input content.
   * @return The suggestions computed from the project index.
   * @throws ProjectIndexerException 
   */
  private List<Suggestion> getCompletionDetailsInternal(String promptContent) throws ProjectIndexerException {
    List<Suggestion> suggestions = new ArrayList<>();
    
    CompletionProposalsOptions options = new CompletionProposalsOptions.Builder() 
        .withMaximumNumberOfCompletions(10)
        .build();
    List<CompletionProposal> proposals = projectIndexer.getCompletionProposals(promptContent, options);
    for (CompletionProposal proposal : proposals) {
      // Each proposal keeps its score and its order in the result; Arrays.asList wraps the token
      // array as a fixed-size list view.
      suggestions.add(new Suggestion(proposal.getScore(), Arrays.asList(proposal.getTokens())));
    }
      
    return suggestions;
  }

}
