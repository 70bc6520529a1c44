package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPAbstractPlan;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transforms a cartesian product into a cross-join plan.
 */
public class CreateCrossJoinPlan extends RQETransformation {

	/**
	 * Default constructor.
	 */
	public CreateCrossJoinPlan() {
		super();
		mName = "Create cross-join plan.";
		mPassNumbers = new int[] {1};
		mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mTypes = new int[] {SQLNodeTypeEnum.SQLPRODUCT, SQLNodeTypeEnum.SQLJOIN};
	}

	/**
	 * Transform a SQLJoin with join with subtype cross into a
	 *		 join plan or
	 * transform a SQLProduct into a
	 *		 join plan
	 *
	 * Before transform:
	 *		  |           |
	 *	 sqlproduct		sqljoin
	 *		/ \			CROSS
	 *		...			/ \
	 *						...
	 * After transform:
	 *			|         (2 or more children
	 *	   join plan)
	 *			 ...		...
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {

		Planner planner = new Planner(environment);

		IXQEQueryNode[] children = node.getChildren();
		QEPJoin joinPlan = (QEPJoin)planner.createPlan(QEPNodeTypeEnum.QEPCROSSJOIN);

		joinPlan.addChild(children[0].detach());
		// The column count adds up across children, so it starts with the first one.
		joinPlan.setNumberColumns(((ISQLQueryNode) children[0]).getNumberColumns());

		for (int i = 1; i < children.length; i++) {
			// A lateral join already built is wrapped as the left child of a new cross join, so
			// each lateral join keeps its own two-input plan.
			if (joinPlan.isLateralJoin()) {
				QEPJoin tmpPlan = joinPlan;
				joinPlan = (QEPJoin)planner.createPlan(QEPNodeTypeEnum.QEPCROSSJOIN);
				joinPlan.addChild(tmpPlan);
				joinPlan.setNumberColumns(tmpPlan.getNumberColumns());
			}
			ISQLQueryNode child = (ISQLQueryNode) children[i].detach();
			joinPlan.addChild(child);
			// A lateral derived table is re-evaluated for each left row, so it is not wrapped in a
			// store plan. Other inputs are stored so they can be read again for each left row.
			if (child.isLateralDerivedTable()) {
				joinPlan.setLateral(true);
			} else {
				QEPAbstractPlan storePlan = planner.createPlan(QEPNodeTypeEnum.QEPSTORE);
				joinPlan.getChild(joinPlan.getNumberChildren()-1).insertParent(storePlan);
			}
			joinPlan.setNumberColumns(joinPlan.getNumberColumns() + child.getNumberColumns());
		}
		// Parameter mappers are added to every nested join plan, including the wrappers made for
		// lateral joins.
		CreateJoinPlan.injectParameterMappers(planner, 
				CollectionCast.downcast(
						joinPlan.getDescendantsOfTypesOrdered(CreateJoinPlan.JOIN_TYPES, true),
						IXQEQueryNode.class, QEPJoin.class));

		node.exchange(joinPlan, true);
	}

	/*
	 * This transform creates a join plan for a local query block when the node is a
	 * cross join or when the query block has no factors.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

		// Check for a local table.
		boolean status = !qBlock.isForeign() && 
			((node.getType() == SQLNodeTypeEnum.SQLJOIN 
			&& ((SQLJoin)node).getJoinType() == SQLJoin.SubType.CROSS) 
			|| qBlock.getNumberOfFactors() == 0);

		if (status) {
			traceQueryCondition(status, "Query block is a SQLProduct query block.", trace);
		}
		else {
			traceQueryCondition(status, "Query block is not a SQLProduct query block.", trace);
		}
		return status;
	}
}
