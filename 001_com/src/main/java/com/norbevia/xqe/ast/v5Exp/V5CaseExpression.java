package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Case expression node. A simple case keeps its case value as child 0 and its when/then clauses
 * after it, while a search case starts with the clauses at child 0. The else value, if any, is a
 * child that is not a when clause.
 */
public class V5CaseExpression extends AbstractV5ValueExpression {
	
	// Property name that specifies the sub-type of the case expression.
	public static final String PROP_CASE_SUBTYPE = "subType";
	
	// Sub-types of the case expression...
	public static final int SUBTYPE_SIMPLE_CASE = 0;
	public static final int SUBTYPE_SEARCH_CASE = 1;
	
	public static final String NODE_TYPE_NAME = "V5CaseExpression";
	
	public static final String NAME_SUBTYPE_SIMPLE_CASE = "simple case";
	public static final String NAME_SUBTYPE_SEARCH_CASE = "search case";
	
	public static final String NATIVE_NAME = "case";
	
	public static final String SPACE = " ";
    public static final String END = " end";
    public static final String ELSE = " else";
	
	
	
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) {
			return true;
		}
		return super.isOfCategory(category);
	}

	
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_CASE_EXP;
	}

	
	public int getSubType() {
		// The cast throws NullPointerException if the subtype was never set.
		return (Integer) getPropertyValue(PROP_CASE_SUBTYPE);			
	}

	
	public void setSubType(int caseExprSubType) {
		setPropertyValue(PROP_CASE_SUBTYPE, XQEIntegerPool.getInteger(caseExprSubType));
	}
	
	
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	
	// Case When Then (0 or more) Else Case End
	// Case Value When Then (0 or more) Else Case End
	
	/**
	 * Returns the data types of the then and else clauses
	 * @return
	 */
	public IDataType[] getDataTypesFromThenElseClauses() {
		IDataType[] pTypes = super.getChildDataTypes();
		int start = 0;
		// A simple case skips child 0, the case value, so only the then/else result types are
		// left. For example, 4 child types in a simple case give 3 result types.
		if( getSubType() == SUBTYPE_SIMPLE_CASE ) {
			start = 1;
		}
		int len = pTypes.length - start;
		IDataType[] rTypes = new IDataType[len];
		for (int i = 0; i < rTypes.length; i++) {
			rTypes[i] = pTypes[i + start];
		}
		return rTypes;
	}
	
	/**
	 * Returns the data type of the case expression: the type compatible with
	 * the data types of all then and else clauses.
	 */
	public IDataType getDataType() {
		IDataType[] pTypes = getDataTypesFromThenElseClauses();
		// This assumes there is at least one then/else type. An array with no types would throw
		// here.
		IDataType result = pTypes[0];
		// The types are folded left to right, so the result is compatible with every then and else
		// branch.
		for (int i = 1; i < pTypes.length; i++) {
			result = DataTypeComparator.getCompatibleType(result, pTypes[i]);
		}
		return result;
	}
	
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		IDataType expectedDataType = null;
		IXQEQueryNode lhs = getV5ParameterChildAtIndex(index);
		//If the node is RQPDataItemRef, we want to get datatype from expression
		if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
			RQPDataItem proj = ((RQPDataItemRef)lhs).getReferencedItem();
			lhs = proj.getExpression();
		}
		// A node of type 201024 without a "datatype" property gives no expected type, so null is
		// returned instead of casting it.
		if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER && lhs.getPropertyValue("datatype") == null) {	
			return null;
		}

		expectedDataType = ((V5SimpleNode)lhs).getDataType();
		return expectedDataType;
	}
	
	/**
	 * Returns the parameter node for the given index.
	 * 
	 * For a simple case, index 0 gives the first child of the first case when clause
	 * and any other index gives its second child. For a search case, the first child
	 * of this node is returned.
	 *@return
	 */
	public IXQEQueryNode getV5ParameterChildAtIndex(int index) {
		IXQEQueryNode otherNode = null;
		if( getSubType() == SUBTYPE_SIMPLE_CASE ) {
			// A simple case reads from the first when clause, child 1, because child 0 is the case
			// value.
			IXQEQueryNode firstV5CaseWhenClause = skipUnrelatedNodes(getChild(1));
			if (index == 0) {
				otherNode = skipUnrelatedNodes(firstV5CaseWhenClause.getChild(0));
			} else {
				otherNode = skipUnrelatedNodes(firstV5CaseWhenClause.getChild(1));
			}
		} else { // Search Form Subtype
			otherNode = skipUnrelatedNodes(getChild(0));
		}
		return otherNode;
	}
	
	public String getNativeName(){
		return NATIVE_NAME;
	}
	
	/**
	 * Get the native text for this object. The entire tree is walked.
	 * @param buffer appended to
	 */
	public void writeFormattedText(StringBuilder buffer) {
		buffer.append(getNativeName());
		IXQEQueryNode[] children = getChildren();
		if (children.length > 0) {
	        buffer.append(SPACE);
			//all possible children can stringify themselves
			children[0].writeFormattedText(buffer);
			for (int i = 1; i < children.length; i++) {
				// Only children that are not when clauses get " else" before them, so the case
				// value and the else branch are both written with " else". When clauses write
				// their own leading space.
				if (children[i].getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
					buffer.append(ELSE);
				}
				buffer.append(SPACE);
				children[i].writeFormattedText(buffer);
			}
			buffer.append(END);
		}
	}
	
	

}
