/*
 * Animates a loading screen of three spinner images that turn about their centers at different
 * speeds and directions. The constructor mirrors the first and third images horizontally, moves
 * each rotation origin to the image center and assigns random colors. After that, act advances the
 * three stored angles every frame from the elapsed time and applies them as rotations.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;

public class LoadingView extends MyView {

    @LmlActor("a-worm")
    private VisImage aWorm;

    @LmlActor("b-worm")
    private VisImage bWorm;

    @LmlActor("c-worm")
    private VisImage cWorm;

    private float aAngleDegrees = 0f;
    private float bAngleDegrees = 0f;
    private float cAngleDegrees = 0f;

    /**
     * Four colored drawables, but only the first three slots are shown after a shuffle, so one
     * color is left out each time.
     */
    private Drawable[] spinnerImageArray = {
            VisUI.getSkin().getDrawable("spinner-orange"),
            VisUI.getSkin().getDrawable("spinner-green"),
            VisUI.getSkin().getDrawable("spinner-blue"),
            VisUI.getSkin().getDrawable("spinner-yellow")
    };

    public LoadingView(Viewport viewport) {
        super("loading", viewport);

        aWorm.setScale(-1, 1);
        bWorm.setScale(1, 1);
        cWorm.setScale(-1, 1);

        // Half of width minus one and height minus one puts the pivot at the pixel center of the
        // image, so the spinner turns in place rather than about a corner.
        aWorm.setOrigin((aWorm.getWidth() - 1) / 2f, (aWorm.getHeight() - 1) / 2f);
        bWorm.setOrigin((bWorm.getWidth() - 1) / 2f, (bWorm.getHeight() - 1) / 2f);
        cWorm.setOrigin((cWorm.getWidth() - 1) / 2f, (cWorm.getHeight() - 1) / 2f);

        randomizeColors();
    }

    public void randomizeColors() {
        // Each slot is swapped with a slot picked at random from 0 to length minus 1, which may be
        // the slot itself.
        for (int i = 0; i < spinnerImageArray.length; i++) {
            int new_i = (int)(Math.random() * spinnerImageArray.length);
            Drawable d = spinnerImageArray[i];
            spinnerImageArray[i] = spinnerImageArray[new_i];
            spinnerImageArray[new_i] = d;
        }

        aWorm.setDrawable(spinnerImageArray[0]);
        bWorm.setDrawable(spinnerImageArray[1]);
        cWorm.setDrawable(spinnerImageArray[2]);
    }

    @Override
    public void act(float delta) {
        // The factors are turns per second: 0.2 turns is 72 degrees per second for a, b turns
        // backwards at 0.26, and c turns at 0.32. With a delta of 0.5 s, a gains 36 degrees. The
        // modulo keeps each angle between -360 and 360, and b stays negative.
        final float multiplier = 360f * delta;
        aWorm.setRotation(aAngleDegrees = (float)((aAngleDegrees + 0.2 * multiplier) % 360));
        bWorm.setRotation(bAngleDegrees = (float)((bAngleDegrees - 0.26 * multiplier) % 360));
        cWorm.setRotation(cAngleDegrees = (float)((cAngleDegrees + 0.32 * multiplier) % 360));
    }
}
