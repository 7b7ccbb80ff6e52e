/*
 * Scene2d Window with the same opacity fade as the custom label and table. It starts hidden, so it
 * must be faded in or set visible before it shows. act steps opacity toward the target each frame.
 */
package io.quatafen.app.ui.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

public class MyVisWindow extends Window {
	private int opacityChangeTimeMs = 300;
	private boolean targetVisibility = false;
	private float opacity = targetVisibility ? 1f : 0f;

	public MyVisWindow(String title, Skin skin) {
		super(title, skin);
	}

	public MyVisWindow(String title, Skin skin, String styleName) {
		super(title, skin, styleName);
	}

	public MyVisWindow(String title, WindowStyle style) {
		super(title, style);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Opacity multiplies the parent alpha; for example, opacity 0.5 under a parent alpha of
		// 0.8 draws at 0.4.
		super.draw(batch, opacity * parentAlpha);
	}

	@Override
	public boolean isVisible() {
		return opacity > 0f;
	}

	@Override
	public void setVisible(boolean visible) {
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
			// With fadeIn(500) and a 16 ms frame, each step adds 0.032, so the window reaches full
			// opacity after 32 frames.
			opacity = MathUtils.clamp(opacity + (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		if (!targetVisibility && opacity > 0f) {
			opacity = MathUtils.clamp(opacity - (delta * 1000f) / opacityChangeTimeMs, 0f, 1f);
		}

		// The base setter keeps the flag in step with opacity without touching the fade target, as
		// the override would.
		super.setVisible(isVisible());
	}
}
