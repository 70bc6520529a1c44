/*
 * Numeric leaf node that holds an Integer constant in its "value" property, set to 1 by the
 * constructor, plus a "converted" flag. The value is written as plain text and as a typed "cn"
 * trace element. Two nodes compare equal by type and value. A fresh deep copy stands in for the
 * node when an aggregate is distributed over it.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;
import java.util.List;

/** 
 *  TNodeHeadCount node returns a constant numerical value
 * 
 *  Children: None
 * 
 */
public class TNodeHeadCount extends AbstractMDXNumericValueExpression
{
	public static final String PROPERTY_VALUE     = "value";
	public static final String PROPERTY_CONVERTED = "converted";

	public TNodeHeadCount()
	{
		// New nodes start with the constant 1.
		setConstantValue(new Integer(1));
	}

	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_HEAD_COUNT;
	}

	public boolean isOfCategory(int typeCategory)
	{
		if (typeCategory == OLAPNodeTypeEnum.TNODE_HEAD_COUNT) {
			return true;
		}
		return super.isOfCategory(typeCategory);
	}

	public void setConstantValue(Integer val)
	{
		setPropertyValue(PROPERTY_VALUE, val);
	}
	
	public Integer getConstantValue()
	{
		return (Integer)getPropertyValue(PROPERTY_VALUE);
	}
	
	public void setBeenConverted(boolean val)
	{
		setPropertyValue(PROPERTY_CONVERTED, new Boolean(val));
	}

	/**
	 * Reports false until setBeenConverted has stored a flag.
	 */
	public boolean getIsConverted()
	{
		Boolean bConverted = getBooleanPropertyValue(PROPERTY_CONVERTED);

		if (bConverted == null) {
			return false;
		}
		return bConverted.booleanValue();
	}

	/**
	 * Returns the node id when the node has children and -1 when it has none.
	 */
	public int isValidPlannedQuery()
	{
		int nReturn = getId();
		
		if (getNumberChildren() == 0) {
			nReturn = -1;
		}
		
		return nReturn;
	}

	// The head count is a literal value
    public boolean isLiteral(){
    	return true;
    }	
    
	public int getMinimumNumberChildren()
	{
		return 0;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int i)
	{
		return new int[0];
	}

	public void writeFormattedText(StringBuilder buffer)
	{
		// toString is called directly on the stored value, so the value must be set.
		buffer.append(getPropertyValue(PROPERTY_VALUE).toString());
	}
	
	/**
	 * The type attribute follows the value's Java class: Double gives xsd:double, Integer or
	 * BigDecimal give xsd:integer, and Long gives xsd:long. Any other class raises PlanFailed.
	 */
	public void dumpFormattedXMLQuery (XQETrace xmlTrace)
	{
		Object oValue = getPropertyValue (PROPERTY_VALUE);
		String szType = null;
		
        xmlTrace.beginElement ("cn", -1);
        if (oValue instanceof Double) {
        	szType = "xsd:double";
		}
        else if (oValue instanceof Integer || oValue instanceof BigDecimal) {
        	szType = "xsd:integer";
		}
        else if (oValue instanceof Long) {
        	szType = "xsd:long";
		}
        else {
			throw new XQERuntimeException (XQEMessageKeys.PLN_PlanFailed);
        }
        	
        xmlTrace.attribute ("type", szType);
        xmlTrace.data     (oValue.toString());
        xmlTrace.endElement();
	}

     /**
     *  Check whether the given node represents the same expression as this node.
     *  The two nodes both have the same child class and constant properties.  Children are compared.
     * 
     *  @return boolean
     *				true if the two nodes represent the same expression
     *				false if the two nodes do not represent the same expression
     */
    public boolean isSameExpression(IXQEQueryNode node, boolean bCompareCalcDefinition)
    {
        // The cast below assumes that a node with this type id is a TNodeHeadCount; the constant
        // values must be equal before the inherited comparison runs.
        if (getType() == node.getType()) {
            if (getConstantValue().equals(((TNodeHeadCount) node).getConstantValue())) {
                return super.isSameExpression(node, bCompareCalcDefinition);
            }
	}
		return false;
	}

	/**
	 * Only the value property takes part in syntax comparison.
	 */
	public String[] getSyntaxProperties()
	{
		return new String[] { PROPERTY_VALUE };
	}

    /**
     * Only an Integer above 0 rules out zero. A null, 0 or negative value returns true, and the
     * default of 1 returns false.
     */
    public boolean couldResolveToZero() {
        if (getConstantValue() != null && getConstantValue() instanceof Integer && getConstantValue().intValue() > 0) {
            return false;
        }
        return true;
    }

    /**
     * The aggregate and other arguments are ignored; the result is a deep copy of this node made
     * through the factory.
     */
    public AbstractMDXNumericValueExpression distributeCogMDXAggregate (CogMDXAggregate aggregate, int nAggSetOrder, List<AbstractMDXMember> projectedContextualizers, IXQENodeFactory factory) {
        return (AbstractMDXNumericValueExpression) factory.deepCopyNode (this);
    }
}
