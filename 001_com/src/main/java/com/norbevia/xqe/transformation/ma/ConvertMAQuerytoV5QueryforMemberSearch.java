/*
 * Turns a member search constraint, either a single MA constraint or a root MA block constraint,
 * into a V5 filter function over the members of a hierarchy. passesNodeCondition admits a node
 * only if the base check passes, the node is not nested in a block constraint, and its metadata
 * query is a member search. buildFilterOrOtherSetExpr picks the set to filter, builds one caption
 * test per constraint, and joins several tests with the block's operation. buildV5Query extends
 * the inherited query building by adding the root member for explicit member queries.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ChildrenFunction;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5DescendantsFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5FilterFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MembersFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Locale;

/**
 * Convert MA query to V5 QuerySet for Member Search.
 */
public class ConvertMAQuerytoV5QueryforMemberSearch extends WithSingleStartAt
{
    /**
     * Message passed to throwInternalError when a block constraint has no MA constraint
     * descendants, the one case buildLogicalExpr cannot translate.
     */
    public static final String MABLOCKCONSTRAINT_EMPTY =
        "The MANode is a block constraint and it empty.";

    /**
     * Describes this transformation: it runs in the MA query processing pass and is tried on block
     * constraints and single constraints.
     */
    public ConvertMAQuerytoV5QueryforMemberSearch()
    {
        mName = "Convert MAMetadataQuery to V5QuerySet for MA member search.";
        mPassNumbers = new int[] { MATransformationLibrary.MA_PROCESS_MA_QUERY_PASS_NUMBER };
        mTypes = new int[] { MANodeTypeEnum.MA_BLOCK_CONSTRAINT, MANodeTypeEnum.MA_CONSTRAINT };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The base condition is checked first, and a failure there returns at once without adding
        // a trace entry here.
        if (!(super.passesNodeCondition(node, environment)))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();
        // Only the outermost constraint is converted. A constraint inside a block is covered when
        // the enclosing block is translated, because buildLogicalExpr collects the block's MA
        // constraint descendants.
        if (node.getParent().getType() == MANodeTypeEnum.MA_BLOCK_CONSTRAINT)
        {
            traceNodeCondition(false,
                               "The MAConstraint is a child of a MABlockConstraint."
                                        + " In such case, this tranformation should apply to root MABlockConstraint.",
                               trace);
            return false;
        }

        // check if it is a member search query
        final MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
        // Nodes of other query kinds are left to other transformations. Both branches record the
        // reason in the trace.
        if (maMetadataQuery.isMemberSearchMAQuery())
        {
            traceNodeCondition(true, "The MAMetadataQuery is a member search query.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false,
                               "The MAMetadataQuery is NOT a member search query."
                                       + " Other transformation will apply.",
                               trace);
            return false;
        }
    }

