/*
 * Replaces a filter whose predicate is NOT IN over a subquery with a hash join plan of subtype
 * ANTI. passesNodeCondition accepts only a non-foreign query block. The left operand must be a
 * non-nullable column, or a row value constructor whose members are all non-nullable columns.
 * apply turns each left column into a Join pair, from its virtual column number to the matching
 * output position of the subquery. It then unwraps the NOT, IN and subquery nodes and exchanges
 * the filter for the join plan.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Transforms a NOT IN predicate into a hash anti-join plan.
 */
public class CreateAntiJoinPlan extends RQETransformation {

	/**
	 * Default constructor.
	 */
	public CreateAntiJoinPlan() {
		super();
		mName = "Create a hash anti-join plan.";
		mPassNumbers = new int[] {1};
		// Runs bottom-up in pass 1 on filter nodes.
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mTypes = new int[] {SQLNodeTypeEnum.SQLFILTER};
	}

	/**
	 * Transform a SQLIn into a hash anti-join
	 *
	 * Before transform:
	 *					|
	 *					in
	 *		(fid|exprlist)		sqlqueryblock(virtualcolnum)
	 *			...
	 * After transform:
	 *		hash join
	 * (fid|exprlist)	sqlqueryblock(virtualcolnum)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

		Planner planner = new Planner(environment);

		QEPJoin joinPlan = (QEPJoin)planner.createPlan(QEPNodeTypeEnum.QEPHASHJOIN);
		
		// Child 1 is the NOT node checked in passesNodeCondition; extracting it leaves its IN
		// child at index 1, which the next line relies on.
		node.getChild(1).extract();
		SQLIn inNode = (SQLIn)node.getChild(1);
		IXQEQueryNode leftChild = inNode.getChild(0);
		List<Join> joins = new ArrayList<Join>();
		if (leftChild.getType() == SQLNodeTypeEnum.SQLFID) {
			SQLFid fid = (SQLFid) leftChild.extract();
			// A single column compares with output column 0 of the subquery.
			joins.add(new Join(new Relation(fid.getVirtualColumnNo()), new Relation(0)));
		} else {
			int nChildren = leftChild.getNumberChildren();
			for (int i = 0; i < nChildren; i++) {
				// Each extract removes the constructor's current first member, so child 0 walks
				// the members in order. Example: (a, b) NOT IN (SELECT x, y ...) yields the pairs
				// (vcol(a), 0) and (vcol(b), 1).
				SQLFid fid = (SQLFid) leftChild.getChild(0).extract();
				joins.add(new Join(new Relation(fid.getVirtualColumnNo()), new Relation(i)));
			}
			leftChild.extract();
		}
		// With the left operand gone, the subquery is now the IN node's first child; it is
		// extracted, and then the IN node itself, before the exchange.
		inNode.getChild(0).extract();
		inNode.extract();

		joinPlan.setJoinType(SQLJoin.SubType.ANTI);
		joinPlan.setJoins(joins);

		// The next line reads the join's first child, so this exchange must leave the filter's
		// children under the plan.
		node.exchange(joinPlan, true);

		// An anti-join returns only left-side rows, so its width is that of the first child.
		joinPlan.setNumberColumns(((ISQLQueryNode)joinPlan.getChild(0)).getNumberColumns());
	}

	/*
	 * This transform creates an anti-join plan in the following case:
	 *		(select * from <table>)  not in (select ...) when the compared columns are not nullable
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		boolean status = false;

		// Check for a local table.
		if (!qBlock.isForeign() && node.getChild(1).getType() == SQLNodeTypeEnum.SQLLOGICAL) {
			SQLLogical logicalNode = (SQLLogical)node.getChild(1);
			if (logicalNode.getSubType() == SQLLogical.SubType.NOT 
					&& logicalNode.getChild(0).getType() == SQLNodeTypeEnum.SQLIN) {
				SQLIn inNode = (SQLIn)logicalNode.getChild(0);
				if (inNode.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
					IXQEQueryNode leftChild = inNode.getChild(0);
					if (leftChild.getType() == SQLNodeTypeEnum.SQLFID) {
						// A nullable left column is rejected because NOT IN over a null value
						// returns no row, which a plain anti-join would not reproduce.
						status = !((SQLFid)leftChild).isNullable();
					} else if (leftChild.getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR) {
						// Starts true, and any member that is not a column or is nullable resets
						// it; any other left operand type leaves status false.
						status = true;
						for (IXQEQueryNode child : leftChild.getChildren()) {
							if (child.getType() != SQLNodeTypeEnum.SQLFID 
									|| ((SQLFid)child).isNullable()) { 
								status = false;
								break;
							}
						}
					}
				}
			}
		}

		if (status) {
			traceQueryCondition(status, "Anti-join plan can be created.", trace);
		}
		else {
			traceQueryCondition(status, "Anti-join plan cannot be created.", trace);
		}
		return status;
	}
}
