/*
 * Parse-tree node for built-in literals picked by the subtype codes below: current date and time,
 * timestamps, and a row count. getFDSDataType reads the subtype stored by the base node and maps
 * it to the data type reported for the literal.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * Special literals, such as current date.
 */
public class ASTLiteralSpecial extends SimpleNode {
    
	public static final int SUBTYPE_CURRENTDATE = 0;
	public static final int SUBTYPE_CURRENTTIME = 1;
	public static final int SUBTYPE_CURRENTTIMESTAMP = 2;
	public static final int SUBTYPE_LOCALTIME   = 3;
	public static final int SUBTYPE_LOCALTIMESTAMP = 4;
	public static final int SUBTYPE_ROWS = 5;
	
   public ASTLiteralSpecial(int id) {
    super(id);
  }

  public ASTLiteralSpecial(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTLiteralSpecial(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTLiteralSpecial(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

	protected SimpleNode createNode() {
		return new ASTLiteralSpecial(this.id);
	}
    
	/**
	 * Date gives DATE, and both time variants give TIME. The row count gives NUMERIC. Both
	 * timestamp variants, like any unlisted code, fall to ANY_VALUE. For example, subtype 5
	 * returns NUMERIC, while subtype 2, 4 or 9 returns ANY_VALUE.
	 */
	public FDSDataTypeEnum getFDSDataType() {
	    switch (getSubType())
	    {
	        case SUBTYPE_CURRENTDATE:
	            return FDSDataTypeEnum.DATE;
	        case SUBTYPE_CURRENTTIME:
	        	return FDSDataTypeEnum.TIME;	
	        case SUBTYPE_CURRENTTIMESTAMP:
	        	return FDSDataTypeEnum.ANY_VALUE;	
	        case SUBTYPE_LOCALTIME:
	            return FDSDataTypeEnum.TIME;
	        case SUBTYPE_LOCALTIMESTAMP:
	        	return FDSDataTypeEnum.ANY_VALUE;	
	        case SUBTYPE_ROWS:
	        	return FDSDataTypeEnum.NUMERIC;
	        default:
	        	return FDSDataTypeEnum.ANY_VALUE;
	    }      
	}
	
	
}
