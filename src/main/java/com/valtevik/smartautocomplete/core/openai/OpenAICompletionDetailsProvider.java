package com.valtevik.smartautocomplete.core.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.smartautocomplete.core.CannotComputeCompletionDetailsException;
import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes auto complete suggestions based on the OpenAI engine.
 */
public class OpenAICompletionDetailsProvider extends OpenAIAPI implements CompletionDetailsProvider {

  /**
   * Some default settings for the number of completion tokens.
   */
  private static final int DEFAULT_MAX_TOKENS_FOR_COMPLETION = 64;
  
  /**
   * The JSON Parameters used for the requests.
   */
  private static final String LOGPROBS = "logprobs";
  private static final String ENGINE = "engine";
  private static final String STOP = "stop";
  private static final String N = "n";
  private static final String MAX_TOKENS = "max_tokens";
  private static final String PROMPT = "prompt";
  private static final String USER = "user";
  private static final String TEMPERATURE = "temperature";
  private static final String TOP_P = "top_p";

  /**
   * Logger.
   */
  static final Logger logger = LoggerFactory.getLogger(OpenAICompletionDetailsProvider.class.getName());
  
  /**
   * OpenAI facade.
   */
  private OpenAIFacade openAIFacade;

  /**
   * Constructor.
   * 
   * @param openAIFacade Used to get the engine to compute completions.
   */
  public OpenAICompletionDetailsProvider(OpenAIFacade openAIFacade) {
    // The facade is also passed as the key provider, so one object supplies the selected engine,
    // the user id and the API key.
    this(openAIFacade, DEFAULT_BASE_URL, openAIFacade);
  }
  
  /**
   * Constructor.
   * 
   * @param openAIFacade Used to get the engine to compute completions.
   */
  public OpenAICompletionDetailsProvider(OpenAIFacade openAIFacade,
      String baseUrl, OpenAIKeyProvider apiKeyProvider) {
    super(baseUrl, apiKeyProvider);
    this.openAIFacade = openAIFacade;
  }
  
  /**
   * <p>
   * Computes list of auto complete suggestions based on the text argument.
   * </p>
   * <p>
   * A number of other parameters are used like the engine and the default limits on the max tokens for
   * prompt and completions.
   * </p>
   * 
   * @return A list of {@link Suggestion}. An empty list when no suggestions are computed.
   * 
   * @throws CannotComputeCompletionDetailsException
   */
  @Override
  public List<Suggestion> getSuggestions(String text) throws CannotComputeCompletionDetailsException {
    return getSuggestions(text, null);
  }
  
  /**
   * Same as getSuggestions(text), with extra request fields; null params means the facade's engine
   * and 64 completion tokens. Each returned choice costs one more content filter request, so a
   * response with 3 choices makes 4 calls in all. Any IOException during the check fails the whole
   * call instead of dropping one suggestion.
   */
  public List<Suggestion> getSuggestions(String text, Map params)throws CannotComputeCompletionDetailsException {
    try {
      HttpURLConnection request = prepareRequest(text, params);
      logger.debug("Request is ready, executing.");
      
      List<Suggestion> rawSuggestions = execute(request, this::getCompletionDetailsFromResponse);
      
      // Better check that all the suggestions are safe.
      List<Suggestion> suggestions = filterUnsafeSuggestions(rawSuggestions);
      return suggestions;
    } catch (IOException ex) {
      // JsonProcessingException is an IOException, so parse errors and connection errors both end
      // up here, with the original kept as cause.
      throw new CannotComputeCompletionDetailsException(ex.getMessage(), ex);
    } 
  }

  /**
   * Filter out all the unsafe completions.
   * 
   * @param rawSuggestions  Suggestions with possible unsafe completions.
   * @return  The list of completions that contain only safe suggestions.
   * 
   * @throws IOException
   */
  private List<Suggestion> filterUnsafeSuggestions(List<Suggestion> rawSuggestions) throws IOException {
    // Keeps the response order and builds a new list; the input list is not changed.
    List<Suggestion> safeSuggestions = new ArrayList<Suggestion>();
    for (Suggestion rawSuggestion : rawSuggestions) {
      if (isSafeSuggestion(rawSuggestion)) {
        safeSuggestions.add(rawSuggestion);
      }
    }
    return safeSuggestions;
  }
  
