/*
 * Loads a DMR cube's members and measure values with one relational V5 query instead of one query
 * per level. buildCubeStreamV5QuerySet assembles the query set, assigning consecutive column
 * numbers to level keys, captions, properties, base measures and measure roll-ups, and records
 * those numbers in mapping and projectedMeasuresColPos. loadCube plans and runs the query inside a
 * duplicated request and execution environment and hands every row to SingleV5Handler. The handler
 * builds the member tree from the key columns and buffers measure values per level combination,
 * then reRun sorts the level members and writes the buffered values into the cube's local cubelet.
 * Level columns must be created before measure columns, because the measure break clauses read key
 * positions from mapping.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXParameterMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemOfLevelWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProperty;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.ArrayOrdinalValueStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.DoubleNativeValueStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.IOrdinalValueStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.primitive.HashMapIntObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

/**
 * Several protected hooks here return fixed answers: isFilterRequired and
 * isDimensionEmbeddedFilterRequired return true, getExistingExpression returns -1, isSingleLoading
 * returns true and isDefaultMemberIgnoreEmbeddedFilter returns false. A subclass can override them
 * to change which columns, filters and members are produced. The public entry points are
 * checkLoadCubeFromSingleV5Query and loadCube.
 */
public class LoadDMRCubeSingleV5Query
{
    /**
     * INFO-level logger for single-query cube loading; every call site checks isOn before building
     * its message.
     */
    public static final XQELogger INFO_LOGGER = XQELog.getLogger (ServiceEnumeration.XQE, "XQE", "SingleCubeLoading", LogLevel.INFO);
    /**
     * Used as the query's "name" and as the QRD's "refQuery", which is how the result definition
     * is tied to the query.
     */
    protected static final String SINGLEQUERYNAME = "singleTabularQuery";
    /**
     * Name given to the single query result definition created in createGroupBody.
     */
    protected static final String SINGLEQRD = "singleTabularQueryResult";
    /**
     * Shared name for the edge, value set and group body built in createGroupBody.
     */
    protected static final String ANAME = "aName";
    /**
     * Prefix for result column data items: a column at position 3 is named "c3". consumeRow reads
     * row column 3 for it, so a position doubles as a name suffix and a row column index.
     */
    protected static final String COLUMN_NAME = "c";
    /**
     * Compared by reference (==) in getExpressionForLevelProp and MemberComparator.getValue, so
     * callers must pass this constant itself, not an equal string built elsewhere.
     */
    protected static final String KEY = "key";
    /**
     * Compared by reference like KEY. It selects the caption expression and the caption sort key.
     */
    protected static final String CAPTION = "caption";
    /**
     * Prefix for the inner data item that holds the raw measure when the measure column is a
     * summary function, and for measure data items created in unwindWrapObjects.
     */
    protected static final String REF_MEASURE = "RefMeasure";
    /**
     * Prefix for data items created in unwindWrapObjects for level key and level query item
     * expressions inside a measure expression.
     */
    protected static final String COLUMN_REF_LEVEL = "columnRefLevel";
    /**
     * The cube being loaded. It supplies dimensions, projected levels, measures, filters and the
     * local cubelet that receives the values.
     */
    protected DMRCube ownerCube;
    /**
     * Column positions per level, filled by createDataItemsForLevel. consumeRow, getForClause,
     * addSorting and the measure break clauses read it.
     */
    protected HashMap<DMRLevel, LevelInfo> mapping = new HashMap<DMRLevel,LevelInfo>();
    /**
     * One slot per non-measure hierarchy, in the same order as lowestLevelHier. It starts with the
     * hierarchy root members, and consumeRow overwrites each slot with the deepest member resolved
     * from the current row.
     */
    protected IMember[] currentMembers;
    
    /**
     * Same length and hierarchy order as currentMembers. getScopeMembers fills it with the
     * ancestors of currentMembers that sit at one roll-up scope's levels.
     */
    protected IMember[] scopeMembers;
    /**
     * Lowest level to load for each non-measure hierarchy, including null entries when a hierarchy
     * has no level to load, so indexes stay aligned with currentMembers.
     */
    protected ArrayList<DMRLevel> lowestLevelHier = new ArrayList<DMRLevel>();
    /**
     * Parallel to lowestLevelHier. It tells consumeRow whether to start from the hierarchy's
     * default member instead of its root member.
     */
    protected ArrayList<Boolean> useDefaultHierarchyMember = new ArrayList<Boolean>();
    
    /**
     * First hierarchy whose load level is below the root and is not a V5 level wrapper. Only its
     * levels receive query sort items in addSorting, and sortAllLevelMembers skips this hierarchy
     * when re-sorting members.
     */
    protected IHierarchy firstRealHierarchy = null;
    /**
     * Measures loaded into the cube. Index k lines up with projectedMeasuresColPos.get(k).
     */
    protected List<DMRMeasure> projectedMeasures = null;
    /**
     * Set by setDefaultMeasure when a reusable measure's hierarchy default member is not among the
     * projected measures. consumeRow gives it the value 0 wherever the last projected measure has
     * a value.
     */
    protected DMRMeasure defaultMeasure = null;
    /**
     * One list per projected measure: entry 0 is the base column and entry r >= 1 is the roll-up
     * column for measureRollUpScopes.get(r-1).
     */
    protected ArrayList<ArrayList<Integer>> projectedMeasuresColPos = null;
    /**
     * Level combinations that need a pre-aggregated value. It stays null when the cube has no
     * level columns or no measures, and then no roll-up columns are created.
     */
    protected ArrayList<ArrayList<DMRLevel>> measureRollUpScopes = null;
    /**
     * Maps each roll-up combination to its roll-up column. Each measure writes its own positions,
     * so after the loop the map holds the last measure's columns.
     */
    protected Map<List<DMRLevel>,Integer> measureRollUpColPos = new HashMap<List<DMRLevel>,Integer>();
    /**
     * All non-measure hierarchies in cube order, passed to insertCubelet with every stored level
     * combination.
     */
    protected ArrayList<IHierarchy> nonMeasureHierarchies = new ArrayList<IHierarchy>();
    /**
     * Value writer used instead of buffering when bNeedToSortmembers is false. It is created in
     * the constructor from the cube's local cubelet.
     */
    protected AdaptiveCubeletStorageManager.ParamDefinition paramCubelet = null;
    /**
     * SELECTION node of the query. Every data item, including the helper items that get no result
     * column, is added here.
     */
    protected IXQEQueryNode selection;
    
    /**
     * GROUPBODY node of the result definition. It gets one DATAITEMREF per result column, and its
     * parent value set receives the sort items.
     */
    protected IXQEQueryNode groupBody;
    /**
     * Non-null only when createV5Source copied a relational source from the model cube.
     * Expressions copied from model metadata are then rebound to this copy.
     */
    protected IXQEQueryNode clonedSrc;
    /**
     * Root of the generated query. It is filled by the build methods and indexed once at the end
     * of buildCubeStreamV5QuerySet.
     */
    protected V5QuerySet querySet;
    /**
     * Counter shared by unwindWrapObjects and createDetailFilter so that every helper data item
     * they create gets a distinct name.
     */
    protected int detailFilterDataItemIndice = 0;
    /**
     * When true, values are buffered during the row scan and written in reRun after members are
     * sorted. When false, each value goes straight to paramCubelet.
     */
    protected boolean bNeedToSortmembers = true;
    
    
    /**
     * Becomes true once an expression locale has been set from a level's model, so later
     * expressions do not set it again.
     */
    private boolean setExprLocale = false;
    
    /**
     * Result column positions for one level. captionPosition equals keyPosition when no separate
     * caption column exists, and properties maps a column to every member property read from it.
     */
    protected final class LevelInfo
    {
        protected int keyPosition;
        protected int captionPosition;
        protected HashMap<Integer,ArrayList<DMRProperty>> properties;
    }
    
    /**
     * Writes queryName, separator and msg concatenated into one INFO line, only when that logger
     * is on.
     */
    public static void logSingleLoading(String queryName, String separator, String msg)
    {
            if (INFO_LOGGER.isOn())
            {
                INFO_LOGGER.log(queryName+separator+ msg);
            }

    }
    
    /**
     * Gate for the single-query path. Reused cubes are rejected first, and otherwise the model
     * cube's own single-query-loading setting decides.
     */
    public static boolean checkLoadCubeFromSingleV5Query(DMRCube cube)
    {
    	if(cube.isReusedCube())
    	{
    		return false;
    	} 
    	// getModelCube is typed as CubeWrapper (it is assigned without a cast in
    	// buildCubeStreamV5QuerySet), so this test fails only when the model cube is null.
    	if ( cube.getModelCube() instanceof CubeWrapper )
         {
             return  cube.getModelCube().getSingleQueryLoading()   ;                
         }
    	
    	return false;
    }
    
    /**
     * Only captures the cube and prepares the cubelet parameter definition. Nothing is queried
     * until loadCube runs.
     */
    public LoadDMRCubeSingleV5Query(DMRCube cube)
    {
        ownerCube = cube;
        paramCubelet = ownerCube.getLocalCubelet().new ParamDefinition(ownerCube.getLocalCubelet());
    }
    
    /**
     * Default hook: the lowest projected level of the hierarchy, or null when none is projected.
     * dimPos is not consulted here.
     */
    protected DMRLevel getLowestLevelToLoad(IHierarchy hierarchy, int dimPos)
    {
        return(ownerCube.getLowestProjectedLevel(hierarchy));
    }

    
    /**
     * Collects the restriction members of one hierarchy as (external member unique name, wrapped
     * level) pairs and appends them as one list. The list is skipped when push-down is disabled,
     * when the cube projects no members, or when no usable name is found. Each list becomes one
     * detail filter in createDetailFilterForRestrictMember.
     */
    protected void getMUNRestriction(IHierarchy hierarchy, int dimPos, ArrayList<List<Pair>>  restrictionMembers )
    {
    	
    	if ( !ownerCube.getOptimizationInfo().getPushMemberRestrictionsToRelationalSubquery())
    	{
    		return;
    	}
    	
    	if( ownerCube.getProjectedMembers().isEmpty())
		{
			return;
		}
    	
    	List<BaseMember> restrictionMembersOfHierarchy = new ArrayList<BaseMember>();
    	   
		// Only the member list of the returned entry is used. Members of other hierarchies in it
		// are filtered out by the equals test below.
		Entry<ILevel,List<BaseMember>> restriction = ownerCube.getRestrictionMembersForHierarchy(hierarchy);
		for (BaseMember aRestrictionMember: restriction.getValue())
		{
			if (aRestrictionMember.getHierarchy().equals(hierarchy ))
			{
				restrictionMembersOfHierarchy.add(aRestrictionMember);
			}
		}
		
		List<Pair> munRestriction = new ArrayList<Pair>();	
		for( BaseMember m : restrictionMembersOfHierarchy )
		{
			String externalMUN = null;
			// Parameter members contribute only their first external value.
			if ( m.getType() == OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER)
			{
				externalMUN = ((MDXParameterMember) m ).getExternalValues().get(0);
			}
			else
			{
				externalMUN = m.getExternalName();
			}
	        // Members without an external name cannot be expressed in the filter and are left out
	        // rather than failing.
	        if (externalMUN == null || externalMUN.length() == 0) 
	        {
	            continue;
	        }
	        
	        // The filter is written against model metadata, so the member's level is unwrapped;
	        // this assumes every restriction member's level is a LevelWrapper.
	        ILevel level = ((LevelWrapper)m.getLevel()).getWrappedLevel();
	        
            Pair p = new Pair (externalMUN, level);
            
            munRestriction.add(p);
			
		}
		
		// An empty list would produce a filter with no condition, so nothing is added.
		if(! munRestriction.isEmpty())
		{ 
			restrictionMembers.add(munRestriction);
		}

    }    
    
    /**
     * Default hook returning the cube's measure list. The same list is iterated by createV5Query,
     * which reads getMeasureInfo directly.
     */
    protected List<DMRMeasure> getProjectedMeasure()
    {
        return (ownerCube.getMeasureInfo());
    }
    
    /**
     * Builds every combination of one level per hierarchy, from the root down to the lowest loaded
     * level, and keeps those that some aggregation needs. Example: hierarchy A lists [root, Year,
     * Month] and B lists [root, Region]; crossProduct yields six pairs ending with [Month,
     * Region]. That last pair is dropped, and each remaining pair is tested with rollUpIsrequired.
     * The list passed in must hold DMRLevel objects, one per non-measure hierarchy and in the same
     * order as currentMembers.
     */
    protected void generateRollUpCombinations(ArrayList<ILevel> scopes)
    {
        ArrayList<ArrayList<DMRLevel>> tempLevels = null;
        
        for (int i =0; i<scopes.size(); i++)
        {
            if (i == 0)
            {
                tempLevels = getLevels((DMRLevel) scopes.get(0));
            }
            else
            {
                tempLevels = crossProduct(tempLevels, getLevels((DMRLevel) scopes.get(i)) );
            }
        }
        // drop the combination made of all the lowest levels
        tempLevels.remove(tempLevels.size() -1);
        // The all-lowest combination is removed above because it is the base measure column, which
        // consumeRow stores at currentMembers.
        for (ArrayList<DMRLevel> combination : tempLevels)
        {
            if (rollUpIsrequired(combination))
            {
                measureRollUpScopes.add(combination);
            }
        }
        
    }
    
