/* Stand-in of the Oxygen XML Editor: a short host program that loads the plug-in as Oxygen would. */
package standin.oxygen;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.basic.io.IOUtil;
import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.Workspace;
import ro.sync.exml.workspace.api.images.ImageUtilities;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import ro.sync.exml.workspace.api.standalone.project.ProjectController;

/**
 * The workspace: one window with the editors and the plug-in's view, the options, the plug-in's
 * messages and the project.
 * <p>
 * Start: <code>Host projectFolder [file ...]</code>, from the folder that holds plugin.xml.
 */
public class Host implements StandalonePluginWorkspace, Workspace {

  private final JFrame frame = new JFrame("Oxygen XML Editor (stand-in)");

  private final JTabbedPane editorTabs = new JTabbedPane();

  private final List<HostEditor> editors = new ArrayList<>();

  private final List<WSEditorChangeListener> editorListeners = new ArrayList<>();

  private final List<ViewComponentCustomizer> viewCustomizers = new ArrayList<>();

  private final Map<String, String> options = new HashMap<>();

  private final Map<String, String> messages = new HashMap<>();

  private final HostProject project;

  private Plugin plugin;

  private WorkspaceAccessPluginExtension extension;

  private ViewInfo viewInfo;

  /**
   * Tab changes made while opening or closing an editor are told by those operations.
   */
  private boolean changingTabs;

  public Host(File projectFolder) {
    project = new HostProject(projectFolder);
  }

