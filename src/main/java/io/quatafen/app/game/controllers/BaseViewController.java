/*
 * Base class for screen controllers. Each controller owns a list of views and passes each tick,
 * resize and appear notice to every view in the order the views were added. Subclasses register
 * their views in the constructor, choose one as active, and release their own views in dispose.
 */
package io.quatafen.app.game.controllers;

import com.badlogic.gdx.utils.Disposable;

import io.quatafen.app.game.GameApp;
import io.quatafen.app.game.views.MyView;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseViewController implements Disposable {

    protected static final GameApp app = GameApp.getApp();

    private MyView activeView;
    private final List<MyView> viewList = new LinkedList<>();

    /**
     * Passed unchanged to every view on each tick. It starts at zero and this class never changes
     * it.
     */
    public float opacity = 0.0f;

    public final ViewControllerType type;

    public BaseViewController(ViewControllerType type) {
        this.type = type;
    }

    public void addView(MyView view) {
        viewList.add(view);
    }

    public void tick(long now, int deltaMs) {
        for (MyView view : viewList) {
            view.tick(now, deltaMs, this.opacity);
        }
    }

    public void resize(int width, int height) {
        for (MyView view : viewList) {
            view.resize(width, height);
        }
    }

    public MyView getActiveView() {
        return activeView;
    }

    public void setActiveView(MyView activeView) {
        this.activeView = activeView;
    }

    public void viewWillAppear() {
        for (MyView view: viewList) {
            view.viewWillAppear();
        }
    }

    /**
     * The base class keeps views in its list but never releases them, so each subclass must
     * dispose every view it created.
     */
    public abstract void dispose();

}
