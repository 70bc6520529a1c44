/*
 * Answers questions about a pre-plan tree: which tables, embedded filters, prompts and joins a
 * query involves, and whether any fact manager uses a bridge. Most public methods first look for a
 * PrePlanResult stored under the "cachedResult" property and hand the question to it. Only without
 * that cache do they walk the tree, starting from the first RQPQuery descendant and its projection
 * list. Table discovery maps identifiers to projection data items, and collectAllMetadata gathers
 * the bound metadata beneath them, following data item references. getTables then resolves each
 * metadata object against the RMQueryList nodes, and can unwind unrestricted as-view queries to
 * their underlying items or physical tables. The class keeps no state: everything is passed in or
 * read from node properties.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PrePlanUtilities
{
    
    
    /**
     * Given the list of query items passed in, work out the tables involved.
     * 
     * @param prePlan
     * @param passedInQueryItems
     * @param unwindASViewQS
     */
    public static SetOfTables getInvolvedTables( RQPPrePlan prePlan, List<IMetadata> passedInQueryItems, boolean unwindASViewQS)
    {
        // Converts the metadata objects to their V5 unique names so that the identifier-based
        // lookup, including its cache path, can be reused unchanged.
        List<String> queryItems =  new ArrayList<String>();
        
        for (IMetadata metadata : passedInQueryItems)
        {
            queryItems.add(metadata.getV5UniqueName());
        }
        return getInvolvedTablesFromOriginalIdentifiers(prePlan, queryItems, unwindASViewQS);
        
    }

    /**
     * Resolves identifiers to a set of tables. With no cache, it finds the data items matching the
     * identifiers and resolves their metadata to tables. It then merges in any names held in the
     * matched data items' "prePlanUnwoundDSQS" property.
     */
    public static SetOfTables getInvolvedTablesFromOriginalIdentifiers(RQPPrePlan prePlan, List<String> originalMetadataIdentifiers, boolean unwindASViewQS)
    {
    	
        boolean notReady = false;
        
        if(notReady)
        {
        	SetOfTables setOfTables = new SetOfTables();        	
        	return setOfTables;
        }
        
        // Get the cached result stored in the prePlan.        
        Object cache =  prePlan.getPropertyValue( "cachedResult" );
        
        // A cached PrePlanResult takes precedence and the tree walk below is skipped; the
        // unwindASViewQS flag is not passed to the cache.
        if (cache != null)
        {
            PrePlanResult planPlanResult = (PrePlanResult)cache;
            return planPlanResult.getInvolvedTablesFromOriginalIdentifiers(originalMetadataIdentifiers);
        }
        
        // The pre-plan must contain an RQPQuery descendant, because the result is used without a
        // null check in the calls that follow.
        RQPQuery rqpQuery = (RQPQuery)prePlan.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY,false); //IXQENode.QUERY_DEFINITION.

        // A sorted, duplicate-free accumulator that the pre-processing step fills from each
        // matched data item's "prePlanUnwoundDSQS" property.
        TreeSet<String> unwoundDSQS = new TreeSet<String>();        
        List<IMetadata> queryItems = preProcessQueryItemsFromOriginalIdentifiers( rqpQuery, originalMetadataIdentifiers, unwoundDSQS);

        SetOfTables setOfTables =  executeGetInvolvedTables( rqpQuery, queryItems, unwindASViewQS);
        // now merge in the unwind DSQS
        for(String dsqs: unwoundDSQS)
        {
        	setOfTables.add(dsqs);
        }
        
        return setOfTables;
    }
    /**
     * Given a prePlan and originalMetadataIdentifier, work out the embedded filters which are involved. Return which are involved.       
     * @param prePlan
     * @param originalMetadataIdentifiers
     */
    public static List<IEmbeddedFilter> getInvolvedEmbeddedFiltersByDimension(RQPPrePlan prePlan, String originalMetadataIdentifiers )
    {
        // A null pre-plan, or one without an RQPQuery, yields an empty list rather than null.
        List<IEmbeddedFilter> embeddedFilters = new ArrayList<IEmbeddedFilter>();        
        if (prePlan == null)
        {
            return embeddedFilters;
        }

        // Get the cached result stored in the prePlan.        
        Object cache =  prePlan.getPropertyValue( "cachedResult" );
        
        if (cache != null)
        {
            PrePlanResult planPlanResult = (PrePlanResult)cache;
            return planPlanResult.getInvolvedEmbeddedFiltersByDimension(originalMetadataIdentifiers);
        }
        
        RQPQuery rqpQuery = (RQPQuery)prePlan.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY,false); //IXQENode.QUERY_DEFINITION.
        if (rqpQuery == null)
        {
            return embeddedFilters;
        }

        List<IMetadata> queryItems = new ArrayList<IMetadata>();
        // The RQPQuery is expected to have a projection list, because its children are read
        // without a null check.
        RQPProjectionList rqpProjectionList = (RQPProjectionList)rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST); //IXQENode.PROJECTION_LIST
        IXQEQueryNode[] projections = rqpProjectionList.getChildren(); 
        for (IXQEQueryNode projection : projections)
        {
            RQPDataItem dataItem = (RQPDataItem)projection;
            String originalMetadataIdentifierValue = (String)dataItem.getPropertyValue( "originalMetadataIdentifier" );
            // This is a prefix test on the stamped identifier. For example, a projection stamped
            // "[A].[B].[C]" matches the argument "[A].[B]", so every data item under that
            // identifier is included. Projections without a stamp are skipped.
            if ((originalMetadataIdentifierValue != null) && (originalMetadataIdentifierValue.startsWith(originalMetadataIdentifiers)))
            {
                collectAllMetadata(dataItem, queryItems);
            }
        }
        
        //iterate over query items, collecting items and filters...
        for (IMetadata queryItem : queryItems)
        {
            // Items without a query subject are skipped here, as in getInvolvedEmbeddedFilters
            // below.
            if (queryItem instanceof IQueryItem && ((IQueryItem) queryItem).getQuerySubject()!= null)
                embeddedFilters.addAll(((IQueryItem) queryItem).getQuerySubject().getFilters());
        }
                
        // Filters are appended once per query item, so a query subject reached through several
        // items contributes its filters several times; the list is not de-duplicated.
        return embeddedFilters;
    }
    
    /**
     * Works like the by-dimension variant but collects metadata from every projection, with no
     * identifier test. It uses the cached result when present.
     */
    public static List<IEmbeddedFilter> getInvolvedEmbeddedFilters(RQPPrePlan prePlan)
    {
        List<IEmbeddedFilter> embeddedFilters = new ArrayList<IEmbeddedFilter>();        
        if (prePlan == null)
        {
            return embeddedFilters;
        }

        // Get the cached result stored in the prePlan.        
        Object cache =  prePlan.getPropertyValue( "cachedResult" );
        
        if (cache != null)
        {
            PrePlanResult planPlanResult = (PrePlanResult)cache;
            return planPlanResult.getInvolvedEmbeddedFilters();
        }
                
        RQPQuery rqpQuery = (RQPQuery)prePlan.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY,false); //IXQENode.QUERY_DEFINITION.
        if (rqpQuery == null)
        {
            return embeddedFilters;
        }

        List<IMetadata> queryItems = new ArrayList<IMetadata>();
        RQPProjectionList rqpProjectionList = (RQPProjectionList)rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST); //IXQENode.PROJECTION_LIST
        IXQEQueryNode[] projections = rqpProjectionList.getChildren(); 
        for (IXQEQueryNode projection : projections)
        {
            RQPDataItem dataItem = (RQPDataItem)projection;
            // Each projection is cast to RQPDataItem, so the projection list is expected to hold
            // only data items.
            collectAllMetadata(dataItem, queryItems);
        }
        
        //iterate over query items, collecting items and filters...
        for (IMetadata queryItem : queryItems)
        {
            // Items without a query subject are skipped.
            if (queryItem instanceof IQueryItem && ((IQueryItem) queryItem).getQuerySubject()!= null)
                embeddedFilters.addAll(((IQueryItem) queryItem).getQuerySubject().getFilters());
        }
                
        return embeddedFilters;
    }

    /**
     * Each metadata item is tried against the RMQueryList nodes in the order returned. The first
     * list that yields at least one table supplies all of that item's tables, and later lists are
     * not consulted for it. An item that matches no list adds nothing.
     */
    private static SetOfTables executeGetInvolvedTables(RQPQuery rqpQuery, List<IMetadata> queryItems, boolean unwindASViewQS)
    {
        
        SetOfTables setOfTables = new SetOfTables();
        
        //  iterate over all the query items and find the tables used...
        
        IXQEQueryNode[] listOfRmQueryList = rqpQuery.getDescendantsOfType(RQPNodeTypeEnum.RMQUERYLIST,false); // IXQENode.RM_QUERY_LIST                
        
        for (IMetadata queryItem : queryItems )
        {
        
            for(IXQEQueryNode rmQueryList : listOfRmQueryList)
            {
                // A fresh set for each list, so an empty result can be detected and the next list
                // tried.
                TreeSet<String> tables = new TreeSet<String>();
                getTables(queryItem, rmQueryList, tables, unwindASViewQS);
                if (tables.size() > 0)
                {
                    // once we have found the tables, combine them with the set of all tables
                    // and break (this query node loop).
                    for (String table : tables)
                    {
                        setOfTables.add(table);
                    }
                    break;
                }

            }       
        }
        return setOfTables;

    }
    /**
     * Adds to tables the names that one metadata item resolves to within the given RMQueryList.
     * Measures are looked up by their dimension and everything else by its query subject. Model
     * as-view queries are either named directly or unwound through the bound identifiers of the
     * matching RMQueryItem. SQL as-view and calc-filter queries are either named or expanded to
     * physical tables. Any other query type adds nothing.
     */
    private static void getTables( IMetadata metadata, IXQEQueryNode rmQueryList, TreeSet<String> tables, boolean unwindASViewQS)
    {
        RMQuery rmQuery = null;
    	String uniqueName = null; 
    	if (metadata instanceof IMeasure) 
    	{
    		IMeasure measure = (IMeasure)metadata;
    		rmQuery = ((RMQueryList) rmQueryList).getRMQuery( measure.getDimension());
    		uniqueName = metadata.getV5UniqueName();
    	}
    	else 
    	{
    		// Anything that is not a measure must be an IQueryItem for this cast to succeed.
    		IQueryItem queryItem = (IQueryItem)metadata; 
    		IQuerySubject querySubject = queryItem.getQuerySubject();
    		rmQuery = ((RMQueryList) rmQueryList).getRMQuery( querySubject );
    		uniqueName = queryItem.getV5UniqueName();
    	}
    	
        
        // When the list holds no RM query for this subject or dimension, nothing is added and the
        // caller moves on to the next list.
        if (rmQuery == null)
        {
            return;
        }

        if(rmQuery.getType()==RQPNodeTypeEnum.RMMODELQUERYASVIEW)
        {
            if (unwindASViewQS && rmQuery.getChildrenOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST).length<=0) // IXQENode.RESTRICTION_LIST
            {
                // If the flag is on and the query is unrestricted then unwind this.
                IXQEQueryNode rmQueryItemList = rmQuery.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST); //IXQENode.RM_QUERY_ITEM_LIST
                // find the correct RMQueryItem
                IXQEQueryNode[] items = rmQueryItemList.getChildren();
                // Items are matched by V5 unique name against the name captured above. Each bound
                // identifier in the matching item is resolved recursively against the same
                // RMQueryList, so nested as-view queries unwind further. If no item matches,
                // nothing is added.
                for(IXQEQueryNode rmItem : items)
                {
                    RMQueryItem rmQI = (RMQueryItem)rmItem;
                    String rmQIName = rmQI.getV5UniqueName();
                    if (rmQIName.equals(uniqueName))
                    {
                        IXQEQueryNode[] identifiers = rmQI.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,false); //IXQENode.V5_BOUND_MODEL_IDENTIFIER
                        for(IXQEQueryNode id : identifiers)
                        {
                            V5BoundModelIdentifier v5BMId = (V5BoundModelIdentifier)id;
                            IMetadata met = v5BMId.getMetadata();
                            getTables(met, rmQueryList, tables, unwindASViewQS);
                        }
                        // break here as we have found the correct RMQueryItem
                        break;
                    }
                }
            }
            else
            {
                // flag is off or there is a restriction, just get the name
                tables.add(rmQuery.getName());        
            }
        }
        else if ( (rmQuery.getType()==RQPNodeTypeEnum.RMSQLASVIEW) || (rmQuery.getType()==RQPNodeTypeEnum.RMSQLCALCFILTER))
        {
            if (!unwindASViewQS || rmQuery.getChildrenOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST).length>0) // IXQENode.RESTRICTION_LIST
            {
                // If the flag is off or there is a restriction, just get the name
                tables.add(rmQuery.getName());
            }
            else
            {
                // flag is on and there is no restriction, collect the physical tables
                IXQEQueryNode[] sqlRelations = rmQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION,false); //ParseSQLNode.SQL_RELATION
                // When the SQL has no relation nodes, the range variable names are added instead,
                // without qualification.
                if (sqlRelations.length == 0) 
                {
                    IXQEQueryNode[] sqlRangeVars = rmQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLRANGEVAR, false); // ParseSQLNode.SQL_RANGE_VARR
                    for (IXQEQueryNode sqlRangeVar : sqlRangeVars) {
                        SQLRangeVar rangeVar = (SQLRangeVar) sqlRangeVar;
                        tables.add(rangeVar.getName());                        
                    }
                }
                for (IXQEQueryNode sqlRelation : sqlRelations )
                {
                    
                    SQLRelation relation = (SQLRelation) sqlRelation;
                    
                    String dbName = relation.getDatabaseName();
                    String catalogName = relation.getCatalogName();
                    String schemaName = relation.getSchemaName();
                    String tableName = relation.getName();
                    String dot = "."; //$NON-NLS-1$
                    StringBuilder qualifiedTableName = new StringBuilder();
                    // Builds "db.catalog.schema.table", leaving a slot empty when its catalog or
                    // schema is null. For example, database "D" with no catalog, schema "S" and
                    // table "T" gives "D..S.T".
                    qualifiedTableName.append(dbName);
                    qualifiedTableName.append(dot);
                    if(catalogName!=null)
                    {
                        qualifiedTableName.append(catalogName);
                    }
                    qualifiedTableName.append(dot);
                    if(schemaName!=null)
                    {
                        qualifiedTableName.append(schemaName);
                    }
                    qualifiedTableName.append(dot);
                    qualifiedTableName.append(tableName);
                    // The TreeSet collapses repeated qualified names coming from several
                    // relations.
                    tables.add(qualifiedTableName.toString());
                }
            }
        }
        return;
    }

    
    /**
     * Find the data items associated with the supplied originalMetadataIdentifiers
     * @param rootQuery
     * @param originalMetadataIdentifiers
     * @param unwoundDSQS
     */
    private static List<IMetadata> preProcessQueryItemsFromOriginalIdentifiers(RQPQuery rootQuery, List<String> originalMetadataIdentifiers,
    		TreeSet<String> unwoundDSQS)
    {              
        // Identifiers with no matching data item are skipped silently. Results follow the order of
        // the identifier list, then descendant order within each data item.
        List<IMetadata> queryItems = new ArrayList<IMetadata>();
        RQPProjectionList rqpProjectionList = (RQPProjectionList)rootQuery.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST); //IXQENode.PROJECTION_LIST
        for (String omi : originalMetadataIdentifiers)
        {
        	RQPDataItem dataItem = findDataItemByName(rqpProjectionList, omi);
        	if (dataItem != null)
        	{
        		collectAllMetadata(dataItem, queryItems);
        		// The property is expected to hold a TreeSet of table names, because this cast is
        		// unchecked.
        		TreeSet<String> propDSQS = (TreeSet<String>)dataItem.getPropertyValue("prePlanUnwoundDSQS");
        		if (propDSQS != null)
        		{
        			unwoundDSQS.addAll(propDSQS);
        		}
        	}
        }  
        return queryItems;
    }

    /**
     * Makes two passes over the projections. An exact match on the stamped
     * "originalMetadataIdentifier" wins wherever it appears. Only when there is none is the first
     * projection whose stamp is a prefix of the requested identifier returned. For example, asking
     * for "[A].[B].[C]" with projections stamped "[A]" and then "[A].[B]" returns "[A]", the first
     * one listed, not the longer stamp. Returns null when neither pass matches.
     */
    private static RQPDataItem findDataItemByName(RQPProjectionList rqpProjectionList, String originalMetadataIdentifier)
    {
    	// First look for an exact match
        IXQEQueryNode[] projections = rqpProjectionList.getChildren();
        for (IXQEQueryNode projection : projections)
        {
            RQPDataItem dataItem = (RQPDataItem)projection;
            String originalMetadataIdentifierValue = (String)dataItem.getPropertyValue( "originalMetadataIdentifier" );
            if ((originalMetadataIdentifierValue != null) && (originalMetadataIdentifierValue.equals(originalMetadataIdentifier)))
            {
                return dataItem;
            }
        }
    	// Fall back to a prefix match
        for (IXQEQueryNode projection : projections)
        {
            RQPDataItem dataItem = (RQPDataItem)projection;
            String originalMetadataIdentifierValue = (String)dataItem.getPropertyValue( "originalMetadataIdentifier" );
            if (originalMetadataIdentifierValue != null)
            {
            	int size = originalMetadataIdentifierValue.length();
            	// A projection identifier that is longer than the target cannot be its prefix,
            	// so it is skipped and later candidates are still examined.
            	if (size > originalMetadataIdentifier.length())
            	{
            		continue;
            	}
            	// Compares the whole stamp with the start of the target; the length check above
            	// ensures the region fits.
            	if (originalMetadataIdentifierValue.regionMatches(0, originalMetadataIdentifier, 0, size))
            	{
            		return dataItem;
            	}
            }
        }
    	return null;
    }
    
    /**
     * Appends, in tree order, the metadata of every bound model identifier under the node. Each
     * data item reference is followed to the item it refers to, and that item is searched the same
     * way, so metadata reached through several paths is added several times.
     */
    private static void collectAllMetadata(IXQEQueryNode node, List<IMetadata> queryItems)
    {
        //find all V5BoundModelIdentifiers and RQPDataItemRefs.

        List<IXQEQueryNode> allDescendants = node.getDescendantsOfTypesOrdered(new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,RQPNodeTypeEnum.RQPDATAITEMREF},false); // IXQENode.V5_BOUND_MODEL_IDENTIFIER,  IXQENode.DATA_ITEM_REF
        
        for (IXQEQueryNode descendant : allDescendants)
        {
            if (descendant.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) // IXQENode.V5_BOUND_MODEL_IDENTIFIER
            {
                V5BoundModelIdentifier boundModelIdentifier = (V5BoundModelIdentifier)descendant;
                queryItems.add(boundModelIdentifier.getMetadata());
            }
            else
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)descendant;
                RQPDataItem dataItem = dataItemRef.getNextReferencedItem();
                collectAllMetadata(dataItem, queryItems);
            }
        }
    }
    
    /**
     * Get the names of the involved prompts
     * @param prePlan
     */
    public static List<String> getInvolvedPrompts(RQPPrePlan prePlan){
        // Collects the parameter names of every bound parameter under every RMQueryList, skipping
        // null or empty names. Duplicates are kept, and the order follows list order, then
        // descendant order.
        List<String> promptNames= new ArrayList<String>();
        // Get the cached result stored in the prePlan.
        Object cache = prePlan.getPropertyValue("cachedResult");
        if (cache != null) {
        	return promptNames;
        }        
        RQPQuery rqpQuery = (RQPQuery) prePlan.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY, false); //IXQENode.QUERY_DEFINITION

        IXQEQueryNode[] listOfRmQueryList = rqpQuery.getDescendantsOfType(RQPNodeTypeEnum.RMQUERYLIST, false); // IXQENode.RM_QUERY_LIST
        for (IXQEQueryNode rmQueryList : listOfRmQueryList) 
        {
            IXQEQueryNode[] listOfV5BoundParameter = rmQueryList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);//IXQENode.V5_BOUND_PARAMETER
            for (IXQEQueryNode v5BoundParameter : listOfV5BoundParameter) 
            {
                V5BoundParameter prompt = (V5BoundParameter) v5BoundParameter;
                String promptName = prompt.getParameterName();
                if(promptName==null || promptName.isEmpty())
                {
                    continue;
                }
                promptNames.add(promptName);

            }

        }
        return promptNames;
    }
    
    /**
     * Return all joins in the query
     */
    public static List<IMetadata> getAllJoins(RQPPrePlan prePlan)
    {
    	// With a cached result, the PrePlanResult fills the list; otherwise join paths are
    	// gathered from the first RQPQuery.
    	List<IMetadata> allJoins = new ArrayList<IMetadata>();
        Object cache =  prePlan.getPropertyValue( "cachedResult");
        
        if (cache != null)
        {
            PrePlanResult planPlanResult = (PrePlanResult)cache;
            planPlanResult.getAllJoins(allJoins);
        }
        else
        {
	        RQPQuery rqpQuery = (RQPQuery)prePlan.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RQPQUERY,false);// IXQENode.QUERY_DEFINITION
	
	        IXQEQueryNode[] listOfRQPJoinPaths = rqpQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPJOINPATH, false);// IXQENode.RQP_JOIN_PATH
	        for(IXQEQueryNode jp : listOfRQPJoinPaths )
	        {
	            // Join paths nested inside an RMQueryList are skipped, so only joins outside the
	            // RM query lists are returned.
	            if(jp.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST)==null)
	            {
	            RQPJoinPath joinPath = (RQPJoinPath)jp;
	            List<IMetadata> joins = joinPath.getJoinPath();
	            allJoins.addAll(joins);
	            }
	        }
        }
        return allJoins;
        
    }
    

    /**
     * Return true if this is a Bridge Query
     */
    public static boolean isBridgeQuery(RQPPrePlan prePlan)
    {
    	// Stays false when there is no cache and no fact manager reports using a bridge.
    	boolean isBridge = false;
    	
        Object cache =  prePlan.getPropertyValue( "cachedResult");
       
        if (cache != null)
        {
        	isBridge = ((PrePlanResult)cache).isBridgeQuery();
        }
        else //attempt to find RQPFactManager
        {
	        // Searches the whole pre-plan, not only the first RQPQuery as the other methods do.
	        IXQEQueryNode[] factManagers = prePlan.getDescendantsOfType(RQPNodeTypeEnum.RQPFACTMANAGER , false);//IXQENode.RQP_FACT_MANAGER
	        
	        for (IXQEQueryNode fm : factManagers)
	        {
	        	RQPFactManager factManager = (RQPFactManager)fm;
	        	
	        	if(factManager.isUsingBridge())//if we find ANY factmanager which is using bridge, we return true.
	        	{
	        		isBridge = true;
	        		break;
	        	}
	        }
        }       
        
        return isBridge;
    }
    
    
}
