package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5ProjectionList;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser;
import com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParserException;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5SummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class contains the utility functions to handle summary query subjects
 *
 */
public class SummaryQuerySubjectUtilities {        
	
    public static final String PROP_BOOL_SUMMARY_QS = "summaryQuerySubject";
    public static final String STRING_PAA_TRUE      = "(PAA=true)";  //$NON-NLS-1$
    public static final String PROP_STRING_DYNAMIC_SQS 	= "dynamic SQS";
    public static final String PROP_DYNAMIC_SQS_QUERY 	= "dynamicSQSQuery";
    public static final String PROP_REFERENCED_DYNAMIC_SQS = "referencedDynamicSQS";
    
    public static final String PROP_BOOL_STATIC         = "static";	
    public static final String STR_APPLY_TO_PARAMETER_MAP = "$ApplyToDynamicSQS{";
	public static final String STR_APPLY_TO_DSQS          = "applyToDSQS";
	public static final String STR_APPLY_TO_ALL_DSQS      = "apply_To_All_DSQS";	
    public static final String STR_PREPLAN_UNWOUND_DSQS   = "prePlanUnwoundDSQS";
    
    private static final String STRING_ORDERBY_KEYWORD  = "ORDER_BY={";
    public static final int    NUMBER_THREE 	    = 3;
    public static final String STR_UNDERSCORE   = "_";
    public static final String STRING_SET_OPERATION = "setOperation";
    public static final String STRING_DUPLICATES = "duplicates";
    public static final String STRING_NAME = "name";
    private static final String STRING_DOUBLE_QUOTE = "\"";
    public static final String STRING_ASC_ORDER = "ASC";
    private static final String STRING_DESC_ORDER = "DESC";
    public static final String STR_AUTO = "AUTO ";
    private static final String STR_IN_DSQS = " in DSQS ";
    private static final String PROP_HAS_ORDER_BY = "hasOrderBy";
    public static final String PROP_ORDER_BY = "orderBy";
    
    /**
     * @param qs
     * 
     *            @return true if qs is a summary query subject
     */
    public static boolean isSummaryQuerySubject(IQuerySubject qs) {
        return qs.getQuerySubjectUsage().equals(
                IQuerySubject.QuerySubjectUsageEnum.SUMMARY_QUERY);
    }
    
    public static boolean getUseLocalCache(IQuerySubject qs) {
		return IQuerySubject.QuerySubjectUseLocalCacheEnum.TRUE.equals(qs
				.getQuerySubjectUseLocalCache());
	}

    /**
     * generate the V5 query for a summary query subject
     * 
     * @param env
     * @param querySubject The query subject
     * @param currentQuery The original query
     * 
     * @return The newly generated V5 query for the summary query subject
	 */
	public static V5Query generateV5QueryForSummaryQS(PlanningEnvironment env,			
			IQuerySubject querySubject, V5Query currentQuery) {
		return generateV5QueryForSummaryQS(env, querySubject, currentQuery, true);
	}
    
    /**
     * generate the V5 query for a summary query subject
     * 
     * @param env
     * @param querySubject The query subject
     * @param currentQuery The original query
     * @param updateSource Whether we need to update the source using the DSQS query.
     * 
     * @return The newly generated V5 query for the summary query subject
     */
    public static V5Query generateV5QueryForSummaryQS(PlanningEnvironment env,
            IQuerySubject querySubject, V5Query currentQuery, boolean updateSource) {
    	
    	//querySubject shouldn't be null here
    	V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(env, currentQuery);   
    	
    	//look for an existing query for this dsqs under the same root
    	V5Query query = getMatchingDSQSUnderSameRoot(v5QuerySet, querySubject, currentQuery);
    	    	
    	// One root may use a given DSQS only once, so a second request under the same root fails
    	// here, before any node is created or the query set is changed.
    	if (query != null){
    		//the same DSQS used twice for the same root is invalid
    		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidSharedDSQS, querySubject.getID());
    	}
    	
        V5Query newV5Query = null;       

        // The name is built before the query is added to the root set, so buildQueryNameForSQS
        // only sees queries that already exist and falls back to the root-prefixed form when the
        // plain name is taken.
        newV5Query = createV5Query(env, querySubject, currentQuery, buildQueryNameForSQS(querySubject, currentQuery));

        // Set operations and join queries keep their own source, so their referenced-query list is
        // not rewritten to point at the DSQS query.
        if (needsToUpdateSource(updateSource, currentQuery)) {
            updateV5Source(env, querySubject, currentQuery, newV5Query);
        }

