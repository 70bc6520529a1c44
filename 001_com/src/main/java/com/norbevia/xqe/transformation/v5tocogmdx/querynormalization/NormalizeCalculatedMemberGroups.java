/*
 * Splits an edge group whose value set holds a set or union-all that contains a calculated member
 * into sibling edge groups, one per leaf element. passesNodeCondition decides whether a set or
 * union node qualifies: it uses hasNestedLevelCalc for sets and shouldSetBeSplit for the
 * calculated-member check. apply then calls splitSetIntoEdgeGroups, which flattens nested
 * multi-element sets and union-alls recursively. Each new group gets a copy of the value set and
 * deep copies of the original nested edge groups. The first new group then replaces the original,
 * and the others are inserted right after it, in element order.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5UnionFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation is responsible for splitting edge groups based on the 
 * calculated member which exists in one of these edge groups.
 * A set or union-all of a value set that contains a calculated member is split
 * into one edge group per element. Each new edge group gets a copy of the value set
 * and copies of the nested edge groups of the original edge group.
 */


public final class NormalizeCalculatedMemberGroups extends AbstractV5ToCogMDXTransformation
{
    /**
     * Runs in pass 7 and is offered both plain set functions and union functions as candidate
     * nodes.
     */
    public NormalizeCalculatedMemberGroups()
    {
        mName = "Normalize calculated member edge groups.";
        mPassNumbers = new int[] { 7 };
        int[] aTypes = { V5ExpNodeTypeEnum.V5_EXP_SET_FCN, V5ExpNodeTypeEnum.V5_EXP_UNION_FCN };
        mTypes = aTypes;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode aSetExprNode, PlanningEnvironment aEnv)
    {
        // The node is the value set's only expression, so the parent is that value set and the
        // grandparent is the edge group to split, as checked in passesNodeCondition.
        IXQENodeFactory aFactory = aEnv.getNodeFactory();
        IXQEQueryNode aParent = aSetExprNode.getParent();
        IXQEQueryNode aEdgeGroupNode = aParent.getParent();
        List<IXQEQueryNode> nestedEdgeGroups = new ArrayList<IXQEQueryNode>();
        // Child 0 of the edge group is the value set itself, so collection starts at index 1 and
        // gathers only the nested edge groups that each new group must repeat.
        for(int i=1; i<aEdgeGroupNode.getNumberChildren(); ++i)
        {
            nestedEdgeGroups.add(aEdgeGroupNode.getChild(i));
        }
        
        List<IXQEQueryNode> aNewEdgeGroupNodes = new ArrayList<IXQEQueryNode>();
        // passesNodeCondition requires at least two children, and each child yields at least one
        // group, so the list holds two or more entries and the get(0) below cannot fail.
        splitSetIntoEdgeGroups(aFactory, aSetExprNode, aParent, nestedEdgeGroups,aNewEdgeGroupNodes);
        
        
        // The split groups are placed beside the original under its closest enclosing edge group,
        // or under the edge when the group is at top level.
        IXQEQueryNode aEdgeGroupParent = aEdgeGroupNode.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        if (aEdgeGroupParent == null)
        {
            aEdgeGroupParent= aEdgeGroupNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        }
        // The position is read before the exchange so that the remaining groups follow the
        // replacement in their original element order.
        int aInsertionPosition = aEdgeGroupParent.getPositionOfChild(aEdgeGroupNode) + 1;
        aEdgeGroupNode.exchange(aNewEdgeGroupNodes.get(0), false);
        aNewEdgeGroupNodes.remove(0);
        for(IXQEQueryNode anEdgeGroup:aNewEdgeGroupNodes)
        {
            aEdgeGroupParent.addChild(anEdgeGroup,aInsertionPosition);
            ++aInsertionPosition;
        }
    }


