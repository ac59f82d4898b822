/*
 * Stand-in of the Oxygen XML Editor: the project, a folder, and its index of the folder's text, from
 * which the completion proposals are computed.
 */
package standin.oxygen;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.standalone.project.ProjectChangeListener;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerException;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexerProgressMonitor;
import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposal;
import ro.sync.exml.workspace.api.standalone.project.textcompletions.CompletionProposalsOptions;

public class HostProject implements ProjectController, ProjectIndexer {

  /**
   * The longest run of the prefix's last words that is looked up.
   */
  private static final int MAXIMUM_MATCHED_WORDS = 6;

  private volatile File folder;

  private final List<ProjectChangeListener> listeners = new CopyOnWriteArrayList<>();

  private final List<ProjectIndexerProgressMonitor> monitors = new CopyOnWriteArrayList<>();

  private final ExecutorService indexingThread = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "Project indexer");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * File URL to text, null until the first indexing ends.
   */
  private volatile Map<String, String> indexedText;

  /**
   * The indexed sentences, each a list of its words as written.
   */
  private volatile List<List<String>> sentences = new ArrayList<>();

  HostProject(File folder) {
    this.folder = folder.getAbsoluteFile();
  }

  File getFolder() {
    return folder;
  }

  /**
   * Switches to another folder, tells the listeners and indexes it.
   */
  void setFolder(File newFolder) {
    URL oldURL = getCurrentProjectURL();
    folder = newFolder.getAbsoluteFile();
    URL newURL = getCurrentProjectURL();
    for (ProjectChangeListener listener : listeners) {
      listener.projectChanged(oldURL, newURL);
    }
    updateIndex(true);
  }

  /**
   * A project file inside the folder.
   */
  @Override
  public URL getCurrentProjectURL() {
    try {
      return new File(folder, folder.getName() + ".xpr").toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public ProjectIndexer getProjectIndexer() {
    return this;
  }

  @Override
  public void addProjectChangeListener(ProjectChangeListener listener) {
    listeners.add(listener);
  }

  @Override
  public void addProgressMonitor(ProjectIndexerProgressMonitor monitor) {
    monitors.add(monitor);
  }

  /**
   * Indexes the folder's .txt, .md and .xml files in the background.
   */
  @Override
  public void updateIndex(boolean force) {
    indexingThread.execute(this::index);
  }

  private void index() {
    tell(ProjectIndexerProgressMonitor::startIndexing);
    Map<String, String> text = new LinkedHashMap<>();
    List<List<String>> newSentences = new ArrayList<>();
    List<Path> files;
    try (Stream<Path> paths = Files.walk(folder.toPath())) {
      files = paths.filter(p -> p.toFile().isFile() && isIndexed(p)).sorted().collect(Collectors.toList());
    } catch (IOException e) {
      files = new ArrayList<>();
    }
    for (Path file : files) {
      if (monitors.stream().anyMatch(ProjectIndexerProgressMonitor::isCanceled)) {
        tell(ProjectIndexerProgressMonitor::cancel);
        return;
      }
      try {
        String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        if (file.toString().toLowerCase(Locale.ROOT).endsWith(".xml")) {
          content = textWithoutMarkup(content).replace("\n", "\n\n");
        }
        text.put(file.toUri().toString(), content);
        newSentences.addAll(sentencesOf(content));
      } catch (IOException e) {
        tell(m -> m.updateDetailsMessage("Cannot index " + file + ": " + e.getMessage()));
      }
      int count = text.size();
      tell(m -> m.updateIndexedResourcesCount(count));
    }
    sentences = newSentences;
    indexedText = text;
    tell(ProjectIndexerProgressMonitor::endIndexing);
  }

  private static boolean isIndexed(Path file) {
    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
    return name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".xml");
  }

  /**
   * Tells the monitors on the Swing thread and waits, so what they show in turn follows the order.
   */
  private void tell(Consumer<ProjectIndexerProgressMonitor> call) {
    try {
      SwingUtilities.invokeAndWait(() -> monitors.forEach(call));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }

  /**
   * The text of an XML document: markup removed, one trimmed non-empty line per block.
   */
  static String textWithoutMarkup(String xml) {
    String text = xml.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<\\?.*?\\?>", "").replaceAll("<[^>]*>", "");
    return Arrays.stream(text.split("\n")).map(String::trim).filter(l -> !l.isEmpty())
        .collect(Collectors.joining("\n"));
  }

  /**
   * Sentences end after '.', '!' or '?', and at blank lines.
   */
  private static List<List<String>> sentencesOf(String text) {
    List<List<String>> result = new ArrayList<>();
    for (String paragraph : text.split("\\n\\s*\\n")) {
      List<String> sentence = new ArrayList<>();
      for (String word : paragraph.trim().split("\\s+")) {
        if (!word.isEmpty()) {
          sentence.add(word);
          if (word.endsWith(".") || word.endsWith("!") || word.endsWith("?")) {
            result.add(sentence);
            sentence = new ArrayList<>();
          }
        }
      }
      if (!sentence.isEmpty()) {
        result.add(sentence);
      }
    }
    return result;
  }

  /**
   * A word as it is matched: in lower case, without the punctuation around it.
   */
  private static String key(String word) {
    return word.toLowerCase(Locale.ROOT).replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
  }

  /**
   * Where the prefix's last words (the longest run found, up to six) stand in the indexed text, the
   * words that follow them up to the sentence's end, distinct, scored by the words matched plus how
   * often they follow.
   */
  @Override
  public List<CompletionProposal> getCompletionProposals(String prefix, CompletionProposalsOptions options)
      throws ProjectIndexerException {
    if (indexedText == null) {
      throw new ProjectIndexerException("The project is not indexed yet.");
    }
    List<String> words = Arrays.stream(prefix.split("\\s+")).map(HostProject::key).filter(w -> !w.isEmpty())
        .collect(Collectors.toList());
    for (int run = Math.min(MAXIMUM_MATCHED_WORDS, words.size()); run > 0; run--) {
      List<String> last = words.subList(words.size() - run, words.size());
      Map<String, Integer> counts = new LinkedHashMap<>();
      for (List<String> sentence : sentences) {
        for (int i = 0; i + run < sentence.size(); i++) {
          if (matches(sentence, i, last)) {
            counts.merge(String.join(" ", sentence.subList(i + run, sentence.size())), 1, Integer::sum);
          }
        }
      }
      if (!counts.isEmpty()) {
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        int matched = run;
        return counts.entrySet().stream()
            .sorted(Comparator.comparing(Map.Entry<String, Integer>::getValue).reversed())
            .limit(options.getMaximumNumberOfCompletions())
            .map(e -> new CompletionProposal(matched + e.getValue() / (double) total, e.getKey().split(" ")))
            .collect(Collectors.toList());
      }
    }
    return new ArrayList<>();
  }

  private static boolean matches(List<String> sentence, int from, List<String> words) {
    for (int j = 0; j < words.size(); j++) {
      if (!key(sentence.get(from + j)).equals(words.get(j))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Map<String, String> getIndexedTextContent() {
    return indexedText == null ? new LinkedHashMap<>() : new LinkedHashMap<>(indexedText);
  }
}
