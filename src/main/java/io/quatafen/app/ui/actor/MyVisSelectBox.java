/*
 * VisSelectBox subclass built from a style name, so LML markup produces the project's own type.
 */
package io.quatafen.app.ui.actor;

import com.kotcrab.vis.ui.widget.VisSelectBox;

/**
 * The project's select box, built by MyVisSelectBoxLmlTag wherever markup declares a select box.
 */
public class MyVisSelectBox<T> extends VisSelectBox<T> {

	public MyVisSelectBox(String styleName) {
		super(styleName);
	}
}
