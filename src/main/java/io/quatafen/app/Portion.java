/*
 * Holds one collectible on the map: its config, its server-given target position and size, and the
 * drawn values that follow those targets over time. MessageProcessor creates portions and sets
 * their targets when they are deleted or eaten. The frame update calls updateAppearance and
 * updateKinematics with the elapsed dt to move drawn values toward the targets and to refresh the
 * sprite tree. The eaten flag is set only from outside; this class never reads it.
 */
package io.quatafen.app;

import com.badlogic.gdx.math.MathUtils;

import io.quatafen.app.game.GameApp;
import io.quatafen.app.jdk8.BiFloatPredicate;
import io.quatafen.app.utils.Utils;

public class Portion {

    // ===========================================================
    // Fields
    // ===========================================================

    private final Config config;

    /**
     * Target position; the drawn position follows it unless setPoint is called with immediately
     * set.
     */
    public float pointX = 0;
    public float pointY = 0;

    public float pointDrawenX = 0;
    public float pointDrawenY = 0;

    /**
     * Delete and eat scale this value; updateAppearance derives the drawn sizes from it.
     */
    public float targetRadius = 0;
    private float targetOpacity = 0;
    private boolean eaten = false;

    /**
     * Drawn values start at 0 radius and full opacity, then move toward their targets.
     */
    public float baseRadiusDrawen = 0;
    public float glowRadiusDrawen = 0;
    public float opacityDrawen = 1;

    public boolean isPowerUp;

    /**
     * Random angle in [0, 2π) given to each portion at creation.
     */
    public float phase;

    private final PortionSpriteTree spriteTree;

    /**
     * Skin ids for power-up kinds; all of them are at least 80, so they count as power-ups.
     */
    public static final class SkinType {
        public static final byte VELOCITY = 81;
        public static final byte FLEXIBLE = 82;
        public static final byte MAGNETIC = 83;
        public static final byte X2 = 84;
        public static final byte X5 = 85;
        public static final byte X10 = 86;
        public static final byte ENERGY = 87;
        public static final byte ZOOM = 88;
        public static final byte COIN = 90;
    }

    // ===========================================================
    // Constructors
    // ===========================================================

    public Portion(Config config) {
        this.phase = MathUtils.random(MathUtils.PI2);
        this.config = config;
        // Power-ups ignore the sent radius and get a target radius of 1.
        this.isPowerUp = config.skin >= 80;
        this.targetRadius = this.isPowerUp ? 1f : config.radius;
        this.targetOpacity = 1;

        this.spriteTree = new PortionSpriteTree();
        GameApp GA = GameApp.getApp();
        // A team of 0 means no team skin is passed to the sprite tree.
        this.spriteTree.setSkinData(
                GA.assetsJsonManager.getPortionSkinById(config.skin),
                config.team == 0 ? null : GA.assetsJsonManager.getTeamSkinById(config.team),
                GA.engine.getGameParams().gameMode
        );
    }

    // ===========================================================
    // Getters & Setters
    // ===========================================================

    public Config getConfig() {
        return config;
    }

    /**
     * With immediately false only the target moves, and the drawn position catches up over later
     * updates.
     */
    public void setPoint(float x, float y, boolean immediately) {
        this.pointX = x;
        this.pointY = y;
        if (immediately) {
            this.pointDrawenX = x;
            this.pointDrawenY = y;
        }
    }

    public void updateAppearance(long timeMS, final int dt) {
        // The base radius is capped at 0.5 and the glow at 2.5: a power-up's radius 1 gives 0.5
        // and 1.5, and after being eaten (0.1) it gives 0.1 and 0.15.
        float target3radius = Math.min(0.5f, targetRadius * 1.0f);
        float target3glowRadius = Math.min(2.5f, targetRadius * 1.5f);
        // Each drawn value is passed, with its target, dt and the rate 0.0025, to
        // Utils.timeDeltaIncrement.
        baseRadiusDrawen = Utils.timeDeltaIncrement(baseRadiusDrawen, target3radius, dt, 0.0025f);
        glowRadiusDrawen = Utils.timeDeltaIncrement(glowRadiusDrawen, target3glowRadius, dt, 0.0025f);
        opacityDrawen = Utils.timeDeltaIncrement(opacityDrawen, this.targetOpacity, dt, 0.0025f);
    }

    /**
     * Updates the drawn position first, so the sprite tree sees this frame's position.
     */
    public void updateKinematics(long timeMS, final int dt, BiFloatPredicate visibleTest) {
        pointDrawenX = Utils.timeDeltaIncrement(pointDrawenX, this.pointX, dt, 0.0025f);
        pointDrawenY = Utils.timeDeltaIncrement(pointDrawenY, this.pointY, dt, 0.0025f);
        spriteTree.update(this, timeMS, dt, visibleTest);
    }

    public void setEaten(boolean eaten) {
        this.eaten = eaten;
    }

    public boolean isEaten() {
        return eaten;
    }

    public void setTargetOpacity(float targetOpacity) {
        this.targetOpacity = targetOpacity;
    }

    public float getTargetRadius() {
        return targetRadius;
    }

    public void setTargetRadius(float targetRadius) {
        this.targetRadius = targetRadius;
    }

    public float getBaseRadiusDrawen() {
        return baseRadiusDrawen;
    }

    public float getGlowRadiusDrawen() {
        return glowRadiusDrawen;
    }

    public float getOpacityDrawen() {
        return opacityDrawen;
    }

    public PortionSpriteTree getSpriteTree() {
        return spriteTree;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public static class Config {
        public int id = 0;
        /**
         * Stays 0 unless the mode is TEAM2, which also selects no team skin.
         */
        public byte team = 0;
        public float radius = 0;
        public byte skin = 0;
    }

}
