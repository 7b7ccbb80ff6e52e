/*
 * Draws nine tinted, rotated copies of one texture as drifting background clouds. Each cloud's
 * rotation, phase and alpha speed are randomised once when the class loads, while its orbit
 * frequencies and colour are fixed in the table. On every draw the wall-clock time moves each
 * cloud along a cosine/sine path around the world centre and pulses its transparency. Because of
 * this, motion continues smoothly without any stored per-frame state.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Desenha nuvens circulares, se movendo pela área.
 */
public class BackgroundView extends MyView {

    /**
     * Per-cloud settings, in the order angle, phase, vel, freqX, freqY, red, green, blue. Because
     * the array is static, the random values are picked once per class load and shared by every
     * instance of this view.
     */
    private static final CloudParams[] MENU_BG_OBST = {
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 1f, 2f, 1f, 0.4f, 0.66f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 1.5f, 1.5f, 1f, 0.53f, 0.53f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 2f, 1f, 1f, 0.66f, 0.4f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 3f, 2f, 0.66f, 1f, 0.4f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 2.5f, 2.5f, 0.53f, 1f, 0.53f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 2f, 3f, 0.4f, 1f, 0.66f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 5f, 4f, 0.4f, 0.66f, 1f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 4.5f, 4.5f, 0.53f, 0.53f, 1f),
            new CloudParams(MathUtils.random(2f * MathUtils.PI), MathUtils.random(2f * MathUtils.PI), MathUtils.random(0.1f, 0.5f), 4f, 5f, 0.66f, 0.4f, 1f),
    };

    private Texture texture = app.resourceManager.bgObstacle;

    public BackgroundView(Viewport viewport) {
        super("background", viewport);
    }

    @Override
    public void draw(float alpha) {

        // alpha multiplies each cloud's alpha below, so under 0.002 the clouds would be all but
        // invisible and nothing is drawn.
        if (alpha < 0.002f) {
            return;
        }

        Viewport viewport = getViewport();
        Batch batch = getStage().getBatch();

        // Centres the camera so world coordinates run from 0 to the world size, which the position
        // maths below assumes.
        viewport.apply(true);

        long time = System.currentTimeMillis();
        float worldWidth = viewport.getWorldWidth();
        float worldHeight = viewport.getWorldHeight();
        // Each cloud is a square 0.8 times the larger world side, e.g. 800 for a 1000×600 world,
        // so clouds overflow the shorter side.
        float cloudSize = Math.max(worldWidth, worldHeight) * 0.8f;
        batch.setProjectionMatrix(viewport.getCamera().combined);
        batch.begin();
        for (CloudParams data : MENU_BG_OBST) {
            // With time in ms and freqX 1, the horizontal swing repeats about every 78.5 s (2π /
            // 0.00008). Since x stays in -1..1, the cloud centre ranges from 10% to 90% of the
            // width.
            float x = (float) Math.cos(data.freqX * (0.00008 * time) + data.phase);
            float y = (float) Math.sin(data.freqY * (0.00008 * time));
            // Transparency swings between 0 and 0.4. A vel of 0.1 to 0.5 gives a period of about
            // 63 s down to 13 s, and the result is then scaled by the view alpha.
            float a = (float) Math.cos(data.phase + data.vel * (0.001 * time)) * 0.2f + 0.2f;
            batch.setColor(data.red, data.green, data.blue, a * alpha);
            // Subtracting half the cloud size centres the texture on the computed point. The
            // origin at half size makes the fixed rotation turn it about that same centre.
            batch.draw(
                    texture,
                    worldWidth * 0.5f + x * 0.4f * worldWidth - cloudSize * 0.5f,
                    worldHeight * 0.5f + y * 0.2f * worldHeight - cloudSize * 0.5f,
                    cloudSize / 2, cloudSize / 2,//origin
                    cloudSize, cloudSize,//size
                    1f, 1f,//scale
                    data.angle * MathUtils.radDeg,//rotation
                    0, 0,//source coords
                    texture.getWidth(), texture.getHeight(),//source size
                    false, false//flip
            );
        }
        batch.end();
    }

    private static class CloudParams {
        private final float angle;
        private final float phase;
        private final float vel;
        private final float freqX;
        private final float freqY;
        private final float red;
        private final float green;
        private final float blue;

        private CloudParams(float angle, float phase, float vel, float freqX, float freqY, float red, float green, float blue) {
            this.angle = angle;
            this.phase = phase;
            this.vel = vel;
            this.freqX = freqX;
            this.freqY = freqY;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

    }

}
