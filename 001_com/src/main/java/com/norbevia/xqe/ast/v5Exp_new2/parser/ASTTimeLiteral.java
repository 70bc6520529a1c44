/*
 * Parse-tree node for a time constant, keeping the literal's text unparsed in the "value" property
 * and reporting the TIME data type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTTimeLiteral extends SimpleNode {
  public static final String PROP_STRING_VALUE = "value";
  
  public ASTTimeLiteral(int id) {
    super(id);
  }

  public ASTTimeLiteral(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTTimeLiteral(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTTimeLiteral(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns the stored text exactly as given to setValue; no parsing or validation of the time
   * happens here.
   */
  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  public void setValue(String value) {
    setPropertyValue(PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTTimeLiteral(id);
  }

@Override
public FDSDataTypeEnum getFDSDataType() {
	return FDSDataTypeEnum.TIME;
}
}
