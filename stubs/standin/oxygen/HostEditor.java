/* Stand-in of the Oxygen XML Editor: an editor with its Text page and, for XML, its Author page. */
package standin.oxygen;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

public class HostEditor implements WSEditor {

  private final Host host;

  private final URL url;

  private final String contentType;

  /**
   * The editor's component: the focus it is asked for goes on to the page that is showing.
   */
  private final JPanel component = new JPanel(new BorderLayout()) {
    @Override
    public void requestFocus() {
      (currentPage == authorPage ? authorPage.getAuthorComponent() : textPage.getTextComponent()).requestFocus();
    }
  };

  private final CardLayout pages = new CardLayout();

  private final JPanel pagesPanel = new JPanel(pages);

  private final HostTextPage textPage;

  private HostAuthorPage authorPage;

  private WSEditorPage currentPage;

  HostEditor(Host host, URL url, String text) {
    this.host = host;
    this.url = url;
    String path = url.getPath().toLowerCase();
    if (path.endsWith(".xml")) {
      contentType = "text/xml";
    } else if (path.endsWith(".md")) {
      contentType = "text/markdown";
    } else if (path.endsWith(".txt")) {
      contentType = "text/plain";
    } else {
      contentType = "application/octet-stream";
    }
    textPage = new HostTextPage(this, text);
    currentPage = textPage;
    pagesPanel.add(textPage.getView(), "Text");
    component.add(pagesPanel, BorderLayout.CENTER);
    if ("text/xml".equals(contentType)) {
      authorPage = new HostAuthorPage(this);
      pagesPanel.add(authorPage.getView(), "Author");
      JToggleButton textButton = new JToggleButton("Text", true);
      JToggleButton authorButton = new JToggleButton("Author");
      textButton.addActionListener(e -> showPage(false));
      authorButton.addActionListener(e -> showPage(true));
      ButtonGroup group = new ButtonGroup();
      group.add(textButton);
      group.add(authorButton);
      JPanel foot = new JPanel(new FlowLayout(FlowLayout.LEADING));
      foot.add(textButton);
      foot.add(authorButton);
      component.add(foot, BorderLayout.SOUTH);
    }
  }

  /**
   * Shows the Author page, built from the Text page's content, or the Text page.
   */
  public void showPage(boolean author) {
    WSEditorPage page = author ? authorPage : textPage;
    if (page != null && page != currentPage) {
      if (author) {
        // The Author page is rebuilt from the Text page each time it is shown, and its edits never
        // reach the Text page, whereas in Oxygen both pages edit one document.
        authorPage.setText(HostProject.textWithoutMarkup(textPage.getTextComponent().getText()));
      }
      currentPage = page;
      pages.show(pagesPanel, author ? "Author" : "Text");
      host.fire(l -> l.editorPageChanged(url));
    }
  }

  public URL getURL() {
    return url;
  }

  @Override
  public WSEditorPage getCurrentPage() {
    return currentPage;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  @Override
  public JPanel getComponent() {
    return component;
  }
}
