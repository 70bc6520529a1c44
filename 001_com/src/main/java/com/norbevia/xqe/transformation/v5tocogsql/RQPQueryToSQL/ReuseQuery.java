package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.util.SQLCursorCollectionFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IQueryReuseManager;
import com.norbevia.xqe.util.QueryReuseEntry;
import com.norbevia.xqe.util.QueryReuseManager;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class ReuseQuery extends RQPTransformation {

    private static final String PROP_BOOL_REUSED = "reused";

    private static final String REPORT   = "REPORT=";
    private static final String QUERY    = " QUERY=";
    private static final String PROP_STR_RQPQUERYALREADYREMOVED = "RQPQueryAlreadyRemoved";

    public ReuseQuery () {
        mName = "Reuse Query";
        mPassNumbers = new int[] { 57 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLRANGEVAR,
                             RQPNodeTypeEnum.RQPSQL };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /**
     * Find or create an entry in the queryReuseManager for the given sub query.
     * 1) Determine which data sources are involved in the query.
     * 2) Check to see if there is a previously created cursor available for the query.
     * 3) If yes, reuse it.
     * 4) Otherwise, create a new reusable cursor for the query.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Both node types reach here; 801041 is an RQPSql node, anything else is cast to
        // SQLRangeVar because passesNodeCondition only admits these two types.
        if (node.getType() == RQPNodeTypeEnum.RQPSQL) {
            IXQEQueryNode sqlSort = null;
            IXQEQueryNode sqlSortKeyList = null;
            IXQEQueryNode firstChild = node.getChild(0);

            if (firstChild.getType() == SQLNodeTypeEnum.SQLSORT) {
                //SORT operator has been pushed down in this case
                sqlSort = firstChild;

                //extract key list to push to outer
                sqlSortKeyList = sqlSort.getFirstChildByType(SQLNodeTypeEnum.SQLSORTKEYLIST);
                // The key list is detached first so that extracting the sort node below leaves the
                // keys out of the tree; they are re-added last, after the other children.
                sqlSortKeyList.detach();
    
                //detach 
                sqlSort.extract();
            }

            //add reusable info for this Node
            getOrCreateReusableEntry(environment, node);

            //If SORT was pushed down, reinsert SORT above this node. Add sort keys.
            if (sqlSort != null) {
                // Only runs when a sort was lifted out. The node's current children, which
                // getOrCreateReusableEntry may have rewritten to reference a cursor, move under
                // the sort, so the sort now applies to the cursor result.
                IXQEQueryNode[] children = node.getChildren();
                node.detachChildren();
                node.addChild(sqlSort);
                sqlSort.addChildren(children, 0);
                // The sort key list goes after the moved children, so it is always the sort node's
                // last child.
                sqlSort.addChild(sqlSortKeyList);
            }

        } else {
            SQLRangeVar sqlRangeVar = (SQLRangeVar) node;
            getOrCreateReusableEntry(environment, sqlRangeVar);
            // Marking the range var is what stops passesNodeCondition from selecting it a second
            // time in this pass.
            sqlRangeVar.setPropertyValue(PROP_BOOL_REUSED, true);
        }
    }
    
    /**
     * Find nodes that are sub queries types.  These can be either SQLRangeVar or RQPSql
     * nodes. SQLRangeVar represent dependent temp table, while RQPSql represent datasource-specific query.
     * 
     * Filter out subqueries that contain no-cache objects, are already marked as reused,
     * or are not reusable.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // A subquery that holds a no-cache object, searched through both sub-query node types, is
        // never cached or reused.
        if(RQEUtil.hasNoCacheObjects(node, new int[]{SQLNodeTypeEnum.SQLRANGEVAR,
                RQPNodeTypeEnum.RQPSQL })){
        	return false;
        }
        if (node.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
            // Any value of the flag, even false, counts as already processed; only its presence is
            // checked.
            if (node.getPropertyValue(PROP_BOOL_REUSED) != null) {
                return false;
            }
            SQLRangeVar rangeVar = (SQLRangeVar) node;
            return (rangeVar.isQueryReusable());
        } else {
            RQPSql rqpSql = (RQPSql) node;
            Object isQueryReusable = rqpSql.isQueryReusable();
            // A null reusability value from an RQPSql node is treated as not reusable.
            if (isQueryReusable == null) {
                return false;
            } else {
                return ((Boolean) isQueryReusable).booleanValue();
            }
        }

    }
    
    /**
     * Create a SQLRangeVar to represent the RQPSql or V5SQLQuery being represented
     * as the TEMP table.  The RangeVar will have the cursor name.
     * @param factory node factory
     * @param localCachePolicy local cache policy of the query
     * @param inputQuery the node to use the query for
     * @param cursorName name of the new cursor
     * @return new rangeVar
     */
    private SQLRangeVar createReusableSubQuery(IXQENodeFactory factory,
    		                                   Governors.LocalCachePolicy localCachePolicy,
    		                                   IXQEQueryNode inputQuery,
                                               String cursorName)
    {
    	// A range var directly under a 301018 parent is a set-operator branch. It is rewritten in
    	// place at its own position instead of having its child query moved under a new range var.
    	if (inputQuery.getType() == SQLNodeTypeEnum.SQLRANGEVAR &&
    			inputQuery.getParent().getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
    		return makeReusableSetOperatorSubquery(factory, inputQuery, cursorName);
    	} else {
    		return makeReusableSubquery(factory,localCachePolicy, inputQuery, cursorName);
    	}
    }

    /**
     * 1. Find the top value list of the input query.
     * 2. Create column references to the cursor for each of its aliases.
     * 3. Make a new SQLRangeVar with the cursor name.
     * 4. Detach the query below the input query and put it under the new SQLRangeVar.
     * 5. Build a new SQLProject with the SQLRangeVar and the new value list
     *    and add it to the input query.
     * @param factory
     * @param localCachePolicy
     * @param inputQuery
     * @param cursorName
     * @return the new rangeVar, or null if no value list was found
     */
    private SQLRangeVar makeReusableSubquery(IXQENodeFactory factory, Governors.LocalCachePolicy localCachePolicy,
            IXQEQueryNode inputQuery, String cursorName) {
        // start our search going down into the downline, since the updated
        // "current" node may not have the projList
        IXQEQueryNode topNode = inputQuery;
        // The value list is looked up from the input query itself, since its first child may no
        // longer hold the projection list.
        IXQEQueryNode valueList = RQPUtilities.getTopSQLValueList(inputQuery);
        if (valueList == null) {
            // Callers receive null here without a check; the caller in getOrCreateReusableEntry
            // calls setReusableQuery on the result directly.
            return null; // we didn't really find the TOP valuelist!!!
                         // something is wrong...
        }

        // Create new references to the columns we are saving off
        IXQEQueryNode[] columnRefs = createColumnReferences(factory, valueList,
                cursorName);

        // use the ValueList to create a new list of all aliases
        SQLQueryNode cValueList = (SQLQueryNode) factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        cValueList.addChildren(columnRefs, 0);

        // this is the new overlying SQLRangeVar
        SQLRangeVar reusableRangeVar = (SQLRangeVar) factory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        reusableRangeVar.setName(cursorName);

        // the query that will be placed under the new SQLRangeVar
        IXQEQueryNode child = null;

        // Under LOWEST_SUMMARY_SUBQUERY an RQPSql input keeps its first child, and only the last
        // child of a 301022 wrapper is moved under the cursor. If the first child is not 301022,
        // child stays null.
        if (localCachePolicy == Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY) {
			if (topNode.getType() == RQPNodeTypeEnum.RQPSQL) {
				//input query is an RQPSql node: take the last child of its first child
				//when that is a 301022 node
				topNode = topNode.getChild(0);
				if (topNode.getType() == SQLNodeTypeEnum.SQLWITH) {
					// In a 301022 node the last child is the main select; the earlier children
					// stay in place.
					child = topNode.detachChild(topNode.getNumberChildren() - 1);
				}
			} else {
				//input query is local Query, i.e. a subquery of the RQPSql (sid = V5SQLQuery)
				child = topNode.detachChild(0);
			}
		} else {
	        // A 301022 node with a single child has no CTEs, so it is unwrapped before being
	        // stored under the cursor.
	        child = topNode.detachChild(0);
	        if (child.getType() == SQLNodeTypeEnum.SQLWITH
	                && child.getNumberChildren() == 1) {
	            // remove the wrapping node if it has just one child
	            child = child.detachChild(0);
	        }
        }

        SQLProject newSqlProject = (SQLProject) factory.createNode(
                SQLNodeTypeEnum.SQLPROJECT);

        // make room for the new AST piece and insert the new piece
        // careful with the order, unless want to "topNode.detachChildren()
        // first.
        topNode.addChild(newSqlProject);
        newSqlProject.addChild(reusableRangeVar);
        newSqlProject.addChild(cValueList);
        // The saved query is attached last. By then the range var is inside the new project, so
        // the tree is already linked when the caller deep-copies it.
        reusableRangeVar.addChild(child);

        return reusableRangeVar;
    }
    
    /**
     * Replace the input node with a SQLProject over the input SQLRangeVar, which is
     * renamed to reference the new cursor.
     * @param factory node factory
     * @param inputQuery the node to use the query for
     * @param cursorName name of the new cursor
     * @return new rangeVar
     */
    private SQLRangeVar makeReusableSetOperatorSubquery(
			IXQENodeFactory factory, IXQEQueryNode inputQuery,
			String cursorName) {
		//find new refs for this query
		IXQEQueryNode parent = inputQuery.getParent();
		IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
		// Unlike makeReusableSubquery there is no null check here; the projection node is assumed
		// to have a 301030 value list.
		IXQEQueryNode valueList = projectionNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
		
		IXQEQueryNode[] columnRefs = createColumnReferences(factory, valueList, cursorName);

		IXQEQueryNode cValueList = factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		cValueList.addChildren(columnRefs, 0);
		
		// The input range var itself becomes the cursor range var. Renaming it changes the name
		// that other references to this branch see.
		SQLRangeVar reusableRangeVar = (SQLRangeVar) inputQuery;
		reusableRangeVar.setName(cursorName);
		
		int rangeVarIndex = parent.getPositionOfChild(reusableRangeVar);
		// The position is recorded before detaching so the new project goes back into the same
		// slot, which keeps the order of the set operator's operands.
		parent.detachChild(rangeVarIndex);
		
		SQLProject newSqlProject = (SQLProject) factory.createNode(
				SQLNodeTypeEnum.SQLPROJECT);

		parent.addChild(newSqlProject, rangeVarIndex);
		newSqlProject.addChild(reusableRangeVar);
		newSqlProject.addChild(cValueList);

		return reusableRangeVar;
	}
    
    /**
     * Builds the outer projection for a reused cursor. Each item of the input query is matched by
     * expression to an item of the cached query and reads that item's alias column from the
     * cursor, while keeping its own alias.
     */
    private IXQEQueryNode[] createColumnReferencesAgainstReusableEntry(
    		IXQENodeFactory factory, 
    		IXQEQueryNode inputQueryValueList,
    		IXQEQueryNode reusableAstValueList,
            String cursorName) {
    	
    	int numOfProjItems = inputQueryValueList.getNumberChildren();
    	IXQEQueryNode [] columnRefs = new IXQEQueryNode[numOfProjItems];
    	
    	for (int i = 0; i < numOfProjItems; i++) {
    		IXQEQueryNode inputProjItem = inputQueryValueList.getChild(i);
    		//find the matching projection item in the reusable AST
    		SQLAlias reusableASTAlias = (SQLAlias) findProjectionItem(inputProjItem, reusableAstValueList);
    		//reference that item from the input query
    		SQLColumn columnRefToASTAlias = RQPUtilities.createSQLColumn(factory, cursorName, reusableASTAlias.getName());
    		//create the new alias for the column reference
    		SQLAlias columnRefAlias = (SQLAlias) factory.copyNode(inputProjItem);
            columnRefAlias.addChild(columnRefToASTAlias);
            columnRefs[i] = columnRefAlias;
    	}
    	return columnRefs;
    }
    
    /**
    Traverse the sqlValueList to see if any of the items are based on the projectionItem. 
    In other words, search for an existing projection item that produces the same result 
    as the argument projection item.
    */ 
    private IXQEQueryNode findProjectionItem(IXQEQueryNode projectionItem, IXQEQueryNode sqlValueList) {
    	IXQEQueryNode projectionExpression = projectionItem;
    	
    	// A 301028 wrapper is stripped from both sides, so a wrapped item and a bare expression
    	// with the same content still match.
    	if (projectionItem.getType() == SQLNodeTypeEnum.SQLALIAS) {
    		projectionExpression = projectionItem.getChild(0);
    	}
    	
    	for (IXQEQueryNode child : sqlValueList.getChildren()) {
    		IXQEQueryNode childExpression = child;
    		
    		if (child.getType() == SQLNodeTypeEnum.SQLALIAS) {
    			childExpression = child.getChild(0);
    		}
    		
    		// The false argument is passed on both sides here and in rewriteFilterExpression, so
    		// matching works the same way for projections and filters.
    		if (childExpression.isSameExpression(projectionExpression, false)) {
    			return child; //match found!!!
    		}
    	}
    	//no match found
    	return null;
    }
    

    /**
     * creates a list of SQLColumn nodes, each one referencing a table named cursorName and
     * column corresponding to the alias value on valueList
     * @param factory
     * @param valueList SQLValueList node being used to retrieve the name of each ALIAS
     * @param cursorName name of the cursor this query has overflown to.
     * @return list of alias nodes
     */
    private IXQEQueryNode[] createColumnReferences(IXQENodeFactory factory,
            IXQEQueryNode valueList,
            String cursorName) {
        int numOfProjItems = valueList.getNumberChildren();
        IXQEQueryNode[] columnRefs = new IXQEQueryNode[numOfProjItems];
        for (int i = 0; i < numOfProjItems; i++) {
            // Every value list child is cast to SQLAlias; any other child type causes a
            // ClassCastException.
            SQLAlias alias = (SQLAlias) valueList.getChild(i);
            // make column reference of the new piece
            SQLAlias cAlias = (SQLAlias) factory.copyNode(alias);
            SQLColumn columnRef = RQPUtilities.createSQLColumn(factory,
                    cursorName, alias.getName());
            // Add column reference it into a new alias node
            cAlias.addChild(columnRef);
            columnRefs[i] = cAlias;
        }
        return columnRefs;
    }

    /**
     * Reuses a matching entry of the queryReuseManager for the input query,
     * or creates a new one.
     * @param environment
     * @param inputQuery
     */
    private void getOrCreateReusableEntry(PlanningEnvironment environment,
                                          IXQEQueryNode inputQuery)
    {
        RequestEnvironment reqEnvironment = environment.getRequestEnvironment();

        QueryReuseManager queryReuseManager = (QueryReuseManager)reqEnvironment.getQueryReuseManager();
    	
    	Governors.LocalCachePolicy localCachePolicy = RQPUtilities.getLocalCachePolicyFromGovernors(environment, inputQuery);
    	
    	// populate data on the reuse entry
        Governors.DataCacheUsePolicy dataCacheUsePolicy = RQPUtilities.getDataCacheUsePolicyFromGovernors(environment, inputQuery); 
        long dataCacheExpiry = RQPUtilities.getDataCacheExpiryFromGovernors(environment, inputQuery);
        
        IXQENodeFactory factory = environment.getNodeFactory();
        
        List<IDataSource> dsList = new LinkedList<IDataSource>();
        // This is null when the query is not under an RSAPI dataset; the expiry is only passed on
        // to the dataset when one exists.
        RSAPIDataset dataSet = (RSAPIDataset) inputQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        
        ArrayList<IXQEQueryNode> cteList = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] relations;
        IXQEQueryNode[] nativeSqls;
       
        // get the data sources.  First, check if the data sources include
        // a datasource MACRO value.
        boolean captureTheCamPassport = false;
        String camPassport = reqEnvironment.getCAMPassport();
        
        // EXPLICITLY_PER_QUERY also follows relations into the CTEs they name and into cursors. It
        // fills cteList for use in building the WITH clause; the sources it collects are then
        // checked for macro connection strings.
        if (localCachePolicy == Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY) {
        	getDataSourcesFromSQLRelations(environment, inputQuery, queryReuseManager, localCachePolicy, dsList, cteList);
        	for (IDataSource relDs : dsList) {
        		Object property = relDs.getMetadataProperties().get("connectionString");
        		if (property instanceof String && MacroExpander.isMacro((String)property)) {
        			captureTheCamPassport = true;
        		}
        	}
        } else {
	        relations = inputQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
	        for (int i = 0; i < relations.length ; i++) {
	            SQLRelation relation = (SQLRelation) relations[i];
	            IDataSource ds = getDataSource(environment, relation);
	
	            // The dsList.contains check keeps each data source only once. Relations with no
	            // data source that can be resolved are skipped.
	            if (ds != null && !dsList.contains(ds)) {
	            	Map<String, Object> dsMetadataProperties = ds.getMetadataProperties();
	            	// A connection string that is a macro can resolve differently for each user,
	            	// so the CAM passport then becomes part of the security context used to match
	            	// entries.
	            	Object property = dsMetadataProperties.get("connectionString");
	            	if (property != null && property instanceof String) {
	            		if (MacroExpander.isMacro((String)property)) {
	            			captureTheCamPassport = true;
	            		}
	            	}
	                dsList.add(ds);
	            }
	        }
        }
        
        // Native SQL nodes hold their data source directly and are always added on top of the
        // relation sources, whatever the cache policy.
        nativeSqls = inputQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, false);
        for (int i = 0; i < nativeSqls.length ; i++) {
            SQLNativeSql nativesql = (SQLNativeSql) nativeSqls[i];
            IDataSource ds = nativesql.getDataSource();
            
            if (ds != null && !dsList.contains(ds)) {
            	Map<String, Object> dsMetadataProperties = ds.getMetadataProperties();
            	Object property = dsMetadataProperties.get("connectionString");
            	if (property != null && property instanceof String) {
            		if (MacroExpander.isMacro((String)property)) {
            			captureTheCamPassport = true;
            		}
            	}
                dsList.add(ds);
            }
        }

        SecurityContext sc = new SecurityContext(reqEnvironment, environment.getMetadataConnection(), dsList, environment.getExecutionEnvironment().getGovernors());
        
        // Without a macro data source the passport is left unset, so users with different
        // passports can share an entry that is otherwise the same.
        if ( captureTheCamPassport ) {
        	//assigned even if the current cam passport is null
        	sc.setCamPassport(camPassport);
        }
        
        // try to find (and use) a previously created reuse entry
        QueryReuseEntry entry = null;
        
        //remove child RQPSql nodes before searching the reuse manager
        if (localCachePolicy == Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY) {
        	// The RQPSql nodes are removed before find() so that the AST being compared has the
        	// same shape as the stored entries, which were copied after the same removal.
        	RQPUtilities.removeRQPQueryNodes(inputQuery);
        } else {
        	removeAllRQPQueryNodes(inputQuery);
        }
        
        Parameters reqParams = reqEnvironment.getRequestParameters();
        HashMap<String, ParameterValues> paramValuesMap = createParamValuesMapForInputQuery(inputQuery, reqParams);
        // ONLY_FRESH_DATA skips the lookup, so a new cursor is always created. The new entry is
        // still registered, so other queries can reuse it later.
        if(dataCacheUsePolicy != Governors.DataCacheUsePolicy.ONLY_FRESH_DATA) {
            entry = queryReuseManager.find(localCachePolicy, inputQuery, sc, paramValuesMap, reqParams, dataCacheExpiry, environment.getExecutionEnvironment());
        }
        
        // A hit replaces the input query's body with a projection over the existing cursor. No new
        // cursor is created.
        if (entry != null) {
            // reuse this query
        	reuseQueryEntry(factory, inputQuery, entry, queryReuseManager);
           
            // record the Norbevia SQL of the reused cursor
            logToSqlFile(reqEnvironment, entry, inputQuery);
            
            IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.CACHED_QUERIES_REUSED, reqEnvironment.getReportName());
            if (indicator != null) {
                indicator.add(1L);
            }

            // log info about using this cache entry before its expiry
            if ( queryReuseManager.loggingEnabled() ) {
                String logText = REPORT + reqEnvironment.getReportName() + QUERY + getQueryName(inputQuery) 
                    + " REUSED cursor=" + entry.getName() 
                    + " remainingTimeBeforeExpiry="+entry.getCurrentExpiry(System.currentTimeMillis());
                queryReuseManager.logToXQELog(logText);            
            }
            if(dataSet != null) {
                dataSet.setCurrentDataCacheExpiry(entry.getCurrentExpiry(System.currentTimeMillis()));
            }
        } else {
            // create a new cursor and queryReuseEntry
            QueryReuseEntry qre = null;
            
            String cursorName = queryReuseManager.createCursorName();
            SQLRangeVar reusableRangeVar = createReusableSubQuery(factory,
            		localCachePolicy, inputQuery, cursorName);
            
            // For every policy except EXPLICITLY_PER_QUERY, a deep copy of the new range var is
            // stored. The live tree can then keep changing without affecting the cached copy.
            if ( localCachePolicy != Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY) {
	            qre = queryReuseManager.addQueryReuseEntry(cursorName, 
	            											factory.deepCopyNode(reusableRangeVar), 
	                                                        sc,
	                                                        paramValuesMap, 
	                                                        dataCacheExpiry);
            	reusableRangeVar.setReusableQuery(qre);
            } else if ( inputQuery.getType() == RQPNodeTypeEnum.RQPSQL ){            	
            	// entire query
            	qre = queryReuseManager.addQueryReuseEntry(cursorName, 
                        factory.deepCopyNode(reusableRangeVar), 
                        sc,
                        paramValuesMap, 
                        dataCacheExpiry);
                reusableRangeVar.setReusableQuery(qre);
            } else {
	            // EXPLICITLY_PER_QUERY on a range var: if the query depends on other queries, the
	            // stored SQL must carry those CTEs in a WITH clause, or it could not run on its
	            // own.
	            V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, inputQuery);
	            
	            // The cast assumes the input is a SQLRangeVar, which holds because the RQPSql case
	            // was handled in the previous branch.
	            TreeSet<String> dq = rootQuerySet.getDependentQueriesOf(((SQLRangeVar)inputQuery).getName());
	            // if the query has dependent queries, the cursor SQL is built
	            // with a WITH clause containing the CTEs;
	            // otherwise a copy of the reusable range var is used
	            if (dq != null && !dq.isEmpty()) {
	            	IXQEQueryNode clonedReusableRangeVar = buildCursorSQLInWithClauseSyntax(environment, reusableRangeVar, cteList);
	            	qre = queryReuseManager.addQueryReuseEntry(cursorName, 
	            												clonedReusableRangeVar,
	                                                            sc,
	                                                            paramValuesMap,
	                                                            dataCacheExpiry);
	            	reusableRangeVar.setReusableQuery(qre);
	            } else {
		            qre = queryReuseManager.addQueryReuseEntry(cursorName, 
		            											factory.deepCopyNode(reusableRangeVar),
		                                                        sc,
		                                                        paramValuesMap,
		                                                        dataCacheExpiry);
	            	reusableRangeVar.setReusableQuery(qre);
	            }
            }
            
            // log info about this query containing reusable inputQuery
            if (queryReuseManager.loggingEnabled()) {
                String logText = REPORT + reqEnvironment.getReportName() + QUERY + getQueryName(inputQuery) + " CREATED cursor=" 
                    + cursorName + " timeBeforeExpiry="+qre.getCurrentExpiry(System.currentTimeMillis());
                queryReuseManager.logToXQELog(logText);

                // The SQL is only formatted when logging is on, because pretty-printing the whole
                // cursor query is not free.
                queryReuseManager.logToXQELog(LogLevel.TRACE, "Norbevia SQL of " + cursorName + "\n" +
                                              generateSQLForScrollCursor(inputQuery, reusableRangeVar));
            }
            
            if(dataSet != null) {
                dataSet.setCurrentDataCacheExpiry(qre.getCurrentExpiry(System.currentTimeMillis()));
            }
            IUsageIndicator indicator = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.CACHED_QUERIES_CREATED, reqEnvironment.getReportName());
            if (indicator != null) {
                indicator.add(1L);
            }
        }
    }
    
    //Generates SQL for the query represented by the RQPSql or SQLRangeVar node.
    private String generateSQLForScrollCursor(IXQEQueryNode inputQuery, IXQEQueryNode cursorSQLAST) {
            Properties props = new Properties();
            props.setProperty("printDbName", "true");
            SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
            // The first child of the cursor range var is the query that gets printed. When called
            // from this class it is the project or WITH node built above.
            SQLQueryNode qNode = (SQLQueryNode) cursorSQLAST.getChild(0);
            RQPSql rqpSql = null;
            if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
            	rqpSql = (RQPSql) inputQuery;
            } else {
            	// A range var input uses the closest RQPSql ancestor for its governors. Without
            	// one, rqpSql is null and the next call fails.
            	rqpSql = (RQPSql) inputQuery.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
            }
            formatter.setWithClauseGovernor(rqpSql.getGovernors().getSqlWithClause());
            formatter.setForPlanning(true);
            formatter.setReportAsDatasource(rqpSql.getGovernors().getReportAsDatasource());
            IDataSourceCapabilities capabilities = SQLCapabilities.getInstance();
            qNode.accept(formatter, capabilities);
            String formattedSql = formatter.toString();

            return formattedSql;
    }
    
    /**
     * for reporting and logging
     * @param inputQuery
     * @return name of the input query
     */
    public static String getQueryName(IXQEQueryNode inputQuery) {
    	if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
    		return ((RQPSql) inputQuery).getName();
    	} else if (inputQuery.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
    		return ((SQLRangeVar) inputQuery).getName();
    	}
    	// Null for any node type other than the two sub-query types; callers build log text from
    	// it, so it then appears as "null".
    	return null;
    }
       
    private void removeAllRQPQueryNodes(IXQEQueryNode inputQuery) {
    	IXQEQueryNode topNode = null;
    	if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
    		topNode = inputQuery;
    	} else {
    		// For a range var the RQPSql nodes are removed across the whole enclosing query, not
    		// only this subquery. That is why the flag below stops the same removal from running
    		// for each CTE.
    		topNode = inputQuery.getParent();
			//parent is SQLWith not parent query
			if (topNode.getType() == SQLNodeTypeEnum.SQLWITH) {
				// A CTE's parent is the 301022 WITH node, so one more step up gives the query that
				// owns it.
				topNode = topNode.getParent();
			}
    	}
    	// The marker goes on the shared top node, so only the first range var handled under it
    	// triggers the removal.
    	if (topNode.getPropertyValue(PROP_STR_RQPQUERYALREADYREMOVED) == null) {
    		RQPUtilities.removeRQPQueryNodes(topNode);
    		//mark this node as already processed - do not process again
    		topNode.setPropertyValue(PROP_STR_RQPQUERYALREADYREMOVED, true);
    	}
    }

    /**
     * Build a SQL with the WITH clause for the CURSOR in the following format:
     * 
     * WITH <CTE>,...,<CTE> <inputQuery>
     * 
     * @param environment
     * @param inputV5Query
     * @param cteList
     * @return copy of the input query with the WITH clause as its only child
     */
    private IXQEQueryNode buildCursorSQLInWithClauseSyntax(PlanningEnvironment environment,
            IXQEQueryNode inputV5Query, ArrayList<IXQEQueryNode> cteList) {
        IXQENodeFactory factory = environment.getNodeFactory(); 
        
        //make the WITH CTE spec
        IXQEQueryNode sqlWith = factory.createNode(SQLNodeTypeEnum.SQLWITH);
        
        //add each CTE 
        for (int i = cteList.size() - 1; i >= 0; i--) {
            IXQEQueryNode clonedRangeVar = factory.deepCopyNode(cteList.get(i));
            IXQEQueryNode rqpQuery = clonedRangeVar.getChild(0);
            // An 801017 wrapper under a cloned CTE is extracted so that only its SQL body remains
            // in the WITH clause.
            if (rqpQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {
                rqpQuery.extract();
            }
            sqlWith.addChild(clonedRangeVar);
        }

        //make a select on the main query and 
        // attach it at the end of the CTE list
        IXQEQueryNode clonedRangeVar = factory.deepCopyNode(inputV5Query);
        // The main select must be the last child of the WITH node; the CTE clones come before it.
        IXQEQueryNode mainSelect = clonedRangeVar.detachChild(0);
        sqlWith.addChild(mainSelect);
        
        //insert WITH-CTE-SPEC as the outer query's only child
        clonedRangeVar.addChild(sqlWith);
        
        return clonedRangeVar;
    }
    
    
    /**
     * Populate <code>dsList</code> with DataSource objects of the SQLRelation nodes under the
     * input query, of the CTEs they refer to, and of the cursors used by the query.
     * 
     * @param environment
     * @param inputQuery
     * @param queryReuseManager
     * @param localCachePolicy
     * @param dsList
     * @param cteList
     */
    private void getDataSourcesFromSQLRelations(PlanningEnvironment environment, 
    		IXQEQueryNode inputQuery, 
    		QueryReuseManager queryReuseManager,  
    		Governors.LocalCachePolicy localCachePolicy,
    		List<IDataSource> dsList,
    		ArrayList<IXQEQueryNode> cteList) {
        IDataSource ds;
        List<IXQEQueryNode> relations = null;
        SQLRelation relation;
        
        relations = inputQuery.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);
        for (int i = 0; i < relations.size() ; i++) {
            relation = (SQLRelation) relations.get(i);
            ds = getDataSource(environment, relation);

            // A relation with a resolved data source is a base table. A relation with none may
            // name a CTE, which is then followed so that its sources are collected too.
            if (ds != null && !dsList.contains(ds)) {
                dsList.add(ds);
            } else if (localCachePolicy == Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY 
            			&& ds == null) {
                // Nothing here marks which CTEs have been visited. A CTE that another CTE refers
                // to is added to cteList once, but its relations are scanned again each time it is
                // named.
                getDataSourcesFromCTE(environment, relation, queryReuseManager, localCachePolicy, dsList, cteList);
            }
        }
        //obtain the datasources from the cursors
        getDataSourcesFromCursors(inputQuery, queryReuseManager, dsList);
    }
    
    /**
     * Add to the <code>dsList</code> the data source of the cursor information found under
     * each cursor <code>SQLTableFunction</code>
     * 
     * @param inputQuery
     * @param queryReuseManager
     * @param dsList
     */
    private void getDataSourcesFromCursors(IXQEQueryNode inputQuery,
            QueryReuseManager queryReuseManager, List<IDataSource> dsList) {
        IXQEQueryNode[] sqlTableFunctions = inputQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLTABLEFUNCTION, false);
        for (int i = 0; i < sqlTableFunctions.length; i++) {
            SQLTableFunction sqlTableFunction = (SQLTableFunction) sqlTableFunctions[i];
            
            if (sqlTableFunction.getSubType() == SQLTableFunction.SubType.CURSOR) {
                // Cursor table functions hold a CursorInfo inside an object literal as their first
                // child. A missing literal or a null object is skipped.
                SQLLiteral cursorInfoLiteral = (SQLLiteral) sqlTableFunction.getChild(0);
                
                if (cursorInfoLiteral != null) {
                    ObjectValue cursorInfoValue = (ObjectValue) cursorInfoLiteral.getValue();
                    IQueryReuseManager.CursorInfo cursorInfo = (IQueryReuseManager.CursorInfo) cursorInfoValue.getObject();
                    if (cursorInfo != null) {
                        IDataSource ds = cursorInfo.getDataSource();
                        if (ds != null && !dsList.contains(ds)) {
                            dsList.add(ds);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the SQLRangeVar (representing a CTE) that the SQLRelation refers to
     * to the cteList.
     * 
     * Then call getDataSourcesFromSQLRelations() to add their data sources to the <code>dsList</code>
     * 
     * @param environment
     * @param relation
     * @param queryReuseManager
     * @param localCachePolicy
     * @param dsList
     * @param cteList
     */
    private void getDataSourcesFromCTE(PlanningEnvironment environment, 
    		IXQEQueryNode relation, 
    		QueryReuseManager queryReuseManager, 
    		Governors.LocalCachePolicy localCachePolicy,
    		List<IDataSource> dsList,
    		ArrayList<IXQEQueryNode> cteList) {
        // Only relations inside a WITH can refer to a CTE; anything else adds no sources.
        IXQEQueryNode withSpec = 
            relation.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
        if (withSpec == null) {
            return;
        }
        String relationName = ((SQLRelation) relation).getName();
        SQLRangeVar rangeVar = null;
        // The last child of a WITH node is the main select, so only the CTEs before it are
        // searched.
        for (int i = 0; i < withSpec.getNumberChildren() - 1; i++) {
            IXQEQueryNode child = withSpec.getChild(i);
            if (child.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
                SQLRangeVar candidate = (SQLRangeVar) child;
                if (candidate.getName().equals(relationName)) {
                    rangeVar = candidate;
                    break;
                }
            }
        }
        // If no name matches, rangeVar stays null and nothing is added or scanned.
        if (rangeVar != null) {
            if (!cteList.contains(rangeVar)) {
                cteList.add(rangeVar);
            }
            getDataSourcesFromSQLRelations(environment, rangeVar, 
                    queryReuseManager, localCachePolicy, dsList, cteList);
        }
    }

    /**
     * Get the IDataSource object associated with the <code>relation</code> SQLRelation node:
     * 1 - from the relation
     * 2 - otherwise from the database name of the relation, or the data source of
     *     the enclosing V5SqlQuery, through the binding API
     * 
     * @param planningEnv
     * @param relation
     * @return the data source, or null if none was found
     */
    private IDataSource getDataSource(PlanningEnvironment planningEnv,
            SQLRelation relation) {
        IDataSource dataSource = relation.getDataSource();
        if (dataSource != null) return dataSource;
        
        String modelDatasourceName = relation.getModelDatasourceName();
        String database = relation.getDatabaseName();
        // With no database name on the relation, the one set as the "dataSource" property of the
        // enclosing V5SqlQuery is used instead. If neither exists, the result is null.
        if (database == null) {
            V5SqlQuery sqlQuery = (V5SqlQuery) 
                relation.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
            if (sqlQuery != null) {
                database = (String) sqlQuery.getPropertyValue("dataSource"); 
            }
        }
        if (database != null) {
            dataSource = SQLBinderUtil.findOrCreateDataSource(planningEnv, modelDatasourceName, database, 
                    relation.getCatalogName(), relation.getSchemaName(), null, false); 
        }
        return dataSource;
    }
    
    /** 
     * Rewrite the AST to reuse the <inputQuery> entry in <reusableEntry> in <queryReuseManager>
     * 
     * @param factory
     * @param inputQuery
     * @param reusableEntry
     * @param queryReuseManager 
     */
    private void reuseQueryEntry(IXQENodeFactory factory, IXQEQueryNode inputQuery, QueryReuseEntry reusableEntry, QueryReuseManager queryReuseManager) 
    {
    	IXQEQueryNode topNode = inputQuery;
        String cursorName = reusableEntry.getName();
        IXQEQueryNode reusableAST = reusableEntry.getReusableSQLAST();
        IXQEQueryNode reusableASTProjNode = RQPUtilities.getProjectionNode(reusableAST);
        IXQEQueryNode inputQueryProjNode = RQPUtilities.getProjectionNode(inputQuery);
        // Both the input query and the cached AST are assumed to have a projection node with a
        // 301030 value list.
        IXQEQueryNode reusableAstValueList = reusableASTProjNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        IXQEQueryNode inputQueryValueList = inputQueryProjNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        IXQEQueryNode [] columnRefs = createColumnReferencesAgainstReusableEntry(factory, inputQueryValueList, reusableAstValueList, cursorName);
        SQLQueryNode cValueList = (SQLQueryNode) factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        cValueList.addChildren(columnRefs, 0);
        
        //build the range var referencing the cursor
        SQLRangeVar reusableRangeVar = null;
        // Once an entry has cursor info, the query reads from that cursor through a CURSOR table
        // function. Otherwise a full copy of the cached SQL is inlined, still linked to its entry.
        if (reusableEntry.getCursorInfo() != null) {
            reusableRangeVar = (SQLRangeVar) factory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
            reusableRangeVar.setName(cursorName);
            // The reference to the cursor carries no reuse entry, so it is not mistaken for the
            // range var that owns the cursor.
            reusableRangeVar.setReusableQuery(null);
            SQLTableFunction tableFunction = (SQLTableFunction) factory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
            tableFunction.setSubType(SQLTableFunction.SubType.CURSOR);
            tableFunction.setDataSource(reusableEntry.getCursorInfo().getDataSource());
            SQLLiteral sqlLiteral = (SQLLiteral) factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
            sqlLiteral.setDataType(DataTypeFactory.getObjectType());
            ObjectValue value = DataValueFactory.createObjectValue();
            value.set(reusableEntry.getCursorInfo());
            sqlLiteral.setValue(value);
            reusableRangeVar.addChild(tableFunction);
            // The table function is attached before its literal child is added; the literal holds
            // the CursorInfo that getDataSourcesFromCursors reads back later.
            tableFunction.addChild(sqlLiteral);
        } else {
            reusableRangeVar = (SQLRangeVar) factory.deepCopyNode(reusableAST);
            reusableRangeVar.setReusableQuery(reusableEntry);
        }
        
        // make a new WHERE clause if we need one
        // filter of the input query
        final IXQEQueryNode sqlFilter1 = QueryReuseManager.getSQLFilter(inputQuery);
        // filter of the reusable AST
        IXQEQueryNode sqlFilter2 = QueryReuseManager.getSQLFilter(reusableAST);
      
        List<IXQEQueryNode> filterExprs1 = new ArrayList<IXQEQueryNode>();
        QueryReuseManager.getFilterExpressions(sqlFilter1, filterExprs1);

        List<IXQEQueryNode> filterExprs2 = new ArrayList<IXQEQueryNode>();
        QueryReuseManager.getFilterExpressions(sqlFilter2, filterExprs2);

        // from the input query: we want only the expressions that are not in the reusableAST
        List<IXQEQueryNode> matchingExprs = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> nonMatchingExprs = new ArrayList<IXQEQueryNode>();
        // Predicates the cached query already applied are matched and dropped. Only the input's
        // extra predicates are applied again on top of the cursor.
        QueryReuseManager.bucketFilterExpressions(filterExprs1, filterExprs2, matchingExprs, nonMatchingExprs);
        
        //add only the NEW FILTER on top of the query that references a cursor
        IXQEQueryNode sqlFilter = addNewFilters(factory, nonMatchingExprs, cursorName, reusableASTProjNode); 
        IXQEQueryNode temp;
        if (sqlFilter != null) {
            temp = sqlFilter;
            // The cursor goes in as the filter's first child, ahead of the condition, so the
            // filter reads from the cursor.
            temp.addChild(reusableRangeVar, 0);
        } else {
            temp = reusableRangeVar;
        }

        // replace the first child of the topNode with the new projection
        SQLProject sqlProject = (SQLProject) factory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        sqlProject.addChild(temp);
        sqlProject.addChild(cValueList);

        // Only the first child of the input query is replaced; any sort that apply() lifted out
        // was already extracted before this point.
        topNode.detachFirstChild();
        topNode.addChild(sqlProject);
    }
    
    /**
     * Generate Norbevia sql for reusedEntry and add to map of planned SQL cursors of the RQPSql node
     * 
     * @param reqEnvironment
     * @param entry
     * @param inputQuery
     */
    private void logToSqlFile(RequestEnvironment reqEnvironment, QueryReuseEntry entry, IXQEQueryNode inputQuery) {

    	RQPSql rqpSql = null;
        if (inputQuery.getType() == RQPNodeTypeEnum.RQPSQL) {
        	rqpSql = (RQPSql) inputQuery;
        } else {
        	rqpSql = (RQPSql) inputQuery.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        }

        if(rqpSql == null) {
            return;
        }

        // if the root query is not from the RSAPI interface, then get outta here...
        RSAPIDataset dataSet = (RSAPIDataset) rqpSql.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // SQL is only recorded for queries under an RSAPI dataset, and only when a SQL file,
        // command-text feedback or SQL-to-message output is requested.
        if(dataSet == null) {
            return;
        }
        
        if((GenerateRQPSQL.isSQLFilePathSet(reqEnvironment)) || 
           (dataSet.queryFeedbackIsRequested("NorbeviaCommandText")) ||
           (dataSet.getSqlToMessageFolder()))
        {
            String cursorName = entry.getName();
            SQLCursorCollectionFormatter plannedSQLCursors = rqpSql.getPlannedSQLCursors();

            // add each cursor's SQL only once
            if (!plannedSQLCursors.getCursors().containsKey(cursorName)) {
                IXQEQueryNode plannedSqlAst = entry.getReusableSQLAST();

                SQLQueryNode qNode = (SQLQueryNode) plannedSqlAst.getChild(0);
                Properties props = new Properties();
                props.setProperty("printDbName", "true");

                SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
                formatter.setWithClauseGovernor(inputQuery.getGovernors().getSqlWithClause());
                formatter.setForPlanning(true);
                IDataSourceCapabilities capabilities = SQLCapabilities.getInstance();

                qNode.accept(formatter, capabilities);

                String formattedSql = formatter.toString();

                plannedSQLCursors.addSQLCursorText(cursorName, formattedSql);
            }
        }
    }
    
   
    /**
     * Builds a filter node ANDing the additional filters, rewritten against the cursor.
     * @param factory
     * @param additionalFilters
     * @param cursorName
     * @param reusableASTProjNode
     * @return the filter node, or null if there are no additional filters
     */
    private IXQEQueryNode addNewFilters(IXQENodeFactory factory,
                                        List<IXQEQueryNode> additionalFilters,
                                        String cursorName,
                                        IXQEQueryNode reusableASTProjNode) 
    {
        IXQEQueryNode sqlFilter = null;
        // An empty list gives null, and the caller then uses the range var directly with no
        // filter.
        if (additionalFilters.size() > 0 ) {
            sqlFilter = factory.createNode(SQLNodeTypeEnum.SQLFILTER);
        
            if (additionalFilters.size() == 1) {
                IXQEQueryNode filter = additionalFilters.get(0);
                // The filter expressions are changed in place and attached as they are, without
                // copying. Their columns must point at the cursor before they sit above it.
                rewriteFilterExpression(filter, reusableASTProjNode, cursorName); 
                sqlFilter.addChild(filter);
            } else {
                SQLLogical  logicalAND = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                logicalAND.setSubType(SQLLogical.SubType.AND);
                for (int i = 0; i < additionalFilters.size(); i++) {
                    IXQEQueryNode filter = additionalFilters.get(i);
                    rewriteFilterExpression(filter, reusableASTProjNode, cursorName);
                    // The predicates are nested to the left with binary ANDs. For example,
                    // p1,p2,p3 becomes AND(AND(p1,p2),p3), because each AND takes exactly two
                    // operands.
                    if (logicalAND.getNumberChildren() != 2) {
                        logicalAND.addChild(filter);
                    } else  {
                        SQLLogical  temp = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                        temp.setSubType(SQLLogical.SubType.AND);
                        temp.addChild(logicalAND);
                        temp.addChild(filter);
                        logicalAND = temp;
                    }
                }
                sqlFilter.addChild(logicalAND);
            }
        }
        return sqlFilter;
    }
    
    /**
     * Rewrite the column references of a filter expression that match a projection item of
     * the reusable AST to point to the corresponding column of the cursor. Example:
     *      Original query - select A as A, X.B as B, C from T
     *      Cursor query - select A as C1, B as C2, C as C3 from T
     *  A filter column X.B is changed to reference column C2 of the cursor; columns that
     *  are not part of the reusable AST are left unchanged.
     * @param sqlFilter
     * @param reusableASTProjNode
     * @param cursorName
     */
    private void rewriteFilterExpression(IXQEQueryNode sqlFilter, IXQEQueryNode reusableASTProjNode, String cursorName) {
        IXQEQueryNode sqlValueList = reusableASTProjNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        // find all the column references for matching aliases
        // in the reusableAST and change the reference accordingly 
        for (IXQEQueryNode column : sqlFilter.getDescendantsOfType(SQLNodeTypeEnum.SQLCOLUMN, true, SQLNodeTypeEnum.SQLSUBQUERY)) {
            SQLColumn sqlColumn = (SQLColumn) column;
            for (IXQEQueryNode child : sqlValueList.getChildren()) {
                // Every value list item is expected to have an expression child at index 0, which
                // compares against the whole alias item. Only the first match rewrites the column.
                if (child.getChild(0).isSameExpression(column, false)) {
                    // change the column reference to be using the cursor
                    sqlColumn.setTableName(cursorName);
                    sqlColumn.setName(((SQLAlias)child).getName());
                    break;
                }
            }
        }
    }
    
    private void populateMapWithParamsFoundUnderNode(IXQEQueryNode queryNode,
    		HashMap<String, ParameterValues> paramValuesMap,
    		Parameters reqParams){
    	
    	IXQEQueryNode [] sqlParams = queryNode.getDescendantsOfType(SQLNodeTypeEnum.SQLPARAMETER, false);
        for(int i = 0; i < sqlParams.length; ++i) {
            SQLParameter sqlParam = (SQLParameter)sqlParams[i];
            String paramName = sqlParam.getName();
            
            if(paramName != null) {
                // The first time a name is seen, its value is recorded; repeated parameters do not
                // overwrite or re-mark it.
                if (!paramValuesMap.containsKey(paramName)) {
                    Parameter param = reqParams.get(paramName);
                    if (param != null) {
                    	// Marking the parameter ties its values to the cursor, and the values
                    	// stored in the map become part of the reuse entry's key.
                    	param.setIsUsedByScrollCursor(true);
                        paramValuesMap.put(paramName, param.getParameterValueItems());
                    }
                }
            }
        }
    }

    /*
     * Returns a HashMap<String, ParameterValues> that contains all the parameters of the dependent queries and the input queries.
     */
	private HashMap<String, ParameterValues> createParamValuesMapForInputQuery(IXQEQueryNode inputQuery, Parameters reqParams) {
        HashMap<String, ParameterValues> paramValuesMap = new HashMap<String, ParameterValues>();
        populateMapWithParamsFoundUnderNode(inputQuery, paramValuesMap, reqParams);
        
        // A CTE may use parameters only through the CTEs it depends on, so their parameters are
        // collected as well. Otherwise two runs with different values could share one cursor.
        if ((inputQuery.getType() == SQLNodeTypeEnum.SQLRANGEVAR)
        		&& (inputQuery.getParent().getType() == SQLNodeTypeEnum.SQLWITH)) {
        
            V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(inputQuery);
            Set<String> dependentQueries = rootQuerySet.getDependentQueriesOf(((SQLRangeVar)inputQuery).getName());
            if (dependentQueries != null) {
                IXQEQueryNode sqlWithOfInputQuery = inputQuery.getParent();
                // The last child of the WITH node is the main select, so it is excluded from the
                // count. Every earlier child is cast as a CTE range var.
                int nbCTEsInInputQuery = sqlWithOfInputQuery.getNumberChildren() - 1;
                for (int j = 0; j < nbCTEsInInputQuery; j++) {
        			SQLRangeVar sqlRangeVar = (SQLRangeVar) sqlWithOfInputQuery.getChild(j);
        			if (dependentQueries.contains(sqlRangeVar.getName())){
        				populateMapWithParamsFoundUnderNode(sqlRangeVar, paramValuesMap, reqParams);
        			}
        		}
            }
        }
        return paramValuesMap;
    }
}
