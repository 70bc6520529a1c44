package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * One point of an advisor run's progress: the seconds elapsed and the progress value then.
 */
public class AggregateAdvisorProgressPoint {

	/**
	 * Both fields are final, so a point never changes once built.
	 */
	private final int progressTime;
	private final int progressValue;

	public AggregateAdvisorProgressPoint(int time, int value) {
		this.progressTime = time;
		this.progressValue = value;
	}

	public int getProgressTime() {
		return progressTime;
	}

	public int getProgressValue() {
		return progressValue;
	}
}
