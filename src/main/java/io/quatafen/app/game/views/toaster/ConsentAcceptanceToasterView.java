/*
 * Consent toaster. When the app reports an EEA player without consent, it plays an error sound and
 * reveals the continue button after 2000 ms; otherwise it hands the continue callback to Scheduler
 * with no user input. A click stores consent only for EEA players and then continues.
 */
package io.quatafen.app.game.views.toaster;

import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.ui.actor.MyVisTable;
import io.quatafen.app.utils.Scheduler;

public class ConsentAcceptanceToasterView extends BaseToasterView {
	@LmlActor("continue-wrapper")
	private MyVisTable continueWrapper;

	@LmlActor("consent-text")
	private VisLabel consentTextLabel;

	public ConsentAcceptanceToasterView() {
		super("fragments/toaster/consent-acceptance");

		// The table starts fully opaque, so a 10 ms fade-out hides the button within about one
		// frame until viewWillAppear fades it back in.
		continueWrapper.fadeToggle(false, 10);
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();

		if (app.isInEEA() && !app.isConsentGiven()) {
			app.audioManager.playUiError();
			Scheduler.post(() -> continueWrapper.fadeToggle(true, 300), 2000L);
		} else {
			Scheduler.post(() -> {
				onContinue.ifPresent(Runnable::run);
			});
		}
	}

	@Override
	public MyVisTable getRoot() {
		return (MyVisTable) getStage().getRoot().getChildren().get(0);
	}

	@LmlAction("continue-click")
	private void continueClick() {
		app.audioManager.playUiClick();
		// Consent is recorded only inside the EEA; other players continue without changing it.
		if (app.isInEEA()) app.setConsentGiven(true, true);
		onContinue.ifPresent(Runnable::run);
	}
}
