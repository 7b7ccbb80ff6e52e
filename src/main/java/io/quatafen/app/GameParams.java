/*
 * Holds match settings shared by the engine and its own worm. getWorldRadiusBordered adds 2
 * percent to the world radius, so 500 gives 510.
 */
package io.quatafen.app;

import io.quatafen.app.game.GameMode;

public class GameParams {
    public GameMode gameMode = GameMode.ARENA;

    public static final byte TEAM_DEFAULT = 0;

    public short wormThisId = 0;

    public float worldRadius = 500;

    public float wormWeightMax;
    public float wormWeightSigma;

    public GameParams() {
        wormWeightMax = 4000;
        wormWeightSigma = 7000;
    }

    public float getWorldRadiusBordered() {
        return worldRadius * 1.02f;
    }
}
