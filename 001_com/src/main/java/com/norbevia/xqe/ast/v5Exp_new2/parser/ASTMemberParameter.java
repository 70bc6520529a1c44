/*
 * Parse-tree node for a member parameter. It keeps logical, physical and prompt strings in the
 * base node's property store under the keys below. Each getter casts whatever is stored under its
 * key to String. The node always reports MEMBER as its data type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A member parameter.
 */
public class ASTMemberParameter extends SimpleNode {
    
	/**
	 * These are keys into the base node's property store. Each getter and setter pair must use the
	 * same key to see the other's value.
	 */
	public static final String PROP_STRING_LOGICAL = "logical";
	public static final String PROP_STRING_PHYSICAL = "physical";
	public static final String PROP_STRING_PROMPT = "prompt"; 
	

  public ASTMemberParameter(int id) {
    super(id);
  }

  public ASTMemberParameter(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTMemberParameter(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMemberParameter(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  // property logical
  public void setLogical(String logical)
  {
  	setPropertyValue(PROP_STRING_LOGICAL, logical);
  }
  
  public String getLogical()
  {
  	// Casts the stored object to String, so a non-String value under this key throws
  	// ClassCastException. An unset key returns whatever the base store gives for a missing key.
  	return (String)getPropertyValue(PROP_STRING_LOGICAL);
  }
  
  // property physical
  public void setPhysical(String physical)
  {
  	setPropertyValue(PROP_STRING_PHYSICAL, physical);
  }
  
  public String getPhysical()
  {
  	return (String)getPropertyValue(PROP_STRING_PHYSICAL);
  }
  
  // property prompt
  public void setPrompt(String prompt)
  {
  	setPropertyValue(PROP_STRING_PROMPT, prompt);
  }
  
  public String getPrompt()
  {
  	return (String)getPropertyValue(PROP_STRING_PROMPT);
  }

    protected SimpleNode createNode() {
    	return new ASTMemberParameter(this.id);
    }

	/**
	 * Fixed type, independent of which of the three strings are set.
	 */
	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.MEMBER;
	}
	
	
	
}
