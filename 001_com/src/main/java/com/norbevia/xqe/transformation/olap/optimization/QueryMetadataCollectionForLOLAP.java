/*
 * Plans a priming MDX sub query for an MDX query that runs with local processing against an OLAP
 * source, so that the keys of the hierarchies it projects are fetched ahead of the main query.
 * passesQueryCondition and passesNodeCondition decide whether a query qualifies. apply then
 * gathers the levels and whole hierarchies projected by the query and by any master link sets, and
 * groups them per hierarchy in a map. colloctMeasuresAndExplicitMembers extends that map with
 * explicit member sets and returns the measures. buildXJSetForProjectedDataitems crossjoins the
 * per-hierarchy sets, and the measures are crossjoined onto the result. createSubMDXQuery wraps
 * that set in a new query over a copy of the original FROM cube, which is planned in its own
 * planning environment and attached to the original query.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5MasterDetailWindow;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXSetOperator;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps no per-query state in fields; everything apply builds lives in locals, and its only
 * lasting effects are on the original query node and the planning environment.
 */
public class QueryMetadataCollectionForLOLAP extends Transformation {
	/**
	 * 
	 * This transformation builds a query to return the keys for the
	 * projected hierarchies for driving query when it is against
	 * LOLAP(local olap).
	 * 
	 */

	
	
