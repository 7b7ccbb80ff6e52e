/*
 * Starts one headless app with saved cookies for game mode, guest nickname and guest skin. It then
 * checks what the main menu shows: the offered modes, the restored mode and nickname, and the skin
 * preview as next and prev step through skins. The preview is compared with the app's current skin
 * id and with the region loaded for that skin, reading the preview's private fields by reflection.
 * Neither test changes what the other reads, so their order does not matter.
 */
package io.quatafen.app.game;

import com.kotcrab.vis.ui.widget.VisTextField;

import io.quatafen.app.SpriteNode;
import io.quatafen.app.WormSpriteTree;
import io.quatafen.app.game.views.MainMenuView;
import io.quatafen.app.ui.actor.MyVisSelectBox;
import io.quatafen.app.ui.actor.WormView;
import io.quatafen.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static io.quatafen.app.game.HeadlessGame.actor;
import static io.quatafen.app.game.HeadlessGame.click;
import static io.quatafen.app.game.HeadlessGame.onApp;
import static io.quatafen.app.game.HeadlessGame.shows;
import static io.quatafen.app.game.HeadlessGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MainMenuTest {
    private static StubServer server;
    private static GameApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Written before start, so the menu opens as a previous run would have left it: mode
        // TEAM2, nickname Tester, skin 0.
        HeadlessGame.saveCookies(Cookies.GAME_MODE, "TEAM2", Cookies.GUEST_NICKNAME, "Tester", Cookies.GUEST_SKIN, "0");
        server = StubServer.start();
        app = HeadlessGame.start(HeadlessGame.bridge("US"));
        waitFor("the main menu", () -> shows(app.scenesManager.MAIN_MENU), 20000);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void opensOnTheSavedModeAndNickname() {
        final MyVisSelectBox<MainMenuView.GameModeItem> gameMode = actor("game-mode");
        final List<GameMode> offered = onApp(() -> {
            final List<GameMode> modes = new ArrayList<>();
            for (MainMenuView.GameModeItem item : gameMode.getItems()) {
                modes.add(item.getGameMode());
            }
            return modes;
        });
        // Only ARENA and TEAM2 are offered, in that order.
        assertEquals(Arrays.asList(GameMode.ARENA, GameMode.TEAM2), offered);
        assertEquals(GameMode.TEAM2, onApp(() -> app.scenesManager.MAIN_MENU.getGameMode()));
        final VisTextField nickname = actor("nickname");
        assertEquals("Tester", onApp(nickname::getText));
    }

    @Test
    public void prevAndNextStepThroughTheFreeSkinsOnly() {
        final WormView preview = actor("skin-view-canv");
        final List<Short> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(onApp(() -> app.propertyManager.getCurrentItemId("SKIN")));
            // The trailing comma keeps skin 1 from matching a toString that carries, for example,
            // skinId=12.
            assertEquals(true, onApp(() -> preview.toString().contains("skinId=" + seen.get(seen.size() - 1) + ",")));
            // assertSame checks that the preview draws the very region object the asset manager
            // loaded for that skin, not an equal copy.
            assertSame(onApp(() -> app.assetsJsonManager.getWormSkinById(seen.get(seen.size() - 1)).baseRegion[0]),
                    onApp(() -> bodyRegion(preview)));
            click("skin-view-next");
        }
        // The saved guest skin 0 is free, so the menu opens on it with its loaded regions; 3 to 6
        // are priced or not buyable.
        assertEquals(Arrays.asList((short) 0, (short) 1, (short) 2, (short) 0), seen);
        // From skin 1, one prev click returns to 0.
        click("skin-view-prev");
        assertEquals((short) 0, (short) onApp(() -> app.propertyManager.getCurrentItemId("SKIN")));
    }

    /**
     * Reads the preview's private tree field and the private region of the first segment's base
     * node; renaming either field breaks this lookup.
     */
    private static Object bodyRegion(WormView preview) throws Exception {
        final Field tree = WormView.class.getDeclaredField("tree");
        tree.setAccessible(true);
        final Field region = SpriteNode.class.getDeclaredField("region");
        region.setAccessible(true);
        return region.get(((WormSpriteTree) tree.get(preview)).segmentArray[0].baseNode);
    }
}
