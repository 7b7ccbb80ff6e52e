/*
 * A libGDX viewport that keeps the world height at the preferred height and widens the world to
 * fill wider screens, so only screens taller than the preferred shape get bars.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.viewport.Viewport;

public class AdaptiveWidthViewport
        extends Viewport {

    private final float prefWidth;
    private final float prefHeight;

    private final float prefRatio;

    public AdaptiveWidthViewport(float prefWidth, float prefHeight) {
        this.prefWidth = prefWidth;
        this.prefHeight = prefHeight;

        prefRatio = this.prefHeight / this.prefWidth;

        setWorldSize(prefWidth, prefHeight);
        setCamera(new OrthographicCamera());
    }

    @Override
    public void update(int screenWidth, int screenHeight, boolean centerCamera) {
        float scale;
        // A screen taller than the preferred shape is fitted by width, any other by height. With
        // 800x480 on 1920x1080, scale is 2.25, worldWidth 1800 is raised to 1920, and the world
        // becomes about 853x480.
        if ((float) screenHeight / screenWidth > prefRatio) {
            scale = screenWidth / prefWidth;
        } else {
            scale = screenHeight / prefHeight;
        }

        int worldWidth = Math.round(scale * prefWidth);
        int worldHeight = Math.round(scale * prefHeight);

        if (worldWidth < screenWidth) {
            worldWidth = screenWidth;
        }

        setWorldSize(prefHeight / worldHeight * worldWidth, prefHeight);
        setScreenBounds((screenWidth - worldWidth) / 2, (screenHeight - worldHeight) / 2, worldWidth, worldHeight);
        apply(centerCamera);
    }

}
