/*
 * Parse-tree node for a quoted string constant; the text lives in the inherited property map under
 * "value" and the node always reports STRING.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTStringLiteral extends SimpleNode {
  public static final String PROP_STRING_VALUE = "value";
  public ASTStringLiteral(int id) {
    super(id);
  }

  public ASTStringLiteral(V5ExpressionParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTStringLiteral(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTStringLiteral(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns what setValue stored; the cast throws ClassCastException if something other than a
   * String was put under the same key.
   */
  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  public void setValue(String value) {
    setPropertyValue(PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTStringLiteral(id);
  }

  @Override
  public FDSDataTypeEnum getFDSDataType() {
	  return FDSDataTypeEnum.STRING;
  }
}
