/*
 * Types and prints an analytic aggregate node whose result type depends on its subtype, worked out
 * from the type of the first V5 node found under its first child. Formatted text is the native
 * name followed by the children in parentheses.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.function.operator.Add;

public class V5ValueAnalyticFunction extends V5AggregateFunction {
	
	public static final String NODE_TYPE_NAME = "V5ValueAnalyticFunction";

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
	
	@Override
	public IDataType getDataType() {
		
		// Assumes child 0 exists and that a V5 simple node lies somewhere down the first-child
		// chain.
		IXQEQueryNode child = getChild(0);
		
		//Descend through the first children until a V5 node is found
		while (!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			child = child.getChild(0);
		}
		
		IDataType childType = ((V5SimpleNode)child).getDataType();
		// The child type fills both operand slots, so a total is typed as Add would type child +
		// child.
		IDataType[] dataTypes = new IDataType[2];
		dataTypes[0] = childType;
		dataTypes[1] = childType;

		switch (mSubtype) {

		case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
			return Add.getOutputType(dataTypes);

		// These return the same type as their child
		case V5AggregateFunctionSubtype.SUBTYPE_FIRST:
		case V5AggregateFunctionSubtype.SUBTYPE_LAST:
			return dataTypes[0];

		case V5AggregateFunctionSubtype.SUBTYPE_RANK:
			return IntegerType.INTEGERTYPE;

		case V5AggregateFunctionSubtype.SUBTYPE_TERTILE:
			return VarcharType.DEFAULTVARCHARTYPE;

		// Any subtype not listed above, including unknown ones, is typed as double.
		default:
			return DoubleType.DOUBLETYPE;
		}

	}

@Override
public void writeFormattedText(StringBuilder buffer) {
	
	buffer.append(getNativeName());
	
	IXQEQueryNode[] children = getChildren();
    
	// With no children nothing is written after the name, not even parentheses.
	if(children.length>0){
		buffer.append("(");
		children[0].writeFormattedText(buffer);
		// Children x, y and a break clause b print as name(x; y then b's text).
		for(int i=1;i<children.length;i++){
			//value list children are written without a separator
			if (children[i].getType()!=V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
				buffer.append("; ");
			children[i].writeFormattedText(buffer);
		}
		buffer.append(")");
	}
	
}

}
