/*
 * Removes data item references from a group body, header or footer when their MDX set repeats a
 * set already projected by an enclosing value set on the same edge, and records the removed column
 * as a replica of that ancestor's rowset. The query and node conditions are checked first: the
 * query condition rejects edges with spacer lists, and the node condition runs the same upward
 * walk as apply, without changing anything, to find at least one reference that qualifies. apply
 * then repeats the walk and detaches each reference that matches. It moves projected-property
 * children and may detach the node or its value set's parent once they are empty. The walk and
 * apply share the node's "RSAPIEdgeRowset" property, which apply fills in when it is missing.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.List;

public class RemoveReplicasFromGroupBodyHeaderFooter extends AbstractV5ToCogMDXTransformation
{
	// error string
	private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable."; //$NON-NLS-1$
  
	public RemoveReplicasFromGroupBodyHeaderFooter()
	{
		// Runs only in pass 3, on nodes of the three group types listed below.
		mName = "Remove replicas from groupBody, groupHeader and groupFooter."; //$NON-NLS-1$

		mPassNumbers = new int[1];
		mPassNumbers[0] = 3;
		
		mTypes = new int[3];
		mTypes[0] = V5NodeTypeEnum.GROUPBODY;
		mTypes[1] = V5NodeTypeEnum.GROUPHEADER;
		mTypes[2] = V5NodeTypeEnum.GROUPFOOTER;
	}
	
	/**
	 * This method applies this transformation.
	 * @param node The node that this transformation will act on.  
	 * @param environment The environment to use for this transformation.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// result set
		RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		
		// edge
		V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		
		// mdx query object
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Collected once for the whole MDX query; a reference named in any filter's scope is left
		// in place at every ancestor level.
		IXQEQueryNode[] cogSummaryFilters = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
		
		V5ValueSet v5ValueSet = (V5ValueSet)node.getParent();
			
		// A rowset cached on the node takes precedence; otherwise the parent value set's rowset is
		// used, and it may still be null here.
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
		if(rowset == null)
		{
			rowset = v5ValueSet.getRSAPIEdgeRowset();
		}
		V5ValueSet ancestorValueSet = v5ValueSet;
		
		int[] summaryTypes = {V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
		IXQEQueryNode parentRefSet = null;
		// parentRefSet is set only when the value set belongs to a referenced data item, in which
		// case its child 0 is that item's set.
		if(v5ValueSet.getRefDataItemProperty() != null)
		{
			parentRefSet = v5ValueSet.getChild(0);
		}
		
		// The search starts at the enclosing value set when there is no ref set, or when the node
		// is a header or footer, provided child 0 is a V5 node. Otherwise the body of a referenced
		// value set is compared against its own parent set first.
		if((parentRefSet == null || node.isOfTypes(summaryTypes))
			&& ((v5ValueSet.getChild(0)).isOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE)))
		{
			ancestorValueSet = (V5ValueSet)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
		}
		
		// Each pass compares every remaining reference with one ancestor's set, moving outward
		// until the node is emptied or no value set is left.
		while(ancestorValueSet != null)
		{
			AbstractMDXNode propertySet = null;
			AbstractMDXNode ancestorSet = (AbstractMDXNode)ancestorValueSet.getChild(0);
			// A projected-property wrapper is unwrapped; propertySet keeps the inner set so a
			// property replica can be detected later.
			if(ancestorSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
			{
				ancestorSet = (AbstractMDXNode)ancestorSet.getChild(0);
				propertySet = ancestorSet;
			}
			RSAPIEdgeRowset ancestorRowset = ancestorValueSet.getRSAPIEdgeRowset();
			// Without a rowset no replica position can be recorded, so this level is skipped.
			if(ancestorRowset == null)
			{
				ancestorValueSet = (V5ValueSet)(ancestorValueSet).getAncestorOfType(V5NodeTypeEnum.VALUESET);
				continue;
			}
			// The children are read again at each ancestor level, so the list reflects references
			// detached at inner levels.
			IXQEQueryNode[] children = node.getChildren();
			
			for(IXQEQueryNode child: children)
			{
				V5DataItemRef v5DataItemRef = (V5DataItemRef)child;
				
				// don't try to replicate this ref in background
				// if it's one of the refs in the summary filters.
				boolean skipRefDataItemPresentInSummaryFilterScope = false;
				
				for(IXQEQueryNode cogSummaryFilter : cogSummaryFilters)
				{
					CogMDXSummaryFilter currSummaryFilter = (CogMDXSummaryFilter)cogSummaryFilter;
					List<String> scopedDataItemNames = currSummaryFilter.getScopedDataItemNames();
					
					for(String scopeDataItemName : scopedDataItemNames)
					{
						if(v5DataItemRef.getDataItemRefProperty().equals(scopeDataItemName))
						{
							skipRefDataItemPresentInSummaryFilterScope = true;
							break;
						}
					}
					
					if(skipRefDataItemPresentInSummaryFilterScope)
					{
						break;
					}
				}
				
				if(skipRefDataItemPresentInSummaryFilterScope)
				{
					continue;
				}
				
				AbstractMDXNode v5DataItemRefSet = (AbstractMDXNode)v5DataItemRef.getChild(0);
				
				// References whose first projected hierarchy belongs to the measures dimension are
				// never removed.
				if((v5DataItemRefSet.getHierarchyInfo() != null) &&
					(v5DataItemRefSet.getHierarchyInfo().getNumProjectedHierarchies() > 0) &&
					(v5DataItemRefSet.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()))
				{
					continue;
				}
				
				// If the reference is itself a projected property, its inner set is compared, and
				// propertySet now points at it.
				if(v5DataItemRefSet.getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
				{
					v5DataItemRefSet = (AbstractMDXNode)v5DataItemRefSet.getChild(0);
					propertySet = v5DataItemRefSet;
				}
				
				// set is the other operand for the property check. When the ancestor was the
				// property, set becomes the reference's set; otherwise it stays the ancestor's
				// set.
				AbstractMDXNode set = ancestorSet;
				if(set == propertySet)
				{
					set = v5DataItemRefSet;
				}
				
		        IHierarchy hier = null;
		        if((v5DataItemRefSet.getHierarchyInfo() != null) && (v5DataItemRefSet.getHierarchyInfo().getNumProjectedHierarchies() > 0))
		        {
		        	hier = v5DataItemRefSet.getHierarchyInfo().getProjectedHierarchy(0);
		        }
				
				// A replica is only possible when both sets project, as their first hierarchy, the
				// same hierarchy, and that hierarchy is not a shell.
				boolean applyTransf = (hier != null) && !hier.isShell() && (ancestorSet.getHierarchyInfo().getNumProjectedHierarchies() > 0) && 
						ancestorSet.getHierarchyInfo().getProjectedHierarchy(0).equals(hier);
	
				if(applyTransf)
				{
			        // An identical expression qualifies unless the ancestor set depends on context
			        // from that hierarchy.
			        applyTransf = ancestorSet.isSameExpression(v5DataItemRefSet, true);
			        if(applyTransf && ancestorSet.isContextDependent(hier))
			        {
			        	applyTransf = false;
			        }
			        if( !applyTransf && (propertySet != null) && 
			        	(set != null))
			        {
			        	applyTransf =  RemoveReplicasWithinDetailValueSet.isPropertyReplica(propertySet, set, null);
			        }
					if( !applyTransf && (propertySet == null))
					{
						// outerProvidesContext holds when the node's rowset differs from the
						// ancestor's rowset and from its grouping rowset. Example: rowset 4,
						// ancestor 2, grouping rowset 2 gives false; with grouping rowset 3 it
						// gives true.
						boolean outerProvidesContext = (rowset.getRowsetId() != ancestorRowset.getRowsetId()) &&
													((rowset.getGroupingRowset() == null) || 
													 (rowset.getGroupingRowset().getRowsetId() != ancestorRowset.getRowsetId() ));
						applyTransf =  RemoveReplicasWithinDetailValueSet.isMemberReplica(v5DataItemRefSet, ancestorSet, outerProvidesContext);
					}
				}
		
				if(applyTransf)
				{
					// Marks this edge so that its path elements are reinserted for the removed
					// columns.
					rsapiDataset.addXV5ReinsertEdgePathElementsTarget(XQEIntegerPool.getInteger(v5Edge.getEdgeID()));
					// Caches the reference's rowset on the node, so later references and later
					// condition checks use the same rowset.
					if(rowset == null)
					{
						rowset = v5DataItemRef.getRSAPIEdgeRowset();
						node.setPropertyValue("RSAPIEdgeRowset", rowset);
					}
					String dataItemRefName = v5DataItemRef.getDataItemRefProperty();
					
					// The ordinal is found by reference name, then by the "orgName" property. It
					// stays -1 if neither name is in the rowset.
					int dataItemOrdinal = rowset.getDataItemOrdinalByName(dataItemRefName);
					if(dataItemOrdinal == -1)
					{
						dataItemRefName = (String)v5DataItemRef.getPropertyValue("orgName");
						if(dataItemRefName != null)
						{
							dataItemOrdinal = rowset.getDataItemOrdinalByName(dataItemRefName);
						}
					}
					
					// When the reference was a property, the ancestor set gets a property wrapper
					// if it has none. Every child after index 0 of the reference's wrapper is then
					// moved under it, leaving only the set behind.
					if(v5DataItemRefSet.getParent().getType() == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
					{
						if(ancestorSet.getParent().getType() != OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY )
						{
							ancestorSet.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY));
						}
						while(v5DataItemRefSet.getParent().getNumberChildren() > 1)
						{
							// move the remaining property children over to the ancestor's property node
							ancestorSet.getParent().addChild(v5DataItemRefSet.getParent().detachChild(1));
						}
					}
					
					// The position of the column in this node's rowset is registered as a replica
					// of the ancestor's rowset.
					RSAPIEdgeElementPosition edgeElementPosition = new RSAPIEdgeElementPosition(rowset,dataItemOrdinal);
					ancestorRowset.addReplicaOfThis(edgeElementPosition, -1);
					
					// A header or footer whose replica is the parent value set's own set cannot
					// aggregate, so the column is flagged as erroneous. A severity-1 planning
					// message naming the aggregation type none and the reference is also raised.
					if(ancestorValueSet == v5ValueSet && node.isOfTypes(summaryTypes))
					{
						rowset.addErroneousColumn(dataItemOrdinal);
						
						int aSeverity = 1;
						// raise appropriate error message
						environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
								XQEMessageKeys.PLN_AggregationTypeNone, V5RollupAggregateEnum.NONE.getName(), dataItemRefName));

					}
					
					//remove reference of this obsolete dataitemref from sortitem
					for(IXQEQueryNode v5ValueSetChild : v5ValueSet.getChildren())
					{
						// Sort items of the parent value set that name the removed reference are
						// detached, but only when the match came from an outer value set.
						if(v5ValueSetChild.getType() == V5NodeTypeEnum.SORTITEM)
						{
							V5SortItem v5SortItem = (V5SortItem)v5ValueSetChild;
							//get refDataItem and compare with dataItemRefName
							if(ancestorValueSet != v5ValueSet)
							{
								if(v5SortItem.getRefDataItem().equals(dataItemRefName))
								{
									v5SortItem.detach();
								}
							}
						}
					}
					v5DataItemRef.detach();
				}
				// These resets clear the pointers to this reference's set, so the next child
				// starts from the ancestor's own state.
				if(set == v5DataItemRefSet)
				{
					set = null;
				}
				if(propertySet == v5DataItemRefSet)
				{
					propertySet = null;
				}
			}
			
			// Once every reference has been removed the node itself is detached, and outer levels
			// are not visited.
			if(node.getNumberChildren() == 0)
			{
				node.detach();
				break;
			}
			ancestorValueSet = (V5ValueSet)(ancestorValueSet).getAncestorOfType(V5NodeTypeEnum.VALUESET);
		}
		
		// A value set with no referenced item that is left with no children is removed together
		// with its parent, when it was that parent's only child.
		if( (v5ValueSet.getRefDataItemProperty() == null) &&
			(v5ValueSet.getNumberChildren() == 0) &&
			(v5ValueSet.getParent().getNumberChildren() == 1) )
		{
			v5ValueSet.getParent().detach();
		}
		 
	}
	
	/**
	 * Rejects the node when its edge, or any edge group under that edge, has a spacer list.
	 * Otherwise it returns true exactly when the node has an enclosing edge, and it appends the
	 * reason to traceMsg when one is given.
	 */
	public static boolean queryCondition(IXQEQueryNode node, PlanningEnvironment environment, StringBuilder traceMsg)
	{
		// select apply if there is no spacer in the header/body/footer
		V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
		final String reason = "Edge has crosstab spaces."; //$NON-NLS-1$
		if( v5Edge.getSpacerList() != null )
		{
			if( traceMsg != null )
			{
				traceMsg.append( reason );
			}
			return( false );
		}

		IXQEQueryNode[] sameEdgeGroups = v5Edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false);

		for(IXQEQueryNode sameEdgeGroup : sameEdgeGroups)
		{
			V5EdgeGroup currEdgeGroup = (V5EdgeGroup)sameEdgeGroup;

			if(currEdgeGroup.getSpacerList() != null)
			{
				if( traceMsg != null )
				{
					traceMsg.append( reason );
				}
				return( false );
			}
		}


		boolean status = false;

		if( node.getAncestorOfType(V5NodeTypeEnum.EDGE) != null )
		{
			status = true;
			if( traceMsg != null )
			{
				traceMsg.append( "The node is within a V5Edge." ); //$NON-NLS-1$
			}
		}
		else
		{
			if( traceMsg != null )
			{
				traceMsg.append( "The node is not within a V5Edge." ); //$NON-NLS-1$
			}
		}
		
		return status;
	}

	/**
	 * This method returns whether the node meets conditions
	 * to have this transformation applied to the node. 
	 * @param node The node to test as a candidate for application
	 * of this transformation. 
	 * @param environment The environment to use for this transformation.
	 * @return Returns whether the query condition has been met.
	 * When this method returns true, the transformation is to
	 * be encouraged by the transformation controller to transform
	 * the 'node'.  
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// The base class check must pass first; its failure is traced with the generic message.
		if( !super.passesQueryCondition( node, environment ) ) 
		{
			traceQueryCondition( false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace );
			return( false );
		}

		StringBuilder traceMsg = null;
		// Bit 1 of the trace level turns on message collection. With a null builder,
		// queryCondition skips all text.
		if( trace != null && (trace.getTraceLevel() & 1) != 0 )
		{
			traceMsg = new StringBuilder();
		}

		boolean status = queryCondition( node, environment, traceMsg );

		if( traceMsg != null )
		{
			traceQueryCondition( status, traceMsg.toString(), trace );
		}

		return( status );
	}
	
	/**
	 * Read-only form of the walk in apply. It returns true at the first reference that would be
	 * removed, and false with a reason otherwise.
	 */
	public static boolean nodeCondition(IXQEQueryNode node, StringBuilder traceMsg)
	{
		// Every child must have an abstract MDX node as child 0, because apply casts each child's
		// first child to that type.
		if (node.getNumberChildren() == 0)
		{
			if( traceMsg != null ){ traceMsg.append( "This node has no child." );	}
			return( false );
		}
		int i = 0;
		while (i < node.getNumberChildren())
		{
			IXQEQueryNode v5DataItemRef = node.getChild(i);
			if (v5DataItemRef == null ||
				v5DataItemRef.getNumberChildren() == 0 ||
				!(v5DataItemRef.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)))	
			{
				if( traceMsg != null )
				{
					traceMsg.append( "Target node's child V5DataItemRef is not an AbstractMDXNode." );
				}
				return( false );
			}
			i = i+1;
		}
		IXQEQueryNode parentValueSet = node.getParent();
	    if( (parentValueSet != null) &&
	    	(parentValueSet.getType() == V5NodeTypeEnum.VALUESET))
	    {
			IXQEQueryNode parentRefSet = null;
			if(((V5ValueSet)parentValueSet).getRefDataItemProperty() != null)
			{
				parentRefSet = parentValueSet.getChild(0);
			}
	
			RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
			if(rowset == null)
			{
				rowset = ((V5ValueSet)parentValueSet).getRSAPIEdgeRowset();
			}
			
			V5ValueSet ancestorValueSet = (V5ValueSet)parentValueSet;
			
			int[] summaryTypes = {V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
			// Unlike apply, this does not check the category of the parent's child 0. It fails
			// when no outer value set exists to compare against.
			if(parentRefSet == null || node.isOfTypes(summaryTypes))
			{
				ancestorValueSet = (V5ValueSet) parentValueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
				if(ancestorValueSet == null)
				{
					if( traceMsg != null )
					{
						traceMsg.append( "This node's parent is not nested under another V5ValueSet." );
					}
					return( false );
				}
			}
			
			MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
			IXQEQueryNode[] cogSummaryFilters = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER, false);
			
			while(ancestorValueSet != null)
			{
				AbstractMDXNode propertySet = null;
				
				// Each ancestor whose set is not an MDX node ends the check with false, even if an
				// outer ancestor could match.
				if(ancestorValueSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) == false)
				{
					if( traceMsg != null )
					{
						traceMsg.append( "Ancestor value set set is not an AbstractMDXNode." );
					}
					return( false );
				}
				// Above the parent level, an ancestor value set must be the only value set under
				// its own parent.
				if(ancestorValueSet != parentValueSet && 
					(ancestorValueSet.getParent().getChildrenOfType(V5NodeTypeEnum.VALUESET).length > 1))
				{
					if( traceMsg != null )
					{
						traceMsg.append( "Ancestor valueSet's parent has multiple V5ValueSet children." );
					}
					return( false );
				}
				
				AbstractMDXNode ancestorSet = (AbstractMDXNode)ancestorValueSet.getChild(0);
				RSAPIEdgeRowset ancestorRowset = ancestorValueSet.getRSAPIEdgeRowset();
				
				// As in apply, an ancestor without a rowset is passed over.
				if(ancestorRowset == null)
				{
					ancestorValueSet = (V5ValueSet)(ancestorValueSet).getAncestorOfType(V5NodeTypeEnum.VALUESET);
					continue;
				}
	
				if(ancestorSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
				{
					ancestorSet = (AbstractMDXNode)ancestorSet.getChild(0);
					propertySet = ancestorSet;
				}
				IXQEQueryNode[] children = node.getChildren();
				for(IXQEQueryNode child : children)
				{
					V5DataItemRef v5DataItemRef = (V5DataItemRef)child;
					AbstractMDXNode v5DataItemRefSet = (AbstractMDXNode)v5DataItemRef.getChild(0);
					
					if(v5DataItemRefSet.getHierarchyInfo() != null)
					{
						if((v5DataItemRefSet.getHierarchyInfo().getNumProjectedHierarchies() > 0) &&
							(v5DataItemRefSet.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()))
						{
							continue;
						}
					}
					
					// don't try to replicate this ref in background
					// if it's one of the refs in the summary filters.
					{
						boolean skipRefDataItemPresentInSummaryFilterScope = false;
						
						for(IXQEQueryNode cogSummaryFilter : cogSummaryFilters)
						{
							CogMDXSummaryFilter currSummaryFilter = (CogMDXSummaryFilter)cogSummaryFilter;
							List<String> scopedDataItemNames = currSummaryFilter.getScopedDataItemNames();
							
							for(String scopeDataItemName : scopedDataItemNames)
							{
								if(v5DataItemRef.getDataItemRefProperty().equals(scopeDataItemName))
								{
									skipRefDataItemPresentInSummaryFilterScope = true;
									break;
								}
							}
							
							if(skipRefDataItemPresentInSummaryFilterScope)
							{
								break;
							}
						}
						
						if(skipRefDataItemPresentInSummaryFilterScope)
						{
							continue;
						}
					}
					if(v5DataItemRefSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
					{
						v5DataItemRefSet = (AbstractMDXNode)v5DataItemRefSet.getChild(0);
						propertySet = v5DataItemRefSet;
					}
					
					AbstractMDXNode set = ancestorSet;
					
					if(set == propertySet)
					{
						set = v5DataItemRefSet;
					}
					
					boolean applyTransf = false;
					
					if((v5DataItemRefSet.getHierarchyInfo() != null) && (v5DataItemRefSet.getHierarchyInfo().getNumProjectedHierarchies() > 0))
					{
		                IHierarchy hier = v5DataItemRefSet.getHierarchyInfo().getProjectedHierarchy(0);
						applyTransf = !hier.isShell() && (ancestorSet.getHierarchyInfo().getNumProjectedHierarchies() > 0) && 
								ancestorSet.getHierarchyInfo().getProjectedHierarchy(0).equals(hier);
	
						if(applyTransf)
						{
					        applyTransf = ancestorSet.isSameExpression(v5DataItemRefSet, true);
						
							if (applyTransf)
							{
					            if (ancestorSet.isContextDependent(hier))
					            {
									applyTransf = false;
								}
							}
							// Here outerProvidesContext is computed before the property check, and
							// when it holds, the ancestor set is passed to isPropertyReplica as
							// the third argument.
							boolean outerProvidesContext = (rowset.getRowsetId() != ancestorRowset.getRowsetId()) &&
															((rowset.getGroupingRowset() == null) || 
															 (rowset.getGroupingRowset().getRowsetId() != ancestorRowset.getRowsetId()));
							
			        		if(!applyTransf && 
		        	    		(propertySet != null) && (set != null) )
			        		{
			        			applyTransf =  RemoveReplicasWithinDetailValueSet.isPropertyReplica(propertySet, set,
			        																			outerProvidesContext ? ancestorSet : null);
			        		}
							if(!applyTransf && (propertySet == null))
							{
								applyTransf =  RemoveReplicasWithinDetailValueSet.isMemberReplica(v5DataItemRefSet, ancestorSet, outerProvidesContext);
							}
						}
					}
					if(applyTransf)
					{
						if( traceMsg != null )
						{
							traceMsg.append( "The transformation is applicable." );
						}
						// One qualifying reference at any level is enough for the node to pass.
						return( true );
					}
				}
				ancestorValueSet = (V5ValueSet)(ancestorValueSet).getAncestorOfType(V5NodeTypeEnum.VALUESET);
			}
			if( traceMsg != null )
			{
				traceMsg.append( THE_TRANSFORMATION_IS_NOT_APPLICABLE );
			}
			return( false );
	    }
	    else
	    {
			if( traceMsg != null )
			{
				traceMsg.append( "This node is not within a V5ValueSet." ); //$NON-NLS-1$
			}
			return( false );
	    }
	}
	
	/**
	 * Tests whether the node meets the conditions to have this
	 * transformation applied to it.
	 * @param node The node to test for this transformation.
	 * @param environment The environment to use for this transformation.
	 * @return Returns whether or not the node meets the conditions
	 * for having this transformation applied to it.  When the method
	 * returns true, the code which invokes the query node transformation
	 * should go ahead and invoke it from this node. 
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		StringBuilder traceMsg = null;
		// Same tracing rule as the query condition: bit 1 of the trace level enables message
		// collection.
		if( trace != null && (trace.getTraceLevel() & 1) != 0 )
		{
			traceMsg = new StringBuilder();
		}

		boolean status = nodeCondition( node, traceMsg );

		if( traceMsg != null )
		{
			traceNodeCondition( status, traceMsg.toString(), trace );
		}

		return( status );
	}
}
