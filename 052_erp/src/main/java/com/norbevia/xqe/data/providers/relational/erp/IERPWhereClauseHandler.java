/*
 * Receives each WHERE predicate node of a parsed SQL tree, one overload per node type, so an ERP
 * provider can turn predicates into its own filter form.
 */
package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLQueryNode;

public interface IERPWhereClauseHandler {

	void handle(SQLLogical sqlLogicalExpr);

	void handle(SQLLike sqlLikeExpr);

	void handle(SQLIsNull sqlIsNullExpr);

	void handle(SQLIn sqlInExpr);

	void handle(SQLComparison sqlCompExpr);

	void handle(SQLQueryNode sqlQueryExpr);

	void handle(SQLBetween searchNode);

}
