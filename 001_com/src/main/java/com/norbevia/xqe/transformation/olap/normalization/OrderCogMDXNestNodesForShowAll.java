package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.olap.CogMDXNest;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves the CogMDXNest referencing the show all data item to the last
 * non-measure position of its nest chain. The other CogMDXNest nodes on the
 * same hierarchy are moved along with it and kept adjacent to it.
 */
public class OrderCogMDXNestNodesForShowAll extends Transformation
{
	public OrderCogMDXNestNodesForShowAll()
	{
		mName = "Move CogMDXNest referencing the showall to the last non-measure position.";
		mPassNumbers = new int[] { 10 };
		mTypes =  new int[] { OLAPNodeTypeEnum.COGMDX_NEST }; 
	}
	
  /**
   * This transformation must be applied only to the target CogMDXNest node under the 
   * following conditions: 
   *   1) OrderCogMDXNestNodesByHierarchyAndLevel must be applied first.
   *   2) The target CogMDXNest node is projected on an edge and references the same
   *        data item as the show all of that edge, and a nested CogMDXNest node
   *        of another non-measure hierarchy follows it.
   * 
   * @param queryNode the source CogMDXNest node.
   *   
   * @return true if this transformation is currently applicable to queryNode. 
   * 
   * @see com.norbevia.xqe.transformation.olap.normalization.OrderCogMDXNestNodesByHierarchyAndLevel
   */	
  public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment env)
  {
    
  	final XQETrace trace = env.getTrace();
    
    final CogMDXNest targetGroupNode = (CogMDXNest)queryNode;
		
		final V5ShowAll v5ShowAllNode = (V5ShowAll)targetGroupNode.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
		
		if(v5ShowAllNode == null)
		{
      traceNodeCondition(false, "Show all is not applied to this query.", trace);
      return false;
		}
		
		final MDXEdge edgeNode = (MDXEdge)targetGroupNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		// Validate the group node is projected 
		if(edgeNode == null || !edgeNode.isProjectedDescendant(targetGroupNode)) 
		{
      traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
			return false;
		}
		
		final String dataItemName = v5ShowAllNode.getShowAllRule(edgeNode.getEdgeID()).getDataItemName();
		
		if(!targetGroupNode.getRefDataItemProperty().equals(dataItemName))
		{
            traceNodeCondition(false, "Target group is not referencing the same data item as the show all.", trace);
			return false;
		}
		
		// See if we actually need to change anything.					
		// If OrderCogMDXNestNodesByHierarchyAndLevel has not been applied to the top nest
		//   and still has reordering to do, let it run first.
		CogMDXNest pass3TransformationApplication = targetGroupNode;
		// Walk up to the outermost enclosing CogMDXNest, since the ordering pass records its
		// applied flag on the top of the nest chain.
		while (null != pass3TransformationApplication.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST))
		{
			pass3TransformationApplication = (CogMDXNest)pass3TransformationApplication.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
		}
		
		if(pass3TransformationApplication.getPropertyValue("OrderCogMDXNestNodesByHierarchyAndLevel_Applied") !=  Boolean.TRUE)
		{
			// When the top nest was never marked as ordered but needs no reordering, this
			// transformation may proceed anyway.
			boolean isReOrderingRequired = OrderCogMDXNestNodesByHierarchyAndLevel.isReOrderingRequiredForCogMDXNests(pass3TransformationApplication, env);
	        if(isReOrderingRequired)
	        {
                traceNodeCondition(false, "OrderCogMDXNestNodesByHierarchyAndLevel must be applied first.", trace);
				return false;
	        }
		}
		
        final IHierarchy hier = targetGroupNode.getFirstSetHierarchy();
        CogMDXNest lastNonSameHierGroupNode = targetGroupNode;
        // Follow the nested chain through child 1; only a later non-measure nest on a different
        // hierarchy makes relocation worthwhile. Same-hierarchy nests are skipped over; the walk
        // stops at a measure nest.
        while (lastNonSameHierGroupNode.getNumberChildren() > 1)
        {
            lastNonSameHierGroupNode = (CogMDXNest)lastNonSameHierGroupNode.getChild(1);
            IHierarchy h = lastNonSameHierGroupNode.getFirstSetHierarchy();
            if (h.getDimension().isMeasuresDimension())
            {
                break;
            }
            if (!h.equals(hier))
            {
                traceNodeCondition(true, "The CogMDXNest for the showall data item needs to be relocated.", trace);
                return true;
            }
        }
		
        traceNodeCondition(false, "The CogMDXNest for the showall data item doesn't need to be relocated.", trace);
		return false;
	}

  public void apply(IXQEQueryNode queryNode, PlanningEnvironment env)
	{
        final CogMDXNest targetGroupNode = (CogMDXNest)queryNode;
		final IHierarchy hier = targetGroupNode.getFirstSetHierarchy();
		
		final List<IXQEQueryNode> sameHierSets = new ArrayList<IXQEQueryNode>() ;
		final List<Map<String,Object>> nodeProperties = new ArrayList<Map<String,Object>>(); 
		
		// Child 0 of each CogMDXNest holds its set expression; sets and their properties are
		// collected in parallel lists so index i of one always matches index i of the other.
		sameHierSets.add(targetGroupNode.getChild(0));
		nodeProperties.add(targetGroupNode.getProperties());
		
		final IXQEQueryNode targetExpresion = targetGroupNode.getChild(0);
		
		// collect the ancestor nodes with the same hierarchy; those with a different
		// expression are put in front
		CogMDXNest topSameHierGroupNode = targetGroupNode;
		// Ancestors on the same hierarchy are gathered until the first one on a different
		// hierarchy. Those with the target's expression go after it, the others go to the front,
		// so the final order puts unrelated same-hierarchy sets first.
		while(null != topSameHierGroupNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST))
		{
			final CogMDXNest ancestorNode = (CogMDXNest)topSameHierGroupNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
			final IHierarchy ancestortHier = ancestorNode.getFirstSetHierarchy();
			
			if(ancestortHier.equals(hier) == false)
			{
				break;
			}
			
			topSameHierGroupNode = ancestorNode;
			final IXQEQueryNode topSameHierNodeExpression = topSameHierGroupNode.getChild(0);
			if(topSameHierNodeExpression.isSameExpression(targetExpresion, true))
			{
				sameHierSets.add(topSameHierGroupNode.getChild(0));
				nodeProperties.add(topSameHierGroupNode.getProperties());
			}
			else
			{
				sameHierSets.add(0, topSameHierGroupNode.getChild(0));
				nodeProperties.add(0, topSameHierGroupNode.getProperties());
			}
		}
		final CogMDXNest topSameHierNode = topSameHierGroupNode;
		
		// get all nested nodes with same hierarchy down to the last non-measure node
		CogMDXNest bottomSameHierGroupNode = targetGroupNode;
		CogMDXNest lastNonSameHierNode = targetGroupNode;
		// Descend until a measure nest or the chain's end; lastNonSameHierNode ends on the deepest
		// non-measure nest, which is where the show all set must finish.
		while(lastNonSameHierNode.getNumberChildren() > 1)
		{
			final CogMDXNest nestedNode = (CogMDXNest)lastNonSameHierNode.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_NEST);
			final IHierarchy nestedHier = nestedNode.getFirstSetHierarchy();
			
			if(nestedHier.getDimension().isMeasuresDimension())
			{
				break;
			}
			
			if(nestedHier.equals(hier))
			{
				bottomSameHierGroupNode = nestedNode;
				sameHierSets.add(bottomSameHierGroupNode.getChild(0));
				nodeProperties.add(bottomSameHierGroupNode.getProperties());
			}
			
			lastNonSameHierNode = nestedNode;
		}
		
		// remove the nodes
		for(IXQEQueryNode setNode : sameHierSets)
		{
			setNode.detach();
		}
		
		CogMDXNest calculateFrom = bottomSameHierGroupNode;
		CogMDXNest calculateTo = topSameHierNode;
		
		// move the sets below the bottom same hier node up, starting at the top same hier node
		while(calculateFrom != lastNonSameHierNode)
		{
			calculateFrom = (CogMDXNest)calculateFrom.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_NEST);
			
			final IXQEQueryNode child = calculateFrom.getChild(0).detach();
			final Map<String, Object> properties = calculateFrom.getProperties();
			
			calculateTo.addChild(child, 0);
			OrderCogMDXNestNodesByHierarchyAndLevel.transferCogMDXNestProperties(calculateTo, properties);
			
			calculateTo = (CogMDXNest)calculateTo.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_NEST);
		}
		
		// put the same hier sets into the remaining nodes
		int numItems = sameHierSets.size();
		// The collected sets fill the remaining shells in list order. calculateTo is not advanced
		// after the last one, because that shell is lastNonSameHierNode and may have no nested
		// CogMDXNest.
		for(int i = 0; i < numItems; i++)
		{
			calculateTo.addChild(sameHierSets.get(i), 0);
			OrderCogMDXNestNodesByHierarchyAndLevel.transferCogMDXNestProperties(calculateTo, nodeProperties.get(i));
			
			if(i < (numItems - 1))
			{
				calculateTo = (CogMDXNest)calculateTo.getFirstChildByType(OLAPNodeTypeEnum.COGMDX_NEST);
			}
		}
	}
}
