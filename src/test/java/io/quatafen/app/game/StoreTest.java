/*
 * Runs one signed-in user through the store in six ordered steps on a shared app and StubServer.
 * The steps cover the restored sign-in, store navigation, buying and wearing skins, buying wear
 * across slots and tints, and the settings switches and in-game names that the saved cookies
 * turned off. Coins are read from the gateway through Steps.user and compared with the labels, so
 * each purchase is checked on both sides. The steps run in name order and depend on each other's
 * spending: after s3 and s4 the user keeps 1350 - 500 - 700 = 150 coins.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.kotcrab.vis.ui.widget.VisImageTextButton;

import io.quatafen.app.ui.actor.WMSwitch;
import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.lang.reflect.Field;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.tap;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static io.quatafen.app.game.Steps.WUID;
import static io.quatafen.app.game.Steps.open;
import static io.quatafen.app.game.Steps.text;
import static io.quatafen.app.game.Steps.user;
import static io.quatafen.app.game.Steps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The next start after a Facebook sign-in that had switched music, effects and names off; the
 * user has 1350 coins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    private static StubServer server;
    private static GameApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Saved before start: the account type restores the sign-in, and the three false settings
        // are what s5 and s6 expect to find off.
        HeadlessGame.saveCookies(Cookies.ACCOUNT_TYPE, "facebook", Cookies.MUSIC_ENABLED, "false",
                Cookies.SFX_ENABLED, "false", Cookies.SHOW_PLAYER_NAMES, "false");
        server = StubServer.start();
        // Credited before the app starts, so the first load shows the balance that s1 checks.
        Steps.credit(WUID, "coins_1250");
        app = HeadlessGame.start(HeadlessGame.bridge("US"));
        waitFor("the signed-in menu", () -> shows(app.scenesManager.MAIN_MENU) && app.userManager.isSignedIn(), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static short worn(String type) {
        return onApp(() -> app.propertyManager.getCurrentItemId(type));
    }

    private static long coins() {
        // Read fresh from the gateway on every call, independently of the app's labels.
        return user(WUID).get("coins").getAsLong();
    }

    @Test
    public void s1_restoresTheFacebookSignInFromItsCookie() {
        assertEquals("Facebook desktopsta", text("username"));
        assertEquals("1350", text("coins"));
        assertTrue(visible("input-store"));
        assertEquals("facebook", app.getCookieString(Cookies.ACCOUNT_TYPE));
    }

    @Test
    public void s2_storeLeadsToCoinsSkinsAndWear() {
        open("input-store", app.scenesManager.STORE);
        assertEquals(Long.toString(coins()), text("popup-coins-box-label"));
        open("store-go-coins", app.scenesManager.COINS);
        open("back-button", app.scenesManager.STORE);
        open("store-go-skins", app.scenesManager.SKINS);
        open("back-button", app.scenesManager.STORE);
        open("store-go-wear", app.scenesManager.WEAR);
        open("back-button", app.scenesManager.STORE);
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    @Test
    public void s3_skinsBrowseBuyWearAndRefuse() throws Exception {
        open("input-store", app.scenesManager.STORE);
        open("store-go-skins", app.scenesManager.SKINS);
        final Table groups = actor("skins-store-groups");
        assertEquals("Plain Striped Special", onApp(() -> {
            String names = "";
            for (Actor b : groups.getChildren()) {
                names += " " + ((VisImageTextButton) b).getText();
            }
            return names.trim();
        }));
        assertTrue(onApp(() -> ((Button) groups.getChildren().get(0)).isChecked()));
        click("skins-store-view-next");
        // The first next from skin 0 lands on free skin 1, which is worn at once, so neither a buy
        // button nor a lock shows.
        assertEquals("a free skin is worn as it is shown", 1, worn("SKIN"));
        assertFalse(visible("skins-store-buy-button") || visible("skins-store-locked-bar"));

        final long coins = coins();
        // Tapping the second group shows skin 3, priced 500; showing a skin that isn't owned does
        // not wear it.
        tap(onApp(() -> groups.getChildren().get(1)));
        assertEquals("500", text("skins-store-buy-button-price"));
        assertEquals("not owned yet", 1, worn("SKIN"));
        click("skins-store-buy-button");
        // The purchase is done when skin 3 is worn; the gateway balance and the label must then
        // both be 500 lower.
        waitFor("the bought skin worn", () -> app.propertyManager.getCurrentItemId("SKIN") == 3, 5000);
        assertEquals(coins - 500, coins());
        assertEquals(Long.toString(coins - 500), text("popup-coins-box-label"));
        assertFalse(visible("skins-store-buy-button"));
        click("skins-store-view-next");
        assertEquals("1000", text("skins-store-buy-button-price"));

        tap(onApp(() -> groups.getChildren().get(2)));
        assertEquals("2000", text("skins-store-buy-button-price"));
        click("skins-store-buy-button");
        // With 1350 - 500 = 850 coins the 2000 skin can't be bought; the short sleep gives a
        // purchase time to show its loading tab before the check that none did.
        Thread.sleep(300);
        assertFalse("no purchase starts with short coins", visible("loading-tab"));
        assertEquals(coins - 500, coins());
        assertEquals(3, worn("SKIN"));
        click("skins-store-view-next");
        // The next skin in this group can't be bought at all and shows a lock text instead, while
        // skin 3 stays worn.
        assertTrue(visible("skins-store-locked-bar") && !visible("skins-store-buy-button"));
        assertEquals("Given to the top ten leaders only", text("skins-store-locked-bar"));
        assertEquals(3, worn("SKIN"));

        open("back-button", app.scenesManager.STORE);
        open("back-button", app.scenesManager.MAIN_MENU);
        final Actor preview = actor("skin-view-canv");
        // The menu preview's string carries its skin id; the comma keeps skinId=3 from matching
        // skinId=30 and the like.
        assertTrue(onApp(() -> preview.toString().contains("skinId=3,")));
    }

    /** Picks the slot, steps to the group, checks its tint count, picks the tint and buys. */
    private static void buyWear(String slot, String type, int nexts, int tints, int tint, int id, int price) {
        // nexts steps through the groups of the chosen slot, and tint indexes the chooser's
        // buttons; the tapped button must be checked before its price is read.
        click("wear-button-" + slot);
        for (int i = 0; i < nexts; i++) {
            click("wear-store-view-next");
        }
        final Table chooser = actor("wear-store-tint-chooser");
        assertEquals(tints, (int) onApp(() -> chooser.getChildren().size));
        tap(onApp(() -> chooser.getChildren().get(tint)));
        assertTrue(onApp(() -> ((Button) chooser.getChildren().get(tint)).isChecked()));
        assertEquals(Integer.toString(price), text("wear-store-buy-button-price"));
        final long coins = coins();
        click("wear-store-buy-button");
        // The buy is finished once the item is worn; the gateway balance must then be exactly
        // price lower, and owning the item hides the buy button.
        waitFor(type + " " + id + " worn", () -> app.propertyManager.getCurrentItemId(type) == id, 5000);
        assertEquals(coins - price, coins());
        assertFalse(visible("wear-store-buy-button"));
    }

    @Test
    public void s4_wearBrowsesGroupsAndTintsBuysAndWears() {
        open("input-store", app.scenesManager.STORE);
        open("store-go-wear", app.scenesManager.WEAR);
        final Button eyes = actor("wear-button-eyes");
        assertTrue(onApp(eyes::isChecked));
        // Eyes come from the first group, tint 1 of 3, id 1 for 150; the next group's 300 is only
        // looked at, not bought.
        buyWear("eyes", "EYES", 0, 3, 1, 1, 150);
        click("wear-store-view-next");
        assertEquals("300", text("wear-store-buy-button-price"));
        // Mouth 100, glasses 200 and hat 250 follow, 700 in all with the eyes, which leaves 850 -
        // 700 = 150.
        buyWear("mouth", "MOUTH", 1, 2, 1, 2, 100);
        buyWear("glasses", "GLASSES", 1, 2, 0, 1, 200);
        buyWear("hat", "HAT", 1, 2, 1, 2, 250);
        click("wear-store-view-next");
        assertEquals("Won in a season's final", text("wear-store-locked-bar"));
        assertFalse(visible("wear-store-buy-button"));
        assertEquals("a locked hat is not worn", 2, worn("HAT"));
        click("wear-button-eyes");
        final Table chooser = actor("wear-store-tint-chooser");
        assertTrue("back on the worn eyes' tint", onApp(() -> ((Button) chooser.getChildren().get(1)).isChecked()));
        assertEquals(1, worn("EYES"));
        open("back-button", app.scenesManager.STORE);
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    @Test
    public void s5_settingsSwitchesComeBackOff() {
        open("input-settings", app.scenesManager.SETTINGS);
        for (String id : new String[]{"music-enabled", "sfx-enabled", "show-names"}) {
            final WMSwitch view = actor("settings-" + id + "-switch");
            // Each switch reflects the cookie saved as false before start.
            assertFalse(id, onApp(view::isChecked));
        }
        open("back-button", app.scenesManager.MAIN_MENU);
    }

    @Test
    public void s6_namesOffHidesThemInTheGame() throws Exception {
        // showPlayerNames is private to the game view, so it is read by reflection, and
        // setAccessible must come before getBoolean.
        final Field names = app.scenesManager.GAME.getGameView().getClass().getDeclaredField("showPlayerNames");
        names.setAccessible(true);
        assertTrue("names are shown until the game's parameters arrive", names.getBoolean(app.scenesManager.GAME.getGameView()));
        click("input-play");
        waitFor("the game", () -> shows(app.scenesManager.GAME), 10000);
        // The flag turns off only after the game's parameters arrive, so the test waits for it
        // instead of reading it at once.
        waitFor("names hidden", () -> !names.getBoolean(app.scenesManager.GAME.getGameView()), 5000);
    }
}