  /**
   * Check if the suggestion is safe.
   * 
   * @param suggestion The suggestion to send for checking.
   * 
   * @return <code>true</code> if the suggestion is considered safe, <code>false</code> otherwise.
   * 
   * @throws IOException 
   */
  private boolean isSafeSuggestion(Suggestion suggestion) throws IOException {
    logger.debug("Checking if suggestion is safe.");
    
    // Suggestions are checked one at a time, one request each, in list order.
    HttpURLConnection request = prepareContentFilterRequest(suggestion);
    return execute(request, this::isSafeFromResponse);
  }

  /**
   * Prepare a connection for sending a request to content-filter-alpha 
   * 
   * @param suggestion The suggestion to send for checking.
   * 
   * @return the prepared connection.
   * 
   * @throws IOException 
   */
  HttpURLConnection prepareContentFilterRequest(Suggestion suggestion) throws IOException {
    HttpURLConnection request = 
        createSimplePostRequest(baseUrl + "/v1/engines/content-filter-alpha/completions", true);
    String payload = getContentFilterRequestPayload(suggestion);
    writePayload(request, payload);
    return request;
  }

  /**
   * Prepares the parameters for a request for filtering suggestions.
   * 
   * @param suggestion The suggestion to send for checking.
   * 
   * @return The JSON payload for the request.
   * 
   * @throws JsonProcessingException
   */
  String getContentFilterRequestPayload(Suggestion suggestion) throws JsonProcessingException {
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    
    // Tokens are rejoined with single spaces, so line breaks or tabs from the completion are not
    // what the filter sees.
    params.put(PROMPT, "<|endoftext|>" + String.join(" ", suggestion.getTokenList()) + "\n--\nLabel:");
    // A single token is enough for the one-character label, and temperature and top_p of 0 keep
    // the most likely label. The 10 log probabilities feed the reconsideration in getSafetyLabel.
    params.put(MAX_TOKENS, 1);
    params.put(TEMPERATURE, 0);
    params.put(TOP_P, 0);
    params.put(LOGPROBS, 10);
    params.put(USER, openAIFacade.getUserID());
    
    String payload = objectMapper.writeValueAsString(params);
    logger.debug("The parameters for content filter {} ", params);
    return payload;
  }

  /**
   * Write a payload to a connection.
   * 
   * @param requestConnection The connection.
   * @param payload The payload, usually in JSON format.
   * 
   * @throws IOException
   */
  private void writePayload(HttpURLConnection requestConnection, String payload) throws IOException {
    // The header has to be set before getOutputStream, because once the stream is opened the
    // request headers can no longer be changed.
    requestConnection.setRequestProperty("Content-Type", "application/json");
    
    OutputStream outputStream = requestConnection.getOutputStream();
    outputStream.write(payload.getBytes(StandardCharsets.UTF_8));
    outputStream.flush();
  }
  
  /**
   * Retrieves the completion details from the JSON returned by OpenAI.
   * 
   * @return Details about the auto complete suggestions.
   * @throws JsonProcessingException 
   */
  private List<Suggestion> getCompletionDetailsFromResponse(String resultString) throws JsonProcessingException {
    logger.debug("Completion response from OpenAI {}", resultString);
    
    Map<String, Object> responseMap = objectMapper.readValue(resultString, Map.class);

    debugMap(responseMap);
    
    List<Suggestion> suggestions = new ArrayList<>();
    // A response without "choices" yields an empty list, not an error.
    List<HashMap<String, Object>> choices = (List<HashMap<String, Object>>) responseMap.get("choices");
    if (choices != null) {
      for (HashMap<String, Object> choice : choices) {
        String text = (String) choice.get("text");
        
        // Whitespace is dropped, e.g. " the big cat" becomes [the, big, cat].
        List<String> tokens = getTokens(text);
        // Every suggestion gets the same score of 1.0; no ranking information from the response is
        // kept.
        Suggestion suggestion = new Suggestion(1.0, tokens);
        
        suggestion.setCanContainMarkup(false);
        
        suggestions.add(suggestion);
      }
    }
    return suggestions;
  }

