/*
 * Builds small stand-alone V5 query trees that wrap one member, one expression, one set expression
 * or a typed-in SQL statement, then plans, caches and runs them and reads their results. A caller
 * first gets an isolated planning environment from createPlanningEnvironment, builds a tree in it
 * with one of the create methods, and plans it with QueryPlanner, as planSingleExpressionQuery
 * does. The planned tree runs through one of the executeSubQuery overloads, and the getMember and
 * getValue helpers read the result. Nodes inside each tree find one another by the fixed names
 * below, such as the query name and the data item name. The only mutable shared state is the
 * static counter that numbers sub-requests.
 */
package com.norbevia.xqe.transformation.v5.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5MdProjectedItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTree;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqemoser.MoserMetadataConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Has only static members, so the sole state kept between calls is SUB_QUERY_ID and whatever the
 * passed environments and contexts hold.
 */
public class V5SubQueryBuilder {

    /**
     * The value set's refDataItem and the data item refs point back to the data item through this
     * name, so the data item and every reference to it must use the same string.
     */
    private static final String DATAITEM_NAME = "member";

    /**
     * Each query result definition finds its query through refQuery, which is set to this same
     * name.
     */
    private static final String QUERY_NAME = "q1";

    /**
     * Used both as the SQL query node's name and as the prefix of each projected column reference
     * in createTypeInSQLQuery, which ties the data item expressions to that query's columns.
     */
    private static final String SQL_QUERY_NAME = "sql1";

    private static final String VALUE_SET_NAME = "vs";

    private static final String EDGE_NAME = "e";

    private static final String EDGE1_NAME = "e1";

    private static final String QRD1_NAME = "qrd1";

    private static final String NONE = "none";

    private static final String NAME = "name";

    /**
     * Shared by all threads and never reset. getAndIncrement gives each duplicated request a
     * distinct ID even under concurrent calls, for example "subQuery0", then "subQuery1".
     */
    private static final AtomicInteger SUB_QUERY_ID = new AtomicInteger(0);

    /**
     * Prefix of every sub-request ID. isSubquery detects sub-requests by finding this text inside
     * an ID.
     */
    private static final String SUB_QUERY = "subQuery";

    /**
     * Property key for the numeric edge IDs. Only the set expression query sets it, with 1 for "e"
     * and 2 for "e1".
     */
    private static final String EDGE_ID = "edgeID";

    private static final String COGSQL = "cogSQL";

    private static final String ERR_CREATING_SUBQUERY_ENVIRONMENT = "Error creating sub-query environment.";

    /**
     * Reads the main execution environment back from the request environment rather than using the
     * argument directly, then builds the sub-query environment with plan logging turned on.
     */
    public static PlanningEnvironment createPlanningEnvironment(ExecutionEnvironment executionEnvironment, PlanningEnvironment mainPlanEnv) {
        RequestEnvironment mainReqEnv = executionEnvironment.getRequestEnvironment();
        ExecutionEnvironment mainExecEnv = mainReqEnv.getExecutionEnvironment();
        return createPlanningEnvironment(mainPlanEnv, mainReqEnv, mainExecEnv, true);
    }

    /**
     * Same as createPlanningEnvironment, except that plan logging is not initialised for the new
     * environment.
     */
    public static PlanningEnvironment createPlanningEnvironmentWithoutTracing(ExecutionEnvironment executionEnvironment,
            PlanningEnvironment mainPlanEnv) {
        RequestEnvironment mainReqEnv = executionEnvironment.getRequestEnvironment();
        ExecutionEnvironment mainExecEnv = mainReqEnv.getExecutionEnvironment();
        return createPlanningEnvironment(mainPlanEnv, mainReqEnv, mainExecEnv, false);
    }

