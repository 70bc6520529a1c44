/*
 * Parse-tree node for one value in an ordering list: it records an ascending, descending or
 * unspecified direction through the inherited subtype codes and a null-ordering code in its
 * property map, and reports the data type of the value it wraps.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTOrderedValueExpression extends SimpleNode {
	public static final String PROP_INTEGER_NULLORDERING = "nullOrdering";
    public static final int SUBTYPE_ORDER_UNSPECIFIED = 0;
    public static final int SUBTYPE_ORDER_ASC  = 1;
    public static final int SUBTYPE_ORDER_DESC = 2; 

	public static final int NULLORDERING_UNSPECIFIED = 0; 
	public static final int NULLORDERING_NULLSFIRST = 1; 
	public static final int NULLORDERING_NULLSLAST = 2; 
	

  public ASTOrderedValueExpression(int id) {
    super(id);
  }

  public ASTOrderedValueExpression(V5ExpressionParser p, int id) {
    super(p, id);
  }
  public static Node jjtCreate(int id) {
	    return new ASTOrderedValueExpression(id);
	  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
	    return new ASTOrderedValueExpression(p, id);
	  }
  /** Accept the visitor. **/
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	    return visitor.visit(this, data);
	  }

  /**
   * Stores the code, one of the NULLORDERING_ values, as a boxed Integer under the key
   * "nullOrdering"; no range check is made.
   */
  public void setNullOrdering(int nullOrdering) {
	    setPropertyValue(PROP_INTEGER_NULLORDERING, nullOrdering);
  }

  @Override
  protected SimpleNode createNode() {
	  return new ASTOrderedValueExpression(id);
  }

/**
 * Delegates to the child at index 0, so the node needs that child before it can report a type.
 */
public FDSDataTypeEnum getFDSDataType() {
	return ((SimpleNode) jjtGetChild(0)).getFDSDataType();
}
}
