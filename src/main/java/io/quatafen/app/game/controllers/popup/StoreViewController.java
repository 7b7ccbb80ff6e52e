/*
 * Controller for the store popup. It places the store view on a full-screen background, makes both
 * visible at once and records the store view as active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.StoreView;

public class StoreViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final StoreView storeView;

    public StoreViewController() {
        super(ViewControllerType.STABLE);

        // Coming first in the base list, the background is handled before the store view on each
        // tick and resize.
        addView(backgroundView);

        storeView = new StoreView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(storeView);

        setActiveView(storeView);

        backgroundView.setVisible(true);
        storeView.setVisible(true);
    }

    @Override
    public void dispose() {
        // Releases both views created in the constructor; the base list itself is not disposed.
        backgroundView.dispose();

        storeView.dispose();
    }

}
