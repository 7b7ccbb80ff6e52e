/*
 * Confirms whether the player withdraws consent from the popup menu. Yes inside the EEA goes to
 * the main menu, clears consent through app.setConsentGiven(false, true), and puts a consent
 * acceptance toaster first in the toaster container. Yes outside the EEA, and No in every case,
 * only go back a scene.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;

import io.quatafen.app.game.views.toaster.ConsentAcceptanceToasterView;

public class WithdrawConsentView extends BasePopupMenuView {
    public WithdrawConsentView(Viewport viewport) {
        super("withdraw-consent", viewport, app.getI18n("index.game.popup.menu.consent.tab"), false);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
    }

    @LmlAction("withdraw-consent-yes-click")
    private void withdrawConsentYesClick() {
        app.audioManager.playUiClick();
        // Outside the EEA, Yes acts like No and leaves consent as it is.
        if (app.isInEEA()) {
            app.scenesManager.setScene(app.scenesManager.MAIN_MENU);
            app.setConsentGiven(false, true);
            app.scenesManager.TOASTER_CONTAINER.getToasterContainerView().addFirstToaster(new ConsentAcceptanceToasterView());
        } else app.scenesManager.back();
    }

    @LmlAction("withdraw-consent-no-click")
    private void withdrawConsentNoClick() {
        app.audioManager.playUiClick();
        app.scenesManager.back();
    }
}
