package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * Case expression node. A simple case carries the compared operand as its first child, and a
 * search case starts directly with when clauses.
 */
public class ASTCaseExpression extends SimpleNode {

	public static final int SUBTYPE_SIMPLE_CASE = 0;

	public static final int SUBTYPE_SEARCH_CASE = 1;

	// Constructors
	public ASTCaseExpression(int id) {
	    super(id);
	}

	public ASTCaseExpression(V5ExpressionParser p, int id) {
	    super(p, id);
	}

	public static Node jjtCreate(int id) {
	    return new ASTCaseExpression(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
	    return new ASTCaseExpression(p, id);
	}

	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	}
	
	protected SimpleNode createNode()
    {
        return new ASTCaseExpression(id);
    }
	
	/**
	 * Takes the result type from the first when clause's result. It assumes at least one when
	 * clause exists, and a node with no children fails on the child lookup.
	 */
	public FDSDataTypeEnum getFDSDataType() {
		
        SimpleNode child = ((SimpleNode)this.jjtGetChild(0));
        if(!(child instanceof ASTCaseWhenClause)) // first child is not a when clause, e.g. the operand of a simple case
        {
		    // With an operand first, the first when clause is at index 1, so at least two children
		    // are needed here.
		    child = ((SimpleNode)this.jjtGetChild(1)); // take the second child instead
        }
		child = ((SimpleNode)child.jjtGetChild(1)); // second child of the clause holds its result expression
		return child.getFDSDataType();
	}
}
