package com.valtevik.smartautocomplete.plugin;

import java.net.URL;

/**
 * Abstraction for opening a URL for editing.
 */
public interface FileOpener {
	/**
	 * Opens a file URL for editing in a tab.
	 * 
	 * @param url The URL of the file to open.
	 */
	void open(URL url);
}
