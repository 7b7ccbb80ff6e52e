/*
 * Leaderboard tab: each time it appears it downloads a JSON object, keeps it in leadersJson and
 * rebuilds highscoreTable from one of its arrays. Three toggle buttons choose the array; each
 * SortBy pairs a button with its JSON key, and setLeadersSortBy both checks the chosen button and
 * redraws the rows. The chosen order lives in currentSortBy, so it survives later downloads. Each
 * row's avatar starts as a silhouette and is swapped in later by an asynchronous callback.
 */
package io.quatafen.app.game.views.popup;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LeadersView extends BasePopupMenuView {

    /**
     * Last downloaded leaderboard; it is null until the first download succeeds, and while it is
     * null setLeadersSortBy stops after updating the buttons.
     */
    private JsonObject leadersJson;
    @LmlActor("leaders-button-level")
    private VisImageTextButton leadersButtonLevel;
    @LmlActor("leaders-button-highscore")
    private VisImageTextButton leadersButtonHighscore;
    @LmlActor("leaders-button-kills")
    private VisImageTextButton leadersButtonKills;
    @LmlActor("highscore-table")
    private VisTable highscoreTable;
    /**
     * The three sort choices in order LEVEL, HIGHSCORE, KILLS, walked by setLeadersSortBy to
     * uncheck every button.
     */
    private final List<SortBy> sortBy = new ArrayList<SortBy>();
    private SortBy LEVEL = new SortBy(leadersButtonLevel, "byLevel");
    private SortBy HIGHSCORE;
    private SortBy KILLS;
    private LeadersView.SortBy currentSortBy;

    public LeadersView(Viewport viewport) {
        super("leaders", viewport, app.getI18n("index.game.popup.menu.leaders.tab"), true);
        sortBy.add(LEVEL);
        HIGHSCORE = new SortBy(leadersButtonHighscore, "byHighScore");
        sortBy.add(HIGHSCORE);
        KILLS = new SortBy(leadersButtonKills, "byKillsAndHeadShots");
        sortBy.add(KILLS);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiSwipe();
        // The overlay stays up until one of the two callbacks below hides it.
        showPleaseWait();
        // Download from server
        Utils.httpGetRequest("https://gateway.example/pub/leaders", new Consumer<String>() {
            @Override
            public void accept(String t) {
                // A reload keeps the last chosen sort; the first load falls back to LEVEL. An
                // unreadable answer hides the overlay too.
                try {
                    leadersJson = new JsonParser().parse(t).getAsJsonObject();
                    setLeadersSortBy(currentSortBy != null ? currentSortBy : LEVEL);
                } finally {
                    hidePleaseWait();
                }
            }
        }, new Consumer<Exception>() {
            @Override
            public void accept(Exception t) {
                hidePleaseWait();
            }
        });
    }

    @LmlAction("leaders-button-level-click")
    private void leadersButtonLevel() {
        app.audioManager.playUiClick();
        setLeadersSortBy(LEVEL);
    }

    @LmlAction("leaders-button-highscore-click")
    private void leadersButtonHighscore() {
        app.audioManager.playUiClick();
        setLeadersSortBy(HIGHSCORE);
    }

    @LmlAction("leaders-button-kills-click")
    private void leadersButtonKills() {
        app.audioManager.playUiClick();
        setLeadersSortBy(KILLS);
    }

    /**
     * Sets the order, then unchecks all three buttons before checking the chosen one, so exactly
     * one shows as checked even after a repeat click.
     */
    private void setLeadersSortBy(final SortBy newSortBy) {
        currentSortBy = newSortBy;
        for (SortBy sortBy : sortBy) {
            sortBy.button.setChecked(false);
        }
        currentSortBy.button.setChecked(true);
        // Before a download has arrived there is nothing to sort; the next one uses this order.
        if (leadersJson == null) return;
        JsonArray arr = leadersJson.getAsJsonArray(currentSortBy.jsonKey);
        // Old rows are cleared first, so each call fully redraws the list for the chosen key.
        highscoreTable.clearChildren();
        for (int i = 0; i < arr.size(); i++) {
            JsonObject c = arr.get(i).getAsJsonObject();
            // Rank is 1 + i and rows alternate backgrounds: i = 0 gives rank 1 with
            // profile-stats-odd, and i = 1 gives rank 2 with profile-stats-even.
            highscoreTable.add(newLeaderRow(i % 2 == 0, 1 + i, c)).height(128).padBottom(32).row();
        }
    }

    /**
     * Builds one row left to right: spacer, rank, avatar, username, level, high score, headshots
     * with kills, spacer. The widths add up to 2560 (32 + 256 + (100 + 30 + 30) + 704 + 256 + 416
     * + 704 + 32), and the avatar's 100 plus 14 of top and bottom padding fills the 128 row height
     * set by the caller.
     */
    private VisTable newLeaderRow(boolean odd, int i, JsonObject c) {
        VisTable v = new VisTable();
        v.setBackground(odd ? "profile-stats-odd" : "profile-stats-even");
        Separator separator = new Separator();
        separator.setVisible(false);
        v.add(separator).width(32);
        VisLabel ranking = new VisLabel(Integer.toString(i), Align.center);
        ranking.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        ranking.setEllipsis(true);
        v.add(ranking).width(256);
        final VisImage avatar = new VisImage();
        avatar.setDrawable(VisUI.getSkin().getDrawable("avatar-silhouette"));
        // The callback holds only a weak reference, so a row dropped by a later redraw can be
        // collected, and the late texture is then ignored.
        final WeakReference<VisImage> avatarRef = new WeakReference<VisImage>(avatar);
        app.resourceManager.getAvatarFor(c.get("avatarUrl").getAsString(), false,
                new Consumer<TextureRegion>() {
                    @Override
                    public void accept(TextureRegion t) {
                        VisImage image = avatarRef.get();
                        if (image != null) {
                            image.setDrawable(new TextureRegionDrawable(t));
                        }
                    }
                });
        v.add(avatar).size(100).pad(14, 30, 14, 30);
        VisLabel username = new VisLabel(c.get("username").getAsString(), Align.left);
        username.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        username.setEllipsis(true);
        v.add(username).width(704);
        VisLabel level = new VisLabel(c.get("level").getAsString(), Align.center);
        level.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        level.setEllipsis(true);
        v.add(level).width(256);
        VisLabel highScore = new VisLabel(c.get("highScore").getAsString(), Align.right);
        highScore.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        highScore.setEllipsis(true);
        v.add(highScore).width(416);
        // Shown as headShots / kills; for example, 12 headshots out of 40 kills reads 12 / 40.
        VisLabel kills = new VisLabel(c.get("headShots").getAsString() + " / " +
                c.get("kills").getAsString(), Align.right);
        kills.setStyle(VisUI.getSkin().get("label-16-white", Label.LabelStyle.class));
        kills.setEllipsis(true);
        v.add(kills).width(704);
        separator = new Separator();
        separator.setVisible(false);
        v.add(separator).width(32);
        return v;
    }

    /**
     * Pairs a sort button with the key of the JSON array it shows.
     */
    private class SortBy {
        protected final VisImageTextButton button;
        protected final String jsonKey;

        public SortBy(VisImageTextButton button, String jsonKey) {
            this.button = button;
            this.jsonKey = jsonKey;
        }
    }
}
