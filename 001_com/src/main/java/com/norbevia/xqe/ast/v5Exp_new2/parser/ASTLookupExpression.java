/*
 * Parse-tree node for a lookup expression that dispatches to its visitor overload and reports a
 * fixed result type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A lookup expression.
 */
public class ASTLookupExpression extends SimpleNode {

  public ASTLookupExpression(int id) {
    super(id);
  }

  public ASTLookupExpression(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTLookupExpression(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTLookupExpression(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

	protected SimpleNode createNode() {
		return new ASTLookupExpression(this.id);
	}
    
	/**
	 * Reports ANY_VALUE no matter what the children or properties hold. The node does no type
	 * inference of its own.
	 */
	public FDSDataTypeEnum getFDSDataType() {
	    return FDSDataTypeEnum.ANY_VALUE;
	}
	
	
}