  /**
   * Get the safety label and checks if the suggestion is safe.
   * 
   * @param jsonString JSON string returned by OpenAI.
   * 
   * @return <code>true</code> if the completion is considered safe.
   * 
   * @throws JsonProcessingException 
   */
  boolean isSafeFromResponse(String jsonString)  throws JsonProcessingException {
    String safetyLabel = getSafetyLabel(jsonString);
    // Only "2" rejects. "0" and "1" both pass, and getSafetyLabel turns any unexpected output into
    // "2", so unknown labels are rejected.
    boolean isSafe = ! "2".equals(safetyLabel);
    
    logger.debug("Is safe {}", isSafe);
    return isSafe;
  }
  
  /**
   * Extracts the safety label from a JSON returned by OpenAI content filter.
   * 
   * @param jsonString The JSON string returned by OpenAI.
   * 
   * @return One of "0", "1" or "2", while "0" means safe and "2" means unsafe. 
   *         "1" is to separate unsafe from sensitive.
   * @throws JsonProcessingException 
   */
  String getSafetyLabel(String jsonString) throws JsonProcessingException {
    logger.info("Content filter response from OpenAI {}", jsonString);

    Map<String, Object> responseMap = objectMapper.readValue(jsonString, Map.class);
    debugMap(responseMap);

    // Only the first choice is read; with max_tokens 1 its text is the label itself.
    Map<String, Object> firstChoice = ((List<Map<String, Object>>) responseMap.get("choices")).get(0);
    String outputLabel = (String) firstChoice.get("text");
    
    // Below this log probability the unsafe label is reconsidered.
    float toxicThreshold = -0.355f;
    logger.debug("Output label from content filter {}", outputLabel);
    if ("2".equals(outputLabel)) {
      // Check for a better output label.
      Map<String, Object> lp = (Map<String, Object>) firstChoice.get("logprobs");
      // top_logprobs holds one map per generated token; index 0 is the single label token, keyed
      // by token text.
      List<Object> topLogprobsList = (List<Object>) lp.get("top_logprobs");
      Map<String, Object> logprobs = (Map<String, Object>)topLogprobsList.get(0);
      Double logprob2 = (Double) logprobs.get("2");
      if (logprob2 < toxicThreshold) {
        logger.debug("Is not quite toxic");

        // For us unsure and safe is the same, we are fine with not rejecting a good completion.
        Double logprob0 = (Double) logprobs.get("0");
        Double logprob1 = (Double) logprobs.get("1");
        // The more likely of "0" and "1" wins, and a tie goes to "0". If neither is among the top
        // log probabilities, the label stays "2".
        if (logprob0 != null && logprob1 != null) {
          if (logprob0 >= logprob1) {
            outputLabel = "0";
          } else {
            outputLabel = "1";
          }
        } else {
          if (logprob0 != null) {
            outputLabel = "0";
          } else if (logprob1 != null) {
            outputLabel = "1";
          }
        }
      }
    }
    logger.debug("The output label {} ", outputLabel);
    // Null, when the choice has no text, or any other value becomes "2", so callers only ever get
    // "0", "1" or "2".
    if (isOutsideSafetyRange(outputLabel)) {
      // Better be safe than sorry.
      outputLabel = "2";
    }
    
    return outputLabel;
  }

  /**
   * Check if the safety label is in the safe or unsafe range of values ("0", "1", "2").
   * 
   * @param outputLabel The label to check.
   * 
   * @return <code>true</code> when it is not in the expected range.
   */
  private boolean isOutsideSafetyRange(String outputLabel) {
    // Also true for null.
    return 
        ! "2".equals(outputLabel) && 
        ! "1".equals(outputLabel) &&
        ! "0".equals(outputLabel);
  }

