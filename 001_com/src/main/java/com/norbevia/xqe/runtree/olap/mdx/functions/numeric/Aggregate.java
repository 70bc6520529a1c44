package com.norbevia.xqe.runtree.olap.mdx.functions.numeric;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.virtual.VirtualMember;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;
import com.norbevia.xqe.runtree.olap.mdx.functions.MDXFunctionProcessorFactory;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPTM1ExternalAggregateStategy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAggregateStrategyDelegator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.util.OrdinalMath;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.CalculationPushdownUtility;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Defines the Aggregate function.
 * 
 */
public class Aggregate implements Function {

    /**
     * Name for the Aggregate function.
     */
    public static final String AGGREGATE_FUNCTION_NAME = "Aggregate"; //$NON-NLS-1$
 
    /**
     * String constant that represents a null aggregation type.
     */
    private static final String AGGREGATION_FUNCTION_NULL = "AGGREGATION_FUNCTION_NULL"; //$NON-NLS-1$

    /**
     * Sum Operator.
     */
    public static final int SUM_OPERATOR = 0;
    /**
     * Min Operator.
     */
    public static final int MIN_OPERATOR = 1;
    /**
     * Max Operator.
     */
    public static final int MAX_OPERATOR = 2;
    /**
     * Count Operator.
     */
    public static final int COUNT_OPERATOR = 3;
    /**
     * Avg Operator.
     */
    public static final int AVG_OPERATOR = 4;
    /**
     * Var Operator.
     */
    public static final int VAR_OPERATOR = 5;
    /**
     * StdDev Operator.
     */
    public static final int STDDEV_OPERATOR = 6;
    /**
     * Median Operator.
     */
    public static final int MEDIAN_OPERATOR = 7;
    /**
     * STDDEVP Operator.
     */
    public static final int STDDEVP_OPERATOR = 8;
    /**
     * VARP Operator.
     */
    public static final int VARP_OPERATOR = 9;
    /**
     * EXTERNAL Operator.
     */
    public static final int EXTERNAL_OPERATOR = 10;
    /**
     * UNSUPPORTED Operator.
     */
    public static final int UNSUPPORTED_OPERATOR = 11;
    /**
     * Maximum number of arguments.
     */
    public static final int MAX_NUMBER_OF_ARGUMENTS = 2;

