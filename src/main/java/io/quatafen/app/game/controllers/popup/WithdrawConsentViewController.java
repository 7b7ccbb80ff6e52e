/*
 * Controller for the withdraw-consent popup. It puts the consent view over a full-screen
 * background, shows both at construction and makes the consent view active.
 */
package io.quatafen.app.game.controllers.popup;

import com.badlogic.gdx.utils.viewport.ScreenViewport;

import io.quatafen.app.game.AdaptiveWidthViewport;
import io.quatafen.app.game.controllers.BaseViewController;
import io.quatafen.app.game.controllers.ViewControllerType;
import io.quatafen.app.game.views.BackgroundView;
import io.quatafen.app.game.views.popup.WithdrawConsentView;

public class WithdrawConsentViewController extends BaseViewController {

    private final BackgroundView backgroundView = new BackgroundView(new ScreenViewport());

    /**
     * Public and final, so callers reach the consent view directly through this field instead of
     * through a getter.
     */
    public final WithdrawConsentView withdrawConsentView;

    public WithdrawConsentViewController() {
        super(ViewControllerType.STABLE);

        // Registered before the consent view, so the background is processed first in each tick
        // and resize.
        addView(backgroundView);

        withdrawConsentView = new WithdrawConsentView(new AdaptiveWidthViewport(2732.0f, 2048.0f));
        addView(withdrawConsentView);

        setActiveView(withdrawConsentView);

        backgroundView.setVisible(true);
        withdrawConsentView.setVisible(true);
    }

    @Override
    public void dispose() {
        // Disposes the background and the consent view, the two views this controller built.
        backgroundView.dispose();

        withdrawConsentView.dispose();
    }

}
