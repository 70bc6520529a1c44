package com.ibm.cubeservices.advisor;

/**
 * This class contains the time elapsed and whether MQT has been used for a
 * given query
 */

public class QueryExecutionData {

	// True if an MQT was used.
	private Boolean mMQTUsed = false;
	// Query elapsed time
	private double mElapsedTime = 0.0;
	// If MQT is used then the name is stored here
	private String mNameOfMQTUsed = "";
	
	/**
	 * Defaults are false, 0.0 and an empty name.
	 */
	public QueryExecutionData() {
	}
	
    /**
     * Get the query elapsed time.
     * @return Elapsed time.
     */
    public double getElapsedTime() {
        return mElapsedTime;
    }

    /**
     * Set the query elapsed time.
     * @param pElapsedTime Elapsed time.
     */
    public void setElapsedTime(double pElapsedTime) {
        mElapsedTime = pElapsedTime;
    }

	/**
	 * Get if a MQT has been used.
	 * @return True if MQT used.
	 */
	public boolean getMQTUsed() {
		// The field is a Boolean, but it is only ever assigned from boolean values, so unboxing
		// here never meets null.
		return mMQTUsed;
	}
	/**
	 * Set whether a MQT has been used.
	 * @param pMQTUsed true if MQT was used.
	 */
	public void setMQTUsed(boolean pMQTUsed) {
		mMQTUsed = pMQTUsed;
	}
	
	/**
	 * Get name of the used MQT if any
	 * @return Name of MQT used
	 */
	public String getNameOfMQTUsed() {
		return mNameOfMQTUsed;
	}
	/**
	 * Set name of the used MQT if any
	 * @param pNameOfMQTUsed Name of MQT used
	 */
	public void setNameOfMQTUsed(String pNameOfMQTUsed) {
		// The name is stored independently of the MQT flag, and the two are not kept consistent.
		mNameOfMQTUsed = pNameOfMQTUsed;
	}

}
