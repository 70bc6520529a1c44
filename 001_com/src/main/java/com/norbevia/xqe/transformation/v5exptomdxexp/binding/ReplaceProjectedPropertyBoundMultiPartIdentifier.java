/*
 * Replaces a bound model identifier with an MDX members expression for its level or hierarchy.
 * This applies when the metadata is a property query item tied to a level or hierarchy and the
 * identifier is projected by its parent. Inside an aggregate within or break clause, the members
 * expression alone replaces the node. Elsewhere it becomes the first child of a projected-property
 * node, whose second child is the bound property and which can carry a refDataItem name.
 * passesNodeCondition combines the two public static tests, isValidPropertyQueryItem and
 * isProjectedV5BoundModelIdentifier.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Replace bound expressions whose meta-objects are properties and whose query nodes are
 * projected, with an MDX expression built from the members of the property's level (or
 * hierarchy) and the property itself.
 */
public final class ReplaceProjectedPropertyBoundMultiPartIdentifier extends
        AbstractV5ToCogMDXTransformation {

    public ReplaceProjectedPropertyBoundMultiPartIdentifier() {
        mName = "Replace Bound Identifier Associated To a Projected Property.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQEQueryNode newNode = null;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // passesNodeCondition admits only QUERY_ITEM metadata, which matches this cast for nodes
        // that reach apply.
        IQueryItem metaData = (IQueryItem) ((V5BoundModelIdentifier) node).getMetadata();

        BaseProperty baseProperty = (BaseProperty) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_PROPERTY);
        baseProperty.bind(metaData);

        IXQEQueryNode membersNode = null;
        // The level is preferred; the hierarchy is used only without a level, and
        // isValidPropertyQueryItem requires one of the two to be non-null.
        if (metaData.getLevel() != null) {
            membersNode = MDXBuilder.buildMDXMembersExpr(nodeFactory, metaData.getLevel());
        } else {
            membersNode = MDXBuilder.buildMDXMembersExpr(nodeFactory, metaData.getHierarchy());
        }

        // Aggregate clauses use only the member set, not the property values.
        if (node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE ||
                node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
            newNode = membersNode;
        } else {
            // Child order matters: the members expression first, then the property.
            newNode = nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY);
            newNode.addChild(membersNode);
            newNode.addChild(baseProperty);

            // The node's own refDataItem takes precedence over the one on a parent reference.
            String name = (String) node.getPropertyValue("refDataItem");
            if (!(metaData instanceof LevelWrapper.DynamicPropertyWrapper)) {
                // dynamic properties do not take the data item name from the parent reference
                if (node.getParent() != null
                        && node.getParent().getType() == V5NodeTypeEnum.DATAITEMREF) {
                    // The cast is guarded by the DATAITEMREF type check just above.
                    V5DataItemRef ref = (V5DataItemRef) node.getParent();
                    // A missing data type is only accepted for relational crosstab queries.
                    RSAPIDataItem rsapiRefDataItem = (RSAPIDataItem) ref
                            .getPropertyValue("RSAPIRefDataItem");
                    if (!((MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY)).isRelationaCrosstab()
                            && rsapiRefDataItem.getDataType() == null) {
                        throw new IllegalStateException();
                    }

                    // Fall back to the data item name of the reference.
                    if (name == null) {
                        name = (String) ref
                                .getPropertyValue("refDataItem");
                    }
                }
            }
            // Without any name the property is left unset, for example a dynamic property whose
            // node has no refDataItem.
            if (name != null) {
                newNode.setPropertyValue("refDataItem", name);
            }
        }

        node.getParent().exchangeChildNode(node, newNode, false);
        ((AbstractMDXNode) newNode).setRollupAggregate((((V5SimpleNode) node)
                .getRollupAggregate()));
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        boolean isProperty = isValidPropertyQueryItem(metaData);

        if (!isProperty) {
            traceNodeCondition(false, "The bound object is a not a property", trace);
            return false;
        }

        boolean isProjected = isProjectedV5BoundModelIdentifier(node);

        if (isProjected) {
            traceNodeCondition(true, "The bound object is a projected property", trace);
            return true;
        }

        traceNodeCondition(false, "The bound object is a not a projected property", trace);
        return false;
    }

    /**
     * @return true if the bound identifier is projected by its parent
     */
    public static boolean isProjectedV5BoundModelIdentifier(IXQEQueryNode node) {
        // A set parent decides for itself; data item references, value sets and aggregate within
        // or break clauses always count as projected, and any other parent type does not.
        IXQEQueryNode parent = node.getParent();
        boolean isProjected = false;
        if (parent.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
            // For set expressions the set decides whether this operand is projected.
            if (((AbstractV5Set) parent).isProjected((V5SimpleNode) node)) {
                isProjected = true;
            }
        } else if (parent.getType() == V5NodeTypeEnum.DATAITEMREF ||
                parent.getType() == V5NodeTypeEnum.VALUESET) {
            isProjected = true;
        }
        else if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE ||
                parent.getType() == V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) {
            isProjected = true;
        }
        return isProjected;
    }

    /**
     * Check to make sure that the QueryItem is a property and the level or hierarchy are not null.
     */
    public static boolean isValidPropertyQueryItem(IMetadata metaData) {
        boolean isProperty = false;
        // Only property query items qualify, and they need a level or hierarchy so that a members
        // expression can be built from them.
        if (metaData.getObjectType() == MetadataType.QUERY_ITEM) {
            IQueryItem queryItem = (IQueryItem) metaData;
            if (queryItem.isProperty() &&
                    (queryItem.getLevel() != null || queryItem.getHierarchy() != null)) {
                isProperty = true;
            }
        }
        return isProperty;
    }
}
