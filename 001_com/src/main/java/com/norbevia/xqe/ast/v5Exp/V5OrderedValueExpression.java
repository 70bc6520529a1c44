package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * This node represents an ordered value expression.
 */
public class V5OrderedValueExpression extends AbstractV5ValueExpression {
	/** The node type name to use in the error messages. */
	public final static String NODE_TYPE_NAME = "V5OrderedValueExpression";

	/** Sort according to order unspecified criteria. */
	public final static int SUBTYPE_ORDER_UNSPECIFIED = 0;

	/** Sort in ascending order. */
	public final static int SUBTYPE_ORDER_ASC = 1;

	/** Sort in descending order. */
	public final static int SUBTYPE_ORDER_DESC = 2;

	/** The property name for null ordering. */
	public final static String PROP_INTEGER_NULLORDERING = "nullOrdering";
	
	/** Order is unspecified/UNKNOWN */
	public final static int NULLORDERING_UNSPECIFIED = 0;
	
	/** Nulls come first */
	public final static int NULLORDERING_NULLSFIRST = 1;
	
	/** Nulls come last */
	public final static int NULLORDERING_NULLSLAST = 2;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
	 */
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	/**
	 * Only SUBTYPE_ORDER_ASC counts as ascending. Both unspecified and descending are written as
	 * DESC by writeFormattedText.
	 */
	public boolean isASCsort ()
	{
		return this.getSubType() == SUBTYPE_ORDER_ASC;
	}
	
	public void setNullOrdering(int nullOrdering)
	{
		setPropertyValue(PROP_INTEGER_NULLORDERING, XQEIntegerPool.getInteger(nullOrdering));
	}
	
	public int getNullOrdering()
	{
		// When no value is stored, null ordering is NULLORDERING_UNSPECIFIED, and no null clause
		// is written.
		Integer integer = (Integer) getPropertyValue(PROP_INTEGER_NULLORDERING);
		if (integer != null)
		{
			return integer.intValue();
		}

		return NULLORDERING_UNSPECIFIED;
	}
	
	public boolean isOLAPConstruct()
	{
		boolean isOLAPConstruct = false;

            // This node is an OLAP construct when its parent has type 201034; otherwise the
            // superclass decides. A parent must exist.
            if (getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN)
            {
                isOLAPConstruct = true;
            }
            else
            {
                isOLAPConstruct = super.isOLAPConstruct();
            }

		return isOLAPConstruct;
	}
	
	/**
	 * Writes child 0, then ASC or DESC. Example: a child written as x with subtype 2 and nulls
	 * last gives "x DESC NULL LAST".
	 */
	public void writeFormattedText(StringBuilder buffer)
	{
		getChild(0).writeFormattedText(buffer);
		buffer.append(' ');
		if(isASCsort())
		{
			buffer.append("ASC");
		}
		else
		{
			buffer.append("DESC");
		}
		switch (getNullOrdering())
		{
		case V5OrderedValueExpression.NULLORDERING_NULLSFIRST: 
			buffer.append(" NULL FIRST"); 
			break;
		case V5OrderedValueExpression.NULLORDERING_NULLSLAST: 
			buffer.append(" NULL LAST"); 
			break;
		}
	}
	
}
