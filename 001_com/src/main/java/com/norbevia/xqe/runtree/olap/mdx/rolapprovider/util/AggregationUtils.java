/*
 * Provides static helpers for aggregation in MDX evaluation over ROLAP and DMR cubes, in three
 * groups. The first resolves calculated members inside aggregate sets: executeCalculationSet
 * repeatedly flags sets holding calculations and hands them to executeHighestSOCalc, which wraps
 * the calculated member in per-row AggregateMember objects, runs it through
 * executeCalculatedMemberSet and reads the gathered tuples back in consumeAggregateContext. The
 * two addAggregateContext overloads feed those AggregateMember objects with tuples and values
 * during evaluation. The second group builds nested V5 value summary expressions, one level per
 * aggregate rule, and maps aggregate names to V5 subtypes. The third groups aggregate sets into
 * selection combinations and execution sets.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.AggregateMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IAggregateMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAggregationRule;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.HashSetInt;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * Holds only static methods and constants, so no state is kept between calls; any state lives in
 * the arguments, such as the AggregateMember objects and the interpreter context.
 */
public class AggregationUtils {

    /**
     * Aggregate name that isNoneCalculatedOrAutomaticAggregate treats like null, "calculated" and
     * "automatic", so the model aggregate is used in its place.
     */
    private static final String NONE = "none"; //$NON-NLS-1$

    /**
     * Used in the DMR branch to name a projected column by its position in projectedColumns, e.g.
     * position 3 gives the identifier "[column3]".
     */
    private static final String COLUMN_PREFIX = "[column"; //$NON-NLS-1$

    /**
     * Prefix for a column of the data stream; when metadataToPosition maps an item to position 2,
     * its expression becomes "[dataStream].[column2]". The constant's spelling is used as it
     * stands.
     */
    private static final String DATASTREAM_COLMUN_PREFIX = "[dataStream].[column"; //$NON-NLS-1$

    /**
     * Suffix that turns the data item's name into the name of the extra data item carrying the raw
     * measure, e.g. "Sales" becomes "SalesRefMeasure" and is referenced as "[SalesRefMeasure]".
     */
    private static final String REF_MEASURE = "RefMeasure"; //$NON-NLS-1$

    /**
     * Base for generated break-level data item names; a per-call counter is appended, so one
     * buildAggregateExpression call yields columnRefLevel0, columnRefLevel1 and so on, each
     * created once per level or column.
     */
    private static final String COLUMN_REF_LEVEL = "columnRefLevel"; //$NON-NLS-1$

    /**
     * Execute a calculation set and return its value.
     * 
     * @param cm
     * @param calcSet
     * @param interpreterContext
     * @return the value from the set, particular to the state of things coming
     *         in this method may return multiple actual objects a TextValue
     *         would signify error/unknown or the set could be empty or null
     * @throws InterpreterException
     */
    public static Object executeCalculatedMemberSet(
            CalculatedMember cm, 
            CrossJoinedSet calcSet,
            InterpreterContext interpreterContext) throws InterpreterException {
        
        // Security is applied only to user-defined calculations, meaning session or query
        // calculations, that have a parent. If security filters the parent out, a null value is
        // returned and the member is never evaluated.
        IMember cmParent = cm.getParent();
        boolean isUserDefined = (cm.getType() == MemberTypeEnum.SESSION_CALCULATION
                || cm.getType() == MemberTypeEnum.QUERY_CALCULATION);
        if(cmParent != null && isUserDefined) {
            if (MemberOperations.applySecurityToMember(cmParent, interpreterContext) == null) {
                return DataValueFactory.createNullValue();
            }
        }
        
        // Disable pipeline processing in the result set configuration while
        // fetching the tuple values of the calculated member
        ResultSetConfiguration config = interpreterContext.getResultSetConfiguration();
        // The returned flag is held so the configuration can be set back after the fetch, and
        // pipeline processing stays off only while fetchTupleValues runs.
        boolean pipeEnable = config.setSupportPipelineProcessing(false);
        
        // Deferred value fetching is switched off only for the fetch and then set back to what it
        // was, so callers find the context flag unchanged.
        boolean defer = interpreterContext.isDeferredGettingValue();
        if (defer) {
            interpreterContext.setDeferredGettingValue(false);
        }
        IResultSet rs = cm.fetchTupleValues(calcSet, interpreterContext);
        interpreterContext.setDeferredGettingValue(defer);
        
        //set the configuration back
        config.setSupportPipelineProcessing(pipeEnable);    

        // consumeAggregateContext and the fallback below read cells by ordinal, which needs a
        // result set with random access.
        rs = ResultSetFactory.ensureInstanceSupportsRandomAccess(rs);

        // The result is either a Set joining the tuples that each row's AggregateMember gathered,
        // or ERROR_VALUE when the rows cannot be expressed as sets.
        Object result = AggregationUtils.consumeAggregateContext(rs, interpreterContext);
        // Fallback for a single-row result: when gathering tuples failed but the calculation
        // yielded exactly one cell, that cell's value is returned instead, or the result set's
        // default value if the cell is null. A one-row calculation can therefore still give a
        // scalar rather than an error.
        if (result instanceof TextValue && ((TextValue) result).equals(TextValue.ERROR_VALUE)
                && rs.size() == 1) {
            Cell cell = rs.getCellAtOrdinal(0);
            if (cell != null) {
                result = cell.getObjectValue();
            }
            else {
                result = rs.getDefaultValue();
            }
        }
        return result;
    }

    public static IResultSet addAggregateContext(
            InterpreterContext interpreterCxt,
            IResultSet rs) throws InterpreterException {
        // Only the hierarchy of the aggregate member with the highest solve order is examined. A
        // result of -1 means the context tuples carry no aggregate members, and the result set is
        // returned unchanged.
        CrossJoinedSet contextSet = interpreterCxt.getContextSet();
        int hierIndex = getAggregateMemberHierarchyIndex(contextSet);
        if (hierIndex == -1) {
            return rs;
        }
        // getTuple(index) and getCellAtOrdinal(index) below need random access to the result set.
        rs = ResultSetFactory.ensureInstanceSupportsRandomAccess(rs);
        // index starts at -1 and is incremented before use, so it is the 0-based position of the
        // current context tuple. That position is also used for the axis tuple and the cell of the
        // result set, so the two are assumed to line up row for row.
        int index = -1;
        IIterator it = contextSet.iterator();
        Set rsSet = rs.getAxisCrossJoinedSet();
        Boolean needReorder = null;
        AggregateMember lastAggMember = null;
        while (it.hasNext()) {
            ITuple tuple = (Tuple) it.next();
            index++;
            IMember m = tuple.getMember(hierIndex);
            if (m.isCalculatedMember()
                    && ((CalculatedMember) m).isAggregateMember()) {
                ITuple aggTuple = rsSet.getTuple(index);
                // Reordering is decided once per run of the same AggregateMember, compared by
                // identity, and reused for the rows that follow. For context rows whose members
                // are A, A, B, tupleNeedsReorder is called twice: once for the first A and once
                // for B.
                if (needReorder == null || m != lastAggMember) {
                    needReorder = ((AggregateMember) m)
                            .tupleNeedsReorder(aggTuple);
                    lastAggMember = (AggregateMember) m;
                }
                // The tuple is put into the member's own order before addTuple, so every tuple a
                // member stores follows one layout.
                if (needReorder) {
                    aggTuple = ((AggregateMember) m).orderTuple(aggTuple);
                }
                ((AggregateMember) m).addTuple((Tuple) aggTuple);
                // A null cell adds no value, but the tuple has already been recorded, so an
                // AggregateMember can hold more tuples than values.
                Cell cell = rs.getCellAtOrdinal(index);
                if (cell != null) {
                    ((AggregateMember) m).addValue((Value) cell
                            .getObjectValue());
                }
            }
        }
        return rs;
    }

    /**
     * Scan the set of tuples for each Aggregate Member that collects the data
     * points for the aggregate calculation. Supply the sets to be aggregated
     * and their value to the aggregate members. The aggregate member is a
     * candidate if there is an equal entry in the input to this method.
     * 
     * @param interpreterContext
     * @param extAggSetsOrdinalsSurrogateIds
     *            - index into the contextSet used for matching against
     *            calculated member index.
     * @param extAggregateSets
     *            - Set of aggregate tuples
     * @param extAggregateValues
     *            - Value of the aggregate
     * @throws InterpreterException
     */
    public static void addAggregateContext(InterpreterContext interpreterContext,
            LongArrayList extAggSetsOrdinalsSurrogateIds,
            Set[] extAggregateSets,
            Value[] extAggregateValues) throws InterpreterException {
        
        OrdinalMath ordinalMath = interpreterContext.getOrdinalMath();
        CrossJoinedSet contextSet = interpreterContext.getContextSet();

        // Same hierarchy lookup as the other overload; when there are no aggregate members,
        // nothing is added.
        int hierIndex = getAggregateMemberHierarchyIndex(contextSet);
        if (hierIndex == -1) {
            return;
        }
        // We got the hierarchy index
        int index = 0;
        IIterator it = contextSet.iterator();
        long nextOrdinalSurrogateId = 0L; // same as Context Index
        // Context tuples whose position is below the next requested surrogate id are skipped, and
        // an equal or higher position consumes the next array entry. With ids [0, 2, 5], positions
        // 0, 2 and 5 pick entries 0, 1 and 2, and positions 1, 3 and 4 are skipped. The ids
        // therefore pair correctly only in ascending order, and the loop ends when either the
        // context or the arrays run out.
        while (it.hasNext() && index < extAggregateSets.length) {
            Tuple tuple = (Tuple) it.next();

            // Only use them if they are in the current context set.
            if (ordinalMath.compare(nextOrdinalSurrogateId, 
                    extAggSetsOrdinalsSurrogateIds.get(index)) < 0) {
                nextOrdinalSurrogateId = ordinalMath.add(nextOrdinalSurrogateId, 1L);
                continue;
            }
            // The position counter moves on both paths, so it always equals the number of context
            // tuples read so far.
            nextOrdinalSurrogateId = ordinalMath.add(nextOrdinalSurrogateId, 1L);
            IMember m = tuple.getMember(hierIndex);
            if (m.isCalculatedMember() && ((CalculatedMember) m).isAggregateMember()) {
                // A null set adds no tuples, and a null or null-valued entry adds no value. The
                // array entry is consumed even when the member is not an aggregate member, because
                // index advances after the check in either case.
                if (extAggregateSets[index] != null) {
                    ((AggregateMember) m).addTuples(extAggregateSets[index], interpreterContext);
                }
                if (extAggregateValues[index] != null && !extAggregateValues[index].isNull()) {
                    ((AggregateMember) m).addValue(extAggregateValues[index]);
                }
            }
            index++;
        }
    }

