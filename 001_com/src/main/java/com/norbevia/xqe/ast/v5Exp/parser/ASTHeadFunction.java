package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the head function; it has no properties of its own.
 */
public class ASTHeadFunction extends SimpleNode {
    public ASTHeadFunction(int id) {
      super(id);
    }

    public ASTHeadFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTHeadFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTHeadFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTHeadFunction.
      return visitor.visit(this, data);
    }
}
