package com.valtevik.smartautocomplete.plugin;

import java.net.URL;

/**
 * Provides the project URL.
 */
public interface ProjectURLProvider {
	
	/**
	 * @return The project URL.
	 */
	URL getProjectURL();
}
