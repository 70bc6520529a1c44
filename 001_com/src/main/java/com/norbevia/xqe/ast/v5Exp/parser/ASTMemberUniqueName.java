/*
 * Parse-tree node holding model, logical and physical strings as properties, each written by a
 * setter and read by a getter, plus a native name that is only written.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMemberUniqueName extends SimpleNode
{	
	
    /**
     * PROP_STRING_LOGICAL and PROP_STRING_PHYSICAL have the same values as in ASTMemberParameter;
     * model is the extra key here.
     */
    public static final String PROP_STRING_MODEL = "model";	
    public static final String PROP_STRING_LOGICAL = "logical";
    public static final String PROP_STRING_PHYSICAL = "physical";
    
	public ASTMemberUniqueName(int id)
    {
        super(id);
    }

    public ASTMemberUniqueName(V5ExpressionParser p, int id)
    {
        super(p, id);
    }
    
    /** Accept the visitor. **/
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
    public static Node jjtCreate(int id) {
		return new ASTMemberUniqueName(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberUniqueName(p, id);
	}
	
	public void setModel(String model) {
		this.setPropertyValue(PROP_STRING_MODEL, model);
	}

	public String getModel() {
		// Casts to String, so any other object stored under "model" throws ClassCastException.
		return ((String)this.getPropertyValue(PROP_STRING_MODEL));
	}
	
	
	public void setLogical(String logical) {
		this.setPropertyValue(PROP_STRING_LOGICAL, logical);
	}

	public String getLogical() {
		return ((String)this.getPropertyValue(PROP_STRING_LOGICAL));
	}

	public void setPhysical(String physical) {
		this.setPropertyValue(PROP_STRING_PHYSICAL, physical);
	}

	public String getPhysical() {
		return ((String)this.getPropertyValue(PROP_STRING_PHYSICAL));
	}
	
	public void setNativeName(String name) {
		// Uses the literal key "nativeName", the same one ASTMultiPartIdentifier.setIdentifier
		// writes; no getter in this class reads it back.
		this.setPropertyValue("nativeName", name);
	}
}
