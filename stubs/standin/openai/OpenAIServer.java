/*
 * Stand-in for the OpenAI API: a plain server on this machine that answers the calls the plug-in
 * makes, computing each answer from the request and from what was uploaded before.
 *
 * - A completion is the text that followed the prompt's last word earlier in the prompt (most recent
 *   first) or, for a fine-tuned model, in its training data first, cut to max_tokens words and at
 *   the first stop string; choice i of n takes the i-th distinct such text.
 * - The content filter labels a text "2" (unsafe) when it holds one of the words of UNSAFE_WORDS,
 *   else "0" (safe).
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

  private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();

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
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
        throw new Failure(401, "You didn't provide an API key.");
      }
      answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"), exchange);
    } catch (Failure f) {
      status = f.status;
      answer = Map.of("error", Map.of("message", f.getMessage()));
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
        engines.add(Map.of("id", engine, "object", "engine", "ready", true));
      }
      return list(engines);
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
      Map<String, Object> job = jobs.values().stream().filter(j -> {
        refresh(j);
        return request.get("model") != null && request.get("model").equals(j.get("fine_tuned_model"));
      }).findFirst().orElseThrow(() -> new Failure(404, "The model " + request.get("model") + " does not exist."));
      return completion(request, trainingTexts(fileContents.get(job.get("training_file"))));
    } else if ("files".equals(resource)) {
      return files(method, id, exchange);
    } else if ("fine-tunes".equals(resource)) {
      return fineTunes(method, id, action, exchange);
    }
    throw new Failure(404, "Unknown request: " + method + " " + String.join("/", path));
  }

  private static Map<String, Object> list(List<Object> data) {
    Map<String, Object> list = new LinkedHashMap<>();
    list.put("object", "list");
    list.put("data", data);
    return list;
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
    boolean unsafe = Arrays.stream(text.split("[^\\p{L}\\p{N}]+")).anyMatch(UNSAFE_WORDS::contains);
    Map<String, Object> logprobs = new LinkedHashMap<>();
    logprobs.put(unsafe ? "2" : "0", -0.01);
    logprobs.put("1", -5.3);
    logprobs.put(unsafe ? "0" : "2", -6.2);
    Map<String, Object> choice = new LinkedHashMap<>();
    choice.put("text", unsafe ? "2" : "0");
    choice.put("index", 0);
    choice.put("logprobs", Map.of("top_logprobs", List.of(logprobs)));
    return Map.of("object", "text_completion", "choices", List.of(choice));
  }

  @SuppressWarnings("unchecked")
  private Object completion(Map<String, Object> request, List<String> trainingTexts) {
    String prompt = (String) request.get("prompt");
    int maxTokens = request.get("max_tokens") instanceof Integer ? (Integer) request.get("max_tokens") : 16;
    int n = request.get("n") instanceof Integer ? (Integer) request.get("n") : 1;
    Object stop = request.get("stop");
    List<String> stops = stop instanceof List ? (List<String>) stop
        : stop instanceof String ? List.of((String) stop) : List.of();

    String[] words = prompt.trim().split("\\s+");
    String lastWord = words[words.length - 1].toLowerCase(Locale.ROOT);
    String lower = prompt.toLowerCase(Locale.ROOT);
    String earlier = lower.substring(0, lower.lastIndexOf(lastWord));
    Set<String> texts = new LinkedHashSet<>();
    if (!lastWord.isEmpty()) {
      for (String source : trainingTexts) {
        followers(source, source.toLowerCase(Locale.ROOT).indexOf(lastWord), lastWord, maxTokens, stops, texts, true);
      }
      followers(prompt, earlier.lastIndexOf(lastWord), lastWord, maxTokens, stops, texts, false);
    }
    List<String> found = new ArrayList<>(texts);
    List<Object> choices = new ArrayList<>();
    for (int i = 0; i < Math.max(1, Math.min(n, found.size())); i++) {
      Map<String, Object> choice = new LinkedHashMap<>();
      choice.put("text", found.isEmpty() ? "" : found.get(i));
      choice.put("index", i);
      choice.put("finish_reason", "stop");
      choices.add(choice);
    }
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("id", "cmpl-" + ids.incrementAndGet());
    answer.put("object", "text_completion");
    answer.put("created", now());
    answer.put("model", request.getOrDefault("model", "engine"));
    answer.put("choices", choices);
    return answer;
  }

  /**
   * Collects the texts that follow the word where it starts a word, walking forward from the first
   * occurrence (training data) or backward from the last (the prompt).
   */
  private static void followers(String source, int at, String word, int maxTokens, List<String> stops,
      Set<String> texts, boolean forward) {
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
          texts.add(text);
        }
      }
      at = forward ? lower.indexOf(word, at + 1) : (at == 0 ? -1 : lower.lastIndexOf(word, at - 1));
    }
  }

  /**
   * The prompts and completions of an uploaded JSONL file.
   */
  @SuppressWarnings("unchecked")
  private List<String> trainingTexts(String jsonl) throws IOException {
    List<String> texts = new ArrayList<>();
    for (String line : jsonl.split("\n")) {
      if (!line.trim().isEmpty()) {
        Map<String, Object> example = json.readValue(line, Map.class);
        texts.add(example.getOrDefault("prompt", "") + " " + example.getOrDefault("completion", ""));
      }
    }
    return texts;
  }

  private Object files(String method, String id, HttpExchange exchange) throws Failure, IOException {
    if ("GET".equals(method) && id == null) {
      return list(new ArrayList<>(files.values()));
    } else if ("DELETE".equals(method) && id != null) {
      if (files.remove(id) == null) {
        throw new Failure(404, "No such file: " + id);
      }
      fileContents.remove(id);
      return Map.of("id", id, "object", "file", "deleted", true);
    } else if ("POST".equals(method) && id == null) {
      Map<String, String> parts = new LinkedHashMap<>();
      String fileName = readMultipart(exchange, parts);
      if (!parts.containsKey("file") || !parts.containsKey("purpose")) {
        throw new Failure(400, "A file and its purpose are needed.");
      }
      String fileId = "file-" + ids.incrementAndGet();
      Map<String, Object> file = new LinkedHashMap<>();
      file.put("id", fileId);
      file.put("object", "file");
      file.put("bytes", parts.get("file").getBytes(StandardCharsets.UTF_8).length);
      file.put("created_at", now());
      file.put("filename", fileName);
      file.put("purpose", parts.get("purpose"));
      files.put(fileId, file);
      fileContents.put(fileId, parts.get("file"));
      return file;
    }
    throw new Failure(404, "Unknown files request.");
  }

  /**
   * Reads a multipart/form-data body into name to value, and gives the file part's file name.
   */
  private static String readMultipart(HttpExchange exchange, Map<String, String> parts) throws Failure, IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (type == null || !type.contains("boundary=")) {
      throw new Failure(400, "A multipart/form-data body is needed.");
    }
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String fileName = null;
    for (String part : body.split(Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd < 0) {
        continue;
      }
      String headers = part.substring(0, headersEnd);
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
      Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      if (name.find()) {
        String value = part.substring(headersEnd + 4);
        parts.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        if (file.find()) {
          fileName = file.group(1);
        }
      }
    }
    return fileName;
  }

  private Object fineTunes(String method, String id, String action, HttpExchange exchange) throws Failure, IOException {
    if ("POST".equals(method) && id == null) {
      Map<String, Object> request = readJson(exchange);
      if (!files.containsKey(request.get("training_file"))) {
        throw new Failure(400, "No such training file: " + request.get("training_file"));
      }
      if (!FINE_TUNABLE.contains(request.get("model"))) {
        throw new Failure(400, "The model " + request.get("model") + " can't be fine-tuned.");
      }
      String jobId = "ft-" + ids.incrementAndGet();
      Map<String, Object> job = new LinkedHashMap<>();
      job.put("id", jobId);
      job.put("object", "fine-tune");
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
      return list(data);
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
    event.put("object", "fine-tune-event");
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
