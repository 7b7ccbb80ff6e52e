/*
 * Signs a user in from a saved account-type cookie, after crediting that wuid and buying items for
 * it on StubServer so that the first login already owns them. The three steps share one app and
 * one server. They run in name order because b_ stops the server and c_ then needs it gone.
 * Availability is asked of PropertyManager on the app's thread through available.
 */
package io.quatafen.app.game;

import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static io.quatafen.app.game.Steps.WUID;
import static io.quatafen.app.game.Steps.open;
import static io.quatafen.app.game.Steps.text;
import static io.quatafen.app.game.Steps.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * PropertyManager's availability and skin cycling for a user who owns skin 4 and eyes 3, then
 * UserManager's fallback to guest values when the gateway is gone; the steps run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static StubServer server;
    private static GameApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Saved before start, so the app restores a signed-in session instead of starting as a
        // guest.
        HeadlessGame.saveCookies(Cookies.ACCOUNT_TYPE, "facebook");
        server = StubServer.start();
        // The credit and both buys reach the gateway before the app starts, so the app's first
        // load of user data already includes skin 4 and eyes 3.
        Steps.credit(WUID, "coins_1250");
        Steps.buy(WUID, 4, "SKIN");
        Steps.buy(WUID, 3, "EYES");
        app = HeadlessGame.start(HeadlessGame.bridge("US"));
        waitFor("the signed-in menu", () -> shows(app.scenesManager.MAIN_MENU) && app.userManager.isSignedIn(), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static boolean available(int id, String type) {
        return onApp(() -> app.propertyManager.isAvailableProperty((short) id, type));
    }

    @Test
    public void a_ownedItemsCountForTheirTypeOnlyAndJoinTheSkinCycle() {
        assertTrue(available(4, "SKIN") && available(3, "EYES") && available(0, "MOUTH"));
        assertFalse("eyes 3 owned is no skin 3", available(3, "SKIN"));
        assertFalse("not buyable, not owned", available(3, "HAT"));
        assertFalse("unknown", available(9, "HAT"));
        final List<Short> seen = new ArrayList<>();
        seen.add(onApp(() -> app.propertyManager.getCurrentItemId("SKIN")));
        // Each next is read back on the app's thread; the fourth wraps from 4 round to 0, and the
        // prev after it wraps back to 4.
        for (int i = 0; i < 4; i++) {
            click("skin-view-next");
            seen.add(onApp(() -> app.propertyManager.getCurrentItemId("SKIN")));
        }
        assertEquals("free skins and the owned 4, skipping 3, 5 and 6",
                Arrays.asList((short) 0, (short) 1, (short) 2, (short) 4, (short) 0), seen);
        click("skin-view-prev");
        assertEquals(4, (int) onApp(() -> app.propertyManager.getCurrentItemId("SKIN")));
    }

    @Test
    public void b_aFailedRefreshFallsBackToGuestValues() {
        // With the gateway gone, a refresh with a null callback fails, and UserManager drops to
        // guest values.
        server.stop();
        onApp(() -> app.userManager.updateUserData(null));
        waitFor("the fallback", () -> !app.userManager.isSignedIn() && shows(app.scenesManager.MAIN_MENU), 10000);
        final UserManager user = app.userManager;
        // The guest values in getter order: guest ids, no name, no coins, level 1 with 0 of 50
        // experience, eyes 0, and no owned skin 4.
        assertEquals(Arrays.asList("guest", "guest", "", 0L, 1, 0, 50, (short) 0, false),
                onApp(() -> Arrays.asList(user.getUserId(), user.getWuid(), user.getUsername(), user.getCoins(),
                        user.getLevel(), user.getExpOnLevel(), user.getExpToNext(), user.getEyesId(), user.hasProperty((short) 4, "SKIN"))));
        assertFalse(available(4, "SKIN") || available(3, "EYES"));
        // The worn skin falls back below 3, among the free skins 0 to 2 seen in a_.
        assertTrue("a free skin", onApp(() -> app.propertyManager.getCurrentItemId("SKIN")) < 3);
        assertEquals(0, (int) onApp(() -> app.propertyManager.getCurrentItemId("EYES")));
        assertEquals("", app.getCookieString(Cookies.ACCOUNT_TYPE));
        assertEquals("Guest", text("username"));
    }

    @Test
    public void c_aFailedLoginLeavesTheGuestOnTheMenu() {
        // The login popup's sign-in can't reach the gateway that b_ stopped, so the app returns to
        // the menu as a guest and saves no account type.
        open("input-login", app.scenesManager.LOGIN);
        click("popup-login-fb");
        waitFor("the menu again", () -> shows(app.scenesManager.MAIN_MENU), 10000);
        assertFalse(onApp(app.userManager::isSignedIn));
        assertEquals("", app.getCookieString(Cookies.ACCOUNT_TYPE));
        assertTrue(visible("input-guest-cont") && !visible("input-store"));
    }
}
