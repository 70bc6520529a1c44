package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeFactory;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.Aggregate;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.HashSetInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * External aggregation strategy for the LOLAP engine
 * 
 * for each aggregation set calc values (local) for each aggregation set calc values (external) local functions aggregate external sets
 * 
 */

public class LOLAPTM1ExternalAggregateStategy implements IExternalAggregateStrategy
{
    private Block block;

    /**
     * execute the aggregate strategy.
     */
    public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets) throws ExternalAggregateStrategyException
    {
        // allocate result array
        Value[] aggValues = new Value[aggSets.length];

        // collect any positions that need to be aggregated externally
        List<Long> extAggregatePositions = new ArrayList<Long>();

        // aggregate locals and seperate the external aggregate sets
        Set[] externalAggregateSets = calculateLocalAggregates(interpreterContext, aggSets, aggValues, extAggregatePositions);

        // Everything was aggregated locally, so no cube query is needed.
        if (externalAggregateSets.length == 0)
        {
            return aggValues;
        }

        // allocate array for externally aggregated values
        Value[] extAggValues = new Value[externalAggregateSets.length];

        // get unaggregated base values from cube
        try
        {
            // Sets handled here fill their slots in extAggValues; the asymmetric and base-set
            // passes below only act on the remaining entries.
            AggregationUtils.executeCalculationSet(interpreterContext, externalAggregateSets, extAggValues);

            // check for asymmetric sets and return #VALUE if so
            executeAsymmetricSets(externalAggregateSets, extAggValues);

            // evaluate the remaining sets against the cube.
            executeBaseSet(interpreterContext, externalAggregateSets, extAggValues);
            // put the sets into the correct places in the index
            mergeExternallyAndLocallyAggregatedValues(extAggregatePositions, aggValues, extAggValues);

            return aggValues;
        }

        catch (InterpreterException ie)
        {
            // Wraps interpreter failures so callers only deal with the strategy's own exception
            // type.
            throw new ExternalAggregateStrategyException("LOLAPTM1ExternalAggregateStategy failure", ie);
        }
    }

    /**
     * Asymmetric sets are not aggregated: any asymmetric set returns #value.
     * 
     * @param externalAggregateSets
     *            what we selected for our calculation.. this must be the 'set'
     * @param extAggValues
     *            any value that is returned that is asymmetric is returned as a #value.
     */
    private void executeAsymmetricSets(final Set[] externalAggregateSets, Value[] extAggValues)
    {
        // asymmetric is a special case.
        for (int i = 0; i < externalAggregateSets.length; i++)
        {
            // get the aggregate Set
            Set set = externalAggregateSets[i];

            if (set != null && !set.isEmpty())
            {

                // get the number of tuples required.
                long requiredTuples = set.size();

                // calculate the number of tuples in a symmetric set.
                double symmetricTuples = 1;

                // get all the members for the given hierarchies
                IMember[][] members = set.getMembers(set.getHierarchies());

                // multiply out the member length to get the symmetric tuples
                for (int j = 0; j < members.length; j++)
                {
                    // Kept as a double so the product of many member counts cannot overflow an int
                    // or long before the comparison.
                    symmetricTuples *= members[j].length;
                }

                // A set is symmetric only when its size equals the product of its per-hierarchy
                // member counts; for example 2 x 3 members need 6 tuples, so a set of 4 tuples is
                // treated as asymmetric and gets the error value.
                if (requiredTuples < symmetricTuples)
                {

                    // asymmetric failed set the value to #value
                    extAggValues[i] = TextValue.ERROR_VALUE;

                    // find and remove the externalAggregateSet.. it doesnt belong there
                    externalAggregateSets[i] = null;
                }

            }
        }

    }

    /**
     * merge the external and locally calculated values.
     * 
     * @param extAggregatePositions
     *            the sets that were externally aggregated
     * @param aggValues
     *            the final result with null spaces in the right place
     * @param extAggValues
     *            the externally aggregated values that have not yet been merged.
     */
    private void mergeExternallyAndLocallyAggregatedValues(List<Long> extAggregatePositions, Value[] aggValues, Value[] extAggValues)
    {

        int i = 0;
        for (Long pos : extAggregatePositions)
        {
            int position = pos.intValue();

            // extAggregatePositions and extAggValues share an order: the i-th recorded position
            // receives the i-th external value.
            aggValues[position] = extAggValues[i];
            i++;
        }

    }

    /**
     * Calculate the aggregates that can be dealt with locally, and distill external aggregations.
     * 
     * @param interpreterContext
     *            the interpreter context containing all the data we need to find out about the cellset calculation
     * @param aggSets
     *            all the aggregation sets
     * @param aggValues
     *            blank array of values ready to receive local aggregation results
     * @param extAggregatePositions
     *            blank list ready to receive set index positiosn which are external aggregations
     * @return return an array of aggregate sets ready for external calculations.
     */
    private Set[] calculateLocalAggregates(InterpreterContext interpreterContext, Set[] aggSets, Value[] aggValues, List<Long> extAggregatePositions)
    {
        // create a block iterator
        IBlockIterator blockIterTM1Data = Block.getBlockIterator(new Block[]
        { block });

        // prepare array of aggregate sets
        List<Set> extAggrSets = new ArrayList<Set>();

        // initialize position for null detection
        int position = -1;

        // process all the results
        while (blockIterTM1Data.hasNext())
        {
            // get the data for this position
            Object[] blockObjValue = (Object[]) blockIterTM1Data.next();

            // The iterator position is the index into aggSets; positions may jump when the block
            // has no entry for some sets.
            long newPosition = blockIterTM1Data.pos();

            // handle empty potential araound tm1 returning sets
            while (newPosition > position + 1)
            {
                Value v = DataValueFactory.createNullValue();
                position++;
                aggValues[position] = v;

            }

            TreeSet<Cell> valuesReal = (TreeSet<Cell>) blockObjValue[0];

            // Test if any cell in the source data is a CALC cell
            Iterator<Cell> cellDataIter = valuesReal.iterator();
            boolean isCalc = false;

            while (cellDataIter.hasNext())
            {
                Cell cellDataValue = cellDataIter.next();
                IValue value = cellDataValue.getValue();
                if (value instanceof Value && ((Value) value).isCALC())
                {
                    isCalc = true;
                }
            }

            int numberOfDimensions = interpreterContext.getCube().getDimensionCount();

            // Find the corresponding aggSet.
            Set aggTuples = aggSets[(int) newPosition];

            // A set goes external only when the source contains a CALC cell and a plain sum could
            // be wrong: several tuples, a tuple that doesn't cover every dimension, or a tuple
            // holding a calculation.
            if (!aggTuples.isEmpty() && isCalc
                    && (aggTuples.size() > 1 || ((Tuple) aggTuples.getTuple(0)).getDimensions().length < numberOfDimensions
                            || ((Tuple) aggTuples.getTuple(0)).containsCalculation()))
            {
                // externally aggregate this.
                extAggrSets.add(aggTuples);

                // keep track of the positions
                extAggregatePositions.add(newPosition);
            }
            else
            {
                // aggregate using the default
                Value value = (Value) Aggregate.aggregate(interpreterContext, valuesReal, 0);

                // Only OK results are marked CALC, so error or null states from the local
                // aggregate are kept as they are.
                if (isCalc && value.isOK())
                {
                    value.setState(ValueState.CALC);
                }

                aggValues[(int) newPosition] = value;
            }

            // increase the position we are at
            position = (int) newPosition;
        }

        // return the external aggregate set
        Set[] extAggrSetArray = extAggrSets.toArray(new Set[extAggrSets.size()]);

        return extAggrSetArray;
    }

    /**
     * set the source data
     * 
     * @param b
     */
    public void setBlock(Block b)
    {
        block = b;
    }

    @SuppressWarnings("unchecked")
    private void executeBaseSet(InterpreterContext interpreterContext, Set[] aggSets, Value[] aggValues) throws ExternalAggregateStrategyException
    {

        // need to differentiate between returned cells
        // goal: to return only one cell for each member instead of the all results for aggregation per cell.....

        // need a MultiValueMap to store the set index of each extracted combination from a different set.
        MultiValueMap combinationToSetIndex = new MultiValueMap();

        // all the hierarchies in the set are supposed to be the same - so we need them from the first one.
        IHierarchy[] hiearchies = null;

        // Collect all the aggregation hierarchies from the aggregation sets - promote.
        // if the hierarchy we are aggregating only has one member, it is
        // not part of the 'aggregates', so we batch these selections together.
        HashSet<IHierarchy> aggregateHierarchies = new HashSet<IHierarchy>();
        for (int i = 0; i < aggSets.length; i++)
        {
            if (aggSets[i] != null)
            {
                aggregateHierarchies.addAll(getAggregateHierarchies(aggSets[i]));
                // All non-null sets are taken to share the same hierarchies, so the first one
                // found supplies the column order used for the selection matrix.
                if (hiearchies == null)
                {
                    hiearchies = aggSets[i].getHierarchies();
                }
            }
        }
        // if the hierarchies === null all the aggSets are null
        if (hiearchies == null)
        {
            // Every external set was nulled by the asymmetric check, so nothing remains to query.
            return;
        }

        // get all the selected values on all the different levels for all the items
        List<List<Object>> combinations = getSelectionCombinations(aggSets, aggregateHierarchies, Arrays.asList(hiearchies), combinationToSetIndex);
        int i = 0;
        for (List<Object> combination : combinations)
        {
            // create the MDX statement and execute it.
            String mdx = buildMDXStatement(interpreterContext, combination, aggregateHierarchies);
            LOLAPCube cube = (LOLAPCube) interpreterContext.getCube();
            MDXQuery mdxQuery = new LOLAPMDXQuery(mdx, cube, null);

            ICubeResultSet cubeResult = null;
            XCellIterator cellIterator = null;
            try
            {
                cubeResult = cube.performExecuteRequest(mdxQuery, null, cube);

                cellIterator = cubeResult.getCellIterator();
                // the set indexes that were combined into this query
                List<Integer> indexes = (List<Integer>) combinationToSetIndex.get(i);
                ICell next = cellIterator.next();

                for (int s = 0; s < indexes.size(); s++)
                {
                    // Cells arrive in ordinal order; the current cell is kept until the loop index
                    // passes its ordinal, so slots the result set skipped leave their value
                    // unchanged and a new cell is fetched only once the held one is consumed.
                    if (next == null || next.getOrdinal() < s)
                    {

                        if (cellIterator.hasNext())
                        {
                            next = cellIterator.next();
                        }
                        else
                        {
                            next = null;
                        }
                    }

                    if (next != null)
                    {

                        Value value = (Value) next.getValue();

                        if (value.isOK())
                        { // Only set OK values to CALC.
                            value.setState(ValueState.CALC);
                        }
                        int ordinal = (int) next.getOrdinal();
                        // The ordinal picks the position within the combination's set-index list,
                        // so the value lands in the external slot of the set that was folded into
                        // this query, not in slot s.
                        aggValues[indexes.get(ordinal)] = (Value) next.getValue().copy();
                    }

                }

            }
            finally
            {
                if (cellIterator != null)
                    cellIterator.release();
                if (cubeResult != null)
                    cubeResult.release();
            }
            i++;
        }
    }

    public String buildMDXStatement(InterpreterContext interpreterContext, List<Object> combination, HashSet<IHierarchy> aggregateDimensions)
    {

        LOLAPCube cube = (LOLAPCube) interpreterContext.getCube();
        IHierarchy[] hierarchies = cube.getHierarchies().toArray(new Hierarchy[0]);
        ArrayList<IMember> slicerMembers = new ArrayList<IMember>();
        HashMap<IHierarchy, ArrayList<IMember>> hierarchyToSelections = new HashMap<IHierarchy, ArrayList<IMember>>();
        HashSet<IDimension> projectedDims = new HashSet<IDimension>();

        for (int k = 0; k < combination.size(); k++)
        {
            ArrayList<IMember> members;

            if (combination.get(k) instanceof IMember)
            {
                members = new ArrayList<IMember>();
                members.add((IMember) combination.get(k));
            }
            else
                members = (ArrayList<IMember>) combination.get(k);

            IHierarchy hierarchy = members.get(0).getHierarchy();
            hierarchyToSelections.put(hierarchy, members);
            projectedDims.add(hierarchy.getDimension());
        }
        ArrayList<IHierarchy> axis0 = new ArrayList<IHierarchy>();
        ArrayList<IHierarchy> axis1 = new ArrayList<IHierarchy>();

        for (int i = 0; i < hierarchies.length; i++)
        {
            IHierarchy hier = hierarchies[i];

            ArrayList<IMember> sels = hierarchyToSelections.get(hier);
            if (sels == null)
            {
                // Maybe this is a usable hierarchy in a dimension we already have?
                if (projectedDims.contains(hier.getDimension()))
                {
                    continue;
                }
                sels = new ArrayList<IMember>();
                hierarchyToSelections.put(hier, sels);
                projectedDims.add(hier.getDimension());
            }

            // A hierarchy goes on the aggregated axis only when it is an aggregation hierarchy
            // with several members; one member becomes a slicer and anything else (empty or
            // several non-aggregated members) goes on axis 1.
            if (aggregateDimensions.contains(hier) && sels.size() > 1)
            {
                axis0.add(hier);
            }
            else if (sels.size() == 1)
            {
                slicerMembers.add(sels.get(0));
            }
            else
            {
                axis1.add(hier);
            }
        }

        // We want to be sure that the axis0 will be set .In the case where we have only selectors this
        // is not needed .
        if (axis0.isEmpty() && !slicerMembers.isEmpty())
        {
            // Search in the selectionPerHierarchy a selection that we will remove and put it on axis0 .
            for (int i = 0; i < slicerMembers.size(); i++)
            {
                IMember m = slicerMembers.get(i);
                if (!LOLAPQueryStrategy.removeMember(m))
                {
                    axis0.add(m.getHierarchy());
                    // Removes from the list while indexing it; the break right after keeps the
                    // loop from running past the shortened list.
                    slicerMembers.remove(m);
                    break;
                }
            }
        }

        XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
        nodeFactory.addNodeFactory(new OLAPNodeFactory());
        nodeFactory.addNodeFactory(new MDXNodeFactory());

        MDXQuery mdxQuery = (MDXQuery) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_QUERY);

        mdxQuery.getCellProperties().addCellProperty("TM1RULEDERIVED");

        IXQEQueryNode edge0set = LOLAPTM1QueryStrategy.axisToSetNode(axis0, hierarchyToSelections, nodeFactory, true, false);
        if (edge0set != null)
        {
            MDXEdge mdxEdge0 = (MDXEdge) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EDGE);
            mdxEdge0.setEdgeID(0);

            // This impementation calculates an extra calculated member that will calculate the cell value and can be
            // requested for

            MDXHierInfo hierInfo = ((AbstractMDXSet) edge0set).getHierarchyInfo();

            // Create the Calculated member and add the definition
            MDXSummaryFunction agg = (MDXSummaryFunction) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
            // The calculated member summarises the axis-0 set, so one cell per query row holds the
            // aggregate instead of one cell per member.
            agg.addChildNonIndexed(edge0set);

            MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
            calc.setHierarchy(hierInfo.getProjectedHierarchy(0));
            calc.setPrefix("ext");
            // Solve order 1 lets this summary be evaluated after other calculations on the cube.
            calc.setSolveOrder(1);
            calc.addChildNonIndexed(agg);
            mdxQuery.addChildNonIndexed(calc);

            // Add the x -> calayled member to the referenced member
            MDXCalculatedMemberReference mdxCalculatedMemberRef = (MDXCalculatedMemberReference) nodeFactory
                    .createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);

            mdxCalculatedMemberRef.setPropertyValue("definition", calc);

            // The name needs to have the right format now, because it will be referenced in the subtrees.
            calc.generateUniqueName();
            String member = calc.getCustomUniqueName();

            IDimension dimension = hierInfo.getProjectedHierarchy(0).getDimension();
            StringBuilder un = new StringBuilder(dimension.getUniqueName());
            un.append(".");
            String hierarchyName = null;
            String calcName = null;
            try
            {
                String parts[] = UniqueNameParser.parse(member);
                // A hierarchy part is used only when the name has more than two parts and the
                // second one is non-empty; the last part is always the calc name.
                if (parts.length > 2 && parts[1].length() != 0)
                {
                    hierarchyName = parts[1];
                }
                calcName = parts[parts.length - 1];
            }
            catch (UniqueNameParserException e)
            {
                XQEDebugLog.err.println("Error parsing PowerCube unique name. " + member);
                // An empty string is returned when the generated name cannot be parsed.
                return "";
            }

            if (hierarchyName != null)
            {
                un.append("[" + hierarchyName + "]");
            }
            if (DataSourceTypeEnum.isTM1(cube.getDatasourceType()))
            {
                // The member marker is inserted for TM1 sources; native queries remove it again
                // further down.
                un.append(".[@MEMBER]");
            }

            un.append(".");
            un.append("[" + calcName + "]");
            calc.setCustomUniqueName(un.toString());

            MDXSet mdxSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            mdxSet.addChildNonIndexed(mdxCalculatedMemberRef);

            mdxEdge0.addChildNonIndexed(mdxSet);

            mdxQuery.addChildNonIndexed(mdxEdge0);
        }

        IXQEQueryNode edge1set = LOLAPTM1QueryStrategy.axisToSetNode(axis1, hierarchyToSelections, nodeFactory, true, false);
        if (edge1set != null)
        {
            MDXEdge mdxEdge1 = (MDXEdge) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_EDGE);
            // This edge follows the aggregated edge when there is one, otherwise it is the first axis.
            mdxEdge1.setEdgeID(edge0set != null ? 1 : 0);
            mdxEdge1.addChildNonIndexed(edge1set);
            mdxQuery.addChildNonIndexed(mdxEdge1);
        }

        MDXFromCube mdxFrom = (MDXFromCube) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FROM_CUBE);
        mdxFrom.setPropertyValue("referencedCube", cube);
        mdxFrom.setPropertyValue("dataSource", cube.getRuntreeDataSource());
        mdxFrom.setHaveVariablesBeenRead(false);
        mdxQuery.addChildNonIndexed(mdxFrom);

        IXQEQueryNode dimLine = axisToDimensionTuple(nodeFactory, slicerMembers);
        if (dimLine != null)
        {
            mdxQuery.addChildNonIndexed(dimLine);
        }

        String sQuery = null;

        Boolean useNativeEngine = LOLAPTM1QueryStrategy.useNativeTM1Engine(cube.getDatasourceType());
        if (useNativeEngine)
        {
            // The native query is marked by the NativeTM1Query: prefix.
            StringBuilder buf = new StringBuilder();
            buf.append("NativeTM1Query:");
            buf.append(mdxQuery.getMDX());
            sQuery = buf.toString();

            // Strip the .[@MEMBER] parts from the native query.
            sQuery = sQuery.replaceAll("\\.\\[@MEMBER\\]", "");
        }
        else
        {
            sQuery = mdxQuery.getMDQuery();
        }

        return sQuery;
    }

    private IXQEQueryNode axisToDimensionTuple(IXQENodeFactory nodeFactory, ArrayList<IMember> slicerMembers)
    {
        MDXDimensionLine dimLine = null;
        MDXTuple tuple = null;
        for (IMember member : slicerMembers)
        {
            // Dummy members never go into the slicer tuple.
            if (((IMemberCubics) member).isDummyMember())
            {
                continue; // don't send fake members to server
            }
            IDimension dim = member.getDimension();
            boolean addToWhereCondition = ((LOLAPCube) dim.getCube()).addToWhereCondition(dim, member);

            // members that have to be removed are left out of the slicer
            if (LOLAPQueryStrategy.removeMember(member))
            {
                addToWhereCondition = false;
            }

            if (addToWhereCondition)
            {
                // The dimension line and tuple are created lazily, so null is returned when no
                // member qualifies for the where clause.
                if (dimLine == null)
                {
                    dimLine = (MDXDimensionLine) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
                    tuple = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                    dimLine.addChildNonIndexed(tuple);
                }
                BaseMember baseMember = (BaseMember) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
                baseMember.bind(member);
                tuple.addChildNonIndexed(baseMember);
            }
        }

        return dimLine;
    }

    /**
     * Get the hierarchies that actually need to be aggregated (promotes them). If the aggregationSet is empty, the list can still be non-empty,
     * though!
     * 
     * @param aggregateSet
     *            The aggregation set to get the aggregation hierarchies from
     * @return The hierarchies where multiple members exist.
     */
    public static HashSet<IHierarchy> getAggregateHierarchies(Set aggregateSet)
    {

        HashSet<IHierarchy> aggregateHiers = new HashSet<IHierarchy>();
        IHierarchy hiers[] = aggregateSet.getHierarchies();
        int cardinalities[] = aggregateSet.getDimensionCardinality();

        for (int i = 0; i < cardinalities.length; i++)
        {

            // A hierarchy counts as aggregated only when the set holds more than one distinct
            // member on it; single-member hierarchies act as filters.
            if (cardinalities[i] > 1)
            {
                aggregateHiers.add(hiers[i]);
            }

        }

        return aggregateHiers;
    }

    /**
     * For every selection row, lists the column indexes where it differs from the row at
     * selectionXIndex. Null rows and rows already combined yield empty lists, so they can never
     * look like a one-column difference.
     */
    public static List<ArrayListInt> findDifferentSelections(int selectionXIndex, Object[][] allSelections, HashSetInt selectionsCombined)
    {
        List<Object> thisSelection = Arrays.asList(allSelections[selectionXIndex]);
        List<ArrayListInt> differentSelections = new ArrayList<ArrayListInt>();

        for (int j = 0; j < allSelections.length; j++)
        {
            ArrayListInt differentColumns = new ArrayListInt();
            if (allSelections[j] == null)
            {
                differentSelections.add(differentColumns);
            }
            else
            {
                if (!selectionsCombined.contains(j))
                { // only compare selections that were not combined yet
                    for (int k = 0; k < thisSelection.size(); k++)
                    {
                        // A single member against a member list always counts as different, even
                        // when the list holds only that member.
                        if ((thisSelection.get(k) instanceof IMember && allSelections[j][k] instanceof ArrayList)
                                || (thisSelection.get(k) instanceof ArrayList && allSelections[j][k] instanceof IMember))
                        {
                            differentColumns.add(k);
                        }
                        else if (thisSelection.get(k) instanceof IMember && allSelections[j][k] instanceof IMember)
                        {
                            // Members are compared by reference identity, not equals.
                            if ((IMember) thisSelection.get(k) != (IMember) allSelections[j][k])
                            { // if the members are not the same.. add the slot index
                                differentColumns.add(k);
                            }
                        }
                        else if (((List<IMember>) thisSelection.get(k)).size() != ((List<IMember>) allSelections[j][k]).size())
                        {
                            // if the slot selection lists do not have the same amount of selected members, they can't be the same
                            differentColumns.add(k);
                        }
                        else
                        {
                            // if at least one of the members is not in the other list, the list is different too
                            Iterator<IMember> membersIt = CollectionCast.<IMember>uncheckedCast((List<IMember>) allSelections[j][k]).iterator();
                            List<?> column = CollectionCast.uncheckedCast((List<IMember>) thisSelection.get(k));
                            while (membersIt.hasNext())
                            {
                                if (!column.contains(membersIt.next()))
                                {
                                    differentColumns.add(k);
                                    break;
                                }
                            }
                        }
                    }
                }
                differentSelections.add(differentColumns);

            }
        }

        return differentSelections;

    }

    /**
     * Groups sets whose selections differ in a single hierarchy into one combination, so one MDX
     * query can serve several sets. Each combination starts from the first uncombined, non-null
     * row.
     */
    public static List<List<Object>> getSelectionCombinations(Set[] aggSets, HashSet<IHierarchy> aggregateHierarchies, List<IHierarchy> list,
            MultiValueMap combinationToSetIndex)
    {
        List<List<Object>> combinations = new ArrayList<List<Object>>();
        Object[][] selectionsByDimension = getSelectionsByDimensions(aggSets, list);
        HashSetInt selectionsAlreadyCombined = new HashSetInt(); // indexes of the aggSets

        for (int i = 0; i < selectionsByDimension.length; i++)
        {

            // Frist check for null. No need to populate the combination with this selection parts
            // Then - check if it was used on any for the previously combined individual selections.
            // If not in, then set as the intial combination.

            if (selectionsByDimension[i] != null && !selectionsAlreadyCombined.contains(i))
            {
                List<Object> combination = Arrays.asList(selectionsByDimension[i]);
                // Marked as combined before the differences are computed, so the starting row is
                // skipped when rows are compared.
                selectionsAlreadyCombined.add(i);
                combinations.add(combination);
                combinationToSetIndex.put(combinations.size() - 1, i);
                // check for the differences in other selections
                List<ArrayListInt> differentSelections = findDifferentSelections(i, selectionsByDimension, selectionsAlreadyCombined);

                // see if we have 1 dimension selected and crossproduct with another combination.. we should add those if possible
                // we keep the hierarchy where there are most cross-products with only one hierarchy involved
                int[] oneDifferentCounter = new int[list.size()];

                // iterate the different selections and count the ones that are different in only one slot and add the index
                // Find the index with the most occurences
                for (int k = 0; k < differentSelections.size(); k++)
                {
                    if (differentSelections.get(k).size() == 1)
                    {
                        // Counts, for each column, how many rows differ from the start row in that
                        // column only.
                        oneDifferentCounter[differentSelections.get(k).get(0)]++;
                    }
                }
                int optimalHierarchy = 0;
                int maxCount = 0;
                // optimalHierarchy = count the most occurences of crossproducts over a single hierarchy slot. maxCount = this number of
                // occurencies
                for (int k = 0; k < oneDifferentCounter.length; k++)
                {
                    // Strict comparison: on ties the lowest column wins, and with no single-column
                    // differences column 0 is used, which merges nothing because no list will
                    // match.
                    if (oneDifferentCounter[k] > maxCount)
                    {
                        optimalHierarchy = k;
                        maxCount = oneDifferentCounter[k];
                    }
                }

                addSetSelectionsToCombination(selectionsByDimension, selectionsAlreadyCombined, combinations, combinationToSetIndex,
                        aggregateHierarchies, differentSelections, optimalHierarchy);
            }
        }

        return combinations;
    }

    private static void addSetSelectionsToCombination(Object[][] selectionsByDimension, HashSetInt selectionsAlreadyCombined,
            List<List<Object>> combinations, MultiValueMap combinationToSetIndex, HashSet<IHierarchy> aggregateHierarchies,
            List<ArrayListInt> differentSelections, int optimalHierarchy)
    {

        // Always extends the combination that was added most recently.
        int currentCombinationInd = combinations.size() - 1;
        List<Object> currentCombination = combinations.get(currentCombinationInd);

        // iterate all the different selections and if the index is 1 in the differentColumns and that previously found optimal index, start
        // combining those.
        for (int selection = 0; selection < differentSelections.size(); selection++)
        {
            // Only rows that differ solely in the chosen column are merged, since every other
            // column is identical to the combination.
            if (differentSelections.get(selection).size() == 1 && differentSelections.get(selection).get(0) == optimalHierarchy)
            {

                // if we found a different selection, we only need to add the ONE hierarchy where this selection was located to the
                // combination, since all the others are exactly the same.
                int hierarchyInd = differentSelections.get(selection).get(0);
                boolean combine = true;

                if (selectionsByDimension[selection][hierarchyInd] instanceof IMember)
                {
                    // add the new selection
                    IMember selectionMember = (IMember) selectionsByDimension[selection][hierarchyInd];

                    // If this is a hierarchy to aggregate, stop combining.
                    if (aggregateHierarchies != null && aggregateHierarchies.contains(selectionMember.getHierarchy()))
                    {
                        // Merging stops completely, not just for this row, once a row would widen
                        // an aggregated hierarchy, because that would change what the calculated
                        // member sums.
                        return;
                    }

                    // if the combination was consisting of a slot selection..
                    if (currentCombination.get(hierarchyInd) instanceof ArrayList)
                    {
                        ((List<IMember>) currentCombination.get(hierarchyInd)).add(selectionMember);
                    }
                    else
                    // if the combination was an individual selection, replace the selection with a slots selection including the other one.
                    {
                        IMember member0 = (IMember) currentCombination.get(hierarchyInd);
                        List<IMember> list = new ArrayList<IMember>();
                        list.add(member0);
                        list.add(selectionMember);
                        currentCombination.set(hierarchyInd, list);
                    }

                }
                else
                {
                    List<IMember> selections = ((List<IMember>) selectionsByDimension[selection][hierarchyInd]);

                    // If there are any members in the array .. check for the hierarchies that are used for aggregation..
                    if (selections.size() > 0)
                    {
                        IMember member1 = selections.get(0);
                        // Only the first member's hierarchy is checked; all members of one column
                        // share the column's hierarchy.
                        if (aggregateHierarchies != null && aggregateHierarchies.contains(member1.getHierarchy()))
                        {
                            return;
                        }
                    }

                    Iterator<IMember> membersIt = selections.iterator();

                    // add the members of this selection slot that are not in the combination selection slot yet
                    membersIt = selections.iterator();
                    while (membersIt.hasNext())
                    {
                        IMember member = membersIt.next();

                        if (currentCombination.get(hierarchyInd) instanceof List)
                        {
                            if (!((List<IMember>) currentCombination.get(hierarchyInd)).contains(member))
                            {
                                List<IMember> list = (List<IMember>) currentCombination.get(hierarchyInd);
                                list.add(member);
                                currentCombination.set(hierarchyInd, list);
                            }

                        }
                        else
                        {
                            IMember member0 = (IMember) currentCombination.get(hierarchyInd);
                            List<IMember> list = new ArrayList<IMember>();
                            list.add(member0);
                            if (!list.contains(member))
                            {
                                list.add(member);
                            }
                            currentCombination.set(hierarchyInd, list);
                        }
                    }

                }

                if (combine)
                {
                    // Set indexes are recorded in merge order, which must match the order of the
                    // result cells read in executeBaseSet.
                    combinationToSetIndex.put(currentCombinationInd, selection);
                    selectionsAlreadyCombined.add(selection); // collect the indexes that were added to the combination to avoid adding them
                    // again
                }
            }
        }

    }

    public static Object[][] getSelectionsByDimensions(Set[] aggSets, List<IHierarchy> hierarchies)
    {
        // Row j stays null for null or empty sets, so those sets are left out of combination.
        Object[][] selectionsByDimension = ArrayCast.uncheckedCast(new Object[aggSets.length][hierarchies.size()]);
        for (int j = 0; j < aggSets.length; j++)
        {
            if (aggSets[j] == null || aggSets[j].isEmpty())
            {
                selectionsByDimension[j] = null;
            }
            else
            {
                for (int i = 0; i < hierarchies.size(); i++)
                {
                    IHierarchy dim = hierarchies.get(i);
                    IMember[] mems = aggSets[j].getMembers(dim);
                    // A single member is kept as an IMember and several members as a mutable
                    // ArrayList; the combining code tells the two cases apart by type and appends
                    // to the list in place.
                    if (mems.length == 1)
                    {
                        selectionsByDimension[j][i] = mems[0];
                    }
                    else
                    {
                        // slots
                        selectionsByDimension[j][i] = new ArrayList<IMember>(Arrays.asList(mems));
                    }
                }
            }
        }
        return selectionsByDimension;
    }

}
