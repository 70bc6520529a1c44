package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;

import java.util.Date;

/**
 * Timestamps associated with a TM1 cube represented as {@link Date} objects.
 */
public final class TM1CubeTimestamps {

    /**
     * Fields are mutable through setters, so an instance used as a map key must not be changed
     * afterwards.
     */
    private Date mLastSchemaUpdate;
    private Date mLastDataUpdate;

    public TM1CubeTimestamps(Date lastSchemaUpdate, Date lastDataUpdate) {
        mLastSchemaUpdate = lastSchemaUpdate;
        mLastDataUpdate   = lastDataUpdate;
    }
    
    public Date getLastSchemaUpdate() {
        return mLastSchemaUpdate;
    }
    public void setLastSchemaUpdate(Date lastSchemaUpdate) {
        mLastSchemaUpdate = lastSchemaUpdate;
    }
    
    public Date getLastDataUpdate() {
        return mLastDataUpdate;
    }
    public void setLastDataUpdate(Date lastDataUpdate) {
        mLastDataUpdate = lastDataUpdate;
    }

    /**
     * Compare the last schema update timestamp with that of another cube.
     * 
     * @param other  The cube timestamps to compare.
     * 
     * @return an integer indicating whether this last schema update timestamp is 
     * less than ( &lt; 0), equal to (= 0), or greater than (&gt; 0) that of the other cube.
     */
    public int compareLastSchemaUpdate(TM1CubeTimestamps other) {
    	// Both timestamps must be non-null; a null on either side throws NullPointerException.
    	return mLastSchemaUpdate.compareTo(other.mLastSchemaUpdate);
    }
    
    /**
     * Compare the last data update timestamp with that of another cube.
     * 
     * @param other  The cube timestamps to compare.
     * 
     * @return an integer indicating whether this last data update timestamp is 
     * less than ( &lt; 0), equal to (= 0), or greater than (&gt; 0) that of the other cube.
     */
    public int compareLastDataUpdate(TM1CubeTimestamps other) {
    	// Both timestamps must be non-null; a null on either side throws NullPointerException.
    	return mLastDataUpdate.compareTo(other.mLastDataUpdate);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TM1CubeTimestamps)) {
            return false;
        }
        TM1CubeTimestamps other = (TM1CubeTimestamps) o;
        // Two instances are equal only when both timestamps match; a null timestamp on this side
        // throws instead of comparing.
        return mLastSchemaUpdate.equals(other.mLastSchemaUpdate)
            && mLastDataUpdate.equals(other.mLastDataUpdate);
    }
    
    @Override
    public int hashCode() {
        // The sum keeps hashCode consistent with equals, since equal instances have equal
        // timestamps; swapped schema and data dates hash alike.
        return mLastSchemaUpdate.hashCode() + mLastDataUpdate.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[lastSchemaUpdate=").append(mLastSchemaUpdate);
        sb.append(", lastDataUpdate=").append(mLastDataUpdate).append("]");
        return sb.toString();
    }

}
