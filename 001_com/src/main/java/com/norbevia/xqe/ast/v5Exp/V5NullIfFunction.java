/*
 * Represents the nullIf function node over two value expressions. Its data type is the first
 * argument's type when DataTypeComparator finds a compatible type for both arguments, and null
 * otherwise. Each argument's type is found by descending through wrapper nodes to a simple node.
 * The computed type can be stored as a node property with setDataTypeProperty and read back later,
 * and the node always reports itself as nullable.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;

public class V5NullIfFunction extends AbstractV5ValueExpression
{
	public static final String NODE_TYPE_NAME = "V5NullIfFunction";

	/**
	 * Property name under which the datatype of the return value is stored.
	 */
	public final static String PROP_DATA_TYPE = "datatype";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category)
	{
		if (category == V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
	 */
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IV5SimpleNode#getDataType()
	 */
	public IDataType getDataType()
	{
		// At least two children are needed; the first child supplies the type that is returned.
		IXQEQueryNode lChild = getChild(0);
		IDataType lDataType = getResultDataType(lChild);

		IXQEQueryNode rChild = getChild(1);
		IDataType rDataType = getResultDataType(rChild);

		IDataType resultType = DataTypeComparator.getCompatibleType(lDataType,rDataType);
		// Only whether a compatible type exists matters here. For example, when the two arguments
		// differ in type but the comparator still reports a compatible type, the left argument's
		// type is returned, not the compatible one.
		if(null==resultType)
		{
			resultType = null;
		}
		else
		{
			resultType = lDataType;
		}
		return resultType;
	}

	private IDataType getResultDataType(IXQEQueryNode child)
	{
		// Each step moves to the first child, or, for a childless data item reference, to the item
		// it refers to. Any other childless node raises an internal error. The loop ends only on a
		// node of the V5_SIMPLE_NODE category.
		while (!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
		{
			if (child.getNumberChildren() > 0)
			{
				child = child.getChild(0);
			}
			else if (child.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
			{
				child = ((RQPDataItemRef)child).getReferencedItem();
			} else {
				throwInternalError("invalid children");
			} 
		}
		IDataType lDataType = ((V5SimpleNode) child).getDataType();
		return lDataType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getName()
	 */
	public String getName()
	{
		return "nullIf";
	}

	public void setDataTypeProperty()
	{
		// Stores the result of getDataType as computed from the children at call time, so the
		// stored type does not follow later changes to the children.
		setPropertyValue(PROP_DATA_TYPE, getDataType());
	}

	public IDataType getDataTypeProperty()
	{
		// Returns what setDataTypeProperty last stored; the cast assumes the property holds an
		// IDataType.
		return (IDataType) getPropertyValue(PROP_DATA_TYPE);
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}

}
