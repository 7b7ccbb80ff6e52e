/*
 * Turns a worm's chain of reference points into a smooth row of sprite segments and draws them
 * with face parts and ability effects. updateByReferencePoints must run before drawWorm in each
 * frame. It fills the preallocated segments with interpolated positions, sizes and angles, sets
 * segmentCount, and switches the magnet and velocity effects on or off. drawWorm then reads the
 * head segment's position, angle and size to place the effects and face parts. setSkinData assigns
 * texture regions to the segments and resizes the face part lists, independent of the per-frame
 * state.
 */
package io.quatafen.app;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

import io.quatafen.app.game.AssetsJsonManager;
import io.quatafen.app.game.GameApp;
import io.quatafen.app.game.GameMode;
import io.quatafen.app.game.Region;
import io.quatafen.app.jdk8.BiFloatPredicate;
import io.quatafen.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WormSpriteTree {
    /**
     * Fixed pool size. Since segmentCount is 4 * points - 3, at most 200 reference points fit (4 *
     * 200 - 3 = 797).
     */
    private static final int MAX_SEGMENTS_COUNT = 797;
    /**
     * Phase step in radians between neighbouring segments in the glow wave; 20 segments advance
     * the sine by about 6.28, close to one full wave.
     */
    private static final float GLOW_FUNC_VELOCITY = 0.31415927f;

    /**
     * Each group of interpolation weights below sums to 1 (for example 0.64453125 + 0.45703125 -
     * 0.1015625 = 1). So every interpolated segment is an affine mix of reference points, and
     * points on a straight chain stay on that line.
     */
    private static final float HEAD_LEAD_WEIGHT = 0.94921875f;
    private static final float HEAD_NEAR_WEIGHT = 0.64453125f;
    private static final float HEAD_CENTER_WEIGHT = 3f / 4f;
    private static final float HEAD_ADJ_WEIGHT = 0.45703125f;
    private static final float HEAD_MID_WEIGHT = 3f / 8f;
    private static final float HEAD_FAR_WEIGHT = 0.15234375f;

    /**
     * Applied to the outer point of a three-point head or tail blend, these cancel the excess of
     * the two positive weights, which sum to 1.1015625 or 1.125.
     */
    private static final float TAIL_WEIGHT_A = -0.1015625f;
    private static final float TAIL_WEIGHT_B = -0.125f;
    private static final float TAIL_WEIGHT_C = -0.1015625f;

    /**
     * Four-point interior blend. The second and fourth segment of a span use these weights in
     * mirrored order, and -0.06640625 + 0.84375 + 0.2578125 - 0.03515625 = 1.
     */
    private static final float NEXT_WEIGHT_MAIN = 0.84375f;
    private static final float PREV2_WEIGHT_NEG_SMALL = -0.06640625f;
    private static final float NEXT2_WEIGHT_SMALL = 0.2578125f;
    private static final float PREV2_WEIGHT_NEG_TINY = -0.03515625f;

    /**
     * Midpoint blend: the two inner points are weighted equally, and 2 * 0.5625 - 2 * 0.0625 = 1.
     */
    private static final float SYMMETRIC_EDGE_WEIGHT = -0.0625f;
    private static final float SYMMETRIC_CENTER_WEIGHT = 0.5625f;


    /**
     * Preallocated pool. Only the first segmentCount entries are drawn; the rest keep whatever
     * state they last had.
     */
    public Segment[] segmentArray;
    public int segmentCount;

    /**
     * Eye, mouth, hat and glasses sprites, all placed on the head segment at draw time.
     */
    public FaceNode face;
    protected VelocityNode velocity;

    protected MagnetNode magnet;

    /**
     * Own opacity, multiplied by the caller's parentAlpha for every sprite. It starts at 0, so
     * nothing shows until it is set.
     */
    public float alpha;

    /**
     * Creates every segment and effect node up front so that per-frame updates only reuse objects.
     * The effect node constructors read regions from GameApp.getApp(), so the app must already
     * exist.
     */
    public WormSpriteTree() {
        alpha = 0f;
        segmentCount = 0;
        segmentArray = new Segment[MAX_SEGMENTS_COUNT];
        for(int i = 0; i < MAX_SEGMENTS_COUNT; i++) {
            segmentArray[i] = new Segment(new SpriteNode(), new SpriteNode());
        }
        this.face = new FaceNode();

        this.velocity = new VelocityNode();

        this.magnet = new MagnetNode();
    }

    /**
     * Nothing is drawn until updateByReferencePoints has set a nonzero segmentCount.
     */
    public void drawWorm(SpriteBatch batch, float parentAlpha) {
        if(segmentCount == 0)
            return;
        float alphaCurr = alpha * parentAlpha;

        // Effects are anchored to the head's current position, angle and size, and are skipped
        // while the head sprite is hidden.
        if(segmentArray[0].isVisible()) {
            float headX = segmentArray[0].getX();
            float headY = segmentArray[0].getY();
            float headAngle = segmentArray[0].getAngle();
            float headSize = segmentArray[0].getBaseSize();

            if(magnet.visible) {
                // Each ring's parameter p lies in (0, 1] and gives size (4.5p + 0.5) times the
                // head size and opacity 1 - p. At p = 1 a ring is five head sizes wide and
                // invisible; at p = 0.2 it is 1.4 head sizes wide at 0.8 opacity.
                for(int i = 0; i < magnet.nodeArray.length; i++) {
                    SpriteNode magNode = magnet.nodeArray[i];
                    float magParam = magnet.paramArray[i];
                    magNode.setParams(headX, headY, (4.5f * magParam + 0.5f) * headSize, headAngle);
                    magNode.drawSprite(batch, (1f - magParam) * alphaCurr);
                }
            }
            if(velocity.visible) {
                SpriteNode velNode = velocity.node;
                velNode.setParams(headX, headY, headSize, headAngle);
                velNode.drawSprite(batch, velocity.alpha * alphaCurr);
            }
        }

        // Back to front from the tail, each step draws the glow of the segment nearer the head
        // before the base of the current segment. Each base therefore covers part of the next
        // glow, and the head base, drawn last, lies on top of the body.
        segmentArray[segmentCount - 1].glowNode.drawSprite(batch, alphaCurr);
        for(int i = segmentCount - 1; i >= 1; i--) {
            segmentArray[i-1].glowNode.drawSprite(batch, alphaCurr);
            segmentArray[i].baseNode.drawSprite(batch, alphaCurr);
        }
        segmentArray[0].baseNode.drawSprite(batch, alphaCurr);

        // Face parts are drawn after the body so they cover the head. Within each list, later
        // entries cover earlier ones.
        if(segmentArray[0].isVisible()) {
            float headX = segmentArray[0].getX();
            float headY = segmentArray[0].getY();
            float headAngle = segmentArray[0].getAngle();
            float headSize = segmentArray[0].getBaseSize();

            for(int i = 0; i < face.eyesNodeArray.size(); i++) {
                SpriteNode eyeNode = face.eyesNodeArray.get(i);
                eyeNode.setParams(headX, headY, headSize, headAngle);
                eyeNode.drawSprite(batch, alphaCurr);
            }

            for(int i = 0; i < face.mouthNodeArray.size(); i++) {
                SpriteNode mouthSubNode = face.mouthNodeArray.get(i);
                mouthSubNode.setParams(headX, headY, headSize, headAngle);
                mouthSubNode.drawSprite(batch, alphaCurr);
            }

            for(int i = 0; i < face.hatNodeArray.size(); i++) {
                SpriteNode hatSubNode = face.hatNodeArray.get(i);
                hatSubNode.setParams(headX, headY, headSize, headAngle);
                hatSubNode.drawSprite(batch, alphaCurr);
            }

            for(int i = 0; i < face.glassesNodeArray.size(); i++) {
                SpriteNode glassesSubNode = face.glassesNodeArray.get(i);
                glassesSubNode.setParams(headX, headY, headSize, headAngle);
                glassesSubNode.drawSprite(batch, alphaCurr);
            }
        }
    }

    /**
     * Regions repeat over the whole pool by index modulo their count; with 3 base regions, segment
     * 7 gets region 1. If either the base or glow array is empty, no segment region changes. In
     * TEAM2 mode the glow comes from the team skin instead of the worm skin.
     */
    public void setSkinData(AssetsJsonManager.WormSkinData wormSkin,
                            AssetsJsonManager.WearSkinData eyesSkin,
                            AssetsJsonManager.WearSkinData mouthSkin,
                            AssetsJsonManager.WearSkinData glassesSkin,
                            AssetsJsonManager.WearSkinData hatSkin,
                            AssetsJsonManager.TeamSkinData teamSkin,
                            GameMode gameMode) {
        Region[] baseRegionArray = wormSkin.baseRegion;
        Region[] glowRegionArray = gameMode == GameMode.TEAM2 ? teamSkin.worm.glowRegion : wormSkin.glowRegion;

        if(baseRegionArray.length > 0 && glowRegionArray.length > 0) {
            for(int i = 0; i < segmentArray.length; i++) {
                segmentArray[i].baseNode.applyRegion(baseRegionArray[i % baseRegionArray.length]);
                segmentArray[i].glowNode.applyRegion(glowRegionArray[i % glowRegionArray.length]);
            }
        }

        // Each face list is grown or trimmed to its skin's region count, so a skin with no regions
        // leaves that face part empty.
        face.applySubNodes(face.eyesNodeArray, new ArrayList<>(Arrays.asList(eyesSkin.baseRegion)));
        face.applySubNodes(face.mouthNodeArray, new ArrayList<>(Arrays.asList(mouthSkin.baseRegion)));
        face.applySubNodes(face.hatNodeArray, new ArrayList<>(Arrays.asList(hatSkin.baseRegion)));
        face.applySubNodes(face.glassesNodeArray, new ArrayList<>(Arrays.asList(glassesSkin.baseRegion)));
    }

    /**
     * Glow wave state, refreshed at the start of updateByReferencePoints before any glowSizeFunc
     * call in that pass.
     */
    private double glowFuncPhase;
    private float glowFuncA;
    private float glowFuncB;
    /**
     * Glow size of segment n is A + B * sin(0.31415927 n - phase). It swings around 1.5 times the
     * worm size with amplitude 0.15 times that size times getGlowDrawen().
     */
    private float glowSizeFunc(int segNumber) {
        return glowFuncA + glowFuncB * (float)Math.sin(segNumber * GLOW_FUNC_VELOCITY - glowFuncPhase);
    }

    /**
     * Reads the worm's flat x,y array. pointsCount must be at least 3, since the head block reads
     * indices up to 5 and the tail block reads six values before the end. pointTest decides per
     * reference point whether the segments built from it show or hide, but indices advance either
     * way, so every span keeps its fixed slots.
     */
    public void updateByReferencePoints(Worm worm, long glCurrentTimeMillis, int deltaMillis, BiFloatPredicate pointTest) {
        float sizeWorm = worm.getRadiusWorm() * 2f;
        float[] currPoints2f = worm.currPoints2f;

        int pointsCount = worm.getPointsCount();

        // The head adds four segments, each middle point four, and the tail five. So 3 points give
        // 9 segments (4 + 5), and 4 points give 13 (4 + 4 + 5).
        segmentCount = pointsCount * 4 - 3;


        // Phase grows by pi every 400 ms, so the wave repeats every 800 ms and travels along the
        // body.
        glowFuncPhase = glCurrentTimeMillis / 400d * Math.PI;
        glowFuncA = sizeWorm * 1.5f;
        glowFuncB = sizeWorm * .15f * worm.getGlowDrawen();

        int outIdx = 0;

        // Point 0 alone decides the head block. Segments 0 to 3 lie between points 0 and 1, with
        // segment 0 exactly on point 0.
        if(pointTest.test(currPoints2f[0], currPoints2f[1])) {
            // The head angle is atan2 of (2 * p0 + p2) - 3 * p1 per axis: three times the vector
            // from point 1 to the mix (2 * p0 + p2) / 3.
            segmentArray[0].show(currPoints2f[0], currPoints2f[1],
                    sizeWorm,
                    glowSizeFunc(0),
                    MathUtils.atan2(
                            ((currPoints2f[5] + 2f * currPoints2f[1]) - 3f * currPoints2f[3]),
                            (currPoints2f[4] + 2f * currPoints2f[0]) - 3f * currPoints2f[2]));

            // Segments 1 to 3 blend points 0, 1 and 2 with shifting weights, from mostly point 0
            // (0.64453125) to mostly point 1 (0.94921875). Each angle uses both neighbours;
            // segment i + 1 is not placed yet in this pass, so its position from the previous call
            // is used.
            segmentArray[1].show(currPoints2f[0] * HEAD_NEAR_WEIGHT + currPoints2f[2] * HEAD_ADJ_WEIGHT + currPoints2f[4] * TAIL_WEIGHT_A,
                    currPoints2f[1] * HEAD_NEAR_WEIGHT + currPoints2f[3] * HEAD_ADJ_WEIGHT + currPoints2f[5] * TAIL_WEIGHT_A,
                    sizeWorm,
                    glowSizeFunc(1),
                    Segment.angleBetween(segmentArray[0], segmentArray[2]));

            segmentArray[2].show(currPoints2f[2] * HEAD_CENTER_WEIGHT + currPoints2f[0] * HEAD_MID_WEIGHT + currPoints2f[4] * TAIL_WEIGHT_B,
                    currPoints2f[3] * HEAD_CENTER_WEIGHT + currPoints2f[1] * HEAD_MID_WEIGHT + currPoints2f[5] * TAIL_WEIGHT_B,
                    sizeWorm,
                    glowSizeFunc(2),
                    Segment.angleBetween(segmentArray[1], segmentArray[3]));

            segmentArray[3].show(currPoints2f[2] * HEAD_LEAD_WEIGHT + currPoints2f[0] * HEAD_FAR_WEIGHT + currPoints2f[4] * TAIL_WEIGHT_A,
                    currPoints2f[3] * HEAD_LEAD_WEIGHT + currPoints2f[1] * HEAD_FAR_WEIGHT + currPoints2f[5] * TAIL_WEIGHT_A,
                    sizeWorm,
                    glowSizeFunc(3),
                    Segment.angleBetween(segmentArray[2], segmentArray[4]));

            outIdx += 4;
        } else {
            segmentArray[0].hide();
            segmentArray[1].hide();
            segmentArray[2].hide();
            segmentArray[3].hide();

            // The index still skips the four hidden slots so later spans land in their fixed
            // positions.
            outIdx += 4;
        }


        // Covers points 1 to pointsCount - 3, with x at index i; the span to the last point is
        // left to the tail block. The point itself is the first of four segments, and the other
        // three move from mostly this point to mostly the next one.
        for(int i = 2; i < pointsCount * 2 - 4; i += 2) {
            if(pointTest.test(currPoints2f[i], currPoints2f[i + 1])) {
                segmentArray[outIdx].show(currPoints2f[i], currPoints2f[i + 1],
                        sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
                outIdx++;

                // Второй в сегменте
                segmentArray[outIdx].show(currPoints2f[i - 2] * PREV2_WEIGHT_NEG_SMALL + currPoints2f[i] * NEXT_WEIGHT_MAIN + currPoints2f[i + 2] * NEXT2_WEIGHT_SMALL + currPoints2f[i + 4] * PREV2_WEIGHT_NEG_TINY,
                        currPoints2f[i - 1] * PREV2_WEIGHT_NEG_SMALL + currPoints2f[i + 1] * NEXT_WEIGHT_MAIN + currPoints2f[i + 3] * NEXT2_WEIGHT_SMALL + currPoints2f[i + 5] * PREV2_WEIGHT_NEG_TINY,
                        sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
                outIdx++;

                // Третий в сегменте
                segmentArray[outIdx].show(currPoints2f[i - 2] * SYMMETRIC_EDGE_WEIGHT + currPoints2f[i] * SYMMETRIC_CENTER_WEIGHT + currPoints2f[i + 2] * SYMMETRIC_CENTER_WEIGHT + currPoints2f[i + 4] * SYMMETRIC_EDGE_WEIGHT,
                        currPoints2f[i - 1] * SYMMETRIC_EDGE_WEIGHT + currPoints2f[i + 1] * SYMMETRIC_CENTER_WEIGHT + currPoints2f[i + 3] * SYMMETRIC_CENTER_WEIGHT + currPoints2f[i + 5] * SYMMETRIC_EDGE_WEIGHT,
                        sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
                outIdx++;

                // Четвертый в сегменте
                segmentArray[outIdx].show(currPoints2f[i - 2] * PREV2_WEIGHT_NEG_TINY + currPoints2f[i] * NEXT2_WEIGHT_SMALL + currPoints2f[i + 2] * NEXT_WEIGHT_MAIN + currPoints2f[i + 4] * PREV2_WEIGHT_NEG_SMALL,
                        currPoints2f[i - 1] * PREV2_WEIGHT_NEG_TINY + currPoints2f[i + 1] * NEXT2_WEIGHT_SMALL + currPoints2f[i + 3] * NEXT_WEIGHT_MAIN + currPoints2f[i + 5] * PREV2_WEIGHT_NEG_SMALL,
                        sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
                outIdx++;
            } else {
                segmentArray[outIdx].hide();
                segmentArray[outIdx+1].hide();
                segmentArray[outIdx+2].hide();
                segmentArray[outIdx+3].hide();

                outIdx += 4;
            }
        }

        // Tail block: point pointsCount - 2 decides five segments. These are that point, three
        // blends toward the last point using the head weights mirrored, and the last point itself.
        // outIdx equals segmentCount - 5 here, so the hide branch clears the same five slots.
        int last = pointsCount * 2;
        if(pointTest.test(currPoints2f[last - 4], currPoints2f[last - 3])) {
            segmentArray[outIdx].show(currPoints2f[last - 4], currPoints2f[last - 3],
                            sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
            outIdx++;
            segmentArray[outIdx].show(currPoints2f[last - 6] * TAIL_WEIGHT_C + currPoints2f[last - 4] * HEAD_LEAD_WEIGHT + currPoints2f[last - 2] * HEAD_FAR_WEIGHT,
                            currPoints2f[last - 5] * TAIL_WEIGHT_C + currPoints2f[last - 3] * HEAD_LEAD_WEIGHT + currPoints2f[last - 1] * HEAD_FAR_WEIGHT,
                            sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
            outIdx++;
            segmentArray[outIdx].show(currPoints2f[last - 6] * TAIL_WEIGHT_B + currPoints2f[last - 4] * HEAD_CENTER_WEIGHT + currPoints2f[last - 2] * HEAD_MID_WEIGHT,
                            currPoints2f[last - 5] * TAIL_WEIGHT_B + currPoints2f[last - 3] * HEAD_CENTER_WEIGHT + currPoints2f[last - 1] * HEAD_MID_WEIGHT, sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
            outIdx++;
            segmentArray[outIdx].show(currPoints2f[last - 6] * TAIL_WEIGHT_C + currPoints2f[last - 4] * HEAD_ADJ_WEIGHT + currPoints2f[last - 2] * HEAD_NEAR_WEIGHT,
                            currPoints2f[last - 5] * TAIL_WEIGHT_C + currPoints2f[last - 3] * HEAD_ADJ_WEIGHT + currPoints2f[last - 1] * HEAD_NEAR_WEIGHT, sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 1]));
            outIdx++;
            // The last segment has no successor, so its angle is the direction from itself back to
            // the segment before it.
            segmentArray[outIdx].show(currPoints2f[last - 2], currPoints2f[last - 1],
                            sizeWorm, glowSizeFunc(outIdx), Segment.angleBetween(segmentArray[outIdx - 1], segmentArray[outIdx + 0]));
        } else {
            segmentArray[segmentCount - 5].hide();
            segmentArray[segmentCount - 4].hide();
            segmentArray[segmentCount - 3].hide();
            segmentArray[segmentCount - 2].hide();
            segmentArray[segmentCount - 1].hide();
        }

        // An effect shows only with a visible head segment and an enabled ability of that type; a
        // null lookup result counts as off.
        Ability magnetPower = worm.getAbilities().get(Ability.MAGNETIC_TYPE);
        if(segmentArray[0].isVisible() && magnetPower != null && magnetPower.isEnabled())
            magnet.show(worm, glCurrentTimeMillis, deltaMillis);
        else
            magnet.hide();

        Ability velocityPower = worm.getAbilities().get(Ability.VELOCITY_TYPE);
        if(segmentArray[0].isVisible() && velocityPower != null && velocityPower.isEnabled())
            velocity.show(worm, glCurrentTimeMillis, deltaMillis);
        else
            velocity.hide();
    }

    public static class FaceNode {
        public List<SpriteNode> eyesNodeArray = new ArrayList<>();
        public List<SpriteNode> mouthNodeArray = new ArrayList<>();

        public List<SpriteNode> glassesNodeArray = new ArrayList<>();
        public List<SpriteNode> hatNodeArray = new ArrayList<>();

        /**
         * Reuses existing nodes, appending new ones or dropping from the end until the list size
         * equals the region count, then gives node i region i.
         */
        public void applySubNodes(List<SpriteNode> array, List<Region> regions) {
            while(regions.size() > array.size())
                array.add(new SpriteNode());
            while(regions.size() < array.size())
                array.remove(array.size() - 1);
            for(int i = 0; i < regions.size(); i++)
                array.get(i).applyRegion(regions.get(i));
        }
    }

    /**
     * Holds one sprite with the flex region, a visibility flag, and a sine of the time (one radian
     * per 400 ms) that is set on each show.
     */
    private static class FlexNode {
        private boolean visible;
        private SpriteNode node;

        private float sinus;

        public FlexNode() {
            visible = false;
            node = new SpriteNode();
            sinus = 0f;

            node.applyRegion(GameApp.getApp().resourceManager.flexRegion);
        }

        public void show(Worm worm, long glCurrentTimeMillis, int deltaMillis) {
            this.visible = true;

            this.sinus = (float)Math.sin(glCurrentTimeMillis / 400d);
        }

        public void hide() {
            this.visible = false;
        }
    }

    /**
     * Glow sprite drawn over the head, with its own alpha that drawWorm multiplies into the worm's
     * opacity.
     */
    private static class VelocityNode {
        private boolean visible;
        private SpriteNode node;

        private float alpha;

        public VelocityNode() {
            visible = false;
            node = new SpriteNode();
            alpha = 0f;

            node.applyRegion(GameApp.getApp().resourceManager.velocityRegion);
        }

        public void show(Worm worm, long glCurrentTimeMillis, int deltaMillis) {
            this.visible = true;
            // Passes the current alpha, 0.9 while worm.isHaste() is true or 0.2 otherwise, the
            // frame time and 0.0025 to Utils.timeDeltaIncrement, and keeps the result.
            alpha = Utils.timeDeltaIncrement(alpha, worm.isHaste() ? 0.9f : 0.2f, deltaMillis, 0.0025f);
        }

        public void hide() {
            this.visible = false;
        }
    }

    /**
     * Four sprites sharing the magnet region, each with its own time-based parameter that drawWorm
     * turns into size and opacity.
     */
    private static class MagnetNode {
        private boolean visible;
        private SpriteNode[] nodeArray;
        private float[] paramArray;

        public MagnetNode() {
            visible = false;
            nodeArray = new SpriteNode[]{
                    new SpriteNode(),
                    new SpriteNode(),
                    new SpriteNode(),
                    new SpriteNode()
            };
            paramArray = new float[4];

            GameApp app = GameApp.getApp();

            for(int i = 0; i < nodeArray.length; i++) {
                nodeArray[i].applyRegion(app.resourceManager.magnetRegion);
            }
        }

        public void show(Worm worm, long glCurrentTimeMillis, int deltaMillis) {
            this.visible = true;

            // Parameters are a quarter apart and fall by 1 per second, wrapping from just above 0
            // back to 1. At 1.3 s they are 0.7, 0.45, 0.2 and 0.95, so each ring shrinks and
            // becomes more opaque for one second before jumping back.
            double glTimeSeconds = glCurrentTimeMillis / 1000d;
            double step = 1d / paramArray.length;
            for(int i = 0; i < paramArray.length; i++)
                paramArray[i] = (float)(1d - (i * step + glTimeSeconds) % 1d);
        }

        public void hide() {
            this.visible = false;
        }
    }

    /**
     * Pairs a base and a glow sprite that share position and angle and differ only in size. The
     * base sprite holds the state read by the getters and isVisible.
     */
    public static class Segment {
        public final SpriteNode baseNode;
        public final SpriteNode glowNode;

        public Segment(SpriteNode base, SpriteNode glow) {
            this.baseNode = base;
            this.baseNode.setVisible(false);
            this.glowNode = glow;
            this.glowNode.setVisible(false);
        }

        /**
         * Cos and sin are computed once and passed to both nodes.
         */
        public void show(float x, float y, float baseSize, float glowSize, float angle) {
            float cos = MathUtils.cos(angle);
            float sin = MathUtils.sin(angle);
            baseNode.setVisible(true);
            baseNode.setParams(x, y, baseSize, angle, cos, sin);
            glowNode.setVisible(true);
            glowNode.setParams(x, y, glowSize, angle, cos, sin);
        }

        /**
         * Same as show, but both nodes go through setParamsFlipped.
         */
        public void showFlipped(float x, float y, float baseSize, float glowSize, float angle) {
            float cos = MathUtils.cos(angle);
            float sin = MathUtils.sin(angle);
            baseNode.setVisible(true);
            baseNode.setParamsFlipped(x, y, baseSize, angle, cos, sin);
            glowNode.setVisible(true);
            glowNode.setParamsFlipped(x, y, glowSize, angle, cos, sin);
        }

        public void hide() {
            baseNode.setVisible(false);
            glowNode.setVisible(false);
        }

        public boolean isVisible() { return baseNode.isVisible(); }

        public float getX() { return baseNode.getPositionX(); }
        public float getY() { return baseNode.getPositionY(); }
        public float getAngle() { return baseNode.getZRotation(); }

        public float getBaseSize() { return baseNode.getSize(); }
        public float getGlowSize() { return glowNode.getSize(); }

        /**
         * Angle in radians of the vector from seg2 to seg1, taken from base positions. In
         * updateByReferencePoints seg1 is the neighbour nearer the head, so segment angles point
         * headward.
         */
        public static float angleBetween(Segment seg1, Segment seg2) {
            return MathUtils.atan2(seg1.baseNode.getPositionY() - seg2.baseNode.getPositionY(),
                    seg1.baseNode.getPositionX() - seg2.baseNode.getPositionX());
        }
    }

}
