/*
 * Controller for the wear popup. It shows the wear view over a full-screen background, makes both
 * visible when it is built and sets the wear view as active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.WearView;

public class WearViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final WearView wearView;

    public WearViewController() {
        super(ViewControllerType.STABLE);

        // The background goes into the list first, so every tick and resize hits it before the
        // wear view.
        addView(backgroundView);

        wearView = new WearView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(wearView);

        setActiveView(wearView);

        backgroundView.setVisible(true);
        wearView.setVisible(true);
    }

    @Override
    public void dispose() {
        // Each of the two constructed views is disposed here, since the base class does not do it.
        backgroundView.dispose();

        wearView.dispose();
    }

}
