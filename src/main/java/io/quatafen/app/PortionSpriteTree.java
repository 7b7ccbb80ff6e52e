/*
 * Holds one base sprite and one glow sprite for a portion and drives them from the portion's drawn
 * state. setSkinData picks the texture regions. update then either hides both sprites or sizes,
 * places and fades them each frame, depending on a caller-supplied visibility test of the drawn
 * point. The two draw methods render glow and base separately, so the caller decides the layering.
 * Both nodes start hidden with zero alpha, so nothing is drawn before the first update that passes
 * the test.
 */
package io.quatafen.app;

import com.badlogic.gdx.graphics.g2d.Batch;

import io.quatafen.app.game.AssetsJsonManager;
import io.quatafen.app.game.GameMode;
import io.quatafen.app.jdk8.BiFloatPredicate;

// Manager of portion sprites usage
public class PortionSpriteTree {

    /**
     * The single base/glow pair that setSkinData, update and both draw methods share.
     */
    protected final Segment segment;

    public PortionSpriteTree() {
        this.segment = new Segment(new SpriteNode(), new SpriteNode());
    }

    /*
     * Update
     */

    // Set used skin data
    public void setSkinData(AssetsJsonManager.PortionSkinData portion, AssetsJsonManager.TeamSkinData team, GameMode gameMode) {
        this.segment.baseNode.applyRegion(portion.baseRegion);

        // In TEAM2 mode with team data present, only the glow comes from the team's portion skin;
        // the base always keeps the portion's own region.
        final AssetsJsonManager.PortionSkinData glowData = (gameMode == GameMode.TEAM2 && team != null) ? team.portion : portion;
        this.segment.glowNode.applyRegion(glowData.glowRegion);
    }

    /*
     * Access
     */

    public void drawPortionGlow(Batch batch, float alpha) {
        this.segment.glowNode.drawSprite(batch, alpha);
    }

    public void drawPortionBase(Batch batch, float alpha) {
        this.segment.baseNode.drawSprite(batch, alpha);
    }

    public void update(Portion p, long timeMs, int deltaMs, BiFloatPredicate visibleTest) {
        if (!visibleTest.test(p.pointDrawenX, p.pointDrawenY)) {
            segment.hide();
        } else {
            // Glow radius pulses over time, offset by the portion's phase
            float radius = p.glowRadiusDrawen * ((float) Math.cos(p.phase + timeMs / 200.0) * 0.3f + 1f);
            // Power-ups get a tighter, stronger glow (1.2× radius at 0.8 opacity) than normal
            // portions (2× radius at 0.3). The base size is twice baseRadiusDrawen in both cases,
            // i.e. the diameter.
            if (p.isPowerUp) {
                segment.show(p.pointDrawenX, p.pointDrawenY,
                        p.baseRadiusDrawen * 2f,
                        p.opacityDrawen * 1.0f,
                        radius * 1.2f,
                        p.opacityDrawen * 0.8f
                );
            } else {
                segment.show(p.pointDrawenX, p.pointDrawenY,
                        p.baseRadiusDrawen * 2f,
                        p.opacityDrawen * 1.0f,
                        radius * 2f,
                        p.opacityDrawen * 0.3f
                );
            }
        }
    }

    public static class Segment {
        private final SpriteNode baseNode;
        private final SpriteNode glowNode;

        public Segment(SpriteNode baseNode, SpriteNode glowNode) {
            this.baseNode = baseNode;
            this.baseNode.setVisible(false);
            this.baseNode.setAlpha(0);
            this.glowNode = glowNode;
            this.glowNode.setVisible(false);
            this.glowNode.setAlpha(0);
        }

        public void show(float x, float y, float baseSize, float baseAlpha, float glowSize, float glowAlpha) {
            this.baseNode.setVisible(true);
            this.baseNode.setParams(x, y, baseSize);
            this.baseNode.setAlpha(baseAlpha);
            this.glowNode.setVisible(true);
            this.glowNode.setParams(x, y, glowSize);
            this.glowNode.setAlpha(glowAlpha);
        }

        /**
         * Only clears visibility and keeps the last alpha and vertices, so show must supply every
         * value again when the portion reappears.
         */
        public void hide() {
            this.baseNode.setVisible(false);
            this.glowNode.setVisible(false);
        }
    }


}
