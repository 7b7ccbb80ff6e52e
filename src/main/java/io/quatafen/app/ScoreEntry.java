package io.quatafen.app;

import com.badlogic.gdx.graphics.Color;

/**
 * Mutable holder for one score row, defaulting to no name, zero score and white.
 */
public class ScoreEntry {

    public boolean isThis = false;
    public boolean exists = false;

    public String name = "";
    public float score = 0f;

    public Color color = Color.WHITE;

}
