/*
 * Parse-tree node for a time constant with a time zone; its text is held unparsed in the "value"
 * property, and it reports TIME, the same type as a time literal without a zone.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTTimeWithTZLiteral extends SimpleNode {
  public static final String PROP_STRING_VALUE = "value";
  
  public ASTTimeWithTZLiteral(int id) {
    super(id);
  }

  public ASTTimeWithTZLiteral(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTTimeWithTZLiteral(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTTimeWithTZLiteral(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns the text set through setValue, which stores it as given without any check.
   */
  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  public void setValue(String value) {
    setPropertyValue(PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTTimeWithTZLiteral(id);
  }

@Override
public FDSDataTypeEnum getFDSDataType() {
	return FDSDataTypeEnum.TIME;
}
}
