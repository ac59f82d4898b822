package com.valtevik.smartautocomplete.plugin.openai;

import com.valtevik.smartautocomplete.core.openai.Engine;
import com.valtevik.smartautocomplete.core.openai.FineTuneJob;
import com.valtevik.smartautocomplete.core.openai.FineTuneJobEvent;
import com.valtevik.smartautocomplete.core.openai.FolderTrainingSet;
import com.valtevik.smartautocomplete.core.openai.OpenAIBaseModel;
import com.valtevik.smartautocomplete.core.openai.OpenAIEnginesAndFineTunes;
import com.valtevik.smartautocomplete.core.openai.OpenAIFineTuner;
import com.valtevik.smartautocomplete.core.openai.OpenAIKeyProvider;
import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneInput;
import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneJSONLInput;
import com.valtevik.smartautocomplete.core.openai.finetunes.FineTuneTextContentInput;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.OptionTags;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Facade for implementing some methods in OpenAI API.
 * <p>
 * The public operations that contact the OpenAI API are run in a background
 * thread, and only when an API key is configured.
 *
 */
public class OpenAIFacade implements OpenAIKeyProvider {

  /**
   * Default engine to use.
   */
  public static final String DEFAULT_ENGINE = "text-davinci-001";

  /**
   * Empty message presenter, performs no operation.
   *
   */
  private class NullMessagePresenter implements MessagePresenter {
    /**
     * @see com.valtevik.smartautocomplete.plugin.MessagePresenter#updateMessageStatus(java.lang.String)
     */
    @Override
    public void updateMessageStatus(String message) {
      // Nobody interested in this message.
    }

    /**
     * @see com.valtevik.smartautocomplete.plugin.MessagePresenter#updateMessageStatus(java.lang.String,
     *      boolean)
     */
    @Override
    public void updateMessageStatus(String string, boolean modal) {
      // Nobody interested in this message.
    }
  }
  
  /**
   * Runs the tasks one by one, on a single thread.
   */
  private ExecutorService service = Executors.newFixedThreadPool(1);
  /**
   * Where options are stored.
   */
  private WSOptionsStorage optionsStorage;
  /**
   * The fine tuner.
   */
  private OpenAIFineTuner fineTuner;
  /**
   * Can index the project being edited.
   */
  private ProjectIndexer projectIndexer;
  /**
   * Message presenter.
   */
  private MessagePresenter messagePresenter;
  
  
  /**
   * Constructor.
   * 
   * @param optionsStorage Where options are stored.
   * @param projectIndexer Can index the current project.
   */
  public OpenAIFacade(WSOptionsStorage optionsStorage, ProjectIndexer projectIndexer) {
    this.optionsStorage = optionsStorage;
    this.projectIndexer = projectIndexer;
    // A no-op default lets the background tasks report errors without checking for a presenter
    // until setMessagePresenter supplies a real one.
    this.messagePresenter = new NullMessagePresenter();
    // Called last, once the options storage and presenter are set, so an overriding
    // createFineTuner can use them; fields declared in a subclass are not yet initialized at this
    // point.
    this.fineTuner = createFineTuner();
  }

  /**
   * @return The fine-tuner used to create models.
   */
  protected OpenAIFineTuner createFineTuner() {
    return new OpenAIFineTuner(this);
  }
  
  /**
   * Set the message presenter.
   * 
   * By default no messages are displayed.
   * 
   * @param messagePresenter Message presenter.
   */
  public void setMessagePresenter(MessagePresenter messagePresenter) {
    this.messagePresenter = messagePresenter;
  }

