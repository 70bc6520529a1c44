package com.norbevia.pogo.util.timer;

import java.util.Timer;
import java.util.TimerTask;

import com.norbevia.pogo.util.PogoLogger;

/**
 * A timer that calls its owner back once after a delay, or again and again at a period. The timer
 * starts when it is created and stops when it is cancelled. All timers share one daemon thread.
 */
public class PogoTimer {

    private static final PogoLogger log = PogoLogger.getLogger();
    /**
     * One shared thread runs every callback in turn, so a slow owner delays all other timers.
     */
    private static final Timer TIMER = new Timer("PogoTimer", true);

    private final TimerTask mTask;

    /** Calls the owner once, after delayMillis. */
    public PogoTimer(PogoTimerOwner owner, Object parameter, long delayMillis) {
        mTask = task(owner, parameter);
        // Timer rejects a negative delay, so it is clamped to zero, which means the call happens
        // at once.
        TIMER.schedule(mTask, Math.max(0, delayMillis));
    }

    /** Calls the owner after delayMillis, then every periodMillis. */
    public PogoTimer(PogoTimerOwner owner, Object parameter, long delayMillis, long periodMillis) {
        mTask = task(owner, parameter);
        // Timer rejects a period of zero or less, so such a timer falls back to a single call.
        if (periodMillis > 0) {
            TIMER.schedule(mTask, Math.max(0, delayMillis), periodMillis);
        } else {
            TIMER.schedule(mTask, Math.max(0, delayMillis));
        }
    }

    private static TimerTask task(final PogoTimerOwner owner, final Object parameter) {
        return new TimerTask() {
            public void run() {
                // Everything is caught because an exception escaping a TimerTask ends the shared
                // Timer thread and stops every timer.
                try {
                    owner.handleTimeoutEvent(parameter);
                } catch (Throwable t) {
                    log.warn("Timer owner failed: ", owner, t);
                }
            }
        };
    }

    /** Stops the timer; a call already running completes. */
    public void cancel() {
        mTask.cancel();
    }
}
