/*
 * Keeps the inherited Vis label provider but makes each create call build a MyVisLabelLmlTag from
 * the same parser, parent tag and raw data.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.provider.VisLabelLmlTagProvider;

import io.quatafen.app.ui.tag.MyVisLabelLmlTag;

public class MyVisLabelLmlTagProvider extends VisLabelLmlTagProvider {

  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new MyVisLabelLmlTag(parser, parentTag, rawTagData);
  }
}
