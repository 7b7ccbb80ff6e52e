/*
 * Maps the game modes to the byte ids the server uses. byId finds a mode by scanning values(), and
 * GameApp appends the enum name to the game address to pick the mode.
 */
package io.quatafen.app.game;

/**
 * Game modes the server offers. The id is the byte the server sends for the mode.
 */
public enum GameMode {
    ARENA((byte) 0),
    TEAM2((byte) 1);

    public final byte id;

    GameMode(byte id) {
        this.id = id;
    }

    /**
     * An unknown id gives null.
     */
    public static GameMode byId(byte id) {
        for (GameMode gameMode : values()) {
            if (gameMode.id == id) {
                return gameMode;
            }
        }
        // Callers must handle null, for example byId((byte) 2).
        return null;
    }
}
