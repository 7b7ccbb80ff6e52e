/*
 * Drives one whole guest game against StubServer through the headless app. It types a nickname and
 * starts play from the menu, lets the worm run east over portions, steers it north with one finger
 * and gives it haste with a second, then waits for it to leave the world. Each check reads app
 * state through onApp, and each stage waits with waitFor before the next one acts, because scenes
 * and frames move on the app's own thread. The games counter saved before start is read again at
 * the end, which ties the result scene to the ads decision.
 */
package io.quatafen.app.game;

import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.Portion;
import io.quatafen.app.Worm;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static io.quatafen.app.game.Touches.headX;
import static io.quatafen.app.game.Touches.headY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: play as a guest in ARENA, from the menu's play button to the result scene and back.
 */
public class PlayTest {

    @Test
    public void guestPlaysSteersEatsLeavesTheBorderAndComesBack() throws Exception {
        // Five games played before: this one gets the guest's first ad.
        HeadlessGame.saveCookies(Cookies.GAMES_PLAYED_COUNTER, "5");
        // Counts interstitials through the bridge; the last checks expect exactly one for this
        // game.
        final AtomicInteger interstitials = new AtomicInteger();
        final PlatformBridge bridge = HeadlessGame.bridge("US", interstitials);
        final StubServer server = StubServer.start();
        // Every later step sits inside this try, so a failed wait or assertion still stops
        // StubServer in the finally block.
        try {
            final GameApp app = HeadlessGame.start(bridge);
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
            click("nickname");
            Touches.type("Tester");
            click("input-guest");

            // startGame: buttons hidden, the menu's choices saved.
            assertFalse(Touches.visible("play-buttons-cont"));
            assertEquals("Tester", onApp(() -> app.getCookieString(Cookies.GUEST_NICKNAME)));
            assertEquals("ARENA", onApp(() -> app.getCookieString(Cookies.GAME_MODE)));
            assertEquals(Short.toString(onApp(() -> app.propertyManager.getCurrentItemId("SKIN"))),
                    onApp(() -> app.getCookieString(Cookies.GUEST_SKIN)));

            // Frames: the game scene in its main state, the player's worm and the bots.
            final Worm worm = app.engine.getWormThis();
            // The result check keeps the wait from passing while a result overlay is up together
            // with the game scene.
            waitFor("the game scene", () -> shows(app.scenesManager.GAME) && !Touches.resultShown(), 10000);
            // Ids 10, 11 and 12 are the worms this game is expected to hold, and the own worm must
            // also be visible before its name is read.
            waitFor("the worms", () -> app.engine.getWormsDict().keySet().containsAll(Arrays.asList((short) 10, (short) 11, (short) 12))
                    && worm.isVisible(), 5000);
            assertEquals("Tester", onApp(() -> worm.getConfig().name));

            // No input: east along the row of portions; eaten ones grow the score.
            waitFor("portions eaten", () -> worm.getScore() > 52
                    && app.engine.getPortionsDict().values().stream().anyMatch(Portion::isEaten), 5000);

            // A finger above the centre of the touch area steers north (y decreases in the world).
            final float[] turn = onApp(() -> new float[]{headX(worm), headY(worm)});
            // The fractions put pointer 0 at mid width and three quarters up the touch area, above
            // its centre, so the control direction reads -π/2.
            Touches.down("finger-cont", 0.5f, 0.75f, 0);
            assertEquals(-Math.PI / 2, onApp(() -> app.scenesManager.GAME.getControlDirection()), 1e-3);
            waitFor("the worm heading north", () -> headY(worm) < turn[1] - 4, 5000);
            // Going north, the head's x should barely move; 2.5 leaves room for the arc of the
            // turn out of east.
            assertEquals(turn[0], onApp(() -> headX(worm)), 2.5f);

            // A second finger gives haste.
            Touches.down("finger-cont", 0.2f, 0.2f, 1);
            waitFor("haste", worm::isHaste, 3000);

            // Out of the world: game over, the result scene with the score.
            waitFor("the result scene", Touches::resultShown, 15000);
            // A head more than 27 from the origin shows that the worm left through the border
            // rather than the game ending some other way.
            assertTrue(onApp(() -> Math.hypot(headX(worm), headY(worm))) > 27);
            final int score = onApp(() -> (int) worm.getScore());
            assertTrue("score " + score, score > 52);
            final VisLabel finalScore = actor("final-score");
            assertEquals(Integer.toString(score), onApp(() -> finalScore.getText().toString()));

            // The ads decision: the counter moved on, and count 5 shows a guest's ad.
            assertEquals(6, (int) onApp(() -> app.getCookieInt(Cookies.GAMES_PLAYED_COUNTER)));
            assertEquals(AdsManager.State.SHOW_ADS, app.adsManager.getState());
            assertEquals(1, interstitials.get());

            click("final-continue");
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 5000);
            assertTrue(Touches.visible("input-guest"));
        } finally {
            server.stop();
        }
    }
}
