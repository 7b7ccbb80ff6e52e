/*
 * Implements LmlTagProvider directly; each create call returns a new WMSwitchLmlTag built from the
 * given parser, parent and raw data.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.parser.tag.LmlTagProvider;

import io.quatafen.app.ui.tag.WMSwitchLmlTag;

public class WMSwitchLmlTagProvider implements LmlTagProvider {
  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new WMSwitchLmlTag(parser, parentTag, rawTagData);
  }
}
