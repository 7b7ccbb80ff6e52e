/*
 * Controller for the profile popup. It pairs a full-screen background with the profile view, makes
 * both visible when it is built and marks the profile view as active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.ProfileView;

public class ProfileViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final ProfileView profileView;

    public ProfileViewController() {
        super(ViewControllerType.STABLE);

        // The background precedes the profile view in the base list, so it is always handled first
        // in each pass.
        addView(backgroundView);

        profileView = new ProfileView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(profileView);

        setActiveView(profileView);

        backgroundView.setVisible(true);
        profileView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        // Each view created in the constructor is disposed here exactly once.
        profileView.dispose();
    }

}
