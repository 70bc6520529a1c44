/*
 * Parse-tree node for the within form of an aggregate clause. Three integer codes distinguish
 * within a set, within the detail rows and within an aggregate. Otherwise it adds only factories,
 * visitor dispatch and createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTAggregateWithinClause extends ASTAggregateClause {
	
	/**
	 * Codes 0, 1 and 2; this class defines them but does not branch on them.
	 */
	public static final int SUBTYPE_WITHIN_SET = 0;

	public static final int SUBTYPE_WITHIN_DETAIL = 1;

	public static final int SUBTYPE_WITHIN_AGGREGATE = 2;

    public ASTAggregateWithinClause(int id) {
        super(id);
    }

    public ASTAggregateWithinClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAggregateWithinClause(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAggregateWithinClause(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        return new ASTAggregateWithinClause(id);
    }
}
