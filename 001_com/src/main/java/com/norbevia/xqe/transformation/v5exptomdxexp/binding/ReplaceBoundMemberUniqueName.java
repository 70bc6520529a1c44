/*
 * Replaces a bound member unique name node with an MDX base member made by the planning node
 * factory. The new member carries over the level, the external member unique name and the logical
 * name, and then takes the original node's place in its parent. It runs in pass 2 on
 * V5_EXP_BOUND_MEMBER_UNIQUE_NAME nodes and defines no node condition of its own.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Replace v5BoundMemberUniqueName with MDX expression.
 */

public final class ReplaceBoundMemberUniqueName extends AbstractV5ToCogMDXTransformation {

    public ReplaceBoundMemberUniqueName() {
        mName = "Replace bound member unique name with MDX expression.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQEQueryNode newNode;
        V5BoundMemberUniqueName bMun = (V5BoundMemberUniqueName) node;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The member is fully bound before it enters the tree; the rollup aggregate is copied
        // afterwards from the old node, which still holds it after the exchange.
        newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_MEMBER);
        ((BaseMember) newNode).bindLevel(bMun.getLevel());
        ((BaseMember) newNode).bindExternalName(bMun.getExternalMemberUniqueName());
        ((BaseMember) newNode).bindLogicalName(bMun.getLogical());

        node.getParent().exchangeChildNode(node, newNode, false);
        ((AbstractMDXNode) newNode).setRollupAggregate(((V5SimpleNode) node).getRollupAggregate());
    }
}
