/*
 * Converts a parse tree of expression nodes into V5 expression nodes in one depth-first pass, and
 * each visit returns the node it built. Every visit except those for SimpleNode and
 * ASTInternalHolder goes through createNode. createNode asks the node factory for a node of a
 * fixed type code, copies the parse node's properties and subtype, adds the new node as a child of
 * the node passed as data, and then visits the parse node's children with the new node as their
 * data. Literal visits also pick a data type from the token text and store a typed Value through
 * createLiteralNode. The cast-target and role-value visits set a data type after their children
 * are built. The two static maps are filled once and shared by all instances, and the factory is
 * the only per-instance state.
 */
package com.norbevia.xqe.ast.v5Exp.visitor;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAddMemberToSetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAggregateAtClause;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAggregateTupleClause;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAlias;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAncestorFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTAncestorsFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTBetweenExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTBottomCountFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTBottomPercentFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTBottomSumFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCaptionFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCaseExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCaseWhenClause;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCastFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCastTarget;
import com.norbevia.xqe.ast.v5Exp.parser.ASTChildrenFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTClosingPeriodFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCoalesceFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCompleteTupleFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTContainsExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCousinFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCurrentMeasureFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTCurrentMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTDateLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTDefaultMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTDescendantsFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTEmptySetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTEndsWithExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTExceptFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTExtractFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFilterFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFirstChildFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFirstFromSetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFirstSiblingFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFloatLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTFormatFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTGenerateFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTGenericFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTHeadFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTHierarchizeFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTHierarchyFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIfExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTInExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTInRangeExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIntegerLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTInternalHolder;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIntersectFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIntervalLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIsEmptyFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIsMissingExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTIsNullExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTItemFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLagFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLastChildFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLastPeriodsFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLastSiblingFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLeadFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLevelFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLevelsFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLikeExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLinkMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLiteralNull;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLiteralPrompt;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLiteralRange;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLiteralSpecial;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLogicalExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLookupExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTLookupMapElement;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMTDFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMacroString;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberForecastFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberParameter;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMembersFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMovingAndRunningSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.parser.ASTNestedSetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTNextMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTNullIfFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTOpeningPeriodFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTOption;
import com.norbevia.xqe.ast.v5Exp.parser.ASTOrderFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTOrderedValueExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTOrdinalFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTParallelPeriodFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTParentFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTPassThrough;
import com.norbevia.xqe.ast.v5Exp.parser.ASTPeriodsToDateFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTPrevMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTQTDFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTRemainderSetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTRoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTRootMemberFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTRootMembersFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTScalarFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTSetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTSiblingsFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTStartsWithExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTStringFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTStringLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTSubsetFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTailFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTimeLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTimeWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTimestampLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTimestampWithTZLiteral;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTopCountFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTopPercentFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTopSumFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTrimFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTTupleFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTUnionFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTUniqueFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValueAnalyticFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValueExpression;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValueFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValuePropertyFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTValueSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTVariableArgumentList;
import com.norbevia.xqe.ast.v5Exp.parser.ASTWTDFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTXmlFunction;
import com.norbevia.xqe.ast.v5Exp.parser.ASTYTDFunction;
import com.norbevia.xqe.ast.v5Exp.parser.SimpleNode;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberCustomProperty;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;
import com.norbevia.xqe.data.values.BigDecimalValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class used to convert the JAVACC-generated AST into V5 expression nodes created by the
 * node factory.
 */
public class V5ExpressionParserVisitor implements com.norbevia.xqe.ast.v5Exp.parser.V5ExpressionParserVisitor
{
    private static final int N_ROLE_VALUES    = 10;
    // roleValueMap maps role value names to the matching IDataType
    private static HashMap<String, IDataType> roleValueMap  = new HashMap<String, IDataType>(N_ROLE_VALUES);
    // intervalQualifier datatype parameters
    private static final String YEAR = "year";
    /**
     * DAY and SECOND are also the start and end qualifier names that visit(ASTIntervalLiteral)
     * substitutes when an interval literal's last word contains a colon. All six words are keys of
     * qualifierMap in the static block.
     */
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECOND = "second";
    /**
     * Maps each lowercase interval field word to its IntervalQualifier constant. It is built once
     * in the static block and shared by every instance of the visitor.
     */
    private static HashMap<String,IntervalQualifier> qualifierMap;
    private static final String QUOTE = "'";
    /**
     * visit(ASTStringLiteral) replaces each QUOTEQUOTE with QUOTE after stripping the outer
     * quotes, which undoes the doubling used to write a quote inside a string literal.
     */
    private static final String QUOTEQUOTE = "''";
    /**
     * Set once in the constructor and used by createNode for every node this visitor builds. The
     * result is cast to V5SimpleNode, and some callers cast it further to V5CastTarget,
     * V5RoleValueFunction or V5LiteralValue, so the factory must return those classes for the
     * matching type codes.
     */
    private IXQENodeFactory nodeFactory;
    /**
     * Passed as the message argument of the not-implemented error raised when a plain SimpleNode
     * or an ASTInternalHolder is visited.
     */
    private static final String VISIT_METHOD = "V5ExpressionParserVisitor.visit()";
    
