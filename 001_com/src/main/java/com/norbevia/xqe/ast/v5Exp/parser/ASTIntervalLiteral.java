package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for an interval literal. The interval text is held as a String value property.
 */
public class ASTIntervalLiteral extends SimpleNode {
    public ASTIntervalLiteral(int id) {
      super(id);
    }

    public ASTIntervalLiteral(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTIntervalLiteral(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTIntervalLiteral(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTIntervalLiteral.
      return visitor.visit(this, data);
    }
    
    
    
    /** Property name for value */
    public static final String PROP_STRING_VALUE = "value";
    
    /** Property name for endField */
    public static final String PROP_STRING_END_FIELD = "endField";
    
    /** Get value */
    public String getValue() { return (String)getPropertyValue(PROP_STRING_VALUE); }

    /** Set value */
    public void setValue(String value) { setPropertyValue(PROP_STRING_VALUE, value); }
}
