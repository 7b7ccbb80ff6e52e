/*
 * Checks the control modes in a running game. A control mode saved before start is restored, and
 * the right-hand pad takes its direction from where the finger first landed. The boost button sets
 * haste, and the change button steps through FINGER, PAD_LEFT and PAD_RIGHT, saving each mode in
 * the control-mode cookie. Touch events go through the Touches helper with pointer ids, so a move
 * finger and a boost finger can be held at the same time.
 */
package io.quatafen.app.game;

import io.quatafen.stubs.StubServer;

import org.junit.Test;

import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The control modes: the saved mode comes back, the pad steers from where the finger landed, the
 * boost button gives haste, and the change button cycles FINGER, PAD_LEFT, PAD_RIGHT, saving each.
 */
public class ControlsTest {

    @Test
    public void savedPadModeSteersAndTheChangeButtonCyclesAndSaves() throws Exception {
        // The cookie has to be written before the app starts, because the saved mode is read at
        // start.
        HeadlessGame.saveCookies(Cookies.CONTROL_MODE, "PAD_RIGHT");
        final StubServer server = StubServer.start();
        try {
            final GameApp app = HeadlessGame.start(HeadlessGame.bridge("US"));
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
            // Playing as a guest starts a game without signing in.
            click("input-guest");
            waitFor("the game", () -> shows(app.scenesManager.GAME), 10000);

            // The saved mode: the right-hand pad.
            waitFor("the right pad", () -> Touches.visibleOnApp("pad-right-cont"), 3000);
            assertFalse(Touches.visible("finger-cont"));

            // Down in the pad's upper right, dragged left: west, whatever the pad's centre says.
            Touches.down("pad-right-move-button", 0.8f, 0.8f, 0);
            // Dragging to 0.3 at the same height is a pure leftward move. The direction is then
            // west only if it is measured from the landing point and not from the pad's centre.
            Touches.drag("pad-right-move-button", 0.3f, 0.8f, 0);
            // A cosine of -1 within 0.001 means the direction angle points west.
            assertEquals(-1, Math.cos(onApp(() -> app.scenesManager.GAME.getControlDirection())), 1e-3);
            Touches.up("pad-right-move-button", 0.3f, 0.8f, 0);

            // A second pointer, id 1, holds the boost button while the move finger is up.
            Touches.down("pad-right-acc-button", 0.5f, 0.5f, 1);
            assertTrue(onApp(() -> app.scenesManager.GAME.getControlHaste()));

            // FINGER, with the held boost dropped; then PAD_LEFT, then PAD_RIGHT again.
            click("control-change-button");
            assertEquals("FINGER", onApp(() -> app.getCookieString(Cookies.CONTROL_MODE)));
            // Changing mode drops the boost that pointer 1 is still holding.
            assertFalse(onApp(() -> app.scenesManager.GAME.getControlHaste()));
            assertTrue(Touches.visible("finger-cont"));
            // The finger container is visible at once, while the pad has to be waited for until it
            // is gone.
            waitFor("the right pad gone", () -> !Touches.visibleOnApp("pad-right-cont"), 3000);

            click("control-change-button");
            assertEquals("PAD_LEFT", onApp(() -> app.getCookieString(Cookies.CONTROL_MODE)));
            assertFalse(Touches.visible("finger-cont"));
            waitFor("the left pad", () -> Touches.visibleOnApp("pad-left-cont"), 3000);

            click("control-change-button");
            assertEquals("PAD_RIGHT", onApp(() -> app.getCookieString(Cookies.CONTROL_MODE)));
            // The wait needs both checks, so that the cycle ends with only the right pad shown.
            waitFor("the right pad", () -> Touches.visibleOnApp("pad-right-cont") && !Touches.visibleOnApp("pad-left-cont"), 3000);
        } finally {
            server.stop();
        }
    }
}
