/*
 * Represents an MDX NEST call with one mandatory set operand and one optional set operand, both
 * kept as child nodes. Hierarchy info, level info and projected calculated members are gathered
 * from the first child and then merged with the second child when it is present. Emptiness checks
 * treat the nest as empty when either operand is. RSAPI data items and the RSAPI edge rowset are
 * kept as node properties under fixed string keys rather than in fields, so they travel with the
 * properties map.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * MDX Function: Nest
 *
 * 1 mandatory set expression, 1 optional set expression
 *
 * e.g. NEST( <Set Expr1>, <Set Expr2> )
 *
 */
public final class CogMDXNest extends AbstractMDXSet
{
    @Override
	public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_NEST;
    }

    @Override
	public boolean isOfCategory( int category )
    {
        switch( category )
        {
            case OLAPNodeTypeEnum.COGMDX_NEST :
                return true;
        }
        // Any category other than the nest's own type falls through to the inherited category
        // checks.
        return super.isOfCategory( category );
    }
    
    @Override
	public String getMDXTextName(){
    	return "NEST";
    }

    @Override
	public int isValidPlannedQuery()
    {
        // The node id is returned as the status value; no check of the children is made here.
        int status = getId();
        return status;
    }

    @Override
	public int[] getRequiredCategoriesForChildAtIndex( int index )
    {
        switch( index )
        {
            case 0 :
            case 1 :
                // Indexes 0 and 1 must both be set expressions; any further index gets an empty
                // requirement list.
                return new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        return new int[0];
    }
    
    @Override
    public int getMinimumNumberChildren()
    {
        // Only the first operand is mandatory, so one child is enough to pass validation.
        return 1;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        // Children are validated first so the casts to AbstractMDXSet below hold.
        throwOnInvalidChildCategories();
        
        MDXHierInfo op1HierInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
        if (getNumberChildren() == 2){        
            MDXHierInfo op2HierInfo = ((AbstractMDXSet)getChild(1)).getHierarchyInfo();
            // The second operand's hierarchies are merged into the object returned by the first
            // child, and that same object is the result.
            op1HierInfo.unionHierInfo(op2HierInfo);
        }
        return op1HierInfo;
    }

    @Override
	protected MDXLevelInfo getLevelInfo( IHierarchy hierarchy )
    {
        throwOnInvalidChildCategories();
        
        MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
        if (getNumberChildren()==2){
            MDXLevelInfo op2ExprInfo = ((AbstractMDXSet)getChild(1)).getLevelInfo(hierarchy);
            op1ExprInfo.unionProjectedHierarchies(op2ExprInfo);
        }
        return op1ExprInfo;
    }

    @Override
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty)
    {
    	throwOnInvalidChildCategories();
    	
        // The children are always asked with ignoreNonEmpty set to true, so the caller's
        // ignoreNonEmpty flag reaches only the provider check below. If either operand could be
        // empty, the nest could be empty too.
        if( ((AbstractMDXSet)getChild( 0 )).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, true) || 
                (getNumberChildren() == 2 && ((AbstractMDXSet)getChild( 1 )).couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, true)) ) 
        {
            return true;
        }
        
        return couldResolveToEmptySetForProvider(ignoreNonEmpty);
    }

    @Override
	public void copyContentTo(IXQENodeFactory nodeFactory,
			IXQEQueryNode node) {
		// Every property is copied to the target node, including the data item list and the edge
		// rowset; children are not copied here.
		Iterator<String> keys = getProperties().keySet().iterator();
		while(keys.hasNext()){
			String key = keys.next();
			Object value = getPropertyValue(key);
			node.setPropertyValue(key, value);
		}
	}

    @Override
	public boolean isEmpty()
    {
        throwOnInvalidChildCategories();
        
        // An empty first operand, or an empty second operand when present, makes the whole nest
        // empty.
        return ( ((AbstractMDXSet)getChild( 0 )).isEmpty()
                  || (getNumberChildren()==2 && ((AbstractMDXSet)getChild( 1 )).isEmpty()) );
    }

    @Override
	public boolean isRaggedUnbalancedCompensationApplicable()
    {
        // Only the first operand decides whether compensation applies; the second is not
        // consulted.
        return ( ((AbstractMDXSet)getChild( 0 )).isRaggedUnbalancedCompensationApplicable() );
    }

    @Override
    public boolean areIntersectingProjDescendants(AbstractMDXNode thisMDXNode,
            AbstractMDXNode otherMDXNodeWithSameProjHier)
    {
        return areIntersectingProjDescendantsOfFirstChild(thisMDXNode, otherMDXNodeWithSameProjHier);
    }

    @Override
    protected void appendProjectedCalculatedMembers(List<MDXCalculatedMemberReference> calcMembers)
    {
        ((AbstractMDXSet)getChild( 0 )).appendProjectedCalculatedMembers(calcMembers);
        // The second operand's members are appended after the first's, so the list follows operand
        // order.
        if (getNumberChildren() > 1){
            ((AbstractMDXSet)getChild( 1 )).appendProjectedCalculatedMembers(calcMembers);
        }
    }

    @SuppressWarnings("unchecked")
	public List<RSAPIDataItem> getRSAPIDataItemList()
    {
    	// Returns null when the property was never set or was removed.
    	return (List<RSAPIDataItem>) getPropertyValue("RSAPIRefDataItemList");
    }

    @Override
    public RSAPIDataItem getFirstRSAPIDataItem()
    {
        // A missing or empty list both yield null rather than an exception.
        if (getRSAPIDataItemList() == null || getRSAPIDataItemList().isEmpty()){
            return null;
        }
        return getRSAPIDataItemList().get(0);
    }

    public void setRSAPIDataItemList( List<RSAPIDataItem> rsapiRefDataItemList){
        // A null or empty list removes the property, so the getter then returns null instead of an
        // empty list.
        if (rsapiRefDataItemList == null || rsapiRefDataItemList.isEmpty()){
            removeProperty("RSAPIRefDataItemList");
        }
        else
        { 
        	setPropertyValue("RSAPIRefDataItemList", rsapiRefDataItemList);
        }
    }

    public void setRSAPIDataItem( RSAPIDataItem rsapiRefDataItem)
    {
        if (rsapiRefDataItem != null){
            // Appends to the existing list, creating one if absent; unlike setRSAPIDataItems,
            // duplicates are not filtered.
            List<RSAPIDataItem> rsapiRefDataItemList = getRSAPIDataItemList();
            if (rsapiRefDataItemList == null){
                rsapiRefDataItemList = new ArrayList<RSAPIDataItem>();
            }
            rsapiRefDataItemList.add(rsapiRefDataItem);
            setPropertyValue("RSAPIRefDataItemList", rsapiRefDataItemList);
        }
    }

	public void resetRSAPIDataItems(List<RSAPIDataItem> aRSAPIRefDataItemList) {
		// Replaces the whole list; unlike setRSAPIDataItemList, an empty non-null list is stored
		// as is.
		if ( aRSAPIRefDataItemList != null )
        {
			setPropertyValue("RSAPIRefDataItemList", aRSAPIRefDataItemList);
        }
        else
        {
        	removeProperty("RSAPIRefDataItemList");
        }
	}

	public void setRSAPIDataItems(List<RSAPIDataItem> aRSAPIRefDataItemList) {

		if ( aRSAPIRefDataItemList != null  )
		{
			List<RSAPIDataItem> rsapiRefDataItemList = getRSAPIDataItemList();
			if (rsapiRefDataItemList == null){
				rsapiRefDataItemList = new ArrayList<RSAPIDataItem>();
			}
			
			// Merges the items into the existing list, skipping any already present by equals. An
			// item repeated in the input is added once, since the first copy is then present.
			for( RSAPIDataItem aRSAPIRefDataItem : aRSAPIRefDataItemList )
	        {
	            if (!rsapiRefDataItemList.contains( aRSAPIRefDataItem ))
	            {
	            	rsapiRefDataItemList.add(aRSAPIRefDataItem);
	            }
	        }
			setPropertyValue("RSAPIRefDataItemList", rsapiRefDataItemList);			
		}		
	}
	
    @Override
    public RSAPIEdgeRowset getRSAPIEdgeRowset(){
    	return (RSAPIEdgeRowset)getPropertyValue("RSAPIEdgeRowset");
    }

    public void setRSAPIEdgeRowset(RSAPIEdgeRowset rsapiRowset){
        // A null rowset removes the property instead of storing null.
        if (rsapiRowset != null){
        	setPropertyValue("RSAPIEdgeRowset", rsapiRowset);
        }else{
        	removeProperty("RSAPIEdgeRowset");
        }
    }
    
    /**
     * Used to get the first hierarchy of the set
     */
		public IHierarchy getFirstSetHierarchy(){
			
			throwOnInvalidChildCategories();
			AbstractMDXSet firstSet = (AbstractMDXSet)getChild( 0 );
			// One unbalanced-compensation wrapper is unwrapped so the hierarchy comes from the set
			// it wraps.
			if(firstSet.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION){
				firstSet = (AbstractMDXSet)firstSet.getChild(0);
			}		
			
			// Takes the first projected hierarchy of the first operand; the second operand is
			// never consulted.
			return firstSet.getHierarchyInfo().getProjectedHierarchy(0);
		}

}
