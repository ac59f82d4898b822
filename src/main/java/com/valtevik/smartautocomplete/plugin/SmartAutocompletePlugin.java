package com.valtevik.smartautocomplete.plugin;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * The Smart Autocomplete plug-in, which the host creates from plugin.xml.
 */
public class SmartAutocompletePlugin extends Plugin {

  /**
   * Constructor.
   * 
   * @param descriptor The plug-in's descriptor.
   */
  public SmartAutocompletePlugin(PluginDescriptor descriptor) {
    super(descriptor);
  }
}
