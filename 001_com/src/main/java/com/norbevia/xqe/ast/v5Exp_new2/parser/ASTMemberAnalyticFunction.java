package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * A function which operates on a set of the same member, in order to allow a repetitive calculation to be done. 
 */
public class ASTMemberAnalyticFunction extends ASTAggregateFunction {

  public ASTMemberAnalyticFunction(int id) {
    super(id);
  }

  public ASTMemberAnalyticFunction(V5ExpressionParser p, int i) {
    super(p, i);
  }

  public static Node jjtCreate(int id) {
    return new ASTMemberAnalyticFunction(id);
  }

  public static Node jjtCreate(V5ExpressionParser p, int id) {
    return new ASTMemberAnalyticFunction(p, id);
  }

  @Override
  public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }

    /**
     * Returns a new node of this subclass with the same id so copies keep their concrete type.
     */
    protected SimpleNode createNode() {
    	return new ASTMemberAnalyticFunction(this.id);
    }
 
    
	
}