	public static final String QUERYNAME="Priming sub Query";
	/**
	 * Property key that is set to Boolean.TRUE on the original query when an explicit default
	 * member of a non-parent-child hierarchy must be added to the priming query unresolved; it is
	 * set at most once, the first time such a member is found.
	 */
	public static final String HAS_UNRESOLVED_DFM = "hasUnresolvedDefaultMember";
	/**
	 * Logger for priming query text; it is created at level ERROR, and logMDXQuery writes to it
	 * only when INFO is on.
	 */
	public static final XQELogger PRIMINGQUERYLOGGER =    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "PrimingQuery", LogLevel.ERROR);

    public QueryMetadataCollectionForLOLAP()
    {
		mName = "Generate meta data sub query for LOLAP query cache.";
		// Runs in planning pass 53 and only on MDX query nodes, which is why apply and
		// passesNodeCondition cast the node to MDXQuery without checking.
		mPassNumbers = new int[] { 53 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    @SuppressWarnings("unchecked")
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

		MDXQuery originalQuery = (MDXQuery) node;
		// All nodes of the priming query come from the node factory of a separate planning
		// environment built from the current one, and that environment is the one handed to the
		// planner at the end.
		PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment(environment.getExecutionEnvironment(), environment);		
		IXQENodeFactory nodeFactory = subQueryEnvironment.getNodeFactory();
		
		// collect projected levels/hiers in the original query.
		List<IXQEQueryNode> projectedBaseLevelsHiers = collectProjectedBaseLevelsHiers(originalQuery, false);		
		// get the projected levels/hiers in the master query, if any.
		List<AbstractMDXSet> masterLinkSets = getMasterQueryLinkSets(node, environment);		
		// append to the out list.
		if(masterLinkSets != null)
		{
		    // A master link set may itself be an MDX_MEMBERS node, so includeSelf is true for
		    // master link sets but false for the query root; a non-null empty list adds nothing.
		    for (AbstractMDXSet masterLinkSet : masterLinkSets)
			projectedBaseLevelsHiers.addAll(collectProjectedBaseLevelsHiers(masterLinkSet, true));		    
		}
		// group the projected levels and hierarchies by hierarchy.
        	Iterator<IXQEQueryNode> baseLevelsHiersIter = projectedBaseLevelsHiers.iterator();
        	HashSet<ILevel> uniqueLevels = new HashSet<ILevel>();
        	HashSet<IHierarchy> uniqueHierarchies = new HashSet<IHierarchy>();
            	IXQEQueryNode currentNode = null;
        	// Deduplicates by metadata object, so a level projected on two edges, or in both the
        	// query and a master link set, appears once. collectProjectedBaseLevelsHiers returns
        	// only base levels and base hierarchies, so any node that is not a level is a
        	// hierarchy.
        	while(baseLevelsHiersIter.hasNext())
        	{
            	    currentNode = baseLevelsHiersIter.next();
            	    if(currentNode.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL)
            	    {
            		uniqueLevels.add(((BaseLevel)currentNode).getLevel());
            	    }
            	    else
            	    {
            		uniqueHierarchies.add(((BaseHierarchy)currentNode).getHierarchy());
            	    }
        	}
        	// Whole hierarchies are entered before any level, so a hierarchy projected as a whole
        	// has itself as the first element of its list; colloctMeasuresAndExplicitMembers
        	// relies on get(0) being an IHierarchy to spot that case. Example: Product projected
        	// whole plus its Category level gives Product -> [Product, Category].
        	Iterator<IHierarchy> hierIterator = uniqueHierarchies.iterator();        		
        	Map<IHierarchy, List<Object>> hierarchySetMap = new HashMap<IHierarchy, List<Object>>();
        	IHierarchy iHierarchy = null;
        	while(hierIterator.hasNext())
        	{
                    iHierarchy = hierIterator.next();
                    if(!hierarchySetMap.containsKey(iHierarchy))
                    {
                	    List<Object> singletonList = new ArrayList<Object>();
                	    singletonList.add(iHierarchy);
                	    hierarchySetMap.put(iHierarchy, singletonList);
                    }
        	}

        	Iterator<ILevel> levelIterator = uniqueLevels.iterator();	
        	ILevel iLevel = null;
        	// Each level is filed under its own hierarchy. It is appended after the hierarchy
        	// entry if one exists, or starts a new list otherwise. Example: levels Year and Month
        	// of Time, with Time not projected whole, give Time -> [Year, Month] in set iteration
        	// order.
        	while(levelIterator.hasNext())
        	{
                    iLevel = levelIterator.next();
                    iHierarchy = iLevel.getHierarchy();
                    if(hierarchySetMap.containsKey(iHierarchy))
                    {
                	List<Object> iLevelList = hierarchySetMap.get(iHierarchy);
                	iLevelList.add(iLevel);
                    }
                    else
                    {
                	List<Object> iLevelList = new ArrayList<Object>();
                	iLevelList.add(iLevel);
                	hierarchySetMap.put(iHierarchy, iLevelList);
                    }
        	}

        		
        	// collect those measures in the mdx queries.
        	HashSet<IMember> uniqueMeasures = colloctMeasuresAndExplicitMembers(hierarchySetMap, node, nodeFactory);
            	if(masterLinkSets != null)
            	{
            	    for (AbstractMDXSet masterLinkSet : masterLinkSets)
            	    {
            		uniqueMeasures.addAll(colloctMeasuresAndExplicitMembers(hierarchySetMap, masterLinkSet, nodeFactory));
            	    }
            	}
        	// build the levels' xj
        	Set<IHierarchy> iHierKeySet = hierarchySetMap.keySet();
        	// HashMap does not fix the iteration order of its keys, so the order of hierarchies in
        	// the crossjoin can vary. The recursive builder consumes the iterator one hierarchy
        	// per call and returns null when the map is empty.
        	AbstractMDXSet levelAndMemberXJSet = null;
        	hierIterator = iHierKeySet.iterator();
        	levelAndMemberXJSet = buildXJSetForProjectedDataitems(hierarchySetMap, hierIterator, nodeFactory);
            	
        	AbstractMDXSet finalXJset = null;
        	// Measures go into one flat set of base members bound to the collected IMember
        	// objects; the HashSet has already removed duplicates.
        	MDXSet measureSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        	Iterator<IMember> measureIterator = uniqueMeasures.iterator();
            while(measureIterator.hasNext())
            {
        	IMember iMember = measureIterator.next();
        	BaseMember theMeasure = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
        	theMeasure.bind(iMember);
        	measureSet.addChild(theMeasure);
            }
        	
        	// There are three cases. Both parts present give Crossjoin(hierarchy sets, measures);
        	// only hierarchies gives their set alone; only measures gives the measure set.
        	// Example: Time -> [Year] and Product -> [Product] with measure Revenue give
        	// Crossjoin(Crossjoin(Year members, Product members), {Revenue}), or the two
        	// hierarchies in the other order.
        	if(null != levelAndMemberXJSet && uniqueMeasures.size()>0)
        	{
        	    finalXJset = (MDXCrossjoin) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
        	    finalXJset.addChild(levelAndMemberXJSet);
        	    finalXJset.addChild(measureSet);
        	}
        	else if(null != levelAndMemberXJSet)
            {
        	    finalXJset = levelAndMemberXJSet;
            }        		
        	else if(uniqueMeasures.size()>0)
        	{
        	    finalXJset = measureSet;
        	}
			// With nothing projected and no measures there is nothing to prime. The request flag
			// on the original query is cleared, the tree is reported as changed, and no priming
			// query is attached.
			if (finalXJset == null) {
				originalQuery.disableLocalSubMDXQueryRequest();
			    	environment.setTreeHasBeenModified();
				return;
			}
        	
		XQEDebugLog.out.println("Original Query MDX: ");
		XQEDebugLog.out.println(originalQuery.getMDX());
		logMDXQuery(originalQuery);
		

		// Creation time and planning time are measured separately in wall-clock milliseconds and
		// written only to the debug log.
		long ticks = System.currentTimeMillis();
		// Besides building the new query set, this call also clears the sub query request flag on
		// the original query.
		V5QuerySet v5QuerySet = createSubMDXQuery(node, nodeFactory, finalXJset);		
		XQEDebugLog.out.println("Priming query-Sub Query Create Time:" + (System.currentTimeMillis() - ticks));
		
		// Request validation is switched off for the priming query's request environment before it
		// is planned.
		subQueryEnvironment.getRequestEnvironment().setValidateRequest(false);

		ticks = System.currentTimeMillis();
		// Plans the new query set in the separate environment. The casts below expect the planner
		// to leave an XMdxLocal as the first child of the query set, and that planned node, not
		// the MDXQuery built here, is what the original query keeps.
		QueryPlanner.getInstance().plan(v5QuerySet, subQueryEnvironment);
		MDXQuery primingQuery = ((XMdxLocal) v5QuerySet.getChild(0)).getMDXQuery();
		originalQuery.addPlannedPrimingQuery((XMdxLocal) v5QuerySet.getChild(0));
		XQEDebugLog.out.println("Priming Query MDX: ");
		XQEDebugLog.out.println(primingQuery.getMDX());
		XQEDebugLog.out.println("Priming query-Sub Query Plan Time:" + (System.currentTimeMillis() - ticks));
		logMDXQuery(primingQuery);
    }



	/**
	 * Scans every MDX_MEMBERS node under the given node and keeps its first child when that child
	 * is a base level or a base hierarchy; member lists built from any other expression are
	 * ignored. Each MDX_MEMBERS node is validated first, and an invalid one throws rather than
	 * being skipped. The result is a new list that the caller may extend.
	 */
	@SuppressWarnings("unchecked")
	private List<IXQEQueryNode> collectProjectedBaseLevelsHiers(AbstractMDXNode node, boolean includeSelf){
		IXQEQueryNode[] mdxMembers = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_MEMBERS, includeSelf);
		List<IXQEQueryNode> projectedLevelsHiers = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode currentNode : mdxMembers) {
		    currentNode.throwOnInvalidChildCategories();
		    IXQEQueryNode child = currentNode.getChild(0);
		    if ((child.getType() == OLAPNodeTypeEnum.MDX_BASE_LEVEL) || (child.getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)){
			projectedLevelsHiers.add(child);
		    }
		}

		return projectedLevelsHiers;

	}
	
	/**
	 * Returns null when the request has no master-detail query, or when this query's dataset is
	 * not a detail and has master-detail links of its own. Otherwise it returns a list, possibly
	 * empty, of the non-empty master link set expressions reached from the query's master-detail
	 * parameters. Each set is followed by the non-empty sets of its chain of parent links. Callers
	 * treat null and an empty list alike.
	 */
	private List<AbstractMDXSet> getMasterQueryLinkSets(IXQEQueryNode mdxQuery, PlanningEnvironment environment){
		MasterDetailProvider mdProvider = environment.getRequestEnvironment().getMasterDetailProvider();
		if (mdProvider != null && mdProvider.hasMasterDetailQuery()) {	
	          
            // The query must sit under an RSAPI dataset, whose name identifies the query to the
            // master-detail provider.
            String qrdName = ((RSAPIDataset)mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET)).getName();
            //If not a detail query but it has master-detail links, return null
            if (!mdProvider.isDetailQrd(qrdName)) {
            	List<MasterDetailLink> links = mdProvider.getMasterDetailLinks(qrdName);
            	if (links != null && !links.isEmpty()) {
            		return null;
            	}
            }

            // if in the optimized MD scenario we need to detect whether we are in the combined portion or the detail portion
            V5MasterDetailWindow mdw;
            IXQEQueryNode mdwMaster;

			IXQEQueryNode[] mdxParameters =
			    mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER,false);
			String parameterName = null;
			List<AbstractMDXSet> resultSets = new ArrayList<AbstractMDXSet>();
			for (IXQEQueryNode parameter : mdxParameters) {
				if (((MDXParameterMember)parameter).isMasterDetailParameter()) {
					parameterName = ((MDXParameterMember)parameter).getName();
					String queryName = mdProvider.getDetailQueryName(qrdName);
					
                    // otherwise if it is an optimized MD scenario then we need to grab the query name from
                    // the master portion of the MDW
                    if(queryName == null)
                    {
                        // When the provider has no detail query name for this dataset, the name
                        // comes from the dataset above the master node of the enclosing optimized
                        // master-detail window, which is looked up by ID in the node index.
                        // Without such a window, queryName stays null and is passed on unchanged.
                        mdw = (V5MasterDetailWindow)mdxQuery.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);
                        if (mdw != null) {
                            XQENodeIndex nodeIndex = environment.getNodeIndex();
                            mdwMaster = (V5MasterDetailWindow)nodeIndex.getNodeByID(mdw.getMasterDetailWindowNodeIDMaster());
                            queryName = ((RSAPIDataset)mdwMaster.getAncestorOfType(RSAPINodeTypeEnum.DATASET)).getRefQueryName();
                        }
                    }
					
					List<String> linkNames = mdProvider.getMasterDetailLinkNamesForParameter(parameterName, queryName);
					if (linkNames != null) {
						for (String linkName : linkNames) {
							MasterDetailLink link = mdProvider.getLink(linkName);
							if(link != null) {
								AbstractMDXSet masterSet = link.getMasterLinkSetExpr();
								// A link's parent chain is walked only when the link's own set is
								// non-empty. Empty parent sets are skipped, but the walk continues
								// up to a link with no parent. Example: L3 with parent L2 with
								// parent L1 gives [set(L3), set(L2), set(L1)], minus any empty
								// sets.
								if (masterSet != null && masterSet.getNumberChildren() != 0){
									resultSets.add(masterSet);
									while (link.getParentMDLink() != null) {
										link = link.getParentMDLink();
										AbstractMDXSet parentMasterSet = link.getMasterLinkSetExpr();
										if (parentMasterSet != null && parentMasterSet.getNumberChildren() != 0){
											resultSets.add(parentMasterSet);
										}
									}
								}
							}
						}
					}
				}
			}
			
			return resultSets;
		}
		
		return null;
	}

	/*
	 * Priming query should only run if 
	 * 1) this query is not part of opt-md portion.
	 * 2) this query is the combined portion of the query for an opt-md.
	 *
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean status = true;
		
		// detail portion of optimized md.
		V5MasterDetailWindow mdw = (V5MasterDetailWindow) node.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW);	
		// A query with no master-detail window ancestor is not part of an optimized master-detail
		// and passes at once.
		status = mdw == null;
		
		if (status == true) {
			traceQueryCondition(status, "Query is not an optimized master-detail.", trace);
			return status;
		}
		
		traceQueryCondition(status, "Query is an optimized master-detail.", trace);			
		
		// Inside a window, only the combined portion passes: the window names its combined node by
		// ID, and that ID must equal the window's own. Both outcomes are traced before returning.
		status = mdw.getMasterDetailWindowNodeIDCombined() == mdw.getId();
		if (status == true) {
			traceQueryCondition(status, "Query is the combined portion of the optimized master-detail.", trace);			
		}
		else {
			traceQueryCondition(status, "Query is not the combined portion of the optimized master-detail.", trace);
		}
			
		return status;
	}
    
    /**
     * Runs the checks in order and stops at the first that fails, tracing its reason. True is
     * returned and traced only when every check passes.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
		MDXQuery mdxQuery = (MDXQuery) node;
		
		// check if the feature is turned off.
		IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
		// The feature is controlled by the data source capability named here; without it there is
		// no priming query.
		if (!capabilities.isSupported("v5.planSubQueryForLocalOLAP"))
		{
		    traceNodeCondition(false, "The configuration of planning sub query for LOLAP is set to false.", trace);
			return false;
		}
		
		// check if it is local MDX and the optimization is against OLAP.
		if (!(mdxQuery.getUseLocalQueryProcessing() && mdxQuery.isRemoteDatasourceOLAP()))
		{
		    traceNodeCondition(false, "The MDXQuery is NOT against LOLAP. No sub query is required.", trace);
			return false;
		}

		
		// check whether there is a need to run optimization sub query.
		if (!mdxQuery.requiresLocalSubMDXQuery())
		{
		    traceNodeCondition(false, "We do not need the optimization sub MDX query.", trace);
			return false;
		}

		
		// we should not run the sub query while parameters are unresolved
		RequestEnvironment reqEnvironment = environment.getRequestEnvironment();
		Parameters parameters = reqEnvironment.getRequestParameters();
		// A null Parameters object counts as having no unresolved parameters.
		if (parameters != null && parameters.hasUnresolvedParameters())
		{
		    traceNodeCondition(false, "There is still unresolved parameters in the query.", trace);
			return false;
		}

		
		// we don't push down parameter hierarchy with from and to properties.
	    IXQEQueryNode[] parameterMembers = node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER, false);
	    // Any parameter member whose hierarchy carries a Valid_From or Valid_To property blocks
	    // the priming query; only the presence of the property is tested, not its value.
	    if (parameterMembers.length != 0) {
	        for (IXQEQueryNode member : parameterMembers) {
	            MDXParameterMember parameterMember = (MDXParameterMember) member;
	            IHierarchy parameterHier = parameterMember.getHierarchy();
	            if ((parameterHier.getProperty("Valid_From")!=null) || (parameterHier.getProperty("Valid_To")!=null)) {
	        		traceNodeCondition(false, "There is parameter from time dependent hierarcy. ", trace);
	                return false;
	            } 
	        }
	    }
		
		// do not run the priming query if the where clause reduces the set size
		{
		    // Only the first calculated member reference found in the dimension line, which is the
		    // WHERE clause, is examined, through its definition.
		    MDXDimensionLine dimensionLine = mdxQuery.getDimensionLine();
		    if (dimensionLine != null)
		    {
			IXQEQueryNode[] calc = dimensionLine.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
			if (calc.length != 0)
			{                
		            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)calc[0];
		            MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
		            if (whereReducesSetSize(calcDef)) {
		        		traceNodeCondition(false, "The where clause reduces the set size, do not run the priming query.", trace);
		                return false;
		            }
			} 
		    }
		}

		// if MDXQuery contains a named set which evaluation is pushed to the database and deferred then priming should not be fired
		// for namedsets.
		{
			// Any MDX_SET_TERMINAL node anywhere under the query blocks the priming query.
			IXQEQueryNode[] nodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_TERMINAL, false);
			if (nodes.length > 0) {
	    		traceNodeCondition(false, "The MDXQuery contains a named set which evaluation is pushed to the database and deferred ", trace);
				return false;
			}
		}

		// the master link sets must not project a different hierarchy of a dimension projected by this query
		List<AbstractMDXSet> masterLinkSets = getMasterQueryLinkSets(mdxQuery, environment);
		if(masterLinkSets != null && masterLinkSets.size() != 0)
		{
		    MDXHierInfo detailHierInfo = mdxQuery.getHierarchyInfo();
		    for (AbstractMDXSet masterLinkSet : masterLinkSets)
		    {
		        List<IHierarchy> masterHiers = masterLinkSet.getHierarchyInfo().getProjectedHierarchies();
		        for(IHierarchy iHierarchy : masterHiers)
		        {
		        	if(detailHierInfo.projectsSameDimensionDiffHierarchy(iHierarchy))
					{
                        traceNodeCondition(false, "Found different hierarchies from same dimension.", trace);
                        return false;
		        	}
		        }
		    }
		}
		
		// should not create sub query if the MDX query has no measure
		{
	        int[] memberType = { OLAPNodeTypeEnum.MDX_BASE_MEMBER,
	                OLAPNodeTypeEnum.MDX_DEFAULTMEMBER};
	        // Looks for a base member or default member of the measures dimension across the query
	        // and all master link sets. Current members are not considered here, unlike in
	        // colloctMeasuresAndExplicitMembers.
	        List<AbstractMDXNode> members = mdxQuery.getDescendantsOfTypes(memberType, true, true,
	                false, false, false);

			if(masterLinkSets != null)
			{
			    for (AbstractMDXSet masterLinkSet : masterLinkSets)
			    {
			        members.addAll(masterLinkSet.getDescendantsOfTypes(memberType, true, true, false, false, false));
			    }
			}

	        boolean hasMeasure = false;
	        for (int i = 0; i < members.size() && !hasMeasure; i++) {
	            AbstractMDXMember member = (AbstractMDXMember) members.get(i);
	            IHierarchy mHier = member.getHierarchy();
	            if (mHier.getDimension().isMeasuresDimension()) {
	            	hasMeasure = true;
	            	break;
	            }
	        }		

	        if (hasMeasure == false) {
	    		traceNodeCondition(false, "The MDXQuery does not have a measure.", trace);
	    		return false;
	        }
		}
		
		traceNodeCondition(true, "A sub query is reqired to build the meta data for LOLAP query cache.", trace);
		return true;
        }

    /**
     * Reports whether the expression under node contains an intersect, top/bottom, head/tail or
     * filter set whose hierarchy info projects a hierarchy of either time dimension type in
     * DimensionTypeEnum. Named set and calculated member references are followed into their
     * definitions recursively, so a time filter inside a named set used by a calculated member is
     * still found. A restricting set on any other dimension does not count.
     */
    private boolean whereReducesSetSize(IXQEQueryNode node) {
        int[] nodeTypes = { OLAPNodeTypeEnum.MDX_INTERSECT,
               OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
               OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
               OLAPNodeTypeEnum.MDX_FILTER,
               OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE,
               OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };

        IXQEQueryNode[] nodes = node.getDescendantsOfTypes(nodeTypes, false);
        // A null result is tolerated, and an empty array leads to false.
        if( nodes!= null) {
            for (IXQEQueryNode aNode : nodes) {
            	if (aNode.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) {
            		MDXNamedSetReference nsRef = (MDXNamedSetReference) aNode;
            		MDXNamedSetDefinition nsDef = nsRef.getDefinition();
            		if (whereReducesSetSize(nsDef)) {
            			return true;
            		}
            	} else if(aNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
					
                    MDXCalculatedMemberReference calcRef =
                    (MDXCalculatedMemberReference)aNode;
                    MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
                    if (whereReducesSetSize(calcDef)) {
                        return true;
                    }
                } else {
            		// Every remaining node type in the search list is a set, so the cast holds; a
            		// set without hierarchy info is skipped.
            		AbstractMDXSet aSet = (AbstractMDXSet) aNode;
            		MDXHierInfo hierInfo = aSet.getHierarchyInfo();
            		if( hierInfo != null ) {
            			List<IHierarchy> hiers = hierInfo.getProjectedHierarchies();
            			for (IHierarchy hier : hiers) {
            				if (hier.getDimension().getType().equals(DimensionTypeEnum.TIME)
            					|| hier.getDimension().getType().equals(DimensionTypeEnum.SAPTIME)) {
            					return true;	
            				}
            			}
            		}
            		
                }
           }
        }
        return false;
    }

	/*
	 * Construct crossjoined set of base/all levels with explicit members from each hierarchies.
	 * 
	 */
        private AbstractMDXSet buildXJSetForProjectedDataitems(Map<IHierarchy,List<Object>> hierarchyLevelMap, Iterator<IHierarchy> iterator, IXQENodeFactory nodeFactory){
        	// Each call takes one hierarchy from the shared iterator and builds its set, then
        	// recurses for the rest. The result therefore nests to the right: hierarchies A, B, C
        	// give Crossjoin(A, Crossjoin(B, C)). Recursion depth equals the number of
        	// hierarchies. An exhausted iterator returns null, which ends the recursion and tells
        	// the caller that nothing is left to join.
        	if (!iterator.hasNext()){
        	    return null;
        	}    	
        	// pick off a hierarchy from the itertor.
        	AbstractMDXSetOperator setFromSameHier = null;
        	IHierarchy ihierarchy = iterator.next();
        	List<Object> nodesFromTheHier = hierarchyLevelMap.get(ihierarchy);
        	
        	// more than one node from the hierarchy: put them all into one set.
        	if (nodesFromTheHier.size()>1) {
        	    Iterator<Object> setIterator = nodesFromTheHier.iterator();
        	    setFromSameHier = (AbstractMDXSetOperator)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        	    while(setIterator.hasNext()) {
        		Object theNode = setIterator.next();
        		if (theNode instanceof ILevel) {
        		    BaseLevel currentBaseLevel = (BaseLevel) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
        		    currentBaseLevel.bind((ILevel)theNode);
                    MDXMembers mdxMembers = (MDXMembers)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
                    mdxMembers.addChild(currentBaseLevel);                		    
                    setFromSameHier.addChild(mdxMembers);
        		}
        		else if (theNode instanceof IHierarchy) {
        		    BaseHierarchy currentBaseHier = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
        		    currentBaseHier.bind((IHierarchy)theNode);
                    MDXMembers mdxMembers = (MDXMembers)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
                    mdxMembers.addChild(currentBaseHier);                		    
                    setFromSameHier.addChild(mdxMembers);
        		}
        		else if (theNode instanceof AbstractMDXSetOperator) {
        	                // Set operators arrive as nodes already built by
        	                // colloctMeasuresAndExplicitMembers and are attached directly, not
        	                // copied.
        	                setFromSameHier.addChild((AbstractMDXSetOperator)theNode);
        		}
            }
            }
        	else {
        	    // A single entry needs no union: a level or hierarchy becomes a bare MDX_MEMBERS
        	    // node, and a set operator gets a one-child MDX_SET.
        	    Object theNode = nodesFromTheHier.get(0);	
        	    if (theNode instanceof ILevel) {
        		BaseLevel currentBaseLevel = (BaseLevel) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
        		currentBaseLevel.bind((ILevel)theNode);
                setFromSameHier = (MDXMembers)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);   
                setFromSameHier.addChild(currentBaseLevel);                		    
        	    }
        	    else if (theNode instanceof IHierarchy) {
        		BaseHierarchy currentBaseHier = (BaseHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
        		currentBaseHier.bind((IHierarchy)theNode);
                setFromSameHier = (MDXMembers)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);   
                setFromSameHier.addChild(currentBaseHier);                		    
        	    }
        	    else if (theNode instanceof AbstractMDXSetOperator) {
        		setFromSameHier = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);   
        	                setFromSameHier.addChild((AbstractMDXSetOperator)theNode);
        	    }
        	}

            // Builds the rest of the hierarchies. When none remain, this hierarchy's set is
            // returned alone instead of a crossjoin with one child.
            IXQEQueryNode subSet = buildXJSetForProjectedDataitems(hierarchyLevelMap, iterator, nodeFactory);
        	if (null != subSet) {
            MDXCrossjoin crossjoinSet = (MDXCrossjoin)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);        		
            crossjoinSet.addChild(setFromSameHier);            		
            crossjoinSet.addChild(subSet);
            return crossjoinSet;
        	}
        	else return setFromSameHier;
        }

