/*
 * Queues toaster views and shows them one at a time in a stack. Adding a toaster puts it at the
 * front or back of the queue and posts a request for the scenes manager to try showing this
 * container. On appearing, next takes the first toaster, fades its root in, and on continue fades
 * it out, removes it after the fade and moves on. When nothing is left it asks the scenes manager
 * to go back.
 */
package io.quatafen.app.game.views;

import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.github.czyzby.lml.annotation.LmlActor;

import io.quatafen.app.game.views.toaster.BaseToasterView;
import io.quatafen.app.ui.actor.MyVisTable;
import io.quatafen.app.utils.Scheduler;

import java.util.LinkedList;

public class ToasterContainerView extends MyView {

    @LmlActor("toaster-stack")
    private Stack toasterStack;

    private final LinkedList<BaseToasterView> toasterQueue;

    private BaseToasterView currentToaster;

    public ToasterContainerView(Viewport viewport) {
        super("toaster", viewport);

        toasterQueue = new LinkedList<>();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        next();
    }

    public boolean wantToShow() {
        // True while a toaster is on screen or still waiting.
        return currentToaster != null || toasterQueue.size() > 0;
    }

    public void addFirstToaster(BaseToasterView toaster) {
        // Puts the toaster next in line without replacing the one on screen.
        toasterQueue.addFirst(toaster);
        Scheduler.post(app.scenesManager::tryShowToaster);
    }

    public void addLastToaster(BaseToasterView toaster) {
        toasterQueue.addLast(toaster);
        Scheduler.post(app.scenesManager::tryShowToaster);
    }

    private void next() {
        // Only one toaster is shown at a time. Later calls wait until continue clears
        // currentToaster.
        if (currentToaster != null)
            return;
        if (toasterQueue.isEmpty()) {
            app.scenesManager.back();
            return;
        }

        final BaseToasterView toaster = toasterQueue.pollFirst();
        currentToaster = toaster;
        final MyVisTable root = toaster.getRoot();
        root.setVisible(false);
        root.fadeIn(300);
        toasterStack.add(root);
        toaster.setOnContinue(new Runnable() {
            @Override
            public void run() {
                root.fadeOut(300);
                // Removal waits the same 300 ms as the fade-out, so the root stays in the stack
                // while it fades.
                Scheduler.post(new Scheduler.Task() {
                    @Override
                    public void run() {
                        toasterStack.removeActor(root);
                    }
                }, 300L);
                // Clears the slot only if it still holds this toaster, so a late continue cannot
                // drop a newer one.
                if (currentToaster == toaster)
                    currentToaster = null;
                next();
            }
        });
        toaster.viewWillAppear();
    }
}
