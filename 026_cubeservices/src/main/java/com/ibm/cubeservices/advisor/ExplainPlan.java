package com.ibm.cubeservices.advisor;

/**
 * This class contains the data for the explain plan of an SQL statement.
 */

public class ExplainPlan {

    // CubeModel Id the query belongs to.
    private String mCubeModelId = "";
    // QueryId used to identify a query in a cubemodel
    private int mQueryId = 0;
    // Estimated number of rows returned
    private double mRows = 0.0;
    // Cost
    private double mCost = 0.0;
    // CPU cost
    private double mCPUCost = 0.0;
    // IO cost
    private double mIOCost = 0.0;
    // Indicates whether an MQT is used in the plan
    private boolean mMQTUsed = false;
    // MQT name
    private String mNameOfMQTUsed = "";
    // Query elapsed time
    private double mElapsedTime = 0.0;
    // Query CPU time
    private double mCpuTime = 0.0;
    
    /**
     * All fields keep their defaults until set: empty strings, zero numbers and false. The explain
     * methods leave values at zero when no matching row is found.
     */
    public ExplainPlan() {
    }

    /**
     * Set Cube model Id.
     * @param pCubeModelId The cube model id.
     */
    public void setCubeModelId(String pCubeModelId) {
        mCubeModelId = pCubeModelId;
    }

    /**
     * Get Cube model Id.
     * @return The cube model id.
     */
    public String getCubeModelId() {
        return mCubeModelId;
    }

    /**
     * Set Query Id.
     * @param pQueryId Query id to be assigned.
     */
    public void setQueryId(int pQueryId) {
        mQueryId = pQueryId;
    }

    /**
     * Get Query ID.
     * @return The query id.
     */
    public int getQueryId() {
        return mQueryId;
    }
	
    /**
     * Set estimated number of rows.
     * @param pRows Estimated number of rows.
     */
    public void setRows(double pRows) {
        // explainQueryForAdvisor floors the row estimate before storing it. explainQueryForTesting
        // stores it as parsed.
        mRows = pRows;
    }

    /**
     * Get estimated number of rows.
     * @return number of rows.
     */
    public double getRows() {
        return mRows;
    }

    /**
     * Set estimated cost.
     * @param pCost Cost.
     */
    public void setCost(double pCost) {
        // Filled from COMPCOST by the DB2 z/OS explain methods.
        mCost = pCost;
    }

    /**
     * Get estimated cost.
     * @return Cost.
     */
    public double getCost() {
        return mCost;
    }

    /**
     * Set estimated CPU cost.
     * @param pCPUCost CPU Cost.
     */
    public void setCPUCost(double pCPUCost) {
        // Only explainQueryForAdvisor sets the CPU and IO costs. explainQueryForTesting leaves
        // them at 0.
        mCPUCost = pCPUCost;
    }

    /**
     * Get estimated CPU cost.
     * @return Cost.
     */
    public double getCPUCost() {
        return mCPUCost;
    }

    /**
     * Set estimated IO cost.
     * @param pIOCost IO Cost.
     */
    public void setIOCost(double pIOCost) {
        mIOCost = pIOCost;
    }

    /**
     * Get estimated IO cost.
     * @return Cost.
     */
    public double getIOCost() {
        return mIOCost;
    }

    /**
     * Set whether MQT was used in the execution plan.
     * @param pMQTUsed True if MQT was used.
     */
    public void setMQTUsed(boolean pMQTUsed) {
        mMQTUsed = pMQTUsed;
    }

    /**
     * Get whether MQT was used in the execution plan.
     * @return mMQTUsed True if MQT was used.
     */
    public boolean getMQTUsed() {
        return mMQTUsed;
    }    

    /**
     * Set name of MQT used in execution plan.
     * @param pNameOfMQTUsed Name of MQT used.
     */
    public void setNameOfMQTUsed(String pNameOfMQTUsed) {
        // The name is meaningful only when getMQTUsed is true; otherwise it stays empty unless set
        // explicitly.
        mNameOfMQTUsed = pNameOfMQTUsed;
    }    

    /**
     * Get MQT name.
     * @return Name of MQT used.
     */
    public String getNameOfMQTUsed() {
        return mNameOfMQTUsed;
    } 

    /**
     * Set query elapsed time.
     * @param pElapsedTime Elapsed time.
     */
    public void setElapsedTime(double pElapsedTime) {
        // Neither explain method sets the elapsed or CPU time, so they stay 0 until a caller
        // assigns them.
        mElapsedTime = pElapsedTime;
    } 

    /**
     * Get query elapsed time.
     * @return Elapsed time.
     */
    public double getElapsedTime() {
        return mElapsedTime;
    } 

    /**
     * Set query CPU time.
     * @param pCpuTime CPU time.
     */
    public void setCpuTime(double pCpuTime) {
        mCpuTime = pCpuTime;
    } 

    /**
     * Get query CPU time.
     * @return CPU time.
     */
    public double getCpuTime() {
        return mCpuTime;
    }            
    
    
}
