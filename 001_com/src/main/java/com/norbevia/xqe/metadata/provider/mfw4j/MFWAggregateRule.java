/*
 * Reads an aggregate rule's settings from the model on first use and caches them in fields. Each
 * getter asks the base class for a handle by resource id and then for its value.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;

/**
 * The Aggregate Rule Object is a dimension object.
 * It specifies aggregation rules for semi-additive and non-additive measures
 * when aggregating within a dimension.
 */

public class MFWAggregateRule extends MFWMetadata implements IAggregateRule
{
	/**
	 * A separate flag marks the aggregate as loaded, so the model is queried once even when the
	 * parsed result equals the UNKNOWN default.
	 */
	private boolean aggregateInitialized = false;
	private AggregateTypeEnum aggregate = AggregateTypeEnum.UNKNOWN;
	private String dimensionRef;
	
    public MFWAggregateRule( MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles ) {
        super( mfwConnection, mfwHandles );
    }

    public AggregateTypeEnum getAggregate() {
        if( !aggregateInitialized )
        {
            MFWMultiRequestHandle aggregateHandle = queryHandle( MFWModelRes.getInstance().RID_applyAggregate );
            String aggregateValue = queryValue( aggregateHandle );        
            
        	// The raw model string, such as the one stored under applyAggregate, is mapped to an
        	// enum constant.
        	aggregate = AggregateTypeEnum.valueOfModelString( aggregateValue );
        	aggregateInitialized = true;
        }

    	return aggregate;
    }

    
    /**
     * @return dimension reference
     */
    public String getDimensionRef() {
        // Null means not loaded here, so if the model returns null the lookup runs again on every
        // call.
        if (dimensionRef == null) {
            MFWMultiRequestHandle refObjectHandle = queryHandle( MFWModelRes.getInstance().RID_dimensionRef );
            dimensionRef = queryValue( refObjectHandle );
        }
        return dimensionRef;
    }
}
