/*
 * Parse-tree node for a timestamp constant with a time zone; it keeps the literal's text in the
 * "value" property and, like the plain timestamp literal, reports ANY_VALUE.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTTimestampWithTZLiteral extends SimpleNode {
  public static final String PROP_STRING_VALUE = "value";
  
  public ASTTimestampWithTZLiteral(int id) {
    super(id);
  }

  public ASTTimestampWithTZLiteral(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTTimestampWithTZLiteral(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTTimestampWithTZLiteral(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns the text last stored by setValue; the cast assumes only a String was put under
   * "value".
   */
  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  public void setValue(String value) {
    setPropertyValue(PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTTimestampWithTZLiteral(id);
  }
  @Override
  public FDSDataTypeEnum getFDSDataType() {
	  return FDSDataTypeEnum.ANY_VALUE;
  }

}
