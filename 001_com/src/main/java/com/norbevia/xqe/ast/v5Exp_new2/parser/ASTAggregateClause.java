/*
 * Abstract parent shared by the at, break, tuple and within aggregate clause nodes.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public abstract class ASTAggregateClause extends SimpleNode {

    public ASTAggregateClause(int id) {
        super(id);
    }

    public ASTAggregateClause(V5ExpressionParser p, int id) {
        super(p, id);
    }

}
