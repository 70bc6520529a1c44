/*
 * Represents a boolean period predicate whose comparison, such as OVERLAPS or PRECEDES, is chosen
 * by the subtype. Its data type is always boolean and validation always reports OK. It counts as a
 * measure when any child does. Setting the subtype through setSubType also sets the native name to
 * the matching keyword text.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;

import java.util.ArrayList;

public class V5PeriodPredicate extends AbstractV5ValueExpression
{
	public final static String NODE_TYPE_NAME = "V5PeriodPredicate";
	
	/* SubType Values */
	public final static int SUBTYPE_OVERLAPS = 0;
	/**
	 * The subtype codes run contiguously from 0 to 6, and getNodeSubTypeName maps each code to its
	 * keyword.
	 */
	public final static int SUBTYPE_EQUALS = 1;
	public final static int SUBTYPE_CONTAINS = 2;
	public final static int SUBTYPE_PRECEDES = 3;
	public final static int SUBTYPE_SUCCEEDS = 4;
	public final static int SUBTYPE_IMMEDIATELY_PRECEDES = 5;
	public final static int SUBTYPE_IMMEDIATELY_SUCCEEDS = 6;

	
	@Override
	public boolean isOfCategory(int category) 
	{
		if(category == V5ExpNodeTypeEnum.V5_EXP_PERIOD_PREDICATE)
			return true;
		else
			return super.isOfCategory(category);
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_PERIOD_PREDICATE;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public IDataType getDataType()
	{
			return BooleanType.BOOLEANTYPE;	
	}

	@Override
	public boolean isMeasure()
	{
		int numberChildren = this.getNumberChildren();
		for (int i = 0; i < numberChildren; i++)
		{
			// Every child is cast to V5SimpleNode, so each child must be one. The loop stops at
			// the first measure child, and a node with no children gives false.
			if (((V5SimpleNode)getChild(i)).isMeasure())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public ValidateV5Expression.ErrorCode validateExpression(ArrayList<String> parts)
	{
		// Returns OK without looking at the parts list or at the children.
		return ValidateV5Expression.ErrorCode.OK;
	}
	
	public String getNodeSubTypeName()
	{
		String subTypeName = null;
		
		// For example, subtype 5 gives "PRECEDES IMMEDIATELY", with the qualifier after the verb.
		// Any value outside 0 to 6 gives null.
		switch (this.mSubtype)
		{
			case SUBTYPE_OVERLAPS:	subTypeName = "OVERLAPS"; break;
			case SUBTYPE_EQUALS:	subTypeName = "EQUALS"; break;
			case SUBTYPE_CONTAINS:	subTypeName = "CONTAINS"; break;
			case SUBTYPE_PRECEDES:	subTypeName = "PRECEDES"; break;
			case SUBTYPE_SUCCEEDS:	subTypeName = "SUCCEEDS"; break;
			case SUBTYPE_IMMEDIATELY_PRECEDES:	subTypeName = "PRECEDES IMMEDIATELY"; break;
			case SUBTYPE_IMMEDIATELY_SUCCEEDS:	subTypeName = "SUCCEEDS IMMEDIATELY"; break;
			default: subTypeName = null; break;
			
		}
		
		return subTypeName;
	}
	
	@Override
	public void setSubType(int type)
	{
		super.setSubType(type);
		
		// The native name is derived after the inherited setter has run, so it is computed from
		// the subtype just stored. An unknown subtype sets the native name to null.
		this.setNativeName(getNodeSubTypeName());
	}

	@Override
	public void writeFormattedText(StringBuilder buffer )
	{
		// No predicate-specific text is added; the inherited formatting is used as is.
		super.writeFormattedText(buffer);
	}

}
