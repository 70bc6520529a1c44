/*
 * Reads the JVM clocks and converts between seconds, milliseconds and nanoseconds by multiplying
 * or dividing by the constants. Divisions truncate, so nanosToMillis(1999999) is 1 and
 * millisToSecs(999) is 0.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiWallTime {

  public static final long SECS_TO_MILLIS = 1000;
  public static final long MILLIS_TO_NANOS = 1000000;
  public static final long NANOS_TO_SECS = 1000000000;

  public long getCurrentTimeInNanos() {
    // System.nanoTime has an arbitrary origin, so its values are meaningful only as differences,
    // unlike the epoch-based millisecond clock below.
    return System.nanoTime();
  }

  public long getCurrentTimeInMillis() {
    return System.currentTimeMillis();
  }

  public static long millisToNanos(long timeInMillis) {
    return timeInMillis * MILLIS_TO_NANOS;
  }

  public static long nanosToMillis(long timeInNanos) {
    return timeInNanos / MILLIS_TO_NANOS;
  }

  public static long secsToMillis(long timeInSecs) {
    return timeInSecs * SECS_TO_MILLIS;
  }

  public static long millisToSecs(long timeInMillis) {
    return timeInMillis / SECS_TO_MILLIS;
  }

  public static long secsToNanos(long timeInSecs) {
    return timeInSecs * NANOS_TO_SECS;
  }

  public static long nanosToSecs(long timeInNanos) {
    return timeInNanos / NANOS_TO_SECS;
  }
}
