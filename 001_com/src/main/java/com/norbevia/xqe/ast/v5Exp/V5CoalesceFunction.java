package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.conditional.Coalesce;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;

import java.util.ArrayList;

/**
 * COALESCE(expressionList)
 *
 */
public class V5CoalesceFunction extends AbstractV5ValueExpression {
    
    /**
     * V5 XML Node Name
     */
    public static final String NODE_TYPE_NAME = "V5CoalesceFunction";

	private static final String VALUE = "value";

	public boolean isOfCategory(int category) {
		if( category == V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN){
			return true;
		}
		return super.isOfCategory( category );
	}

	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

    public IDataType getDataType() {
        return Coalesce.getOutputType( getChildDataTypes() );
    }
    
    public String getName() {
    	return "coalesce";
    }
    
    /**
     * Given a Coalesce function node (V5CoalesceFunction), validateExpression is 
     * a method that traverses the subtree, looking for illegal expressions.
     * 
     * Argument type coercion trees - are subtrees which contain a root node and a child, where 
     * the root of the subtree is a V5SimpleNode, however the child of the subtree node is not 
     * a V5SimpleNode descendent.
     * 
     * Function datatype rule - for coalesce is that the arguments of the coalesce function
     * cannot have any argument ( or argument type coercion tree ) have metadata type.
     * 
     */
    public ValidateV5Expression.ErrorCode validateExpression( ArrayList<String> parts ) {
    	
    	// dataSubType is not reset on each pass. An argument that is not a V5SimpleNode, or has a
    	// null type, keeps the previous argument's subtype.
    	DataSubType dataSubType = null;
    	IDataType dataType;
    	V5ExpressionTypeEnum expressionType = null;
    	
		IXQEQueryNode[] arguments = getChildren();
		for (IXQEQueryNode argument : arguments) {
			
			if (argument instanceof V5SimpleNode) {
				dataType = ((V5SimpleNode) argument).getDataType();
				expressionType = V5ExpressionCheck.getExpressionType(argument);
				if (dataType != null) {
					dataSubType = dataType.getSubType();
				}
			}

			if (dataSubType == DataSubType.METADATATYPE) {
				// This assumes the function lies under an ancestor of type 101003, which is cast
				// to V5DataItem.
				final V5DataItem v5DataItem = (V5DataItem) getAncestorOfType(V5NodeTypeEnum.DATAITEM);

				parts
						.add(String.valueOf(argument.getParent().getPositionOfChild(argument) + 1)); // argument #									
				parts.add(getNativeName()); // function name
				parts.add(v5DataItem.getNameProperty());// use data item name
				// The expression type is added only when it is known, so the number of parts
				// varies.
				if (expressionType != V5ExpressionTypeEnum.UNKNOWN) {
					parts.add(expressionType.getExpressionTypeName());
				}
				parts.add(VALUE);
				return ValidateV5Expression.ErrorCode.InvalidCoercion;
			}
		}
		
        return ValidateV5Expression.ErrorCode.OK;
    }
    
    public boolean isNullable(){
    	IXQEQueryNode[] children = getChildren();
    	for ( IXQEQueryNode child : children) {
    		// Children outside category 201120 are ignored. A coalesce with no such children
    		// counts as nullable.
    		if (child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
    			V5SimpleNode aSimpleNode = (V5SimpleNode)child;
    			// Coalesce is nullable only if every counted argument is nullable. One
    			// non-nullable argument makes the whole result non-null.
    			if ( !aSimpleNode.isNullable() ) {
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
}
