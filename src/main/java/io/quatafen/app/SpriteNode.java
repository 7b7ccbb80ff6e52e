/*
 * Draws one textured quad by writing its vertex array straight to a libGDX Batch. applyRegion
 * fills the texture coordinates when the region changes. The setParams overloads store position,
 * size and rotation and recompute the corner positions through updateVertices or its vertically
 * flipped twin. drawSprite then writes the packed color and submits the 20 floats. Corner
 * positions are computed only once a region is set, because both vertex updates return early while
 * region is null, so applyRegion must come before setParams. drawRegion is a stateless alternative
 * that lets the Batch do the transform.
 */
package io.quatafen.app;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.NumberUtils;

import io.quatafen.app.game.Region;

public class SpriteNode {

    /**
     * Each vertex holds x, y, packed color, u and v, so four vertices take 20 floats.
     */
    public static final int VERTEX_SIZE = 5;
    public static final int SPRITE_SIZE = 4 * VERTEX_SIZE;

    protected Region region = null;
    private boolean visible = true;
    private float alpha = 1;
    private float positionX = 0;
    private float positionY = 0;
    private float size = 0;
    private float zRotation = 0, zRotationCos = 1, zRotationSin = 0;
    /**
     * Corners start at offsets 0, 5, 10 and 15, in order bottom-left, top-left, top-right,
     * bottom-right for the unflipped layout; positions, color and UVs are cached here between
     * calls.
     */
    private final float[] vertices = new float[SPRITE_SIZE];

    public void applyRegion(Region r) {
        // An identity check skips the UV work when the same region object is applied every frame;
        // a different object with equal fields still recomputes.
        if (this.region == r) {
            return;
        }
        this.region = r;
        // UVs are the pixel rectangle divided by the texture size. Example: x 64, w 32 on a
        // 256-wide texture gives u 0.25 and u2 0.375. The first corner gets (u, v) and the two top
        // corners use v2.
        final float u = (float) r.x / r.texture.getWidth();
        final float v = (float) r.y / r.texture.getHeight();
        final float u2 = (float) (r.x + r.w) / r.texture.getWidth();
        final float v2 = (float) (r.y + r.h) / r.texture.getHeight();
        this.vertices[3] = u;
        this.vertices[4] = v;
        this.vertices[8] = u;
        this.vertices[9] = v2;
        this.vertices[13] = u2;
        this.vertices[14] = v2;
        this.vertices[18] = u2;
        this.vertices[19] = v;
    }

    public void setParams(float px, float py, float size) {
        this.positionX = px;
        this.positionY = py;
        this.size = size;
        // Resetting rotation to exactly zero makes updateVertices take the cheaper axis-aligned
        // path.
        this.zRotation = 0;
        this.zRotationCos = 1f;
        this.zRotationSin = 0f;
        this.updateVertices();
    }

    public void setParams(float px, float py, float size, float zr) {
        this.positionX = px;
        this.positionY = py;
        this.size = size;
        this.zRotation = zr;
        // Uses libGDX's table-based sin/cos. The next overload lets a caller pass precomputed
        // values to share them across nodes.
        this.zRotationCos = MathUtils.cos(zr);
        this.zRotationSin = MathUtils.sin(zr);
        this.updateVertices();
    }

    public void setParams(float px, float py, float size, float zr, float zrcos, float zrsin) {
        this.positionX = px;
        this.positionY = py;
        this.size = size;
        this.zRotation = zr;
        this.zRotationCos = zrcos;
        this.zRotationSin = zrsin;
        this.updateVertices();
    }

    public void updateVertices() {
        if (this.region == null)
            return;
        // smx and smy scale size to the pivot's offset from the lower-left corner, and smw and smh
        // scale it to full width and height. Example: size 40, smx 0.5, smw 1 gives offsets of 20
        // each way, so the quad spans x−20 to x+20.
        final float pivotOffsetX = size * region.smx;
        final float pivotOffsetY = size * region.smy;
        final float bottomRightOffsetX = size * region.smw - pivotOffsetX;
        final float topRightOffsetY = size * region.smh - pivotOffsetY;
        // Only an exact zero skips the trigonometry; any other angle uses the stored cos and sin.
        if (zRotation == 0) {
            final float bottomLeftX = positionX - pivotOffsetX;
            final float bottomLeftY = positionY - pivotOffsetY;
            final float topRightX = positionX + bottomRightOffsetX;
            final float topRightY = positionY + topRightOffsetY;
            this.vertices[0] = bottomLeftX;
            this.vertices[1] = bottomLeftY;
            this.vertices[5] = bottomLeftX;
            this.vertices[6] = topRightY;
            this.vertices[10] = topRightX;
            this.vertices[11] = topRightY;
            this.vertices[15] = topRightX;
            this.vertices[16] = bottomLeftY;
        } else {
            final float zRcosPivotOffsetX = zRotationCos * pivotOffsetX;
            final float zRcosBottomRightOffsetX = zRotationCos * bottomRightOffsetX;
            final float zRsinPivotOffsetY = zRotationSin * pivotOffsetY;
            final float zRsinBottomRightOffsetX = zRotationSin * bottomRightOffsetX;
            final float zRcosPivotOffsetY = zRotationCos * pivotOffsetY;
            final float zRcosTopRightOffsetY = zRotationCos * topRightOffsetY;
            final float zRsinPivotOffsetX = zRotationSin * pivotOffsetX;
            final float zRsinTopRightOffsetY = zRotationSin * topRightOffsetY;
            this.vertices[0] = positionX - zRcosPivotOffsetX + zRsinPivotOffsetY;
            this.vertices[1] = positionY - zRsinPivotOffsetX - zRcosPivotOffsetY;
            this.vertices[5] = positionX - zRcosPivotOffsetX - zRsinTopRightOffsetY;
            this.vertices[6] = positionY - zRsinPivotOffsetX + zRcosTopRightOffsetY;
            this.vertices[10] = positionX + zRcosBottomRightOffsetX - zRsinTopRightOffsetY;
            this.vertices[11] = positionY + zRsinBottomRightOffsetX + zRcosTopRightOffsetY;
            this.vertices[15] = positionX + zRcosBottomRightOffsetX + zRsinPivotOffsetY;
            this.vertices[16] = positionY + zRsinBottomRightOffsetX - zRcosPivotOffsetY;
        }
    }