  public static void main(String[] args) throws Exception {
    Host host = new Host(new File(args.length > 0 ? args[0] : "."));
    SwingUtilities.invokeAndWait(() -> {
      host.start(new File("plugin.xml"));
      host.frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          System.exit(0);
        }
      });
      for (int i = 1; i < args.length; i++) {
        host.openFile(new File(args[i]));
      }
    });
  }

  /**
   * Loads the plug-in that the descriptor names (its plug-in class, then its extension), calls
   * applicationStarted, lays out its view and indexes the project.
   *
   * @param descriptor The plug-in's plugin.xml.
   */
  public void start(File descriptor) {
    try {
      readMessages();
      org.w3c.dom.Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor);
      Element pluginElement = plugin.getDocumentElement();
      String extensionClass = null;
      NodeList extensions = plugin.getElementsByTagName("extension");
      for (int i = 0; i < extensions.getLength(); i++) {
        Element extensionElement = (Element) extensions.item(i);
        if ("WorkspaceAccess".equals(extensionElement.getAttribute("type"))) {
          extensionClass = extensionElement.getAttribute("class");
        }
      }
      String viewId = ((Element) plugin.getElementsByTagName("view").item(0)).getAttribute("id");

      PluginWorkspaceProvider.setPluginWorkspace(this);
      this.plugin = (Plugin) Class.forName(pluginElement.getAttribute("class"))
          .getConstructor(PluginDescriptor.class).newInstance(new PluginDescriptor(
              descriptor.getAbsoluteFile().getParentFile(), pluginElement.getAttribute("id"),
              pluginElement.getAttribute("name"), pluginElement.getAttribute("vendor"),
              pluginElement.getAttribute("version")));
      extension = (WorkspaceAccessPluginExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
      extension.applicationStarted(this);

      viewInfo = new ViewInfo(viewId);
      for (ViewComponentCustomizer customizer : viewCustomizers) {
        customizer.customizeView(viewInfo);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Cannot load the plug-in: " + e, e);
    }

    JPanel view = new JPanel(new BorderLayout());
    view.add(new JLabel(viewInfo.getTitle(), viewInfo.getIcon(), JLabel.LEADING), BorderLayout.NORTH);
    if (viewInfo.getComponent() != null) {
      view.add(viewInfo.getComponent(), BorderLayout.CENTER);
    }
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, view);
    split.setResizeWeight(0.6);
    frame.getContentPane().add(split);
    frame.setJMenuBar(createMenuBar());
    editorTabs.addChangeListener(e -> {
      if (!changingTabs) {
        fireSelected();
      }
    });
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        if (extension.applicationClosing()) {
          frame.dispose();
        }
      }
    });
    frame.setSize(1200, 750);
    frame.setVisible(true);
    split.setDividerLocation(0.6);
    project.updateIndex(false);
  }

  private JMenuBar createMenuBar() {
    JMenu file = new JMenu("File");
    JMenuItem openItem = new JMenuItem("Open...");
    openItem.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(project.getFolder());
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        openFile(chooser.getSelectedFile());
      }
    });
    JMenuItem openProjectItem = new JMenuItem("Open project...");
    openProjectItem.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(project.getFolder());
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
        project.setFolder(chooser.getSelectedFile());
      }
    });
    JMenuItem closeItem = new JMenuItem("Close");
    closeItem.addActionListener(e -> closeCurrentEditor());
    file.add(openItem);
    file.add(openProjectItem);
    file.add(closeItem);
    JMenuBar bar = new JMenuBar();
    bar.add(file);
    return bar;
  }

  private void readMessages() throws Exception {
    try (InputStream is = Host.class.getResourceAsStream("/i18n/translation.xml")) {
      NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("key");
      for (int i = 0; i < keys.getLength(); i++) {
        Element key = (Element) keys.item(i);
        messages.put(key.getAttribute("value"), key.getElementsByTagName("val").item(0).getTextContent());
      }
    }
  }

  private void openFile(File file) {
    try {
      open(file.getAbsoluteFile().toURI().toURL());
    } catch (IOException e) {
      JOptionPane.showMessageDialog(frame, e.getMessage());
    }
  }

  /**
   * Opens the URL in an editor tab, or chooses its tab when it is open already.
   */
  @Override
  public boolean open(URL url) {
    for (HostEditor editor : editors) {
      if (editor.getURL().toString().equals(url.toString())) {
        editorTabs.setSelectedComponent(editor.getComponent());
        return true;
      }
    }
    for (WSEditorChangeListener listener : editorListeners) {
      if (!listener.editorAboutToBeOpenedVeto(url)) {
        return false;
      }
    }
    String text;
    try {
      text = IOUtil.readURL(url, StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      JOptionPane.showMessageDialog(frame, "Cannot open " + url + ": " + e.getMessage());
      return false;
    }
    HostEditor editor = new HostEditor(this, url, text);
    editors.add(editor);
    changingTabs = true;
    editorTabs.addTab(new File(url.getPath()).getName(), editor.getComponent());
    editorTabs.setSelectedComponent(editor.getComponent());
    changingTabs = false;
    fire(l -> l.editorOpened(url));
    fireSelected();
    return true;
  }

  /**
   * Closes the chosen editor.
   */
  public void closeCurrentEditor() {
    HostEditor editor = getCurrentEditorAccess(MAIN_EDITING_AREA);
    if (editor != null) {
      for (WSEditorChangeListener listener : editorListeners) {
        if (!listener.editorAboutToBeClosed(editor.getURL())) {
          return;
        }
      }
      editors.remove(editor);
      changingTabs = true;
      editorTabs.remove(editor.getComponent());
      changingTabs = false;
      fire(l -> l.editorClosed(editor.getURL()));
      fireSelected();
    }
  }

  private void fireSelected() {
    HostEditor editor = getCurrentEditorAccess(MAIN_EDITING_AREA);
    if (editor != null) {
      fire(l -> l.editorSelected(editor.getURL()));
      fire(l -> l.editorActivated(editor.getURL()));
    }
  }

  void fire(Consumer<WSEditorChangeListener> event) {
    for (WSEditorChangeListener listener : new ArrayList<>(editorListeners)) {
      event.accept(listener);
    }
  }

  public Plugin getPlugin() {
    return plugin;
  }

  public ViewInfo getViewInfo() {
    return viewInfo;
  }

  public void openProject(File folder) {
    project.setFolder(folder);
  }

  @Override
  public HostEditor getCurrentEditorAccess(int editingArea) {
    // The editingArea argument is ignored, so the chosen tab is returned for any area asked for,
    // whereas Oxygen answers for the editing area it is given.
    for (HostEditor editor : editors) {
      if (editor.getComponent() == editorTabs.getSelectedComponent()) {
        return editor;
      }
    }
    return null;
  }

  @Override
  public ImageUtilities getImageUtilities() {
    return ImageIcon::new;
  }

  @Override
  public WSOptionsStorage getOptionsStorage() {
    // The options live only in this map while the program runs and are lost when it exits, whereas
    // Oxygen keeps them saved between sessions.
    return new WSOptionsStorage() {
      @Override
      public String getOption(String key, String defaultValue) {
        return options.containsKey(key) ? options.get(key) : defaultValue;
      }

      @Override
      public void setOption(String key, String value) {
        options.put(key, value);
      }
    };
  }

  @Override
  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    // The editingArea argument is ignored here too, so the listener hears of every editor, whereas
    // Oxygen registers it only for the area given.
    editorListeners.add(listener);
  }

  @Override
  public JFrame getParentFrame() {
    return frame;
  }

  @Override
  public PluginResourceBundle getResourceBundle() {
    return key -> messages.getOrDefault(key, key);
  }

  @Override
  public ProjectController getProjectManager() {
    return project;
  }

  @Override
  public void addViewComponentCustomizer(ViewComponentCustomizer customizer) {
    viewCustomizers.add(customizer);
  }
}
