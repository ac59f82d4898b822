/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone.project;

import java.util.List;
import java.util.Map;

import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposal;
import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposalsOptions;

public interface ProjectIndexer {

  List<CompletionProposal> getCompletionProposals(String prefix, CompletionProposalsOptions options)
      throws ProjectIndexerException;

  void updateIndex(boolean force);

  void addProgressMonitor(ProjectIndexerProgressMonitor monitor);

  Map<String, String> getIndexedTextContent();
}
