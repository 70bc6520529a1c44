/*
 * Parse-tree node that holds an alias name as a string property under the "alias" key; setAlias
 * writes it and getAlias reads it back.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTAlias extends SimpleNode {

    public static final String PROP_STRING_ALIAS = "alias";

    public ASTAlias(int id) {
        super(id);
    }

    public ASTAlias(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAlias(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAlias(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        return new ASTAlias(id);
    }

    // Property Accessors
    public String getAlias() {
        // The String cast matches what setAlias stores; a value of another type stored under this
        // key would make the cast throw ClassCastException.
        return (String) getPropertyValue(PROP_STRING_ALIAS);
    }

    public void setAlias(String value) {
        setPropertyValue(PROP_STRING_ALIAS, value);
    }
}
