/*
 * Parse-tree node for moving and running summary functions. It takes its behaviour from the
 * aggregate function node and adds only factories, visitor dispatch and same-class node creation.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

/** 
 * The function working on a set of the same member repetitively. 
 * 
 *
 */
public class ASTMovingAndRunningSummaryFunction extends ASTAggregateFunction {

  public ASTMovingAndRunningSummaryFunction(int id) {
    super(id);
  }

  public ASTMovingAndRunningSummaryFunction(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTMovingAndRunningSummaryFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMovingAndRunningSummaryFunction(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

   /**
    * Returns a node of this class rather than the parent's, built from the id only.
    */
   protected SimpleNode createNode() {
    	return new ASTMovingAndRunningSummaryFunction(this.id);
    }
 
    
	
}
