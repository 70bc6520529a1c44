package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IProcParameter;

/** 
 * An instance of this class represents a procedure parameter associated with
 * an <tt>MFWProcDefinition</tt> object. The connection between the two is
 * established by a membership elementary property <tt>procParameter</tt> on
 * the procedure definition element.
 */
class MFWProcParameter extends MFWMetadata
implements IProcParameter {
    
    /**
     * Constructor
     */
    MFWProcParameter(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle [] mfwHandle) {
    	super(mfwConnection, mfwHandle);
    }

    /**
     * As per IProcParameter
     */
	public String getMode() {
		// Not cached: each call queries the model again.
		String value = queryValue(MFWModelRes.getInstance().getResourceID("mode"),new short[] {});
		return value;
	}

    /**
     * As per IProcParameter
     */
	public String getParameterName() {
		String value = queryValue(MFWModelRes.getInstance().getResourceID("parameterName"), new short[] {});
		return value;
	}

    /**
     * Data type, queried on first use.
     */
    protected IDataType dataType = null;
    
    /**
     * As per IProcParameter
     */
	public IDataType getDataType() {
	    if( dataType == null ) {
	        dataType = queryDataType();
	    }
		return dataType;
	}
	
	public int getPrecision() {
	    // Precision, scale and size all derive from the cached data type, so they query the model
	    // at most once.
	    return getDataType().getPrecision();
	}
	
	public int getScale() {
	    return getDataType().getScale();
	}
	
	public int getSize() {
        return getDataType().getLength();
    }

	/**
	 * Returns the parameter's value property.
	 */
	public String getValue() {
		// Not cached: each call queries the model again.
		String value = queryValue(MFWModelRes.getInstance().RID_value,new short[] {});
		return value;
	}
}
