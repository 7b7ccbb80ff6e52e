/*
 * Models one worm body as a chain of up to 200 points, kept in three parallel arrays of
 * interleaved x,y values. nextPoints2f holds confirmed positions from step, predPoints2f is pushed
 * ahead in time from them, and currPoints2f eases toward predPoints2f each frame. setWeight sizes
 * the body, setPoints seeds all three arrays, and step moves the head, with followTheHead dragging
 * the rest of the chain behind it. Visibility decides whether a WormSpriteTree exists; one is
 * skinned from config when the worm becomes visible, and updateDrawPoints hands the worm to that
 * tree.
 */
package io.quatafen.app;

import io.quatafen.app.game.GameApp;
import io.quatafen.app.jdk8.BiFloatPredicate;
import io.quatafen.app.jdk8.FloatSupplier;
import io.quatafen.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class Worm {

    /**
     * Upper bound on the number of body points; each array below holds twice this many floats, one
     * x and one y per point.
     */
    private static final int MAX_POINTS_COUNT = 200;

    private Config config = new Config();

    private boolean  visible = false, alive = true;

    private boolean  haste       = false;
    private float    radiusWorm  = 0f;
    /**
     * Fractional part of the point count computed by setWeight; it weakens how closely the last
     * point follows.
     */
    private float    tailFullness = 0f;

    private float    opacityDrawen = 1.0f;
    private float    glowDrawen    = 0.0f;
    private float    score         = 0.0f;

    private final Map<Byte, Ability> abilities = new HashMap<>();   // matching id to ability

    /**
     * Game time that predPoints2f has been advanced to; 0 means nothing has been seeded yet, so
     * updateKinematics skips prediction.
     */
    private long    predTimeMs    = 0L;

    private int     pointsCount     = 0;
    /**
     * Point i sits at index 2i (x) and 2i+1 (y); only the first pointsCount pairs are meaningful.
     */
    private float[] nextPoints2f      = new float[MAX_POINTS_COUNT * 2];
    private float[] predPoints2f      = new float[MAX_POINTS_COUNT * 2];
    public  float[] currPoints2f      = new float[MAX_POINTS_COUNT * 2];
    private WormSpriteTree spriteTree_opt = null;

    private final GameParams gameParams;

    public Worm(GameParams gameParams) {
        this.gameParams = gameParams;
        setDefaults();
    }

    public void setDefaults() {
        // On the first call pointsCount is still 0, so setWeight only sizes the body and copies no
        // points.
        setWeight(0.25f);
        config.name  = "";
        alive        = true;
        abilities.clear();
        visible      = false;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------
    // Initial config & appearance
    //----------------------------------------------------------------------------------------------------------------------------------------------

    public void setConfig(Config config) {
        // The reference is stored as is, so later edits to the same Config object do not rebuild
        // the skin by themselves.
        this.config = config;
        // A visible worm rebuilds its skin from the new config.
        appearanceDidChange(false);
    }

    public Config getConfig() {
        return config;
    }

    public void setVisible(boolean visible) {
        boolean wasVisible = this.visible;
        this.visible = visible;
        // Passing the old value means the skin is rebuilt only on a hidden-to-visible transition.
        appearanceDidChange(wasVisible);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setWeight(float weight) {

        // Score is taken from the weight before the soft cap below is applied.
        score = 50.0f * weight;
        if (weight > gameParams.wormWeightMax) {
            // Above wormWeightMax the weight becomes max + sigma*atan((w-max)/sigma), which keeps
            // growing but never passes max + sigma*pi/2.
            double arg = (weight - gameParams.wormWeightMax) / gameParams.wormWeightSigma;
            weight = (float) (gameParams.wormWeightMax + gameParams.wormWeightSigma * Math.atan(arg));
        }

        float width, pointsTotal;
        int pointsOld;

        // For weight 0.25: 1.25^0.7071 ≈ 1.171, so width = sqrt(25 + 4.684) ≈ 5.448, which gives
        // pointsTotal ≈ 3.24 (3 points, tailFullness 0.24) and radius ≈ 0.248.
        width = (float) Math.sqrt(25 + 4 * Math.pow(5 * weight, 0.707106781186548));
        pointsTotal = Math.min(MAX_POINTS_COUNT, Math.max(3, 5 * (width - 5) + 1));
        pointsOld = pointsCount;

        radiusWorm = 0.025f * (5.0f + 0.9f * width);
        pointsCount = (int) pointsTotal;
        tailFullness = pointsTotal - pointsCount;
        // Only growth needs filling: new slots copy the old tail point in all three arrays, so the
        // new points start stacked on the tail rather than on stale data. Shrinking simply
        // truncates.
        if (pointsOld > 0 && pointsOld < pointsCount) {
            // Fill with the last point
            float lastExistingX = nextPoints2f[pointsOld * 2 - 2];
            float lastExistingY = nextPoints2f[pointsOld * 2 - 1];
            float lastExistingNewX = predPoints2f[pointsOld * 2 - 2];
            float lastExistingNewY = predPoints2f[pointsOld * 2 - 1];
            float lastExistingCurrX = currPoints2f[pointsOld * 2 - 2];
            float lastExistingCurrY = currPoints2f[pointsOld * 2 - 1];
            for (int i = pointsOld; i < pointsCount; i += 1) {
                nextPoints2f[i * 2 + 0] = lastExistingX;
                nextPoints2f[i * 2 + 1] = lastExistingY;
                predPoints2f[i * 2 + 0] = lastExistingNewX;
                predPoints2f[i * 2 + 1] = lastExistingNewY;
                currPoints2f[i * 2 + 0] = lastExistingCurrX;
                currPoints2f[i * 2 + 1] = lastExistingCurrY;
            }
        }
    }

    /**
     * Reads 2*pointsCount values from the supplier in x,y order and writes the same values to all
     * three arrays, so the next interpolation starts without a jump.
     */
    public void setPoints(long predTimeMs, FloatSupplier supplier, int pointsCount) {
        this.predTimeMs           = predTimeMs;
        this.pointsCount          = pointsCount;
        for (int i = 0; i < this.pointsCount; i++) {
            currPoints2f[i * 2 + 0] = predPoints2f[i * 2 + 0] = nextPoints2f[i * 2 + 0] = supplier.get();
            currPoints2f[i * 2 + 1] = predPoints2f[i * 2 + 1] = nextPoints2f[i * 2 + 1] = supplier.get();
        }
    }

    public void step(long predTimeMs, float next_x, float next_y, boolean haste) {
        this.predTimeMs = predTimeMs;
        this.haste      = haste;
        // After the confirmed head move, the prediction restarts from the confirmed state.
        followTheHead(next_x, next_y, pointsCount, nextPoints2f);
        for (int i = 0; i < pointsCount; i++) {
            predPoints2f[i * 2 + 0] = nextPoints2f[i * 2 + 0];
            predPoints2f[i * 2 + 1] = nextPoints2f[i * 2 + 1];
        }
    }

    /**
     * Needs at least 2 points (setWeight gives at least 3), and changes nothing if the head did
     * not move. Each weight set nm + 2k sums to 1. With radius 0.25 and dist 0.25, k = 0.5 and nm
     * = 0, so a point moves to the midpoint of its old self and the old previous point; larger
     * moves pull it toward the new previous point.
     */
    public void followTheHead(float headX, float headY, int pointsCount, float [] points) {
        float prev_x = points[0];
        float prev_y = points[1];
        float dist = (float) Math.hypot(prev_x - headX, prev_y - headY);
        if (dist > 0) {
            points[0] = headX;
            points[1] = headY;

            float k = radiusWorm / (radiusWorm + dist);
            float nm = 1 - 2 * k;
            for (int i = 1; i < pointsCount - 1; i++) {
                float curr_x = points[i * 2];
                points[i * 2] = points[i * 2 - 2] * nm + (prev_x + curr_x) * k;
                // prev_x and prev_y keep the previous point's old value, because the array is
                // overwritten in place.
                prev_x = curr_x;

                float curr_y = points[i * 2 + 1];
                points[i * 2 + 1] = points[i * 2 - 1] * nm + (prev_y + curr_y) * k;
                prev_y = curr_y;
            }

            // With tailFullness 0, k is 0 and nm is 1, so the last point lands exactly on the new
            // second-to-last point.
            k = tailFullness * radiusWorm / (tailFullness * radiusWorm + dist);
            nm = 1 - 2 * k;
            points[pointsCount * 2 - 2] = points[pointsCount * 2 - 4] * nm + (points[pointsCount * 2 - 2] + prev_x) * k;
            points[pointsCount * 2 - 1] = points[pointsCount * 2 - 3] * nm + (points[pointsCount * 2 - 1] + prev_y) * k;
        }
    }

    public void updateAppearance(long timeNowMs, int deltaTimeMs) {

        // Animate opacity shading
        final float targetOpacity = this.alive
                ? (this.haste ? (float) Math.cos(timeNowMs / 400.0 * Math.PI) * 0.1f + 0.9f : 1)
                : 0.0f;
        this.opacityDrawen = Utils.timeDeltaIncrement(this.opacityDrawen, targetOpacity, deltaTimeMs, 0.00125f);
        this.glowDrawen = Utils.timeDeltaIncrement(this.glowDrawen, (this.alive && !this.haste) ? 0.0f : 1.0f, deltaTimeMs, 0.0025f);
        if (this.spriteTree_opt != null) this.spriteTree_opt.alpha = this.opacityDrawen;
    }

    public void updateKinematics(long timeNowMs, int deltaTimeMs, BiFloatPredicate visibleTest) {
        // Prediction runs only for a live, visible, seeded worm.
        if (this.alive && this.visible && this.predTimeMs > 0) {
            long   dtime;
            float  dx, dy, length;

            // Fill very long lags
            while ((dtime = timeNowMs - this.predTimeMs) > 0) {
                float prevGameTimeStepMs = 95;      // fixed prediction step
                this.predTimeMs += (long) prevGameTimeStepMs;
                dx = this.predPoints2f[0] - this.predPoints2f[2];
                dy = this.predPoints2f[1] - this.predPoints2f[3];
                length = (float) Math.hypot(dx, dy);
                // The head keeps moving along the line from the second point to the head at 4
                // units/s, or 8 when hasting; one hasted step adds 0.76.
                float newHeadX = this.predPoints2f[0] + dx / length * (this.haste ? 8.0f : 4.0f) * prevGameTimeStepMs / 1000.0f;
                float newHeadY = this.predPoints2f[1] + dy / length * (this.haste ? 8.0f : 4.0f) * prevGameTimeStepMs / 1000.0f;
                followTheHead(newHeadX, newHeadY, this.pointsCount, this.predPoints2f);
            }

            // Interpolate by last two points
            float kIpol = Math.min(0.5f, (1.0f * deltaTimeMs) / (-1 * dtime + deltaTimeMs));
            for (int i = 0; i < this.pointsCount; i++) {
                this.currPoints2f[i * 2]     = this.currPoints2f[i * 2 + 0] + kIpol * (this.predPoints2f[i * 2 + 0] - this.currPoints2f[i * 2 + 0]);
                this.currPoints2f[i * 2 + 1] = this.currPoints2f[i * 2 + 1] + kIpol * (this.predPoints2f[i * 2 + 1] - this.currPoints2f[i * 2 + 1]);
            }
        }

        // The sprite update runs even when prediction was skipped.
        updateDrawPoints(timeNowMs, deltaTimeMs, visibleTest);
    }

    public void updateDrawPoints(long timeNowMs, int deltaTimeMs, BiFloatPredicate visibleTest) {

        // Update sprite data
        if (this.spriteTree_opt != null) {
            this.spriteTree_opt.updateByReferencePoints(this, timeNowMs, deltaTimeMs, visibleTest);
        }
    }

    // Drops the sprite tree when hidden; rebuilds the skin when the worm has just become visible
    private void appearanceDidChange(boolean wasVisible) {
        if (!visible) {
            spriteTree_opt = null;
        } else if (!wasVisible) {
            appearanceChanged();
        }
    }

    /**
     * Reuses an existing tree, then looks up each skin part by its config id through the app's
     * asset manager, together with the engine's current game mode.
     */
    private void appearanceChanged() {
        GameApp app = GameApp.getApp();
        if (spriteTree_opt == null) {
            spriteTree_opt = new WormSpriteTree();
        }
        spriteTree_opt.setSkinData(
            app.assetsJsonManager.getWormSkinById(config.skin),
            app.assetsJsonManager.getEyesSkinById(config.eyes),
            app.assetsJsonManager.getMouthSkinById(config.mouth),
            app.assetsJsonManager.getGlassesSkinById(config.glasses),
            app.assetsJsonManager.getHatSkinById(config.hat),
            app.assetsJsonManager.getTeamSkinById(config.team),
            app.engine.getGameParams().gameMode
        );
    }

    //==============================================================================================================================================
    //                                                              >>> Getters <<<
    //==============================================================================================================================================

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        // Alive affects the opacity and glow targets and gates prediction in updateKinematics.
        this.alive = alive;
    }

    public float getOpacityDrawen() {
        return opacityDrawen;
    }

    public float getGlowDrawen() {
        return glowDrawen;
    }

    public WormSpriteTree getSpriteTree_opt() {
        return spriteTree_opt;
    }

    public float getScore() {
        return score;
    }

    public float getRadiusWorm() {
        return radiusWorm;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    public boolean isHaste() {
        return haste;
    }

    public Map<Byte, Ability> getAbilities() {
        // Returns the live map, so callers' changes alter this worm; setDefaults clears it.
        return abilities;
    }
    
    /**
     * Plain mutable appearance holder; team and the five skin ids select the assets looked up in
     * appearanceChanged.
     */
    public static class Config {
        public short  id    = 0;
        public byte   team  = 0;
        public short  skin  = 0, eyes = 0, mouth = 0, glasses = 0, hat = 0;
        public String name  = "";
    }
}
