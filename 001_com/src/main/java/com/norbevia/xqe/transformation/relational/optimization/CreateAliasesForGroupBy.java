/*
 * Rewrites group-by column references so that they name the alias of the matching projected
 * column, and creates an alias from the column name where that projected column has none.
 * passesNodeCondition decides whether the rewrite runs. It needs a data source that reports
 * "supports.groupByAlias", no done marker on the node, a non-empty group-by list and at least one
 * projected column whose alias equals its table name. apply then pairs group-by entries with
 * projection children by index. It relies on the alias list holding one entry per projection
 * child, and it sets the marker last.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * Rewrites group by column references so that they refer to the aliases of the
 * matching projected columns, creating an alias where a projected column has none.
 */
public class CreateAliasesForGroupBy extends RQETransformation {

	/**
	 * Property key used as a run-once marker: passesNodeCondition only tests it for null, so any
	 * stored value blocks a second rewrite of the same node.
	 */
	private static final String TRANSFORMATION_HAS_BEEN_DONE = "CreateAliasesForGroupBy";

	/**
	 * Default public constructor.
	 */
	public CreateAliasesForGroupBy() {

		mName = "Convert group by name to group by alias";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLValueList projList = ((SQLGroupBy) node).getValueList();
		SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();
		// Entry j of this list is the alias of projection child j; a null entry means that column
		// has no alias.
		List<SQLAlias> aliasList = projList.getAliasList();

		for (int i = 0; i < groupByList.getNumberChildren(); i++) {
			IXQEQueryNode grpbyNode = (SQLQueryNode) groupByList.getChild(i);

			// Only plain column references are rewritten; expression entries in the group-by list
			// stay as they are.
			if (grpbyNode.getType() == SQLNodeTypeEnum.SQLFID) {
				for (int j = 0; j < projList.getNumberChildren(); j++) {
					IXQEQueryNode projNode = projList.getChild(j);
					// The inner loop does not break, so a group-by column that matches several
					// projected columns ends up with the last match's alias.
					if (projNode.getType() == SQLNodeTypeEnum.SQLFID
						&& grpbyNode.isSameExpression(projNode, false)) {

						// Example: projection T.A with no alias and GROUP BY T.A gives a new alias
						// A stored at index j; the group-by entry becomes A, with its table,
						// schema and catalog qualifiers cleared.
						SQLAlias alias = aliasList.get(j);
						if (alias == null) {
							alias = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
							alias.setName(((SQLFid) projNode).getName());
							aliasList.set(j, alias);
						}
						((SQLFid) grpbyNode).setName(alias.getName());
						((SQLFid) grpbyNode).setTableName(null);
						((SQLFid) grpbyNode).setSchemaName(null);
						((SQLFid) grpbyNode).setCatalogName(null);
					}
				}
			}
		}

		// Marks the node so that later visits fail the node condition.
		node.setPropertyValue(TRANSFORMATION_HAS_BEEN_DONE, "");
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		boolean status = false;
		SQLQueryBlock pQueryBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IDataSource dataSource = pQueryBlock.getDataSource();

		// A missing data source fails the condition before its capabilities are read.
		status = (dataSource != null) && (dataSource.getCapabilities().isSupported("supports.groupByAlias"));

		status &= (node.getPropertyValue(TRANSFORMATION_HAS_BEEN_DONE) == null);

		if (status) {
			status = false;
			SQLValueList projList = ((SQLGroupBy) node).getValueList();
			List<SQLAlias> aliasList = projList.getAliasList();
			SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();

			// These null checks come before the loop below reads aliasList by index.
			status = (aliasList != null && groupByList != null && groupByList.getNumberChildren() != 0);

			for (int i = 0; i < projList.getNumberChildren() && status; i++) {
				IXQEQueryNode exprNode = projList.getChild(i);
				if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {

					String table = ((SQLFid) exprNode).getTableName();
					SQLAlias alias = aliasList.get(i);

					// Example: SELECT T.X AS T ... has an alias name equal to the table name T, so
					// the condition passes; projections without such a clash leave status false.
					if ((alias != null && table != null) && alias.getName().equals(table)) {
						status = true;
						break;
					}
				}
			}
		}

		if (status) {
			traceQueryCondition(status, "Group by on alias requires.", trace);
		}
		else {
			traceQueryCondition(status, "Group by on alias does not require.", trace);
		}

		return status;
	}
}
