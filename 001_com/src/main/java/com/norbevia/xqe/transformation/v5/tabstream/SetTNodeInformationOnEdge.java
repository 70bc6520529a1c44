/*
 * Labels each value set under an edge of a mixed DMR relational result definition with how its
 * data item is served, resolving the item's relational OLAP decorations on the way. apply marks
 * the edge, builds one MixedDMRRelUtil parameter object from the enclosing result definition's
 * selection, then walks the edge groups depth first. processValueSet writes "dmr", "TBmeasure_", a
 * reused wrap name, or "TBlevel_" plus a level name onto each value set; a child reads its
 * parent's label, so parents must be labeled first. siblingsUseDimension picks the dimension id
 * passed to level wrapping.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class resolves TNode information on the Edge.
 */
public final class SetTNodeInformationOnEdge
	extends Transformation	
{

	/**
	 * Registers under pass 16 and for EDGE nodes only.
	 */
	public SetTNodeInformationOnEdge() 
	{		
		mName = "Set TNode Information on Edge.";
		mPassNumbers = new int[]{16};	
		mTypes = new int[]{
			V5NodeTypeEnum.EDGE			
			};			
	}
		
	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{		
		((V5Edge)node).setMixedDMRRelational(Boolean.TRUE);
		
		// The edge was marked mixed before any other work, which makes passesNodeCondition reject
		// it from then on.
		IXQEQueryNode qrd = node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Query query = ((V5QueryResultDefinition)qrd).getV5Query();
		
		// init
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();					
				
		param.selection = query.getV5Selection();	
			
		// collect definition/used levels and measures in data selection		
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);				
		
		// Only direct edge groups start here; nested ones are reached through processEdgeGroup.
		IXQEQueryNode[] children = node.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		for (int i = 0; i < children.length; i++) 
		{
			processEdgeGroup(children[i], param);
		}
	}
	
	/**
	 * This method is to go through the tree to process every edge group.
	 */
	protected void processEdgeGroup(IXQEQueryNode edgeGroup, MixedDMRRelUtil.MixedDMRRelParam param)
	{
		// process the value set
		V5ValueSet valueSet = (V5ValueSet)edgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
		// The group's value set is labeled before its child groups are visited, since
		// processValueSet on a child reads this label as its parent's.
		processValueSet(valueSet, param);		
		
		// continue with the children
		IXQEQueryNode[] children = edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		for (int i = 0; i < children.length; i++) 
		{
			processEdgeGroup(children[i], param);
		}
	}
		
	/**
	 * This method resolves the TNodes in the value set.
	 */
	protected void processValueSet(V5ValueSet valueSet, MixedDMRRelUtil.MixedDMRRelParam param)
	{
		String refDataItem = valueSet.getRefDataItemProperty();
		// Without a ref data item the method returns and sets no label.
		if(refDataItem == null)
			return;		
		
		V5ValueSet parentValueSet = null;
		// The value set's parent is its edge group; the grandparent is the enclosing edge group,
		// or the edge itself for a top-level group.
		IXQEQueryNode group = valueSet.getParent().getParent();
		if(group.getType() == V5NodeTypeEnum.EDGEGROUP)
		{
			parentValueSet = (V5ValueSet)group.getFirstChildByType(V5NodeTypeEnum.VALUESET);		
			String parentRefDataItem = parentValueSet.getRefDataItemProperty();
			// Same data item as the parent: the parent's label is copied and nothing is wrapped
			// again.
			if(refDataItem.equals(parentRefDataItem))
			{
				valueSet.setMixedDMRRelational(parentValueSet.getMixedDMRRelational());
				return;
			}
		}
		
		V5DataItem v5DataItem = param.selection.getDataItemByRefName(refDataItem);
		IXQEQueryNode[] tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		// An item without decoration nodes is labeled "dmr".
		if(tnodes.length == 0)
		{
			valueSet.setMixedDMRRelational("dmr");
			return;
		}
		
		Integer tp = null;
		for (int i = 0; i < tnodes.length; i++) 
		{
			RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];					
								
			tp = relOLAPDeco.getWrapType();
			if(tp == null)
			{				
				String[] aggrRollUp = new String[] {null, null, null};
				tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);
				// Only type 0 decorations are wrapped here, to measures; others are left for the
				// level step below.
				if(tp.intValue() == 0)
					MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
			}
		}	
		
		RelationalOlapDecorationNode tnode = MixedDMRRelUtil.getTNodeWrapToLevel(v5DataItem, param);				
		// Without a decoration to wrap to a level, the value set is labeled "TBmeasure_".
		if(tnode == null)
		{
			valueSet.setMixedDMRRelational("TBmeasure_");
			return;	
		}		
		
		int[] dimId = new int[] {-1};		
		// dimId stays -1 unless the parent value set carries a "TBlevel_" label.
		if(parentValueSet != null)
		{
			String parentType = parentValueSet.getMixedDMRRelational();
			if(parentType != null && parentType.startsWith("TBlevel_"))
			{
				// check if edge group has other siblings which wrap value to the dimension of the parent
				dimId[0] = siblingsUseDimension(group, parentType, valueSet.getParent());
			}
		}
					
		String levelName = null;
		String newName = null;		
		tp = tnode.getWrapType();
		if(tp != null && tp.intValue() == 1) 
		{
			// Already wrapped to a level: with more than one decoration, the existing wrap name,
			// or the ref object name when that is null, is reused as the label.
			if(tnodes.length != 1)
			{
				// reuse the name of the existing wrap
				String name = tnode.getWrapName();
				if(name == null)
					name = tnode.getWrapRefObjectName();
				valueSet.setMixedDMRRelational(name);
				return;
			}
			
			// clone the data item so that this value set gets its own level
			newName = refDataItem + valueSet.getNameProperty();
			v5DataItem = (V5DataItem)param.factory.deepCopyNode(v5DataItem);
			v5DataItem.setNameProperty(newName);
			v5DataItem.setPropertyValue("orgName", refDataItem);
			param.selection.addChild(v5DataItem);
			valueSet.setRefDataItemProperty(newName);
			// Re-read from the copy so the update below acts on the copy's decoration, not the
			// original's.
			tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
						
			levelName = MixedDMRRelUtil.updateClonedTNodeWrappedToLevel((RelationalOlapDecorationNode)tnodes[0], param, dimId);
			
			// point the group sorts to the cloned data item
			IXQEQueryNode[] sorts = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
			for(int i = 0; i < sorts.length; i++)
			{
				V5SortItem groupSort = (V5SortItem)sorts[i];
				String refName = groupSort.getRefDataItem();
				if(refDataItem.equals(refName))
					groupSort.setPropertyValue("refDataItem", newName);
			}
		} 
		else 
		{		
			String[] aggrRollUp = new String[] {null, null, null};
			// Not yet wrapped to a level: the type is computed and the decoration wrapped to a
			// level with dimId, passing on only slot 2 of the filled array.
			tp = MixedDMRRelUtil.getWrapType(tnode, param, aggrRollUp);
			levelName = MixedDMRRelUtil.wrapToLevel(tnode, param, dimId, aggrRollUp[2]);
		}
		
		// Child value sets read this label as parentType.
		valueSet.setMixedDMRRelational("TBlevel_".concat(levelName));		
	}
	
	/**
	 * Returns -1 when a child group of parentGroup other than group has a "TBlevel_" label with
	 * the same prefix up to its last underscore; otherwise the number after the last underscore of
	 * that prefix. For a parent label "TBlevel_d_2_x" the prefix is "TBlevel_d_2", so with no
	 * sibling sharing it the result is 2.
	 */
	protected int siblingsUseDimension(IXQEQueryNode parentGroup, String parentType, IXQEQueryNode group)
	{
		int idx = parentType.lastIndexOf("_");
		String dimName = parentType.substring(0, idx);
		IXQEQueryNode[] children = parentGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);
		for(int i = 0; i < children.length; i++)
		{
			IXQEQueryNode child = children[i];
			if(child != group)
			{
				V5ValueSet vs = (V5ValueSet)child.getFirstChildByType(V5NodeTypeEnum.VALUESET);
				String nm = vs.getMixedDMRRelational();
				if(nm != null && nm.startsWith("TBlevel_"))
				{
					idx = nm.lastIndexOf("_");
					String dimNm = nm.substring(0, idx);
					if(dimName.equals(dimNm))
						return -1;
				}
			}
		}			
		
		idx = dimName.lastIndexOf("_");
		String dimId = dimName.substring(idx + 1);
		// Integer.parseInt throws NumberFormatException when that tail is not a decimal integer.
		return Integer.parseInt(dimId);			
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
   	boolean status = false;		   	
   	
   	Boolean b = ((V5Edge)node).isMixedDMRRelational();
   	// Boxed Booleans are compared by reference, so any flag other than the Boolean.TRUE instance
   	// lets the check go on.
   	if(b == null || b != Boolean.TRUE)
   	{
   		status = true;
   	}
   	
   	if (status) 
	   {
	    	V5QueryResultDefinition qrd = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
	    	// An edge outside a result definition, or under one not flagged with Boolean.TRUE,
	    	// fails.
	    	if(qrd == null)
	    		status = false;
	    	else
	    	{	    		
	    		b = qrd.isMixedDMRRelational();
	    		if(b == null || b != Boolean.TRUE)    		
	    			status = false;
	    	}
	   }
		
		if (status) 
		{
			traceNodeCondition(status, "need to set TNode information on the edge.", trace);
		} 
		else 
		{
			traceNodeCondition(status, "don't set TNode information on the edge.", trace);
		}
		
		return status;	
	}
	
}
