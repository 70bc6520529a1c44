package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * 
 * Propagates the sort of a projected V5DataItem to its V5ValueSet by adding
 * a V5SortItem that refers to the data item.
 * 
 * e.g.
 * V5DataItem[@sort="..."]
 * 
 *  leads to
 * 
 *  V5ValueSet
 *      v
 *  V5SortItem[@refDataItem="..."] 
 *
 *  Only consider projected data item
 *
 */
 

@SuppressWarnings("nls")
public class ConvertV5DataItemSortToV5ValueSetSort extends Transformation
{
	public static final String STRING_NONE = "none";
    
    public ConvertV5DataItemSortToV5ValueSetSort()
    {
        mName = "Convert sort associated with a V5DataItem to Sorted V5ValueSet";
        mPassNumbers      = new int[] {12};
        mTypes            = new int[] {
                                       V5NodeTypeEnum.DATAITEMREF,
                                       V5NodeTypeEnum.VALUESET
        								};
        // Runs only in the initial iteration, so sort items are not added again on later
        // iterations.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }
        
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        
    	// First obtain all the neccessary info.
    	
    	// The node is either a V5DataItemRef or a V5ValueSet; in both cases
    	// the same V5ValueSet is used.
    	
    	String dataItemStr = null;
    	V5ValueSet valueSet = null;	
    	
    	//V5DataItemRef as node
    	if(node.getType() == V5NodeTypeEnum.DATAITEMREF)
    	{
    	    V5DataItemRef dataItemRef = (V5DataItemRef) node;
    	    dataItemStr = dataItemRef.getDataItemRefProperty();
    	    valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);	    
    	}
    	else // if node is V5Value set
    	{
    		valueSet = (V5ValueSet) node;
    		// When the node is the value set itself, the data item name comes from the set's own
    		// refDataItem.
    		dataItemStr = valueSet.getRefDataItemProperty();
    	}
    	V5GroupBody groupBody = (V5GroupBody) node.getAncestorOfType(V5NodeTypeEnum.GROUPBODY);
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		V5Query query = qrd.getV5Query();
		// passesNodeCondition has already confirmed that this data item exists and has a real
		// sort.
		V5DataItem v5DataItem = query.getV5Selection().getDataItemByRefName(dataItemStr);
		
		// create the v5sortItem associated with this dataItem
		V5SortItem sortItem = (V5SortItem) nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
		sortItem.setPropertyValue("refDataItem", dataItemStr);
		String sortOrderStr = (String) v5DataItem.getPropertyValue("sort");
		sortItem.setPropertyValue("sortOrder",sortOrderStr);
		// sortType marks the sort item as derived from the data item's sort property.
		sortItem.setPropertyValue("sortType","dataItemSort");
		
		// The helper chooses which value set under the group body receives the sort item;
		// groupBody may be null when the node is a value set.
		V5ToCogMDXUtilities.addV5SortItemToProperValueSet(valueSet, groupBody, sortItem);
    }  
    
    /**
     * Checks whether the referenced data item is projected, has a sort and
     * whether its value set does not yet have a sort item for it.
     * 
     * @param node the node to be transformed
     * 
     * @param env
     *            environment of this compilation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
    	V5GroupBody groupBody = null;
    	V5QueryResultDefinition qrd = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
    	
    	if(null == qrd)
    	{
    		// no enclosing query result definition
    		traceNodeCondition(false, "data item in sub-query.", trace);
    		return false;
    		
    	}
    	V5Query query = qrd.getV5Query();
    	// skip sub-queries
    	if(null != query.getPropertyValue("rootQueryName"))
    	{
    		traceNodeCondition(false, "Transformation should not apply to sub-query case.", trace);
    		return false;
    	}
    	String dataItemStr = null;
    	//V5DataItemRef as node
    	if(node.getType() == V5NodeTypeEnum.DATAITEMREF)
    	{
    		groupBody = (V5GroupBody) (node.getAncestorOfType(V5NodeTypeEnum.GROUPBODY));
    		if(null == groupBody){
    			traceNodeCondition(false, "No refDataItem associated with the groupBody.", trace);
    			return false;
    		}
    	
        	V5DataItemRef dataItemRef = (V5DataItemRef) node;
        	
        	dataItemStr = dataItemRef.getDataItemRefProperty();
    	}
    	else
    	{
    		// get the refDataItem from the valueSet
    		 V5ValueSet v5ValueSet = (V5ValueSet) node;
    		 dataItemStr = v5ValueSet.getRefDataItemProperty();
    		 
    	}
    	if(dataItemStr == null)
    	{
			traceNodeCondition(false, "No refDataItem associated with the valueSet.", trace);
			return false;	
    	}
		V5DataItem v5DataItem = query.getV5Selection().getDataItemByRefName(dataItemStr);
		// test if this data item has a real sort property, avoid fake sort property if it exists
		
		Object sortProp = v5DataItem.getPropertyValue("sort");
		
		// A sort value of "none" counts as having no sort.
		if(null == sortProp || sortProp.equals(STRING_NONE))
		{
			traceNodeCondition(false, "No sort property associated with this data item.", trace);
			return false;
		}
		// test if the data item is projected, otherwise their will be no valueSet 
		if(!v5DataItem.getIsProjected())
		{
			traceNodeCondition(false, "Node is not projected.", trace);
			return false;
		}
		
		// test if there is a V5SortItem which has the refDataItem equal to this one already
		V5ValueSet valueSet = null;
    	//V5DataItemRef as node
		if(node.getType() == V5NodeTypeEnum.DATAITEMREF)
    	{
    		valueSet = (V5ValueSet) node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
    	}
    	else
    	{
    		// node is the valueSet
    		valueSet = (V5ValueSet) node;
    	}
			
        IXQEQueryNode[] sortItems = valueSet.getChildrenOfTypeOrdered(V5NodeTypeEnum.SORTITEM);	
        
        int size = sortItems.length;
        for(int i=0;i<size;i++)
        {
        	// An existing sort item for the same data item means nothing is added, which keeps the
        	// rule from producing duplicates.
        	if(sortItems[i].getPropertyValue("refDataItem").equals(dataItemStr))
        	{
        		traceNodeCondition(false, "There is a V5SortItem in the same value set.", trace);
        		return false;
        	}
        }
		traceNodeCondition(true, "Need to propagate the sort from V5DataItem to its projected valueset.", trace);

        return true;
    }
}
