package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the hierarchy function; it has no properties of its own.
 */
public class ASTHierarchyFunction extends SimpleNode {
    public ASTHierarchyFunction(int id) {
      super(id);
    }

    public ASTHierarchyFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTHierarchyFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTHierarchyFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTHierarchyFunction.
      return visitor.visit(this, data);
    }
}
