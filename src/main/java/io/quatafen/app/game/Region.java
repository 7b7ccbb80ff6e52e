/*
 * Describes a rectangle of a texture together with a pivot point and a nominal placement box. Zero
 * fields fall back to defaults, and the constructor precomputes the rectangle's offset and size
 * relative to that box. Both constructors compute the same fields, one from explicit arguments and
 * one from an AssetsJson.Region.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.graphics.Texture;

public class Region {

	/**
	 * Treats 0 as unset and substitutes the default b.
	 */
	private static int or(int a, int b) {
		return a == 0 ? b : a;
	}

	private static float or(float a, float b) {
		return a == 0 ? b : a;
	}

	public final Texture texture;
	public final int x, y, w, h;
	public final float px, py;
	public final int pw, ph;
	public final float smx, smy;
	public final float smw, smh;

	public Region(Texture texture, int x, int y, int w, int h, float px, float py, int pw, int ph) {
		super();
		this.texture = texture;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;

		// The pivot defaults to the centre of the box, using pw or else w. It is computed from the
		// raw pw argument before the pw field is filled.
		this.px = or(px, or(pw, w) / 2f);
		this.py = or(py, or(ph, h) / 2f);
		this.pw = or(pw, w);
		this.ph = or(ph, h);

		// smx/smy give the offset of the rectangle's centre from the pivot, in box units, and
		// smw/smh give its size in box units. With w=146, pw=128, px=63.5: smx = (73 + 64 - 63.5)
		// / 128 ≈ 0.574 and smw = 146 / 128 ≈ 1.14.
		this.smx = 1f / this.pw * (w * 0.5f + this.pw * 0.5f - this.px);
		this.smy = 1f / this.ph * (h * 0.5f + this.ph * 0.5f - this.py);
		this.smw = 1f / this.pw * w;
		this.smh = 1f / this.ph * h;
	}

	public Region(Texture texture, AssetsJson.Region region) {
		super();
		this.texture = texture;
		this.x = region.x;
		this.y = region.y;
		this.w = region.w;
		this.h = region.h;

		this.px = or(region.px, or(region.pw, region.w) / 2f);
		this.py = or(region.py, or(region.ph, region.h) / 2f);
		this.pw = or(region.pw, region.w);
		this.ph = or(region.ph, region.h);

		this.smx = 1f / this.pw * (region.w * 0.5f + this.pw * 0.5f - px);
		this.smy = 1f / this.ph * (region.h * 0.5f + this.ph * 0.5f - py);
		this.smw = 1f / this.pw * region.w;
		this.smh = 1f / this.ph * region.h;
	}
}
