/*
 * Rewrites a bound member that feeds a children function, directly or through a data item, inside
 * a detail filter pushed to the relational provider. The rewrite takes out the data items and the
 * children function around the member. If the member's level has the "isManual" property set to
 * "true", the member is swapped for an identifier of the next level. Otherwise it becomes an
 * equality between its level and the member. That equality then replaces, or is joined by a
 * logical expression with, the nearest enclosing binary operator. checkNodeCondition accepts only
 * level-wrapped members in one of the two children-function shapes.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class UpdateBoundChildrenOfMemberToExpression extends Transformation
{
    public UpdateBoundChildrenOfMemberToExpression()
    {
        mName = "Update bound hierarchy with levels.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    @Override
    public void apply(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        // Rewrite the bound member used for its children into a comparison on its level
        updateBoundChildrenOfMemberToExpression(targetNode, planningEnvironment);
    }

    public static void updateBoundChildrenOfMemberToExpression(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        V5BoundMemberUniqueName boundId = (V5BoundMemberUniqueName) targetNode;
        // Data item ancestors are taken with the detail filter as anchor and extracted, so that
        // the parent taken next is the children function itself.
        IXQEQueryNode[] items = boundId.getAncestorsOfTypeWithAnchor(V5NodeTypeEnum.DATAITEM, OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        for (IXQEQueryNode item : items)
        {
            item.extract();
        }
        boundId.getParent().extract();
        // The cast is backed by checkNodeCondition, which accepts only LevelWrapper metadata.
        ILevel level = (ILevel) boundId.getMetadata();
        String isManualProp = (String) level.getProperty("isManual");
        // A missing property, or any value other than "true" ignoring case, uses the comparison
        // rewrite below.
        if (isManualProp != null && Boolean.parseBoolean(isManualProp))
        {
            ILevel nextLevel = level.getNextLevel();
            V5BoundModelIdentifier levelIdentifier = (V5BoundModelIdentifier) nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            levelIdentifier.setMetadata(nextLevel);

            boundId.exchange(levelIdentifier, true);
            return;
        }

        V5ComparisonExpression level1Exp = (V5ComparisonExpression) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        level1Exp.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
        // After insertParent and addChild, level1Exp holds the level identifier at index 0 and the
        // member at index 1.
        boundId.insertParent(level1Exp);

        V5BoundModelIdentifier level1 = (V5BoundModelIdentifier) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        level1.setMetadata(level);
        level1Exp.addChild(level1, 0);

        int logicalType = 0;
        int position = 0;
        // position records which operand of the nearest binary operator contains the comparison;
        // when there is no such operator, the direct parent is used and position stays 0.
        IXQEQueryNode booleanExp = level1Exp.getAncestorOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR);
        if (booleanExp != null)
        {
            IXQEQueryNode indexNode = level1Exp;
            while (indexNode.getParent() != booleanExp)
                indexNode = indexNode.getParent();
            position = booleanExp.getPositionOfChild(indexNode);
        }
        else
        {
            booleanExp = level1Exp.getParent();
        }

        // Position above 0 under an IN or an equality means the member was on the right-hand side,
        // as in x = children(m) or x IN (a, children(m)).
        if (position > 0
                && (booleanExp.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP || (booleanExp.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP && ((V5ComparisonExpression) booleanExp)
                        .getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL)))
        {
            // With just two operands the whole operator becomes level = m; with more, the
            // comparison is removed from the list and kept for the logical expression below.
            if (booleanExp.getNumberChildren() <= 2)
            {
                booleanExp.exchange(level1Exp.detach());
                return;
            }

            logicalType = 1;
            level1Exp.detach();
        }
        else
        {
            // In every other case the comparison is replaced in place by an identifier of the next
            // level, and the comparison moves to the logical expression.
            V5BoundModelIdentifier level2 = (V5BoundModelIdentifier) nodeFactory
                    .createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            ILevel nextLevel = level.getNextLevel();
            level2.setMetadata(nextLevel);
            level1Exp.exchange(level2);
        }

        // The logical expression gets subtype 1 when it comes from the multi-operand IN or
        // equality case, subtype 0 otherwise. It holds the comparison at index 0 and the original
        // operator after it.
        V5LogicalExpression logicalExpr = (V5LogicalExpression) nodeFactory
                .createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        logicalExpr.setSubType(logicalType);
        booleanExp.insertParent(logicalExpr);
        logicalExpr.addChild(level1Exp, 0);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode targetNode, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter) targetNode
                .getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

        // Only members inside a detail filter are considered.
        if (mdxDetailFilter == null)
        {
            traceNodeCondition(false, "The bound identifier is not within a detail filter.", trace);
            return false;
        }
        else if (mdxDetailFilter.pushDetailFilterToRelationalProvider() && checkNodeCondition(targetNode))
        {
            traceNodeCondition(true, "The bound identifier is for the children of a member to be converted.", trace);
            return true;
        }
        else
        {
            traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
            return false;
        }
    }

    public static boolean checkNodeCondition(IXQEQueryNode aNode)
    {
        IMetadata metadata = ((V5BoundMemberUniqueName) aNode).getMetadata();

        // Operator precedence groups the test as: the parent is a children function, or the parent
        // is a data item whose own parent is a children function.
        if (metadata != null && metadata instanceof LevelWrapper
                && (aNode.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN || aNode.getParent().getType() == V5NodeTypeEnum.DATAITEM
                        && aNode.getParent().getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN))
        {
            return true;
        }
        return false;
    }
}
