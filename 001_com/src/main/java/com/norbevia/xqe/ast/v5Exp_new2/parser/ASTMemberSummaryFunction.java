package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * A summary function which operates on a set of member members, to perform a calculated operation like average, or maximum. 
 */
public class ASTMemberSummaryFunction extends ASTAggregateFunction {

  public ASTMemberSummaryFunction(int id) {
    super(id);
  }

  public ASTMemberSummaryFunction(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTMemberSummaryFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMemberSummaryFunction(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

   /**
    * Same-id copy of this subclass; properties are not copied here.
    */
   protected SimpleNode createNode() {
    	return new ASTMemberSummaryFunction(this.id);
    }
   
	/**
	 * Always NUMERIC, unlike the analytic and moving/running functions that inherit their type.
	 */
	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.NUMERIC;
	}
}
