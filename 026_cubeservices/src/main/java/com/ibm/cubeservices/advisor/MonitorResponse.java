package com.ibm.cubeservices.advisor;

/**
 * Contains the result of monitor.
 */

public class MonitorResponse extends InfoResponse {

    // Current phase of execution
    private String mPhase = "";
    // Percent complete
    private int mPercentComplete = 0;
    
    /**
     * The phase is empty and the percentage is 0 until a monitor document sets them.
     */
    public MonitorResponse() {
        super();
    }
    
	/**
	 * Get the phase of the optimization.
	 * @return Current phase.
	 */
	public String getPhase() {
		return mPhase;
	}
    
	/**
	 * Get the percent completion.
	 * @return Percent completion.
	 */
	public int getPercentComplete() {
		return mPercentComplete;
	}
    
	/**
	 * Set the current phase.
	 * @param pPhase Current phase.
	 */
	public void setPhase(String pPhase) {
		mPhase = pPhase;
	}
    
	/**
	 * Set the percent completion.
	 * @param pPercentComplete Percent completion.
	 */
	 public void setPercentComplete(int pPercentComplete) {
		// No range check is made on the percentage.
		mPercentComplete = pPercentComplete;
	}
    
}
