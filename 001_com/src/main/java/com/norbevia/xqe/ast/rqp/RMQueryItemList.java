/*
 * RMQueryItemList creates one RMQueryItem child for each query item and measure of a query
 * subject. Each item gets a preferred alias and, for query items, a value expression. The items
 * are then indexed in a map keyed by model ID for OData or JSON, or by V5 unique name otherwise.
 * getRMQueryItem looks items up with the same kind of key, read from a bound identifier's
 * metadata. The map is filled only by createRMQueryItems, which deployRMQueryItemList calls only
 * when the list has no item children yet.
 */
package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OData.ODataUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserQueryItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * RMQueryItemList represents a list of Query Items in RQP
 */

public class RMQueryItemList extends RQPNode {
	  
    
    /**
     * Set to Boolean.TRUE when the map keys are model IDs instead of V5 unique names.
     */
    private static final String PROP_SEARCH_BY_ID = "searchByID";

	private Map<String, RMQueryItem> mItemMap;

    RMQueryItemList() {
    }
    /**
     * @return The type of node
     * */
    @Override
    public int getType() {
            return RQP_ITEMLIST;
    }
   
    public void deployRMQueryItemList(IQuerySubject qs, PlanningEnvironment envInfo)
    {
    	// Items are created only once, so a repeated deploy adds no duplicates.
    	if (hasChildOfType(RQP_ITEM) == false) {
    		createRMQueryItems(qs, envInfo);
    	}
    }

	public RMQueryItem getRMQueryItem(V5BoundModelIdentifier v5Identifier)
    {
		// The property is only ever set to Boolean.TRUE, so the identity check holds; an unset
		// property means lookup by name.
		boolean bSearchByID = (Boolean.TRUE == getPropertyValue(PROP_SEARCH_BY_ID));
    	IMetadata md = v5Identifier.getMetadata();
    	String srcUniqueId = null;
    	if (bSearchByID) {
    		srcUniqueId = md.getID();
    	}
    	else {
    		srcUniqueId = md.getV5UniqueName();
    	}
    	IMetadata parent = md.getParentObject();
    	// For name lookups, when the parent is a database measure dimension reached through a
    	// shortcut, the key is rebuilt from the shortcut target's V5 unique name plus the item's
    	// name.
    	if(!bSearchByID && ((parent instanceof IDbMeasureDimension) && (parent instanceof IAccessedViaShortcut))) {
    		IAccessedViaShortcut ascParent = (IAccessedViaShortcut)parent;
    		if(ascParent.isAccessedViaShortcut()){
    	    	IShortcut shortcut = ascParent.getShortcut();
    	    	parent = shortcut.getTarget();
    	    	srcUniqueId = UniqueNameGenerator.appendUniqueName(parent.getV5UniqueName(), md.getName());
    		}
    	}
    	// Returns null when no item has that key.
    	return mItemMap.get(srcUniqueId);
    }
    
   
    private void createNameToItemMap(boolean bSearchByID)
    {
    	// Only RQP_ITEM children are indexed; when two items share a key, the later child wins.
    	mItemMap = new HashMap<String, RMQueryItem>(this.getNumberChildren());
    	for(int i=0; i<getNumberChildren(); i++){
    		IXQEQueryNode child = getChild(i);
    		if(child.getNodeType()==RQP_ITEM){
    			RMQueryItem rmQueryItem = (RMQueryItem)child;    			
    			String uniqueId = null;
    			if (bSearchByID) {
    				uniqueId = rmQueryItem.getID();
    			}
    			else {
    				uniqueId = rmQueryItem.getV5UniqueName();
    			}
    	    	mItemMap.put(uniqueId, rmQueryItem);
    		}
    	}
    }
    