    /**
     * Returns true if there is an exact match with the fact cell.
     * 
     * @param o1 -
     *            object in the tuple that should be at most unique. (aggSet)
     * @param o2 -
     *            fact cell to be compared against.
     * @return
     */
    private static boolean equalValues(Object o1, Cell o2) {
        // Two nulls count as equal. A non-null cell whose value is null does not match a null o1,
        // because the cell object itself is compared against null first.
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        // Identity is tried before equals as a shortcut; equals then decides for distinct objects.
        if (o1 == o2.getObjectValue()) {
            return true;
        }
        return o1.equals(o2.getObjectValue());
    }

    /**
     * Returns the index of the aggregateMember with highest solve order.
     * 
     * @param aggregateMembers
     * @return -1 or index into the array with highest solve order.
     */
    public static int getIndexOfHighestSolveOrder(ArrayList<AggregateMember> aggregateMembers) {
        // Starting at -1 means a member with solve order 0 or more can win, while a list that is
        // empty or holds only negative solve orders gives -1. The strict comparison keeps the
        // earliest member on ties: solve orders [3, 5, 5] give index 1.
        int solveOrder = -1;
        int indexHighestSolveOrder = -1;
        for (int j = 0; j < aggregateMembers.size(); j++) {
            if (aggregateMembers.get(j).getSolveOrder() > solveOrder) {
                solveOrder = aggregateMembers.get(j).getSolveOrder();
                indexHighestSolveOrder = j;
            }
        }
        return indexHighestSolveOrder;
    }

    /**
     * 
     * @param contextSet
     * @return the index of the hierarchy that has the aggregates for the set.
     * @throws InterpreterException
     */
    public static int getAggregateMemberHierarchyIndex(Set contextSet) throws InterpreterException {
        /*
         * Because it is a set, it is only necessary to get the aggregateMembers
         * from the first tuple... they should be the same for all.
         */
        Tuple tup = (Tuple) contextSet.getTuple(0);
        // Only tuple 0 is inspected, so the set needs at least one tuple, and its aggregate
        // members stand for the whole set.
        ArrayList<AggregateMember> aggMembers = tup.getAggregateMembers();
        int hierIndex = -1;

        // Get the hierarchy with the highest solve order
        int index = getIndexOfHighestSolveOrder(aggMembers);
        if (index != -1) {
            // Converts the winning member's hierarchy into its position among the set's
            // hierarchies; this position is what the callers pass to getMember.
            hierIndex = contextSet.getHierarchyIndex(aggMembers.get(index).getHierarchy());
        }

        return hierIndex;
    }

    public static Object evaluateCalculatedMembersTuple(CalculatedMember calculatedMember, 
            CrossJoinedSet calcSet , InterpreterContext interpreterContext) {
        
        // Security applies only to user-defined calculations with a parent, as in
        // executeCalculatedMemberSet. Here the condition is inverted: evaluation proceeds when
        // there is no parent, when the member is not user defined, or when the parent passes
        // security; otherwise null is returned.
        IMember cmParent = calculatedMember.getParent();
        boolean isUserDefined = (calculatedMember.getType() == MemberTypeEnum.SESSION_CALCULATION
                || calculatedMember.getType() == MemberTypeEnum.QUERY_CALCULATION);
        if(cmParent == null || !isUserDefined 
                || MemberOperations.applySecurityToMember(cmParent, interpreterContext) != null) {
            
            Object calcMemResult = null;
            try {
                // The first child of the runtree calculated member is the expression that is
                // checked and executed.
                XMdxNode xNode = (XMdxNode)calculatedMember.getRuntreeCalculatedMember().getChild(0);

                // Expressions that are more than a plain member or tuple reference are refused
                // with null, without being executed.
                if (!isSimpleTupleNode(xNode, interpreterContext, XMdxElement.SIMPLE_METAFUNCTIONS)) {
                    return null;
                }
                
                XDataContext dataContext = interpreterContext.getXDataContext();
                // Execution yields a CubicsValue; when it wraps a Block, only the Block's first
                // element is kept.
                calcMemResult = ((CubicsValue)xNode.execute(dataContext)).getCubicsObject();
                
                if (calcMemResult instanceof Block) {
                    calcMemResult = ((Block)calcMemResult).first();
                }
                
            }
            catch( Exception e ){
                // Any exception gives null, the same result as an expression that is not a simple
                // tuple, so callers cannot tell the two cases apart.
                return null;
            }
    
            // A member result is wrapped into a one-member tuple, and a tuple is returned as it
            // is. Any other result, such as a number, falls through to null.
            if ( calcMemResult instanceof IMember ) {
                return new Tuple(((IMember)calcMemResult));
    
            }
    
            if (calcMemResult instanceof Tuple) {
                return calcMemResult;
            }
        }
        return null;
    }

    public static boolean isSimpleTupleNode(IXQEQueryNode node, InterpreterContext interpreterContext, List<String> invalidFunctionNames) {
        // Walks the node's descendants depth first; the node passed in is not itself examined. A
        // node with no children is simple, and the first child found not simple ends the walk with
        // false.
        boolean returnVal = true;
        IXQEQueryNode[] children = node.getChildren();
        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
        for (int i = 0; i < children.length; i++) {
            XNode x = (XNode)children[i];
             
            // An element is refused when its name is in the given list, when it names a calculated
            // member or named set known to the calculation engine, or when it carries an
            // expression list; any one of these makes the expression more than a plain reference.
            if (x.getType() == XNodeTypeEnum.XMDXELEMENT) {
                String identifier = ((XMdxElement) x).getValue();
                if (invalidFunctionNames.contains(identifier)) {
                    return false;
                }
                
                if (calculationEngine.findCalculatedMember(identifier) != null){
                    return false;
                }
                if (calculationEngine.getNamedSet(identifier) != null){
                    return false;
                }
                if (((XMdxElement)x).hasExpressionList()) {
                    return false;
                }
            }
            else if (   x.getType() == XNodeTypeEnum.XMDXTERM
                     || x.getType() == XNodeTypeEnum.XMDXFACTOR
                     || x.getType() == XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION
                     || x.getType() == XNodeTypeEnum.XMDXBOOLEANFACTOR
                     || x.getType() == XNodeTypeEnum.XMDXBOOLEANPRIMARY
                     || x.getType() == XNodeTypeEnum.XMDXCONDITIONALEXPRESSION
                     || x.getType() == XNodeTypeEnum.XMDXIFEXPRESSION
                     || x.getType() == XNodeTypeEnum.XMDXSEARCHCONDITION
                     || x.getType() == XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL
                     || x.getType() == XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY
                     || x.getType() == XNodeTypeEnum.XMDXMEMBERPROPERTYDEFINITION
                     || x.getType() == XNodeTypeEnum.XMDXEXPRESSIONLIST) {

                // Arithmetic, boolean, conditional, literal, string, member-property and
                // expression-list nodes each make the expression not simple, whatever they
                // contain.
                return false;
            }
            else {
                // Any other node type is only structure, so its own children are checked
                // recursively.
                returnVal = isSimpleTupleNode(x, interpreterContext, invalidFunctionNames);
            }
            if (returnVal == false) {
                return returnVal;
            }
        }
        
        return returnVal;
    }

