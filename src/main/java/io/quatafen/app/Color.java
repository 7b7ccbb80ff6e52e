/*
 * Stores an RGB triple of floats and fills it from hue, saturation and brightness. setHSB
 * overwrites the channels of this instance, while the static hsb runs the same conversion into a
 * new Color. Hue is taken in degrees and wrapped into 0..360. Saturation and brightness are used
 * as given, so values outside 0..1 give channels outside 0..1.
 */
package io.quatafen.app;

import com.badlogic.gdx.math.MathUtils;

public class Color {
    private float[] rgb = new float[3];

    public Color(float red, float green, float blue) {
        rgb[0] = red;
        rgb[1] = green;
        rgb[2] = blue;
    }

    public float getRed() {
        return rgb[0];
    }

    public float getGreen() {
        return rgb[1];
    }

    public float getBlue() {
        return rgb[2];
    }
    public void setHSB(float h, float s, float b) {
        float[] rgb = this.rgb;

        // The double modulo also wraps negative hues: -30 % 360 = -30, plus 360 = 330, % 360 =
        // 330, then 330/360 ≈ 0.917.
        h = ((h % 360.0f) + 360.0f) % 360.0f;
        h /= 360.0f;

        float r, g, bl;

        // Zero saturation means grey: every channel equals the brightness and the hue is ignored.
        if (s == 0) {
            r = g = bl = b;
        } else {
            float f, p, q, t;
            // The hue is scaled to a sector from 0 to 6, and f is the position within that sector.
            // p, q and t are the floor, falling and rising channel values. Example: hue 90, s 1, b
            // 1 gives h 1.5, sector 1, f 0.5, p 0 and q 0.5, so r 0.5, g 1, b 0.
            h = (h - MathUtils.floor(h)) * 6.0f;
            f = h - MathUtils.floor(h);
            p = b * (1.0f - s);
            q = b * (1.0f - s * f);
            t = b * (1.0f - (s * (1.0f - f)));
            switch ((int)h) {
                case 0:
                    r = b;
                    g = t;
                    bl = p;
                    break;
                case 1:
                    r = q;
                    g = b;
                    bl = p;
                    break;
                case 2:
                    r = p;
                    g = b;
                    bl = t;
                    break;
                case 3:
                    r = p;
                    g = q;
                    bl = b;
                    break;
                case 4:
                    r = t;
                    g = p;
                    bl = b;
                    break;
                case 5:
                    r = b;
                    g = p;
                    bl = q;
                    break;
                default:
                    r = 0;
                    g = 0;
                    bl = 0;
                    break;
            }
        }

        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = bl;
    }
    /**
     * Runs the same conversion as setHSB, but the caller gets a fresh instance and no existing
     * Color is changed.
     */
    public static Color hsb(float h, float s, float b) {
        Color color = new Color(0, 0, 0);
        float[] rgb = color.rgb;

        h = ((h % 360.0f) + 360.0f) % 360.0f;
        h /= 360.0f;

        float r, g, bl;

        if (s == 0) {
            r = g = bl = b;
        } else {
            float f, p, q, t;
            h = (h - MathUtils.floor(h)) * 6.0f;
            f = h - MathUtils.floor(h);
            p = b * (1.0f - s);
            q = b * (1.0f - s * f);
            t = b * (1.0f - (s * (1.0f - f)));
            switch ((int)h) {
                case 0:
                    r = b;
                    g = t;
                    bl = p;
                    break;
                case 1:
                    r = q;
                    g = b;
                    bl = p;
                    break;
                case 2:
                    r = p;
                    g = b;
                    bl = t;
                    break;
                case 3:
                    r = p;
                    g = q;
                    bl = b;
                    break;
                case 4:
                    r = t;
                    g = p;
                    bl = b;
                    break;
                case 5:
                    r = b;
                    g = p;
                    bl = q;
                    break;
                default:
                    r = 0;
                    g = 0;
                    bl = 0;
                    break;
            }
        }

        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = bl;

        return color;
    }
}