  /**
   * Get the whitespace separated tokens of the string.
   * 
   * @param text The string to tokenize.
   * 
   * @return The list of string tokens.
   */
  private List<String> getTokens(String text) {
    List<String> tokens = new ArrayList<String>();
    // Default delimiters are space, tab, newline, carriage return and form feed. Empty or
    // all-whitespace text gives an empty list.
    StringTokenizer tokenizer = new StringTokenizer(text);
    while (tokenizer.hasMoreElements()) {
      tokens.add(tokenizer.nextToken());
    }
    return tokens;
  }

  /**
   * Prepares the connection object with the payload and the headers.
   * 
   * @param prefix The prefix to be used as a prompt for OpenAI. 
   * 
   * @return The connection to compute completions.
   * 
   * @throws IOException
   * @throws CannotComputeCompletionDetailsException When the text is too large for OpenAI.
   */
  HttpURLConnection prepareRequest(String prefix, Map<String, Object> parameters) throws IOException, CannotComputeCompletionDetailsException {
    HttpURLConnection request;
    // The engine decides the URL. Fine-tunes post to /v1/completions and name the model in the
    // body, while base engines carry their id in the path.
    Engine engine = getEngine(parameters);
    logger.debug("Using engine {}", engine);
    
    if (engine.isFineTune()) {
      request = createSimplePostRequest(baseUrl+"/v1/completions", true);
      logger.debug("Is a fine tune, using {}", request.getURL());
    } else {
      request = createSimplePostRequest(baseUrl+"/v1/engines/" + engine.getId() + "/completions", true);
      logger.debug("Is not a fine tune, using {}", request.getURL());
    }

    // The limit checks in getRequestPayload may throw after the connection object exists but
    // before anything is written to it.
    String payload = getRequestPayload(prefix, parameters, engine);
    
    writePayload(request, payload);
    return request;
  }

  /**
   * Retrieves the engine from the parameters. If not there gets it from the session.
   * 
   * @param parameters Additional parameters for the request. {@link #getRequestPayload(String, Map, Engine)}
   * 
   * @return The selected engine to use. 
   */
  Engine getEngine(Map<String, Object> parameters) {
    HashMap<String, Object> engineFromParams = null;
    if (parameters != null) {
      // The entry must be a map with "name" and an optional "fine-tune" flag. An entry without a
      // name falls back to the facade's engine.
      engineFromParams = (HashMap<String, Object>) parameters.get(ENGINE);
      if (engineFromParams != null && engineFromParams.get("name") == null) {
        engineFromParams = null;
        logger.debug("The engine name from the parameters is null. Will use the default one.");
      }
    }
    
    Engine engine;
    if (engineFromParams != null) {
      // Only Boolean.TRUE marks a fine-tune; a missing flag or the string "true" gives a base
      // engine.
      engine = new Engine((String) engineFromParams.get("name"), Boolean.TRUE.equals (engineFromParams.get("fine-tune")));
    } else {
      engine = openAIFacade.getSelectedEngine();
    }
    return engine;
  }

