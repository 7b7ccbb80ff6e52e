/*
 * Shows an error panel with title and content labels and a continue button bound from the layout,
 * and plays the error sound when it appears. A continue click plays the click sound, then runs
 * onButtonClick, which does nothing until a caller replaces it.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * Painel com mensagem de erro.
 */
public class BaseErrorView extends MyView {

    /**
     * Ação executada ao clicar no botão de continuar.
     */
    public Runnable onButtonClick = new Runnable() {
        @Override
        public void run() {
            // do nothing
        }
    };

    @LmlActor("title-label")
    public VisLabel titleLabel;

    @LmlActor("content-label")
    public VisLabel contentLabel;

    @LmlActor("continue-button")
    public VisImageTextButton continueButton;

    public BaseErrorView(Viewport viewport) {
        super("base-error", viewport);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        app.audioManager.playUiError();
    }

    @LmlAction("continue-button-click")
    private void onContinueButtonClick() {
        app.audioManager.playUiClick();
        // The field is read at click time, so whatever Runnable was assigned before the click is
        // the one that runs.
        onButtonClick.run();
    }
}
