package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for an is-null test; it has no properties of its own.
 */
public class ASTIsNullExpression extends SimpleNode {
    public ASTIsNullExpression(int id) {
      super(id);
    }

    public ASTIsNullExpression(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTIsNullExpression(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIsNullExpression(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIsNullExpression.
      return visitor.visit(this, data);
    }
}
