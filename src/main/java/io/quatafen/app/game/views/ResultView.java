/*
 * Shows the end-of-match result. setResultParams fills the message, score, place and board labels,
 * and appearing plays a congratulation sound. Continue plays a click, puts audio back into the
 * main-menu state and returns to the main menu scene.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.game.AudioManager;

public class ResultView extends MyView {

    @LmlActor("final-message")
    private VisLabel finalMessage;

    @LmlActor("final-score")
    private VisLabel finalScore;

    @LmlActor("final-place")
    private VisLabel finalPlace;

    @LmlActor("final-board")
    private VisLabel finalBoard;

    public ResultView(Viewport viewport) {
        super("result", viewport);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiCongrats();
    }

    @LmlAction("final-continue-click")
    private void finalContinueClick() {
        app.audioManager.playUiClick();
        app.audioManager.setAudioState(AudioManager.AudioState.MAIN_MENU);
        app.scenesManager.setScene(app.scenesManager.MAIN_MENU);
    }

    /**
     * Only the score is converted here. The place and board strings are shown exactly as given.
     */
    public void setResultParams(String msg, int score, String place, String board) {
        finalMessage.setText(msg);
        finalScore.setText(Integer.toString(score));
        finalPlace.setText(place);
        finalBoard.setText(board);
    }
}
