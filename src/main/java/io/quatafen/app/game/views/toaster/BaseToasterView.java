/*
 * Base for the toaster views: each one builds its own stage from an LML template at
 * views/<viewId>.lml. It also holds an optional continue callback, which subclasses run from their
 * continue action.
 */
package io.quatafen.app.game.views.toaster;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.github.czyzby.lml.parser.LmlView;
import com.github.czyzby.lml.parser.action.ActionContainer;

import io.quatafen.app.game.CustomStage;
import io.quatafen.app.game.GameApp;
import io.quatafen.app.jdk8.Optional;
import io.quatafen.app.ui.actor.MyVisTable;

public abstract class BaseToasterView implements LmlView, ActionContainer {
	protected final GameApp app = GameApp.getApp();
	/**
	 * Empty until setOnContinue is called, so continuing does nothing before that.
	 */
	public Optional<Runnable> onContinue = Optional.empty();
	private final String viewId;
	/**
	 * Declared after app so that app.spriteBatch can be read, and created before the constructor
	 * body, so the stage exists when createView fills it.
	 */
	private final CustomStage stage = new CustomStage(new ScreenViewport(), app.spriteBatch);

	public BaseToasterView(String viewId) {
		this.viewId = viewId;
		// Subclass @LmlActor fields are injected here, before subclass constructors run. Those
		// fields must have no initializer, or it would overwrite the injected actor.
		app.getLmlParser().createView(this, Gdx.files.internal("views/" + this.viewId + ".lml"));
	}

	public abstract MyVisTable getRoot();

	public void viewWillAppear() {
	}

	public void setOnContinue(Runnable onContinue) {
		this.onContinue = Optional.of(onContinue);
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public String getViewId() {
		return viewId;
	}
}