    /**
	 * Creates an RMQueryItem with a unique preferred alias and its value
	 * expression for each query item and measure of the query subject,
	 * then builds the lookup map.
	 * 
	 * @param qs the query subject
	 * @param envInfo the planning environment
	 */
	private void createRMQueryItems(IQuerySubject qs, PlanningEnvironment envInfo)
	{
		// Preferred aliases are numbered by the position of the item, starting at 1.
		int pos = 1;
		RMQueryItem rmQueryItem = null;
		IXQEQueryNode oAstValueExpr = null;
		HashSet<String> seenAlias = new HashSet<String>();
		
		for (IMetadata qi : qs.getQueryItemsAndMeasures()) {
			
			rmQueryItem = (RMQueryItem)envInfo.getNodeFactory().createNode(RQP_ITEM);
			addChild(rmQueryItem);
			rmQueryItem.setQueryItem(qi);
			// The first item is offered "C1", the second "C2". If "C2" is already in the seen set,
			// it becomes "C2_1", then "C2_1_2", and so on, for up to 9999 tries.
			String preferredAlias = "C" + (pos++);
			
			String itmName = RQPNameGenerator.generateUniqueAliasQueryItem(rmQueryItem.getQueryItem());
			int i=1;
			while (i<10000 && seenAlias.contains(preferredAlias)) {
				preferredAlias += ("_"+i);
				i++;
			}
			// Each item's generated alias goes into the seen set after its own alias is chosen, so
			// only later items avoid it.
			seenAlias.add(itmName);
			seenAlias.add(preferredAlias);
			rmQueryItem.setPropertyValue("preferredAlias", preferredAlias);
			
			// Measures get no value expression and are not counted as join keys.
			if (qi instanceof IQueryItem) {
				IQueryItem queryItem= (IQueryItem) qi;
				oAstValueExpr = RQPUtilities.getV5ValueExpression(queryItem, envInfo);
				if(oAstValueExpr!=null){
					// The expression's model IDs are rewritten against the parent, so this list
					// must already be a child of an RMQuery.
					rmQueryItem.addChild(oAstValueExpr);
					
 					RQPUtilities.updateModelIDsToReferenceCurrentAlias(
							 (RMQuery) this.getParent(), oAstValueExpr
				    );
					MetadataContext.flagMetadataObjectIfRequired(qs, oAstValueExpr);
				}
				else{
					// Moser reports query items that have no expression.
					MetadataConnection mdConn = envInfo.getMetadataConnection();
					// Only a Moser metadata connection reports the missing expression; with any
					// other connection the item stays without one.
					if(mdConn instanceof MoserMetadataConnection){
						((MoserMetadataConnection)mdConn).throwQueryItemNoExpr(queryItem);
					}
				}
				// Summary query subject join keys start with an access count of 1.
				if(isJoinKeyForDynamicSQS(qi, qs)){
					rmQueryItem.incrementCount();
				}
			} 
		}
		
		boolean searchByID = false;
		// The flag is stored so that later lookups use the same kind of key as the map.
		if (ODataUtilities.isUsingOData(envInfo) || ODataUtilities.isUsingJSON(envInfo)) {
			// In case of OData and JSON the items are looked up by model ID
			setPropertyValue(PROP_SEARCH_BY_ID, Boolean.TRUE);
			searchByID = true;
		}

		// The map is built after all children exist, so it covers every item created above.
		createNameToItemMap(searchByID);
	}

	private boolean isJoinKeyForDynamicSQS(IMetadata it, IQuerySubject qs) 
	{
		// True only for a Moser query item flagged as a join key inside a summary query subject.
		if(SummaryQuerySubjectUtilities.isSummaryQuerySubject(qs)){
			if(it instanceof MoserQueryItem){
				if(((MoserQueryItem)it).getIsUsedAsJoinKey()) 
					return true;
			}
		}
		return false;
	}

	public IXQEQueryNode getRelatedSQLASTNode()
	{
		IXQEQueryNode oParent = getParent();
		// The SQL range variable that parseQuerySQL adds to the parent RMQuery; null when the
		// parent has none.
		IXQEQueryNode oSQLAST = oParent.getFirstChildByType(IXQE_SQLRANGEVAR);
		return oSQLAST;
	}
}
