/*
 * A scene2d Stage with an extra draw that renders the whole actor tree under a single alpha
 * multiplier, so the UI can fade as a unit.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

public class CustomStage extends Stage {

    public CustomStage(Viewport viewport, SpriteBatch batch) {
        super(viewport, batch);
    }

    /**
     * Skips drawing when alpha is below 0.003 or the root is hidden. Otherwise it applies the
     * viewport, updates the camera and sets its projection before drawing the root between begin
     * and end.
     */
    public void draw(float alpha) {
        if (alpha < 0.003) return;

        Group root = getRoot();
        if (!root.isVisible()) return;

        Viewport viewport = getViewport();
        viewport.apply();

        Camera camera = viewport.getCamera();
        camera.update();

        Batch batch = getBatch();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        root.draw(batch, alpha);
        batch.end();
    }

}
