/*
 * Records, on each master-detail link of the enclosing dataset, a copy of the master query's set
 * expression that feeds the link's referenced data item. passesNodeCondition lets apply run only
 * when several things hold. Local-OLAP subquery planning must be enabled, and the query must need
 * a local sub MDX query. The request must be an execution, and a master-detail provider must have
 * links for the dataset. The first link must also still lack an expression. apply then matches
 * each link's master ref data item against the refDataItem property of the query's set
 * descendants.
 */
package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class AddMasterQueryProjectedExprsToMDLink extends Transformation
{		
	public AddMasterQueryProjectedExprsToMDLink()
	{
		mName = "Add expressions used as m-d link in master query to MasterDetailLink.";
		mPassNumbers = new int[]{33};
		mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		MDXQuery query = (MDXQuery)node;
		IXQENodeFactory factory = env.getNodeFactory();
		RequestEnvironment reqEnv = env.getRequestEnvironment();
		MasterDetailProvider mdProvider = reqEnv.getMasterDetailProvider();
		// The enclosing dataset's name is the key for the provider's links, and
		// passesNodeCondition uses the same lookup, so here the list is known to be non-empty.
		String qrdName = ((RSAPIDataset)(query.getAncestorOfType(RSAPINodeTypeEnum.DATASET))).getName();
        List<MasterDetailLink> links = mdProvider.getMasterDetailLinks(qrdName);
        List <AbstractMDXNode> sets = query.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET, false, true, false, false, false);
        for (MasterDetailLink mdLink : links)
        {
            String refItemName = mdLink.getMasterRefDataItem();	
        	for (AbstractMDXNode set : sets)
        	{
        		AbstractMDXSet abstractSet = (AbstractMDXSet) set;
        		// The null check comes first because sets without a refDataItem property cannot
        		// match any link.
        		if (abstractSet.getRefDataItemProperty() != null && abstractSet.getRefDataItemProperty().equals(refItemName))
        		{
        			// The matched set's first child is what gets stored. It is tagged with the
        			// item name before copying so that the copy carries the name too.
        			AbstractMDXSet masterLinkSet = (AbstractMDXSet)abstractSet.getChild(0);
        			masterLinkSet.setRefDataItemProperty(refItemName);
        			// The link receives its own deep copy rather than a node that is still
        			// attached to the query tree.
        			mdLink.setMasterLinkSetExpr((AbstractMDXSet)factory.deepCopyNode(masterLinkSet));
        			// Only the first matching set is used for each link; later sets with the same
        			// property are ignored.
        			break;
        		}
        	}
        }
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		MDXQuery query = (MDXQuery)node;
		IDataSourceCapabilities capabilities = query.getCapabilities();
		if (!capabilities.isSupported("v5.planSubQueryForLocalOLAP"))
		{
			traceNodeCondition(false, "The configuration of planning sub query for LOLAP is set to false.", trace);
			return false;
		}
		if (!query.getUseLocalQueryProcessing() || !query.isRemoteDatasourceOLAP())
		{
			traceNodeCondition(false,"The MDXQuery is NOT against LOLAP. No sub query is required.", trace);
			return false;
		}
		if (!query.requiresLocalSubMDXQuery())
		{
			traceNodeCondition(false,"No priming query is required.", trace);
			return false;
		}
		// this query has to be received as an EXECUTION request
		RequestEnvironment reqEnv = env.getRequestEnvironment();
		String requestName = reqEnv.getOperationName();
		// A null operation name passes this check; a non-null name passes only if it is "execute"
		// or "executeDetailQuery".
		if (null != requestName && !(requestName.equals("execute") || requestName.equals("executeDetailQuery")))
		{
			traceNodeCondition(false,"The query is not received as an Execution request.", trace);
			return false;
		}
        MasterDetailProvider mdProvider = reqEnv.getMasterDetailProvider();
		if (mdProvider == null)
		{
			traceNodeCondition(false,"This query is not one of the master-detail queries.", trace);
			return false;
		}
		String qrdName = ((RSAPIDataset)(query.getAncestorOfType(RSAPINodeTypeEnum.DATASET))).getName();
        List<MasterDetailLink> links = mdProvider.getMasterDetailLinks(qrdName);
        if (links == null || links.isEmpty())
        {
        	traceNodeCondition(false,"This query is not a master query.", trace);
        	return false;            	
        }
        else 
        {
        	// Only the first link is examined. A non-null expression there stops the
        	// transformation from applying again, even if other links still lack one.
        	MasterDetailLink mdLink = links.get(0);
			if (mdLink.getMasterLinkSetExpr() != null) {
				traceNodeCondition(false,"This master set expression is already set to the m-d link.", trace);
				return false;
			}
        }
        traceNodeCondition(true, "This is a mater query neet.", trace);
		return true;
	}	
}
