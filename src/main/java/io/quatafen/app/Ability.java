/*
 * Holds the state of one ability slot: a type code fixed at construction from the byte constants,
 * an enabled flag that starts false, and a progress value that callers set and read freely.
 */
package io.quatafen.app;

public class Ability {
    public static byte VELOCITY_TYPE = 0;
    public static byte FLEXIBLE_TYPE = 1;
    public static byte MAGNETIC_TYPE = 2;
    public static byte X2_TYPE = 3;
    public static byte X5_TYPE = 4;
    public static byte X10_TYPE = 5;
    public static byte ZOOM_TYPE = 6;

    private final byte type;
    private boolean enabled = false;
    /**
     * No range is enforced; whatever float is stored is returned unchanged.
     */
    private float percentDone;

    public Ability(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getPercentDone() {
        return percentDone;
    }

    public void setPercentDone(float percentDone) {
        this.percentDone = percentDone;
    }
}
