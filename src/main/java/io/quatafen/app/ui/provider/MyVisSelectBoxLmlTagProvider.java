/*
 * Keeps the inherited Vis select box provider, except that each create call returns a new
 * MyVisSelectBoxLmlTag built from the given parser, parent and raw data.
 */
package io.quatafen.app.ui.provider;

import com.github.czyzby.lml.parser.LmlParser;
import com.github.czyzby.lml.parser.tag.LmlTag;
import com.github.czyzby.lml.vis.parser.impl.tag.provider.VisSelectBoxLmlTagProvider;

import io.quatafen.app.ui.tag.MyVisSelectBoxLmlTag;

public class MyVisSelectBoxLmlTagProvider extends VisSelectBoxLmlTagProvider {
  @Override
  public LmlTag create(LmlParser parser, LmlTag parentTag, StringBuilder rawTagData) {
    return new MyVisSelectBoxLmlTag(parser, parentTag, rawTagData);
  }
}
