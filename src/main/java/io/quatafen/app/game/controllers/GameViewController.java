/*
 * Runs the in-game screen with three views: the game view, a control overlay and a result panel.
 * MAIN and RESULT switch between play and results. Each one changes the active view, records the
 * state and fades the two overlays in opposite directions. viewWillAppear then uses that state to
 * notify only the views of the current mode. The control getters read the overlay's requested
 * direction and haste on every call.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.views.GameControlsView;
import io.quatafen.app.game.views.GameView;
import io.quatafen.app.game.views.ResultView;

public class GameViewController extends BaseViewController {

    private enum State {
        MAIN, RESULT
    }

    /**
     * Starts as MAIN, which matches the control overlay being made active in the constructor.
     */
    private State state = State.MAIN;

    private final GameView gameView = new GameView(new ScreenViewport());

    private final GameControlsView gameControlsView;

    private final ResultView resultView;

    public GameViewController() {
        super(ViewControllerType.CHANGEABLE);

        addView(gameView);

        gameControlsView = new GameControlsView(new ExtendViewport(2732.0f, 2048.0f));
        addView(gameControlsView);

        resultView = new ResultView(new ExtendViewport(2732.0f, 2048.0f));
        addView(resultView);

        setActiveView(gameControlsView);

        // Only the game view is set visible here. The constructor never sets the control or result
        // view visible.
        gameView.setVisible(true);
    }

    @Override
    public void dispose() {
        gameView.dispose();

        gameControlsView.dispose();

        resultView.dispose();
    }

    public void setResultParams(String reason, int score, String top, String nick) {
        this.resultView.setResultParams(reason, score, top, nick);
    }

    public float getControlDirection() {
        return this.gameControlsView.getReqDirection();
    }

    public boolean getControlHaste() {
        return this.gameControlsView.getReqHaste();
    }

    public GameView getGameView() {
        return gameView;
    }

    /**
     * Returns this so calls can be chained. The result view fades out with 1 here, while the other
     * fades in both methods use 200.
     */
    public GameViewController MAIN() {
        setActiveView(gameControlsView);

        state = State.MAIN;

        this.gameControlsView.fadeIn(200);

        this.resultView.fadeOut(1);

        return this;
    }

    public GameViewController RESULT() {
        setActiveView(resultView);

        state = State.RESULT;

        this.gameControlsView.fadeOut(200);

        this.resultView.fadeIn(200);

        return this;
    }

    @Override
    public void viewWillAppear() {
        if ( state == State.MAIN ) {
            gameView.viewWillAppear();
            this.gameControlsView.viewWillAppear();
        }
        else {
            this.resultView.viewWillAppear();
        }
    }
}
