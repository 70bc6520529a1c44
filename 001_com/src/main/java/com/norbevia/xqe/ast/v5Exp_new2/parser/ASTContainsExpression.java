/*
 * Boolean parse-tree node for a CONTAINS test, a separate node type from SUBTYPE_CONTAINS in
 * ASTComparisonExpression. It adds only factories, visitor dispatch and createNode, and it reports
 * BOOLEAN through ASTBooleanExpression.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTContainsExpression extends ASTBooleanExpression
{

    // Constructors
    public ASTContainsExpression(int id) {
        super(id);
    }
    
    public ASTContainsExpression(V5ExpressionParser p, int id) {
        super(p, id);
    }
    
    public static Node jjtCreate(int id) {
        return new ASTContainsExpression(id);
    }
    
    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTContainsExpression(p, id);
    }
    
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        return new ASTContainsExpression(id);
    }
	
}
