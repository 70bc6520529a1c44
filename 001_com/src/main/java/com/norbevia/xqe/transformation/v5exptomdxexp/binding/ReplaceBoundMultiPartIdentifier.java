/*
 * Replaces bound model identifiers whose metadata is a member, level, hierarchy or measures
 * dimension with the matching MDX base node, and leaves cube named sets to the two named-set
 * transformations. passesNodeCondition sorts metadata into three groups. The four structural types
 * pass. Query items, named sets and "namedSet" calculations are declined without error. Every
 * other type raises an unsupported-metadata error during the condition check itself. apply builds
 * the node through createAbstractMDXNodeFromMetadata and turns a null result into an error tagged
 * with the identifier text; throwOnFailure is also called by
 * ReplaceNamedSetBoundMultiPartIdentifier.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Replace bound expressions with MDX expressions. The exception to this is cube named-set
 * objects, which are processed by ExpandNamedSetBoundMultiPartIdentifier and
 * ReplaceNamedSetBoundMultiPartIdentifier.
 */

public final class ReplaceBoundMultiPartIdentifier extends AbstractV5ToCogMDXTransformation {

    public ReplaceBoundMultiPartIdentifier() {
        mName = "Replace bound identifier with MDX expression.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The enclosing query is used only as a parameter of the error raised for a non-measures
        // dimension.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        IXQEQueryNode newNode = null;
        try {
            newNode = createAbstractMDXNodeFromMetadata(environment, metaData, mdxQuery);
            // If newNode is null then the object was not supported.
            throwOnFailure(metaData, (newNode == null));
        } catch (XQERuntimeException e) {
            // The original XQERuntimeException is kept as the cause and rethrown under
            // PLN_UnableToReplaceBoundMultipartID with the identifier text.
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnableToReplaceBoundMultipartID,
                                          e,
                                          ((V5BoundModelIdentifier) node).getIdentifier());
        }
        // Reached only with a non-null node, because a null result has already thrown inside the
        // try block.
        node.getParent().exchangeChildNode(node, newNode, false);
        ((AbstractMDXNode) newNode).setRollupAggregate(((V5SimpleNode) node).getRollupAggregate());
    }

    /**
     * Throws XQEOlapUnsupportedQueryException naming the metadata's runtime class when condition
     * is true and does nothing otherwise, so callers pass their failure test as condition.
     */
    public static void throwOnFailure(IMetadata metaData, boolean condition) {
        if (condition) {
            String param = metaData.getClass().toString();
            throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnableToReplaceBoundObjectOfType,
                                                       param);
        }
    }

    public static AbstractMDXNode createAbstractMDXNodeFromMetadata(PlanningEnvironment environment,
            IMetadata metaData,
            MDXQuery mdxQuery) {
        IXQEQueryNode newNode = null;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Each structural type gets its own base node type, bound to the metadata object.
        if (metaData.getObjectType() == MetadataType.MEMBER) {
            newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
            ((BaseMember) newNode).bind((IMember) metaData);
        } else if (metaData.getObjectType() == MetadataType.LEVEL) {
            newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
            ((BaseLevel) newNode).bind((ILevel) metaData);
        } else if (metaData.getObjectType() == MetadataType.HIERARCHY) {
            newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
            ((BaseHierarchy) newNode).bind((IHierarchy) metaData);
        } else if (metaData.getObjectType() == MetadataType.DIMENSION) {
            // Throw EXCEPTION for non-measures
            if (((IDimension) metaData).isMeasuresDimension()) {
                // A measures dimension is expressed through its default hierarchy as a base
                // hierarchy node.
                newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_HIERARCHY);
                ((BaseHierarchy) newNode).bind(((IDimension) metaData).getDefaultHierarchy());
            } else {
                // Any other dimension fails with its V5 unique name and the enclosing query in the
                // message.
                String param = metaData.getV5UniqueName();
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedUseOfDimensionMetaObject,
                                                    param,
                                                    mdxQuery);
                throw new XQERuntimeException(message);
            }
        } else if (metaData.getObjectType() == MetadataType.CALCULATION) {
            // Calculations never produce a node here: "namedSet" and "macros" types return null,
            // and any other type throws at once. Example: "macros" gives condition false, so there
            // is no throw and null is returned; apply's own throwOnFailure then raises the error.
            String calcType = ((ICalculation) metaData).getCalcType();
            throwOnFailure(metaData,
                           (!calcType.equals("namedSet") &&
                                   !calcType.equals("macros")));
        }
        return (AbstractMDXNode) newNode;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();

        boolean status = false;
        StringBuilder msgStr = new StringBuilder("The node is");
        String s1 = "a property or a cube namedSet.";

        // Only these four types pass; all are handled by the branches of
        // createAbstractMDXNodeFromMetadata.
        if ((metaData.getObjectType() == MetadataType.MEMBER) ||
                (metaData.getObjectType() == MetadataType.LEVEL) ||
                (metaData.getObjectType() == MetadataType.HIERARCHY) ||
                (metaData.getObjectType() == MetadataType.DIMENSION)) {
            status = true;
        }

        if (status == true) {
            msgStr.append(" ").append("neither").append(" ").append(s1);
        } else {
            boolean unSupportedMetadata = true;
            // Query items are declined quietly, with a trace message only, so a property
            // transformation can still take them.
            if (metaData.getObjectType() == MetadataType.QUERY_ITEM) {
                traceNodeCondition(false,
                                   "QueryItem has not been updated with a level or measure",
                                   trace);
                return false;
            } else if (metaData.getObjectType() == MetadataType.CALCULATION) {
                String calcType = ((ICalculation) metaData).getCalcType();
                // Only "namedSet" calculations escape the error below; for example a "macros"
                // calculation throws with its object type name and V5 unique name.
                unSupportedMetadata = !calcType.equals("namedSet");
            } else if (metaData.getObjectType() == MetadataType.NAMED_SET) {
                traceNodeCondition(false,
                                   "NamedSets are processed by ReplaceNamedSetBoundMultiPartIdentifier.",
                                   trace);
                return false;
            }

            // Query items and named sets have already returned, so this is reached for any other
            // type and for calculations other than "namedSet".
            if (unSupportedMetadata) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMetadataType,
                                              metaData.getObjectType().name(),
                                              metaData.getV5UniqueName());
            }
            // Reached only for "namedSet" calculations, which leave status false.
            msgStr.append(" ").append("either").append(" ").append(s1);
        }
        traceNodeCondition(status, msgStr.toString(), trace);
        return status;
    }
}
