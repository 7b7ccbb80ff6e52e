/*
 * Base for all screens. Each view owns a CustomStage on its viewport and the shared sprite batch,
 * and at construction it parses views/<id>.lml into itself when that file exists. setVisible,
 * fadeIn and fadeOut record a target visibility and a fade duration. tick, called once per frame
 * with a delta in milliseconds, steps opacity toward the target, acts the stage, then draws it
 * with alpha scaled by opacity. Both render overloads are final and empty, so frames run only
 * through tick.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.parser.impl.AbstractLmlView;

import io.quatafen.app.game.CustomStage;
import io.quatafen.app.game.GameApp;

public class MyView extends AbstractLmlView {
    protected static final GameApp app = GameApp.getApp();

    private final Viewport viewport;
    private final String viewId;

    private int opacityChangeTimeMs = 100;
    private boolean targetVisibility = false;
    private float opacity = 0;

    public MyView(final String viewId, final Viewport viewport) {
        super(new CustomStage(viewport, app.spriteBatch));

        this.viewId = viewId;
        this.viewport = viewport;

        // Parsing here binds @LmlActor fields before the subclass constructor body runs. Such
        // fields must have no initializer, because subclass initializers run after super and would
        // overwrite the bound actor.
        if (getTemplateFile().exists())
            app.getLmlParser().createView(this, getTemplateFile());
    }

    @Override
    public CustomStage getStage() {
        return (CustomStage)super.getStage();
    }

    public Viewport getViewport() {
        return viewport;
    }

    public void act(float delta) {
        getStage().act(delta);
    }

    public void draw(float alpha) {
        getStage().draw(alpha);
    }

    public boolean isVisible() {
        return opacity > 0f;
    }

    public void setVisible(boolean visible, int opacityChangeTimeMs) {
        this.opacityChangeTimeMs = opacityChangeTimeMs;

        // Stores the new target before show or hide so that tick fades toward it.
        if (((targetVisibility = visible) == true))
            show();
        else
            hide();
    }

    public void setVisible(boolean visible) {
        // A 1 ms duration makes the change nearly instant: one 16 ms tick moves opacity by 16,
        // clamped to the 0 to 1 range.
        setVisible(visible, 1);
    }

    public void fadeIn(int timeMs) {
        // The floor of 1 ms keeps tick from dividing by zero or stepping backwards on a zero or
        // negative time.
        setVisible(true, Math.max(1, timeMs));
    }

    public void fadeOut(int timeMs) {
        setVisible(false, Math.max(1, timeMs));
    }

    public final void tick(long tickNumber, int deltaTime, float alpha) {
        // With 300 ms and 16 ms ticks, opacity rises by about 0.053 per tick and reaches 1 after
        // 19 ticks.
        if (targetVisibility && opacity < 1f)
            opacity = MathUtils.clamp(
                    opacity + (float)deltaTime / opacityChangeTimeMs,
                    0f,
                    1f
            );
        if (!targetVisibility && opacity > 0f)
            opacity = MathUtils.clamp(
                    opacity - (float)deltaTime / opacityChangeTimeMs,
                    0f,
                    1f
            );
        // act receives seconds and still runs at opacity 0, so hidden views keep updating. Only
        // the drawn alpha drops to zero.
        act(deltaTime / 1000f);
        draw(alpha * opacity);
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height, true);
    }

    public void viewWillAppear() { }

    @Override
    public String getViewId() {
        return viewId;
    }

    @Override
    public FileHandle getTemplateFile() {
        return Gdx.files.internal("views/" + getViewId() + ".lml");
    }

    @Override
    @Deprecated
    public final void render(float delta) { }

    @Override
    @Deprecated
    public final void render() { }
}
