/*
 * Applies a forced join-filter optimization to flexible joins. A separate key query is built and
 * run against the left query subject, carrying over the filters that reference only that side, and
 * the key values it returns become detail filters on the right-side RQP query. apply drives the
 * sequence: getApplicableFilters and addFilter gather the left-side filters, createSubV5QuerySet
 * builds the query skeleton, the link helpers add one key column per link and record a
 * ColumnMapping, getDataset and getValues run the query and fill the mappings, and
 * getFJOExpression turns each mapping into a filter. The shared position counter fixes the column
 * order that getValues reads back by index. When the key query yields nothing usable, a 1 = 0
 * filter is added to each right query instead.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLBetween;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLIsNull;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserRelationship;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Transformation that runs on SQL join nodes, executes a key query against the left side of the
 * join and pushes the resulting keys into the right side as filters.
 */
public class ApplyForceJoinFilterOptimization extends RQPTransformation
{
    /**
     * Property key set on a join once it has been processed, so passesNodeCondition rejects it on
     * later visits.
     */
    public static final String APPLIED = "forceFJO";
    /**
     * Property key under which a filter node may carry an already parsed expression, used by
     * addFilter in preference to reparsing text.
     */
    public static final String ORG_FLT_EXP = "orgFltExpr";
    /**
     * Property key marking embedded filters that came from a V5 detail filter; only filters
     * carrying TRUE here are taken from the embedded filter lists.
     */
    public static final String PROP_FROM_DETAILFILTER = "fromV5Filter";

    /**
     * State for one link column: the key values read from the key query, how they are compared
     * with the right column, and where the resulting filter goes.
     */
    protected class ColumnMapping
    {
        /**
         * Distinct, sorted key values; set only for equality-style links, and getValues uses its
         * non-null state to tell those links apart from min/max links.
         */
        protected TreeSet<Value> leftValues;

        /**
         * One-element holder for the MIN or MAX value of a range link; set only for range links.
         */
        protected Value  [] leftSingleValue;

        /**
         * True for the null-tolerant operators, which lets getValues record a null key in hasNull.
         */
        protected boolean bAllowNull;

        /**
         * Set when a null key was read and bAllowNull is true; getFJOExpression then ORs an IS
         * NULL test onto the filter.
         */
        protected boolean hasNull;

        /**
         * The single simple expression node inside the right-side data item; it is deep-copied
         * into each generated filter.
         */
        protected IXQEQueryNode rightQueryItem;

        /**
         * Either an IN node or a comparison node; getFJOExpression adds children to it directly.
         */
        protected SQLAbstractFunction sqlOp;

        /**
         * The RQP query that owns the right-side data item and receives the generated detail
         * filter.
         */
        protected RQPQuery rightRQPQuery;

        /**
         * Set for the not-equal operators so the IN filter is wrapped in NOT.
         */
        protected boolean bNegative;
    }

    /**
     * Registers the transformation for pass 41, for SQLJOIN nodes only, applied bottom up.
     */
    public ApplyForceJoinFilterOptimization ()
    {
        mName = "ApplyForceJoinFilterOptimization";
        mPassNumbers = new int []
        {
            41
        };
        mTypes = new int []
        {
            SQLNodeTypeEnum.SQLJOIN
        };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    /**
     * Builds, runs and reads the key query for one join, then appends one detail filter per
     * mapping to the right query.
     */
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment)
    {
        SQLJoin join = (SQLJoin) node;

        // Marked before any early return, so a join left unfiltered by the checks below is still
        // never selected again.
        node.setPropertyValue(APPLIED, Boolean.valueOf(true));

        IRelationship relationship = (IRelationship) node.getPropertyValue("joinRelationship");
        // Only Moser relationships expose the column links this optimization needs.
        if (!(relationship instanceof MoserRelationship))
        {
            return;
        }
        IRelationship.JoinFilterType jft = (IRelationship.JoinFilterType) node.getPropertyValue("joinFilterType");

        MoserRelationship moserRelationship = (MoserRelationship) relationship;
        List <MoserRelationship.MoserLink> links = moserRelationship.getLinks();
        if (links == null || links.isEmpty())
        {
            return;
        }

        // The left subject is the one whose keys are queried; the right subject receives the
        // filter.
        IQuerySubject leftQS = (IQuerySubject) relationship.getLeftRefObject();
        IQuerySubject rightQS = (IQuerySubject) relationship.getRightRefObject();

        // The key query is planned in its own environment, so its nodes come from subPlanEnv's
        // factory, while the filters for the main tree below use environment's factory.
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(environment.getRequestEnvironment());
        PlanningEnvironment subPlanEnv = V5SubQueryBuilder.createPlanningEnvironment(environment.getExecutionEnvironment(),
                planEnv);
        List <IXQEQueryNode> applicableFilters = getApplicableFilters(node, subPlanEnv.getNodeFactory(), leftQS, environment);

        // Both pairs act as out-parameters filled by createSubV5QuerySet: the query with its
        // result definition, and the selection with its group body.
        Pair v5QueryAndQRD = new Pair();
        Pair v5SelectAndGroupBody = new Pair();
        V5QuerySet v5QuerySet = createSubV5QuerySet(environment, subPlanEnv.getNodeFactory(), applicableFilters, v5QueryAndQRD,
                v5SelectAndGroupBody);
        V5Query v5Query = (V5Query) v5QueryAndQRD.getFirst();
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) v5QueryAndQRD.getSecond();