        // Data items must exist before the filters are built, because filter self-references are
        // resolved against the data items in this selection.
        generateSelectionAndDataItems(env, querySubject, newV5Query);
        generateDetailFilters(env, querySubject, newV5Query);  

        return newV5Query;
    }

    /**
     * look for an existing DSQS with the same value under the same root which is currentRootDSQSQuery 
     * @param v5QuerySet
     * @param querySubject
     * @param currentRootDSQSQuery
     * @return
     */
    private static V5Query getMatchingDSQSUnderSameRoot(V5QuerySet v5QuerySet,
			IQuerySubject querySubject, V5Query currentRootDSQSQuery) {    	
    	// Only children of the type this method casts to V5Query are checked, and other node kinds
    	// are skipped.
    	for(IXQEQueryNode node : v5QuerySet.getChildren()){
    		if (node.getType() != V5NodeTypeEnum.QUERY){
    			continue;
    		}
    		V5Query query = (V5Query) node;
    		
    		//query has to be a DSQS and its root DSQS has to be equal
    		IQuerySubject qs = query.getDynamicSQS();
    		// The match uses reference identity, not equals, for both the query subject and the
    		// root DSQS query.
    		if (qs == null || qs != querySubject){
    			continue;
    		}

    		if (query.getPropertyValue("rootDSQSQuery") == currentRootDSQSQuery){
    			return query;
    		}    		
    	}
    	return null;
	}

	/**
     * @param env
     * @param querySubject
     * @param currentQuery
     * @param newV5Query
     */
    private static void updateV5Source(PlanningEnvironment env, IQuerySubject querySubject,
            V5Query currentQuery, V5Query newV5Query) {
        // determine query refs
        V5Source sourceOfOriginalV5Query = currentQuery.getV5Source();    
		
        // set the referenced query set
        Set<String> referencedQueries = sourceOfOriginalV5Query.getReferencedQueries();
        // With no prior references, or with no query subject, the source refers only to the new
        // query and stops reading the model directly. In the other branch the new query is added
        // to the existing set, and the cross-product governor decides whether combining them is allowed.
        if (referencedQueries == null || referencedQueries.isEmpty() || querySubject == null) {
            referencedQueries = new TreeSet<String>();
            referencedQueries.add(newV5Query.getV5QueryName());
            //remove the model property
            sourceOfOriginalV5Query.removeProperty("model");
        }
        else {         	
        	Governors governors = currentQuery.getGovernors();
            // DENY stops planning with an error that names both the query and the DSQS, and WARN
            // only records a nag message on the execution environment.
            if (Governors.GovernorPermission.DENY == governors.getCrossProdAllowed()) {
                throw new XQERuntimeException(
                        XQEMessageKeys.PLN_CrossJoinsNotPermitted, currentQuery.getV5QueryName()+ ", " + querySubject.getV5UniqueName());
            }
            if (Governors.GovernorPermission.WARN == governors.getCrossProdAllowed()) {
            	ExecutionEnvironment ee = env.getExecutionEnvironment();
            	String nagMsg = XQEMessages.getMessage(XQEMessageKeys.PLN_CrossJoinsDetected,
                                XQEMessages.getCurrProductLocale());
            	ee.addNag(nagMsg);
            }            
        }

        referencedQueries.add(newV5Query.getV5QueryName());
        sourceOfOriginalV5Query.setReferencedQueries(referencedQueries);
    }


    /**
     * create a V5Query Node for a querySubject
     *  
     * @param env
     * @param querySubject
     * @param currentQuery The current V5Query node which has querySubject has a DSQS operator in its query item's expression
     * @param nameForNewQuery
     * @return
     */
    public static V5Query createV5Query(PlanningEnvironment env, IQuerySubject querySubject, V5Query currentQuery, String nameForNewQuery) {   
    	
    	//querySubject may be null, in which case no DSQS is attached to the new query
    	boolean standAlone = (querySubject == null);    
    	
    	//get the root query set that current query belongs to
    	V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(currentQuery);
    	
    	XQENodeFactory nodeFactory = env.getNodeFactory();
    	
    	// Create the query.
        V5Query newV5Query = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        // Uses the same node type that getMatchingDSQSUnderSameRoot casts to V5Query, so the new
        // query can later be found there.
        newV5Query.setPropertyValue(STRING_NAME, nameForNewQuery);
        newV5Query.setPropertyValue("isTabular", Boolean.valueOf(true));
        newV5Query.setPropertyValue("isRelStyle", Boolean
                .valueOf(true));  // Assume dynamic SQS queries are rel style.
        // A stand-alone query, with a null subject, gets no DSQS property, so getDynamicSQS on it
        // is expected to return nothing.
        if (!standAlone){
        	newV5Query.setPropertyValue(PROP_DYNAMIC_SQS_QUERY, querySubject);
        }
        newV5Query.initializeCount();
        // Inserted as the first child of the root set and registered as resolved, so later lookups
        // by name, such as in buildQueryNameForSQS, find it.
        v5QuerySet.addChild(newV5Query, 0);
        v5QuerySet.addResolvedQuery(newV5Query.getV5QueryName());
                
		// The governors are copied, so the local-cache setting below applies only to the new query
		// and leaves currentQuery unchanged.
		Governors governor = currentQuery.getGovernors().copy();
		
		if (!standAlone){
			boolean localCache = getUseLocalCache(querySubject);
			governor.setLocalCache(Boolean.toString(localCache));
		}
		
        newV5Query.setGovernors(governor);
        
        //copy source (child) from the current query
        V5Source sourceOfCurrentQuery = currentQuery.getV5Source();    
        // The new query reads from a copy of the current source, so later edits to either source
        // do not affect the other.
        newV5Query.addChild(nodeFactory.copyNode(sourceOfCurrentQuery));
        
        //copy the root query name from the current query
        String rootQueryName = currentQuery.getRootQueryName();
        if (rootQueryName != null){
        	newV5Query.setPropertyValue("rootQueryName", rootQueryName);
        }
        
        //copy the rootDSQSQuery property from the current query       
        V5Query rootDSQSQuery = (V5Query) currentQuery.getPropertyValue("rootDSQSQuery");
                
        // rootDSQSQuery is carried over unchanged, so every DSQS query created under one root
        // shares the same root for the duplicate check and for name prefixing.
        if (rootDSQSQuery != null){
        	newV5Query.setPropertyValue("rootDSQSQuery", rootDSQSQuery);
        }
        
		V5Selection selection = (V5Selection) nodeFactory
				.createNode(V5NodeTypeEnum.SELECTION);
		// The selection is added last and starts empty, and generateSelectionAndDataItems fills it
		// in.
		newV5Query.addChild(selection);
		
		return newV5Query;
    } 
    
 
	
    private static boolean needsToUpdateSource(boolean updateSource, V5Query currentQuery) {
        if (!updateSource) {
            return false;
        }
        return !isQueryOperationOrJoinQuery(currentQuery);
    }


    
    
    /**
     * Build the query name based on the QS uniquename and, if that name is already taken,
     * the name of the root DSQS query of the current query.
     * The convention is: <rootDSQSQueryName><DSQS_ID>
     * e.g., : for #-sq-[Sales (query)]-[SQS_GS_Sales_MarkUp]# with its root DSQS query named RQ1
     *      the built query name is RQ1SQS_GS_Sales_MarkUp
     * @param querySubject The dynamic sqs
     * @param currentQuery The current v5query node
     * @return
     */
    public static String buildQueryNameForSQS(IQuerySubject querySubject, V5Query currentQuery){
   	 	 
   	 String[] parts = null;
   	 
   	 UniqueNameParser unp = new UniqueNameParser();
   	 
        try
        {
            // The parsed unique name must give at least two parts, and any parser failure is
            // rethrown as a runtime exception.
            parts = unp.parse(querySubject.getV5UniqueName());
        }
        catch(UniqueNameParserException e)
        {         
            throw new XQERuntimeException(e);
        }       
        
        //SQS_GS_Sales_MarkUp
        String name = "SQS_" + parts[0].substring(0,parts[0].length()) + STR_UNDERSCORE
        	 +  parts[1].substring(0,parts[1].length());
        
        //check if query with 'name' already exists in the root query set
        V5QuerySet querySet = V5QuerySet.getRootQuerySet(currentQuery);
        V5Query query = querySet.getV5Query(name);
        
        if (query == null){    
        	return name;
        }else{
        	//return name prefixed with the root DSQS query name, e.g, RQ1SQS_GS_Sales_MarkUp
        	
        	//get the root query of dsqs
        	V5Query rootQuery = (V5Query) currentQuery.getPropertyValue("rootDSQSQuery");
        	
        	// Without a root DSQS query, a name clash cannot be resolved, so planning stops with
        	// an internal error.
        	if (rootQuery != null){
        		//note, rootQuery.getV5QueryName() might not be the same with currentQuery.getV5QueryName()
        		return  rootQuery.getV5QueryName() + name;
        	}else{
        		String message = "The root DSQS is missing, can not build query name for DSQS:" + querySubject.getID();
         		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
        	}
        }               
   }
    
  
	/**
	 * @param currentQuery
	 * @return
	 */
	private static boolean isQueryOperationOrJoinQuery(V5Query currentQuery) {
		V5Source source = currentQuery.getV5Source();
		if(source == null) {
			return false;
		}
		// Only a source with exactly one child of a set-operation or join type counts, and a null
		// or multi-child source does not.
		if(source.getNumberChildren() != 1) {
			return false;
		}
		if (source.getChild(0).getType() != V5NodeTypeEnum.QUERYOPERATION &&
				source.getChild(0).getType() != V5NodeTypeEnum.JOINOPERATION) {
			return false;
		}
		return true;
	}

	/**
     * get the regular aggregation attribute for a query item
     * @param queryItem
     * @return
     */
    public static String determineAggAttribute(IQueryItem queryItem) {
        // Non-facts never aggregate. For a fact, "unknown" and "unsupported" become "none", "sum"
        // becomes "total", and any other value is passed through unchanged.
        if (!queryItem.isFact()) {
            return "none";
        }

        String regAgg = queryItem.getRegularAggregate();

        if ("unknown".equals(regAgg)
                || "unsupported".equals(regAgg)) {
            return "none";
        }

        if ("sum".equals(regAgg)) {
            return "total";
        }

        return regAgg;
    }
    
    /**
     * Generate the detail filters for a querysubject
     * @param env
     * @param querySubject
     * @param sqsQuery
     */
    @SuppressWarnings("deprecation")
	public static void generateDetailFilters(PlanningEnvironment env, IQuerySubject querySubject, V5Query sqsQuery) {
        List<IEmbeddedFilter> filters = querySubject.getFilters();
        if (filters == null || filters.isEmpty()) {
            return;
        }
        
        IXQENodeFactory  nodeFactory = env.getNodeFactory();
        V5Selection selection = sqsQuery.getV5Selection();

        for (IEmbeddedFilter filter : filters) {
            V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory
                    .createNode(V5NodeTypeEnum.DETAILFILTER); 
            detailFilter.setPropertyValue(PROP_BOOL_STATIC, true);
            String useProperty = getUseProperty(filter);
            // Apply attributes other than "always" and "asNeeded" leave the filter's use property
            // unset.
            if(useProperty != null) {
            	detailFilter.setUseProperty(getUseProperty(filter));
            }
            IXQEQueryNode v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(env, filter, sqsQuery);
            // Filters that yield no expression are skipped entirely, and no detail filter node is
            // added for them.
            if (v5ValueExpression == null){
            	continue;
            }
            //first bind, then unwind self references
            v5ValueExpression = bindAndUnwindSelfReferences(env, v5ValueExpression, querySubject, selection);
            detailFilter.addChild(v5ValueExpression);

			// Post auto aggregation is set only when it is needed, and the flag is never cleared
			// here.
			if (getPostAutoAggregate(filter)) {
				detailFilter.setPostAutoAggregation(true);
			}
        
            sqsQuery.addChild(detailFilter);
        }
    }

	/**
	 * unwind self references 		
	 * @param v5ValueExpression
	 * @param querySubject
	 * @param selection
	 * @param factory
	 */
	public static void unwindSelfReferencesInExpr(IXQEQueryNode v5ValueExpression,
			IQuerySubject querySubject, V5Selection selection, IXQENodeFactory factory) {
		
		 //detect loops, e.g. recursive data items referencing each other
         LoopDetectionChain ldc = new LoopDetectionChain();
            
         //This code block will recursively replace the V5BoundModelIdentifier nodes with V5DataItem nodes
	     IXQEQueryNode[] v5Ids = v5ValueExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
	     for (IXQEQueryNode v5Id : v5Ids) {	    	
	         unwindSelfReferences((V5BoundModelIdentifier) v5Id, querySubject, selection, factory, ldc);	                     
	     }
	}
    
    /**
     * Find the V5DataItem corresponding to V5BoundModelIdentifier in filter expression.
     * 
     * @param boundId
     * @param ds
     * @param v5CurrentSelection
     * @param factory
     * @param ldc loop detection chain- Chain is used for loop detection
     */
	public static void unwindSelfReferences(V5BoundModelIdentifier boundId,
			IQuerySubject ds, V5Selection v5CurrentSelection,
			IXQENodeFactory factory, LoopDetectionChain ldc) {
		// Don't chase loops
		if (!ldc.push(boundId.getIdentifier())) {
			// The identifier is already on the chain, so the expression refers back to itself. The
			// error shows the serialized chain.
			throw new XQERuntimeException(
					XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize()); //$NON-NLS-1$
		}

		// Only references to this same query subject are replaced, and references to other
		// subjects stay bound.
		if (boundId.getQuerySubject() == ds) {
			// Found a self reference (includes recursive case). Throw in the
			// unbound
			// expression
			V5DataItem di = CreateV5QueryForDynamicSQS.getDataItemByRefName(
				v5CurrentSelection, boundId.getNameParts()[2]);

			// A reference to a name that has no data item in the selection is left as it is.
			if (di != null) {				
				// Copy the DataItem to prevent multiple filter entry point
				// creating a
				// reference loop. There is a side effect here - any double
				// reference
				// creates duplicate filter entry points, and the amount of work
				// done may
				// grow expotentially.
				V5DataItem copiedDi = (V5DataItem) factory.deepCopyNode(di);
				copiedDi.setOriginalV5DataItem(di);
				boundId.exchange(copiedDi);

				// Make sure the data item is correctly flagged to work as well
				// as adding
				// it again!
				di.setIsReferenced();

				// Continue recursion by walking the children of the copied data
				// item
				IXQEQueryNode[] v5Ids = copiedDi.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
				// Recursion walks the copy, not the original, so the original data item keeps its
				// bound identifiers.
				for (IXQEQueryNode v5Id : v5Ids) {
					unwindSelfReferences((V5BoundModelIdentifier) v5Id, ds,
							v5CurrentSelection, factory, ldc);
				}
			}
		}

		// Pop matches the push above, so sibling references may reuse the same identifier. It is
		// skipped only when an exception is thrown.
		ldc.pop();
	}

	/**
	 * @param filter
	 * @return
	 */
	private static String getUseProperty(IEmbeddedFilter filter) {
		String useProperty = filter.getApplyAttribute();
		if ("always".equals(useProperty)){
			return "required";
		}else if ("asNeeded".equals(useProperty)){
			return "optional";
		}
		return null;
	}
	/**
	 * @param filter
	 * @return
	 */
	public static boolean getPostAutoAggregate(IEmbeddedFilter filter) {
		// an explicit (PAA=true) marker in the expression forces post auto aggregation
		if (filter.getExpression() != null && filter.getExpression().contains(SummaryQuerySubjectUtilities.STRING_PAA_TRUE)) {
			return true;
		}

		return filter.getApplicationAttribute().equals(IEmbeddedFilter.FilterApplicationEnum.AFTER_AUTO_AGGREGATION);
	}
	
	/**
	 * Check if qs is a query operation with a summary query subject as one of its legs
	 * 
	 * @param qs
	 * @return
	 */
	public static boolean isQueryOperationUsingSQS(IQuerySubject qs){
		if (qs.getQuerySubjectType() != IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION){			
			return false;
		}
			
        IQuerySubject[] querySubjects = qs.getQuerySubjectRefs();
        for (IQuerySubject legQS : querySubjects) {
            if (isSummaryQuerySubject(legQS)) {
                return true;
            }
        }

		return false;
	}	
		
	/**
	 * generate a V5 query for query operation qs which has summary querysubject as one leg
	 * @param env
	 * @param querySubject
	 * @param currentQuery
	 */
	public static void generateV5QueryForQueryOperationInvolvingSQS(PlanningEnvironment env,
			IQuerySubject querySubject, V5Query currentQuery) {
		
		 V5Query newV5Query = generateV5QueryForSummaryQS(env, querySubject, currentQuery);
        
		//collect the query source
        V5Source source = newV5Query.getV5Source();
        // When the new query's source has exactly one child, no set-operation node or legs are
        // built.
        if (source.getNumberChildren() == 1) {
            return;
        }
        
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        
    	V5QueryOperation v5QueryOperation = (V5QueryOperation) nodeFactory.createNode(V5NodeTypeEnum.QUERYOPERATION);
        v5QueryOperation.setPropertyValue(STRING_SET_OPERATION, querySubject.getProperty(STRING_SET_OPERATION));
        v5QueryOperation.setPropertyValue(STRING_DUPLICATES, querySubject.getProperty(STRING_DUPLICATES));
        // The operation name is "<setOperation>_<query name>", for example "union_SQS_GS_Sales".
        v5QueryOperation.setPropertyValue(STRING_NAME, querySubject.getProperty(STRING_SET_OPERATION)  + STR_UNDERSCORE+buildQueryNameForSQS(querySubject, currentQuery)); 
        source.addChild(v5QueryOperation);        
             
        IQuerySubject[] legQuerySubjects = querySubject.getQuerySubjectRefs(); 
        
        for (IQuerySubject refQuerySubject: legQuerySubjects){
        	V5Query legQuery = null;
        	
    		if(isSummaryQuerySubject(refQuerySubject)){
            	// Legs are generated with newV5Query as the current query, so they inherit its
            	// root and governors. Each leg must still have a unique name under that root.
            	legQuery = generateV5QueryForSummaryQS(env, refQuerySubject, newV5Query);
            }
            else {
            	legQuery = generateV5QueryForNormalQS(env, refQuerySubject, newV5Query);
            }
        	
        	 // Create a V5 Query Ref to represent the leg. 
            V5QueryRef queryRef = (V5QueryRef) nodeFactory
                    .createNode(V5NodeTypeEnum.QUERYREF);
            // The leg is referenced by its own query name, not by its root query name.
            queryRef.setRefQuery(legQuery.getV5QueryName()); 
            
            v5QueryOperation.addChild(queryRef);
        }
        
        // make a projection list with all the V5QueryItems in it
        V5ProjectionList projList = (V5ProjectionList) nodeFactory
                .createNode(V5NodeTypeEnum.PROJECTION_LIST);
        
        v5QueryOperation.addChild(projList);

        // The projection lists every item and measure of the query subject by name, in the
        // subject's order.
        for (IMetadata qi : querySubject.getQueryItemsAndMeasures()) {
            V5QueryItem v5Qi = (V5QueryItem) nodeFactory
                    .createNode(V5NodeTypeEnum.QUERYITEM);
            v5Qi.setPropertyValue(STRING_NAME, qi.getName());
            projList.addChild(v5Qi);
        }
	}

	/**
	 * Generate selection and data items for querysubject
	 * @param env
	 * @param qs
	 * @param newV5Query
	 */	
	private static void generateSelectionAndDataItems(PlanningEnvironment env, IQuerySubject qs, V5Query newV5Query) {
		IXQENodeFactory nodeFactory = env.getNodeFactory();		
		V5Selection selection = newV5Query.getV5Selection();
		
		for (IMetadata qi : qs.getQueryItemsAndMeasures()) {			
            IQueryItem queryItem = (IQueryItem) qi;

            IXQEQueryNode v5ValueExpression = RQPUtilities.getV5ValueExpression(queryItem, env);
            // Without a value expression, the item's unique name becomes the expression. Items
            // that have neither are dropped from the selection.
            if (v5ValueExpression == null) {
                // V5ValueExpression is identical to contained section of V5UniqueName
                String qiUniqueName = qi.getV5UniqueName();
                if (qiUniqueName == null) {
                    continue;
                }
                
                V5MultiPartIdentifier v5BoundId = (V5MultiPartIdentifier) nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                v5BoundId.setIdentifier(qiUniqueName);                
                v5ValueExpression = v5BoundId;
            }

            // convert to binding form
            // in-place expression manipulation should keep same IV5ExpressionNode
            v5ValueExpression = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(env, v5ValueExpression);                        
            
            // create datItem
            V5DataItem di = (V5DataItem) nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEM);
            di.addChild(v5ValueExpression);
            
            di.setNameProperty(qi.getName());
            di.setAggregateProperty(determineAggAttribute(queryItem));
			//set the rollup aggregate to none
			di.setRollupAggregateProperty("none");
            di.setIsOriginal();
            
            //items without aggregate are static
            if(di.getAggregateProperty().equals("none")){
                di.setPropertyValue(PROP_BOOL_STATIC, true);
            }
            // Order-by items are only collected here. They are checked after all data items exist,
            // because an item may name a data item that is added later.
            collectOrderByForRMFunctions(queryItem, di, newV5Query);
            
            selection.addChild(di);
		}

		// now loop over all expressions and unwind self references
        IXQEQueryNode[] dataItems = selection.getChildren();
		// Self references are unwound only after the selection is complete, so every data item can
		// be found by reference name.
		for (IXQEQueryNode di : dataItems) {			
			unwindSelfReferencesInExpr(di, qs, selection, nodeFactory);
		}
		
		validateAndPropagateOrderBy(newV5Query, dataItems);
	}

	/**
	 * Validate the order by items defined under dsqs query item's description
	 * and propagate them to the aggregates under the data items.
	 * Order by items are not allowed to contain moving or running aggregates
	 * @param newV5Query
	 * @param dataItems
	 */
	@SuppressWarnings("unchecked")
	private static void validateAndPropagateOrderBy(V5Query newV5Query, IXQEQueryNode[] dataItems) {
		
		// A query-level flag skips the whole pass when no item declared ORDER_BY.
		if (newV5Query.getPropertyValue(PROP_HAS_ORDER_BY) == null)
			return;

		for (IXQEQueryNode di : dataItems) {
			List<Pair> orderByItems = (List<Pair>) di.getPropertyValue(PROP_ORDER_BY);
			if (orderByItems == null)
				continue;

			checkValidityOrderByExpr((V5DataItem) di, newV5Query);

			//propagate order by items to aggregates under data item			
			List<IXQEQueryNode> aggregates = di.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, true);
			for (IXQEQueryNode aggregate : aggregates) {
				aggregate.setPropertyValue(PROP_ORDER_BY, orderByItems);
			}
		}
	}    
	

	/**
	 * collect order by items for queryItem if it contains an aggregate function
	 * @param queryItem The dsqs query item
	 * @param v5Di The data item
	 * @param dsqsQuery
	 */
	private static void collectOrderByForRMFunctions(IQueryItem queryItem, V5DataItem v5Di, V5Query dsqsQuery) {
		
		List<IXQEQueryNode> aggregates = v5Di.getChild(0).getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, true);
		
		// ORDER_BY in the description is only honoured for items whose expression contains an
		// aggregate.
		if (aggregates != null && aggregates.size() > 0) {
			String desc = queryItem.getDescription();
			if (desc != null){
				List<Pair> orderByItems = getOrderBy(desc, dsqsQuery);  
				if (orderByItems != null){
					v5Di.setPropertyValue(PROP_ORDER_BY, orderByItems);
					dsqsQuery.setPropertyValue(PROP_HAS_ORDER_BY, true);
				}
			}
		}
	}
	
	
	/**
	 * get the order by items as pairs of (query item name, sort order) from a description
	 * containing ORDER_BY={item1 ASC;item2 DESC}. The query item name might be quoted,
	 * or it might be AUTO when there is no data item to order by.
	 * @param desc
	 * @param dsqsQuery
	 */
	private static List<Pair>  getOrderBy(String desc, V5Query dsqsQuery) {
		
		// For example, ORDER_BY={"Qty" ASC;AUTO DESC} gives the pairs ("Qty","ASC") and ("AUTO
		// ","DESC"). Items are split on ";".
		int start = desc.indexOf(STRING_ORDERBY_KEYWORD);
		
		if (start == -1){
			return null;
		}
		
		int startOrderByItems = start + STRING_ORDERBY_KEYWORD.length();
		
		int endOrderByItems = desc.indexOf("}", startOrderByItems);

		String orderByItems = desc.substring(startOrderByItems, endOrderByItems);
		
		String[] obItems = orderByItems.split(";");
		
		List<Pair> obItemList = new ArrayList<Pair>();
		
		for (String obItem: obItems){

			// get quoted qi name
			int startQI = obItem.indexOf(STRING_DOUBLE_QUOTE);
			int endQI = startQI;

			String qiName = null;
			
			if (startQI != -1){
				//position of the closing double quote
				endQI = startQI + 1 + obItem.substring(startQI + 1).indexOf(STRING_DOUBLE_QUOTE);			
				
				qiName = obItem.substring(startQI + 1, endQI);
			}else{
				//special case: there is no data item to order by but auto, e.g.descsum(...order_by=( AUTO DESC));
								
				startQI = obItem.indexOf(STR_AUTO);
				if (startQI == -1){
					String message = "Invalid ORDER_BY item:" + obItem +  STR_IN_DSQS + dsqsQuery.getDynamicSQS().getID();
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
				}else{
					endQI = startQI + STR_AUTO.length();
					qiName = STR_AUTO;
				}				
			}

			//get sort order			
			String sortOrder = null;
			
			// Direction is searched only after the name, so a name that contains ASC or DESC does
			// not change it. ASC is tested first, and "DESC" does not contain "ASC".
			int ascendingIndex = obItem.substring(endQI).indexOf(STRING_ASC_ORDER);

			if (ascendingIndex != -1) { //find "ASC"
				sortOrder = STRING_ASC_ORDER;
			} 
			else {
				int descendingIndex = obItem.substring(endQI).indexOf(STRING_DESC_ORDER);

				if (descendingIndex == -1) {
					String message = "Invalid sort direction in ORDER_BY item:" + obItem +
							STR_IN_DSQS + dsqsQuery.getDynamicSQS().getID();
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
				}
				else {
					sortOrder = STRING_DESC_ORDER;
				}
			}
	
			Pair p = new Pair(qiName, sortOrder);		
			obItemList.add(p);
		}
		return obItemList;
	}
	
	/**
	 * Find the corresponding querytems for the order by item, and check the validity of them
	 * @param v5Di The dsqs item that has order by items
	 * @param dsqsQuery The current v5 query
	 */
	@SuppressWarnings("unchecked")
	private static void checkValidityOrderByExpr(V5DataItem v5Di, V5Query dsqsQuery) {
		
		//check order by items was collected for qi
		List<Pair> orderByItems = (List<Pair>)v5Di.getPropertyValue(PROP_ORDER_BY);

		V5Selection selection = dsqsQuery.getV5Selection();
		
		String errorMsg = "query item:" + dsqsQuery.getDynamicSQS().getID() + "[" + v5Di.getNameProperty() + "] has ORDER_BY item:";
		
		for (Pair p: orderByItems){
			String qiName = (String) p.getFirst();
			
			//ORDER BY might have no data item but Auto; skip the handling of Auto
			if(qiName.equals(STR_AUTO)){
				continue;
			}
			
			V5DataItem di = selection.getDataItemByRefName(qiName);
			if (di == null){
				String message = errorMsg + qiName + " that does not exist in query subject.";
				
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
			}
			
			//The data item can't have moving aggregation function because the order by is passed down
			if (ReplaceV5SummaryFunction.hasMovingRunningInExpression(di.getChild(0))){
				
				String message = errorMsg + qiName + " not valid because it contains a window aggregate.";				
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, message);
			}
		}
	}
	   
		@SuppressWarnings("deprecation")
		private static IXQEQueryNode bindAndUnwindSelfReferences(PlanningEnvironment env, IXQEQueryNode v5ValueExpression, IQuerySubject dynamicSQS, V5Selection selection){
			// convert to binding form
	        // in-place expression manipulation should keep same IV5ExpressionNode
			v5ValueExpression = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(env, v5ValueExpression);

	        // now unwind self references
	        unwindSelfReferencesInExpr(v5ValueExpression, dynamicSQS, selection, env.getNodeFactory());
			
			return v5ValueExpression;
		}   
   
	/**
	 * Since the DSQS extension can now extend QueryOperations, things get 
	 * complicated.
	 * This is a one stop function to establish when we have to deal with 
	 * processing this QI differently.  
	 * @param querySubject
	 * @return
	 */
	public static boolean involveSQS(IQuerySubject querySubject){
    	
    	 // True for a summary query subject itself, or for a query operation that has at least one
    	 // summary leg.
    	 if(isSummaryQuerySubject(querySubject)){
             return true;
    	 }
         else if(isQueryOperationUsingSQS(querySubject)){
        	 return true;
         }
         return false;
	}

	/**
	 * create a query for a normal qs
	 * @param env
	 * @param querySubject
	 * @param v5Query
	 * @return
	 */
	private static V5Query generateV5QueryForNormalQS(PlanningEnvironment env, IQuerySubject querySubject, V5Query v5Query) {
		
		V5Query newV5Query = generateV5QueryForSummaryQS(env, querySubject, v5Query);
		
		//disable auto summary
		V5Selection selection = newV5Query.getV5Selection();	
		// A normal leg is built the same way as a summary one, but with auto summary turned off so
		// its rows are not aggregated.
		selection.setAutoSummary(false);
		
		return newV5Query;
	}
	
	/**
	 * Check if with a DSQS extension
	 * @param querySubject
	 * @return
	 */
	public static boolean isDynamicSQS(IQuerySubject querySubject){
		String desc = querySubject.getDescription();
		// This is a plain substring test on the description, and a null description counts as
		// false.
		if (desc != null && desc.contains(PROP_STRING_DYNAMIC_SQS)){
			return true;
		}
		return false;
	}	

	/**
     * Register a dynamic SQS reference in the given query
     * @param v5Query
     * @param dynamicSQS
     */
    public static void registerDynamicSQS(V5Query v5Query, IQuerySubject dynamicSQS) {
        // A null query is ignored without error.
        if (v5Query == null) {
            return;
        }
        
        @SuppressWarnings("unchecked")
        TreeSet<IQuerySubject> existingDynamicSQSs = (TreeSet<IQuerySubject>) v5Query.getPropertyValue(PROP_REFERENCED_DYNAMIC_SQS);
        if (existingDynamicSQSs == null) {
            // The set is created once and stored, so later calls add to the same instance. A
            // TreeSet uses the natural ordering of its elements and ignores an element that
            // compares equal to one already present.
            existingDynamicSQSs = new TreeSet<IQuerySubject>();
            v5Query.setPropertyValue(PROP_REFERENCED_DYNAMIC_SQS, existingDynamicSQSs);
        }
        existingDynamicSQSs.add(dynamicSQS);
    }
    
}