    /**
     * True when at least one aggregation level info of the cube covers the combination (see
     * requiredRollUp). Without a match no roll-up column is generated for that combination.
     */
    protected boolean  rollUpIsrequired(ArrayList<DMRLevel> combination)
    {
        Map<IXQEQueryNode, MDXLevelInfo> summaryInfo = ownerCube.getAggregationLevelInfo();
        for(   MDXLevelInfo levelInfo : summaryInfo.values() )
        {
            if (requiredRollUp(combination, levelInfo) )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Logs the start of loading with the report name when INFO logging is on.
     */
    protected void logFactDrivenLoadingStart()
    {
        if (INFO_LOGGER.isOn())
        {
            INFO_LOGGER.log( "Start to load cube with a single sub-query: " + QueryStrategy.getReportName() );
        }
    }
    
    /**
     * Runs the whole load. It duplicates the request environment, makes the new execution
     * environment current, builds and plans the query, and streams its result through
     * SingleV5Handler. The three nested finally blocks undo the steps in reverse order: release
     * the result, drop the reference on the original multi-request context, then leave the entered
     * execution environment. A failure at any point still restores the caller's environment.
     */
    public void loadCube()
    {
    	
    	 logFactDrivenLoadingStart();
    	 	    	 
        // The caller's environment is read before entering the new one, so parameters and nags are
        // later written back to the main request and not to the duplicate.
        ExecutionEnvironment execEnv = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment ();
        MultiRequestContext originalMultiReqCtx = execEnv.getMultiRequestContext ();
        RequestEnvironment mainQueryReqEnv = execEnv.getRequestEnvironment ();
        
        //newReqEnv wraps a *NEW* execEnv.
        RequestEnvironment newReqEnv = mainQueryReqEnv.duplicate();
        // Planning uses the duplicated request so that planning state does not leak into the main
        // query's environment.
        PlanningEnvironment newPlanningEnv = QueryPlanner.setupEnvironment(newReqEnv);
        ExecutionEnvironment newExecEnv =  newReqEnv.getExecutionEnvironment();
        //Make the newExecEnv active on this thread
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(newExecEnv);
        
        try
        {
        //Make the originalMultiReqCtx part of our governance 
            originalMultiReqCtx.incrementRefCount ();
            try
            {
                //PAC is only created and stored in requestEnvironment - need to get it
                newReqEnv.initializeRequestPAC(newExecEnv.getConnectionElement()); 
                
                // This subquery type is passed to the relational cache decision and to the SQL nag
                // generation.
                DMRUtilities.SubqueryType type = DMRUtilities.SubqueryType.LOAD_NON_REUSABLE_CUBE;
                // Must run before SingleV5Handler is created: the handler's field initializer
                // reads projectedMeasures, which is set here.
                buildCubeStreamV5QuerySet(newPlanningEnv, type);
                PlannedV5QuerySet plannedQuerySet = null;
                // At info severity, both command texts are requested as query feedback on each
                // result definition, which is what addSQLNags later reports.
                if (newReqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) 
                {
                    
                	for( IXQEQueryNode child : querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION))
                    {
                    	V5QueryResultDefinition qrd =(V5QueryResultDefinition)child;
                    	qrd.addQueryFeedback("NorbeviaCommandText");
                         qrd.addQueryFeedback("nativeCommandText");
                    }
                }
                
                try {
                        // Any planning failure is rethrown as an unsupported DMR subquery error,
                        // with the cause wrapped.
                        plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, newPlanningEnv);
                } catch (Exception e) {
                     throw XQERuntimeException.wrap( XQEMessageKeys.PLN_UnsupportedDMRSubQuery, e);
                }
                
                // Parameters bound while planning the subquery are copied into the main request so
                // the main request also records them.
                Set<String> executionParameters = newReqEnv.getBoundParameters();
                for (String parameter : executionParameters )
                {
                    mainQueryReqEnv.addBoundParameter( parameter );
                }
                                                
                // get the dataset of the planned query
                RSAPIDataset dataset = (RSAPIDataset)plannedQuerySet.getFirstChildByType(RSAPINodeTypeEnum.DATASET);
                
                // Same severity test as above, so SQL nags are added only when the feedback was
                // requested.
                if( newReqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT )
                {
                
            	    DMRUtilities.addSQLNags(execEnv, dataset , type);
                }
                // The result reads the planned dataset within the new execution environment that
                // is still active on this thread.
                RSAPIQueryResult tabularResult = new RSAPIQueryResult(dataset, newExecEnv);
                try
                {
                        // A fresh handler per load, because all its buffering and de-duplication
                        // maps are per-load state.
                        RSAPIRowCallback callback = new SingleV5Handler();
                        tabularResult.iterateResult( callback );
						if (INFO_LOGGER.isOn())
						{
							INFO_LOGGER.log( 
									"Single cube loading finishes: " + QueryStrategy.getReportName() );
						}
                }
                finally
                {
                    tabularResult.release();
                }
            }
            finally
            {
                originalMultiReqCtx.decrementRefCount ();
            }
        }
        finally
        {
            executionEnvironmentContext.exit ();
        }
    }

    /**
     * Records the first reusable measure's hierarchy default member as defaultMeasure when that
     * member is not already projected. Once defaultMeasure is set, later measures are ignored; if
     * the default member is projected, the next reusable measure is checked again. The cast
     * assumes the default member is a DMRMeasure.
     */
    protected void setDefaultMeasure(DMRMeasure measure)
    {
        if (  measure.isReUseable()  && defaultMeasure == null )
        {
            IMember dm = measure.getHierarchy().getDefaultMember();
            // only need to add default member if has not existing
            if ( ! projectedMeasures.contains(dm) )
            {
                defaultMeasure  = (DMRMeasure)dm;
            }
        }
    }
    
    /**
     * Builds the query set in a fixed order: query set, query, source, result definition,
     * selection, then level columns per hierarchy, roll-up scopes, measure columns, detail filters
     * and restriction filters. columnIdx threads through the level and measure builders so that
     * column numbers are consecutive from 0. Measure columns come after levels because their break
     * clauses need the key positions stored in mapping.
     */
    protected void buildCubeStreamV5QuerySet( PlanningEnvironment planningEnv,
                                     DMRUtilities.SubqueryType type )
    {
        // Must come first: createV5QuerySet reads the metadata connection from planningEnv.
        planningEnv.setMetdataConnection(ownerCube.getConnection() );
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        CubeWrapper cubeWrapper = ownerCube.getModelCube() ;
        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
        // A bridge query only changes the roll-up data items, which get the roll-up-expression
        // flag in addDataItem.
        boolean bridgeQuery = false;
        if ( prePlan != null )
        {
        bridgeQuery = PrePlanUtilities.isBridgeQuery(prePlan);
        }
       
        createV5QuerySet( planningEnv,  nodeFactory);
                                                 
        IXQEQueryNode query =  createV5Query(planningEnv,nodeFactory,type);
                
        createV5Source( nodeFactory, query );
        
        createGroupBody( nodeFactory, query );
        
        // The selection must exist before any data item is added, and createGroupBody must already
        // have set groupBody.
        selection =
            nodeFactory.createNode( V5NodeTypeEnum.SELECTION );
        query.addChild( selection );
       
        // Next free result column. Each builder returns the advanced value, e.g. after a level
        // with key and caption columns starting at 0 it becomes 2.
        int columnIdx = 0;  

        ArrayList<IMember> rootMembers = new ArrayList<IMember>();
        ArrayList<ILevel> lowestLevels = new ArrayList<ILevel>();
        ArrayList<List<Pair>>  restrictionMembers = new ArrayList<List<Pair>>();

        
       
        // The loop visits every hierarchy of every non-measure dimension once, so lowestLevelHier,
        // useDefaultHierarchyMember, lowestLevels, nonMeasureHierarchies and rootMembers all share
        // one index per hierarchy.
        List<IDimension> dims = ownerCube.getDimensions();
        for (int dimPos = 0; dimPos < dims.size(); dimPos++)
        {
            IDimension dimension = dims.get(dimPos);
            
            if ( dimension.isMeasuresDimension() )
            {
                continue;
            }

            List<IHierarchy> hierarchies = dimension.getHierarchies();
            
            for( IHierarchy hierarchy : hierarchies ) 
            {
            	// Without member sorting, values are written immediately, so the cubelet writer
            	// must know each hierarchy before any row arrives.
            	if( ! bNeedToSortmembers )
				{
            		paramCubelet.addNonMeasureHierarchy( hierarchy );
              
				}
            	nonMeasureHierarchies.add(hierarchy);
                DMRLevel loadLevel = getLowestLevelToLoad( hierarchy , dimPos);
                
                addlowestLevelHier( loadLevel, dimPos ) ;
                
                if ( loadLevel != null)
                {
                    lowestLevels.add(loadLevel);
                }
                else
	            {
                	//no level to load, use the root level
                    lowestLevels.add(hierarchy.getLevel(0));
	            }
                // By default the first member of the hierarchy's level 0, cast to DMRMember below.
                IMember rootMember = getHierarchyRootMember( hierarchy, dimPos );               
                // The root is marked as having all of its children, since this query returns every
                // child combination it will get.
                if ( isSingleLoading() )
                {
                	((DMRMember)rootMember).setGotAllChildren();
                }
                rootMembers.add(rootMember);
                
                // Hierarchies loaded only at the root level get no columns, no restriction filter
                // and no sort; their slot in currentMembers stays the root member.
                if (loadLevel != null &&  loadLevel.getIndex() != 0)
                {                    
                    List<DMRLevel> levels = loadLevel.getParentLevelToQueryWith();
                    // After reversal the highest level comes first, so each parent level's columns
                    // get lower positions than its children's and consumeRow can walk parents
                    // before children.
                    Collections.reverse(levels);
                    for ( DMRLevel level  : levels )
                    {
                        columnIdx = createDataItemsForLevel( planningEnv, nodeFactory, level , columnIdx);
                    }
                    
                    getMUNRestriction( hierarchy,  dimPos,restrictionMembers);
                    // Only the first such hierarchy gets query-side sorting. The others are sorted
                    // in memory by sortAllLevelMembers after the scan.
                    if ( firstRealHierarchy == null && (!loadLevel.isV5LevelWrapper())  )
                    {
                        firstRealHierarchy = hierarchy;
                        addSorting( nodeFactory, levels);
                    }
                } 
               
            }             
        }        
        
        // Runs once every non-measure hierarchy has been registered with paramCubelet.
        paramCubelet.initialLevelIndex();
        // Root members are the starting tuple. Hierarchies that load levels have their slot
        // replaced on every row.
        currentMembers = rootMembers.toArray( new IMember[rootMembers.size()] );        
        // scopeMembers gets its own array so that roll-up tuples never overwrite currentMembers.
        scopeMembers = new IMember[currentMembers.length];
        System.arraycopy( currentMembers, 0, scopeMembers , 0, currentMembers.length);
        
        
        projectedMeasures = getProjectedMeasure();
        
        projectedMeasuresColPos =   new ArrayList<ArrayList<Integer>>();
        
        // When no level column exists (columnIdx still 0) or no measure is projected,
        // measureRollUpScopes stays null and createDataItemsForMeasure skips roll-ups.
        if ( columnIdx > 0 &&  ! projectedMeasures.isEmpty()  )
        {
            //we only need to handle roll up scope when there is levels in cube
            //and measures in the cube
            measureRollUpScopes = new ArrayList<ArrayList<DMRLevel>>(); 
            generateRollUpCombinations(lowestLevels);
        }
        
        // For each measure in turn: possibly record the default measure, then append its base and
        // roll-up columns after all level columns.
        for( DMRMeasure measure : projectedMeasures )
        {
            setDefaultMeasure(measure);
            columnIdx =
                createDataItemsForMeasure( planningEnv,   bridgeQuery,   nodeFactory,  measure , columnIdx );
        }
        
        // Detail filters are copied onto the subquery, except a filter whose owner differs from
        // the dimension it comes from.
        for ( CogMDXDetailFilter astDetailFilter :  ownerCube.getDetailFilters() ) 
        {
            IDimension dimension = astDetailFilter.getDimensionFromModel();
            
            IMetadata filterOwner = astDetailFilter.getFilterOwner();
            
            if( ( dimension != null && filterOwner != null && dimension != filterOwner ) )
            {
                continue;
            }
            // Both hooks return true here, so every remaining filter is copied unless a subclass
            // overrides them.
            if( isFilterRequired( astDetailFilter ) && isDimensionEmbeddedFilterRequired( astDetailFilter, dimension ))
            {
                createDetailFilter( nodeFactory,  query, astDetailFilter );
            }
        }

        // One OR filter per hierarchy that had usable restriction members.
        for ( List<Pair> e :  restrictionMembers)
        {
            createDetailFilterForRestrictMember( nodeFactory,  query,e );         
        }

        // Indexes the finished query set; it is called once, after every node has been attached.
        querySet.addToIndex();
    }
 
    /**
     * Appends to both parallel lists together so index i always describes hierarchy i, including
     * null load levels.
     */
    protected void addlowestLevelHier( DMRLevel loadLevel, int dimPos )  
    {
        lowestLevelHier.add(loadLevel); 
        useDefaultHierarchyMember.add(isDefaultMemberIgnoreEmbeddedFilter( dimPos ))  ;
    }
   
    /**
     * Default hook: false, so consumeRow starts each hierarchy from its root member rather than
     * its default member.
     */
    protected boolean isDefaultMemberIgnoreEmbeddedFilter( int dimPos   )
    {
        return false;
    }
    /**
     * Default hook returning member 0 of the hierarchy's first level. consumeRow uses the same
     * expression when it starts a row.
     */
    protected IMember getHierarchyRootMember( IHierarchy hierarchy , int dimPos) 
    {
        return( ((DMRLevel )hierarchy.getLevel( 0 )).getMember( 0 ) );
    }
    /**
     * Default hook: every detail filter is copied into the subquery.
     */
    protected boolean isFilterRequired( CogMDXDetailFilter astDetailFilter )
    {
        return true;
    }

