/*
 * Runs tasks on the app's game-time clock after a delay, and optionally again at a fixed period.
 * post stamps each task with its due time and adds it to one static ScheduledQueue under a lock.
 * run pulls every due task, runs them outside the lock, and puts periodic ones back with their
 * next due time. Cancellation is a flag that only run checks.
 */
package io.quatafen.app.utils;

import io.quatafen.app.game.GameApp;

import java.util.ArrayList;
import java.util.List;

public class Scheduler {
    private static Scheduler instance = new Scheduler();

    public static abstract class Task implements Runnable {
        /**
         * Set by clear; a cancelled task stays queued until due, then is dropped and never
         * re-queued.
         */
        private boolean cancelled = false;

        private long firstExecutionTimeMs = 0;
        private int intervalMs;
        private long executionCount;
        private long nextExecutionTimeMs;

        @Override
        public String toString() {
            return "Task{" +
                    "firstExecutionTimeMs=" + firstExecutionTimeMs +
                    ", intervalMs=" + intervalMs +
                    ", executionCount=" + executionCount +
                    ", nextExecutionTimeMs=" + nextExecutionTimeMs +
                    '}';
        }

        @Override
        public abstract void run();

        private static class OfRunnable extends Task {
            private final Runnable runnable;

            public OfRunnable(Runnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void run() {
                runnable.run();
            }
        }
    }

    private final Object monitor = new Object();
    private ScheduledQueue<Task> queue = new ScheduledQueue<Task>(Task.class);

    private List<Task> tempStorage = new ArrayList<Task>();

    private Scheduler() {}

    public static void clear(Task task) {
        if (task != null) {
            task.cancelled = true;
        }
    }

    public static Task post(Task task) {
        return post(task, 0);
    }

    public static Task post(Task task, long delayMs) {
        // An interval of -1, like any value of 0 or less, makes the task run once.
        return post(task, delayMs, -1);
    }

    public static Task post(Task task, long delayMs, int intervalMs) {
        // Due times use the same currTimeMs clock that run compares against.
        task.nextExecutionTimeMs = getCurrTimeMs() + delayMs;
        task.intervalMs = intervalMs;
        synchronized (instance.monitor) {
            instance.queue.add(task, task.nextExecutionTimeMs);
        }
        return task;
    }

    public static Task post(Runnable runnable) {
        return post(new Task.OfRunnable(runnable));
    }

    public static Task post(Runnable runnable, long delayMs) {
        return post(new Task.OfRunnable(runnable), delayMs);
    }

    public static Task post(Runnable runnable, long delayMs, int intervalMs) {
        return post(new Task.OfRunnable(runnable), delayMs, intervalMs);
    }

    private static long getCurrTimeMs() {
        return GameApp.getApp().currTimeMs;
    }

    public static void run() {
        long currTime = getCurrTimeMs();
        Task[] tasks;
        synchronized (instance.monitor) {
            // Only the removal is locked, so other threads can post while tasks run.
            tasks = instance.queue.takeArray(currTime);
        }
        if (tasks.length == 0) {
            return;
        }
        for (Task task : tasks) {
            if (!task.cancelled) {
                // A throwing task is printed and still counted, so a periodic task keeps its
                // schedule.
                try {
                    task.run();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                task.executionCount++;

                if (task.intervalMs > 0) {
                    if (task.firstExecutionTimeMs == 0) {
                        task.firstExecutionTimeMs = task.nextExecutionTimeMs;
                    }
                    // The schedule is anchored to the first due time, not the actual run time, so
                    // late runs don't drift. Due at 1000 with interval 100 and run at 1030, next
                    // is 1100; run at 1130, next is 1000+100*2=1200. The long executionCount
                    // widens the product.
                    task.nextExecutionTimeMs = task.firstExecutionTimeMs + ((task.intervalMs * task.executionCount));
                    instance.tempStorage.add(task);
                }
            }
        }
        // Because re-queuing happens after the loop, a periodic task that is already overdue again
        // waits for the next run call rather than repeating in this one.
        if (!instance.tempStorage.isEmpty()) {
            synchronized (instance.monitor) {
                for (Task task : instance.tempStorage) {
                    instance.queue.add(task, task.nextExecutionTimeMs);
                }
            }
            instance.tempStorage.clear();
        }
    }
}
