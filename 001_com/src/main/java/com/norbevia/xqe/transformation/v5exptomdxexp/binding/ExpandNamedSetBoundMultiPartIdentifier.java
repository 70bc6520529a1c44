/*
 * Turns a bound model identifier whose metadata is a cube named set, or a calculation of type
 * "namedSet", into the MDX node tree that the metadata's getSet call builds, and puts that tree in
 * the parent in place of the V5 node. passesNodeCondition admits such a node only while its
 * UNABLE_TO_EXPAND_NAMED_SET property is unset. apply sets that property when the set belongs to a
 * TMR cube or when getSet yields no node. A flagged node then fails this condition and meets the
 * condition of ReplaceNamedSetBoundMultiPartIdentifier instead. All work runs in pass 2 on
 * V5_EXP_BOUND_MODEL_IDENTIFIER nodes.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapPlanningException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Expand bound expressions using a cube namedSet into MDX expressions. If a namedSet cannot be
 * expanded an attribute is set on the node to allow ReplaceNamedSetBoundMultiPartIdentifier to
 * handle it.
 */

public final class ExpandNamedSetBoundMultiPartIdentifier extends AbstractV5ToCogMDXTransformation {

    /**
     * Property key shared with ReplaceNamedSetBoundMultiPartIdentifier; the conditions that read
     * it test only whether it is present, never the stored value.
     */
    public static final String UNABLE_TO_EXPAND_NAMED_SET = "unableToExpandNamedSet";
    private static final String TRUE_STR = "true";

    public ExpandNamedSetBoundMultiPartIdentifier() {
        mName = "Replace bound identifier with MDX expression.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        // The TMR check applies only to real named sets; a "namedSet" calculation goes straight to
        // expansion.
        if ((metaData.getObjectType() == MetadataType.NAMED_SET)) {
            INamedSet namedSet = (INamedSet) metaData;
            if (namedSet.getDimension().getCube().getType() == ICube.CubeTypeEnum.TMR) {
                // Flagging instead of throwing leaves the node in the tree so the BaseSet
                // transformation can still replace it.
                node.setPropertyValue(UNABLE_TO_EXPAND_NAMED_SET, TRUE_STR);
                return;
            } // Do not expand TMR named sets
        }
        // Null here means getSet failed with a planning exception or the metadata was neither a
        // calculation nor a named set.
        IXQEQueryNode newNode = createAbstractMDXNodeFromMetadata(environment, metaData, mdxQuery);
        if (newNode != null) {
            // The rollup aggregate is read from the old node after the exchange, so the
            // replacement keeps the aggregation the V5 node carried.
            node.getParent().exchangeChildNode(node, newNode, false);
            ((AbstractMDXNode) newNode).setRollupAggregate(((V5SimpleNode) node)
                    .getRollupAggregate());
        } else {
            node.setPropertyValue(UNABLE_TO_EXPAND_NAMED_SET, TRUE_STR);
        }
    }

    /**
     * Dispatches on metadata type to the getSet of ICalculation or INamedSet. An
     * XQEOlapPlanningException is traced and swallowed, so failure comes back as null, and callers
     * treat it as "cannot expand" rather than as an error. Any other metadata type also yields
     * null.
     */
    public static AbstractMDXNode createAbstractMDXNodeFromMetadata(PlanningEnvironment environment,
            IMetadata metaData,
            MDXQuery mdxQuery) {
        IXQEQueryNode newNode = null;
        try {
            if (metaData.getObjectType() == MetadataType.CALCULATION) {
                ICalculation namedSet = (ICalculation) metaData;
                newNode = namedSet.getSet(environment,
                        metaData.getConnection(),
                        mdxQuery);
            } else if ((metaData.getObjectType() == MetadataType.NAMED_SET)) {
                INamedSet namedSet = (INamedSet) metaData;
                newNode = namedSet.getSet(environment,
                        metaData.getConnection(),
                        mdxQuery);
            }
        } catch (XQEOlapPlanningException e) {
            XQETrace trace = environment.getTrace();
            traceExceptionMessage(e, trace);
        }

        // The cast expects getSet to return an AbstractMDXNode or null.
        return (AbstractMDXNode) newNode;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        // Null metadata is rejected first because the object-type calls below would throw a
        // NullPointerException on it.
        if (metaData == null) {
            traceNodeCondition(false, "Unable to replace bound object which is null.", trace);
            return false;
        }

        boolean status = false;
        StringBuilder msgStr = new StringBuilder("The node is");
        String s1 = "a cube namedSet.";

        // Example: a calculation with calcType "namedSet" and no flag passes; once apply has
        // flagged it, the same node fails and is traced as "The node is not a cube namedSet."
        if (metaData.getObjectType() == MetadataType.CALCULATION) {
            String calcType = ((ICalculation) metaData).getCalcType();
            if ((calcType.equals("namedSet"))
                    && (node.getPropertyValue(UNABLE_TO_EXPAND_NAMED_SET) == null)) {
                status = true;
            }
        } else if ((metaData.getObjectType() == MetadataType.NAMED_SET)
                && (node.getPropertyValue(UNABLE_TO_EXPAND_NAMED_SET) == null)) {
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
