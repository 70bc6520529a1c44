/*
 * Converts a parsed expression tree of parser node classes into query nodes built by an
 * IXQENodeFactory, with one visit method per parser node class. Most visits delegate to
 * createNode, which asks the factory for a node of a fixed type code, copies every parser property
 * and any non-negative sub-type, attaches the node to the parent passed in as data, and then
 * visits the children with the new node as their data. Function calls are classified through the
 * static functionMap table, keyed by lower-cased name, whose arity limits decide whether the known
 * node type or the generic function type is used. Literal visits derive a data type from the
 * literal text and store a typed Value under "value", while identifier and member-name visits
 * choose a node class from the parser node's binding status. The only instance state is the
 * factory and the doBinding flag, both fixed by the constructor.
 */
package com.norbevia.xqe.ast.v5Exp_new2.visitor;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5MunUtil;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAddMemberToSetFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateAtClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTAlias;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTBetweenExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTBinarySetSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCaseExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCaseWhenClause;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCastTarget;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTComparisonExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTContainsExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTCurrentMeasureFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDateLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDescendantsFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTDrilldownMemberFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTEndsWithExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTExtractFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFloatLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFormatFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTHierarchizeFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIfExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInRangeExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIntegerLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTInternalHolder;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIntervalLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIsMissingExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTIsNullExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTJsonFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLikeExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralNull;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralPrompt;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralRange;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLiteralSpecial;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLogicalExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLookupExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTLookupMapElement;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberParameter;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOLAPSetFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOption;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOrderFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTOrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPassThrough;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPeriodPredicate;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTPeriodValueConstructor;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTRowValueConstructor;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStartsWithExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStringFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTStringLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimeLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimeWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimestampLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTimestampWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTTrimFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueExpression;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTValueSummaryFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTVariableArgumentList;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTXmlFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.transformation.v5.BindV5RoleValue;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Visitor to transform CCL AST nodes into GLXP AST nodes.
 *
 * Must be passed to the root of the CCL AST.
 */
