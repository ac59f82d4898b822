package com.valtevik.smartautocomplete.plugin;

import com.valtevik.smartautocomplete.core.CompletionDetailsProvider;
import com.valtevik.smartautocomplete.core.Suggestion;
import com.valtevik.smartautocomplete.plugin.lucene.BuiltinProposalsPanel;
import com.valtevik.smartautocomplete.plugin.none.NoneProposalsPanel;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIFacade;
import com.valtevik.smartautocomplete.plugin.openai.OpenAIProposalsPanel;
import com.valtevik.smartautocomplete.plugin.util.UIUtil;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.Equaler;
import ro.sync.document.TextUtil;
import ro.sync.exml.workspace.api.PluginResourceBundle;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.standalone.project.ProjectChangeListener;
import ro.sync.exml.workspace.api.standalone.project.ProjectIndexer;

/**
 * Displays the autocomplete proposals. In the status bar there is also a search status and some buttons.
 */
@SuppressWarnings("java:S110")
public class ProposalsPanel extends JPanel implements MessagePresenterWithIndexing, CompletionPresenter, ProjectChangeListener {

  /**
   * Errors here are logged when a call arrives while no engine is selected, because there is
   * nothing to delegate to.
   */
  private static final Logger logger = LoggerFactory.getLogger(ProposalsPanel.class.getName());
  
  private static final String ENGINE_BUILTIN_CARD = "ENGINE_BUILTIN_CARD";
  private static final String ENGINE_OPENAI_CARD = "ENGINE_OPENAI_CARD";
  private static final String ENGINE_NONE_CARD = "ENGINE_NONE_CARD";
  /**
   * When selected, the best proposal is inserted automatically.
   */
  JCheckBox autoInsertCheckBox;
  /**
   * Inserts completions at the caret.
   */
  private transient CompletionInserter completionInserter;
  /**
   * Project indexer.
   */
  private ProjectIndexer projectIndexer;
  /**
   * The component where messages regarding indexing and search are displayed.
   */
  private JTextComponent messageStatus;
  private ImplementationDispatcher implementationDispatcher;
  JRadioButton builtInRadioButton;
  JRadioButton openAIRadioButton;
  JRadioButton noneRadioButton;
  /**
   * Internationalization resources.
   */
  private final PluginResourceBundle resourceBundle;
  /**
   * The name of the card for showing the main plugin panel.
   */
  public static final String MAIN_CARD = "mainCard";
  /**
   * Card layout for switching pages.
   */
  CardLayout cardLayout;
  /**
   * Provides autocompletion for RESTful OpenAI API.
   */
  private transient OpenAIFacade openAIFacade;
  /**
   * Parent JFrame, used to center the popup notification.
   */
  private JFrame parentFrame;
  /**
   * Reindex action.
   */
  private AbstractAction reindexAction;
  
  /**
   * Provides current project URL.
   */
  private transient ProjectURLProvider projectURLProvider;
  
  /**
   * Used to open files.
   */
  private FileOpener fileOpener;
  
  @Override
  public void updateMessageStatus(String message) {
    // This compares the raw message with the text currently shown, which may already have been
    // shortened and normalized. The check and the update both run on the event dispatch thread, so
    // the check sees every earlier update.
    SwingUtilities.invokeLater(() -> {
      if (!Equaler.verifyEquals(messageStatus.getText(), message)) {
        messageStatus.setText(filterMessageStatusText(message));
        // The tooltip keeps the full, unfiltered message, so text cut from the status line can
        // still be read.
        messageStatus.setToolTipText(message);
        // Moving the caret to 0 keeps the beginning of the message in view.
        messageStatus.setCaretPosition(0);
      }
    });
  }

