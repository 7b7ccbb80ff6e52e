/*
 * LML label tag that keeps VisLabelLmlTag's attribute handling but builds a MyVisLabel from the
 * builder's text and style name. GameApp registers it, through MyVisLabelLmlTagProvider, for
 * "label" and "visLabel".
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.impl.tag.builder.TextLmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.VisLabelLmlTag;

import io.quatafen.app.ui.actor.MyVisLabel;

/**
 * Vis label tag whose actor is a MyVisLabel.
 */
public class MyVisLabelLmlTag extends VisLabelLmlTag {

  public MyVisLabelLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected Actor getNewInstanceOfActor(LmlActorBuilder builder) {
    // Assumes the builder is a TextLmlActorBuilder, which carries the tag's text; any other
    // builder type would throw ClassCastException.
    return new MyVisLabel(((TextLmlActorBuilder) builder).getText(), builder.getStyleName());
  }
}
