package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * This interface represents an expression. An expression evaluates to a value when executed
 * against a model. The return type of the expression may be determinable or indeterminate
 * ahead of run time, depending on the expression. The static or dynamic nature of the 
 * returned type is described for each type of expression.
 *
 *
 */
public interface IExpression extends IQueryNode {
}
