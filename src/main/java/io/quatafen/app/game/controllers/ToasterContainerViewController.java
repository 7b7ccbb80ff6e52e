/*
 * Controller for the toast container screen. A full-screen background sits under the container
 * view, both are made visible at construction, and the container is set as active.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.ToasterContainerView;

public class ToasterContainerViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final ToasterContainerView toasterContainerView;

    public ToasterContainerViewController() {
        super(ViewControllerType.CHANGEABLE);

        addView(backgroundView);

        // The container gets a libGDX ExtendViewport with a minimum world size of 2732 by 2048.
        // The viewport keeps that area in view and extends along one axis to fill the screen.
        toasterContainerView = new ToasterContainerView(new ExtendViewport(2732.0f, 2048.0f));
        addView(toasterContainerView);

        setActiveView(toasterContainerView);

        backgroundView.setVisible(true);

        toasterContainerView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        toasterContainerView.dispose();
    }

    /**
     * Hands out the container view itself, so callers work on it directly.
     */
    public ToasterContainerView getToasterContainerView() {
        return toasterContainerView;
    }

}
