/*
 * Parse-tree function node for string operations such as case change, substring, position and
 * length; the subtype code picks the operation, and the reported data type follows from it,
 * numeric for position, count and length operations and string for the rest.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTStringFunction extends ASTFunction {

public static final int SUBTYPE_UPPER  = 0;
public static final int SUBTYPE_LOWER  = 1;
public static final int SUBTYPE_SUBSTRING  = 2;
public static final int SUBTYPE_POSITION  = 3;
public static final int SUBTYPE_INDEX  = 4;
public static final int SUBTYPE_CHAR_LENGTH  = 5;
public static final int SUBTYPE_OCTET_LENGTH  = 6;
public static final int SUBTYPE_REVERSE  = 7;
public static final int SUBTYPE_SUBSTRINGR  = 8;
public static final int SUBTYPE_SUBSTRING_REGEX  = 9;
public static final int SUBTYPE_POSITION_REGEX  = 10;
public static final int SUBTYPE_OCCURRENCES_REGEX  = 11;


  public ASTStringFunction(int id) {
    super(id);
  }

  public ASTStringFunction(V5ExpressionParser p, int id) {
    super(p, id);
  }


  public static Node jjtCreate(int id) {
    return new ASTStringFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTStringFunction(p, id);
  }
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

  @Override
  protected SimpleNode createNode() {
      return new ASTStringFunction(id);
  }

/**
 * Reads the subtype set on the node: for example SUBTYPE_CHAR_LENGTH (5) returns NUMERIC, while
 * SUBTYPE_SUBSTRING (2), SUBTYPE_REVERSE (7) or any unlisted code falls to the default and returns
 * STRING.
 */
public FDSDataTypeEnum getFDSDataType() {
	switch (getSubType())
	{
		case SUBTYPE_POSITION_REGEX:
		case SUBTYPE_OCCURRENCES_REGEX:
		case SUBTYPE_POSITION:
		case SUBTYPE_INDEX:
		case SUBTYPE_CHAR_LENGTH:
		case SUBTYPE_OCTET_LENGTH:
			return FDSDataTypeEnum.NUMERIC;	
		default:
			return FDSDataTypeEnum.STRING;
	}

}
  
}
