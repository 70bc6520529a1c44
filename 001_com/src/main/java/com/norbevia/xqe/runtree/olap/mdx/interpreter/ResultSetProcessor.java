/*
 * Evaluates MDX unary and binary operators over Blocks of cell values, producing a new Block with
 * one result per tuple position plus a default value for positions that hold no cell. The unary
 * entry handles NOT, IsEmpty and NOT IsEmpty; the binary entry prepares each operand, which may
 * mean casting to members, resolving current members or fetching values, and then walks the
 * operands with a block iterator, calling performOp for every position. performOp sends Value
 * pairs to operateOnIValues and other objects (sets, tuples, levels, members) to
 * operateOnObjectValues. Null handling is read from data source capabilities into an array indexed
 * by the *_IDX constants and passed down to every per-cell call. Filter pushdown state kept in the
 * interpreter context by PushdownManager decides whether a call only configures pushdown and
 * returns null, or uses the pushdown's default value and original comparisons.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.IMDXFunctionProcessor;
import com.norbevia.xqe.runtree.olap.mdx.functions.MDXFunctionProcessorFactory;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.FilterPushdownUtility;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.ibm.icu.text.NumberFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * @description This class implements the actual logic for manipulating the result set.
 */
public class ResultSetProcessor
{
    private static final String TRUE = "true";
    /**
     * Capability key read in isSparseIterationEnabled; when the provider does not define it, the
     * default string below makes sparse iteration enabled.
     */
    private static final String ENABLE_ARITHMETIC_OPERATIONS_SPARSE_PROCESSING = "enableArithmeticOperationsSparseProcessing";
    private static final String ENABLE_ARITMETIC_OPERATIONS_SPARSE_PROCESSING_DEFAULT = "true";
    private static final String COMMA_SPACE_STR = ", ";
    private static final String COMMA_SPACE_DOTDOTDOT_STR = ", ...";
    private static final String PERFORM_SIMPLE_OP_STR = "performSimpleOp";


    /**
     * Set to Integer.MAX_VALUE, which differs from every operator code declared below.
     */
    public static final int INVALID_OPERATOR = 0x7fffffff;

    /**
     * Logical operator codes are odd numbers from 1 to 7, comparison codes are odd numbers from 9
     * to 23, and arithmetic codes are even numbers from 20 to 28; all codes in this class are
     * distinct, which the switch statements in operateOnIValues and operateOnObjectValues depend
     * on.
     */
    public static final int AND_OPERATOR = 1;
    public static final int OR_OPERATOR = 3;
    public static final int XOR_OPERATOR = 5;
    public static final int NOT_OPERATOR = 7;

    public static final int EQUAL_OPERATOR = 9;
    public static final int NOT_EQUAL_OPERATOR = 11;
    public static final int GREATER_THAN_OPERATOR = 13;
    public static final int LESS_THAN_OPERATOR = 15;
    public static final int GREATER_THAN_OR_EQUAL_OPERATOR = 17;
    public static final int LESS_THAN_OR_EQUAL_OPERATOR = 19;
    public static final int IS_OPERATOR = 21;
    public static final int ISANCESTOR_OPERATOR = 23;

    public static final int PLUS_OPERATOR = 20;
    public static final int MINUS_OPERATOR = 22;
    public static final int DIVIDE_OPERATOR = 24;
    public static final int MULTIPLY_OPERATOR = 26;
    public static final int MODULO_OPERATOR = 28;
    public static final int IS_EMPTY_OPERATOR = 29;
    public static final int CONCAT_OPERATOR = 30;

    public static final int CUSTOM_OPERATOR = 32;
    public static final int NOT_IS_EMPTY_OPERATOR = 33;

    /**
     * Length of the null behaviour array built by getNullHandlingBehavior, one slot for each *_IDX
     * constant from 0 to 8.
     */
    private static final int NINE = 9;

    /**
     * Positions in the NullBehavior array returned by getNullHandlingBehavior; operateOnIValues
     * and useSparseIterator read the array through these indexes, so the two must stay aligned.
     */
    public static final int COMPARISON_NULL_BEHAVIOR_IDX = 0;
    public static final int BOOLEAN_NULL_BEHAVIOR_IDX = 1;
    public static final int PLUS_NULL_BEHAVIOR_IDX = 2;
    public static final int MINUS_NULL_BEHAVIOR_IDX = 3;
    public static final int MULTIPLY_NULL_BEHAVIOR_IDX = 4;
    public static final int DIVIDENUMERATOR_NULL_BEHAVIOR_IDX = 5;
    public static final int DIVIDEDENOMINATOR_NULL_BEHAVIOR_IDX = 6;
    public static final int MODULODIVIDEND_NULL_BEHAVIOR_IDX = 7;
    public static final int MODULODIVISOR_NULL_BEHAVIOR_IDX = 8;


    /**
     * Constructor.
     * 
     * @param cube
     */
    public ResultSetProcessor(ICube cube)
    {
        // The cube is not used.
    }


    /**
     * @param xqeInterpreterContext
     * @param o1
     * @param oper
     * @return Object
     */
    public Object performSimpleOp(InterpreterContext xqeInterpreterContext, Object o1, int oper)
            throws InterpreterException
    {

        Object opResult = null;

        // Only three unary codes are accepted: IS_EMPTY, NOT and NOT_IS_EMPTY; any other code
        // raises X01434.
        if (oper == IS_EMPTY_OPERATOR)
        {
            opResult = performIsEmptyOp(xqeInterpreterContext, o1, false);
        }
        else
        {
            if (oper == NOT_OPERATOR)
            {
                opResult = performNotOp(xqeInterpreterContext, o1);
            }
            else
            {
                if (oper == NOT_IS_EMPTY_OPERATOR)
                {
                    // NOT IsEmpty is described to the pushdown layer as the comparison "operand <>
                    // null", so a one-cell block holding NullValue is built as the second operand
                    // and the operator is given as NOT_EQUAL_OPERATOR.
                    NullBehavior[] nullHandling = getNullHandlingBehavior(xqeInterpreterContext);
                    TreeSet<Cell> nullCell = new TreeSet<Cell>();
                    nullCell.add(new Cell(NullValue.NULLVALUE));
                    Block o2 = new Block(xqeInterpreterContext, nullCell);

                    FilterPushdownUtility.configurePushdown(xqeInterpreterContext, (Block)o1, o2,
                            NOT_EQUAL_OPERATOR, nullHandling, this);
                    Object pushdownResultDefaultValue = null;
                    // The pushdown manager can be absent, in which case no default value is taken
                    // from it and evaluation continues normally.
                    PushdownManager pushdownManager = PushdownManager.getPushdownManager(xqeInterpreterContext);
                    if (pushdownManager != null)
                    {
                        // If only a filter configuration process is called, then nothing should be done here as the processing of the filter
                        // operator node and it's main target will be handled by the dataProcessor node that called this function.
                        if (pushdownManager.isConfigureOnly())
                        {
                            // In configure-only mode a null result is returned, before any values
                            // of o1 are fetched.
                            return null;
                        }
                        // The pushdown default value is read before evaluation so it can be placed
                        // on the result block once the IsEmpty block has been built.
                        pushdownResultDefaultValue = pushdownManager.getParameter("Filter", "defaultValue");
                    }

                    // Passing true lets performIsEmptyOp swap its TRUE and FALSE results when
                    // pushdown execution has finished, so the block it returns already holds NOT
                    // IsEmpty results.
                    opResult = performIsEmptyOp(xqeInterpreterContext, o1, true);
                    // If the pushdown is finished at the IsEmpty, the default value will be a given value
                    // depending on the pushdown results.
                    if (PushdownManager.isPushdownExecutionFinished(xqeInterpreterContext))
                    {
                        ((Block)opResult).setDefaultValue(pushdownResultDefaultValue);
                        return opResult;
                    }

                    // Else, we do a normal not.
                    opResult = performNotOp(xqeInterpreterContext, opResult);
                }
                else
                {
                    // The error carries the rejected code and the expected codes, 29 and 7.
                    throw new InterpreterException("X01434", new String[] { oper + "", IS_EMPTY_OPERATOR + ", "
                            + NOT_OPERATOR });
                }
            }
        }

        return opResult;
    }


