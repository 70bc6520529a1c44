package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a like expression. Whether an escape clause is present is recorded as a
 * boolean property.
 */
public class ASTLikeExpression extends SimpleNode {
    public ASTLikeExpression(int id) {
      super(id);
    }

    public ASTLikeExpression(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLikeExpression(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLikeExpression(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLikeExpression.
      return visitor.visit(this, data);
    }
    
    /** Property name for escape */
    public static final String PROP_BOOLEAN_ESCAPE = "escape";
    
    /** Set Escape */
    public void setEscape(boolean escape) { setPropertyValue(PROP_BOOLEAN_ESCAPE, escape); }
}
