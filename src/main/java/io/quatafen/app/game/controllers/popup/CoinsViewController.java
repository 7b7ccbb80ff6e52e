/*
 * Controller for the coins popup. The coins view sits over a full-screen background, both are
 * registered and made visible at construction, and the coins view is set as active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.CoinsView;

public class CoinsViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final CoinsView coinsView;

    public CoinsViewController() {
        // STABLE, like every popup controller, unlike the error, loading, game and toast
        // controllers.
        super(ViewControllerType.STABLE);

        addView(backgroundView);

        coinsView = new CoinsView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(coinsView);

        setActiveView(coinsView);

        backgroundView.setVisible(true);
        coinsView.setVisible(true);
    }

    @Override
    public void dispose() {
        // Disposes both views it built, because the base list that holds them is never released.
        backgroundView.dispose();

        coinsView.dispose();
    }

}