    /**
     * Runs once when the class is loaded, so both maps are complete before any visitor exists and
     * are shared by all instances. Later lookups go through HashMap.get, so keys match only on
     * exact, case-sensitive text.
     */
    static
    {
        // initialize the roleValueMap with the IDataType for each known role value
        roleValueMap.put("_memberUniqueName", MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE);
        // Each key is the text of the literal that a role-value function carries as its first
        // child. Any name not listed here falls back to MemberCustomProperty in
        // visit(ASTRoleValueFunction), and so does a listed name written with different case.
        roleValueMap.put("_memberCaption", MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE);
        roleValueMap.put("_levelUniqueName", LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE);
        roleValueMap.put("_levelNumber", LevelNumberType.LEVELNUMBERTYPE);
        roleValueMap.put("_levelLabel", LevelLabelType.DEFAULTLEVELLABELTYPE);
        roleValueMap.put("_parentUniqueName", ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE);
        roleValueMap.put("_dimensionUniqueName", DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE);
        roleValueMap.put("_hierarchyUniqueName", HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE);
        roleValueMap.put("_queryItemModelID", QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE);
        roleValueMap.put("_currencyCode", CurrencyCodeType.DEFAULTCURRENCYCODETYPE);
        roleValueMap.put("_rollupType", MemberRollupType.DEFAULTMEMBERROLLUPTYPE);
        roleValueMap.put("_businessKey", BusinessKeyType.DEFAULTBUSINESSKEYTYPE);
        roleValueMap.put("_memberDescription", MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE);
    
        // The six field words map one to one onto IntervalQualifier constants.
        qualifierMap = new HashMap<String,IntervalQualifier>();
        qualifierMap.put(YEAR,IntervalQualifier.INTERVAL_YEAR);
        qualifierMap.put(MONTH,IntervalQualifier.INTERVAL_MONTH);
        qualifierMap.put(DAY,IntervalQualifier.INTERVAL_DAY);
        qualifierMap.put(HOUR,IntervalQualifier.INTERVAL_HOUR);
        qualifierMap.put(MINUTE,IntervalQualifier.INTERVAL_MINUTE);
        qualifierMap.put(SECOND,IntervalQualifier.INTERVAL_SECOND);
    
    }
    
    /**
     * The constructor
     * @param factory the node factory to use to create the new V5* nodes.
     */
    public V5ExpressionParserVisitor(IXQENodeFactory factory)
    {
        // Every node the visitor creates comes from this factory. No other per-instance state is
        // kept, so the visitor's behaviour depends only on the factory and the parse tree it is
        // given.
        nodeFactory = factory;
    }

    /*----[ ASTLiteralNull ]-----------------------------------------------*/
    public Object visit(ASTLiteralNull node, Object data)
    {
        // For a top-level call, data may be null. The new node is then attached to no parent, and
        // the caller keeps the returned node as the root of the V5 tree.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL, node, data);
    }

