/*
 * Wraps one FreeType generator for the regular font file and makes a new BitmapFont from it on
 * each call. Both filters are linear, so scaled text stays smooth. GameApp registers sizes 48, 64
 * and 96 with the skin, then passes this generator on to the ResourceManager. dispose frees only
 * the generator; fonts already made stay usable.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.utils.Disposable;

/**
 * Builds bitmap fonts of the regular font file at any pixel size.
 */
public class FontGenerator implements Disposable {

    /**
     * Twelve glyphs: the ten digits plus the plus and minus signs, enough for counters such as
     * "+1250".
     */
    private static final String DIGITS = "0123456789+-";

    private final FreeTypeFontGenerator regular;

    public FontGenerator(FileHandle regularFontFile) {
        regular = new FreeTypeFontGenerator(regularFontFile);
    }

    /**
     * digitsOnly keeps the glyph set to digits and signs, which keeps large sizes small.
     */
    public BitmapFont createRegular(int size, boolean flip, boolean digitsOnly) {
        // A fresh parameter object on every call, so the size or glyph set of one call never
        // carries into the next.
        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        parameter.size = size;
        parameter.flip = flip;
        parameter.minFilter = TextureFilter.Linear;
        parameter.magFilter = TextureFilter.Linear;
        if (digitsOnly) {
            parameter.characters = DIGITS;
        }
        return regular.generateFont(parameter);
    }

    @Override
    public void dispose() {
        regular.dispose();
    }
}
