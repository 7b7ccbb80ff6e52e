/*
 * Controller for the loading screen. It pairs a full-screen background with a loading view, makes
 * both visible at construction and sets the loading view as active.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.LoadingView;

public class LoadingViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    private final LoadingView loadingView;

    public LoadingViewController() {
        super(ViewControllerType.CHANGEABLE);

        // Registered first, so each tick and resize reaches the background before the loading
        // view.
        addView(backgroundView);

        loadingView = new LoadingView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(loadingView);

        setActiveView(loadingView);

        backgroundView.setVisible(true);
        loadingView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        loadingView.dispose();
    }

}
