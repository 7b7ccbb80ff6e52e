/*
 * Childless LML tag that puts a new WormView into the layout wherever markup writes wormView.
 * WormView is built without arguments, so the builder's style is not used.
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.impl.tag.AbstractNonParentalActorLmlTag;
import com.github.czyzby.lml.parser.tag.LmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;

import io.quatafen.app.ui.actor.WormView;

/**
 * Childless tag that places a WormView preview.
 */
public class WormViewLmlTag extends AbstractNonParentalActorLmlTag {

  public WormViewLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected Actor getNewInstanceOfActor(LmlActorBuilder builder) {
    return new WormView();
  }
}
