/*
 * Controller for the error screen. It pairs a full-screen background with an error view, makes
 * both visible at construction and sets the error view as active.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.BaseErrorView;

public class ErrorViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    public final BaseErrorView errorView;

    public ErrorViewController() {
        super(ViewControllerType.CHANGEABLE);

        // The background is added before the error view, so every tick and resize reaches it
        // first.
        addView(backgroundView);

        errorView = new BaseErrorView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(errorView);

        // The active view is only stored here, and the base class hands it out through
        // getActiveView.
        setActiveView(errorView);

        backgroundView.setVisible(true);
        errorView.setVisible(true);
    }

    @Override
    public void dispose() {
        backgroundView.dispose();

        errorView.dispose();
    }

}
