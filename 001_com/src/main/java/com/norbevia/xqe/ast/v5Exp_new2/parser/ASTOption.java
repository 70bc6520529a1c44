/*
 * Parse-tree node for a key/value option. Both halves are stored as strings in the base property
 * store under the keys "key" and "value".
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * A key/value option.
 *
 */
public class ASTOption extends SimpleNode {

	public static final String PROP_STRING_KEY = "key";
	public static final String PROP_STRING_VALUE = "value";
	  
  public ASTOption(int id) {
    super(id);
  }

  public ASTOption(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTOption(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTOption(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
  
  public String getKey()
  {
  	// Both getters cast the stored object to String. A non-String value put under these keys
  	// through the generic property setter would make them throw ClassCastException.
  	return (String)getPropertyValue(PROP_STRING_KEY);
  }
  
  public void setKey(String key)
  {
  	setPropertyValue(PROP_STRING_KEY, key);
  }

  public String getValue()
  {
  	return (String)getPropertyValue(PROP_STRING_VALUE);
  }
  
  public void setValue(String value)
  {
  	setPropertyValue(PROP_STRING_VALUE, value);
  }
  

	protected SimpleNode createNode() {
		return new ASTOption(this.id);
	}
	
	
}
