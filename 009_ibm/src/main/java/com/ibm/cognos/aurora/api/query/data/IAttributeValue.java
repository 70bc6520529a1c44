package com.ibm.cognos.aurora.api.query.data;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * A value of an attribute in a result, with the identifier it is known by and whether it can be
 * drilled up or down.
 */
public interface IAttributeValue
{
    INode getAttribute();

    IValue getValue();

    /**
     * The identifier that this attribute value is known by in the result.
     */
    String getIdentifier();

    /**
     * Tells whether the value can be drilled up.
     */
    boolean canDrillUp();

    boolean canDrillDown();
}