  /**
   * @return The API key.
   */
  @Override
  public String getApiKey() {
    // An empty default means a fresh install has no key, which isApiKeyConfigured treats as not
    // configured.
    return optionsStorage.getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_API_KEY, "");
  }

  /**
   * @return The unique ID of this user. 
   */
  public String getUserID() {
    String userID = optionsStorage.getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_USER_ID, null);
    // The ID is created lazily on the first call and stored, so every later call, in this or a
    // later session, returns the same value.
    if (userID == null) {
      // Generate a new ID.
      userID = UUID.randomUUID().toString();
      optionsStorage.setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_USER_ID, userID);
      logger.debug("Generated an Unique identifier for the user {}", userID);
    }
    return userID;
  }
  
  /**
   * Sets the API key.
   * 
   * @param apiKey New API key.
   */
  public void setApiKey(String apiKey) {
    this.optionsStorage.setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_API_KEY, apiKey);
    // Listeners run after the new key is stored, so reading getApiKey from a listener sees the new
    // value. They run on the caller's thread, even when the key did not change.
    notifyApiKeyChanged();
  }
  
  /**
   * A list of listeners for API key changes.
   */
  private List<OpenAIApiKeyListener> apiKeyListeners = new ArrayList<>();
  
  /**
   * Notify that the API key changed.
   */
  private void notifyApiKeyChanged() {
    for(OpenAIApiKeyListener listener : apiKeyListeners) {
      listener.apiKeyChanged();
    }
  }

  /**
   * Adds a listener for API key configuration changes.
   * 
   * @param listener The listener to add.
   */
  public void addApiKeyListener(OpenAIApiKeyListener listener) {
    apiKeyListeners.add(listener);
  }
  
  /**
   * Retrieve the current list of fine tune jobs in a background operation.
   * 
   * @param consumer Where the list of jobs is being retrieved.
   */
  public void getFineTuneJobs(Consumer<List<FineTuneJob>> consumer) {
    // Runs on the single worker thread, so the consumer is called there and not on the Swing event
    // thread. With no API key configured the task is dropped and the consumer is never called.
    execute(() -> {
      try {
        consumer.accept(getFineTuneJobsSync());
      } catch(IOException ex) {
        // On an IO failure the consumer is not called; only the error message reaches the
        // presenter.
        messagePresenter.updateMessageStatus(ex.getMessage());
      }
    });
  }
  
  /**
   * Get the current list of fine-tune jobs.
   * 
   * @return List of jobs.
   * 
   * @throws  IOException In case of an IO failure.
   */
  protected List<FineTuneJob> getFineTuneJobsSync() throws IOException {
    return fineTuner.listFineTuneJobs();
  }

  /**
   * Check if the API key is configured in the options.
   * 
   * @return API key is configured.
   */
  @Override
  public boolean isApiKeyConfigured() {
    String apiKey = getApiKey();
    return apiKey != null && apiKey.trim().length() > 0;
  }

  /**
   * Cancel a fine-tune job.
   * 
   * @param fineTuneJob Fine-tune job.
   */
  public void cancelJob(FineTuneJob fineTuneJob) {
    execute(() -> {
      try {
        // A failed cancel is only reported as a status message; the caller gets no result either
        // way.
        fineTuner.cancelJob(fineTuneJob);
      } catch(IOException ex) {
        messagePresenter.updateMessageStatus(ex.getMessage());
      }
    });
  }
  
  /**
   * Retrieve the list of events for a fine-tune job.
   * 
   * @param fineTuneJob The job to inspect.
   * @param consumer The consumer of those events.
   */
  public void getFineTuneJobEvents(FineTuneJob fineTuneJob, Consumer<List<FineTuneJobEvent>> consumer) {
    execute(() -> {
      try {
        consumer.accept(fineTuner.retrieveFineTuneJobEvents(fineTuneJob));
      } catch(IOException ex) {
        messagePresenter.updateMessageStatus(ex.getMessage());
      }
    });
  }
  
  /**
   * Create a fine-tune job.
   * 
   * @param baseModel Model to use as base.
   * @param folder The folder to use.
   * @param jsonlFile The file to use.
   * @param confirmer Invoked synchronously in order to present a confirmation UI to the user.
   */
  public void createFineTuneJob(OpenAIBaseModel baseModel, File folder, File jsonlFile, OpenAIFineTuneJobConfirmer confirmer) {
    execute(() -> {
      try {
        // The confirmer is called from this worker thread, not from the caller's thread.
        createFineTuneJobSync(baseModel, folder, jsonlFile, confirmer);
      } catch(IOException ex) {
        messagePresenter.updateMessageStatus(ex.getMessage());
      }
    });
  }
  /**
   * Create a customized fine-tune model.
   * 
   * @param baseModel Model to use as base.
   * @param folder The folder to use.
   * @param jsonlFile The file to use.
   * @param confirmer Invoked synchronously in order to present a confirmation UI to the user.
   * 
   * @throws IOException In case of an IO failure.
   */
  private void createFineTuneJobSync(
      OpenAIBaseModel baseModel, 
      File folder,
      File jsonlFile,
      OpenAIFineTuneJobConfirmer confirmer) throws IOException {
    FineTuneInput fineTuneInput = null;

    // Input precedence: a JSONL file wins over a folder, and a folder wins over the current
    // project. A missing file or folder is reported and stops the job; it does not fall back to
    // the next source.
    if (jsonlFile != null) {
      if (jsonlFile.exists()) {
        fineTuneInput = new FineTuneJSONLInput("file", jsonlFile);
      } else {
        messagePresenter.updateMessageStatus("The specified JSONL file does not exist.");
      }
    } else if (folder != null) {
      // No JSONL file but there is a folder.
      if (folder.exists()) {
        Map<String, String> textContent = new FolderTrainingSet().getFolderTextContent(folder, messagePresenter);
        fineTuneInput = createFineTuneTextContentInput(baseModel, confirmer, textContent, "folder");        
      } else {
        messagePresenter.updateMessageStatus("The specified folder does not exist.");
      }
    
    } else {
      // Default to use the files from the current project
      Map<String, String> textContent = projectIndexer.getIndexedTextContent();
      // The project content is indexed on the worker thread, before the user is asked to confirm.
      fineTuneInput = createFineTuneTextContentInput(baseModel, confirmer, textContent, "project");
    }
    
    // Null here means the chosen input was missing or the user declined, so nothing is sent to the
    // server.
    if (fineTuneInput != null) {
      fineTuner.createFineTuneJob(fineTuneInput, baseModel);
    }
  }

  /**
   * Retrieve the confirmation and compute the fine tune input.
   * 
   * @param baseModel The model used as base.
   * @param confirmer Where the confirmation is retrieved from.
   * @param textContent The text content to use to fine-tune.
   * @param fileName A file name.
   * @return The fine tune input to send to the server.
   */
  private FineTuneInput createFineTuneTextContentInput(OpenAIBaseModel baseModel, OpenAIFineTuneJobConfirmer confirmer,
      Map<String, String> textContent, String fileName) {
    FineTuneInput fineTuneInput = null;
    // Empty entries are dropped before confirmation, so both the token estimate and the table
    // shown to the user leave them out.
    textContent = filterEntriesWithEmptyValues(textContent);
    if (confirmTextContent(baseModel, textContent, confirmer)) {
      fineTuneInput = new FineTuneTextContentInput(fileName, textContent);
    }
    return fineTuneInput;
  }

  /**
   * Filter the entries with empty values (failed to load for some reason).
   * 
   * @param textContent Content.
   * 
   * @return Filtered content.
   */
  private Map<String, String> filterEntriesWithEmptyValues(Map<String, String> textContent) {
    // A LinkedHashMap keeps the entries in the order the input map iterates them.
    LinkedHashMap<String, String> map = new LinkedHashMap<>(textContent.size());
    Set<Map.Entry<String,String>> entrySet = textContent.entrySet();
    for (Map.Entry<String, String> entry : entrySet) {
      if (entry.getValue().length() == 0) {
        logger.debug("Filtered {}", entry.getKey());
      } else {
        map.put(entry.getKey(), entry.getValue());
      }
    }
    return map;
  }

  /**
   * Confirm the text content to submit to the cloud.
   * 
   * @param baseModel The model used as base.
   * @param textContent The text content to submit.
   * @param confirmer Where the confirmation is retrieved from, may be <code>null</code>.
   * @return <code>true</code> if the content can be submitted.
   */
  private boolean confirmTextContent(OpenAIBaseModel baseModel, Map<String, String> textContent, OpenAIFineTuneJobConfirmer confirmer) {
    long tokensEstimate = estimateNumberOfTokens(textContent);
    boolean canCreate = true;
    // With no confirmer the content is approved without asking.
    if (confirmer != null) {
      canCreate = confirmer.showConfirmation(tokensEstimate, baseModel, textContent);
    }
    return canCreate;
  }

  /**
   * Rough estimate of the number of tokens based on the number of characters.
   * 
   * @param textContent Text content sent to the server.
   * 
   * @return An estimated number of tokens for the text content.
   */
  private long estimateNumberOfTokens(Map<String, String> textContent) {
    long numberOfChars = 0;
    if (textContent != null) {
      Collection<String> values = textContent.values();
      for (String text : values) {
        numberOfChars += text.length();
      }
    }
    // Uses about four characters per token with integer division. For example, 10 characters give
    // 2 tokens, and fewer than 4 characters give 0.
    return numberOfChars / 4;
  }
  
  /**
   * @return The engine selected in the settings by the user.
   */
  public Engine getSelectedEngine() {
    String engineId = optionsStorage.getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_ID, DEFAULT_ENGINE);
    // The fine-tune flag is stored as text. Any value other than "true" (in any letter case)
    // parses as false.
    String isFineTuneStr = optionsStorage.getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_IS_FINE_TUNE, "false");
    Engine engine = new Engine(engineId, Boolean.parseBoolean(isFineTuneStr));
    logger.debug("Get the selected engine from facade {} ", engine);
    return engine;
  }
  /**
   * Logger for logging.
   */
 private static final Logger logger = LoggerFactory.getLogger(OpenAIFacade.class.getName());
  
  /**
   * List the available engines.
   * 
   * @param modelConsumer Consumer.
   */
  public void getEngines(Consumer<List<Engine>> modelConsumer) {
    execute(() -> {
      try {
        List<Engine> engines = new OpenAIEnginesAndFineTunes(this).listAllEngines();
        modelConsumer.accept(engines);
      } catch (IOException e) {
        messagePresenter.updateMessageStatus(e.getMessage());
      }
    });
  }
  
  /**
   * Execute a task.
   * 
   * @param runnable Runnable to execute.
   */
  protected void execute(Runnable runnable) {
    // The key is checked when the task is submitted, not when it runs. Accepted tasks run one at a
    // time, in submission order.
    if (isApiKeyConfigured()) {
      service.execute(runnable);
    } else {
      logger.debug("Ignoring runnable, the API key is not configured.");
    }
  }

  /**
   * Set the selected model.
   * 
   * @param newModel The new model
   */
  public void setSelectedModel(Engine newModel) {
	  logger.debug("Set the selected engine to facade {} ", newModel);
    // The ID and the fine-tune flag are written together so that getSelectedEngine rebuilds the
    // same engine.
    optionsStorage.setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_ID, newModel.getId());
    optionsStorage.setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_OPENAI_SELECTED_MODEL_IS_FINE_TUNE, String.valueOf(newModel.isFineTune()));
  }
  
}
