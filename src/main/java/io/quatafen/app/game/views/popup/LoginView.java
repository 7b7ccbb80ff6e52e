/*
 * Sign-in tab with no coin box: each of its two buttons plays a click, switches to the LOADING
 * scene and starts its own login through app.userManager.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;

import io.quatafen.app.ui.actor.MyVisTable;

public class LoginView extends BasePopupMenuView {

    @LmlActor("popup-login-cont")
    private MyVisTable popupLoginCont;

    public LoginView(Viewport viewport) {
        super("login", viewport, app.getI18n("index.game.popup.menu.login.tab"), false);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
    }

    @LmlAction("popup-login-gg-click")
    private void popupLoginGoogleClick() {
        app.audioManager.playUiClick();
        // The scene changes before the login starts, so the loading scene is already up while the
        // login runs.
        app.scenesManager.setScene(app.scenesManager.LOADING);
        app.userManager.loginGoogle(false);
    }

    @LmlAction("popup-login-fb-click")
    private void popupLoginFacebookClick() {
        app.audioManager.playUiClick();
        app.scenesManager.setScene(app.scenesManager.LOADING);
        app.userManager.loginFacebook(false);
    }
}
