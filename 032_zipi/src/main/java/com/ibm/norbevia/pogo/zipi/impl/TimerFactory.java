/*
 * Builds PogoTimer instances for an owner: a periodic timer from 0 and the period, or a
 * single-shot timer from an expiration time.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.timer.PogoTimer;
import com.norbevia.pogo.util.timer.PogoTimerOwner;

public class TimerFactory {
    
    public PogoTimer createPeriodicTimer(PogoTimerOwner owner, long periodInMillis) {
        return new PogoTimer(owner, null, 0, periodInMillis);
    }
    
    public PogoTimer createSingleExecutionTimer(PogoTimerOwner owner, int expirationTimeInMillis) {
        return new PogoTimer(owner, null, expirationTimeInMillis);
    }

}
