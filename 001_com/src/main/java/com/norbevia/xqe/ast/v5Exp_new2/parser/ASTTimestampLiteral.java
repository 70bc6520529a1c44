/*
 * Parse-tree node for a timestamp constant; the literal's text sits unparsed in the "value"
 * property and the node reports ANY_VALUE as its data type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTTimestampLiteral extends SimpleNode {
  public static final String PROP_STRING_VALUE = "value";
  
  public ASTTimestampLiteral(int id) {
    super(id);
  }

  public ASTTimestampLiteral(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTTimestampLiteral(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTTimestampLiteral(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  /**
   * Stores the text as given under the "value" key, replacing any earlier value; no format check
   * is made.
   */
  public void setValue(String value) {
    setPropertyValue(PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTTimestampLiteral(id);
  }

@Override
public FDSDataTypeEnum getFDSDataType() {
	return FDSDataTypeEnum.ANY_VALUE;
}
}