    /**
     * Default hook: the dimension embedded filter test always passes here.
     */
    protected boolean isDimensionEmbeddedFilterRequired( CogMDXDetailFilter astDetailFilter, IDimension dimension )
    {
        return true;
    }
    
    /**
     * Creates the QUERYSET root and sets its expression locale from the connection's default
     * locale and its model path. The same model path is also stored on the request environment,
     * computed again by a second getRawModelPath call.
     */
    protected void createV5QuerySet( PlanningEnvironment planningEnv,XQENodeFactory nodeFactory)
    {
        MetadataConnection metadataConnection = planningEnv.getMetadataConnection();
        
        querySet =
            (V5QuerySet)nodeFactory.createNode( V5NodeTypeEnum.QUERYSET );

        String expressionLocale =
            LocaleConverter.localeToStr(
                metadataConnection.getDefaultLocale( null ) );
        querySet.setPropertyValue(
            "expressionLocale", expressionLocale );

        querySet.setPropertyValue(
            "modelPath",
            getRawModelPath( metadataConnection, ownerCube.getModelName() ) );

        planningEnv.getRequestEnvironment().setModelPath(getRawModelPath( metadataConnection, ownerCube.getModelName() ));
        querySet.setUnreferencedQueriesRemoved();
        
    }
    /**
     * Default hook: true. It marks root members as complete in buildCubeStreamV5QuerySet and flags
     * the query as single loading in createV5Query.
     */
    protected boolean isSingleLoading()
    {
    	return true;
    }
    /**
     * Creates the QUERY node, names it SINGLEQUERYNAME so the result definition can reference it,
     * and makes it the planning root. It is flagged as a relational subquery sourced from DMR and
     * carries the pre-plan joins and the cube's governors. The Governors object is the cube
     * wrapper's own instance, so the row-stitch setting below changes it for everything else that
     * reads those governors.
     */
    protected IXQEQueryNode createV5Query( PlanningEnvironment planningEnv,
                               XQENodeFactory nodeFactory, 
                               DMRUtilities.SubqueryType type )
    {
        IXQEQueryNode query =
            nodeFactory.createNode( V5NodeTypeEnum.QUERY );
        querySet.addChild( query );
        
        query.setPropertyValue
            ( "name", SINGLEQUERYNAME );
        
        planningEnv.setRoot( query );       
          
        query.setPropertyValue( "relationalSubquery", true  );
        query.setPropertyValue(
            "relationalSubquerySource",
            V5Query.RelationalSubquerySource.DMR.getName() );
        if ( isSingleLoading() )
        {
        	query.setPropertyValue( "singleLoadingCubeFromDMR",true );
        }
        
        
        
        CubeWrapper cubeWrapper = ownerCube.getModelCube() ;
        RQPPrePlan   prePlan = cubeWrapper.getRQPPrePlanQuery();
        if ( prePlan != null )
        {
	        List<IMetadata> allJoins =
	                PrePlanUtilities.getAllJoins( prePlan );
	        query.setPropertyValue(  "allJoins", allJoins );
        }
        
        Governors  governors = cubeWrapper.getGovernors();
        query.setPropertyValue(  "governors", governors);
        // Lets the relational cache decision see this cube, the governors and the subquery type
        // before planning.
        DMRUtilities.useRelationalCache(ownerCube, planningEnv, governors, type);        
        
        List<DMRMeasure> measures = ownerCube.getMeasureInfo(); 
        
        if ( measures != null)
        {
            for ( DMRMeasure m : measures)
            {
                // Only the first measure with this exact name is checked; a stitching type of 2
                // turns on row stitching, and the loop then stops whether or not stitching was
                // set.
                if ( m.getName().equals("TBDummyMeasureName") )
                {
                    Integer stitchingFlag = (Integer) m.getProperty( "stitchingType" );
                    if ( stitchingFlag != null && stitchingFlag == 2 )
                    {
                        // will perform stitching 
                        governors.setRowStitchForFactLessQuery("TRUE");
                    }
                    break;
                }                
            }
        }
        return query;
    }
    /**
     * Uses a copy of the model cube's V5 source when the cube has a non-multidimensional source
     * query set, and an empty SOURCE node otherwise; both are marked relational. Remembering the
     * copy in clonedSrc is what later triggers rebinding of copied expressions.
     */
    protected void createV5Source( 
            XQENodeFactory nodeFactory, IXQEQueryNode query )                             
    {
         
        IXQEQueryNode source = null;
        V5QuerySet srcQuerySet = ownerCube.getModelCube().getV5QuerySetForV5Source();
        if ( srcQuerySet != null && ( !srcQuerySet.isMultidimensionalSubquery())  )
        {
            source =
                MixedDMRRelUtil.copyV5SourceForSubQuery(nodeFactory, srcQuerySet, querySet);
            clonedSrc = source;
        }
        else
        {
            source = nodeFactory.createNode( V5NodeTypeEnum.SOURCE );
        }
        
        source.setPropertyValue( "relational", true );
       
        query.addChild( source );
       
    }
    /**
     * Builds QRD, EDGE, EDGEGROUP, VALUESET and GROUPBODY nested in that order and attaches the
     * QRD to the query set. The QRD shares the query's governors value. The group body is stored
     * in groupBody for addDataItem, and its parent value set is where addSorting places sort
     * items.
     */
    protected IXQEQueryNode createGroupBody(  
                                  XQENodeFactory nodeFactory,IXQEQueryNode query )
    {
       
          
        IXQEQueryNode qrd =
            nodeFactory.createNode( V5NodeTypeEnum.QUERYRESULTDEFINITION );
        qrd.setPropertyValue( "name", SINGLEQRD );
        qrd.setPropertyValue( "refQuery", SINGLEQUERYNAME );
        qrd.setPropertyValue("governors", query.getPropertyValue("governors") );
        // add qrd to querySet
        querySet.addChild( qrd );
        
        IXQEQueryNode edge =
            nodeFactory.createNode( V5NodeTypeEnum.EDGE );
        edge.setPropertyValue( "name", ANAME );
        // add edge to qrd
        qrd.addChild(edge);
        
        
        IXQEQueryNode edgeGroup =
            nodeFactory.createNode( V5NodeTypeEnum.EDGEGROUP );
        // add edgeGroup to edge
        edge.addChild( edgeGroup );
    
        V5ValueSet valueSet =
            (V5ValueSet)nodeFactory.createNode( V5NodeTypeEnum.VALUESET );
        valueSet.setNameProperty( ANAME );
        // add valueSet to edgeGroup
        edgeGroup.addChild(  valueSet );
    
        groupBody =
            nodeFactory.createNode( V5NodeTypeEnum.GROUPBODY );
        groupBody.setPropertyValue( "name", ANAME );
        //add groupBody to valueSet
        valueSet.addChild( groupBody  );
        
        return ( groupBody );
       
    }
    
    /**
     * Returns the governors of the model cube wrapper, the same instance createV5Query attached to
     * the query.
     */
    protected Governors getGovernors()
    {
    	CubeWrapper cubeWrapper = ownerCube.getModelCube();
    	return cubeWrapper.getGovernors();
    	
    }
    
    /**
     * Chooses the aggregate for caption and property columns: "minimum" for V5 level wrappers,
     * otherwise "none" unless the governors ask for minimum on level attributes or the level
     * converts empty keys to null. A null governors object gives "none". Key columns do not use
     * this; they are always added with "none".
     */
    protected String getAggregateForLevelAttributes( DMRLevel level, Governors gv)
    {
        if (level.isV5LevelWrapper())
    	{
    		return "minimum";
    	}
        String aggr = "none";
        
        if( gv == null )
        {
            return aggr;
        }
	    if( gv.getSqlGenerationLevAttr() == Governors.SqlGenerationForAttr.MINIMUM  
	    		|| level.needToConvertEmptyKeyToNull( gv ) 
	    	  )
	    {
	    	
	    		aggr = "minimum";
	    	
	    }
        return (aggr );
    }
    
    /**
     * Adds the key, optional caption and property columns of one level and records their positions
     * in a new LevelInfo stored in mapping. Returns the next free column. Example: starting at 4
     * with a caption and one property, key is c4, caption c5, property c6, and 7 is returned. A -1
     * from getExistingExpression means no reusable column, so a new one is appended.
     */
    protected int createDataItemsForLevel(
                              PlanningEnvironment planningEnv,
                              XQENodeFactory nodeFactory,
                              DMRLevel level, int columnIdx )
    {                
        
        LevelInfo info = new LevelInfo();
        
        IXQEQueryNode expression = getExpressionForLevelProp(planningEnv,nodeFactory, level, "key" );
        info.keyPosition = getExistingExpression( expression, "none");
        
        if (  info.keyPosition == -1 )
        {
        	info.keyPosition = columnIdx;
            addDataItem(nodeFactory, "none", info.keyPosition, expression);
            columnIdx++;
        }
        
        // Computed once per level and applied to the caption and every property column of that
        // level.
        String aggrTypeLevelAttr = getAggregateForLevelAttributes( level, getGovernors() );
        
        // Without a caption column the caption position points at the key, so consumeRow uses the
        // key value as the caption.
        info.captionPosition = info.keyPosition;
        if( level.needCaptionWhenLoadMembers() )
        {
	        expression = getExpressionForLevelProp(planningEnv,nodeFactory, level, "caption" );
	        info.captionPosition = getExistingExpression( expression, aggrTypeLevelAttr);
	        
	        if ( info.captionPosition == -1)
	        {
	        	info.captionPosition = columnIdx;
	            addDataItem(nodeFactory, aggrTypeLevelAttr, info.captionPosition, expression);
	            columnIdx++;
	        }
        }
        // Properties the cube projects for this level; the list may be null when none are
        // projected.
        List<String>  props = ownerCube.getProjectedLevelProperties(level);
        
        HashMap<String,DMRProperty> allProps = new HashMap<String,DMRProperty>();
        List<IProperty> memberProperties = level.getMemberProperties();
    	for (IProperty     property : memberProperties)
        {
        	allProps.put(property.getName(), (DMRProperty)property);       	
        }
    	
    	// Properties used by the level's sort items also need columns so that members can be
    	// sorted on them. Business key and caption are skipped because they already have columns,
    	// and names already present are not added twice.
    	ISortItem[] levelSortItems  =  level.getSortItems();
		for( ISortItem sortItem : levelSortItems )
		{			
			String refObj = sortItem.getRefObject();
			// The last part of the parsed reference is matched against the level's property names.
			// Unparsable references yield null and are skipped.
			String[] nameParts = UniqueNameParser.parseNoThrow(refObj);
			if( (nameParts != null) && (nameParts.length > 0) )
			{
				String n = nameParts[nameParts.length-1];
				DMRProperty p = allProps.get(n);
				if ( p != null && (!p.isBusinessKey()) && (! p.isMemberCaption())	)
				{
					if ( props == null)
					{
						props = new ArrayList<String>();
						props.add(n);
					}
					else
					{
						if( ! props.contains(n))
						{
							props.add(n);
						}
					}
				}
			}
		}

        
        
        if( props != null)
        {
            for( String   prop : props )
            {
            	// Properties that cannot be found on the level or are dynamic get no column.
            	DMRProperty propMeta = (DMRProperty)level.getMemberProperty( prop );
            	if ( propMeta == null )
            	{
            		continue;
            	}
            	if ( propMeta.isDynamicProperty() )
            	{
            	    continue;
            	}
                expression = getExpressionForLevelProp(planningEnv,nodeFactory, level, propMeta  );
                int propPos = getExistingExpression( expression, aggrTypeLevelAttr);
                
                if ( propPos == -1)
                {
                	propPos = columnIdx;
                    addDataItem(nodeFactory, aggrTypeLevelAttr, propPos, expression);
                    columnIdx++;
                }
                // Properties are grouped by column so that one column can feed several properties
                // when getExistingExpression returns a shared position.
                if ( info.properties == null)
                {
                	info.properties = new HashMap<Integer,ArrayList<DMRProperty>>();
                }
                ArrayList<DMRProperty> list = info.properties.get(XQEIntegerPool.getInteger(propPos));
                if ( list == null)
                {
                	list = new  ArrayList<DMRProperty>();
                	info.properties.put(XQEIntegerPool.getInteger(propPos),list); 
                }
                list.add(propMeta);
                
            }
        }
        
        // Replaces any earlier entry for the same level.
        mapping.put( level, info );
       
        return( columnIdx );
    }
    /**
     * Returns the expression for a level's key (prop == KEY), caption (prop == CAPTION) or a
     * DMRProperty; any other prop yields null. Wrapped V5 levels and properties reuse a deep copy
     * of their bound expression, rebound to the copied source when there is one. Others get a new
     * EXPRESSION from the model query item text with the level's metadata context.
     */
    protected IXQEQueryNode getExpressionForLevelProp( PlanningEnvironment planningEnv,
                             XQENodeFactory nodeFactory,
                             DMRLevel level,Object prop )
    {
        IXQEQueryNode expression = null;
        if ( prop == KEY)
        {
        
            if (level.isV5LevelWrapper())
            {
                expression = nodeFactory.deepCopyNode( level.getBinaryExpression());
                if ( clonedSrc != null )
                {
                MixedDMRRelUtil.reBindReferences(nodeFactory, expression,clonedSrc,querySet); 
                }
                
            }
            else
            {
                expression =
                    nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
                
                String keyExpr = level.getQueryItemExpressionForKey();
                // When the governors require it, the key expression is rewritten so empty keys
                // come back as null.
                if ( level.needToConvertEmptyKeyToNull(getGovernors()))
                {
                	keyExpr = level.convertEmptyToNull( keyExpr );
                }
                
                expression.setPropertyValue(
                    "expression", keyExpr );
                if ( !setExprLocale )
                {
                    setExprLocale = V5QueryOverTabularStream.setExpressionLocale( planningEnv, V5QueryOverTabularStream.getLevelModel( level ) );
                }
                
                setMetadataContext(  level,   expression);
            }
        }
        else if ( prop == CAPTION)
        {
        	expression = nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
        	String capExpr = level.getQueryItemExpressionForCaption();
        	
        	expression.setPropertyValue(
        		"expression", capExpr  );

            if ( !setExprLocale )
            {
                setExprLocale = V5QueryOverTabularStream.setExpressionLocale( planningEnv, V5QueryOverTabularStream.getLevelModel( level ) );
            }
            
            setMetadataContext(  level,   expression);
        }
        
        else if ( prop instanceof DMRProperty)
        {
            DMRProperty propMeta = (DMRProperty)prop;
            if (propMeta.isV5LevelPropertyWrapper() )
            {
                expression = nodeFactory.deepCopyNode(propMeta.getBinaryExpression());
                if ( clonedSrc != null )
                {
                    MixedDMRRelUtil.reBindReferences(nodeFactory, expression,clonedSrc,querySet); 
                }
                
            }
            else
            {
	            expression =
	                nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
	            
	            expression.setPropertyValue(
	                "expression", propMeta.getQueryItemExpressionForKey(planningEnv) );
	            if ( !setExprLocale )
	            {
	                setExprLocale = V5QueryOverTabularStream.setExpressionLocale( planningEnv, V5QueryOverTabularStream.getLevelModel( level ) );
	            }
	            setMetadataContext(  level,   expression);
	            }
         }
        return( expression );
    }
    