    /**
     * Execute each set in the internal array of sets to be executed.
     * 
     * @param interpreterContext -
     *            input context within the query environment.
     * @param aggSets -
     *            The Set array of tuples. The sets that are executed in the
     *            worker method executeHighestSOCalc.
     * @param aggValues -
     *            return values for the sets executed. These values are used if
     *            there are only values, no Set.
     * @return - True if at least one set was modified.
     * @throws InterpreterException -
     *             Any exception in the underlying code.
     */
    public static boolean executeCalculationSet(InterpreterContext interpreterContext,
                                            Set[] aggSets,
                                            Value[] aggValues) throws InterpreterException {
        boolean modifiedAtLeastOneSet = false;
        int iteration = 0;
        // Each round resolves calculated members that may themselves produce sets with further
        // calculations, and the cap of 100 rounds bounds that chain.
        int maxIterations = 100;
        // If there are calculations sets in the aggSets, they are resolved for
        // each iteration
        boolean[] calculationSets = new boolean[aggSets.length];
        // Starts true so the first round can run at all.
        boolean resolvedCalcDuringPreviousIteration = true;

        // Rounds stop when no set holds a calculation, when a round resolved nothing, or at the
        // cap. determineCalculationSets is evaluated first in the condition, so the flags are
        // refreshed even after the last allowed round.
        while (determineCalculationSets(aggSets, calculationSets)
                && resolvedCalcDuringPreviousIteration && iteration < maxIterations) {
            resolvedCalcDuringPreviousIteration = executeHighestSOCalc(interpreterContext, calculationSets, aggSets, aggValues);
            iteration++;
            if (resolvedCalcDuringPreviousIteration) {
               modifiedAtLeastOneSet = true; 
            } 
        }

        // Reaching the cap turns every set still flagged after the final refresh into ERROR_VALUE
        // with a null set. If the loop stopped because a round resolved nothing, the flagged sets
        // are left as they were.
        if (iteration >= maxIterations) {
            for (int i = 0; i < aggSets.length; i++) {
                if (calculationSets[i]) {
                    aggValues[i] = TextValue.ERROR_VALUE;
                    aggSets[i] = null;
                    modifiedAtLeastOneSet = true;
                }
            }
        }
        return modifiedAtLeastOneSet;
    }
    private static boolean executeHighestSOCalc(InterpreterContext interpreterContext,
            boolean[] calculationSets,
            Set[] aggSets, 
            Value[] aggValues) throws InterpreterException {
        boolean resolvedCalc = false;
        // for each calculation set
        CalculationEngine ce = new CalculationEngine();
        for(int i=0; i<aggSets.length; i++){
            if (calculationSets[i] == false){
                continue;
            }
            // Each flagged set is wrapped alone in a one-axis CrossJoinedSet, then split by the
            // engine into a base part and a map from calculated member to the tuples that use it.
            CrossJoinedSet cjs = new CrossJoinedSet(new Set[]{aggSets[i]});
            
            ce.initialize(interpreterContext);
            ce.populateBaseAndCalculationSets(cjs, interpreterContext.getCube());
            
            @SuppressWarnings("unchecked")
            Map<CalculatedMember,CrossJoinedSet> calculatedMemberToSet = 
                MapCast.uncheckedCast(ce.getCalculatedMemberToSet());
                                            
            // 1. a non-empty base set marks the set as an error
            if (ce.getBaseSet() != null && !ce.getBaseSet().isEmpty()) {
                aggValues[i] = TextValue.ERROR_VALUE;
                aggSets[i] = null;
                resolvedCalc = true;
                continue;
            }
            
            // 2. exactly one calculated member is required
            @SuppressWarnings({ "cast" })
            java.util.Set<CalculatedMember> keySet = 
                (java.util.Set<CalculatedMember>) calculatedMemberToSet.keySet();
            
            // The set must use exactly one calculated member: with zero or with two or more
            // distinct ones, it becomes ERROR_VALUE.
            if (keySet.size() != 1) {
                aggValues[i] = TextValue.ERROR_VALUE;
                aggSets[i] = null;
                resolvedCalc = true;
                continue;
            }
            
            CalculatedMember calculatedMember = keySet.iterator().next(); 
            if (MemberOperations.applySecurityToMember(calculatedMember, interpreterContext) == null) {
                // A member filtered out by security leaves the set and its value untouched and
                // does not mark the round as resolved. If no other set resolves,
                // executeCalculationSet stops with this set unchanged.
                continue;
            } 
            
            CrossJoinedSet calcSet = calculatedMemberToSet.get(calculatedMember);            
            
            // 3. initialize aggregate context
            calcSet  = initializeAggregateContext(calcSet, calculatedMember);

            //Excute the calculated member as a tuple so that all calculations can benefit from this method
            Object result = executeCalculatedMemberSet(calculatedMember, calcSet, interpreterContext);
            // 4. check result for return
            resolvedCalc = true;
            // A Set result replaces the input set, and an empty one becomes null so later rounds
            // skip it. A Value result moves into aggValues, and the set is cleared so only the
            // value remains.
            if ( result instanceof Set){
                aggSets[i] = (Set)result;
                if(aggSets[i].isEmpty()){
                    aggSets[i] = null;
                }
                            
            }
            else if ( result instanceof Value){
                aggValues[i] = (Value) result;
                aggSets[i] = null;
            }
        }
        return resolvedCalc;
    }
    /**
     * Sets the CalculatedMember to be an Aggregate Member for the duration of the calculation.
     * Gets the index in the CrossJoinedSet that is the right position for the calculated Member.
     * If every tuple holds the calculated member at that position, each one is replaced by a new
     * AggregateMember; otherwise the set is returned unchanged.
     * 
     * Setting the AggregateMembers forces the the values to be gathered as IMembers within 
     * the tuples on each execution. 
     * 
     * @param calcSet
     * @param calculatedMember
     * @return CrossJoinedSet
     * @throws InterpreterException 
     */
    private static CrossJoinedSet initializeAggregateContext(CrossJoinedSet calcSet,
            CalculatedMember calculatedMember) throws InterpreterException {
        // The position of the calculated member's hierarchy in the set; every tuple must hold the
        // identical member object there for the rewrite to go ahead.
        int hierIndex = calcSet.getHierarchyIndex(calculatedMember.getHierarchy());
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        IIterator calcSetIt = calcSet.iterator();
        while (calcSetIt.hasNext()) {
            Tuple tuple = (Tuple) calcSetIt.next();
            if (tuple.getMember(hierIndex) != calculatedMember) {
                // On the first tuple holding a different member, the original set is returned
                // instead of the rebuilt one.
                return calcSet;
            }
            // Each tuple gets its own AggregateMember, so each row gathers its own tuples and
            // value; consumeAggregateContext later reads them back row by row.
            CalculatedMember aggMember = new AggregateMember(calculatedMember, calcSet.getHierarchies());
            tuple.replaceMember(hierIndex, aggMember);
            tuples.add(tuple);
        }
        // The rewritten tuples are packed into a new one-axis set that replaces the input set.
        calcSet = new CrossJoinedSet(new Set[]{new Set(tuples.toArray(new Tuple[tuples.size()]))});
        return calcSet;
    }

    /**
     * Verify that all the aggregate members have the same values as the fact
     * cells. The aggregateSet and aggregates are part of a tuple. If the result
     * of the execute was a value, the aggregateSet is only 1 in length.
     * 
     * @param rs
     *            - Result set of resulting tuples with the AggregateMembers.
     * @return - Return a new Set with all the aggregate member sets appended
     *         together. Or return a TextValue.ERROR_VALUE.
     * @throws InterpreterException
     */
    private static Object consumeAggregateContext(IResultSet rs, InterpreterContext interpreterContext) throws InterpreterException {
        boolean dmrCube = false;
        if (interpreterContext.getCube() instanceof DMRCube) dmrCube = true;
        // Walks the result's axis tuples in order, and ordinal tracks the matching cell, so row n
        // is checked against cell n.
        CrossJoinedSet rsSet = rs.getAxisCrossJoinedSet();
        IIterator rsSetIter = rsSet.iterator();
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        long ordinal = 0l;
        while (rsSetIter.hasNext()) {
            Tuple t = (Tuple) rsSetIter.next();
            ArrayList<AggregateMember> aggregateMembers = t.getAggregateMembers();
            // Each row must carry exactly one aggregate member; none, or two or more, cannot be
            // mapped back to a single set, so ERROR_VALUE is returned.
            if (aggregateMembers.size() != 1) {
                return TextValue.ERROR_VALUE;
            }
            // A row fails if its aggregate member flags an error cell, or if the value the member
            // gathered differs from the result cell at the same ordinal; equalValues treats both
            // being null as a match.
            if (aggregateMembers.get(0).resultsInErrorCell()
                    || !equalValues(aggregateMembers.get(0).getValue(), rs
                            .getCellAtOrdinal(ordinal))) {
                return TextValue.ERROR_VALUE;
            }
            ArrayList<Tuple> aggregateTuples = aggregateMembers.get(0).getTuples();
            // A member that gathered a value but no tuples cannot be expressed as a set, so the
            // whole result becomes ERROR_VALUE.
            if (aggregateTuples.isEmpty() && aggregateMembers.get(0).getValue() != null) {
                return TextValue.ERROR_VALUE;
            }
            // For DMR cubes only, the gathered tuples are checked against the measures in the
            // context set, and any member finer than a measure's scope makes the result
            // ERROR_VALUE. The fresh list receives the out-of-scope ancestors but is not used
            // afterwards.
            if (dmrCube) { // check members are at correct levels [per measure]
                Dimension measuresDim = (Dimension)interpreterContext.getCube().getMeasuresHierarchy().getDimension();
                Set contextSet = interpreterContext.getContextSet();
                IMember[] measures = contextSet.getMembers(measuresDim);
                Set s = new Set(aggregateTuples.toArray(new Tuple[aggregateTuples.size()])); 
                if ( haveMembersOutOfMeasureScope(s, interpreterContext, measures, new ArrayList<IMember>(0)) ) {
                    return TextValue.ERROR_VALUE;
                }
            }
            // Tuples from all rows are appended in row order, and the combined Set is the value
            // that replaces the calculation; a result with no rows gives an empty Set.
            tuples.addAll(aggregateTuples);
            ++ordinal;
        }
        return new Set(tuples.toArray(new Tuple[tuples.size()]));
    }

    /**
     * Selects how aggregate rules are paired with the nesting steps of the first
     * buildAggregateExpression overload; see getMeasureAggregate.
     */
    private enum AggregationMethodEnum {
        AGG_METHOD_1,
        AGG_METHOD_2,
        AGG_METHOD_3;
        
        /**
         * Matches substrings, and "method=2" is tested first: a description containing both
         * markers picks AGG_METHOD_2, and "method=23" also counts as method 2. A null description,
         * or one without either marker, gives AGG_METHOD_1.
         */
        public static AggregationMethodEnum aggregationMethod(String descr){
            AggregationMethodEnum aggMethod = AGG_METHOD_1; // default method when method= is not specified
            if (  descr != null) {
                if ( descr.contains("method=2") ) {  //$NON-NLS-1$
                    aggMethod = AGG_METHOD_2;
                }
                else if ( descr.contains("method=3") ) {  //$NON-NLS-1$
                    aggMethod = AGG_METHOD_3;
                }
            }
            return aggMethod;
        }
    }

