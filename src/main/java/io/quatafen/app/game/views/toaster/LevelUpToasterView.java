/*
 * Toaster that shows a reached level number. It plays a level-up sound when it appears, and on
 * continue-click it plays a click sound and runs the continue callback if one is set.
 */
package io.quatafen.app.game.views.toaster;

import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.jdk8.Consumer;
import io.quatafen.app.ui.actor.MyVisTable;

public class LevelUpToasterView extends BaseToasterView {
	@LmlActor("value")
	private VisLabel valueLabel;

	public LevelUpToasterView(int level) {
		super("fragments/toaster/levelup");

		// Shows the bare number with no prefix, unlike the coins toaster; for example, level 7
		// shows "7".
		valueLabel.setText(String.valueOf(level));
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		app.audioManager.playUiLevelUp();
	}

	@Override
	public MyVisTable getRoot() {
		// Takes the stage root's first child as the table, so the levelup template must start with
		// a MyVisTable.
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
