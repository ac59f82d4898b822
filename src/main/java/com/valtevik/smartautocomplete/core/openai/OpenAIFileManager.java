package com.valtevik.smartautocomplete.core.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneInput;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the files on the OpenAI.
 */
public class OpenAIFileManager extends OpenAIAPI {
  
  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIFileManager.class.getName());
  
  /**
   * Constructor.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   */
  public OpenAIFileManager(OpenAIKeyProvider apiKeyProvider) {
    super(DEFAULT_BASE_URL, apiKeyProvider);
  }

  /**
   * Constructor.
   * 
   * @param baseUrl Where the API is to be found.
   * 
   * @param apiKeyProvider Provides the API key for requests.
   */
  OpenAIFileManager(String baseUrl, OpenAIKeyProvider apiKeyProvider) {
    super(baseUrl, apiKeyProvider);
  }

  /**
   * Uploads the dataset file to be used for fine tuning.
   * 
   * @param fineTune The fine tune file.
   * 
   * @return The id of the uploaded resource.
   * 
   * @throws IOException
   */
  public String uploadFileForFineTune(FineTuneInput fineTune) throws IOException {
    logger.debug("Uploading file {}", fineTune.getFileName());
    
    HttpURLConnection request = prepareFineTuneUploadRequest(fineTune);
    logger.debug("Request is ready. Executing..");
    
    String uploadedFileId = execute(request, this::getUploadedFileId);
    logger.debug("Uploaded under the id: {}", uploadedFileId);
    return uploadedFileId;
  }
  
  /**
   * The "id" of the upload response is the handle later used for deleteFile and for the fine-tune
   * job's training_file.
   */
  private String  getUploadedFileId(String resultString) throws JsonProcessingException {
    Map<String, Object> responseMap = (Map<String, Object>) objectMapper.readValue(resultString, Map.class);
    debugMap(responseMap);
    return (String) responseMap.get("id");
  }

  /**
   * A response without "deleted" counts as not deleted, so deleteFile then throws.
   */
  private boolean getDeletedStatus(String resultString) throws JsonProcessingException {
    Map<String, Object> responseMap = (Map<String, Object>) objectMapper.readValue(resultString, Map.class);
    debugMap(responseMap);

    Object deleted = responseMap.get("deleted");
    if (deleted == null) {
      deleted = Boolean.FALSE;
    }
    return (Boolean) deleted;
  }
  
  private HttpURLConnection prepareFineTuneUploadRequest(FineTuneInput fineTune)
      throws IOException {
    HttpURLConnection request = createSimplePostRequest(baseUrl+"/v1/files", true);
    // The form field goes before the file part. finish() completes the body, so it must be called
    // before the request is handed to execute.
    HttpPostMultipart multipart = new HttpPostMultipart(request, StandardCharsets.UTF_8.displayName());
    multipart.addFormField("purpose", "fine-tune");
    // The purpose "fine-tune" marks the upload as training data.
    multipart.addFilePart("file", fineTune.openStream(), "application/octet-stream", fineTune.getFileName());
    multipart.finish();
    
    return request;
  }

  /**
   * Deletes the fine-tune uploaded file from OpenAI.
   * 
   * @param fileId The id of the file.
   * @throws IOException 
   */
  public void deleteFile(String fileId) throws IOException {
    logger.debug("Deleting file {}", fileId);
    // The id is appended to the path as given, without encoding.
    HttpURLConnection request = createSimpleDelete(baseUrl+"/v1/files/" + fileId);
    boolean deleted = execute(request, this::getDeletedStatus);
    // The exception stops deleteAllFiles at this file; files deleted before it stay deleted.
    if (! deleted) {
      throw new IOException("Cannot delete file " + fileId);
    }
    logger.debug("Deleted file with the id: {}", fileId);
  }
  
  /**
   * List all the files.
   * 
   * @return The list of all files.
   * 
   * @throws IOException
   */
  public List<String> listFiles() throws IOException {
    return listFiles(null);
  }
  
  /**
   * List all the files.
   * 
   * @param prefixFilter Only files starting with this prefixFilter.
   * 
   * @return The list of all files ids starting with this prefixFilter.
   * 
   * @throws IOException
   */
  public List<String> listFiles(String prefixFilter) throws IOException {
    logger.debug("Listing files.");
    HttpURLConnection request = createSimpleGetRequest(baseUrl+"/v1/files");
    List<String> fileIds = execute(request, entity -> getListFiles(entity, prefixFilter));
    logger.debug("Got file ids: {}", fileIds);
    return fileIds;
  }
  
  /**
   * A null prefix keeps every id. Otherwise only ids whose filename starts with the prefix are
   * kept, in response order.
   */
  protected List<String> getListFiles(String resultString, String prefix) throws IOException {
    Map<String, Object> responseMap = (Map<String, Object>) objectMapper.readValue(resultString, Map.class);

    debugMap(responseMap);
    
    List<Map<String, Object>> fileDescriptions = (List<Map<String, Object>>) responseMap.get("data");
    
    List<String> fileIds = new ArrayList<>(fileDescriptions.size());
    for (Map<String, Object> fd: fileDescriptions) {
      String fileName = (String) fd.get("filename");
      // One entry without a filename fails the whole listing rather than being skipped.
      if (fileName == null) {
        throw new IOException("There is no filename in the file details.");
      }
      
      if (prefix != null) {
        if (fileName.startsWith(prefix)) {
          fileIds.add((String) fd.get("id"));
        }
      } else {
        fileIds.add((String) fd.get("id"));
      }
    }
    
    return fileIds;
  }

  /**
   * Deletes all uploaded files from OpenAPI. Use carefully!
   * 
   * @throws IOException
   */
  public void deleteAllFiles() throws IOException {
    // Every file under the key is listed, not only fine-tune uploads, and deletion stops at the
    // first failure.
    List<String> fileIds = listFiles();
    for (String fileId : fileIds) {
      deleteFile(fileId);
    }
  }
}
