/*
 * Table with the same opacity fade as the custom label, but it starts fully visible. fadeToggle
 * picks fade-in or fade-out from a boolean. isVisible stays true until opacity reaches zero.
 */
package io.quatafen.app.ui.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.kotcrab.vis.ui.widget.VisTable;

public class MyVisTable extends VisTable {
	private int opacityChangeTimeMs = 300;
	private boolean targetVisibility = true;
	/**
	 * Starts at opacity 1 because targetVisibility defaults to true.
	 */
	private float opacity = targetVisibility ? 1f : 0f;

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
		// Jumps straight to fully shown or hidden and puts the fade time back to 300 ms.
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

	public void fadeToggle(boolean visible, int timeMs) {
		if (visible) {
			fadeIn(timeMs);
		} else {
			fadeOut(timeMs);
		}
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		if (targetVisibility && opacity < 1f) {
			// With fadeToggle(false, 10) and a 16 ms frame, the step subtracts 1.6 and clamps to
			// 0, so the table vanishes in one frame.
			opacity = MathUtils.clamp(opacity + (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		if (!targetVisibility && opacity > 0f) {
			opacity = MathUtils.clamp(opacity - (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		// Uses the base setter so the fade target and opacity are not reset, keeping the base
		// visible flag in step with opacity.
		super.setVisible(isVisible());
	}
}
