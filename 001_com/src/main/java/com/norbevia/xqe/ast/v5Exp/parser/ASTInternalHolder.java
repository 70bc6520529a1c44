package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node that acts as an internal holder; it has no properties of its own.
 */
public class ASTInternalHolder extends SimpleNode {
    public ASTInternalHolder(int id) {
      super(id);
    }

    public ASTInternalHolder(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTInternalHolder(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTInternalHolder(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTInternalHolder.
      return visitor.visit(this, data);
    }
}
