/*
 * Gives the CSS styles that apply to a given Author node.
 */
package com.valtevik.smartautocomplete.plugin;

import ro.sync.ecss.css.Styles;
import ro.sync.ecss.extensions.api.node.AuthorNode;

public interface AuthorStylesheet {

	Styles getStyles(AuthorNode node);

}