    /**
     * @param xqeInterpreterContext
     * @param operand
     */
    private Object performNotOp(InterpreterContext xqeInterpreterContext, Object operand)
            throws InterpreterException
    {
        // The operand must be a Block; any other object makes this cast fail with
        // ClassCastException.
        Block b1 = (Block)operand;

        // Cell values are fetched before the iterator is created, so the loop below sees resolved
        // values.
        b1.getValues(xqeInterpreterContext);

        // strategy to perform the operation on the blocks.
        Block[] wrkBlocks = new Block[1];

        wrkBlocks[0] = b1;

        // The result block is built over the same working blocks, so positions reported by
        // blockIter can be added to it directly.
        Block retBlock = new Block(xqeInterpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);

        while (blockIter.hasNext())
        {
            Object[] blockObj = (Object[])blockIter.next();
            // A raw Double is negated bitwise on its integer part; for example 5.7 truncates to 5
            // and ~5 gives -6, stored as a number with the default number format.
            if (blockObj[0] instanceof Double)
            {
                Value v = DataValueFactory.createDoubleValue();
                v.set(~((Double)blockObj[0]).intValue());
                v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                retBlock.add(blockIter, v);
            }
            else if (blockObj[0] instanceof IsEmptySet)
            {
                // An IsEmptySet produces its own negated form through notIsEmpty.
                retBlock.add(blockIter, ((IsEmptySet)blockObj[0]).notIsEmpty());
            }
            else if (blockObj[0] instanceof Value)
            {
                Value v = (Value)blockObj[0];
                // Numeric Values
                if (v.isNumeric())
                {
                    // Numeric Values receive the same bitwise complement as raw Doubles, but keep
                    // the operand's format id; for example 0 becomes -1.
                    Value notValue = DataValueFactory.createDoubleValue();
                    notValue.set(~Double.valueOf(v.getDouble()).intValue());
                    notValue.setFormatId(v.getFormatId());
                    retBlock.add(blockIter, notValue);
                }
                else if (v.isError())
                {
                    // An error cell stays an error in the result.
                    retBlock.add(blockIter, TextValue.ERROR_VALUE);
                }
                else
                // Other Values
                {
                    // Any other Value is read as a boolean and the opposite BooleanValue constant
                    // is stored.
                    boolean b = v.getBoolean();
                    if (b)
                    {
                        retBlock.add(blockIter, BooleanValue.FALSE);
                    }
                    else
                    {
                        retBlock.add(blockIter, BooleanValue.TRUE);
                    }
                }
            }
            else
            {
                // Objects that are neither Doubles, IsEmptySets nor Values are converted through
                // TypeCoercion before being negated.
                Boolean b = TypeCoercion.getBooleanOperand(blockObj[0]);
                if (b)
                {
                    retBlock.add(blockIter, BooleanValue.FALSE);
                }
                else
                {
                    retBlock.add(blockIter, BooleanValue.TRUE);
                }
            }
        }

        // If the block lacks a cell for some tuples (no cells, unknown tuple count shown as
        // negative, or more tuples than cells), the missing positions default to -1, which is ~0,
        // so an empty cell is negated as if it held 0.
        if (retBlock.getDefaultValue() == null)
        {
            int cellCount = retBlock.cellSetSize();
            long tupleCount = retBlock.tupleSetSize();
            if ((cellCount == 0) || (tupleCount < 0) || (tupleCount > cellCount))
            {
                Value v = DataValueFactory.createDoubleValue();
                v.set(-1);
                v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                retBlock.setDefaultValue(v);
            }
        }

        Object opResult = retBlock;
        return opResult;
    }

    private Object performIsEmptyOp(InterpreterContext xqeInterpreterContext, Object operand,
            boolean isPartOfNOTIsEmptyPushdown) throws InterpreterException
    {
        // The operand must be a Block; the values are fetched before the iterator is built, as in
        // performNotOp.
        Block b1 = (Block)operand;

        b1.getValues(xqeInterpreterContext);

        // strategy to perform the operation on the blocks.
        Block[] wrkBlocks = new Block[1];

        wrkBlocks[0] = b1;

        Block retBlock = new Block(xqeInterpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);

        if (b1.isPipelining())
        {
            // Prime the iterator of a pipelining block.
            blockIter.hasNext();
        }

        // By default a NullMember cell reads as TRUE (empty) and every other cell as FALSE.
        BooleanValue positiveValue = BooleanValue.TRUE;
        BooleanValue negativeValue = BooleanValue.FALSE;

        // Within a NOT IsEmpty whose pushdown has finished, the two results are swapped so that
        // the block already holds the negated answer; performSimpleOp then returns it without
        // calling performNotOp.
        if ((isPartOfNOTIsEmptyPushdown)
                && (PushdownManager.isPushdownExecutionFinished(xqeInterpreterContext)))
        {
            positiveValue = BooleanValue.FALSE;
            negativeValue = BooleanValue.TRUE;
        }

        while (blockIter.hasNext())
        {
            Object[] blockObj = (Object[])blockIter.next();
            // Only a NullMember counts as empty here; a Value in null state is not tested and so
            // produces negativeValue.
            if (blockObj[0] instanceof NullMember)
            {
                retBlock.add(blockIter, positiveValue);
            }
            else
            {
                retBlock.add(blockIter, negativeValue);
            }
        }

        // Positions without a cell are treated as empty and receive positiveValue as the default,
        // TRUE normally or FALSE when the results were swapped.
        if (retBlock.getDefaultValue() == null)
        {
            int cellCount = retBlock.cellSetSize();
            long tupleCount = retBlock.tupleSetSize();
            if ((cellCount == 0) || (tupleCount < 0) || (tupleCount > cellCount))
            {
                retBlock.setDefaultValue(positiveValue);
            }
        }

        Object opResult = retBlock;
        return opResult;
    }


