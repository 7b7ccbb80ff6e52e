/*
 * Store menu popup that plays a swipe sound each time it appears and, for each of its three LML
 * actions, plays a click sound and then switches the scene to the coins, skins or wear store.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;

/** This class allows you to switch between the different views of the store. */
public class StoreView extends BasePopupMenuView {
    public StoreView(final Viewport viewport) {
        super("store", viewport, app.getI18n("index.game.popup.menu.store.tab"), true);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
    }

    /**
     * LML binds this private method by its action name, so the string must stay in step with the
     * template that references it.
     */
    @LmlAction("store-go-coins-click")
    private void goCoinsStore() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.COINS);
    }

    @LmlAction("store-go-skins-click")
    private void goSkinsStore() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.SKINS);
    }

    @LmlAction("store-go-wear-click")
    private void goWearStore() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.WEAR);
    }
}
