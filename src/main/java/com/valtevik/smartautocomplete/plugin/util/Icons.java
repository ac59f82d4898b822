package com.valtevik.smartautocomplete.plugin.util;

import java.net.URL;

import javax.swing.ImageIcon;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Loads icons.
 */
public class Icons {
  /**
   * Image view.
   */
  public static final String DOCKABLE_IMAGE_VIEW = "/DockableFrameSmartAutocomplete16.png";
  
  /**
   * Private constructor.
   */
  private Icons() {
  }
  
  /**
   * Search the given icon file as a resource relative to this class.
   * 
   * @param icon Icon file to load. 
   * 
   * @return The loaded icon or <code>null</code> if not found.
   */
  public static ImageIcon loadIcon(String icon) {
    // A name that starts with '/', like DOCKABLE_IMAGE_VIEW, is looked up from the classpath root,
    // not from this package.
    URL resource = Icons.class.getResource(icon);
    if (resource != null) {
      return loadIcon(resource);
    }
    return null;
  }
  
  /**
   * Load an icon from the given location.
   * 
   * @param iconLocation Icon location.
   * 
   * @return <code>Icon</code>
   */
  public static ImageIcon loadIcon(URL iconLocation) {
    // The cast throws ClassCastException if the image utilities return an Icon that is not an
    // ImageIcon.
    return (ImageIcon) PluginWorkspaceProvider.getPluginWorkspace().getImageUtilities().loadIcon(iconLocation);
  }
}
