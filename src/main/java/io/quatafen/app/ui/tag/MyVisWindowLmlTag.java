/*
 * Keeps the parsing that WindowLmlTag provides but swaps the window it builds for a MyVisWindow.
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.impl.tag.actor.WindowLmlTag;
import com.github.czyzby.lml.parser.impl.tag.builder.TextLmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;

import io.quatafen.app.ui.actor.MyVisWindow;

public class MyVisWindowLmlTag extends WindowLmlTag {

  public MyVisWindowLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected Window getNewInstanceOfWindow(TextLmlActorBuilder actorBuilder) {
    // The skin comes from the builder's settings, and the tag's text becomes the window title
    // together with the builder's style name.
    Skin skin = getSkin(actorBuilder);
    return new MyVisWindow(actorBuilder.getText(), skin, actorBuilder.getStyleName());
  }
}
