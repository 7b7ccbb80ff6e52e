/*
 * Keeps the inherited Vis table provider but makes each create call build a MyVisTableLmlTag from
 * the same parser, parent tag and raw data.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.provider.VisTableLmlTagProvider;

import io.quatafen.app.ui.tag.MyVisTableLmlTag;

public class MyVisTableLmlTagProvider extends VisTableLmlTagProvider {
  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new MyVisTableLmlTag(parser, parentTag, rawTagData);
  }
}
