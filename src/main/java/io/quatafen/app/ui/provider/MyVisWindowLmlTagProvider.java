/*
 * Implements LmlTagProvider directly, with no inherited provider, so each create call simply
 * returns a new MyVisWindowLmlTag.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.parser.tag.LmlTagProvider;

import io.quatafen.app.ui.tag.MyVisWindowLmlTag;

public class MyVisWindowLmlTagProvider implements LmlTagProvider {

  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new MyVisWindowLmlTag(parser, parentTag, rawTagData);
  }
}
