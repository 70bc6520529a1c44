package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.provider.dim.EAggregateType;

/**
 * A member of the measure dimension: the type of its values and how they add up.
 */
public interface IOlapMeasure extends IOlapMember
{
    IDataType getDataType();

    /**
     * Says how the measure's values combine when members roll up.
     */
    EAggregateType getAggregateType();
}
