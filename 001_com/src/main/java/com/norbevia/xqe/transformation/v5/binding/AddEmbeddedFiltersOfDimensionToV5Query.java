package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfDimension;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertSecurityFiltersForQSToDetail;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Moves a dimension's embedded, preview and security filters into the enclosing V5Query as
 * V5DetailFilter children, once per query and dimension.
 */
public class AddEmbeddedFiltersOfDimensionToV5Query extends Transformation {

    /**
     * Class constructor.
     */
    public AddEmbeddedFiltersOfDimensionToV5Query() {
        // set general info
        super();
        mName = "Add embedded filters of dimension to V5Query.";
        mPassNumbers = new int[] { 29 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * Apply this transformation to an IXQEQueryNode
     * @param node - bound model node whose dimension filters are added
     * @param environment - PlanningEnvironment, also provides the nodeFactory used to create nodes in this method.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        // Move all embedded, preview and security filters of the dimension into the V5Query node.

        V5BoundToMetadata v5BoundModelID = (V5BoundToMetadata)node;
        IMetadata metadata = v5BoundModelID.getMetadata();
        IDimension dimension = MetadataUtil.getDimension(metadata);
        if(dimension.isMeasuresDimension()) {
            IDimension targetDim = MetadataUtil.getTargetDim(dimension);
            // Only swap in the target when it is a different object and really a dimension;
            // otherwise the measures dimension itself keeps ownership of the filters.
            if (targetDim != dimension && targetDim.getObjectType() == MetadataType.DIMENSION) {
                dimension = targetDim;
            }
        }
        // Assumes the node sits under a V5Query; passesNodeCondition already dereferences that
        // ancestor, so a null here would fail there first.
        V5Query v5Query = (V5Query)(node.getAncestorOfType(V5NodeTypeEnum.QUERY));

        createV5DetailFiltersForEmbeddedOrPreview(dimension, dimension.getFilters(), v5Query, node, environment);
        // Preview filters apply only in design mode, mirroring the check in
        // canFiltersBeAddedToV5Query so the condition and the work agree.
        if(node.getGovernors().getDesignMode() == true) {
            createV5DetailFiltersForEmbeddedOrPreview(dimension, dimension.getPreviewFilters(), v5Query, node, environment);
        }
        createV5DetailFilterForSecurityFilters(dimension, dimension.getSecurityFilters(), v5Query, node, environment);
        // If the dimension on which filters have been added is a root member, we set the mandatory flag on its filters.
        if(isRootMemberInDetailFilterSlicer(node) == true) {
            setMandatoryOnExistingFilters(node);
        }
    }
    
    /**
     * Helper method to create V5DetailFilters from a set of filters
     * @param metadata metadata object the filters belong to
     * @param filters set of filters to create V5DetailFilters from
     * @param v5Query XQE source parse tree
     * @param node the node will be accessed for checking it's environment for design mode
     * @param environment XQE environment
     */
    public static void createV5DetailFiltersForEmbeddedOrPreview(IMetadata metadata, List<IEmbeddedFilter> filters, V5Query v5Query, IXQEQueryNode node, PlanningEnvironment environment) {
        for(IEmbeddedFilter filter:filters) {
            V5DetailFilter detailFilter = (V5DetailFilter) environment.getNodeFactory().createNode(V5NodeTypeEnum.DETAILFILTER);
            // if not in design mode, set "asNeeded" filters as optional.
            if (node.getGovernors().getDesignMode() != true) {
                // Value comparison, so any attribute value equal to "asNeeded" matches;
                // a missing attribute does not.
                if ("asNeeded".equals(filter.getApplyAttribute())) {
                    detailFilter.setUseProperty("optional");
                }
            }

            // The detail filter is attached before the expression is built because the expression
            // is created in its context; on failure it is detached again.
            v5Query.addChild(detailFilter);

            IXQEQueryNode v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(environment, filter, null, detailFilter);
            if(v5ValueExpression == null) {
                // Filters that produce no expression are dropped entirely rather than left as
                // empty detail filters.
                detailFilter.extract();
                continue;
            }
            IXQEQueryNode filterExpression = environment.getNodeFactory().createNode(V5NodeTypeEnum.FILTEREXPRESSION);
            filterExpression.setPropertyValue("expression", filter.getExpression());
            filterExpression.addChild(v5ValueExpression);

            detailFilter.setFilterOwner(metadata);
            // Nested filters inherit the outermost introducing owner: the ancestor's introducing
            // owner if set, otherwise its own owner, which starts the chain.
            V5DetailFilter ancestorDetailFilter = (V5DetailFilter)node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
            if(ancestorDetailFilter != null) {
                // if the containing DetailFilter already is tagged with an introducingFilterOwner, use that value
                IMetadata introducingFilterOwner = ancestorDetailFilter.getIntroducingFilterOwner();
                if (introducingFilterOwner == null) {
                // if there is no value, it is the first case of detail filters tracking.
                // get the owner from this detail filter and use this
                    introducingFilterOwner = ancestorDetailFilter.getFilterOwner();
                }
                detailFilter.setIntroducingFilterOwner(introducingFilterOwner);
            }
            detailFilter.setOriginalExpression(filter.getExpression());
            detailFilter.addChild(filterExpression);
        }
    }
    
    /**
     * Helper method to create V5DetailFilter from a set of filters for security
     * @param metadata metadata object the filters belong to
     * @param filters set of filters to create V5DetailFilters from
     * @param v5Query XQE source parse tree
     * @param node the node whose ancestor detail filter is looked up
     * @param environment XQE environment
     */
    public static void createV5DetailFilterForSecurityFilters(IMetadata metadata, List<IEmbeddedFilter> filters, V5Query v5Query, IXQEQueryNode node, PlanningEnvironment environment) {
        // An empty list adds nothing and creates no temporary filter list.
        if(filters.size()>0) {
            RMEmbeddedFilterList embeddedFilterList = (RMEmbeddedFilterList) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
            RMEmbeddedFilterList.createRMEmbeddedFiltersForSecurity(environment, filters, embeddedFilterList);
            // Pass number 1 is handed to the security conversion transformation, which is applied
            // directly rather than scheduled.
            int[] pn= {1};
            Transformation transformation = new ConvertSecurityFiltersForQSToDetail(pn);
            transformation.apply(embeddedFilterList, environment);

            if(embeddedFilterList.getChildren().length > 0) {
                IXQEQueryNode[] sqlLogicalNodes = embeddedFilterList.getDescendantsOfType(SQLNodeTypeEnum.SQLLOGICAL, false);
                
                for(IXQEQueryNode node2 : sqlLogicalNodes) {
                    SQLLogical sqlLogical = (SQLLogical)node2;
                    // we need to convert from SQLLogical to V5LogicalExpression node
                    V5LogicalExpression v5Logical = (V5LogicalExpression)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
                    // SQLLogical AND, OR and NOT map to V5 subtypes 0, 1 and 2; any other subtype
                    // leaves the new node at its default.
                    if(sqlLogical.getSubType() == SQLLogical.SubType.AND) {
                        v5Logical.setSubType(V5LogicalExpression.SUBTYPE_AND);
                    } else if(sqlLogical.getSubType() == SQLLogical.SubType.OR) {
                        v5Logical.setSubType(V5LogicalExpression.SUBTYPE_OR);
                    } else if(sqlLogical.getSubType() == SQLLogical.SubType.NOT) {
                        v5Logical.setSubType(V5LogicalExpression.SUBTYPE_NOT);
                    }
                    // The SQL logical nodes are replaced in place so the expression tree becomes
                    // V5 before it is moved under the detail filter.
                    sqlLogical.exchange(v5Logical, true);
                }
                // Only the first child's first expression becomes a detail filter; other children
                // of the list are not used.
                IXQEQueryNode v5ValueExpression = embeddedFilterList.getChild(0).getChild(0);
                if(v5ValueExpression != null) {
                    // Create a v5 detailFilter node
                    V5DetailFilter detailFilter = (V5DetailFilter) environment.getNodeFactory().createNode(V5NodeTypeEnum.DETAILFILTER);

                    detailFilter.setFilterOwner(metadata);

                    V5DetailFilter ancestorDetailFilter = (V5DetailFilter)node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
                    if(ancestorDetailFilter != null) {
                        // if the containing DetailFilter already is tagged with an introducingFilterOwner, use that value
                        IMetadata introducingFilterOwner = ancestorDetailFilter.getIntroducingFilterOwner();
                        if (introducingFilterOwner == null) {
                        // if there is no value, it is the first case of detail filters tracking.
                            introducingFilterOwner = ancestorDetailFilter.getFilterOwner();
                        }
                        detailFilter.setIntroducingFilterOwner(introducingFilterOwner);
                    }
                    v5Query.addChild(detailFilter);
                    IXQEQueryNode filterExpression = environment.getNodeFactory().createNode(V5NodeTypeEnum.FILTEREXPRESSION);
                    detailFilter.addChild(filterExpression);
                    // Attach the V5ValueExpression as a child
                    v5ValueExpression.move(filterExpression);
                }
            }
            // The temporary list is always unindexed, whether or not it produced a filter.
            embeddedFilterList.removeFromIndex();
        }
    }

    /**
     * Check whether the dimension has filters that can still be added to the V5Query
     * @param environment - PlanningEnvironment
     * @param dimension - dimension whose filters are checked
     * @param node - IXQEQueryNode that we are checking the condition for
     * @return boolean true if there are filters to add and they are not yet in the V5Query
     */
    private boolean canFiltersBeAddedToV5Query(PlanningEnvironment environment, IDimension dimension, IXQEQueryNode node) {
        // Order matters: an existing filter for this dimension stops the check before any
        // expression is built.
        V5Query v5Query = (V5Query)(node.getAncestorOfType(V5NodeTypeEnum.QUERY));
        int numberOfEmbeddedFilters = 0;
        // If any filter has already been added to the V5Query return false
        if(UnwindV5BoundModelId.filtersAlreadyAddedToV5Query(v5Query, dimension)) {
            return false;
        }

        List<IEmbeddedFilter> embeddedFilters = dimension.getFilters();
        if(embeddedFilters != null) {
            for(IEmbeddedFilter filter:embeddedFilters) {
                // Embedded filters count only if they yield an expression, matching the skip in
                // createV5DetailFiltersForEmbeddedOrPreview; preview and security lists count by
                // size alone.
                IXQEQueryNode v5ValueExpression = RQPUtilities.createV5ExpressionFromFilter(environment, filter);
                if(v5ValueExpression != null) {
                    numberOfEmbeddedFilters ++;
                }
            }
        }

        List<IEmbeddedFilter> previewFilters = null;
        if(node.getGovernors().getDesignMode() == true) {
            previewFilters = dimension.getPreviewFilters();
        }

        List<IEmbeddedFilter> securityFilters = dimension.getSecurityFilters();
        // If there isn't any filter on the dimension, return false
        if(   (embeddedFilters == null || numberOfEmbeddedFilters == 0)
                    && (previewFilters == null || previewFilters.size() == 0)
                    && (securityFilters == null || securityFilters.size() == 0)
            ) {
            return false;
        }

        return true;
    }

    /**
     * Check the node condition of this transformation
     * @param node - IXQEQueryNode that we are checking the condition for
     * @param environment - PlanningEnvironment
     * @return boolean true if the condition is met and this transformation should be applied
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        // check if in V5Selection
        V5Selection selection = (V5Selection)(node.getAncestorOfType(V5NodeTypeEnum.SELECTION));
        boolean bInSelection = selection != null;
        if(!bInSelection) {
            // outside a relational sub-query, a root member in a detail filter slicer also qualifies
            V5Query v5Query = (V5Query)(node.getAncestorOfType(V5NodeTypeEnum.QUERY));
            // A relational sub-query never takes the slicer path, so identifiers outside a
            // selection there are rejected.
            Object subQueryFlag = v5Query.getPropertyValue("relationalSubquery");
            if(subQueryFlag == null) {
                bInSelection = isRootMemberInDetailFilterSlicer(node);
            }
        }
        if(!bInSelection) {
            traceQueryCondition(false, "V5BoundModelIdentifier node is not within a V5Selection.", environment.getTrace());
            return false;
        }

        V5BoundToMetadata v5BoundModelID = (V5BoundToMetadata)node;
        IMetadata metadata = v5BoundModelID.getMetadata();
        if ( !( (metadata instanceof IQueryItemOfLevel) || 
                (metadata instanceof ILevel) ||
                (metadata instanceof IHierarchy) ||
                (metadata instanceof IMeasure) ||
                (metadata instanceof IQueryItemOfDimension)
                )
          ) {
            traceQueryCondition(false, "V5BoundModelIdentifier node is not a level, a query item of a level, an hierarchy, a measure, or query item of a dimension", environment.getTrace());
            return false;
        }

        IDimension dimension = MetadataUtil.getDimension(metadata);
        if(dimension == null) {
            traceQueryCondition(false, "Dimension is null.", environment.getTrace());
            return false;
        }

        // A measure dimension accessed via a shortcut is replaced by its target dimension.
        if(dimension.isMeasuresDimension() && dimension.isAccessedViaShortcut()) {
            IMetadata target = dimension.getShortcut().getTarget();
            if(target.getObjectType() == MetadataType.DIMENSION) {
                dimension = (IDimension)target;
            }
        }

        // If there are no filters to add or they have already been added to the V5Query return false
        if (!canFiltersBeAddedToV5Query(environment, dimension, node)) {
            // We need to make sure that filters in the user slicer are flagged mandatory.
            if(isRootMemberInDetailFilterSlicer(node) == true) {
                setMandatoryOnExistingFilters(node);
            }
            
            traceQueryCondition(false, "Dimension has no embedded filters or filters are already added in the V5Query.", environment.getTrace());
            return false;
        }

        return true;
    }
    
    /**
     * Check if the current node is a root member of a non-measures dimension
     * and it is in a detail filter slicer(s)
     * @param node V5BoundModelID node
     * @return true if it is such a member in a detail filter slicer
     */
    private boolean isRootMemberInDetailFilterSlicer(IXQEQueryNode node) {
        // Only node type 201117 can be a root member; 201116 always returns false.
        if (node.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME) {
            return false;
        }

        V5BoundToMetadata v5BoundModelID = (V5BoundToMetadata)node;
        IMetadata metadata = v5BoundModelID.getMetadata();
        IDimension dimension = MetadataUtil.getDimension(metadata);
        if(dimension == null || dimension.isMeasuresDimension() == true) {
            return false;
        }
        int[] types = {V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.SLICERMEMBERSET, V5NodeTypeEnum.V5_SLICER};
        // Directly inside a detail filter or one of the other two slicer node types counts
        // immediately.
        if(node.getAncestorOfTypes(types) != null) {
            return true;
        } else {
            // this is the case of model id is in query selection, we should check if the di is the one which is in the detail filter slicer
            IXQEQueryNode di = node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            if(di == null) {
                return false;
            }
            V5Query v5Query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            IXQEQueryNode[] children = v5Query.getChildrenOfTypes(types);
            for(IXQEQueryNode c : children) {
                IXQEQueryNode[] refs = c.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
                for(IXQEQueryNode ref : refs) {
                    V5BoundDataItemReference diRef = (V5BoundDataItemReference)ref;
                    // Query reference items are ignored; only a direct reference to this node's
                    // own data item matches.
                    if(!diRef.isQueryRefItem() && (di == diRef.getRefDataItem())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Set a flag mandatory on all detail filters
     * owned by the dimension of the node
     * @param node
     */
    private void setMandatoryOnExistingFilters(IXQEQueryNode node) {
        V5Query v5Query = (V5Query)(node.getAncestorOfType(V5NodeTypeEnum.QUERY));
        V5BoundToMetadata v5BoundModelID = (V5BoundToMetadata)node;
        IMetadata metadata = v5BoundModelID.getMetadata();
        IDimension dimension = MetadataUtil.getDimension(metadata);
        IXQEQueryNode[] v5DetailFilters = v5Query.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);
        for(IXQEQueryNode df : v5DetailFilters) {
            V5DetailFilter v5DetailFilter = (V5DetailFilter)df;
            // Owners are matched by compareTo on the node's own dimension, not on any target
            // dimension swapped in by apply.
            if(v5DetailFilter.getFilterOwner() != null && dimension.compareTo(v5DetailFilter.getFilterOwner())==0) {
                v5DetailFilter.setPropertyValue("DMRMandatoryEmbeddedFilter", Boolean.TRUE);
            }
        }
    }
}
