/*
 * Switches the screen between five UI states (main menu, popup menu, game, result, loading) by
 * fading the views in and out, and routes libGDX input to the stage of the view each state marks
 * as active. init builds and registers every view with the App and then enters LOADING. It must
 * run before any setState call, because each state's action uses the view fields that init fills.
 * The toaster view sits outside the states: showToasterView lends it input, and hideToasterView
 * returns input to the current state's active view.
 */
package io.quatafen.app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.GameControlsView;
import io.quatafen.app.game.views.GameView;
import io.quatafen.app.game.views.LoadingView;
import io.quatafen.app.game.views.MainMenuView;
import io.quatafen.app.game.views.MyView;
import io.quatafen.app.game.views.PopupMenuView;
import io.quatafen.app.game.views.ResultView;
import io.quatafen.app.game.views.ToasterView;

import java.util.ArrayList;
import java.util.List;

public class UiStateManager {
    private final App app;
    private BackgroundView backgroundView;
    private MainMenuView mainMenuView;
    private PopupMenuView popupMenuView;
    private GameView gameView;
    private GameControlsView gameControlsView;
    private ResultView resultView;
    private LoadingView loadingView;
    private ToasterView toasterView;
    private State currentState;

    /**
     * Runs after every setState, once per registration, so a listener added twice runs twice.
     */
    private List<Runnable> onStateChangeListenerArray = new ArrayList<Runnable>();

    /**
     * Each state fades every view except the toaster, so what ends up visible does not depend on
     * the previous state. The constructor flag decides whether non-forced showToasterView calls
     * succeed; only MAIN_MENU and POPUP_MENU pass true.
     */
    public final UiStateManager.State MAIN_MENU = new State(true) {
        protected MyView getActiveView() {
            return mainMenuView;
        }
        protected void action() {
            backgroundView.fadeIn(500);
            mainMenuView.fadeIn(500);
            popupMenuView.fadeOut(500);
            gameView.fadeOut(500);
            gameControlsView.fadeOut(500);
            resultView.fadeOut(500);
            loadingView.fadeOut(500);
        }
    };
    public final UiStateManager.State POPUP_MENU = new State(true) {
        protected MyView getActiveView() {
            return popupMenuView;
        }
        protected void action() {
            backgroundView.fadeIn(500);
            mainMenuView.fadeOut(500);
            popupMenuView.fadeIn(500);
            gameView.fadeOut(500);
            gameControlsView.fadeOut(500);
            resultView.fadeOut(500);
            loadingView.fadeOut(500);
        }
    };
    /**
     * Input goes to the controls overlay rather than to the game view, although both fade in.
     */
    public final UiStateManager.State GAME = new State(false) {
        protected MyView getActiveView() {
            return gameControlsView;
        }
        protected void action() {
            backgroundView.fadeOut(500);
            mainMenuView.fadeOut(500);
            popupMenuView.fadeOut(500);
            gameView.fadeIn(500);
            gameControlsView.fadeIn(500);
            resultView.fadeOut(500);
            loadingView.fadeOut(500);
        }
    };
    /**
     * The game view stays visible behind the result, which fades in over 1000 ms, twice as long as
     * the other fades.
     */
    public final UiStateManager.State RESULT = new State(false) {
        protected MyView getActiveView() {
            return resultView;
        }
        protected void action() {
            backgroundView.fadeOut(500);
            mainMenuView.fadeOut(500);
            popupMenuView.fadeOut(500);
            gameView.fadeIn(500);
            gameControlsView.fadeOut(500);
            resultView.fadeIn(1000);
            loadingView.fadeOut(500);
        }
    };
    public final UiStateManager.State LOADING = new State(false) {
        protected MyView getActiveView() {
            return loadingView;
        }
        protected void action() {
            backgroundView.fadeIn(500);
            mainMenuView.fadeOut(500);
            popupMenuView.fadeOut(500);
            gameView.fadeOut(500);
            gameControlsView.fadeOut(500);
            resultView.fadeOut(500);
            loadingView.fadeIn(500);
        }
    };

