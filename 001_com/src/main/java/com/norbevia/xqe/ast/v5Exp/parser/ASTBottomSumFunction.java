/*
 * A parse-tree node with only constructors, factories and a visitor hook. jjtCreate builds
 * instances, and jjtAccept dispatches them to the visit overload for this class.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTBottomSumFunction extends SimpleNode {

    public ASTBottomSumFunction(int id) {
        super(id);
    }

    public ASTBottomSumFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTBottomSumFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTBottomSumFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

}
