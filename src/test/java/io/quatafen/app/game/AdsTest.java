/*
 * Checks the ads decision AdsManager makes after each game, for guests, signed-in users and
 * buyers, and how the ask-to-rate turn fits into it. The app runs headless with a bridge that
 * counts interstitials, next to a local StubServer. The decisions helper sets the games-played
 * cookie before each onGameEnded call and reads the resulting State on the app thread. The steps
 * depend on their order: sign-in and the purchase keep the user state, so the user and buyer
 * sequences come after the guest ones.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.pay.PurchaseSystem;

import io.quatafen.app.game.AdsManager.State;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubPurchaseManager;
import io.quatafen.stubs.StubServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static io.quatafen.app.game.AdsManager.State.ASK_RATE;
import static io.quatafen.app.game.AdsManager.State.IDLE;
import static io.quatafen.app.game.AdsManager.State.SHOW_ADS;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The ads decision after a game: the round robins of guests, users and buyers over the games
 * played counter, and the rate turns.
 */
public class AdsTest {

    /**
     * One-letter aliases keep the expected sequences short enough to line up with the game counts
     * they follow.
     */
    private static final State I = IDLE, S = SHOW_ADS, R = ASK_RATE;

    @Test
    public void roundRobinsOfGuestsUsersAndBuyersAndTheRateTurns() throws Exception {
        // showInterstitial on the bridge increments this, so the test can tell a decision apart
        // from an interstitial actually shown.
        final AtomicInteger interstitials = new AtomicInteger();
        final PlatformBridge bridge = HeadlessGame.bridge("US", interstitials);
        final StubServer server = StubServer.start();
        try {
            final GameApp app = HeadlessGame.start(bridge);
            waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);

            // Guests: five games without ads, then three of every four.
            assertEquals(Arrays.asList(I, I, I, I, I, S, S, S, I, S, S, S, I), decisions(app, 0, 12));
            // Games 18, 38... ask to rate; asking still shows this game's interstitial.
            assertEquals(Arrays.asList(R, S, I), decisions(app, 18, 20));
            // Game 38 is the next rate turn, twenty games after 18.
            assertEquals(Arrays.asList(R), decisions(app, 38, 38));
            // Answering the ASK_RATE left by game 38 moves the state to SHOW_ADS and shows the
            // first interstitial, so the count goes from zero to one.
            onApp(() -> app.adsManager.askRate());
            assertEquals(S, app.adsManager.getState());
            assertEquals(1, interstitials.get());
            // No ad while the decision is IDLE.
            decisions(app, 0, 0);
            onApp(() -> app.adsManager.showAds());
            // Still one, so showAds while IDLE shows nothing.
            assertEquals(1, interstitials.get());
            // Once rated, game 18 follows the round robin.
            onApp(() -> app.setCookie(Cookies.ALREADY_RATED, "true"));
            assertEquals(Arrays.asList(S), decisions(app, 18, 18));

            // Users, after the first five games: yes yes no yes no.
            click("input-login");
            click("popup-login-fb");
            // The condition needs both checks because the menu may be showing before the sign-in
            // has finished.
            waitFor("the signed-in menu", () -> app.userManager.isSignedIn() && shows(app.scenesManager.MAIN_MENU), 10000);
            // Count 4 is still within the first five games, so it is I; from 5 the cycle yes, yes,
            // no, yes, no gives 5 S, 6 S, 7 I, 8 S, 9 I, and restarts at 10 with S.
            assertEquals(Arrays.asList(I, S, S, I, S, I, S), decisions(app, 4, 10));

            // Buyers: yes no no yes no.
            ((StubPurchaseManager) PurchaseSystem.getManager()).payNextPurchase();
            onApp(() -> app.purchasePlatformResolver.requestPurchase("coins_1250"));
            waitFor("a buyer", () -> app.userManager.isBuyer(), 10000);
            // For buyers the cycle from 5 is S, I, I, S, I, and 10 starts it again with S.
            assertEquals(Arrays.asList(I, S, I, I, S, I, S), decisions(app, 4, 10));
        } finally {
            server.stop();
        }
    }

    /**
     * The decision after each count from..to of games played before, and the counter it leaves.
     */
    private static List<State> decisions(GameApp app, int from, int to) {
        // The whole loop runs in one app-thread task, so no frame runs between setting the
        // counter, ending the game and reading the state.
        return onApp(() -> {
            final List<State> states = new ArrayList<>();
            for (int n = from; n <= to; n++) {
                // Setting the counter to n makes onGameEnded see n games played before this one.
                app.setCookie(Cookies.GAMES_PLAYED_COUNTER, n);
                app.adsManager.onGameEnded();
                // onGameEnded must raise the counter by exactly one, or the sequences above would
                // drift.
                assertEquals(n + 1, app.getCookieInt(Cookies.GAMES_PLAYED_COUNTER));
                states.add(app.adsManager.getState());
            }
            return states;
        });
    }
}
