/*
 * Parse-tree node for a function that orders a member set. It records the chosen ordering as an
 * integer property and always reports MEMBERSET as its data type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A function that orders a member set.
 */
public class ASTOrderFunction extends ASTFunction {

	/*
	 * The order of the items, if set.
	 */
	public static final String PROP_INTEGER_ORDER = "order";
	
	/**
	 * Codes stored under PROP_INTEGER_ORDER. Zero means no ordering was given. BASC and BDESC are
	 * separate codes alongside plain ascending and descending.
	 */
	public static final int ORDER_UNSPECIFIED = 0;
	public static final int ORDER_ASC = 1;
	public static final int ORDER_DESC = 2;
	public static final int ORDER_BASC = 3;
	public static final int ORDER_BDESC = 4;
	
  public ASTOrderFunction(int id) {
    super(id);
  }

  public ASTOrderFunction(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTOrderFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTOrderFunction(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
  
  /**
   * Stores the code autoboxed to Integer without checking it against the ORDER_ constants, so any
   * int, such as 7, is kept as is.
   */
  public void setOption(int option) {
  	setPropertyValue(PROP_INTEGER_ORDER, option);
  }
  

	protected SimpleNode createNode() {
		return new ASTOrderFunction(this.id);
	}

	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.MEMBERSET;
	} 
	
	
	
}
