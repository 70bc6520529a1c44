/*
 * Accumulates wall-clock milliseconds across repeated start/stop intervals and formats the running
 * total as text. start and stop must alternate: a second start, or a stop without a start, throws
 * RuntimeException.
 */
package com.ibm.cognos.internal.relmd.vendor.access.resultset;

public class StopWatch {
  /**
   * -1 marks the watch as stopped; any other value is the System.currentTimeMillis reading taken
   * when the current interval began.
   */
  private long currentStepBeginTime = -1;
  private long totalTime = 0;

  public void start() {
    if (currentStepBeginTime != -1) {
      throw new RuntimeException("already started!");
    }
    currentStepBeginTime = System.currentTimeMillis();
  }

  public void stop() {
    if (currentStepBeginTime == -1) {
      throw new RuntimeException("not yet started!");
    }
    long timeInThisStep = System.currentTimeMillis() - currentStepBeginTime;
    totalTime += timeInThisStep;
    currentStepBeginTime = -1;
  }
  
  public long getElapsedTime() {
	  return totalTime;
  }
  
  public String getDisplayElapsedTime() {
	  
	  // Hours is fractional and stays 0 below one hour; for 5400000 ms it gives 1.5, and the
	  // minutes line below gives 30.0.
	  float hours = totalTime >= 3600000F ? totalTime/ 3600000F : 0F;
	  String hoursString = "hours: " + String.valueOf(hours );
	  float minutes = totalTime % (3600000F)/ 60000F;
	  String minutesString = "minutes: " + String.valueOf(minutes);
	  float seconds = totalTime % (216000000000F)/ 1000F;
	  String secondsString = "seconds: " + String.valueOf(seconds);
	  float milliseconds = totalTime % (216000000000000F);
	  String millisecondsString = ", milliseconds: " + String.valueOf(milliseconds);
	  
	  String prettyTotalTime = hoursString + "," + minutesString + "," + secondsString + "," + millisecondsString;
	  
	  return prettyTotalTime;
  }
}