    /**
     * Copies the level's metadata context onto the expression, leaving it unset when the level has
     * none.
     */
    private void setMetadataContext( DMRLevel level, IXQEQueryNode expression )
    {
    
       MetadataContext c = level.getMetadataContext() ;
       if ( c != null)
       {
           expression.setPropertyValue("metadataContext", c );
       }
    }
    /**
     * Default hook: -1 means "no matching column exists", so every caller adds a new data item and
     * advances columnIdx.
     */
    protected int getExistingExpression( IXQEQueryNode expression, String aggrType)
    {
        return( -1 );
    }   
     
    
    /**
     * Adds data item "c<pos>" with the given aggregate and expression to the selection, plus a
     * DATAITEMREF to it in the group body; only items added here become result columns. Positions
     * are handed out in increasing order, so the n-th reference added is named c<n>, the name
     * consumeRow reads at row column n. The bridge flag marks the item as a roll-up expression.
     */
    protected void addDataItem(
            XQENodeFactory nodeFactory,boolean bridgeQuery, String aggr, int pos, IXQEQueryNode expression)
    {
        V5DataItem dataItem = (V5DataItem) nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setPropertyValue("aggregate", aggr);
        String dataItemName = COLUMN_NAME + pos;
        if ( bridgeQuery)
        {
            dataItem.setPropIsRollupExpression( true ) ; 
        }
        dataItem.setPropertyValue( "name", dataItemName );
        selection.addChild(dataItem);
        dataItem.addChild(expression);

        IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem",dataItemName);
        groupBody.addChild(dataItemRef);
    }
    
    /**
     * Convenience overload for level and base measure columns, which are never flagged as bridge
     * roll-ups.
     */
    protected void addDataItem(
            XQENodeFactory nodeFactory, String aggr, int pos,
                                          IXQEQueryNode expression) 
    {
    	boolean bridgeQuery = false;
    	addDataItem(nodeFactory,bridgeQuery, aggr, pos, expression );
    }

    /**
     * Adds a measure's base column and one roll-up column per scope in measureRollUpScopes,
     * records them in projectedMeasuresColPos, and returns the next free column. The aggregate
     * comes from the V5 aggregate attribute, falls back to the model aggregate when that is none,
     * calculated or automatic, and then to a data-type default when still unusable. The expression
     * is a rebound copy of the measure's bound expression, or is built from its query item text.
     */
    protected int createDataItemsForMeasure(
                                PlanningEnvironment planningEnv,
                                boolean bridgeQuery,
                                XQENodeFactory nodeFactory,
                                DMRMeasure measure, int columnIdx)
    {
        String aggregateAttribute = measure.getV5AggregateAttribute();
        
        if ( AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregateAttribute) )
        {
        	aggregateAttribute = measure.getV5AggregateForModelAggregate();
        }
        
        IXQEQueryNode measureExpr = null;
                 
        IXQEQueryNode expression = measure.getBinaryExpression();
        if ( expression != null )
        {
            expression =
                nodeFactory.deepCopyNode( expression );
            if ( clonedSrc != null )
            {
                MixedDMRRelUtil.reBindReferences(nodeFactory, expression,clonedSrc,querySet); 
            }
            // Identifiers bound to wrapper metadata inside the copied expression are replaced by
            // references to helper data items holding model expressions.
            unwindWrapObjects( planningEnv , nodeFactory,expression );
        }
        else
        {
            String measureExprStr  = measure.getQueryItemExpression(planningEnv);
            
            //create the subquery V5ValueExpressionScalar
            expression =  DMRUtilities.createExpression( nodeFactory, measureExprStr);
            // This metadata expression is kept only to detect a user-defined summary function
            // below; the data item itself uses expression.
            measureExpr = 
                    RQPUtilities.createV5ValueExpressionMetadata(
                     measureExprStr, planningEnv, null, V5QueryOverTabularStream.getMeasureModel(measure));
        }       
       
        
        String measureAggrType = aggregateAttribute ;        
       
       
        if ( measureAggrType == null 
                || measureAggrType.equals( AggregateTypeEnum.UNSUPPORTED.toV5Type() )
                || measureAggrType.equals( AggregateTypeEnum.UNKNOWN.toV5Type())
                || measureAggrType.equals( "notApplicable"))
        {
            // Example: a measure whose aggregate is "notApplicable" gets the default aggregate
            // subtype for its data type, converted to its V5 name.
            int subtype = RQPUtilities.getDefaultAggregateBasedOnDataType(measure.getDataType());
            measureAggrType = V5AggregateFunctionSubtype.getName(subtype);
        }
            
        int measurePos =
            getExistingExpression( expression, measureAggrType  );            
         
        
        String c = COLUMN_NAME ;
        if ( measurePos == -1 )
        {
        	measurePos = columnIdx;
        	
        	// Non-additive measures, unless calculated with a wrapped model measure, are selected
        	// directly as c<n> with their own aggregate. Additive ones, and calculated measures
        	// with a wrapped model measure, go through the other branch.
        	if ( (!( AggregateTypeEnum.valueOfV5String(measureAggrType )).isAdditive() )
        	        && (! (  measureAggrType.equals( AggregateTypeEnum.CALCULATED.toV5Type() )  && measure.getWrappedModelMeasure() != null )) )
        	{
        	    addDataItem(nodeFactory, measureAggrType , measurePos, expression);
        	}
        	else
        	{
        	    // Additive path: the raw measure goes into helper item RefMeasure<n>, which has no
        	    // group body reference. Column c<n> is a summary function over it, broken by the
        	    // level key columns and marked calculated. Example: n = 5 and key positions {0, 2}
        	    // give c5 = summary(RefMeasure5 for c0, c2). c becomes the prefix so roll-ups
        	    // below also read RefMeasure<n>.
        	    c = REF_MEASURE ;
        	    IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        	    dataItem.setPropertyValue("aggregate", measureAggrType );
        	    dataItem.setPropertyValue("name", REF_MEASURE + columnIdx );
        	    dataItem.addChild( expression  );
        	    selection.addChild(dataItem);
        	    IXQEQueryNode dataItemIdentifier =  DMRUtilities.createColumnMeasureRef(nodeFactory, c+columnIdx );
                expression = 
                        nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN );
                // A user-defined aggregate detected on the metadata expression is carried over by
                // subtype and native name; otherwise the aggregate name is converted, taking the
                // cube's decompose-calculated setting into account.
                if ( measureExpr != null &&measureExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN &&
                        ( (V5ValueSummaryFunction) measureExpr).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF)
                {
                    ( (V5ValueSummaryFunction) expression).setSubType(V5AggregateFunctionSubtype.SUBTYPE_UDF) ;
                    ( (V5ValueSummaryFunction) expression).setNativeName(( (V5ValueSummaryFunction) measureExpr).getNativeName());
                }
                else
                {
                    AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(planningEnv,  measure.getUniqueName(),aggregateAttribute,    (V5ValueSummaryFunction) expression, measure.getDataType(), ownerCube.getDecomposeCalculatedMeasure());
                }
                
                expression.addChild( dataItemIdentifier );
                
                
                V5AggregateBreakClause forClause = (V5AggregateBreakClause)nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE ) ;
                expression.addChild(forClause);
                // With no level columns, or for the named dummy measure, the summary runs over the
                // whole report.
                if ( mapping.isEmpty()  || measure.getName().equals("TBDummyMeasureName") )
                {
                    forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
                }
                else
                {
                    int[] levelKeyPositions = new int[mapping.size()];
                    int i = 0 ;
                    for (LevelInfo levelInfo : mapping.values()) {
                        levelKeyPositions[i++] = levelInfo.keyPosition;
                    }
                    // Key positions are sorted because mapping is a HashMap, so the break clause
                    // order does not depend on hash order.
                    Arrays.sort( levelKeyPositions );

                    for( int j : levelKeyPositions )
                    {
                        dataItemIdentifier =
                                DMRUtilities.createColumnMeasureRef(nodeFactory, COLUMN_NAME+j );
                        forClause.addChild(dataItemIdentifier);
                    }
                }
	         
