package com.valtevik.smartautocomplete.core.openai;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the fine tunes engines.
 */
public class OpenAIEnginesAndFineTunes extends OpenAIAPI {
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIEnginesAndFineTunes.class.getName());
  
  /**
   * Constructor.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   */
  public OpenAIEnginesAndFineTunes(OpenAIKeyProvider apiKeyProvider) {
    this(DEFAULT_BASE_URL, apiKeyProvider);
  }

  /**
   * Constructor.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   */
  OpenAIEnginesAndFineTunes(String baseUrl, OpenAIKeyProvider apiKeyProvider) {
    super(baseUrl, apiKeyProvider);
  }

  /**
   * Get all engines desires and fine-tuned.
   * 
   * @return The list of all engines.
   * 
   * @throws IOException
   */
  public List<Engine> listAllEngines() throws IOException {
    // Fine-tuned engines come first, then base engines, each group sorted on its own. addAll needs
    // the fine-tune list to be mutable, which the ArrayList from the parser is.
    List<Engine> engines = listFineTunedEngines();
    engines.addAll(listDefaultEngines());
    return engines;
  }
  
  /**
   * Get the default desired engines.
   * 
   * @return The desired engines.
   * 
   * @throws IOException
   */
  public List<Engine> listDefaultEngines() throws IOException {
    HttpURLConnection request = createSimpleGetRequest(baseUrl+"/v1/engines");
    List<Engine> engines = execute(request, entity -> getDefaultEnginesFromEntity(entity));
    
    // Sort by id, descending.
    Collections.sort(engines, (Engine o1, Engine o2) -> o2.getId().compareTo(o1.getId()));
    logger.debug("The list of default engines: {}", engines);
    return engines;
  }
  
  /**
   * Reads the "data" array of the engines listing and keeps only entries whose "ready" flag is
   * true, as base engines.
   */
  private List<Engine> getDefaultEnginesFromEntity(String resultString) throws IOException {
    List<Engine> result = new ArrayList<Engine>();
    Map<String, Object> responseMap = objectMapper.readValue(resultString, Map.class);
    debugMap(responseMap);
    List<Map<String, Object>> enginesDescriptions = (List<Map<String, Object>>) responseMap.get("data");
    for (Map<String, Object> engineDesc : enginesDescriptions) {
      // Skip engines that are not ready.
      if ((Boolean) engineDesc.get("ready")) {
        result.add(new Engine((String)engineDesc.get("id"), false));
      } else {
        logger.debug("Engine {} is not ready.", engineDesc);
      }
    }
    return result;
  }

  /**
   * List the fine-tuned engines. Does NOT include the default engines.
   * 
   * @return The fine-tuned engines.
   * 
   * @throws IOException
   */
  public List<Engine> listFineTunedEngines() throws IOException  {
    HttpURLConnection request = createSimpleGetRequest(baseUrl+"/v1/fine-tunes");
    List<Engine> engines = execute(request, entity -> getFineTunedEnginesFromEntity(entity));
    
    // Sort by id, descending.
    Collections.sort(engines, (Engine o1, Engine o2) -> o2.getId().compareTo(o1.getId()));
    logger.debug("The list of fine-tune engines: {}", engines);
    return engines;
  }
  
  /**
   * Each fine-tune job with status "succeeded" becomes one engine. Its id is the fine_tuned_model
   * name, not the job id. Jobs in any other status are skipped.
   */
  private List<Engine> getFineTunedEnginesFromEntity(String stringFromEntity) throws IOException {
    List<Engine> result = new ArrayList<Engine>();
    Map<String, Object> responseMap = objectMapper.readValue(stringFromEntity, Map.class);
    debugMap(responseMap);
    
    List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
    
    for (Map<String, Object> job: dataList ) {
      // Only succeeded jobs have a model that completion requests can name.
      if ( "succeeded".equals(job.get("status")) ) {
        result.add(new Engine((String) job.get("fine_tuned_model"), true));
      }
    }
    return result;
  }
}
