package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.decomposition.CastGroupedProperties;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.tabstream.DetectBridgeInRelationalXtab;
import com.norbevia.xqe.transformation.v5.tabstream.dmrtorel.DMRToRelUtil;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sets the IS_DMR property to True or False.
 * The transformation is applied only once: we check to see whether the
 * IS_DMR property has been set or not.
 */

public class InitializeDMRQuery extends Transformation
{
    public static final int OLAP = 0;
    public static final int RELATIONAL = 1;

    /**
     * Pairs a loop chain with a flag so pop only undoes a push this wrapper made; nodes that are
     * not bound identifiers push nothing and must not pop the shared chain.
     */
    class LDCWrapper
    {
        private boolean pushedInLDC = false;
        LoopDetectionChain wrappedLDC;

        LDCWrapper(LoopDetectionChain ldc)
        {
            wrappedLDC = ldc;
        }

        /**
         * A false result from the chain means the identifier is already on the path, so the
         * reference graph has a cycle and planning stops with the serialized chain as detail.
         */
        private void push(String identifier)
        {
            if (wrappedLDC.push(identifier) == false)
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInQuery, wrappedLDC.serialize());
            }

            pushedInLDC = true;
        }

        private void pop()
        {
            if (pushedInLDC)
            {
                wrappedLDC.pop();
            }
        }
    }

    public InitializeDMRQuery(int[] passNumbers)
    {
        mName = "Initialize DMR Query.";
        mPassNumbers = passNumbers;

        mTypes = new int[] {
            V5NodeTypeEnum.QUERY
        };

        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode xQENode, PlanningEnvironment environment)
    {

        V5Query query = (V5Query) xQENode;
        boolean isDMR = false;
        boolean isDMRtoRQP = false;

        MetadataConnectionContext metadataConnContext = null;
        try
        {
            metadataConnContext = environment.pushMetadataConnectionContext(query);
            LoopDetectionChain ldc = new LoopDetectionChain();
            // Check for DMR with configuration item

            if (environment.getMultiRequestContext().fetchBooleanConfiguration("dmr.d115[@enabled]", true))
            {
                // if anything is DMR, it is a OLAP, not dmrtoRQP.
                isDMR = checkDMRMetaDataChildNodes(ldc, query);

                // A DMR query inside a relational subquery is marked DMR-to-relational instead, so
                // it is not rewritten before push down.
                if (isDMR)
                {
                    // in subquery, the sub query should not be rewritten before push down.
                    Boolean inSubQuery = query.getBooleanPropertyValue("relationalSubquery");
                    if (inSubQuery != null && inSubQuery)
                    {
                        isDMR = false;
                        isDMRtoRQP = true;
                    }
                }
            }
            else
            {
                // Check for DMR
                List<IModelDataSource> ds = environment.getMetadataConnection().getModelDataSources();

                boolean foundNotRelational = false;
                // With a single data source the flag stays false even if it is not relational.
                if (ds.size() > 1)
                {
                    for (IModelDataSource datasource : ds)
                    {
                        if (datasource.isRelational() == false)
                        {
                            foundNotRelational = true;
                        }
                    }
                }

                // Counters indexed by OLAP (0) and RELATIONAL (1); the recursive walk fills them
                // in place.
                int[] countItems = { 0, 0 };
                isDMR = checkDMRChildNodes(environment, ldc, query, countItems, foundNotRelational);

                if (isDMR == false)
                {

                    // The walk can finish without an early true yet still have seen DMR items; any
                    // OLAP count means DMR.
                    isDMR = (countItems[OLAP] != 0);

                    // make sure we have a single model in the query set
                    V5QuerySet querySet = (V5QuerySet) xQENode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    // DMR-to-relational is only considered when the query set holds exactly one
                    // node of this type; otherwise the query stays plain DMR.
                    if ((querySet.getDescendantsOfType(V5NodeTypeEnum.EDGE, true).length == 1) && (isDMR == true))
                    {

                        // only a DMR to RQP if relational items are present
                        // or the source is flagged relational

                        isDMRtoRQP = (countItems[RELATIONAL] != 0);

                        // With no non-relational source and no relational items, the source's own
                        // relational property decides.
                        if (foundNotRelational == false && isDMRtoRQP == false)
                        {
                            isDMRtoRQP = (query.getV5Source().getPropertyValue("relational") != null);
                        }

                        if (isDMRtoRQP == true)
                        {
                            // looks like dmrtoRQP so remove isDMR flag
                            isDMR = false;
                        }
                    }
                }
            }

            // if IS_DMR is true check that Auto Summary is true. If it is false, insert a nag and treat
            // it like it is true
            if (isDMR && query.getV5Selection().getAutoSummary() == false)
            {

                ExecutionEnvironment ee = environment.getExecutionEnvironment();
                String nagMsg = XQEMessages.getMessage(XQEMessageKeys.WRN_IgnoreAutoSummaryFalse, XQEMessages.getCurrProductLocale());
                ee.addNag(nagMsg);
            }

            // Both properties are always written, with false values too, so passesNodeCondition
            // sees isDMR set and this transformation runs once per query.
            query.setPropertyValue("isDMR", isDMR);
            query.setPropertyValue("isDMRtoRQP", isDMRtoRQP);

            if (isDMR == true)
            {
                // make sure that if forceDMRtoRelational is on that we treat this query as DMRToRelational
                if (DMRToRelUtil.forceDMRToRelational(query))
                {
                    query.setPropertyValue("forceDMRtoRQP", Boolean.TRUE);
                }
                else if (isLocalProcessing(query) || hasRelationalFunction(query, environment))
                {
                    isDMR = false;
                    query.setPropertyValue("isDMR", Boolean.FALSE);
                    query.setPropertyValue("isDMRtoRQP", Boolean.FALSE);
                    query.setPropertyValue("REL_OVER_DMR", Boolean.FALSE);

                    // if not allJoins and not master/detail then treat it as rel over dmr
                    if (query.getPropertyValue("allJoins") == null && !query.isSingleQueryMasterDetail())
                    {
                        query.setPropertyValue("REL_OVER_DMR", Boolean.TRUE);
                    }
                }
            }

            // Check to see if the query uses a bridge.
            // This should only be done if the metadata context is not used.
            if (isDMR && !useMetadataContext(query, environment))
            {
                List<IMetadata> querySubjects = getQuerySubjectsInvolved(query, environment);

                // Only check query subjects if they are not wrappers
                if (!MetadataContext.hasWrappers(querySubjects))
                {
                    try
                    {
                        if (DetectBridgeInRelationalXtab.queryUsesBridge(querySubjects, query.getGovernors(), environment))
                        {
                            query.setPropertyValue("queryUsesBridge", true);
                        }
                    }
                    catch (XQERuntimeException ex)
                    {
                        // pass: queryUsesBridge should not affect query processing
                    }
                }
            }

        }
        finally
        {
            // The context is pushed in the try block, so it can still be null here if the push
            // throws.
            if (metadataConnContext != null)
            {
                metadataConnContext.close();
            }
        }
    }

    /**
     *
     * Find out if the query source is local processing and therefore it will
     * not push to OLAP
     *
     * @param query
     * @return true if the first child of the source is a local processing node
     */
    protected boolean isLocalProcessing(V5Query query)
    {
        IXQEQueryNode src = query.getV5Source();

        // Only the first child of the source is examined; an empty source counts as not local.
        if (src.getNumberChildren() != 0 && ((src.getChild(0).getType() == V5NodeTypeEnum.QUERYOPERATION) || (src.getChild(0).getType() == V5NodeTypeEnum.JOINOPERATION)))
        {
            return true;
        }

        return false;

    }

    /**
     * 
     * Check to see if any of the functions in the query can't be pushed down to OLAP
     * 
     * @param query
     */
    protected boolean hasRelationalFunction(V5Query query, PlanningEnvironment environment)
    {
        // Either decomposition of scalar functions or any grouped data item in a referenced result
        // definition counts as a function OLAP cannot take.
        boolean decomposed = DecomposeScalarFunction.passesQueryAndSubqueryCondition(query);

        // if not decomposed, check for grouped data items
        if (decomposed == false)
        {
            // Get all QRDs in the query
            V5QuerySet querySet = (V5QuerySet) query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            List<V5QueryResultDefinition> qrds = querySet.getReferencedQRDs(query);
            for (V5QueryResultDefinition qrd : qrds)
            {
                List<V5DataItem> groupedDIs = CastGroupedProperties.getGroupedDataItems(qrd);
                if (groupedDIs.size() > 0)
                {
                    decomposed = true;
                    break;
                }
            }
        }

        return decomposed;

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean foundRelational = false;
        V5Query v5Query = (V5Query) node;

        // A non-null isDMR, true or false, shows apply already ran for this query.
        if (v5Query.getPropertyValue("isDMR") != null)
        {
            traceNodeCondition(false, "InitializeDMRQuery transformation has already been applied", trace);
            return false;
        }

        MetadataConnectionContext mc = null;
        try
        {
            mc = environment.pushMetadataConnectionContext(v5Query);
            List<IModelDataSource> datasources = environment.getMetadataConnection().getModelDataSources();
            for (IModelDataSource ds : datasources)
            {
                if (ds.isRelational())
                {
                    foundRelational = true;
                    break;
                }
            }
        }     
        finally
        {
            if (mc != null)
            {
                mc.close();
            }
        }
        
        // Without a relational data source there is nothing to choose between, so the query is
        // skipped.
        if (!foundRelational)
        {
            traceNodeCondition(false, "No relational datasource found", trace);
            return false;
        }

        traceNodeCondition(true, "PROP_BOOLEAN_IS_DMR has not been set", trace);
        return true;

    }

    /**
     * Walks the node tree depth-first, following item references to their data items, and counts
     * DMR leaves in countItems[OLAP] and other bound leaves in countItems[RELATIONAL]. Returns
     * true as soon as the query must be treated as DMR. Every return pops this level's identifier
     * so the chain mirrors the current path.
     */
    private boolean checkDMRChildNodes(PlanningEnvironment environment, LoopDetectionChain ldc, IXQEQueryNode node, int[] countItems, boolean foundNotRelational)
    {
        IXQEQueryNode[] identifiers = null;

        LDCWrapper ldcWrapper = new LDCWrapper(ldc);

        if (node instanceof V5BoundMultiPartIdentifier)
        {
            V5BoundMultiPartIdentifier v5bmpi = (V5BoundMultiPartIdentifier) node;
            ldcWrapper.push(v5bmpi.getIdentifier());
        }

        // References are followed to the data item they refer to
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)
        {
            V5DataItem v5DataItem = ((V5BoundQueryItemReference) node).getRefDataItem();
            identifiers = v5DataItem.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        }
        else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
            V5DataItem v5DataItem = ((V5BoundDataItemReference) node).getRefDataItem();
            identifiers = v5DataItem.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        }
        else
        {
            identifiers = node.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        }
        if (identifiers.length == 0)
        {

            // Only process V5SimpleNodes (V5ModelIdentifiers and V5ValueFunctions)
            if (node instanceof V5SimpleNode)
            {
                V5SimpleNode v5SimpleNodeChild = (V5SimpleNode) node;
                IMetadata metadata = v5SimpleNodeChild.getMetadata();

                if (metadata != null)
                {
                    // metadata can be null for value functions.
                    if (metadata.isDMR() && v5SimpleNodeChild.isDMRInQueryContext(metadata))
                    {
                        countItems[OLAP]++;

                        // Check to see if the item can be converted to relational querysubject
                        if (ReplaceDMRBoundIdentifierWithExpression.isConvertibleToRelational(environment, metadata,
                            RoleTypeEnum.MEMBER_CAPTION.toV5Keyword()) == false)
                        {
                            ldcWrapper.pop();
                            return true;
                        }
                        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER)
                        {
                            ldcWrapper.pop();
                            return true;
                        }
                    }
                    else
                    {
                        countItems[RELATIONAL]++;
                    }
                }
            }
        }
        else
        {
            for (IXQEQueryNode anIdentifier : identifiers)
            {
                if (((V5QueryNode) anIdentifier).isOLAPFunctionNotRelational() && anIdentifier.getNumberChildren() > 0)
                {
                    // Snapshot of both counters before descending, so the checks below can tell
                    // whether this function's own subtree added OLAP or relational items. Example:
                    // counts {2,1} before and {2,1} after means the subtree held neither kind.
                    int[] countItemsThisNode = { countItems[OLAP], countItems[RELATIONAL] };

                    // A nested OLAP-only function is DMR if anything below it is DMR or it added
                    // OLAP items; the snapshot taken just before makes the second test count only
                    // this subtree. The child is walked with foundNotRelational forced true so a
                    // lone constant below it cannot decide the result there.
                    if (checkDMRChildNodes(environment, ldc, anIdentifier, countItems, true) || countItems[OLAP] > countItemsThisNode[OLAP])
                    {
                        ldcWrapper.pop();
                        return true;
                    }
                    else if (foundNotRelational == false && countItems[RELATIONAL] == countItemsThisNode[RELATIONAL])
                    {
                        // the function has no relational items below it, so it is treated as OLAP
                        ldcWrapper.pop();
                        return true;
                    }
                }
                else
                {
                    if (checkDMRChildNodes(environment, ldc, anIdentifier, countItems, foundNotRelational))
                    {
                        ldcWrapper.pop();
                        return true;
                    }
                    else if (((V5QueryNode) anIdentifier).isOLAPFunctionNotRelational() && countItems[RELATIONAL] > 0 && countItems[OLAP] > 0)
                    {
                        ldcWrapper.pop();
                        return true;
                    }
                }
            }
        }

        ldcWrapper.pop();
        return false;
    }

    /**
     * Simpler walk used when the configuration switch is on: any leaf whose metadata is DMR makes
     * the whole query DMR. References are not followed here, only direct children. The local flag
     * mirrors the wrapper's own flag.
     */
    protected boolean checkDMRMetaDataChildNodes(LoopDetectionChain ldc, IXQEQueryNode node)
    {
        IXQEQueryNode[] identifiers = null;

        LDCWrapper ldcWrapper = new LDCWrapper(ldc);
        boolean bPushed = false;

        if (node instanceof V5BoundMultiPartIdentifier)
        {
            V5BoundMultiPartIdentifier v5bmpi = (V5BoundMultiPartIdentifier) node;
            ldcWrapper.push(v5bmpi.getIdentifier());
            bPushed = true;
        }

        identifiers = node.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE);
        if (identifiers.length == 0)
        {
            if (node instanceof V5SimpleNode)
            {
                V5SimpleNode v5SimpleNodeChild = (V5SimpleNode) node;
                IMetadata metadata = v5SimpleNodeChild.getMetadata();

                if (metadata != null)
                {
                    // metadata can be null for value functions.
                    if (metadata.isDMR())
                    {
                        if (bPushed)
                        {
                            ldcWrapper.pop();
                        }
                        return true;
                    }
                }
            }
        }
        else
        {

            for (IXQEQueryNode anIdentifier : identifiers)
            {
                if (checkDMRMetaDataChildNodes(ldc, anIdentifier))
                {
                    if (bPushed)
                    {
                        ldcWrapper.pop();
                    }
                    return true;
                }
            }
        }
        if (bPushed)
        {
            ldcWrapper.pop();
        }
        return false;
    }

    /**
     * 
     * Get the list of Levels and Measures that are involved in the query
     * 
     * @param v5Query
     * @return list of levels and measures
     */
    private Set<IMetadata> getLevelsAndMeasuresInvolved(IXQEQueryNode v5Query)
    {
        IMetadata metadata;
        Set<IMetadata> set = new HashSet<IMetadata>();

        // Duplicate metadata collapses in the set, so each level or measure is handled once later.
        List<IXQEQueryNode> boundNodes = v5Query.getDescendantsOfTypesOrdered(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME }, false);
        for (IXQEQueryNode n : boundNodes)
        {
            V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) n;
            metadata = boundToMetadata.getMetadata();
            set.add(metadata);
        }

        return set;
    }

    /**
     * 
     * Given a list of levels and measures, find the V5BoundModelIdentifiers to query subjects
     * that need to be run in the same subquery to do the roll-up.
     * 
     * @param levelsAndMeasures - list of levels and measures
     * @param environment
     * @return list of V5BoundModelIdentifiers
     * 
     */
    private Set<IXQEQueryNode> getQuerySubjectsInvolved(Set<IMetadata> levelsAndMeasures, PlanningEnvironment environment)
    {
        Set<IXQEQueryNode> set = new HashSet<IXQEQueryNode>();

        for (IMetadata metadata : levelsAndMeasures)
        {
            String expression1 = null;
            String expression2 = null;

            // A null metadata goes to the else branch and reaches the role-less expression lookup.
            if (metadata instanceof ILevel)
            {
                expression1 = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpressionFromMetadata(environment, metadata, RoleTypeEnum.BUSINESS_KEY.toV5Keyword());
                expression2 = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpressionFromMetadata(environment, metadata, RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());
            }
            else
            {
                if (metadata != null && (metadata.getObjectType() == MetadataType.QUERY_ITEM && metadata instanceof IQueryItemOfLevel == false))
                {
                    // The measure/Query item is bound directly

                    IXQENodeFactory nodeFactory = environment.getNodeFactory();
                    V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                    // Note: V5UniqueName becomes the identifier
                    newNode.setIdentifier(metadata.getV5UniqueName());
                    newNode.setMetadata(metadata);

                    set.add(newNode);

                    // Continue processing the next metadata
                    continue;
                }
                else
                {
                    expression1 = ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpressionFromMetadata(environment, metadata, null);
                }
            }

            // Generate expression using identifiers
            IXQEQueryNode expressionTree1 = RQPUtilities.createV5ValueExpressionMetadata(expression1, environment, null, metadata);
            IXQEQueryNode expressionTree2 = RQPUtilities.createV5ValueExpressionMetadata(expression2, environment, null, metadata);

            if (expressionTree1 != null)
            {
                if (metadata instanceof ILevel)
                {
                    // flag the metadata object for levels only
                    MetadataContext.flagMetadataObjectIfRequired(metadata, expressionTree1);
                }

                IXQEQueryNode[] identifiers = expressionTree1.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);

                // Bind the identifiers and add them to the list of query subjects.
                for (IXQEQueryNode identifier : identifiers)
                {
                    V5BoundModelIdentifier boundNode = BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, (V5MultiPartIdentifier) identifier);
                    if (boundNode.isQueryItem())
                    {
                        set.add(boundNode);
                    }
                }
            }

            if (expressionTree2 != null)
            {
                if (metadata instanceof ILevel)
                {
                    // flag the metadata object for levels only
                    MetadataContext.flagMetadataObjectIfRequired(metadata, expressionTree2);
                }

                IXQEQueryNode[] identifiers = expressionTree2.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);

                // Bind the identifiers and add them to the list of query subjects.
                for (IXQEQueryNode identifier : identifiers)
                {
                    V5BoundModelIdentifier boundNode = BindV5MultiPartIdentifierToModel.bindV5MultiPartIdentifierToModel(environment, (V5MultiPartIdentifier) identifier);
                    if (boundNode.isQueryItem())
                    {
                        set.add(boundNode);
                    }
                }
            }

        }
        return set;
    }

    /**
     *
     * Get the list of query subjects that need to be run in the same subquery to do roll-up
     *
     * @param v5Query - V5Query
     * @param environment - PlanningEnvironment
     * @return List<IMetadata> - An List of query subjects
     */
    private List<IMetadata> getQuerySubjectsInvolved(IXQEQueryNode v5Query, PlanningEnvironment environment)
    {

        // Get the levels and measures involved
        Set<IMetadata> listOfLevelsAndMeasures = getLevelsAndMeasuresInvolved(v5Query);

        // Get the query subjects involved
        Set<IXQEQueryNode> listOfQuerySubjects = getQuerySubjectsInvolved(listOfLevelsAndMeasures, environment);

        // Create a tree to call DetectBridgeInRelationalXtab.
        SQLCoalesce coalesce = (SQLCoalesce) (environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOALESCE));
        for (IXQEQueryNode boundNode : listOfQuerySubjects)
        {
            coalesce.addChild(boundNode);
        }

        // Get the query subjects in the query
        List<IMetadata> querySubjects = DetectBridgeInRelationalXtab.getQuerySubjectsInvolved(coalesce, environment);

        return querySubjects;
    }

    /**
     * 
     * Use metadata context in all v5 to exp transformations
     * 
     * @param v5Query The query to decide logic
     * @return whether the query should use metadata context or not
     */
    private boolean useMetadataContext(V5Query v5Query, PlanningEnvironment environment)
    {

        // Get the datasource capabilities from ProviderCapabilites
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");

        // Disable bridge, always use metadata context in v5 to exp step.
        boolean disableBridge = providerCapabilities.getBooleanValue("disableBridge", false);

        // DMR can disable the bridging expression. Use metadata context as default
        if (disableBridge)
        {
            return true;
        }

        //If metadata context information is not set, don't use it.
        MetadataConnection conn = environment.getMetadataConnection();
        // No connection or no context manager means the metadata context cannot be used.
        if (conn == null || conn.getMetadataContextManager() == null)
        {
            return false;
        }

        // Get the levels and measures involved
        Set<IMetadata> listOfLevelsAndMeasures = getLevelsAndMeasuresInvolved(v5Query);

        // Check if the dimensions require metadata context
        for (IMetadata meta : listOfLevelsAndMeasures)
        {
            // Items with no hierarchy, no dimension, the measures dimension or an empty
            // description are skipped; the first dimension whose description needs the context
            // decides true.
            IHierarchy hier = V5BoundModelIdentifier.getHierarchyFromIMetadata(meta);

            if (hier == null)
            {
                continue;
            }

            IDimension dim = hier.getDimension();

            if (dim == null || dim.isMeasuresDimension())
            // ignore measures
            {
                continue;
            }

            String desc = dim.getDescription();
            if (desc == null || desc.isEmpty())
            {
                continue;
            }
            if (conn.getMetadataContextManager().requireMetadataContext(desc))
            {
                return true;
            }

        }

        return false;
    }
}