    public void setParamsFlipped(float positionX, float positionY, float size, float zRotation, float zRotationCos, float zRotationSin) {
        this.positionX = positionX;
        this.positionY = positionY;
        this.size = size;
        this.zRotation = zRotation;
        this.zRotationCos = zRotationCos;
        this.zRotationSin = zRotationSin;
        this.updateVerticesFlipped();
    }

    /**
     * Mirrors the quad vertically about the position: the first corner sits pivotOffsetY above and
     * the second topRightOffsetY below, while the UVs stay the same. In the rotated branch every y
     * offset is negated.
     */
    public void updateVerticesFlipped() {
        if (this.region == null)
            return;
        final float pivotOffsetX = size * region.smx;
        final float pivotOffsetY = size * region.smy;
        final float bottomRightOffsetX = size * region.smw - pivotOffsetX;
        final float topRightOffsetY = size * region.smh - pivotOffsetY;
        if (zRotation == 0) {
            final float bottomLeftX = positionX - pivotOffsetX;
            final float topRightX = positionX + bottomRightOffsetX;
            final float topRightY = positionY + pivotOffsetY;
            final float bottomLeftY = positionY - topRightOffsetY;
            this.vertices[0] = bottomLeftX;
            this.vertices[1] = topRightY;
            this.vertices[5] = bottomLeftX;
            this.vertices[6] = bottomLeftY;
            this.vertices[10] = topRightX;
            this.vertices[11] = bottomLeftY;
            this.vertices[15] = topRightX;
            this.vertices[16] = topRightY;
        } else {
            final float zRcosPivotOffsetX = zRotationCos * pivotOffsetX;
            final float zRcosBottomRightOffsetX = zRotationCos * bottomRightOffsetX;
            final float zRsinPivotOffsetY = zRotationSin * pivotOffsetY;
            final float zRsinBottomRightOffsetX = zRotationSin * bottomRightOffsetX;
            final float zRcosPivotOffsetY = zRotationCos * pivotOffsetY;
            final float zRcosTopRightOffsetY = zRotationCos * topRightOffsetY;
            final float zRsinPivotOffsetX = zRotationSin * pivotOffsetX;
            final float zRsinTopRightOffsetY = zRotationSin * topRightOffsetY;
            this.vertices[0] = positionX - zRcosPivotOffsetX - zRsinPivotOffsetY;
            this.vertices[1] = positionY - zRsinPivotOffsetX + zRcosPivotOffsetY;
            this.vertices[5] = positionX - zRcosPivotOffsetX + zRsinTopRightOffsetY;
            this.vertices[6] = positionY - zRsinPivotOffsetX - zRcosTopRightOffsetY;
            this.vertices[10] = positionX + zRcosBottomRightOffsetX + zRsinTopRightOffsetY;
            this.vertices[11] = positionY + zRsinBottomRightOffsetX - zRcosTopRightOffsetY;
            this.vertices[15] = positionX + zRcosBottomRightOffsetX - zRsinPivotOffsetY;
            this.vertices[16] = positionY + zRsinBottomRightOffsetX + zRcosPivotOffsetY;
        }
    }

    public void drawSprite(Batch batch, float parentAlpha) {
        if (!visible || region == null) {
            return;
        }
        // Alpha is node alpha times parentAlpha scaled to 0..255 in the top byte, with RGB white.
        // Example: 0.8 × 0.5 gives 102. The value is packed into the float color the Batch
        // expects.
        final float color = NumberUtils.intToFloatColor(
                (((int) (255f * alpha * parentAlpha)) << 24) | 0xffffff);
        this.vertices[2] = color;
        this.vertices[7] = color;
        this.vertices[12] = color;
        this.vertices[17] = color;
        // Color is rewritten on every draw because alpha can change without a setParams call.
        batch.draw(region.texture, this.vertices, 0, SPRITE_SIZE);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public float getZRotation() {
        return zRotation;
    }

    public float getSize() {
        return size;
    }

    /**
     * Draws through the Batch's rotating overload with the origin at the pivot and the angle
     * converted from radians to degrees. The region's pixel rectangle is used as the source, and
     * flipY is set.
     */
    public static void drawRegion(Batch batch, Region region,
                                  float size, float x, float y, float zRotation) {
        final float pivotOffsetX = size * region.smx;
        final float pivotOffsetY = size * region.smy;
        final float fullSizeX = size * region.smw;
        final float fullSizeY = size * region.smh;
        batch.draw(region.texture,
                x - pivotOffsetX, y - pivotOffsetY,
                pivotOffsetX, pivotOffsetY,
                fullSizeX, fullSizeY,
                1f, 1f,
                zRotation * MathUtils.radiansToDegrees,
                region.x, region.y, region.w, region.h,
                false, true);
    }

}
