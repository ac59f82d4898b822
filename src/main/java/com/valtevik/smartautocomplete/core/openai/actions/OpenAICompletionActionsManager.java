package com.valtevik.smartautocomplete.core.openai.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.plugin.CompletionInserter;
import com.valtevik.smartautocomplete.plugin.MessagePresenter;
import com.valtevik.smartautocomplete.plugin.ProjectURLProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.basic.util.Equaler;

/**
 * Loads completion actions from the actions JSON and keeps them wired to the current inserter and
 * details provider.
 */
public class OpenAICompletionActionsManager {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAICompletionActionsManager.class.getName());
  /**
   * File name for the JSON file.
   */
  static final String OPENAI_COMPLETION_ACTIONS_JSON = "openai-completion-actions.json";
  /**
   * Absolute resource path to the JSON file.
   */
  static final String OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH = "/open-ai/" + OPENAI_COMPLETION_ACTIONS_JSON;
  /**
   * This path will be replaced in the resource URL to load the file from the source in development.   
   */
  private static final String TARGET_CLASSES = "/target/classes/";
  /**
   * This path will be used to read the file from the source in development.
   */
  private static final String SRC_MAIN_RESOURCES = "/src/main/resources/";
  /**
   * The loaded actions.
   */
  private List<OpenAICompletionAction> completionActions = new ArrayList<>();
  /**
   * To watch for the changed actions.
   */
  private OpenAICompletionActionsManagerListener listener;
  /**
   * Shows messages to the end user.
   */
  private MessagePresenter messagePresenter;
  /**
   * Will insert completions.
   */
  private CompletionInserter completionInserter;
  /**
   * Will compute completion details.
   */
  CompletionDetailsProvider completionDetailsProvider;
  /**
   * Provides the URL of the current project.
   */
  private ProjectURLProvider projectURLProvider;
  /**
   * The last seen URL of the project.
   */
  private URL lastSeenProjectURL;

  /**
   * Constructor.
   * 
   * @param projectURLProvider Provides the current project / current expanded directory.
   * @param messagePresenter   Presents messages to the end user.
   * @param listener           Listens to actions changes.
   */
  public OpenAICompletionActionsManager(
      ProjectURLProvider projectURLProvider,
      MessagePresenter messagePresenter,
      OpenAICompletionActionsManagerListener listener) {
    this.projectURLProvider = projectURLProvider;
    this.messagePresenter = messagePresenter;
    this.listener = listener;

    // The first load does not notify the listener. Provider and inserter are still null here, so
    // the actions do nothing until the setters below run.
    refreshInternal(false);
  }

  /**
   * Refreshes the actions.
   */
  public void refresh() {
    refreshInternal(true);
  }

  private void refreshInternal(boolean notify) {
    logger.debug("Refresh internal.");
    ObjectMapper mapper = new ObjectMapper();
    // The same list object is cleared and refilled, so lists already returned by
    // getCompletionActions or passed to the listener change in place.
    completionActions.clear();

    try {
      List<OpenAICompletionActionDetails> details = readActionsDetails(mapper);

      for (OpenAICompletionActionDetails openAICompletionActionDetails : details) {
        OpenAICompletionAction completionAction = new OpenAICompletionAction(
            openAICompletionActionDetails,
            messagePresenter);
        completionAction.setCompletionDetailsProvider(completionDetailsProvider);
        completionAction.setCompletionInserter(completionInserter);

        completionActions.add(completionAction);
      }
      if (notify) {
        notifyActionsChanged(completionActions);
      }
    } catch (IOException e) {
      // On a read or parse error the list stays empty and the listener is not notified.
      messagePresenter.updateMessageStatus(e.getMessage());
    }
  }

  private List<OpenAICompletionActionDetails> readActionsDetails(ObjectMapper mapper) throws IOException {
    List<OpenAICompletionActionDetails> list = new ArrayList<>();
    URL resource = getJSONResource();

    logger.debug("Loading actions from {}", resource);

    if (resource != null) {
      try (InputStream stream = resource.openStream()) {

        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<String, Object>[] actionMaps = mapper.readValue(
            stream,
            Map[].class);

        for (Map<String, Object> actionMap : actionMaps) {
          OpenAICompletionActionDetails detail = new OpenAICompletionActionDetails();
          // A field whose JSON value is not a string throws ClassCastException here, and that
          // propagates out of refreshInternal uncaught.
          detail.setId((String) actionMap.get("id"));
          detail.setType((String) actionMap.get("type"));
          detail.setTitle((String) actionMap.get("title"));
          detail.setDescription((String) actionMap.get("description"));
          detail.setColor((String) actionMap.get("color"));
          detail.setContext((String) actionMap.get("context"));
          detail.setPromptEnd((String) actionMap.get("prompt-end"));

          @SuppressWarnings("unchecked")
          List<Map<String, String>> examples = (List<Map<String, String>>) actionMap.get("examples");
          List<String> prompts = new ArrayList<>();
          List<String> completions = new ArrayList<>();

          // Prompts and completions are added together so their indexes match. A missing key adds
          // null at that index.
          if (examples != null) {
            for (Map<String, String> example : examples) {
              prompts.add(example.get("prompt"));
              completions.add(example.get("completion"));
            }
          }

          detail.setPrompts(prompts);
          detail.setCompletions(completions);

          @SuppressWarnings("unchecked")
          Map<String, Object> parameters = (Map<String, Object>) actionMap.get("parameters");
          detail.setParameters(parameters);

          list.add(detail);
        }
      }
    } else {
      logger.warn("Actions descriptor not found.");
    }

    return list;
  }

  /**
   * Notifies the listener about changes in the actions.
   * 
   * @param newActions The changed actions.
   */
  private void notifyActionsChanged(List<OpenAICompletionAction> newActions) {
    // The listener must be non-null once a refresh with notification runs.
    listener.actionsChanged(newActions);
  }

  /**
   * @return The URL of the JSON resource with actions.
   * 
   * @throws MalformedURLException If the URL of the resource cannot be built.
   */
  URL getJSONResource() throws MalformedURLException {
    // A project file takes precedence over the bundled default.
    URL url = getJSONResourceFromProject();
    if (url == null) {
      url = getJSONResourceFromJarOrSources();
    }
    return url;
  }

  /**
   * Get the default actions JSON file from the JAR, or from the sources during
   * development.
   * 
   * @return The URL of the default actions JSON file.
   * 
   * @throws MalformedURLException If the URL into the sources cannot be built.
   */
  private URL getJSONResourceFromJarOrSources() throws MalformedURLException {
    // The bundled file must be on the classpath; a null URL fails at toString on the next line.
    URL url = getClass().getResource(
        OPENAI_COMPLETION_ACTIONS_JSON_ABSOLUTE_RESOURCE_PATH);

    String urlString = url.toString();
    // Example: ".../target/classes/open-ai/openai-completion-actions.json" becomes
    // ".../src/main/resources/open-ai/openai-completion-actions.json", so edits to the source file
    // apply without a rebuild.
    if (urlString.contains(TARGET_CLASSES)) {
      // During development, the file from the source can be used.
      url = new URL(
          urlString.replace(
              TARGET_CLASSES,
              SRC_MAIN_RESOURCES));
    }

    return url;
  }

  /**
   * Get the actions JSON file from the current project.
   * 
   * @return The URL of the JSON file in the project, or <code>null</code> if
   *         not available.
   */
  private URL getJSONResourceFromProject() {
    URL url = null;

    if (projectURLProvider != null) {
      // Loading the actions file from the project is not supported.
    }

    return url;
  }

  /**
   * @return The loaded actions.
   */
  public List<OpenAICompletionAction> getCompletionActions() {
    return completionActions;
  }

  /**
   * Set the given completion inserter on known actions.
   * 
   * @param completionInserter The new completion inserter.
   */
  public void setCompletionInserter(CompletionInserter completionInserter) {
    this.completionInserter = completionInserter;
    // After a project change the refresh has already built new actions with this inserter, so
    // setting it again is skipped.
    boolean refreshed = refreshInternalIfTheProjectChanged();

    // Set the same completion inserter to all known actions
    if (!refreshed) {
      for (OpenAICompletionAction action : completionActions) {
        action.setCompletionInserter(completionInserter);
      }
    }
  }

  /**
   * Set the given completion details provider on all known actions.
   * 
   * @param completionDetailsProvider The provider to set.
   */
  public void setCompletionDetailsProvider(CompletionDetailsProvider completionDetailsProvider) {
    this.completionDetailsProvider = completionDetailsProvider;
    // As with the inserter, a refresh already passed this provider to the new actions.
    boolean refreshed = refreshInternalIfTheProjectChanged();

    // Set the same provider to all known actions
    if (!refreshed) {
      for (OpenAICompletionAction action : completionActions) {
        action.setCompletionDetailsProvider(completionDetailsProvider);
      }
    }
  }

  /**
   * Refresh the actions if the current project changed.
   * 
   * @return <code>true</code> if the actions were refreshed.
   */
  private boolean refreshInternalIfTheProjectChanged() {
    // With no projectURLProvider the project URL is treated as null.
    boolean refreshed = false;
    URL currentProjectURL = projectURLProvider != null
        ? projectURLProvider.getProjectURL()
        : null;

    if (!Equaler.verifyEquals(lastSeenProjectURL, currentProjectURL)) {
      lastSeenProjectURL = currentProjectURL;
      refreshInternal(true);
      refreshed = true;
    }

    return refreshed;
  }

  /**
   * When <code>true</code>, the default actions file is copied into the project
   * even when it is read from the sources.
   */
  private boolean copyFileToProjectInAnyCase = true;

  /**
   * Copy the default actions JSON file to the project location.
   * 
   * @return The URL for the copied file.
   * 
   * @throws IOException       Could not copy the content.
   * @throws URISyntaxException If the project URL cannot be converted to a file.
   */
  public URL copyDefaultActionsJSONFilesToProject() throws IOException, URISyntaxException {
    URL resultFile = null;

    if (projectURLProvider != null) {
      URL fromJar = getJSONResourceFromJarOrSources();

      String oaiCompletionsJson = IOUtil.readURL(fromJar, StandardCharsets.UTF_8.name());
      // The project URL must be non-null here; a null URL fails at getProtocol.
      URL projectDirectory = projectURLProvider.getProjectURL();

      if ("file".equals(projectDirectory.getProtocol())) {
        // Resolved relative to the project URL. "file:/p/proj/" gives
        // "file:/p/proj/openai-completion-actions.json", while without the trailing slash the last
        // segment is replaced, giving "file:/p/openai-completion-actions.json".
        resultFile = new URL(projectDirectory, OPENAI_COMPLETION_ACTIONS_JSON);

        saveToProject(resultFile, oaiCompletionsJson);
      } else {
        // For other protocols nothing is saved and the bundled URL is returned.
        resultFile = fromJar;
      }
    }
    return resultFile;
  }

  /**
   * Save the given configuration into the project directory.
   * 
   * @param jsonInProject A URL in the current project dir. to this JSON file.
   * @param json          The JSON content.
   * 
   * @throws URISyntaxException If the URL cannot be converted to a file.
   * @throws IOException        If the content cannot be saved.
   */
  private void saveToProject(URL jsonInProject, String json)
      throws URISyntaxException, IOException {
    // An existing project file is never overwritten; only a message is shown.
    if (!new File(jsonInProject.toURI()).exists()) {
      IOUtil.saveInURLWithUTF8(jsonInProject, json);
      logger.debug("Copied internal configuration file to project directory.");
      messagePresenter.updateMessageStatus(
          "A new Open AI actions configuration file was created into your project folder:\n"
              + jsonInProject,
          true);
    } else {
      messagePresenter.updateMessageStatus(
          "Opening the AI actions configuration file from the project:\n"
              + jsonInProject,
          true);
    }
  }

  /**
   * @param jsonResourceFromJarOrSources The URL of a JSON resource.
   * 
   * @return <code>true</code> if the URL points into the src/resources directory.
   */
  private boolean isFromSources(URL jsonResourceFromJarOrSources) {
    // Matches on the path text only, so any URL whose path contains "/src/main/resources/" counts.
    return jsonResourceFromJarOrSources.getPath().contains(SRC_MAIN_RESOURCES);
  }
  
  /**
   * Copy the default AI completion actions JSON file into the project if it is
   * not already there.
   * 
   * @return The location of the prepared JSON file.
   */
  public URL prepareActionsFileIntoTheProject() {
    URL jsonURL = null;
    try {
      URL jsonResourceFromJarOrSources = getJSONResourceFromJarOrSources();
      // copyFileToProjectInAnyCase is true, so the copy branch is always taken. With false, a file
      // read from the sources would be returned directly.
      boolean copyCompletionsAndOpenProjectFileInEditor = copyFileToProjectInAnyCase
          || !isFromSources(jsonResourceFromJarOrSources);
      if (copyCompletionsAndOpenProjectFileInEditor) {
        // Copy OAI project completions into the project.
        jsonURL = copyDefaultActionsJSONFilesToProject();
      } else {
        jsonURL = jsonResourceFromJarOrSources;
      }
    } catch (IOException | URISyntaxException e) {
      // On failure the error is shown to the user and null is returned.
      logger.warn(e.getMessage(), e);
      messagePresenter.updateMessageStatus(e.getMessage());
    }
    return jsonURL;
  }
}