    public UiStateManager(App app) {
        this.app = app;
    }

    /**
     * Background and game use a ScreenViewport, and the other views an 840 by 640 virtual size.
     * Each field is assigned inside its registerView call so the states can reach it. The closing
     * setState(LOADING) also sets the first input processor.
     */
    public void init() {
        final SpriteBatch uiBatch = app.uiBatch;
        final SpriteBatch gameBatch = app.gameBatch;

        app.registerView(backgroundView = new BackgroundView(app, new ScreenViewport(), uiBatch), false);
        app.registerView(gameView = new GameView(app, new ScreenViewport(), gameBatch), false);
        app.registerView(gameControlsView = new GameControlsView(app, new ExtendViewport(840, 640), uiBatch), true);
        app.registerView(mainMenuView = new MainMenuView(app, new AdaptiveWidthViewport(840, 640), uiBatch), true);
        app.registerView(popupMenuView = new PopupMenuView(app, new AdaptiveWidthViewport(840, 640), uiBatch), true);
        app.registerView(resultView = new ResultView(app, new ExtendViewport(840, 640), uiBatch), true);
        app.registerView(loadingView = new LoadingView(app, new AdaptiveWidthViewport(840, 640), uiBatch), true);
        app.registerView(toasterView = new ToasterView(app, new ExtendViewport(840, 640), uiBatch), true);

        setState(LOADING);
    }

    public MainMenuView getMainMenuView() {
        return mainMenuView;
    }

    public PopupMenuView getPopupMenuView() {
        return popupMenuView;
    }

    public GameControlsView getGameControlsView() {
        return gameControlsView;
    }

    public ResultView getResultView() {
        return resultView;
    }

    public ToasterView getToasterView() {
        return toasterView;
    }

    /**
     * The state's action runs before the input switch and the listeners, so listeners see the new
     * state through getState with its fades already started. The toaster is not faded here, but
     * input still moves to the active view.
     */
    public void setState(UiStateManager.State state) {
        currentState = state;
        currentState.action();
        Gdx.input.setInputProcessor(currentState.getActiveView().getStage());
        onStateChange();
    }

    public UiStateManager.State getState() {
        return currentState;
    }

    /**
     * Uses a quick 50 ms fade, and the call is harmless when the toaster is already hidden.
     */
    public void hideToasterView() {
        toasterView.fadeOut(50);
        Gdx.input.setInputProcessor(currentState.getActiveView().getStage());
    }

    /**
     * @param force true - force show, false - show only if the current state allows it
     * @return true if toaster was shown, false otherwise
     */
    public boolean showToasterView(boolean force) {
        // Example: in GAME, where allowsToaster is false, showToasterView(false) returns false and
        // changes nothing. showToasterView(true) fades the toaster in and takes input away from
        // the controls.
        boolean shown;
        if (!force && !currentState.isAllowsToaster()) {
            shown = false;
        } else {
            toasterView.fadeIn(50);
            Gdx.input.setInputProcessor(toasterView.getStage());
            shown = true;
        }
        return shown;
    }

    public void showPostRoll() {
        app.showAds();
    }

    public void addStateChangeListener(Runnable listener) {
        onStateChangeListenerArray.add(listener);
    }

    /**
     * Listeners run in the order they were added; one that throws stops the rest and propagates
     * out of setState.
     */
    private void onStateChange() {
        for (final Runnable listener : onStateChangeListenerArray) {
            listener.run();
        }
    }

    /**
     * Inner rather than static, so the anonymous states can read the manager's view fields.
     */
    public abstract class State {
        private final boolean allowsToaster;

        protected State(boolean allowsToaster) {
            this.allowsToaster = allowsToaster;
        }

        protected boolean isAllowsToaster() {
            return allowsToaster;
        }

        protected abstract MyView getActiveView();
        protected abstract void action();
    }
}
