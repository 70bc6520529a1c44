package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

/*
 * Collects the number of logged events and their total time.
 */
public class AdvisorEvent {
	private int count = 0;
	private long time = 0;

	public int getCount(){
		return count;
	}
	
	public long getTime(){
		return time;
	}
	
	/**
	 * Adds one event and its time; no check is made on the sign of aTime or on overflow of the
	 * running total.
	 */
	public void log(long aTime){
		count++;
		time += aTime;
	}

}
