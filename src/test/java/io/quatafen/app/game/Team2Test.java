/*
 * Plays one TEAM2 game against a StubServer with the app started headless. The GAME_MODE cookie is
 * saved before HeadlessGame.start, and the menu check that follows relies on that order. After the
 * guest click, the game scene must appear; the test then checks the mode, each worm's team, the
 * portion values, a bot name and which team score slots exist.
 */
package io.quatafen.app.game;

import io.quatafen.app.Portion;
import io.quatafen.app.Worm;
import io.quatafen.stubs.StubServer;

import org.junit.Test;

import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: play in TEAM2, the mode the menu remembered; worm, portion and score records carry teams.
 */
public class Team2Test {

    @Test
    public void playsInTeam2WithTheTeamsOfTheRecords() throws Exception {
        HeadlessGame.saveCookies(Cookies.GAME_MODE, "TEAM2");
        final StubServer server = StubServer.start();
        // The finally block stops the server even when an assertion or a timed-out wait throws.
        try {
            final GameApp app = HeadlessGame.start(HeadlessGame.bridge("US"));
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
            assertEquals(GameMode.TEAM2, onApp(() -> app.scenesManager.MAIN_MENU.getGameMode()));
            click("input-guest");

            waitFor("the game scene", () -> shows(app.scenesManager.GAME), 10000);
            // The server took the mode from the address and tells it back.
            assertEquals(GameMode.TEAM2, app.engine.getGameParams().gameMode);
            // Worm records: the bots are of teams 2, 1, 2 and the player of team 1.
            waitFor("the bots", () -> app.engine.getWormsDict().size() == 3, 5000);
            // The expected [2, 1, 2, 1] matches GameSession, which gives bot 10 + i team 2 for
            // even i and team 1 for odd i, and gives the player team 1.
            assertEquals("[2, 1, 2, 1]", onApp(() -> "[" + team(app, 10) + ", " + team(app, 11) + ", " + team(app, 12)
                    + ", " + app.engine.getWormThis().getConfig().team + "]"));
            // Portion records: teams 0..2, names and skins read after the team byte stay aligned.
            assertTrue(onApp(() -> app.engine.getPortionsDict().values().stream().map(p -> p.getConfig().team).distinct().count() == 3));
            // The bounds in sane fit GameSession's portions: radius 0.4, or 0.2 plus up to 0.3,
            // skins 1 to 4, all placed inside world radius 30.
            assertTrue(onApp(() -> app.engine.getPortionsDict().values().stream().allMatch(Team2Test::sane)));
            assertEquals("Bot Amber", onApp(() -> app.engine.getWormsDict().get((short) 10).getConfig().name));
            // The score board: two teams.
            waitFor("the team score board", () -> app.engine.teamScoreModel[0].exists && app.engine.teamScoreModel[1].exists
                    && !app.engine.teamScoreModel[2].exists, 5000);
        } finally {
            server.stop();
        }
    }

    /**
     * A missing id makes get return null and getConfig throw, which fails the test.
     */
    private static byte team(GameApp app, int id) {
        final Worm worm = app.engine.getWormsDict().get((short) id);
        return worm.getConfig().team;
    }

    /**
     * Inside the world, with a stand-in radius (0.2..0.5) and skin (1..4).
     */
    private static boolean sane(Portion p) {
        // The 0.01 margins allow for rounding on the way: GameSession writes the radius with i24,
        // whose step is 20000 / 2^24, about 0.0012.
        return Math.hypot(p.pointX, p.pointY) < 31 && p.getConfig().radius >= 0.19f && p.getConfig().radius <= 0.51f
                && p.getConfig().skin >= 1 && p.getConfig().skin <= 4;
    }
}
