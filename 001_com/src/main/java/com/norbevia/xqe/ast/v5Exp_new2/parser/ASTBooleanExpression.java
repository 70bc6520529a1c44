package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * This is an abstract base class for the boolean expressions
 * like EXISTS, IN, BETWEEN, comparisons. 
 * An instance of this class is never created.
 */
public abstract class ASTBooleanExpression extends SimpleNode {
	
	
	
	public ASTBooleanExpression(int id) {
		super(id);
	}
	
	public ASTBooleanExpression(V5ExpressionParser p, int id) {
		super(p, id);
	}
	
	   
    /**
     * Visits through the base overload. Subclasses override this to reach their own visitor
     * overload.
     */
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
    	return visitor.visit(this, data);
    }
    
    /**
     * BooleanExpressions always return boolean.
     * 
     * @return boolean
     */
    public FDSDataTypeEnum getFDSDataType()
    {
    	return FDSDataTypeEnum.BOOLEAN;
    }
}