    /**
     * Appends one edge group per leaf element to aNewEdgeGroupNodes, in document order. For
     * example, set(a, union-all(b, c), d) yields four groups holding set(a), b, c and set(d).
     */
    private void splitSetIntoEdgeGroups(IXQENodeFactory aFactory, IXQEQueryNode aSetExprNode,
        IXQEQueryNode aValueSetNode, List<IXQEQueryNode> nestedEdgeGroups, 
        List<IXQEQueryNode> aNewEdgeGroupNodes)
    {
        for (IXQEQueryNode aMemberSetNode : aSetExprNode.getChildren())
        {
            int aTypeOfSetExpressionNode = aMemberSetNode.getType();
            // Only a set, or a union-all, with more than one element is flattened further; a
            // single-element set or a distinct union is kept whole as one element.
            if ((aMemberSetNode.getNumberChildren() > 1) && (aTypeOfSetExpressionNode == V5ExpNodeTypeEnum.V5_EXP_SET_FCN ||
            	(aTypeOfSetExpressionNode == V5ExpNodeTypeEnum.V5_EXP_UNION_FCN && ((V5UnionFunction)aMemberSetNode).getAll())))
            {
                splitSetIntoEdgeGroups(aFactory, aMemberSetNode,
                    aValueSetNode,nestedEdgeGroups, aNewEdgeGroupNodes);
            }
            else
            {
                // Copy the tree from the node down.
                
                IXQEQueryNode aEdgeGroupNode = aFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
                // The value set is copied without its expression, because it receives only the
                // copied element as its child.
                IXQEQueryNode aValueSetNodeCopy = aFactory.copyNode(aValueSetNode);
                IXQEQueryNode aSetExprCopy = aFactory.deepCopyNode(aMemberSetNode);
                
                // An element taken from a set function is wrapped in a new one-element set, so the
                // value set still holds a set. Elements taken from a union-all are added directly.
                if (aSetExprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
                {
                    // Wrap the copy in a new set.
                    IXQEQueryNode aNestedSetExpressionNode = aFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
                    aSetExprCopy.insertParent(aNestedSetExpressionNode);
                    aSetExprCopy = aNestedSetExpressionNode;
                }
                aValueSetNodeCopy.addChild(aSetExprCopy);
                aEdgeGroupNode.addChild(aValueSetNodeCopy);
                
                // Every new group gets its own deep copy of each nested edge group, so later
                // transformations on one group do not affect the others.
                for (IXQEQueryNode nestedEdgeGroup : nestedEdgeGroups)
                {
                    IXQEQueryNode nestedEdgeGroupCopy = aFactory.deepCopyNode(nestedEdgeGroup);
                    aEdgeGroupNode.addChild(nestedEdgeGroupCopy);
                }
                aNewEdgeGroupNodes.add(aEdgeGroupNode);
            }
        }
    }


    /**
     * {@inheritDoc} In addition the node has to be within a value set of an edge group,
     * have more than one child, and contain a calculated member that requires splitting.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aSetExprNode, PlanningEnvironment aEnv)
    {
        XQETrace  aTrace = aEnv.getTrace();
        IXQEQueryNode aParent = aSetExprNode.getParent();
        if(aParent.getType()!=V5NodeTypeEnum.VALUESET)
        {
            traceQueryCondition(false,"The node is not a child of a V5ValueSet.",aTrace);
            return false;
        }
        IXQEQueryNode aGrandParent = aParent.getParent();
        if(aGrandParent.getType()!=V5NodeTypeEnum.EDGEGROUP)
        {
            traceQueryCondition(false,"The node is not a grandchild of a V5EdgeGroup.",aTrace);
            return false;
        }
        // A top-level edge group qualifies only when the set references a bound member set; even
        // then, a set function is later rejected because hasNestedLevelCalc needs an enclosing
        // edge group.
        if (aGrandParent.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP) == null)
        {
            IXQEQueryNode [] aNestedReportExprs = aSetExprNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);
            if (aNestedReportExprs == null || aNestedReportExprs.length == 0)
            {
                traceQueryCondition(false,"The node is not within a nested edge group.",aTrace);
                return false;
            }
        }
        // A single-element set gives nothing to split.
        if(aSetExprNode.getNumberChildren() <= 1)
        {
            traceQueryCondition(false,"The node doesn't have at least 2 children.",aTrace);
            return false;
        }

        if(aSetExprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
        {
            // A set is only split when it contains a calculation on a nested level.
            if (hasNestedLevelCalc(aSetExprNode, (V5EdgeGroup) aGrandParent) == false)
            {
                traceQueryCondition(false,"The node is a set and does not contain a nested level calc.",aTrace);
                return false;
            }
        }
        
        if ( shouldSetBeSplit(aSetExprNode) == false )
        {
            traceQueryCondition(false,"The node doesn't have a child with a calculated member " +
            "which requires normalization.",aTrace);
            return false;
        }
        traceQueryCondition(true,"The set contains a calculated member which needs to be normalized.", aTrace);
        return true;
    }
    
    /**
     * Returns true if any member function in the set projects a shell hierarchy or overlaps the
     * hierarchies of the enclosing edge group's value set; it is false when there is no enclosing
     * edge group.
     */
    private boolean hasNestedLevelCalc(IXQEQueryNode aSetNode, V5EdgeGroup aEdgeGroupNode)
    {
        V5EdgeGroup aNestedReportExpr = (V5EdgeGroup) aEdgeGroupNode.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        if (aNestedReportExpr == null)
        {
            return false;
        }
        // The enclosing group's first child is taken as its value set, and its hierarchy info
        // serves as the reference for the overlap test.
        MDXHierInfo aRefInfo = ((V5ValueSet)aNestedReportExpr.getChild(0)).getHierarchyInfo();
        
        // Member functions are searched at any depth, so a calculation nested inside sub-sets also
        // counts.
        IXQEQueryNode [] aCalcs = aSetNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
        
        V5MemberFunction aCalc;
        MDXHierInfo aCurrHierInfo;
        for ( IXQEQueryNode aCalcNode : aCalcs )
        {
            aCalc = (V5MemberFunction) aCalcNode;
            aCurrHierInfo = aCalc.getHierarchyInfo();
            
            if ( aCurrHierInfo.projectsShellHierarchy() )
            {
                return true;
            }
            
            if ( aCurrHierInfo.projectedHierarchiesOverlap(aRefInfo) )
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * A set should be split if it is not a distinct union and contains, directly
     * or within a nested set or union, a calculated member.
     * 
     * @param aSetExprNode The set being considered.
     * @return whether the set should be split by considering the calculated members 
     *         in the set.
     */
    private boolean shouldSetBeSplit(IXQEQueryNode aSetExprNode)
    {
        // Recursion applies the same distinct-union rule at every level, so a calculated member
        // inside a nested distinct union never triggers a split.
        boolean aSplitSet = false;
        
        // Distinct unions are not split.
        if (aSetExprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_UNION_FCN && !((V5UnionFunction)aSetExprNode).getAll())
            return aSplitSet;
       
        for ( IXQEQueryNode aChild : aSetExprNode.getChildren() )
        {
            switch ( aChild.getType() )
            {
                case V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN :
                    aSplitSet = true;
                    break;
                case V5ExpNodeTypeEnum.V5_EXP_SET_FCN : 
                case V5ExpNodeTypeEnum.V5_EXP_UNION_FCN :
                    // The result of a nested set or union replaces the flag; a true result returns
                    // at once, so no later child can reset it.
                    aSplitSet = shouldSetBeSplit(aChild);
                    break;
                default:
                    break;
            }
            
            if  ( aSplitSet )
            {
                return aSplitSet;
            }
        }
        return aSplitSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode aValueSetNode, PlanningEnvironment aEnv)
    {
        // Adds no query-level rule of its own beyond the inherited check.
        boolean aCondition = super.passesQueryCondition(aValueSetNode,aEnv);
        return aCondition;
    }
}
