/*
 * Attaches the filter set for a member detail filter on a hierarchy the query does not reference,
 * in pass 18. When a master-detail provider is present, the filter's set may be a parameter
 * member, either directly or as the sole member of an intersect's second operand. If the provider
 * also lists a link named exactly like that parameter for this detail query, the set is just that
 * parameter. Otherwise the set is built through DFSLAggrUtil in the same way as BuildAggrForMDF,
 * and the other filters on the hierarchy are flagged. Either way the result is added to the node
 * wrapped in a named set.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleUnrefHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;

public class BuildAggrForMDFOnUnrefHier 
           extends Transformation
{
	public BuildAggrForMDFOnUnrefHier()
	{
		mName = "Build Aggregation For Member Detail Filter On Unreferenced Hierarchy.";
		mPassNumbers = new int[] { 18 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY };
	}
	
	@Override
	public void apply(IXQEQueryNode invocationNode,
			PlanningEnvironment context)
	{
		IXQENodeFactory factory = context.getNodeFactory();
		
		MDXQuery mdxQuery = (MDXQuery)invocationNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		AbstractMDXSet dfSet = null;
		
		MasterDetailProvider mdProvider = context.getRequestEnvironment().getMasterDetailProvider();
		
		// Without a provider, dfSet stays null and the aggregation path below is used.
		if(mdProvider != null)
		{
			IXQEQueryNode secondChildSet = invocationNode.getChild(0).getChild(1);
			IXQEQueryNode filterSet = secondChildSet;
			// A base set is inspected as it is; any other node type is unwrapped one level to its
			// first child.
			if(secondChildSet.getType() != OLAPNodeTypeEnum.MDX_BASE_SET)
			{
				filterSet = secondChildSet.getChild(0);
			}
			MDXParameterMember parameter = null;
			// Only two shapes are recognised: a bare parameter member, or an intersect whose
			// second operand is a one-member MDX_SET holding a parameter member. Any other shape
			// leaves parameter null.
			if(filterSet.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER)
			{
				parameter = (MDXParameterMember)filterSet;
			}
			else if(filterSet.getType() == OLAPNodeTypeEnum.MDX_INTERSECT &&
			        filterSet.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET &&
			        filterSet.getChild(1).getNumberChildren() == 1 &&
			        filterSet.getChild(1).getChild(0).getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER)
			{
				parameter = (MDXParameterMember)filterSet.getChild(1).getChild(0);
			}
			if(parameter != null)
			{
				String parameterName = parameter.getName();
				String queryName = mdProvider.getDetailQueryName(mdxQuery.getV5NameProperty());
				List<String> mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(parameterName, queryName);
				// A null list means there are no links, so the aggregation path is used.
				if(null != mdLinkNames)
				{
					for (String mdLinkName : mdLinkNames) 
					{
						// Only a link named exactly like the parameter selects it, and the first
						// match ends the search.
						if((parameterName).equals(mdLinkName))
						{
							dfSet = (AbstractMDXSet)factory.createNode(OLAPNodeTypeEnum.MDX_SET);
							dfSet.addChild(parameter);
							break;
						}
					}
				}
			}
		}
		
		// This branch runs when there is no provider, no recognised parameter, or no matching link
		// name.
		if(dfSet == null)
		{
		
			MDXHierInfo dfInfo = ((AbstractMDXSet)invocationNode.getChild(0).getChild(0)).getHierarchyInfo();
			IHierarchy dfHierarchy = dfInfo.getProjectedHierarchy(0);
			List<TNodeAbstractMDXNode> tNodes 
			        = DFSLAggrUtil.getUnprocessedMDFsOnHierarchy(mdxQuery, dfHierarchy);
			
			dfSet = DFSLAggrUtil.generateSingleMDFAggregationSet(factory, mdxQuery, dfHierarchy, tNodes);
			
			// The set is wrapped in a named set only when it is not already a named set reference.
			if(dfSet.getType() != OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
			{
				dfSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", dfSet);
			}
			
			invocationNode.addChild(dfSet);
			
			// As in BuildAggrForMDF, this node is removed from the list so only the remaining
			// filters are flagged.
			for(Iterator<TNodeAbstractMDXNode> it = tNodes.iterator(); it.hasNext(); )
			{
				if(it.next() == invocationNode)
				{
					it.remove();
					break;
				}
			}
			
			DFSLAggrUtil.flagNodesWithAggregationApplied(tNodes);
		}
		else
		{
			// The master-detail path always wraps the set in a named set and does not flag any
			// other filter nodes.
			dfSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", dfSet);
			invocationNode.addChild(dfSet);
		}
	
	}
		
    /**
	 * Same checks as BuildAggrForMDF.passesNodeCondition, applied to a
	 * TNodeMDFOnSingleUnrefHierarchy node.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode invocationNode,
			PlanningEnvironment context)
	{
		XQETrace trace = context.getTrace();
		  
		// The property checks are the same as in BuildAggrForMDF, and each uses reference
		// comparison against the canonical Boolean instances.
		if(invocationNode.getPropertyValue("AggregationRequired") == null)
		{
			traceNodeCondition(false, "The target TNodeMDFOnSingleUnrefHierarchy node has not yet"
					+ " been flagged as necessitating aggregation in the query.", trace);
			return false;
		}
		else if(invocationNode.getPropertyValue("AggregationRequired") == Boolean.FALSE)
		{
			traceNodeCondition(false, "The query does not require aggregation for the target"
					+ " TNodeMDFOnSingleUnrefHierarchy node.", trace);
			return false;
		}
		
		if(invocationNode.getPropertyValue("AggregationApplied") == Boolean.TRUE)
		{
			traceNodeCondition(false, "Aggregation has already been applied for the target "
					         + "TNodeMDFOnSingleUnrefHierarchy node.", trace);
			return false;
		}
		
		if(DFSLAggrUtil.getSingleMDFAggregationSet((TNodeMDFOnSingleUnrefHierarchy)invocationNode) != null)
		{
			traceNodeCondition(false, "Aggregation set has already been built for the target node.", 
					   trace);
			return false;
		}
		  
		if(!invocationNode.validateChildCategories()) 
	    {
			traceNodeCondition(false, "The child categories of the target TNodeMDFOnSingleUnrefHierarchy node are invalid.",
	                    trace);
			return false;
	    }
		
		// Success returns true without writing a trace message.
		return true;
	}
}
