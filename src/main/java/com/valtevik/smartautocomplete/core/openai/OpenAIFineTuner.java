package com.valtevik.smartautocomplete.core.openai;

import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneInput;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the fine tunes JOBS on the OpenAI.
 */
public class OpenAIFineTuner extends OpenAIAPI {
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIFineTuner.class.getName());

  /**
   * To upload the fine-tune file.
   */
  private OpenAIFileManager fileManager;

  /**
   * Constructor.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   * 
   */
  public OpenAIFineTuner(OpenAIKeyProvider apiKeyProvider) {
    this(DEFAULT_BASE_URL, apiKeyProvider);
  }

  /**
   * Constructor.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   */
  OpenAIFineTuner(String baseUrl, OpenAIKeyProvider apiKeyProvider) {
    super(baseUrl, apiKeyProvider);

    // Uploads use the same base URL and key provider as the jobs, so the file id is valid for the
    // job request.
    fileManager = new OpenAIFileManager(baseUrl, apiKeyProvider);
  }

  /**
   * Creates a new fine-tune job.
   * 
   * @param fineTuneInput The data set.
   * @param model The desired model.
   * 
   * @return The fine-tune job id.
   * 
   * @throws IOException
   */
  public String createFineTuneJob(FineTuneInput fineTuneInput, OpenAIBaseModel model) throws IOException {
    logger.debug("Creating a fine tune job.");

    // Upload the dataset to openAI
    String fileId = fileManager.uploadFileForFineTune(fineTuneInput);
    logger.debug("Uploaded dataset: {}  ", fileId);

    return createFineTuneJob(fileId, model);
  }

  /**
   * Creates a new fine-tune job.
   * 
   * @param fileId The id of the uploaded data set.
   * @param model The desired model.
   * 
   * @return The fine-tune job id.
   * 
   * @throws IOException
   */
  String createFineTuneJob(String fileId, OpenAIBaseModel model) throws IOException {
    // The model goes into the body by name, together with the uploaded file id.
    HttpURLConnection request = prepareFineTuneRequest(model.getModelName(), fileId);
    String fineTuneJobId = execute(request, this::getFineTuneJobIdFromEntity);
    logger.debug("Created fine-tune job: {}", fineTuneJobId);
    
    return fineTuneJobId;
  }
  
  @SuppressWarnings("unchecked")
  private String getFineTuneJobIdFromEntity(String stringFromEntity) throws IOException {
    Map<String, Object> responseMap = objectMapper.readValue(stringFromEntity, Map.class);
    return (String) responseMap.get("id");
  }
  
  private HttpURLConnection prepareFineTuneRequest(String model, String fileId) throws IOException {
    HttpURLConnection request = createSimplePostRequest(baseUrl+"/v1/fine-tunes", true);
    // Set before getOutputStream below, after which headers can no longer be changed.
    request.setRequestProperty("Content-Type", "application/json");

    Map<String, Object> params = new HashMap<>();
    params.put("training_file", fileId);

    params.put("model", model);
    
    debugMap(params);
    String payload = objectMapper.writeValueAsString(params);
    OutputStream outputStream = request.getOutputStream();
    outputStream.write(payload.getBytes(StandardCharsets.UTF_8));
    
    return request;
  }

  /**
   * List all fine-tune jobs. 
   * 
   * @return The list of fine-tune jobs.
   * 
   * @throws IOException
   */
  public List<FineTuneJob> listFineTuneJobs() throws IOException {
    HttpURLConnection request = createSimpleGetRequest(baseUrl+"/v1/fine-tunes");
    List<FineTuneJob> fineTuneJobs = execute(request, this::getFineTuneJobsFromEntity);
    // Most recently updated first.
    Collections.sort(fineTuneJobs, (FineTuneJob o1, FineTuneJob o2) -> o2.getUpdatedAt() - o1.getUpdatedAt());
    logger.debug("The list of fine tune jobs: {}", fineTuneJobs);
    return fineTuneJobs;
  }

  @SuppressWarnings("unchecked")
  private List<FineTuneJob> getFineTuneJobsFromEntity(String stringFromEntity)  throws IOException {
    List<FineTuneJob> result = new ArrayList<>();
    Map<String, Object> responseMap = objectMapper.readValue(stringFromEntity, Map.class);
    debugMap(responseMap);
    
    List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("data");
    for (Map<String, Object> job: dataList ) {
      // The (int) casts need Jackson to have parsed updated_at as an Integer. id and status are
      // read as given.
      result.add(new FineTuneJob((String) job.get("id"), (String) job.get("status"), (int)job.get("updated_at")));
    }
    return result;
  }

  /**
   * Retrieves the job events.
   * 
   * @param job The job to get the events.
   * 
   * @return The list of events for this job.
   * 
   * @throws IOException
   */
  public List<FineTuneJobEvent> retrieveFineTuneJobEvents(FineTuneJob job) throws IOException {
    HttpURLConnection request = createSimpleGetRequest(baseUrl + "/v1/fine-tunes/" + job.getId());
    // Only the job's "events" array is read; its other fields are ignored.
    List<FineTuneJobEvent> events = execute(request, this::getFineTuneJobEventsFromEntity);
    logger.debug("The list of fine tune jobs: {}", events);
    return events;
  }

  @SuppressWarnings("unchecked")
  private List<FineTuneJobEvent> getFineTuneJobEventsFromEntity(String stringFromEntity) throws IOException {
    List<FineTuneJobEvent> events = new ArrayList<>();
    Map<String, Object> responseMap = objectMapper.readValue(stringFromEntity, Map.class);
    List<Map<String, Object>> dataList = (List<Map<String, Object>>) responseMap.get("events");
    for (Map<String, Object> event: dataList ) {
      events.add(new FineTuneJobEvent((int) event.get("created_at"), (String)event.get("level"), (String)event.get("message") ));

    }
    return events;
  }

  /**
   * Cancels the fine tune job.
   * 
   * @param fineTuneJob The FineTuneJob object.
   * 
   * @throws IOException
   */
  public void cancelJob(FineTuneJob fineTuneJob) throws IOException {
    HttpURLConnection request = createSimplePostRequest(baseUrl + "/v1/fine-tunes/" + fineTuneJob.getId() + "/cancel", false);
    // Only the call matters; the callback discards the response body.
    execute(request, entity -> null);
    
  }
}
