/*
 * Label whose drawn alpha is scaled by its own opacity. Each act step moves opacity toward the
 * target visibility at a rate set by the fade time in milliseconds. isVisible reports opacity
 * above zero, so a fading label counts as visible until it is fully transparent.
 */
package io.quatafen.app.ui.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.kotcrab.vis.ui.widget.VisLabel;

public class MyVisLabel extends VisLabel {
	private int opacityChangeTimeMs = 300;
	private boolean targetVisibility = false;
	/**
	 * Derived from targetVisibility, so a new label starts fully transparent.
	 */
	private float opacity = targetVisibility ? 1f : 0f;

	public MyVisLabel() {
	}

	public MyVisLabel(String text, String styleName) {
		super(text, styleName);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, opacity * parentAlpha);
	}

	@Override
	public boolean isVisible() {
		return opacity > 0f;
	}

	@Override
	public void setVisible(boolean visible) {
		// Snaps opacity at once instead of fading, and resets the fade time to the 300 ms default.
		opacityChangeTimeMs = 300;
		targetVisibility = visible;
		opacity = visible ? 1f : 0f;
	}

	public void fadeIn(int timeMs) {
		opacityChangeTimeMs = timeMs;
		targetVisibility = true;
	}

	public void fadeOut(int timeMs) {
		opacityChangeTimeMs = timeMs;
		targetVisibility = false;
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		if (targetVisibility && opacity < 1f) {
			// Step is frame time over fade time. At 300 ms with a 16 ms frame, opacity rises about
			// 0.053 per frame and reaches 1 after 19 frames.
			opacity = MathUtils.clamp(opacity + (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		if (!targetVisibility && opacity > 0f) {
			opacity = MathUtils.clamp(opacity - (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		// Calls the base setter, not the override, so the fade target and opacity stay as they are
		// while the base flag follows opacity.
		super.setVisible(isVisible());
	}
}
