/*
 * Wires the autocomplete feature into the workspace. At startup it registers an editor change
 * listener and a view customizer, and the customizer builds the shared openAIFacade and
 * proposalsPanel when the view with the matching id opens. When an Author or Text page is hooked,
 * the listener reads those fields and builds a page-specific dispatcher and completion controller
 * around the one panel. Unhooking uninstalls that controller and puts an empty dispatcher back on
 * the panel. Hooks that run before the view exists return early, so a page is only served once the
 * view has been created.
 */
package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.plugin.lucene.ProjectIndexerMonitorImpl;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;
import com.valtevik.smartautocomplete.plugin.util.Icons;

import javax.swing.JFrame;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.Workspace;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Plugin entry point: all setup happens in applicationStarted, and applicationClosing never stops
 * the application from closing.
 */
public class SmartAutocompletePluginExtension implements WorkspaceAccessPluginExtension {
    /**
     * Logger for logging.
     */
    static final Logger logger = LoggerFactory.getLogger(SmartAutocompletePluginExtension.class);

    /**
     * UI for showing proposals
     */
    private ProposalsPanel proposalsPanel; 
	
	/**
	 * Integration with openai.com
	 */
	private OpenAIFacade openAIFacade;


    /**
     * Editor change listener.
     */
    class EditorChangeListener extends SmartAutocompleteEditorChangeListener {
    	
    	/**
    	 * Read once from the project manager when the listener is built, then handed to every
    	 * dispatcher this listener creates.
    	 */
    	private final ProjectIndexer projectIndexer;
    	/**
    	 * Controller of the last hooked page; doUnhook uninstalls its listeners and sets it back
    	 * to null, so a second unhook skips this step.
    	 */
    	private CompletionController completionController;

		private EditorChangeListener(StandalonePluginWorkspace pluginWorkspaceAccess) {
			super(pluginWorkspaceAccess);
			ProjectController projectManager = pluginWorkspaceAccess.getProjectManager();
			projectIndexer = projectManager.getProjectIndexer();
		}

		@Override
		protected void doHook(WSAuthorEditorPage authorEditorPage) {
			// Until the view is created there is no panel to serve, so nothing is hooked.
			if (proposalsPanel == null) {
				return;
			}
			WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
			AuthorDocumentController controller = authorEditorPage.getAuthorAccess().getDocumentController();
			// Author pages get a dispatcher built on the document controller and the page itself;
			// openAIFacade is passed as the view customizer last set it.
			ImplementationDispatcher implementationDispatcher = new ImplementationDispatcherForAuthorPage(
					controller, projectIndexer,
					authorEditorPage, optionsStorage, openAIFacade);
			
			// One panel serves every editor, so each hook points it at the dispatcher for the
			// newly hooked page.
			proposalsPanel.setImplementationDispatcher(implementationDispatcher);
			
			completionController = new CompletionControllerForAuthorPage(implementationDispatcher, proposalsPanel, authorEditorPage, optionsStorage);
		}

		@Override
		protected void doHook(WSTextEditorPage textEditorPage) {
			// Until the view is created there is no panel to serve, so nothing is hooked.
			if (proposalsPanel == null) {
				return;
			}
			WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
			Document document = textEditorPage.getDocument();

			// Text pages dispatch from the Swing Document and the page's text component; the cast
			// throws ClassCastException if the component is not a JTextComponent.
			ImplementationDispatcher implementationDispatcher = new ImplementationDispatcherForTextPage(
					document, projectIndexer,
					optionsStorage, openAIFacade, (JTextComponent)textEditorPage.getTextComponent());
			
			proposalsPanel.setImplementationDispatcher(implementationDispatcher);
			
			completionController = new CompletionControllerForTextPage(
					implementationDispatcher,
					proposalsPanel, textEditorPage, optionsStorage);
		}

		@Override
		protected void doUnhook() {
			// The controller is uninstalled before the panel check, so the old page stops driving
			// completion even when no panel was ever created.
			if(completionController != null){
				completionController.uninstallListeners();
				completionController = null;
			}
			
			if (proposalsPanel == null) {
				return;
			}
			// The empty dispatcher replaces the page-specific one so the panel stops working on
			// the unhooked page, and any proposals still shown are cleared.
			proposalsPanel.setImplementationDispatcher(new ImplementationDispatcherEmpty(
					pluginWorkspaceAccess.getOptionsStorage()));
			proposalsPanel.clearProposals();
		} 
    }

	/**
	 * Dockable view id
	 */
	private static final String SMART_AUTOCOMPLETE_PLUGIN_VIEW_ID = "SmartAutocompletePluginViewID";


	/**
     * Installs the editor listener and customizes the plugin view.
     */
	@Override
	public void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess) {
		PluginResourceBundle resourceBundle = pluginWorkspaceAccess.getResourceBundle();
		
		// Final so the view customizer lambda below can capture it.
		final ProjectIndexer projectIndexer = pluginWorkspaceAccess.getProjectManager().getProjectIndexer();
		// Registered before any view exists, which is why both doHook methods return early while
		// proposalsPanel is still null.
		pluginWorkspaceAccess.addEditorChangeListener(new EditorChangeListener(pluginWorkspaceAccess), 0);

		// Listen for opening views
		pluginWorkspaceAccess.addViewComponentCustomizer(
				viewInfo -> {
					// The customizer is called for every view that opens; only the plugin's own
					// view id builds the panel, and each such call replaces both shared fields
					// with new objects.
					if (SMART_AUTOCOMPLETE_PLUGIN_VIEW_ID.equals(viewInfo.getViewID())) {
						WSOptionsStorage optionsStorage = pluginWorkspaceAccess.getOptionsStorage();
						
						openAIFacade = new OpenAIFacade(optionsStorage, projectIndexer);
						
						ProjectController projectManager = pluginWorkspaceAccess.getProjectManager();
						// Opening files is done by Workspace.open through a method reference; the
						// cast assumes the standalone workspace is also a Workspace.
						FileOpener fileOpener = ((Workspace) pluginWorkspaceAccess)::open;
						JFrame frame = (JFrame) pluginWorkspaceAccess.getParentFrame();
						// The current project URL is passed as a method reference, so the panel
						// reads it at the time it needs it instead of once here.
						proposalsPanel = new ProposalsPanel(frame, resourceBundle, optionsStorage, openAIFacade, projectIndexer, projectManager::getCurrentProjectURL, fileOpener);
						// Until an editor page is hooked, the panel runs with a dispatcher that
						// has no page behind it.
						proposalsPanel.setImplementationDispatcher(new ImplementationDispatcherEmpty(
								pluginWorkspaceAccess.getOptionsStorage()));
						
						projectManager.addProjectChangeListener(proposalsPanel);
						// Indexing progress reaches the panel through this monitor, which also
						// turns the panel's indexing action off and on.
						projectIndexer.addProgressMonitor(new ProjectIndexerMonitorImpl(proposalsPanel, resourceBundle));
						

						// Set only after the panel exists, because the facade has to be built
						// first to be passed to the panel's constructor.
						openAIFacade.setMessagePresenter(proposalsPanel);
						
						viewInfo.setIcon(Icons.loadIcon(Icons.DOCKABLE_IMAGE_VIEW));
						viewInfo.setTitle("Smart Autocomplete");
						viewInfo.setComponent(proposalsPanel);
					}
				});

	}
	

	public boolean applicationClosing() {
		return true;
	}
}
