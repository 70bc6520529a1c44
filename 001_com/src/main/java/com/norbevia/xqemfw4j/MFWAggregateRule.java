/*
 * Reads an aggregate rule's aggregate type and dimension reference from the metadata connection
 * once, in the constructor, and derives an ID from them. The getters then only return these stored
 * values.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;

class MFWAggregateRule extends MFWMetadata implements IAggregateRule {

    private AggregateTypeEnum aggregate = null;
    private String dimensionRef = null;
    /**
     * Seed for the ID; the constructor prepends the aggregate and then the dimension reference.
     */
    private String id = "_for_";

    MFWAggregateRule(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
        
        MFWMultiRequestHandle aggregateHandle = queryHandle(MFWModelRes.getInstance().RID_applyAggregate);
        String aggregateValue = queryValue(aggregateHandle);
        // If the model string maps to no enum value, the aggregate is null and is left out of the
        // ID.
        AggregateTypeEnum aggr = AggregateTypeEnum.valueOfModelString(aggregateValue);
        this.aggregate = aggr;
        
        MFWMultiRequestHandle refObjectHandle = queryHandle(MFWModelRes.getInstance().RID_dimensionRef);
        this.dimensionRef = queryValue(refObjectHandle);
       
        
        // the id is built as <dimensionRef><aggregate>_for_
        if (this.aggregate != null) {
        	// The aggregate must be prepended before the dimension reference. For example,
        	// dimensionRef "D" with an aggregate printing as "sum" gives "sum_for_" and then
        	// "Dsum_for_", and with both null the ID stays "_for_".
        	this.id =this.aggregate.toString() + this.id;
        }
        if (this.dimensionRef != null) {
        	this.id = this.dimensionRef + this.id;
        }
    }
        
    @Override
    public AggregateTypeEnum getAggregate() {
        return this.aggregate;
    }
    
    @Override
    public String getDimensionRef() {
        return this.dimensionRef;
    }
    
    @Override
    public String getID() {
        return this.id;
    }


}
