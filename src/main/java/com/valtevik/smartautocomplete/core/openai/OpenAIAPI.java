package com.valtevik.smartautocomplete.core.openai;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;

/**
 * Basic handling of OpenAPI requests.
 * 
 */
public class OpenAIAPI {
  /**
   * Used to get the apiKey.
   */
  private OpenAIKeyProvider apiKeyProvider;
  
  /**
   * Used to write JSON response objects for logging.
   */
  protected ObjectMapper objectMapper = new ObjectMapper();
  
  /**
   * Base URI.
   */
  protected String baseUrl;
  
  /**
   * Default base URI: the system property oxygen.smart.autocomplete.plugin.openai.base.url, else
   * OpenAI defalult.
   */
  public static final String DEFAULT_BASE_URL = System.getProperty(
      "oxygen.smart.autocomplete.plugin.openai.base.url", "https://api.openai.com");
  
  
  /**
   * Constructor.
   * 
   * @param baseUrl Base URI.
   * @param apiKeyProvider Used to get the apiKey.
   */
  public OpenAIAPI(String baseUrl, OpenAIKeyProvider apiKeyProvider) {
    this.baseUrl = baseUrl;
    this.apiKeyProvider = apiKeyProvider;
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIAPI.class.getName());

  
  /**
   * Helper method used to debug an OpenAPI call response.
   * 
   * @param connection HTTP response.
   * @param response HTTP full response.
   * 
   * @throws IOException I/O error.
   */
  protected void debugResponse(HttpURLConnection connection, String response) throws IOException {
    // Status code and message always go to debug, but the body only for error statuses.
    logger.debug(String.valueOf(connection.getResponseCode()));
    logger.debug(connection.getResponseMessage());
    if (isErrorCode(connection.getResponseCode())) {
      logger.debug(response);
    }
  }
  
  /**
   * Debugs a map.
   * 
   * @param params Map to display.
   */
  protected void debugMap(Map<String, Object> params) {
    JSONLoggerUtil.debugMap(null, params);
  }
  
  /**
   * @return The configured API key.
   */
  protected String getApiKey() {
    return apiKeyProvider.getApiKey();
  }
  
  /**
   * Execute a request to OpenAI service.
   * 
   * @param connection HTTP connection.
   * @param entityConverter Converts the response content to an object.
   * @return The OpenAI response.
   * 
   * @throws IOException I/O problem.
   */
  protected <T> T execute(HttpURLConnection connection,
      HttpEntityConvertor<T> entityConverter) throws IOException {
    // Fails before connecting when no key is set, so no request is sent.
    if (!apiKeyProvider.isApiKeyConfigured()) {
      throw new IOException("The OpenAI API key is not configured.");
    }
    
    try {
      connection.connect();
      
      String response;

      try {
        // The Content-Encoding header names a compression, not a charset: a gzip body is unpacked,
        // and the JSON is read as UTF-8.
        String contentEncoding = connection.getContentEncoding();
        // For error statuses getInputStream throws, so control goes straight to the catch below.
        InputStream input = connection.getInputStream();
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
          input = new GZIPInputStream(input);
        }
        response = new String(IOUtil.readBytes(input), StandardCharsets.UTF_8);
        debugResponse(connection, response);
        // A non-2xx status that still produced a body is turned into an IOException here.
        checkResponse(connection);
      } catch (IOException ex) {
        // Every read or status failure is rethrown with the HTTP code and message, e.g. "401
        // Unauthorized", with the original kept as cause.
        throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage(), ex);
      }

      // An empty body counts as a failure even with a 2xx status.
      if (response.length() <= 0) {
        throw new IOException("Cannot execute. Empty response.");
      }
      

      return entityConverter.convert(response);
    } finally {
      // Runs on every path, including failed reads and failed conversions.
      connection.disconnect();
    }
  }

  /**
   * Check HTTP response code.
   * 
   * @param connection Response.
   * 
   * @throws IOException Error result.
   */
  private void checkResponse(HttpURLConnection connection) throws IOException {
    String statusLine = connection.getResponseMessage();
    int statusCode = connection.getResponseCode();

    if (isErrorCode(statusCode)) {
      throw new IOException( statusCode  + " " + statusLine);
    }
  }

  /**
   * @param statusCode HTTP status code.
   * @return <code>true</code> if the given status is an error result.
   */
  private boolean isErrorCode(int statusCode) {
    // Any status outside 200–299 is an error, e.g. 204 passes, while 301 and 404 fail.
    return statusCode / 100 != 2;
  }
  
  /**
   * Creates a new simple GET connection.
   * 
   * @param url The URL that the GET goes to.
   * @return The connection.
   * @throws IOException
   */
  protected HttpURLConnection createSimpleGetRequest(String url) throws IOException {
    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
    request.setRequestMethod("GET");
    setApiKeyHeader(request);
    
    return request;
  }

  /**
   * Creates a new simple POST connection.
   * 
   * @param url The URL that the POST to goes.
   * @param doInputOutput Setup input/output or not.
   * @return The connection.
   * @throws IOException
   */
  protected HttpURLConnection createSimplePostRequest(String url, boolean doInputOutput) throws IOException {
    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
    request.setRequestMethod("POST");
    setApiKeyHeader(request);
    
    // POST responses must not be served from a cache.
    request.setUseCaches(false);
    
    if (doInputOutput) {
      // Output must be enabled before a request body can be written; callers that send a body pass
      // true.
      request.setDoOutput(true);
      request.setDoInput(true);
    }
    
    return request;
  }


  /**
   * Creates a new simple DELETE connection.
   * 
   * @param url The URL that the request to goes.
   * @return The connection.
   * @throws IOException
   */
  protected HttpURLConnection createSimpleDelete(String url) throws IOException {
    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
    request.setRequestMethod("DELETE");
    setApiKeyHeader(request);

    return request;
  }

  /**
   * Sets the header used to authenticate/authorize with the OpenAI service.
   * 
   * @param request The request.
   */
  private void setApiKeyHeader(HttpURLConnection request) {
    // The key is read each time a connection is built, so a changed key applies from the next
    // request.
    request.setRequestProperty("Authorization", "Bearer " + getApiKey());
  }

  /**
   * Method called when an HTTP connection is made, on the response data. Response data
   * can be processed in order to provide an object representation of the entity.
   */
  public interface HttpEntityConvertor<T> {
    
    /**
     * Convert the response string to an object.
     * 
     * @param responseContent Http respponse content
     * @return Converted response.
     * @throws IOException
     */
    public T convert(String responseContent) throws IOException;
  }
}
