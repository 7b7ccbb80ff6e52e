/*
 * Shows one player's sign, nickname, highscore, play time, kills and headshots from the
 * player-info template. Each setter writes an already formatted string straight into its label, so
 * callers do all the formatting.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

public class PlayerInfoView extends MyView {

    @LmlActor("sign")
    private VisLabel sign;

    @LmlActor("nickname")
    private VisLabel nickname;

    @LmlActor("highscore")
    private VisLabel highscore;

    @LmlActor("play-time")
    private VisLabel playTime;

    @LmlActor("kills")
    private VisLabel kills;

    @LmlActor("headshots")
    private VisLabel headshots;

    public PlayerInfoView(Viewport viewport) {
        // The labels are bound during the super call, so the setters work right after
        // construction.
        super("player-info", viewport);
    }

    public void setNickname(final String nickname) {
        this.nickname.setText(nickname);
    }

    public void setHighscore(final String highscore) {
        this.highscore.setText(highscore);
    }

    public void setPlayTime(final String playTime) {
        this.playTime.setText(playTime);
    }

    public void setKills(final String kills) {
        this.kills.setText(kills);
    }

    public void setHeadshots(final String headshots) {
        this.headshots.setText(headshots);
    }

    public void setSign(final String sign) {
        this.sign.setText(sign);
    }
}
