/*
 * Settings tab with three switches for music, sound effects and player names. The constructor
 * reads each one from its cookie and sets its switch; for the two audio switches it also applies
 * the setting to app.audioManager. Each switch's click action writes the new state back and
 * applies it. A user-changed listener fades the logout control in for signed-in users and out
 * otherwise, and the withdraw-consent button is shown only where app.isInEEA() is true.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImageTextButton;

import io.quatafen.app.ui.actor.MyVisTable;
import io.quatafen.app.ui.actor.WMSwitch;

public class SettingsView extends BasePopupMenuView {

    @LmlActor("settings-music-enabled-switch")
    private WMSwitch musicEnabledSwitch;
    @LmlActor("settings-sfx-enabled-switch")
    private WMSwitch sfxEnabledSwitch;
    @LmlActor("settings-show-names-switch")
    private WMSwitch showNamesSwitch;
    @LmlActor("popup-logout")
    private MyVisTable popupLogout;
    @LmlActor("withdraw-consent-button")
    private VisImageTextButton withdrawConsentButton;
    @LmlActor("give-consent-button")
    private VisImageTextButton giveConsentButton;

    public SettingsView(Viewport viewport) {
        super("settings", viewport, app.getI18n("index.game.popup.menu.settings.tab"), false);

        // Any stored value other than the exact string false turns music on; the other two
        // switches read their cookies the same way.
        boolean musicEnabled = !app.getCookieString("musicEnabled").equals("false");
        System.err.println("Load musicEnabled: " + musicEnabled);
        musicEnabledSwitch.setChecked(musicEnabled);
        app.audioManager.setBackgroundMusicEnabled(musicEnabled);

        boolean sfxEnabled = !app.getCookieString("sfxEnabled").equals("false");
        System.err.println("Load sfxEnabled: " + sfxEnabled);
        sfxEnabledSwitch.setChecked(sfxEnabled);
        app.audioManager.setSFXEnabled(sfxEnabled);

        boolean sPN = !app.getCookieString("showPlayerNames").equals("false");
        System.err.println("Load sPN: " + sPN);
        showNamesSwitch.setChecked(sPN);

        giveConsentButton.setVisible(false);
        app.userManager.addUserChangedListener(() -> {
            popupLogout.fadeToggle(app.userManager.isSignedIn(), 300);
        });
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
        // Re-checked each time the tab appears, so the button follows app.isInEEA() if it changes
        // between visits.
        withdrawConsentButton.setVisible(app.isInEEA());
    }

    /**
     * Reads straight from the switch, so callers see a toggle as soon as it is made.
     */
    public boolean shouldShowPlayerNames() {
        return showNamesSwitch.isChecked();
    }

    @LmlAction("settings-music-enabled-switch-click")
    private void settingsMusicEnabledSwitch() {
        // The switch's checked state at click time is saved as the text true or false, then
        // applied to the audio manager.
        final boolean enb = musicEnabledSwitch.isChecked();
        app.setCookie("musicEnabled", enb ? "true" : "false");
        app.audioManager.setBackgroundMusicEnabled(enb);
        app.audioManager.playUiClick();
    }

    @LmlAction("settings-sfx-enabled-switch-click")
    private void settingsSfxEnabledSwitch() {
        final boolean enb = sfxEnabledSwitch.isChecked();
        app.setCookie("sfxEnabled", enb ? "true" : "false");
        app.audioManager.setSFXEnabled(enb);
        app.audioManager.playUiClick();
    }

    @LmlAction("settings-show-names-switch-click")
    private void settingsShowNamesSwitch() {
        app.setCookie("showPlayerNames", showNamesSwitch.isChecked() ? "true" : "false");
        app.audioManager.playUiClick();
    }

    @LmlAction("popup-logout-click")
    private void popupLogoutClick() {
        app.audioManager.playUiClick();
        // The loading scene is shown before logout starts.
        app.scenesManager.setScene(app.scenesManager.LOADING);
        app.userManager.logout();
    }

    @LmlAction("withdraw-consent-click")
    private void withdrawConsentClick() {
        // Checked again on click; where app.isInEEA() is false, the button plays an error sound
        // and does nothing else.
        if (app.isInEEA()) {
            app.audioManager.playUiClick();
            app.scenesManager.setScene(app.scenesManager.WITHDRAW_CONSENT);
        } else {
            app.audioManager.playUiError();
        }
    }

    @LmlAction("give-consent-click")
    private void giveConsentClick() {

    }
}
