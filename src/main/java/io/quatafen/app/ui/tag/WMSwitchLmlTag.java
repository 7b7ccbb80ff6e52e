/*
 * Button tag variant that builds a WMSwitch and keeps the rest of ButtonLmlTag parsing.
 */
package io.quatafen.app.ui.tag;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.impl.tag.actor.ButtonLmlTag;
import com.github.czyzby.lml.parser.tag.LmlActorBuilder;
import com.github.czyzby.lml.parser.tag.LmlTag;

import io.quatafen.app.ui.actor.WMSwitch;

public class WMSwitchLmlTag extends ButtonLmlTag {

  public WMSwitchLmlTag(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    super(parser, parentTag, rawTagData);
  }

  @Override
  protected final Actor getNewInstanceOfActor(LmlActorBuilder actorBuilder) {
    // Passes only the style name, so no skin from the builder reaches the switch.
    return new WMSwitch(actorBuilder.getStyleName());
  }

  /**
   * Throws ClassCastException for a container that is not a WMSwitch; otherwise it returns an
   * empty array, so no component actors come back even though hasComponentActors reports true.
   */
  @Override
  protected Actor[] getComponentActors(Actor container) {
    WMSwitch button = (WMSwitch) container;
    return new Actor[0];
  }

  @Override
  protected boolean hasComponentActors() {
    return true;
  }

}