    /**
     * Duplicates the main request, gives it a fresh sub-request ID and copies the data source and
     * all debug and trace settings into its execution environment. It then builds a planning
     * environment for it and copies the metadata connection and planner limits from the main plan.
     * The sub-query therefore plans against the same model and within the same limits as the main
     * query, while keeping its own request state.
     */
    private static PlanningEnvironment createPlanningEnvironment(PlanningEnvironment mainPlanEnv, RequestEnvironment mainReqEnv,
            ExecutionEnvironment mainExecEnv, boolean initPlanLogging) {
        RequestEnvironment newReqEnv = mainReqEnv.duplicate();
        // The ID is "subQuery" followed by the counter value, so the third sub-request created in
        // the process gets "subQuery2".
        newReqEnv.setSubRequestID(SUB_QUERY + SUB_QUERY_ID.getAndIncrement());
        ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();
        newExecEnv.setDataSource(mainExecEnv.getDataSource());
        newExecEnv.setDumpMDX(mainExecEnv.getDumpMDX());
        newExecEnv.setXIteratorLoggingList(mainExecEnv.getXIteratorLoggingList());
        newExecEnv.setRSAPITabularIteratorLogging(mainExecEnv.getRSAPITabularIteratorLogging());
        newExecEnv.setTrace(mainExecEnv.getTrace());
        // QueryPlanner builds the planning environment only after the new execution environment
        // has been configured. The settings that follow are then copied onto the result.
        PlanningEnvironment newPlanEnv = QueryPlanner.setupEnvironment(newReqEnv, initPlanLogging);
        newPlanEnv.setCheckTransformationAppliedTwiceToNodeInSamePass(mainPlanEnv.getCheckTransformationAppliedTwiceToNodeInSamePass());
        newPlanEnv.setMetdataConnection(mainPlanEnv.getMetadataConnection());
        newPlanEnv.setQueryNodeMultiplierLimit(mainPlanEnv.getQueryNodeMultiplerLimit());
        newPlanEnv.setQueryNodeIndexMultiplierLimit(mainPlanEnv.getQueryNodeIndexMultiplierLimit());
        newPlanEnv.setQueryPlanningTimeLimit(mainPlanEnv.getQueryPlanningTimeLimit());

        // make sure the xqe config map in planEnv multi request context has the most up to date xqe settings
        MultiRequestContext multiRequestContext = mainPlanEnv.getMultiRequestContext();
        // The configuration map is copied only when the main plan has a multi-request context.
        // Otherwise the new environment keeps whatever setupEnvironment gave it.
        if (multiRequestContext != null) {
            newPlanEnv.getMultiRequestContext().setXQEConfigurationMap(multiRequestContext.getXQEConfigurationMap());
        }

        // Every create method starts by calling getNodeFactory, so an environment without a node
        // factory is rejected here with an internal error instead of failing later.
        if (null == newPlanEnv.getNodeFactory()) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, ERR_CREATING_SUBQUERY_ENVIRONMENT);
        }
        return newPlanEnv;
    }

    /**
     * Convenience overload that adds no extra query properties.
     */
    public static V5QuerySet createSingleMemberQuery(IXQEQueryNode v5BoundMemberUniqueName, PlanningEnvironment environment) {
        return createSingleMemberQuery(v5BoundMemberUniqueName, environment, null);
    }

    /**
     * Builds a query set. Its query "q1" has a source, and a selection holding data item "member"
     * whose expression wraps the given member node. Result definition "qrd1" has edge "e", then an
     * edge group, then value set "vs", which refers to "member". The query set is registered in
     * the environment's node index so the planner can find it.
     */
    public static V5QuerySet createSingleMemberQuery(IXQEQueryNode v5BoundMemberUniqueName, PlanningEnvironment environment,
            Map<String, Object> queryProperties) {
        // Create the nodes needed to wrap the expression
        XQENodeFactory nf = environment.getNodeFactory();

        // Create query set
        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET);
        environment.getNodeIndex().addNode(v5QuerySet);

        // Add v5Query
        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setPropertyValue(NAME, QUERY_NAME);
        v5QuerySet.addChild(v5Query);

        // Add v5Source
        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
        setupV5Source(environment.getMetadataConnection(), v5Source);
        v5Query.addChild(v5Source);

        // Add selection
        IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(v5Selection);

        // A null map adds nothing. Entries are applied after the source and selection are
        // attached, and each key is set directly as a query property.
        if (queryProperties != null) {
            for (Map.Entry<String, Object> e : queryProperties.entrySet()) {
                v5Query.setPropertyValue(e.getKey(), e.getValue());
            }
        }

        // Add data item
        V5DataItem v5DataItem = (V5DataItem) nf.createNode(V5NodeTypeEnum.DATAITEM);
        v5DataItem.setNameProperty(DATAITEM_NAME);
        v5DataItem.setAggregateProperty(NONE);
        v5Selection.addChild(v5DataItem);

        // Add data item expression
        IXQEQueryNode v5Expression = nf.createNode(V5NodeTypeEnum.EXPRESSION);
        v5DataItem.addChild(v5Expression);

        // Add v5 member unique name as a child of the expression
        v5Expression.addChild(v5BoundMemberUniqueName);

        // Add Query Result Definition
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        v5QueryResultDefiniton.setRefQueryProperty(QUERY_NAME);
        v5QueryResultDefiniton.setPropertyValue(NAME, QRD1_NAME);
        v5QuerySet.addChild(v5QueryResultDefiniton);

        // Add edge "e"
        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge.setPropertyValue(NAME, EDGE_NAME);
        v5QueryResultDefiniton.addChild(v5Edge);

        // Add edge group
        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        // Add value set
        V5ValueSet v5ValueSet = (V5ValueSet) nf.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty(VALUE_SET_NAME);
        v5ValueSet.setRefDataItemProperty(DATAITEM_NAME);
        v5EdgeGroup.addChild(v5ValueSet);

        return v5QuerySet;
    }

    /**
     * Create a single expression query
     * 
     * @param expression
     *            the norbevia expression
     * @param environment
     *            the planning environment
     * @return created expression query
     */
    public static V5QuerySet createSingleExpressionQuery(String expression, PlanningEnvironment environment) {
        // Create the nodes needed to wrap the expression
        XQENodeFactory nf = environment.getNodeFactory();

        // Create query set
        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET);
        environment.getNodeIndex().addNode(v5QuerySet);

        // Add v5Query
        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setPropertyValue(NAME, QUERY_NAME);
        v5QuerySet.addChild(v5Query);

        // Add v5Source
        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
        setupV5Source(environment.getMetadataConnection(), v5Source);
        v5Query.addChild(v5Source);

        // Add selection
        IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(v5Selection);

        // Add data item
        V5DataItem v5DataItem = (V5DataItem) nf.createNode(V5NodeTypeEnum.DATAITEM);
        v5DataItem.setNameProperty(DATAITEM_NAME);
        v5DataItem.setAggregateProperty(NONE);
        v5Selection.addChild(v5DataItem);

        V5Expression v5Expression = (V5Expression) nf.createNode(V5NodeTypeEnum.EXPRESSION);
        v5Expression.setExpression(expression);
        v5DataItem.addChild(v5Expression);

        // Add Query Result Definition
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        v5QueryResultDefiniton.setRefQueryProperty(QUERY_NAME);
        v5QueryResultDefiniton.setPropertyValue(NAME, QRD1_NAME);
        v5QuerySet.addChild(v5QueryResultDefiniton);

        // Add edge "e"
        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge.setPropertyValue(NAME, EDGE_NAME);
        v5QueryResultDefiniton.addChild(v5Edge);

        // Add edge group
        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        // Add value set
        V5ValueSet v5ValueSet = (V5ValueSet) nf.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty(VALUE_SET_NAME);
        v5EdgeGroup.addChild(v5ValueSet);

        // Add a new group body
        V5GroupBody v5GroupBody = (V5GroupBody) nf.createNode(V5NodeTypeEnum.GROUPBODY);
        v5ValueSet.addChild(v5GroupBody);

        // Add a dataitemref
        V5DataItemRef v5DataItemRef = (V5DataItemRef) nf.createNode(V5NodeTypeEnum.DATAITEMREF);
        // The reference is set through the generic property key "refDataItem". Its value must
        // match the data item name set above.
        v5DataItemRef.setPropertyValue("refDataItem", DATAITEM_NAME);
        v5GroupBody.addChild(v5DataItemRef);

        return v5QuerySet;
    }

    /**
     * Create a single set expression query
     * 
     * @param expression
     *            the norbevia expression
     * @param environment
     *            the planning environment
     * @return created set expression query
     */
    public static V5QuerySet createSingleSetExpressionQuery(String expression, PlanningEnvironment environment) {

        // Uses the default result definition name "qrd1".
        return createSingleSetExpressionQuery(expression, environment, QRD1_NAME);
    }

    /**
     * Create a single set expression query
     * 
     * @param expression
     *            the norbevia expression
     * @param environment
     *            the planning environment
     * @param qrdName
     *            the query result definition name
     * @return created set expression query
     */
    public static V5QuerySet createSingleSetExpressionQuery(String expression, PlanningEnvironment environment, String qrdName) {
        // Create the nodes needed to wrap the expression
        XQENodeFactory nf = environment.getNodeFactory();

        // Create query set
        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET);
        environment.getNodeIndex().addNode(v5QuerySet);

        // Add v5Query
        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setPropertyValue(NAME, QUERY_NAME);
        v5QuerySet.addChild(v5Query);

        // Add v5Source
        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
        setupV5Source(environment.getMetadataConnection(), v5Source);
        v5Query.addChild(v5Source);

        // Add selection
        IXQEQueryNode v5Selection = nf.createNode(V5NodeTypeEnum.SELECTION);
        v5Query.addChild(v5Selection);

        // Add data item
        V5DataItem v5DataItem = (V5DataItem) nf.createNode(V5NodeTypeEnum.DATAITEM);
        v5DataItem.setNameProperty(DATAITEM_NAME);
        v5DataItem.setAggregateProperty(NONE);
        v5Selection.addChild(v5DataItem);

        V5Expression v5Expression = (V5Expression) nf.createNode(V5NodeTypeEnum.EXPRESSION);
        v5Expression.setExpression(expression);
        v5DataItem.addChild(v5Expression);

        // Add Query Result Definition
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        v5QueryResultDefiniton.setRefQueryProperty(QUERY_NAME);
        v5QueryResultDefiniton.setPropertyValue(NAME, qrdName);
        v5QuerySet.addChild(v5QueryResultDefiniton);

        // Add edge "e"
        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge.setPropertyValue(NAME, EDGE_NAME);
        v5Edge.setPropertyValue(EDGE_ID, 1);
        v5QueryResultDefiniton.addChild(v5Edge);

        // Add edge "e1"
        IXQEQueryNode v5Edge1 = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge1.setPropertyValue(NAME, EDGE1_NAME);
        v5Edge1.setPropertyValue(EDGE_ID, 2);
        v5QueryResultDefiniton.addChild(v5Edge1);

        // Add edge group
        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        // Add value set
        V5ValueSet v5ValueSet = (V5ValueSet) nf.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty(VALUE_SET_NAME);
        v5ValueSet.setRefDataItemProperty(DATAITEM_NAME);
        v5EdgeGroup.addChild(v5ValueSet);

        // Create a dataitemref
        V5DataItemRef v5DataItemRef = (V5DataItemRef) nf.createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue("refDataItem", DATAITEM_NAME);

        return v5QuerySet;
    }

    /**
     * Looks for MDX nodes among all descendants of the planned tree and expects exactly one. A
     * count other than one reports an internal error through the query set. The first MDX node is
     * then dumped when the dumpMDX flag is set and executed in the given data context.
     */
    public static IHybridResultSet executeSubQuery(XDataContext dataContext, PlannedV5QuerySet v5QuerySet) {
        List<IXQEQueryNode> mdxQueries = v5QuerySet.getDescendantsOfCategory(XNodeTypeEnum.XMDX, true);
        if (mdxQueries.size() != 1) {
            v5QuerySet.throwInternalError("Sub-Query planning resulted in more than 1 query, this is not expected.");
        }
        XMdx mdxNode = (XMdx) mdxQueries.get(0);

        // The dumpMDX flag comes from the data context's execution environment, not from the
        // environment the query was planned in.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) dataContext.getEnvironment();

        boolean dumpMDX = execEnv.getDumpMDX();
        if (dumpMDX) {
            XQEDebugLog.out.println("Execute subquery:");
            XQEDebugLog.out.println(mdxNode.getMdxText());
            XQEDebugLog.out.println();
        }

        return (IHybridResultSet) mdxNode.execute(dataContext);
    }

    /**
     * Runs an already located MDX node, with the same optional debug dump of its MDX text.
     */
    public static IHybridResultSet executeSubQuery(XDataContext dataContext, XMdx mdxNode) {

        ExecutionEnvironment execEnv = (ExecutionEnvironment) dataContext.getEnvironment();

        boolean dumpMDX = execEnv.getDumpMDX();
        if (dumpMDX) {
            XQEDebugLog.out.println("Execute XMdx subquery:");
            XQEDebugLog.out.println(mdxNode.getMdxText());
            XQEDebugLog.out.println();
        }

        return (IHybridResultSet) mdxNode.execute(dataContext);
    }

    /**
     * Runs the SQL node through its JDBC tabular result set. This overload writes no debug output.
     */
    public static TabularHybridResultSet executeSubQuery(XDataContext dataContext, XSql sqlNode) {
        return (TabularHybridResultSet) sqlNode.getJDBCTabularResultSet(dataContext);
    }

    /**
     * Runs a whole run tree. When dumpMDX is set it logs the tree's dump text rather than MDX.
     */
    public static IHybridResultSet executeSubQuery(XDataContext dataContext, XTree xTree) {
        ExecutionEnvironment execEnv = (ExecutionEnvironment) dataContext.getEnvironment();

        boolean dumpMDX = execEnv.getDumpMDX();
        if (dumpMDX) {
            XQEDebugLog.out.println("Execute XTree subquery:");
            XQEDebugLog.out.println(xTree.dumpToString());
            XQEDebugLog.out.println();
        }

        return (IHybridResultSet) xTree.execute(dataContext);
    }

    /**
     * Reads only the first tuple of axis 0 and returns its first member, or null when the axis is
     * empty. Other tuples and members are ignored. The finally block releases the iterator on
     * every path, including a failed cast.
     */
    public static IMember getMemberFromSubQuery(IHybridResultSet hybridResultSet) {
        XIterator xIt = null;
        try {
            xIt = hybridResultSet.getAxisIterator(0);
            ITuple tuple = (ITuple) xIt.next();
            if (tuple == null) {
                return null;
            }
            final IMember theMember = tuple.getMembers()[0];
            return theMember;
        } finally {
            if (null != xIt) {
                xIt.release();
            }
        }
    }

    /**
     * Returns the first column of the first tabular row. Null means either that there are no rows
     * or that the first row has no columns, and callers cannot tell the two cases apart.
     */
    public static IValue getValueFromSubQuery(IHybridResultSet hybridResultSet) {
        ITabularIterator it = null;
        try {
            it = hybridResultSet.getTabularIterator();
            RowValue row = (RowValue) it.next();
            if (row == null) {
                return null;
            }
            IValue[] columns = row.getColumns();
            IValue theValue = null;
            if (columns.length == 0) {
                theValue = null;
            } else {
                theValue = columns[0];
            }
            return theValue;
        } finally {
            if (null != it) {
                it.release();
            }
        }
    }

    /**
     * Collects the first member of every tuple on axis 0, in iteration order. An empty axis gives
     * an empty list, never null.
     */
    public static List<IMember> getMemberListFromCubeHybridResultSet(IHybridResultSet hybridResultSet) {
        List<IMember> theMemberList = new ArrayList<IMember>();
        XIterator xIt = null;
        try {
            xIt = hybridResultSet.getAxisIterator(0);
            ITuple tuple = (ITuple) xIt.next();
            while (tuple != null) {
                final IMember theMember = tuple.getMembers()[0];
                theMemberList.add(theMember);
                tuple = (ITuple) xIt.next();
            }
            return theMemberList;
        } finally {
            if (null != xIt) {
                xIt.release();
            }
        }
    }

    /**
     * Builds a plain Member from each row's first column, using the column's string form as the
     * name, caption, unique name and "memberUniqueName" property. For example, a row whose first
     * column prints as "[Sales].[Region].[East]" gives a member with that text in all four places.
     */
    public static List<IMember> getMemberListFromTabularHybridResultSet(IHybridResultSet hybridResultSet) {
        List<IMember> theMemberList = new ArrayList<IMember>();
        ITabularIterator tabIt = null;
        try {
            tabIt = hybridResultSet.getTabularIterator();
            RowValue row = (RowValue) tabIt.next();
            while (row != null) {
                String memberName = row.getColumn(0).toString();
                Member theMember = new Member(memberName);
                theMember.setCaption(memberName);
                theMember.setUniqueName(memberName);
                theMember.setProperty("memberUniqueName", memberName);
                theMemberList.add(theMember);
                row = (RowValue) tabIt.next();
            }
            return theMemberList;
        } finally {
            if (null != tabIt) {
                tabIt.release();
            }
        }
    }

    /**
     * Walks the rows of the given V5 edge. A ContextMember in the first column is added as it is,
     * while a ContextValue is turned into a Member the same way the tabular method does it. Any
     * other column type throws IllegalStateException, and the iterator is still released.
     */
    public static List<IMember> getMemberListFromV5HybridResultSet(IHybridResultSet hybridResultSet, RSAPIEdge rsapiEdge) {
        List<IMember> theMemberList = new ArrayList<IMember>();
        XIterator xIt = null;
        try {
            xIt = hybridResultSet.getV5EdgeIterator(rsapiEdge);
            RowValue rowValue = (RowValue) xIt.next();
            while (rowValue != null) {
                if (rowValue.getColumn(0) instanceof ContextMember) {
                    ContextMember theMember = (ContextMember) rowValue.getColumn(0);
                    theMemberList.add(theMember);
                } else if (rowValue.getColumn(0) instanceof ContextValue) {
                    String memberName = rowValue.getColumn(0).toString();
                    Member theMember = new Member(memberName);
                    theMember.setCaption(memberName);
                    theMember.setUniqueName(memberName);
                    theMember.setProperty("memberUniqueName", memberName);
                    theMemberList.add(theMember);
                } else {
                    throw new IllegalStateException("rowValue.getColumn(0) instanceof ???");
                }
                rowValue = (RowValue) xIt.next();
            }
            return theMemberList;
        } finally {
            if (null != xIt) {
                xIt.release();
            }
        }
    }

    /**
     * Matches the prefix anywhere in the ID, so "subQuery12" returns true. A null ID throws
     * NullPointerException.
     */
    public static boolean isSubquery(String subrequestId) {
        if (subrequestId.contains(SUB_QUERY)) {
            return true;
        }
        return false;
    }

    /**
     * Plans without collecting member unique names and without extra query properties.
     */
    public static PlannedV5QuerySet planSingleExpressionQuery(String expression, PlanningEnvironment planEnv, boolean isModelSecurityCheckRequired,
            boolean isSetQuery) {
        return planSingleExpressionQuery(expression, planEnv, null, null, isModelSecurityCheckRequired, isSetQuery);
    }

    /**
     * Plans a single-value expression, not a set expression, with no collected names or extra
     * properties.
     */
    public static PlannedV5QuerySet planSingleExpressionQuery(String expression, PlanningEnvironment planEnv, boolean isModelSecurityCheckRequired) {
        return planSingleExpressionQuery(expression, planEnv, null, null, isModelSecurityCheckRequired, false);
    }

    /**
     * Planned queries are cached per expression string, set type and security flag in the
     * multi-request context. The cache is not read when explicitMUNs is given, so that it is
     * filled. On a cache hit the properties of the cached plan win. The method returns null, and
     * caches nothing, when there is no metadata connection.
     */
    public static PlannedV5QuerySet planSingleExpressionQuery(String expression, PlanningEnvironment planEnv, Collection<V5MemberUniqueName> explicitMUNs,
            Map<String, Object> queryProperties, boolean isModelSecurityCheckRequired, boolean isSetQuery) {
        // The cache lives in the multi-request context, so a cached plan is shared by every
        // request that uses that context.
        MultiRequestContext mrc = planEnv.getExecutionEnvironment().getMultiRequestContext();
        // For expression "total([Revenue])", isSetQuery false and the security flag true, the key
        // is "total([Revenue])|false|true". Any change in one of the three gives a separate entry.
        String cacheKey = expression + '|' + isSetQuery + '|' + isModelSecurityCheckRequired;
        PlannedV5QuerySet plannedQuery = explicitMUNs == null ? mrc.getSingleExpressionQuery(cacheKey) : null;
        if (plannedQuery != null) {
            return plannedQuery;
        }
        // The check runs only after a cache miss, so a cached plan is still returned when there is
        // no metadata connection.
        if (planEnv.getMetadataConnection() == null) {
            return null;
        }
        // A fresh, traced sub-environment is created for each planning run. Its request
        // environment is kept so that member unique names can be read from it after planning.
        PlanningEnvironment subQueryEnvironment = V5SubQueryBuilder.createPlanningEnvironment(planEnv.getExecutionEnvironment(), planEnv);
        RequestEnvironment subReqEnv = subQueryEnvironment.getRequestEnvironment();
        V5QuerySet v5QuerySet;
        if (!isSetQuery) {
            v5QuerySet = V5SubQueryBuilder.createSingleExpressionQuery(expression, subQueryEnvironment);
        } else {
            v5QuerySet = V5SubQueryBuilder.createSingleSetExpressionQuery(expression, subQueryEnvironment);
        }

        // Each create method adds exactly one QUERY child, so the lookup finds the query built
        // above.
        V5Query v5Query = (V5Query) v5QuerySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
        v5Query.setModelSecurityCheckRequired(isModelSecurityCheckRequired);

        // Properties are applied after the security flag is set, and before planning so that the
        // planner sees them.
        if (queryProperties != null) {
            for (Map.Entry<String, Object> e : queryProperties.entrySet()) {
                v5Query.setPropertyValue(e.getKey(), e.getValue());
            }
        }
        plannedQuery = QueryPlanner.getInstance().planQuery(v5QuerySet, subQueryEnvironment);

        // Copies every V5 member unique name the sub-request environment holds after planning into
        // the caller's collection. This is why the cache is skipped when a collection is given.
        if (explicitMUNs != null) {
            explicitMUNs.addAll(subReqEnv.getV5Muns().values());
        }
        // Stores the new plan under the key even when names were collected, so later calls without
        // a collection can reuse it.
        mrc.cacheSingleExpressionQuery(cacheKey, plannedQuery);
        return plannedQuery;

    }

    /**
     * Searches the node's descendants for aggregate within clauses and returns true at the first
     * one whose subtype is the detail constant. The result is false when there are none.
     */
    public static boolean containsAggregateWithinDetail(IXQEQueryNode node) {
        IXQEQueryNode[] withinClauses = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, false);
        if (withinClauses.length > 0) {
            for (IXQEQueryNode withinclause : withinClauses) {
                // within clause type 1 is "detail"
                if (((V5AggregateWithinClause) withinclause).getWithinClauseType() == V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first, visiting each node before its children, so that every node in
     * the subtree points at the sub-query environment. The recursion goes one call deeper for each
     * tree level.
     */
    public static void registerTreeInEnvironment(PlanningEnvironment subQueryEnvironment, IXQEQueryNode queryNode) {
        registerNodeInEnvironment(subQueryEnvironment, queryNode);
        for (IXQEQueryNode child : queryNode.getChildren()) {
            registerTreeInEnvironment(subQueryEnvironment, child);
        }
    }

    /**
     * Besides linking the environment, each node records its own current node type through
     * saveNodeType.
     */
    private static void registerNodeInEnvironment(PlanningEnvironment environment, IXQEQueryNode queryNode) {
        queryNode.setPlanningEnvironment(environment);
        queryNode.saveNodeType(queryNode.getNodeType());
    }

    /**
     * A null connection leaves the source without a model. Otherwise the model name is copied in,
     * and a Moser connection also marks the model type as "module".
     */
    public static void setupV5Source(MetadataConnection metadataConnection, V5Source v5Source) {
        if (metadataConnection != null) {
            v5Source.setModel(metadataConnection.getModelName());
            if (metadataConnection instanceof MoserMetadataConnection) {
                v5Source.setModelType("module");
            }
        }
    }

    /**
     * Wraps the SQL text in a query set. The source holds SQL query "sql1" of type cogSQL, and the
     * selection has auto-summary turned off. For each projected column the method adds a projected
     * item on the SQL query, a data item of the same name whose expression refers to that column
     * of "sql1", and a data item ref in the group body. For columns {"A", "B"} it makes two of
     * each, in that order. The metadata connection must be present, because its model name is
     * read.
     */
    public static V5QuerySet createTypeInSQLQuery(String sql, String[] projectedColumns, PlanningEnvironment environment, IDataSource ds) {
        // Create the nodes needed to wrap the expression
        XQENodeFactory nf = environment.getNodeFactory();

        // Create query set
        V5QuerySet v5QuerySet = (V5QuerySet) nf.createNode(V5NodeTypeEnum.QUERYSET);
        environment.getNodeIndex().addNode(v5QuerySet);

        // Add v5Query
        IXQEQueryNode v5Query = nf.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setPropertyValue(NAME, QUERY_NAME);
        v5QuerySet.addChild(v5Query);

        // Add v5Source
        V5Source v5Source = (V5Source) nf.createNode(V5NodeTypeEnum.SOURCE);
        // The source is not filled by setupV5Source. The model is set on the SQL query below
        // instead.
        v5Query.addChild(v5Source);

        // Add v5Sql query
        V5SqlQuery v5SqlQuery = (V5SqlQuery) nf.createNode(V5NodeTypeEnum.SQLQUERY);
        v5SqlQuery.setPropertyValue(NAME, SQL_QUERY_NAME);
        v5SqlQuery.setPropertyValue("sqlText", sql);
        v5SqlQuery.setPropertyValue("type", COGSQL);
        setDataSourceProperty(v5SqlQuery, environment, ds);
        v5SqlQuery.setModel(environment.getMetadataConnection().getModelName());
        v5Source.addChild(v5SqlQuery);

        // Add selection
        V5Selection v5Selection = (V5Selection) nf.createNode(V5NodeTypeEnum.SELECTION);
        v5Selection.setAutoSummary(false);
        v5Query.addChild(v5Selection);

        // Add Query Result Definition
        V5QueryResultDefinition v5QueryResultDefiniton = (V5QueryResultDefinition) nf.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        v5QueryResultDefiniton.setRefQueryProperty(QUERY_NAME);
        v5QueryResultDefiniton.setPropertyValue(NAME, QRD1_NAME);
        v5QuerySet.addChild(v5QueryResultDefiniton);

        // Add edge "e"
        IXQEQueryNode v5Edge = nf.createNode(V5NodeTypeEnum.EDGE);
        v5Edge.setPropertyValue(NAME, EDGE_NAME);
        v5QueryResultDefiniton.addChild(v5Edge);

        // Add edge group
        IXQEQueryNode v5EdgeGroup = nf.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        // Add value set
        V5ValueSet v5ValueSet = (V5ValueSet) nf.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty(VALUE_SET_NAME);
        v5EdgeGroup.addChild(v5ValueSet);

        // Add a new group body
        V5GroupBody v5GroupBody = (V5GroupBody) nf.createNode(V5NodeTypeEnum.GROUPBODY);
        v5ValueSet.addChild(v5GroupBody);

        for (String columnName : projectedColumns) {
            V5MdProjectedItem projectedItem = (V5MdProjectedItem) nf.createNode(V5NodeTypeEnum.MDPROJECTEDITEM);
            projectedItem.setPropertyValue(NAME, columnName);
            v5SqlQuery.addChild(projectedItem);

            // Add data item
            V5DataItem v5DataItem = (V5DataItem) nf.createNode(V5NodeTypeEnum.DATAITEM);
            v5DataItem.setNameProperty(columnName);
            v5Selection.addChild(v5DataItem);

            V5Expression v5Expression = (V5Expression) nf.createNode(V5NodeTypeEnum.EXPRESSION);
            // The reference combines the SQL query name and the column name, so each data item
            // resolves to the matching projected item of "sql1".
            String columnReference = UniqueNameGenerator.createUniqueName(SQL_QUERY_NAME, columnName);
            v5Expression.setExpression(columnReference);
            v5DataItem.addChild(v5Expression);

            // Add a dataitemref
            V5DataItemRef v5DataItemRef = (V5DataItemRef) nf.createNode(V5NodeTypeEnum.DATAITEMREF);
            v5DataItemRef.setPropertyValue("refDataItem", columnName);
            v5GroupBody.addChild(v5DataItemRef);
        }
        return v5QuerySet;

    }

    /**
     * An explicit data source wins. Otherwise the first model data source's name is used. The
     * existing property is removed before a new value is set, and it is left unchanged when there
     * is no explicit source and the model lists no data sources.
     */
    private static void setDataSourceProperty(V5SqlQuery v5SqlQuery, PlanningEnvironment environment, IDataSource datasrc) {
        if (datasrc != null) {
            v5SqlQuery.removeProperty("dataSource");
            v5SqlQuery.setPropertyValue("dataSource", datasrc.getCMDataSourceName());
        } else {
            MetadataConnection metadataConnection = environment.getMetadataConnection();
            List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
            if (dataSources != null && !dataSources.isEmpty()) {
                List<String> dataSourceNames = new ArrayList<String>();
                for (IModelDataSource ds : dataSources) {
                    dataSourceNames.add(ds.getCMDataSourceName());
                }
                v5SqlQuery.removeProperty("dataSource");
                v5SqlQuery.setPropertyValue("dataSource", dataSourceNames.get(0));
            }
        }

    }
}