        List <ColumnMapping> mapping = new ArrayList<ColumnMapping>();
        // One-element array so every link helper advances the same counter; data items are named
        // joinKey1, joinKey2 and so on in link order, and column i of each row maps to mapping i.
        int pos [] = new int []
        {
            1
        };
        for (MoserRelationship.MoserLink lnk : links)
        {
            List <ColumnMapping> mp = addDataItemForLink(environment, join, lnk, jft, leftQS, pos, subPlanEnv,
                    v5SelectAndGroupBody, rightQS);
            // A link whose left column cannot be found ends the transformation before the key
            // query runs, leaving the join unfiltered.
            if (mp == null)
                return;
            mapping.addAll(mp);
        }

        RSAPIDataset dataset = getDataset(node, v5Query, environment, v5QueryResultDefiniton, v5QuerySet, subPlanEnv);

        // Cap on distinct keys per equality mapping; zero or a negative value disables the check
        // in getValues.
        int absoluteLimit = node.getGovernors().getFJOMaxKeys();

        // False when no rows came back or some mapping got no usable value.
        boolean bNotEmpty = getValues(dataset, environment, subPlanEnv, mapping, absoluteLimit);

        HashSet <IXQEQueryNode> seen = new HashSet<IXQEQueryNode>(); // in case links target the same rqp query
        for (ColumnMapping mp : mapping)
        {
            IXQEQueryNode fltExpr = null;
            // With no usable keys, no right row can match, so each right query gets the
            // always-false filter once.
            if (!bNotEmpty)
            {
                if (seen.contains(mp.rightRQPQuery))
                {
                    continue;
                }
                seen.add(mp.rightRQPQuery);
                fltExpr = getDummyFilterExpr(environment.getNodeFactory());
            }
            else
            {
                fltExpr = getFJOExpression(environment.getNodeFactory(), mp);
            }
            // Null means the mapping contributes no restriction, for example an equality mapping
            // with no values and no null.
            if (fltExpr == null)
            {
                continue;
            }
            RQPDetailFilterList dfl = mp.rightRQPQuery.getOrCreateDetailFilters(environment);
            IXQEQueryNode df = environment.getNodeFactory().createNode(V5NodeTypeEnum.DETAILFILTER);
            df.addChild(fltExpr);
            dfl.addChild(df);
        }
    }

    /**
     * Builds the comparison 1 = 0, which never holds, so the right query returns no rows.
     */
    protected IXQEQueryNode getDummyFilterExpr (XQENodeFactory nodeFactory )
    {
        SQLComparison comp = (SQLComparison) nodeFactory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
        comp.setSubType(SQLComparison.SubType.EQUAL);
        V5LiteralValue value1 = createV5LiteralValueForInt(nodeFactory, 1);
        comp.addChild(value1);
        V5LiteralValue value2 = createV5LiteralValueForInt(nodeFactory, 0);
        comp.addChild(value2);
        return comp;
    }

    /**
     * Translates one link operator into a key column and a mapping, returning null when the left
     * column is missing. For a less-than link, some left key must be below the right value, so the
     * right side can be cut to values at or above the left MIN. Example: left keys 5, 8 and 12
     * give MIN 5 and the filter right >= 5, so a right value of 3 is dropped. Greater-than links
     * use MAX and right <= value in the same way.
     */
    protected List <ColumnMapping> addDataItemForLink (PlanningEnvironment env, SQLJoin join, MoserRelationship.MoserLink lnk,
            IRelationship.JoinFilterType jft, IQuerySubject leftQS, int [] pos, PlanningEnvironment subPlanEnv, Pair v5SelectAndGroupBody,
            IQuerySubject rQS)
    {
        IMetadata leftQI = getQueryItemForLink(leftQS, lnk.getLeftRefId());
        if (leftQI == null)
        {
            return null;
        }
        String sOp = lnk.getComparisonOperator();
        if ("lessThan".equalsIgnoreCase(sOp) || "lessThanOrEqualTo".equalsIgnoreCase(sOp))
        {
            ColumnMapping mp = createMixMaxDataItem(env, join, lnk, leftQI, pos, subPlanEnv, v5SelectAndGroupBody,
                    V5AggregateEnum.MINIMUM, rQS);
            if (mp == null)
                return null;
            ArrayList <ColumnMapping> rt = new ArrayList<ColumnMapping>();
            rt.add(mp);
            return rt;
        }
        else if ("greaterThan".equalsIgnoreCase(sOp) || "greaterThanOrEqualTo".equalsIgnoreCase(sOp))
        {
            ColumnMapping mp = createMixMaxDataItem(env, join, lnk, leftQI, pos, subPlanEnv, v5SelectAndGroupBody,
                    V5AggregateEnum.MAXIMUM, rQS);
            if (mp == null)
                return null;
            ArrayList <ColumnMapping> rt = new ArrayList<ColumnMapping>();
            rt.add(mp);
            return rt;
        }

        // Every other operator is treated as an equality-style link with an IN list.
        List <ColumnMapping> rt = addDataItemForEqualLink(env, join, lnk, jft, leftQS, leftQI, pos, subPlanEnv,
                v5SelectAndGroupBody, rQS);
        if (rt.size() == 1)
        {
            ColumnMapping mp = rt.get(0);
            // These operator names are compared case-sensitively with equals, unlike the range
            // operators above.
            if ("notEqualTo".equals(sOp) || "notEqualToOrOneNull".equals(sOp))
            {
                mp.bNegative = true;
            }
            if ("equalToOrBothNull".equals(sOp) || "notEqualToOrOneNull".equals(sOp))
            {
                // For the null-tolerant operators a null left key must still let null right values
                // through.
                mp.bAllowNull = true;
            }
        }
        return rt;
    }

    /**
     * Adds a non-aggregated key column and an IN mapping. The distinct values are collected later
     * into a TreeSet, so duplicates collapse and the values stay in ascending order.
     */
    protected List <ColumnMapping> addDataItemForEqualLink (PlanningEnvironment env, SQLJoin join, MoserRelationship.MoserLink lnk,
            IRelationship.JoinFilterType jft, IQuerySubject leftQS, IMetadata leftQI, int [] pos, PlanningEnvironment subPlanEnv,
            Pair v5SelectAndGroupBody, IQuerySubject rQS)
    {

        ColumnMapping mp = new ColumnMapping();
        mp.leftValues = new TreeSet<Value>();

        addDataItem(subPlanEnv.getNodeFactory(), pos[0], leftQI, V5AggregateEnum.NONE, v5SelectAndGroupBody);
        pos[0]++;
        // The IN node comes from the main environment's factory because it ends up in the main
        // query tree.
        mp.sqlOp = (SQLAbstractFunction) env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLIN);
        setRightRQPQuery(getRangeVar(join, rQS), lnk.getRightRefId(), mp);
        // leftValues and hasNull are filled in later from the query results

        ArrayList <ColumnMapping> rt = new ArrayList<ColumnMapping>();
        rt.add(mp);
        return rt;
    }

    /**
     * Returns the first range variable under the join, in document order, whose fullQSName equals
     * the right subject's unique name, or null, which makes setRightRQPQuery throw.
     */
    protected IXQEQueryNode getRangeVar (SQLJoin join, IQuerySubject rQS)
    {
        List <IXQEQueryNode> sqlVars = join.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false);
        String qsId = rQS.getV5UniqueName();
        for (IXQEQueryNode sqlVar : sqlVars)
        {
            SQLRangeVar var = (SQLRangeVar) sqlVar;
            if (qsId.equals(var.getPropertyValue("fullQSName")))
            {
                return var;
            }
        }
        return null;
    }

    /**
     * Adds a MIN or MAX key column for the whole report and a comparison mapping for a range link.
     */
    protected ColumnMapping createMixMaxDataItem (PlanningEnvironment env, SQLJoin join, MoserRelationship.MoserLink lnk, IMetadata leftQI,
            int [] pos, PlanningEnvironment subPlanEnv, Pair v5SelectAndGroupBody, int aggr, IQuerySubject rQS)
    {
        ColumnMapping mp = new ColumnMapping();
        // A non-null single-value holder is what marks this mapping as a comparison case in
        // getValues and getFJOExpression.
        mp.leftSingleValue = new Value [1];

        addDataItem(subPlanEnv.getNodeFactory(), pos[0], leftQI, aggr, v5SelectAndGroupBody);
        pos[0]++;

        SQLComparison comp = (SQLComparison) env.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOMPARISON);
        // MIN pairs with right >= value; any other aggregate here is MAXIMUM and pairs with right
        // <= value.
        if (aggr == V5AggregateEnum.MINIMUM)
        {
            comp.setSubType(SQLComparison.SubType.GREATEREQUAL);
        }
        else
        {
            comp.setSubType(SQLComparison.SubType.LESSEQUAL);
        }
        setRightRQPQuery(getRangeVar(join, rQS), lnk.getRightRefId(), mp);

        mp.sqlOp = comp;
        return mp;
    }

    /**
     * Collects copies of the filters that reference only the given subject. They are taken from
     * the enclosing RQP query's detail filters, from embedded filters of the subject's RM query
     * that came from V5 filters, and from that list's model-pushed expressions.
     */
    protected List <IXQEQueryNode> getApplicableFilters (IXQEQueryNode node, XQENodeFactory nf, IQuerySubject qs,
            PlanningEnvironment environment)
    {
        List <IXQEQueryNode> applicableFilters = new ArrayList<IXQEQueryNode>();
        // Assumes the join sits inside an RQP query; the detail filter list may be absent.
        RQPQuery rqpQuery = (RQPQuery) node.getAncestorOfCategory(RQPNodeTypeEnum.RQPQUERY);
        RQPDetailFilterList filters = rqpQuery.getDetailFilterList();
        if (filters != null)
        {
            for (IXQEQueryNode filter : filters.getChildren())
            {
                addFilter(nf, filter, qs, environment, applicableFilters, null);
            }
        }

        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
        if (rmQueryList != null)
        {
            RMQuery rmQuery = rmQueryList.getRMQuery(qs);
            if (rmQuery != null)
            {
                IXQEQueryNode embeddedFilterLists [] = rmQuery
                        .getChildrenOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
                for (IXQEQueryNode embeddedFilterListForQS : embeddedFilterLists)
                {
                    // A subject's RM query can hold embedded filter lists for several subjects;
                    // only lists for this subject are used.
                    if (qs.equals(((RMEmbeddedFilterList) embeddedFilterListForQS).getQuerySubject()))
                    {
                        for (IXQEQueryNode embedFlt : embeddedFilterListForQS.getChildren())
                        {
                            // only from v5 filter
                            Boolean bFromV5Filter = (Boolean) embedFlt.getPropertyValue(PROP_FROM_DETAILFILTER);
                            if (Boolean.TRUE.equals(bFromV5Filter))
                            {
                                addFilter(nf, embedFlt, qs, environment, applicableFilters, null);
                            }
                        }
                        // model pushed filters
                        List <Object> lst = (List) embeddedFilterListForQS.getPropertyValue("pushedList");
                        if (lst != null)
                        {
                            for (Object o : lst)
                            {
                                addFilter(nf, null, qs, environment, applicableFilters, o);
                            }
                        }
                    }
                }
            }
        }
        return applicableFilters;
    }

    /**
     * Turns a filter node or a raw pushed expression into a V5 detail filter and adds it to the
     * list. Anything without a usable expression is dropped.
     */
    protected void addFilter (XQENodeFactory nf, IXQEQueryNode obj, IQuerySubject qs, PlanningEnvironment environment,
            List <IXQEQueryNode> applicableFilters, Object rawExpr)
    {
        IXQEQueryNode expr = null;
        if (obj != null)
        {
            // A cached parsed expression is preferred; otherwise the original text is parsed and
            // its model identifiers bound.
            expr = (IXQEQueryNode) obj.getPropertyValue(ORG_FLT_EXP);

            if (expr == null)
            {
                String exprStr = (String) obj.getPropertyValue("originalExpression");
                if (exprStr == null || exprStr.isEmpty())
                {
                    return;
                }
                expr = RQPUtilities.createV5ValueExpression(exprStr, environment, obj, environment.getRequestEnvironment()
                        .getExpressionLocale());
                RQPUtilities.unwindAndBindModelIdentifiers(environment, expr);
            }
        }
        else if (rawExpr != null)
        {
            if (rawExpr instanceof IXQEQueryNode)
            {
                expr = (IXQEQueryNode) rawExpr;
            }
            else if (rawExpr instanceof String)
            {
                String exprStr = (String) rawExpr;
                if (exprStr == null || exprStr.isEmpty())
                {
                    return;
                }
                // obj is null on this path, so the expression is parsed without an owning node.
                expr = RQPUtilities.createV5ValueExpression(exprStr, environment, obj, environment.getRequestEnvironment()
                        .getExpressionLocale());
                RQPUtilities.unwindAndBindModelIdentifiers(environment, expr);
            }
        }

        if (expr == null)
        {
            return;
        }
        // Keeps only filters whose model references all come from the given subject, so the key
        // query touches the left side alone.
        boolean applyFilter = ApplyJoinFilterOptimization.allModelReferencesFromOneSide(expr, qs, null, environment);
        if (!applyFilter)
        {
            return;
        }

        // Filters depending on an unresolved master-detail link parameter are skipped.
        if (ApplyJoinFilterOptimization.hasMasterDetailLinkParameterUnresolved(expr, environment))
        {
            return;
        }

        V5DetailFilter detailFilter = (V5DetailFilter) nf.createNode(V5NodeTypeEnum.DETAILFILTER);
        // Deep copy so the key query never shares nodes with the main tree.
        IXQEQueryNode fexpr = nf.deepCopyNode(expr);
        detailFilter.addChild(fexpr);
        applicableFilters.add(detailFilter);

        // Validation is turned off for the copied filter.
        detailFilter.setPropertyValue("doNotValidate", Boolean.TRUE);
    }

    /**
     * Builds an inclusive integer literal whose value and native name are the decimal text, for
     * example 1 becomes "1".
     */
    protected V5LiteralValue createV5LiteralValueForInt (XQENodeFactory nodeFactory, int v)
    {
        String sV = String.valueOf(v);
        V5LiteralValue value = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        value.setDataType(IntegerType.INTEGERTYPE);
        value.setValue(sV);
        value.setNativeName(sV);
        value.setInclusive(true);
        return value;
    }

    /**
     * Builds the filter for one mapping, or null when it adds no restriction. It adds children to
     * mp.sqlOp itself, so it must run at most once per mapping, as apply does.
     */
    protected IXQEQueryNode getFJOExpression (XQENodeFactory nodeFactory, ColumnMapping mp)
    {
        if (mp.sqlOp instanceof SQLIn)
        {
            // No values and no null gives no filter; only nulls gives a bare IS NULL test.
            if (mp.leftValues.isEmpty())
            {
                if (mp.hasNull)
                {
                    return generateIsNull(nodeFactory, mp.rightQueryItem);
                }
                return null;
            }
            else if (mp.leftValues.size() >= 2)
            {
                Value vFirst = mp.leftValues.first();
                if (vFirst instanceof DateValue)
                {
                    List <Pair> grps = getGroups(mp.leftValues);
                    // Ranges are used only when grouping shrinks the list. Example: four dates,
                    // three on consecutive days and one a week later, give two groups, fewer than
                    // four values, so two BETWEENs joined by OR replace the IN list. If every date
                    // stands alone, the groups equal the values and the IN list is kept.
                    if (grps != null && grps.size() < mp.leftValues.size())
                    {
                        IXQEQueryNode rt = generateBetween(nodeFactory, mp.rightQueryItem, grps);
                        if (mp.bNegative)
                        {
                            rt = negate(nodeFactory, rt);
                        }
                        if (mp.hasNull)
                        {
                            rt = addIsNull(nodeFactory, rt, mp.rightQueryItem);
                        }
                        return rt;
                    }
                }
            }
            // Default form: right item IN (key literals), with the literals in the TreeSet's
            // ascending order.
            IXQEQueryNode left = nodeFactory.deepCopyNode(mp.rightQueryItem);
            mp.sqlOp.addChild(left);
            SQLValueList vl = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
            mp.sqlOp.addChild(vl);
            for (Value v : mp.leftValues)
            {
                V5LiteralValue value = createV5LiteralValue(nodeFactory, v);
                vl.addChild(value);
            }
            IXQEQueryNode rt = mp.sqlOp;
            // NOT wraps the IN before the IS NULL branch is ORed on, giving NOT (x IN (...)) OR x
            // IS NULL, so nulls are still accepted for negative links.
            if (mp.bNegative)
            {
                rt = negate(nodeFactory, rt);
            }
            if (mp.hasNull)
            {
                rt = addIsNull(nodeFactory, rt, mp.rightQueryItem);
            }
            return rt;
        }
        else if (mp.sqlOp instanceof SQLComparison)
        {
            // A range link with no MIN or MAX value gives no filter.
            if (mp.leftSingleValue[0] == null)
            {
                return null;
            }
            IXQEQueryNode left = nodeFactory.deepCopyNode(mp.rightQueryItem);
            mp.sqlOp.addChild(left);
            Value v = mp.leftSingleValue[0];
            V5LiteralValue value = createV5LiteralValue(nodeFactory, v);
            mp.sqlOp.addChild(value);
            return mp.sqlOp;
        }
        return null;
    }

    /**
     * Wraps an expression in a logical NOT node.
     */
    protected IXQEQueryNode negate (XQENodeFactory nodeFactory, IXQEQueryNode rt )
    {
        SQLLogical ng = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
        ng.setSubType(SQLLogical.SubType.NOT);
        ng.addChild(rt);
        return ng;
    }

    /**
     * Returns expression OR (item IS NULL), copying the item for the null test.
     */
    protected IXQEQueryNode addIsNull (XQENodeFactory nodeFactory, IXQEQueryNode rt, IXQEQueryNode qi )
    {
        SQLLogical orOp = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
        orOp.setSubType(SQLLogical.SubType.OR);
        orOp.addChild(rt);
        orOp.addChild(generateIsNull(nodeFactory, qi));
        return orOp;
    }

    /**
     * Deep-copies the item so each generated test owns its own node.
     */
    protected IXQEQueryNode generateIsNull (XQENodeFactory nodeFactory, IXQEQueryNode qi )
    {
        SQLIsNull op = (SQLIsNull) nodeFactory.createNode(SQLNodeTypeEnum.SQLISNULL);
        IXQEQueryNode left = nodeFactory.deepCopyNode(qi);
        op.addChild(left);
        return op;
    }

    /**
     * Chains one BETWEEN per group into a left-nested OR; three groups give ((b1 OR b2) OR b3).
     * Callers pass a non-empty list, otherwise the result is null.
     */
    protected IXQEQueryNode generateBetween (XQENodeFactory nodeFactory, IXQEQueryNode qi, List <Pair> grps )
    {
        IXQEQueryNode rt = null;
        for (Pair p : grps)
        {
            SQLBetween btw = (SQLBetween) nodeFactory.createNode(SQLNodeTypeEnum.SQLBETWEEN);
            IXQEQueryNode left = nodeFactory.deepCopyNode(qi);
            btw.addChild(left);
            V5LiteralValue value1 = createV5LiteralValue(nodeFactory, (Value) p.getFirst());
            btw.addChild(value1);
            V5LiteralValue value2 = createV5LiteralValue(nodeFactory, (Value) p.getSecond());
            btw.addChild(value2);

            if (rt == null)
            {
                rt = btw;
            }
            else
            {
                SQLLogical newLogicalORNode = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                newLogicalORNode.setSubType(SQLLogical.SubType.OR);
                newLogicalORNode.addChild(rt);
                newLogicalORNode.addChild(btw);
                rt = newLogicalORNode;
            }
        }
        return rt;
    }

    /**
     * Builds an inclusive literal typed like the value, using its toString text as both value and
     * native name.
     */
    protected V5LiteralValue createV5LiteralValue (XQENodeFactory nodeFactory, Value v )
    {
        V5LiteralValue value = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);

        value.setDataType(v.getDataType());
        value.setValue(v.toString());
        value.setNativeName(v.toString());
        value.setInclusive(true);

        return value;
    }

    /**
     * Splits ascending date values into runs, returning start and end pairs, or null as soon as a
     * value is not a valid date, which makes the caller fall back to the IN list.
     */
    protected List <Pair> getGroups (TreeSet <Value> values )
    {
        List <Pair> grps = new ArrayList<Pair>();

        DateValue st = null;
        DateValue current = null;
        for (Value v : values)
        {
            if (v instanceof DateValue && v.isOK())
            {
                DateValue dtV = (DateValue) v;
                if (st == null)
                {
                    st = dtV;
                    current = dtV;
                    continue;
                }
                // The millisecond difference from subtractNoDST between the run's last value and
                // this one is divided by 86,400,000 and truncated, so a difference of exactly one
                // day gives 1 and extends the run.
                int dif = (int) (DateTimeValue.subtractNoDST(current.getCalendar(), dtV.getCalendar()) / (1000 * 60 * 60 * 24));
                if (dif <= 1)
                {
                    current = dtV;
                    continue;
                }
                Pair p = new Pair(st, current);
                grps.add(p);
                st = dtV;
                current = dtV;
            }
            else
            {
                return null;
            }
        }
        // The open run is closed after the loop; callers always pass at least two values, so st
        // and current are set.
        grps.add(new Pair(st, current));
        return grps;
    }

    /**
     * Finds the right-side alias named by the link, then its single data item ref and that item's
     * single simple expression node, and records that node and its RQP query. Every failed step
     * throws PLN_FJONotAppliedFlexible, which stops the transformation for this join.
     */
    protected void setRightRQPQuery (IXQEQueryNode rightNode, String rightRefId, ColumnMapping mp )
    {
        if (rightNode == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_FJONotAppliedFlexible);
        }
        List <IXQEQueryNode> sqlAlias = rightNode.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLALIAS, SQLNodeTypeEnum.SQLFROMCLAUSE);
        for (IXQEQueryNode aliasNode : sqlAlias)
        {
            SQLAlias sqlA = (SQLAlias) aliasNode;
            if (rightRefId.equals(sqlA.getName()))
            {
                IXQEQueryNode refs [] = sqlA.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
                if (refs.length != 1)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_FJONotAppliedFlexible);
                }

                RQPDataItem di = ((RQPDataItemRef) refs[0]).getReferencedItem();
                List <IXQEQueryNode> keys = di.getDescendantsOfCategoryOrdered(V5ExpNodeTypeEnum.V5_SIMPLE_NODE, false);
                if (keys.size() != 1)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_FJONotAppliedFlexible);
                }
                mp.rightRQPQuery = (RQPQuery) di.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
                mp.rightQueryItem = keys.get(0);
                return;
            }
        }

        throw new XQERuntimeException(XQEMessageKeys.PLN_FJONotAppliedFlexible);
    }

    /**
     * Reads the key query rows into the mappings and reports whether every mapping got something
     * usable. Column i of each row is paired with mapping i, relying on the joinKey order.
     */
    @SuppressWarnings("unchecked")
    protected boolean getValues (RSAPIDataset dataset, PlanningEnvironment environment, PlanningEnvironment subPlanEnv,
            List <ColumnMapping> values, int absoluteLimit )
    {
        ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
        // A missing partial dataset or edge iterator counts as no rows, which leads apply to add
        // the always-false filter.
        RSAPIPartialDataset partialDataset = ApplyJoinFilterOptimization.getPartialDataset(dataset, environment, subPlanEnv);
        if (partialDataset == null)
        {
            return false;
        }
        RSAPIEdgeIterator it = partialDataset.edgeIterator(0);
        if (it == null)
        {
            return false;
        }

        List <IValue> columns;
        boolean bExceed = false;
        try
        {
            while ((columns = ApplyJoinFilterOptimization.getNextRow(it)) != null)
            {
                for (int i = 0; i < columns.size(); i++)
                {
                    Value v = (Value) columns.get(i);
                    ColumnMapping mp = values.get(i);

                    // Null keys are recorded only for null-tolerant links; otherwise they are
                    // dropped.
                    if (v.isNull())
                    {
                        if (mp.bAllowNull)
                        {
                            mp.hasNull = true;
                        }
                    }
                    else if (v.isOK())
                    {
                        if (mp.leftValues != null) // equal case
                        {
                            mp.leftValues.add(v);
                            // Example: with a limit of 1000, the 1001st distinct value sets
                            // bExceed. Duplicates don't grow the set, so they never count toward
                            // the limit. The break leaves both loops.
                            if (absoluteLimit > 0 && mp.leftValues.size() > absoluteLimit)
                            {
                                bExceed = true;
                                break;
                            }
                        }
                        else
                        {
                            // Only the first non-null value is kept; the MIN or MAX column is
                            // computed for the whole report.
                            if (mp.leftSingleValue[0] == null)
                            {
                                mp.leftSingleValue[0] = v;
                            }
                        }
                    }
                }
                if (bExceed)
                {
                    break;
                }
            }
        }
        finally
        {
            // Iterator, partial dataset and result set are released here, even when reading fails.
            it.close();
            partialDataset.release();
            dataset.releaseResultset(subExecEnv);
        }

        if (bExceed)
        {
            // Thrown only after the resources are released.
            throw new XQERuntimeException(XQEMessageKeys.PLN_ForceFJOAbsoluteLimitReached, Integer.valueOf(absoluteLimit));
        }

        for (ColumnMapping v : values)
        {
            if (v.leftValues != null)
            {
                // An empty, non-negative equality mapping without nulls means no right row can
                // match. A negative mapping still passes here, and getFJOExpression adds no filter
                // for it.
                if (v.leftValues.isEmpty() && !v.hasNull && !v.bNegative)
                {
                    return false;
                }
                else
                {
                    continue;
                }
            }
            else
            {
                if (v.leftSingleValue[0] == null)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets governors and SQL feedback on the key query, runs the transformation pipeline over it,
     * rejects unresolved parameters, then fetches its dataset, in that order.
     */
    protected RSAPIDataset getDataset (IXQEQueryNode node, V5Query v5Query, PlanningEnvironment environment,
            V5QueryResultDefinition v5QueryResultDefiniton, V5QuerySet v5QuerySet, PlanningEnvironment subPlanEnv )
    {
        ApplyJoinFilterOptimization.addGovernors(node, v5Query);
        ApplyJoinFilterOptimization.addSQLFeedbackForValidate(environment, v5QueryResultDefiniton);

        TransformationEngine.getInstance().applyTransformations(v5QuerySet, subPlanEnv);

        ExecutionEnvironment subExecEnv = subPlanEnv.getExecutionEnvironment();
        RequestEnvironment subReqEnv = subExecEnv.getRequestEnvironment();

        ApplyJoinFilterOptimization.throwErrorForUnresolvedParameters(environment, subReqEnv, v5QuerySet);
        return ApplyJoinFilterOptimization.getDataset(v5QuerySet);
    }

    /**
     * Returns the first query item or measure whose name equals the link id exactly, or null.
     */
    protected IMetadata getQueryItemForLink (IQuerySubject qs, String id )
    {
        List <IMetadata> qis = qs.getQueryItemsAndMeasures();
        for (IMetadata qi : qis)
        {
            if (id.equals(qi.getName()))
            {
                return qi;
            }
        }
        return null;
    }

    /**
     * Builds a query set with the query joinKeyQuery (source, empty selection, carried-over
     * filters) and result definition qrd1 referencing it through one edge, edge group, value set
     * and group body. The selection and group body go back through the pair so addDataItem can
     * fill them, so this must run before the link loop.
     */
    protected V5QuerySet createSubV5QuerySet (PlanningEnvironment environment, XQENodeFactory nf,
            List <IXQEQueryNode> applicableFilters, Pair v5QueryAndQRD, Pair v5SelectAndGroupBody )
    {
        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET);
        v5QuerySet.addToIndex();

        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
        v5QueryAndQRD.setFirst(v5Query);
        v5Query.setPropertyValue("name", "joinKeyQuery");
        v5QuerySet.addChild(v5Query);

        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
        ApplyJoinFilterOptimization.setModelPathAndModelType(environment, v5Source);
        v5Query.addChild(v5Source);

        IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION);
        v5SelectAndGroupBody.setFirst(v5Selection);
        v5Query.addChild(v5Selection);

        // The left-side filters are attached to the query before the result definition is built.
        ApplyJoinFilterOptimization.applyQueryFiltersToOneSide((V5Query) v5Query, applicableFilters, environment);

        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf
                .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        v5QueryAndQRD.setSecond(v5QueryResultDefiniton);
        v5QueryResultDefiniton.setPropertyValue("refQuery", "joinKeyQuery");
        v5QueryResultDefiniton.setPropertyValue("name", "qrd1");
        v5QuerySet.addChild(v5QueryResultDefiniton);

        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge.setPropertyValue("name", "e");
        v5QueryResultDefiniton.addChild(v5Edge);

        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        IXQEQueryNode v5ValueSet = nf.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setPropertyValue("name", "vs");
        v5EdgeGroup.addChild(v5ValueSet);

        IXQEQueryNode v5GroupBody = nf.createNode(V5NodeTypeEnum.GROUPBODY);
        v5SelectAndGroupBody.setSecond(v5GroupBody);
        v5GroupBody.setPropertyValue("name", "gb");
        v5ValueSet.addChild(v5GroupBody);

        return v5QuerySet;
    }

    /**
     * Adds a joinKey data item to the selection and a reference to it in the group body, so it
     * becomes a column on edge 0, which getValues reads.
     */
    protected void addDataItem (XQENodeFactory nf, int pos, IMetadata qi, int aggr, Pair v5SelectAndGroupBody )
    {
        V5BoundModelIdentifier boundNode = (V5BoundModelIdentifier) nf
                .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        boundNode.setMetadata(qi);
        boundNode.setIdentifier(qi.getUniqueID());

        V5Selection v5Selection = (V5Selection) v5SelectAndGroupBody.getFirst();
        IXQEQueryNode v5DataItem = nf.createNode(V5NodeTypeEnum.DATAITEM);
        v5Selection.addChild(v5DataItem);
        v5DataItem.setPropertyValue("name", "joinKey" + pos);

        // Equality links select the raw column; range links wrap it in MIN or MAX computed for the
        // whole report.
        if (aggr == V5AggregateEnum.NONE)
        {
            v5DataItem.setPropertyValue("aggregate", "none");
            v5DataItem.addChild(boundNode);
        }
        else
        {
            V5ValueSummaryFunction aggrFunc = (V5ValueSummaryFunction) nf
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            // Any aggregate other than MINIMUM gets MAXIMUM.
            if (aggr == V5AggregateEnum.MINIMUM)
            {
                aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
            }
            else
            {
                aggrFunc.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM);
            }

            aggrFunc.addChild(boundNode);
            V5AggregateBreakClause forClause = (V5AggregateBreakClause) nf
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
            aggrFunc.addChild(forClause);
            forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
            v5DataItem.setPropertyValue("aggregate", "calculated");
            v5DataItem.addChild(aggrFunc);
        }

        IXQEQueryNode v5GroupBody = (IXQEQueryNode) v5SelectAndGroupBody.getSecond();
        IXQEQueryNode v5DataItemRef = nf.createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue("refDataItem", "joinKey" + pos);
        v5GroupBody.addChild(v5DataItemRef);
    }

    /**
     * Selects a join only if it has not been processed yet and its join filter type is flexible.
     */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment )
    {
        Boolean b = (Boolean) node.getPropertyValue(APPLIED);
        if (Boolean.TRUE.equals(b))
        {
            return false;
        }

        IRelationship.JoinFilterType jft = (IRelationship.JoinFilterType) node.getPropertyValue("joinFilterType");
        return (jft == IRelationship.JoinFilterType.FILTER_TYPE_FLEXIBLE);
    }
}
