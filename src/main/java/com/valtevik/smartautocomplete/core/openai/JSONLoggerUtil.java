package com.valtevik.smartautocomplete.core.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to log JSON based messages.
 */
public class JSONLoggerUtil {
  
  /**
   * Prevent instantiation.
   */
  private JSONLoggerUtil() {}

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(JSONLoggerUtil.class.getName());
  
  /**
   * Used to write JSON response objects for logging.
   */
  private static ObjectMapper objectMapper = new ObjectMapper();
  
  /**
   * Debugs a map.
   * 
   * @param message Optional message to print before the map.
   * @param params Map to display.
   */
  public static void debugMap(String message, Map<String, Object> params) {
    // A null message is not logged.
    if (message != null) {
      logger.debug(message);
    }
    
    String asString = null;
    try {
      // The map is serialized on every call, whatever the log level.
      asString = dump(params);
      logger.debug(asString);
    } catch (JsonProcessingException e) {
      // A map that cannot be serialized is reported as a warning, and this method does not throw.
      logger.warn(e.getMessage(), e);
    }
  }

  /**
   * Serialize a map as a pretty printed JSON.
   * 
   * @param params Map to serialize.
   * @return Pretty printed JSON representation of the given parameters.
   * 
   * @throws JsonProcessingException Serialization error.
   */
  public static String dump(Map<String, Object> params) throws JsonProcessingException {
    // The mapper is shared across calls; writers derived from it may be used from several threads.
    return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(params);
  }
}
