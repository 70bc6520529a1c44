/*
 * Parse-tree function node for trimming a string: it records which side to trim and whether a
 * match character was given as entries in its property map, and always reports STRING.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTTrimFunction extends ASTFunction {
    public static final String PROP_INTEGER_TRIM="trim";
    public static final String PROP_BOOLEAN_MATCHCHARSPECIFIED="matchCharSpecified";
    public static final int TRIM_UNSPECIFIED = 0;
    public static final int TRIM_TRAILING = 1;
    public static final int TRIM_LEADING = 2;
    public static final int TRIM_BOTH = 3;

  public ASTTrimFunction(int id) {
    super(id);
  }

  public ASTTrimFunction(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTTrimFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTTrimFunction(p, id);
  }
  
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  /**
   * Stores one of the TRIM_ codes, such as TRIM_BOTH (3), as a boxed Integer under "trim"; the
   * value is not range-checked.
   */
  public void setOption(int trim) {
	  setPropertyValue(PROP_INTEGER_TRIM, trim);
  }

  /**
   * Stores the flag as a boxed Boolean under "matchCharSpecified".
   */
  public void setMatchCharSpecified(boolean bMatchSpecified) {
	  setPropertyValue(PROP_BOOLEAN_MATCHCHARSPECIFIED, bMatchSpecified);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTTrimFunction(id);
  }
public FDSDataTypeEnum getFDSDataType() {
	return FDSDataTypeEnum.STRING;
}
}
