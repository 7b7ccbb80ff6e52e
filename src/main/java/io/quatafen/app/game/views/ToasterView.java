package io.quatafen.app.game.views;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.widget.VisImageTextButton;
import com.kotcrab.vis.ui.widget.VisLabel;

import io.quatafen.app.game.App;
import io.quatafen.app.ui.actor.MyVisTable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Handles different toasters.<br/>
 * Available toasters:<br/>
 * <br/> - {@link #addBoxToaster(Tense, String, String, String, Runnable)} - opens simple toaster with title and text
 * <br/> - {@link #addLevelupToaster(Tense, int, String, String, Runnable)} - opens a toaster with levelup tag and text
 * <br/> - {@link #addCoinsToaster(Tense, int, String, Runnable)} - opens a toaster with coin count
 * <br/>
 * <br/>To add toaster you need to select a {@link Tense} - when to show, and provide approximate text for the toaster.
 */
public class ToasterView extends MyView {
    private static final int FADE_IN_TIME_MS = 300;
    private static final int FADE_OUT_TIME_MS = 300;

    /**
     * Both queues are filled in the constructor, so get(tense) is non-null for every Tense value.
     * A null tense makes get return null, and add* then throws.
     */
    private final EnumMap<Tense, LinkedList<Toaster>> queueMap = new EnumMap<Tense, LinkedList<Toaster>>(Tense.class);
    private final App app;
    @LmlActor("toaster-stack")
    private Stack toasterStack;
    private Toaster currToaster;

    public ToasterView(App app, final Viewport viewport, final SpriteBatch batch) {
        super("toaster", viewport, batch);
        queueMap.put(Tense.IMMEDIATE, new LinkedList<Toaster>());
        queueMap.put(Tense.ON_ALLOWED, new LinkedList<Toaster>());
        this.app = app;
        // Checks the queues on every state change. An ON_ALLOWED toaster that was held back shows
        // once an allowing state is entered. app.getUiStateManager() must already return the
        // manager at construction.
        app.getUiStateManager().addStateChangeListener(new Runnable() {
            @Override
            public void run() {
                fetchQueues();
            }
        });
    }

    /**
     * Simple toaster with title and text
     * @param tense when to show the toaster
     * @param title toaster's title
     * @param text toaster's text
     * @param okCaption ok button's caption
     * @param okAction ok button's action
     */
    public void addBoxToaster(Tense tense, String title, String text, String okCaption, final Runnable okAction) {
        // Wraps the caller's action so that closing this toaster and showing the next one happen
        // around it.
        queueMap.get(tense).addLast(new BoxToaster(tense, title, text, okCaption, new Runnable() {
            @Override
            public void run() {
                handleToasterAction(okAction);
            }
        }));
        fetchQueues();
    }

    /**
     * A toaster with coin count
     * @param tense when to show the toaster
     * @param amount how much coins to show
     * @param okCaption ok button's caption
     * @param okAction ok button's action
     */
    public void addCoinsToaster(Tense tense, int amount, String okCaption, final Runnable okAction) {
        queueMap.get(tense).addLast(new CoinsToaster(tense, amount, okCaption, new Runnable() {
            @Override
            public void run() {
                handleToasterAction(okAction);
            }
        }));
        fetchQueues();
    }

    /**
     * A toaster with levelup tag and text
     * @param tense when to show the toaster
     * @param level the level to show
     * @param text toaster's text
     * @param okCaption ok button's caption
     * @param okAction ok button's action
     */
    public void addLevelupToaster(Tense tense, int level, String text, String okCaption, final Runnable okAction) {
        queueMap.get(tense).addLast(new LevelupToaster(tense, level, text, okCaption, new Runnable() {
            @Override
            public void run() {
                handleToasterAction(okAction);
            }
        }));
        fetchQueues();
    }

    /**
     * currToaster is cleared before the action runs. A toaster added inside the action is then
     * shown at once by its own add call. The finally block still checks the queues if the action
     * throws.
     */
    private void handleToasterAction(Runnable action) {
        if (currToaster != null) {
            hideToaster(currToaster);
            currToaster = null;
        }
        try {
            action.run();
        } finally {
            // must be executed no matter what
            fetchQueues();
        }
    }

    private void fetchQueues() {
        // A current toaster is kept, not replaced. Calling this again shows the same one again.
        if (currToaster == null) {
            currToaster = queueMap.get(Tense.IMMEDIATE).pollFirst();
        }
        if (currToaster == null) {
            currToaster = queueMap.get(Tense.ON_ALLOWED).pollFirst();
        }
        // IMMEDIATE forces the show. If the state refuses an ON_ALLOWED toaster, it stays current
        // and is retried on the next state change. Anything queued, even IMMEDIATE, waits behind
        // it.
        if (currToaster == null || !app.getUiStateManager().showToasterView(currToaster.tense == Tense.IMMEDIATE)) {
            app.getUiStateManager().hideToasterView();
        } else {
            toasterStack.addActor(currToaster.getRoot());
            currToaster.getRoot().fadeIn(FADE_IN_TIME_MS);
        }
    }

    private void hideToaster(final Toaster toaster) {
        toaster.getRoot().fadeOut(FADE_OUT_TIME_MS);
        // The actor is removed only after the fade ends: 300 / 1000f = 0.3 s.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                toasterStack.removeActor(toaster.getRoot());
            }
        }, FADE_OUT_TIME_MS / 1000f);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> List<T> findById(final Actor actor, Class<T> findCls, String id) {
        return findById(actor, findCls, id, new ArrayList<T>(1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> List<T> findById(final Actor actor, Class<T> findCls, String id, List<T> list) {
        if (Objects.equals(actor.getName(), id) && findCls.isAssignableFrom(actor.getClass())) {
            // The unchecked cast is guarded by the isAssignableFrom test above.
            list.add((T) actor);
        }
        if (actor instanceof Group) {
            Group group = (Group) actor;
            for (final Actor child : group.getChildren()) {
                findById(child, findCls, id, list);
            }
        }
        return list;
    }

    public enum Tense {
        IMMEDIATE,  // shown regardless of the current state
        ON_ALLOWED  // shown only if the current state allows toasters
    }

    /**
     * The tense is kept so fetchQueues can decide whether to force the toaster view.
     */
    private abstract static class Toaster {
        protected final Tense tense;

        public Toaster(Tense tense) {
            this.tense = tense;
        }

        protected abstract MyVisTable getRoot();
    }

    private class LevelupToaster extends Toaster {
        private final MyVisTable root;

        public LevelupToaster(Tense tense, int level, String text, String okCaption, Runnable okAction) {
            super(tense);
            // Each toaster parses its own template, so no actors are shared between instances. The
            // template's first root must be a MyVisTable.
            root = (MyVisTable) app.getParser().parseTemplate(Gdx.files.internal("views/fragments/toaster/levelup.lml")).get(0);
            // Callers take get(0), so the template must contain a matching actor. Otherwise get(0)
            // throws IndexOutOfBoundsException.
            findById(root, VisLabel.class, "value").get(0).setText(Integer.toString(level));
            findById(root, VisLabel.class, "text").get(0).setText(text);
            final VisImageTextButton okButton = findById(root, VisImageTextButton.class, "ok").get(0);
            okButton.setText(okCaption);
            okButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    okAction.run();
                }
            });
        }

        @Override
        protected MyVisTable getRoot() {
            return root;
        }
    }

    private class CoinsToaster extends Toaster {
        private final MyVisTable root;

        public CoinsToaster(Tense tense, int amount, String okCaption, Runnable okAction) {
            super(tense);
            root = (MyVisTable) app.getParser().parseTemplate(Gdx.files.internal("views/fragments/toaster/coins.lml")).get(0);
            // Shown with a leading plus sign, for example 25 gives "+25".
            findById(root, VisLabel.class, "value").get(0).setText("+" + amount);
            final VisImageTextButton okButton = findById(root, VisImageTextButton.class, "ok").get(0);
            okButton.setText(okCaption);
            okButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    okAction.run();
                }
            });
        }

        @Override
        protected MyVisTable getRoot() {
            return root;
        }
    }

    private class BoxToaster extends Toaster {
        private final MyVisTable root;

        public BoxToaster(Tense tense, String title, String text, String okCaption, Runnable okAction) {
            super(tense);
            root = (MyVisTable) app.getParser().parseTemplate(Gdx.files.internal("views/fragments/toaster/box.lml")).get(0);
            findById(root, VisLabel.class, "title").get(0).setText(title);
            findById(root, VisLabel.class, "text").get(0).setText(text);
            final VisImageTextButton okButton = findById(root, VisImageTextButton.class, "ok").get(0);
            okButton.setText(okCaption);
            okButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    okAction.run();
                }
            });
        }

        @Override
        protected MyVisTable getRoot() {
            return root;
        }
    }
}
