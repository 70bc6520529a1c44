/*
 * Copies the slicers and detail filters of the queries that a non-tabular query's source
 * references into that query. passesQueryCondition looks at sources with no children or a single
 * cube child, and accepts the query when a referenced non-tabular subquery has any slicer or a
 * filter worth replicating. apply deep-copies every slicer and every non-embedded filter, then
 * each embedded filter whose owning dimension the query projects. For DMR subqueries, the metadata
 * in the clones is unwrapped from the subquery's cube wrapper and collected; it is wrapped again
 * in the query's own wrapper once all subqueries have been processed.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.dmr.WrapMetadataObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Replication of super-query filters and slicers. Applicable to non-tabular queries. Filters and slicers are copied into the query.
 */


public class ReplicateSubQueryFilters extends Transformation {

    
    /**
     * Runs in pass 17 on query nodes.
     */
    public ReplicateSubQueryFilters() {
        mName = "Replicate super-query filters.";
        mPassNumbers = new int[] { 17 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };  // query
    }

    /**
     * This is a generic query transformation, and the filters to be replicated can be relational, OLAP, or both.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        V5Query query = (V5Query) node;
        // Tabular queries never receive replicated filters, so they are rejected before the source
        // is inspected.
        if (query.isTabular()) {
            traceQueryCondition(false, "Sub query check is not required: query is tabular.", trace);
            return false;
        }

        V5Source source = query.getV5Source();
        // This link is used only on the OLAP models
        if ((source.getNumberChildren() == 0) || ((source.getNumberChildren() == 1) && (source.getChild(0).getType() == OLAPNodeTypeEnum.MDX_FROM_CUBE))) {
            // Reached only when the source is empty or holds just an MDX from-cube node; a source
            // with any other child falls through to the final rejection.
            Set<String> queryRefs = source.getReferencedQueries();
            if (queryRefs != null) {
                for (String queryRef : queryRefs) {
                    // The query set is fetched again for each reference and is used to resolve the
                    // referenced query by its external name.
                    V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    V5Query subQuery = querySet.getV5QueryExternal(queryRef);

                    // Tabular subqueries are skipped, so a query that only references tabular
                    // queries ends in the rejection at the bottom.
                    if (!subQuery.isTabular()) {
                        // Look for slicers
                        IXQEQueryNode[] slicers = subQuery.getDescendantsOfType(V5NodeTypeEnum.V5_SLICER, false);
                        // A single slicer in any accepted subquery is enough, and the filters are
                        // not examined.
                        if (slicers.length > 0) {
                            traceQueryCondition(true, "Replicate super-query slicers.", trace);
                            return true;
                        }

                        // Look for embedded filters
                        IXQEQueryNode[] filters = subQuery.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
                        if (filters.length > 0) {
                            // Set when at least one filter would actually be copied by apply:
                            // either it has no owning dimension, or its owning dimension is
                            // projected by this query. For example, a subquery whose only filter
                            // is owned by dimension D passes only if this query projects D.
                            boolean flag = false;
                            for (int i = 0; i < filters.length; i++) {
                                V5DetailFilter v5DetailFilter = (V5DetailFilter) filters[i];

                                IDimension dimension = isEmbeddedFilter(v5DetailFilter);
                                if (dimension == null) {
                                    flag = true;
                                }
                                else {
                                    // promote only its filters to root if this dimension is projected in the root query
                                    if (getProjectedDims(query).contains(dimension.getV5UniqueName())) {
                                        flag = true;
                                    }
                                }
                            }

                            if (flag) {
                                traceQueryCondition(true, "Replicate super-query filter.", trace);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Also reached when every referenced subquery is tabular, or has neither slicers nor
        // qualifying filters.
        traceQueryCondition(false, "The query is not referencing any other query.", trace);
        return false;

    }

    /**
     * The idea is to copy the subquery slicers and filters into this query. After applying the transformation, this query will have both the data items in the slicers (the slicers are replicated) and its original items.
     * 
     * @param node
     * @param environment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5Query query = (V5Query)node;                
        V5Source source = query.getV5Source();
        // Shared by all referenced subqueries, so the rewrap step after the loop handles the
        // metadata of every DMR clone together.
        ArrayList<IXQEQueryNode> reWrapObjs = new ArrayList<IXQEQueryNode>();

        // Normally only one query to deal with.
        Set<String> subQueryNames = source.getReferencedQueries();
        V5QuerySet querySet = (V5QuerySet) query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Stays null unless exactly one query is referenced and that query has a selection;
        // otherwise auto summary is never propagated.
        Boolean subAutoSummary = (Boolean) null;
        
        for (String subQueryName : subQueryNames) {
            V5Query subQuery = querySet.getV5QueryExternal(subQueryName);
            if(subQueryNames.size() == 1) {
                V5Selection subSelect = subQuery.getV5Selection();
                if (subSelect != null)
                    subAutoSummary = subSelect.getAutoSummary();
            }
            
            // Remember the DMR status for later
            boolean dmrReWrap = subQuery.isDMR();
            XQENodeFactory nodeFactory = environment.getNodeFactory();

            // Filters
            ArrayList<V5DetailFilter> deferredEmbeddedFilters = new ArrayList<V5DetailFilter>();
            V5DetailFilter clonedFilter;
            // The ordered lookup keeps the subquery's slicers in their original order when they
            // are appended to this query.
            List<IXQEQueryNode> slicers = subQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.V5_SLICER, false);
            for (IXQEQueryNode iter : slicers) {
                V5Slicer slicer = (V5Slicer) iter;
                // The copy is what gets attached to this query.
                V5Slicer clonedSlicer = (V5Slicer) nodeFactory.deepCopyNode(slicer);
                if (dmrReWrap) {
                    getReWrapObjects(environment, reWrapObjs, subQuery, clonedSlicer);
                }
                query.addChild(clonedSlicer);
            }

            List<IXQEQueryNode> filters = subQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DETAILFILTER, false);
            for (IXQEQueryNode filter : filters) {
                // Filters without an owning dimension are added immediately; the dimension-owned
                // ones are held back until the projected dimensions are known.
                if (isEmbeddedFilter((V5DetailFilter) filter) == null) { // not an embedded filter                    
                    clonedFilter = (V5DetailFilter)nodeFactory.deepCopyNode(filter);
                    if (dmrReWrap) {
                        getReWrapObjects(environment, reWrapObjs, subQuery, clonedFilter);
                    }
                    query.addChild(clonedFilter);
                }
                else deferredEmbeddedFilters.add((V5DetailFilter) filter);
            }

            if (!deferredEmbeddedFilters.isEmpty()) {
                // Computed after this subquery's slicers and plain filters have been added to the
                // query, so identifiers inside those clones can add dimensions to the set.
                Set<String> projectedDimNames = getProjectedDims(query);
                V5DetailFilter f;
                for (Iterator<V5DetailFilter> iter = deferredEmbeddedFilters.iterator(); iter.hasNext();) {
                    f = iter.next();
     
                    IDimension dimension = isEmbeddedFilter(f);
                    // The dimension is never null here, because a filter is deferred only when
                    // isEmbeddedFilter returned a dimension for it. Filters on unprojected
                    // dimensions are dropped.
                    if (projectedDimNames.contains(dimension.getV5UniqueName())) {
                        clonedFilter = (V5DetailFilter)nodeFactory.deepCopyNode(f);
                        if (dmrReWrap) {
                            getReWrapObjects(environment, reWrapObjs, subQuery, clonedFilter);
                        }
                        query.addChild(clonedFilter);
                    }
                }
            }            
        }

        // Non-empty only when some DMR clone held metadata wrapped by its subquery's cube.
        if (!reWrapObjs.isEmpty()) {
            // we cloned some metadata objects from the subquery into the master query
            // so we need to put in some appropriate CubeWrapper objects
            CubeWrapper cube = DMRUtilities.findCubeWrapper(query, environment, true); // creates one if none exists
            INamespace namespace = environment.getMetadataConnection().getRootNamespace();
            // Dimension nodes for the collected objects are created in the cube before reWrap
            // binds the nodes to it.
            DMRUtilities.createCubeWrapperDimensionsNodes(reWrapObjs, cube, namespace.getConnection());
            reWrap(environment, cube, reWrapObjs);
            query.setPropertyValue("isDMR", Boolean.TRUE);
            // After the reference list is reset, the subqueries are no longer linked from this
            // source.
            source.resetReferencedQueries();
            // The autoSummary property might need to be updated
            V5Selection select = query.getV5Selection();
            // Auto summary can only be switched on here, and only when the single referenced query
            // had it set to TRUE; it is never switched off.
            if (select != null && Boolean.TRUE.equals(subAutoSummary)) {
                if (!select.getAutoSummary()) {
                    select.setAutoSummary(true);
                }
            }
        }
    }

    /**
     * Collects the metadata-bound descendants of the cloned node whose metadata is wrapped by the
     * subquery cube, and unwraps their metadata.
     *
     * @param environment
     * @param reWrapObjs
     * @param subQuery
     * @param node
     */
    private void getReWrapObjects(PlanningEnvironment environment, ArrayList<IXQEQueryNode> reWrapObjs,
                                  V5Query subQuery, IXQEQueryNode node) {
        // Parameters, bound parameters, member unique names and model identifiers are the node
        // kinds checked; each one is cast to V5BoundToMetadata.
        int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
        IXQEQueryNode[] objs = node.getDescendantsOfTypes(types, false);
        CubeWrapper subCube = DMRUtilities.findCubeWrapper(subQuery, environment, true); // creates one if necessary
        for (IXQEQueryNode obj : objs) {
            V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) obj;
            IMetadata metadataWrapper = boundToMetadata.getMetadata();
            // Nodes without metadata are skipped, such as a reference to the cube itself.
            if (metadataWrapper != null) { // for cube, there is no metadata
                // A null result means the metadata is not wrapped by the subquery's cube; such a
                // node keeps its metadata and is not collected.
                IMetadata meta = subCube.getWrapped(metadataWrapper);
                if (meta != null) {
                    boundToMetadata.setMetadata(meta);
                    reWrapObjs.add(obj);
                }
            }
        }
    }

    /**
     * Binds each collected node to a wrapper of the target cube, replacing the raw metadata set by
     * getReWrapObjects.
     */
    private void reWrap(PlanningEnvironment environment, CubeWrapper cube, ArrayList<IXQEQueryNode> reWrapObjs) {
        // put in the re-wrap versions of the metadata referenced by the expression nodes
        for (IXQEQueryNode obj : reWrapObjs) {
            V5BoundToMetadata boundToMetadata = (V5BoundToMetadata) obj;
            WrapMetadataObject.wrapDMRObject(environment, cube, boundToMetadata);
        }
    }

    /**
     * Returns the dimension that owns the filter, or null when the owner is missing or is not a
     * dimension; the introducing owner takes precedence over the plain owner.
     */
    private IDimension isEmbeddedFilter(V5DetailFilter v5DetailFilter) {
        IMetadata metadata = v5DetailFilter.getIntroducingFilterOwner();                
        if(metadata == null)             
            metadata = v5DetailFilter.getFilterOwner();  
        if (metadata != null && (metadata instanceof IDimension)) {
            return (IDimension) metadata;
        }
        return null;
    }

    /**
     * Collects the unique names of the dimensions of the hierarchies reached through the query's
     * bound model identifiers, as returned by the descendant search with DETAILFILTER as its extra
     * argument.
     */
    private Set<String> getProjectedDims(V5Query query) {
        IXQEQueryNode[] boundModelIdentifiers = query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true, V5NodeTypeEnum.DETAILFILTER);
        Set<String> dimNames = new HashSet<String>();

        for (int j = 0; j < boundModelIdentifiers.length; j++) {
            V5BoundModelIdentifier boundModelIdentifier = (V5BoundModelIdentifier) boundModelIdentifiers[j];
            IHierarchy hierarchy = boundModelIdentifier.getHierarchy();
            // Identifiers without a hierarchy contribute no dimension; the set removes duplicate
            // names.
            if (hierarchy != null) {
                dimNames.add(hierarchy.getDimension().getV5UniqueName());
            }
        }
        return dimNames;
    }
}
