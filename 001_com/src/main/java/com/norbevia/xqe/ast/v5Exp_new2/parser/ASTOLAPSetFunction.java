/*
 * Parse-tree node for a function over a multidimensional model. It stores an "all" flag in the
 * base property store and reports MEMBERSET as its fixed data type.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A function operating on a multidimensional model.
 */
public class ASTOLAPSetFunction extends ASTFunction {

	public static final String PROP_BOOLEAN_ALL = "all";
	

  public ASTOLAPSetFunction(int id) {
    super(id);
  }

  public ASTOLAPSetFunction(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTOLAPSetFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTOLAPSetFunction(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
  
  public void setAll(boolean all)
  {
  	// The primitive is autoboxed to Boolean on storage, so anything reading PROP_BOOLEAN_ALL gets
  	// a Boolean object.
  	setPropertyValue(PROP_BOOLEAN_ALL, all);
  }

	protected SimpleNode createNode() {
		return new ASTOLAPSetFunction(this.id);
	}

	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.MEMBERSET;
	}
	
	
}
