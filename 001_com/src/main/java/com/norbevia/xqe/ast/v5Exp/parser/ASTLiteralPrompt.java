package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse-tree node for a prompt literal. Its text is stored as the String value property, and
 * getValue fails with a cast error if a non-String was stored there.
 */
public class ASTLiteralPrompt extends SimpleNode {
    public ASTLiteralPrompt(int id) {
      super(id);
    }

    public ASTLiteralPrompt(V5ExpressionParser p, int id) {
      super(p, id);
    }

    /** Factory method for creating a node. */
    public static Node jjtCreate(int id) {
      return new ASTLiteralPrompt(id);
    }

    /** Factory method for creating a node, if a parser reference is required. */
    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLiteralPrompt(p, id);
    }

    /** Implement visitor support */
    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      // Double dispatch to the visitor overload that takes ASTLiteralPrompt.
      return visitor.visit(this, data);
    }
    
    /** Property name for value */
    public static final String PROP_STRING_VALUE = "value";
    
    /** Get value */
    public String getValue() { return (String)getPropertyValue(PROP_STRING_VALUE); }

    /** Set value */
    public void setValue(String value) { setPropertyValue(PROP_STRING_VALUE, value); }
}
