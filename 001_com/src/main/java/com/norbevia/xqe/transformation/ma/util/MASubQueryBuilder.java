/*
 * Builds and runs a metadata subquery. createMetadataRequest assembles an MA_REQUEST root holding
 * one MA_METADATA_QUERY that starts at the given reference. That query asks for the
 * memberUniqueName and parentUniqueName properties plus the member collection.
 * executeMetadataSubQuery plans such a tree, executes the XMAREQUEST child found after planning in
 * a fresh data context, and returns the result as an XmlValue.
 */
package com.norbevia.xqe.transformation.ma.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.ma.XMARequest;

public class MASubQueryBuilder
{
	public static IXQEQueryNode createMetadataRequest(PlanningEnvironment environment, String startAtRef)
	{
		XQENodeFactory nf = environment.getNodeFactory();

		IXQEQueryNode maRequest = nf.createNode(MANodeTypeEnum.MA_REQUEST);
		// Only the root is registered in the node index; the nodes added below it are not.
		environment.getNodeIndex().addNode(maRequest);

		IXQEQueryNode metaDataQuery = nf.createNode(MANodeTypeEnum.MA_METADATA_QUERY);
		metaDataQuery.setPropertyValue("start_atRef", startAtRef);
		maRequest.addChild(metaDataQuery);

		IXQEQueryNode munProperty = nf.createNode(MANodeTypeEnum.MA_PLAIN_PROPERTY);
		addProperty(munProperty, "memberUniqueName");
		metaDataQuery.addChild(munProperty);

		IXQEQueryNode punProperty = nf.createNode(MANodeTypeEnum.MA_PLAIN_PROPERTY);
		addProperty(punProperty, "parentUniqueName");
		metaDataQuery.addChild(punProperty);

		IXQEQueryNode maCollection = nf.createNode(MANodeTypeEnum.MA_COLLECTION);
		addProperty(maCollection, "member");
		metaDataQuery.addChild(maCollection);

		return maRequest;
	}

	public static void addProperty(IXQEQueryNode node, String property)
	{
		// Value and name get the same string, so addProperty(n, "member") sets both to member.
		node.setPropertyValue("value", property);
		node.setPropertyValue("name", property);
	}
	
	public static XmlValue executeMetadataSubQuery(XDataContext dataContext, PlanningEnvironment environment, IXQEQueryNode maRequest)
	{
		QueryPlanner.getInstance().plan(maRequest, environment);
		
		// The tree from createMetadataRequest adds no XMAREQUEST node of its own, so this lookup
		// has to come after planning.
		XMARequest memberResponse = (XMARequest) maRequest.getFirstChildByType(XNodeTypeEnum.XMAREQUEST);
		ExecutionEnvironment execEnv = (ExecutionEnvironment)dataContext.getEnvironment();
		XDataContext subDataContext = execEnv.pushDataContext();
		try
		{
			return (XmlValue)memberResponse.execute(subDataContext);
		}
		finally
		{
			// Popped in finally so the pushed context is removed even when execution throws.
			execEnv.popDataContext(subDataContext);
		}
	}
}
