package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemList;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDbDimension;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates the RM query instances for the query subjects referenced by model identifiers and counts the references to
 * their query items. Each RM query instance can correspond to one table in the FROM clause of the runtime SQL. The
 * instances created by this transformation are not exactly the instances we want eventually because later
 * transformations will cause the instances to merge.
 */
public class BuildRQPMetadataInstances extends RQPTransformation {

    /**
     * Property marking a model identifier that has already been processed by this transformation.
     */
    public static final String APPLIED = "buildMD";

    public BuildRQPMetadataInstances() {
        mName = "Build RQP Metadata Instances";
        mPassNumbers = new int[] { 99 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The node condition only admits V5BoundModelIdentifier nodes, so this cast relies on
        // passesNodeCondition having run first.
        V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;

        MetadataConnectionContext mc = null;
        try {
            // For multiple metadata in a query set up in a Metadata Connection Context
            if (environment.isMultiModelForQueryEnabled()) {
                IMetadata meta = v5Identifier.getMetadata();
                MetadataConnection conn = meta.getConnection();
                String modelPathOfMeta = conn.getModelName();
                environment.setMetdataConnection(conn);
                mc = environment.pushMetadataConnectionContext(modelPathOfMeta);
            }

            IQuerySubject querySubject = v5Identifier.getQuerySubject();
            // A null query subject always ends in an exception; the code below only gathers the
            // text for the message.
            if (querySubject == null) { // e.g. a dimension under a query subject, which is not supported
                String idStr = v5Identifier.getIdentifier();
                String expStr = "";
                IXQEQueryNode p = v5Identifier.getParent();
                // Climbs to the outermost V5SimpleNode so the message shows the whole expression
                // rather than just the identifier.
                while (p.getParent() instanceof V5SimpleNode) {
                    p = p.getParent();
                }

                if (p instanceof V5SimpleNode) {
                    StringBuilder sbuilder = new StringBuilder();
                    V5SimpleNode x = (V5SimpleNode) p;
                    x.writeFormattedText(sbuilder);
                    expStr = sbuilder.toString();
                }
                else if (p instanceof RMQueryItem) {
                    RMQueryItem rmqi = (RMQueryItem) p;
                    IMetadata qi = (IMetadata) rmqi.getPropertyValue("queryItem");
                    if (qi != null) {
                        expStr = qi.getID();
                    }
                }

                String qsStr = "";
                // After this loop p is either null or a child of an RMQuery, so the check below
                // only fails when no RMQuery encloses the identifier.
                while (p != null && !(p.getParent() instanceof RMQuery)) { // find enclosing RMQuery
                    p = p.getParent();
                }
                if (p != null && p.getParent() instanceof RMQuery) { // get query subject name
                    p = p.getParent();
                    qsStr = (String) p.getPropertyValue("name");
                }

                // The detailed message is used only when both the query subject name and the
                // expression text were found; otherwise the short form naming only the identifier
                // is used.
                if (!qsStr.equals("") && !expStr.equals("")) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedQuerySubjectOnTopOfDimension2, idStr,
                            qsStr, expStr);
                }
                throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedQuerySubjectOnTopOfDimension, idStr);
            }

            RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);

            // Create the RMQuery if it doesn't exist yet.
            RMQuery rmQuery = rmQueryList.getRMQuery(v5Identifier);
            boolean isUnusedModelQSItem = false;

            // Everything in this block runs once per RMQuery, for the first identifier that
            // creates it; later identifiers only count their own item.
            if (rmQuery == null) {
                rmQuery = rmQueryList.createRMQuery(v5Identifier, environment);
                IQuerySubject qs = rmQuery.getQuerySubject();
                ItemNormalization.markRMQueryWithMoserQuerySubjectWrapper(rmQueryList, rmQuery, qs);

                // get the ultimate selectListControl which was computed from the query subject and its parent Query
                IQuerySubject.SelectListControl selectControl = querySubject.getSelectListControl();
                // AUTOMATIC defers to the enclosing query, so a query subject under a
                // USEDQUERYITEMS parent is also restricted to used items.
                if (selectControl == IQuerySubject.SelectListControl.AUTOMATIC) {
                    IXQEQueryNode parentRMQuery = node.getAncestorOfCategory(RQPNodeTypeEnum.RMQUERY);
                    if (parentRMQuery != null) {
                        selectControl = (IQuerySubject.SelectListControl) parentRMQuery
                                .getPropertyValue("selectControl");
                    }
                }

                if (IQuerySubject.SelectListControl.USEDQUERYITEMS == selectControl) {
                    rmQuery.setPropertyValue("selectControl",
                            IQuerySubject.SelectListControl.USEDQUERYITEMS);
                }

                if ((qs instanceof MoserQuerySubject) // only MoserQuerySubjects are handled
                        && "validateAll".equals(environment.getRequestEnvironment().getOperationName())) {
                    // set the modulelocations. needed by validateAll runtime resolution
                    MoserQuerySubject moserQs = (MoserQuerySubject) qs;
                    List<MoserQuerySubject> qsList = moserQs.getParentModule().getQuerySubjects();
                    // indexOf returns -1 when not found, which gives position 0; positions here
                    // are 1-based, so the first query subject gives querySubject[1].
                    int qsLoc = qsList.indexOf(qs) + 1;
                    String place = "./querySubject[" + qsLoc + "]/item[";
                    RMQueryItemList ilist = rmQuery.getRMQueryItemList(environment);

                    // Items and filters are numbered 1-based in child order, e.g. the third item
                    // gets ./querySubject[2]/item[3]/queryItem/expression when qsLoc is 2.
                    int i = 1;
                    for (IXQEQueryNode c : ilist.getChildren()) {
                        String modloc = place + i + "]/queryItem/expression";
                        c.setPropertyValue("moduleLocation", modloc);
                        i++;
                    }

                    i = 1;
                    place = "./querySubject[" + qsLoc + "]/filter[";
                    RMEmbeddedFilterList flist = rmQuery.getRMEmbeddedFilterList(environment);
                    for (IXQEQueryNode c : flist.getChildren()) {
                        String modloc = place + i + "]/expression";
                        c.setPropertyValue("moduleLocation", modloc);
                        i++;
                    }
                }

                RMQueryItem parentRMQueryItem = (RMQueryItem) node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);
                if (selectControl != IQuerySubject.SelectListControl.USEDQUERYITEMS) {
                    boolean underMini = false;
                    if (parentRMQueryItem != null) {
                        IXQEQueryNode parentRMQuery = parentRMQueryItem.getAncestorOfCategory(RQPNodeTypeEnum.RMQUERY);
                        if (parentRMQuery != null) {
                            underMini = IQuerySubject.SelectListControl.USEDQUERYITEMS == parentRMQuery
                                    .getPropertyValue("selectControl");
                        }
                    }

                    // When every item is selected, an RMQuery created beneath a query item gets
                    // all its items counted once, so none of them is dropped as unused. Items that
                    // already have a count are left unchanged.
                    if (!underMini && // if not under mini
                    parentRMQueryItem != null && rmQuery.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW
                            && rmQuery.getWrapperQuerySubject() == null) {

                        // Mark every not yet referenced item of the query as referenced.
                        IXQEQueryNode rmQueryItemList = rmQuery.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST);
                        IXQEQueryNode[] items = rmQueryItemList.getChildren();
                        for (IXQEQueryNode rmItem : items) {
                            RMQueryItem rmQI = (RMQueryItem) rmItem;
                            if (rmQI.getCount() == 0) {
                                rmQI.incrementCount();
                            }
                        }
                    }
                }
                // mark it unused if the enclosing query item is not referenced.
                if (null != parentRMQueryItem && 0 == parentRMQueryItem.getCount()) {
                    isUnusedModelQSItem = true;
                }
                // Add SummaryQuerySubjects
                addSummaryQuerySubjects(environment, querySubject, rmQueryList);
                if (rmQuery.getType() == RQPNodeTypeEnum.RMSQLASVIEW) {
                    String modelPath = environment.getModelPath();
                    // Native SQL inside a report model path is bound to the first data source of
                    // the query subject; this assumes getDataSources returns at least one entry.
                    if (modelPath != null && modelPath.contains("/report[")) {
                        IXQEQueryNode[] sqlNativeSql = rmQuery.getDescendantsOfType(SQLNodeTypeEnum.SQLNATIVESQL, false);
                        if (sqlNativeSql.length > 0) {
                            List<IModelDataSource> ds = querySubject.getDataSources();
                            for (IXQEQueryNode sqlNative : sqlNativeSql) {
                                SQLNativeSql sql = (SQLNativeSql) sqlNative;
                                sql.setDatabaseName(ds.get(0).getCMDataSourceName());
                                if (ds.get(0).getCatalog() != null) {
                                    sql.setCatalogName(ds.get(0).getCatalog().getName());
                                }
                                sql.setSchemaName(ds.get(0).getSchema());
                            }
                        }
                    }
                }
            }

            // Mark the identifier as done and record the model context where needed.
            markDone(v5Identifier, querySubject, rmQuery);

            if (isUnusedModelQSItem) {
                return;
            }

            // Add the query item reference.
            RMQueryItem rmQueryItem = rmQuery.getRMQueryItem(v5Identifier);
            // The count is raised only from zero to one, so repeated references leave an item
            // counted once.
            if (rmQueryItem != null && rmQueryItem.getCount() == 0) {
                rmQueryItem.incrementCount();
            }
        }
        finally {
            // mc is non-null only when multi-model mode pushed a context.
            if (mc != null) {
                mc.close();
            }
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Ensure type is correct.
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        // Check if the transformation has been applied on the node already.
        Boolean b = (Boolean) node.getPropertyValue(APPLIED);
        // The APPLIED property is set by markDone only for query subjects with USEDQUERYITEMS;
        // other identifiers are kept out by the count checks below instead.
        if (Boolean.TRUE.equals(b)) {
            return false;
        }

        // Check if the node is under a RMEmbeddedFilterList, but not under a RMQueryList.
        IXQEQueryNode rmEmbeddedFilterList = node.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        if (rmEmbeddedFilterList != null) {
            IXQEQueryNode rmQueryList = rmEmbeddedFilterList.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST);
            if (rmQueryList == null) {
                // The node is in a filter, but not in a related query subject. Ignore this node for BuildRQPMetadata.
                return false;
            }
        }

        // If the node is in a detail filter pushed into a sub query, this condition will fail
        IXQEQueryNode detailFilter = node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
        if ((detailFilter != null) && (detailFilter.getPropertyValue("pushedInSubQuery") != null)) {
            return false;
        }

        // Check to be sure that the query subject is appropriate. It is still possible for it to be null.
        V5BoundModelIdentifier v5Identifier = (V5BoundModelIdentifier) node;
        IQuerySubject qs = v5Identifier.getQuerySubject();
        if (qs != null) {
            // This check is always false when qs is non-null, because qs is declared as
            // IQuerySubject, so every bound query subject passes.
            if (!(qs instanceof IQuerySubject) && // We need to resolve for all query subjects (even regular old Moser
                                                  // query subjects).
                    !(qs instanceof IDbDimension) && !(qs instanceof IDbMeasureDimension)) {
                return false;
            }
        }
        else if (node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null) {
            // No query subject was bound for this identifier; skip it.
            return false;
        }

        // Check if the node will have a related RMQueryItem.
        RMQueryList rmQueryList = RQPUtilities.getRMQueryList(node);
        RMQuery rmQuery = rmQueryList.getRMQuery(v5Identifier);
        RMQueryItem rmQueryItem = null;
        if (rmQuery != null) {
            rmQueryItem = rmQuery.getRMQueryItem(v5Identifier);
            if (null != rmQueryItem) {
                // The item is already counted, so it is marked done and rejected, to avoid double
                // counting on later iterations.
                if (rmQueryItem.getCount() > 0) {
                    // mark as done so we don't double count the queryItem count.
                    markDone(v5Identifier, rmQueryItem.getQuerySubject(), rmQuery);
                    return false;
                }
                RMQueryItem parentRMQueryItem = (RMQueryItem) node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);
                // Items referenced by an embedded filter in a mini query subject are counted even
                // when their count is zero.
                if (null != parentRMQueryItem && 0 == parentRMQueryItem.getCount()
                        && null == parentRMQueryItem.getPropertyValue("refByEmbeddedFiltInMQS")) {
                    // A reference under an unreferenced query item. Do not create a
                    // reference for it - it is unused.
                    return false;
                }
                IXQEQueryNode parentFilter = node.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
                if (null != parentFilter) {
                    // A reference inside a filter of the RMQuery it refers to must not count that
                    // query's own item.
                    if (node.isAncestor(rmQuery))
                        return false;
                }
            }
        }

        if (underNotReferencedQIofMiniQS(node))
            return false;

        return true;
    }

    /**
     * Prevent a reference from being created if within a mini query subject and not selected.
     * 
     * @param node the node to check
     * @return true if the reference should not be created
     */
    protected boolean underNotReferencedQIofMiniQS(IXQEQueryNode node) {
        RMQueryItem parentRMQueryItem = (RMQueryItem) node.getAncestorOfType(RQPNodeTypeEnum.RMQUERYITEM);
        if (parentRMQueryItem == null)
            return false;
        IQuerySubject qs = parentRMQueryItem.getQuerySubject();
        if (qs == null)
            return false;
        IQuerySubject.SelectListControl selectControl = qs.getSelectListControl();
        if (IQuerySubject.SelectListControl.USEDQUERYITEMS != selectControl) {
            return false;
        }
        return (parentRMQueryItem.getCount() == 0);
    }

    /**
     * Each unresolved aggregate query subject of the base one gets its own RMQuery, with no
     * identifier, tagged with the pair of base name and aggregate name.
     */
    private void addSummaryQuerySubjects(PlanningEnvironment environment, IQuerySubject baseQS, RMQueryList rmQueryList) {
        String uNameBaseQS = baseQS.getV5UniqueName();
        IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
        // Without aggregate awareness no summary query subjects are added.
        if (aw == null)
            return;
        TreeSet<String> aggregateQSs = aw.getUnresolvedAggregateQuerySubjects(
                environment.getRequestEnvironment().getResolvedMacros(), uNameBaseQS);
        for (String uNameAggrQS : aggregateQSs) {
            V5NameBinding nameBinding = new V5NameBinding(environment);
            IQuerySubject aggrQS = (IQuerySubject) nameBinding.bindModelIdentifier(uNameAggrQS, true);
            RMQuery rmQuery = rmQueryList.createRMQuery(null, aggrQS, environment);
            rmQuery.setPropertyValue("aggregateQuerySubject", new Pair<String, String>(uNameBaseQS, uNameAggrQS));
        }
    }

    /** mark the node as done and add the model context to the list when necessary. */
    protected void markDone(V5BoundModelIdentifier v5Identifier, IQuerySubject querySubject, RMQuery rmQuery) {
        if (querySubject == null) {
            return;
        }
        IQuerySubject.SelectListControl selectControl = querySubject.getSelectListControl();
        if (IQuerySubject.SelectListControl.USEDQUERYITEMS == selectControl) {
            v5Identifier.setPropertyValue(APPLIED, Boolean.TRUE);
        }
        else { // select control may come from parent query
            // The identifier is flagged APPLIED only when the query subject itself uses
            // USEDQUERYITEMS, not when this is inherited from the parent query.
            selectControl = (IQuerySubject.SelectListControl) rmQuery.getPropertyValue("selectControl");
        }
        if (IQuerySubject.SelectListControl.USEDQUERYITEMS == selectControl) {
            int[] cats = { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RMQUERY };
            IXQEQueryNode q = v5Identifier.getAncestorOfCategories(cats);
            if (q != null) {
                String nm = ((RQPNode) q).getName();
                // The name of the enclosing query or RMQuery is recorded only when it differs from
                // this RMQuery's own name. The TreeSet keeps the names sorted and without
                // duplicates.
                if (nm != null && !nm.isEmpty() && !rmQuery.getName().equals(nm)) {
                    @SuppressWarnings("unchecked")
                    Set<String> ctxList = (Set<String>) rmQuery.getPropertyValue("contextList");
                    if (ctxList == null) {
                        ctxList = new TreeSet<String>();
                        rmQuery.setPropertyValue("contextList", ctxList);
                    }
                    ctxList.add(nm);
                }
            }
        }
    }
}