/*
 * collect measures and explicit members
 */

        @SuppressWarnings("unchecked")
		private HashSet<IMember> colloctMeasuresAndExplicitMembers(Map<IHierarchy,List<Object>> hierarchySetMap, IXQEQueryNode node, IXQENodeFactory nodeFactory)
        {
        	// Returns the distinct measures referenced under node as base or default members. For
        	// other hierarchies it records in hierarchySetMap what the priming query must add to
        	// cover explicit members: new levels taken from Descendants/Children, the function
        	// node itself, or a one-member set holding a copy of the member. Lists fetched from
        	// the map are changed in place, so only new lists are put back. A member is skipped
        	// when a projected hierarchy, a collected level, an equal member set or a resolving
        	// calculated member already covers it.
        	HashSet<IMember> uniqueMeasures = new HashSet<IMember>();
            Set<IHierarchy> iHierKeySet = hierarchySetMap.keySet();
        	IXQEQueryNode members[] = null;
            	int[] memberTypes = { OLAPNodeTypeEnum.MDX_BASE_MEMBER,
            			OLAPNodeTypeEnum.MDX_DEFAULTMEMBER,
                        OLAPNodeTypeEnum.MDX_CURRENTMEMBER};

        	// Current members are included, but a current member of the measures dimension adds
        	// nothing, and a current member outside Descendants/Children adds nothing either.
        	members = node.getDescendantsOfTypes(memberTypes, false);
        		
        	for(int i=0; i <members.length; i++)
        	{
        		AbstractMDXMember member = (AbstractMDXMember)members[i];
        		IHierarchy mHier = member.getHierarchy();
        		if(mHier.getDimension().isMeasuresDimension())
        		{
    			    if(member.getType() ==  OLAPNodeTypeEnum.MDX_BASE_MEMBER)
    			    {
        				IMember iMember = ((BaseMember)member).getMember();
        				uniqueMeasures.add(iMember);
        		    }
        		    else if(member.getType() ==  OLAPNodeTypeEnum.MDX_DEFAULTMEMBER)
        		    {
        				IMember defaultMember = ((MDXDefaultMember)member).getDefaultMember();
        				uniqueMeasures.add(defaultMember);
        		    }
        		}
        		else
                {
        		    // check if the dimension/hierachy is projected
        		    List<Object> collectedProjectedItems = hierarchySetMap.get(mHier);
        		    // A hierarchy projected as a whole already brings all its members, so any
        		    // explicit member of it is skipped. This test depends on apply putting the
        		    // IHierarchy first in its list.
        		    if(null != collectedProjectedItems && 
        			collectedProjectedItems.get(0) instanceof IHierarchy &&
        			collectedProjectedItems.contains(mHier))
        			continue;
        		    
                    ILevel mLevel = null;
                    if (member.getType() ==  OLAPNodeTypeEnum.MDX_BASE_MEMBER)
                    {
                        // A root base member has no level to test, so only non-root base members
                        // can be skipped by level here. Example: a member on the Year level is
                        // skipped when Year is already in the hierarchy's list.
                        if(!((BaseMember)member).isRootMember())
                        	mLevel = ((BaseMember)member).getLevel();																	
                    }
                    if(null != mLevel && null != collectedProjectedItems &&
                            collectedProjectedItems.contains(mLevel))
                        continue;
                    // A default member of a hierarchy with no key in the map, meaning one the
                    // query does not project, is skipped.
                    if(member.getType() ==  OLAPNodeTypeEnum.MDX_DEFAULTMEMBER && !iHierKeySet.contains(mHier))
                        continue;

                    boolean hierarchyResolved = false;
                    // A default member inside a tuple beside calculated member references counts
                    // as resolved only when every context-dependent value expression hierarchy
                    // info of every such definition projects the default member's hierarchy. One
                    // miss leaves it unresolved for the rest of the loop, because nothing sets the
                    // flag back to true. Resolved default members are skipped.
                    if(member.getType() ==  OLAPNodeTypeEnum.MDX_DEFAULTMEMBER && member.getParent().getType() ==  OLAPNodeTypeEnum.MDX_TUPLE)
                    {
                        IXQEQueryNode children[] = member.getParent().getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
                        IHierarchy dmHier = ((MDXDefaultMember)member).getHierarchy();
                        if (children.length > 0){
                            hierarchyResolved = true;
                        }
                        for(IXQEQueryNode childIt : children)
                        {
                            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)childIt;	    	
                            MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
                            Set<MDXHierInfo> veHierInfo = calcDef.getContextDependentValueExpressionHierarchyInfo(calcDef);
                            Iterator<MDXHierInfo> veIt = veHierInfo.iterator();
                            while (veIt.hasNext())
                            {
                                MDXHierInfo hierInfo = veIt.next();
                                if (!hierInfo.projectsHierarchy(dmHier))
                                {
                                    hierarchyResolved = false;
                                    break;
                                }
                            }
                        }
                        if(hierarchyResolved)
                            continue;
                    }

                    // skip the members that is collected in functions.
                    boolean cached = false;
                    AbstractMDXSet theMemberSet = null;
                    IXQEQueryNode parent = member.getParent();
                    // For a member that is the argument of Descendants or Children, the levels the
                    // function projects on this hierarchy stand in for the member itself.
                    if(parent != null &&(parent.getType() ==  OLAPNodeTypeEnum.MDX_DESCENDANTS
                            ||parent.getType() == OLAPNodeTypeEnum.MDX_CHILDREN))
                    {
                        List<ILevel> projLevelsInFunction = ((AbstractMDXNode)parent).getLevelInfo().getProjectedLevels(mHier);						                   
                        
                        // Cached here means one of the function's levels is already collected for
                        // this hierarchy.
                        if(collectedProjectedItems != null && member.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER ) {
                        	for(ILevel iLevel: projLevelsInFunction) {
                            	if(collectedProjectedItems.contains(iLevel)) {
                            		cached = true;
                            		break;	
                            	}                            	
                            } 
                        }
                        
                        // When cached, or for a current member, the function's missing levels are
                        // merged into the hierarchy's list, creating the list if needed. Example:
                        // [Year] plus function levels [Year, Quarter] becomes [Year, Quarter].
                        // Otherwise the function node itself, uncopied, is recorded as the
                        // hierarchy's set.
                        if(cached || member.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
                        	if(null == collectedProjectedItems) {
                    			collectedProjectedItems =  new ArrayList<Object>();		                    		
                    		}
                        	
                        	for(ILevel iLevel: projLevelsInFunction) {
                            	if(!collectedProjectedItems.contains(iLevel))
                        			collectedProjectedItems.add(iLevel);	                        	                            	
                            }
                        	if(collectedProjectedItems.size() > 0)
                        		hierarchySetMap.put(mHier, collectedProjectedItems);
                        }
                        else {
                            theMemberSet = (AbstractMDXSet) parent;
                        }
                    }
                    else 
                    {
                        // Outside those functions, a non-current member not matched by isCached is
                        // added as a one-member MDX_SET.
                        if ((member.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER
                                && !isCached(member, collectedProjectedItems, memberTypes)))
                        {
                            theMemberSet = (MDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);            		    
                            // A deep copy is used so the original query tree keeps its own node.
                            // For a default member found under the query itself rather than a
                            // master link set, on a non-parent-child hierarchy, the query is also
                            // flagged with HAS_UNRESOLVED_DFM.
                            theMemberSet.addChild(nodeFactory.deepCopyNode(member));
                            // flag an unresolved default member on the query
                            if(member.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER && !hierarchyResolved && node.getType() == OLAPNodeTypeEnum.MDX_QUERY)
                                if ( !mHier.isParentChild() && node.getPropertyValue(HAS_UNRESOLVED_DFM) == null)
                                    node.setPropertyValue(HAS_UNRESOLVED_DFM, Boolean.TRUE);
                        }
                    }				   			        
        		    
                    // Appending to a list that came from the map updates the map entry in place; a
                    // new list must be put under the member's hierarchy.
                    if(theMemberSet != null)
                    {
                        if(null != collectedProjectedItems)
                        {
                            collectedProjectedItems.add(theMemberSet);	    		    		    	            		    	
                        }
                        else {
                            collectedProjectedItems =  new ArrayList<Object>();
                            collectedProjectedItems.add(theMemberSet);	    		    		    	            		    	
                            hierarchySetMap.put(mHier, collectedProjectedItems);
                        }
                    	
                    }		                	                 
        		} 	                	
            } // end for
        return uniqueMeasures;
        }

        /**
         * Tells whether an equal member is already held in one of the MDX_SET entries of the
         * hierarchy's list. Base members are compared by external name and default members by
         * formatted text. Returns false for a null or empty list, for a current member, and for a
         * base member whose level is already in the list. Levels are skipped, and entries that are
         * neither levels nor MDXSet instances are never compared. Example: a second reference to
         * the same base member finds the set added for the first one and returns true.
         */
        private boolean isCached(AbstractMDXMember member, List<Object> collectedProjectedItems, int[] memberTypes) {
            boolean cached = false;
            if(collectedProjectedItems != null && collectedProjectedItems.size()!=0) {
                if((member.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER )&& collectedProjectedItems.contains(((BaseMember)member).getLevel())) {
                    return false;
                }
                else if(member.getType() != OLAPNodeTypeEnum.MDX_CURRENTMEMBER) {
                    Iterator<Object> setIterator = collectedProjectedItems.iterator();
                    while(setIterator.hasNext() && !cached) {
                        Object currentNode = setIterator.next();
                        // is cached at level?
                        if(currentNode instanceof ILevel)
                            continue;
                        else if(currentNode instanceof MDXSet) {
                            // memberTypes includes current members, so members of all three types
                            // in the set are gathered.
                            List<AbstractMDXNode> membersInSameHier= ((MDXSet)currentNode).getDescendantsOfCategories(memberTypes, false, false, false, false, false);                    		    		
                            String memberExternalName = null;
                            StringBuilder functionName = new StringBuilder();
                            if(member.getType() ==  OLAPNodeTypeEnum.MDX_BASE_MEMBER)
                                memberExternalName = ((BaseMember)member).getExternalName();
                            else {
                                ((MDXDefaultMember)member).writeFormattedText(functionName);
                                memberExternalName = functionName.toString();
                            }
                            for(IXQEQueryNode theMember : membersInSameHier) {
                                String externalName = null;
                                StringBuilder theFunctionName = new StringBuilder();
                                if(theMember.getType() ==  OLAPNodeTypeEnum.MDX_BASE_MEMBER) 
                                    externalName = ((BaseMember)theMember).getExternalName();
                                else {
                                    ((MDXDefaultMember)theMember).writeFormattedText(theFunctionName);
                                    externalName = theFunctionName.toString();
                                }
                                // The first match ends the inner loop and, through cached, the
                                // outer one too.
                                if (externalName.equals(memberExternalName)){
                                    cached = true;
                                    break;
                                }
                            }                        		
                        }                        		                                    	
                    }                       	
                }                    
            } else
                return false;
            return cached;
        }
            
        

	/*
	 * create the meta data driving query for the query cache for local olap query optimization.	
	 */
	private V5QuerySet createSubMDXQuery( IXQEQueryNode  node,
				IXQENodeFactory nodeFactory, AbstractMDXSet crossjoinSet)    	
	{
		// Builds QuerySet -> MDXQuery -> [edge 0, FROM copy]. The edge holds the crossjoin set
		// directly, so the set's nodes become part of the new tree.
		MDXQuery mdxQuery = (MDXQuery) node;
		// create v5query set
		V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
		v5QuerySet.addToIndex();
    	
		// create MDX query
        MDXQuery subMdxQuery = (MDXQuery) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_QUERY);
        // QUERYNAME labels the new query and is the name logMDXQuery prints for it.
        subMdxQuery.setRefQueryProperty(QUERYNAME);
        
        // create edge
        MDXEdge subMdxEdge = (MDXEdge) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EDGE);
        // Dimension properties from every original edge are merged onto this one edge, because the
        // priming query puts all hierarchies on edge 0.
        propagateDimensionPropertiesToPrimingQueryEdge(subMdxEdge, mdxQuery);       
        subMdxEdge.setEdgeID(0);
        // NON EMPTY is set on the edge, so tuples with no data are dropped from the key result.
        subMdxEdge.setMDXNonEmptyProperty(true);
        subMdxEdge.addChild(crossjoinSet);
        subMdxQuery.addChild(subMdxEdge);

		//Create the from	    	
		MDXFromCube mdxFrom = mdxQuery.getMDXFrom();
		// The FROM cube is deep copied rather than shared, and the copy's variables-read flag is
		// reset to false.
		MDXFromCube subMdxFrom = (MDXFromCube) nodeFactory.deepCopyNode(mdxFrom);
		subMdxFrom.setHaveVariablesBeenRead(false);    	

        // Children are attached in the order edge, then FROM.
        v5QuerySet.addChild(subMdxQuery);
        subMdxQuery.addChild(subMdxFrom);
	    		
		//disable meta data sub MDX query request for the newly create sub MDX query
		subMdxQuery.disableLocalSubMDXQueryRequest();
		
		//disable meta data sub MDX query request for the original MDX query
		mdxQuery.disableLocalSubMDXQueryRequest();
		
		//set Suppress Nulls
		subMdxQuery.setSuppressNulls(mdxQuery.getSuppressNulls());
		
		//set forceLocalQueryProcessing
		subMdxQuery.setforceLocalQueryProcessing(new Boolean(true));				
	
		return v5QuerySet;
	}
    
	/**
	 * Log the MDX string
	 * @param mdxQuery - The MDX query to log
	 */
	public static void logMDXQuery(MDXQuery mdxQuery) {
		
		// The MDX text is generated only when INFO is on for the logger, which is created at
		// ERROR. The output is "QueryName: <name>", then a tab and "QRDName: <dataset>" when the
		// query sits under a dataset, then a newline, the MDX text and a final newline.
		if(mdxQuery != null && PRIMINGQUERYLOGGER.isOn(LogLevel.INFO))
		{	
			StringBuilder buffer = new StringBuilder();
			String newline = "\n";
			
			buffer.append("QueryName: ");
			String queryName = mdxQuery.getRefQueryProperty();
			buffer.append(queryName);
			
			RSAPIDataset rsapiDataset = (RSAPIDataset) mdxQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
			if(rsapiDataset != null)
			{
				buffer.append("\t").append("QRDName: ");
				String qrdName = rsapiDataset.getName();
				buffer.append(qrdName);
			}
			
			buffer.append(newline);
			
			String mdxText = mdxQuery.getMDX();
			buffer.append(mdxText).append(newline);
			
			PRIMINGQUERYLOGGER.log(buffer.toString());
			
		}
	}	

	public void propagateDimensionPropertiesToPrimingQueryEdge(MDXEdge subMdxEdge, MDXQuery mdxQuery)
	{
		// replicate the dimension properties of the original edges into the sub-MDX query edge
		MDXEdge edges[] = mdxQuery.getEdges();
		// The new edge's single DimensionProperties object is fetched once and receives the
		// properties of every original edge in turn, changed in place.
		MDXDimensionProperties dimProperties = subMdxEdge.getDimensionProperties();
		for(MDXEdge edge: edges)
		{
			dimProperties.addCustomerDimensionProperties(edge.getDimensionProperties());
		}    	
	}	
}
