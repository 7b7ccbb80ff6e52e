/*
 * Keeps every screen and popup controller in one array whose order acts as a stack: index 0 is the
 * active controller, which fades in and gets input, while every other controller fades out.
 * setScene rotates a chosen controller to the front, and back rotates the front to the end until a
 * STABLE controller leads. Each change calls viewWillAppear on the new top, points Gdx input at
 * its stage and may bring the toaster container forward. initialize must run before tick, resize,
 * dispose or setScene, since it creates the controllers, fills the public fields and starts on
 * LOADING.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.github.czyzby.kiwi.util.gdx.asset.Disposables;
import com.kotcrab.vis.ui.VisUI;

import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ErrorViewController;
import io.quatafen.app.game.controllers.GameViewController;
import io.quatafen.app.game.controllers.LoadingViewController;
import io.quatafen.app.game.controllers.MainMenuViewController;
import io.quatafen.app.game.controllers.ToasterContainerViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.controllers.popup.CoinsViewController;
import io.quatafen.app.game.controllers.popup.LeadersViewController;
import io.quatafen.app.game.controllers.popup.LoginViewController;
import io.quatafen.app.game.controllers.popup.ProfileViewController;
import io.quatafen.app.game.controllers.popup.SettingsViewController;
import io.quatafen.app.game.controllers.popup.SkinsViewController;
import io.quatafen.app.game.controllers.popup.StoreViewController;
import io.quatafen.app.game.controllers.popup.WearViewController;
import io.quatafen.app.game.controllers.popup.WithdrawConsentViewController;
import io.quatafen.app.utils.Utils;

public class ScenesManager {
    private final GameApp app;

    /**
     * Public handles to the controllers in the stack; each stays null until initialize assigns it.
     */
    public GameViewController GAME;
    public MainMenuViewController MAIN_MENU;
    public WithdrawConsentViewController WITHDRAW_CONSENT;
    public CoinsViewController COINS;
    public LeadersViewController LEADERS;
    public ProfileViewController PROFILE;
    public LoginViewController LOGIN;
    public SettingsViewController SETTINGS;
    public SkinsViewController SKINS;
    public StoreViewController STORE;
    public WearViewController WEAR;
    public ToasterContainerViewController TOASTER_CONTAINER;
    public LoadingViewController LOADING;
    public ErrorViewController ERROR_WEB_SOCKET;
    public ErrorViewController ERROR_GATEWAY_DOWN;
    /**
     * Index 0 is the top, and setScene and back only reorder this array, never add or drop
     * entries.
     */
    private BaseViewController[] controllers;
    
    public ScenesManager(GameApp app) {
        this.app = app;
    }

    public void tick(long ticks, int deltaMs) {
        // Clears to transparent black before any controller ticks, so each frame starts empty.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT | GL30.GL_DEPTH_BUFFER_BIT);

        // Fade step: a full fade takes 200 ms
        final float delta = deltaMs / 200.0F;

        // Runs from the back so the top at index 0 ticks last; the top gains delta opacity and all
        // others lose it, e.g. deltaMs 16 gives delta 0.08, so a controller at 0 reaches full
        // opacity after 13 such ticks.
        for (int i = controllers.length - 1; i >= 0; i--) {
            // Utils.minmax is given bounds 0 and 1, so opacity does not pass those values however
            // long a fade runs.
            controllers[i].opacity = Utils.minmax(
                    controllers[i].opacity + (i == 0 ? 1 : -1) * delta,
                    0, 1
            );
            controllers[i].tick(ticks, deltaMs);
        }
    }

    public void resize(int width, int height) {
        for (final BaseViewController controller : controllers) {
            controller.resize(width, height);
        }
    }

    public void initialize() {
        // The order here is the starting stack with GAME on top, until setScene(LOADING) below
        // moves LOADING to the front.
        controllers = new BaseViewController[] {
                GAME = new GameViewController(),
                MAIN_MENU = new MainMenuViewController(),
                WITHDRAW_CONSENT = new WithdrawConsentViewController(),
                COINS = new CoinsViewController(),
                LEADERS = new LeadersViewController(),
                PROFILE = new ProfileViewController(),
                LOGIN = new LoginViewController(),
                SETTINGS = new SettingsViewController(),
                SKINS = new SkinsViewController(),
                STORE = new StoreViewController(),
                WEAR = new WearViewController(),
                TOASTER_CONTAINER = new ToasterContainerViewController(),
                LOADING = new LoadingViewController(),
                ERROR_WEB_SOCKET = new ErrorViewController() {{
                    // The double-brace initializer runs after ErrorViewController's constructor,
                    // so errorView already exists; this variant uses the label-24-black style and
                    // its button returns to MAIN_MENU.
                    errorView.titleLabel.setText(app.getI18n("index.game.toaster.warning"));
                    errorView.contentLabel.setStyle(VisUI.getSkin().get("label-24-black", Label.LabelStyle.class));
                    errorView.contentLabel.setText(app.getI18n("index.game.toaster.serverError"));
                    errorView.continueButton.setText(app.getI18n("index.game.toaster.retry"));
                    errorView.onButtonClick = () -> app.scenesManager.setScene(app.scenesManager.MAIN_MENU);
                }},
                ERROR_GATEWAY_DOWN = new ErrorViewController() {{
                    errorView.titleLabel.setText(app.getI18n("index.game.toaster.warning"));
                    errorView.contentLabel.setStyle(VisUI.getSkin().get("label-16-black", Label.LabelStyle.class));
                    errorView.contentLabel.setText(app.getI18n("index.game.toaster.gatewayError"));
                    errorView.continueButton.setText(app.getI18n("index.game.toaster.retry"));
                    // LOADING is brought to the front before the asset JSON reload starts.
                    errorView.onButtonClick = () -> {
                        app.scenesManager.setScene(app.scenesManager.LOADING);
                        app.assetsJsonManager.reload();
                    };
                }},
        };
        setScene(LOADING);
    }

    public void dispose() {
        for (final BaseViewController controller : controllers) {
            Disposables.disposeOf(controller);
        }
    }

    public void setScene(BaseViewController controller) {
        // Matches by reference, so only the instances created in initialize are found; any other
        // controller makes setScene do nothing.
        int index = arrayIndexOf(controllers, controller);
        if (index < 0) {
            return;
        }
        // If the controller is already on top, popUp leaves the order alone, but
        // topControllerChanged still runs.
        popUp(controllers, index);
        topControllerChanged();
    }

    public void back() {
        // The do-while moves the top away at least once even when it is already STABLE, then
        // repeats until a STABLE controller leads.
        do {
            popDown(controllers, 0);
        } while (controllers[0].type != ViewControllerType.STABLE);
        topControllerChanged();
    }

    private void topControllerChanged() {
        final BaseViewController controller = controllers[0];
        controller.viewWillAppear();
        // Only the top controller's active stage gets input; the rest still tick and fade but get
        // no events.
        Gdx.input.setInputProcessor(controller.getActiveView().getStage());
        tryShowToaster();
    }

    /**
     * The null and empty checks let this run before initialize; the STABLE check keeps the toaster
     * from being raised above a non-STABLE top.
     */
    private boolean shouldShowToaster() {
        return controllers != null
                && controllers.length != 0
                && controllers[0].type == ViewControllerType.STABLE
                && TOASTER_CONTAINER.getToasterContainerView().wantToShow();
    }

    public void tryShowToaster() {
        if (shouldShowToaster()) {
            // setScene calls topControllerChanged, which calls this again; it stops once the top
            // is not STABLE or the view no longer wants to show.
            setScene(TOASTER_CONTAINER);
        }
    }

    /**
     * Moves the entry at pos to index 0 and shifts the ones before it back by one, e.g. [A,B,C,D]
     * with pos 2 becomes [C,A,B,D].
     */
    private static void popUp(Object[] array, int pos) {
        if (pos == 0) {
            return;
        }
        final Object element = array[pos];
        System.arraycopy(array, 0, array, 1, pos);
        array[0] = element;
    }

    /**
     * Moves the entry at pos to the last index and shifts the ones after it forward, e.g.
     * [A,B,C,D] with pos 0 becomes [B,C,D,A].
     */
    private static void popDown(Object[] array, int pos) {
        if (pos == array.length + 1) {
            return;
        }
        final Object element = array[pos];
        System.arraycopy(array, pos + 1, array, pos, array.length - pos - 1);
        array[array.length - 1] = element;
    }

    /**
     * Compares by identity, not equals, and returns -1 when the object is absent.
     */
    private static int arrayIndexOf(Object[] array, Object object) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) {
                return i;
            }
        }
        return -1;
    }
}
