package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;

/**
 * One cell change on an edge row. UpdateType tells how to read mNewValueOrState: a Value for VALUE
 * and PROPERTY_VALUE, a ValueState otherwise.
 */
public final class XEdgeUpdateSpec {
    
    /** The edge number to apply this update spec for. */
    private int mEdgeNumber;
    
    /** The row number to apply this update spec for. */
    private long mRowNumber;
    
    /** The rowset id. */
    private int mRowsetId;
    
    /** The data item index to apply this update spec for. */
    private int mDataItemIndex;
    
    /** The property name to apply this update spec for. */
    private String mPropertyName;
    
    /** The new value or state that the cell for this update spec will have. */
    private Object mNewValueOrState;
    
    private UpdateType mUpdateType;
    
    public enum UpdateType { VALUE, VALUE_STATE, PROPERTY_VALUE, PROPERTY_VALUE_STATE }
    
    public XEdgeUpdateSpec(int edgeNumber, long rowNumber, int rowsetId, int dataItemIndex, Value newValue) {
        mEdgeNumber = edgeNumber;
        mRowNumber = rowNumber;
        mRowsetId = rowsetId;
        mDataItemIndex = dataItemIndex;
        mNewValueOrState = newValue;
        mUpdateType = UpdateType.VALUE;
    }
    
    public XEdgeUpdateSpec(int edgeNumber, long rowNumber, int rowsetId, int dataItemIndex, String propertyName, Value newValue) {
        mEdgeNumber = edgeNumber;
        mRowNumber = rowNumber;
        mRowsetId = rowsetId;
        mDataItemIndex = dataItemIndex;
        mPropertyName = propertyName;
        mNewValueOrState = newValue;
        mUpdateType = UpdateType.PROPERTY_VALUE;
    }
    
    public XEdgeUpdateSpec(int edgeNumber, long rowNumber, int rowsetId, int dataItemIndex, ValueState newState) {
        mEdgeNumber = edgeNumber;
        mRowNumber = rowNumber;
        mRowsetId = rowsetId;
        mDataItemIndex = dataItemIndex;
        mNewValueOrState = newState;
        mUpdateType = UpdateType.VALUE_STATE;
    }
    
    public XEdgeUpdateSpec(int edgeNumber, long rowNumber, int rowsetId, int dataItemIndex, String propertyName, ValueState newState) {
        mEdgeNumber = edgeNumber;
        mRowNumber = rowNumber;
        mRowsetId = rowsetId;
        mDataItemIndex = dataItemIndex;
        mNewValueOrState = newState;
        mPropertyName = propertyName;
        mUpdateType = UpdateType.PROPERTY_VALUE_STATE;
    }
    
    public int getEdgeNumber() {
        return mEdgeNumber;
    }
    
    public long getRowNumber() {
        return mRowNumber;
    }
    
    public int getRowsetId() {
        return mRowsetId;
    }
    
    public int getDataItemIndex() {
        return mDataItemIndex;
    }
    
    public String getPropertyName() {
        return mPropertyName;
    }
    
    public Object getNewValueOrState() {
        return mNewValueOrState;
    }
    
    /**
     * Callers switch on this value to know which cast getNewValueOrState needs.
     */
    public UpdateType getUpdateType() {
        return mUpdateType;
    }
}
