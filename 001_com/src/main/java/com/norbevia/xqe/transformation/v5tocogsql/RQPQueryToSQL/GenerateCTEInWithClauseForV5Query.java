/*
 * Runs in planning pass 39 on RQP query and query-ref nodes that sit directly under a SQL WITH
 * node, and pulls in the queries they depend on. apply reads the dependent query names from the
 * root query set's "queryDependencyMap" property. It then builds the FROM clauses of the
 * referencing plan's leaf subqueries, choosing plain relations, a set-operator derived table or a
 * join according to the first child of the V5 source. Each dependency not yet in the WITH clause
 * is prepended as a query ref. The dependantsRetrieved flag stops a node from being handled twice.
 * The fromClauseAdded flag stops a shared plan from being rebuilt. Relations added to an existing
 * FROM clause are checked against the cross-product governor.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPQueryRef;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLColumnStar;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyJoinFilterOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertJoinExpressionToFilter;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This transformation adds the dependant non recursive common table expressions
 * of the CTE.
 */
public class GenerateCTEInWithClauseForV5Query extends Transformation {

    /**
     * Set by apply on every processed node, whether or not it had dependencies;
     * passesNodeCondition rejects any node carrying it, so each node is handled once although
     * iterations are unlimited.
     */
    public static final String PROP_BOOL_DEPENDANTS_RETRIEVED = "dependantsRetrieved";

    /**
     * Cross-join error text: the first argument is the root query name or a comma-joined list, the
     * second is the last referenced name.
     */
    private static final String CROSS_JOIN_ERR_FRMT = "%1$s, %2$s"; //$NON-NLS-1$

    /**
     * Marker put on the RQPQuery plan of a referenced query once its FROM structure exists; it is
     * read only when the node being processed is a query ref.
     */
    private static final String PROP_BOOL_FROM_CLAUSE_ADDED = "fromClauseAdded"; //$NON-NLS-1$

    /**
     * Query refs that apply prepends to the WITH clause are of a handled type and are direct WITH
     * children, so they also pass passesNodeCondition.
     */
    public GenerateCTEInWithClauseForV5Query() {
        mName = "GenerateCTEInWithClauseForV5Query"; //$NON-NLS-1$
        mPassNumbers = new int[] {39};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPQUERYREF};
        // set the iterations
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // passesNodeCondition only accepts nodes whose parent is a SQLWITH, so this ancestor
        // lookup finds that WITH node.
        SQLWith sqlWith = (SQLWith) node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(sqlWith);
        List<String> nameList = sqlWith.getNameList();
        V5Query referencingQuery = null;

        // A query node exposes its V5 query through getRefV5Query, and a query ref exposes it
        // through getReferenceOf.
        if (node.getType() == RQPNodeTypeEnum.RQPQUERY) {
            referencingQuery = ((RQPQuery) node).getRefV5Query();
        } else {
            referencingQuery = ((RQPQueryRef) node).getReferenceOf();
        }

        Set<String> dependentQueries = getDependentQueries(environment, referencingQuery, sqlWith);

