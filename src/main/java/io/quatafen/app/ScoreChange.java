/*
 * Turns fractional weight gains into whole-number score popups. Manager.weightChanged adds each
 * gain to a running sum, and once the sum reaches 1 it emits a ScoreChange for the whole part and
 * keeps the fraction. tick moves each entry's param upward from 0 at that entry's random speed and
 * removes the entry once param passes 1. Renderers read the entry list, each entry's param, its
 * rand value and its text.
 */
package io.quatafen.app;

import com.badlogic.gdx.math.MathUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ScoreChange {
    /**
     * Per-entry speed factor in 1..1.5. At 16 ms per tick and factor 1.5, param gains 0.012 per
     * tick, so an entry lives about 1.33 to 2 seconds.
     */
    private final double moveVelocity = MathUtils.random(1f, 1.5f);
    private final float rand = MathUtils.random();
    private final int changeVal;
    private final String changeStr;
    private float param;

    private ScoreChange(int changeVal) {
        this.changeVal = changeVal;
        if (changeVal > 0)      this.changeStr = '+' + Integer.toString(changeVal);
        else if (changeVal < 0) this.changeStr = '-' + Integer.toString(changeVal);
        else                    this.changeStr = "0";
        this.param = 0;
    }

    public float getRand() {
        return rand;
    }

    public int getChangeVal() {
        return changeVal;
    }

    public String getChangeStr() {
        return changeStr;
    }

    public float getParam() {
        return param;
    }

    public static class Manager {
        private final List<ScoreChange> entries = new LinkedList<>();
        /**
         * Fractional weight carried between calls, kept below 1 after each emission.
         */
        private float acc;

        /**
         * Example: acc 0.7 plus weight 0.6 gives 1.3, which emits +1 and leaves 0.3. Only one
         * entry is added per call, so a jump to 2.4 emits a single +2.
         */
        public void weightChanged(float currentWeight) {
            acc += currentWeight;
            if (acc >= 1f) {
                final int integerPart = (int) acc;
                acc -= integerPart;
                entries.add(new ScoreChange(integerPart));
            }
        }

        /**
         * Returns the live list itself, so callers see removals made by tick.
         */
        public List<ScoreChange> getEntries() {
            return entries;
        }

        public void tick(long timeMs, int deltaMillis) {
            {
                final Iterator<ScoreChange> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    final ScoreChange change = iterator.next();
                    change.param += deltaMillis / 2000.0 * change.moveVelocity;
                    if (change.param > 1f) {
                        iterator.remove();
                    }
                }
            }
        }
    }

}
