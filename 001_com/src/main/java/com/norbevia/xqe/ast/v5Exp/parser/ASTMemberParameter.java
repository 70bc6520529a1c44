/*
 * Parse-tree node carrying three string properties, logical, physical and prompt, each stored in
 * SimpleNode's property storage by a setter and read back by the matching getter.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTMemberParameter extends SimpleNode {

    /**
     * Key constants shared by the setters and getters below; changing one changes where that value
     * is stored and read.
     */
    public static final String PROP_STRING_LOGICAL = "logical";
    public static final String PROP_STRING_PHYSICAL = "physical";
    public static final String PROP_STRING_PROMPT = "prompt";
    
	public ASTMemberParameter(int id) {
		super(id);
	}

	public ASTMemberParameter(V5ExpressionParser p, int id) {
		super(p, id);
	}


	/** Accept the visitor. **/
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	public static Node jjtCreate(int id) {
		return new ASTMemberParameter(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id) {
		return new ASTMemberParameter(p, id);
	}
	
	public void setLogical(String logical) {
		this.setPropertyValue(PROP_STRING_LOGICAL, logical);
	}

	public String getLogical() {
		// Each getter casts, so a non-String under its key throws ClassCastException.
		return ((String)this.getPropertyValue(PROP_STRING_LOGICAL));
	}
	
	public void setPhysical(String physical) {
		this.setPropertyValue(PROP_STRING_PHYSICAL, physical);
	}

	public String getPhysical() {
		return ((String)this.getPropertyValue(PROP_STRING_PHYSICAL));
	}
	
	public void setPrompt(String prompt) {
		this.setPropertyValue(PROP_STRING_PROMPT, prompt);
	}

	public String getPrompt() {
		return ((String)this.getPropertyValue(PROP_STRING_PROMPT));
	}

}
