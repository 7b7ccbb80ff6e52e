/*
 * LML table tag that builds a MyVisTable where the Vis tag would build its own table; GameApp maps
 * "table" and "visTable" to it. MyVisTable is built without arguments, so the builder is not
 * consulted.
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.VisTableLmlTag;

import io.quatafen.app.ui.actor.MyVisTable;

/**
 * Vis table tag whose actor is a MyVisTable.
 */
public class MyVisTableLmlTag extends VisTableLmlTag {

  public MyVisTableLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected Actor getNewInstanceOfActor(LmlActorBuilder builder) {
    return new MyVisTable();
  }
}
