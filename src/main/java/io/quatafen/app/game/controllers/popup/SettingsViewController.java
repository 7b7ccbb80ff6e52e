/*
 * Controller for the settings popup. It shows the settings view over a full-screen background,
 * sets the settings view as active and exposes the player-name option to callers.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.SettingsView;

public class SettingsViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final SettingsView settingsView;

    public SettingsViewController() {
        super(ViewControllerType.STABLE);

        // Registration order puts the background ahead of the settings view in every tick and
        // resize.
        addView(backgroundView);

        settingsView = new SettingsView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(settingsView);

        setActiveView(settingsView);

        backgroundView.setVisible(true);
        settingsView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        settingsView.dispose();
    }

    /**
     * Passes the question straight to the settings view on every call, so the answer follows the
     * view's current state with no copy kept here.
     */
    public boolean shouldShowPlayerNames() {
        return this.settingsView.shouldShowPlayerNames();
    }

}
