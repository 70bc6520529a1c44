/*
 * Computes one aggregate value per input tuple set for the MDX interpreter by building relational
 * cell-fetch queries over the cube, running them in batches and matching the returned rows back to
 * the sets. execute first collapses each set to rollup members and resolves first/last aggregate
 * rules, tries AggregationUtils.executeCalculationSet, then derives the levels to aggregate over
 * and lifts members to their measure's scope. Those levels live in the instance field
 * aggregateLevels and are used twice: their columns are dropped from the built queries, and the
 * sets are collapsed to the same ancestors so result tuples can be found in them. Queries come
 * from context-set cross joins, from a virtual member's custom set query, or from base selection
 * combinations, and populateTupleValues rebuilds each result row into TupleValue objects for
 * matching.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.virtual.VirtualMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryGroup;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.AggregateCombination;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.Combination;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.combination.CrossJoinedSetDecomposer;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.DMRPushdownAdapter;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;

public class DMRExternalAggregateStrategy extends DMRQueryStrategy implements IExternalAggregateStrategy {

    /**
     * Message used whenever an InterpreterException is wrapped into an
     * ExternalAggregateStrategyException by execute and executeBaseSet.
     */
    private static final String DMR_EXTERNAL_AGGREGATE_STRATEGY_FAILURE = "DMRExternalAggregateStrategy failure";

    /**
     * Batch size used by executeExternalAggregateQuery to split a large query group into several
     * execute calls, each followed by a release of its result.
     */
    private static final int NUM_OF_QUERIES_TO_EXECUTE_AT_A_TIME = 100;

    /**
     * Held as the DMR-specific type because query building needs DMR levels, measures and the V5
     * query classes that take a DMRCube.
     */
    private final DMRCube cube;
    /**
     * Levels the external queries aggregate over instead of grouping on. Within this class they
     * are only ever added to (by getAggregateLevels), so levels found for one set stay in effect
     * for later sets and later execute calls on the same instance.
     */
    private HashSet<ILevel> aggregateLevels = new HashSet<ILevel>();
    
    /**
     * The cast means any cube that is not a DMRCube fails here with a ClassCastException rather
     * than later during query building.
     */
    public DMRExternalAggregateStrategy (final ICube c) {
        super();
        this.cube = (DMRCube) c;
    }
    
    public ICube getCube () {
        return this.cube;
    }
    
    /**
     * 1. If the aggregate set is scoped to mutiple members in the measures dimension, do nothing.
     * 2. scope set by members according to the scope of the measure
     * 
     * @param aggregateSet
     * @param interpreterContext
     * @return the scoped aggregate set
     */

    private Set adjustAggregateSetScope(Set aggregateSet, InterpreterContext interpreterContext){
 
        // Measures are looked for in the set first; an empty result falls back to the measures on
        // the interpreter context's slicer set.
        IHierarchy measuresHier =  interpreterContext.getCube().getMeasuresHierarchy();  
        IMember[] measures = aggregateSet.getMembers(measuresHier);
        if (measures.length ==0)    // if nothing specified then scope of aggregate not known so use slicer scope
          measures = interpreterContext.getContextSet().getMembers(measuresHier);

        // Scoping depends on a single measure's scope rules, so with several measures the set is
        // returned unchanged.
        if (measures.length > 1 ){         
            return aggregateSet;               
        }         
        
        // Only the first measure is used; the cast assumes a real measure, not a calculated
        // member.
        IMeasure theMeasure = (IMeasure) measures[0];   
        IHierarchy[] hierarchies = aggregateSet.getHierarchies();    
        List<ITupleList> childTupleList = new ArrayList<ITupleList>();

        // Each hierarchy of the set becomes one child tuple list, and the lists are cross joined
        // at the end, so the result holds every combination of the scoped members, not only the
        // original tuples.
        for (int h = 0; h < hierarchies.length; h++){

            IHierarchy hier = hierarchies[h];

            IMember[] members = aggregateSet.getMembers(hier);

            //if measures just copy the member and add it to childTupleList
            if (hier.getDimension().isMeasuresDimension()){ 
                // Measures are not scoped; the measure members go into the cross join as they are.
                childTupleList.add(SingleHierarchySimpleTupleList.construct(members));
            }else{
                for (int i = 0; i < members.length; i++){

                    IMember mem = members[i];

                    DMRLevel level = (DMRLevel) mem.getLevel();

                    // The measure scope level is the lowest level at which this measure is defined
                    // for the member's dimension; with no scope rule the dimension's top level
                    // (index 0) is used, which lifts every member to the root.
                    DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(theMeasure, level);
                 
                    if (scopeLevel == null ){
                        scopeLevel = (DMRLevel) level.getDimension().getLevel(0);
                    }
                   
                    // Locate parent at appropriate scope: e.g. if level is month and scopelevel is year pick year as scoping member 
                    IMember scopeMember = mem;
                    // Climbs parents until the member is at or above the scope level. Example: a
                    // month member (index 3) with a year scope (index 1) climbs month to quarter
                    // to year.
                    while ( scopeMember.getLevel().getIndex() > scopeLevel.getIndex()) 
                        scopeMember = scopeMember.getParent();

                    // The scoped member is written back into the array returned by getMembers, so
                    // duplicates are possible when several members share the same scoping
                    // ancestor.
                    members[i] = scopeMember;              
                }
                childTupleList.add(SingleHierarchySimpleTupleList.construct(members));
            } 
        } 

        // Example: scoped members {2021} for Time and {Sales} for measures give a single
        // cross-joined tuple (2021, Sales).
        return new Set(CrossJoinTupleList.construct(childTupleList));
    }

    /**
     * Lifts each tuple's members upward while their level is one of aggregateLevels, stopping at
     * the first ancestor outside those levels or at the root, and drops duplicate tuples. This
     * puts the sets on the same footing as query results, whose tuples omit aggregate-level
     * members.
     */
    private Set collapseToAggregateMembers (Set aggregateSet) throws ExternalAggregateStrategyException {

        // With no aggregate levels nothing is lifted and the set is returned as is.
        if (this.aggregateLevels.isEmpty()) {
            return aggregateSet;
        }

        List<ITuple> resultTuples = new ArrayList<ITuple>();
        // Only dimensions that own at least one aggregate level are inspected for each tuple.
        HashSet<IDimension> aggregateDimensions = new HashSet<IDimension>();
        for (ILevel l : aggregateLevels) {
            aggregateDimensions.add(l.getDimension());
        }
        IIterator setIter = aggregateSet.iterator();
        while (setIter.hasNext()) {
            ITuple tuple = (ITuple) setIter.next();
            // Replace members with the parent as long as parent's level is in aggregate levels.
            for (IDimension d : aggregateDimensions) {
                // The dimension's position in the set, needed to replace the member inside the
                // tuple.
                int idx = aggregateSet.getDimensionIndex(d);
                IMember m = tuple.getMember(d);
                // Example: with Month and Quarter both aggregate levels, a month member is
                // replaced by its quarter and then by its year, where the loop stops because Year
                // is not an aggregate level.
                while (aggregateLevels.contains(m.getLevel())) {
                    IMember parent = m.getParent();
                    // Break if already at root of hierarchy
                    if (parent == null) {
                        break;
                    }
                    ((Tuple) tuple).replaceMember(idx, parent);
                    m = parent;
                }   
            }
            // List membership uses the tuples' equals, so tuples that collapse to the same members
            // are kept once, in first-seen order.
            if (!resultTuples.contains(tuple)) {
                resultTuples.add(tuple);
            }
        }

        return new Set(resultTuples.toArray(new ITuple[resultTuples.size()]));
    }

    /**
     * Fills aggregateLevels for one set in three steps: the lowest levels from AggregationUtils,
     * then the levels between the measure's scope level and each of those levels, then the parent
     * levels of any dimension whose members do not share a single parent chain.
     */
    private void getAggregateLevels(Set aggregateSet) {

        Dimension measuresDim = (Dimension) cube.getMeasuresHierarchy().getDimension();

        // Use the lowest levels for each dimension/hierarchy for the base aggregate levels to fetch.
        this.aggregateLevels.addAll(AggregationUtils.getAggregateLevels(aggregateSet));
        // Collected separately so the loop over aggregateLevels is not changing the set it
        // iterates.
        HashSet<ILevel> scopeAggregateLevels = new HashSet<ILevel>();

        // Check that the levels in aggregate levels is within the scope of the measure
        IMember measure = aggregateSet.getTuple(0L).getMember(measuresDim);
        // Not a calculated member but a real measure
        if ( !measure.isCalculatedMember()) {
            // Scope levels are only applied for a stored measure; the measure is read from the
            // first tuple of the set, so the set must hold at least one tuple.
            Iterator<ILevel> alIter = aggregateLevels.iterator();
            while (alIter.hasNext()) {
                ILevel level = alIter.next();
                // With no scope rule for this level's dimension, the top level (index 0) is used
                // as the scope.
                DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope((IMeasure) measure, level);
                if (scopeLevel == null) {
                    scopeLevel = (DMRLevel) level.getDimension().getLevel(0);
                }
                // Add the levels from the measure scope level down to the aggregate level
                IDimension dimension = level.getDimension();
                int index = scopeLevel.getIndex();
                // Adds every level from the scope level down to, but not including, the aggregate
                // level. Example: scope Year (1), aggregate level Month (3) adds Year and Quarter.
                while (index < level.getIndex()) {
                    scopeAggregateLevels.add(dimension.getLevel(index++));
                }
            }
        }
        // Always take scope aggregate levels if any to fetch
        if (!scopeAggregateLevels.isEmpty()) {
            // Scope levels are added on top of the lowest levels, never in place of them.
            this.aggregateLevels.addAll(scopeAggregateLevels);
        }

        // check that the members in a given dimension are at the same level.
        //if not, the earlier level needs to be aggregated by the engine
        HashSet<IDimension> aggregateDimensions = new HashSet<IDimension>();
        for (ILevel l : aggregateLevels) {
            aggregateDimensions.add(l.getDimension());
        }
        
        // For members at mixed depths, parents are climbed in rounds until they meet. Example:
        // members {Jan, Feb, Apr} give parents {Q1, Q2}, so Quarter is added; their parents {2021}
        // are a single member and the loop stops.
        for (IDimension d : aggregateDimensions) {
            HashSet<IMember> members = new HashSet<IMember>(Arrays.asList(aggregateSet.getMembers(d)));
            
            // Each round uses a set of distinct parents, so members sharing a parent count once.
            HashSet<IMember> parents = getParents(members);
            // Roots have no parent and drop out, so the loop ends at the latest when every chain
            // has reached a root.
            while (parents.size() > 1) {
                for (IMember parent : parents) {
                    this.aggregateLevels.add(parent.getLevel());
                }
                parents = getParents(parents);
            }
        }
        
    }
    
    /**
     * Returns the distinct non-null parents of the given members; root members add nothing, so an
     * all-root input gives an empty set.
     */
    private HashSet<IMember> getParents(HashSet<IMember> members) {
        HashSet<IMember> parents = new HashSet<IMember>();
        for (IMember member : members) {
            IMember parent = member.getParent();
            if (parent != null) {
                parents.add(parent);
            }
        }
        return parents;
    }
    
    /**
     * Given an array of aggregate sets of members and a dimension and measures context, determine
     * the aggregate of these set 
     * @param interpreterContext 
     * @param aggHiers the set of hierarchies from the cube
     * @param aggSets array of tuple sets to aggregate
     * @return array of aggregates values for each set 
     */
    public Value[] execute(final InterpreterContext interpreterContext, IHierarchy[] aggHiers,
            Set[] aggSets) throws ExternalAggregateStrategyException  {
        
        // One slot per input set, left null until some step fills it; the null slots are what
        // later steps still have to compute.
        Value[] aggValues = new Value[aggSets.length];

        try {

            // collapse each set to its rollup members, then to its first/last members
            for (int i = 0; i < aggSets.length; i++) {
                // A null result from collapseToRollupMembers means the set is kept as it is.
                Set collapsedSet = aggSets[i].collapseToRollupMembers();
                if (collapsedSet != null) {
                    aggSets[i] = collapsedSet;
                }
                // First/last rules are resolved before any other step so that later level and
                // scope work sees the already narrowed members.
                aggSets[i] = this.collapseToFirstLastMember(aggSets[i], interpreterContext);
            }
            // The calculation path may fill some slots of aggValues; the external queries later
            // only fill slots that are still null.
            AggregationUtils.executeCalculationSet(interpreterContext, aggSets, aggValues);

           // simply return if in pre cell loading mode
           if ( ((DMRProvider) interpreterContext.getProvider()).isInProcessOfPreCellLoading()  ) {               
               // While cells are being pre-loaded no queries are run; every still-empty slot gets
               // the shared zero placeholder so callers never see a null.
               for (int i=0; i < aggValues.length; i++) { 
                     if (aggValues[i] == null) {
                         // use zero as placeholder value while pre cell loading
                         aggValues[i] = DMRQueryStrategyPreCellLoading.ZERO_VALUE;
                     }
               }
               return aggValues;
           }
   
           
           for (int i = 0; i < aggSets.length; i++) {
               if (aggSets[i] != null) {
                   // Levels are derived from the set before it is re-scoped, and they add up
                   // across all sets in aggregateLevels.
                   getAggregateLevels(aggSets[i]);
                   // The scoped set can be larger than the original because
                   // adjustAggregateSetScope cross joins the scoped members.
                   aggSets[i] = adjustAggregateSetScope(aggSets[i], interpreterContext);
               }           
            }
           // Groups the sets by context; a null map means no grouping was found and the base
           // combination path is used instead.
           HashMap<Set, List<List<Tuple>>> executionSets = AggregationUtils
                   .getExecutionSets(aggSets, aggHiers);

           if (executionSets != null) {
               for (int i = 0; i < aggSets.length; i++) {
                    if (aggSets[i] != null) {
                        // Sets are collapsed to aggregate members here, before the queries are
                        // built, because executeAggregateByContextSet matches results against
                        // these collapsed sets.
                        aggSets[i] = collapseToAggregateMembers(aggSets[i]);
                    }
               }
                // Each map key is one aggregate set, run once for each of its context tuple lists;
                // every run can fill any slot that is still empty.
                for (Set anAggSet : executionSets.keySet()) {
                    List<List<Tuple>> contextSets =  executionSets.get(anAggSet);
                    for (List<Tuple> aContextSet : contextSets) {
                        // The context tuples are wrapped into a Set so they can be cross joined
                        // with the aggregate set.
                        Set contextSet = new Set(SimpleTupleList.construct(aContextSet.toArray(new Tuple[0])));
                        executeAggregateByContextSet(interpreterContext, anAggSet, contextSet, aggSets, aggValues);
                    }
               }
           } else  {
                // Base path: one query per selection combination across the cube's hierarchies.
                executeBaseSet(aggSets, aggValues);
           }
                 
        } catch (InterpreterException ie) {
            // Interpreter failures surface to the caller as one strategy exception type carrying
            // the original cause.
            throw new ExternalAggregateStrategyException(
                    DMR_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        }

        return aggValues;
    }

    /**
     * Builds one query per selection combination from the sets and runs them in batches. The order
     * matters: the combinations and queries are built from the sets before they are collapsed,
     * while matching of results uses the collapsed sets.
     */
    private void executeBaseSet(Set[] aggSets, Value[] aggValues) throws ExternalAggregateStrategyException {
           
            try {
                DMRCube dmrCube = (DMRCube)getCube(); 
                List<IHierarchy> hierarchies = dmrCube.getHierarchies();
                // Filled by getSelectionCombinations with combination index to set indexes, the
                // same keys as the query indexes in the group built below.
                MultiValueMap combinationToSetIndex = new MultiValueMap();
                // Uses aggregateLevels, so getAggregateLevels must already have run for the sets.
                List<List<Object>> combinations = AggregationUtils.getSelectionCombinations(aggSets,
                        aggregateLevels, hierarchies, combinationToSetIndex);

                // Query i in the group is built from combination i, which keeps query indexes
                // lined up with the keys of combinationToSetIndex.
                V5QueryGroup groupQuery = buildExternalAggregateQuery(combinations);

 
                // Result tuples carry no aggregate-level members, so the sets are lifted to the
                // same ancestors before matching.
                for (int i = 0; i < aggSets.length; i++) {
                    if (aggSets[i] != null) {
                        aggSets[i] = collapseToAggregateMembers(aggSets[i]);
                    }
                }

                executeExternalAggregateQuery(groupQuery, aggSets, aggValues, combinationToSetIndex);

            } catch (InterpreterException ie) {
                throw new ExternalAggregateStrategyException(
                        DMR_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
            }
    }

    /**
     * Given the crossJoinedSet representing the base measures set, build the query group to
     * fulfill.
     */
    private V5QueryGroup buildExternalAggregateQuery(CrossJoinedSet cjs) {
        // Selections are read per hierarchy but consumed per dimension below, so this relies on
        // the hierarchy list lining up index by index with the cube's dimension list.
        List<IHierarchy> hiers = cube.getHierarchies(false);
        IHierarchy[] cubeHiers = hiers.toArray(new IHierarchy[hiers.size()]);
        IMember[][] selections = cjs.getMembers(cubeHiers);
       
        List<List<Object>> combinations = new ArrayList<List<Object>>();

        List<IDimension> dimensions = cube.getDimensions();
        CrossJoinedSetDecomposer cb = null;
        // The decomposer splits the cross-joined selections into per-dimension member groups and
        // then into combinations, each of which becomes one query.
        cb = new CrossJoinedSetDecomposer(dimensions);
        for (int i = 0; i < dimensions.size(); i++) {
            IDimension dimension = dimensions.get(i);
            cb.addToSelectionsByDimension (dimension, selections[i], i);
        }
        // Must run after all selections are added and before the combinations are read.
        cb.buildDimIndexToMemberGroups();
        // Each combination carries a single measure, so each built query fetches one measure.
        cb.setOneMeasurePerSubquery(true);
        List<Combination> combinationList = cb.getCombinationObjects();

        // Only the selection list of each combination is kept, a mix of single members and member
        // lists in dimension order.
        for (Combination combination : combinationList) {
            combinations.add(combination.getSelectionList());
        }
        
        V5QueryGroup groupQuery = buildExternalAggregateQuery(combinations);
        return groupQuery;
    }
    
    /**
     * Turns each combination into one cell-fetch query and adds it to a group. Aggregate-level
     * columns are removed from each query so the fetch groups only on the remaining levels, and
     * the measures are recorded as following those level columns.
     */
    private V5QueryGroup buildExternalAggregateQuery(List<List<Object>> combinations) {
        V5QueryGroup groupQuery = new V5QueryGroup();

        for (int i = 0; i < combinations.size(); i++) {
            List<Object> combination = combinations.get(i);
            
            // each combination is  a query
            V5QueryOverTabularStream query = combinationToV5Query(i + 1, combination);
            
            // A combination containing a complete-tuple tag member makes its query ignore the
            // slicer when fetching.
            if (checkTagForCompleteTuple(combination)) {
            	query.setIgnoreSlicerWhenFetchingCompleteTuple();
            }
            // Levels of the first member of each non-measure selection; these are the grouping
            // levels recorded for every measure of the query.
            List<ILevel> levels = new ArrayList<ILevel>();            
            for (int idx = 0; idx < combination.size(); idx++) {
                Object memberOrList = combination.get(idx);
                List<IMember> memberList = null;
                IMember mem = null;

                // A list entry stands for several members of one dimension at the same level, so
                // its first member is enough to find the dimension and level.
                if ( memberOrList instanceof java.util.List ) {
                    memberList = CollectionCast.uncheckedCast((List) memberOrList);
                    mem = memberList.get(0);
                } else {
                    // its a member
                    mem = (IMember) memberOrList;
                }
                IDimension dim = mem.getDimension();
                if (!dim.isMeasuresDimension()) {                                                             
                    ILevel level = mem.getLevel();
                    levels.add(level);
                }
            }
            
            // Columns at aggregate levels are removed from both the query and the grouping list,
            // so the engine sums over them instead of returning one row per member at those
            // levels.
            IMetadata[] projColumns = query.getProjectedColumns();            
            for ( IMetadata projColumn : projColumns) {
                if ( projColumn instanceof ILevel && aggregateLevels.contains(projColumn)) {
                    query.removeColumn(projColumn);
                    levels.remove(projColumn);
                }
            }

            // Every measure of the query gets the same list of grouping levels.
            List<Map<IMember , List<ILevel>>> listOfMeasuresByLevel = new ArrayList<Map<IMember , List<ILevel>>>();
            for ( IMember measure : query.getMeasuresSelections()) {
                Map<IMember , List<ILevel>> measureEntry = new Hashtable<IMember , List<ILevel>>();
                measureEntry.put(measure, levels);
                listOfMeasuresByLevel.add(measureEntry);
            }
            query.setMeasuresByLevels(listOfMeasuresByLevel);
            
            List<IMember> measuresSel = query.getMeasuresSelections();
            // The measures are the trailing columns, so their offset is the number of projected
            // columns minus the number of measures. Example: 3 projected columns with 1 measure
            // give offset 2.
            query.setMeasuresOffset(query.getProjectedColumns().length - measuresSel.size());

            // Queries are added in combination order, keeping their group index equal to the
            // combination index.
            groupQuery.addQuery(query);
        }

        return groupQuery;
    }

    /**
     * Returns true when any member in the combination, whether on its own or inside a member list,
     * is a complete-tuple tag; the scan stops at the first one found.
     */
    private boolean checkTagForCompleteTuple(List<Object> combination) {
        for (int idx = 0; idx < combination.size(); idx++) {
            Object memberOrList = combination.get(idx);
            if ( memberOrList instanceof java.util.List ) {
                List<IMember> memberList = CollectionCast.uncheckedCast((List) memberOrList);
                for (IMember member : memberList) {
                    if ( isCompleteTupleTag(member) ) {
                        return true;
                    }
                }
            } else {
                // its a member
                IMember member = (IMember) memberOrList;
                if ( isCompleteTupleTag(member) ) {
                   return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Runs the group's queries in index batches and writes each query's value into the slots of
     * the sets it serves. A slot already holding a value is never overwritten, so the first
     * matching result wins.
     */
    private void executeExternalAggregateQuery(V5QueryGroup groupQuery, Set[] aggSets,
            Value[] aggValues, MultiValueMap combinationToSetIndex) {

        // With no queries, beginning (0) is not below queryCount and the loop body never runs.
        int queryCount = groupQuery.queryCount();
        int beginning = 0;
        int end = queryCount - 1;
        if (queryCount > NUM_OF_QUERIES_TO_EXECUTE_AT_A_TIME) {
            end = NUM_OF_QUERIES_TO_EXECUTE_AT_A_TIME;
        }

        // Each pass runs the queries from beginning to end inclusive, then moves both bounds
        // forward.
        while (beginning < queryCount) {
            // reset the results before executing the next batch
            groupQuery.resetV5QueryResult();
            // Results of the batch are read below by query name, and must be read before release
            // is called.
            V5QueryResult result = groupQuery.execute(beginning, end);

            try {
                // The bounds are inclusive on both ends, matching the execute call above.
                for (int i = beginning; i <= end; i++) {
                    V5QueryOverTabularStream query = groupQuery.getQuery(i);
                    // Null means the query produced no result; that query is logged and skipped,
                    // leaving its slots unchanged.
                    List<Value[]> queryResult = groupQuery.getResultAsValueArray(query.getName());

                    if (queryResult != null) {

                        List<TupleValue> results = new ArrayList<TupleValue>();

                        // Turns each data row into one or more tuple/value pairs.
                        populateTupleValues(queryResult, query, results);
                        // The set indexes this query serves, keyed by the query's index in the
                        // group.
                        List<Integer> indexes = CollectionCast.uncheckedCast((List) combinationToSetIndex.get(i));

                        // optimized non complex case
                        if (results.size() == 1 && indexes.size() == 1) {
                            // With one result and one target set there is nothing to match, and
                            // the value is taken directly without checking tuples.
                            aggValues[indexes.get(0)] = (Value) results.get(0).getCell().getObjectValue();
                        
                        } else {
                            for (int s = 0; s < indexes.size(); s++) {
                                for (int v = 0; v < results.size(); v++) {

                                    // A null set cannot be matched, so the next result is tried
                                    // for it; in practice it is skipped for every result.
                                    if (aggSets[indexes.get(s)] == null) {
                                        continue;
                                    }

                                    // A slot filled by an earlier query or an earlier result keeps
                                    // its value.
                                    if (aggValues[indexes.get(s)] != null) {
                                        //already populated, continue to next combination
                                        break;
                                    }

                                    // Matching looks only at the first tuple of the set: the first
                                    // result whose tuple is contained in it supplies the value.
                                    if (aggSets[indexes.get(s)].getTuple(0).contains(
                                            results.get(v).getTuple())) {
                                        aggValues[indexes.get(s)] = (Value) results.get(v)
                                                .getCell().getObjectValue();
                                        break;
                                    }
                                }
                            }
                        }
                        
                    } else {
                        // No value is set for this query's sets, so their slots stay null unless
                        // another query fills them.
                        XQELog.logConsole("No external aggregate result for query " + query.getName());
                    }
                }
            } finally {
                // Released even if matching throws, so each batch's result is freed before the
                // next batch resets and executes.
                result.release();   
            }

            // The next batch starts right after the last index just run; when end was already the
            // last index, beginning passes queryCount and the loop ends.
            beginning = end + 1;

            // advance end if not at end of list
            if (!(end >= (queryCount - 1))) {
                // Advances by one batch size and then clamps to the last index, so the final batch
                // may be shorter.
                end += NUM_OF_QUERIES_TO_EXECUTE_AT_A_TIME;
                // adjust if at end of list
                if (end >= queryCount) {
                    end = queryCount - 1;
                }
            }
        }
    }
    /**
     * Builds one cell-fetch query for a combination, named from the fetch type plus the given
     * index. It adds a compound key filter for every relational-column level, fills the output
     * tuple template that populateTupleValues later completes row by row, and appends the measures
     * as the last columns.
     */
    private V5QueryOverTabularStream combinationToV5Query(int index,
            List<Object> selections) {

        //build secondary query (nb names such as subquery/query/group may be misleading as the name
        //does not exactly map to the query, there may be multiple subqueries per query)
        List<IDimension> dimensions = getCube().getDimensions();
        // One slot per cube dimension, indexed through getDimToIndexMap; unset slots stay null.
        IMember[] outputTuple = new IMember[dimensions.size()];
        Map<IDimension, Integer> dimToIndexMap = getDimToIndexMap();
        List<IMember> measuresSelections = null;
        int measuresIndex = -1;
        DMRCube dmrCube = (DMRCube)getCube();
        // The query name is the subquery type followed by the index, so each index must be unique
        // within a group for result lookup by name to work.
        StringBuilder sb = new StringBuilder( DMRUtilities.SubqueryType.FETCH_CELL_VALUES.toString());
        sb.append(index); //index is part of the name
        String queryName = sb.toString();

        V5QueryOverTabularStream result = new V5QueryOverTabularStream(dmrCube,
                DMRUtilities.SubqueryType.FETCH_CELL_VALUES, String.valueOf(index), queryName);

        // Marks the query as a fetch for external aggregation rather than a member load.
        result.setV5QueryToLoadmembers(false);
        result.setV5QueryForDMRExternalAggregate(true);
        Map<IDimension, ILevel> levelInfo = new HashMap<IDimension, ILevel>();
        for (int i = 0; i < selections.size(); i++) {
            
            Object memberOrList = selections.get(i);
            List<IMember> memberList = null;
            IMember mem = null;

            if ( memberOrList instanceof java.util.List ) {
                memberList = CollectionCast.uncheckedCast((List) memberOrList);
                mem = memberList.get(0);
            } else {
                // its a member
                mem = (IMember) memberOrList;
            }
            
            IDimension dim = mem.getDimension(); 
            if (!dim.isMeasuresDimension()) {
                ILevel level = mem.getLevel();
                levelInfo.put(dim, level);                            
            }
        }
        //get the index for the measure
        for (int i = 0; i < selections.size(); i++) {
            // If several selections are in the measures dimension, the last one wins.
            Object memberOrList = selections.get(i);
            List<IMember> memberList = null;
            IMember mem = null;

            if ( memberOrList instanceof java.util.List ) {
                memberList = CollectionCast.uncheckedCast((List) memberOrList);
                mem = memberList.get(0);
            } else {
                // its a member
                mem = (IMember) memberOrList;
            }
            
            IDimension dim = mem.getDimension(); 
            if (dim.isMeasuresDimension()) {
                measuresIndex = i;
            }
        }
        
        // Third pass builds the filters and the output tuple; a member list is represented by its
        // first member.
        for (int i = 0; i < selections.size(); i++) {
            
            Object memberOrList = selections.get(i);
            IMember mem = null;
            List<IMember> memberList = null;

            // Only single members are written into the output tuple at this point; list entries
            // are handled through their first member below.
            if ( memberOrList instanceof java.util.ArrayList<?> ) {                
                memberList = CollectionCast.uncheckedCast((List) memberOrList);
                mem = memberList.get(0);
            } else {
                // its a member
                mem = (IMember) memberOrList;
                // put the complete tuple items into outputtuple
                outputTuple[ dimToIndexMap.get(mem.getDimension() )] = mem;
            }
            
            // Measures get no key mapping; they are added as columns at the end.
            IDimension dim = mem.getDimension(); 
            if (!dim.isMeasuresDimension()) {
               DMRLevel level = (DMRLevel) mem.getLevel();
               // Only levels mapped to a relational column produce a filter and an output slot.
               if (level.isMappedToRelationalColumn()) {
                   // All members of a list go into one compound key mapping, so the query is
                   // restricted to any of them.
                   DMRCompoundKeyMapping keyMapping = new DMRCompoundKeyMapping();
                   // is there is more then one then simply add as a compound key
                   if ( memberList != null ) {
                       for (int idx = 0; idx < memberList.size(); idx++) {
                           IMember scopeMember = memberList.get(idx);
                           keyMapping.addMemberSelection(scopeMember);
                       }
                   } else {
                       IMember scopeMember = mem;
                       keyMapping.addMemberSelection(scopeMember);
                   }

                   // Adds the mapping to the query, which is where the level columns used by
                   // populateTuple come from.
                   keyMapping.addToQuery(result);
               }
                
               // add the lowest level to the output tuple as the others have already been added
               if (level.isMappedToRelationalColumn()) {   

                   // grab the lowest level member.
                   IMember scopeMember = mem;
                   // For a list this slot holds only its first member; populateTupleValues later
                   // expands the full list from the query's selections.
                   outputTuple[ dimToIndexMap.get(scopeMember.getDimension() )] = scopeMember;
                    
                   // if its a member set then make sure is mapped to the query so it can be grouped ON
                   queryNameToScopeMember.put(queryName, scopeMember);
               }
            }
        }
        
      
        //last but not least get measures selection
        if (measuresIndex > -1) {
            // The measures entry may be one member or a list; both are turned into a list of
            // measures.
            Object measuresSels =  selections.get(measuresIndex);
            if(measuresSels instanceof java.util.List) {   
               measuresSelections = CollectionCast.uncheckedCast((List) measuresSels);
            } else {
               measuresSelections = new ArrayList<IMember>();
               measuresSelections.add((IMember)measuresSels);
            }

        } else {   
            // No measure in the combination means an empty measure list and no measure columns.
            measuresSelections = new ArrayList<IMember>();       
        }

        // These selections are read back through getMeasuresSelections when results are processed.
        result.setMeasuresSelections(measuresSelections);

        result.setSelections(selections);
        // The output tuple is stored on the query and read again for each result row.
        result.setOutputTuple(outputTuple);

        // add the column info to the query for use in result processing
        result.setMeasuresOffset(result.getColumnCount());
        // The offset is set to the column count before the measures are added, so the measures
        // occupy the columns from the offset onward. Example: 2 level columns give offset 2 and
        // the first measure in column 2.
        for (int i = 0; i < measuresSelections.size(); i++) {
            DMRMeasure measure = (DMRMeasure)measuresSelections.get(i);
            result.addColumn(measure);    
        }      
        
        return result;
    }

    /**
     * Builds and runs the queries for one aggregate set under one context set. A virtual member
     * with its own query set switches to the custom set query path; otherwise the aggregate set is
     * cross joined with the context. Each query then serves every set whose slot is still empty.
     */
    private void executeAggregateByContextSet(final InterpreterContext interpreterContext, Set aggSet,
            Set contextSet, Set[] aggSets, Value[] aggValues) throws ExternalAggregateStrategyException {
        
        // The custom query member is only looked for when the aggregate set has a single tuple.
        VirtualMember customSetQuery = null;
        if (aggSet.size() == 1) {
            ITuple aggSetsTuple = null;
            for (int i = 0; i < aggSets.length; i++) {
                Set set = aggSets[i];
                if (set != null) {
                    aggSetsTuple = set.getTuple(0);
                    break;
                }
            }
            // The search reads the first tuple of the first non-null set in aggSets, not of aggSet
            // itself, and takes the first virtual member that carries a V5 query.
            for (IMember member : aggSetsTuple.getMembers()) {
                if ((member instanceof VirtualMember) &&
                        (((VirtualMember)member).getV5Query() != null)) {
                    customSetQuery = (VirtualMember)member;
                    break;
                }
            }
        }
        V5QueryGroup groupQuery = null;
        if (customSetQuery != null) {
            // The custom query path builds a single query filtered by the virtual member's query
            // set.
            groupQuery = buildExternalAggregateQueryWithCustomSetQuery(customSetQuery, contextSet);
            // Replacing all the members with virtual members by the default members of their hierarchies
            for (int index = 0; index < aggSets.length; index++) {
                // The virtual member is swapped for its hierarchy's default member so the sets can
                // match result tuples, which do not contain virtual members.
                List<ITuple> resultTuples = new ArrayList<ITuple>();
                IIterator setIter = aggSets[index].iterator();
                while (setIter.hasNext()) {
                    ITuple tuple = (ITuple) setIter.next();
                    IMember[] members = tuple.getMembers();
                    for (int i = 0; i < members.length; i++) {
                        IMember member = members[i];
                        // Only the first virtual member of each tuple is replaced, in place on the
                        // tuple.
                        if (member instanceof VirtualMember) {
                            ((Tuple) tuple).replaceMember(i, member.getHierarchy().getDefaultMember());
                            break;
                        }
                    }
                    resultTuples.add(tuple);
                }
                // Every entry of aggSets is rebuilt here, so none may be null on this path.
                aggSets[index] = new Set(resultTuples.toArray(new ITuple[resultTuples.size()]));
            }
        } else {
            Set[] sets = new Set[] { aggSet, contextSet };   
            // The cross join pairs each aggregate tuple with each context tuple before
            // decomposition into queries.
            CrossJoinedSet cjs = new CrossJoinedSet(sets);
            groupQuery = buildExternalAggregateQuery(cjs);
        }
        // Built fresh for this group, so query indexes here refer only to this group.
        MultiValueMap combinationToSetIndex = new MultiValueMap();
        for (int i = groupQuery.queryCount() - 1; i >= 0; i--) {
            for (int j = 0; j < aggSets.length; j++) {
                // Each query is mapped to every set that is non-null and still has no value;
                // matching later decides which result fills which set.
                if (aggSets[j] != null && aggValues[j] == null) {
                    combinationToSetIndex.put(i, j);
                }
            }

            // A query with no target set is removed. The loop runs backwards, so removal does not
            // shift the indexes of queries still to be visited.
            if (combinationToSetIndex.get(i) == null) {
                groupQuery.getQueries().remove(i); 
            }
        }

        // Runs what remains of the group; slots filled by this call are skipped by later calls for
        // other context sets.
        executeExternalAggregateQuery(groupQuery, aggSets, aggValues, combinationToSetIndex);
    }
    
    /**
     * Walks from a member to the first or last descendant at the hierarchy's lowest level, first
     * climbing to the scope level if the member is below it. Example with levels All 0, Year 1,
     * Quarter 2, Month 3: a month member with Year scope climbs to its year, then under a LAST
     * rule takes the last quarter and its last month.
     */
    private IMember resolveFirstLastMember(IMember member, DMRLevel scopeLevel, IAggregateRule rule) {
                
        int scopeLevelIndex = scopeLevel.getIndex();                    
        int memberLevelIndex = member.getLevel().getIndex();
        // The walk counts from the higher (smaller index) of the scope level and the member's
        // level.
        int currentLevelIndex = Math.min(scopeLevelIndex, memberLevelIndex);
        // resolve the scope member to use to populate the query
        IMember childMember = member;
        // Level count, so the lowest level has index count minus 1.
        int lowestLevelIndex = member.getHierarchy().getLevelCount();
        //if not lowest level then find the lowest level
        if ((lowestLevelIndex - 1 ) > currentLevelIndex) {
            // Lowest level should be the scoping level of the aggregateRule
            while ( childMember.getLevel().getIndex() > scopeLevelIndex) {
                // Climbing stops at the scope level; a member already at or above it stays where
                // it is.
                childMember = childMember.getParent();
            }
            // Each step moves one level down by taking the first or last child, depending on the
            // rule.
            while ( currentLevelIndex < (lowestLevelIndex - 1) ) {
                List<IMember> children = childMember.getChildren();
                //return imediately if they dont have children
                if (childMember.getChildren().size() == 0) {
                    // A member without children is returned as is, even above the lowest level.
                    return childMember;
                }
                
                // LAST takes the final child; every other rule, including FIRST, takes the first
                // child.
                if (rule.getAggregate() == AggregateTypeEnum.LAST) {
                    childMember = children.get(children.size() - 1);
                } else {
                    childMember = children.get(0);                
                } 
                currentLevelIndex++;
            }   
        }
        
       return childMember;
    }
    
    /**
     * Rebuilds the dimension members of one result row from its key columns. For each compound key
     * mapping it walks the projected level columns in order, looking a member up by key at the
     * first level and then descending child by child by business key, and writes the member it
     * reaches into outputTuple by dimension.
     */
    private void populateTuple (IMetadata[] projectedColumns,
            List<DMRCompoundKeyMapping> compoundKeyMappings,
            List<Value> outputRow, IMember[] outputTuple) {
        IDMRMember member = null;
        DMRLevel level = null;
        for( int j = 0; j < compoundKeyMappings.size(); j++) {
            DMRCompoundKeyMapping mapping = compoundKeyMappings.get(j);
            // Only projected columns whose level belongs to this mapping are used to rebuild
            // members.
            java.util.Set<DMRLevel> mappingLevels = mapping.getLevelToQualifyingMembers().keySet();
            int columnCount = projectedColumns.length;
            for (int i = 0; i < columnCount; i++) {
                if (projectedColumns[i] instanceof ILevel
                        && mappingLevels.contains(projectedColumns[i])) {
                    // Level and member carry on across columns of the same hierarchy, so keys at
                    // successive levels descend one child at a time.
                    if ((level == null)
                            || level.getHierarchy() != ((DMRLevel) projectedColumns[i]).getHierarchy()) {
                        // When a new hierarchy starts at level index 1, the walk begins from the
                        // hierarchy's default member, so the first key is read as a child of it.
                        level = (DMRLevel) projectedColumns[i];
                        // reset the member if we move to a different hierarchy
                        if (level.getIndex() == 1) {
                            // If level 1 then set member at lowest level to default member
                            member = (IDMRMember) level.getHierarchy().getDefaultMember();
                        }
                    }
                    Value v = outputRow.get(i);
                    // Member-valued cells are reduced to their business key before being used for
                    // lookups.
                    if (v instanceof MemberRSAPIValue){
                        v = ((MemberRSAPIValue) v).getBusinessKeyValue();
                    }
                    if (member == null) {
                        // A null or missing key is looked up as an empty string.
                        String keyComponent = "";
                        if ((v != null) && (!v.isNull())){
                            keyComponent = outputRow.get(i).getV5formattedString();
                        }

                        // With no starting member, the member is looked up directly on the level
                        // by its formatted key.
                        member = (IDMRMember) level.getMember(keyComponent);
                    } else {
                        // Otherwise the key selects a child of the current member, moving one
                        // level down.
                        member = (IDMRMember) member
                                .getChildMemberAsPerBusinessKeyValue(v);
                    }

                    // A failed lookup leaves the output slot as it was, possibly holding a value
                    // from an earlier row.
                    if (member != null) {
                        IDimension dim = member.getDimension();
                        outputTuple[getDimToIndexMap().get(dim).intValue()] = member;
                    }

                }
            }
        }
    }

    /**
     * Converts a query's result rows into tuple/value pairs, one per measure and per expanded
     * member, appending them to allResults. Row 0 is skipped; rows from index 1 are read as data.
     * The output tuple slots are written per row into the array returned by getOutputTuple, so
     * slots not rewritten keep their previous contents.
     */
    public void populateTupleValues(List<Value[]> thisResult, V5QueryOverTabularStream query,
                                            List<TupleValue> allResults) {
        IMember[] outputTuple = query.getOutputTuple();
        for (int i = 1; i < thisResult.size(); i++) {
            
            Value[] resultRow = thisResult.get(i);
            List<Value> outputRow = new ArrayList<Value>();
            for (int k = 0; k < resultRow.length; k++) {
                 outputRow.add(resultRow[k]);
            }

            // for each measure add a TupleValue
            List<IMember> measuresSelections = query.getMeasuresSelections();
            // Mappings and projected columns are read per row, but they describe the query and are
            // the same for every row.
            List<DMRCompoundKeyMapping> compoundKeyMappings = query.getCompoundKeyMappings();
            IMetadata [] projColumns = query.getProjectedColumns();
            // Fills the dimension slots for this row before the measures are written.
            populateTuple( projColumns, compoundKeyMappings, outputRow, outputTuple);
            // add the measures
            for (int k = 0; k < measuresSelections.size(); k++) {

                IMember measure = measuresSelections.get(k);
                // Measure k is read from column offset plus k; the bound check only looks at the
                // offset itself.
                int currentMeasureOffset = query.getMeasuresOffset();
                // The measure slot is overwritten for each measure, so each TupleValue carries its
                // own measure.
                outputTuple[getDimToIndexMap().get(measure.getDimension()).intValue()] = measure;
                Value measureValue = null;
                if (currentMeasureOffset < outputRow.size()) {
                    measureValue = outputRow.get(currentMeasureOffset + k);
                } else {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, " Error Index =" + currentMeasureOffset + " of row " + outputRow);
                }

                if (measureValue != null) {
                    FormatId formatId = null;
                    // A measure without a format property gets the default number format when its
                    // value is numeric; otherwise its format string is registered and used, which
                    // may be null for a non-numeric value.
                    String measureFormat = (String)measure.getProperty("format");
                    if (measureFormat == null && measureValue.isNumeric()){
                        formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                    }else{
                        formatId =  FormatService.getInstance().registerV5Format(measureFormat, null);
                    }
                    measureValue.setFormatId(formatId);

                    // record the path across the cube
                    List<Object> selections = new ArrayList<Object>();
                    
                    // determine if any of them are member that lower then the level and ignore it.
                    List<IMember> scopeMembers =  CollectionCast.uncheckedCast((List) queryNameToScopeMember.get(query.getName()));
                    // Members recorded as scope members for this query are expanded back to their
                    // list selections below.
                    if (scopeMembers == null){
                        scopeMembers = new ArrayList<IMember>();
                    }
                    
                    for (int t = 0; t < outputTuple.length; t++) {
                        // Members at aggregate levels are left out of the result tuple, which is
                        // why the sets are collapsed with collapseToAggregateMembers before
                        // matching.
                        if ( outputTuple[t] != null && !aggregateLevels.contains(outputTuple[t].getLevel())) {
                        	if (!scopeMembers.contains(outputTuple[t])) {
                        		selections.add(outputTuple[t]);                        
                        	} else {
                        		// The query selection at the same position as the output slot is
                        		// used, so this relies on selection order following dimension
                        		// order.
                        		Object memberOrList = query.getSelections().get(t);
                        		if (memberOrList instanceof IMember) {
                        			selections.add(memberOrList);
                        		} else {
                        			List<IMember> memberList = CollectionCast.uncheckedCast((List) memberOrList);
                        			// The scope level is found from the level of the list's first
                        			// member and the current measure; no scope rule means the
                        			// dimension's top level.
                        			ILevel memberLevel = memberList.get(0).getLevel();
                        			// find the lowest scope level 
                                 	 DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope((IMeasure) measure, memberLevel);
                                 	 if (scopeLevel == null) {
                                 	     scopeLevel = (DMRLevel) memberLevel.getDimension().getLevel(0);
                                 	 }
                                 	 
                        			// filter out those members higher then the scope
                        			List <IMember> scopeMembersList = new ArrayList<IMember>();
                        			// Keeps only those list members whose ancestor at the scope
                        			// level is the member found in this row. Example: list {Jan,
                        			// Feb, Apr} with a Quarter scope and Q1 in the row keeps {Jan,
                        			// Feb}.
                        			for (int idx = 0; idx < memberList.size(); idx++) {
                        				IMember scopeMember = memberList.get(idx);
                        				 // Locate parent at appropriate scope: e.g. if level is month and scopelevel is year pick year as scoping member 
                        				int scopeMemberLevelIndex = scopeMember.getLevel().getIndex();
                        				int scopeLevelIndex = scopeLevel.getIndex();
                                        // Climbs each member to the scope level before comparing
                                        // it with the row's member.
                                        while (scopeMemberLevelIndex > scopeLevelIndex) {
                                        	scopeMember = scopeMember.getParent();
                                        	scopeMemberLevelIndex = scopeMember.getLevel().getIndex();
                                        }
                                        // Compared by reference, so the row's member and the
                                        // climbed ancestor must be the same object.
                                        if (outputTuple[t] == scopeMember) 
                                            scopeMembersList.add(memberList.get(idx));
										}
										// The filtered list may be empty, in which case it
										// contributes no member to the base tuple below.
										selections.add(scopeMembersList);
									}
                        	}
                    	}
                    }
                     
                    List<Tuple> tupleList = new ArrayList<Tuple>();
                    List<IMember> memberList = new ArrayList<IMember>();
                    Tuple tuple = new Tuple();
                    // The base tuple takes each single member and the first member of each
                    // non-empty list, in order.
                    for (int t = 0; t < selections.size(); t++) {
                    	if (selections.get(t) instanceof IMember) {
                    		memberList.add((IMember)selections.get(t));
                    	}
                    	else if (selections.get(t) instanceof List) {
                    		if (CollectionCast.uncheckedCast((List) selections.get(t)).size() > 0) {
                        		memberList.add((IMember)CollectionCast.uncheckedCast((List) selections.get(t)).get(0));                    			
                    		}
                    	}
                    }
                   	tuple = new Tuple(memberList.toArray(new IMember[memberList.size()]));
                   	tupleList.add(tuple);
                   	// Each further list member adds a copy of the base tuple with that member at
                   	// the list's position. Example: selections [A, [m1, m2, m3]] give tuples (A,
                   	// m1), (A, m2), (A, m3).
                   	for (int t = 0; t < selections.size(); t++) {
						if (selections.get(t) instanceof List) {
							List<IMember> selection= CollectionCast.uncheckedCast((List) selections.get(t));
							// Starts at 1 because the first list member is already in the base
							// tuple.
							for (int j = 1; j < selection.size(); j++) {
								Tuple tup = (Tuple)tuple.copy();
								IMember member = selection.get(j);
								tup.replaceMember(t, member);
								tupleList.add(tup);
							}
						}
                   	}

                   	// Every expanded tuple shares the same measure value, each wrapped in its own
                   	// Cell.
                   	for(int j = 0; j < tupleList.size(); j++) {
                   		allResults.add(new TupleValue(tupleList.get(j), new Cell ( measureValue )));
                   	}
                }

            }
        }
    }
    
    // Detect last or last child and restrict the aggregate set correctly.
    /**
     * 
     * @param aggSet
     * Use the levels from the measure scope to resolve last/first members.
     */
    private Set collapseToFirstLastMember(Set aggSet,InterpreterContext interpreterContext) throws ExternalAggregateStrategyException{

        // A null or empty set is returned unchanged.
        if (aggSet == null || aggSet.size() < 1) {
            return aggSet;
        }
        
        //get the member of the minimum level(s) for each dimension slice/aggset 
        IDimension[] setDimensions = aggSet.getDimensions();

        // Must have at most one measure due to filter context
        Dimension measuresDim = (Dimension) interpreterContext.getCube().getMeasuresHierarchy().getDimension();
        // The measure is looked up on the set first and on the context slicer set if the set has
        // none.
        IMember[] measures = aggSet.getMembers(measuresDim);
        if (measures.length == 0) {
            measures = interpreterContext.getContextSet().getMembers(interpreterContext.getCube().getMeasuresHierarchy());
        }

        // First/last handling needs a single measure. Several measures leave the set unchanged,
        // and an empty measure array falls back to the slicer's measures.
        if (measures.length > 1 ){         
            return aggSet;               

        }
        // Exactly one measure remains here, and its aggregate rules decide whether first/last
        // handling applies.
        IMember theMeasure = measures[0];  

        // Maps each dimension named by a FIRST or LAST rule to that rule; levelInfo records the
        // level of each non-measure member in the set's first tuple.
        Map<IDimension, IAggregateRule> firstLastAggrRuleDimensions = new HashMap<IDimension, IAggregateRule>();
        Map<IDimension, ILevel> levelInfo = new HashMap<IDimension, ILevel>();
        // create a level mapper so we can check the level of the hierarchy
        for (int i = 0; i < setDimensions.length; i++) {
            IDimension dimension = setDimensions[i];
            if (!dimension.isMeasuresDimension()) {                                                             
                IMember mem = aggSet.getTuple(0).getMember(dimension);                                        
                levelInfo.put( dimension, mem.getLevel());                            
            }
        }
        
        // Rules are read from the measure itself, whether stored or calculated.
        IAggregateRule[] rules = theMeasure.getAggregateRules();      

        // Fill in which dimension correspond to the "last" dimension
        for (IAggregateRule rule : rules) {
            if ((rule.getAggregate() == AggregateTypeEnum.FIRST) || (rule.getAggregate() == AggregateTypeEnum.LAST)) {
                // The rule is keyed by the lowest dimension in context for it; two rules resolving
                // to the same dimension leave only the later one.
                firstLastAggrRuleDimensions.put(this.getLowestDimensionInContext(levelInfo, this.cube.getDimensions(), rule), rule);
            }
        }

        // No first/last rule applies to any dimension in context, so the set is returned
        // unchanged.
        if (firstLastAggrRuleDimensions.size() == 0) {
            return aggSet;
        }       
        // firstLastMembers and firstLastDimensions are filled together, so entry n of one belongs
        // to entry n of the other.
        List<IMember> firstLastMembers = new ArrayList<IMember>();
        List<IDimension> firstLastDimensions = new ArrayList<IDimension>();  
        for (int d = 0; d < setDimensions.length; d++) {  
            IAggregateRule rule = firstLastAggrRuleDimensions.get(setDimensions[d]);
            if ( rule != null) {
                // We want to know the lowest level and level above midn the aggregateSet we optimize for
                 firstLastDimensions.add(setDimensions[d]);
                 // Only dimensions of the set that carry a rule are resolved.
                 IMember[] members = aggSet.getMembers(setDimensions[d]);
                 // The slicer is applied to the members first; the level and ordering below come
                 // from the filtered list, whose first entry must exist.
                 List<IMember> membersWithRuleInSlicerContext = AggregateCombination.applySlicerToMembersWithRule(Arrays.asList(members), rule);
                 DMRLevel level = (DMRLevel) membersWithRuleInSlicerContext.get(0).getLevel();
                 // The scope level bounds the climb in resolveFirstLastMember; without a scope
                 // rule the top level is used.
                 DMRLevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope((IMeasure) theMeasure, level);
                 if (scopeLevel == null) {
                     scopeLevel = (DMRLevel) level.getDimension().getLevel(0);
                 }
                 // Only applies sort to slicer filtered members
                 Set sortedSet = new Set(Tuple.createTupleList(membersWithRuleInSlicerContext.toArray(new IMember[0])));
                 // Hierarchizing puts the members into hierarchy order so the first and last
                 // tuples are the earliest and latest members.
                 sortedSet = sortedSet.hierarchize();
                 // The chosen edge member is then walked down to its first or last lowest-level
                 // descendant.
                 if (rule.getAggregate() == AggregateTypeEnum.LAST) {   
                     // Get the last member 
                     long last = sortedSet.size() - 1;
                     IMember lastMember = sortedSet.getTuple(last).getMember(setDimensions[d]);
                     // Get the last descendant of the last member at the lowest level
                     lastMember = resolveFirstLastMember(lastMember, scopeLevel, rule);
                     firstLastMembers.add(lastMember);
                 } else {
                     IMember firstMember = sortedSet.getTuple(0).getMember(setDimensions[d]);
                     firstMember = resolveFirstLastMember(firstMember, scopeLevel, rule);
                     firstLastMembers.add(firstMember);
                 }
            }
        } 

        // Keeps only tuples that contain the resolved members, replacing each rule dimension's
        // member with its resolved descendant.
        List<Tuple> tuples = new ArrayList<Tuple>();
        IIterator it = aggSet.iterator();
        while(it.hasNext()){
            Tuple tuple = (Tuple) it.next();
            boolean delete = false;
            Iterator<IDimension> itDim = firstLastDimensions.iterator();
            int next = -1;
            while (itDim.hasNext()) {
                IDimension dim = itDim.next();
                next++;
                IMember member = tuple.getMember(dim);
                // A tuple is kept only if, for every rule dimension, the resolved member's unique
                // name begins with the tuple member's unique name, that is the tuple member is the
                // resolved member or an ancestor named as its prefix.
                if (!firstLastMembers.get(next).getUniqueName().startsWith(member.getUniqueName())) {
                    delete = true;
                    break;
                }           
            }
            if (!delete) {  
                // Kept tuples are copied before replacement, so the input set's tuples are not
                // changed.
                Tuple newTuple = (Tuple) tuple.copy();
                for(IMember firstLastMember : firstLastMembers) {
                    IDimension dim = firstLastMember.getDimension();
                    int dimPosition = newTuple.getDimensionIndex(dim);
                    newTuple.replaceMember(dimPosition, firstLastMember);                                  
                }
                tuples.add(newTuple);
            }
        }
        // Several input tuples can map to the same resolved tuple; no duplicates are removed here.
        aggSet = new Set(tuples.toArray(new Tuple[tuples.size()]));

        return aggSet;
    }
    
    /**
     * Builds an external aggregate query group given a slicer virtual member on Level.Table.Column level..
     * @param customSetQuery the queryset passed in the VirtualMember
     * @param contextSet the context slicer set
     * @return the external aggregate query group
     */
    private V5QueryGroup buildExternalAggregateQueryWithCustomSetQuery(VirtualMember customSetQuery,
            Set contextSet) {
        // Builds one cell-fetch query from the virtual member's hierarchy default member crossed
        // with the context set, then restricts it by the virtual member's query set. The
        // restriction is expressed as subqueries plus "key IN (data item)" filters, which are
        // attached only to query 0 of the group.
        V5QueryGroup queryGroup = null;

        //generate queries from Members
        Set aggSet = new Set(new Tuple(customSetQuery.getLevel().getHierarchy().getDefaultMember()));
        // Crossing the default member with the context yields queries for the context only, with
        // the virtual member's hierarchy at its default.
        Set[] sets = new Set[] { aggSet, contextSet };
        CrossJoinedSet cjs = new CrossJoinedSet(sets);
        // The query named first in this group receives the subqueries and filters below.
        queryGroup = buildExternalAggregateQuery(cjs);

        //attach query seg to v5QueryOverTabularStream
        V5QuerySet subQueries = customSetQuery.getV5Query();
        //get the dataitem ref expr and replace the dataItemRefs with correspondiong filter
        queryGroup.getQuery(0).setSubQueries(subQueries.getChildrenOfType(V5NodeTypeEnum.QUERY));
        //map from data item ref expr to the diName
        HashMap<String, String> expressionToNameMap = new HashMap<String, String>();
        // The result definition names the referenced query and its sort items, which define the
        // data items available for filtering.
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) subQueries
                .getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        V5Query refQuery = qrd.getV5Query();
        // Only sort items are used to find the data items, so a level appears in a filter only if
        // some sort item refers to an item with its key expression.
        IXQEQueryNode[] sortItems = qrd.getDescendantsOfType(V5NodeTypeEnum.SORTITEM, false);

        // Each sort item maps the final expression of its data item back to the item's name.
        for (IXQEQueryNode sortItem : sortItems) {
            String diName = ((V5SortItem)sortItem).getRefDataItem();
            V5DataItem di = refQuery.getDataItemByName(diName);
            V5Expression expression = (V5Expression) di.getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
            String strExpr = (String) expression.getPropertyValue("expression");
            try {
            // An expression in brackets with exactly two name parts is a reference to another data
            // item, so the chain is followed until a plain expression is reached or the name does
            // not split into two parts.
            while (strExpr.startsWith("["))  {
                String[] parts = UniqueNameParser.parse(strExpr);
                if (parts.length != 2) {
                    break;
                }
                di = DMRPushdownAdapter.getDataItemReference(subQueries, parts);
                expression = (V5Expression) di.getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                strExpr = (String) expression.getPropertyValue("expression");
            }
            } catch (Exception e) {
                // Any failure while parsing or following the references is reported as an invalid
                // data item reference.
                throw new MDXEngineException("X01433", strExpr + " is an invalid data item reference.");
            }
            // A later sort item with the same final expression replaces the earlier name.
            expressionToNameMap.put(strExpr, diName);
        }

        //for each level, put the filter as "level in (members)"
        for (IMetadata column : queryGroup.getQuery(0).getProjectedColumns()) {
            // Every projected level column of query 0 gets a filter if its key expression matches
            // one of the sort data items.
            if (column.getObjectType() == MetadataType.LEVEL) {
                DMRLevel level = (DMRLevel) column;
                String filterExpression = buildFilterExpressionString(level, expressionToNameMap, refQuery);
                if (filterExpression != null) {
                    queryGroup.getQuery(0).addAdditionalFilterExpressions(filterExpression);
                }
            }
        }
        
        // The virtual member's own level is filtered as well, even if it is not a projected
        // column.
        DMRLevel customSetLevel = (DMRLevel) customSetQuery.getLevel();
        String filterExpression = buildFilterExpressionString(customSetLevel, expressionToNameMap, refQuery);
        if (filterExpression != null) {
            queryGroup.getQuery(0).addAdditionalFilterExpressions(filterExpression);
        }

        return queryGroup;
    }


     /**
     * Builds the following filter string for a given level.
     * E.g. level is "TABLE_48.EMPLOYEENAME"
     * dataItemRef is Data Item 4 --> "TABLE 48.COLUMN2"
     * then it'll return "TABLE 48.EMPLOYEENAME IN (QueryNumber.Data Item 4)"
     * @param level
     * @param expressionToNameMap
     * @param refQuery
     * @return the filter expression, or null if the level has no matching data item
     */
    private static String buildFilterExpressionString(DMRLevel level,
            HashMap<String, String> expressionToNameMap, V5Query refQuery) {
        // The level's key expression is what the sort data item expressions are compared with.
        String levelKey = level.getQueryItemExpressionForKey();
        // No match means the level is not restricted by the custom query set.
        String subQueryDiName = expressionToNameMap.get(levelKey);
        if(subQueryDiName == null){
            //not a level specified in the slicer virtual member
            return null;
        }
        // The data item name is qualified with the referenced query's name so the filter points
        // into the subquery.
        subQueryDiName = UniqueNameGenerator.appendUniqueName(
                UniqueNameGenerator.createSingleNamePart(refQuery.getV5QueryName()), subQueryDiName);
        // The result has the form "levelKey IN (queryName.itemName)" as described above.
        String filterExpression = levelKey + " IN (" + subQueryDiName + ")";
        return filterExpression;
    }

}
