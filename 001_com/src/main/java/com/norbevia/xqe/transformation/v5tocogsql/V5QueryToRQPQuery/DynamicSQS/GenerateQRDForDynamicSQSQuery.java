/*
 * Attaches a query result definition, produced by DecomposeQRD for the query as a sub-query, to
 * queries related to a dynamic SQS during pass 5. The condition accepts stitch queries and queries
 * built for non-DSQS items before any other check is made. Otherwise it accepts only dynamic SQS
 * queries that have no result definition child yet.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.decomposition.DecomposeQRD;

public class GenerateQRDForDynamicSQSQuery extends Transformation
{
	public GenerateQRDForDynamicSQSQuery()
	{
		mName = "GenerateQRDForDynamicSQSQuery";
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5QueryResultDefinition qrd = DecomposeQRD.generateQRDForSubQuery((V5Query)node, environment);
		// A null result means no definition was produced, so nothing is attached; otherwise the
		// definition is named after the query plus "_qrd", so query Q1 gives Q1_qrd.
		if (qrd != null)
		{
			qrd.setPropertyValue("name", ((V5Query)node).getV5QueryName() + "_qrd");

			node.addChild(qrd);
		}
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5Query query = (V5Query)node;

		if (query.getPropertyValue("stitchQuery") != null)
		{
			traceNodeCondition(true, "This query is a stitch of dynamic SQS queries.", xqeTrace);
			return true;
		}

		if (query.getPropertyValue("queryForNonDSQSItems") != null)
		{
			traceNodeCondition(true, "This query is created to plan non-DSQS item in mixed report.", xqeTrace);
			return true;
		}

		if (query.getDynamicSQS() == null)
		{
			traceNodeCondition(false, "This query is not a dynamic summary query subject.", xqeTrace);
			return false;
		}

		// Rejecting a query that already holds a result definition keeps a second one from being
		// added.
		if (query.getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION) != null)
		{
			traceNodeCondition(true, "This query has already QRD.", xqeTrace);
			return false;
		}

		return true;
	}

}
