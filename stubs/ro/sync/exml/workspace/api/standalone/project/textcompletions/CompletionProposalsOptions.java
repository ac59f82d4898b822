/* Stand-in for the Oxygen XML Editor API (its SDK is not on Maven Central): only the members the plug-in calls. */
package ro.sync.exml.workspace.api.standalone.project.textcompletions;

public class CompletionProposalsOptions {

  private final int maximumNumberOfCompletions;

  private CompletionProposalsOptions(int maximumNumberOfCompletions) {
    this.maximumNumberOfCompletions = maximumNumberOfCompletions;
  }

  public int getMaximumNumberOfCompletions() {
    return maximumNumberOfCompletions;
  }

  public static class Builder {

    private int maximumNumberOfCompletions = 10;

    public Builder withMaximumNumberOfCompletions(int maximum) {
      this.maximumNumberOfCompletions = maximum;
      return this;
    }

    public CompletionProposalsOptions build() {
      return new CompletionProposalsOptions(maximumNumberOfCompletions);
    }
  }
}
