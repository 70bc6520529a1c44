/*
 * Gives a root query result definition its own copy of a query that other queries, joins or set
 * operations also reference. The condition admits a query only while it carries the root QRD name
 * property and the enclosing query set lists referencing queries for its name. Apply then has that
 * QRD clone its referenced query and records the query's original name on the QRD. Finally it
 * removes the property, so the query no longer passes the condition.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class CreateSubquery extends Transformation
{
	public CreateSubquery()
	{
		mName = "Create subqueries referenced by other queries, joins, and set operations.";
		mPassNumbers = new int[] { 4 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
		mMode = QTEAbstractTransformation.Mode.INDEXED;
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment planningEnv)
	{
		V5Query query = (V5Query)queryNode;
		V5QuerySet qSet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		String qrdName = (String)query.getPropertyValue("rootQRDName");
		V5QueryResultDefinition qrd = qSet.getQRD(qrdName);
		// The name is read before cloneReferencedQuery runs, so the QRD records the query it
		// referred to before the clone.
		String origQueryName = qrd.getV5Query().getV5QueryName();
		qrd.cloneReferencedQuery(planningEnv);
		qrd.setOriginalRefQueryProperty(origQueryName);
		// remove the root QRD name from this query.
		query.removeProperty("rootQRDName");
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
	{
		boolean ret = false;
		V5Query query = (V5Query)node;
		String msg = "Query is not used in a root QRD and as sub query";
		ret = query.getPropertyValue("rootQRDName") != null;
		if (ret)
		{
			V5QuerySet qSet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			ret = !qSet.getReferencingQueries(query.getV5QueryName(), planningEnv).isEmpty();
			if (ret)
			{
				msg = "Query is used in a root QRD and as sub query";
			}
		}
		traceQueryCondition(ret, msg, planningEnv.getTrace());
		return ret;
	}
}
