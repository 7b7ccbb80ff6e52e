/*
 * LML select box tag that keeps VisSelectBoxLmlTag's handling but creates a MyVisSelectBox in the
 * builder's style. GameApp maps "selectBox" and "visSelectBox" to it through its provider.
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.VisSelectBoxLmlTag;

import io.quatafen.app.ui.actor.MyVisSelectBox;

/**
 * Vis select box tag whose actor is a MyVisSelectBox.
 */
public class MyVisSelectBoxLmlTag extends VisSelectBoxLmlTag {

  public MyVisSelectBoxLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected Actor getNewInstanceOfActor(LmlActorBuilder builder) {
    // Object is the item type, since items given in markup carry no static type.
    return new MyVisSelectBox<Object>(builder.getStyleName());
  }
}
