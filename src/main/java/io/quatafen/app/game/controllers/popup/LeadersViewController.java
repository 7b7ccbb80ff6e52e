/*
 * Controller for the leaders popup. It places the leaders view over a full-screen background,
 * shows both at once and makes the leaders view the one getActiveView returns.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.LeadersView;

public class LeadersViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final LeadersView leadersView;

    public LeadersViewController() {
        super(ViewControllerType.STABLE);

        // The background is registered ahead of the leaders view, so it is handled first on each
        // tick and resize.
        addView(backgroundView);

        // Uses the same 2732 by 2048 arguments as the other popup controllers.
        leadersView = new LeadersView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(leadersView);

        setActiveView(leadersView);

        backgroundView.setVisible(true);
        leadersView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        leadersView.dispose();
    }

}
