/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone.project.textcompletions;

public class CompletionProposal {

  private final double score;

  private final String[] tokens;

  public CompletionProposal(double score, String[] tokens) {
    this.score = score;
    this.tokens = tokens;
  }

  public double getScore() {
    return score;
  }

  public String[] getTokens() {
    return tokens;
  }
}