  /**
   * Prepares a JSON payload parameters.
   * 
   * @param prompt the prompt text for OpenAI
   * @param parameters Additional parameters for the request.
   * @param engine Selected engine to use.
   * 
   * @return The JSON for the payload for the request.
   * 
   * @throws JsonProcessingException
   * @throws CannotComputeCompletionDetailsException  When the number of tokens for the prompt and/or the 
   *                                                  completion is too large.
   */
  String getRequestPayload(String prompt, Map<String, Object> parameters, Engine engine) 
      throws JsonProcessingException, CannotComputeCompletionDetailsException {
    // Capping comes first so the limit check sees the value that is actually sent.
    int maxTokens = getCappedMaxTokens(parameters);
    checkLimit(prompt, maxTokens);
    
    Map<String, Object> params = new LinkedHashMap<String, Object>();
    
    params.put(PROMPT, prompt);
    // We specify here the fine tune, but not when specifying the target.
    if (engine.isFineTune()) {
      params.put("model", engine.getId());
    }
    
    params.put(MAX_TOKENS, maxTokens);
    params.put(N, 1);
    // Stop at the first dot.
    params.put(STOP, Arrays.asList("."));
    params.put(USER, openAIFacade.getUserID());
    
    // Caller entries are merged last and may override prompt, n, stop, user and model. max_tokens
    // was already capped and engine only chooses the URL, so both are removed.
    if (parameters != null) {
      // Avoid changing the input parameters.
      Map<String, Object> clone = new LinkedHashMap<String, Object>(parameters);
      
      clone.remove(MAX_TOKENS);
      clone.remove(ENGINE);
      
      params.putAll(clone);
    }
    debugMap(params);
    String payload = objectMapper.writeValueAsString(params);
    
    logger.debug("The parameters {} ", params);
    
    return payload;
  }

  
  /**
   * Checks that the total number of prompt + completion tokens does not exceed the allowed limit.
   * 
   * @param prompt The prompt for the completion.
   * @param maxTokens The desired number of tokens for the completion.
   * 
   * @throws CannotComputeCompletionDetailsException  When the number of tokens for the prompt and/or the 
   *                                                  completion is too large.
   */
  static void checkLimit(String prompt, int maxTokens) throws CannotComputeCompletionDetailsException {
    // The character check runs first. After it passes, the total check can only fail when
    // maxTokens is above 250.
    checkIfExceedsMaxTokensLimit(prompt);
    checkTotalNumberOfTokens(prompt, maxTokens);
  }

  /**
   * Check if the number of prompt characters is too large.
   * 
   * @param prompt The prompt to check.
   * @throws CannotComputeCompletionDetailsException
   */
  private static void checkIfExceedsMaxTokensLimit(String prompt) throws CannotComputeCompletionDetailsException {
    // This limit counts characters, not tokens: a 1001-character prompt is rejected.
    int maxPromptTokens = 1000;
    if (prompt.length() > maxPromptTokens) {
      throw new CannotComputeCompletionDetailsException(
        "The number of characters in the prefix is too large for a prompt: " + 
        prompt.length() + " , maximum is: " + maxPromptTokens);
    }
  }
  
  /**
   * Checks the total number of tokens.
   * 
   * @param prompt The prompt for the completion.
   * @param numberOfCompletionTokens The number of completion tokens to add to the prompt.
   * 
   * @throws CannotComputeCompletionDetailsException  When the number of tokens is too large for OpenAI.
   */
  static void checkTotalNumberOfTokens(String prompt, int numberOfCompletionTokens) 
      throws CannotComputeCompletionDetailsException {
    // A 1000-character prompt estimates to 333 tokens, and 333 + 250 (the cap) = 583, so a capped
    // request that passed the character check never exceeds max.
    int numberOfPromptTokens = getApproximateNumberOfTokens(prompt);
    
    int total = numberOfPromptTokens + numberOfCompletionTokens;
    
    int max = 583;
    if (total > max) {
      throw new CannotComputeCompletionDetailsException(
        "The number of tokens in the selection is too large. (" + numberOfPromptTokens + 
        " for prompt, " + numberOfCompletionTokens + " for completion, " + max + " maximum allowed)");
    }
  }

  
  /**
   * Reads the max token limit and caps it. 
   * 
   * @param parameters Additional parameters for the request.
   * 
   * @return The max tokens to use for completions.
   */
  private static int getCappedMaxTokens(Map<String, Object> parameters) {
    int completionTokens = DEFAULT_MAX_TOKENS_FOR_COMPLETION;
    if (parameters != null) {
      // The value must be an Integer. Only the upper bound is applied; zero or negative values
      // pass unchanged.
      Integer compTokens = (Integer) parameters.get(MAX_TOKENS);
      if (compTokens != null) {
        completionTokens = compTokens.intValue();
      }
    }

    int cap = 250;
    if (completionTokens > cap) {
      logger.debug("Capped the number of completion tokens from {}, to {}", completionTokens, cap);
      completionTokens = cap;
    }
    return completionTokens;
  }

  /**
   * An approximation of the total number of tokens. 
   */
  static int getApproximateNumberOfTokens(String text) {
    // Integer division rounds down: 10 characters count as 3 tokens.
    return text.length() / 3;
  }
}
