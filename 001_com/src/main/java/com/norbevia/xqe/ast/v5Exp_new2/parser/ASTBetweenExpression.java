/*
 * Parse-tree node for a BETWEEN test; it reports a boolean type through ASTBooleanExpression and
 * adds only factories, visitor dispatch and createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTBetweenExpression extends ASTBooleanExpression {

	 // Constructors
    public ASTBetweenExpression(int id) {
        super(id);
    }
    
    public ASTBetweenExpression(V5ExpressionParser p, int id) {
        super(p, id);
    }
    
    public static Node jjtCreate(int id) {
        return new ASTBetweenExpression(id);
    }
    
    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBetweenExpression(p, id);
    }
    
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // Because this has the static type ASTBetweenExpression here, Java picks the most specific
        // visit overload available for this class rather than the boolean base one.
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode() {
        return new  ASTBetweenExpression(id);
     }
}
