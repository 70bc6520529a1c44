/*
 * Per-thread Zipi state: a stack of active timers, the most recently popped timer, a step counter
 * and the Zipi ID. setTimer first tells both the current top timer and the last popped timer that
 * a subsequent timer was created, then pushes the new timer. pop moves the top into lastTimer, so
 * pushes and pops are expected to come in pairs. The step counter is an AtomicInteger that can be
 * set from text or an int, or incremented, and its value is handed out as text.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

/**
 * Implementation of ThreadContext which holds the timer stack and the step
 * counter of a single thread.
 */
public class ZipiThreadContext implements ThreadContext {
  private static final PogoLogger log = PogoLogger.getLogger();

  /**
   * Step stored when setCurrentStep(String) cannot parse its input.
   */
  public static final int INVALID_ZIPI_STEP = -1;

  private final Stack<ZipiTimer> timers;

  private final AtomicInteger currentStep;

  private final ZipiID zid;
  
  private ZipiTimer lastTimer;

  public ZipiThreadContext(ZipiID zid) {
    this.timers = new Stack<ZipiTimer>();
    this.currentStep = new AtomicInteger();
    // A null ID is replaced with a new ZipiMBeanID, so zid is never null and isValid and toString
    // can use it without checks.
    this.zid = zid != null ? zid : new ZipiMBeanID();
    // start with the null timer so the last timer never has to be checked
    // for existence.
    this.lastTimer = ZipiTimer.NULL;
  }

  public ZipiID getZipiId() {
    return zid;
  }

  public ZipiTimer getTimer() {
    // An empty stack yields ZipiTimer.NULL rather than null, so callers can call methods on the
    // result directly.
    return timers.isEmpty() ? ZipiTimer.NULL : timers.peek();
  }

  public void setTimer(ZipiTimer timer) {
    log.debug("Pushing timer: ", timer, " to ", this);
    // Notification happens before the push, so getTimer() inside it still returns the previous top
    // (or NULL), not the new timer.
    notifyPreviousTimers();
    timers.push(timer);
  }
  
  public void notifyPreviousTimers() {
    getTimer().handleSubsequentTimerCreated();
    lastTimer.handleSubsequentTimerCreated();
  }

  public void pop() {
    if (timers.isEmpty()) {
      // Popping an empty stack is tolerated: a warning with a stack trace is logged and lastTimer
      // keeps its earlier value.
      log.warn("No more timers in this thread context. Continuing with the last timer.", new IllegalStateException("Stack trace"));
    } else {
      lastTimer = timers.pop();
    }
    log.debug("Popped timer: ", lastTimer, " from ", this);
  }

  public boolean isValid(String id) {
    // An ID is valid when no timer is active, when it is null or empty, or when it equals this
    // context's ID text; with one timer pushed, "abc" passes only if zid.toString() is "abc".
    return timers.isEmpty() || StringUtils.isEmpty(id)
        || id.equals(zid.toString());
  }

  public String getCurrentStep() {
    return String.valueOf(getCurrentStepAsInt());
  }
  
  public int getCurrentStepAsInt() {
    return currentStep.get();
  }

  public boolean isActive() {
    return true;
  }

  public String toString() {
    return "ZipiThreadContext(" + hashCode() + ", " + zid + ", " + timers.size() + " timers, current timer="
        + getTimer() + ")";
  }

  public static void setLogPriority(Priority priority) {
    log.setPriority(priority);
  }

  public void setCurrentStep(String step) {
    try {
      // Example: "7" sets step 7, while "x" or null makes Integer.valueOf throw
      // NumberFormatException, so the step becomes -1.
      setCurrentStep(Integer.valueOf(step).intValue());
    } catch (NumberFormatException e) {
      log.warn("Invalid step: " + step, e);
      setCurrentStep(INVALID_ZIPI_STEP);
    }
  }
  
  public void setCurrentStep(int step) {
    log.debug(this,": setCurrentStep(",Integer.valueOf(step),")");
    currentStep.set(step);
  }
  
  public String incrementAndGetCurrentStep() {
    // Atomic increment then read, so a step of 3 becomes 4 and "4" is returned.
    int newStep = currentStep.incrementAndGet();
    log.debug(this,": next step incremented to: ", Integer.valueOf(newStep));
    return String.valueOf(newStep);
  }
  
  public boolean isEmpty() {
    return timers.isEmpty();
  }
}
