/*
 * Controller for the login popup. The login view sits above a full-screen background, both are
 * made visible at construction, and the login view is stored as active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.LoginView;

public class LoginViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final LoginView loginView;

    public LoginViewController() {
        super(ViewControllerType.STABLE);

        // Added first, so ticks, resizes and appear notices reach the background before the login
        // view.
        addView(backgroundView);

        loginView = new LoginView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(loginView);

        setActiveView(loginView);

        backgroundView.setVisible(true);
        loginView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        // Both views are released here because the base class does not dispose its list.
        loginView.dispose();
    }

}