public class V5ExpressionParserVisitor implements
    com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor
{
    private static final int THREE = 3;
    private static final int FOUR = 4;

    /**
     * Used by the interval literal visit as the implied start and end fields when a literal
     * carries colon-separated time parts but no explicit end field.
     */
    private static final String DAY = "day";
    private static final String SECOND = "second";
    /**
     * Passed as the message argument of the exception thrown by the visits that accept no node of
     * their type.
     */
    private static final String VISIT_METHOD = "V5ExpressionParserVisitor.visit()";

    // AST Node factory.
    private IXQENodeFactory nodeFactory;

    /**
     * When true, visit(ASTFunction) runs BindV5RoleValue.bind on every rolevalue function node;
     * when false those nodes are returned unbound.
     */
    private boolean doBinding;

    /**
     * Store the minimum/maximum parameters and type of the various known functions.
     */
    static class V5FunctionInfo
    {
        /**
         * Compared against the child count of the parser function node in createFunctionNode; a
         * call with fewer children than this is treated as an unknown generic function.
         */
        private int minParameters;
        /**
         * A value of -1 is read by createFunctionNode as no upper limit, as for coalesce, set and
         * tuple below.
         */
        private int maxParameters;
        /**
         * The initial -1 values are always overwritten, since every constructor ends in the
         * four-argument one.
         */
        private int type = -1;
        private int subType = -1;

        /**
         * Constructor.
         *
         * @param theNumberOfParameters The number of parameters the function supports.
         */
        V5FunctionInfo(final int theNumberOfParameters, final int theType)
        {
            // Fixed-arity entry with no sub-type: the -1 sub-type tells createFunctionNode to keep
            // whatever sub-type createNode copied from the parser node.
            this(theNumberOfParameters, theType, -1);
        }

        /**
         * Constructor.
         *
         * @param theNumberOfParameters The number of parameters the function supports.
         */
        V5FunctionInfo(final int theNumberOfParameters, final int theType, final int theSubType)
        {
            // Exact arity: minimum and maximum are both set to the same count, so a call must have
            // exactly that many arguments to match.
            this(theNumberOfParameters, theNumberOfParameters, theType, theSubType);
        }

        /**
         * Constructor.
         *
         * @param theMinParameters The minimum number of function parameter the function supports.
         * @param theMaxParameters The maximum number of function parameter the function supports.
         */
        V5FunctionInfo(final int theMinParameters, final int theMaxParameters,
                       final int theType, final int theSubType)
        {
            // Values are stored as given; nothing here checks that the minimum is at most the
            // maximum.
            this.minParameters = theMinParameters;
            this.maxParameters = theMaxParameters;
            this.type = theType;
            this.subType = theSubType;
        }

        /**
         * Get the minimum number of parameters.
         *
         * @return The minimum number of parameters that the function supports.
         */
        public int getMinimumParameters()
        {
            return this.minParameters;
        }

        /**
         * Get the maximum number of parameters.
         *
         * @return The maximum number of parameters that the function supports. If the function
         * supports an unlimited number of parameters then this will be -1.
         */
        public int getMaximumParameters()
        {
            return this.maxParameters;
        }

        /**
         * Get the type to be used when creating an AST node for this function.
         *
         * @return The type of node to be used.
         */
        public int getType()
        {
            return this.type;
        }

        /**
         * Get the sub-type to be used when creating an AST node for this function.
         *
         * @return The sub-type of node to be used.
         */
        public int getSubType()
        {
            return this.subType;
        }
    };

    // Table of functions and the number of parameters of each.
    private static HashMap<String, V5FunctionInfo> functionMap = new HashMap<String, V5FunctionInfo>(100001);
    /**
     * Keys must be lower case, because createFunctionNode lower-cases the function's native name
     * before the lookup; a key with upper-case letters could never be matched. A later put with a
     * duplicate key would silently replace the earlier entry.
     */
    static
    {
        // Generic Functions
        functionMap.put("_add_seconds", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 1));
        // For generic functions the sub-type is what visit(ASTFunction) switches on to give the
        // node its name, so each number here must equal the matching V5GenericFunction.SUBTYPE
        // constant; a number matching none of them leaves the node unnamed.
        functionMap.put("_add_minutes", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 2));
        functionMap.put("_add_hours", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 3));
        functionMap.put("_add_days", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 4));
        functionMap.put("_add_months", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 5));
        functionMap.put("_add_years", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 6));
        functionMap.put("_seconds_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 7));
        functionMap.put("_minutes_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 8));
        functionMap.put("_hours_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 9));
        // Single-argument generic function; a call with zero or two arguments fails the arity test
        // and falls back to the generic type with sub-type 0.
        functionMap.put("_age", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 10));
        functionMap.put("_day_of_week", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 11));
        functionMap.put("_day_of_year", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 12));
        functionMap.put("_days_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 13));
        functionMap.put("_days_to_end_of_month", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN,
                                                                    14));
        functionMap.put("_first_of_month", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 15));
        functionMap.put("_last_of_month", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 16));
        functionMap.put("_make_timestamp", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 17));
        functionMap.put("_months_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 18));
        functionMap.put("_week_of_year", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 19));
        functionMap.put("_years_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 20));
        functionMap.put("_ymdint_between", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 21));
        functionMap.put("ascii", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 22));
        // Accepts two or three arguments through the four-argument constructor, unlike the
        // exact-arity entries above.
        functionMap.put("_shift_timezone", new V5FunctionInfo(2, 3, V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, 23));

        // Numbers Functions
        functionMap.put("_round", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN, 8));
        functionMap.put("abs", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            0));
        functionMap.put("arccos", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            11));
        functionMap.put("arcsin", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            12));
        functionMap.put("arctan", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            10));
        functionMap.put("ceil", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            1));
        functionMap.put("ceiling", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            2));
        functionMap.put("cos", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            17));
        functionMap.put("coshyp", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            14));
        functionMap.put("exp", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            3));
        functionMap.put("floor", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            4));
        functionMap.put("ln", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            5));
        functionMap.put("log10", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            19));
        functionMap.put("mod", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            6));
        functionMap.put("power", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            7));
        // The only entry here with a minimum of zero, so random() with no arguments still matches.
        functionMap.put("random", new V5FunctionInfo(0, 1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            21));
        functionMap.put("round", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            8));
        functionMap.put("sin", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            18));
        functionMap.put("sinhyp", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            15));
        functionMap.put("sqrt", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            9));
        functionMap.put("tan", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            16));
        functionMap.put("tanhyp", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            13));
        functionMap.put("width-bucket", new V5FunctionInfo(4, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
            20));

        // String Functions
        functionMap.put("char_length", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            5));
        functionMap.put("character_length", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            5));
        functionMap.put("index", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            4));
        functionMap.put("lower", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            1));
        functionMap.put("octet_length", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            6));
        functionMap.put("position", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            3));
        functionMap.put("reverse", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            7));
        // Accepts two or three arguments; for example substring with four arguments exceeds the
        // maximum of 3 and becomes a generic function.
        functionMap.put("substring", new V5FunctionInfo(2, 3, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            2));
        functionMap.put("upper", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
            0));

        // MD Functions
        functionMap.put("_firstfromset", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN));
        // Entries from here on mostly carry no sub-type (-1), so the node keeps the sub-type
        // copied from the parser node, if any.
        functionMap.put("_nullmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_NULL_MEMBER));
        functionMap.put("_rangeset", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_RANGE_SET));
        functionMap.put("_remainderset", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN));
        functionMap.put("ancestor", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN));
        functionMap.put("ancestors", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN));
        functionMap.put("bottomcount", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN));
        functionMap.put("bottompercent", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN));
        functionMap.put("bottomsum", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN));
        functionMap.put("caption", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN));
        functionMap.put("cast", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_CAST_FCN));
        functionMap.put("children", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN));
        // Optional second argument: one or two children match, with sub-type -1.
        functionMap.put("closingperiod", new V5FunctionInfo(1, 2,
                                                            V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN, -1));
        // Maximum of -1 means any number of arguments from one upward is accepted; seven
        // arguments, for instance, still map to the coalesce node type.
        functionMap.put("coalesce", new V5FunctionInfo(1, -1,
                                                       V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN, -1));
        functionMap.put("completetuple", new V5FunctionInfo(1, -1,
                                                            V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN, -1));
        functionMap.put("cousin", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN));
        functionMap.put("currentmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN));
        functionMap.put("defaultmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN));
        functionMap.put("drilldownmember", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN));
        functionMap.put("emptyset", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN));
        functionMap.put("except", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN));
        functionMap.put("filter", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN));
        functionMap.put("firstchild", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN));
        functionMap.put("firstsibling", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN));
        functionMap.put("generate", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN));
        functionMap.put("head", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN, -1));
        functionMap.put("hierarchize", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN));
        functionMap.put("hierarchy", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN));
        functionMap.put("intersect", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN));
        functionMap.put("isempty", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN));
        functionMap.put("item", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN));
        functionMap.put("lag", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_LAG_FCN));
        functionMap.put("lastchild", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN));
        functionMap.put("lastperiods", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN));
        functionMap.put("lastsibling", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN));
        functionMap.put("lead", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN));
        functionMap.put("level", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN));
        functionMap.put("levels", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN));
        functionMap.put("linkmember", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN));
        // member accepts between one and four arguments.
        functionMap.put("member", new V5FunctionInfo(1, 4, V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, -1));
        functionMap.put("members", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN));
        functionMap.put("mtd", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_MTD_FCN));
        functionMap.put("nestedset", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN));
        functionMap.put("nextmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN));
        functionMap.put("nullif", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN));
        functionMap.put("openingperiod", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN, -1));
        functionMap.put("ordinal", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN));
        functionMap.put("parallelperiod", new V5FunctionInfo(1, 3, V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN, -1));
        functionMap.put("parent", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN));
        functionMap.put("periodstodate", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN));
        functionMap.put("prevmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN));
        functionMap.put("qtd", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_QTD_FCN));
        functionMap.put("rolevalue", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN, -1));
        functionMap.put("rootmember", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN));
        functionMap.put("rootmembers", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN));
        // Like coalesce, set, tuple and completetuple have no upper argument limit.
        functionMap.put("set", new V5FunctionInfo(1, -1, V5ExpNodeTypeEnum.V5_EXP_SET_FCN, -1));
        functionMap.put("siblings", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN));
        functionMap.put("ascendants", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN));
        functionMap.put("subset", new V5FunctionInfo(2, 3, V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN, -1));
        functionMap.put("tail", new V5FunctionInfo(1, 2, V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN, -1));
        functionMap.put("topcount", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN));
        functionMap.put("toppercent", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN));
        functionMap.put("topsum", new V5FunctionInfo(3, V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN));
        functionMap.put("tuple", new V5FunctionInfo(1, -1, V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, -1));
        functionMap.put("union", new V5FunctionInfo(2, V5ExpNodeTypeEnum.V5_EXP_UNION_FCN));
        functionMap.put("unique", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN));
        functionMap.put("value", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN));
        functionMap.put("wtd", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_WTD_FCN));
        functionMap.put("ytd", new V5FunctionInfo(1, V5ExpNodeTypeEnum.V5_EXP_YTD_FCN));

    }

    /**
     * Constructor.
     */
    public V5ExpressionParserVisitor(final IXQENodeFactory factory, final boolean bindingDone)
    {
        // The factory supplies every node this visitor creates, so the node classes cast to below
        // depend on what it returns for each type code.
        nodeFactory = factory;
        doBinding = bindingDone;
    }

    /**
     * Visits a literal null.
     */
    public Object visit(ASTLiteralNull node, Object data)
    {
        // The data argument is the already created parent node, or null at the root; createNode
        // attaches the new node to it and then visits the parser node's children under it.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL, node, data);
    }

    /**
     * Visit a literal prompt object.
     */
    public Object visit(ASTLiteralPrompt node, Object data)
    {
        // A literal prompt becomes a parameter node; its properties are carried over by
        // createNode.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, node, data);
    }

    /**
     * Visit a literal range object.
     */
    public Object visit(ASTLiteralRange node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE, node, data);
    }

    /**
     * Visit a literal special object.
     */
    public Object visit(ASTLiteralSpecial node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, node, data);
    }

    /**
     * Visit a multi-part identifier object.
     */
    public Object visit(ASTMultiPartIdentifier node, Object data)
    {
        // The status recorded on the parser node decides which node class is built; each branch
        // ends with the name parts copied in cloneNameParts.
        IXQEQueryNode newNode = null;
        switch (node.getStatus()) {
        // A failed bind still yields a plain multi-part identifier, only flagged as having failed
        // to bind to the model.
        case BIND_FAILED:
            newNode = createV5MultiPartIdentifier(node, data);
            ((V5MultiPartIdentifier)newNode).setBindToModelFailed();
            break;
        case UNBOUND:
            newNode = createV5MultiPartIdentifier(node, data);
            break;
        case BOUND_DATA_ITEM:
            newNode = createV5BoundDataItemReference(node, data);
            break;
        case BOUND_MEMBER_SET:
            newNode = createV5BoundMemberSetReference(node, data);
            break;
        case BOUND_MODEL_OBJECT:
            newNode = createV5BoundModelIdentifier(node, data);
            break;
        case BOUND_QUERY_ITEM:
            newNode = createV5BoundQueryItemReference(node, data);
            break;
        case BOUND_SQL_QUERY_ITEM:
            newNode = createV5BoundSQLQueryItemReference(node, data);
            break;
        default:
            // Any status not listed above throws an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }

        // Runs after createNode has copied the parser properties, so this copy is the last value
        // written under "nameParts" for every branch.
        cloneNameParts(newNode, node);
        return newNode;
    }

    /**
     * Clone the name part array.
     */
    private void cloneNameParts(IXQEQueryNode xqeNode,
                                ASTMultiPartIdentifier parserNode)
    {
        // A null or empty array leaves the "nameParts" property as createNode copied it, if it was
        // copied at all.
        String[] nameParts = parserNode.getNameParts();
        if (nameParts != null && nameParts.length > 0) {
            String[] clonedNameParts = new String[nameParts.length];
            // Gives the new node its own array, so later changes to either array do not show in
            // the other.
            System.arraycopy(nameParts, 0, clonedNameParts, 0, nameParts.length);
            xqeNode.setPropertyValue("nameParts", clonedNameParts);
        }
    }

    /**
     * Create a V5 Multi-part identifier node.
     */
    V5MultiPartIdentifier createV5MultiPartIdentifier(ASTMultiPartIdentifier node,
                                                      Object data)
    {
        // createNode has already copied every parser property, visited the children and attached
        // the node to its parent before the fields below are set.
        V5MultiPartIdentifier newNode =
            (V5MultiPartIdentifier)createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, node, data);
        // keep parts for error messages
        newNode.setNameParts(node.getNameParts());
        // The identifier is the parser node's native name, not the joined name parts.
        newNode.setIdentifier(node.getNativeName());
        // Only the unbound and failed-bind paths drop the copied "status" property; the bound node
        // builders below leave it as copied.
        newNode.removeProperty("status");
        return newNode;
    }

    /**
     * Create a V5 Bound Data Item Reference node.
     */
    V5BoundDataItemReference createV5BoundDataItemReference(ASTMultiPartIdentifier node,
                                                            Object data)
    {
        // Both identifier and referenced data item come from the parser node; a property holding
        // another class would fail the cast here.
        V5BoundDataItemReference newNode =
            (V5BoundDataItemReference)createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, node, data);
        newNode.setIdentifier(node.getNativeName());
        newNode.setRefDataItem((V5DataItem)node.getPropertyValue("refDataItem"));

        // Only the presence of the property counts: any non-null value, including Boolean.FALSE,
        // marks the node as a query reference item.
        Boolean isQueryRefItem = (Boolean)node.getPropertyValue("isQueryRefItem");
        if (isQueryRefItem != null) {
            newNode.setIsQueryRefItem();
        }

        return newNode;
    }

    /**
     * Create a V5 Bound MemberSetReference node.
     */
    @SuppressWarnings("unchecked")
    V5BoundMemberSetReference createV5BoundMemberSetReference(ASTMultiPartIdentifier node,
                                                              Object data)
    {
        V5BoundMemberSetReference newNode =
            (V5BoundMemberSetReference)createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, node, data);

        newNode.setIdentifier(node.getNativeName());

        // The list is passed through a raw ArrayList cast, which is why the method suppresses
        // unchecked warnings.
        newNode.setRefDataItems((ArrayList)
                                node.getPropertyValue("refDataItemsToValueSets"));
        return newNode;
    }

    /**
     * Create a V5 BoundModelIdentifier node.
     */
    V5BoundModelIdentifier createV5BoundModelIdentifier(ASTMultiPartIdentifier node,
                                                        Object data)
    {
        // Read from the parser node before the new node is built, then set on the node along with
        // the identifier.
        IMetadata metadata = (IMetadata)node.getPropertyValue("metadata");

        V5BoundModelIdentifier newNode =
            (V5BoundModelIdentifier)createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, node, data);
        newNode.setIdentifier(node.getNativeName());
        newNode.setMetadata(metadata);
        // Whatever value was stored on the parser node is normalised to Boolean.TRUE on the new
        // node, replacing the value createNode copied.
        if (node.getPropertyValue("v5QueryIdentifier") != null) {
            newNode.setPropertyValue("v5QueryIdentifier", Boolean.TRUE);
        }
        return newNode;
    }

    /**
     * Create a V5 Bound Query Item Reference node.
     */
    V5BoundQueryItemReference createV5BoundQueryItemReference(ASTMultiPartIdentifier node,
                                                              Object data)
    {
        V5BoundQueryItemReference newNode =
            (V5BoundQueryItemReference)createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, node, data);
        newNode.setIdentifier(node.getNativeName());
        newNode.setRefQueryItem((V5QueryItem)node.getPropertyValue("refQueryItem"));
        newNode.setRefDataItem((V5DataItem)node.getPropertyValue("refDataItem"));
        return newNode;
    }

    /**
     * Create a V5BoundSQLQueryItemReference node.
     */
    V5BoundSQLQueryItemReference createV5BoundSQLQueryItemReference(ASTMultiPartIdentifier node,
                                                                    Object data)
    {
        // Unlike the other bound references, only the identifier is set; no referenced item is
        // attached.
        V5BoundSQLQueryItemReference newNode =
            (V5BoundSQLQueryItemReference)createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE, node,
                                                     data);
        newNode.setIdentifier(node.getNativeName());
        return newNode;
    }

    /**
     * Visit a member parameter object.
     */
    public Object visit(ASTMemberParameter node, Object data)
    {
        // A member parameter becomes a node of the member parameter type with all parser
        // properties copied.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_PARAMETER, node, data);
    }

    /**
     * Visit a member unique name object.
     */
    public Object visit(ASTMemberUniqueName node, Object data)
    {
        // The MUN node is created first; then its binding state is taken from the parser node's
        // status.
        V5MemberUniqueName newNode =
            (V5MemberUniqueName)createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME, node, data);

        // A failed model bind is recorded on the node through V5MunUtil; a bound MUN instead gets
        // the metadata object, and any other status sets neither.
        if (node.getStatus() == ASTMemberUniqueName.MUNStatusEnum.MODEL_BIND_FAILED) {
            V5MunUtil.setPropertyMUNBinding(newNode, false);
        } else if (node.getStatus() == ASTMemberUniqueName.MUNStatusEnum.MODEL_BOUND) {
            newNode.setMetadata((IMetadata)node.getPropertyValue("metadata"));
        }
        // Done for every status, so the copied "status" property never stays on the new MUN node.
        newNode.removeProperty("status");
        return newNode;
    }

    /**
     * Visit the logical expression object.
     */
    public Object visit(ASTLogicalExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP, node, data);
    }

    /**
     * Visit the like expression object.
     */
    public Object visit(ASTLikeExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP, node, data);
    }

    /**
     * Visit the contains expression object.
     */
    public Object visit(ASTContainsExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, node, data);
    }

    /**
     * Visit the starts with expression object.
     */
    public Object visit(ASTStartsWithExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, node, data);
    }

    /**
     * Visit the ends with expression object.
     */
    public Object visit(ASTEndsWithExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, node, data);
    }

    /**
     * Visit the between expression object.
     */
    public Object visit(ASTBetweenExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, node, data);
    }

    /**
     * Visit the is missing expression object.
     */
    public Object visit(ASTIsMissingExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP, node, data);
    }

    /**
     * Visit the is null expression object.
     */
    public Object visit(ASTIsNullExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, node, data);
    }

    /**
     * Visit the in expression object.
     */
    public Object visit(ASTInExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP, node, data);
    }

    /**
     * Visit the in range expression object.
     */
    public Object visit(ASTInRangeExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP, node, data);
    }

    /**
     * Visit the comparison expression object.
     */
    public Object visit(ASTComparisonExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, node, data);
    }

    /**
     * Visit the value expression object.
     */
    public Object visit(ASTValueExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, node, data);
    }

    /**
     * Visit a pass through object.
     */
    public Object visit(ASTPassThrough node, Object data)
    {
        // Pass-through content is carried only in the copied properties and children; nothing is
        // interpreted here.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH, node, data);
    }

    /**
     * Visit the case expression object.
     */
    public Object visit(ASTCaseExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, node, data);
    }

    /**
     * Visit the case when clause object.
     */
    public Object visit(ASTCaseWhenClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, node, data);
    }

    /**
     * Visit an if expression object.
     */
    public Object visit(ASTIfExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_IF_EXP, node, data);
    }

    /**
     * Visit a lookup expression object.
     */
    public Object visit(ASTLookupExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP, node, data);
    }

    /**
     * Visit a lookup map element object.
     */
    public Object visit(ASTLookupMapElement node, Object data)
    {
        // Each map element of a lookup expression becomes its own node under the lookup expression
        // node.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOOKUPMAP, node, data);
    }

    /**
     * Visit the member summary function object.
     */

    public Object visit(ASTMemberSummaryFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, node, data);
    }

    /**
     * Visit the binary set summary function object.
     */
    public Object visit(ASTBinarySetSummaryFunction node, Object data)
    {
        // Produces the same node type as the value summary function visit below, so the two parser
        // forms are told apart only by their copied properties and sub-type.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, node, data);
    }

    /**
     * Visit the value summary function object.
     */
    public Object visit(ASTValueSummaryFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, node, data);
    }

    /**
     * Visit a moving and running summary function object.
     */
    public Object visit(ASTMovingAndRunningSummaryFunction node, Object data)
    {
        // Moving and running summaries share one node type; any distinction rests on the copied
        // sub-type and properties.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, node, data);
    }

    /**
     * Visit the member analytic function object.
     */
    public Object visit(ASTMemberAnalyticFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, node, data);
    }

    /**
     * Visit the value analytic function object.
     */
    public Object visit(ASTValueAnalyticFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, node, data);
    }

    /**
     * Visit the ordered value expresion object.
     */
    public Object visit(ASTOrderedValueExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP, node, data);
    }

    /**
     * Visit the aggregate tuple clause object.
     */
    public Object visit(ASTAggregateTupleClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE, node, data);
    }

    /**
     * Visit the aggregate within clause object.
     */
    public Object visit(ASTAggregateWithinClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, node, data);
    }

    /**
     * Visit the aggregate at clause object.
     */
    public Object visit(ASTAggregateAtClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE, node, data);
    }

    /**
     * Visit the aggregate break clause object.
     */
    public Object visit(ASTAggregateBreakClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, node, data);
    }

    /**
     * Visit a function object.
     */
    public Object visit(ASTFunction node, Object data)
    {
        // createFunctionNode has already chosen the node type from the function table, built the
        // node and visited its arguments.
        V5SimpleNode newNode = createFunctionNode(node, data);

        // Role values are bound only when doBinding is set, and only after the node and its
        // children exist; when doBinding is false a rolevalue node falls to the branch below,
        // which it never matches because its type is not generic.
        if ((doBinding) && (newNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN)) {
            BindV5RoleValue.bind(newNode);
        } else if ((newNode.getSubType() != -1)
                && (newNode.getType() == V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN)) {
            // Unknown function names also reach this branch, since createFunctionNode gives them
            // the generic type and sub-type 0.
            V5GenericFunction generic = (V5GenericFunction)newNode;
            // The data type is set only when the parser supplied an FDS type; otherwise the node
            // keeps whatever type it had.
            FDSDataTypeEnum dataType = node.getFDSDataType();
            if (dataType != null) {
                generic.setDataType(V5GenericFunction.getDataType(dataType));
            }
            // Gives each known generic function its display name; for example _add_days is
            // registered with sub-type 4 in the table, and that value must equal SUBTYPE_ADD_DAYS
            // for the node to be named AddDays.
            switch (generic.getSubType())
            {
            case V5GenericFunction.SUBTYPE_ADD_SECONDS:
                generic.setName("AddSeconds");
                break;
            case V5GenericFunction.SUBTYPE_ADD_MINUTES:
                generic.setName("AddMinutes");
                break;
            case V5GenericFunction.SUBTYPE_ADD_HOURS:
                generic.setName("AddHours");
                break;
            case V5GenericFunction.SUBTYPE_ADD_DAYS:
                generic.setName("AddDays");
                break;
            case V5GenericFunction.SUBTYPE_ADD_MONTHS:
                generic.setName("AddMonths");
                break;
            case V5GenericFunction.SUBTYPE_ADD_YEARS:
                generic.setName("AddYears");
                break;
            case V5GenericFunction.SUBTYPE_SECONDS_BETWEEN:
                generic.setName("SecondsBetween");
                break;
            case V5GenericFunction.SUBTYPE_MINUTES_BETWEEN:
                generic.setName("MinutesBetween");
                break;
            case V5GenericFunction.SUBTYPE_HOURS_BETWEEN:
                generic.setName("HoursBetween");
                break;
            case V5GenericFunction.SUBTYPE_AGE:
                generic.setName("Age");
                break;
            case V5GenericFunction.SUBTYPE_DAY_OF_WEEK:
                generic.setName("DayOfWeek");
                break;
            case V5GenericFunction.SUBTYPE_DAY_OF_YEAR:
                generic.setName("DayOfYear");
                break;
            case V5GenericFunction.SUBTYPE_DAYS_BETWEEN:
                generic.setName("DaysBetween");
                break;
            case V5GenericFunction.SUBTYPE_DAYS_TO_END_OF_MONTH:
                generic.setName("DaysToEndOfMonth");
                break;
            case V5GenericFunction.SUBTYPE_FIRST_OF_MONTH:
                generic.setName("FirstOfMonth");
                break;
            case V5GenericFunction.SUBTYPE_LAST_OF_MONTH:
                generic.setName("LastOfMonth");
                break;
            case V5GenericFunction.SUBTYPE_MAKE_TIMESTAMP:
                generic.setName("MakeTimestamp");
                break;
            case V5GenericFunction.SUBTYPE_MONTHS_BETWEEN:
                generic.setName("MonthsBetween");
                break;
            case V5GenericFunction.SUBTYPE_WEEK_OF_YEAR:
                generic.setName("WeekOfYear");
                break;
            case V5GenericFunction.SUBTYPE_YEARS_BETWEEN:
                generic.setName("YearsBetween");
                break;
            case V5GenericFunction.SUBTYPE_YMDINT_BETWEEN:
                generic.setName("YMDIntBetween");
                break;
            case V5GenericFunction.SUBTYPE_ASCII:
                generic.setName("Ascii");
                break;
            case V5GenericFunction.SUBTYPE_SHIFT_TIMEZONE:
                generic.setName("ShiftTimeZone");
                break;
            // A sub-type matching no case leaves the name unset, without any error.
            default:
                break;
            }
        }
        return newNode;
    }

    /**
     * Visit an XML function object.
     */
    public Object visit(ASTXmlFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_XML_FCN, node, data);
    }

    /**
     * Visit an JSON function object.
     */
    public Object visit(ASTJsonFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_JSON_FCN, node, data);
    }

    /**
     * Visit a String function object.
     */
    public Object visit(ASTStringFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN, node, data);
    }

    /**
     * Visit an add member to set function object.
     */
    public Object visit(ASTAddMemberToSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ADDMEMBERTOSET_FCN, node, data);
    }

    /**
     * Visit a cast target object.
     */
    public Object visit(ASTCastTarget node, Object data)
    {
        // The node and its children are built first; the data type is then worked out from the
        // parser node's type code and its length, precision or interval properties.
        V5CastTarget n = (V5CastTarget)createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET, node, data);
        byte cclDType = node.getDataType();

        IDataType dType = null;
        switch (cclDType){
        // Character casts use the length recorded by the parser to size a varchar type.
        case DataTypeCode.CCLDTYPESTRING:
        {
            // calculate length
            int length = node.getLength();
            dType = DataTypeFactory.getVarcharType(length);
            break;
        }
        // Decimal and numeric codes share one path and both yield a decimal type with the parser's
        // precision and scale.
        case DataTypeCode.CCLDTYPEDECIMAL:
        case DataTypeCode.CCLDTYPENUMERIC:
        {
            // calculate precision and scale
            int precision = node.getPrecision();
            int scale = node.getScale();
            dType = DataTypeFactory.getDecimalType(precision, scale);
            break;
        }
        // The external buffer code maps to a fixed-length char type of the parsed length.
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
        {
            // calculate length
            int length = node.getLength();
            dType = DataTypeFactory.getCharType(length);
            break;
        }
        case DataTypeCode.CCLDTYPENCHAR:
        {
            // calculate length
            int length = node.getLength();
            dType = DataTypeFactory.getNCharType(length);
            break;
        }
        case DataTypeCode.CCLDTYPENVARCHAR:
        {
            // calculate length
            int length = node.getLength();
            dType = DataTypeFactory.getNVarcharType(length);
            break;
        }
        case DataTypeCode.CCLDTYPEINTERVAL2:
        {
            // The interval properties must be present: a missing leadingPrecision,
            // fSecondsPrecision or fromQualifier fails here on unboxing or on toLowerCase.
            int leadingPrecision = ((Integer)node.getPropertyValue("leadingPrecision")).intValue();
            int fSecondsPrecision = ((Integer)node.getPropertyValue("fSecondsPrecision")).intValue();
            String fromQualifier = ((String)node.getPropertyValue("fromQualifier")).toLowerCase();
            String toQualifier = ((String)node.getPropertyValue("toQualifier"));
            // The end qualifier is optional and stays null for a single-field interval; it is
            // lower-cased only when present.
            if( toQualifier != null )
            {
                toQualifier = toQualifier.toLowerCase();
            }
            dType = DataTypeFactory.getIntervalType(fromQualifier, toQualifier, leadingPrecision, fSecondsPrecision);
            break;
        }
        default:
            // Every other type code is resolved directly by the factory from the code alone.
            dType = DataTypeFactory.getDataType(cclDType);
            break;
        }

        // Set only after createNode returns, so the cast target's children are already built when
        // its type is assigned.
        n.setDataType(dType);

        return n;
    }

    /**
     * Visit a current measure function object.
     */
    public Object visit(ASTCurrentMeasureFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN, node, data);
    }

    /**
     * Visit a descendents function object.
     */
    public Object visit(ASTDescendantsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN, node, data);
    }

    /**
     * Visit an extract function object.
     */
    public Object visit(ASTExtractFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN, node, data);
    }

    /**
     * Visit a format function object.
     */
    public Object visit(ASTFormatFunction node, Object data)
    {
        // Format functions get their own node type directly, without going through the function
        // table.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, node, data);
    }

    /**
     * Visit an order function object.
     */
    public Object visit(ASTOrderFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN, node, data);
    }

    /**
     * Visit a trim function object.
     */
    public Object visit(ASTTrimFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN, node, data);
    }

    /**
     * Visit a integer literal object.
     */
    public Object visit(ASTIntegerLiteral node, Object data)
    {
        // Chooses the narrowest numeric type whose maximum is at least the parsed value; the
        // literal text itself is passed on unchanged.
        DataType dType = null;

        // get integer value
        String integerLiteral = node.getValue();
        try {
            // For example "40000" parses to 40000, which exceeds Short.MAX_VALUE (32767), so it
            // gets the integer type, while "3000000000" exceeds Integer.MAX_VALUE (2147483647) and
            // gets the long type.
            long iValue = Long.parseLong(integerLiteral);
            if (iValue <= Short.MAX_VALUE) {
                dType = DataTypeFactory.getSmallintType();
            } else if (iValue <= Integer.MAX_VALUE) {
                dType = DataTypeFactory.getIntegerType();
            } else {
                dType = DataTypeFactory.getLongType();
            }
        } catch (NumberFormatException e) {
            //it should be either a BigDecimal or a double value
            if (null != integerLiteral && integerLiteral.length() <= 256) {
                dType = DataTypeFactory.getDecimalType(integerLiteral.length(), 0);
            } else {
                dType = DataTypeFactory.getDoubleType();
            }
        }

        return createLiteralNode(node, data, integerLiteral, dType);
    }

    /**
     * Visit a float literal object.
     */
    public Object visit(ASTFloatLiteral node, Object data)
    {
        IDataType type = null;

        // get Fixed point literal
        String fixedPointLiteral = node.getValue();

        // A null literal or one in exponent form is typed as double; the infinity case is handled
        // later in createLiteralNode.
        if (null == fixedPointLiteral ||
            fixedPointLiteral.lastIndexOf('E') != -1 || fixedPointLiteral.lastIndexOf('e') != -1 ){
            //assume that it overflows BigDecimal
            type = DataTypeFactory.getDoubleType();
        } else {
            //it could fit in decimal type
            //calculate int digits and frac digits
            int precision = fixedPointLiteral.length();
            // Precision and scale come from the text: for "123.45", length 6 and the point at
            // index 3 give precision 5 and scale 5 - 3 = 2, so decimal(5,2).
            int scale = fixedPointLiteral.indexOf('.');
            if( scale != -1 )
            {
                precision--;
                scale = precision-scale;
            }
            // Beyond 256 digits the literal is typed as double rather than decimal.
            if (precision <= 256) {
                type = DataTypeFactory.getDecimalType(precision, scale);
            } else {
                type = DataTypeFactory.getDoubleType();
            }
        }
        return createLiteralNode(node, data, fixedPointLiteral, type);
    }

    /**
     * Visit a string literal object.
     */
    public Object visit(ASTStringLiteral node, Object data)
    {
        String sValue = node.getValue();
        // The varchar length is the Java string length of the literal; the parser must supply a
        // non-null value or this line throws.
        IDataType dType = DataTypeFactory.getVarcharType(sValue.length());

        return createLiteralNode(node, data, sValue, dType);
    }

    /**
     * Visit a date literal object.
     */
    public Object visit(ASTDateLiteral node, Object data)
    {
        // The date text is passed unchanged; it is turned into a value by Value.set inside
        // createLiteralNode.
        return createLiteralNode(node, data,
                                 node.getValue(), DataTypeFactory.getDateType());
    }

    /**
     * Visit a time literal object.
     */
    public Object visit(ASTTimeLiteral node, Object data)
    {
        return createLiteralNode(node, data,
                                 node.getValue(), DataTypeFactory.getTimeType());
    }

    /**
     * Visit a timestamp literal object.
     */
    public Object visit(ASTTimestampLiteral node, Object data)
    {

        return createLiteralNode(node, data,
                                 node.getValue(), DataTypeFactory.getTimestampType());
    }

    /**
     * Visit a time with time zone literal object.
     */
    public Object visit(ASTTimeWithTZLiteral node, Object data)
    {
        return createLiteralNode(node, data,
                                 node.getValue(), DataTypeFactory.getTimeWithTZType());
    }

    /**
     * Visit a timestamp with time zone literal object.
     */
    public Object visit(ASTTimestampWithTZLiteral node, Object data)
    {
        return createLiteralNode(node, data,
                                 node.getValue(), DataTypeFactory.getTimestampWithTZType());
    }

    /**
     * Visit a interval literal object.
     */
    public Object visit(ASTIntervalLiteral node, Object data)
    {
        //prepare int interval type
        String value = node.getValue();
        // The last space-separated word of the literal names the start field, for example "5 day"
        // gives start field "day" and literal text "5".
        int idx = value.lastIndexOf(' ');
        String startField = value.substring(idx + 1, value.length());
        // Fetched through removePropertyValue before createLiteralNode copies the parser node's
        // properties.
        String endField = (String)node.removePropertyValue("endField");

        //this is the only case if extra checks has to be done, that is DAY TO SECOND
        //with implied fields. This field would be determined by the syntacic context,
        //so checking must be done here.
        if (null == endField && 0 < startField.lastIndexOf(':')) {
            startField = DAY;
            endField = SECOND;

            //start field value must start at beginning.
            idx = value.length();
        }

        // Both precisions are passed as -1, while the cast target path passes explicit ones from
        // the parser.
        IDataType dType = DataTypeFactory.getIntervalType(startField, endField, -1, -1);

        // Drops the trailing space and field word; a literal with no space, outside the colon
        // case, would make this substring fail, so the parser must supply value and field
        // separated by a space.
        return createLiteralNode(node, data, value.substring(0, idx), dType);
    }

    /**
     * Visit a variable argument list object.
     */
    public Object visit(ASTVariableArgumentList node, Object data)
    {
        // A variable argument list becomes a value list node holding each argument as a child.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_LIST, node, data);
    }

    /**
     * Visit an alias object.
     */
    public Object visit(ASTAlias node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ALIAS, node, data);
    }

    /**
     * Visit an option node.
     */
    public Object visit(ASTOption node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_OPTION, node, data);
    }

    /**
     * Visit an OLAP function object.
     */
    public Object visit(ASTOLAPSetFunction node, Object data)
    {
        // Classified through the function table like a plain function call, but without the
        // role-value binding and generic naming done in visit(ASTFunction).
        return createFunctionNode(node, data);
    }

    /**
     * Visit a simple node object.
     */
    public Object visit(SimpleNode node, Object data)
    {
        // Reached only if a bare parser node is visited; no target node is defined for it, so the
        // visit always throws.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                                      VISIT_METHOD);
    }

    /**
     * Visit an internal holder object.
     */
    public Object visit(ASTInternalHolder node, Object data)
    {
        // Internal holder nodes likewise always throw instead of producing a node.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                                      VISIT_METHOD);
    }

    /**
     * Visit a row value constructor object.
     */
    public Object visit(ASTRowValueConstructor node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ROW_VALUE_CONSTRUCTOR, node, data);
    }

    /**
     * Visit a period value constructor object.
     */
    public Object visit(ASTPeriodValueConstructor node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PERIOD_VALUE_CONSTRUCTOR, node, data);
    }

    /**
     * Visit a period predicate object.
     */
    public Object visit(ASTPeriodPredicate node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PERIOD_PREDICATE, node, data);
    }

    /**
     * A generic method used by the visitor methods to create a GLXP AST node and copy the
     * common information to the new GLXP AST node from the old CCL AST node.
     *
     * Note:
     * The SimpleNode class handles its children in the childrenAccept() method.
     * This method also links the children nodes to their parent nodes.
     */
    @SuppressWarnings("unchecked")
    private Object createNode(int type, SimpleNode node, Object data)
    {
        // Create the node under the factory.
        V5SimpleNode n = (V5SimpleNode)nodeFactory.createNode(type);

        // Set the properties.
        Set<Map.Entry<String, Object>> properties = node.getProperties().entrySet();
        // The raw iterator needs an unchecked cast per entry, which the method-level warning
        // suppression covers.
        Iterator it = properties.iterator();

        while (it.hasNext()) {
            Map.Entry<String,Object> entry = (Map.Entry<String, Object>)it.next();

            // Set this node value.
            n.setPropertyValue(entry.getKey(), entry.getValue());

        }
        // set sub-type (if one was set)
        int subType = node.getSubType();
        // A negative parser sub-type means none was set, so the factory node keeps its own
        // sub-type.
        if( subType >= 0 )
        {
            n.setSubType(subType);
        }

        // Set the parent.
        if (data != null) {
            ((IXQEQueryNode)data).addChild(n);
        }

        // Visit the children.
        node.childrenAccept(this, n);

        // The node is returned as well as attached, so the root call, given null as data, gets the
        // top of the new tree this way.
        return n;
    }

    /**
     * Builds a literal node whose "value" property holds a Value of the given type, created by
     * that type and filled from the literal text.
     */
    private Object createLiteralNode(SimpleNode node, Object data, String sValue, IDataType dType)
    {
        // createNode has already copied the parser properties, so the "value" property written
        // below replaces any copied value under that key.
        V5LiteralValue n = (V5LiteralValue)createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, node, data);
        n.setDataType(dType);

        // The text is converted by the type's own value class, so a text the type cannot hold
        // fails here rather than later.
        Value value = (Value)dType.createValue();
        value.set(sValue);
        // if the value is a Double and the value is infinity, create a BigDecimal value with the string value
        if( dType.getTypeName().equals("double") &&
            Double.isInfinite(value.getDouble()))
        {
            // Reached when the text overflows a double, for example "1e400", which parses to
            // infinity; the value is then rebuilt as an exact BigDecimal of the text in a decimal
            // type of precision Integer.MAX_VALUE and scale 2, while the node's data type stays
            // double.
            DecimalType type = new DecimalType(Integer.MAX_VALUE,2);
            value = DataValueFactory.createDecimalValue(type);
            ((BigDecimalValue)value).set(new BigDecimal(sValue));
        }
        n.setPropertyValue("value", value);

        return n;
    }

    /**
     * Picks the node type for a function call from functionMap, falling back to the generic
     * function type with sub-type 0 when the name is unknown or the argument count is out of
     * range.
     */
    private V5SimpleNode createFunctionNode(ASTFunction node, Object data)
    {
        // Default function type if the function is not found in the list
        // of known functions.
        int type = V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN;
        int subType = 0;

        // The lookup is case-insensitive on the caller's side: "ABS", "Abs" and "abs" all find the
        // abs entry.
        V5FunctionInfo functionInfo = functionMap.get(node.getNativeName().toLowerCase());

        // The child count is the number of arguments; for example round with three arguments
        // exceeds its maximum of 2 and falls back to generic, while coalesce with any count of one
        // or more passes because its maximum is -1.
        if ((functionInfo != null) &&
            (node.jjtGetNumChildren() >= functionInfo.getMinimumParameters()) &&
            ((functionInfo.getMaximumParameters() == -1) ||
                (node.jjtGetNumChildren() <= functionInfo.getMaximumParameters()))) {
            // This is a known function, update the node type.
            type = functionInfo.getType();
            subType = functionInfo.getSubType();
        }

        // createNode copies the parser node's sub-type first; the table's sub-type below then
        // replaces it unless the table gave -1.
        V5SimpleNode n = (V5SimpleNode)createNode(type, node, data);
        // The fallback sub-type 0 is not -1, so an unknown function always ends up with sub-type
        // 0.
        if (subType != -1) {
            n.setSubType(subType);
        }
        return n;
    }

    /**
     * Visit a hierarchize function object.
     */
    public Object visit(ASTHierarchizeFunction node, Object data)
    {
        // The table entry for hierarchize requires exactly one argument; any other count yields a
        // generic function node.
        return createFunctionNode(node, data);
    }


    /**
     * Drilldown function.
     */
    public Object visit(ASTDrilldownMemberFunction node, Object data)
    {
        // drilldownmember is registered with exactly two arguments, so any other count yields a
        // generic function node.
        return createFunctionNode(node, data);
    }

}
