/*
 * Turns touch and keyboard input into two outputs the game polls: a requested heading in radians
 * and a haste flag. There are three control modes. In the finger area, the first touch steers from
 * the area's centre and a second touch requests haste. In the left or right pad mode, a move and
 * haste button pair is used, and steering is measured from where the finger first landed.
 * Listeners write the shared output fields and the pointer marker. The chosen mode is saved under
 * the control_mode cookie and restored on construction. On desktop, the space key overrides haste
 * every frame.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlAction;
import com.github.czyzby.lml.annotation.LmlActor;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;

import io.quatafen.app.ui.actor.MyVisTable;

public class GameControlsView extends MyView {

    private enum Mode {FINGER, PAD_LEFT, PAD_RIGHT}

    @LmlActor("control-change-button")
    private VisImageButton controlChangeButton;

    @LmlActor("finger-cont")
    private VisImageButton fingerCont;

    @LmlActor("pad-left-cont")
    private MyVisTable padLeftCont;

    @LmlActor("pad-left-move-button")
    private VisImageButton padLeftMoveButton;

    @LmlActor("pad-left-acc-button")
    private VisImageButton padLeftAccButton;

    @LmlActor("pad-right-cont")
    private MyVisTable padRightCont;

    @LmlActor("pad-right-move-button")
    private VisImageButton padRightMoveButton;

    @LmlActor("pad-right-acc-button")
    private VisImageButton padRightAccButton;

    @LmlActor("pointer-cont")
    private VisTable pointerCont;

    @LmlActor("pointer")
    private VisImage pointer;

    /**
     * Current mode, kept in step with the cookie and the visible controls only through setMode.
     */
    private Mode mode;

    //output, usados para controlar o jogo
    private float reqDirection;
    /**
     * Written by whichever listener or key poll ran last; the pad buttons and the finger area all
     * share it.
     */
    private boolean reqHaste;

    //pointer
    private float pointerDirection;
    /**
     * Drawing-side copy of the steering input: an angle with y up, and the distance from centre as
     * 0..1 of the move radius.
     */
    private float pointerLengthPercent;

    public GameControlsView(Viewport viewport) {
        // The super call has to fill the @LmlActor fields, because the constructor uses them right
        // after it.
        super("game-controls", viewport);

        //restore control mode, preferences
        try {
            // A missing or unknown saved value makes valueOf throw, and the catch falls back to
            // FINGER. setMode stores the mode back, so a bad cookie gets overwritten.
            setMode(Mode.valueOf(app.getCookieString("control_mode")));
        } catch (Throwable e) {
            setMode(Mode.FINGER);
        }

        //register listeners
        padLeftMoveButton.addListener(newMoveListener());
        padLeftAccButton.addListener(newAccListener());
        padRightMoveButton.addListener(newMoveListener());
        padRightAccButton.addListener(newAccListener());
        // fingerCont gets the combined steer-and-haste listener. Each factory call makes a
        // separate listener, so each control tracks its own fingers.
        fingerCont.addListener(newMoveAndAccListener());
    }

    @Override
    public void show() {
        //do nothing
    }

    @Override
    public void draw(float alpha) {
        super.draw(alpha);
        // Only desktop polls the space key. It replaces reqHaste every frame, so a touch haste
        // request does not last past the next draw there.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            reqHaste = Gdx.input.isKeyPressed(Input.Keys.SPACE);
        }
    }

    public float getReqDirection() {
        return reqDirection;
    }

    public boolean getReqHaste() {
        return reqHaste;
    }

    private InputListener newMoveAndAccListener() {
        return new InputListener() {

            private int moveFingerIndex;
            private int accFingerIndex;
            private boolean moveDragged = false;
            private boolean accDragged = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The first finger down takes the steering slot and is processed at once through
                // touchDragged, so the direction updates before any drag.
                if (!moveDragged) {
                    moveDragged = true;
                    moveFingerIndex = pointer;
                    touchDragged(event, x, y, pointer);
                    GameControlsView.this.pointer.setVisible(true);
                    return true;
                } else if (!accDragged) {
                    accDragged = true;
                    accFingerIndex = pointer;
                    reqHaste = true;
                    return true;
                }
                // A third finger is refused, so it gets no drag or up events from this listener.
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (moveDragged && pointer == moveFingerIndex) {
                    float moveRadius = Math.max(event.getListenerActor().getWidth() / 2f, event.getListenerActor().getHeight() / 2f);
                    float m_x = x - event.getListenerActor().getWidth() / 2f;
                    float m_y = y - event.getListenerActor().getHeight() / 2f;
                    // reqDirection flips y while pointerDirection does not. For example, a touch
                    // straight above centre (m_x 0, m_y 50) gives pointerDirection π/2 and
                    // reqDirection -π/2.
                    reqDirection = MathUtils.atan2(-m_y, m_x);
                    pointerDirection = MathUtils.atan2(m_y, m_x);
                    // Distance divided by half the larger side, capped at 1. On a 200×100 area the
                    // radius is 100, so an offset of (30, 40) gives 0.5 and (60, 80) gives 1.
                    pointerLengthPercent = Math.min(1f, (float) (Math.hypot(m_x, m_y) / moveRadius));
                    updatePointerPosition();
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Lifting the steering finger hides the pointer but leaves reqDirection at its
                // last value. The haste finger, if still down, keeps its slot.
                if (moveDragged && pointer == moveFingerIndex) {
                    moveDragged = false;
                    GameControlsView.this.pointer.setVisible(false);
                } else if (accDragged && pointer == accFingerIndex) {
                    accDragged = false;
                    reqHaste = false;
                }
            }

        };
    }

    private InputListener newMoveListener() {
        return new InputListener() {

            private int moveFingerIndex; //id do dedo que está movendo o cursor
            private float moveDragStartX; //coordenadas x do dedo que move o cursor, qando começou a ser movido
            private float moveDragStartY; //coordenadas y do dedo que move o cursor, qando começou a ser movido
            private boolean moveDragged = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (!moveDragged) {
                    moveDragged = true;
                    moveFingerIndex = pointer;
                    moveDragStartX = x;
                    moveDragStartY = y;
                    touchDragged(event, x, y, pointer);
                    GameControlsView.this.pointer.setVisible(true);
                    return true;
                }
                return false;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (moveDragged && pointer == moveFingerIndex) {
                    float moveRadius = Math.max(event.getListenerActor().getWidth() / 2f, event.getListenerActor().getHeight() / 2f);
                    // Offsets are taken from the landing point, not the button centre, so steering
                    // starts from zero length wherever the finger first lands.
                    float m_x = x - moveDragStartX;
                    float m_y = y - moveDragStartY;
                    reqDirection = MathUtils.atan2(-m_y, m_x);
                    pointerDirection = MathUtils.atan2(m_y, m_x);
                    pointerLengthPercent = Math.min(1f, (float) (Math.hypot(m_x, m_y) / moveRadius));
                    updatePointerPosition();
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (moveDragged && pointer == moveFingerIndex) {
                    moveDragged = false;
                    GameControlsView.this.pointer.setVisible(false);
                }
            }

        };
    }

    private InputListener newAccListener() {
        return new InputListener() {

            private int accFingerIndex;
            private boolean accDragged = false;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only one finger per haste button counts; a second touch while one is held is
                // refused.
                if (!accDragged) {
                    accDragged = true;
                    accFingerIndex = pointer;
                    reqHaste = true;
                    return true;
                }
                return false;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Only the finger that started haste can end it, so other pointers lifting have no
                // effect.
                if (accDragged && pointer == accFingerIndex) {
                    accDragged = false;
                    reqHaste = false;
                }
            }

        };
    }

    private void setMode(Mode newMode) {
        mode = newMode;
        app.setCookie("control_mode", mode.name());
        // Cleared so that haste does not stay requested from the previous control layout.
        reqHaste = false;
        // The finger area switches visibility at once while the pad containers fade, and the
        // change button takes the style of the new mode.
        if (newMode == Mode.FINGER) {
            controlChangeButton.setStyle(VisUI.getSkin().get("control-finger-button", VisImageButton.VisImageButtonStyle.class));
            fingerCont.setVisible(true);
            padLeftCont.fadeOut(300);
            padRightCont.fadeOut(300);
        } else if (newMode == Mode.PAD_LEFT) {
            controlChangeButton.setStyle(VisUI.getSkin().get("control-pad-left-button", VisImageButton.VisImageButtonStyle.class));
            fingerCont.setVisible(false);
            padLeftCont.fadeIn(300);
            padRightCont.fadeOut(300);
        } else {
            controlChangeButton.setStyle(VisUI.getSkin().get("control-pad-right-button", VisImageButton.VisImageButtonStyle.class));
            fingerCont.setVisible(false);
            padLeftCont.fadeOut(300);
            padRightCont.fadeIn(300);
        }
    }

    private void updatePointerPosition() {
        float width = pointerCont.getWidth();
        float height = pointerCont.getHeight();
        // The marker moves within half the smaller side. In a 200×120 container at full length and
        // direction 0, it sits at (160, 60).
        float base = Math.min(width, height);
        float pX = width * 0.5f + MathUtils.cos(pointerDirection) * pointerLengthPercent * base * 0.5f;
        float pY = height * 0.5f + MathUtils.sin(pointerDirection) * pointerLengthPercent * base * 0.5f;
        pointer.setPosition(pX, pY);
    }

    /**
     * Cycles FINGER, PAD_LEFT, PAD_RIGHT and back to FINGER, saving each step through setMode.
     */
    private void nextMode() {
        if (mode == Mode.FINGER) {
            setMode(Mode.PAD_LEFT);
        } else if (mode == Mode.PAD_LEFT) {
            setMode(Mode.PAD_RIGHT);
        } else {
            setMode(Mode.FINGER);
        }
    }

    @LmlAction("control-change-button-click")
    private void nextControls() {
        nextMode();
    }

}
