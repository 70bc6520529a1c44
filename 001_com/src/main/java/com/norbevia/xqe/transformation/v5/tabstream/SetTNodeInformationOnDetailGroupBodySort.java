/*
 * Resolves the wrap types of relational OLAP decoration nodes inside the data items that the
 * detail value set of a mixed DMR relational result definition uses in its group bodies and sorts.
 * getDetailV5ValueSetWithUnResolvedTNodeInGroupBodySort finds that value set for both
 * passesNodeCondition and apply, and collectItemsInGroupBodySort lists the data item names it
 * references. apply then makes two loops over those names: the first wraps measure-type
 * decorations and the first level decoration of each item, the second sends level decorations
 * still unresolved to a new or existing level.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class resolves the TNodes in group body sorts.
 */
public final class SetTNodeInformationOnDetailGroupBodySort
	extends Transformation	
{

	/**
	 * Registers under pass 19 and for QUERYRESULTDEFINITION nodes only.
	 */
	public SetTNodeInformationOnDetailGroupBodySort() 
	{		
		mName = "Set TNode Information on detail group body sort.";
		mPassNumbers = new int[]{19};	
		mTypes = new int[]{
			V5NodeTypeEnum.QUERYRESULTDEFINITION			
			};			
	}
		
	/**
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{		
		V5Query query = ((V5QueryResultDefinition)node).getV5Query();
		
		// init
		MixedDMRRelUtil.MixedDMRRelParam param = MixedDMRRelUtil.createParam();
		param.env = environment;
		param.factory = environment.getNodeFactory();					
				
		param.selection = query.getV5Selection();			
		MixedDMRRelUtil.collectWrappedMeasuresAndLevels(param);
		
		// passesNodeCondition returns true only when this lookup finds a value set, and the next
		// call reads it directly.
		V5ValueSet vs = getDetailV5ValueSetWithUnResolvedTNodeInGroupBodySort(node);
		ArrayList<String> itemsInBodySort = new ArrayList<String>();
		// Names come out unique, group body references first and sort references after, in child
		// order.
		collectItemsInGroupBodySort(vs, itemsInBodySort);
		
		// Created once for the whole first loop, so whatever this one-element array holds after
		// one wrapToLevel call is what the next item's call receives.
		int[] dimId = new int[] {-1};		
		for(Iterator<String> it = itemsInBodySort.iterator(); it.hasNext();)
		{			
			String prop = it.next();
			V5DataItem v5DataItem = param.selection.getDataItemByRefName(prop);
			IXQEQueryNode[] tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
			if(tnodes.length == 0)
				continue;
			
			Integer tp = null;
			for (int i = 0; i < tnodes.length; i++) 
			{
			 	RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[i];					
									
				tp = relOLAPDeco.getWrapType();
				if(tp == null)
				{				
					String[] aggrRollUp = new String[] {null, null, null};
					tp = MixedDMRRelUtil.getWrapType(relOLAPDeco, param, aggrRollUp);				
					if(tp.intValue() == 0)
					{
						// Compared by reference, so only the Boolean.TRUE instance matches; null
						// or another Boolean object skips the setRSAPIDataItem step.
						if(relOLAPDeco.getChild(0).getPropertyValue("wrapValueSummary") == Boolean.TRUE)
						{
							// setRSAPIDataItem is called only when a group body uses the item, not
							// when it appears only in a sort.
							if(TabStreamUtil.itemUsedByGroupBody(vs, prop))
								MixedDMRRelUtil.setRSAPIDataItem(relOLAPDeco, (V5QueryResultDefinition)node, vs, prop, -1);					
						} 
						MixedDMRRelUtil.wrapToMeasure(relOLAPDeco, param, aggrRollUp);
					} 
				} 
			}		
			
			// get the first TNode wrapped to the level				
			RelationalOlapDecorationNode tnode = MixedDMRRelUtil.getTNodeWrapToLevel(v5DataItem, param);				
			// The item has no decoration to wrap to a level, so nothing more is done for it in
			// this loop.
			if(tnode == null)
				continue;		
			
			// already wrapped to a level
			tp = tnode.getWrapType();
			if(tp != null && tp.intValue() == 1)
				continue;
							
			// A fresh array keeps slot values from the measure step out of this level wrap.
			String[] aggrRollUp = new String[] {null, null, null};
			tp = MixedDMRRelUtil.getWrapType(tnode, param, aggrRollUp);
			MixedDMRRelUtil.wrapToLevel(tnode, param, dimId, aggrRollUp[2]);
		}		

		// wrap to new level
		for(Iterator<String> it = itemsInBodySort.iterator(); it.hasNext();)
		{			
			String pp = it.next();
			V5DataItem v5DataItem = param.selection.getDataItemByRefName(pp);
			IXQEQueryNode[] tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
			if(tnodes.length == 0)
				continue;
			
			// Runs after the first loop, so only decorations still unresolved reach getWrapType
			// here; type 1 goes to a new or existing level and any other type is not wrapped in
			// this loop.
			Integer tp = null;
		 	for (int i = 0; i < tnodes.length; i++) 
		 	{
		 		RelationalOlapDecorationNode t = (RelationalOlapDecorationNode) tnodes[i];
		 				 				 		
		 		tp = t.getWrapType();
		 		if(tp == null)
		 		{
		 			String[] label = new String[] {null, null, null};
		 			tp = MixedDMRRelUtil.getWrapType(t, param, label);	
		 			if(tp.intValue() == 1)
		 				MixedDMRRelUtil.wrapToNewOrExistLevel(t,param, label[2]);
		 		} 		 		 		
		 	}		 				 
		}	
	}
	
	/**
	 * Takes the first VALUESET descendant whose ref data item is null as the detail value set and
	 * returns it if any item in its group bodies or sorts has a decoration with a null wrap type;
	 * returns null otherwise, including when no detail value set exists.
	 */
	protected V5ValueSet getDetailV5ValueSetWithUnResolvedTNodeInGroupBodySort(IXQEQueryNode node)
	{
		V5Query query = ((V5QueryResultDefinition)node).getV5Query();
		V5Selection selection = query.getV5Selection();
		
		IXQEQueryNode[] valueSets = node.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		for(int i = 0; i < valueSets.length; i++)
		{
			IXQEQueryNode vs = valueSets[i];
			
			String refDataItem = ((V5ValueSet)vs).getRefDataItemProperty();
			if(refDataItem == null)
			{
				// this is detail value set => check if there is TNode in group body sort
				ArrayList<String> itemsInBodySort = new ArrayList<String>();
				collectItemsInGroupBodySort(vs, itemsInBodySort);
				
				for(Iterator<String> it = itemsInBodySort.iterator(); it.hasNext();)
				{					
					String prop = it.next();
					V5DataItem v5DataItem = selection.getDataItemByRefName(prop);
					IXQEQueryNode[] tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
					for (int j = 0; j < tnodes.length; j++) 
					{
						RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode) tnodes[j];					
											
						Integer tp = relOLAPDeco.getWrapType();
						if(tp == null)
						{
							// wrap type is not set => not resolved
							return (V5ValueSet)vs;
						}
					}
				}
				// Only that first detail value set is checked; a later one is never examined, even
				// when the first had nothing unresolved.
				break;
			}
		}
		return null;	
	}
	
	/**
	 * Appends to the caller's list, looking only at direct GROUPBODY and SORTITEM children of the
	 * value set; contains skips names already present, so entries already in a non-empty list are
	 * not repeated either.
	 */
	protected void collectItemsInGroupBodySort(IXQEQueryNode valueSet, ArrayList<String> itemsInBodySort)
	{
		// collect all items used in body
		IXQEQueryNode[] groupBodys = valueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
		for(int i = 0; i < groupBodys.length; i++)
		{
			V5GroupBody groupBody = (V5GroupBody)groupBodys[i];
			IXQEQueryNode[] refItems = groupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF);
			
			for(int x = 0; x < refItems.length; x++)
			{
				V5DataItemRef ref = (V5DataItemRef)refItems[x];
				String refName = ref.getDataItemRefProperty();
				if(itemsInBodySort.contains(refName) == false)
					itemsInBodySort.add(refName);
			}
		}
		
		// collect all items used in sort
		IXQEQueryNode[] sorts = valueSet.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
		for(int i = 0; i < sorts.length; i++)
		{
			V5SortItem groupSort = (V5SortItem)sorts[i];
			String refName = groupSort.getRefDataItem();
			if(itemsInBodySort.contains(refName) == false)
				itemsInBodySort.add(refName);
		}					
	}
	
		
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
   	boolean status = false;
   	
   	// check if report spec is DMR relational mixed cube
   	Boolean b = ((V5QueryResultDefinition)node).isMixedDMRRelational();
   	// A null flag counts as not mixed.
   	if(b != null && b.booleanValue())
   		status = true;   	
   	
   	if (status) 
	   {
	    	// The value set scan runs only for mixed result definitions.
	    	V5ValueSet vs = getDetailV5ValueSetWithUnResolvedTNodeInGroupBodySort(node);
	    	status = (vs != null);		
	   }
		
		if (status) 
		{
			traceNodeCondition(status, "need to set TNode information on the detail group body sort.", trace);
		} 
		else 
		{
			traceNodeCondition(status, "don't set TNode information on the detail group body sort.", trace);
		}
		
		return status;	
	}
	
}
