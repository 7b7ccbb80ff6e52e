/*
 * Shared base for the popup menu tabs: it loads the template under fragments.popup/ named by the
 * subclass, sets the tab title and whether the coin box shows, and keeps the coin label in step
 * with the user through a listener. Subclasses call showPleaseWait and hidePleaseWait around slow
 * work and inherit the back and coin-box actions.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.game.views.MyView;
import io.quatafen.app.ui.actor.MyVisTable;

public abstract class BasePopupMenuView extends MyView {

    @LmlActor("loading-tab")
    protected MyVisTable loadingTab;
    @LmlActor("current-tab-container")
    protected MyVisTable currentTabContainer;
    @LmlActor("tab-label")
    protected VisLabel tabLabel;
    @LmlActor("popup-coins-box")
    protected VisImageButton popupCoinsBox;
    @LmlActor("popup-coins-box-label")
    protected VisLabel popupCoinsBoxLabel;

    public BasePopupMenuView(final String tmplName, final Viewport viewport, final String tabLabelText, boolean popupCoinsBoxVisibility) {
        super("fragments.popup/" + tmplName, viewport);
        tabLabel.setText(tabLabelText);
        popupCoinsBox.setVisible(popupCoinsBoxVisibility);
        // Fires on each user update; a signed-out user sees 0 rather than the balance left over
        // from the last signed-in user.
        app.userManager.addUserUpdatedListener(new Runnable() {
            @Override
            public void run() {
                if (app.userManager.isSignedIn()) {
                    popupCoinsBoxLabel.setText(Long.toString(app.userManager.getCoins()));
                } else {
                    popupCoinsBoxLabel.setText("0");
                }
            }
        });
    }

    public void showPleaseWait() {
        // Fades the loading overlay in; hidePleaseWait fades it out with the same duration.
        loadingTab.fadeIn(100);
    }

    public void hidePleaseWait() {
        loadingTab.fadeOut(100);
    }

    @LmlAction("back-button-click")
    protected void backButton() {
        app.audioManager.playUiClick();
        app.scenesManager.back();
    }

    @LmlAction("popup-coins-box-click")
    protected void popupCoinsBoxClick() {
        // Signed-out users get no sound and no scene change, so this box opens the coin store only
        // when signed in.
        if (app.userManager.isSignedIn()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.COINS);
        }
    }

}
