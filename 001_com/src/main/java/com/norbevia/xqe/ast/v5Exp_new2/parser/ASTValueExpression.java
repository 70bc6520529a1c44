/*
 * Parse-tree node for an arithmetic or concatenation operation on values, binary or unary; the
 * subtype code picks the operator, setting it also records the operator symbol as the native name,
 * and the reported data type is string for concatenation and otherwise that of the first operand.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTValueExpression extends SimpleNode {

	
	public static final int SUBTYPE_CONCATENATE  = 0;
    public static final int SUBTYPE_MINUS        = 1;
    public static final int SUBTYPE_PLUS         = 2; 
    public static final int SUBTYPE_DIVIDE       = 3;
    public static final int SUBTYPE_MULTIPLY     = 4; 
    public static final int SUBTYPE_UNARYPLUS   = 5;
    public static final int SUBTYPE_UNARYMINUS   = 6; 
	
  public ASTValueExpression(int id) {
    super(id);
  }

  public ASTValueExpression(V5ExpressionParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
	    return new ASTValueExpression(id);
	  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
	    return new ASTValueExpression(p, id);
	  }
  /** Accept the visitor. **/
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	  }
  
  
  public void setSubType(int theSubType)
  {
    super.setSubType(theSubType);

    String subTypeName;

    subTypeName = getSubTypeName(theSubType);
    this.setNativeName(subTypeName);
  }

  /**
   * Binary and unary forms share a symbol: SUBTYPE_PLUS (2) and SUBTYPE_UNARYPLUS (5) both give
   * "+", so the native name alone cannot tell them apart; an unknown code gives an empty string.
   */
  public String getSubTypeName(int theSubType)
  {
	  String subTypeName = "";
	  switch(theSubType)
	  {
	  case SUBTYPE_CONCATENATE: subTypeName = "||";
		  break;
	  case SUBTYPE_MINUS: subTypeName = "-";
		  break;
	  case SUBTYPE_PLUS: subTypeName = "+";
		  break;
	  case SUBTYPE_DIVIDE: subTypeName = "/";
		  break;
	  case SUBTYPE_MULTIPLY: subTypeName = "*";
		  break;
	  case SUBTYPE_UNARYPLUS: subTypeName = "+";
		  break;
	  case SUBTYPE_UNARYMINUS: subTypeName = "-";
		  break;
	  }
	  return subTypeName;
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTValueExpression(id);
  }
  
@Override
  public FDSDataTypeEnum getFDSDataType() {
	// A concatenation is always a string; otherwise the type is taken from the first child only.
	// With no children, the child lookup fails.
	if (getSubType() == SUBTYPE_CONCATENATE)
		return FDSDataTypeEnum.STRING;
	// For example, SUBTYPE_PLUS with a first child that reports NUMERIC returns NUMERIC whatever
	// the second child reports.
	return ((SimpleNode) jjtGetChild(0)).getFDSDataType();
}
  
}
