package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;

/**
 * This class represents the If Then Else.
 */
public class V5IfExpression extends AbstractV5ValueExpression
{
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5IfExpression";

	/**
	 * Property name for the stored result data type.
	 */
	public static final String PROP_DATA_TYPE = "datatype";
	
	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_IF_EXP;
	}
	
	@Override
	public boolean isOfCategory(int aCategory)
	{
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_IF_EXP)
		{
			return true;
		}
		return super.isOfCategory(aCategory);
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/**
	 * The result type merges the then (1) and else (2) branches; a third child is therefore
	 * required.
	 */
	@Override
	public IDataType getDataType()
	{
		// check the 2nd and 3rd children
		IDataType lDataType = getResultDataType(getChild(1));
		IDataType rDataType = getResultDataType(getChild(2));
		// Mismatched known types give null unless either side has CCL code 107 or 22; in that
		// case, and whenever a type is null or unknown, the comparator's compatible type is used.
		if(!(DataTypeComparator.areCompatibleDataTypes(lDataType, rDataType)) && lDataType != null && rDataType != null)
		{
			if(lDataType != UnknownType.UNKNOWNTYPE && rDataType != UnknownType.UNKNOWNTYPE)
			{
				if(lDataType.getCCLTypeCode() != DataTypeCode.CCLDTYPENULL && rDataType.getCCLTypeCode() != DataTypeCode.CCLDTYPENULL &&
			      lDataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT && rDataType.getCCLTypeCode() != DataTypeCode.CCLDTYPEVARIANT)
				{
					return null;
				}
			}
		}

		return DataTypeComparator.getCompatibleType(lDataType, rDataType);
	}
	
	/**
	 * Descends through first children and data item references until a node
	 * with a result type is found, and returns that type.
	 */
	private IDataType getResultDataType(IXQEQueryNode node) 
	{
		// A leaf that is neither of category 201120 nor type 801009 gives no type (null), so the
		// other branch's type is used.
		while(!node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			if(node.getNumberChildren() > 0) {
				node = node.getChild(0);
			}
			else {
				// A data item reference leaf is followed to the item it refers to.
				if(node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
					node = ((RQPDataItemRef)node).getReferencedItem();
				}
				else {
					return null;
				}
			}
		}
		
		return ((V5SimpleNode)node).getDataType();
	}

	/**
	 * Set the property of getDataType.
	 */
	public void setDataTypeProperty()
	{
		// Stores the computed type so getDataTypeOfV5ParameterChildAtIndex can read it back from a
		// nested node of type 201024.
		setPropertyValue(PROP_DATA_TYPE, getDataType());
	}
	
    /**
     * get DataType property
     */
    public IDataType getDataTypeProperty()
    {
    	return (IDataType) getPropertyValue(PROP_DATA_TYPE);
    }

	/**
	 * Returns the data type of the branch opposite to the given index.
	 */
	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int childIndex)
	{
		// A parameter's expected type is taken from the opposite branch; index 1 maps to 2, and
		// any other index maps to 1.
		IXQEQueryNode otherSide = getV5ParameterChildAtIndex(childIndex);
		// Nodes of type 201024 return the stored data type property rather than computing a type.
		if(otherSide.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER)
		{
			return (IDataType) otherSide.getPropertyValue(V5IfExpression.PROP_DATA_TYPE);
		}
		else
		{
			return ((V5SimpleNode) otherSide).getDataType();
		}
	}
	
	/**
	 * Returns the branch opposite to the given index, skipping node references
	 * and single-child wrapper nodes of the skipped categories.
	 */
	@Override
	IXQEQueryNode getV5ParameterChildAtIndex(int childIndex)
	{
		final int otherIdx = childIndex == 1 ? 2 : 1;
		IXQEQueryNode otherChild = getChild(otherIdx);
		final int[] skipCategories = new int[] {
        		V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN,
        		V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE,
        		V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN
        };
		  
        // Node references (101003), and single-child nodes of the skipped categories, are stepped
        // through to the real operand.
        while (otherChild.getType() == V5NodeTypeEnum.DATAITEM ||
        		(otherChild.getNumberChildren() == 1 && otherChild.isOfCategories(skipCategories)))
        {
            otherChild = otherChild.getChild(0);
        }
		return otherChild;
	}

	/**
	 * Writes the expression with each operand wrapped in parentheses.
	 */
	@Override
	public void writeFormattedText(StringBuilder sb)
	{
		sb.append(getNativeName());
		
        final IXQEQueryNode[] children = getChildren();
        // At least two children are assumed once any child exists; the else part is written only
        // when there is a third.
        if(children.length > 0)
        {
	        sb.append(" ");
            sb.append("(");
            children[0].writeFormattedText(sb);
            sb.append(")");
            sb.append(" ");
            sb.append("then");
            sb.append(" ");
            sb.append("(");
            children[1].writeFormattedText(sb);
            sb.append(")");
			if(children.length > 2)
        	{
           		sb.append(" else");
	            sb.append(" ");
            	sb.append("(");
	            children[2].writeFormattedText(sb);
	            sb.append(")");
			}
        }
	}
}
