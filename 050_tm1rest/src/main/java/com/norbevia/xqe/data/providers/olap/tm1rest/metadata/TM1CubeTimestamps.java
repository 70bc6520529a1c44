/*
 * Holds a cube's last schema update time and last data update time, and compares or merges them
 * with another set of timestamps. The compare, refresh, equals and hashCode methods dereference
 * both dates, so both must be non-null. clone copies both dates, so the copy can change without
 * affecting this instance.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.query.engine.ICubeTimestamps;

import java.util.Date;

public class TM1CubeTimestamps implements ICubeTimestamps {

    private Date mLastSchemaUpdate;
    private Date mLastDataUpdate;
    
    public TM1CubeTimestamps(Date lastSchemaUpdate, Date lastDataUpdate) {
        mLastSchemaUpdate = lastSchemaUpdate;
        mLastDataUpdate = lastDataUpdate;
    }
        
    @Override
    public Date getLastSchemaUpdate() {
        return mLastSchemaUpdate;
    }

    public void setLastSchemaUpdate(Date lastSchemaUpdate) {
        mLastSchemaUpdate = lastSchemaUpdate;
    }
    
    @Override
    public Date getLastDataUpdate() {
        return mLastDataUpdate;
    }

    public void setLastDataUpdate(Date lastDataUpdate) {
        mLastDataUpdate = lastDataUpdate;
    }
    
    /**
     * Returns the usual Date ordering sign, so the result is negative when this schema time is
     * earlier than the other's.
     */
    public int compareLastSchemaUpdate(ICubeTimestamps other) {
        return this.mLastSchemaUpdate.compareTo(other.getLastSchemaUpdate());
    }
    
    public int compareLastDataUpdate(ICubeTimestamps other) {
        return this.mLastDataUpdate.compareTo(other.getLastDataUpdate());
    }

    /**
     * Returns 0 when both times match, 1 when neither time is older than the other's, and -1 when
     * either is older. Newer data with an equal schema time gives 1, while newer data with an
     * older schema time gives -1.
     */
    public int compareLastCubeUpdate(ICubeTimestamps other) {
        int iLastDataUpdate = this.mLastDataUpdate.compareTo(other.getLastDataUpdate());
        int iLastSchemaUpdate = this.mLastSchemaUpdate.compareTo(other.getLastSchemaUpdate());
        
        if (0 == iLastDataUpdate && 0 == iLastSchemaUpdate) {
            return 0;
        } else if (iLastDataUpdate >= 0 && iLastSchemaUpdate >= 0) {
            return 1;
        }
        
        return -1;
    }
        
    /**
     * Keeps the later time of each pair, judged independently, and returns this instance changed
     * in place.
     */
    public TM1CubeTimestamps refresh(ICubeTimestamps other) {
        // Only update them if the times are newer
        if (this.mLastSchemaUpdate.compareTo(other.getLastSchemaUpdate()) < 0) {
            this.mLastSchemaUpdate = other.getLastSchemaUpdate();
        }
        
        if (this.mLastDataUpdate.compareTo(other.getLastDataUpdate()) < 0) {
            this.mLastDataUpdate = other.getLastDataUpdate();
        }
        
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        
        if (!(o instanceof TM1CubeTimestamps)) {
            return false;            
        }
        
        final TM1CubeTimestamps other = (TM1CubeTimestamps) o;
        return this.mLastSchemaUpdate.equals(other.mLastSchemaUpdate) && this.mLastDataUpdate.equals(other.mLastDataUpdate);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal dates have equal hashes and so do their sums.
        return this.mLastSchemaUpdate.hashCode() + this.mLastDataUpdate.hashCode();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[lastSchemaUpdate=").append(mLastSchemaUpdate);
        sb.append(", lastDataUpdate=").append(mLastDataUpdate).append("]");
        return sb.toString();
    }
    
    @Override
    public TM1CubeTimestamps clone() {
        TM1CubeTimestamps aCopy = new TM1CubeTimestamps((Date) this.mLastSchemaUpdate.clone(), (Date) this.mLastDataUpdate.clone());
        return aCopy;
    }
}
