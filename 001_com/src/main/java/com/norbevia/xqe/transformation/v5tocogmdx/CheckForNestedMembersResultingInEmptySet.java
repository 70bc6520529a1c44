/*
 * Removes a nested edge group whose members cannot meet its parent group's members: both groups
 * must be set functions of members from one level, and no member may appear in both, so the
 * nesting can only give an empty set. The node condition checks that shape and the lack of shared
 * members. Apply then records a planning warning and climbs through groups that are the sole edge
 * group of their parent. The highest such group is detached when it has sibling groups; when the
 * chain reaches the edge itself, it is replaced by an empty-set function on the member's
 * hierarchy.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5EmptySetFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles nested edge groups whose members from the same level do not
 * intersect, which results in an empty set.
 * 
 */
public final class CheckForNestedMembersResultingInEmptySet
    extends AbstractV5ToCogMDXTransformation
{

    public CheckForNestedMembersResultingInEmptySet()
    {
        super();
        mName = "Check for nested members from the same level that do not intersect.";
        // Runs only in pass 6, and only on edge group nodes.
        mPassNumbers = new int[]
        {
            6
        };
        // V5EdgeGroup nodes
        mTypes = new int[]
        {
            V5NodeTypeEnum.EDGEGROUP
        };
    }

    /**
     * Relies on passesNodeCondition having checked that this group and its parent each start with
     * a value set over a set function of members, so the casts and child lookups below do no type
     * checks of their own.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
    {
        String valueSet1 = ((V5ValueSet)aNode.getChild(0)).getRefDataItemProperty();
        String valueSet2 = ((V5ValueSet)aNode.getParent().getChild(0)).getRefDataItemProperty();
        // The warning names the parent group's data item first (valueSet2) and this group's own
        // second (valueSet1).
        ResponseMessage responseMessage = new ResponseMessage(1,
                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.WRN_EmptyNestingOnEdge, valueSet2, valueSet1);
        aEnv.getResponseMessageFolder().appendPlanningResponseMessage(responseMessage);
        V5EdgeGroup targetNode = (V5EdgeGroup)aNode;
        // Counts only edge group children, so a value set next to a group does not stop the climb.
        // Example: edge E holds only G1, which holds only G2 (this node). The loop moves up to G1,
        // then stops because E is not an edge group, and onlyChild stays true. Had E also held a
        // second group, onlyChild would be false at G1.
        boolean onlyChild = targetNode.getParent().
            getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1;
        while (onlyChild && 
               targetNode.getParent().getType() == V5NodeTypeEnum.EDGEGROUP)
        {
            targetNode = (V5EdgeGroup)targetNode.getParent();
            onlyChild = targetNode.getParent().
                getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1;
        }
        // With sibling groups, only this chain is removed; otherwise the whole chain up to the
        // edge becomes one empty-set node.
        if (!onlyChild)
            targetNode.detach();
        else
        {
            XQENodeFactory nodeFactory = aEnv.getNodeFactory();
            V5EmptySetFunction root = (V5EmptySetFunction)
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN);
            V5BoundModelIdentifier hier = (V5BoundModelIdentifier)
                nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            // The hierarchy comes from this node's own first member. It is reached by unwrapping
            // an optional data item around the set function and another around its first argument,
            // the same wrappers that getBoundMemberUniqueNamesInValueSet accepts.
            V5ValueSet valueSet = (V5ValueSet)aNode.getChild(0);
            IXQEQueryNode child = valueSet.getChild(0);
            if (child.getType() == V5NodeTypeEnum.DATAITEM)
            {
                // unwrap the wrapper node
                child = child.getChild(0);
            }
            child = child.getChild(0);
            if (child.getType() == V5NodeTypeEnum.DATAITEM)
            {
                // unwrap the wrapper node around the member
                child = child.getChild(0);
            }
            IHierarchy h = ((V5BoundMemberUniqueName)child).getHierarchy();
            hier.setMetadata(h);
            hier.setIdentifier(h.getV5UniqueName());
            root.addChild(hier);
            // Replaces the topmost group of the chain, not aNode, so every nested group beneath it
            // is dropped with it.
            targetNode.exchange(root, false);
        }
    }

    /**
     * Each check fails fast with its own trace reason. The order matters because later checks cast
     * children whose types earlier checks have confirmed.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode,
        PlanningEnvironment aEnv)
    {
        XQETrace trace = aEnv.getTrace();
        V5EdgeGroup targetNode = (V5EdgeGroup)aNode;
        if (targetNode.getParent() == null || targetNode.getParent().getType() != V5NodeTypeEnum.EDGEGROUP)
        {
            traceNodeCondition(false, "Group is not nested.", trace);
            return false;
        }
        if (targetNode.getNumberChildren() < 1)
        {
            traceNodeCondition(false, "Group has no children.", trace);
            return false;
        }
        if (targetNode.getAncestorOfType(V5NodeTypeEnum.EDGE) == null)
        {
            traceNodeCondition(false, "Group is not on an edge.", trace);
            return false;
        }
        if (targetNode.getChild(0).getType() != V5NodeTypeEnum.VALUESET)
        {
            traceNodeCondition(false, "Group does not consist of a value set with exactly one child.", trace);
            return false;
        }
        if (targetNode.getChild(0).getNumberChildren() != 1)
        {
            traceNodeCondition(false, "Group does not consist of a value set with exactly one child.", trace);
            return false;
        }
        List<V5BoundMemberUniqueName> muns = 
            getBoundMemberUniqueNamesInValueSet((V5ValueSet)targetNode.getChild(0));
        if(muns == null || muns.isEmpty())
        {
            traceNodeCondition(false, "Group does contain a set of MUNs from a single level", trace);
            return false;
        }
        if (targetNode.getParent().getChild(0).getType() != V5NodeTypeEnum.VALUESET)
        {
            traceNodeCondition(false, "Parent group has no value set.", trace);
            return false;                
        }
        List<V5BoundMemberUniqueName> munsParent = 
            getBoundMemberUniqueNamesInValueSet((V5ValueSet)targetNode.getParent().getChild(0));
        if(munsParent == null || munsParent.isEmpty())
        {
            traceNodeCondition(false, "parent group does contain a set of MUNs from a single level", trace);
            return false;
        }
        // Each helper list already shares a single level, so comparing the first elements compares
        // the two whole sets.
        if(!muns.get(0).getMetadata().equals(munsParent.get(0).getMetadata()))
        {
            traceNodeCondition(false, "Parent MUNs are not from the same level.", trace);
            return false;
        }
        // Any member present in both sets means the nesting can be non-empty, so the
        // transformation is not applied.
        for (V5BoundMemberUniqueName mun : munsParent)
        {
            for (V5BoundMemberUniqueName munOther : muns)
            {
                if(mun.isSameExpression(munOther, false))
                {
                    traceNodeCondition(false, "The two sets of members intersect", trace);
                    return false;
                }
            }
        }
        // Repeats the climb done in apply. When the chain of sole edge groups ends under something
        // other than an edge, the group is rejected, so the empty-set replacement in apply only
        // ever happens directly under an edge.
        V5EdgeGroup targetNode2 = (V5EdgeGroup)aNode;
        boolean onlyChild = targetNode2.getParent().
            getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1;
        while (onlyChild && 
               targetNode2.getParent().getType() == V5NodeTypeEnum.EDGEGROUP)
        {
            targetNode2 = (V5EdgeGroup)targetNode2.getParent();
            onlyChild = targetNode2.getParent().
                getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length == 1;
        }
        if (onlyChild && targetNode2.getParent().getType() != V5NodeTypeEnum.EDGE)
        {
            traceNodeCondition(false, "There is something wrong with the edge nesting.", trace);
            return false;
        }
        traceNodeCondition(true, "The transformation should be applied.", trace);
        return true;
    }

    /**
     * Returns the members only when the value set has one child that is a set function, optionally
     * inside a single-child data item. Every set argument, optionally inside a data item, must be
     * a member unique name whose metadata is a level equal to the others'. Any other shape gives
     * null. An empty set function gives an empty list, which callers also reject.
     */
    private List<V5BoundMemberUniqueName> 
    getBoundMemberUniqueNamesInValueSet(V5ValueSet aValueSet)
    {
        if(aValueSet.getNumberChildren() != 1)
            return null;
        IXQEQueryNode rootVisualExp = aValueSet.getChild(0);
        if(rootVisualExp.getType() == V5NodeTypeEnum.DATAITEM)
        {
            if(rootVisualExp.getNumberChildren() != 1)
                return null;
            rootVisualExp = rootVisualExp.getChild(0);
        }
            
        if(rootVisualExp.getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
            return null;
        V5SetFunction setExp = (V5SetFunction)rootVisualExp;
        IXQEQueryNode kid;
        List<V5BoundMemberUniqueName> res = new ArrayList<V5BoundMemberUniqueName>();
        IMetadata mdata = null;
        for (final IXQEQueryNode n : setExp.getChildren())
        {
            kid = n;
            if(kid.getType() == V5NodeTypeEnum.DATAITEM)
            {
                kid = kid.getChild(0);
            }
            if (kid.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)
                return null;
            final IMetadata tmpMdata = ((V5BoundMemberUniqueName)kid).getMetadata();
            if (tmpMdata.getDataType() != LevelType.LEVELTYPE)
                return null;
            // The first member fixes the level: arguments from levels L, L pass, while L then M
            // returns null.
            if(mdata == null)
                mdata = tmpMdata;
            else if (!mdata.equals(tmpMdata))
                return null;
            res.add((V5BoundMemberUniqueName)kid);
        }
        return res;
    }
}