    /*----[ ASTLiteralPrompt ]---------------------------------------------*/
    public Object visit(ASTLiteralPrompt node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, node, data);
    }

    /*----[ ASTLiteralRange ]----------------------------------------------*/
    public Object visit(ASTLiteralRange node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_RANGE, node, data);
    }

    /*----[ ASTLiteralSpecial ]--------------------------------------------*/
    public Object visit(ASTLiteralSpecial node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL, node, data);
    }

    /*----[ ASTMultiPartIdentifier ]---------------------------------------*/
    public Object visit(ASTMultiPartIdentifier node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, node, data);
    }

    /*----[ ASTMemberParameter ]-------------------------------------------*/
    public Object visit(ASTMemberParameter node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_PARAMETER, node, data);
    }

    /*----[ ASTMemberUniqueName ]------------------------------------------*/
    public Object visit(ASTMemberUniqueName node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME, node, data);
    }



    /*----[ ASTLogicalExpression ]-----------------------------------------*/
    public Object visit(ASTLogicalExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP, node, data);
    }

    /*----[ ASTLikeExpression ]--------------------------------------------*/
    public Object visit(ASTLikeExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP, node, data);
    }

    /*----[ ASTContainsExpression ]----------------------------------------*/
    public Object visit(ASTContainsExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, node, data);
    }

    /*----[ ASTStartsWithExpression ]--------------------------------------*/
    public Object visit(ASTStartsWithExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, node, data);
    }

    /*----[ ASTEndsWithExpression ]----------------------------------------*/
    public Object visit(ASTEndsWithExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, node, data);
    }

    /*----[ ASTBetweenExpression ]-----------------------------------------*/
    public Object visit(ASTBetweenExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, node, data);
    }

    /*----[ ASTIsMissingExpression ]---------------------------------------*/
    public Object visit(ASTIsMissingExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP, node, data);
    }

    /*----[ ASTIsNullExpression ]------------------------------------------*/
    public Object visit(ASTIsNullExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, node, data);
    }

    /*----[ ASTInExpression ]----------------------------------------------*/
    public Object visit(ASTInExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP, node, data);
    }

    /*----[ ASTInRangeExpression ]-----------------------------------------*/
    public Object visit(ASTInRangeExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP, node, data);
    }

    /*----[ ASTComparisonExpression ]--------------------------------------*/
    public Object visit(ASTComparisonExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, node, data);
    }

    /*----[ ASTValueExpression ]-------------------------------------------*/
    public Object visit(ASTValueExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, node, data);
    }

    /*----[ ASTPassThrough ]-----------------------------------------------*/
    public Object visit(ASTPassThrough node, Object data)
    {
        // The pass-through content reaches the V5 node only through the property copy in
        // createNode. This visitor neither reads nor changes it.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH, node, data);
    }

    /*----[ ASTMacroString ]-----------------------------------------------*/
    public Object visit(ASTMacroString node, Object data)
    {
        // Macro text is handled the same way: it is carried over in the copied properties without
        // being inspected here.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MACRO, node, data);
    }



    /*----[ ASTCaseExpression ]--------------------------------------------*/
    public Object visit(ASTCaseExpression node, Object data)
    {
        // Any ASTCaseWhenClause children are converted by the visit below while createNode runs,
        // and they end up under this case node in visit order, because createNode passes the new
        // node as data to each child visit.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, node, data);
    }

    /*----[ ASTCaseWhenClause ]--------------------------------------------*/
    public Object visit(ASTCaseWhenClause node, Object data)
    {
        // A when clause's own children, such as its condition and result, become children of the
        // when-clause node in the same way, so the nesting of the parse tree is kept.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, node, data);
    }

    /*----[ ASTIfExpression ]----------------------------------------------*/
    public Object visit(ASTIfExpression node, Object data)
    {
        // The if node is built exactly like the others. Its branches appear as its children only
        // if the parser placed them as children of the ASTIfExpression.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_IF_EXP, node, data);
    }



    /*----[ ASTLookupExpression ]------------------------------------------*/
    public Object visit(ASTLookupExpression node, Object data)
    {
        // A lookup's map elements, when they are parse children, are converted below into
        // V5_EXP_LOOKUPMAP nodes and attached to this lookup node.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP, node, data);
    }

    /*----[ ASTLookupMapElement ]------------------------------------------*/
    public Object visit(ASTLookupMapElement node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LOOKUPMAP, node, data);
    }



    /*----[ ASTMemberSummaryFunction ]-------------------------------------*/
    public Object visit(ASTMemberSummaryFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, node, data);
    }

    /*----[ ASTValueSummaryFunction ]--------------------------------------*/
    public Object visit(ASTValueSummaryFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, node, data);
    }

    /*----[ ASTMovingAndRunningSummaryFunction ]---------------------------*/
    public Object visit(ASTMovingAndRunningSummaryFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, node, data);
    }

    /*----[ ASTMemberAnalyticFunction ]------------------------------------*/
    public Object visit(ASTMemberAnalyticFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, node, data);
    }

    /*----[ ASTMemberForecastFunction ]------------------------------------*/
    public Object visit(ASTMemberForecastFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN, node, data);
    }

    /*----[ ASTValueAnalyticFunction ]-------------------------------------*/
    public Object visit(ASTValueAnalyticFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, node, data);
    }

    /*----[ ASTOrderedValueExpression ]------------------------------------*/
    public Object visit(ASTOrderedValueExpression node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP, node, data);
    }

    /*----[ ASTAggregateTupleClause ]--------------------------------------*/
    public Object visit(ASTAggregateTupleClause node, Object data)
    {
        // Each aggregate clause is converted on its own. When the clauses are children of a
        // summary-function node, they attach under the V5 node built for that function, in the
        // order the parser gave them.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_TUPLE_CLAUSE, node, data);
    }

    /*----[ ASTAggregateWithinClause ]-------------------------------------*/
    public Object visit(ASTAggregateWithinClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, node, data);
    }

    /*----[ ASTAggregateAtClause ]-----------------------------------------*/
    public Object visit(ASTAggregateAtClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE, node, data);
    }

    /*----[ ASTAggregateBreakClause ]--------------------------------------*/
    public Object visit(ASTAggregateBreakClause node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, node, data);
    }

    /*----[ ASTGenericFunction ]-------------------------------------------*/
    public Object visit(ASTGenericFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN, node, data);
    }
    
    /*----[ ASTXmlFunction ]-----------------------------------------------*/
    public Object visit(ASTXmlFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_RANGE_SET, node, data);
    }

    /*----[ ASTRemainderSetFunction ]--------------------------------------*/
    public Object visit(ASTRemainderSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN, node, data);
    }

    /*----[ ASTFirstFromSetFunction ]--------------------------------------*/
    public Object visit(ASTFirstFromSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN, node, data);
    }

    /*----[ ASTScalarFunction ]--------------------------------------------*/
    public Object visit(ASTScalarFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN, node, data);
    }

    /*----[ ASTStringFunction ]--------------------------------------------*/
    public Object visit(ASTStringFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN, node, data);
    }

    /*----[ ASTAddMemberToSetFunction ]------------------------------------*/
    public Object visit(ASTAddMemberToSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME, node, data);
    }

    /*----[ ASTAncestorFunction ]------------------------------------------*/
    public Object visit(ASTAncestorFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN, node, data);
    }

    /*----[ ASTAncestorsFunction ]-----------------------------------------*/
    public Object visit(ASTAncestorsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN, node, data);
    }

    /*----[ ASTBottomCountFunction ]---------------------------------------*/
    public Object visit(ASTBottomCountFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN, node, data);
    }

    /*----[ ASTBottomPercentFunction ]-------------------------------------*/
    public Object visit(ASTBottomPercentFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN, node, data);
    }

    /*----[ ASTBottomSumFunction ]-----------------------------------------*/
    public Object visit(ASTBottomSumFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN, node, data);
    }

    /*----[ ASTCaptionFunction ]-------------------------------------------*/
    public Object visit(ASTCaptionFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN, node, data);
    }

    /*----[ ASTCastFunction ]----------------------------------------------*/
    public Object visit(ASTCastFunction node, Object data)
    {
        // When the cast's target is an ASTCastTarget child, visit(ASTCastTarget) converts it
        // during createNode. By the time this call returns, that child already carries the data
        // type derived from its length, precision or interval properties.
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN, node, data);
    }

    /*----[ ASTCastTarget ]------------------------------------------------*/
    public Object visit(ASTCastTarget node, Object data)
    {
        // createNode has already copied the parser's properties, linked the node to its parent and
        // converted its children. Only the data type is replaced afterwards, so the parent sees
        // the same object with the corrected type.
        V5CastTarget n = (V5CastTarget)createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET, node, data);
        
        // the V5CastTarget node does not have the correct datatype.  we need to call node.getDataType()
        // and then use the DataTypeFactory to create the correct dataType for the node.
        byte dataTypeCode = node.getDataType();
        // Every path through the switch assigns dType before setDataType is called, because the
        // default branch takes any code not listed.
        IDataType dType = null;
        int length;
        // The code decides which accessors supply the size: getLength for the character types,
        // getPrecision and getScale for decimals, and named properties for intervals.
        switch (dataTypeCode)
        {
        // if the cast is to varchar, we need the size
        case DataTypeCode.CCLDTYPESTRING:
            // For example, a cast to this code with length 20 produces getVarcharType(20).
            length = node.getLength();
            dType = DataTypeFactory.getVarcharType(length);
            break;
        
        // National varchar takes its length from the node in the same way as varchar.
        case DataTypeCode.CCLDTYPENVARCHAR:
            length = node.getLength();
            dType = DataTypeFactory.getNVarcharType(length);
            break;
        
        // same as varchar
        case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
            // This code builds a char type of the node's length through getCharType.
            length = node.getLength();
            dType = DataTypeFactory.getCharType(length);
            break;
        
        // National char is sized from the node's length as well.
        case DataTypeCode.CCLDTYPENCHAR:
            length = node.getLength();
            dType = DataTypeFactory.getNCharType(length);
            break;
        
        // decimal types need the precision and scale
        case DataTypeCode.CCLDTYPEDECIMAL:
        // DECIMAL and NUMERIC share one branch, so for the same settings both give the same type.
        // For example, precision 10 and scale 2 give getDecimalType(10, 2).
        case DataTypeCode.CCLDTYPENUMERIC:
            int precision = node.getPrecision();
            int scale = node.getScale();
            dType = DataTypeFactory.getDecimalType(precision, scale);
            break;
        
        // it is an intervalQualifier type, meaning that we need to extract property values
        case DataTypeCode.CCLDTYPEINTERVAL2:
            // The interval settings are read from the node's property map by name.
            // leadingPrecision and fSecondsPrecision must be stored as Integer values and
            // fromQualifier as a String, or these casts and the unboxing fail.
            int leadingPrecision = (Integer)node.getPropertyValue("leadingPrecision");
            int fSecondsPrecision = (Integer)node.getPropertyValue("fSecondsPrecision");
            // Qualifier words are lowercased before they reach the factory, so YEAR and Year both
            // arrive as year.
            String fromQualifier = ((String)node.getPropertyValue("fromQualifier")).toLowerCase();
            String toQualifier = (String)node.getPropertyValue("toQualifier");
            
            // toQualifier is optional
            if (toQualifier != null)
            {
                toQualifier = toQualifier.toLowerCase();
            }
            
            // toQualifier is passed on as null when the cast names only a leading field, for
            // example an interval of year with no end qualifier.
            dType = DataTypeFactory.getIntervalType(fromQualifier,
                                                    toQualifier,
                                                    leadingPrecision,
                                                    fSecondsPrecision);
            break;
        
        // not a length-sensitive datatype
        default:
            // Codes without size parameters get the factory's type for the code alone.
            dType = DataTypeFactory.getDataType(dataTypeCode);
        }
        
        // set the correct datatype
        n.setDataType(dType);
        
        // The returned node is the same one already attached under data, now carrying the derived
        // type.
        return n;
    }

    /*----[ ASTChildrenFunction ]------------------------------------------*/
    public Object visit(ASTChildrenFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN, node, data);
    }

    /*----[ ASTClosingPeriodFunction ]-------------------------------------*/
    public Object visit(ASTClosingPeriodFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN, node, data);
    }

    /*----[ ASTCoalesceFunction ]------------------------------------------*/
    public Object visit(ASTCoalesceFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN, node, data);
    }

    /*----[ ASTCousinFunction ]--------------------------------------------*/
    public Object visit(ASTCousinFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN, node, data);
    }

    /*----[ ASTCompleteTupleFunction ]-------------------------------------*/
    public Object visit(ASTCompleteTupleFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_COMPLETETUPLE_FCN, node, data);
    }

    /*----[ ASTCurrentMeasureFunction ]------------------------------------*/
    public Object visit(ASTCurrentMeasureFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN, node, data);
    }

    /*----[ ASTCurrentMemberFunction ]-------------------------------------*/
    public Object visit(ASTCurrentMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN, node, data);
    }

    /*----[ ASTDefaultMemberFunction ]-------------------------------------*/
    public Object visit(ASTDefaultMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN, node, data);
    }

    /*----[ ASTDescendantsFunction ]---------------------------------------*/
    public Object visit(ASTDescendantsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN, node, data);
    }

    /*----[ ASTEmptySetFunction ]------------------------------------------*/
    public Object visit(ASTEmptySetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN, node, data);
    }

    /*----[ ASTExceptFunction ]--------------------------------------------*/
    public Object visit(ASTExceptFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN, node, data);
    }

    /*----[ ASTExtractFunction ]-------------------------------------------*/
    public Object visit(ASTExtractFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN, node, data);
    }

    /*----[ ASTFilterFunction ]--------------------------------------------*/
    public Object visit(ASTFilterFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, node, data);
    }

    /*----[ ASTFirstChildFunction ]----------------------------------------*/
    public Object visit(ASTFirstChildFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN, node, data);
    }

    /*----[ ASTFirstSiblingFunction ]--------------------------------------*/
    public Object visit(ASTFirstSiblingFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN, node, data);
    }

    /*----[ ASTFormatFunction ]--------------------------------------------*/
    public Object visit(ASTFormatFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_FORMAT_FCN, node, data);
    }

    /*----[ ASTGenerateFunction ]------------------------------------------*/
    public Object visit(ASTGenerateFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN, node, data);
    }

    /*----[ ASTHeadFunction ]----------------------------------------------*/
    public Object visit(ASTHeadFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN, node, data);
    }

    /*----[ ASTHierarchizeFunction ]---------------------------------------*/
    public Object visit(ASTHierarchizeFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN, node, data);
    }

    /*----[ ASTHierarchyFunction ]-----------------------------------------*/
    public Object visit(ASTHierarchyFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN, node, data);
    }

    /*----[ ASTIntersectFunction ]-----------------------------------------*/
    public Object visit(ASTIntersectFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN, node, data);
    }

    /*----[ ASTIsEmptyFunction ]--------------------------------------------*/
    public Object visit(ASTIsEmptyFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ISEMPTY_FCN, node, data);
    }

    /*----[ ASTItemFunction ]----------------------------------------------*/
    public Object visit(ASTItemFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN, node, data);
    }

    /*----[ ASTLagFunction ]-----------------------------------------------*/
    public Object visit(ASTLagFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LAG_FCN, node, data);
    }

    /*----[ ASTLastChildFunction ]-----------------------------------------*/
    public Object visit(ASTLastChildFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN, node, data);
    }

    /*----[ ASTLastPeriodsFunction ]---------------------------------------*/
    public Object visit(ASTLastPeriodsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN, node, data);
    }

    /*----[ ASTLastSiblingFunction ]---------------------------------------*/
    public Object visit(ASTLastSiblingFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN, node, data);
    }

    /*----[ ASTLeadFunction ]----------------------------------------------*/
    public Object visit(ASTLeadFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN, node, data);
    }

    /*----[ ASTLevelFunction ]---------------------------------------------*/
    public Object visit(ASTLevelFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN, node, data);
    }

    /*----[ ASTLevelsFunction ]--------------------------------------------*/
    public Object visit(ASTLevelsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN, node, data);
    }

    /*------[ Member Function ]---------------------------------------------*/
    public Object visit(ASTMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, node, data);
    }

    /*------[ Members Function ]--------------------------------------------*/
    public Object visit(ASTMembersFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN, node, data);
    }

    /*----[ ASTMTDFunction ]-----------------------------------------------*/
    public Object visit(ASTMTDFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_QTD_FCN, node, data);
    }

    /*----[ ASTNestedSetFunction ]-----------------------------------------*/
    public Object visit(ASTNestedSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN, node, data);
    }

    /*----[ ASTNextMemberFunction ]----------------------------------------*/
    public Object visit(ASTNextMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN, node, data);
    }

    /*----[ ASTNullIfFunction ]--------------------------------------------*/
    public Object visit(ASTNullIfFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_NULLIF_FCN, node, data);
    }

    /*----[ ASTOpeningPeriodFunction ]-------------------------------------*/
    public Object visit(ASTOpeningPeriodFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN, node, data);
    }

    /*----[ ASTOrderFunction ]---------------------------------------------*/
    public Object visit(ASTOrderFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN, node, data);
    }

    /*----[ ASTOrdinalFunction ]-------------------------------------------*/
    public Object visit(ASTOrdinalFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN, node, data);
    }

    /*----[ ASTParallelPeriodFunction ]------------------------------------*/
    public Object visit(ASTParallelPeriodFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN, node, data);
    }

    /*----[ ASTParentFunction ]--------------------------------------------*/
    public Object visit(ASTParentFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN, node, data);
    }

    /*----[ ASTPeriodsToDateFunction ]-------------------------------------*/
    public Object visit(ASTPeriodsToDateFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN, node, data);
    }

    /*----[ ASTPrevMemberFunction ]----------------------------------------*/
    public Object visit(ASTPrevMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN, node, data);
    }

    /*----[ ASTQTDFunction ]-----------------------------------------------*/
    public Object visit(ASTQTDFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_WTD_FCN, node, data);
    }

    /*----[ ASTRoleValueFunction ]-----------------------------------------*/
    public Object visit(ASTRoleValueFunction node, Object data)
    {
        // createNode converts all children before it returns, which is why child 0 can be read as
        // a V5LiteralValue just below.
        V5RoleValueFunction n = (V5RoleValueFunction)createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN, node, data);

        // the first child is the literal naming the role value.  if it is
        // none of the ones in roleValueMap, the datatype is MemberCustomProperty,
        // otherwise we set it to the mapped datatype
        V5LiteralValue v = (V5LiteralValue)n.getChild(0);
        
        // The lookup uses the child's value text exactly. For example, _levelNumber yields
        // LevelNumberType.LEVELNUMBERTYPE, while _LevelNumber or _myProperty misses the map and
        // takes the fallback below.
        IDataType dataType = roleValueMap.get(v.getValue().toString());
        
        if (dataType == null)
        {
            dataType = MemberCustomProperty.DEFAULTMEMBERCUSTOMPROPERTY;
        }
        
        n.setDataType(dataType);

        return n;
    }

    /*----[ ASTRootMemberFunction ]----------------------------------------*/
    public Object visit(ASTRootMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN, node, data);
    }

    /*----[ ASTRootMembersFunction ]---------------------------------------*/
    public Object visit(ASTRootMembersFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN, node, data);
    }

    /*----[ ASTSetFunction ]-----------------------------------------------*/
    public Object visit(ASTSetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN, node, data);
    }

    /*----[ ASTSiblingsFunction ]------------------------------------------*/
    public Object visit(ASTSiblingsFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN, node, data);
    }

    /*----[ ASTSubsetFunction ]--------------------------------------------*/
    public Object visit(ASTSubsetFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN, node, data);
    }

    /*----[ ASTTailFunction ]----------------------------------------------*/
    public Object visit(ASTTailFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN, node, data);
    }

    /*----[ ASTTopCountFunction ]------------------------------------------*/
    public Object visit(ASTTopCountFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, node, data);
    }

    /*----[ ASTTopPercentFunction ]----------------------------------------*/
    public Object visit(ASTTopPercentFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, node, data);
    }

    /*----[ ASTTopSumFunction ]--------------------------------------------*/
    public Object visit(ASTTopSumFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN, node, data);
    }

    /*----[ ASTTrimFunction ]----------------------------------------------*/
    public Object visit(ASTTrimFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN, node, data);
    }

    /*----[ ASTTupleFunction ]---------------------------------------------*/
    public Object visit(ASTTupleFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, node, data);
    }

    /*----[ ASTUnionFunction ]---------------------------------------------*/
    public Object visit(ASTUnionFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_UNION_FCN, node, data);
    }

    /*----[ ASTUniqueFunction ]--------------------------------------------*/
    public Object visit(ASTUniqueFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN, node, data);
    }

    /*----[ ASTValueFunction ]---------------------------------------------*/
    public Object visit(ASTValueFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN, node, data);
    }

    /*----[ ASTValuePropertyFunction ]-------------------------------------*/
    public Object visit(ASTValuePropertyFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_XML_FCN, node, data);
    }

    /*----[ ASTWTDFunction ]-----------------------------------------------*/
    public Object visit(ASTWTDFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_YTD_FCN, node, data);
    }

    /*----[ ASTYTDFunction ]-----------------------------------------------*/
    public Object visit(ASTYTDFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, node, data);
    }

    /*----[ LinkMemberFunction ]-------------------------------------------*/
    public Object visit(ASTLinkMemberFunction node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_MTD_FCN, node, data);
    }

    // These are the Literals that are used by the various clauses.
    //

    /*----[ ASTIntegerLiteral ]--------------------------------------------*/
    public Object visit(ASTIntegerLiteral node, Object data)
    {
        // Picks the narrowest type that holds the parsed value, trying smallint, then integer,
        // then long.
        DataType dType = null;
        try {
            // A single parse to long covers all three integer widths. Text beyond long range, or
            // text that is not a plain integer, throws and is caught below.
            long iValue = Long.parseLong(node.getValue());
            // Worked cases: 100 and -32768 give smallint, 40000 gives integer, 3000000000 gives
            // long, and 99999999999999999999 overflows long and takes the decimal branch.
            if (iValue>=Short.MIN_VALUE && iValue<=Short.MAX_VALUE){
                dType = DataTypeFactory.getSmallintType();
            }else if (iValue>=Integer.MIN_VALUE && iValue<=Integer.MAX_VALUE){
                dType = DataTypeFactory.getIntegerType();
            }else{
                dType = DataTypeFactory.getLongType();
            }
        } catch (NumberFormatException e) {
            // If it has too many digits or is too small (for long), create Decimal.
             dType = DataTypeFactory.getDecimalType();
        }
        // The original digit text, not the parsed long, becomes the literal's value. A number
        // caught by the decimal branch therefore reaches the decimal Value with all its digits.
        return createLiteralNode(node, data, node.getValue(), dType);
    }
    
    /*----[ ASTFloatLiteral ]----------------------------------------------*/
    public Object visit(ASTFloatLiteral node, Object data)
    {
        // Every float literal starts as double. createLiteralNode switches the stored value to a
        // decimal when the text overflows the double range.
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getDoubleType());
    }

    /*----[ ASTStringLiteral ]---------------------------------------------*/
    public Object visit(ASTStringLiteral node, Object data)
    {
        // The raw token text still includes its enclosing quotes.
        String sValue = node.getValue();
        // The length is taken from the raw text minus the two outer quotes, before doubled quotes
        // are collapsed. For 'That''s' (9 characters) this gives varchar(7), while the stored
        // value That's has 6 characters.
        IDataType dType = DataTypeFactory.getVarcharType(sValue.length() - 2);

        // Strip the enclosing quotes; interior quotes are doubled,
        // i.e. 'That''s great'
        if (sValue.length() > 2)
        {
            // For example, 'abc' becomes abc.
            sValue = sValue.substring(1, sValue.length() - 1);
        }
        else
        {
            // Text of two characters or fewer, such as '' written for an empty string, yields an
            // empty value.
            sValue = "";
        }
        
        // The order matters. Raw '''' first strips to '' and then collapses to a single quote;
        // collapsing first would give '' and then strip to the empty string.
        sValue = sValue.replace(QUOTEQUOTE, QUOTE);
        
        return createLiteralNode(node, data, sValue, dType);
    }

    /*----[ ASTDateLiteral ]-----------------------------------------------*/
    public Object visit(ASTDateLiteral node, Object data)
    {
        // The date and time literal visits pass the token text unchanged. It reaches the Value of
        // the chosen type through Value.set in createLiteralNode.
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getDateType());
    }

    /*----[ ASTTimeLiteral ]-----------------------------------------------*/
    public Object visit(ASTTimeLiteral node, Object data)
    {
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getTimeType());
    }

    /*----[ ASTTimestampLiteral ]------------------------------------------*/
    public Object visit(ASTTimestampLiteral node, Object data)
    {
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getTimestampType());
    }

    /*----[ ASTTimeWithTZLiteral ]-----------------------------------------*/
    public Object visit(ASTTimeWithTZLiteral node, Object data)
    {
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getTimeWithTZType());
    }

    /*----[ ASTTimestampWithTZLiteral ]------------------------------------*/
    public Object visit(ASTTimestampWithTZLiteral node, Object data)
    {
        return createLiteralNode(node, data, node.getValue(), DataTypeFactory.getTimestampWithTZType());
    }

    /*----[ ASTIntervalLiteral ]-------------------------------------------*/
    public Object visit(ASTIntervalLiteral node, Object data)
    {
        String value = node.getValue();
        // The last space in the literal separates the pattern from the start qualifier.
        // If there is no qualifier then the format is always the maximum size.
        int idx = value.lastIndexOf(' ');
        // For a value such as 5 year, the last space is at index 1, so startField is year and the
        // pattern kept later is 5.
        String startField = value.substring(idx+1, value.length());
        // The property is removed rather than read, which keeps endField out of the properties
        // that createNode copies to the literal node. createLiteralNode only runs after this line.
        String endField = (String) node.removePropertyValue("endField");
        // A colon after index 0 in the last word marks the day-to-second form; a colon at index 0
        // does not count. When endField is present, the last word is taken as the start qualifier
        // unchanged.
        if (endField==null && 0<startField.lastIndexOf(':'))
        {
            // If we did not have a endField and we had a ':' then it was a 'long' value, day - second.
            startField = DAY;
            endField = SECOND;
            // Setting idx to the full length keeps the whole text as the pattern. For example, 1
            // 10:20:30 is kept whole with start day and end second, because its last word is a
            // time part, not a qualifier.
            idx = value.length();
        }

        // Both precision arguments are -1. endField may still be null when only a start qualifier
        // was given.
        IDataType dType = DataTypeFactory.getIntervalType(startField, endField, -1, -1);

        // substring(0, idx) drops the trailing qualifier word and the space before it, so only the
        // interval pattern is stored as the value.
        return createLiteralNode(node, data, value.substring(0,idx),dType);
    }

    /*----[ ASTVariableArgumentList ]----------------------------------------*/
    public Object visit(ASTVariableArgumentList node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_ALIAS, node, data);
    }

    /*----[ ASTAlias ]-------------------------------------------------------*/
    public Object visit(ASTAlias node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_OPTION, node, data);
    }

    /*----[ ASTOption ]------------------------------------------------------*/
    public Object visit(ASTOption node, Object data)
    {
        return createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, node, data);
    }

    /*----[ SimpleNode ]-----------------------------------------------------*/
    public Object visit(SimpleNode node, Object data)
    {
        // A node dispatched as a plain SimpleNode stops the conversion with an internal
        // not-implemented error, and no V5 node is created or attached for it.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                                        VISIT_METHOD);
    }


    /*----[ ASTInternalHolder ]---------------------------------------------*/
    public Object visit(ASTInternalHolder node, Object data)
    {
        // Internal holder nodes are not converted either; reaching one raises the same error.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
                                         VISIT_METHOD);
    }


    /**     Create a new node based on the passed type and let it visit all of the nodes children.
     *      Add it as the child to the passed data node and return it.
     * @param type
     * @param node
     * @param data
     * @return The V5SimpleNode that has all of the children.
     */
    private Object createNode(int type, SimpleNode node, Object data)
    {
        // The cast relies on the factory returning a V5SimpleNode, or a subclass, for each type
        // code used in this class.
        V5SimpleNode n = (V5SimpleNode) nodeFactory.createNode(type);

        // copy all of the properties.  this is a map<name->Object>
        Set<Map.Entry<String, Object>> properties = node.getProperties().entrySet();
        // Every property of the parse node is set on the new node before any child is visited.
        // Callers that set a property later, such as the value in createLiteralNode, overwrite any
        // copied entry of the same name.
        Iterator<Map.Entry<String,Object>> it = properties.iterator();
        
        while (it.hasNext())
        {
            Map.Entry<String,Object> entry = it.next();
            n.setPropertyValue(entry.getKey(), entry.getValue());
        }
        
        // copy the subtype
        int subType = node.getSubType();
        
        // Negative subtypes are skipped and the factory's default stays in place; zero and above
        // are copied.
        if (subType >= 0)
        {
            n.setSubType(subType);
        }

        // The new node is added to its parent before its own children are visited. Siblings in the
        // V5 tree therefore appear in the order their parse nodes are visited, and a null data, as
        // at the root, leaves the node unattached.
        if (data != null)
        {
            ((IXQEQueryNode) data).addChild(n);
        }

        // visit the children with the new node as parent
        node.childrenAccept(this, n);

        // The same object that was added to the parent is returned, so callers such as
        // visit(ASTCastTarget) and visit(ASTRoleValueFunction) can adjust it afterwards.
        return n;
    }
    
    /**     Create a new literal node and let it visit all of the nodes children.
     *      Add it as the child to the passed data node and return it.
     * @param node
     * @param data
     * @param sValue The pattern for the literal.
     * @param dType The data type of the literal.
     * @return The new node.
     */
    private Object createLiteralNode(SimpleNode node, Object data, String sValue,
                                                                IDataType dType)
    {
        // The literal node gets the parse node's properties and converted children like any other
        // node. The data type and the value are then set below.
        V5LiteralValue n = (V5LiteralValue) createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE, node, data);

        // set the data type
        n.setDataType(dType);

        // set the value
        Value value = (Value)dType.createValue();
        // The literal text is stored in a Value of the chosen type. For doubles, the value is then
        // read back to check whether it overflowed.
        value.set(sValue);
        
        // values out of double range are kept as decimal
        if (dType.getTypeName().equals("double")
                            && Double.isInfinite(value.getDouble()))
        {
            // Only double literals whose text overflows to infinity take this path, for example
            // 1e400. The stored value becomes a decimal with precision Integer.MAX_VALUE and scale
            // 2, built from the exact text, while the node's data type stays double.
            DecimalType type = new DecimalType(Integer.MAX_VALUE, 2);
            value = DataValueFactory.createDecimalValue(type);
            ((BigDecimalValue)value).set(new BigDecimal(sValue));
        }
        
        // The value is stored under "value" after the property copy in createNode, so it replaces
        // any property of that name carried over from the parse node.
        n.setPropertyValue("value", value);
        
        return n;
    }
}
