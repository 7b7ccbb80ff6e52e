/*
 * Coin store tab: six labels show fixed prices, and each of six click actions plays a click and
 * hands its product id to buyProduct. A signed-in buyer gets the loading overlay, a timer that
 * hides it again, and a purchase request to app.purchasePlatformResolver; a signed-out buyer is
 * logged out instead.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.utils.Scheduler;

public class CoinsView extends BasePopupMenuView {

    @LmlActor("store-buy-price-coins_125000")
    private VisLabel storeBuyPrice_coins_125000;
    @LmlActor("store-buy-price-coins_50000")
    private VisLabel storeBuyPrice_coins_50000;
    @LmlActor("store-buy-price-coins_16000")
    private VisLabel storeBuyPrice_coins_16000;
    @LmlActor("store-buy-price-coins_7000")
    private VisLabel storeBuyPrice_coins_7000;
    @LmlActor("store-buy-price-coins_3250")
    private VisLabel storeBuyPrice_coins_3250;
    @LmlActor("store-buy-price-coins_1250")
    private VisLabel storeBuyPrice_coins_1250;

    public CoinsView(Viewport viewport) {
        // The last argument true shows the coin box on this tab.
        super("coins", viewport, app.getI18n("index.game.popup.menu.coins.tab"), true);
        // Prices are set only here, and each label pairs by name with the product id passed by the
        // matching click action, such as coins_125000 with $99.99.
        storeBuyPrice_coins_125000.setText("$99.99");
        storeBuyPrice_coins_50000.setText("$49.99");
        storeBuyPrice_coins_16000.setText("$19.99");
        storeBuyPrice_coins_7000.setText("$9.99");
        storeBuyPrice_coins_3250.setText("$4.99");
        storeBuyPrice_coins_1250.setText("$1.99");
    }

    @LmlAction("store-buy-coins_125000-click")
    private void storeBuyCoins125000Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_125000");
    }

    @LmlAction("store-buy-coins_50000-click")
    private void storeBuyCoins50000Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_50000");
    }

    @LmlAction("store-buy-coins_16000-click")
    private void storeBuyCoins16000Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_16000");
    }

    @LmlAction("store-buy-coins_7000-click")
    private void storeBuyCoins7000Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_7000");
    }

    @LmlAction("store-buy-coins_3250-click")
    private void storeBuyCoins3250Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_3250");
    }

    @LmlAction("store-buy-coins_1250-click")
    private void storeBuyCoins1250Click() {
        app.audioManager.playUiClick();
        buyProduct("coins_1250");
    }

    @Override
    public void viewWillAppear() {
        app.audioManager.playUiSwipe();
    }

    private void buyProduct(final String productId) {
        if (app.userManager.isSignedIn()) {
            // The overlay goes up before the request so it covers the wait; the scheduled task
            // hides it whether or not the purchase has answered by then.
            showPleaseWait();
            // Hide the loading overlay again after 10 seconds
            Scheduler.post(new Scheduler.Task() {
                @Override
                public void run() {
                    hidePleaseWait();
                }
            }, 10000L);
            app.purchasePlatformResolver.requestPurchase(productId);
        } else {
            // Not signed in: the user is logged out rather than sent on to buy.
            app.userManager.logout();
        }
    }
}
