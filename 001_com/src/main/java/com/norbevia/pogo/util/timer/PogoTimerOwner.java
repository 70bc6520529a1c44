package com.norbevia.pogo.util.timer;

/**
 * Called back by a {@link PogoTimer} when it expires.
 */
public interface PogoTimerOwner {

    /** The timer expired; the parameter is the one the timer was created with. */
    void handleTimeoutEvent(Object parameter) throws Exception;
}
