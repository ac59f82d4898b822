package com.valtevik.smartautocomplete.plugin;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Listens and tracks editor events to hook and unhook some components from the opened text pages.
 */
public abstract class SmartAutocompleteEditorChangeListener  extends WSEditorChangeListener{
  
  /**
   * Logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(SmartAutocompleteEditorChangeListener.class);

  /**
   * Access to the plugin workspace.
   */
  protected StandalonePluginWorkspace pluginWorkspaceAccess;
  
  /**
   * The page where auto-completion is hooked.
   */
  private WSTextBasedEditorPage hookedPage;

  /**
   * Constructor.
   * 
   * @param pluginWorkspaceAccess Access to Oxygen.
   */
  protected SmartAutocompleteEditorChangeListener(StandalonePluginWorkspace pluginWorkspaceAccess) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
  }
  
  /**
   * Hook or unhook.
   */
  private void hookUnhook() {
    WSEditor editorAccess = pluginWorkspaceAccess.getCurrentEditorAccess(PluginWorkspace.MAIN_EDITING_AREA);
    if (editorAccess != null) {
      WSEditorPage currentPage = editorAccess.getCurrentPage();
      if (currentPage instanceof WSTextBasedEditorPage) {
        // Any text-based page, text or author, is a candidate for hooking. Other pages, or no
        // editor at all, lead to an unhook.
        hook((WSTextBasedEditorPage) currentPage);
      } else {
        unhook();
      }
    } else {
      unhook();
    }
  }
  
  /**
   * Hook to the given page.
   * 
   * @param currentPage Page to hook to.
   */
  private void hook(WSTextBasedEditorPage currentPage) {
    // Pages are compared by identity, so repeated events for the same page neither unhook nor hook
    // again. Switching pages always unhooks the old one first, so at most one page is hooked.
    if (hookedPage != currentPage) {
      unhook();
      // We have to recheck the content type.
      if (isContentTypeOfInterest(currentPage)) {
        hookedPage = currentPage;

        if (currentPage instanceof WSTextEditorPage) {
          logger.debug("Hooking.... to {}",currentPage);
          doHook((WSTextEditorPage) currentPage);
        } else if (currentPage instanceof WSAuthorEditorPage) {
          logger.debug("Hooking.... to {}",currentPage);
          doHook((WSAuthorEditorPage) currentPage);
        }        
      }
    } else if (currentPage != null) {
      logger.debug("Already hooked to {}", currentPage);
    }
  }

  /**
   * Gets a value indicating if the page's content type is of interest for evaluation.
   * 
   * @param currentPage Tested page.
   * 
   * @return Content type of interest
   */
  boolean isContentTypeOfInterest(WSTextBasedEditorPage currentPage) {
    String contentType = getContentType(currentPage);
    // Only XML, Markdown and plain text editors get autocomplete.
    return "text/xml".equals(contentType)
        || "text/markdown".equals(contentType)
        || "text/plain".equals(contentType);
  }

  /**
   * 
   * @param currentPage The page.
   * @return the content type of the page.
   */
  protected String getContentType(WSTextBasedEditorPage currentPage) {
    return currentPage.getParentEditor().getContentType();
  }

  /**
   * Unhook from a page.
   */
  private void unhook() {
    if (hookedPage != null) {
      logger.debug("Unhooking from {}",hookedPage);
      // doUnhook runs before hookedPage is cleared, and only while a page is hooked. It therefore
      // runs at most once for each hook.
      doUnhook();
      hookedPage = null;
    }
  }
  
  /**
   * Perform some operation that uses the hooked page when it is possible.
   * 
   * @param authorPage The hooked page.
   */
  protected abstract void doHook(WSAuthorEditorPage authorPage);

  /**
   * Perform some operation that uses the hooked page when it is possible.
   * 
   * @param textPage The hooked page.
   */
  protected abstract void doHook(WSTextEditorPage textPage);

  /**
   * Gets called when unhooking from some previously hooked page.
   */
  protected abstract void doUnhook();

  @Override
  public boolean editorAboutToBeOpenedVeto(URL editorLocation) {
    // Returning true never vetoes opening an editor.
    return true;
  }

  @Override
  public void editorOpened(URL editorLocation) {
    // Every editor event funnels into hookUnhook, which re-reads the current editor of the main
    // editing area.
    hookUnhook();
  }

  @Override
  public boolean editorAboutToBeClosed(URL editorLocation) {
    // Returning true never blocks closing an editor.
    return true;
  }

  @Override
  public void editorClosed(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorRelocated(URL previousEditorLocation, URL newEditorLocation) {
    hookUnhook();
  }

  @Override
  public void editorPageChanged(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorSelected(URL editorLocation) {
    hookUnhook();
  }

  @Override
  public void editorActivated(URL editorLocation) {
    hookUnhook();
  }

  
  /**
   * @param pluginWorkspaceAccess the pluginWorkspaceAccess to set
   */
  void setPluginWorkspaceAccess(StandalonePluginWorkspace pluginWorkspaceAccess) {
    this.pluginWorkspaceAccess = pluginWorkspaceAccess;
  }

}
