/*
 * Parse-tree node for an XML function call, with the subtype telling query from exists and the
 * function name kept in the "name" property; it reports ANY_VALUE as its type whatever the
 * subtype.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTXmlFunction extends SimpleNode {

	public static final String PROP_STRING_NAME = "name";
	public static final int SUBTYPE_UNKNOWN     = 0;
	public static final int SUBTYPE_XMLQUERY    = 1;
	public static final int SUBTYPE_XMLEXISTS   = 2;
	 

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
	  
	  /** Accept the visitor. **/
	  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	  }

	  /**
	   * Stores the name as given under "name", replacing an earlier one; the subtype is set
	   * separately.
	   */
	  public void setName(String name)
	  {
		  setPropertyValue(PROP_STRING_NAME, name);
	  }

	  @Override
	  protected SimpleNode createNode() {
	      return new ASTXmlFunction(id);
	  }

	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.ANY_VALUE;
}
}