    /**
     * New logger for errors.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", //$NON-NLS-1$
            "Exception", LogLevel.ERROR); //$NON-NLS-1$

    /**
     * Get Aggregation Type. Flag to distinguish whether we will decide the
     * aggregate type based on aggregate type of each individual measure or have
     * a single aggregate type for the whole aggregate.
     * 
     * @return The aggregate type.
     * @param m member
     */
    public int getAggregationType(IMember m) {
        // Decision order: external for DMR and non-virtual ROLAP cubes, then overridden by the
        // measure's regular aggregate for SUM, COUNT, MIN and MAX, then forced back to external if
        // any aggregate rule differs from that regular aggregate.
        int aggregationType = 0;

        ICube cube = m.getDimension().getCube();

        if ((cube instanceof DMRCube) || (cube instanceof ROLAPCube)) {

        	// if cube is DMRCube or a non-virtual ROLAPCube ---> External Aggregation
            if ((cube instanceof DMRCube) ||
                (cube instanceof ROLAPCube) && !((ROLAPCube) cube).isVirtual()) {
                aggregationType = EXTERNAL_OPERATOR;
            }
        	
            // Check the measure's aggregation rule
            AggregateTypeEnum aggrTypeEnum = m.getRegularAggregate();
            if (aggrTypeEnum == AggregateTypeEnum.SUM) {
                aggregationType = SUM_OPERATOR;
            } else if (aggrTypeEnum == AggregateTypeEnum.COUNT) {
                // COUNT maps to SUM because the counts are already stored per cell, so rolling
                // them up is a sum of counts.
                aggregationType = SUM_OPERATOR;
            } else if (aggrTypeEnum == AggregateTypeEnum.MIN) {
                aggregationType = MIN_OPERATOR;
            } else if (aggrTypeEnum == AggregateTypeEnum.MAX) {
                aggregationType = MAX_OPERATOR;
            }

            // Check aggregation rules for context dependency
            IAggregateRule[] aggregateRules = m.getAggregateRules();
            if (aggregateRules.length > 0) {
                //if context dependent, set the aggregation type to EXTERNAL_OPERATOR
                for (IAggregateRule  rule : aggregateRules ) {
                    // Any rule whose aggregate differs from the regular aggregate makes the result
                    // context dependent, so it is computed externally.
                    if (rule.getAggregate() != aggrTypeEnum) {
                        aggregationType = EXTERNAL_OPERATOR;
                        break;
                    }
                }
            }
        	
        } else if (cube instanceof LOLAPCube) {

        	// delegate aggregation rule to LOLAP cube
            AggregateTypeEnum aggregateTypeEnum = m.getRegularAggregate(); 
            aggregationType = getAggregationType(aggregateTypeEnum.toMDDSType());
        } else {
            // Otherwise use the member's AggregationType property
            aggregationType = getAggregationType("" + m.getProperty("AggregationType")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return aggregationType;
    }

    /**
     * Get aggregation type.
     * 
     * @return
     */
    public int getAggregationType(String aggregateTypeString) {
        int aggregationType;
        if (aggregateTypeString.equalsIgnoreCase("Sum")) { //$NON-NLS-1$
            aggregationType = SUM_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Count")) { //$NON-NLS-1$
            aggregationType = SUM_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Min")) { //$NON-NLS-1$
            aggregationType = MIN_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Max")) { //$NON-NLS-1$
            aggregationType = MAX_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Avg")) { //$NON-NLS-1$
            aggregationType = AVG_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Std")) { //$NON-NLS-1$
            aggregationType = STDDEV_OPERATOR;
        } else if (aggregateTypeString.equalsIgnoreCase("Var")) { //$NON-NLS-1$
            aggregationType = VAR_OPERATOR;
        } else { // Default if no aggregation type is found.
            aggregationType = SUM_OPERATOR;
        }
        return aggregationType;
    }

    /**
     * @see Function#getSubjectType()
     */
    @Override
    public Class<?> getSubjectType() {
        return String.class;
    }

    /**
     * @see Function#getArguments()
     */
    @Override
    public Class<?>[][] getArguments() {

        return new Class[][] { { String.class } };
    }

    /**
     * @see Function#getMaxNumberOfArguments()
     */
    @Override
    public int getMaxNumberOfArguments() {
        // Set Expression and Numeric Expression
        return MAX_NUMBER_OF_ARGUMENTS;
    }
    /**
     * @see Function#getReturnType()
     */
    @Override
    public Class<?> getReturnType() {
        return ResultSet.class;
    }

    /**
     * @see Function#getName()
     */
    @Override
    public String getName() {
        return AGGREGATE_FUNCTION_NAME;
    }

    /**
     * Get First Measure.
     * 
     * @param interpreterContext
     * @return The member (measure).
     */
    public IMember getFirstMeasure(InterpreterContext interpreterContext) {
        Dimension measuresDim = (Dimension) interpreterContext.getCube()
                .getMeasuresHierarchy().getDimension();
        Set contextSet = interpreterContext.getContextSet();
        IMember member = contextSet.getTuple(0).getMember(measuresDim);
        return member;
    }

    /**
     * Get all measures dimension members.
     * 
     * @param interpreterContext
     * @return the members.
     */
    public IMember[] getAllMeasuresDimensionMembers(
            InterpreterContext interpreterContext) {
        Dimension measuresDim = (Dimension) interpreterContext.getCube()
                .getMeasuresHierarchy().getDimension();
        Set contextSet = interpreterContext.getContextSet();
        IMember[] member = contextSet.getMembers(measuresDim);
        return member;
    }

    /**
     * Get op.
     * 
     * @return The operator.
     */
    public int getOp(Set[] sets, Object tupleSet,
            InterpreterContext interpreterContext) {
        int op = SUM_OPERATOR;
        IMember member = getFirstMeasure(interpreterContext);
        if (member != null && member instanceof Member) {
            op = getAggregationType((Member) member);
        }
        return op;
    }

    /**
     * Executes the Aggregate function.
     * 
     * @see Function#execute(Object, ParameterFetcher)
     */
    @Override
    public Object execute(Object subject, ParameterFetcher parameterFetcher)
            throws InterpreterException {
        //
        // Get the aggregation set Block
        //
        boolean isNameAggregate = getName().equals(
                Aggregate.AGGREGATE_FUNCTION_NAME);

        InterpreterContext interpreterContext = parameterFetcher
                .getInterpreterContext();

        int paramCount = parameterFetcher.getParameterCount();

        OrdinalMath ordinalMath = interpreterContext.getOrdinalMath();

        //DMR
        //Have to defer Custom Set Execution if the reference to it is the first argument
        //in the Aggregate function call and no measure is in context with aggregation rule
        
        if (isNameAggregate && interpreterContext.getCube() instanceof DMRCube) {
            // 501059 is the node type searched for in the first parameter's definition tree; the
            // set is deferred only when the top-level element found is a CustomSet.
            XNode setParameter = (XNode) parameterFetcher.getParameterDefinition(0);
            XMdxElement setParameterDefinition = (XMdxElement) setParameter.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXELEMENT, true);
            
            //If the top level set parameter definition is a CustomSet setParameterDefinition value will be CustomSet 
            if("CustomSet".equalsIgnoreCase(setParameterDefinition.getValue())){
                
                boolean calculationInContext = false;
                //If there are no calculated members in the set in context, then we have to defer custom set execution
                Set contextSet = interpreterContext.getContextSet();
                HashSet<IMember> calculatedMembersInContext = contextSet.getTupleList().getCalculatedMembers();
                
                // A calculated member whose unique name differs from the current interpreter
                // subject counts as a calculation in context and prevents deferral.
                for (IMember calc : calculatedMembersInContext){
                    if (!interpreterContext.getInterpreterSubject().equals(calc
                        .getUniqueName())) {
                        calculationInContext = true;
                        break;
                    }
                }
                
                //If only one measure is in context, defer execution
                //only if the measure does not have an aggregation rule
                if(!calculationInContext){
                    IHierarchy measuresHier = interpreterContext.getCube()
                    .getMeasuresHierarchy();
                    IMember[] measures = interpreterContext.getContextSet().getMembers(measuresHier);
                    
                    // Deferral needs exactly one measure in context and that measure must have no
                    // aggregation rules.
                    if(measures.length == 1 && measures[0].getAggregateRules().length == 0){
                        interpreterContext.setDeferCustomSetExecution(true);
                    }
                }
            }
        }
        
        Block paramBlock = (Block) parameterFetcher.getParameter(0);
        paramBlock = Caster.cast(paramBlock, Set.class, interpreterContext);
        
        // Set deferCustomSetExecution to false to allow for any other
        // CustomSets in the query to execute properly.
        interpreterContext.setDeferCustomSetExecution(false);
        
        if(isNameAggregate){
            Set aggregateSet = (Set)Caster.cast(paramBlock.first(), Set.class);
            Object block = returnInvalidAggregateOfMeasures(parameterFetcher, aggregateSet);
            if (block != null) {
                return block;
            }
        }
        
        // store whether the Essbase Unknown measure operator warning condition is met
        boolean hasEssbaseUnknownAggMeasure = hasEssbaseUnknownAggMeasure(interpreterContext, isNameAggregate);
        
        Set[] contextSets = interpreterContext.getContextSet().getSets();
        
        int measuresSetIndex = -1;
        Hierarchy measuresHier = null;
        int measuresMemberIndexInSet = -1;
        for (int i=0; i<contextSets.length; i++) {
            
            IHierarchy[] hiers = contextSets[i].getHierarchies();
            for (int j=0; j<hiers.length; j++) {
                if (hiers[j].getDimension().isMeasuresDimension()) {
                    measuresHier = (Hierarchy)hiers[j];
                    measuresSetIndex = i;
                    measuresMemberIndexInSet = j;
                    break;
                }
            }
            if (measuresSetIndex != -1) break;
        }
        
        ArrayList<Set> extAggSets = new ArrayList<Set>();
        LongArrayList extAggSetsOrdinalsSurrogateIds = new LongArrayList();
        
        Map<Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap = new HashMap<Set, List<List<Tuple>>>();        

        boolean forceExternalAggregation = false;
        Block aggBlock = null; 
        Block[] childBlocks = null;
        
        // For DMR cubes a non-empty scope block replaces the parameter block and cancels the
        // forced external aggregation reported by the scope check.
        if (interpreterContext.getCube() instanceof DMRCube) {
            Block scopeBlock = new Block(paramBlock);
            forceExternalAggregation = getAggregateSetsForScopeRelationship(paramBlock, scopeBlock, interpreterContext);
            if(!scopeBlock.isEmpty()){
                forceExternalAggregation = false;
                paramBlock = scopeBlock;
            }  
            
            //If a single-tuple aggregate set holds a member with a custom set query,
            //force external aggregation
            VirtualMember customSetQuery = null;
            BlockIterator blockIter = paramBlock.iterator();
            while (blockIter.hasNext()) {
                Object blockObj[] = (Object[]) blockIter.next();
                Object obj = blockObj[0];
                Set set = null;
                if (obj instanceof Set) {
                    set = (Set) obj;
                    // Only single-tuple sets are inspected; one virtual member carrying a V5 query
                    // anywhere in the block forces external aggregation.
                    if(set.size() == 1){
                        IMember[] members = set.getTuple(0).getMembers();
                        for(IMember member : members){
                            if(member instanceof VirtualMember){
                                if(((VirtualMember) member).getV5Query() != null){
                                    customSetQuery = (VirtualMember) member;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if(customSetQuery != null){
                forceExternalAggregation = true;
            }
        }
        
        // TM1: calculated cells in aggregate sets force external aggregation
        if (isNameAggregate && interpreterContext.getCube() instanceof LOLAPTM1Cube) {
            aggBlock = new Block(interpreterContext, paramBlock, parameterFetcher, 1, true, true);
            childBlocks = new Block[] { aggBlock };
            IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
            while (blockIter.hasNext()) {
                Object blockObj[] = (Object[]) blockIter.next();
                TreeSet<Cell> values = (TreeSet<Cell>) blockObj[0];                
                if(containsTM1CalculatedCell(interpreterContext, values)) {
                    forceExternalAggregation = true;
                    break;
                }
            }
        }
        
        // For "Aggregate ( <set> , <mundane measures> )" get externally calculated values
        //
        
        Block externalAggBlock = null;
        Block[] externalChildBlocks = null;
        int aggSetsSize = 0;
        if (forceExternalAggregation || (isNameAggregate && hasMeasureOperator(interpreterContext, EXTERNAL_OPERATOR))) {
            try{
                externalAggBlock = new Block(interpreterContext,paramBlock,parameterFetcher,1);
                if(externalAggBlock.isErrorBlock()){                   
                    mErrorLogger.log("Failed to build a new Block. Return error cell");   //$NON-NLS-1$
                    return new Block(interpreterContext, TextValue.ERROR_VALUE);
                }
            }catch(ExternalAggregateStrategyException ie){
                mErrorLogger
                    .log(
                        "Added error cell", ie); //$NON-NLS-1$
                    return new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
            
            externalChildBlocks = new Block[] { externalAggBlock };
            
            Set aggregateSet = (Set) Caster.cast(paramBlock.first(), Set.class);
            aggSetsSize = getExtAggregateSets(interpreterContext, externalChildBlocks, paramCount, extAggSets, 
                    extAggSetsOrdinalsSurrogateIds, measuresHier, forceExternalAggregation,
                    aggregateSet.getHierarchies(), contextSets, aggregateSetToContextTupleListListsMap);
        }

        // If external aggregate sets exist execute them
        Value[] extAggregateValues = null;
        // Forcing alone is enough even if no set was collected, so aggregateType becomes
        // EXTERNAL_OPERATOR before pushdown is configured.
        boolean useExternalAggregation = extAggSets.size() > 0 || forceExternalAggregation;
        int aggregateType = getAggregationType(getFirstMeasure(interpreterContext));
        if (useExternalAggregation) {
            aggregateType = EXTERNAL_OPERATOR;
        }
        Set aggregateSet = (Set)Caster.cast(paramBlock.first(), Set.class);
        
        CalculationPushdownUtility.configurePushdown(interpreterContext, aggregateSet, aggregateType);
        
        // During the priming phase nothing is computed externally; the cell loop below also adds
        // no values while priming.
        if ( useExternalAggregation && !interpreterContext.inPrimingPhase()) {
            IExternalAggregateStrategy aggStrategy = interpreterContext.getProvider().getExternalAggregateStrategy();
            if (aggStrategy instanceof LOLAPTM1ExternalAggregateStategy) {
                ((LOLAPTM1ExternalAggregateStategy)aggStrategy).setBlock(aggBlock);
            }
            if (aggStrategy == null) {
                // With no strategy the external child block is returned without any aggregated
                // values added.
                return new Block(interpreterContext, externalChildBlocks);
            }
            extAggregateValues = getExtAggregateValues(interpreterContext, aggStrategy, aggregateSet, extAggSets,
                    extAggSetsOrdinalsSurrogateIds, paramBlock, aggregateSetToContextTupleListListsMap);
            // With a numeric expression argument, or when every aggregate set was collected
            // externally, the external values alone fill the result, one per block position in
            // iterator order; otherwise some cells still need local aggregation below.
            if (paramCount > 1 || extAggSets.size() == aggSetsSize) {
                Block retBlock = new Block(interpreterContext, externalChildBlocks);
                IBlockIterator blockIter = Block.getBlockIterator(externalChildBlocks);
                for (int i=0; i<extAggregateValues.length; i++) {
                    blockIter.next();
                    retBlock.add(blockIter, extAggregateValues[i]);
                }
                return retBlock;
            }
        }
        
        // Built only when the TM1 branch did not already create it.
        if(aggBlock == null) {
            aggBlock = new Block(interpreterContext, paramBlock, parameterFetcher, 1, true, true);
        }
        
        PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);
        if (pushdownManager != null && pushdownManager.isAggregate()) {
            pushdownManager.setPushdownExecutionFinished(true);
            pushdownManager.popPushdownFunction();
        }
        
        // Checked only when the set argument evaluated to all empty sets and a numeric expression
        // exists, so a string, error or non-numeric expression turns into an error cell instead of
        // an empty result.
        if (aggBlock.isEmpty() && paramCount > 1 && !interpreterContext.inPrimingPhase() && paramBlock.isAllEmptySet()) {
            Block numExpParamBlock = (Block) parameterFetcher.getParameter(1);
            Object block = returnInvalidAggregateNumericExp(numExpParamBlock.first(), interpreterContext);
            if(block != null){
                return block;
            }
            
        }
                
        // get the normal block for any case
        int op = getOp(null, null, interpreterContext);
        
        // Get the measures block for COUNT operator if measures dimension is in the context set
        if ((op == COUNT_OPERATOR || (isNameAggregate && hasMeasureOperator(
                interpreterContext, COUNT_OPERATOR)))) {            
            // Only the context set holding the measures dimension is kept, so measuresBlock is
            // indexed by measure alone; if no set holds measures, measuresSetIndex stays -1 and
            // nothing is kept.
            boolean[] keeps = new boolean[contextSets.length];
            for (int i=0; i<contextSets.length; i++) {
                if (i == measuresSetIndex) keeps[i] = true;
                else keeps[i] = false;
            }
            Block measuresBlock = new Block(aggBlock, keeps);
            
            childBlocks = new Block[] { aggBlock, measuresBlock };
            
            Iterator<TupleValue> iter = measuresBlock.tupleValueIterator();
            while (iter.hasNext()) {
                TupleValue tupleValue = iter.next();
                Tuple currentTuple = tupleValue.getTuple();
                
                IMember measureMember = currentTuple.getMember(measuresMemberIndexInSet);
                
                // COUNT measures get a zero seed cell in the measures block.
                if (measureMember != null && getAggregationType(measureMember) == COUNT_OPERATOR) {
                    Value v = DataValueFactory.createDoubleValue();
                    v.set(0.0);
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    
                    measuresBlock.add(iter, v);
                }
            }       
            
        } else {
            childBlocks = new Block[] { aggBlock };
        }
        
        int currentExtAggValueIndex = -1;
        
        Block retBlock = new Block(interpreterContext, childBlocks);
        IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
        
        int cellOp = op;
        boolean oneMeasureForAllTuples = false;
        int measuresMemberIndex = -1;
        boolean firstCell = true;
            
        IMember measuresMember = getFirstMeasure(interpreterContext);
        // When the iterator reports a single measure for all tuples, the operator is fixed once
        // and the per-cell lookup of the measure is skipped.
        if(isNameAggregate && blockIter.getMeasuresForAllTuples() != null){
            measuresMember = blockIter.getMeasuresForAllTuples();
            cellOp = getAggregationType(measuresMember);
            oneMeasureForAllTuples = true;
        }
        
        while (blockIter.hasNext()) {                        
            
            Object blockObj[] = (Object[]) blockIter.next();
            TreeSet<Cell> values = (TreeSet<Cell>) blockObj[0];
            boolean errCell = false;
            if (isNameAggregate) {
                Tuple t = null;
                if(!oneMeasureForAllTuples){
                    t = (Tuple)blockIter.getCurrentTuple();
                    if (firstCell) {
                        firstCell = false;
                        // The measures position is read from the first tuple only and reused,
                        // which assumes every tuple in the block has the same hierarchy layout.
                        measuresMemberIndex = t.getHierarchyIndex(measuresHier);
                    }
                    if (measuresMemberIndex != -1) {
                        measuresMember = t.getMember(measuresMemberIndex);
                    }
                    cellOp = getAggregationType(measuresMember);
                }
                
                // Essbase Unknown measure operator warning condition
                if (hasEssbaseUnknownAggMeasure) {
                    errCell = isEssbaseUnknownAggMeasure(measuresMember, 
                            measuresMemberIndex, interpreterContext, t, retBlock, blockIter);
                }
                
                // A measure flagged with the AGGREGATION_FUNCTION_NULL property always yields an
                // error cell; this is checked after the Essbase test so a cell is never added
                // twice.
                if (!errCell && containsNullAggregatedMember(measuresMember)) {
                    retBlock.add(blockIter, TextValue.ERROR_VALUE);
                    errCell = true;
                }
            }

            if (!errCell && !interpreterContext.inPrimingPhase()) {

                if (values != null) {
                    if (cellOp == EXTERNAL_OPERATOR && extAggregateValues != null) {
                        // get next calculated external aggregate value
                        currentExtAggValueIndex++;
                        // Compared with the recorded ordinals of the aggregate sets gathered in
                        // getExtAggregateSets, which came from blockIter.pos() on the same child
                        // block layout.
                        long cellOrdSurrogateId = blockIter.pos();
                        for (; currentExtAggValueIndex < extAggSetsOrdinalsSurrogateIds
                                .size(); currentExtAggValueIndex++) {
                            int cmp = ordinalMath.compare(
                                    extAggSetsOrdinalsSurrogateIds
                                            .get(currentExtAggValueIndex),
                                    cellOrdSurrogateId);
                            if (cmp == 0) {
                                break;
                            }
                        }
                        if (currentExtAggValueIndex >= extAggSetsOrdinalsSurrogateIds
                                .size()) {
                            // The scan runs forward only and never resets, so the external
                            // ordinals must come in the same order the block iterator visits
                            // cells; a cell with no matching ordinal is a hard failure, not an
                            // error cell.
                            throw new RuntimeException(
                                    "Could not find the expected cell ordinal of " + //$NON-NLS-1$
                                            cellOrdSurrogateId + "."); //$NON-NLS-1$
                        }
                        retBlock.add(blockIter,
                                extAggregateValues[currentExtAggValueIndex]);
                    } else { // aggregate the cell values locally
                        retBlock.add(blockIter, aggregate(interpreterContext,
                                values, cellOp));
                    }
                } else {
                    // Punch empty cells through
                    retBlock.add(blockIter, blockObj[1]);
                }
            }
        }

        return retBlock;
    }

    /**
     * @param paramBlock
     * @return aggregateSet hierarchy array
     */
    private IHierarchy[] getAggregateSetHierarchy(Block paramBlock) {
        BlockIterator blockIter = paramBlock.iterator();       
        while (blockIter.hasNext()) {
            Object blockObjs[] = (Object[]) blockIter.next();
            Object blockObj = blockObjs[0];
            if (blockObj instanceof Set) {
                Set set = (Set) blockObj;
                if (set.size() > 0) {
                    Tuple tp = (Tuple)(set.getTuple(0));
                    IHierarchy[] hiers = new IHierarchy[tp.size()];
                    for (int i = 0; i < tp.size(); i++) {
                        IMember mb = tp.getMember(i);
                        hiers[i] = mb.getHierarchy();
                    }
                    return hiers;
                }
            }
        }
        
        return null;
    }

    /**
     * Gets the external aggregate set values for each aggregate set.
     * 
     * @param interpreterContext
     * @param childBlocks
     * @param paramCount
     * @param extAggSets
     * @param extAggSetsOrdinalsSurrogateIds
     * @param measuresHier
     * @param forceExternalAggregation force the external aggregation even if no aggregation sets are selected
     * @param aggregateHierarchies aggregate set hierarchies.For Example Aggregate ([A].[B],[C].[D]),[C].[D] is non-aggregate hierarchy.
     * @param contextSets
     * @param aggregateSetToContextTupleListListsMap map of aggregate sets to context set tuple lists, grouped by levels of aggregate set hierarchies
     * @return the count of aggregate sets.
     */
    private int getExtAggregateSets(InterpreterContext interpreterContext,
            Block[] childBlocks, int paramCount, ArrayList<Set> extAggSets,
            LongArrayList extAggSetsOrdinalsSurrogateIds, Hierarchy measuresHier,
            boolean forceExternalAggregation, IHierarchy[] aggregateHierarchies,
            Set[] contextSets, Map<Set,List<List<Tuple>>> aggregateSetToContextTupleListListsMap ) {
        
        IBlockIterator blockIter = Block.getBlockIterator(childBlocks);
        int measuresMemberIndex = -1;
        boolean firstCell = true;
        IMember measuresMember = getFirstMeasure(interpreterContext);
        int aggSetsSize = 0;
        boolean isROLAP = false;
        Provider provider = interpreterContext.getProvider();
        if(provider instanceof ROLAPProvider){
            isROLAP = true;
        }
        boolean bCheckIfAggrSetIsMultiLevel = false;
        if(isROLAP){
            bCheckIfAggrSetIsMultiLevel = ROLAPCubeManager.getInstance().
                                    getConfig().isAggrSetMultiLevel();
        }
        boolean hasMultipleTuplesInContext = false;
        HashMap<IHierarchy, HashSet<ILevel>> hierToChildLevelsMap = new  HashMap<IHierarchy, HashSet<ILevel>>();
        while (blockIter.hasNext()) {
            
            Object blockObj[] = (Object[]) blockIter.next();
            TreeSet<Cell> values = (TreeSet<Cell>) blockObj[0];
            aggSetsSize++;
            if(values != null) {
                Tuple t = (Tuple)blockIter.getCurrentTuple();
                if (firstCell) {
                    firstCell = false;
                    measuresMemberIndex = t.getHierarchyIndex(measuresHier);
                }
                if (measuresMemberIndex != -1) {
                    measuresMember = t.getMember(measuresMemberIndex);
                }
                // A cell is skipped here only when its measure is not external, nothing forces
                // external aggregation, and no numeric expression argument exists.
                if (!(measuresMember != null && getAggregationType(measuresMember) == EXTERNAL_OPERATOR)) {
                    if (!forceExternalAggregation && paramCount <= 1) {
                        continue;
                    }
                }
                
                ArrayList<Tuple> aggTuples = new ArrayList<Tuple>();
                hierToChildLevelsMap.clear();
                Tuple firstTuple = null;
                int aggregateHierarchyCount = aggregateHierarchies.length;
                List<IMember>[] aggregateHierarchyMemberLists = new List[aggregateHierarchyCount];
                for (int i = 0; i < aggregateHierarchyCount; ++i) {
                    aggregateHierarchyMemberLists[i] = new ArrayList<IMember>();
                }
                for (Iterator<Cell> cellValuesIter = values.iterator(); cellValuesIter.hasNext();) {
                    Cell cellValue = cellValuesIter.next();
                    Tuple aggTup = (Tuple) cellValue.getObjectValue();
                    
                    // Skip tuples with null members
                    if (aggTup.containsNullMember()) {
                        continue;
                    }
                    
                    aggTuples.add(aggTup);
                    
                    // consider checking multiple tuple case, to collect the member lists for cross-join sets if 
                    // only single tuple exists in context
                    if(!(hasMultipleTuplesInContext && !bCheckIfAggrSetIsMultiLevel) && isROLAP){
                        Tuple currentTuple = aggTup;
                        for (int i = 0; i < aggregateHierarchyCount; ++i) { // store members related to agg hierarchies
                            IHierarchy aggregateHierarchy = aggregateHierarchies[i];
                            IMember aggregateHierarchyMember = currentTuple.getMember(aggregateHierarchy);
                            add2HierToChildLevelsMap(aggregateHierarchyMember, aggregateHierarchy, hierToChildLevelsMap,bCheckIfAggrSetIsMultiLevel);
                            if (!aggregateHierarchyMemberLists[i].contains(aggregateHierarchyMember)) {
                                aggregateHierarchyMemberLists[i].add(aggregateHierarchyMember);
                            }
                        }
                        if (null == firstTuple) {
                            // store the context tuple with all agg hierarchies removed
                            for (IHierarchy aggregateHierarchy : aggregateHierarchies) {
                                // Removing every aggregate hierarchy leaves only the context part
                                // of the tuple, which later tuples are compared to.
                                currentTuple = (Tuple)currentTuple.remove(aggregateHierarchy);
                            }
                            firstTuple = currentTuple;
                            continue;
                        }
                        // compare the non-aggregate members with those of the first context tuple
                        IHierarchy[] nonAggregateHierarchies = firstTuple.getHierarchies();
                        for (IHierarchy nonAggregateHierarchy : nonAggregateHierarchies) {
                            IMember firstTupleMember = firstTuple.getMember(nonAggregateHierarchy);
                            IMember currentTupleMember = currentTuple.getMember(nonAggregateHierarchy);
                            add2HierToChildLevelsMap( firstTupleMember, nonAggregateHierarchy, hierToChildLevelsMap,bCheckIfAggrSetIsMultiLevel);
                            if(!currentTupleMember.equals(firstTupleMember)){
                                add2HierToChildLevelsMap(currentTupleMember, nonAggregateHierarchy, hierToChildLevelsMap,bCheckIfAggrSetIsMultiLevel);
                            }
                            if(!firstTupleMember.equals(currentTupleMember)){
                                hasMultipleTuplesInContext = true;
                                //if checking multi-level for aggregate set is not required, break. other wise continue
                                if(!bCheckIfAggrSetIsMultiLevel){
                                    break;
                                }
                            }
                        }
                    }
                }                
                // Collect the non-empty aggregate set and the ordinal of its cell
                if (!aggTuples.isEmpty()) {
                    // Sets and ordinals are added in step, so index k of extAggSets and of the
                    // ordinal list always refer to the same cell.
                    Set extAggSet = new Set((Tuple[]) aggTuples
                         .toArray(new Tuple[aggTuples.size()]));
                    extAggSets.add(extAggSet);
                    if (bCheckIfAggrSetIsMultiLevel)
                        extAggSet.setIsMultiLevel(isHierMultiLevel(hierToChildLevelsMap));
                    extAggSetsOrdinalsSurrogateIds.add(blockIter.pos());
                }
                
                // Gather up member lists for cross join sets
                // when the context has a single tuple
                if (null != firstTuple && !hasMultipleTuplesInContext) {
                    List<ITupleList> aggregateHierarchyMemberTupleLists = new ArrayList<ITupleList>();
                    for (List<IMember> aggregateHierarchyMemberList : aggregateHierarchyMemberLists) {
                        IMember[] aggregateHierarchyMemberArray = aggregateHierarchyMemberList
                                .toArray(new IMember[aggregateHierarchyMemberList.size()]);
                        ITupleList aggregateHierarchyMemberTupleList = SingleHierarchySimpleTupleList
                                .construct(aggregateHierarchyMemberArray);
                        aggregateHierarchyMemberTupleLists.add(aggregateHierarchyMemberTupleList);
                    }
                    Set aggregateSet = new Set(
                            CrossJoinTupleList.construct(aggregateHierarchyMemberTupleLists));
                    List<List<Tuple>> contextTupleListLists = aggregateSetToContextTupleListListsMap
                            .get(aggregateSet);
                    if(null == contextTupleListLists) {
                        contextTupleListLists = new ArrayList<List<Tuple>>();
                        List<Tuple> contextTupleList = new ArrayList<Tuple>();
                        contextTupleList.add(firstTuple);
                        contextTupleListLists.add(contextTupleList);
                        aggregateSetToContextTupleListListsMap.put(aggregateSet, contextTupleListLists);
                    } else { 
                        List<Tuple> contextTupleListWithMembersAtSameLevels = null;
                        for (List<Tuple> contextTupleList : contextTupleListLists) {
                            Tuple contextTuple = contextTupleList.get(0);
                            if(AggregationUtils.areMembersAtSameLevels(contextTuple, firstTuple)){
                                contextTupleListWithMembersAtSameLevels = contextTupleList;
                                break;
                            }
                        }
                        if(null == contextTupleListWithMembersAtSameLevels) {
                            List<Tuple> contextTupleList = new ArrayList<Tuple>();
                            contextTupleList.add(firstTuple);
                            contextTupleListLists.add(contextTupleList);
                        } else {
                            contextTupleListWithMembersAtSameLevels.add(firstTuple);
                        }
                    }
                }
            }
        }
        if(hasMultipleTuplesInContext) {
            // we won't use the cross join selection if multiple tuples are in context
            aggregateSetToContextTupleListListsMap.clear();
        }
        return aggSetsSize;
    }
   
    private void add2HierToChildLevelsMap( IMember m,
                                           IHierarchy h,
                                           HashMap<IHierarchy, 
                                           HashSet<ILevel>> hierToChildLevelsMap,
                                           boolean bCheckIfAggrSetIsMultiLevel)
    {
        // Levels are tracked only when the multi-level check is enabled; otherwise the map stays
        // empty.
        if( !bCheckIfAggrSetIsMultiLevel){
            return;
        }
        
        if(hierToChildLevelsMap.containsKey(h)){
            HashSet<ILevel> levelList = hierToChildLevelsMap.get(h);
            levelList.add(m.getLevel());
            
        }else{
            HashSet<ILevel> levelList = new HashSet<ILevel>();
            levelList.add(m.getLevel());
            hierToChildLevelsMap.put(h, levelList);
        }
    }
    
    private boolean isHierMultiLevel(HashMap<IHierarchy, HashSet<ILevel>> hierToChildLevelsMap)
    {
        // A hierarchy counts as multi-level when its members span two or more levels; example:
        // members at Year and Quarter give size 2, so true.
        for(IHierarchy h : hierToChildLevelsMap.keySet()){
            if(1 == hierToChildLevelsMap.get(h).size())
                continue;
            else
                return true;
        }
        return false;
    }
    
    private Value[] getExtAggregateValues(InterpreterContext interpreterContext,
            IExternalAggregateStrategy aggStrategy, Set aggregateSet, ArrayList<Set> extAggSets,
            LongArrayList extAggSetsOrdinalsSurrogateIds, Block paramBlock, 
            Map<Set,List<List<Tuple>>> aggregateSetToContextTupleListListsMap) throws InterpreterException {
        
        Value[] extAggregateValues = null;
        // When the data source disables external pushdown, each collected set gets an error value,
        // keeping the array the same length as the ordinal list.
        if (calculateAggregatesExternally(interpreterContext)) {
            Set[] externalAggregateSets = extAggSets
                    .toArray(new Set[extAggSets.size()]);
            if (aggStrategy instanceof RelationalCrosstabExternalAggregateStrategy) {
                extAggregateValues = ((RelationalCrosstabExternalAggregateStrategy) aggStrategy)
                        .execute(interpreterContext, externalAggregateSets,
                                getAggregateSetHierarchy(paramBlock));
            } else if (aggStrategy instanceof ROLAPAggregateStrategyDelegator) {
                    extAggregateValues = ((ROLAPAggregateStrategyDelegator) aggStrategy)
                            .execute(interpreterContext, aggregateSet.getHierarchies(),
                                    externalAggregateSets, aggregateSetToContextTupleListListsMap);
            } else {
                extAggregateValues = aggStrategy.execute(interpreterContext,
                        aggregateSet.getHierarchies(), externalAggregateSets);
            }
            // Records the computed values with their ordinals and sets in the interpreter context.
            AggregationUtils.addAggregateContext(interpreterContext,
                    extAggSetsOrdinalsSurrogateIds, externalAggregateSets,
                    extAggregateValues);
        } else {
            extAggregateValues = new Value[extAggSets.size()];
            for (int idx = 0; idx < extAggregateValues.length; ++idx) {
                extAggregateValues[idx] = TextValue.ERROR_VALUE;
            }
        }

        return extAggregateValues;
    }

    /**
     * Determines if one of the cells in the passed cells contains calculated
     * cell of TM1 cube.
     * 
     * @param interpreterContext
     *            the current interpreter context
     * @param values
     *            the set of cells
     * @return true if one of the cells is of calculated type and a tm1 cube,
     *         false otherwise
     */
    private boolean containsTM1CalculatedCell(
            InterpreterContext interpreterContext, TreeSet<Cell> values) {
        if (interpreterContext.getCube() instanceof LOLAPTM1Cube) {
            Iterator<Cell> it = values.iterator();
            while (it.hasNext()) {
                IValue value = it.next().getValue();
                if (value instanceof Value && (((Value) value).isCALC())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if Essbase Unknown measure operator is in the context set for aggregate function
     * calls in an Essbase cube.  
     * 
     * @param interpreterContext InterpreterContext
     * @param isNameAggregate true if the function name is Aggregate
     * @return true if one of the members of the measures dimension is in the context set has an
     * aggregation type of Unknown, false otherwise
     */
    private boolean hasEssbaseUnknownAggMeasure(InterpreterContext interpreterContext, boolean isNameAggregate) {
        // Only for Aggregate on an Essbase provider; returns true if any non-calculated measure in
        // context has an unknown aggregate type.
        if (isNameAggregate && ((Cube) interpreterContext.getCube()).isProviderEssbase()) {
            IMember[] measuresSet = getAllMeasuresDimensionMembers(interpreterContext);
            for (int measureIndx = 0; measureIndx < measuresSet.length; measureIndx++) {
                IMember mem = measuresSet[measureIndx];
                if (!mem.isCalculatedMember() && ((Cube) interpreterContext
                            .getCube()).isOfTypeAggregateUnknown(mem
                                    .getRegularAggregate())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Determines if error should be returned based on aggregation type of the measure. If the aggregation type 
     * of the measure is unknown, Aggregate should return Error warning for non-leaf members of metadata elements 
     * or dummy level.
     *  
     * @param measuresMember measure member, may be null
     * @param measuresMemberIndex index of the measures member, -1 if it does not exist in the set in context
     * @param interpreterContext interpreter context
     * @param t current tuple
     * @param retBlock return block for Aggregate
     * @param blockIter current block iterator
     * @return true if the error should be returned, if true means the cell has been added to the return block
     */
    private boolean isEssbaseUnknownAggMeasure(IMember measuresMember,
            int measuresMemberIndex, InterpreterContext interpreterContext,
            Tuple t, Block retBlock, IBlockIterator blockIter) {

        // When one measure covers all tuples the caller passes no tuple, so it is read from the
        // iterator.
        if (t == null) {
            t = (Tuple) blockIter.getCurrentTuple();
        }
        boolean skipTuple = false;
        
        // An empty tuple yields an error cell
        if( t.size() == 0 ){
            retBlock.add(blockIter, TextValue.ERROR_VALUE);
            return true;
        }
        
        // A known, non-calculated measure skips the check; with no measure in the tuple, every
        // tuple is checked.
        if (measuresMemberIndex != -1) {
            if (!measuresMember.isCalculatedMember()
                    && !((Cube) interpreterContext.getCube())
                            .isOfTypeAggregateUnknown(measuresMember
                                    .getRegularAggregate())) {
                skipTuple = true;
            }
        }

        if (!skipTuple) {
            for (int i = 0; i < t.size(); i++) {
                boolean isDummyMember = false;
                if (!t.getMember(i).isMeasure()) {
                    if (((Cube) interpreterContext.getCube()).isDummyMember(t.
                            getMember(i))) {
                        isDummyMember = true;
                    }
                }
                // Any non-measure, non-dummy member above leaf level makes the cell an error,
                // since an unknown operator cannot roll it up; measures themselves are still
                // checked for leaf level.
                if (!isDummyMember
                        && !t.getMember(i).getLevel().isLeafLevel()) {
                    retBlock.add(blockIter, TextValue.ERROR_VALUE);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the aggregate set contains measures while the first measure in context is a
     * query calculation and the second parameter does not contain the measures dimension.
     * 
     * @param parameterFetcher parameter fetcher
     * @param aggregateSet the aggregate set
     * @return an error block if the aggregate is invalid, null otherwise 
     */
    private Object returnInvalidAggregateOfMeasures(
            ParameterFetcher parameterFetcher, Set aggregateSet) throws InterpreterException {

        InterpreterContext interpreterContext = parameterFetcher
                .getInterpreterContext();
        Dimension measures = (Dimension) interpreterContext.getCube()
                .getMeasuresHierarchy().getDimension();
        IMember[] aggregateSetMeasures = aggregateSet.getMembers(measures);
        IMember contextSetMeasure = getFirstMeasure(interpreterContext);
        // Invalid only when the aggregate set contains measures, the context measure is a query
        // calculation, and the second argument does not bring in the measures dimension.
        if (aggregateSetMeasures.length > 0
                && MemberTypeEnum.QUERY_CALCULATION == contextSetMeasure
                        .getType()) {
            List<IDimension> secondParamDimensions = new ArrayList<IDimension>();
            if (parameterFetcher.getParameterCount() > 1) {
                Block secondParamBlock = (Block) parameterFetcher.getParameter(
                        1, false);
                if (Caster.isCastable(secondParamBlock.first(), Set.class)) {
                    Set secondParam = (Set) Caster.cast(secondParamBlock
                            .first(), Set.class);
                    secondParamDimensions = Arrays.asList(secondParam
                            .getDimensions());
                }
            }

            // With no second argument, or one not castable to a set, the list stays empty, so the
            // error block is returned.
            if (!secondParamDimensions.contains(measures)) {
                return new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
        }
        return null;
    }

    /**
     * Returns an error block if the numeric expression is a string, an error value
     * or a non-numeric value.
     * @param numExpObj
     * @param interpreterContext
     * @return an error block or null
     */
    private Object returnInvalidAggregateNumericExp(
                        Object numExpObj, 
                        InterpreterContext interpreterContext)
    {
        if(numExpObj instanceof String){
            return new Block(interpreterContext, TextValue.ERROR_VALUE);
        }
        if (numExpObj instanceof com.norbevia.xqe.data.values.Value) {
            com.norbevia.xqe.data.values.Value v = ((com.norbevia.xqe.data.values.Value) numExpObj);
            if (v.isError() || !v.isNumeric()) {
                return new Block(interpreterContext, TextValue.ERROR_VALUE);
            }
        }
        return null;
    }
    
    /**
     * This method is to determine if the measureset of the aggregate function
     * contains members that are not related to the measures hierarchy. There
     * are additional checks in place to validate whether or not the aggregation
     * set can indeed be aggregated by the external data provider. If the checks
     * do not pass, representative members of the set (filtered out calculated
     * and dummy members) are replaced and placed in a scoped block.
     * 
     * 
     * @param paramBlock
     * @param scopeBlock
     * @param interpreterContext
     * @return true if there are members in the aggregate set that require
     *         external aggregation, false otherwise
     * @throws InterpreterException
     */
    private boolean getAggregateSetsForScopeRelationship(Block paramBlock,
            Block scopeBlock, InterpreterContext interpreterContext)
            throws InterpreterException {
        
        boolean useExternalAggregation = false;
        
        Dimension measuresDim = (Dimension) interpreterContext.getCube()
                .getMeasuresHierarchy().getDimension();
        Set contextSet = interpreterContext.getContextSet();
        IMember[] measures = contextSet.getMembers(measuresDim);
        BlockIterator blockIter = paramBlock.iterator();
        while (blockIter.hasNext()) {
            Object blockObjs[] = (Object[]) blockIter.next();
            Object blockObj = blockObjs[0];
            Set set = null;
            if (blockObj instanceof Set) {
                set = (Set) blockObj;
                
                List<IMember> scopeMembers = new ArrayList<IMember>();
                
                // First check if it's possible to scope aggregated values based on the relationships between
                // aggregate set member hierarchies and the measures hierarchy in context.
                useExternalAggregation = AggregationUtils.haveMembersOutOfMeasureScope(set, interpreterContext, measures, scopeMembers);
                
                // If the measureset in context is greater than 1, cannot correctly scope members.
                if(measures.length > 1 && !scopeMembers.isEmpty()){
                    scopeMembers.clear();
                    return true; 
                }
                
                // If there are members in the measure set that cannot be scoped, check if the members
                // have identical parents
                boolean membersHaveSameParent = false;
                if(!scopeMembers.isEmpty()){
                    membersHaveSameParent = AggregationUtils.checkMembersHaveSameParent(set);
                }
                
                // If the members have identical parents replace the scope members with parent member
                // in their respective set.
                if (membersHaveSameParent) {
                    for (IMember member : scopeMembers) {
                        set = (Set) set.removeDimension(member.getDimension());
                        if (set.isEmpty()) {
                            scopeBlock.add(blockIter, new Set(new Tuple(member)));
                        } else {
                            scopeBlock.add(blockIter, set
                                    .crossjoin(new Set(new Tuple(member))));
                        }
                    }
                    // Once members are replaced, this set no longer needs external aggregation;
                    // the loop goes on to the next set.
                    useExternalAggregation = false;
                }
                
                // if there are members in the set which cannot be scoped and which do not
                // have identical parents then redirect to external aggregation.
                if(useExternalAggregation){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks the data source for the pushdownExtAggregatesToRelational property and returns
     * true if it is missing or true. This indicates that external aggregation should 
     * take place, otherwise return false.
     * 
     * @param interpreterContext
     * @return
     */
    private boolean calculateAggregatesExternally(InterpreterContext interpreterContext) {

        IDataSource dataSource = interpreterContext.getXDataContext()
                .getEnvironment().getDataSource();
        // Defaults to true, so a missing data source or a missing capability still means external
        // computation; only values other than "true", ignoring case, disable it.
        String parameter = Boolean.TRUE.toString();
        if (dataSource != null) {
            parameter = dataSource.getCapabilities().getStringValue(
                    "pushdownExtAggregatesToRelational", parameter);
        }
        if (parameter.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if a measure in context has the operator that is passed as a parameter.
     * 
     * @param interpreterContext
     * @return boolean
     */
    private boolean hasMeasureOperator(
            InterpreterContext interpreterContext, int operator) {
        for (IMember measure : getAllMeasuresDimensionMembers(interpreterContext)) {
            if (measure != null && measure instanceof Member
                    && getAggregationType((Member)measure) == operator) {
                return true;
            }
        }
        return false;
    }

    /**
     * Count function.
     * 
     * @param cells
     * @return The result object.
     */
    protected static Object count(TreeSet<Cell> cells) {

        long count = 0;
        for (Cell cell : cells) {
            Object cellValue = cell.getObjectValue();
            
            if(cellValue instanceof Value){
                Value v = ((Value)cellValue);
                // One error cell makes the whole count an error; null values are not counted, and
                // non-Value objects always count as 1.
                if (v.isError()) {
                    return TextValue.ERROR_VALUE;
                }else if(!v.isNull()){
                    count += 1;
                }
            }else{
                count += 1;
            }
        }

        Value resultValue = DataValueFactory.createDoubleValue();
        resultValue.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
        resultValue.set(count);

        return resultValue;
    }

    /**
     * Aggregate function.
     * 
     * @param interpreterContext
     * @param values
     * @param op
     * @return The value.
     */
    public static Object aggregate(InterpreterContext interpreterContext,
            TreeSet<Cell> values, int op) {
        
        if (op == COUNT_OPERATOR) {
            return count(values);
        }

        // Create the processor
        IMDXFunctionProcessor processor = null;
        // Variance and standard deviation use the MDX aggregate processor
        if (op == VAR_OPERATOR || op == STDDEV_OPERATOR || op == VARP_OPERATOR
                || op == STDDEVP_OPERATOR) {
            processor = new MDXAggregateProcessor();
        } else {
            processor = MDXFunctionProcessorFactory
                    .getAggregateProcessor(interpreterContext.getCube());
        }
        processor.setFunctionCode(op, values.size());

        // Add the values
        for (Iterator<Cell> cellValuesIter = values.iterator(); cellValuesIter
                .hasNext();) {
            
            Cell cellValue = cellValuesIter.next();

            Object cellValueObj = cellValue.getObjectValue();
            Object retObj = processor.addParameter(interpreterContext,
                    cellValueObj);
            // A non-null return from addParameter ends aggregation early and becomes the result.
            if (retObj != null) {
                return retObj;
            }   
        }

        return processor.getResult(interpreterContext);
    }

    /**
     * Checks if the measure contains an aggregation function
     * that is null.
     * 
     * @param measure the measure member, may be null
     * @return boolean
     */
    private boolean containsNullAggregatedMember(IMember measure) {

        boolean containsNullAgg = false;
        Boolean currentMeasureAggFuncIsNull = null;
        
        if(measure != null){
        
            currentMeasureAggFuncIsNull = (Boolean) measure.getProperty(AGGREGATION_FUNCTION_NULL);
            // The property must be a Boolean; a missing property means not null.
            if(currentMeasureAggFuncIsNull != null){
                if(currentMeasureAggFuncIsNull.booleanValue()){
                    containsNullAgg = true;
                }
            }
        }
        
        return containsNullAgg;
    }
}
