package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for the intersect function. Whether it applies the "all" form is recorded as a
 * boolean property.
 */
public class ASTIntersectFunction extends SimpleNode {
    public ASTIntersectFunction(int id) {
      super(id);
    }

    public ASTIntersectFunction(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTIntersectFunction(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIntersectFunction(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIntersectFunction.
      return visitor.visit(this, data);
    }
    
    /** Property name for all */
    public static final String PROP_BOOLEAN_ALL = "all";
    
    /**
     * The primitive is autoboxed to Boolean before it is stored, so readers of the property get a
     * Boolean object.
     */
    public void setAll(boolean all) { setPropertyValue(PROP_BOOLEAN_ALL, all); }
    
}
