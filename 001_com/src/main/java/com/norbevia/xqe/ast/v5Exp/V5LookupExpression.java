/*
 * AST node for a lookup expression. Its data type is the compatible type across the types of every
 * child except the first.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;

public class V5LookupExpression extends AbstractV5ValueExpression
{
    public static final String NODE_TYPE_NAME = "V5LookupExpression";
    
    @Override
	public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP;
    }
    
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }
    
    public IDataType[] getDataTypesFromThenElseClauses() {
    	// Index 0 is skipped by shifting each later type down one place. For child types [A, B, C]
    	// the result is [B, C].
    	IDataType[] pTypes = super.getChildDataTypes();
        // At least two children are needed. With one child this array is empty and getDataType
        // fails at index 0.
        IDataType[] rTypes = new IDataType[pTypes.length-1];
        for (int i = 0; i < rTypes.length;i ++)
        	rTypes[i] = pTypes[i+1];
		return rTypes;	
    }
    
    @Override
    public IDataType getDataType() {
    	IDataType[] pTypes = this.getDataTypesFromThenElseClauses();
    	IDataType result = pTypes[0];
    	for (int i = 1; i < pTypes.length;i ++) {
			// Folds left pairwise. For [B, C, D] the result is compatible(compatible(B, C), D).
			result = DataTypeComparator.getCompatibleType(result, pTypes[i]);
    	} 
        return result;
    }
}
