/*
 * Implements LmlTagProvider directly; each create call returns a new WormViewLmlTag built from the
 * given parser, parent and raw data.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.parser.tag.LmlTagProvider;

import io.quatafen.app.ui.tag.WormViewLmlTag;

public class WormViewLmlTagProvider implements LmlTagProvider {
  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new WormViewLmlTag(parser, parentTag, rawTagData);
  }
}