  /**
   * Make sure the status message is not too long.
   * 
   * @param message Message from the Presenter. 
   * 
   * @return The resulted status message.
   */
  @SuppressWarnings("java:S109")
  static String filterMessageStatusText(String message) {
    // Keep the message shorter than 80 chars
    // and make sure the returned text contains no 
    // tabs, returns or new lines.
    if (message == null) {
      message = "";
    }
    // The 80-character limit is applied to the raw message, before whitespace is collapsed. A null
    // message gives an empty string.
    String text = TextUtil.getSomeTextConsideringWordBounds(message, 80);
    text = TextUtil.normalizeAndCollapseWhitespace(text);
    return text;
  }
  
  /**
   * Set the object that knows about inserting completions.
   * 
   * @param completionDetailsInserter The inserter.
   */
  private void setCompletionInserter(CompletionInserter completionDetailsInserter) {
    this.completionInserter= completionDetailsInserter;
    // The built-in and OpenAI panels share one inserter with this panel. The none panel is not
    // given one.
    builtinProposalsPanel.setCompletionInserter(completionDetailsInserter);
    openAIProposalsPanel.setCompletionInserter(completionDetailsInserter);
  }

  /**
   * Constructor.
   * 
   * @param parentFrame Parent frame. Used to center the popup notification.
   * @param resourceBundle Internationalization resources.
   * @param wsOptionsStorage Used to store the auto insert setting.
   * @param openAIFacade Provides autocompletion for RESTful OpenAI API.
   * @param projectIndexer Project indexer.
   * @param projectURLProvider Provides current project URL.
   * @param fileOpener Used to open files.
   */
  public ProposalsPanel(
      JFrame parentFrame, 
      PluginResourceBundle resourceBundle, 
      WSOptionsStorage wsOptionsStorage, 
      OpenAIFacade openAIFacade,
      ProjectIndexer projectIndexer, 
      ProjectURLProvider projectURLProvider,
      FileOpener fileOpener) {
    
    this.parentFrame = parentFrame;
    this.resourceBundle = resourceBundle;
    
    this.openAIFacade = openAIFacade;
    this.projectIndexer = projectIndexer;
    this.projectURLProvider = projectURLProvider;
    this.fileOpener = fileOpener;
    
    // The main card is built first because it creates messageStatus, reindexAction and the engine
    // panels. Everything that setImplementationDispatcher touches exists once the constructor
    // returns.
    JPanel mainCard = createMainCard(wsOptionsStorage);
    cardLayout = new CardLayout();
    setLayout(cardLayout);
    this.add(mainCard, ProposalsPanel.MAIN_CARD);
    
    cardLayout.show(this, ProposalsPanel.MAIN_CARD);
  }
  
  /**
   * Creates and returns the content of the plugin's main card.
   * 
   * @param wsOptionsStorage Used to store the auto insert setting.
   * 
   * @return The main card.
   */
  private JPanel createMainCard(WSOptionsStorage wsOptionsStorage) {
    messageStatus = UIUtil.createTransparentTextArea(false); 
   
    // This must be created before the engine panels, because the built-in and OpenAI panels
    // receive this same action instance. Enabling or disabling it affects both of them.
    this.reindexAction = new AbstractAction(resourceBundle.getMessage(Tags.REINDEX_PROJECT)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        ProposalsPanel.this.projectIndexer.updateIndex(false);
      }
    };
    
    JPanel engineRadioPanel = prepareEngineRadioPanel();
    
    // This runs after the reindex action exists and before the auto-insert checkbox is built. The
    // panels it creates are needed later by setCompletionInserter and
    // setCompletionDetailsProvider.
    this.engineCardPanel = createEngineCardPanel();
    
    initializeAutoInsertCheckBox(resourceBundle, wsOptionsStorage);
    
    JPanel mainCard = new JPanel();
    mainCard.setLayout(new GridBagLayout());
    
    GridBagConstraints constraints;
    
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.gridwidth = 2;
    
    constraints.gridx = 0;
    constraints.gridy = 0;
    mainCard.add(engineRadioPanel, constraints);
    
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.gridwidth = 2;
    
