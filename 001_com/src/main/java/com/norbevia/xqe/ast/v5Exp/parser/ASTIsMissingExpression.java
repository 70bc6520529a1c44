package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for an is-missing test; it has no properties of its own.
 */
public class ASTIsMissingExpression extends SimpleNode {
    public ASTIsMissingExpression(int id) {
      super(id);
    }

    public ASTIsMissingExpression(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTIsMissingExpression(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIsMissingExpression(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIsMissingExpression.
      return visitor.visit(this, data);
    }
}
