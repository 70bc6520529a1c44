package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class is a collection of utility methods for adding pieces into a V5 dom.
 *
 */
public class RolapV5Builder {

    private static final String QFPROVIDERTYPE_VALUE = "XQEQueryProvider";
    private static final String ALL_ROWS = "allRows";

    /**
     * Add a query node to a querySet node.
     * @param nodeFactory  The factory to use to create the query node.
     * @param v5QuerySet The querySet node that the new query will be appended to.
     * @param queryName The name of the new query node.
     * @return The new V5 query node created.
     */
    public static V5Query addQueryNode(XQENodeFactory nodeFactory, V5QuerySet v5QuerySet, String queryName) {
        // The created node is cast to V5Query, so the factory must map this node type to that
        // class or the cast fails at runtime.
        V5Query query = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        query.setPropertyValue("name", queryName);
        // Every query built here carries the same hints (all rows, minimize local processing, no
        // local cache), and containsQueryHint is set to true so those hint properties count.
        query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
        query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");
        query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
        query.setPropertyValue("containsQueryHint", true);
        // Tags the query as a ROLAP relational subquery source.
        query.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.ROLAP.getName());
        v5QuerySet.addChild(query);
        return query;
    }

    /**
     * Marks the new source as relational; the node itself comes from addSourceNode, so it is
     * already a child of the query when the flag is set.
     */
    public static IXQEQueryNode addRelationalSourceNode(XQENodeFactory nodeFactory, IXQEQueryNode query) {
        IXQEQueryNode source = addSourceNode(nodeFactory, query);
        source.setPropertyValue("relational", true);
        return source;
    }

    /**
     * Add a source node to a query node.
     * @param nodeFactory  The factory to use to create the source node.
     * @param query The query node that the new source will be appended to.
     * @return The new V5 source node created.
     */
    public static IXQEQueryNode addSourceNode(XQENodeFactory nodeFactory, IXQEQueryNode query) {
        IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        query.addChild(source);
        return source;
    }

    /**
     * Add a query node to a querySet node with a query operation inside of a union operator.
     * @param nodeFactory  The factory to use to create all the node.
     * @param v5QuerySet The querySet node that the new query will be appended to.
     * @param preserveDuplicates Set to True if we want duplicates to stay after union operation,
      *                           False, if we want removal of duplicates after union operation.
     * @param projectionDataItems A list of dataItem IXQEQueryNodes representing the output dataItems
     *                            of the query to be built. all of the dataItems in this list should
     *                            be identical across all queries that are being combined.
     * @param projDataItemNameToAggType Maps projected dataItem names to an aggregate type, which is
     *                 placed onto the newly created dataItems if it is not null.
     * @param groupBody An (optional) group body to attach child dataItemRefs to.
     * @param queries The list of queries to combine with union.
     * @return The new V5 union query node created.
     */
    public static IXQEQueryNode addUnionQueryNode(XQENodeFactory nodeFactory, V5QuerySet v5QuerySet,
            boolean preserveDuplicates,
            List<IXQEQueryNode> projectionDataItems,
            Map <String, String> projDataItemNameToAggType,
            IXQEQueryNode groupBody,
            IXQEQueryNode... queries) {

        // Add the query node to the set
        String unionQueryName = getUnionQueryName(queries);
        // The union query name is "UnionQuery:" followed by every source query name joined with no
        // separator, so queries "A" and "B" give "UnionQuery:AB". Different inputs can give the
        // same name, for example "AB"+"C" and "A"+"BC".
        IXQEQueryNode unionQuery = addQueryNode(nodeFactory, v5QuerySet, unionQueryName);
        IXQEQueryNode source = addSourceNode(nodeFactory, unionQuery);

        // add query operations to the source
        String queryOperationName = getUnionOperationName(queries);
        // The operation must exist under the source before the selection is built, because each
        // projected dataItem expression points at a column of this operation by name.
        addUnionQueryOperation(nodeFactory, preserveDuplicates, projectionDataItems,
                source, queryOperationName, queries);

        // add a selection to for this union query
        IXQEQueryNode selection = addSelectionNode(nodeFactory, unionQuery, true);

        // add dataItems in this selection with expressions to the union query operation
        for (IXQEQueryNode projectedItem : projectionDataItems) {
            String projectedItemName = (String) projectedItem.getPropertyValue("name");
            // The expression is derived from the operation name and the item name, so it resolves
            // against the projection list that addUnionQueryOperation built from the same
            // projectionDataItems in the same order.
            String projectedItemExpression = UniqueNameGenerator.createUniqueName(queryOperationName, projectedItemName);
            // A name missing from the map gives null, and addDataItem then leaves the aggregate
            // property unset. The map itself must not be null.
            String aggrType = projDataItemNameToAggType.get(projectedItemName);
            addDataItem(nodeFactory, selection, groupBody, projectedItemName, projectedItemExpression, aggrType);
        }
        return unionQuery;
    }

    /**
     * The caller must attach this operation to a source node. It adds one queryRef per input
     * query, in the order given, and a projection list that repeats the names of
     * projectionDataItems.
     */
    public static void addUnionQueryOperation(XQENodeFactory nodeFactory,
            boolean preserveDuplicates,
            List<IXQEQueryNode> projectionDataItems,
            IXQEQueryNode source, String queryOperationName,
            IXQEQueryNode... queries) {
        V5QueryOperation queryOperation = (V5QueryOperation) nodeFactory.createNode(
                V5NodeTypeEnum.QUERYOPERATION);
        source.addChild(queryOperation);
        queryOperation.setPropertyValue("name", queryOperationName);
        // The set operation is stored as the upper-case form of the UNION key. Whether duplicates
        // are kept is controlled only by setDuplicatesPreserve.
        queryOperation.setPropertyValue("setOperation", SQLSetOperator.SubType.UNION.key().toUpperCase());
        queryOperation.setDuplicatesPreserve(preserveDuplicates);

        // add queryReferences into this queryOperation for each query in the set to union together
        for (IXQEQueryNode query : queries) {
            IXQEQueryNode queryRef = nodeFactory.createNode(V5NodeTypeEnum.QUERYREF);
            // The reference is by name only, so each referenced query must already carry its final
            // "name" property and be present in the same querySet.
            queryRef.setPropertyValue("refQuery", query.getPropertyValue("name"));
            queryOperation.addChild(queryRef);
        }

        // add a projectionList to this queryOperation
        IXQEQueryNode projectionList = nodeFactory.createNode(V5NodeTypeEnum.PROJECTION_LIST);
        queryOperation.addChild(projectionList);
        projectionList.setPropertyValue("autoGenerated", true);

        // add projected items to this projection list.
        for (IXQEQueryNode projectedItem : projectionDataItems) {
            IXQEQueryNode queryItem = nodeFactory.createNode(V5NodeTypeEnum.QUERYITEM);
            projectionList.addChild(queryItem);
            queryItem.setPropertyValue("name", projectedItem.getPropertyValue("name"));
        }
    }

    /**
     * Names are appended in argument order with no separator. An empty argument list gives an
     * empty string, and a query without a name adds the text "null".
     */
    public static String concatenateQueryNames(IXQEQueryNode... queries) {
        StringBuilder unionQueryNames = new StringBuilder();
        for (IXQEQueryNode query : queries) {
            unionQueryNames.append(query.getPropertyValue("name"));
        }
        return unionQueryNames.toString();
    }

    public static String getUnionQueryName(IXQEQueryNode... queries) {
        return "UnionQuery:" + concatenateQueryNames(queries);
    }

    public static String getUnionOperationName(IXQEQueryNode... queries) {
        return "UnionOp:" + concatenateQueryNames(queries);
    }

    /**
     * add a selection node to a query.
     * @param nodeFactory  The factory to use to create the selection node.
     * @param query The query node that the new selection will be appended to.
     * @param autoSummary Whether to set autosummary or not.
     * @return The new V5 query selection node created.
     */
    public static IXQEQueryNode addSelectionNode(XQENodeFactory nodeFactory, IXQEQueryNode query, boolean autoSummary) {
        IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        selection.setPropertyValue("autoSummary", autoSummary);
        query.addChild(selection);
        return selection;
    }

    /**
     * Add a query with a selection and a relational source.
     * @param nodeFactory  The factory to use to create the nodes.
     * @param v5QuerySet The queryset node that the new query will be appended to.
     * @param queryName The name of the new query node.
     * @return The new V5 query selection node created.
     */
    public static IXQEQueryNode addRelationalQuerySelection(XQENodeFactory nodeFactory,
            V5QuerySet v5QuerySet, String queryName) {

        // The selection is added before the source, so the query's children are in the order
        // selection, then relational source.
        IXQEQueryNode query = addQueryNode(nodeFactory, v5QuerySet, queryName);
        IXQEQueryNode selection = addSelectionNode(nodeFactory, query, true);
        addRelationalSourceNode(nodeFactory, query);
        return selection;
    }


    /**
     * Build a complete querySetResultDescription and add it to a querySet.
     * @param nodeFactory  The factory to create the nodes.
     * @param v5QuerySet The queryset receiving the QRD.
     * @param queryName The primary querySet query name.
     * @param groupBody This is the group body the valueSet will "contain"
     * @return The valueSet IXQEQueryNode that was added.
     */
    public static V5ValueSet buildAndInsertQRD(XQENodeFactory nodeFactory,
            V5QuerySet v5QuerySet, String queryName, IXQEQueryNode groupBody) {
        // The QRD, its edge and the value set all take queryName both as their name and as the
        // referenced query, so that query must exist in this querySet under that exact name.
        IXQEQueryNode qrd = nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        qrd.setPropertyValue("name", queryName);
        qrd.setPropertyValue("refQuery", queryName);
        v5QuerySet.addChild(qrd);

        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", queryName);
        qrd.addChild(edge);

        IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);

        // Add the valueset node.
        V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(
                V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(queryName);
        // The group body gets its parent here. addGroupBodyNode leaves it unattached on purpose,
        // so the same body can be filled with dataItemRefs before or after this call.
        valueSet.addChild(groupBody);
        edgeGroup.addChild(valueSet);

        return valueSet;
    }

    /**
     * Add the generic group body to a query.  Just one per query.
     * @param nodeFactory  The factory to create the nodes.
     * @param queryName This will be the name for the group body.
     * @return namedGroupBody Use to connect the valueSet node to later.
     */
    public static IXQEQueryNode addGroupBodyNode(XQENodeFactory nodeFactory, String queryName) {
        // Build up the group body for this group level.
        IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        // The group body is not added to any parent here. buildAndInsertQRD is what attaches it,
        // under the value set.
        groupBody.setPropertyValue("name", queryName);

        // We do not add the body to anything at this level.
        return groupBody;
    }

    /**
     * Fill in the required properties of a newly created querySet.
     * @param planEnv The planning environment containing the request environment.
     * @param modelPath The model this querySet is associated with.
     * @param v5QuerySet The new querySet to fill in.
     */
    public static void setV5QuerySetProperties(PlanningEnvironment planEnv, String modelPath,
            V5QuerySet v5QuerySet) {
        RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
        // The expression locale is taken from the request environment at build time and stored as
        // a string on the querySet.
        v5QuerySet.setPropertyValue("expressionLocale",
                LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
        v5QuerySet.setPropertyValue("modelPath", modelPath);
        // Sets the model path on the request only if no path is already set there, so an earlier
        // path in the request is kept.
        reqEnv.setModelPathIfNotSet(modelPath);
    }

    /**
     * Create a new querySet and add it to the planner env.
     * @param planEnv  The planning environment to add the querySet to.
     * @param modelPath This models querySet path.
     * @param nodeFactory The nodeFactory that will be used to create the nodes with.
     * @return v5QuerySet The new querySet that was added.
     */
    public static V5QuerySet addNewV5QuerySetToPlanner(PlanningEnvironment planEnv,
            String modelPath, XQENodeFactory nodeFactory) {
        V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
        // The querySet is registered in the planning node index before its properties are filled
        // in.
        planEnv.getNodeIndex().addNode(v5QuerySet);
        RolapV5Builder.setV5QuerySetProperties(planEnv, modelPath, v5QuerySet);
        return v5QuerySet;
    }

    /**
     * Add a datItem to a selection.
     * @param nodeFactory The factory used to create the dataItem node.
     * @param selection The selection receiving the new dataItem node.
     * @param groupBody The group body the new dataItems will reference
     * @param dataItemName The name to call the dataItem node.
     * @param dataItemExpression The expression to associate with it.
     * @param aggregateType The optional aggregate type, may be null.
     */
    public static void addDataItem(XQENodeFactory nodeFactory, IXQEQueryNode selection,
            IXQEQueryNode groupBody,
            String dataItemName, String dataItemExpression, String aggregateType) {

        // Add the dataItem to the selection
        IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItem.setPropertyValue("name", dataItemName);

        // A null aggregate type leaves the "aggregate" property off entirely, rather than setting
        // it to null.
        if (aggregateType != null) {
            dataItem.setPropertyValue("aggregate", aggregateType);
        }
        selection.addChild(dataItem);

        // Add the expression to the dataItem
        IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

        expression.setPropertyValue("expression", dataItemExpression);
        dataItem.addChild(expression);

        // Finally, add the ref to the group body.
        if (groupBody != null) {
            IXQEQueryNode dataItemRef = nodeFactory.createNode(
                    V5NodeTypeEnum.DATAITEMREF);

            dataItemRef.setPropertyValue("refDataItem", dataItemName);
            groupBody.addChild(dataItemRef);
        }
    }

    /**
     * Add a detail filter for an expression to the current query
     * @param nodeFactory The factory to use to create the filter
     * @param query The current query being built.
     * @param expression The string expression that is the filter.
     */
    public static void addDetailFilterForStringExpression(XQENodeFactory nodeFactory,
            V5Query query, String expression) {
        V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(
                V5NodeTypeEnum.DETAILFILTER);
        // Marks the filter as applied before auto-aggregation, so it acts on detail rows.
        detailFilter.setPostAutoAggregation(false);
        query.addChild(detailFilter);
        IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
        filterExpression.setPropertyValue("expression", expression);
        detailFilter.addChild(filterExpression);
    }

    /**
     * Setup the connection element for the execution enviromment.
     * @param execEnv The execution environment to setup the connectionElement for.
     */
    public static void setupConnectionElement(ExecutionEnvironment execEnv) {
        // Builds the connection element only once. An element already present on the environment
        // is left untouched.
        if (null == execEnv.getConnectionElement()) {
            RequestEnvironment reqEnv = execEnv.getRequestEnvironment();

            // Create the connection Node for the batch.
            Element connectionElement = DocumentHelper.createElement("connection");
            addElement(connectionElement, "QFProviderType", "value",
                    QFPROVIDERTYPE_VALUE);
            addElement(connectionElement, "productLocale", "value",
                    LocaleConverter.localeToStr(reqEnv.getProductLocale()));
            addElement(connectionElement, "runLocale", "value",
                    LocaleConverter.localeToStr(reqEnv.getRunLocale()));
            execEnv.setConnectionElement(connectionElement);
        }
    }

    private static void addElement(Element parentElement, String childElementName,
            String childAttributeName, String childAttributeValue) {
        Element childElement = DocumentHelper.createElement(childElementName);
        childElement.addAttribute(childAttributeName, childAttributeValue);
        parentElement.add(childElement);
    }

    /**
     * Update the request environment with additional cube specific properties.
     * @param reqEnv The request environment to set the properties on.
     * @param cube The cube to get the properties from to set on the request environment.
     */
    public static void setRequestEnvironmentCubeInfo(RequestEnvironment reqEnv, ROLAPCube cube) {
        // The passport is saved first and written back after the account manager and cube name
        // change, which keeps the current user's passport in the request even if those setters
        // change it.
        String currentUserPassport = reqEnv.getCAMUserPassport();
        reqEnv.setCMRequestExecutor(cube.getAccountManager());
        reqEnv.setCubeName(cube.getName());
        reqEnv.setCAMUserPassport(currentUserPassport);
    }
}
