/*
 * Parse-tree node that adds a name property and subtype codes to SimpleNode; setName stores the
 * name in the inherited property store under the key held in PROP_STRING_NAME.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTXmlFunction extends SimpleNode {

	/**
	 * Any code reading the name back must look it up under this same key, because setName writes
	 * it there.
	 */
	public static final String PROP_STRING_NAME = "name";
	
	public static final int SUBTYPE_UNKNOWN = 0;
	public static final int SUBTYPE_XMLQUERY = 1;
	public static final int SUBTYPE_XMLEXISTS = 2;
	
    public ASTXmlFunction(int id) {
        super(id);
    }

    public ASTXmlFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTXmlFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTXmlFunction(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    	return visitor.visit(this, data);
    }
    
    public void setName( String name ) {
    	setPropertyValue( PROP_STRING_NAME, name );
    }
}
