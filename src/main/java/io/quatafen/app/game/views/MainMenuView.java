/*
 * Builds the main menu, fills the game mode box from a saved cookie, and ties the widgets to
 * sign-in state through user and property listeners. A user update makes the property manager wear
 * the saved items, or the guest defaults. The wear listener then copies the current item ids into
 * the worm preview. The same update switches containers, labels, coins, experience and nickname
 * between signed-in and guest values. Click actions play a sound and change scene, and some act
 * only when signed in. getNickname and getGameMode report the player's choices.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;
import com.kotcrab.vis.ui.widget.VisTextField;

import io.quatafen.app.game.GameMode;
import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.ui.actor.MyVisLabel;
import io.quatafen.app.ui.actor.MyVisSelectBox;
import io.quatafen.app.ui.actor.MyVisTable;
import io.quatafen.app.ui.actor.WormView;
import io.quatafen.app.utils.Scheduler;

public class MainMenuView extends MyView {
    @LmlActor("coins")
    private VisLabel coins;

    @LmlActor("skin-view-canv")
    private WormView mainWormView;

    @LmlActor("input-leaders")
    private VisImageTextButton inputLeaders;

    @LmlActor("input-store")
    private VisImageTextButton inputStore;

    @LmlActor("input-settings")
    private VisImageTextButton inputSettings;

    @LmlActor("game-mode")
    private MyVisSelectBox<GameModeItem> gameMode;

    @LmlActor("nickname")
    private VisTextField nickname;

    @LmlActor("play-buttons-cont")
    private Stack playButtonsCont;

    @LmlActor("main-coins-cont")
    private MyVisTable mainCoinsCont;

    @LmlActor("input-user-cont")
    private MyVisTable inputUserCont;

    @LmlActor("input-guest-cont")
    private MyVisTable inputGuestCont;

    @LmlActor("players-advice-cont")
    private Stack playersAdviceCont;

    @LmlActor("level")
    private VisLabel level;

    @LmlActor("username")
    private VisLabel username;

    @LmlActor("avatar")
    private VisImage avatar;

    @LmlActor("experience-bar")
    private VisProgressBar experienceBar;

    @LmlActor("experience-val")
    private VisLabel experienceVal;

    public MainMenuView(Viewport viewport) {
        super("main-menu", viewport);

        // playersAdviceCont must already be bound by the template parse in the super constructor.
        scheduleAdviceChange();

        gameMode.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                app.audioManager.playUiClick();
            }
        });
        // The keys carry a leading '@' that GameModeItem strips.
        gameMode.setItems(
                new GameModeItem(GameMode.ARENA, "@index.game.main.menu.gm.arena"),
                new GameModeItem(GameMode.TEAM2, "@index.game.main.menu.gm.team2")
        );
        GameMode loadedGm;
        // valueOf throws on a missing or unknown saved name, and any such failure falls back to
        // ARENA.
        try {
            loadedGm = GameMode.valueOf(app.getCookieString("gameMode"));
        }
        catch (Throwable e) {
            loadedGm = GameMode.ARENA;
        }
        System.err.println("Load GM: " + loadedGm);
        // If the saved mode matches neither listed item, the box keeps whatever selection setItems
        // left.
        for (GameModeItem gm : gameMode.getItems())
            if (gm.getGameMode() == loadedGm)
                gameMode.setSelected(gm);

        // A change of user brings the play buttons back, undoing hidePlayButtons.
        app.userManager.addUserChangedListener(() -> {
            app.scenesManager.MAIN_MENU.showPlayButtons();
        });

        app.userManager.addUserUpdatedListener(() -> {
            // Signed-in users wear their stored item ids. Guests wear the guest skin and id 0 in
            // the other four slots.
            if (app.userManager.isSignedIn()) {
                app.propertyManager.wearProperty(app.userManager.getSkinId(), "SKIN");
                app.propertyManager.wearProperty(app.userManager.getEyesId(), "EYES");
                app.propertyManager.wearProperty(app.userManager.getMouthId(), "MOUTH");
                app.propertyManager.wearProperty(app.userManager.getGlassesId(), "GLASSES");
                app.propertyManager.wearProperty(app.userManager.getHatId(), "HAT");
            }
            else {
                app.propertyManager.wearProperty(app.getGuestSkinId(), "SKIN");
                app.propertyManager.wearProperty((short)0, "EYES");
                app.propertyManager.wearProperty((short)0, "MOUTH");
                app.propertyManager.wearProperty((short)0, "GLASSES");
                app.propertyManager.wearProperty((short)0, "HAT");
            }
        });

        app.userManager.addUserUpdatedListener(() -> {
            mainCoinsCont.fadeToggle(app.userManager.isSignedIn(), 300);
            inputUserCont.fadeToggle(app.userManager.isSignedIn(), 300);
            inputGuestCont.fadeToggle(!app.userManager.isSignedIn(), 300);
            inputLeaders.setVisible(app.userManager.isSignedIn());
            inputStore.setVisible(app.userManager.isSignedIn());
            if (app.userManager.isSignedIn()) {
                username.setText(app.userManager.getUsername());
                // The guest avatar is a placeholder until getAvatarFor hands a loaded region to
                // the consumer.
                avatar.setDrawable(new TextureRegionDrawable(app.resourceManager.getGuestAvatarRegion()));
                app.resourceManager.getAvatarFor(app.userManager.getAvatarUrl(), true, new Consumer<TextureRegion>() {
                    @Override
                    public void accept(TextureRegion val) {
                        avatar.setDrawable(new TextureRegionDrawable(val));
                    }
                });
                coins.setText(Long.toString(app.userManager.getCoins()));
                // The bar spans the current level: with 40 of 100 exp it is 40 percent full and
                // the label reads "40 / 100".
                experienceBar.setRange(0, app.userManager.getExpToNext());
                experienceBar.setValue(app.userManager.getExpOnLevel());
                experienceVal.setText(app.userManager.getExpOnLevel() + " / " + app.userManager.getExpToNext());
                level.setText(Integer.toString(app.userManager.getLevel()));
                nickname.setText(app.userManager.getNickname());
            }
            else {
                username.setText(app.getI18n("index.game.main.menu.username.guest"));
                avatar.setDrawable(new TextureRegionDrawable(app.resourceManager.getGuestAvatarRegion()));
                // Guests see fixed values: 10 coins, level 1, an empty bar of range 10 and the
                // nickname saved in a cookie.
                coins.setText("10");
                experienceBar.setRange(0, 10);
                experienceBar.setValue(0);
                experienceVal.setText("");
                level.setText("1");
                nickname.setText(app.getCookieString("nickname"));
            }
        });

        app.propertyManager.addOnWearListener(() -> {
            // All five slots are refreshed on every wear, whichever slot changed.
            mainWormView.setSkinId(app.propertyManager.getCurrentItemId("SKIN"), false, false);
            mainWormView.setEyesId(app.propertyManager.getCurrentItemId("EYES"), false, false);
            mainWormView.setMouthId(app.propertyManager.getCurrentItemId("MOUTH"), false, false);
            mainWormView.setGlassesId(app.propertyManager.getCurrentItemId("GLASSES"), false, false);
            mainWormView.setHatId(app.propertyManager.getCurrentItemId("HAT"), false, false);
        });
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
    }

    public String getNickname() {
        return nickname.getText();
    }

    public GameMode getGameMode() {
        // Relies on the box having a selection, which it has once items are set.
        return gameMode.getSelected().getGameMode();
    }

    public void hidePlayButtons() {
        playButtonsCont.setVisible(false);
    }

    public void showPlayButtons() {
        playButtonsCont.setVisible(true);
    }

    /**
     * Pairs a mode with an i18n key. toString looks the key up at each call, so the select box
     * label follows the current language.
     */
    public final class GameModeItem {
        private final GameMode gameMode;
        private final String i18nKey;

        public GameModeItem(final GameMode gameMode, final String i18nKey) {
            this.gameMode = gameMode;
            // Drops the first character, the '@', so the key must not be empty.
            this.i18nKey = i18nKey.substring(1);
        }

        public GameMode getGameMode() {
            return gameMode;
        }

        @Override
        public String toString() {
            return app.getI18n(i18nKey);
        }
    }

    // Cycles the advice labels: each one fades in, then out, in turn.
    private void scheduleAdviceChange() {
        // Each label i fades in at i * 3000 ms and out 2000 ms later. The shared third argument,
        // size * 3000, gives each label one 3000 ms slot per cycle. With three labels: label 0 in
        // at 0 and out at 2000, label 1 in at 3000, label 2 in at 6000, cycle 9000.
        final SnapshotArray<Actor> children = playersAdviceCont.getChildren();
        final int size = children.size;
        for (int i = 0; i < size; i++) {
            // A final copy of i is needed for capture by the lambdas.
            final int fi = i;
            Scheduler.post(
                    () -> { ((MyVisLabel)children.get(fi)).fadeIn(500); },
                    i * 3000,
                    size * 3000
            );
            Scheduler.post(
                    () -> { ((MyVisLabel)children.get(fi)).fadeOut(500); },
                    i * 3000 + 2000,
                    size * 3000
            );
        }
    }

    @LmlAction("game-mode-click")
    private void gameModeClick() {
        app.audioManager.playUiClick();
    }

    @LmlAction("skin-view-canv-click")
    private void skinViewCanvClick() {
        // Guests get neither a sound nor a scene change here, and the same holds for the profile,
        // leaders, store and coins actions.
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.SKINS);
        }
    }

    @LmlAction("skin-view-prev-click")
    private void skinViewPrevClick() {
        app.audioManager.playUiClick();
        app.propertyManager.prevSkin();
    }

    @LmlAction("skin-view-next-click")
    private void skinViewNextClick() {
        app.audioManager.playUiClick();
        app.propertyManager.nextSkin();
    }

    @LmlAction("input-play-click")
    private void inputPlayClick() {
        app.audioManager.playUiClick();
        // The play and guest buttons both start the game the same way. The signed-in state decides
        // what differs.
        app.startGame();
    }

    @LmlAction("input-guest-click")
    private void inputGuestClick() {
        app.audioManager.playUiClick();
        app.startGame();
    }

    @LmlAction("input-login-click")
    private void inputLoginClick() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.LOGIN);
    }

    @LmlAction("input-settings-click")
    private void inputSettingsClick() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.SETTINGS);
    }

    @LmlAction("input-profile-click")
    private void inputProfileClick() {
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.PROFILE);
        }
    }

    @LmlAction("input-leaders-click")
    private void inputLeadersClick() {
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.LEADERS);
        }
    }

    @LmlAction("input-store-click")
    private void inputStoreClick() {
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.STORE);
        }
    }

    @LmlAction("main-coins-cont-click")
    private void mainCoinsContClick() {
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.COINS);
        }
    }
}
