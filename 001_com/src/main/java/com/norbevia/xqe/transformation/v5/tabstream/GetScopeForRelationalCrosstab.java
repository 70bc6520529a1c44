/*
 * Fills a relational crosstab result definition's scope list with sets of value set names. For
 * each edge, apply pairs aggregate groups with their summary detail groups and later measures with
 * earlier sibling measures. It then walks every leaf edge group's path up to the edge and stores
 * one name set per path as that edge's scope. crossjoinEdges combines one set from each edge,
 * skipping the report measure edge, and appends every union to the definition's scope. The node
 * condition admits only an existing, still-empty scope list, so the work runs once.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public final class GetScopeForRelationalCrosstab extends Transformation {
	
	public GetScopeForRelationalCrosstab()
	{
		super.mName = "Get scope for Relational CrossTab.";
		super.mPassNumbers = new int[] {3};
		super.mTypes = new int[] {V5NodeTypeEnum.QUERYRESULTDEFINITION};
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)	
	{
		V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
		V5Query v5Query = v5QRD.getV5Query();
		V5Selection selection = v5Query.getV5Selection();
		
		// we need to get edges with group by item not all aggreate
		int reportMeasureEdgeId = -1;
		IXQEQueryNode reportMeasureEdge = null;
		String reportMeasureValueSetName = null;
		// element in edge group is measure but always aggregate one
		HashSet<String> measureValueSetNames = new HashSet<String>();

		IXQEQueryNode[] edges = node.getChildrenOfType(V5NodeTypeEnum.EDGE);
		for(IXQEQueryNode edge: edges)
		{
			// iterate all edge group and find aggregate item

			// For singleton dataItem on edge, don't need decompose. 
			IXQEQueryNode[] v5Grps = edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);
			// An edge without edge groups gets no scope property and is passed through by
			// crossjoinEdges.
			if(v5Grps.length == 0)
			{
				// no scope for a simple edge
				continue;
			}
			else if(v5Grps.length == 1)
			{
				/*
				 * cases:
				 *  1) {[Great Outdoor]}
				 *  2) {[Company Sales].[Max(Revenue)] }
				 */
				V5ValueSet valueSet = (V5ValueSet)v5Grps[0].getFirstChildByType(V5NodeTypeEnum.VALUESET);
				String refItem = valueSet.getRefDataItemProperty();
				V5DataItem item = selection.getDataItemByRefName(refItem);
				
				// A lone non-OLAP fact group makes its edge the report measure edge. When several
				// edges qualify, the highest edge id wins; for example, with ids 0 and 2, edge 2
				// is kept. Scope is still built for that edge, but crossjoinEdges ignores it.
				if(!item.isOLAPConstruct() && TabStreamUtil.isFactItem(item))
				{
					// find later edge
					if(reportMeasureEdgeId == -1 || reportMeasureEdgeId < ((V5Edge)edge).getEdgeID())
					{
						reportMeasureEdgeId = ((V5Edge)edge).getEdgeID();
						reportMeasureEdge = edge;
						reportMeasureValueSetName = valueSet.getNameProperty();
					}
				}
			}
			ArrayList<HashSet<String>> edgeScope = new ArrayList<HashSet<String>>();
			
			// relationship between aggregate edge group(with measure) to summary edge group(with dimension)
			HashMap<IXQEQueryNode, IXQEQueryNode> aggregateMap = getAggregateAssociation(v5Grps, selection, measureValueSetNames, env);
			int i = 0;
			for(i = 0; i< v5Grps.length; i++)
			{
				IXQEQueryNode v5GrpTmp = v5Grps[i].getFirstChildByType(V5NodeTypeEnum.EDGEGROUP);
				if(v5GrpTmp!=null)
					v5Grps[i]=null;
			}
			
			// relationship between measure to associate leaf
			HashMap<IXQEQueryNode, IXQEQueryNode> measureMap = getMeasureAssociation(v5Grps, selection, aggregateMap, measureValueSetNames);
			
			// get a flat structure(all edge groups and parent edge groups in case below Or and Comma)
			// top edge group is first in list
			ArrayList<ArrayList<IXQEQueryNode>> flatList = new ArrayList<ArrayList<IXQEQueryNode>>();
			
			for(IXQEQueryNode v5Grp:v5Grps)
			{
				if(v5Grp != null)// only leaf edge groups are left in the array
				{
					// Collects the leaf's edge-group ancestors up to the edge and reverses them so
					// the top group comes first; a leaf Q under Year gives [Year, Q].
					ArrayList<IXQEQueryNode> list = new ArrayList<IXQEQueryNode>();
					list.add(v5Grp);
					IXQEQueryNode parent = v5Grp.getParent();
					while(parent != null && parent.getType() != V5NodeTypeEnum.EDGE)
					{
						if(parent.getType() == V5NodeTypeEnum.EDGEGROUP)
						{
							list.add(parent);
						}
						parent = parent.getParent();
					}
					
					Collections.reverse(list);
					flatList.add(list);
				}
			}
			// Paths through an aggregate or a paired measure return null and are left out, so an
			// edge's scope list can end up empty.
			for(ArrayList<IXQEQueryNode> list: flatList)
			{
				HashSet<String> s = createAEdgeScope(list, selection, aggregateMap, measureMap);
				if(s!=null)
					edgeScope.add(s);
			}
			edge.setPropertyValue("scope", edgeScope);
		}
		int pos = 0;
		LinkedList<HashSet<String>> stack = new LinkedList<HashSet<String>>();
		crossjoinEdges(edges, pos, stack, reportMeasureEdge);

		// now report measure scope to scope list
		if(reportMeasureValueSetName != null) 
		{
			HashSet<String> tmp = new HashSet<String>();
			ArrayList<HashSet<String>> scope = TabStreamUtil.getScopeProperty(v5QRD);
			for(HashSet<String> s: scope)
			{
				tmp.clear();
				tmp.addAll(s);
				tmp.retainAll(measureValueSetNames);
				if(tmp.isEmpty())
					s.add(reportMeasureValueSetName);
			}
		}
	}
	
	/**
	 * Non-OLAP facts become measures. An OLAP construct with no summary detail group that needs
	 * decomposing is also a measure. Any other OLAP construct is mapped to its detail group, which
	 * may be null, so being a key alone marks the group as aggregate.
	 */
	protected HashMap<IXQEQueryNode, IXQEQueryNode> getAggregateAssociation(IXQEQueryNode[] v5Grps, V5Selection selection, 
			                                                                HashSet<String> measureValueSetNames, PlanningEnvironment env)
	{
		HashMap<IXQEQueryNode, IXQEQueryNode> aggregateMap = new HashMap<IXQEQueryNode, IXQEQueryNode>();

		// find all aggreate ones first
		for(IXQEQueryNode aGrp: v5Grps)
		{
			V5ValueSet valueSet = (V5ValueSet) aGrp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
			String refItem = valueSet.getRefDataItemProperty();
			V5DataItem item = selection.getDataItemByRefName(refItem);
			
			if(!item.isOLAPConstruct())
			{
				// add measure to not visible list
				if(TabStreamUtil.isFactItem(item))
				{
					measureValueSetNames.add(valueSet.getNameProperty());
				}
			}
			else
			{
				IXQEQueryNode detailEdgeGroup = TabStreamUtil.getReportSummaryDetailEdgeGroup(valueSet, item, null);
				if(detailEdgeGroup == null && TabStreamUtil.needDecompose(env, item))
				{
					measureValueSetNames.add(valueSet.getNameProperty());
				}
				else
				{
					aggregateMap.put(aGrp, detailEdgeGroup);
				}
			}
		}
		return aggregateMap;
	}

	/**
	 * Pairs each leaf measure that has no edge groups below it with the first earlier sibling that
	 * is also such a measure. Example: siblings Year, Revenue and Cost, with Revenue and Cost as
	 * measures, map Cost to Revenue and leave Revenue unpaired.
	 */
	protected HashMap<IXQEQueryNode, IXQEQueryNode> getMeasureAssociation(IXQEQueryNode[] v5Grps, V5Selection selection, HashMap<IXQEQueryNode, IXQEQueryNode> aggregateMap, HashSet<String> measureValueSetNames)
	{
		HashMap<IXQEQueryNode, IXQEQueryNode> measureMap = new HashMap<IXQEQueryNode, IXQEQueryNode>();
		for(IXQEQueryNode aGrp: v5Grps)
		{
			if(aGrp == null || aggregateMap.containsKey(aGrp))
			{
				// not leaf
			}
			else
			{
				V5ValueSet valueSet = (V5ValueSet) aGrp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
				String vsName = valueSet.getNameProperty();
				// leaf level
				if(measureValueSetNames.contains(vsName))
				{
					// leaf and measure
					if(aGrp.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false).length > 0)
					{
						// series
					}
					else
					{
						IXQEQueryNode[] siblings = aGrp.getParent().getChildrenOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP);
						for(IXQEQueryNode sibling: siblings)
						{
							// only siblings before this measure are considered
							if(sibling == aGrp)
							{
								break;
							}
							
							V5ValueSet vSet = (V5ValueSet) sibling.getFirstChildByType(V5NodeTypeEnum.VALUESET);
							vsName = vSet.getNameProperty();
							if(measureValueSetNames.contains(vsName))
							{
								if(sibling.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false).length == 0)
								{
									measureMap.put(aGrp, sibling);
									break;
								}
							}
						}
					}
				}
			}
		}
		return measureMap;
	}	
	
	/**
	 * Returns null if any group on the path is a key of either map, since those groups are folded
	 * into their partners' scope. Otherwise each group adds its own name, the names of measures
	 * paired to it, and the child group names of every aggregate whose detail group it is. With
	 * Cost paired to Revenue, the path [Year, Revenue] yields Year, Revenue and Cost.
	 */
	protected HashSet<String> createAEdgeScope(ArrayList<IXQEQueryNode> v5Groups, V5Selection selection, 
	                                           HashMap<IXQEQueryNode, IXQEQueryNode> aggregateMap, HashMap<IXQEQueryNode, IXQEQueryNode> measureMap)
	{
		HashSet<String> scope = new HashSet<String>();

		for(IXQEQueryNode aGrp: v5Groups)
		{
			if(aggregateMap.containsKey(aGrp) || measureMap.containsKey(aGrp))
			{
				// no scope for a path through an aggregate or associated measure group
				return null;
			}
			else
			{
				V5ValueSet vSet = (V5ValueSet) aGrp.getFirstChildByType(V5NodeTypeEnum.VALUESET);
				String vname = vSet.getNameProperty();
				scope.add(vname);
				if(measureMap.containsValue(aGrp))
				{
					for (Map.Entry<IXQEQueryNode, IXQEQueryNode> e : measureMap
							.entrySet()) {
						if (e.getValue() != aGrp) {
							continue;
						}
						IXQEQueryNode aMeasureGrp = e.getKey();
						vSet = (V5ValueSet) aMeasureGrp
								.getFirstChildByType(V5NodeTypeEnum.VALUESET);
						vname = vSet.getNameProperty();
						scope.add(vname);
					}
				}
				if(aggregateMap.containsValue(aGrp))
				{
					for (Map.Entry<IXQEQueryNode, IXQEQueryNode> e : aggregateMap.entrySet()) {
						if (e.getValue() != aGrp) {
							continue;
						}
						IXQEQueryNode aSummaryGrp = e.getKey();
						IXQEQueryNode[] childEdgeGroups = aSummaryGrp
								.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
						for (IXQEQueryNode child : childEdgeGroups) {
							vSet = (V5ValueSet) child
									.getFirstChildByType(V5NodeTypeEnum.VALUESET);
							vname = vSet.getNameProperty();
							scope.add(vname);
						}
					}
				}
			}			
		}        
		return scope;
	}
	
	/**
	 * Depth-first cross product in array order: an edge with scope pushes each of its sets in
	 * turn, recurses, then pops. Edges {a},{b} and {c},{d} add {a,c}, {a,d}, {b,c} and {b,d}. An
	 * empty scope list adds nothing on that branch, and when no edge contributes, one empty set is
	 * added.
	 */
	protected void crossjoinEdges(IXQEQueryNode[] edges, int pos, LinkedList<HashSet<String>> stack, IXQEQueryNode reportMeasureEdge)
	{
		IXQEQueryNode edge = edges[pos];
		ArrayList<HashSet<String>> edgeScope = TabStreamUtil.getScopeProperty(edge);		

		if(pos == edges.length - 1)
		{
			if(edgeScope != null && edge != reportMeasureEdge)
			{
				for(HashSet<String> s: edgeScope)
				{	
					stack.addLast(s);				
					// Edges are direct children of the result definition, so their parent is the
					// definition whose scope is extended.
					addScope(edge.getParent(), stack);
					stack.removeLast();
				}
			}
			else
			{
				addScope(edge.getParent(), stack);
			}
		}
		else
		{
			if(edgeScope != null && edge != reportMeasureEdge)
			{
				for(HashSet<String> s: edgeScope)
				{
					stack.addLast(s);
					crossjoinEdges(edges, pos + 1, stack, reportMeasureEdge);
					stack.removeLast();
				}
			}
			else
			{
				crossjoinEdges(edges, pos + 1, stack, reportMeasureEdge);
			}
		}    
	}
	
	/**
	 * Merges the stacked sets into a new set, leaving them unchanged, and appends it to the node's
	 * scope list.
	 */
	protected void addScope(IXQEQueryNode qrd, LinkedList<HashSet<String>> stack)
	{
		ArrayList<HashSet<String>> scope = TabStreamUtil.getScopeProperty(qrd);
		HashSet<String> s = new HashSet<String>();
		for(HashSet<String> edgeScope: stack)
		{
			s.addAll(edgeScope);
		}		
		scope.add(s);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		boolean status = false;
		
		// only do once
		ArrayList<HashSet<String>> scope = TabStreamUtil.getScopeProperty(node);
		// Only a present but still-empty list passes; once apply has added combinations, the
		// transformation is skipped.
		status = scope != null && scope.isEmpty();
		if(status){
			traceNodeCondition(status, "need to get scope.",trace);
		}else{
			traceNodeCondition(status, "scope is not required or has been done.",trace);
		}
		return status;
	}
}
