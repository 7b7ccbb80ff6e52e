/*
 * Toggle switch actor that flips its checked flag on each click. Every act eases checkedFloat
 * toward 1 or 0 through Utils.timeDeltaIncrement. Drawing paints both backgrounds each frame with
 * complementary alphas taken from that value, so they cross-fade. A knob slides from the left half
 * to the right half as the value rises.
 */
package io.quatafen.app.ui.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.kotcrab.vis.ui.VisUI;

import io.quatafen.app.utils.Utils;

public class WMSwitch extends Actor {
	private boolean checked;
	private float checkedFloat;
	private final Drawable backUnchecked = VisUI.getSkin().getDrawable("orange-border-thick");
	private final Drawable backChecked = VisUI.getSkin().getDrawable("green-round");
	private final Drawable tick = VisUI.getSkin().getDrawable("white-round");

	public WMSwitch(String name) {
		this();
	}

	public WMSwitch() {
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				// setChecked only stores the flag; the visual change comes later as act eases
				// checkedFloat.
				setChecked(!checked);
			}
		});
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Converts seconds to whole milliseconds, truncating; for example, a 16.7 ms frame passes
		// 16.
		checkedFloat = Utils.timeDeltaIncrement(checkedFloat, checked ? 1f : 0f, (int) (delta * 1000), 0.005f);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// Inset is one sixteenth of the shorter side; for example, a 64x32 switch gets 2 px.
		float inset = Math.min(getWidth(), getHeight()) * 0.0625f;

		// checked state background
		batch.setColor(1, 1, 1, checkedFloat * parentAlpha);
		backChecked.draw(batch, getX(), getY(), getWidth(), getHeight());

		// unchecked state background
		batch.setColor(1, 1, 1, (1f - checkedFloat) * parentAlpha);
		backUnchecked.draw(batch, getX(), getY(), getWidth(), getHeight());

		// knob, slides right as the switch turns on
		batch.setColor(1, 1, 1, parentAlpha);
		// Knob width is half the width minus both insets. For 64x32 it is a 28x28 knob at x+2
		// unchecked, moving to x+34 when checkedFloat is 1.
		tick.draw(batch, getX() + inset + checkedFloat * (getWidth() / 2f), getY() + inset, getWidth() / 2f - 2f * inset, getHeight() - 2f * inset);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}
}
