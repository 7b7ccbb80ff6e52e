/*
 * Profile tab that refills every label, the experience bar and the avatar from app.userManager
 * each time it appears, so it shows current values without any listener of its own. The avatar
 * starts as the guest image and is replaced when app.resourceManager delivers the user's picture.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;

import io.quatafen.app.jdk8.Consumer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ProfileView extends BasePopupMenuView {

    @LmlActor("profile-avatar")
    private VisImage profileAvatar;
    @LmlActor("profile-level")
    private VisLabel profileLevel;
    @LmlActor("profile-username")
    private VisLabel profileUsername;
    @LmlActor("profile-experience-bar")
    private VisProgressBar profileExperienceBar;
    @LmlActor("profile-experience-val")
    private VisLabel profileExperienceVal;
    @LmlActor("profile-stat-highScore")
    private VisLabel profileStatHighScore;
    @LmlActor("profile-stat-bestSurvivalTime")
    private VisLabel profileStatBestSurvivalTime;
    @LmlActor("profile-stat-kills")
    private VisLabel profileStatKills;
    @LmlActor("profile-stat-headshots")
    private VisLabel profileStatHeadshots;
    @LmlActor("profile-stat-gamesPlayed")
    private VisLabel profileStatGamesPlayed;
    @LmlActor("profile-stat-totalTimeSpent")
    private VisLabel profileStatTotalTimeSpent;
    @LmlActor("profile-stat-registrationDate")
    private VisLabel profileStatRegistrationDate;

    public ProfileView(Viewport viewport) {
        // The last argument true shows the coin box on this tab.
        super("profile", viewport, app.getI18n("index.game.popup.menu.profile.tab"), true);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
        // Uses the MEDIUM date style in app.locale, so the same registration date is written
        // differently in each locale.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, app.locale);
        String regDate = dateFormat.format(app.userManager.getRegistrationDate().getAsCalendar().getTime());
        profileUsername.setText(app.userManager.getUsername());
        // Setting the guest image first means an avatar from an earlier visit is not left showing
        // while the real one loads; the callback below replaces it when the picture arrives.
        profileAvatar.setDrawable(new TextureRegionDrawable(app.resourceManager.getGuestAvatarRegion()));
        app.resourceManager.getAvatarFor(app.userManager.getAvatarUrl(), true,
                new Consumer<TextureRegion>() {
                    @Override
                    public void accept(TextureRegion t) {
                        profileAvatar.setDrawable(new TextureRegionDrawable(t));
                    }
                });
        // The bar runs from 0 to the experience needed for the next level and is filled by the
        // experience earned on this one: 350 of 1000 fills it to 35%, and the label below reads
        // 350 / 1000.
        profileExperienceBar.setRange(0, app.userManager.getExpToNext());
        profileExperienceBar.setValue(app.userManager.getExpOnLevel());
        profileExperienceVal.setText(app.userManager.getExpOnLevel() + " / " + app.userManager.getExpToNext());
        profileLevel.setText(Integer.toString(app.userManager.getLevel()));
        profileStatHighScore.setText(Integer.toString(app.userManager.getHighScore()));
        // Both times are held in seconds and turned into readable interval text by
        // app.timeSecsToIntervalText.
        profileStatBestSurvivalTime.setText(app.timeSecsToIntervalText(app.userManager.getBestSurvivalTimeSec()));
        profileStatKills.setText(Integer.toString(app.userManager.getKills()));
        profileStatHeadshots.setText(Integer.toString(app.userManager.getHeadshots()));
        profileStatGamesPlayed.setText(Integer.toString(app.userManager.getGamesPlayed()));
        profileStatTotalTimeSpent.setText(app.timeSecsToIntervalText(app.userManager.getTotalTimeSpentSec()));
        profileStatRegistrationDate.setText(regDate);
    }
}
