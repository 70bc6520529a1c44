/*
 * Maps RQP and RM node type codes from RQPNodeTypeEnum to new node instances, and builds nodes
 * from a type name for callers that only hold a string. componentCreateNode is the raw switch from
 * code to instance. createNodeByName first resolves the name with RQPNodeTypeEnum.getTypeByName,
 * then gives the new node an id from the inherited id generator, the factory's planning
 * environment and its own stored type code. getLowNodeID and getHighNodeID declare the band of
 * type codes this factory answers for.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

public class RQPNodeFactory extends XQENodeFactory {

	/**
	 * This method sets no node id or planning environment on what it builds; that setup is left to
	 * the caller, as createNodeByName does. An int matching no case, such as a code from another
	 * node family, gives null rather than an exception.
	 */
	@Override
	public IXQEQueryNode componentCreateNode(int type) {
		// Each case must stay paired with a constant in RQPNodeTypeEnum; a code added there
		// without a case here makes both creation paths return null for it.
		switch (type) {
		case RQPNodeTypeEnum.RQPDATAITEM:
			return new RQPDataItem();
		case RQPNodeTypeEnum.RQPDATAITEMREF:
			return new RQPDataItemRef();
		case RQPNodeTypeEnum.RQPDATAITEMSELFREF:
			return new RQPDataItemSelfRef();
		case RQPNodeTypeEnum.RQPDETAILFILTERLIST:
			return new RQPDetailFilterList();
		case RQPNodeTypeEnum.RQPFOOTERQUERY:
			return new RQPFooterQuery();
		case RQPNodeTypeEnum.RQPGROUPBYLIST:
			return new RQPGroupByList();
		case RQPNodeTypeEnum.RQPJOINLIST:
			return new RQPJoinList();
		case RQPNodeTypeEnum.RQPNODE:
			return new RQPNode();
		case RQPNodeTypeEnum.RQPPROJECTIONLIST:
			return new RQPProjectionList();
		case RQPNodeTypeEnum.RQPQUERY:
			return new RQPQuery();
		case RQPNodeTypeEnum.RQPQUERYOPERATION:
			return new RQPQueryOperation();
		case RQPNodeTypeEnum.RQPSORTITEM:
			return new RQPSortItem();
		case RQPNodeTypeEnum.RQPSORTLIST:
			return new RQPSortList();
		case RQPNodeTypeEnum.RQPSQLQUERY:
			return new RQPSQLQuery();
		case RQPNodeTypeEnum.RQPSUBQUERYLIST:
			return new RQPSubqueryList();
		case RQPNodeTypeEnum.RQPSUMMARYFILTERLIST:
			return new RQPSummaryFilterList();
		case RQPNodeTypeEnum.RQPSUMMARYQUERY:
			return new RQPSummaryQuery();
		case RQPNodeTypeEnum.RQPTABULARQUERY:
			return new RQPTabularQuery();
		case RQPNodeTypeEnum.RMQUERY:
			return new RMQuery();
		case RQPNodeTypeEnum.RMSQLCALCFILTER:
			return new RMSqlCalcFilter();
		case RQPNodeTypeEnum.RMSQLASVIEW:
			return new RMSqlAsView();
		case RQPNodeTypeEnum.RMMODELQUERYASVIEW:
			return new RMModelQueryAsView();
		case RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE:
			return new RMQueryStoredProcedure();
		case RQPNodeTypeEnum.RMQUERYOPERATION:
			return new RMQueryOperation();
		case RQPNodeTypeEnum.RMQUERYLIST:
			return new RMQueryList();
		case RQPNodeTypeEnum.RMQUERYITEM:
			return new RMQueryItem();
		case RQPNodeTypeEnum.RMQUERYITEMLIST:
			return new RMQueryItemList();
		case RQPNodeTypeEnum.RMEMBEDDEDFILTER:
			return new RMEmbeddedFilter();
		case RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST:
			return new RMEmbeddedFilterList();
		case RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER:
			return new RMEmbeddedSqlFilter();
		case RQPNodeTypeEnum.RMSQLVALUELIST:
			return new RMSqlValueList();
		case RQPNodeTypeEnum.RQPJOINPATH:
			return new RQPJoinPath();
		case RQPNodeTypeEnum.RQPINNERJOINGROUP:
			return new RQPInnerJoinGroup();
		case RQPNodeTypeEnum.RQPSQL:
			return new RQPSql();
		case RQPNodeTypeEnum.RQPFACTMANAGER:
			return new RQPFactManager();
		case RQPNodeTypeEnum.RQPTNODE:
			return new RQPTNode();
		case RQPNodeTypeEnum.RQPFACTQUERY:
			return new RQPFactQuery();
		case RQPNodeTypeEnum.RQPZIPPERQUERY:
			return new RQPZipperQuery();
		case RQPNodeTypeEnum.RQPJOININFO:
			return new RQPJoinInfo();
		case RQPNodeTypeEnum.RMQUERYITEMREF:
			return new RMQueryItemRef();
		case RQPNodeTypeEnum.RQPPREPLAN:
			return new RQPPrePlan();
		case RQPNodeTypeEnum.RQPQUERYREF:
			return new RQPQueryRef();
		case RQPNodeTypeEnum.RQPBRIDGEQUERY:
			return new RQPBridgeQuery();
		case RQPNodeTypeEnum.RQPBRIDGETABULARQUERY:
			return new RQPBridgeTabularQuery();

		}
		return null;
	}

	/**
	 * The lower bound of the band is the first RQP code, 801008.
	 */
	@Override
	public int getLowNodeID() {
		return RQPNodeTypeEnum.RQPDATAITEM;
	}

	/**
	 * The upper bound is 100000 above the low id, so 901008; every current code, up to 801051,
	 * lies inside with room for more.
	 */
	@Override
	public int getHighNodeID() {
		return RQPNodeTypeEnum.RQPDATAITEM + 100000;
	}

	@Override
	public IXQEQueryNode createNodeByName(String name) {
		IXQEQueryNode xNode = null;

		// An unknown name, or one spelled with different letter case, gives null from the name
		// table, and the method then returns null without calling the switch.
		Integer type = RQPNodeTypeEnum.getTypeByName(name);
		if (type != null) {
			xNode = componentCreateNode(type);
			// Only a node that was actually built gets set up: an id from the shared mIdGenerator,
			// so each successful call uses up one id, then the factory's environment, then the
			// node's own getType() value saved as its type.
			if (xNode != null) {
				// Set Unique node id
				xNode.setNodeId( mIdGenerator.getNextID());

				// Set Env
				xNode.setPlanningEnvironment(environment);

				// Generate type
				xNode.saveNodeType(xNode.getType());
			}
		}

		// Null when the name is unknown or its code has no case in componentCreateNode.
		return xNode;
	}
}
