/*
 * A parse-tree node that carries one name string in the inherited property store, written by
 * setName and read back by getName under the alias key. It is created through jjtCreate and
 * visited through jjtAccept.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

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

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public String getName() {
        // The stored value is cast to String, so a non-string value under this key throws
        // ClassCastException, and a missing key yields whatever getPropertyValue returns for it.
        return (String) getPropertyValue(PROP_STRING_ALIAS);
    }

    public void setName(String aName) {
        setPropertyValue(PROP_STRING_ALIAS, aName);
    }

}