    /**
     * @param xqeInterpreterContext
     * @param o1
     * @param o2
     * @param operand
     * @return
     * @throws InterpreterException
     */
    public Object performSimpleOp(InterpreterContext xqeInterpreterContext, Object o1, Object o2,
            int operand) throws InterpreterException
    {
        // The null handling array is read once per call and reused for every cell, including the
        // default value calculations below.
        NullBehavior[] nullHandling = getNullHandlingBehavior(xqeInterpreterContext);
        Object pushdownResultDefaultValue = null;

        // Both o1 and o2 must be Blocks; the first operand is prepared fully before the second.
        Block b1 = (Block)o1;

        // ISANCESTOR works on members, so the operand block is cast to IMember instead of having
        // its values fetched.
        if (operand == ISANCESTOR_OPERATOR)
        {
            b1.cast(IMember.class);
        }
        else
        {
            if (operand == IS_OPERATOR)
            {
                // For IS, only the first element is inspected; a dimension or hierarchy is turned
                // into its current members so it can be compared as a member.
                Object blockObj = b1.first();
                if ((blockObj instanceof IDimension) || (blockObj instanceof IHierarchy))
                {
                    b1.getCurrentMembers();
                }
            }
            else
            {
                Object blockObj = b1.first();
                // A block of Sets combined with AND (intersection) or MULTIPLY (crossjoin) is
                // processed as whole sets in operateOnObjectValues, so pushdown setup and value
                // fetching are skipped for it.
                if (!((blockObj instanceof Set) && ((operand == AND_OPERATOR) || (operand == MULTIPLY_OPERATOR))))
                {
                    // Pushdown is configured only on this first operand branch, with both blocks
                    // and the operator, so the configure-only return below happens before the
                    // second operand's values are fetched.
                    FilterPushdownUtility.configurePushdown(xqeInterpreterContext, b1, (Block)o2,
                            operand, nullHandling, this);
                    PushdownManager pushdownManager = PushdownManager.getPushdownManager(xqeInterpreterContext);
                    if (pushdownManager != null)
                    {
                        // If only a filter configuration process is called, then nothing should be done here as
                        // the processing of the filter operator node and it's main target will be handled by
                        // the dataProcessor node that called this function.
                        if (pushdownManager.isConfigureOnly())
                        {
                            return null;
                        }
                        pushdownResultDefaultValue = pushdownManager.getParameter("Filter", "defaultValue");
                    }

                    // Values are fetched after the pushdown check, so that in configure-only mode
                    // no data is read.
                    b1.getValues(xqeInterpreterContext);

                    // Operator node only support Integer, String, Boolean, Double, NullObject.
                    blockObj = b1.first();
                    // Only the first element is checked against the accepted types; anything else,
                    // such as a member or tuple, raises X01490 naming its class.
                    if ((blockObj != null) && !(blockObj instanceof NullObject) && !(blockObj instanceof Double)
                            && !(blockObj instanceof Integer) && !(blockObj instanceof String)
                            && !(blockObj instanceof Boolean) && !(blockObj instanceof Date)
                            && !(blockObj instanceof Value))
                    {
                        throw new InterpreterException("X01490", new String[] { blockObj.getClass().toString(),
                                PERFORM_SIMPLE_OP_STR, "Integer, String, Boolean, Double, NullObject" });
                    }
                }
            }
        }

        // The second operand goes through the same preparation as the first, except for pushdown
        // configuration.
        Block b2 = (Block)o2;

        if (operand == ISANCESTOR_OPERATOR)
        {
            // As for b1, ISANCESTOR casts the second block to members.
            b2.cast(IMember.class);
        }
        else
        {
            if (operand == IS_OPERATOR)
            {
                Object blockObj = b2.first();
                if ((blockObj instanceof IDimension) || (blockObj instanceof IHierarchy))
                {
                    b2.getCurrentMembers();
                }
            }
            else
            {
                // The same Set exception as for b1 applies, so two set blocks under AND or
                // MULTIPLY keep their Sets for operateOnObjectValues.
                Object blockObj = b2.first();
                if (!((blockObj instanceof Set) && ((operand == AND_OPERATOR) || (operand == MULTIPLY_OPERATOR))))
                {
                    b2.getValues(xqeInterpreterContext);
                    // Operator node only support Integer, String, Boolean, Double, NullObject.
                    blockObj = b2.first();
                    if ((blockObj != null) && !(blockObj instanceof NullObject) && !(blockObj instanceof Double)
                            && !(blockObj instanceof Integer) && !(blockObj instanceof String)
                            && !(blockObj instanceof Boolean) && !(blockObj instanceof Date)
                            && !(blockObj instanceof Value))
                    {
                        throw new InterpreterException("X01490", new String[] { blockObj.getClass().toString(),
                                PERFORM_SIMPLE_OP_STR, "Integer, String, Boolean, Double, NullObject" });
                    }
                }
            }
        }

        // After pushdown execution, the filter's original comparison expressions are retrieved;
        // the loop re-applies the first of them only when the list holds more than one entry.
        List<Pair> comparisonExpressionList = null;
        if (PushdownManager.isPushdownExecutionFinished(xqeInterpreterContext))
        {
            PushdownManager pushdownManager = PushdownManager.getPushdownManager(xqeInterpreterContext);
            comparisonExpressionList = (List<Pair>)pushdownManager.getParameter("Filter",
                    "originalComparisonExpression");
        }

        // The custom operator
        Operator customOp = null;

        // strategy to perform the operation on the blocks, we need to precompute the value iterators

        Block[] wrkBlocks;
        // A constant block that is not empty is left out of the iteration and its first cell is
        // used for every position; b2 is tested only when b1 is not constant, so when both are
        // constant only b1 is treated as such and b2 is still iterated.
        boolean b1IsConst = false;
        boolean b2IsConst = false;
        Object b1CosntOp = null;
        Object b2CosntOp = null;

        // when this block is known to be constant, we don't want to include it in the iteration
        if (b1.isConstant() && !b1.isEmpty())
        {
            b1IsConst = true;
            b1CosntOp = b1.first();
            wrkBlocks = new Block[] { b2 };
        }
        else
        {
            if (b2.isConstant() && !b2.isEmpty())
            {
                b2IsConst = true;
                b2CosntOp = b2.first();
                wrkBlocks = new Block[] { b1 };
            }
            else
            {
                // When neither operand is constant, each iteration step returns a two-element
                // array, b1's cell first and b2's second.
                wrkBlocks = new Block[] { b1, b2 };
            }
        }

        // The result block is built over the working blocks so that iterator positions can be
        // added to it.
        Block block = new Block(xqeInterpreterContext, wrkBlocks);

        Long suppressedOrdinal = null;
        boolean trackSuppressedOrdinals = false;

        // At most one of the two constant flags can be set, so this condition holds on every call
        // and the default value branches below are always checked.
        if (!b1IsConst || !b2IsConst)
        {
            // When pushdown execution has finished, the default comes from the pushdown manager
            // rather than from evaluating the operator on a null.
            if (PushdownManager.isPushdownExecutionFinished(xqeInterpreterContext))
            {
                block.setDefaultValue(pushdownResultDefaultValue);
            }
            else if (b1IsConst && (b2.isPipelining() || b2.hasEmptyCells()))
            {
                Object defaultValue = performOp(xqeInterpreterContext, b1CosntOp, null, customOp, operand,
                        nullHandling);

                block.setDefaultValue(defaultValue);
                // Ordinal tracking is turned on only for a pipelining operand whose tuple count is
                // below Integer.MAX_VALUE.
                if (isOrdinalTrackingRequired(b2))
                {
                    trackSuppressedOrdinals = true;
                }
            }
            else if (b2IsConst && (b1.isPipelining() || b1.hasEmptyCells()))
            {
                // Mirror of the case above with the constant on the right, so operand order is
                // kept for non-commutative operators such as MINUS and DIVIDE.
                Object defaultValue = performOp(xqeInterpreterContext, null, b2CosntOp, customOp, operand,
                        nullHandling);

                block.setDefaultValue(defaultValue);
                if (isOrdinalTrackingRequired(b1))
                {
                    trackSuppressedOrdinals = true;
                }
            }
        }

        // The default is read once before the loop; results equal to it are not stored.
        Object defaultValue = block.getDefaultValue();

        int numSuppressedValues = 0;

        // The sparse iterator is chosen only when no working block has a default value and the
        // operator yields null for a null operand; see useSparseIterator.
        boolean useSparseIter = useSparseIterator(xqeInterpreterContext, wrkBlocks, operand, nullHandling);

        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.INFO);
        // for performance logging - keep track of iteration size
        long iterSize = 0;
        // Iterate on the 2 blocks
        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks, useSparseIter);

        while (blockIter.hasNext())
        {
            iterSize++;
            Object[] blockObj = (Object[])blockIter.next();
            Object operand1 = null;
            Object operand2 = null;

            // The constant operand keeps its side, so blockObj[0] is always the single iterated
            // block's cell whichever operand it came from.
            if (b1IsConst)
            {
                operand1 = b1CosntOp;
                operand2 = blockObj[0];
            }
            else
            {
                if (b2IsConst)
                {
                    operand1 = blockObj[0];
                    operand2 = b2CosntOp;
                }
                else
                {
                    operand1 = blockObj[0];
                    operand2 = blockObj[1];
                }
            }

            // Each position is evaluated through performOp, which handles error cells and null
            // Values before the operator itself is applied.
            Object valueResult = performOp(xqeInterpreterContext, operand1, operand2, customOp, operand,
                    nullHandling);

            // With several original filter comparisons, the first comparison is re-applied to
            // operand1 and ANDed with the result; for example a (NOT_EQUAL, NullValue) condition
            // yields TRUE only where operand1 is not null.
            if ((comparisonExpressionList != null) && (comparisonExpressionList.size() > 1))
            {
                Pair aFilterCondition = comparisonExpressionList.get(0);
                Object tmpValueResult = null;
                Object constandOperand = aFilterCondition.getSecond();
                int filterOperator = (Integer)aFilterCondition.getFirst();
                if ((filterOperator == NOT_EQUAL_OPERATOR) && (constandOperand instanceof NullValue))
                {
                    // This path treats operand1 as a Value and tests its null state directly
                    // instead of comparing it.
                    if (!((Value)operand1).isNull())
                    {
                        tmpValueResult = BooleanValue.TRUE;
                    }
                    else
                    {
                        tmpValueResult = BooleanValue.FALSE;
                    }
                }
                else
                {
                    tmpValueResult = performOp(xqeInterpreterContext, operand1, constandOperand, customOp,
                            filterOperator, nullHandling);
                }
                // The combination uses performOp with AND_OPERATOR, so the boolean null behaviour
                // also applies to it.
                valueResult = performOp(xqeInterpreterContext, valueResult, tmpValueResult, customOp, AND_OPERATOR,
                        nullHandling);
            }

            // In order to reduce the amount of values to store in this block, we don't add it if it matches the default value.
            // This reduces the amount of values when combining the results of 2 blocks.
            if ((defaultValue != null) && defaultValue.equals(valueResult))
            {
                numSuppressedValues++;
                // Only one suppressed position can be recorded; the first one is kept, and a
                // second one turns tracking off and clears the ordinal, since two skipped cells
                // cannot be restored as a single entry.
                if (trackSuppressedOrdinals)
                {
                    if (suppressedOrdinal == null)
                    {
                        suppressedOrdinal = blockIter.pos();
                    }
                    else
                    {
                        trackSuppressedOrdinals = false;
                        suppressedOrdinal = null;
                    }
                }
            }
            else
            {
                block.add(blockIter, valueResult);
            }
        }
        if (logger.isOn(LogLevel.INFO))
        {
            // The iteration count is logged only when INFO logging is on.
            logger.log(LogLevel.INFO, "Simple operation iteration size: " + iterSize);
        }

        // If we skipped adding the position inside the block because we treated it as the default
        // value, we must add it back in as an entry in the block to reflect the fact that we have a pipelining
        // block and this cell must not be lost.
        //
        // The trackSuppressedOrdinals boolean flag will prevent this if there is more than 1 value we
        // have skipped as they can not be represented by a single entry in the block's value list.
        if ((suppressedOrdinal != null)
                && ((b1.isPipelining() && !b1.hasEmptyCells()) || ((b2.isPipelining() && !b2
                        .hasEmptyCells()))))
        {
            block.add(suppressedOrdinal.longValue(), defaultValue, null);
            block.setDefaultValue(null);

            numSuppressedValues--;
        }
        if (logger.isOn(LogLevel.INFO))
        {
            // An ICU NumberFormat for the default locale is used to format the counts in the log
            // message.
            NumberFormat nf = NumberFormat.getInstance();
            logger.log(LogLevel.INFO, "Block built from resultSet has " + nf.format(block.cellSetSize())
                    + " cells, and " + nf.format(numSuppressedValues)
                    + " were suppressed since they matched the default value.");
        }

        // Make sure the block has a default value.
        if (block.getDefaultValue() == null)
        {
            // For AND, OR and XOR, a TRUE or FALSE default is set only when the boolean null
            // behaviour is not SQL; the fallback given here for that setting is ZERO.
            if ((operand == AND_OPERATOR) || (operand == OR_OPERATOR) || (operand == XOR_OPERATOR))
            {
                NullBehavior nullBooleanHandling = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                        "null.boolean.operator", NullBehavior.ZERO);
                if (nullBooleanHandling != NullBehavior.SQL)
                {
                    performOpForNullCells(block, operand);
                }
            }
            else
            {
                if ((operand == EQUAL_OPERATOR) || (operand == GREATER_THAN_OR_EQUAL_OPERATOR)
                        || (operand == LESS_THAN_OR_EQUAL_OPERATOR) || (operand == NOT_EQUAL_OPERATOR)
                        || (operand == GREATER_THAN_OPERATOR) || (operand == LESS_THAN_OPERATOR))
                {
                    // Comparison operators follow the same rule, using the comparison null
                    // behaviour setting.
                    NullBehavior nullComparisonHandling = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                            "null.comparison.operator", NullBehavior.ZERO);
                    if (nullComparisonHandling != NullBehavior.SQL)
                    {
                        performOpForNullCells(block, operand);
                    }
                }
                else
                {
                    // All other operators go straight to performOpForNullCells, which sets a
                    // default only for comparison, IS and boolean codes, so arithmetic results
                    // stay without a default here.
                    performOpForNullCells(block, operand);
                }
            }
        }

        return block;
    }


    /*
     * Determines whether it is valid to use sparse iterator to iterate given blocks.
     */
    private boolean useSparseIterator(InterpreterContext xqeInterpreterContext, Block[] blocks,
            int operation, NullBehavior[] nullBehavior)
    {
        // When the capability turns sparse iteration off, the block contents and operator are not
        // checked at all.
        if (!isSparseIterationEnabled(xqeInterpreterContext))
        {
            return false;
        }

        for (Block block : blocks)
        {
            // Sparse iterator doesn't support set points on a block
            if (block.getDefaultValue() != null)
            {
                return false;
            }
        }

        // Use sparse iterator only when a null operand is configured to yield null for the operation.
        switch (operation)
        {
        // A null operand can only be skipped when it makes the result null; for example under ZERO
        // behaviour null + 5 must still produce 5, so that position cannot be skipped and a dense
        // iterator is required.
        case PLUS_OPERATOR:
            return nullBehavior[PLUS_NULL_BEHAVIOR_IDX] == NullBehavior.SQL;
        case MINUS_OPERATOR:
            return nullBehavior[MINUS_NULL_BEHAVIOR_IDX] == NullBehavior.SQL;
        case DIVIDE_OPERATOR:
            // Division qualifies only when a null denominator gives null and a null numerator is
            // not replaced with 0.
            return nullBehavior[DIVIDENUMERATOR_NULL_BEHAVIOR_IDX] != NullBehavior.ZERO
                    && nullBehavior[DIVIDEDENOMINATOR_NULL_BEHAVIOR_IDX] == NullBehavior.SQL;
        case MULTIPLY_OPERATOR:
            return nullBehavior[MULTIPLY_NULL_BEHAVIOR_IDX] == NullBehavior.SQL;
        // Operators without a case here, including MODULO and all comparisons, always use the
        // dense iterator.
        default:
            return false;
        }
    }


    public static boolean isSparseIterationEnabled(InterpreterContext xqeInterpreterContext)
    {
        // A missing data source leaves the value "false", so sparse iteration is disabled.
        IDataSource dataSource = xqeInterpreterContext.getXDataContext().getEnvironment().getDataSource();
        String key = null;
        String sparseIterationEnabled = Boolean.FALSE.toString();

        if (dataSource != null)
        {
            // ROLAP is checked before relational, and both read shared provider capabilities
            // stored under a fixed key; any other data source uses its own capabilities.
            if (dataSource.isROLAP())
            {
                key = "RO";
            }
            else
            {
                if (dataSource.isRelational())
                {
                    key = "DMR";
                }
            }

            IDataSourceCapabilities providerCapabilities = null;
            if (key != null)
            {
                providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);
            }
            else
            {
                providerCapabilities = dataSource.getCapabilities();
            }

            sparseIterationEnabled = providerCapabilities.getStringValue(
                    ENABLE_ARITHMETIC_OPERATIONS_SPARSE_PROCESSING,
                    ENABLE_ARITMETIC_OPERATIONS_SPARSE_PROCESSING_DEFAULT);
        }
        // The setting is compared with "true" ignoring case, so "TRUE" and "True" both enable it.
        return sparseIterationEnabled.equalsIgnoreCase(TRUE);
    }


    private boolean isOrdinalTrackingRequired(Block blk)
    {
        // Tracking applies only to pipelining blocks whose tuple count is below Integer.MAX_VALUE.
        return blk.isPipelining() && blk.tupleSetSize() < Integer.MAX_VALUE;
    }


    /**
     * Get the correct null handling behaviour either from capabilities or from the default behaviour of the operator.
     * 
     * @param xqeInterpreterContext
     * @return
     */
    private NullBehavior[] getNullHandlingBehavior(InterpreterContext xqeInterpreterContext)
    {
        // A new array is built on each call, each slot read from a data source setting with its
        // own fallback: ZERO for comparison, plus, minus, divide denominator and modulo divisor,
        // FALSE for boolean, and SQL for multiply, divide numerator and modulo dividend.
        NullBehavior[] nullHandling = new NullBehavior[NINE];
        nullHandling[COMPARISON_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.comparison.operator", NullBehavior.ZERO);
        nullHandling[BOOLEAN_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.boolean.operator", NullBehavior.FALSE);
        nullHandling[PLUS_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.plus.operator", NullBehavior.ZERO);
        nullHandling[MINUS_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.minus.operator", NullBehavior.ZERO);
        nullHandling[MULTIPLY_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.multiply.operator", NullBehavior.SQL);
        nullHandling[DIVIDENUMERATOR_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.divide.numerator", NullBehavior.SQL);
        nullHandling[DIVIDEDENOMINATOR_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.divide.denominator", NullBehavior.ZERO);
        nullHandling[MODULODIVIDEND_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.modulo.dividend", NullBehavior.SQL);
        nullHandling[MODULODIVISOR_NULL_BEHAVIOR_IDX] = NullBehavior.getDataSourceNullBehavior(xqeInterpreterContext,
                "null.modulo.divisor", NullBehavior.ZERO);
        return nullHandling;
    }


    private void performOpForNullCells(Block block, int oper)
    {
        // it is possible for the result of this operation to not contain any cells.
        // A default value is only set when the block does not hold a value for every tuple.
        int cellCount = block.cellSetSize();
        long tupleCount = block.tupleSetSize();
        // The test is the same one performNotOp and performIsEmptyOp use: no cells, a negative
        // tuple count, or more tuples than cells.
        if ((cellCount == 0) || (tupleCount < 0) || (tupleCount > cellCount))
        {
            // Operators that hold for two equal nulls (EQUAL, GE, LE, IS) default to TRUE.
            if ((oper == EQUAL_OPERATOR) || (oper == GREATER_THAN_OR_EQUAL_OPERATOR)
                    || (oper == LESS_THAN_OR_EQUAL_OPERATOR) || (oper == IS_OPERATOR))
            {
                block.setDefaultValue(BooleanValue.TRUE);
            }
            else
            {
                // NE, GT, LT and the boolean operators default to FALSE; any other operator leaves
                // the block without a default.
                if ((oper == NOT_EQUAL_OPERATOR) || (oper == GREATER_THAN_OPERATOR) || (oper == LESS_THAN_OPERATOR)
                        || (oper == AND_OPERATOR) || (oper == OR_OPERATOR) || (oper == XOR_OPERATOR))
                {
                    block.setDefaultValue(BooleanValue.FALSE);
                }
            }
        }
    }


    /**
     * @param xqeInterpreterContext
     * @param o1
     * @param o2
     * @param op
     * @param oper
     * @param nullBevahior
     * @return
     * @throws InterpreterException
     */
    public Object performOp(InterpreterContext xqeInterpreterContext, Object o1, Object o2, Operator op, int oper,
            NullBehavior[] nullBevahior) throws InterpreterException
    {
        // An error cell on either side yields ERROR_VALUE before any operator or null handling is
        // applied.
        if (ErrorCell.isErrorCell(o1) || ErrorCell.isErrorCell(o2))
        {
            return TextValue.ERROR_VALUE;
        }
        else
        {
            // When one side is a Value, a Java null on the other side is replaced with a NULL
            // Value of the same data type and format, so operateOnIValues always receives two
            // Values.
            if ((o1 instanceof Value) || (o2 instanceof Value))
            {
                if (o1 == null)
                {
                    Value value2 = (Value)o2;
                    Value v = (Value)value2.getDataType().createValue();
                    v.setState(ValueState.NULL);
                    v.setFormatId(value2.getFormatId());

                    o1 = v;
                }
                if (o2 == null)
                {

                    Value value1 = (Value)o1;
                    Value v = (Value)value1.getDataType().createValue();
                    v.setState(ValueState.NULL);
                    v.setFormatId(value1.getFormatId());

                    o2 = v;
                }
                return operateOnIValues(xqeInterpreterContext, (Value)o1, (Value)o2, op, oper, nullBevahior);
            }
            else
            {
                // Without any Value, the raw objects (sets, tuples, levels, members or nulls) go
                // to operateOnObjectValues.
                return operateOnObjectValues(o1, o2, op, oper);
            }
        }
    }


    private Object operateOnIValues(InterpreterContext xqeInterpreterContext, Value v1, Value v2, Operator op,
            int oper, NullBehavior[] nullBehavior) throws InterpreterException
    {
        int i = 0;
        // Get all the different null handling behavior to be used when processing the values.
        NullBehavior nullComparisonHandling = nullBehavior[COMPARISON_NULL_BEHAVIOR_IDX];
        NullBehavior nullBooleanHandling = nullBehavior[BOOLEAN_NULL_BEHAVIOR_IDX];
        NullBehavior nullPlusHandling = nullBehavior[PLUS_NULL_BEHAVIOR_IDX];
        NullBehavior nullMinusHandling = nullBehavior[MINUS_NULL_BEHAVIOR_IDX];
        NullBehavior nullMultiplyHandling = nullBehavior[MULTIPLY_NULL_BEHAVIOR_IDX];
        NullBehavior nullDivideNumeratorHandling = nullBehavior[DIVIDENUMERATOR_NULL_BEHAVIOR_IDX];
        NullBehavior nullDivideDenominatorHandling = nullBehavior[DIVIDEDENOMINATOR_NULL_BEHAVIOR_IDX];
        NullBehavior nullModuloDividendHandling = nullBehavior[MODULODIVIDEND_NULL_BEHAVIOR_IDX];
        NullBehavior nullModuloDivisorHandling = nullBehavior[MODULODIVISOR_NULL_BEHAVIOR_IDX];

        switch (oper)
        {
            // Under SQL boolean null handling, FALSE on either side wins; for example null AND
            // FALSE gives FALSE, while null AND TRUE gives a copy of the null Value.
            case AND_OPERATOR:

                if ((nullBooleanHandling == NullBehavior.SQL) && (v1.isNull() || v2.isNull()))
                {

                    if (((!v1.isNull()) && (v1.getBoolean() == Boolean.FALSE))
                            || ((!v2.isNull()) && (v2.getBoolean() == Boolean.FALSE)))
                    {
                        Value v = DataValueFactory.createBooleanValue();
                        v.set(Boolean.FALSE);
                        return v;
                    }
                    else
                    {
                        if (v1.isNull())
                        {
                            return v1.copy();
                        }
                        else
                        {
                            return v2.copy();
                        }
                    }
                }

                Value v;

                // A numeric operand turns AND into a bitwise AND of integer values; for example 6
                // and 3 give 6 & 3 = 2 as a number in the default format.
                if ((!v1.isNull() && v1.isNumeric()) || (!v2.isNull() && v2.isNumeric()))
                {
                    v = DataValueFactory.createDoubleValue();
                    v.set(v1.getInteger() & v2.getInteger());
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    return v;
                }
                else
                {
                    // Otherwise both sides are read as booleans.
                    v = DataValueFactory.createBooleanValue();
                    boolean b1 = v1.getBoolean();
                    boolean b2 = v2.getBoolean();
                    v.set(b1 && b2);
                    return v;
                }

            case OR_OPERATOR:
                // Under SQL boolean null handling, TRUE on either side wins; for example null OR
                // TRUE gives TRUE, and null OR FALSE gives the null.
                if ((nullBooleanHandling == NullBehavior.SQL) && (v1.isNull() || v2.isNull()))
                {
                    if (((!v1.isNull()) && (v1.getBoolean() == Boolean.TRUE))
                            || ((!v2.isNull()) && (v2.getBoolean() == Boolean.TRUE)))
                    {
                        Value v3 = DataValueFactory.createBooleanValue();
                        v3.set(Boolean.TRUE);
                        return v3;
                    }
                    else
                    {
                        if (v1.isNull())
                        {
                            return v1.copy();
                        }
                        else
                        {
                            return v2.copy();
                        }
                    }
                }
                // Numeric operands are combined bitwise; for example 6 OR 3 gives 6 | 3 = 7.
                if ((!v1.isNull() && v1.isNumeric()) || (!v2.isNull() && v2.isNumeric()))
                {
                    v = DataValueFactory.createDoubleValue();
                    v.set(v1.getInteger() | v2.getInteger());
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    return v;
                }
                else
                {
                    v = DataValueFactory.createBooleanValue();
                    boolean b1 = v1.getBoolean();
                    boolean b2 = v2.getBoolean();
                    v.set(b1 || b2);
                    return v;
                }

            case XOR_OPERATOR:
                // XOR has no dominant value, so under SQL handling any null operand gives a null
                // result.
                if ((nullBooleanHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                // Numeric operands are combined bitwise; for example 6 XOR 3 gives 6 ^ 3 = 5.
                if ((!v1.isNull() && v1.isNumeric()) || (!v2.isNull() && v2.isNumeric()))
                {
                    v = DataValueFactory.createDoubleValue();
                    v.set(v1.getInteger() ^ v2.getInteger());
                    v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                    return v;
                }
                else
                {
                    v = DataValueFactory.createBooleanValue();
                    boolean b1 = v1.getBoolean();
                    boolean b2 = v2.getBoolean();
                    v.set(b1 ^ b2);
                    return v;
                }
            case NOT_EQUAL_OPERATOR:
                // Under SQL comparison handling, any null operand gives a null result; otherwise
                // compareIValues decides, and two nulls compare as 0, so null <> null is FALSE.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i != 0)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }

            case EQUAL_OPERATOR:
                // With non-SQL handling, two nulls compare as 0 in compareIValues, so null = null
                // is TRUE.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i == 0)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }
            case GREATER_THAN_OPERATOR:
                // Two nulls give FALSE; otherwise only a compare result of exactly 1 counts as
                // greater, so compareIValues must return 1 and not any other positive number.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                if (v1.isNull() && v2.isNull())
                {
                    return BooleanValue.FALSE;
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i == 1)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }
            case GREATER_THAN_OR_EQUAL_OPERATOR:
                // Two nulls give TRUE, since they count as equal; a compare result of 1 or 0 gives
                // TRUE.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                if (v1.isNull() && v2.isNull())
                {
                    return BooleanValue.TRUE;
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i == 1 || i == 0)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }
            case LESS_THAN_OPERATOR:
                // Two nulls give FALSE; only a compare result of exactly -1 counts as less.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                if (v1.isNull() && v2.isNull())
                {
                    return BooleanValue.FALSE;
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i == -1)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }
            case LESS_THAN_OR_EQUAL_OPERATOR:
                // Two nulls give TRUE; a compare result of -1 or 0 gives TRUE.
                if ((nullComparisonHandling == NullBehavior.SQL) && ((v1.isNull() || v2.isNull())))
                {
                    if (v1.isNull())
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                if (v1.isNull() && v2.isNull())
                {
                    return BooleanValue.TRUE;
                }
                i = compareIValues(v1, v2, nullComparisonHandling);
                if (i == -1 || i == 0)
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    return BooleanValue.FALSE;
                }
            case PLUS_OPERATOR: // shared with strings
                // Under SQL handling a null operand gives null; otherwise it is ignored and the
                // other operand is returned, for example null + 5 = 5.
                if (v1.isNull())
                {
                    if (nullPlusHandling == NullBehavior.SQL)
                    {
                        return v1.copy();
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                if (v2.isNull())
                {
                    if (nullPlusHandling == NullBehavior.SQL)
                    {
                        return v2.copy();
                    }
                    else
                    {
                        return v1.copy();
                    }
                }
                // Two text values are concatenated, for example "ab" + "cd" gives "abcd"; a text
                // value with a number goes on to the math processor.
                if ((v1 instanceof TextValue) && (v2 instanceof TextValue))
                {
                    v = DataValueFactory.createStringValue();
                    v.set(v1.getString() + v2.getString());
                    return v;
                }
                // Numeric addition is delegated to the cube's math operator processor, which takes
                // the operator code and two parameters in order.
                IMDXFunctionProcessor processor = MDXFunctionProcessorFactory
                        .getMathOperatorProcessor(xqeInterpreterContext.getCube());
                processor.setFunctionCode(PLUS_OPERATOR, 2);
                processor.addParameter(xqeInterpreterContext, v1);
                processor.addParameter(xqeInterpreterContext, v2);
                return processor.getResult(xqeInterpreterContext);

            case MINUS_OPERATOR:
                // Under non-SQL handling a null left operand counts as 0, so null - 5 gives -5,
                // with a format chosen by FormatService for a subtraction of the two formats.
                if (v1.isNull())
                {
                    if (nullMinusHandling == NullBehavior.SQL)
                    {
                        return v1.copy();
                    }
                    else
                    {
                        if (v2.isNull())
                        {
                            return v2.copy();
                        }
                        v = DataValueFactory.createDoubleValue();
                        v.set(0 - v2.getDouble());
                        List<FormatId> idList = new ArrayList<FormatId>();
                        idList.add(v1.getFormatId());
                        idList.add(v2.getFormatId());
                        v.setFormatId(FormatService.getInstance().formatResult("Subtract",
                                idList));
                        return v;
                    }
                }
                // A null right operand gives null under SQL handling and otherwise leaves the left
                // operand unchanged, for example 5 - null = 5.
                if (v2.isNull())
                {
                    if (nullMinusHandling == NullBehavior.SQL)
                    {
                        return v2.copy();
                    }
                    else
                    {
                        return v1.copy();
                    }
                }
                processor = MDXFunctionProcessorFactory.getMathOperatorProcessor(xqeInterpreterContext.getCube());
                processor.setFunctionCode(MINUS_OPERATOR, 2);
                processor.addParameter(xqeInterpreterContext, v1);
                processor.addParameter(xqeInterpreterContext, v2);
                return processor.getResult(xqeInterpreterContext);

            case MULTIPLY_OPERATOR:
                // Under non-SQL handling a null factor gives 0, formatted like the other operand,
                // for example null * 5 = 0.
                if (v1.isNull())
                {
                    if (nullMultiplyHandling == NullBehavior.SQL)
                    {
                        return v1.copy();
                    }
                    else
                    {
                        v = DataValueFactory.createDoubleValue();
                        v.set(0);
                        v.setFormatId(v2.getFormatId());
                        return v;
                    }
                }
                if (v2.isNull())
                {
                    if (nullMultiplyHandling == NullBehavior.SQL)
                    {
                        return v2.copy();
                    }
                    else
                    {
                        v = DataValueFactory.createDoubleValue();
                        v.set(0);
                        v.setFormatId(v1.getFormatId());
                        return v;
                    }
                }
                processor = MDXFunctionProcessorFactory.getMathOperatorProcessor(xqeInterpreterContext.getCube());
                processor.setFunctionCode(MULTIPLY_OPERATOR, 2);
                processor.addParameter(xqeInterpreterContext, v1);
                processor.addParameter(xqeInterpreterContext, v2);
                return processor.getResult(xqeInterpreterContext);

            case DIVIDE_OPERATOR:
                v = DataValueFactory.createDoubleValue();
                // The result keeps the format of the numerator.
                v.setFormatId(v1.getFormatId());
                // Under ZERO numerator handling, 0 is written into v1 itself before the null test
                // below.
                if (v1.isNull() && nullDivideNumeratorHandling == NullBehavior.ZERO)
                {
                    v1.set(0);
                }
                if (v1.isNull())
                {
                    return v1.copy();
                }
                // In databases, <cell>/NULL == NULL, if indeed it is NULL, and that we don't divide by 0.
                if (v2.isNull())
                {
                    if (!(nullDivideDenominatorHandling == NullBehavior.SQL && v2.isNull()))
                    {
                        // If we don't perform that:
                        // java.lang.ArithmeticException: / by zero is thrown for integer
                        if (v1.getDouble() == 0)
                        {
                            v.set(Double.NaN);
                            v.setState(ValueState.DIV_BY_ZERO);
                            return v;
                        }
                        v.set(Double.POSITIVE_INFINITY);
                        v.setState(ValueState.DIV_BY_ZERO);
                        return v;
                    }
                    else
                    {
                        return v2.copy();
                    }
                }
                // Two non-null operands are divided by the cube's math operator processor.
                processor = MDXFunctionProcessorFactory.getMathOperatorProcessor(xqeInterpreterContext.getCube());
                processor.setFunctionCode(DIVIDE_OPERATOR, 2);
                processor.addParameter(xqeInterpreterContext, v1);
                processor.addParameter(xqeInterpreterContext, v2);
                return processor.getResult(xqeInterpreterContext);

            case MODULO_OPERATOR:
                // Under SQL handling a null dividend or divisor gives null.
                if ((v1.isNull()) && nullModuloDividendHandling == NullBehavior.SQL)
                {
                    return v1.copy();
                }
                if (v2.isNull() && nullModuloDivisorHandling == NullBehavior.SQL)
                {
                    return v2.copy();
                }
                v = DataValueFactory.createDoubleValue();
                // If we don't perform that:
                // java.lang.ArithmeticException: / by zero is thrown for integer
                double d2 = v2.getDouble();
                // A null or zero divisor gives NaN, for example 7 % 0; otherwise the Java
                // remainder is used, for example 7 % 3 = 1, formatted like the dividend.
                if (v2.isNull() || d2 == 0)
                {
                    v.set(Double.NaN);
                }
                else
                {
                    v.set(v1.getDouble() % d2);
                }
                v.setFormatId(v1.getFormatId());

                return v;
            case CONCAT_OPERATOR:
                // Concatenation has no null handling; both string forms are joined as they are.
                v = DataValueFactory.createStringValue();
                v.set(v1.getString() + v2.getString()); // concat strings
                return v;

            case IS_OPERATOR:
                // IS on Values is TRUE only when both sides are null and FALSE when exactly one
                // is; two non-null Values raise X01434.
                Value b1 = isNullObject(v1);
                Value b2 = isNullObject(v2);
                if (b1.getBoolean())
                {
                    return b2;
                }
                if (b2.getBoolean())
                {
                    return b1;
                }
                // here we need to cast them.
                throw new InterpreterException("X01434",
                        new String[] { v2.getClass().toString() + COMMA_SPACE_STR + v1.getClass().toString(),
                                "CMP_TYPEMEMBER, CMP_TYPETUPLE, CMP_TYPESET, CMP_TYPELEVEL, ..." });

            case CUSTOM_OPERATOR:
                // Delegates to the supplied Operator object.
                return op.performOperation(v1, v2);

            default:
                throw new InterpreterException("X01434", new String[] { oper + "",
                        EQUAL_OPERATOR + COMMA_SPACE_STR + PLUS_OPERATOR + COMMA_SPACE_STR + MINUS_OPERATOR
                                + COMMA_SPACE_STR + MULTIPLY_OPERATOR + COMMA_SPACE_STR + DIVIDE_OPERATOR
                                + COMMA_SPACE_DOTDOTDOT_STR });
        }
    }


    private int compareIValues(Value v1, Value v2, NullBehavior nullHandling) throws InterpreterException
    {
        // Two nulls always compare equal, whatever the null handling.
        if (v1.isNull() && v2.isNull())
        {
            return 0;
        }

        /*
         * The follow logic allow the use of the sorting comparing function as used in the sorting algorithms.
         * Regardless of this, if we compare a number and a string, the SQL behavior should return null or true/false
         * depending.
         */
        if ((v1 instanceof TextValue) && v2.isNull())
        {
            // A text value sorts after a null, and a null before a text value.
            return 1;
        }
        if ((v2 instanceof TextValue) && v1.isNull())
        {
            return -1;
        }
        if ((v1 instanceof TextValue) && (v2 instanceof TextValue))
        {
            return v1.compareTo(v2);
        }

        /*
         * Both values are numeric.
         */
        if (!v1.isNull() && v1.isNumeric() && !v2.isNull() && v2.isNumeric())
        {
            // Two non-null numbers are compared by the Value itself, using the comparison null
            // behaviour.
            return v1.compareTo(v2, nullHandling);
        }

        int i;

        /*
         * The follow logic allow the use of the sorting comparing function as used in the sorting algorithms. Regardless
         * of this, if we compare a number and a string, the SQL behavior should return null or true/false depending.
         */

        try
        {
            // Mixed types are compared from v1 first; if v1 cannot convert v2, the comparison is
            // run from v2 and the sign flipped, for example a reversed result of 1 becomes -1.
            i = v1.compareTo(v2, nullHandling);
        }
        catch (ValueConversionException v)
        {
            // the underlying type was not the same.
            i = v2.compareTo(v1, nullHandling);
            return i * -1;
        }
        return i;
    }


    // Assume that the null check was done before entering this operation
    private Object operateOnObjectValues(Object o1, Object o2, Operator op, int oper)
            throws InterpreterException
    {
        switch (oper)
        {
            // For objects, AND is only defined for two Sets and returns their intersection over
            // the hierarchies they share.
            case AND_OPERATOR:
                if ((o1 instanceof Set) && (o2 instanceof Set))
                {
                    return performIntersect((Set)o1, (Set)o2);
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });
                }

            case OR_OPERATOR:
                if ((o1 instanceof Set) && (o2 instanceof Set))
                {
                    // OR of two Sets is their union.
                    return Set.union(new Set[] { (Set)o1, (Set)o2 }, false);
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });
                }

            case XOR_OPERATOR:
                if ((o1 instanceof Set) && (o2 instanceof Set))
                {
                    // XOR of two Sets is the union minus the intersection; for example {a, b} and
                    // {b, c} give {a, c}.
                    return (Set.union(new Set[] { (Set)o1, (Set)o2 }, false)).except(((Set)o1).intersect(
                            (Set)o2, false));
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });
                }

            case NOT_EQUAL_OPERATOR:
                // o1 or o2 may be null, so the null case needs to be covered
                if ((o1 == null) && (o2 == null))
                {
                    return BooleanValue.FALSE;
                }
                else
                {
                    if (!((o1 == null) || (o2 == null)))
                    {
                        // need to use equals
                        if (o1.getClass() != o2.getClass())
                        {
                            return BooleanValue.TRUE;
                        }
                        else
                        {
                            if (o1.equals(o2))
                            {
                                return BooleanValue.FALSE;
                            }
                            else
                            {
                                return BooleanValue.TRUE;
                            }
                        }
                    }
                    else
                    {
                        return BooleanValue.TRUE;
                    }
                }

            case EQUAL_OPERATOR:
                // Mirror of NOT_EQUAL: classes must match before equals is consulted.
                if ((o1 == null) && (o2 == null))
                {
                    return BooleanValue.TRUE;
                }
                else
                {
                    if (!((o1 == null) || (o2 == null)))
                    {
                        if (o1.getClass() != o2.getClass())
                        {
                            return BooleanValue.FALSE;
                        }
                        if (o1.equals(o2))
                        {
                            return BooleanValue.TRUE;
                        }
                        else
                        {
                            return BooleanValue.FALSE;
                        }
                    }
                    else
                    {
                        return BooleanValue.FALSE;
                    }
                }

            case GREATER_THAN_OPERATOR:
            case LESS_THAN_OPERATOR:
                // Ordering objects is only defined for two nulls, which give FALSE; any other pair
                // raises X01434.
                if ((o1 == null) && (o2 == null))
                {
                    // Could we return BooleanValue.FALSE (not like SQL)?
                    return BooleanValue.FALSE;
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });

                }
            case GREATER_THAN_OR_EQUAL_OPERATOR:
            case LESS_THAN_OR_EQUAL_OPERATOR:
                // Two nulls give TRUE for GE and LE; any other pair raises X01434.
                if ((o1 == null) && (o2 == null))
                {
                    // Could we return BooleanValue.TRUE (not like SQL)?
                    return BooleanValue.TRUE;
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });

                }

            case IS_OPERATOR:
                // This can only be resolved here if the two objects are of the same type.
                boolean nullityOfFirstObject = isNullObject(o1).getBoolean();
                boolean nullityOfSecondObject = isNullObject(o2).getBoolean();
                if (nullityOfFirstObject)
                {
                    return isNullObject(o2);
                }
                if (nullityOfSecondObject)
                {
                    return isNullObject(o1);
                }
                // Non-null objects are matched by kind in order: two tuples, two levels, two
                // members compared by unique name, then any pair that can be cast to tuples;
                // anything else raises X01434.
                if ((o1 instanceof Tuple) && (o2 instanceof Tuple))
                {
                    Tuple tuple1 = (Tuple)o1;
                    Tuple tuple2 = (Tuple)o2;
                    if (tuple1.compareTo(tuple2) == 0)
                    {

                        return BooleanValue.TRUE;
                    }
                    else
                    {
                        return BooleanValue.FALSE;
                    }
                }

                else
                    if ((o1 instanceof ILevel) && (o2 instanceof ILevel))
                    {

                        ILevel level1 = (ILevel)o1;
                        ILevel level2 = (ILevel)o2;
                        if (level1.compareTo(level2) == 0)
                        {
                            return BooleanValue.TRUE;
                        }
                        else
                        {
                            return BooleanValue.FALSE;
                        }
                    }
                    else
                        if ((o1 instanceof IMember) && (o2 instanceof IMember))
                        {
                            IMember m1 = (IMember)o1;
                            IMember m2 = (IMember)o2;

                            if (m1.getUniqueName().compareTo(m2.getUniqueName()) == 0)
                            {
                                return BooleanValue.TRUE;
                            }
                            else
                            {
                                return BooleanValue.FALSE;
                            }
                        }
                        else
                            if (Caster.isCastable(o1, Tuple.class) && Caster.isCastable(o2, Tuple.class))
                            {
                                Tuple tuple1 = (Tuple)Caster.cast(o1, Tuple.class);
                                Tuple tuple2 = (Tuple)Caster.cast(o2, Tuple.class);
                                if (tuple1.compareTo(tuple2) == 0)
                                {
                                    return BooleanValue.TRUE;
                                }
                                else
                                {
                                    return BooleanValue.FALSE;
                                }
                            }
                            else
                            {
                                throw new InterpreterException("X01434",
                                        new String[] {
                                                o2.getClass().toString() + COMMA_SPACE_STR + o1.getClass().toString(),
                                                "CMP_TYPEMEMBER, CMP_TYPETUPLE, CMP_TYPESET, CMP_TYPELEVEL, ..." });
                            }
            case ISANCESTOR_OPERATOR:
                // In the tuple form, a null on either side gives FALSE; otherwise at least one
                // tuple must have a single member, and the first member of each tuple is used, the
                // first operand being the ancestor candidate.
                if (((isNullObject(o1).getBoolean()) || (o1 instanceof Tuple))
                        && ((isNullObject(o2).getBoolean()) || (o2 instanceof Tuple)))
                {
                    // if one of the object is null, return FALSE
                    if (((isNullObject(o1).getBoolean()) == false) && ((isNullObject(o2).getBoolean()) == false))
                    {
                        if ((((Tuple)o1).size() == 1) || (((Tuple)o2).size() == 1))
                        {
                            IMember m1 = ((Tuple)o1).getMember(0);
                            IMember m2 = ((Tuple)o2).getMember(0);
                            return isAncestor(m1, m2);
                        }
                        else
                        {
                            throw new InterpreterException(
                                    "X01490",
                                    new String[] {
                                            "TUPLE1.size() == " + ((Tuple)o1).size() + ", TUPLE2.size() == "
                                                    + ((Tuple)o2).size(), "performMemberOperation",
                                            "TUPLE1.size() == 1 || TUPLE2.size() == 1" });
                        }
                    }
                    else
                    {
                        return BooleanValue.FALSE;
                    }
                }
                else
                    if (((isNullObject(o1).getBoolean()) || (o1 instanceof IMember))
                            && ((isNullObject(o2).getBoolean()) || (o2 instanceof IMember)))
                    {
                        IMember m1 = (IMember)o1;
                        IMember m2 = (IMember)o2;
                        return isAncestor(m1, m2);
                    }
                    else
                    {
                        throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                                + o2.toString(), "Member, Tuple" });
                    }
            case MULTIPLY_OPERATOR:
                // MULTIPLY of two Sets is their crossjoin.
                if ((o1 instanceof Set) && (o2 instanceof Set))
                {
                    Set s1 = (Set)o1;
                    Set s2 = (Set)o2;
                    return s1.crossjoin(s2);
                }
                else
                {
                    throw new InterpreterException("X01434", new String[] { o1.toString() + COMMA_SPACE_STR
                            + o2.toString(), "" });
                }

            case CUSTOM_OPERATOR:
                // Delegates to the supplied Operator object.
                return op.performOperation(o1, o2);

            default:
                throw new InterpreterException("X01434", new String[] { oper + "",
                        EQUAL_OPERATOR + COMMA_SPACE_STR + PLUS_OPERATOR + COMMA_SPACE_STR + MINUS_OPERATOR
                                + COMMA_SPACE_STR + MULTIPLY_OPERATOR + COMMA_SPACE_STR + DIVIDE_OPERATOR
                                + COMMA_SPACE_DOTDOTDOT_STR });
        }
    }


    private Set performIntersect(Set s1, Set s2) throws InterpreterException
    {
        // Keep only the hierarchies that both sets have in common.
        HashSet<IHierarchy> hiersToRetain = new HashSet<IHierarchy>(Arrays.asList(s1.getHierarchies()));
        hiersToRetain.retainAll(Arrays.asList(s2.getHierarchies()));

        // The hierarchy array is read before the loop, so reassigning s2 inside the loop does not
        // change what is iterated; each removeHierarchy call returns a new Set that replaces s2.
        IHierarchy[] hiers = s2.getHierarchies();
        for (int i = 0; i < hiers.length; ++i)
        {
            if (!hiersToRetain.contains(hiers[i]))
            {
                s2 = (Set)s2.removeHierarchy(hiers[i], true);
            }
        }

        // The same trimming is applied to s1, so in the example A is removed from s1 and C from s2
        // before both are intersected over B.
        hiers = s1.getHierarchies();
        for (int i = 0; i < hiers.length; ++i)
        {
            if (!hiersToRetain.contains(hiers[i]))
            {
                s1 = (Set)s1.removeHierarchy(hiers[i], true);
            }
        }

        return s1.intersect(s2, false);
    }


    private BooleanValue isAncestor(IMember ancestorMember, IMember startingMember) throws InterpreterException
    {
        boolean isAncestorResult = false;
        if ((ancestorMember instanceof NullMember) || (startingMember instanceof NullMember))
        {
            return BooleanValue.FALSE;
        }

        if ((ancestorMember == null) || (startingMember == null))
        {
            return BooleanValue.FALSE;
        }

        // The ancestor candidate must be in the same hierarchy object and at a smaller level index
        // than the starting member, otherwise the answer is FALSE.
        int ancestorMemberLevelNdx = ancestorMember.getLevel().getIndex();

        // check if they are in the same hierarchy, and member level type is larger
        if ((ancestorMember.getHierarchy() == startingMember.getHierarchy())
                && (startingMember.getLevel().getIndex() > ancestorMemberLevelNdx))
        {
            IMember ancestor = startingMember;
            // get all member/parent that are in higher level
            while ((ancestor != null) && (ancestor.getLevel().getIndex() > ancestorMemberLevelNdx)
                    && (isAncestorResult == false))
            {
                ancestor = ancestor.getParent();
                if (ancestor == ancestorMember)
                {
                    isAncestorResult = true;
                }
            }
        }

        if (isAncestorResult)
        {
            return BooleanValue.TRUE;
        }

        return BooleanValue.FALSE;
    }


    // obj is not Value
    private BooleanValue isNullObject(Object obj)
    {
        // Used when the static type is Object, as in operateOnObjectValues; null, a null Value, a
        // NullObject, a tuple holding a null member and a NullMember all count as null.
        if (obj == null)
        {
            return BooleanValue.TRUE;
        }
        else
            if ((obj instanceof Value) && ((Value)obj).isNull())
            {
                return BooleanValue.TRUE;
            }
            else
                if (obj instanceof NullObject)
                {
                    return BooleanValue.TRUE;
                }
                else
                    if ((obj instanceof ITuple) && (((Tuple)obj).containsNullMember()))
                    {
                        return BooleanValue.TRUE;
                    }
                    else
                        if (obj instanceof NullMember)
                        {
                            return BooleanValue.TRUE;
                        }
        return BooleanValue.FALSE;
    }


    // obj is a Value
    private Value isNullObject(Value obj)
    {
        // Overload used when the static type is Value, as in the IS case of operateOnIValues; it
        // returns a BooleanValue as a Value so the caller can return it directly as the IS result.
        if (obj == null)
        {
            return BooleanValue.TRUE;
        }
        else
            if ((obj instanceof Value) && (obj.isNull()))
            {
                return BooleanValue.TRUE;
            }
        return BooleanValue.FALSE;
    }

}
