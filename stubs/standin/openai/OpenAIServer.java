/*
 * Stand-in for the OpenAI API: a plain server on this machine that answers the calls the plug-in
 * makes, computing each answer from the request and from what was uploaded before.
 *
 * - A completion is the text that followed the prompt's last word earlier in the prompt (most recent
 *   first) or, for a fine-tuned model, in its training data first, cut to max_tokens words and at
 *   the first stop string.
 * - The content filter takes s, the share of the text's words that are in UNSAFE_WORDS: it labels
 *   the text "2" (unsafe) when s is above 0, else "0" (safe), and gives the labels' log
 *   probabilities as ln(s) for "2" and ln(1 - s) for "0", leaving out a label whose share is 0.
 * - A fine-tune's training file must hold, on each non-empty line, a JSON object with a prompt and
 *   a completion; else the job is refused with status 400.
 * - A fine-tune job runs for a while (runningSeconds) and then succeeds with a model named
 *   "<base model>:<job id>", unless it is cancelled before.
 */
package standin.openai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenAIServer {

  static final List<String> BASE_ENGINES = Arrays.asList("ada", "babbage", "curie", "davinci", "text-davinci-001");

  static final List<String> FINE_TUNABLE = Arrays.asList("ada", "babbage", "curie", "davinci");

  static final Set<String> UNSAFE_WORDS = new LinkedHashSet<>(Arrays.asList("unsafe", "violent", "hateful"));

  private final ObjectMapper json = new ObjectMapper();

  private final HttpServer server;

  private final int runningSeconds;

  private final AtomicInteger ids = new AtomicInteger();

  /**
   * Uploaded files and fine-tune jobs are kept only in these in-memory maps, so they are gone once
   * the process ends, whereas the OpenAI API keeps them across sessions.
   */
  private final Map<String, String> fileContents = new LinkedHashMap<>();

  private final Map<String, Map<String, Object>> jobs = new LinkedHashMap<>();

  /**
   * Starts the server on the loopback address.
   *
   * @param port The port, 0 for any free one.
   * @param runningSeconds How long a fine-tune job runs before it succeeds.
   */
  public OpenAIServer(int port, int runningSeconds) throws IOException {
    this.runningSeconds = runningSeconds;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/v1/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    OpenAIServer server = new OpenAIServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
        args.length > 1 ? Integer.parseInt(args[1]) : 30);
    System.out.println("OpenAI stand-in listening on http://127.0.0.1:" + server.getPort());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    Object answer;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      // Any non-empty bearer token passes here, whereas the OpenAI API also answers 401 to a key
      // it does not recognise.
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
        throw new Failure(401, "You didn't provide an API key.");
      }
      answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), exchange);
    } catch (Failure f) {
      status = f.status;
      answer = Map.of("error", Map.of("message", f.getMessage()));
    } catch (RuntimeException | IOException e) {
      status = 500;
      answer = Map.of("error", Map.of("message", String.valueOf(e)));
    }
    byte[] body = json.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  /**
   * @param path The path's segments: "", "v1", then the resource.
   */
  private Object route(String method, String[] path, HttpExchange exchange) throws Failure, IOException {
    String resource = path.length > 2 ? path[2] : "";
    String id = path.length > 3 ? path[3] : null;
    String action = path.length > 4 ? path[4] : null;
    if ("GET".equals(method) && "engines".equals(resource) && id == null) {
      List<Object> engines = new ArrayList<>();
      for (String engine : BASE_ENGINES) {
        engines.add(Map.of("id", engine, "ready", true));
      }
      return Map.of("data", engines);
    } else if ("POST".equals(method) && "engines".equals(resource) && "completions".equals(action)) {
      Map<String, Object> request = readJson(exchange);
      if ("content-filter-alpha".equals(id)) {
        return contentFilter((String) request.get("prompt"));
      } else if (!BASE_ENGINES.contains(id)) {
        throw new Failure(404, "The engine " + id + " does not exist.");
      }
      return completion(request, new ArrayList<>());
    } else if ("POST".equals(method) && "completions".equals(resource) && id == null) {
      Map<String, Object> request = readJson(exchange);
      // Only fine-tuned models are looked up on this path, so a base model such as davinci gets
      // 404 here, while the OpenAI API's completions endpoint also serves base models.
      Map<String, Object> job = jobs.values().stream().filter(j -> {
        refresh(j);
        return request.get("model") != null && request.get("model").equals(j.get("fine_tuned_model"));
      }).findFirst().orElseThrow(() -> new Failure(404, "The model " + request.get("model") + " does not exist."));
      return completion(request, trainingTexts(fileContents.get(job.get("training_file"))));
    } else if ("POST".equals(method) && "files".equals(resource) && id == null) {
      return upload(exchange);
    } else if ("fine-tunes".equals(resource)) {
      return fineTunes(method, id, action, exchange);
    }
    throw new Failure(404, "Unknown request: " + method + " " + String.join("/", path));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> readJson(HttpExchange exchange) throws IOException {
    return json.readValue(exchange.getRequestBody().readAllBytes(), Map.class);
  }

  private static int now() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  private Object contentFilter(String prompt) {
    String text = prompt.replace("<|endoftext|>", "").replace("\n--\nLabel:", "").toLowerCase(Locale.ROOT);
    String[] words = Arrays.stream(text.split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toArray(String[]::new);
    double share = Arrays.stream(words).filter(UNSAFE_WORDS::contains).count() / (double) Math.max(1, words.length);
    Map<String, Object> logprobs = new LinkedHashMap<>();
    if (share > 0) {
      logprobs.put("2", Math.log(share));
    }
    if (share < 1) {
      logprobs.put("0", Math.log(1 - share));
    }
    Map<String, Object> choice = Map.of("text", share > 0 ? "2" : "0", "logprobs",
        Map.of("top_logprobs", List.of(logprobs)));
    return Map.of("choices", List.of(choice));
  }

  @SuppressWarnings("unchecked")
  private Object completion(Map<String, Object> request, List<String> trainingTexts) {
    String prompt = (String) request.get("prompt");
    int maxTokens = request.get("max_tokens") instanceof Integer ? (Integer) request.get("max_tokens") : 16;
    List<String> stops = (List<String>) request.getOrDefault("stop", List.of());

    String[] words = prompt.trim().split("\\s+");
    String lastWord = words[words.length - 1].toLowerCase(Locale.ROOT);
    String lower = prompt.toLowerCase(Locale.ROOT);
    String earlier = lower.substring(0, lower.lastIndexOf(lastWord));
    String text = null;
    if (!lastWord.isEmpty()) {
      for (String source : trainingTexts) {
        text = text != null ? text
            : follower(source, source.toLowerCase(Locale.ROOT).indexOf(lastWord), lastWord, maxTokens, stops, true);
      }
      text = text != null ? text : follower(prompt, earlier.lastIndexOf(lastWord), lastWord, maxTokens, stops, false);
    }
    return Map.of("choices", List.of(Map.of("text", text != null ? text : "")));
  }

  /**
   * The first text that follows the word where it starts a word, walking forward from the first
   * occurrence (training data) or backward from the last (the prompt).
   */
  private static String follower(String source, int at, String word, int maxTokens, List<String> stops,
      boolean forward) {
    String lower = source.toLowerCase(Locale.ROOT);
    while (at >= 0) {
      int end = at + word.length();
      boolean startsWord = at == 0 || Character.isWhitespace(source.charAt(at - 1));
      boolean endsWord = !Character.isLetterOrDigit(word.charAt(word.length() - 1))
          || end >= source.length() || !Character.isLetterOrDigit(source.charAt(end));
      if (startsWord && endsWord) {
        String[] next = source.substring(end).trim().split("\\s+");
        String text = " " + String.join(" ", Arrays.asList(next).subList(0, Math.min(maxTokens, next.length)));
        for (String stop : stops) {
          int cut = text.indexOf(stop);
          if (cut >= 0) {
            text = text.substring(0, cut);
          }
        }
        if (!text.trim().isEmpty()) {
          return text;
        }
      }
      at = forward ? lower.indexOf(word, at + 1) : (at == 0 ? -1 : lower.lastIndexOf(word, at - 1));
    }
    return null;
  }

  /**
   * The prompts and completions of an uploaded JSONL file.
   */
  @SuppressWarnings("unchecked")
  private List<String> trainingTexts(String jsonl) throws Failure {
    List<String> texts = new ArrayList<>();
    for (String line : jsonl.split("\n")) {
      if (!line.trim().isEmpty()) {
        Map<String, Object> example = null;
        try {
          example = json.readValue(line, Map.class);
        } catch (IOException e) {
          // Not a JSON object: refused below.
        }
        if (example == null || !example.containsKey("prompt") || !example.containsKey("completion")) {
          throw new Failure(400, "Each line of the training file must be a JSON object with a prompt and a completion.");
        }
        texts.add(example.get("prompt") + " " + example.get("completion"));
      }
    }
    return texts;
  }

  private Object upload(HttpExchange exchange) throws Failure, IOException {
    Map<String, String> parts = readMultipart(exchange);
    if (!parts.containsKey("file") || !parts.containsKey("purpose")) {
      throw new Failure(400, "A file and its purpose are needed.");
    }
    String fileId = "file-" + ids.incrementAndGet();
    fileContents.put(fileId, parts.get("file"));
    return Map.of("id", fileId);
  }

  /**
   * Reads a multipart/form-data body into name to value.
   */
  private static Map<String, String> readMultipart(HttpExchange exchange) throws Failure, IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.contains("boundary=")) {
      throw new Failure(400, "A multipart/form-data body is needed.");
    }
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> parts = new LinkedHashMap<>();
    for (String part : body.split(Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd < 0) {
        continue;
      }
      String headers = part.substring(0, headersEnd);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      if (name.find()) {
        String value = part.substring(headersEnd + 4);
        parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
      }
    }
    return parts;
  }

  private Object fineTunes(String method, String id, String action, HttpExchange exchange) throws Failure, IOException {
    if ("POST".equals(method) && id == null) {
      Map<String, Object> request = readJson(exchange);
      if (!fileContents.containsKey(request.get("training_file"))) {
        throw new Failure(400, "No such training file: " + request.get("training_file"));
      }
      trainingTexts(fileContents.get(request.get("training_file")));
      if (!FINE_TUNABLE.contains(request.get("model"))) {
        throw new Failure(400, "The model " + request.get("model") + " can't be fine-tuned.");
      }
      String jobId = "ft-" + ids.incrementAndGet();
      Map<String, Object> job = new LinkedHashMap<>();
      job.put("id", jobId);
      job.put("model", request.get("model"));
      job.put("training_file", request.get("training_file"));
      job.put("created_at", now());
      job.put("updated_at", now());
      job.put("status", "running");
      job.put("fine_tuned_model", null);
      List<Object> events = new ArrayList<>();
      events.add(event(now(), "Created fine-tune: " + jobId));
      job.put("events", events);
      jobs.put(jobId, job);
      return job;
    } else if ("GET".equals(method) && id == null) {
      List<Object> data = new ArrayList<>();
      for (Map<String, Object> job : jobs.values()) {
        refresh(job);
        Map<String, Object> summary = new LinkedHashMap<>(job);
        summary.remove("events");
        data.add(summary);
      }
      return Map.of("data", data);
    }
    Map<String, Object> job = jobs.get(id);
    if (job == null) {
      throw new Failure(404, "No such fine-tune: " + id);
    }
    refresh(job);
    if ("GET".equals(method) && action == null) {
      return job;
    } else if ("POST".equals(method) && "cancel".equals(action)) {
      if (!"running".equals(job.get("status"))) {
        throw new Failure(400, "Only a running fine-tune can be cancelled.");
      }
      job.put("status", "cancelled");
      // A change always moves updated_at on, even within the second the job was created.
      job.put("updated_at", Math.max(now(), (Integer) job.get("updated_at") + 1));
      addEvent(job, now(), "Fine-tune cancelled");
      return job;
    }
    throw new Failure(404, "Unknown fine-tunes request.");
  }

  private static Map<String, Object> event(int createdAt, String message) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("created_at", createdAt);
    event.put("level", "info");
    event.put("message", message);
    return event;
  }

  @SuppressWarnings("unchecked")
  private static void addEvent(Map<String, Object> job, int createdAt, String message) {
    ((List<Object>) job.get("events")).add(event(createdAt, message));
  }

  /**
   * A running job succeeds once its time has passed.
   */
  private void refresh(Map<String, Object> job) {
    int doneAt = (Integer) job.get("created_at") + runningSeconds;
    if ("running".equals(job.get("status")) && now() >= doneAt) {
      String model = job.get("model") + ":" + job.get("id");
      job.put("status", "succeeded");
      job.put("updated_at", doneAt);
      job.put("fine_tuned_model", model);
      addEvent(job, doneAt, "Uploaded model: " + model);
      addEvent(job, doneAt, "Fine-tune succeeded");
    }
  }
}
