/*
 * Rewrites the SQL children of an RQP query node into one nested SQL tree during planning. apply
 * runs fixed steps in order: the projection list moves into the group-by, the from clause sinks to
 * the innermost clause, empty project and subquery-list nodes are dropped, filters nest under the
 * group-by or project, and a sort, group-by or project becomes the root that gathers every other
 * child. Wrapping in a distinct and lifting a sort above an enclosing WITH clause finish the
 * rewrite. Each step looks up the node's first child of a given type, so it sees the tree exactly
 * as the earlier steps left it.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

public class FinalizeSQL extends Transformation {


	public FinalizeSQL() {
		mName = "Replace RQPQuery with one of: SQLSort/SQLGroupBy/SQLProject";
		mPassNumbers = new int[] { 49 };
		// The pass runs on plain, tabular, summary and footer RQP queries, but only a plain
		// RQPQUERY parent lets putSQLSortOnTopOfWithClause lift a sort above a WITH clause.
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
	}


	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		// Order matters: the projection list must leave the project before deleteEmptySQLProject
		// checks it for emptiness, and the from clause and filters must be nested before
		// replaceRQPQueryWithNewRoot gathers whatever children remain under the root.
		moveProjectionListToSQLGroupBy(node, environment);
		moveFromClause(node, environment);
		deleteEmptySQLProject(node, environment);
		deleteEmptySubqueryList(node, environment);
		moveSQLFilterUnderSQLGroupByOrSqlProject(node, environment);
		replaceRQPQueryWithNewRoot(node, environment);


	}

	private void deleteEmptySQLProject(IXQEQueryNode node, PlanningEnvironment environment) {
		
		IXQEQueryNode sqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);

		if (sqlProject == null)
			return;

		// A project emptied by moveProjectionListToSQLGroupBy has nothing left to hold, so it is
		// detached rather than gathered under the root later.
		if (sqlProject.getNumberChildren() == 0)
			node.detachChild(sqlProject);
		
		
	}
	
	private void deleteEmptySubqueryList (IXQEQueryNode node, PlanningEnvironment environment) {
		
		IXQEQueryNode subqueryList = node.getFirstChildByType(RQPNodeTypeEnum.RQPSUBQUERYLIST);
		
		if (subqueryList == null)
			return;
		
		if (subqueryList.getNumberChildren() == 0)
			node.detachChild(subqueryList);
		
	}

	private void moveFromClause(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQEQueryNode parentOfFromClause = null;

		IXQEQueryNode sqlSummaryFilter = node.getFirstChildByType(SQLNodeTypeEnum.SQLSUMMARYFILTER);
		if (sqlSummaryFilter != null)
			parentOfFromClause = sqlSummaryFilter;

		// SQLFilter is checked after SQLSummaryFilter, so when both exist the from clause goes
		// under the plain filter; moveSQLFilterUnderSQLGroupByOrSqlProject then nests that filter
		// inside the summary filter, giving summary filter, filter, from clause from outer to
		// inner.
		IXQEQueryNode sqlFilter = node.getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
		if (sqlFilter != null)
			parentOfFromClause = sqlFilter;

		if (parentOfFromClause == null) {
			IXQEQueryNode sqlGroupBy = node.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBY);
			if (sqlGroupBy != null)
				parentOfFromClause = sqlGroupBy;
		}

		if (parentOfFromClause == null) {
			IXQEQueryNode sqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);

			if (sqlProject == null) {
				// With no filter, group-by or project present, a new project is created so that
				// the from clause always has a parent.
				sqlProject = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLPROJECT);
				node.addChild(sqlProject);

			}

			parentOfFromClause = sqlProject;

		}

		IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);

		if (null != fromClause)
			fromClause.move(parentOfFromClause, 0);

	}


	private void moveProjectionListToSQLGroupBy(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQEQueryNode sqlGroupBy = node.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBY);
		if (sqlGroupBy == null)
			return;

		IXQEQueryNode sqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);
		IXQEQueryNode projectionList = sqlProject.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
		// Index 0 places the projection list ahead of any children the group-by already holds.
		projectionList.move(sqlGroupBy, 0);
	}

	private void moveSQLFilterUnderSQLGroupByOrSqlProject(IXQEQueryNode node, PlanningEnvironment environment) {

		// The group-by is preferred, so the project is used only when no group-by exists.
		IXQEQueryNode sqlGroupByOrSqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBY);
		if (sqlGroupByOrSqlProject == null)
			sqlGroupByOrSqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);
		if (sqlGroupByOrSqlProject == null)
			return;

		IXQEQueryNode sqlSummarylFilter = node.getFirstChildByType(SQLNodeTypeEnum.SQLSUMMARYFILTER);
		if (sqlSummarylFilter  != null)
			sqlSummarylFilter.move(sqlGroupByOrSqlProject, 0);

		IXQEQueryNode sqlFilter = node.getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
		if (sqlFilter == null)
			return;

		// With both filters present the result is GroupBy, SummaryFilter, Filter, FromClause from
		// outer to inner; with only a plain filter it sits directly under the group-by or project.
		if (sqlSummarylFilter != null)
			sqlFilter.move(sqlSummarylFilter, 0);
		else
			sqlFilter.move(sqlGroupByOrSqlProject, 0);

	}


	private void replaceRQPQueryWithNewRoot(IXQEQueryNode node, PlanningEnvironment environment) {

		IXQEQueryNode sqlASTRoot = null;

		// Root priority is sort, then group-by, then project; the first one present becomes the
		// root.
		IXQEQueryNode sqlSort = node.getFirstChildByType(SQLNodeTypeEnum.SQLSORT);
		if (sqlSort != null)
			sqlASTRoot = sqlSort;

		// sqlSummarylFilter and SQLFilter are inside either of SQLGroupBy or sqlProject, so needn't
		//consider them.
		if (sqlASTRoot == null) {
			IXQEQueryNode sqlGroupBy = node.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBY);
			if (sqlGroupBy != null)
				sqlASTRoot = sqlGroupBy;
		}

		if (sqlASTRoot == null) {
			IXQEQueryNode sqlProject = node.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);

			sqlASTRoot = sqlProject;
		}

		// The loop moves children out of node while indexing it. Each move detaches the child, so
		// the following sibling shifts into index i and the index advances only past the root.
		if (1 < node.getNumberChildren()) {

			for (int i = 0; i < node.getNumberChildren(); )
				if (node.getChild(i) != sqlASTRoot)
					node.getChild(i).move(sqlASTRoot);
				else
					i++;

		}
		
		// The gathering loop appends each moved child at the end of the sort, so a key list that
		// came before them is no longer last and has to be moved back to the end.
		if (sqlASTRoot.getType() == SQLNodeTypeEnum.SQLSORT) {
 			
			int numOfChildren = sqlASTRoot.getNumberChildren();
						
			// the sort key list must be the last child of the sort
			SQLSortKeyList sortKeyList = (SQLSortKeyList) sqlASTRoot.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
			if (sqlASTRoot.getPositionOfChild(sortKeyList) != numOfChildren-1){
				sqlASTRoot.detachChild(sortKeyList);
				sqlASTRoot.addChild(sortKeyList);
			}
			
		}
		
		// Distinct runs only after the root is settled, so that it can find the group-by or
		// project beneath a sort.
		generateDistinct (node, environment, sqlASTRoot);		

		putSQLSortOnTopOfWithClause (sqlASTRoot);

	}


	private void putSQLSortOnTopOfWithClause(IXQEQueryNode sqlASTRoot) {
		
		if (sqlASTRoot.getType() != SQLNodeTypeEnum.SQLSORT)
			return;
		
		IXQEQueryNode parent = sqlASTRoot.getParent();
		// Lifting applies only when the sort's parent is a plain RQPQUERY that itself sits
		// directly under a WITH clause; in every other case the sort stays where it is.
		if (parent == null || parent.getType() != RQPNodeTypeEnum.RQPQUERY)
			return;
		
		IXQEQueryNode rqpQueryParent = parent.getParent();
		if (rqpQueryParent == null || rqpQueryParent.getType() != SQLNodeTypeEnum.SQLWITH)
			return;

		// The key list is taken off before the sort is moved, and it is added back as the sort's
		// last child once the sort has become the parent of the WITH clause.
		IXQEQueryNode sqlSortKeyList = sqlASTRoot.detachChild(1);
		IXQEQueryNode sqlSort = sqlASTRoot.extract();
		
		rqpQueryParent.insertParent(sqlSort);
		
		sqlSort.addChild(sqlSortKeyList);
		
	}


	private void generateDistinct(IXQEQueryNode node, PlanningEnvironment environment, IXQEQueryNode sqlASTRoot) {

		Object distinctProperty = node.getPropertyValue("distinct");

		// A missing property and a false value both leave the tree unchanged.
		if (distinctProperty == null)
			return;

		if (((Boolean) distinctProperty).booleanValue() == true) {

			IXQEQueryNode sqlDistinct = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLDISTINCT);

			IXQEQueryNode sqlGroupByOrSqlProject = null;

			switch (sqlASTRoot.getType()) {

			case SQLNodeTypeEnum.SQLSORT:
				
				// Under a sort, the distinct wraps the sort's group-by or project, so the sort
				// remains the root.
				sqlGroupByOrSqlProject = sqlASTRoot.getFirstChildByType(SQLNodeTypeEnum.SQLGROUPBY);
				if (sqlGroupByOrSqlProject == null)
					sqlGroupByOrSqlProject  = sqlASTRoot.getFirstChildByType(SQLNodeTypeEnum.SQLPROJECT);

				break;
				
				
			default:
				sqlGroupByOrSqlProject = sqlASTRoot;
				break;
			}
			
			// exchange puts the distinct where the group-by or project was and returns the node it
			// removed, which then becomes the distinct's child.
			IXQEQueryNode detachNode = sqlGroupByOrSqlProject.exchange(sqlDistinct);
			
			sqlDistinct.addChild(detachNode);

		}

	}

}