        // getDependentQueries returns null rather than an empty set, so a node with no
        // dependencies only gets its flag set.
        if ((dependentQueries != null) && (dependentQueries.size() > 0)) {
            buildFromClauseStructureInReferencingQuery(environment, referencingQuery, node, dependentQueries);

            //Adding all the dependent queries in the WITH clause. 
            //If the query is already in the CTE list don't add it.
            int index;
            // Names come out of the TreeSet in ascending order and each missing one is inserted at
            // index 0, so the WITH ends up in reverse order. For example, with {A, B} both
            // missing, the result is [B, A, ...]. The name list is updated in step, so later
            // indexOf checks see every name already added.
            for (String dependentQueryName : dependentQueries) {
                index = nameList.indexOf(dependentQueryName);
                if (index == -1) {
                    RQPQueryRef queryRef =
                            (RQPQueryRef) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERYREF);
                    V5Query v5Query = rootQuerySet.getV5Query(dependentQueryName);
                    queryRef.setReferenceOf(v5Query);
                    sqlWith.addChild(queryRef, 0);
                    nameList.add(0, dependentQueryName);
                }
            }
        }
        // Set after all the work, including when there was nothing to add.
        node.setPropertyValue(PROP_BOOL_DEPENDANTS_RETRIEVED, true);
    }

    /**
     * Looks up the referencing query's name in the map of query name to sorted dependent names.
     * The result is null when the map is missing or empty, or when the entry is missing or empty,
     * and is never an empty set.
     */
    private TreeSet<String> getDependentQueries(PlanningEnvironment environment, V5Query referencingQuery,
            SQLWith sqlWith) {
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(sqlWith);

        @SuppressWarnings("unchecked")
        TreeMap<String, TreeSet<String>> queryDependencyMap =
                (TreeMap<String, TreeSet<String>>) rootQuerySet.getPropertyValue("queryDependencyMap"); //$NON-NLS-1$

        if ((queryDependencyMap == null) || (queryDependencyMap.size() == 0)) {
            return null;
        } else {
            TreeSet<String> dependentQueryNames = queryDependencyMap.get(referencingQuery.getV5QueryName());

            if ((dependentQueryNames == null) || (dependentQueryNames.size() == 0)) {
                return null;
            } else {
                return dependentQueryNames;
            }
        }
    }

    /**
     * For a query ref, the referenced V5 query's plan may be shared with other refs, so it is
     * built once and then marked. The leaf subqueries are collected first and handed to whichever
     * builder the source's first child selects. A source with no children gets one plain relation
     * per dependent name. A first child of any type other than the three handled leaves the FROM
     * clauses untouched.
     */
    private void buildFromClauseStructureInReferencingQuery(PlanningEnvironment environment,
            V5Query referencingQuery, IXQEQueryNode node, Set<String> dependentQueryNames) {

        IXQEQueryNode queryPlan = null;
        if (node.getType() == RQPNodeTypeEnum.RQPQUERYREF) {
            queryPlan = referencingQuery.getQueryPlan();

            if ((queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY)
                    && (queryPlan.getPropertyValue(PROP_BOOL_FROM_CLAUSE_ADDED) != null)) {
                //If the referencing query plan has the from clause structure in place, there is no need
                //to generate it again.
                return;
            }
        }

        V5Source source = referencingQuery.getV5Source();
        List<IXQEQueryNode> referencingLeafSubQueries = getLeafSubQueries(node);

        if (source.getNumberChildren() == 0) {
            addSQLRelationsInReferencingQuery(environment, dependentQueryNames, referencingLeafSubQueries);
        } else {
            IXQEQueryNode childOfSource = source.getChild(0);
            if (childOfSource != null) {
                switch (childOfSource.getType()) {
                case V5NodeTypeEnum.SQLQUERY:
                    V5QuerySet querySet = (V5QuerySet) referencingQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    // This branch adds the source's own referenced queries, not the dependency-map
                    // names, and only when every one of them passes the filter test.
                    if (isReferencedQueryInFilter(querySet, source.getReferencedQueries())) {
                        addSQLRelationsInReferencingQuery(environment, source.getReferencedQueries(),
                                referencingLeafSubQueries);
                    }
                    break;

                case V5NodeTypeEnum.QUERYOPERATION:
                    V5QueryOperation queryOperation = (V5QueryOperation) childOfSource;
                    addSQLSetOperatorStructureInReferencingQuery(environment, queryOperation, dependentQueryNames,
                            referencingLeafSubQueries);
                    break;

                case V5NodeTypeEnum.JOINOPERATION:
                    V5JoinOperation joinOperation = (V5JoinOperation) childOfSource;

                    if (joinOperation.getNumberChildren() == 2) {
                        //With exactly two children, the join operands are added as relations
                        //in the from clause of the join operation's query.
                        buildFromClause(environment, joinOperation);
                    } else {
                        // Joins with any other number of operands get a full SQLJoin copied into
                        // each leaf subquery instead.
                        addSQLJoinStructureInReferencingQuery(environment, joinOperation, dependentQueryNames,
                                referencingLeafSubQueries);
                    }
                    break;
                }
            }
        }
        // queryPlan is non-null only in the query-ref branch, so only a shared RQPQuery plan is
        // marked.
        if (null != queryPlan && queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY) {
            queryPlan.setPropertyValue(PROP_BOOL_FROM_CLAUSE_ADDED, true);
        }
    }

    /**
     * Returns true only when every named query carries queryReferencedFromFilter and lacks
     * refByInPredicate. A null set gives false, while an empty set gives true because the loop
     * never runs.
     */
    private boolean isReferencedQueryInFilter(V5QuerySet querySet, Set<String> dependentQueryNames) {
        if (dependentQueryNames == null) {
            return false;
        }

        for (String qname : dependentQueryNames) {
            V5Query query = querySet.getV5Query(qname);
            if (query.getPropertyValue("queryReferencedFromFilter") == null //$NON-NLS-1$
                    || query.getPropertyValue("refByInPredicate") != null) { //$NON-NLS-1$
                return false;
            }
        }
        return true;

    }

    /**
     * Gets or creates the FROM clause of the RQP query that owns the join, then appends one
     * relation per join operand name in the order returned. No cross-join check is made on this
     * path.
     */
    private void buildFromClause(PlanningEnvironment environment, V5JoinOperation joinOp) {
        IXQENodeFactory factory = environment.getNodeFactory();

        RQPQuery rqpQuery = (RQPQuery) ConvertJoinExpressionToFilter.getRQPQueryOfJoinOperation(joinOp);
        SQLFromClause fromClause = RQPUtilities.getFromClauseNode(rqpQuery, factory);

        SQLRelation relation;
        for (String jopName : joinOp.getJoinOperandNames()) {
            relation = (SQLRelation) factory.createNode(SQLNodeTypeEnum.SQLRELATION);
            relation.setName(jopName);
            fromClause.addChild(relation);
        }
    }

    /**
     * Pairs every referenced name with every leaf subquery. When any leaf subquery serves an IN
     * expression, each referenced query is flagged refByInPredicate, and a subquery only receives
     * names it refers to. A subquery that already has a FROM clause receives a name only if a
     * query-ref data item in it uses that name. A subquery with no FROM clause gets one created.
     */
    private void addSQLRelationsInReferencingQuery(PlanningEnvironment environment, Set<String> referencedQueries,
            List<IXQEQueryNode> referencingLeafSubQueries) {
        IXQENodeFactory factory = environment.getNodeFactory();
        boolean hasSubQueryForInExpr = hasSubQueryForInExpr(referencingLeafSubQueries);

        for (String referencedQueryName : referencedQueries) {
            for (IXQEQueryNode subQuery : referencingLeafSubQueries) {
                // The refByInPredicate flag is set before the reference test, so the query is
                // marked even when this subquery skips it; isReferencedQueryInFilter later reads
                // that flag.
                if (hasSubQueryForInExpr) {
                    V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(environment, subQuery);
                    V5Query v5Query = v5QuerySet.getV5Query(referencedQueryName);

                    v5Query.setPropertyValue("refByInPredicate", true); //$NON-NLS-1$
                    if (subQueryHasReferenceTo(subQuery, referencedQueryName) == false) {
                        continue;
                    }
                }
                if (subQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE) != null
                        && subQueryHasReferenceToSimplifiedVerification(subQuery, referencedQueryName) == false) {
                    continue;
                }
                // A fresh mutable one-element list is built per relation because
                // getFromClauseAndVerifyCrossJoin may append to it.
                List<String> refNames = new ArrayList<String>();
                refNames.add(referencedQueryName);

                SQLFromClause fromClause = getFromClauseAndVerifyCrossJoin(subQuery, environment, refNames);

                SQLRelation relation = (SQLRelation) factory.createNode(SQLNodeTypeEnum.SQLRELATION);
                relation.setName(referencedQueryName);
                fromClause.addChild(relation);
            }
        }

    }

    /**
     * Used for IN-expression subqueries from the set-operator and join paths. Each referenced
     * query is flagged refByInPredicate for every subquery. A subquery is skipped unless it refers
     * to the name and has no FROM clause yet. As a result the helper below always takes its create
     * branch here and never runs a cross-join check.
     */
    private void addSQLRelationsInFilterSubquery(PlanningEnvironment environment, Set<String> referencedQueries,
            List<IXQEQueryNode> referencingFilterSubqueries) {
        IXQENodeFactory factory = environment.getNodeFactory();

        for (String referencedQueryName : referencedQueries) {
            for (IXQEQueryNode subQuery : referencingFilterSubqueries) {
                V5QuerySet v5QuerySet = V5QuerySet.getRootQuerySet(environment, subQuery);
                V5Query v5Query = v5QuerySet.getV5Query(referencedQueryName);

                v5Query.setPropertyValue("refByInPredicate", true); //$NON-NLS-1$
                if (subQueryHasReferenceTo(subQuery, referencedQueryName) == false) {
                    continue;
                }
                if (subQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE) != null) {
                    continue;
                }
                List<String> refNames = new ArrayList<String>();
                refNames.add(referencedQueryName);

                SQLFromClause fromClause = getFromClauseAndVerifyCrossJoin(subQuery, environment, refNames);

                SQLRelation relation = (SQLRelation) factory.createNode(SQLNodeTypeEnum.SQLRELATION);
                relation.setName(referencedQueryName);
                fromClause.addChild(relation);
            }
        }

    }

    /**
     * A subquery marked forINExpression matches only through its IN-expression query ref. For
     * example, with ref "Q1", "Q1" gives true and "Q2" gives false. Any other subquery matches
     * when a bound data-item reference is a query-ref item whose first name part equals the name
     * and which has no SQLSUBQUERY ancestor.
     */
    private boolean subQueryHasReferenceTo(IXQEQueryNode referencingSubQuery, String referencedQueryName) {
        if (referencingSubQuery.getPropertyValue("forINExpression") != null) //$NON-NLS-1$
        {
            String queryRefInInExpr = ((RQPQuery) referencingSubQuery).getQueryRefInINExpression();
            if (queryRefInInExpr != null && queryRefInInExpr.equals(referencedQueryName)) {
                return true;
            } else {
                return false;
            }
        }

        List<IXQEQueryNode> dataItemRefs =
                referencingSubQuery.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, SQLNodeTypeEnum.SQLRANGEVAR);

        for (IXQEQueryNode diRef : dataItemRefs) {
            V5BoundDataItemReference boundDiRef = (V5BoundDataItemReference) diRef;
            if (boundDiRef.isQueryRefItem()) {
                String[] parts = boundDiRef.getNameParts();
                if (parts[0].equals(referencedQueryName) && boundDiRef.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY) == null)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as subQueryHasReferenceTo, but with no IN-expression branch and no SQLSUBQUERY
     * ancestor test, so references nested in a SQL subquery also count.
     */
    private boolean subQueryHasReferenceToSimplifiedVerification(IXQEQueryNode referencingSubQuery,
            String referencedQueryName) {

        List<IXQEQueryNode> dataItemRefs =
                referencingSubQuery.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, SQLNodeTypeEnum.SQLRANGEVAR);

        for (IXQEQueryNode diRef : dataItemRefs) {
            V5BoundDataItemReference boundDiRef = (V5BoundDataItemReference) diRef;
            if (boundDiRef.isQueryRefItem()) {
                String[] parts = boundDiRef.getNameParts();
                if (parts[0].equals(referencedQueryName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True as soon as one element is an IN-expression subquery; an empty list gives false.
     */
    private boolean hasSubQueryForInExpr(List<IXQEQueryNode> subQueries) {
        for (IXQEQueryNode query : subQueries) {
            if (((RQPQuery) query).isSubQueryForInExpression()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first FROM clause child. If there is none, one is created and appended; it is
     * empty, so no cross join can arise and no check is made. An existing FROM clause means the
     * new relations form a cross product, so handleCrossJoin always runs. With more than one name,
     * the first range var's name is appended to the caller's list in place. For example, [Q2, Q3]
     * with range var Q1 becomes [Q2, Q3, Q1].
     */
    private SQLFromClause getFromClauseAndVerifyCrossJoin(
        IXQEQueryNode rqpQuery, PlanningEnvironment environment, List<String> referencedQueryNames) {

        IXQEQueryNode fromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);

        if (fromClause == null) {
            fromClause = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
            rqpQuery.addChild(fromClause);
        } else {
            // If we have a From Clause and we refer to more than one query, this is a cross join to the
            // queries mentioned already in the From Clause plus the one that has been added to the list
            if (referencedQueryNames.size() > 1) {

                IXQEQueryNode rangeVar = fromClause.getChild(0);
                if (rangeVar.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
                    referencedQueryNames.add(((SQLRangeVar) rangeVar).getName());
                }
            }
            handleCrossJoin(environment, rqpQuery, referencedQueryNames);
        }

        return (SQLFromClause) fromClause;
    }

    /**
     * Builds one range var that wraps the set operation. Each non-IN leaf subquery gets a
     * cross-join-checked FROM clause holding its own deep copy of that range var. Dependent names
     * that are not operands get plain relations. IN-expression subqueries receive every dependent
     * name.
     */
    private void addSQLSetOperatorStructureInReferencingQuery(PlanningEnvironment environment,
            V5QueryOperation queryOperation, Set<String> dependentQueryNames,
            List<IXQEQueryNode> referencingLeafSubQueries) {
        IXQENodeFactory factory = environment.getNodeFactory();
        V5Query[] queryOperands = queryOperation.getReferencedV5Queries(environment);
        List<String> queryOperandNames = new ArrayList<String>();

        for (V5Query query : queryOperands) {
            queryOperandNames.add(query.getV5QueryName());
        }

        SQLRangeVar rangeVar = buildSQLSetOperatorStructure(environment, queryOperation, queryOperandNames);

        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(queryOperation);

        //For each of the set operator's query operands, an RQP query plan is marked
        //as a candidate for query reuse; an RSAPI dataset is put in no metadata mode.
        for (String queryName : queryOperandNames) {
            V5Query queryRef = rootQuerySet.getV5Query(queryName);
            IXQEQueryNode queryPlan = queryRef.getQueryPlan();

            // These flags are set on the range var before it is copied into any FROM clause.
            if (queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY) {
                queryPlan.setPropertyValue("isCandidateForQueryReuse", true); //$NON-NLS-1$
                processReferencedQueries(queryRef);
            } else if (queryPlan.getType() == RSAPINodeTypeEnum.DATASET) {
                ((RSAPIDataset) queryPlan).setNoMetadataMode();
                rangeVar.setPropertyValue("containsNonRelationalReference", Boolean.TRUE); //$NON-NLS-1$
            }
        }

        List<IXQEQueryNode> filterSubqueries = new ArrayList<IXQEQueryNode>();
        int nbSubQueries = referencingLeafSubQueries.size();
        for (int i = 0; i < nbSubQueries; i++) {
            IXQEQueryNode subQ = referencingLeafSubQueries.get(i);

            if (subQ.getPropertyValue("forINExpression") != null) {
                filterSubqueries.add(subQ);
            } else {
                SQLFromClause fromClause =
                        getFromClauseAndVerifyCrossJoin(subQ, environment, queryOperandNames);

                fromClause.addChild(factory.deepCopyNode(rangeVar));
            }
        }

        // Dependencies that are not set operands still need relations. For example, dependents {A,
        // B, C} with operands [A, B] leave C.
        Set<String> queryRefs = new HashSet<String>(dependentQueryNames);
        Set<String> nameSet = new HashSet<String>();
        for (String queryName : queryOperandNames) {
            nameSet.add(queryName);
        }
        queryRefs.removeAll(nameSet);

        if (queryRefs.size() > 0) {
            addSQLRelationsInReferencingQuery(environment, queryRefs, referencingLeafSubQueries);
        }

        // Passes all dependent names, operands included, unlike the filtered set above.
        if (filterSubqueries.size() > 0) {
            addSQLRelationsInFilterSubquery(environment, dependentQueryNames, filterSubqueries);
        }
    }

    /**
     * For each query named by the source's referenced queries, a plan that is an RSAPI dataset is
     * put in no-metadata mode. A null set does nothing.
     */
    void processReferencedQueries(V5Query query) {
        Set<String> queryNames = query.getV5Source().getReferencedQueries();

        if (queryNames == null) {
            return;
        }

        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(query);

        for (String queryName : queryNames) {
            V5Query queryRef = rootQuerySet.getV5Query(queryName);
            IXQEQueryNode queryPlan = queryRef.getQueryPlan();

            if (queryPlan.getType() == RSAPINodeTypeEnum.DATASET) {
                ((RSAPIDataset) queryPlan).setNoMetadataMode();
            }
        }
    }

    /**
     * The range var is named after the operation and carries the derived column names. Its only
     * child is the set operator, with the operation's SQL subtype and ALL when duplicates are
     * preserved. Each leg selects all columns from a relation named for one operand, in operand
     * order. For example, [Q1, Q2] gives two legs, Q1 then Q2.
     */
    private SQLRangeVar buildSQLSetOperatorStructure(PlanningEnvironment environment, 
            V5QueryOperation queryOperation, List<String> queryOperandNames) {
        IXQENodeFactory factory = environment.getNodeFactory();

        SQLRangeVar rangeVar = (SQLRangeVar) factory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        List<String> derivedColumnList = createSQLSetOperatorNameList(queryOperation,
            V5QuerySet.getRootQuerySet(queryOperation));
        rangeVar.setDerivedColumnList(derivedColumnList);

        String queryOperationName = queryOperation.getName();
        rangeVar.setName(queryOperationName);

        SQLSetOperator sqlSetOperation = (SQLSetOperator) factory.createNode(SQLNodeTypeEnum.SQLSETOPERATOR);
        sqlSetOperation.setSubType(queryOperation.getSQLSubType());

        sqlSetOperation.setAll(queryOperation.isDuplicatesPreserve());

        rangeVar.addChild(sqlSetOperation);

        for (String queryOperandName : queryOperandNames) {
            sqlSetOperation.addChild(buildSQLASTOfLegQuery(factory, queryOperandName));
        }

        return rangeVar;
    }

    /**
     * Builds a template SQLJoin with one relation per join operand, in descendant order. Each
     * non-IN leaf subquery receives a cross-join-checked clone with a copy of the join filter
     * expression appended. Dependencies outside the operands get plain relations, and
     * IN-expression subqueries get every dependent name.
     */
    private void addSQLJoinStructureInReferencingQuery(PlanningEnvironment environment,
            V5JoinOperation joinOperation, Set<String> dependentQueryNames, List<IXQEQueryNode> referencingLeafSubQueries) {
        IXQENodeFactory factory = environment.getNodeFactory();
        SQLJoin sqlJoin = (SQLJoin) factory.createNode(SQLNodeTypeEnum.SQLJOIN);
        sqlJoin.setJoinType(joinOperation.getJoinType());

        ApplyJoinFilterOptimization.setJoinFilterProperties(environment, sqlJoin,
            joinOperation.getJoinFilterType(), joinOperation.getFJOAdvancedProperty());

        IRelationship.JoinFilterType joinFilterType = joinOperation.getJoinFilterType();
        if (joinFilterType != IRelationship.JoinFilterType.FILTER_TYPE_NONE) {
            sqlJoin.setPropertyValue("joinFilterType", joinFilterType); //$NON-NLS-1$
        }

        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(joinOperation);
        SQLRelation oneSideRelation = null;
        boolean leftCardinalitySet = false;

        List<IXQEQueryNode> joinOps =
                joinOperation.getDescendantsOfTypeOrdered(V5NodeTypeEnum.JOIN_OPERAND, false);
        List<String> joinOpNames = new ArrayList<String>();

        for (IXQEQueryNode jop : joinOps) {
            V5JoinOperand joinOperand = (V5JoinOperand) jop;
            String joinOperandName = joinOperand.getQueryRef();
            joinOpNames.add(joinOperandName);
            V5Query joinOperandQuery = rootQuerySet.getV5Query(joinOperandName);
            IXQEQueryNode queryPlan = joinOperandQuery.getQueryPlan();

            if (queryPlan.getType() == RQPNodeTypeEnum.RQPQUERY) {
                queryPlan.setPropertyValue("isCandidateForQueryReuse", true); //$NON-NLS-1$
            } else if (queryPlan.getType() == RSAPINodeTypeEnum.DATASET) {
                ((RSAPIDataset) queryPlan).setNoMetadataMode();
                sqlJoin.setPropertyValue("involvesMdxQuery", true); //$NON-NLS-1$
            }

            SQLRelation relation = (SQLRelation) factory.createNode(SQLNodeTypeEnum.SQLRELATION);
            relation.setName(joinOperandName);
            sqlJoin.addChild(relation);

            // The first operand sets the left cardinality; every later operand overwrites the
            // right, so with three operands the right comes from the third.
            if (!leftCardinalitySet) {
                sqlJoin.setLeftCardinality(IRelationship.Cardinality.toCardinality(joinOperand.getCardinality()));
                leftCardinalitySet = true;
            } else {
                sqlJoin.setRightCardinality(IRelationship.Cardinality.toCardinality(joinOperand.getCardinality()));
            }
            if (joinFilterType != IRelationship.JoinFilterType.FILTER_TYPE_NONE) {
                String card = joinOperand.getCardinality();

                // The first operand whose cardinality is "0:1" or "1:1" becomes the one side. For
                // example, with "1:n" then "1:1" the second relation is the one side.
                if (("0:1".equals(card) || "1:1".equals(card)) && oneSideRelation == null) { //$NON-NLS-1$  //$NON-NLS-2$
                    oneSideRelation = relation;
                }
            }

        }

        if (joinFilterType != IRelationship.JoinFilterType.FILTER_TYPE_NONE) {
            sqlJoin.setPropertyValue("createdForJoinOperation", Boolean.TRUE); //$NON-NLS-1$

            RQPTNode oneSideTNode = (RQPTNode) factory.createNode(RQPNodeTypeEnum.RQPTNODE);
            RQPTNode manySideTNode = (RQPTNode) factory.createNode(RQPNodeTypeEnum.RQPTNODE);

            oneSideTNode.setPropertyValue("oneSideJoinKey", true); //$NON-NLS-1$
            manySideTNode.setPropertyValue("manySideJoinKey", true); //$NON-NLS-1$

            // Only the first two relations are wrapped, and at least two are assumed. When no
            // operand has a one-side cardinality, the first relation becomes the one side.
            IXQEQueryNode[] relations = sqlJoin.getChildrenOfType(SQLNodeTypeEnum.SQLRELATION);
            if (oneSideRelation == null) {
                relations[0].insertParent(oneSideTNode);
                relations[1].insertParent(manySideTNode);
            } else if (oneSideRelation == relations[0]) {
                relations[0].insertParent(oneSideTNode);
                relations[1].insertParent(manySideTNode);
            } else {
                relations[0].insertParent(manySideTNode);
                relations[1].insertParent(oneSideTNode);
            }
        }

        IXQEQueryNode joinFilter = joinOperation.getJoinFilterExpressionNode();
        int nbSubQueries = referencingLeafSubQueries.size();
        List<IXQEQueryNode> filterSubqueries = new ArrayList<IXQEQueryNode>();

        for (int i = 0; i < nbSubQueries; i++) {
            IXQEQueryNode subQ = referencingLeafSubQueries.get(i);

            if (subQ.getPropertyValue("forINExpression") != null) {
                filterSubqueries.add(subQ);
            } else {
                SQLFromClause fromClause = getFromClauseAndVerifyCrossJoin(subQ, environment, joinOpNames);
                // The clone joins the FROM clause before its filter copy is added, and each
                // subquery gets its own copies of both.
                SQLJoin clonedJoin = (SQLJoin) factory.deepCopyNode(sqlJoin);

                fromClause.addChild(clonedJoin);
                clonedJoin.addChild(factory.deepCopyNode(joinFilter));
            }
        }

        // Removes the join operand names so that only the remaining dependencies become plain
        // relations.
        Set<String> queryRefs = new HashSet<String>(dependentQueryNames);
        queryRefs.removeAll(joinOperation.getJoinOperandNames());

        if (queryRefs.size() > 0) {
            addSQLRelationsInReferencingQuery(environment, queryRefs, referencingLeafSubQueries);
        }

        if (filterSubqueries.size() > 0) {
            addSQLRelationsInFilterSubquery(environment, dependentQueryNames, filterSubqueries);
        }
    }

    /**
     * Builds a select-all leg: a project node whose first child is the relation and whose second
     * is a value list holding a column star.
     */
    private IXQEQueryNode buildSQLASTOfLegQuery(IXQENodeFactory factory, String queryName) {
        SQLProject project = (SQLProject) factory.createNode(SQLNodeTypeEnum.SQLPROJECT);

        SQLValueList sqlValueList = (SQLValueList) factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        SQLColumnStar columnStar = (SQLColumnStar) factory.createNode(SQLNodeTypeEnum.SQLCOLUMNSTAR);
        sqlValueList.addChild(columnStar);

        SQLRelation relation = (SQLRelation) factory.createNode(SQLNodeTypeEnum.SQLRELATION);
        relation.setName(queryName);

        project.addChild(relation);
        project.addChild(sqlValueList);

        return project;
    }

    /**
     * Does nothing when the root query set carries the cross-product-allowed hint. Under DENY it
     * throws; under WARN it adds a localized nag to the execution environment. Any other
     * permission passes silently. With one name the message pairs the root RQP query name with it.
     * Otherwise all names but the last are comma-joined: [Q2, Q3, Q1] gives "Q2, Q3" and "Q1".
     */
    private void handleCrossJoin(PlanningEnvironment environment, IXQEQueryNode referencingQuery,
            List<String> queryRefNames) {
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(referencingQuery);

        if (rootQuerySet.getPropertyValue(V5Query.QueryHint.CROSS_PRODUCT_ALLOWED.getPropertyName()) != null) {
            return;
        }

        Governors governors = referencingQuery.getGovernors();
        RQPQuery rootRqpQuery = ((RQPQuery) referencingQuery).getRootRQPQuery();

        if (governors.getCrossProdAllowed() == Governors.GovernorPermission.DENY) {
            if (queryRefNames.size() == 1) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted,
                        String.format(CROSS_JOIN_ERR_FRMT, rootRqpQuery.getName(), queryRefNames.get(0)));
            } else {
                StringBuilder queryNames = new StringBuilder(""); //$NON-NLS-1$    
                int i;
                // The loop stops before the last index, so afterwards i equals size - 1 and get(i)
                // is the last name.
                for (i = 0; i < queryRefNames.size() - 1; i++) {
                    if (i != 0) {
                        queryNames.append(", "); //$NON-NLS-1$
                    }
                    queryNames.append(queryRefNames.get(i));
                }

                throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted,
                        String.format(CROSS_JOIN_ERR_FRMT, queryNames, queryRefNames.get(i)));
            }
        } else if (governors.getCrossProdAllowed() == Governors.GovernorPermission.WARN) {
            ExecutionEnvironment ee = environment.getExecutionEnvironment();

            String nagMsg =
                    XQEMessages.getMessage(XQEMessageKeys.PLN_CrossJoinsDetected,
                            XQEMessages.getCurrProductLocale());

            ee.addNag(nagMsg);
        }
    }

    /**
     * Starts from the node itself, or from the referenced plan for a query ref, and collects RQP
     * query descendants of four types. A single result is returned without any filtering.
     * Otherwise view-model queries are skipped. Queries marked leafSubQuery, lacking a FROM
     * clause, or serving an IN expression are kept. The rest are kept according to what their FROM
     * clause nests.
     */
    private List<IXQEQueryNode> getLeafSubQueries(IXQEQueryNode node) {
        IXQEQueryNode referencingQueryPlan = node;
        if (node.getType() == RQPNodeTypeEnum.RQPQUERYREF) {
            V5Query refV5Query = ((RQPQueryRef) node).getReferenceOf();
            referencingQueryPlan = refV5Query.getQueryPlan();
        }
        List<IXQEQueryNode> leafSubQueries = new ArrayList<IXQEQueryNode>();
        final int[] rqpQueryTypes = {
            RQPNodeTypeEnum.RQPQUERY, 
            RQPNodeTypeEnum.RQPTABULARQUERY,
            RQPNodeTypeEnum.RQPSUMMARYQUERY, 
            RQPNodeTypeEnum.RQPFOOTERQUERY};
        List<IXQEQueryNode> subQueries = referencingQueryPlan.getDescendantsOfTypesOrdered(rqpQueryTypes, true);
        if (subQueries.size() == 1) {
            return subQueries;
        } 

        for (int i = 0; i < subQueries.size(); i++) {
            RQPQuery subQuery = (RQPQuery) subQueries.get(i);

            if (subQuery.isAsViewModelQuery()) {
                continue;
            }

            if (subQuery.getPropertyValue("leafSubQuery") != null) { //$NON-NLS-1$
                leafSubQueries.add(subQuery);
                continue;
            }

            IXQEQueryNode fromClause = subQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);

            if (fromClause == null) {
                leafSubQueries.add(subQuery);
                continue;
            } else if (subQuery.isSubQueryForInExpression() == true) {
                leafSubQueries.add(subQuery);
                continue;
            }

            List<IXQEQueryNode> nestedQueries = fromClause.getDescendantsOfTypesOrdered(rqpQueryTypes, false);
            // With nothing nested, a query is kept only if its projection or filter lists hold a
            // query-ref item.
            if (nestedQueries.size() == 0) {
                if (hasQueryRefItem(subQuery)) {
                    leafSubQueries.add(subQuery);
                }
                continue;
            } else if (nestedQueries.size() == 1 && ((RQPQuery) nestedQueries.get(0)).isSubQueryForInExpression()) {
                leafSubQueries.add(subQuery);
                continue;
            }

            boolean isLeafSubQuery = true;
            // The first nested query that is not a plain RQPQUERY, or is a self-ref calcs, fact,
            // summary filter or double-counting subquery, rules the query out.
            for (int j = 0; j < nestedQueries.size() && isLeafSubQuery == true; j++) {
                RQPQuery nestedQuery = (RQPQuery) nestedQueries.get(j);

                if (nestedQuery.getType() != RQPNodeTypeEnum.RQPQUERY) {
                    isLeafSubQuery = false;
                    break;
                }

                if (nestedQuery.isSubqueryForSelfRefCalcs()) {
                    isLeafSubQuery = false;
                    break;
                }

                if (nestedQuery.isFactQuery()
                        || nestedQuery.isSubqueryForSummaryFilters()
                        || nestedQuery.isSubqueryToAvoidDoubleCounting()) {
                    isLeafSubQuery = false;
                    break;
                }
            }

            if (isLeafSubQuery) {
                leafSubQueries.add(subQuery);
            }
        }

        return leafSubQueries;
    }
    
    /**
     * Checks the first projection list, detail filter list and summary filter list present.
     */
    private boolean hasQueryRefItem(RQPQuery subQuery) {
        final int[] types = { V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE };
        final int[] rqpNodeTypes =
                { RQPNodeTypeEnum.RQPPROJECTIONLIST,
                  RQPNodeTypeEnum.RQPDETAILFILTERLIST,
                  RQPNodeTypeEnum.RQPSUMMARYFILTERLIST };

        for (int rqpNodeType: rqpNodeTypes) {
            IXQEQueryNode rqpNode = subQuery.getFirstChildByType(rqpNodeType);
            if (rqpNode != null) {
                if (hasQueryRefItemAsDescendant(rqpNode, types)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Relies on types[0] being the data-item reference type. Those count only when they are
     * query-ref items, while any other type listed counts at once.
     */
    private boolean hasQueryRefItemAsDescendant(IXQEQueryNode node, int[] types) {
       List<IXQEQueryNode> itemRefs = node.getDescendantsOfTypesOrdered(types, false);
       for (IXQEQueryNode itemRef : itemRefs) {
           if (itemRef.getType() == types[0]) {
               if (((V5BoundDataItemReference) itemRef).isQueryRefItem()) {
                   return true;
               }
           } else {
               return true;
           }
       }
       return false;
    }

    /**
     * Column names come from the operation's first projection list and from the V5 query of its
     * first query ref. A missing leg is reported through throwInternalError.
     */
    private List<String> createSQLSetOperatorNameList(IXQEQueryNode v5QueryOperation, V5QuerySet rootQuerySet) {
        IXQEQueryNode projectionList = v5QueryOperation.getChildrenOfType(V5NodeTypeEnum.PROJECTION_LIST)[0];
        IXQEQueryNode[] queryItems = projectionList.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYITEM);
        IXQEQueryNode[] v5QueryRefs = v5QueryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
        String firstQueryRefName = ((V5QueryRef) v5QueryRefs[0]).getRefQuery();
        V5Query v5Query = rootQuerySet.getV5Query(firstQueryRefName);

        if (v5Query == null) {
            v5QueryOperation
                .throwInternalError("Unable to find the V5 query " + //$NON-NLS-1$
                "of the first leg of the V5 Query Operation, can't set the name list"); //$NON-NLS-1$
        }
        return getLongestDataItemList(v5Query.getV5Selection(), queryItems);
    }

    /**
     * Uses the longer of the query items and data items, with a tie going to the query items. On
     * the query-item path in DMR mode, an item is dropped when the data item at the same index has
     * an aggregate within detail. Items past the data-item count are always kept. For example, 3
     * query items and 2 data items, with item 1 aggregated, give names 0 and 2. The data-item path
     * keeps only original items that pass the same DMR test.
     */
    private List<String> getLongestDataItemList(V5Selection selection, IXQEQueryNode[] queryItems) {
        
        IXQEQueryNode[] v5DataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        V5Query v5Query = (V5Query) selection.getParent();
        
        if (queryItems.length >= v5DataItems.length) {
            List<String> nameList = new ArrayList<String>(queryItems.length);

            for (int i = 0; i < queryItems.length; i++) {
                V5QueryItem queryItem = (V5QueryItem) queryItems[i];
                
                // Don't show the agg column in DMR mode
                if (!v5Query.isDMR() || i >= v5DataItems.length
                        || !V5SubQueryBuilder.containsAggregateWithinDetail(v5DataItems[i])) {
                    nameList.add(queryItem.getName());
                }
            }
            return nameList;
        } else {
            List<String> nameList = new ArrayList<String>(v5DataItems.length);

            for (IXQEQueryNode v5DataItem: v5DataItems) {
                V5DataItem item = (V5DataItem) v5DataItem;
                
                // Also don't show the agg column in DMR mode and don't show non-original columns
                if ((!v5Query.isDMR() || !V5SubQueryBuilder.containsAggregateWithinDetail(item)) && item.isOriginal()) {
                    nameList.add(item.getNameProperty());
                }
            }
            return nameList;
        }
    }

    /**
     * @return true if the node passes all tests, false if not.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // The checks run in order: already processed, then parent type, then the two subquery
        // kinds excluded under a WITH.
        XQETrace trace = environment.getTrace();

        // If this V5 query has already been processed, don't process it again
        if (node.getPropertyValue(PROP_BOOL_DEPENDANTS_RETRIEVED) != null) {
            traceQueryCondition(false, 
                "The dependencies of this sub-query are already " + //$NON-NLS-1$
                "inserted in the WITH clause.", //$NON-NLS-1$
                trace);
            return false;
        }

        IXQEQueryNode parent = node.getParent();

        // If this V5 query has not yet been inserted into a WITH clause, we shouldn't do the processing
        if (parent != null && parent.getType() == SQLNodeTypeEnum.SQLWITH) {

            // IN-expression subqueries under a WITH are rejected without a trace message, as are
            // calcs-in-query-set subqueries below.
            if (node.getType() == RQPNodeTypeEnum.RQPQUERY
                    && ((RQPQuery) node).getPropertyValue("forINExpression") != null) //$NON-NLS-1$
            {
                return false;
            }
            
            // If this is a subquery to go with calcs in query set,
            // the non recursive queries that it references must
            // not be generated in the WITH clause.
            else if (node.getType() == RQPNodeTypeEnum.RQPQUERY
                && ((RQPQuery) node).isSubqueryForCalcsInQS()) {
                return false;
            }

            traceQueryCondition(true, 
                "The dependencies of this sub-query need to be " + //$NON-NLS-1$
                "inserted in the WITH clause.", //$NON-NLS-1$
                trace);
            return true;
        } else {
            traceQueryCondition(false, 
                "The sub-query is not inserted yet in " + //$NON-NLS-1$
                "the WITH clause.", //$NON-NLS-1$
                trace);
            return false;
        }
    }
}
