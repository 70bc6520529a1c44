/*
 * Rebinds bound model identifiers in an MDX query over a CubeWrapper cube to the wrapper's
 * metadata, and wraps them so they evaluate as multidimensional expressions. passesNodeCondition
 * picks identifiers bound to a query item with no level. It rejects identifiers under a detail
 * filter pushed to the relational provider, and queries whose cube is not a CubeWrapper. apply
 * swaps in the wrapper's counterpart metadata and inserts function nodes above the identifier: a
 * members function for a level, or value and tuple functions for a member. apply casts the cube
 * without checking it, so it depends on passesNodeCondition having accepted the node.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5QueryToCogMDXQueryTransformationLibrary;

/**
 * When the MDX query is for a temporary cube (CubeWrapper) and the detail
 * filter is not pushed to the relational provider, this transformation updates
 * bound query items to multidimensional representations, i.e. wrapping within
 * level or member.
 */
public final class UpdateBoundQueryItemToLevel
    extends AbstractV5ToCogMDXTransformation {

    /**
     * Constructor.
     */
    public UpdateBoundQueryItemToLevel() {

        mName = "Update bound identifier with multi-dimensional level.";
        mPassNumbers = V5QueryToCogMDXQueryTransformationLibrary.ALLPASSES;
        // The casts to V5BoundModelIdentifier in both methods depend on bound model identifiers
        // being the only node type listed here.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    /** {@inheritDoc} */
    @Override
    public void apply(final IXQEQueryNode boundIdentifier,
                      final PlanningEnvironment environment) {

        IXQENodeFactory factory = environment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery) boundIdentifier.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        ICube cube = mdxQuery.getMDXFrom().getCube();

        V5BoundModelIdentifier v5BoundId =
            (V5BoundModelIdentifier) boundIdentifier;
        IMetadata metaData = v5BoundId.getMetadata();

        // Unchecked cast, valid only because passesNodeCondition rejected every cube that is not a
        // CubeWrapper.
        CubeWrapper cubeWrapper = (CubeWrapper) cube;
        IMetadata metaDataWrapper = cubeWrapper.getWrapper(metaData);

        // A query item with no counterpart in the wrapper cube is an internal error, so the
        // original binding is never kept.
        if (metaDataWrapper == null) {
             throw new XQERuntimeException(
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Metadata missing from cubeWrapper.");
        } else {
            // The identifier is rebound before any parents are inserted, so the new function nodes
            // wrap the rebound node.
            v5BoundId.setMetadata(metaDataWrapper);
        }
        // For a level wrapper, insertParent places a members function directly above the
        // identifier, turning the level into members(level).
        if (metaDataWrapper instanceof ILevel) {

            // LevelWrapper
            IXQEQueryNode v5MembersNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN);
            boundIdentifier.insertParent(v5MembersNode);

        } else if (metaDataWrapper.getObjectType() == MetadataType.MEMBER) {

            // MemberWrapper
            IXQEQueryNode parentNode = boundIdentifier.getParent();
            // A DATAITEM parent is skipped so the check below looks at the expression that
            // encloses the data item.
            if (parentNode.getType() == V5NodeTypeEnum.DATAITEM) {
                parentNode = parentNode.getParent();
            }
            IXQEQueryNode v5MembersNode;
            // When the member already sits inside a value function, only a tuple is inserted
            // between them, giving value(tuple(member)).
            if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN) {
                v5MembersNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
                boundIdentifier.insertParent(v5MembersNode);
            } else if (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN) {
                // Each insertParent goes directly above the identifier, so inserting value and
                // then tuple yields value(tuple(member)). If the parent is already a tuple
                // function, nothing is inserted.
                v5MembersNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
                boundIdentifier.insertParent(v5MembersNode);
                v5MembersNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
                boundIdentifier.insertParent(v5MembersNode);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode boundIdentifier,
                                       final PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // Detail filters pushed to the relational provider are left as they are
        CogMDXDetailFilter mdxDetailFilter =
            (CogMDXDetailFilter) boundIdentifier.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        // This filter check runs first, so the cube and metadata are never examined for
        // pushed-down filters.
        if (mdxDetailFilter != null && mdxDetailFilter.pushDetailFilterToRelationalProvider()) {
            traceNodeCondition(false,
                "The bound identifier do not need to be converted, the detail filter pushed to the relational provider.",
                    trace);
            return false;
        }

        MDXQuery mdxQuery = (MDXQuery) boundIdentifier.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        ICube cube = mdxQuery.getMDXFrom().getCube();
        // The null check is redundant with instanceof, which is false for null, but the result is
        // the same either way: a plain cube is left untouched.
        if (cube == null || !(cube instanceof CubeWrapper)) {
            traceNodeCondition(false,
                    "The MDX query is not for a temporary cube"
                        + " (CubeWrapper).", trace);
            return false;
        }

        IMetadata metaData =
            ((V5BoundModelIdentifier) boundIdentifier).getMetadata();

        // Only query items with no level qualify. For example, a query item whose getLevel()
        // returns a level is rejected and keeps its binding.
        if (metaData.getObjectType() == MetadataType.QUERY_ITEM
            && ((IQueryItem) metaData).getLevel() == null) {

            traceNodeCondition(true,
             "The bound identifier is for a query item to be wrapped within a level.",
                   trace);
            return true;
        } else {
            traceNodeCondition(false,
                    "The bound identifier is not a query item.", trace);
            return false;
        }
    }

}
