/*
 * Runs a guest game against StubServer and stops the server under it. It then checks that the
 * socket error scene's continue leads to the menu, from which a second guest game starts once a
 * new server is up.
 */
package io.quatafen.app.game;

import io.quatafen.stubs.StubServer;

import org.junit.Test;

import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertTrue;

/**
 * Job: the game server drops the socket mid-game; the socket error scene, Retry, and the menu plays
 * again.
 */
public class SocketErrorTest {

    @Test
    public void aDroppedSocketShowsTheErrorAndRetryLeadsBackToPlay() throws Exception {
        StubServer server = StubServer.start();
        try {
            final GameApp app = HeadlessGame.start(HeadlessGame.bridge("US"));
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
            click("input-guest");
            // Three worms in the dictionary show that the game is receiving frames, not merely
            // showing its scene.
            waitFor("the game", () -> shows(app.scenesManager.GAME) && app.engine.getWormsDict().size() == 3, 10000);

            server.stop();    // closes the game socket without a close frame (1006)
            waitFor("the socket error scene", () -> shows(app.scenesManager.ERROR_WEB_SOCKET), 10000);

            click("continue-button");
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 5000);
            assertTrue(Touches.visible("input-guest"));

            // Reassigned so that the finally block stops this second server, not the one already
            // stopped.
            server = StubServer.start();
            click("input-guest");
            waitFor("a new game", () -> shows(app.scenesManager.GAME) && app.engine.getWormsDict().size() == 3, 10000);
        } finally {
            server.stop();
        }
    }
}