    /**
     * @return V5FilterFunction
     */
    @Override
    public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node,
                                                           String startAtRef,
                                                           IXQENodeFactory factory,
                                                           MAMetadataQuery maMetadataQuery)
    {
        // The referenced metadata item supplies two things: the hierarchy whose unique name
        // identifies the caption in each test, and whether the search reaches descendants.
        final MAMetadataItem metaItem = maMetadataQuery.getReferencedMetaItem();
        final IHierarchy hierarchy = metaItem.getHierarchy();
        final boolean searchWithDescendants = metaItem.searchWithDescendants(maMetadataQuery);
        final V5FilterFunction v5Filter = (V5FilterFunction)
                                    factory.createNode(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN);

        // Explicit member queries filter the children or descendants of the start-at member. Other
        // queries use a members function over startAtRef, given the negated descendants flag as
        // its second argument.
        if (maMetadataQuery.isExplicitMemberQuery())
        {
            buildExplicitMemberFilter(startAtRef, searchWithDescendants, v5Filter, factory);
        }
        else
        {
            final V5MembersFunction v5Members = buildV5MemberFunction(startAtRef, !searchWithDescendants, factory);
            v5Filter.addChild(v5Members);
        }

        // The condition is added after the set, so the filter's children are always the set first
        // and the condition second.
        final String hierarchyV5UniqueName = hierarchy.getV5UniqueName();
        final V5SimpleNode logicaExpr = buildLogicalExpr(node, startAtRef, hierarchyV5UniqueName, factory);
        v5Filter.addChild(logicaExpr);

        return v5Filter;
    }

    /**
     * Adds the source set for explicit member queries: descendants of startAtRef when
     * withDescendants is true, otherwise its children. Each function takes startAtRef wrapped as
     * an expression child.
     */
    private void buildExplicitMemberFilter(final String startAtRef,
            final boolean withDescendants, final V5FilterFunction filter,
            final IXQENodeFactory factory)
    {
        if (withDescendants)
        {
            final V5DescendantsFunction v5Descendants = (V5DescendantsFunction)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN);
            buildDescendantsFunction(v5Descendants, startAtRef, factory);
            filter.addChild(v5Descendants);
        }
        else
        {
            final V5ChildrenFunction v5Children = (V5ChildrenFunction)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN);
            buildChildrenFunction(v5Children, startAtRef, factory);
            filter.addChild(v5Children);
        }
    }

    private void buildDescendantsFunction(final V5DescendantsFunction v5Descendants,
            final String startAtRef,
            final IXQENodeFactory factory)
    {
        // The start-at expression is the first child and an integer literal 1 the second. The
        // literal's data type is taken from the created integer value, so type and text come from
        // the same value.
        final V5Expression munExpr = (V5Expression)
        factory.createNode(V5NodeTypeEnum.EXPRESSION);
        munExpr.setExpression(startAtRef);
        v5Descendants.addChild(munExpr);

        final V5LiteralValue distance = (V5LiteralValue)
        factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        final Value intValue = DataValueFactory.createIntegerValue(1);
        distance.setDataType(intValue.getDataType());
        distance.setValue(intValue.toString());
        v5Descendants.addChild(distance);

        // SELF = 9 // Self - includes self in descendant list
        v5Descendants.setOption(9);
    }

    private void buildChildrenFunction(final V5ChildrenFunction v5Children,
            final String startAtRef,
            final IXQENodeFactory factory)
    {
        // The children function takes only the start-at expression as its argument.
        final V5Expression munExpr = (V5Expression)
        factory.createNode(V5NodeTypeEnum.EXPRESSION);
        munExpr.setExpression(startAtRef);
        v5Children.addChild(munExpr);
    }

    private V5SimpleNode buildLogicalExpr(IXQEQueryNode node,
            String startAtRef,
            String hierarchyV5UniqueName,
            IXQENodeFactory factory)
    {
        V5LogicalExpression v5LogicalExpr = (V5LogicalExpression)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);

        V5SimpleNode singleLogicalExpr = null;

        // After binding, there are 4 possibilities here:
        // 1. a single constraint node
        // 2. MABlockConstraint with one constraint
        // 3. MABlockConstraint with two constraints
        // 4. MABlockConstraint with more than two constraints
        // For case 1 and 2, we generated a simple logical expression.
        final MASimpleNode constraint = (MASimpleNode)node;
        // For a block, the operation's ordinal becomes the V5 logical subtype, so the order of the
        // MABlockConstraint.Operation values must line up with the V5 logical subtypes.
        if (constraint.getType() == MANodeTypeEnum.MA_BLOCK_CONSTRAINT)
        {
            final MABlockConstraint.Operation operation = ((MABlockConstraint)constraint).getOperation();
            v5LogicalExpr.setSubType(operation.ordinal());

            // Constraints are gathered in order, so the nested expression keeps their
            // left-to-right order.
            List<IXQEQueryNode> maConstraints =
                constraint.getDescendantsOfTypeOrdered(MANodeTypeEnum.MA_CONSTRAINT, false);
            if (maConstraints.size() > 1)
            {
                // Cases 3, 4
                v5LogicalExpr = buildV5LogicalExpr(maConstraints, operation, hierarchyV5UniqueName, factory);
                return v5LogicalExpr;
            }
            else if (maConstraints.size() == 1)
            {
                // Case 2
                singleLogicalExpr = buildChildLogicalExpr((MAConstraint)maConstraints.get(0), hierarchyV5UniqueName, factory);
            }
            else
            {
                // An empty block has nothing to translate and is reported through
                // throwInternalError with MABLOCKCONSTRAINT_EMPTY.
                constraint.throwInternalError(MABLOCKCONSTRAINT_EMPTY);
            }
        }
        else
        {//case 1
            // Any node that is not a block is cast to MAConstraint and translated directly.
            singleLogicalExpr = buildChildLogicalExpr((MAConstraint)constraint, hierarchyV5UniqueName, factory);
        }

        return singleLogicalExpr;
    }

    private V5SimpleNode buildChildLogicalExpr(final MAConstraint childConstraint,
            final String hierarchyV5UniqueName,
            final IXQENodeFactory factory)
    {
        // The constraint's function selects the condition node: starts-with, contains, ends-with,
        // or an equality comparison.
        final MAConstraint.Function function = childConstraint.getFunction();

        V5SimpleNode conditionExpr = null;
        // The criteria object is built from the function alone, with null as the second argument,
        // and is used here only to map the function to a search condition.
        final MASearchCriteria searchCriteria = new MASearchCriteria(function, null);
        final MASearchCriteria.SearchCondition condition = searchCriteria.getSearchCondition();
        if (condition == MASearchCriteria.SearchCondition.STARTS_WITH)
        {
            conditionExpr = (V5SimpleNode)
                factory.createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP);
        }
        else if (condition == MASearchCriteria.SearchCondition.CONTAINS)
        {
            conditionExpr = (V5SimpleNode)
                factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP);
        }
        else if (condition == MASearchCriteria.SearchCondition.ENDS_WITH)
        {
            conditionExpr = (V5SimpleNode)
                factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP);
        }
        else if (condition == MASearchCriteria.SearchCondition.EQUALS)
        {
            //MA Search: filter(descendants([hierarchyMUN]), @member_caption = 'xxx')
            conditionExpr = (V5SimpleNode)
                factory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            conditionExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
        }

        // The left side is a role value node with two children: the member caption keyword as a
        // string literal and the hierarchy's unique name as a multi-part identifier. Together they
        // read the caption of each member of that hierarchy.
        final V5RoleValueFunction v5RoleValue = (V5RoleValueFunction)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);

        final V5LiteralValue memberCaption = (V5LiteralValue)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        final Value memberCaptionValue = DataValueFactory.createStringValue();
        memberCaption.setDataType(memberCaptionValue.getDataType());
        memberCaption.setValue(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());

        final V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        multiPartIdentifier.setIdentifier(hierarchyV5UniqueName);

        v5RoleValue.addChild(memberCaption);
        v5RoleValue.addChild(multiPartIdentifier);

        // The right side is a string literal that holds the constraint's right operand.
        final V5LiteralValue value = (V5LiteralValue)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        final Value stringValue = DataValueFactory.createStringValue();
        value.setDataType(stringValue.getDataType());

        // In both branches the same role value node is used. It is added either as is or wrapped
        // in UPPER, so only the case-insensitive path changes the caption side.
        if (childConstraint.getCaseSensitive())
        {
            // for case sensitive
            // e.g  filter(descendants([hierarchyMUN]), starts-with(@member_caption, 'abc'))
            value.setValue(childConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
            conditionExpr.addChild(v5RoleValue);
        }
        else
        {
            // for NO-case sensitive
            // using startsWith('upper function')
            // filter(descendants([hierarchyMUN]), starts-with(UPPER(@member_caption), 'ABC'))
            final Locale runLocale =
                ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
            // The operand is upper-cased with the request's run locale rather than the JVM default
            // locale, so locale-specific case mappings follow the request. The caption side is
            // upper-cased by UPPER when the query runs.
            value.setValue(childConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND).toUpperCase(runLocale));

            final V5StringFunction v5StringFunc = (V5StringFunction)
                factory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
            v5StringFunc.setSubType(V5StringFunction.SUBTYPE_UPPER);
            v5StringFunc.setNativeName("UPPER");
            v5StringFunc.addChild(v5RoleValue);

            conditionExpr.addChild(v5StringFunc);
        }

        // The literal is added last, so in both branches the condition's children are the caption
        // side first and the value second.
        conditionExpr.addChild(value);
        return conditionExpr;
    }

    /**
     * Joins two or more caption tests under one logical node whose subtype is the block
     * operation's ordinal. Each recursion level creates its own logical node with the same
     * subtype.
     */
    private V5LogicalExpression buildV5LogicalExpr(final List<IXQEQueryNode> maConstraints,
                                        final MABlockConstraint.Operation operation,
                                        final String hierarchyV5UniqueName,
                                        final IXQENodeFactory factory)
    {
        V5SimpleNode iLogicalExpr = null;
        V5LogicalExpression v5LogicalExpression = (V5LogicalExpression)
            factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        v5LogicalExpression.setSubType(operation.ordinal());

        final int SIZE = maConstraints.size();
        //If there are only two constraints
        if (SIZE == 2)
        {
            // With two constraints, each test becomes a child of one logical node, in list order.
            for (IXQEQueryNode node : maConstraints)
            {
                final MAConstraint childConstraint = (MAConstraint)node;
                iLogicalExpr = buildChildLogicalExpr(childConstraint, hierarchyV5UniqueName, factory);
                v5LogicalExpression.addChild(iLogicalExpr);
            }
        }
        else
        {
            // More than two constraints are nested from the left
            // (e.g. [a], [b] and [c] become [(a op b) op c]).
            // recursive it.
            iLogicalExpr = buildChildLogicalExpr((MAConstraint)maConstraints.get(SIZE - 1), hierarchyV5UniqueName, factory);
            // For four constraints a, b, c, d: d is built and removed, the recursion on [a, b, c]
            // builds c and recurses on [a, b], and the result is ((a op b) op c) op d. The list is
            // shortened in place, so after the call the caller's list holds only its first two
            // constraints.
            maConstraints.remove(SIZE - 1);

            V5LogicalExpression subLogicalExpression = buildV5LogicalExpr(maConstraints,
                                                    operation, hierarchyV5UniqueName, factory);

            v5LogicalExpression.addChild(subLogicalExpression);
            v5LogicalExpression.addChild(iLogicalExpr);
        }

        return v5LogicalExpression;
    }

    /**
     * Builds the parent's query and, for explicit member queries, adds the root member.
     */
    @Override
    protected void buildV5Query(IXQEQueryNode node,
                                       V5Query v5Query,
                                       PlanningEnvironment environment,
                                       MAMetadataQuery maMetadataQuery,
                                       MACollection memberCollection)
    {
        // The inherited query is built first. The root member is then added only for explicit
        // member queries, the same queries whose filter set is the children or descendants built
        // in buildExplicitMemberFilter.
        super.buildV5Query(node, v5Query, environment, maMetadataQuery, memberCollection);

        if (maMetadataQuery.isExplicitMemberQuery())
        {
            addRootMemberToV5Query(v5Query , environment.getNodeFactory(), maMetadataQuery);
        }
    }
}
