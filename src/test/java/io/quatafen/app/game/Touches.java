/*
 * Feeds scene2d input as real touches would arrive it. touch finds the actor by id, converts a
 * fraction of its size to screen coordinates inside onApp, and fires the event on that actor's
 * Stage. down, drag and up differ only in the event, so a gesture is down, any drags, then up with
 * one pointer. type, visible and resultShown use HeadlessGame.stage().
 */
package io.quatafen.app.game;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import io.quatafen.app.Worm;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static org.junit.Assert.assertNotNull;

/**
 * Fingers on the top stage, as a player's touches reach it: (fx, fy) is a fraction of the named
 * actor's size, y up; pointer is the finger's index.
 */
final class Touches {

    private Touches() {
    }

    static void down(String id, float fx, float fy, int pointer) {
        // Button 0 is passed for down and up; touchDragged takes no button.
        touch(id, fx, fy, (stage, p) -> stage.touchDown(p[0], p[1], pointer, 0));
    }

    static void drag(String id, float fx, float fy, int pointer) {
        touch(id, fx, fy, (stage, p) -> stage.touchDragged(p[0], p[1], pointer));
    }

    static void up(String id, float fx, float fy, int pointer) {
        touch(id, fx, fy, (stage, p) -> stage.touchUp(p[0], p[1], pointer, 0));
    }

    /**
     * Keys typed into the focused actor of the top stage.
     */
    static void type(String text) {
        onApp(() -> {
            for (char c : text.toCharArray()) {
                HeadlessGame.stage().keyTyped(c);
            }
        });
    }

    /**
     * Whether the named actor of the top stage and all its parents are visible.
     */
    static boolean visible(String id) {
        return onApp(() -> visibleOnApp(id));
    }

    /**
     * visible(id), called on the app's thread (in a waitFor condition).
     */
    static boolean visibleOnApp(String id) {
        final Actor actor = HeadlessGame.stage().getRoot().findActor(id);
        // A missing id fails the test here rather than reading as not visible.
        assertNotNull("no actor " + id + " on the top stage", actor);
        // Walks up to the root, so a hidden parent group makes its children count as hidden.
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result view's stage is on top (its Continue button is there).
     */
    static boolean resultShown() {
        return HeadlessGame.stage().getRoot().findActor("final-continue") != null;
    }

    static float headX(Worm worm) {
        return worm.currPoints2f[0];
    }

    static float headY(Worm worm) {
        return worm.currPoints2f[1];
    }

    private interface StageTouch {
        void on(Stage stage, int[] screen);
    }

    private static void touch(String id, float fx, float fy, StageTouch touch) {
        final Actor actor = actor(id);
        onApp(() -> {
            final Stage stage = actor.getStage();
            // localToStageCoordinates then stageToScreenCoordinates gives y-down screen pixels,
            // which Stage.touchDown and its peers expect; fx = fy = 0.5 hits the actor's centre.
            final Vector2 point = stage.stageToScreenCoordinates(
                    actor.localToStageCoordinates(new Vector2(actor.getWidth() * fx, actor.getHeight() * fy)));
            // The int cast truncates, dropping up to one pixel.
            touch.on(stage, new int[]{(int) point.x, (int) point.y});
        });
    }
}
