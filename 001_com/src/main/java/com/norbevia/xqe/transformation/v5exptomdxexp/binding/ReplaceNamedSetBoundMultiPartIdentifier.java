/*
 * Replaces a bound model identifier that refers to a cube named set with an MDX BaseSet node. The
 * BaseSet is bound to the set's hierarchy, unique name and levels. This handles named sets that
 * ExpandNamedSetBoundMultiPartIdentifier flagged as unexpandable. passesNodeCondition accepts
 * every NAMED_SET node, but a "namedSet" calculation only once the UNABLE_TO_EXPAND_NAMED_SET flag
 * is present. Before building, apply rejects metadata that is not an INamedSet and refuses a
 * measures-dimension named set projected directly as a data item value. It then swaps the BaseSet
 * into the parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Replace bound expressions using a cube namedSet which ExpandNamedSetBoundMultiPartIdentifier was
 * unable to replace with an OLAP BaseSet node.
 */

public final class ReplaceNamedSetBoundMultiPartIdentifier extends AbstractV5ToCogMDXTransformation {

    public ReplaceNamedSetBoundMultiPartIdentifier() {
        mName = "Replace bound identifier with an OLAP BaseSet node.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        // A "namedSet" calculation that is not an INamedSet (a wrapped one) has no hierarchy or
        // levels for a BaseSet, so it fails as an unsupported bound object.
        ReplaceBoundMultiPartIdentifier.throwOnFailure(metaData, !(metaData instanceof INamedSet));
        // Must come after the INamedSet check, because it casts the metadata unconditionally.
        checkForInvalidProjectedMeasureSet(node, metaData);

        IXQEQueryNode newNode = createAbstractMDXNodeFromMetadata(environment, metaData, mdxQuery);
        if (newNode != null) {
            node.getParent().exchangeChildNode(node, newNode, false);
            ((AbstractMDXNode) newNode).setRollupAggregate(((V5SimpleNode) node)
                    .getRollupAggregate());
        } else {
            // An internal error is raised when no BaseSet was produced, leaving the tree
            // unchanged.
            node.throwInternalError("");
        }
    }

    /**
     * Verify if a user is trying to project a namedSet corresponding to a Measure Dimension
     * as an expression.
     */
    private void checkForInvalidProjectedMeasureSet(IXQEQueryNode node, IMetadata metaData) {
        // apply has already rejected metadata that is not an INamedSet.
        INamedSet namedSet = (INamedSet) metaData;
        // Only named sets of a measures dimension are checked; all others return with no effect.
        if (!namedSet.getDimension().isMeasuresDimension()) {
            return;
        }

        V5DataItemRef v5DataItemRef = (V5DataItemRef) node
                .getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
        String dataItemName = null;
        boolean isDetailFilter = false;

        // Inside a detail filter the data item name stays null, so the error message falls back to
        // the reference's name.
        isDetailFilter = (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) != null) ? true : false;
        // If not a Details Filter, take the name of the enclosing data item.
        if (!isDetailFilter) {
            V5DataItem v5DataItem = (V5DataItem) ASTUtil
                    .getFirstNodeOfTypeFromAncestorQueryLineage(node, V5NodeTypeEnum.DATAITEM);
            if (v5DataItem != null) {
                dataItemName = v5DataItem.getNameProperty();
            }
        }

        // The check applies only when the node sits under a data item reference.
        if (v5DataItemRef != null) {
            V5ValueSet valueSet = (V5ValueSet) node
                    .getAncestorOfType(V5NodeTypeEnum.VALUESET);
            // When the value set names a referenced data item, no error is raised.
            if (valueSet.getRefDataItemProperty() == null) {
                // Walk up to the V5DataItemRef as long as only set expressions are crossed.
                // If the reference is reached, the measure set is projected directly.
                IXQEQueryNode ancestor = node.getParent();
                // The walk stops at the reference or at the first ancestor that is not a set
                // expression. Example: reference, then a set expression, then this node reaches
                // the reference and throws; reference, then a function, then this node stops at
                // the function and passes.
                while (ancestor != v5DataItemRef) {
                    if (!ancestor.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
                        break;
                    }
                    ancestor = ancestor.getParent();
                }
                if (ancestor == v5DataItemRef) {
                    // The enclosing data item's name takes precedence; the reference's data item
                    // name is the fallback.
                    if (dataItemName == null) {
                        dataItemName = v5DataItemRef.getDataItemRefProperty();
                    }
                    throw
                      new XQERuntimeException(XQEMessageKeys.
                                                PLN_UnsupportedMeasureSetExpressionInDetailColumn,
                                              dataItemName);
                }
            }
        }
    }

    /**
     * Static and cast without a check, so callers must pass an INamedSet, as apply makes sure
     * before calling.
     */
    public static AbstractMDXNode createAbstractMDXNodeFromMetadata(PlanningEnvironment environment,
            IMetadata metaData,
            MDXQuery mdxQuery) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        INamedSet namedSet = (INamedSet) metaData;
        BaseSet baseSet = (BaseSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_SET);
        baseSet.bindHierarchy(namedSet.getHierarchy());
        baseSet.bindExternalName(namedSet.getUniqueName());
        // Copying the set's levels gives the BaseSet level information alongside its hierarchy and
        // unique name.
        baseSet.setLevelInfo(namedSet.getLevels());
        return baseSet;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();

        boolean status = false;
        StringBuilder msgStr = new StringBuilder("The node is");
        String s1 = "a cube namedSet whose definition we are unable to expand.";

        // A "namedSet" calculation needs the flag from ExpandNamedSetBoundMultiPartIdentifier,
        // while a NAMED_SET passes whether flagged or not. For example, an unflagged NAMED_SET
        // node meets both this condition and the expansion condition.
        if (metaData.getObjectType() == MetadataType.CALCULATION) {
            String calcType = ((ICalculation) metaData).getCalcType();
            if ((calcType.equals("namedSet"))
                    && (node.getPropertyValue(ExpandNamedSetBoundMultiPartIdentifier.UNABLE_TO_EXPAND_NAMED_SET) != null)) {
                status = true;
            }
        } else if (metaData.getObjectType() == MetadataType.NAMED_SET) {
            status = true;
        }

        if (status == false) {
            msgStr.append(" ").append("not").append(" ").append(s1);
        } else {
            msgStr.append(" ").append(s1);
        }

        traceNodeCondition(status, msgStr.toString(), trace);

        return status;
    }
}
