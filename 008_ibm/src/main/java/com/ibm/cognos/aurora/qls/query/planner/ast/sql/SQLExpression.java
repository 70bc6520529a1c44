/*
 * Common base that marks SQL nodes usable as expressions; it adds no members.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

public abstract class SQLExpression extends SQLQueryNode {

}
