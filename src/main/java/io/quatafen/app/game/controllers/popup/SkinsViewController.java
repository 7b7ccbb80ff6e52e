/*
 * Controller for the skins popup. The skins view is layered over a full-screen background, both
 * are visible from construction, and the skins view is the active one.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.SkinsView;

public class SkinsViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final SkinsView skinsView;

    public SkinsViewController() {
        super(ViewControllerType.STABLE);

        // Registered before the skins view, so the background is ticked and resized first.
        addView(backgroundView);

        skinsView = new SkinsView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(skinsView);

        setActiveView(skinsView);

        backgroundView.setVisible(true);
        skinsView.setVisible(true);
    }

    @Override
    public void dispose() {
        // Both views are released here because the base class leaves disposal to subclasses.
        backgroundView.dispose();

        skinsView.dispose();
    }

}
