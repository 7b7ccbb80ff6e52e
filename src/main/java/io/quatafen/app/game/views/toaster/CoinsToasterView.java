/*
 * Toaster that shows a coin reward as "+N". It plays a coin sound when it appears, and on the
 * template's continue-click action it plays a click sound and then runs the continue callback if
 * one is set.
 */
package io.quatafen.app.game.views.toaster;

import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.ui.actor.MyVisTable;

public class CoinsToasterView extends BaseToasterView {
	@LmlActor("value")
	private VisLabel valueLabel;

	public CoinsToasterView(int coins) {
		super("fragments/toaster/coins");

		// valueLabel was injected by the super constructor; for example, 25 coins shows "+25".
		valueLabel.setText("+" + String.valueOf(coins));
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		app.audioManager.playUiCoinsReward();
	}

	@Override
	public MyVisTable getRoot() {
		// Treats the stage root's first child as the toaster table, so the template's top-level
		// actor must be a MyVisTable.
		return (MyVisTable) getStage().getRoot().getChildren().get(0);
	}

	@LmlAction("continue-click")
	private void continueClick() {
		app.audioManager.playUiClick();
		onContinue.ifPresent(new Consumer<Runnable>() {
			@Override
			public void accept(Runnable runnable) {
				runnable.run();
			}
		});
	}
}