    public static V5ValueSummaryFunction buildAggregateExpression( 
            PlanningEnvironment planEnv, 
            IXQEQueryNode selection, 
            IXQEQueryNode dataItem,
            List<IMetadata> projectedColumns, 
            Map<IMetadata, Integer> metadataToPosition, 
            IAggregateMeasure measure,
            List<IMetadata> levelAggrFor)
    {
        ICube cube = measure.getDimension().getCube();
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();
        // The data item's "name" property is the base for the generated measure data item's name.
        String dataItemName = (String) dataItem
                .getPropertyValue("name"); //$NON-NLS-1$
        V5ValueSummaryFunction aggrExpression = null;
        IAggregateRule[] rules = measure.getAggregateRules();
        
        // When the measure's own V5 aggregate is null, "none", "calculated" or "automatic", the
        // aggregate derived from the model is used instead.
        String measureAggregate = measure.getV5AggregateAttribute();
        if ( isNoneCalculatedOrAutomaticAggregate(measureAggregate) ) {
           measureAggregate = measure.getV5AggregateForModelAggregate();
        }
        // Kept apart as the value getMeasureAggregate returns for the step that uses the measure's
        // own aggregate, rather than a rule's aggregate.
        String origMeasureAggregate = measureAggregate;
        AggregationMethodEnum aggMethod = AggregationMethodEnum.aggregationMethod(measure.getDescription());
        /**
         * calculate level for aggregate
         */
        ArrayList<ILevel> projMetadataMeasureAggrGrain = new ArrayList<ILevel>();
        for (int projIdx = 0; projIdx < levelAggrFor.size(); projIdx++) {
            IMetadata projMetadata = levelAggrFor.get(projIdx);
            if (projMetadata.getObjectType() == MetadataType.LEVEL ) {
                if (measure instanceof DMRMeasure) {
                    DMRLevel scopeToLevel = V5QueryOverTabularStream.getLowestLevelFromScope(
                            measure, (ILevel)projMetadata);
                    if (((ILevel)projMetadata).getIndex() <= scopeToLevel.getIndex()) {
                        scopeToLevel = (DMRLevel)projMetadata;
                    }
                    for (DMRLevel parentLevel: scopeToLevel.getParentLevelToQueryWith()) {
                        projMetadataMeasureAggrGrain.add(parentLevel);
                    }
                }
                else {
                    for (ROLAPLevel rolapLevel = (ROLAPLevel)projMetadata; rolapLevel != null && rolapLevel.getMetaLevel() != null; 
                            rolapLevel = (ROLAPLevel) rolapLevel.getPreviousLevel()) {
                        projMetadataMeasureAggrGrain.add(rolapLevel);
                    }
                }
            }
        }
        
        // Shared across all nesting steps, so a level that needs an extra data item gets exactly
        // one, and its name is reused in every break clause.
        HashMap<ILevel, String> levelToColumnRefLevel = new HashMap<ILevel, String>();
        int columnIdxRef = 0;
        // Step -1 builds the innermost summary, and each later step wraps the previous expression
        // as its operand. With 2 rules, steps -1, 0 and 1 give three nested summaries, and the
        // outermost is returned; with no rules, a single summary is built.
        for (int currentAggregation = -1; currentAggregation < rules.length; currentAggregation++) {
            // combine consecutive aggregation if they have the same aggregation function
            if ( aggMethod == AggregationMethodEnum.AGG_METHOD_3 && measure instanceof DMRMeasure ) {
                if (currentAggregation >= 0 && currentAggregation < rules.length -1) {
                    int aggrRuleIdx = currentAggregation+1;
                    if (rules[aggrRuleIdx].getAggregate() == rules[aggrRuleIdx - 1].getAggregate()) {
                        continue;
                    }
                }
            }
            
            //
            // add all dataItem found on the scope of current aggregate 
            //
            ArrayList<ILevel> measureAggrGrain = new ArrayList<ILevel>();
            measureAggrGrain.addAll(projMetadataMeasureAggrGrain);
            /**
             * add levels for higher rules
             */
            for (int aggrRuleIdx = currentAggregation+1; aggrRuleIdx < rules.length; aggrRuleIdx++) {
                IAggregateRule rule = rules[aggrRuleIdx];
                IDimension dimensionWithAggrRule = null;
                if (measure instanceof DMRMeasure) {
                    // DMR finds the dimension from the rule and the projected levels, while ROLAP
                    // looks it up in the cube by the rule's dimension reference.
                    dimensionWithAggrRule = V5QueryOverTabularStream.getLowestDimensionInContext((DMRCube)cube, levelAggrFor, rule);
                }
                else {
                    dimensionWithAggrRule = cube.getDimension(rule.getDimensionRef());
                }
                // Starts from the dimension's last level, at index count minus one, then applies
                // the same scope and ancestor expansion as for projected levels.
                int nbrLevel = dimensionWithAggrRule.getLevelCount();
                ILevel projMetadata = dimensionWithAggrRule.getLevel(nbrLevel-1);
                if (measure instanceof DMRMeasure) {
                    DMRLevel scopeToLevel = V5QueryOverTabularStream.getLowestLevelFromScope(measure, projMetadata);
                    if (projMetadata.getIndex() <= scopeToLevel.getIndex()) {
                        scopeToLevel = (DMRLevel)projMetadata;
                    }
                    for (ILevel parentLevel: scopeToLevel.getParentLevelToQueryWith()) {
                        measureAggrGrain.add(parentLevel);
                    }
                    
                }
                else {
                    for (ROLAPLevel rolapLevel = (ROLAPLevel)projMetadata; rolapLevel != null && rolapLevel.getMetaLevel() != null; 
                            rolapLevel = (ROLAPLevel) rolapLevel.getPreviousLevel()) {
                        measureAggrGrain.add(rolapLevel);
                    }
                }
            }
            //
            // aggregate expression
            //
            V5ValueSummaryFunction currentAggrExpression = (V5ValueSummaryFunction) 
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            // The decompose setting is read only from DMR cubes; for other cubes it stays false,
            // so no "calculated" marker is set.
            boolean bDecomposeDMRCalculatedMeasure = false;
            if (cube instanceof DMRCube) {
                bDecomposeDMRCalculatedMeasure = ((DMRCube)cube).getDecomposeCalculatedMeasure();
            }
            // The subtype of each step comes from getMeasureAggregate, which pairs the step with
            // the measure's aggregate or with a rule according to the method.
            convertAggregateNameToV5AggregateFunctionSubtype(planEnv,measure.getUniqueName(),
                    getMeasureAggregate(origMeasureAggregate, rules, aggMethod, currentAggregation), currentAggrExpression, measure.getDataType(),
                    bDecomposeDMRCalculatedMeasure);
            
            // Only the innermost summary reads the measure directly, through a new
            // "<name>RefMeasure" data item added to the selection; every outer summary takes the
            // previous summary as its operand instead.
            if ( aggrExpression == null) {
                //
                // add as first children
                //
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                currentAggrExpression.addChild(dataItemIdentifier);
                String dataItemRefName = dataItemName + REF_MEASURE;
                dataItemIdentifier.setIdentifier("[" + dataItemRefName + "]");             //$NON-NLS-1$ //$NON-NLS-2$
                //
                // add measure to select of v5
                //
                IXQEQueryNode dataItemRefMeasure = nodeFactory
                .createNode(V5NodeTypeEnum.DATAITEM);
                dataItemRefMeasure.setPropertyValue("name", dataItemRefName); //$NON-NLS-1$
                selection.addChild(dataItemRefMeasure);

                //
                // Indirect expression from measure (without name)
                //
                IXQEQueryNode expression = nodeFactory
                    .createNode(V5NodeTypeEnum.EXPRESSION);
                dataItemRefMeasure.addChild(expression);
                // A non-empty position map means the query reads a data stream, so the measure is
                // referenced by its stream column and must be present in the map. Otherwise the
                // measure's own query item expression is used.
                if ( metadataToPosition.size()>0) {
                    // refer to the measure's column in the data stream
                    int pos = metadataToPosition.get(measure).intValue();
                    expression.setPropertyValue("expression", DATASTREAM_COLMUN_PREFIX + pos + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else {
                    expression.setPropertyValue("expression",  //$NON-NLS-1$
                            measure.getQueryItemExpression(planEnv));
                }
            }
            else {
                currentAggrExpression.addChild(aggrExpression);
            }
            // The break (for) clause receives one identifier for each grain level not skipped
            // below.
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) 
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            currentAggrExpression.addChild(forClause);

            // For DMR only, collects level key expressions already used in this step, so levels
            // sharing a key expression add a single break identifier.
            HashSet<String> alreadyAddedExpression = new HashSet<String>();
            
            for (ILevel forLevel: measureAggrGrain) {
                if (measure instanceof DMRMeasure) {
                    String levelExpression = ((DMRLevel)forLevel).getQueryItemExpressionForKey();
                    if (alreadyAddedExpression.contains(levelExpression)) {
                        continue;
                    }
                }
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                forClause.addChild(dataItemIdentifier);
                // A level already projected is referenced by its position for DMR, e.g.
                // "[column2]". For ROLAP it is referenced by the name of the projected level's
                // first key attribute, and no extra data item is needed.
                int projectedPos = projectedColumns.indexOf(forLevel);
                if ( projectedPos >= 0) {
                    if (measure instanceof DMRMeasure) {
                        // refer to the projected column instead of adding a duplicate item
                        dataItemIdentifier.setIdentifier(COLUMN_PREFIX + projectedPos + "]"); //$NON-NLS-1$
                        String levelExpression = ((DMRLevel)forLevel).getQueryItemExpressionForKey();
                        alreadyAddedExpression.add(levelExpression);
                        continue;
                    }
                    else {
                        dataItemIdentifier.setIdentifier("[" + ( //$NON-NLS-1$
                            ((ROLAPLevel)projectedColumns.get(projectedPos) ).getMetaLevel().getLevelKeys().get(0) ).getName() 
                            + "]"); //$NON-NLS-1$
                        continue;
                    }
                }
               
                //
                // add level not on the grain
                //
                String dataItemRefLevelName = levelToColumnRefLevel.get(forLevel);
                if (dataItemRefLevelName == null && measure instanceof DMRMeasure) {
                    String levelExpression = ((DMRLevel)forLevel).getQueryItemExpressionForKey();
                    alreadyAddedExpression.add(levelExpression);
                    dataItemRefLevelName = 
                        DMRUtilities.findDataItem(selection, levelExpression); 
                }
                if (dataItemRefLevelName == null) {
                    // Post-increment means the first level created gets columnRefLevel0; the name
                    // is cached so later steps reuse it.
                    dataItemRefLevelName = COLUMN_REF_LEVEL + columnIdxRef++ ;
                    levelToColumnRefLevel.put(forLevel, dataItemRefLevelName);
                    
                    //
                    // add level
                    //
                    IXQEQueryNode dataItemRefLevel = nodeFactory
                        .createNode(V5NodeTypeEnum.DATAITEM);
                    dataItemRefLevel.setPropertyValue("name", dataItemRefLevelName); //$NON-NLS-1$
                    selection.addChild(dataItemRefLevel);
                    IXQEQueryNode expression = nodeFactory
                        .createNode(V5NodeTypeEnum.EXPRESSION);
                    dataItemRefLevel.addChild(expression);
                    // In stream mode the level is read from its stream column and must be in the
                    // position map. Otherwise DMR uses the level's key expression and ROLAP uses
                    // the query item of the first key attribute.
                    if ( metadataToPosition.size()>0) {
                        // refer to the level's column in the data stream
                        int pos = metadataToPosition.get(forLevel).intValue();
                        expression.setPropertyValue("expression", DATASTREAM_COLMUN_PREFIX + pos + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else {
                        String levelExpression = null;
                        if (measure instanceof DMRMeasure) {
                            levelExpression = ((DMRLevel)forLevel).getQueryItemExpressionForKey();
                        }
                        else {
                            ROLAPMetaAttribute levelKeyAttrib = 
                                ( (ROLAPLevel)forLevel).getMetaLevel().getLevelKeys().get(0);
                            levelExpression = levelKeyAttrib.getQueryItem();
                        }
                        expression.setPropertyValue("expression", levelExpression); //$NON-NLS-1$
                    }
                }
                dataItemIdentifier.setIdentifier("[" + dataItemRefLevelName + "]");    //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The finished summary becomes the operand of the next step, and after the last step
            // it is the return value.
            aggrExpression = currentAggrExpression;
        }
        return aggrExpression;
    }
    
    private static String getMeasureAggregate( String measureAggregate, IAggregateRule[] rules, 
            AggregationMethodEnum aggMethod, int currentAggregation) {
        // Method 1: step -1 uses the measure's aggregate and step i uses rule i. Methods 2 and 3:
        // step i uses rule i+1 and the last step uses the measure's aggregate. With rules [r0,
        // r1], method 1 gives measure, r0, r1 from inner to outer, and method 2 gives r0, r1,
        // measure. With no rules, both return the measure's aggregate.
        switch( aggMethod) {
        case AGG_METHOD_1:
            if (currentAggregation < 0) {
                return measureAggregate; 
            }
            else {
                return rules[currentAggregation].getAggregate().toV5Type();
            }
            
        case AGG_METHOD_2:
        case AGG_METHOD_3:
            if (currentAggregation == rules.length-1) {
                return measureAggregate;
            }
            else {
                return rules[currentAggregation+1].getAggregate().toV5Type();
            }
        // Reached by none of the three current constants, since each has a case above.
        default:
            return null;
        }

    }

    public static V5ValueSummaryFunction buildAggregateExpression( 
            PlanningEnvironment planEnv, 
            IXQEQueryNode selection, 
            IXQEQueryNode dataItem,
            List<ROLAPMetaAttribute> projectedColumns, 
            IAggregateMeasure measure)
    {
        // Variant that works on ROLAP meta attributes (columns) rather than levels. It has no
        // data-stream mode, and its rule pairing matches method 1: the measure's aggregate
        // innermost, then rule i at step i.
        ICube cube = measure.getDimension().getCube();
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();
        String dataItemName = (String) dataItem
                .getPropertyValue("name"); //$NON-NLS-1$
        V5ValueSummaryFunction aggrExpression = null;
        IAggregateRule[] rules = measure.getAggregateRules();
        // Same fallback to the model aggregate as the level-based overload.
        String measureAggregate = measure.getV5AggregateAttribute();
        if ( isNoneCalculatedOrAutomaticAggregate(measureAggregate) ) {
            measureAggregate = measure.getV5AggregateForModelAggregate();
        }
        //
        // calculate level for aggregate
        //
        List<ROLAPMetaAttribute> projMetadataMeasureAggrGrain = new ArrayList<ROLAPMetaAttribute>();
        // The projected columns alone form the base grain; no parent expansion is done here.
        projMetadataMeasureAggrGrain.addAll(projectedColumns);
        
        HashMap<ROLAPMetaAttribute, String> columnToDataItemRef = new HashMap<ROLAPMetaAttribute, String>();
        int columnIdxRef = 0;
        // Same nesting as the level-based overload: step -1 is innermost, and each later step
        // wraps the previous summary.
        for (int currentAggregation = -1; currentAggregation < rules.length; currentAggregation++) {
            //
            // add all dataItem found on the scope of current aggregate 
            // 
            List<ROLAPMetaAttribute> measureAggrGrain = new ArrayList<ROLAPMetaAttribute>();
            measureAggrGrain.addAll(projMetadataMeasureAggrGrain);
            // Every dimension reference of each later rule adds key columns to the grain. Unknown
            // dimensions are skipped. The convergence level of the meta dimension is used when
            // there is one, otherwise the meta level of the dimension's last level, and all key
            // attributes of that level are added.
            for (int aggrRuleIdx = currentAggregation+1; aggrRuleIdx < rules.length; aggrRuleIdx++) {
                IAggregateRule rule = rules[aggrRuleIdx];
                String[] dimReferences = ((ROLAPAggregationRule)rule).getDimensionRefs();
                if (dimReferences != null) {
                    for (String dimRef : dimReferences) {
                        IDimension aggrRuleDimension = null;
                        aggrRuleDimension = cube.getDimension(dimRef);
                        if ( aggrRuleDimension != null) {
                            ROLAPMetaLevel metaLevel = null;
                            ROLAPMetaDimension metaDim = ((ROLAPDimension)aggrRuleDimension).getMetaDimension();
                            if ( metaDim != null) {
                                metaLevel  = metaDim.getConvergenceLevel();
                            }
                            if (metaLevel == null) {
                                int nbrLevel = aggrRuleDimension.getLevelCount();
                                ROLAPLevel projLevel = (ROLAPLevel) aggrRuleDimension.getLevel(nbrLevel-1);
                                metaLevel = projLevel.getMetaLevel();
                            }
                            measureAggrGrain.addAll(metaLevel.getLevelKeys());
                        }
                    }
                }
            }
            //
            // aggregate expression
            //
            V5ValueSummaryFunction currentAggrExpression = (V5ValueSummaryFunction) 
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            // The aggregate in measureAggregate was set for this step: the measure's aggregate at
            // step -1, then rule i's aggregate assigned at the end of step i-1. No decompose flag
            // is passed, so the "calculated" marker is never set here.
            convertAggregateNameToV5AggregateFunctionSubtype(planEnv, measure.getUniqueName(), 
                    measureAggregate, 
                    currentAggrExpression, measure.getDataType());
            if ( aggrExpression == null) {
                //
                // add as first children
                //
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                currentAggrExpression.addChild(dataItemIdentifier);
                String dataItemRefName = dataItemName + REF_MEASURE;
                dataItemIdentifier.setIdentifier("[" + dataItemRefName + "]");             //$NON-NLS-1$ //$NON-NLS-2$
                //
                // add measure to select of v5
                //
                IXQEQueryNode dataItemRefMeasure = nodeFactory
                .createNode(V5NodeTypeEnum.DATAITEM);
                dataItemRefMeasure.setPropertyValue("name", dataItemRefName); //$NON-NLS-1$
                selection.addChild(dataItemRefMeasure);

                //
                // Indirect expression from measure (without name)
                //
                IXQEQueryNode expression = nodeFactory
                    .createNode(V5NodeTypeEnum.EXPRESSION);
                dataItemRefMeasure.addChild(expression);

                expression.setPropertyValue("expression",  //$NON-NLS-1$
                        measure.getQueryItemExpression(planEnv));

            }
            else {
                currentAggrExpression.addChild(aggrExpression);
            }
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) 
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            currentAggrExpression.addChild(forClause);
            for (ROLAPMetaAttribute forColumn: measureAggrGrain) {
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
                forClause.addChild(dataItemIdentifier);
                // A projected column is referenced by its parent-qualified query name in brackets,
                // with no extra data item.
                int projectedPos = projectedColumns.indexOf(forColumn);
                if ( projectedPos >= 0) {
                    dataItemIdentifier.setIdentifier(
                            "[" + (projectedColumns. //$NON-NLS-1$
                            get(projectedPos).getParentQualifiedQueryName()) + "]"); //$NON-NLS-1$
                    continue;
                }
                // Other columns get one generated data item each, cached by column across steps
                // and holding the column's query item.
                String dataItemRefName = columnToDataItemRef.get(forColumn);
                if (dataItemRefName == null ) {
                    dataItemRefName = COLUMN_REF_LEVEL + columnIdxRef++ ;
                    columnToDataItemRef.put(forColumn, dataItemRefName);
                    
                    //
                    // add level
                    //
                    IXQEQueryNode dataItemRef = nodeFactory
                        .createNode(V5NodeTypeEnum.DATAITEM);
                    dataItemRef.setPropertyValue("name", dataItemRefName); //$NON-NLS-1$
                    selection.addChild(dataItemRef);
                    IXQEQueryNode expression = nodeFactory
                        .createNode(V5NodeTypeEnum.EXPRESSION);
                    dataItemRef.addChild(expression);
                    String columnExpression = forColumn.getQueryItem();
                    expression.setPropertyValue("expression", columnExpression); //$NON-NLS-1$
                }
                dataItemIdentifier.setIdentifier("[" + dataItemRefName + "]");    //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Prepares the next step's aggregate from the next rule; after the last rule, nothing
            // is changed.
            if (currentAggregation+1 < rules.length) {
                measureAggregate = rules[currentAggregation+1].getAggregate().toV5Type();
            }
            aggrExpression = currentAggrExpression;
        }
        return aggrExpression;
    }
    
    /**
     * Returns true if the aggregate is null, "none", "calculated" or "automatic".
     * 
     * @param aggregate - aggregate string
     */
    public static boolean isNoneCalculatedOrAutomaticAggregate(String aggregate) {
        // Comparison is exact and case-sensitive, so "None" or "Automatic" return false.
        if (   aggregate == null || aggregate.equals(NONE) 
                || aggregate.equals("calculated") //$NON-NLS-1$
                || aggregate.equals("automatic")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }
    public static void convertAggregateNameToV5AggregateFunctionSubtype(
            PlanningEnvironment planningEnvironment, 
            String itemName,
            String aggregateName, 
            V5ValueSummaryFunction v5Node,
            IDataType dataType){
        // Delegates with the decompose flag off, so this form never sets the "calculated" marker.
        convertAggregateNameToV5AggregateFunctionSubtype(planningEnvironment, itemName, aggregateName, v5Node, dataType,false);
    }
    public static void convertAggregateNameToV5AggregateFunctionSubtype(
            PlanningEnvironment planningEnvironment, 
            String itemName,
            String aggregateName, 
            V5ValueSummaryFunction v5Node,
            IDataType dataType,
            boolean setDecomposeFlag) 
    {
        // The pair holds the subtype as an Integer first and the distinct flag as a Boolean
        // second; aggregateName must not be null, as it is dereferenced here and below.
        Pair v5AggregateFunctionSubtype = convertAggregateNameToV5AggregateFunctionSubtype(
                aggregateName, dataType);
        Integer aggSubType = (Integer)v5AggregateFunctionSubtype.getFirst();
        v5Node.setSubType(aggSubType);
        v5Node.setDistinct((Boolean) v5AggregateFunctionSubtype.getSecond());
               
        //add decompose flag to node
        if (setDecomposeFlag && "calculated".equals(aggregateName) && aggSubType.intValue() == 0) { //$NON-NLS-1$
            v5Node.setPropertyValue("calculated", Boolean.TRUE); //$NON-NLS-1$
        }
        
        //add warning if automatic
        if (   aggregateName.equals(AggregateTypeEnum.UNSUPPORTED.toV5Type())
            || aggregateName.equals(AggregateTypeEnum.UNKNOWN.toV5Type())
            || aggregateName.equals("notApplicable")) { //$NON-NLS-1$
            RQPUtilities.appendDefaultToAutomaticWarningMessage(planningEnvironment, itemName, v5Node);
        }       
    }
    
    public static Pair convertAggregateNameToV5AggregateFunctionSubtype(
            String aggregateName,
            IDataType dataType) 
    {
        // Any name not matched below keeps this default. Names are case-sensitive except for the
        // listed lowercase spellings. "none" and "first" share the subtype of min, "last" shares
        // that of max, and only the count-distinct names set distinct.
        int subtype = 9; // sum
        boolean distinct = false;
        if (aggregateName.equals("sum") || aggregateName.equals("total")) { //$NON-NLS-1$ //$NON-NLS-2$
            subtype = 9;
        } else if (aggregateName.equals("count")) { //$NON-NLS-1$
            subtype = 2;
        } else if (aggregateName.equals("countDistinct") //$NON-NLS-1$
                || aggregateName.equals("countdistinct")) { //$NON-NLS-1$
            subtype = 2;
            distinct = true;

        } else if (aggregateName.equals("min") //$NON-NLS-1$
                || aggregateName.equals("minimum") //$NON-NLS-1$
                || aggregateName.equals("none") //$NON-NLS-1$
                || aggregateName.equals("first")) { //$NON-NLS-1$
            subtype = 6;
        } else if (aggregateName.equals("max") //$NON-NLS-1$
                || aggregateName.equals("maximum") //$NON-NLS-1$
                || aggregateName.equals("last")) { //$NON-NLS-1$
            subtype = 4;
        } else if (aggregateName.equals("avg") //$NON-NLS-1$
                || aggregateName.equals("average")) { //$NON-NLS-1$
            subtype = 1;
        } else if (aggregateName.equals("median")) { //$NON-NLS-1$
            subtype = 5;
        } else if (aggregateName.equals("standardDeviation") //$NON-NLS-1$
                || aggregateName.equals("standarddeviation")) { //$NON-NLS-1$
            subtype = 7;
        } else if (aggregateName.equals("variance")) { //$NON-NLS-1$
            subtype = 10;           //aggregandFunction_VARIANCE   
        } else if (aggregateName.equals("calculated")) { //$NON-NLS-1$
            subtype = 0;
        } else if (   aggregateName.equals(AggregateTypeEnum.UNSUPPORTED.toV5Type())
                   || aggregateName.equals(AggregateTypeEnum.UNKNOWN.toV5Type())
                   || aggregateName.equals("notApplicable")) { //$NON-NLS-1$
            // The subtype is chosen from the data type, so two items with the same unsupported
            // aggregate name can get different subtypes.
            subtype = RQPUtilities.getDefaultAggregateBasedOnDataType(dataType);
        }
        
        return new Pair(Integer.valueOf(subtype),Boolean.valueOf(distinct));
    }

    /**
     * Determine if an array of sets contains calculations.
     * 
     * @param aggSets -
     *            input Set array.
     * @param calculationSets -
     *            output boolean array. Return array parallel to the input Set
     *            array. It defines if there is a calculation set at its index.
     * @return -
     *         Flag if there is calculation at all.
     * 
     */
    public static boolean determineCalculationSets(Set[] aggSets, boolean[] calculationSets) {
        // Each flag is reset before the set is checked, so the same array can be reused across
        // rounds. Null sets stay false, and a set is flagged as soon as one tuple contains a
        // calculation. The flags array must be at least as long as aggSets.
        int aggSetIndex = 0;
        boolean containsCalcSet = false;
        while (aggSetIndex < aggSets.length) {
            calculationSets[aggSetIndex] = false;
            if (aggSets[aggSetIndex] == null) {
                aggSetIndex++;
                continue;
            }
            IIterator tupleIter = aggSets[aggSetIndex].iterator();
            while (tupleIter.hasNext()) {
                Tuple tuple = (Tuple) tupleIter.next();
                if (tuple.containsCalculation()) {
                    calculationSets[aggSetIndex] = true;
                    containsCalcSet = true;
                    break;
                }
            }
            aggSetIndex++;
        }

        return containsCalcSet;
    }

    public static boolean haveMembersOutOfMeasureScope(Set set, InterpreterContext interpreterContext,
        IMember[] measures, List<IMember> scopeMembers) throws InterpreterException {

        // Non-DMR cubes, a null set and a set without dimensions all give false at once, without
        // touching scopeMembers.
        if (!(interpreterContext.getCube() instanceof DMRCube) ) {
            return false;
        }
        if ( set == null) {
            return false;
        }
        IDimension[] setDimensions = set.getDimensions();
        if ( setDimensions.length == 0 ) {
            return false;
        }
        // Only the first tuple is examined for each dimension of the set.
        Tuple tuple = (Tuple) set.getTuple(0);
        for (int j = 0; j < setDimensions.length; j++) {
            for (int k = 0; k < measures.length; k++) {
                // Calculated and manual measures are skipped; the other measures are cast to
                // DMRMeasure, so they must be of that type.
                if ( measures[k] instanceof CalculatedMember) {
                    continue;
                }
                if (((DMRMeasure)measures[k]).isManual()) {
                    continue;
                }
                //check if member inside scope
                IMember member = tuple.getMember(setDimensions[j]);
                ILevel memberLevel = member.getLevel();
                ILevel scopeLevel = V5QueryOverTabularStream.getLowestLevelFromScope(((IMeasure) measures[k]), memberLevel);
                int scopeLevelInd = scopeLevel.getIndex();
                int memberLevelInd = memberLevel.getIndex();

                // A member whose level index is above the lowest scope level's index is finer than
                // the measure's scope. Its parents are climbed until the index is no longer
                // greater; with scope index 2 and member index 4, the member at index 2 is
                // recorded. Reaching a null parent records nothing.
                if (scopeLevelInd < memberLevelInd) {
                    //out of scope
                    IMember scopeMember = member;
                    while (scopeLevelInd < memberLevelInd) {
                        scopeMember = scopeMember.getParent();                            
                        if (scopeMember == null) 
                            break;                            
                        memberLevelInd = scopeMember.getLevel().getIndex();
                    }   
                    if (scopeMember != null) 
                        scopeMembers.add(scopeMember);
                }
            }                
        }
        // The result reflects the whole list, so entries the caller passed in also make it true.
        if (scopeMembers.isEmpty()) {
            return false;
        }        
        return true;
    }

    public static boolean checkMembersHaveSameParent(Set aggregateSet) {
        // A null set or one without hierarchies returns false. Otherwise, for each hierarchy, the
        // parents of all members are compared with equals against the first parent found.
        if (aggregateSet == null) return false;
        IHierarchy[] setHierarchies = aggregateSet.getHierarchies();
        if (setHierarchies.length == 0) return false;
        for (int j = 0; j < setHierarchies.length; j++) {
            IMember[] members = aggregateSet.getMembers(setHierarchies[j]);
            IMember parent = null;
            for(IMember member : members) {
                if (parent == null) {
                    parent = member.getParent();
                }
                else {                    
                    if (!member.getParent().equals(parent)) {
                        return false; //not all members have the same parent
                    }
                }
            }
        }
        return true;
    }
    
    public static boolean sameLevel(IMember[] members){
        // An empty array returns true. Otherwise every member's level is compared with equals
        // against the first member's level.
        ILevel level = null;
        for(IMember member : members) {
            if (level == null) {
                level = member.getLevel();
            }
            else {                    
                if (!member.getLevel().equals(level)) {
                    return false; //not all members have the same level
                }
            }
        }
        return true;
    }

    /**
     * Find the levels of the hierarchies that have more than one member in an aggregate.
     * 
     * @param aggregateSet
     * @return
     */
    public static HashSet<ILevel> getAggregateLevels(Set aggregateSet) {
        // All the aggregate levels, the ones with more than 1 member
        HashSet<ILevel> aggregateLevels = new HashSet<ILevel>();
        
        // Members and levels are gathered by tuple position, so position i of every tuple must
        // belong to hierarchy i of the set.
        IHierarchy[] hiers = aggregateSet.getHierarchies();
        HashSet<ILevel>[] levelsSets = new HashSet[hiers.length];
        HashSet<IMember>[] membersSets = new HashSet[hiers.length];
        for (int i=0; i< membersSets.length; i++) {
            membersSets[i]= new HashSet<IMember>();
            levelsSets[i] = new HashSet<ILevel>();
        }
        

        IIterator it = aggregateSet.iterator();

        while (it.hasNext()) {
            Tuple t = (Tuple) it.next();
            for (int i = 0; i < t.size(); i++) {
                IMember member = t.getMember(i);
                // unique member set
                membersSets[i].add(member);
                // unique level set 
                levelsSets[i].add(member.getLevel());
            }
        }
        
        // A hierarchy with more than one distinct member contributes every level seen on it. With
        // members A and B at one level on one hierarchy and a single member on another, only that
        // first level is returned.
        int[] hierCardinality = new int[hiers.length];
        
        for (int i = 0; i < membersSets.length; i++) {
            hierCardinality[i] = membersSets[i].size();
        }
        for (int i = 0; i < hierCardinality.length; i++) {
            // if more than one member per hiearchy
            if (hierCardinality[i] > 1) {
                // add all the levels to levels with more than one member
                aggregateLevels.addAll(levelsSets[i]);
            }
        }
        return aggregateLevels;
    }    
    
    public static List<ArrayListInt> findDifferentSelections(int selectionXIndex, Object[][] allSelections, 
            HashSetInt selectionsCombined) {
        
        // Compares the row at selectionXIndex with every row and returns, for each row, the
        // hierarchy positions where it differs. The output stays parallel to allSelections: null
        // rows and rows already combined get empty lists.
        List<?> thisSelection = Arrays.asList(allSelections[selectionXIndex]);
        List<ArrayListInt> differentSelections = new ArrayList<ArrayListInt>();
        
        for (int j = 0; j < allSelections.length; j++) {
            ArrayListInt differentColumns = new ArrayListInt();
            
            if (allSelections[j] == null) {
                differentSelections.add(differentColumns); 
            }
            else {
                if (!selectionsCombined.contains(j)) {
                    for (int k = 0; k < thisSelection.size(); k++) {
                        
                        // A single member against a list always differs.
                        if ( (thisSelection.get(k) instanceof IMember && allSelections[j][k] instanceof ArrayList) || 
                                (thisSelection.get(k) instanceof ArrayList && allSelections[j][k] instanceof IMember)) {
                            differentColumns.add(k);
                        }
                        else if (thisSelection.get(k) instanceof IMember && allSelections[j][k] instanceof IMember){
                            // Two single members differ unless they are the same object.
                            if( ((IMember) thisSelection.get(k)) != ( ((IMember)allSelections[j][k]) ) ) {
                                                        differentColumns.add(k);
                            }
                        }
                        else {
                            // Two lists differ if their sizes differ, or if any member of the
                            // other row is not contained in this row's list; order does not
                            // matter.
                            if ( ((List<?>)thisSelection.get(k)).size() != ((List<?>)allSelections[j][k]).size() ){
                                differentColumns.add(k);
                            }
                            else {
                                Iterator<Object> membersIt = CollectionCast.<Object>uncheckedCast(
                                        (List<?>)allSelections[j][k]).iterator();
                                List<?> column = ((List<?>)thisSelection.get(k));
                                while (membersIt.hasNext()) {
                                    if (!column.contains(membersIt.next())) {
                                        differentColumns.add(k);
                                        break;
                                    }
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
    
    public static List<List<Object>> getSelectionCombinations(Set[] aggSets, 
            HashSet<ILevel> aggregateLevels, List<IHierarchy> hierarchies, MultiValueMap combinationToSetIndex) {
        // Passes a null cube, which is what removeInvalidTuples then receives.
        return getSelectionCombinations(null, aggSets, aggregateLevels, hierarchies, combinationToSetIndex);
    }

    public static List<List<Object>> getSelectionCombinations(ICube cube, Set[] aggSets, 
            HashSet<ILevel> aggregateLevels, List<IHierarchy> hierarchies, MultiValueMap combinationToSetIndex) {
        
        List<List<Object>> combinations = new ArrayList<List<Object>>();        
        // Builds the rows from aggSets; note that getSelectionsByHierarchies writes the validated
        // sets back into aggSets.
        Object[][] selectionsByHierarchy = getSelectionsByHierarchies(cube, aggSets, hierarchies);
        HashSetInt selectionsAlreadyCombined = new HashSetInt();
        
        for (int i = 0; i < selectionsByHierarchy.length; i++) {
            
            // Rows that are null, or already merged into an earlier combination, start no
            // combination of their own.
            if (selectionsByHierarchy[i] == null || selectionsAlreadyCombined.contains(i) ) {
                continue;
            }
            
            // The row's array becomes the new combination; its entries are replaced in place when
            // other rows are merged into it.
            List<Object> combination = Arrays.asList(selectionsByHierarchy[i]);
            selectionsAlreadyCombined.add(i);
            combinations.add(combination);
            // Maps the combination's index to the row index; the multi-value map lets rows merged
            // later be added under the same combination index.
            combinationToSetIndex.put(combinations.size()-1, i);

            List<ArrayListInt> differentSelections = findDifferentSelections(i, selectionsByHierarchy, selectionsAlreadyCombined);
            
            //Combine selections only on one hierarchy.
            //Find what hierarchy has the most number of different selections of one.
            //The differentSelections array is a list of lists where each list defines what hierarchies have a different set than
            //   the current combination index i. [ [] [1] [0] [3] [0] []
            int[] oneDifferentCounter = new int[hierarchies.size()];

            // Counts, per hierarchy, the rows that differ from the new combination on that
            // hierarchy alone. With difference lists [[], [1], [0], [1], [0, 2]], hierarchy 0
            // counts 1 and hierarchy 1 counts 2.
            for (int k = 0; k < differentSelections.size(); k++) {
                if (differentSelections.get(k).size() == 1) {
                    oneDifferentCounter[differentSelections.get(k).get(0)]++;
                }
            }
            
            // The hierarchy with the highest count wins, the earliest one on ties, and hierarchy 0
            // when no row differs on exactly one. In the example above, hierarchy 1 is chosen.
            int optimalHierarchy = 0;
            int maxCount = 0;
            for (int k = 0; k < oneDifferentCounter.length; k++) {
                if (oneDifferentCounter[k] > maxCount) {
                    optimalHierarchy = k;
                    maxCount = oneDifferentCounter[k];
                }
            }
            
            addSetSelectionsToCombination(selectionsByHierarchy, selectionsAlreadyCombined, 
                    combinations, combinationToSetIndex, aggregateLevels, differentSelections, optimalHierarchy);
        }
        
        return combinations;
    }
    
    public static Set getAggregateSet(Set aSet, IHierarchy[] aggHierarchies) {
        List<ITupleList> childTupleLists = new ArrayList<ITupleList>();
        // Takes the distinct members of each given hierarchy and cross joins them. Members {a, b}
        // on the first hierarchy and {x} on the second give tuples a×x and b×x, in the order of
        // aggHierarchies.
        for (IHierarchy hier : aggHierarchies) {
            childTupleLists.add(SingleHierarchySimpleTupleList.construct(aSet.getMembers(hier)));
        }
        Set aggregateSet = new Set(CrossJoinTupleList.construct(childTupleLists));
        return aggregateSet;
    }

    
    /**
     * Groups the sets by their aggregate part. Each aggregate set maps to lists of context tuples,
     * one list per combination of member levels. Null is returned when no aggregate hierarchy is
     * given or when any set's context part has more than one tuple.
     */
    public static HashMap<Set, List<List<Tuple>>> getExecutionSets(Set[] aggSets, IHierarchy[] aggHierarchies) {
        // {Aggregate Set} -> [ [ContextSet] [ContextSet] ]
        
        if (aggHierarchies.length == 0) {
            return null;
        }
        HashMap<Set, List<List<Tuple>>> executionSets = new HashMap<Set, List<List<Tuple>>>();

        for (Set aSet : aggSets) {
            if ( aSet == null) {
                continue;
            }
            // Sets that are null or whose aggregate part is empty are skipped and never appear in
            // the map.
            Set aggregateSet = getAggregateSet(aSet, aggHierarchies);
            
            if (aggregateSet.isEmpty()) {
                continue;
            }
            
            // the context must be one unique row
            Set contextSet = new Set(((Set)aSet.removeHierarchies(aggHierarchies, false)).getTupleList());
            // Removing the aggregate hierarchies must leave one context tuple; several tuples make
            // the whole call return null.
            if (contextSet.size() > 1) {
                return null;
            }
            Tuple contextTuple = (Tuple) contextSet.getTuple(0l);
            
            // The map is keyed by the aggregate Set, so grouping relies on equality and hashing of
            // Set.
            List <List<Tuple>> contextSets = executionSets.get(aggregateSet);
            if (contextSets != null) {
                // A context tuple joins the first list whose first tuple has, on each of its
                // hierarchies, a member at an equal level; otherwise it starts a new list. Tuples
                // at the same levels therefore share a list.
                boolean bMatchedSameLevelContextSet = false;
                for (List<Tuple> aContextSet : contextSets) {
                    boolean bSameLevel = true;
                    Tuple tuple = aContextSet.get(0);
                    for (IHierarchy tupleHier : tuple.getHierarchies()) {
                        ILevel level = contextTuple.getMember(tupleHier).getLevel();
                        if ( !level.equals(tuple.getMember(tupleHier).getLevel()) ) {
                            bSameLevel = false;
                            break;
                        }
                    }
                    if (bSameLevel) {
                        aContextSet.add(contextTuple);
                        bMatchedSameLevelContextSet = true;
                        break;
                    }
                }
                if (!bMatchedSameLevelContextSet) {
                    List<Tuple> aContextSet = new ArrayList<Tuple>();
                    aContextSet.add(contextTuple);
                    contextSets.add(aContextSet);
                }
            }
            else {
                contextSets = new ArrayList<List<Tuple>>();
                List<Tuple> aContextSet = new ArrayList<Tuple>();
                aContextSet.add(contextTuple);
                contextSets.add(aContextSet);
            }
            // The entry is put back on every pass, which stores a newly created list and leaves an
            // existing one in place.
            executionSets.put(aggregateSet,contextSets);
        }
        return executionSets;
    }
    
    //now need to separate the different selections into their own combinations
    private static void addSetSelectionsToCombination(Object[][] selectionsByHierarchy, 
            HashSetInt selectionsAlreadyCombined, List<List<Object>> combinations, MultiValueMap combinationToSetIndex, 
            HashSet<ILevel> aggregateLevels, List<ArrayListInt> differentSelections, int optimalHierarchy) 
    {
        // Merges into the most recent combination those rows that differ from it only on
        // optimalHierarchy, one row at a time.
        int currentCombinationInd = combinations.size()-1;
        List<Object> currentCombination = combinations.get(currentCombinationInd);
         
        // Only rows whose single difference lies on optimalHierarchy are considered; other rows
        // stay free to start their own combinations.
        for (int selection = 0; selection <differentSelections.size(); selection++) {
            if (differentSelections.get(selection).size() == 1 && 
                    differentSelections.get(selection).get(0) == optimalHierarchy) {
                int hierarchyInd = differentSelections.get(selection).get(0); 
                boolean combine = true;                //check to see if the combination can be combined
                
                // Case where the row holds a list of members on this hierarchy.
                if (! (selectionsByHierarchy[selection][hierarchyInd] instanceof IMember)) {
                    List<IMember> selections = (List<IMember>) selectionsByHierarchy[selection][hierarchyInd];
                    
                    // The "selections" are added to another selection (with different set index) 
                    // of the hierarchy true member level. The member level should be at most the same as
                    // the lowest level with members varying on the hierarchy on other selections
                    
                    if (selections.size() > 0) {
                        IMember member1 = selections.get(0);
                        // If the first member's level is already an aggregate level, the method
                        // returns at once, and no later row is merged into this combination
                        // either.
                        if (aggregateLevels.contains(member1.getLevel())) {
                            // member level is already an aggregate level
                            return;
                        }
                    }
                    
                    // First pass: merging is allowed only if every member is at the same level
                    // object as the combination's entry, meaning its single member or the first
                    // member of its list.
                    Iterator<IMember> membersIt = selections.iterator(); 
                    while (membersIt.hasNext()) {
                        IMember member = membersIt.next();
                        if (currentCombination.get(hierarchyInd) instanceof List<?>) {
                            IMember member0 = ((List<IMember>)currentCombination.get(hierarchyInd)).get(0);
                            if (member0.getLevel() != member.getLevel()) {
                                combine = false;
                                break;
                            }
                            continue;
                        }
                        
                        //The combination holds a single member for this hierarchy
                        IMember member0 = (IMember)currentCombination.get(hierarchyInd);
                        if (member0.getLevel() != member.getLevel()) {
                            combine = false;
                            break;
                        }
                    }
                    // Second pass: members not already present are added, and a single member is
                    // replaced by a list holding it and the new ones. An empty list of selections
                    // merges nothing but still counts as combined.
                    if (combine) {
                        membersIt = selections.iterator();
                        while (membersIt.hasNext()) {
                            IMember member = membersIt.next();
                            if (currentCombination.get(hierarchyInd) instanceof List<?>) {
                                if (!((List<IMember>)currentCombination.get(hierarchyInd)).contains(member)) {
                                    List<IMember> list = ((List<IMember>)currentCombination.get(hierarchyInd));
                                    list.add(member);
                                    currentCombination.set(hierarchyInd, list);
                                }
                                continue;
                            }
                            
                            //The combination holds a single member for this hierarchy; replace it by a list
                            IMember member0 = (IMember)currentCombination.get(hierarchyInd);
                            List<IMember> list = new ArrayList<IMember>();
                            list.add(member0);
                            if (!list.contains(member)) {
                                list.add(member);
                            }
                            currentCombination.set(hierarchyInd, list);
                        }
                    }
                }
                else {
                    // Case where the row holds one member on this hierarchy.
                    IMember selectionMember = (IMember)selectionsByHierarchy[selection][hierarchyInd];
                    // A measure, or a member at an aggregate level, stops all further merging into
                    // this combination.
                    if (selectionMember instanceof IMeasure || 
                            aggregateLevels.contains(selectionMember.getLevel())) {
                        // member of an aggregate level
                        // or IMeasure
                        return;
                    }
                    //need to check to make sure that the member at this level can be combined with this one
                    if (currentCombination.get(hierarchyInd) instanceof ArrayList<?>) {
                        // A matching level appends the member to the list without a duplicate
                        // check; a different level blocks the merge.
                        IMember member0 = ((ArrayList<IMember>)currentCombination.get(hierarchyInd)).get(0);
                        if (member0.getLevel() == selectionMember.getLevel()) {
                            ((List<IMember>)currentCombination.get(hierarchyInd)).add(selectionMember);
                        }
                        else {
                            combine = false;
                        }
                    }
                    else {
                        // A single entry at the same level is replaced by a two-member list; a
                        // different level blocks the merge.
                        IMember member0 = (IMember)currentCombination.get(hierarchyInd);
                        if (member0.getLevel() == selectionMember.getLevel()) {
                            List<IMember> list = new ArrayList<IMember>();
                            list.add(member0);
                            list.add(selectionMember);
                            currentCombination.set(hierarchyInd, list);
                        }
                        else {
                            combine = false;
                        }
                    }
                }
                // A merged row is recorded under the combination's index and marked combined, so
                // it starts no combination of its own.
                if (combine) {
                    combinationToSetIndex.put(currentCombinationInd,  selection);
                    selectionsAlreadyCombined.add(selection);
                }
            }
        }
    }
    
    private static Object[][] getSelectionsByHierarchies(ICube cube, Set[] aggSets, List<IHierarchy> hierarchies) {
        
        // Returns one row per set and one entry per hierarchy. A hierarchy with exactly one member
        // holds that IMember, and any other count, including zero, holds a mutable ArrayList of
        // the members.
        Object[][] selectionsByHierarchy = (Object[][]) ArrayCast.uncheckedCast(
                new Object[aggSets.length][hierarchies.size()]);
        
        for (int j = 0; j < aggSets.length; j++){                
            // remove tuples with invalid combinations
            if (aggSets[j] != null && !aggSets[j].isEmpty()) {
                // Invalid tuples are removed first, and the result is written back into aggSets,
                // so the caller's array changes.
                aggSets[j] = aggSets[j].removeInvalidTuples(cube, /* pValidateTuples */ null);
            }
            
            if (aggSets[j] != null && !aggSets[j].isEmpty()) {
                for (int i = 0; i < hierarchies.size(); i++){
                    IHierarchy hier = hierarchies.get(i);
                    IMember[] mems = aggSets[j].getMembers(hier);
                    if (mems.length == 1) {
                        selectionsByHierarchy[j][i] = mems[0];
                    }
                    else {
                        selectionsByHierarchy[j][i] = new ArrayList<IMember>(Arrays.asList(mems));
                    }
                }
            } else { // aggSets[j] is null or empty
                // A set that is null, or empty after validation, becomes a null row, which later
                // steps skip.
                selectionsByHierarchy[j] = null;
            }
        }
        return selectionsByHierarchy;
    }
    
    /**
     * Check if members are at same level
     * @param tuple1
     * @param tuple2
     * @return
     */
    public static boolean areMembersAtSameLevels(Tuple tuple1, Tuple tuple2) {
        // For tuple1 and tuple2 with different hierarchies => return false
        if (tuple1.getHierarchies().length != tuple2.getHierarchies().length) {
            return false;
        }
        // For tuple1 and tuple2 with different level members in a
        // hierarchy => return false
        IHierarchy[] hierarchies = tuple1.getHierarchies();
        for (IHierarchy hierarchy : hierarchies) {
            IMember member1 = tuple1.getMember(hierarchy);
            ILevel level1 = member1.getLevel();
            // Each of tuple1's hierarchies is looked up in tuple2. A missing member leaves level2
            // null, and equals against null returns false under the usual equals contract, so the
            // tuples then count as different.
            ILevel level2 = null;
            IMember member2 = tuple2.getMember(hierarchy);
            if (member2 != null) {
                level2 = member2.getLevel();
            }
            if (!level1.equals(level2)) {
                return false;
            }
        }
        return true;
    }

}
