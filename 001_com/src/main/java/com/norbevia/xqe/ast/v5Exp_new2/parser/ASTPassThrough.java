/*
 * Parse-tree node that carries a raw text fragment in its "value" property and reports ANY as its
 * data type, whatever the text holds.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTPassThrough extends SimpleNode {
    public static final String PROP_STRING_VALUE = "value";
  public ASTPassThrough(int id) {
    super(id);
  }

  public ASTPassThrough(V5ExpressionParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTPassThrough(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTPassThrough(p, id);
  }
  /** Accept the visitor. **/
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Returns the text stored by setValue; the cast assumes nothing other than a String has been put
   * under the "value" key.
   */
  public String getValue() {
    return (String) getPropertyValue(PROP_STRING_VALUE);
  }

  public void setValue(String value) {
    setPropertyValue( PROP_STRING_VALUE, value);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTPassThrough(id);
  }

public FDSDataTypeEnum getFDSDataType() {
	  return FDSDataTypeEnum.ANY;
  }
}
