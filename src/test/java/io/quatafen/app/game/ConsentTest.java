/*
 * Runs a first start in an EEA country and walks the consent flow. The flow is: the consent
 * toaster at start, accepting it, withdrawing it from settings, and being asked again. The ads
 * bridge records the consent flag passed to each ads initialisation, so the test can check that
 * ads are restarted with every choice. Server and app are shared by both tests, and JUnit runs
 * them in name order, so the consent test runs first and leaves the menu in place for the settings
 * test.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.scenes.scene2d.Actor;

import io.quatafen.app.platform.PlatformBridge;
import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static io.quatafen.app.game.Steps.open;
import static io.quatafen.app.game.Steps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A first start in the EEA (country DE); the consent step runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsentTest {
    private static StubServer server;
    private static GameApp app;
    /** The consent each initialisation of the ads was given. */
    private static final List<Boolean> ads = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start();
        final PlatformBridge bridge = HeadlessGame.bridge("DE");
        // initialize appends the consent flag it is given, in call order, for the assertion at the
        // end of the consent test.
        bridge.setAppodealBridge(new PlatformBridge.AppodealBridge() {
            public void initialize(String appKey, boolean consent) {
                ads.add(consent);
            }

            public void showInterstitial() {
            }
        });
        app = HeadlessGame.start(bridge);
        // On a first start in the EEA the consent toaster may be on top instead of the main menu,
        // so either one counts as started.
        waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU)
                || shows(app.scenesManager.TOASTER_CONTAINER), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Waits for the consent toaster, checks it waits before offering Continue, and continues. */
    private static void accept() {
        waitFor("the consent toaster", () -> shows(app.scenesManager.TOASTER_CONTAINER), 5000);
        final Actor wrapper = actor("continue-wrapper");
        // Continue must first be hidden within a second; if it showed at once, this wait would
        // time out.
        waitFor("Continue held back", () -> !wrapper.isVisible(), 1000);
        // Then it must appear within five seconds; only after that can it be tapped.
        waitFor("Continue", wrapper::isVisible, 5000);
        click("continue");
        waitFor("the menu", () -> shows(app.scenesManager.MAIN_MENU), 5000);
        // The choice is stored as the string "true" in the consent cookie.
        assertEquals("true", app.getCookieString(Cookies.CONSENT_STATE));
    }

    @Test
    public void consentIsAskedRecordedWithdrawnAndAskedAgain() {
        accept();
        open("input-settings", app.scenesManager.SETTINGS);
        assertTrue(visible("withdraw-consent-button"));
        open("withdraw-consent-button", app.scenesManager.WITHDRAW_CONSENT);
        // Answering no leads back to settings and keeps consent given.
        open("withdraw-consent-no", app.scenesManager.SETTINGS);
        assertTrue(app.isConsentGiven());
        open("withdraw-consent-button", app.scenesManager.WITHDRAW_CONSENT);
        // Answering yes stores "false" and brings the consent toaster back, which the second
        // accept handles.
        click("withdraw-consent-yes");
        assertEquals("false", app.getCookieString(Cookies.CONSENT_STATE));
        accept();
        // The entries are the initialisation at start before any choice, the first accept, the
        // withdrawal and the second accept.
        assertEquals("ads started without consent, then re-started with each choice",
                Arrays.asList(false, true, false, true), ads);
    }

    /**
     * Each switch starts on, so one tap turns it off and its cookie reads "false"; a second tap on
     * show-names turns that one back to "true".
     */
    @Test
    public void settingsSwitchesStoreTheirState() {
        open("input-settings", app.scenesManager.SETTINGS);
        for (String id : new String[]{"music-enabled", "sfx-enabled", "show-names"}) {
            click("settings-" + id + "-switch");
        }
        assertEquals("false", app.getCookieString(Cookies.MUSIC_ENABLED));
        assertEquals("false", app.getCookieString(Cookies.SFX_ENABLED));
        assertEquals("false", app.getCookieString(Cookies.SHOW_PLAYER_NAMES));
        click("settings-show-names-switch");
        assertEquals("true", app.getCookieString(Cookies.SHOW_PLAYER_NAMES));
        // Going back to the main menu leaves the app on the menu for any later test.
        open("back-button", app.scenesManager.MAIN_MENU);
    }
}
