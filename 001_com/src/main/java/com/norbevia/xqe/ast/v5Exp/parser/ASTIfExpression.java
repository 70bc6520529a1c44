package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for an if expression; it has no properties of its own.
 */
public class ASTIfExpression extends SimpleNode {
    public ASTIfExpression(int id) {
      super(id);
    }

    public ASTIfExpression(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTIfExpression(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIfExpression(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIfExpression.
      return visitor.visit(this, data);
    }
}
