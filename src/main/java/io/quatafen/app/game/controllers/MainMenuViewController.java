/*
 * Main menu controller. It puts the menu view over a full-screen background and passes questions
 * about game mode and nickname, and the showing or hiding of the play buttons, straight through to
 * the menu view. It is typed STABLE, whereas the error, loading and game controllers are typed
 * CHANGEABLE.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.GameMode;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.MainMenuView;

public class MainMenuViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final MainMenuView mainMenuView;

    public MainMenuViewController() {
        super(ViewControllerType.STABLE);

        // Order of registration decides order of ticks and resizes, so the background always comes
        // first.
        addView(backgroundView);

        mainMenuView = new MainMenuView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(mainMenuView);

        setActiveView(mainMenuView);

        backgroundView.setVisible(true);
        mainMenuView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        mainMenuView.dispose();
    }

    /**
     * Neither getter caches anything; each returns whatever the menu view reports at the moment of
     * the call.
     */
    public GameMode getGameMode() {
        return this.mainMenuView.getGameMode();
    }

    public String getNickname() {
        return this.mainMenuView.getNickname();
    }

    public void hidePlayButtons() {
        this.mainMenuView.hidePlayButtons();
    }

    public void showPlayButtons() {
        this.mainMenuView.showPlayButtons();
    }

}