        	    addDataItem( nodeFactory, AggregateTypeEnum.CALCULATED.toV5Type() , measurePos, expression);
        	}
            // Only the c<n> column takes a position; the RefMeasure helper item does not.
            columnIdx++;
        }
        
        // Entry 0 is the base column; roll-up columns follow in measureRollUpScopes order, which
        // consumeRow relies on when it calls getScopeMembers(r-1).
        ArrayList<Integer> range = new ArrayList<Integer>();
        range.add(XQEIntegerPool.getInteger(measurePos));
        projectedMeasuresColPos.add(range);
        
          
        // Each roll-up column summarises the measure again, broken only by the key columns of that
        // scope's levels. Example: with scope [Year, root], only Year's key columns appear in the
        // for clause. A scope containing only root levels yields an empty set and a for-report
        // break.
        if ( measureRollUpScopes != null )
        {
            for ( ArrayList<DMRLevel> c1 :measureRollUpScopes  )
            {
                TreeSet<Integer> r  = getForClause(c1);
              
                // c is "c" or "RefMeasure" from above, and measurePos equals the index used to
                // name the helper item, so this reference points at the raw measure item.
                IXQEQueryNode dataItemIdentifier =
                        DMRUtilities.createColumnMeasureRef(nodeFactory, c+measurePos );
                expression = 
                        nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN );
                if ( measureExpr != null &&measureExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN &&
                        ( (V5ValueSummaryFunction) measureExpr).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF)
                {
                    ( (V5ValueSummaryFunction) expression).setSubType(V5AggregateFunctionSubtype.SUBTYPE_UDF) ;
                    ( (V5ValueSummaryFunction) expression).setNativeName(( (V5ValueSummaryFunction) measureExpr).getNativeName());
                }
                else
                {
                    // Same conversion as for the base column, but without the decompose-calculated
                    // argument.
                    AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(planningEnv,  measure.getUniqueName(),aggregateAttribute,    (V5ValueSummaryFunction) expression, measure.getDataType());
                }
                
                expression.addChild( dataItemIdentifier );
                
                V5AggregateBreakClause forClause = (V5AggregateBreakClause)nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE ) ;
                expression.addChild(forClause);
                if ( r.isEmpty() || measure.getName().equals("TBDummyMeasureName") ) 
                {
                    forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
                }
                else
                {
                    for( Integer l : r )
                    {
                        dataItemIdentifier =
                                 DMRUtilities.createColumnMeasureRef(nodeFactory, COLUMN_NAME+l );
                        forClause.addChild(dataItemIdentifier);
                    }
                }
                   
                
                
                int rollPos =
                    getExistingExpression( expression, AggregateTypeEnum.CALCULATED.toV5Type()  );            
                
                if ( rollPos == -1 )
                {         	
                	rollPos = columnIdx;
                    addDataItem(nodeFactory, bridgeQuery,  AggregateTypeEnum.CALCULATED.toV5Type() , rollPos, expression);
                    columnIdx++;
                }
                            
                
                
                range.add(XQEIntegerPool.getInteger(rollPos));              
               
                // Overwritten by each later measure for the same combination.
                measureRollUpColPos.put(c1, rollPos);
            }
        }
              
        
        return( columnIdx );
    }
    /**
     * Replaces every bound model identifier in a measure expression with a reference to a data
     * item holding the equivalent model expression. An existing selection item with that
     * expression is reused; otherwise a helper item is created, named "c<n>RefMeasure" for
     * measures and "columnRefLevel<n>" for levels and level query items. n comes from the shared
     * counter, so "c3RefMeasure" is unrelated to column 3. Identifiers bound to any other metadata
     * are left unchanged.
     */
    protected void unwindWrapObjects(
            PlanningEnvironment planningEnv,
                            XQENodeFactory nodeFactory,
                            IXQEQueryNode expression)
    {
    	IXQEQueryNode[] boundItems = expression.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true );
    	for (IXQEQueryNode boundItem : boundItems)
    	{
    	    V5BoundModelIdentifier modelID = (V5BoundModelIdentifier)boundItem;
    	    IMetadata metadata = modelID.getMetadata();
    	    
    	    String qExpression = null;
    	    String diName = null; 
    	    if ( metadata instanceof MeasureWrapper)
    	    {
    	        // A measure wrapper's stored expression is preferred; its V5 unique name is used
    	        // when no expression is stored.
    	        qExpression = (String)metadata.getProperty("expression");
    	        if ( qExpression == null)
    	        {
    	            qExpression = metadata.getV5UniqueName();
    	        }
    	        qExpression = MetadataUtil.extractExpressionFromModelString( qExpression, planningEnv );
    	        diName = DMRUtilities.findDataItem( selection, qExpression);
    	        if (  diName == null )
    	        {
    	            String colNamePart1 = COLUMN_NAME + detailFilterDataItemIndice++;
    	            diName = colNamePart1 + REF_MEASURE;
    	            DMRUtilities.createDataItemWithExpression( nodeFactory, selection, diName, qExpression);
    	        }
    	    }
    	    else  if (metadata instanceof LevelWrapper )
    	    {
    	        // The cube maps the level wrapper back to its DMRLevel, whose key expression is
    	        // used.
    	        DMRLevel dmrLevel = (DMRLevel) ( ownerCube.getWrapper(metadata));
    	        qExpression = dmrLevel.getQueryItemExpressionForKey();
    	        diName = DMRUtilities.findDataItem( selection, qExpression);
                if (  diName == null )
                {
                    diName = COLUMN_REF_LEVEL + detailFilterDataItemIndice++;
                    DMRUtilities.createDataItemWithExpression( nodeFactory, selection, diName, qExpression);
                }    
    	    }
    	    else  if (metadata instanceof QueryItemOfLevelWrapper )
            {
                qExpression = MetadataUtil.extractExpressionFromModelString(((QueryItemOfLevelWrapper)metadata).getExpression(), planningEnv);
                diName = DMRUtilities.findDataItem( selection, qExpression);
                if (  diName == null )
                {
                    diName = COLUMN_REF_LEVEL + detailFilterDataItemIndice++;
                    DMRUtilities.createDataItemWithExpression( nodeFactory, selection, diName, qExpression);
                }    
            }
    	    if( diName != null )  
    	    {
        	    IXQEQueryNode dataItemIdentifier =  DMRUtilities.createColumnMeasureRef(nodeFactory, diName );
        	    boundItem.exchange(dataItemIdentifier);
    	    }
    	}
    }
   /**
    * Collects the key columns of every level each scope level is queried with. Levels absent from
    * mapping, such as root levels without columns, are skipped. The TreeSet keeps positions
    * ascending and unique, e.g. scope [Month, root] whose Month queries with [Month, Year] gives
    * {keyPos(Year), keyPos(Month)}.
    */
   protected TreeSet<Integer>  getForClause(ArrayList<DMRLevel> c)
   {
	        TreeSet<Integer> r  = new TreeSet<Integer>();
	        
            for( DMRLevel l : c )
            {
                List<DMRLevel> lvls = l.getParentLevelToQueryWith();
                
                for ( DMRLevel lvl : lvls)
                {
                    if ( mapping.containsKey(lvl) )
                    {
                    	r.add(XQEIntegerPool.getInteger(mapping.get(lvl).keyPosition));
                    }
                }
               
            }	      
        return ( r);
   }
    
    
    /**
     * Model names that already end in "model.xml" are used unchanged, others are resolved through
     * the connection, and null stays null.
     */
    protected String getRawModelPath(
            MetadataConnection metadataConnection, String modelName )
    {
        if ( modelName != null && modelName.endsWith( "model.xml" ) )
        {
            return modelName;
        }
        else if ( modelName != null)
        {
            return metadataConnection.verifyModelPath( modelName );
        }

        return null;
   }
    
    /**
     * True only when the aggregation info matches every level of the combination. A level whose
     * hierarchy the info does not project passes only if it is the root level; otherwise the
     * wrapped level must be among the info's projected levels for that hierarchy. Comparisons use
     * the cube's wrapped metadata objects, not the DMR ones.
     */
    protected boolean requiredRollUp(  ArrayList<DMRLevel> combination, MDXLevelInfo levelInfo)
    {
        for (DMRLevel level: combination)
        {
            IHierarchy hierarchy = level.getHierarchy();
            IHierarchy hierarchyWrapper = (IHierarchy)ownerCube.getWrapped( hierarchy);
            // check hierarchy to see if it is projected.
            if( ! levelInfo.getHierarchyInfo().projectsHierarchy(hierarchyWrapper))
            {
                
                if ( level.isRootLevel() )
                {
                   continue;//if level is root, it is OK if it is not projected
                }
                else
                {
                    return false;
                }
            }
            else // hierarchy is projected. we need to check level is
            {
                List<ILevel> projLevels  = levelInfo.getProjectedLevels(hierarchyWrapper);
                
                
                ILevel wrapperLevel =(ILevel)ownerCube.getWrapped( level);
                if (! projLevels.contains(wrapperLevel))
                {
                    
                    return false;
                }
                
            }
        }
        //at here, we find all combination in levelInfo
        return true;
    }
    
    /**
     * Single-level lists from the hierarchy root down to the given level, e.g. Month queried with
     * [Month, Year] gives [[root], [Year], [Month]]. The list from getParentLevelToQueryWith is
     * extended and reversed in place, and the raw cast assumes it is an ArrayList.
     */
    protected ArrayList<ArrayList<DMRLevel>> getLevels(DMRLevel level)
    {
        ArrayList<ArrayList<DMRLevel>> rt = new ArrayList<ArrayList<DMRLevel>>();
        ArrayList<DMRLevel> lvls = (ArrayList)level.getParentLevelToQueryWith();
        lvls.add((DMRLevel)level.getHierarchy().getLevel(0));
        Collections.reverse(lvls);
        
        for(DMRLevel l : lvls)
        {
            ArrayList<DMRLevel> r =  new ArrayList<DMRLevel>();
            r.add(l);
            rt.add(r);
        }
        return rt;
    }
    
    /**
     * Cartesian product in nested loop order, outer list first: [[r],[Y]] x [[s],[R]] gives
     * [[r,s],[r,R],[Y,s],[Y,R]]. The last result therefore always pairs the last entries of both
     * inputs, which generateRollUpCombinations removes. Result size is v3.size() * v4.size();
     * neither input is modified.
     */
    protected ArrayList<ArrayList<DMRLevel>> crossProduct(  ArrayList<ArrayList<DMRLevel>> v3,  ArrayList<ArrayList<DMRLevel>> v4 )
    {
        ArrayList<ArrayList<DMRLevel>> rt2 =  new ArrayList<ArrayList<DMRLevel>>();
        for(ArrayList<DMRLevel> x : v3)
        {
            for(ArrayList<DMRLevel> y : v4)
            {
                ArrayList<DMRLevel> n = new ArrayList<DMRLevel>();
                n.addAll(x);
                n.addAll(y);
                rt2.add(n);
            }         
        
        }
        return rt2;
    }
    
    /**
     * Empty hook, called only for filters flagged "dmrSlicer"; an override may remove the filter's
     * children, in which case the filter is dropped.
     */
    protected void extractOutOfScopeDMRSlicerMembers( V5DetailFilter detailFilter )
    {
    }
    
    /**
     * Empty hook, called for each helper data item created for a filter identifier.
     */
    protected void setIsOriginalToFalse( IXQEQueryNode dataItem )
    {
    }
    
    /**
     * Copies one cube detail filter into the subquery. Copied references are rebound to the cloned
     * source, and parameters bound to wrapper metadata are rebound to model metadata. Data items
     * inside the filter become references, or are removed when that fails. Each multipart
     * identifier is moved into its own selection data item and referenced by name. The filter
     * owner and post-auto-aggregation setting are carried over.
     */
    protected void createDetailFilter( XQENodeFactory nodeFactory, IXQEQueryNode query,
                                       CogMDXDetailFilter astDetailFilter )
    {
        V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode( V5NodeTypeEnum.DETAILFILTER );
        query.addChild( detailFilter );
        V5Selection theSelection = ((V5Query)query).getV5Selection();
        
        // Only the first child of the cube filter is copied.
        IXQEQueryNode detailFilterChild = nodeFactory.deepCopyNode( astDetailFilter.getChild( 0 ) );
        detailFilter.addChild( detailFilterChild );
        if ( clonedSrc != null )
        {
            MixedDMRRelUtil.reBindReferences(nodeFactory, detailFilterChild,clonedSrc,querySet); 
        }
        
        // parameters bound to wrapper metadata are rebound to the wrapped model metadata
        IXQEQueryNode[] descs = detailFilterChild.getDescendantsOfType( V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false );
        for ( IXQEQueryNode desc : descs )
        {
            V5BoundParameter param = (V5BoundParameter)desc;
            // Parameters already bound to MFW metadata keep their binding; others get the model
            // cube's wrapped counterpart.
            if ( param.getMetadata() != null && !param.getMetadata().isMFW() )
            {
                IMetadata wrapperMetadata = param.getMetadata();
                param.setMetadata( ownerCube.getModelCube().getWrapped( wrapperMetadata ) );
            }
        }
        
        IMetadata filterOwner = astDetailFilter.getFilterOwner();
        if ( filterOwner != null )
        {
            detailFilter.setFilterOwner( filterOwner );
        }
        
        if ( astDetailFilter.getPropertyValue( "dmrSlicer" ) == Boolean.TRUE )
        {
            extractOutOfScopeDMRSlicerMembers( detailFilter );
        }
        
        // An empty filter would be invalid in the query, so it is detached and nothing more is
        // done.
        if ( detailFilter.getNumberChildren() == 0 )
        {
            detailFilter.extract();
            return;
        }
        
        List<IXQEQueryNode> dataItemRefUnderFilter = detailFilter.getDescendantsOfTypeOrdered( V5NodeTypeEnum.DATAITEM, false );
        for ( IXQEQueryNode dataItemInDetailFilter : dataItemRefUnderFilter )
        {
            if ( !V5QueryOverTabularStream.convertToDataItemRef( (V5DataItem)dataItemInDetailFilter, nodeFactory,
                    querySet, ownerCube.getModelCube() ) )
            {
                dataItemInDetailFilter.extract();
            }
        }
        
        // each identifier is moved into its own data item and referenced from the filter
        List<IXQEQueryNode> v5MultipartIdentifiers = detailFilter.getDescendantsOfTypeOrdered( V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false );
        for ( IXQEQueryNode v5MultipartIdentifier : v5MultipartIdentifiers )
        {
            IXQEQueryNode dataItemRefMeasure = nodeFactory.createNode( V5NodeTypeEnum.DATAITEM );
            ((V5DataItem)dataItemRefMeasure).setIsReferenced();
            // The identifier text is moved into data item "_detailFilter_<n>", and the identifier
            // becomes "[_detailFilter_<n>]" with name parts cleared, so the filter refers to the
            // data item by name.
            String dataItemIdentifier = "_detailFilter_" + detailFilterDataItemIndice++;
            dataItemRefMeasure.setPropertyValue( "name", dataItemIdentifier );
            theSelection.addChild( dataItemRefMeasure );
            
            IXQEQueryNode expression = nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
            setIsOriginalToFalse( dataItemRefMeasure );
            MetadataContext mc = (MetadataContext)v5MultipartIdentifier.getPropertyValue( "metadataContext" );
            if ( mc != null )
            {
                expression.setPropertyValue( "metadataContext", mc );
            }
            dataItemRefMeasure.addChild( expression );
            expression.setPropertyValue( "expression", ((V5MultiPartIdentifier)v5MultipartIdentifier).getIdentifier() );
            
            ((V5MultiPartIdentifier)v5MultipartIdentifier).setIdentifier( '[' + dataItemIdentifier + ']' );
            ((V5MultiPartIdentifier)v5MultipartIdentifier).setNameParts( null );
        }
        
        detailFilter.setPostAutoAggregation( astDetailFilter.getPostAutoAggregation() );
    }
    
    /**
     * Builds one detail filter saying "level IN member" for each restricted member, joined by OR
     * and nested to the left. Example: three members give ((in1 OR in2) OR in3). Both the model
     * identifier and the member unique name use the pair's level. An empty list adds no filter.
     */
    protected void createDetailFilterForRestrictMember( XQENodeFactory nodeFactory, IXQEQueryNode query,
                                                        List<Pair> restrictMun )
    {
        IXQEQueryNode filterExpr = null;
        for ( Pair member : restrictMun )
        {
            IXQEQueryNode in = nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_IN_EXP );
            V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName)nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME );
            v5BoundMemberUniqueName.setExternalMemberUniqueName( (String)member.getFirst() );
            v5BoundMemberUniqueName.setLevel( (ILevel)member.getSecond() );
            
            V5BoundModelIdentifier modelHierarchy = (V5BoundModelIdentifier)nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER );
            modelHierarchy.setMetadata( (ILevel)member.getSecond() );
            
            in.addChild( modelHierarchy );
            in.addChild( v5BoundMemberUniqueName );
            
            if ( filterExpr == null )
            {
                filterExpr = in;
                continue;
            }
            
            // combine with the previous restrictions
            V5LogicalExpression or = (V5LogicalExpression)nodeFactory.createNode( V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP );
            or.setSubType( V5LogicalExpression.SUBTYPE_OR );
            or.addChild( filterExpr );
            or.addChild( in );
            filterExpr = or;
        }
        
        if ( filterExpr != null )
        {
            // The filter is marked as not post-auto-aggregation.
            V5DetailFilter detailFilter = null;
            detailFilter = (V5DetailFilter)nodeFactory.createNode( V5NodeTypeEnum.DETAILFILTER );
            detailFilter.setPostAutoAggregation( false );
            query.addChild( detailFilter );
            detailFilter.addChild( filterExpr );
        }
    }
    
    /**
     * Adds query sort items for the levels of firstRealHierarchy, in the order given (highest
     * level first). A level without sort items sorts ascending by caption column and then key
     * column. Otherwise each resolvable sort item is mapped to the key, caption or property column
     * and keeps its own sort order. Sort items go on the group body's parent, the value set.
     */
    protected void addSorting( XQENodeFactory nodeFactory, List<DMRLevel> levels )
    {
        for ( DMRLevel level : levels )
        {
            LevelInfo levelInfo = mapping.get( level );
            ISortItem[] levelSortItems = level.getSortItems();
            if ( levelSortItems.length == 0 )
            {
                // no sort defined: sort by caption, then by key
                IXQEQueryNode sortItemNode = nodeFactory.createNode( V5NodeTypeEnum.SORTITEM );
                sortItemNode.setPropertyValue( "refDataItem", COLUMN_NAME + levelInfo.captionPosition );
                sortItemNode.setPropertyValue( "sortOrder", "ascending" );
                groupBody.getParent().addChild( sortItemNode );
                
                sortItemNode = nodeFactory.createNode( V5NodeTypeEnum.SORTITEM );
                sortItemNode.setPropertyValue( "refDataItem", COLUMN_NAME + levelInfo.keyPosition );
                sortItemNode.setPropertyValue( "sortOrder", "ascending" );
                groupBody.getParent().addChild( sortItemNode );
                continue;
            }
            
            HashMap<String,DMRProperty> allProps = new HashMap<String,DMRProperty>();
            List<IProperty> memberProperties = level.getMemberProperties();
            for ( IProperty property : memberProperties )
            {
                allProps.put( property.getName(), (DMRProperty)property );
            }
            
            for ( ISortItem sortItem : levelSortItems )
            {
                String refObj = sortItem.getRefObject();
                String[] nameParts = UniqueNameParser.parseNoThrow( refObj );
                if ( (nameParts != null) && (nameParts.length > 0) )
                {
                    String n = nameParts[nameParts.length-1];
                    DMRProperty prop = allProps.get( n );
                    if ( prop != null )
                    {
                        // pos stays 0 when no property column entry contains this property.
                        int pos = 0;
                        if ( prop.isBusinessKey() )
                        {
                            pos = levelInfo.keyPosition;
                        }
                        else if ( prop.isMemberCaption() )
                        {
                            pos = levelInfo.captionPosition;
                        }
                        else
                        {
                            for ( Entry<Integer, ArrayList<DMRProperty>> e : levelInfo.properties.entrySet() )
                            {
                                if ( e.getValue().contains( prop ) )
                                {
                                    pos = e.getKey().intValue();
                                    break;
                                }
                            }
                        }
                        ISortItem.SortType s = sortItem.getSort();
                        IXQEQueryNode sortItemNode = nodeFactory.createNode( V5NodeTypeEnum.SORTITEM );
                        sortItemNode.setPropertyValue( "refDataItem", COLUMN_NAME + pos );
                        sortItemNode.setPropertyValue( "sortOrder", s.toString() );
                        groupBody.getParent().addChild( sortItemNode );
                    }
                }
            }
        }
    }
    
    
    /**
     * Row consumer for the single query. Each row builds or finds members for every hierarchy,
     * then records each measure value against the current tuple and its roll-up tuples. While
     * bNeedToSortmembers is true, values are buffered per measure and per level combination and
     * written in reRun. Level combinations are identified by the mixed-radix key from
     * getLevelCombinationKey.
     */
    private final class SingleV5Handler implements RSAPIRowCallback
    {
        /**
         * Final format per result column, resolved from the first value seen in that column and
         * reused for every later row.
         */
        private Map<Integer, FormatId> resolvedFormatIDs = new HashMap<Integer, FormatId>();
        
        /**
         * Per level combination, one sorted set of member indexes per hierarchy; these become the
         * axis ordinals of the stored cubelet.
         */
        private Map<Integer, TreeSet[]> mapLevelCombinationKeyToIntQuerySet; 

        /**
         * Per level combination, one map per hierarchy from member index to member, handed to
         * insertCubelet.
         */
        private Map<Integer, HashMapIntObject<IMember> []> mapLevelCombinationKeyToMembersMap;

        /**
         * Per level combination, the level index of each hierarchy, recorded the first time the
         * combination is seen.
         */
        private Map<Integer, int []> mapLevelCombinationKeyToLevelIDArray;

        /**
         * One buffered value with the member index of each hierarchy in its tuple.
         */
        private class OrdinalValueWrapper
        {
            protected int[] memberIndex;
            protected IValue value;
        }

        /**
         * Created when the handler is constructed, so projectedMeasures must already be set.
         */
        private Map<DMRMeasure, Map<Integer, List<OrdinalValueWrapper>>> mapValuesPerMeasureLevelCombination = 
                new HashMap<DMRMeasure, Map<Integer, List<OrdinalValueWrapper>>>(projectedMeasures.size());

        /**
         * Per measure unique name, the first tuple seen for each tuple hash, used by isDuplicate.
         */
        private Map<String, Map<Integer, int[]>> 
            tupleOrdinalHashCodes = new HashMap<String, Map<Integer, int[]>>();

        /**
         * Per measure unique name, further tuples recorded under a hash that was already taken.
         */
        private Map<String, Map<Integer, List<int[]>>> 
            tupleOrdinalHashCollisionMap = new HashMap<String, Map<Integer,List<int[]>>>();

        /**
         * Per measure unique name, tuples recorded with a null value, so a later non-null value
         * for the same tuple is still accepted.
         */
        private Map<String, Map<Integer, List<int[]>>> 
            nullValueTuples = new HashMap<String, Map<Integer,List<int[]>>>();

        /**
         * Gives every projected measure, and the default measure when present, its own empty
         * buffer, so storeValue never gets a missing map.
         */
        private SingleV5Handler()
        {
            mapLevelCombinationKeyToIntQuerySet = new HashMap<Integer, TreeSet[]>(); 
            mapLevelCombinationKeyToMembersMap = new HashMap<Integer, HashMapIntObject<IMember> []>();
            mapLevelCombinationKeyToLevelIDArray = new HashMap<Integer, int []>();

            //one value map per projected measure
            for(int i=0;i<projectedMeasures.size();i++)
            {
                mapValuesPerMeasureLevelCombination.put(projectedMeasures.get(i),
                        new HashMap<Integer, List<OrdinalValueWrapper>>());
            }
            if(defaultMeasure != null)
            {
                mapValuesPerMeasureLevelCombination.put(defaultMeasure, 
                        new HashMap<Integer, List<OrdinalValueWrapper>>());
            }
        }
        
        /**
         * For each hierarchy with a load level, walks its levels top down from the starting
         * member, finding or creating a member from the key and caption columns at each level, and
         * leaves the deepest one in currentMembers. Then each measure's base value is recorded at
         * currentMembers, and each roll-up value at the scopeMembers matching its scope. A null
         * base value skips the default measure and all roll-ups of that measure for this row.
         */
        public void consumeRow(RSAPIRow aRow, RSAPIColumn[] columns, FormatId[] formatIDs )
        {
            for ( int i = 0; i < lowestLevelHier.size(); i++ )
            {
            	DMRLevel aLevel = lowestLevelHier.get(i) ;
            	if ( aLevel != null )
            	{
                    List<DMRLevel> levels = aLevel.getParentLevelToQueryWith();
                    Collections.reverse(levels);
                    Boolean bDefaultMember = useDefaultHierarchyMember.get(i) ;
                    IMember parentMember = null;
                    // The Boolean is unboxed; with the default hook every entry is false, so each
                    // walk starts at the root member.
                    if ( !bDefaultMember)  
                    {
                    	parentMember = ((DMRLevel) aLevel.getHierarchy().getLevel(0)).getMember( 0 );
                    }
                    else
                    {
                    	parentMember = aLevel.getHierarchy().getDefaultMember() ;
                    }
                    if ( ! isSingleLoading())
                    {
                    	setGotAllChildren((DMRMember)parentMember, false);
                    }
                    
                   
                    int lvlPos = 0;
                    int sz = levels.size();
                    while ( lvlPos < sz  )
                    {                                        
                         DMRLevel level =levels.get(lvlPos);
                        
                         LevelInfo info = mapping.get(level);
                        
                         Value key = (Value)aRow.getColumn(info.keyPosition);
                         Value caption = (Value)aRow.getColumn(info.captionPosition);
                     
                         parentMember = addNewMember(key, formatIDs[info.keyPosition], caption, formatIDs[info.captionPosition] , level, parentMember);
                         // In this class setGotAllChildren ignores its flag and marks every member
                         // on the path as complete.
                         boolean bLastMember = (lvlPos == sz -1 );
                         setGotAllChildren((DMRMember)parentMember, bLastMember);
                         if ( info.properties != null)
                         {
                        	
                        	// Each property value is stamped with its column's format and a copy
                        	// is stored under the property's unique name, the key MemberComparator
                        	// later reads.
                        	Iterator<Entry<Integer, ArrayList<DMRProperty>>> it  = info.properties.entrySet().iterator();
                        	while( it.hasNext() )
                        	{
                        		Entry<Integer, ArrayList<DMRProperty>> e = it.next();
                        		int propColumnNum = e.getKey();
                        		ArrayList<DMRProperty>   memberProperties = e.getValue();
                        		for (IProperty     property : memberProperties)
                                {
                                	 Value prop = (Value)aRow.getColumn(propColumnNum);
                                	 prop.setFormatId(formatIDs[propColumnNum]);	                   
                                	 ((DMRMember)parentMember).setProperty(property.getUniqueName(),  prop.copy()  
                                            );     
                                	
                                }
                        		
                        	}
                        }
                        
                        lvlPos++;
                    }
                    // Hierarchies with no load level are skipped here and keep their root member
                    // from initialization.
                    currentMembers[i] = parentMember;
            	}
                
            }
            
            for ( int k = 0; k < projectedMeasures.size(); k++)
            {            
                DMRMeasure measure = projectedMeasures.get( k );
                ArrayList<Integer> range =
                    projectedMeasuresColPos.get(k);
                int measurePos = range.get(0).intValue();
                Value measureValue = getValueAtPos(measure, aRow, formatIDs, measurePos);
                if ( ! measureValue.isNull() )
                {
                	if( ! bNeedToSortmembers )                	
                	{
                		paramCubelet.updateValueMap(
                                createTupleValue(currentMembers, measure, measureValue),Boolean.FALSE);
                	}
                	else
                	{
                		 storeValue( mapValuesPerMeasureLevelCombination.get(measure),
                				 measure,measureValue, currentMembers);
                	}
                    

                    // The default measure gets 0 for the same tuple, but only while handling the
                    // last projected measure, so it follows that measure's non-null values.
                    if ( defaultMeasure!= null && k == projectedMeasures.size() -1 )
                    {
                    	if( ! bNeedToSortmembers )                	
                    	{
                            paramCubelet.updateValueMap(
                                createTupleValue(currentMembers, defaultMeasure
                                        , DataValueFactory.createIntegerValue(0)),Boolean.FALSE);
                    	}
                    	else
                    	{
                    		storeValue( mapValuesPerMeasureLevelCombination.get(defaultMeasure),
                       				 defaultMeasure,DataValueFactory.createIntegerValue(0), currentMembers);
                    	}
                       
                    }
                    // range.get(r) is the roll-up column of measureRollUpScopes.get(r-1); roll-up
                    // values are recorded even when null.
                    for ( int r = 1; r <range.size(); r++)   //range.size is at least one.
                    {
                        int rollUpPos = range.get(r).intValue();
                        Value rollUpValue = getValueAtPos(measure,
                                aRow, formatIDs, rollUpPos);
                        // scopeMembers is one shared array overwritten for each scope. storeValue
                        // copies its member indexes and createTupleValue copies the members, so
                        // the reuse is harmless.
                        getScopeMembers(r-1);
                        
                    	if( ! bNeedToSortmembers )                	
                    	{
                    		paramCubelet.updateValueMap(
                                    createTupleValue(scopeMembers,
                                    measure, rollUpValue),Boolean.TRUE);
                    	}
                    	else
                    	{
                    		 storeValue( mapValuesPerMeasureLevelCombination.get(measure),
                    				 measure,rollUpValue, scopeMembers);
                    	}
                       

                        if ( defaultMeasure!= null && k == projectedMeasures.size() -1 )
                        {                        
                        	if( ! bNeedToSortmembers )                	
                        	{
	                            paramCubelet.updateValueMap(
	                                createTupleValue(scopeMembers, defaultMeasure
	                                        , DataValueFactory.createIntegerValue(0)),Boolean.TRUE);
                        	}
                        	else
                        	{
                        		storeValue( mapValuesPerMeasureLevelCombination.get(defaultMeasure),
                        				defaultMeasure,DataValueFactory.createIntegerValue(0), scopeMembers);
                        	}
                        }
                    }
                }
               
            }
        }
        
        /**
         * Returns the per-hierarchy index sets of a level combination, creating one empty set per
         * hierarchy and recording the level indexes the first time the combination is seen.
         */
        private TreeSet[] getIntQuerySet(ILevel[] levels)
        {
            Integer levelCombinationKey = getLevelCombinationKey(levels);

            TreeSet[] intQuerySet = mapLevelCombinationKeyToIntQuerySet.get(levelCombinationKey);

            if (intQuerySet == null) {
                intQuerySet = new TreeSet[currentMembers.length];
                for (int idx = 0; idx < currentMembers.length; idx++) {
                    TreeSet idList = new TreeSet ();
                    intQuerySet[idx] = idList;
                }
                mapLevelCombinationKeyToIntQuerySet.put(levelCombinationKey, intQuerySet);
               
                int[] levelIDs = new int[levels.length];
                for (int i = 0; i < levels.length; i++) 
                {
                    levelIDs[i] = levels[i].getIndex();
                }
                mapLevelCombinationKeyToLevelIDArray.put(levelCombinationKey, levelIDs);
               
            }
            return intQuerySet;
        }

        /**
         * Buffers one value for a tuple. It derives the level combination key from the members'
         * levels, rejects duplicates via isDuplicate, then registers each member in the
         * combination's member maps and index sets. Registration happens only for accepted values,
         * so every buffered index is guaranteed to be in its combination's sets, which
         * putValuesIntoStorage relies on.
         */
        private void storeValue(Map<Integer, List<OrdinalValueWrapper>> storage, 
                DMRMeasure measure,
                IValue measureValue, IMember[] tupleMembers) 
        {
            ILevel[] levels = new ILevel[tupleMembers.length];
            for (int i = 0; i < tupleMembers.length; i++)
            {
                levels[i] = tupleMembers[i].getLevel();
            }

            Integer levelCombinationKey = getLevelCombinationKey(levels); 
            List<OrdinalValueWrapper> storagePerLevelOrdinal = storage.get(levelCombinationKey);
            if (storagePerLevelOrdinal == null) 
            {
                storagePerLevelOrdinal = new ArrayList<OrdinalValueWrapper>();
                storage.put(levelCombinationKey, storagePerLevelOrdinal);
            }

            int[] tupleMemberIndex = new int[tupleMembers.length];
            for (int idx = 0; idx < tupleMembers.length; idx++) 
            {
                tupleMemberIndex[idx] = ((IDMRMember)tupleMembers[idx]).getIndex();
            }

            if (isDuplicate(measure, measureValue, tupleMemberIndex)) 
            {
                return;
            }

            HashMapIntObject<IMember>[] membersMap;
            membersMap = mapLevelCombinationKeyToMembersMap.get( levelCombinationKey );
            if (membersMap == null) 
            {
                membersMap = new HashMapIntObject[ tupleMembers.length ]; 
                for (int i = 0; i < tupleMembers.length; i++) 
                {
                    membersMap[i] = new HashMapIntObject<IMember>(1);
                }
                mapLevelCombinationKeyToMembersMap.put(levelCombinationKey, membersMap);
            }

            for (int i = 0; i < tupleMembers.length; i++) 
            {
                membersMap[i].put(tupleMemberIndex[i], tupleMembers[i]);
            }

            TreeSet[] intQuerySet = getIntQuerySet(levels);

            for (int idx = 0; idx < intQuerySet.length; idx++) 
            {
                intQuerySet[idx].add(tupleMemberIndex[idx]);
            }

            OrdinalValueWrapper ordinalValue = new OrdinalValueWrapper();
            ordinalValue.memberIndex = tupleMemberIndex;
            ordinalValue.value = measureValue;            
            storagePerLevelOrdinal.add(ordinalValue);
        }

        /**
         * Decides whether a value for a tuple of member indexes must be dropped for this measure.
         * A tuple seen for the first time is accepted. A repeat is dropped when the new value is
         * null or when no null was ever recorded for it. A repeat whose earlier record was null is
         * accepted. Example for tuple [3,7]: null is accepted, then 5 is accepted, then null is
         * dropped. Hash collisions between different tuples are told apart with Arrays.equals.
         */
        private boolean isDuplicate(DMRMeasure measure, IValue measureValue,
                int[] tupleMemberIndex) 
        {
            String measureName = measure.getUniqueName();

            Map<Integer, int[]> processedTuples = tupleOrdinalHashCodes.get(measureName);
            Map<Integer, List<int[]>> collisions = tupleOrdinalHashCollisionMap.get(measureName);
            Map<Integer, List<int[]>> nulls = nullValueTuples.get(measureName);

            if (processedTuples == null) 
            {
                processedTuples = new HashMap<Integer, int[]>();
                tupleOrdinalHashCodes.put(measureName, processedTuples);

                collisions = new HashMap<Integer, List<int[]>>();
                tupleOrdinalHashCollisionMap.put(measureName, collisions);

                nulls = new HashMap<Integer, List<int[]>>();
                nullValueTuples.put(measureName, nulls);
            }

            // Arrays.hashCode depends on content, so equal index arrays always share a bucket.
            int hash = Arrays.hashCode(tupleMemberIndex);
            int[] aProcessedTuple = processedTuples.get(hash);
            List<int[]> collisionList = collisions.get(hash);
            List<int[]> nullValues = nulls.get(hash);

            if (aProcessedTuple != null) {

                // First level of hash values detect our duplicates
                if (Arrays.equals(aProcessedTuple, tupleMemberIndex)) {

                    if (measureValue.isNull()) 
                    {
                        return true;
                    }
                    else if (nullValues == null) 
                    {
                        return true;
                    }
                    else 
                    {
                        // is the tuple value CURRENTLY null?
                        boolean isNull = false;
                        for (int[] aNullTuple : nullValues) 
                        {
                            if (Arrays.equals(aNullTuple, tupleMemberIndex)) 
                            {
                                isNull = true;
                                break;
                            }
                        }

                        // If the value isn't currently null , then we
                        // have a conflict
                        if ( !isNull) 
                        {
                            return true;
                        }
                    }
                }
                else if (collisionList != null) 
                {
                    for (int[] aCollision : collisionList) 
                    {
                        if (Arrays.equals(aCollision, tupleMemberIndex)) 
                        {
                           
                            if (measureValue.isNull()) 
                            {
                                return true;
                            }
                            else if ( nullValues == null) 
                            {
                                return true;
                            }
                            else 
                            {
                                // Is the tuple value NULL?
                                boolean isNull = false;
                                for (int[] aNullTuple : nullValues) 
                                {
                                    if (Arrays.equals(aNullTuple, tupleMemberIndex)) 
                                    {
                                        isNull = true;
                                        break;
                                    }
                                }

                                // If the tuple value IS NOT null, we
                                // have a conflict
                                if ( !isNull) 
                                {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // Once we reach here, the tuple is either NOT a conflict or
            // we have a new null value.
            // If we havent handled the tuple's hash before, add it to
            // the list.  Otherwise, we add to 
            // hash collisions
            if (aProcessedTuple == null) 
            {
                processedTuples.put(hash, tupleMemberIndex);
            }
            else 
            {
                if (collisionList == null) 
                {
                    collisionList = new ArrayList<int[]>();
                    collisions.put(hash, collisionList);
                }

                collisionList.add(tupleMemberIndex);
            }

            // remember tuples whose value is null so that a later non-null
            // value can still replace them
            if (measureValue.isNull()) 
            {
                if (nullValues == null) 
                {
                    nullValues = new ArrayList<int[]>();
                    nulls.put(hash, nullValues);
                }

                nullValues.add(tupleMemberIndex);
            }
            return false;
        }

        /**
         * Combines the level index of each hierarchy into one number in mixed radix, with each
         * dimension's level count as the base of the next digit. Example: level 2 in a dimension
         * with 3 levels and level 1 in the next gives 2 + 1*3 = 5. Distinct combinations therefore
         * get distinct keys. Tuples here hold only non-measure members, so every position passes
         * the measures-dimension test.
         */
        private Integer getLevelCombinationKey(ILevel[] levels)
        {
            int levelIds[] = new int [levels.length];
            int i = 0;
            int j = 0;
            int ord = 0;
            int baseSectionSize = 1;
          
            for ( i = 0; i < levels.length; i++ )
            {
                if (! levels[i].getDimension().isMeasuresDimension() ) 
                {
                    ILevel level = levels[j];
                    IDimension dim = level.getDimension();
                    levelIds[j] = level.getIndex();
                    int dimLevels = dim.getLevelCount();
                    ord += levelIds[j] * baseSectionSize; 
                    baseSectionSize *= dimLevels;
                    j++;
                }
            }
          Integer localOrd = XQEIntegerPool.getInteger( ord);
            return localOrd;
        }

        /**
         * Returns a copy of a measure column's value, or a null value of the measure's type when
         * the column holds nothing. The row's format ID is applied first, but the final format is
         * the one cached for this column position. It is resolved from the first value read there,
         * so the row's format only influences that first resolution.
         */
        protected Value getValueAtPos(
                DMRMeasure measure, RSAPIRow aRow, FormatId[] formatIDs,
                int measurePos) {
                
                Value measureValue = (Value)aRow.getColumn( measurePos );
                if (null == measureValue) {
                    measureValue = (Value)measure.getDataType().createValue();
                    measureValue.setNull();
                }
                measureValue = (Value)measureValue.copy();
                //if the format id is valid, set it back, otherwise use pre-resolved format id
                if( formatIDs[measurePos] != FormatId.INVALID_FORMAT_FID )
                {
                    measureValue.setFormatId(formatIDs[measurePos]);
                }

                FormatId formatId = resolvedFormatIDs.get(measurePos);
                if( formatId == null) {
                    formatId = resolveFormatIdForMeasure(measure, measureValue);
                    resolvedFormatIDs.put(measurePos, formatId);
                }
                measureValue.setFormatId( formatId );
                
                return measureValue;
        }
                
        /**
         * Finds the parent's child with the key's formatted text, or creates and links it. A null
         * key becomes the empty text. An existing child is returned unchanged, so a later row's
         * caption never replaces the first one. A new member is added to the parent's ordered
         * children and business key map, linked to the parent, and added to the level.
         */
        private DMRMember addNewMember(Value key, FormatId keyFormat, Value cap, FormatId capFormat, Level level, IMember parentMember) 
        {
        	Value keyValueCopy = (Value) key.copy();
            if( keyValueCopy.getFormatId() == FormatId.INVALID_FORMAT_FID )
            {
            	keyValueCopy.setFormatId(  keyFormat );
            }
            String businessKeyText = keyValueCopy.getV5formattedString();
            if(keyValueCopy.isNull()) 
            {
               businessKeyText = "";
            }
            
            DMRMember member =  (DMRMember)parentMember.getChildMember( businessKeyText );
            if( member != null)
            {
                return member;
            }
            
            Value captionValue = (Value)cap.copy();
            if( captionValue.getFormatId() == FormatId.INVALID_FORMAT_FID )
            {
                captionValue.setFormatId(capFormat);
            }
            
            member = new DMRMember( captionValue, keyValueCopy, level);
            ((DMRMember)parentMember).addMemberToChildrenOrderedMap( member );
            if ( member instanceof  IDMRMember)
            {
            	 ((DMRMember)parentMember).addChildToBusinessKeyMap(member);
            }
            member.setParentMember( parentMember );
            level.addMember( member );
            return member; 
        } 
        
        /**
         * Uses the measure's "format" property registered as a V5 format when present. Otherwise
         * it uses the value's own format, substituting the default number format for numeric
         * values with no valid one. A non-numeric value without a format returns whatever it has.
         */
        private FormatId resolveFormatIdForMeasure(IMember measure, Value measureValue)
        {
            FormatId formatId = null;
            String measureFormat = (String)measure.getProperty( "format" );
            if ( measureFormat != null )
            {
                formatId = FormatService.getInstance().registerV5Format(measureFormat,null);
            } 
            else 
            {
                formatId = measureValue.getFormatId();
                if ((formatId == null || formatId == FormatId.INVALID_FORMAT_FID)
                                && measureValue.isNumeric()) {
                    formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                }
            }
            return formatId;
        }

        /**
         * For each hierarchy, climbs from the current member through its parents until its level
         * index is no deeper than the scope's level. Example: a Month member at index 2 with
         * target Year at index 1 moves up once; a target at index 0 reaches the root. Scope entry
         * i belongs to hierarchy i because lowestLevels and currentMembers were filled in the same
         * hierarchy loop.
         */
        private void getScopeMembers( Integer pos )
        {
            ArrayList<DMRLevel> scopeLevels = measureRollUpScopes.get( pos);
            for (int i=0; i< currentMembers.length; i++)
            {
                DMRMember m =(DMRMember)currentMembers[i];
                int targetLevelIdx = scopeLevels.get(i).getIndex();

                int currentLevelIdx = m.getLevel().getIndex(); 
                while (targetLevelIdx < currentLevelIdx)
                {
                    m = (DMRMember)m.getParent();
                    currentLevelIdx =m.getLevel().getIndex();
                }
                scopeMembers[i] = m;
            }
        }
        /**
         * Members must be sorted before values are stored, since the sets store member indexes;
         * both steps run only when values were buffered. Returning false asks for no further pass.
         */
        public boolean reRun()
        {
        	if ( bNeedToSortmembers )
        	{
	    		sortAllLevelMembers( lowestLevelHier, firstRealHierarchy);
	    		putValuesIntoStorage();
        	}
    		return false;
        }
        /**
         * The rows are consumed once; they are never iterated again.
         */
        public boolean needReIterateRows()
        {
        	return false;
        }

        /**
         * Writes every buffered value into the local cubelet, one cubelet per measure and level
         * combination. Each hierarchy's sorted index set becomes an axis; pageSizes[i] is the
         * product of the later axes' sizes, so the ordinal is row-major. Example: axes of sizes 2
         * and 3 give pageSizes [3, 1], and offsets (1, 2) give ordinal 5. Storage is double-native
         * when the first non-null value is a double.
         */
        protected void putValuesIntoStorage() 
        {
            
            List<DMRMeasure> allMeasures = new ArrayList<DMRMeasure>();

            allMeasures.addAll(projectedMeasures);
            if(defaultMeasure != null)
            {
                allMeasures.add(defaultMeasure);
            }

            for(int idx = 0; idx < allMeasures.size(); idx++)
            {
                DMRMeasure measure = allMeasures.get(idx);
                String measureName = measure.getName();

                for(Entry<Integer, List<OrdinalValueWrapper>> entry :
                    mapValuesPerMeasureLevelCombination.get(measure).entrySet())
                {
                    // Fallback storage when every buffered value of this combination is null.
                    IOrdinalValueStorage valuesStorage = new ArrayOrdinalValueStorage(); 

                    Integer levelCombinationKey = entry.getKey(); 
                    HashMapIntObject<IMember>[] membersMap =
                        mapLevelCombinationKeyToMembersMap.get(levelCombinationKey);

                    TreeSet[] intQuerySetAsSet = mapLevelCombinationKeyToIntQuerySet.
                        get(levelCombinationKey);

                    int[][] intQuerySet =  new int[intQuerySetAsSet.length][];

                    long[] pageSizes = new long[intQuerySetAsSet.length];
                    for (int i = 0; i < intQuerySetAsSet.length; i++)
                    {
                        intQuerySet[i] = new int[intQuerySetAsSet[i].size()];
                        Iterator it = intQuerySetAsSet[i].iterator();
                        int index = 0;
                        while (it.hasNext()) 
                        {
                            intQuerySet[i][index] = (Integer)it.next();
                            index++;
                        }

                        // Kept in long so the product of many axis sizes does not overflow int.
                        long otherSetsSize = 1;
                        for (int j = i + 1; j < intQuerySetAsSet.length; j++)
                        {
                            otherSetsSize = otherSetsSize * intQuerySetAsSet[j].size();
                        }
                        pageSizes[i] = otherSetsSize;
                    }


                    List<OrdinalValueWrapper> valuesToBeStored = entry.getValue();
                    for (OrdinalValueWrapper valueToStore : valuesToBeStored ) {
                        if(!valueToStore.value.isNull())
                        {
                            if (valueToStore.value.getDataType().isDouble()) {
                                valuesStorage = new DoubleNativeValueStorage();
                            } else {
                                valuesStorage = new ArrayOrdinalValueStorage();
                            }
                            break;
                        }
                    }

                    for (OrdinalValueWrapper valueToStore : valuesToBeStored ) 
                    {
                        // Only the shared NullValue.NULLVALUE instance is skipped by identity;
                        // other null values are stored.
                        if(valueToStore.value == NullValue.NULLVALUE)
                        {
                            continue;
                        }

                        int[] tupleOrdinal = new int[valueToStore.memberIndex.length];
                        for (int i = 0; i < valueToStore.memberIndex.length; i++)
                        {
                            // Every buffered index was added to this combination's set in
                            // storeValue, so the search finds it and the offset is the member's
                            // position on its axis.
                            tupleOrdinal[i] = Arrays.binarySearch(intQuerySet[i], valueToStore.memberIndex[i]);
                        }
                        long valueOrdinal = computeOrdinalFromSetOffsets(tupleOrdinal, pageSizes);
                        valuesStorage.put(new OrdinalValue(valueOrdinal, valueToStore.value));
                    }

                    ownerCube.getLocalCubelet().insertCubelet(measureName,
                                    nonMeasureHierarchies, 
                                    mapLevelCombinationKeyToLevelIDArray.get(levelCombinationKey),
                                    intQuerySet,
                                    membersMap, valuesStorage, pageSizes);
                }
            }
        }

        /**
         * Row-major ordinal: each offset except the last is scaled by its page size and the last
         * offset is added as is. Example: offsets (1, 2) with pageSizes (3, 1) give 3 + 2 = 5.
         */
        protected long computeOrdinalFromSetOffsets(int[] setOffsets, long[] pageSizes)
        {
            long ordinal = 0;
            for (int i = 0; i < setOffsets.length - 1; i++) 
            {
                ordinal += pageSizes[i] * setOffsets[i];
            }
            ordinal += setOffsets[setOffsets.length - 1];
            return ordinal;               
        }

        /**
         * Builds a tuple with the measure first and the hierarchy members after it, copied into
         * new arrays so that the caller's shared currentMembers and scopeMembers can keep
         * changing.
         */
        protected TupleValue createTupleValue(IMember[] members, DMRMeasure measure, Value measureValue)
        {
            IMember[] outputTuple = new IMember[ members.length + 1 ];
            outputTuple[0] = measure;
            System.arraycopy(members, 0, outputTuple, 1, members.length);

            Tuple dataTuple = new Tuple( outputTuple.clone(), false);                          

            return new TupleValue(dataTuple, new Cell(measureValue));
        }
    }

    /**
     * First marks levels as fully loaded: every level of each loaded hierarchy, or only the
     * queried levels when this object is a LoadDMRCubeV5Query. Then, for each hierarchy whose
     * lowest level is below the root, is not a V5 wrapper and is not firstReal, it sorts the
     * members level by level from the top. Each level starts from the ordering of its parents,
     * beginning with the root member at position 0.
     */
    public void sortAllLevelMembers(List<DMRLevel> allLevels, IHierarchy  firstReal)
    {
    	
    	boolean bSortAllHierLevel = true;
    	if ( this instanceof LoadDMRCubeV5Query )
    	{
    		bSortAllHierLevel = false;
    	}
    	for (int i =0; i< allLevels.size();i++)
    	{
    		if ( allLevels.get(i) == null )
    		{
    			continue;
    		}
    		DMRLevel aLevel = allLevels.get(i);
    		
    		List<DMRLevel> levels = null;
    		if( bSortAllHierLevel )
    		{
    			levels  = new ArrayList<DMRLevel>();
    			List<ILevel>   lvls = aLevel.getHierarchy().getLevels();
    			for (ILevel l : lvls)
    			{
    				levels.add((DMRLevel)l);	
    			}
    		}
    		else
    		{
	            levels = aLevel.getParentLevelToQueryWith();
	            Collections.reverse(levels);
    		}
    		for (ILevel level : levels)
    		{
    			((DMRLevel)level).setGotAllMembers();	
    		}
    		
    	}
    	for (int i =0; i< allLevels.size();i++)
    	{
    		if ( allLevels.get(i) == null )
    		{
    			continue;
    		}
    		DMRLevel aLevel = allLevels.get(i);
    		if ( aLevel.getIndex() <= 0 || aLevel.isV5LevelWrapper() )
    		{
    			continue;
    		}
    		
    		if ( aLevel.getHierarchy() == firstReal )
    		{
    			continue;
    		}
    		List<DMRLevel>  levels = aLevel.getParentLevelToQueryWith();
            Collections.reverse(levels);
            
            HashMap<IMember, Integer>  parentMembers = new HashMap<IMember, Integer>();
            parentMembers.put( ((DMRLevel) aLevel.getHierarchy().getLevel(0)).getMember( 0 ), XQEIntegerPool.getInteger(0));
            for (DMRLevel level : levels)
            {
            	parentMembers  = sortLevelMembers( level, parentMembers);
            	
            }
    	}
    
    }
    
    /**
     * Sorts a level's member list by parent position and then by the level's sort keys, and
     * returns each member's new position. It then reorders each parent's children by those
     * positions and stores every child's index within its parent. The returned map is the parent
     * ordering for the next level down; with no member list it is empty.
     */
    protected HashMap<IMember, Integer> sortLevelMembers(DMRLevel level, HashMap<IMember, Integer> parentMembers)
    {
    	
    	IOrderedMap<IMember> memberMap = level.getMembersOrderedMap();
        List<IMember> members = memberMap.getList();
        HashMap<IMember, Integer>  newMap = new HashMap<IMember, Integer>();
        if( members != null)
        {
        	MemberComparator cmp = new MemberComparator( parentMembers, level);
        	Collections.sort(members, cmp);
        	for ( int i = 0; i< members.size(); i++)
        	{
        		newMap.put(members.get(i), XQEIntegerPool.getInteger(i));
        	}
        	
            MemberComparator cmpMembers = new MemberComparator(newMap);
            for ( Entry<IMember, Integer> e : parentMembers.entrySet() )
            {
            	DMRMember aParentMember =(DMRMember) e.getKey();
            	IOrderedMap<IMember> childMap = aParentMember.getChildrenOrderedMap();
                List<IMember> childMembers = childMap.getList();
                
                if( childMembers != null)
                {
                	Collections.sort(childMembers,cmpMembers);
                	for ( int i = 0; i<childMembers.size(); i++)
                	{
                		((IDMRMember)childMembers.get(i)).setIndexInParentsChildren(i);
                	}
                	
                }
            	
            }
            return newMap;
        }
       return newMap;
    }
    
    /**
     * Has two modes. Given only a position map, it orders members by their positions. Given a
     * level as well, it orders first by parent position, so children stay grouped under parents
     * already sorted, then by each sort key in turn. Keys default to caption then key, ascending.
     * Directions are +1 or -1, and a null placement may be attached per key.
     */
    private final class MemberComparator implements Comparator<IMember> 
    {
    	private HashMap<IMember, Integer> parent =  null;
    	private ArrayList<Object> sorts  = null;
    	private ArrayList<Integer> directions = null;
    	private ArrayList<ISortItem.NullPlacementType> nullOrder = null;
    	
    	private MemberComparator(HashMap<IMember, Integer> levelMembers  )
    	{
    		parent = levelMembers;		
    	}
    	
    	private MemberComparator(HashMap<IMember, Integer> p,DMRLevel level)
    	{
    		parent = p;
    		
    		sorts = new ArrayList<Object>();
    		directions = new  ArrayList<Integer>();
    		nullOrder = new ArrayList<ISortItem.NullPlacementType>();
    		ISortItem[] levelSortItems  =  level.getSortItems();
    		if ( levelSortItems.length == 0 )
    		{
    			sorts.add(CAPTION);
    			sorts.add(KEY);
    			directions.add(XQEIntegerPool.getInteger(1));
    			directions.add(XQEIntegerPool.getInteger(1));
	            nullOrder.add(null);
	            nullOrder.add(null);
    		}
    		else
    		{
	    		
	    		HashMap<String,DMRProperty> allProps = new HashMap<String,DMRProperty>();
	            List<IProperty> memberProperties = level.getMemberProperties();
	        	for (IProperty     property : memberProperties)
	            {
	            	allProps.put(property.getName(), (DMRProperty)property);	            
	            }
	        	
	    		for( ISortItem sortItem : levelSortItems )
	    		{
	    			String refObj = sortItem.getRefObject();
	    			String[] nameParts = UniqueNameParser.parseNoThrow(refObj);
	    			if( (nameParts != null) && (nameParts.length > 0) )
	    			{
	    				String n = nameParts[nameParts.length-1];
	    				DMRProperty  prop = allProps.get(n);
	                    if ( prop != null  )
	                    {
                            if(prop.isBusinessKey())
                            {
                                sorts.add( KEY );
                            }
                            else if(prop.isMemberCaption())
                            {
                                sorts.add( CAPTION );
                            }
                            else
                            {
                                // Other properties are compared by the value stored on the member
                                // under the property's unique name.
                                sorts.add( prop );
                            }

	                        ISortItem.SortType s = sortItem.getSort();
	                        if( s ==  ISortItem.SortType.ASCENDING )
	                        {
	                        	directions.add(XQEIntegerPool.getInteger(1)) ;
	                        }
	                        else
	                        {
	                        	directions.add(XQEIntegerPool.getInteger(-1)) ;
	                        }
	                        nullOrder.add(sortItem.getNullPlacement());
	                    }
	    			}
	    			
	    		}
    		}
    		
    	}

        /**
         * Parents must be in the parent map, which holds every member of the level above (or the
         * root member), otherwise unboxing fails.
         */
        public int compare(IMember lhs, IMember rhs)
        {
            int  r = 0;
            if (sorts == null)
            {
                return ( parent.get(lhs).compareTo(parent.get(rhs)) );
            }
            
            Integer lP = (parent.get(lhs.getParent()));
            Integer rP = (parent.get(rhs.getParent()));
            r = lP.compareTo(rP); 
            if ( r != 0 )
            {
            	return r;
            }
            
         
            
	    	for ( int i = 0; i<sorts.size(); i++)
            {
	            Value lV = getValue(sorts.get(i),lhs);
	            Value rV = getValue(sorts.get(i),rhs); 
	            // Two null values are equal for this key, so the next key decides.
	            if (lV.isNull() && rV.isNull())
	            {
	            	continue;
	            }
	            // With a null placement, exactly one null side is ordered before or after
	            // regardless of direction: a null lhs returns -1 for NULL_FIRST and 1 otherwise, a
	            // null rhs returns -1 for NULL_LAST and 1 otherwise. Without a placement, nulls
	            // are compared by Value.compareTo.
	            if ((lV.isNull() || rV.isNull()) && nullOrder.get(i)!= null)
	            {
	            	if ( lV.isNull() )
	            	{
	            		if ( nullOrder.get(i) == ISortItem.NullPlacementType.NULL_FIRST )
	            		{
	            			return -1;
	            		}
	            		return 1;
	            	}
	            	else
	            	{
	            		if ( nullOrder.get(i) == ISortItem.NullPlacementType.NULL_LAST )
	            		{
	            			return -1;
	            		}
	            		return 1;
	            	}
	            	
	            }
	            r = lV.compareTo(rV);
	            if ( r != 0 )
	            {
	            	// Multiplying by -1 turns an ascending result into descending for this key.
	            	r = r * directions.get(i).intValue();
	            	return (r);
	            }
	            
            }
           
           return 0;
        }
        
        /**
         * Reads the comparable value: business key for KEY, caption for CAPTION, otherwise the
         * member property named by the DMRProperty's unique name, as stored during the row scan.
         */
        private Value getValue(Object o, IMember m)
        {
        	if ( o == KEY )
        	{
        		return   ( (DMRMember)m).getBusinessKeyValue()  ;
        	
        	}
        	else if ( o == CAPTION )
        	{
        		return   ((DMRMember)m).getCaptionValue()    ;
        	}
        	
        	else
        	{
        		
        		DMRProperty p = (DMRProperty) o;
        		return (Value) m.getProperty(p.getUniqueName() );
        		
        	}
        	
        
        }
    }
    

    /**
     * The flag is not used here; the member is always marked as having all children.
     */
    protected void setGotAllChildren(DMRMember member, boolean bLastMember)
    {
		member.setGotAllChildren();
    }
}