    constraints.gridx = 0;
    constraints.gridy = 1;
    // The checkbox row has no top inset, so it sits directly under the engine radio row.
    constraints.insets.top = 0;
    constraints.insets.left = UIUtil.getSpacing() + 1;
    mainCard.add(autoInsertCheckBox, constraints);

    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.gridwidth = 2;
    
    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.insets.top = 0;
    // The engine card is the only row with vertical weight, so it receives all extra height. The
    // radio row, the checkbox row and the status row keep their preferred heights.
    constraints.weighty = 1;
    mainCard.add(this.engineCardPanel, constraints);
    
    constraints = new GridBagConstraints();
    constraints.insets = UIUtil.getSpacingInsets();
    constraints.weightx = 1;
    constraints.weighty = 0;
    constraints.gridx = 0;
    constraints.gridy = 3;
    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.LINE_START;
    constraints.insets.top = 0;
    mainCard.add(this.messageStatus, constraints);
    
    // The dispatcher is still null during construction, so this call changes nothing. The radio
    // buttons and engine card are synced later by setImplementationDispatcher.
    updateUIForImplementation();
    
    return mainCard;
  }
  
  private CardLayout engineCardLayout = new CardLayout();

  private JPanel engineCardPanel;

  private BuiltinProposalsPanel builtinProposalsPanel;

  private OpenAIProposalsPanel openAIProposalsPanel;

  private NoneProposalsPanel noneProposalsPanel;
  
  /**
   * Each card name must match the names used in updateEngineCardPanelForImplementation, or show()
   * leaves the current card in place.
   */
  private JPanel createEngineCardPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(this.engineCardLayout);
    panel.add(createBuiltinEnginePanel(), ENGINE_BUILTIN_CARD);
    panel.add(createOpenAIEnginePanel(), ENGINE_OPENAI_CARD);
    panel.add(createNoneEnginePanel(), ENGINE_NONE_CARD);
    return panel;
  }

  /**
   * Create builtin engine panel. Result proposals panel, among others.
   * 
   * @return Built panel.
   */
  private Component createBuiltinEnginePanel() {
    this.builtinProposalsPanel = new BuiltinProposalsPanel(reindexAction, resourceBundle );
    
    return this.builtinProposalsPanel;
  }
  
  /**
   * Create OpenAI engine panel. Contains prompt panel and result proposals panel, among others.
   * 
   * @return Built panel.
   */
  private Component createOpenAIEnginePanel() {
    this.openAIProposalsPanel = new OpenAIProposalsPanel(
        parentFrame, 
        openAIFacade, 
        resourceBundle, 
        this,
        reindexAction,
        projectURLProvider,
        fileOpener);
    
    return this.openAIProposalsPanel;
  }
  
  /**
   * Create none engine panel. When this engine is selected, no proposals are returned.
   * 
   * @return Built panel.
   */
  private Component createNoneEnginePanel() {
    this.noneProposalsPanel = new NoneProposalsPanel();    
    return this.noneProposalsPanel;
  }
  
  /**
   * Initialize auto insert checkbox.
   * 
   * @param resourceBundle Internationalization resources.
   * @param wsOptionsStorage Auto insert setting.
   */
  @SuppressWarnings("java:S1604")
  private void initializeAutoInsertCheckBox(PluginResourceBundle resourceBundle, WSOptionsStorage wsOptionsStorage) {
    // The option is read as a string. When nothing is stored, it defaults to "true", so auto
    // insert starts out enabled.
    autoInsertCheckBox = new JCheckBox(resourceBundle.getMessage(Tags.AUTO_INSERT_BEST_PROPOSAL), 
        Boolean.valueOf(wsOptionsStorage.getOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ACTIVATE_AUTOINSERT,
            Boolean.TRUE.toString()))
        .booleanValue());
    // A ChangeListener fires on every button model change, including rollover and press. The
    // option is therefore rewritten with the current selection even when it has not toggled.
    autoInsertCheckBox.addChangeListener(e -> wsOptionsStorage
        .setOption(OptionTags.OXYGEN_SMART_AUTOCOMPLETE_PLUGIN_ACTIVATE_AUTOINSERT, Boolean.toString(autoInsertCheckBox.isSelected())));
  }

  /**
   * Create engine radio panel.
   * 
   * @return The created panel.
   */
  @SuppressWarnings({ "java:S1215", "java:S3776" })
  private JPanel prepareEngineRadioPanel() {
    
    JLabel engineType = new JLabel(resourceBundle.getMessage(Tags.ENGINE));

    AbstractAction builtInAction = new AbstractAction(resourceBundle.getMessage(Tags.BUILTIN)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        changeEngine(ImplementationDispatcher.Type.BUILTIN);
      }
    };
    builtInAction.putValue(Action.SHORT_DESCRIPTION, "Use the Oxygen project index");

    AbstractAction openAIAction = new AbstractAction("OpenAI") {
      @Override
      public void actionPerformed(ActionEvent e) {
        changeEngine(ImplementationDispatcher.Type.OPENAI);
      }
    };
    openAIAction.putValue(Action.SHORT_DESCRIPTION, "Use a GPT3 model from OpenAI");

    AbstractAction noneAction = new AbstractAction(resourceBundle.getMessage(Tags.NONE)) {
      @Override
      public void actionPerformed(ActionEvent e) {
        changeEngine(ImplementationDispatcher.Type.NONE);
      }
    };
    noneAction.putValue(Action.SHORT_DESCRIPTION, "No engine, no completion.");
    
    builtInRadioButton = new JRadioButton(builtInAction);
    builtInRadioButton.setBorder(BorderFactory.createEmptyBorder());
    
    openAIRadioButton = new JRadioButton(openAIAction);
    openAIRadioButton.setBorder(BorderFactory.createEmptyBorder());

    noneRadioButton = new JRadioButton(noneAction);
    noneRadioButton.setBorder(BorderFactory.createEmptyBorder());

    ButtonGroup group = new ButtonGroup();
    group.add(builtInRadioButton);
    group.add(openAIRadioButton);
    group.add(noneRadioButton);
    // Built-in is selected at first. updateRadioButtonsForImplementation replaces this with the
    // dispatcher's choice once one is set.
    group.setSelected(builtInRadioButton.getModel(), true);

    GridBagLayout layout = new GridBagLayout();
    JPanel engineRadioPanel = new JPanel(layout);

    GridBagConstraints constraints;

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.top = 1;
    constraints.insets.bottom = 1;
    constraints.insets.left = UIUtil.getSpacing();
    constraints.insets.right = 2 * UIUtil.getSpacing();
    constraints.gridx = 0;
    constraints.gridy = 0;
    engineRadioPanel.add(engineType, constraints);

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.top = 1;
    constraints.insets.bottom = 1;
    constraints.insets.left = 2 * UIUtil.getSpacing();
    constraints.insets.right = 2 * UIUtil.getSpacing();
    constraints.gridx = 1;
    constraints.gridy = 0;
    engineRadioPanel.add(builtInRadioButton, constraints);

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.top = 1;
    constraints.insets.bottom = 1;
    constraints.insets.left = 2 * UIUtil.getSpacing();
    constraints.insets.right = 2 * UIUtil.getSpacing();
    constraints.gridx = 2;
    constraints.gridy = 0;
    engineRadioPanel.add(openAIRadioButton, constraints);

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.top = 1;
    constraints.insets.bottom = 1;
    constraints.insets.left = 2 * UIUtil.getSpacing();
    constraints.insets.right = 2 * UIUtil.getSpacing();
    constraints.gridx = 3;
    constraints.gridy = 0;
    engineRadioPanel.add(noneRadioButton, constraints);

    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets.top = 1;
    constraints.insets.bottom = 1;
    constraints.insets.left = 2 * UIUtil.getSpacing();
    constraints.insets.right = 2 * UIUtil.getSpacing();
    constraints.gridx = 4;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    // This empty filler has weightx 1, so it takes all spare width and keeps the label and radio
    // buttons packed to the left.
    engineRadioPanel.add(new JPanel(), constraints);

    return engineRadioPanel;
  }

  /**
   * Inserts the given completion by delegating to the completion inserter.
   * 
   * @param completion The sugestion to insert.
   */
  void insertCompletionDetails(Suggestion completion) {
    if (completionInserter != null) {
      completionInserter.insertAtCaret(completion);
    }
  }
  
  
  /**
   * @return Current results of the search.
   */
  @Override
  public List<Suggestion> getShownProposals() {
    // With no dispatcher, an empty immutable list is returned.
    List<Suggestion> suggestions = Collections.emptyList();
    CompletionPresenter delegate = getCompletionPresenterDelegate();
    if (delegate != null) {
      suggestions = delegate.getShownProposals();
    } else {
      logger.error("There is no delegate.");
    }
    return suggestions;
  }

  @Override
  public void disableIndexingAction() {
    reindexAction.setEnabled(false);
  }

  @Override
  public void enableIndexingAction() {
    reindexAction.setEnabled(true);
  }
  
  /**
   * @param implementationDispatcher the implementationDispatcher to set
   */
  public void setImplementationDispatcher(ImplementationDispatcher implementationDispatcher) {
    // Passing null is accepted. It clears the inserter and the details provider on the panels and
    // leaves the radio buttons and card as they are.
    this.implementationDispatcher = implementationDispatcher;

    CompletionInserter inserter;
    if (implementationDispatcher == null) {
      inserter = null;
    } else {
      inserter = this.implementationDispatcher.getCompletionInserter();
    }
    setCompletionInserter(inserter);

    CompletionDetailsProvider completionDetailsProvider;
    if (implementationDispatcher == null) {
      completionDetailsProvider = null;
    } else {
      completionDetailsProvider = this.implementationDispatcher.getCompletionDetailsProvider();
    }
    setCompletionDetailsProvider(completionDetailsProvider);
    
    updateUIForImplementation();
  }

  /**
   * Set the object that knows about proposal info provision.
   * 
   * @param completionDetailsProvider The provider.
   */
  private void setCompletionDetailsProvider(CompletionDetailsProvider completionDetailsProvider) {
    // Only the OpenAI panel receives the details provider. The built-in and none panels do not.
    openAIProposalsPanel.setCompletionDetailsProvider(completionDetailsProvider);
  }

  /**
   * @return the implementationDispatcher
   */
  public ImplementationDispatcher getImplementationDispatcher() {
    return implementationDispatcher;
  }
  
  void updateUIForImplementation() {
    updateRadioButtonsForImplementation();
    updateEngineCardPanelForImplementation();
  }

  private void updateEngineCardPanelForImplementation() {
    if (implementationDispatcher != null) {
      switch (implementationDispatcher.getCurrentSelection()) {
        case BUILTIN:
          engineCardLayout.show(engineCardPanel, ENGINE_BUILTIN_CARD);
          break;
        case OPENAI:
          engineCardLayout.show(engineCardPanel, ENGINE_OPENAI_CARD);
          break;         
        case NONE:
          engineCardLayout.show(engineCardPanel, ENGINE_NONE_CARD);
          break;
      }
    }
  }

  private void updateRadioButtonsForImplementation() {
    if (implementationDispatcher != null) {
      ImplementationDispatcher.Type currentSelection = implementationDispatcher.getCurrentSelection();
      switch (currentSelection) {
      case BUILTIN:
        builtInRadioButton.setSelected(true);
        autoInsertCheckBox.setVisible(true);
        break;
      case OPENAI:
        openAIRadioButton.setSelected(true);
        autoInsertCheckBox.setVisible(true);
        break;
      case NONE:
        noneRadioButton.setSelected(true);
        // The none engine has no proposals to insert, so the checkbox is hidden and any earlier
        // status text is cleared.
        autoInsertCheckBox.setVisible(false);
        // Clear the message status area
        updateMessageStatus("");
        break;
      }
    }
  }
  
  /**
   * Unlike updateRadioButtonsForImplementation, this does not check for null. A dispatcher must
   * already be set.
   */
  private void updateOtherUIForImplementation() {
    switch (implementationDispatcher.getCurrentSelection()) {
      case BUILTIN:
        autoInsertCheckBox.setVisible(true);
        break;
      case OPENAI:
        autoInsertCheckBox.setVisible(true);
        break;
      case NONE:
        autoInsertCheckBox.setVisible(false);
        // Clear the message status area
        updateMessageStatus("");
        break;
    }
  }

  /**
   * Change engine.
   * 
   * @param type Engine type.
   */
  private void changeEngine(ImplementationDispatcher.Type type) {
    // This needs a dispatcher to have been set. Radio actions are the only callers, so the clicked
    // button is already selected and only the provider, the card, the checkbox and the status are
    // refreshed.
    implementationDispatcher.setCurrentSelection(type);
    // The completion actions need the provider of the newly chosen engine.
    setCompletionDetailsProvider(implementationDispatcher.getCompletionDetailsProvider());
    updateEngineCardPanelForImplementation();
    updateOtherUIForImplementation();
    clearProposals();
  }
  
  
  /**
   * Get the completion presenter instance by the currently selected
   * implementation.
   * 
   * @return the completion presenter
   */
  private CompletionPresenter getCompletionPresenterDelegate() {
    CompletionPresenter presenter = null;

    if (implementationDispatcher != null) {
      switch (implementationDispatcher.getCurrentSelection()) {
        case BUILTIN:
          presenter = builtinProposalsPanel;
          break;
        case OPENAI:
          presenter = openAIProposalsPanel;
          break;
        case NONE:
          presenter = noneProposalsPanel;
          break;    
      }
    }

    return presenter;
  }

  @Override
  public void showProposals(int caretOffset, List<Suggestion> researchResults) {
    CompletionPresenter delegate = getCompletionPresenterDelegate();
    if (delegate != null) {
      delegate.showProposals(caretOffset, researchResults);
    } else {
      logger.error("There is no delegate.");
    }
  }

  @Override
  public void clearProposals() {
    CompletionPresenter delegate = getCompletionPresenterDelegate();
    if (delegate != null) {
      // Only the panel of the current engine is cleared. With no dispatcher, every engine panel is
      // cleared instead.
      delegate.clearProposals();
    } else {
      // We show nothing, we clear it all.
      builtinProposalsPanel.clearProposals();
      openAIProposalsPanel.clearProposals();
      noneProposalsPanel.clearProposals();
    }
  }

  /**
   * @return Rebuild index action.
   */
  public AbstractAction getReindexAction() {
    return reindexAction;
  }

  /**
   * @return I18N resources.
   */
  public PluginResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  @Override
  public void updateMessageStatus(String message, boolean modal) {
    // The modal path shows a blocking dialog on the calling thread. The non-modal path defers the
    // change to the event dispatch thread.
    if (modal) {
      JOptionPane.showMessageDialog(
          parentFrame,
          message,
          "Smart Autocomplete",
          JOptionPane.PLAIN_MESSAGE);
    } else {
      updateMessageStatus(message);
    }
  }

  @Override
  public void projectChanged(URL oldProjectURL, URL newProjectURL) {
    // Only the OpenAI panel is told about the change, and the two URLs are not passed on.
    openAIProposalsPanel.projectChanged();
  }
}
