package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the level function; it has no properties of its own.
 */
public class ASTLevelFunction extends SimpleNode {
    public ASTLevelFunction(int id) {
      super(id);
    }

    public ASTLevelFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLevelFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLevelFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLevelFunction.
      return visitor.visit(this, data);
    }
}
