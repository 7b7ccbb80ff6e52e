/*
 * Runs the game headlessly against a StubServer with the country "US", so isInEEA is false and no
 * consent toaster appears. One account then goes through steps that share static state: Facebook
 * sign-in, a game that raises the level, the profile, the leader table, coin purchases, the
 * settings and log-out. Class setup creates three leader accounts, starts their games in the
 * background, and replaces the Firebase bridge with one that records the user id. Helpers from
 * HeadlessGame and Steps find actors by id, click them, run code on the app thread, and wait with
 * timeouts.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.gson.JsonObject;

import io.quatafen.app.game.views.ResultView;
import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubPurchaseManager;
import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static io.quatafen.app.game.Steps.WUID;
import static io.quatafen.app.game.Steps.open;
import static io.quatafen.app.game.Steps.text;
import static io.quatafen.app.game.Steps.user;
import static io.quatafen.app.game.Steps.visible;
import static io.quatafen.app.game.Steps.waitVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A fresh start outside the EEA, signed in through the Facebook stand-in, then the signed-in
 * user's popups; the steps run in name order and the last one logs out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    private static StubServer server;
    private static GameApp app;
    private static CompletableFuture<Void> leaderGames;
    /**
     * volatile because the app's thread writes it and the test thread reads it.
     */
    private static volatile String firebaseUserId;

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start();
        // Three other players: A never plays, B once heading east over the portions, C twice heading west.
        for (String name : new String[]{"leadera", "leaderb", "leaderc"}) {
            user("fb_" + name);
        }
        // Left running; s4 joins it before reading the leader table, so these games play while the
        // earlier steps run.
        leaderGames = CompletableFuture.allOf(Steps.game("fb_leaderb", true),
                Steps.game("fb_leaderc", false), Steps.game("fb_leaderc", false));
        final PlatformBridge bridge = HeadlessGame.bridge("US");
        bridge.setFirebaseBridge(new PlatformBridge.FirebaseBridge() {
            public void initialize() {
            }

            public void setUserId(String userId) {
                firebaseUserId = userId;
            }

            public void crash() {
            }
        });
        app = HeadlessGame.start(bridge);
        // The long wait covers the first asset load.
        waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Whether the image shows an avatar other than the guest's. */
    private static void waitForAvatar(String imageId) {
        final Image avatar = actor(imageId);
        // Only the region's x offset is compared with the guest avatar's; any other x means the
        // user's avatar has loaded.
        waitFor("the user's avatar", () -> ((TextureRegionDrawable) avatar.getDrawable()).getRegion().getRegionX()
                != app.resourceManager.getGuestAvatarRegion().getRegionX(), 5000);
    }

    @Test
    public void s1_signsInWithFacebook() {
        assertEquals("Guest", text("username"));
        open("input-login", app.scenesManager.LOGIN);
        click("popup-login-fb");
        // Checked on the app thread right after the click: sign-in shows the loading scene first.
        assertTrue(onApp(() -> shows(app.scenesManager.LOADING)));
        waitFor("the signed-in menu", () -> shows(app.scenesManager.MAIN_MENU) && app.userManager.isSignedIn(), 10000);
        assertEquals("Facebook desktopsta", text("username"));
        // On this server a new account starts with 100 coins at level 1 with 0 of 50 experience.
        assertEquals("100", text("coins"));
        assertEquals("1", text("level"));
        assertEquals("0 / 50", text("experience-val"));
        waitForAvatar("avatar");
        waitVisible("input-guest-cont", false);
        assertTrue(visible("input-user-cont") && visible("main-coins-cont") && visible("input-store"));
        // The account type cookie records the sign-in method.
        assertEquals("facebook", app.getCookieString(Cookies.ACCOUNT_TYPE));
        // Analytics must have received the server's userId for this account.
        assertEquals(user(WUID).get("userId").getAsString(), firebaseUserId);
    }

    @Test
    public void s2_playsAsTheUserAndAnnouncesTheNewLevelAndCoins() {
        // Two earlier games of the same user (44 experience or more), so this one passes level 1's 50.
        CompletableFuture.allOf(Steps.game(WUID, true), Steps.game(WUID, true)).join();
        assertEquals(2, user(WUID).get("sessionsPlayed").getAsInt());
        final long coinsBefore = app.userManager.getCoins();

        click("input-play");
        waitFor("the game", () -> shows(app.scenesManager.GAME), 10000);
        final String nickname = user(WUID).get("nickname").getAsString();
        // The worm's config name must equal the server's nickname, which shows the game was joined
        // as the user and not as a guest.
        waitFor("the player's worm named as the user", () -> app.engine.getWormThis().getConfig() != null
                && nickname.equals(app.engine.getWormThis().getConfig().name), 5000);
        waitFor("the result", () -> app.scenesManager.GAME.getActiveView() instanceof ResultView, 20000);
        // Continue on the result leads to the toaster container, where the new level and the coin
        // gain are announced in that order.
        open("final-continue", app.scenesManager.TOASTER_CONTAINER);

        final JsonObject data = user(WUID);
        assertEquals("the game was played as the user", 3, data.get("sessionsPlayed").getAsInt());
        Steps.toaster(app, "2");
        // The expected text is the server's coins after the game minus the coins before it: 100
        // before and 130 after gives "+30".
        Steps.toaster(app, "+" + (data.get("coins").getAsLong() - coinsBefore));
        waitFor("the menu", () -> shows(app.scenesManager.MAIN_MENU), 5000);
        assertEquals(data.get("coins").getAsString(), text("coins"));
        assertEquals("2", text("level"));
        // Level 2 needs 100 experience, against 50 for level 1.
        assertEquals(data.get("expOnLevel").getAsInt() + " / 100", text("experience-val"));
    }

    @Test
    public void s3_profileShowsTheStatsAndRegistrationDate() {
        final JsonObject data = user(WUID);
        open("input-profile", app.scenesManager.PROFILE);
        assertEquals("Facebook desktopsta", text("profile-username"));
        assertEquals(data.get("level").getAsString(), text("profile-level"));
        // JsonElement.toString gives the plain number text for numeric fields.
        assertEquals(data.get("expOnLevel") + " / " + data.get("expToNext"), text("profile-experience-val"));
        assertEquals(data.get("highScore").getAsString(), text("profile-stat-highScore"));
        // The app's own formatter is used, so only the value is tested, not the format.
        assertEquals(app.timeSecsToIntervalText(data.get("bestSurvivalTimeSec").getAsInt()), text("profile-stat-bestSurvivalTime"));
        assertEquals("0", text("profile-stat-kills"));
        assertEquals("0", text("profile-stat-headshots"));
        assertEquals("3", text("profile-stat-gamesPlayed"));
        assertEquals(app.timeSecsToIntervalText(data.get("totalPlayTimeSec").getAsInt()), text("profile-stat-totalTimeSpent"));
        // The account was created today, and the date must appear in medium style in the app's
        // locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, app.locale).format(new Date()), text("profile-stat-registrationDate"));
        waitForAvatar("profile-avatar");
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    /** Player names of A, B and C in the order the leader table shows them (on the app thread). */
    private static List<String> leaders(Table table) {
        final List<String> names = new ArrayList<>();
        for (Actor row : table.getChildren()) {
            // The fourth child of each row is the name label. "Facebook leader" has 15 characters,
            // so substring(15) leaves "a", "b" or "c".
            final String name = ((Label) ((Table) row).getChildren().get(3)).getText().toString();
            if (name.startsWith("Facebook leader")) {
                names.add(name.substring(15));
            }
        }
        return names;
    }

    @Test
    public void s4_leadersLoadAndTheSortButtonsReorderThem() throws Exception {
        leaderGames.join();
        // With the gateway down there is no list yet: a sort tap only picks the order of the next one.
        server.stop();
        open("input-leaders", app.scenesManager.LEADERS);
        Thread.sleep(500);
        waitVisible("loading-tab", false);
        click("leaders-button-highscore");
        // Restarted, so reopening the popup loads the list in the high-score order chosen while it
        // was down.
        server = StubServer.start();
        open("back-button", app.scenesManager.MAIN_MENU);
        open("input-leaders", app.scenesManager.LEADERS);
        final Table table = actor("highscore-table");
        waitFor("the leaders", () -> leaders(table).size() == 3, 5000);
        // A never played, so it sorts last by high score.
        assertEquals("B has the higher score", Arrays.asList("b", "c", "a"), onApp(() -> leaders(table)));
        final Button level = actor("leaders-button-level");
        click("leaders-button-level");
        assertTrue(onApp(level::isChecked));
        // C played twice, so it leads on experience.
        assertEquals("C has more experience", Arrays.asList("c", "b", "a"), onApp(() -> leaders(table)));
        click("leaders-button-kills");
        assertEquals("kills tie", Arrays.asList("a", "b", "c"), onApp(() -> leaders(table)));
        // Choosing kills unchecks the level button, so the sort buttons act as a group.
        assertFalse(onApp(level::isChecked));
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    @Test
    public void s5_coinsArePaidOnlyWhenTheStoreSaysSo() throws Exception {
        final long coins = user(WUID).get("coins").getAsLong();
        open("main-coins-cont", app.scenesManager.COINS);
        assertEquals(Long.toString(coins), text("popup-coins-box-label"));
        // The first purchase is not paid: the overlay shows, and the coins stay the same both in
        // the popup and on the server.
        click("store-buy-coins_1250");
        waitVisible("loading-tab", true);
        Thread.sleep(500);
        assertEquals(Long.toString(coins), text("popup-coins-box-label"));
        assertEquals(coins, user(WUID).get("coins").getAsLong());

        final Actor overlay = actor("loading-tab");
        waitFor("the please-wait overlay to go", () -> !overlay.isVisible(), 12000);
        ((StubPurchaseManager) PurchaseSystem.getManager()).payNextPurchase();
        click("store-buy-coins_1250");
        final Label label = actor("popup-coins-box-label");
        waitFor("the new coins", () -> label.getText().toString().equals(Long.toString(coins + 1250)), 5000);
        final JsonObject data = user(WUID);
        assertEquals(coins + 1250, data.get("coins").getAsLong());
        // The server flags the account as a buyer after a paid purchase.
        assertTrue(data.get("isBuyer").getAsBoolean());
        Steps.toaster(app, "+1250");
        waitFor("the coins popup", () -> shows(app.scenesManager.COINS), 5000);
        open("back-button", app.scenesManager.MAIN_MENU);
        assertEquals(Long.toString(coins + 1250), text("coins"));
    }

    @Test
    public void s6_settingsHideTheWithdrawButtonOutsideTheEea() {
        open("input-settings", app.scenesManager.SETTINGS);
        // Outside the EEA the button to withdraw consent stays hidden.
        assertFalse(visible("withdraw-consent-button"));
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    @Test
    public void s7_logsOutFromSettingsToGuestValues() {
        open("input-settings", app.scenesManager.SETTINGS);
        click("popup-logout-button");
        waitFor("the guest menu", () -> shows(app.scenesManager.MAIN_MENU) && !app.userManager.isSignedIn(), 5000);
        assertEquals("Guest", text("username"));
        assertEquals("1", text("level"));
        // A guest shows level 1 with an empty experience text.
        assertEquals("", text("experience-val"));
        final Image avatar = actor("avatar");
        assertTrue(onApp(() -> ((TextureRegionDrawable) avatar.getDrawable()).getRegion().getRegionX()
                == app.resourceManager.getGuestAvatarRegion().getRegionX()));
        waitVisible("input-user-cont", false);
        assertTrue(visible("input-guest-cont") && !visible("input-store") && !visible("input-leaders"));
        // Log-out clears the account type cookie and signs out of Facebook.
        assertEquals("", app.getCookieString(Cookies.ACCOUNT_TYPE));
        assertFalse(app.gdxFacebook.isSignedIn());
        // The user-changed listener passed the guest id to analytics.
        assertEquals("guest", firebaseUserId);
    }
}
