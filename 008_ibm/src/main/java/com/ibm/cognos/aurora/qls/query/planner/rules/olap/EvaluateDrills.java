/*
 * Turns drill-down and drill-up set functions inside an OLAP selection specification into MDX set
 * expressions in pass 0. apply scans the selection's SET_FUNCTION children. For a drill, it reads
 * the context members and the showParentMembers flag, removes the children ahead of the drill, and
 * replaces the drill node with an MDX tree. That tree is built by singleMemberDrill for one
 * member, or by multipleMembersDrilldown or multipleMembersDrillup for several. The selection's
 * "evaluated" property, checked by passesNodeCondition, is set when there are no set functions or
 * when a non-drill set function is met, and this stops the rule from matching that node again.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ESetFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXHierarchize;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;

/**
 * Drills appear as SetFunctions and need to be "evaluated" in order to generate the proper MDX
 * child nodes
 * 
 */
public class EvaluateDrills extends OLAPQueryRule {
    /**
     * Property key marking a selection specification whose set functions have been handled; its
     * presence with any value makes passesNodeCondition reject the node.
     */
    private static final String EVALUATED = "evaluated";

    public EvaluateDrills() {
        mName = "Evaluate drill up and down actions";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { QueryNodeTypeEnum.SELECTIONSPEC };
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!hasOLAPDataSource(node)) {
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }

        // Any non-null value counts as evaluated; apply stores Boolean.TRUE.
        Object o = node.getPropertyValue(EVALUATED);
        if (o == null) {
            traceNodeCondition(true, "Drills need to be evaluated.", trace);
            return true;
        }
        traceNodeCondition(false, "Drills have been evaluated.", trace);
        return false;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode[] children = node.getChildrenOfType(QueryNodeTypeEnum.SET_FUNCTION);
        // A selection with no set functions is marked at once, so the rule does not revisit it.
        if (children == null || children.length == 0) {
            node.setPropertyValue(EVALUATED, Boolean.TRUE);
            return;
        }

        for (int i = 0; i < children.length; i++) {
            IXQEQueryNode aNode = children[i];
            if (aNode.getType() == QueryNodeTypeEnum.SET_FUNCTION) {
                SetFunction setFunction = (SetFunction) aNode;
                if (setFunction.getFunctionType() == ESetFunction.DRILLDOWN
                        || setFunction.getFunctionType() == ESetFunction.DRILLUP) {
                    // The context holds the members being drilled; a null context ends the rule
                    // with an IllegalStateException.
                    IMember[] members = setFunction.getContext();

                    if (members == null) {
                        throw new IllegalStateException();
                    } else {
                        Boolean includeParentObj = setFunction.getBooleanPropertyValue("showParentMembers");
                        // A missing showParentMembers property is treated as false.
                        boolean includeParent = includeParentObj != null && includeParentObj.booleanValue();

                        if (members != null) {
                            // remove the children that precede the drill
                            int childPos = node.getPositionOfChild(setFunction);
                            removeAllChildNodesBefore(node, childPos);

                            // Dispatch on the context size: one member uses plain Children, Parent
                            // and Siblings expressions, while several go through Generate over
                            // CurrentMember. An empty context matches neither branch and leaves
                            // the drill node unchanged.
                            if (members.length == 1) {
                                singleMemberDrill(nodeFactory, setFunction, aNode, members, includeParent);
                            } else if (members.length > 1) { // need to evaluate multiple members
                                if (setFunction.getFunctionType() == ESetFunction.DRILLDOWN) {
                                    multipleMembersDrilldown(nodeFactory, setFunction, aNode, members, includeParent);
                                } else if (setFunction.getFunctionType() == ESetFunction.DRILLUP) {
                                    multipleMembersDrillup(nodeFactory, setFunction, aNode, members, includeParent);
                                }
                            }
                        }
                    }
                } else {
                    // Meeting a non-drill set function marks the whole selection as evaluated,
                    // even if drills appear among its other children.
                    node.setPropertyValue(EVALUATED, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * Rewrites a one-member drill in place: the set function is exchanged for an MDX set, which is
     * filled from the member's unique name. For member M, drill down gives {M, Children(M)}, or
     * {Parent(M), M} when M is a leaf. Drill up gives {Parent(Parent(M)), Siblings(Parent(M))}. In
     * each case the first element is present only when includeParent is true.
     */
    private void singleMemberDrill(XQENodeFactory nodeFactory, SetFunction setFunction, IXQEQueryNode node, IMember[] members, boolean includeParent) {
        // remove the children that precede the drill
        int childPos = node.getPositionOfChild(setFunction);
        removeAllChildNodesBefore(node, childPos);
        
        IXQEQueryNode set = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        // After the exchange the new set occupies the drill's place, so the children added below
        // it form the drill result.
        setFunction.exchange(set);

        BaseMember member = createBaseMemberFromMUN(nodeFactory, members[0].getUniqueName());
        IXQEQueryNode mdxSetFunction = null;
        if (setFunction.getFunctionType() == ESetFunction.DRILLDOWN) {
            // A member with no child members is treated as a leaf: Children would return nothing,
            // so the leaf itself is kept instead, with its parent when asked.
            if (members[0].getChildMembers().size() != 0) {
                if (includeParent) {
                    // A separate BaseMember is built for each place the member appears in the
                    // tree.
                    BaseMember parentMember = createBaseMemberFromMUN(nodeFactory, members[0].getUniqueName());
                    set.addChild(parentMember);
                }
                mdxSetFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_CHILDREN);
                mdxSetFunction.addChild(member);
                set.addChild(mdxSetFunction);
            } else { // No children to drill to, means this is a leaf member
                if (includeParent) {
                    IXQEQueryNode parent = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
                    set.addChild(parent);
                    parent.addChild(member);
                }
                
                // add the leaf
                member = createBaseMemberFromMUN(nodeFactory, members[0].getUniqueName());
                set.addChild(member); 
            }
        } else {
            // Drill up shows the member's parent together with the parent's siblings;
            // includeParent adds the grandparent, Parent(Parent(M)), ahead of them.
            if (includeParent) {
                IXQEQueryNode parentOfParent = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
                set.addChild(parentOfParent);
                
                IXQEQueryNode parent = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);                
                parentOfParent.addChild(parent);
                BaseMember grandparentMember = createBaseMemberFromMUN(nodeFactory, members[0].getUniqueName());
                parent.addChild(grandparentMember);
            }

            mdxSetFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SIBLINGS);
            IXQEQueryNode parent = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
            mdxSetFunction.addChild(parent);
            parent.addChild(member);
            set.addChild(mdxSetFunction);
        }
    }

    /**
     * Drills down on several members of one hierarchy by splitting them into non-leaf and leaf
     * sets and running a Generate over each. For non-leaf members the per-member set is
     * {CurrentMember.Children}, preceded by CurrentMember when showParentMember is set. For leaf
     * members it is {CurrentMember}, preceded by Parent(CurrentMember) when that flag is set. The
     * result sits under a Hierarchize that replaces the set function, so members come back in
     * hierarchy order.
     */
    private void multipleMembersDrilldown(XQENodeFactory nodeFactory, SetFunction setFunction, IXQEQueryNode selectionSpec, IMember[] members, boolean showParentMember) {
        MDXHierarchize mdxHierarchize = (MDXHierarchize) nodeFactory.createNode(QueryNodeTypeEnum.MDX_HIERARCHIZE);
        setFunction.exchange(mdxHierarchize);

        // Leaf and non-leaf members are treated differently since leaf members have no
        // children to drill to.
        IXQEQueryNode nonLeaf = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        IXQEQueryNode leaf = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);

        IHierarchy hierarchy = null;
        // Create the initial set of members to drill down on.
        for (IMember member : members) {
            if (hierarchy == null) {
                hierarchy = member.getHierarchy();
            }

            // Hierarchies are compared by reference against the first member's. A member from any
            // other hierarchy aborts with EXE_UnsupportedDrillContext, because the CurrentMember
            // expressions below are built from that one hierarchy.
            if (member.getHierarchy() != hierarchy) {
                throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedDrillContext);
            }

            BaseMember baseMember = createBaseMemberFromMUN(nodeFactory, member.getUniqueName());
            // The member's child list decides the bucket: members with children go to nonLeaf, the
            // rest go to leaf.
            if (!member.getChildMembers().isEmpty()) {
                nonLeaf.addChild(baseMember);
            } else {
                leaf.addChild(baseMember);
            }
        }

        // create the generate functions
        IXQEQueryNode mdxGenerateNonLeaf = null;
        if (nonLeaf.getNumberChildren() != 0) {
            mdxGenerateNonLeaf = nodeFactory.createNode(QueryNodeTypeEnum.MDX_GENERATE);
            mdxGenerateNonLeaf.addChild(nonLeaf);

            IXQEQueryNode currentMemberSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
            mdxGenerateNonLeaf.addChild(currentMemberSet);
            if (showParentMember) {
                IXQEQueryNode mdxCurrentMember = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
                currentMemberSet.addChild(mdxCurrentMember);
            }
            IXQEQueryNode childrenFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_CHILDREN);
            currentMemberSet.addChild(childrenFunction);
            IXQEQueryNode mdxCurrentMember = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
            childrenFunction.addChild(mdxCurrentMember);
        }

        IXQEQueryNode mdxGenerateLeaf = null;
        if (leaf.getNumberChildren() != 0) {
            mdxGenerateLeaf = nodeFactory.createNode(QueryNodeTypeEnum.MDX_GENERATE);
            mdxGenerateLeaf.addChild(leaf);

            IXQEQueryNode currentMemberSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
            mdxGenerateLeaf.addChild(currentMemberSet);
            if (showParentMember) {
                IXQEQueryNode parentFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
                currentMemberSet.addChild(parentFunction);
                IXQEQueryNode mdxCurrentMember = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
                parentFunction.addChild(mdxCurrentMember);
            }

            IXQEQueryNode mdxCurrentMember = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
            currentMemberSet.addChild(mdxCurrentMember);
        }

        // Check to merge all sets
        if (leaf.getNumberChildren() != 0 && nonLeaf.getNumberChildren() != 0) {
            IXQEQueryNode union = nodeFactory.createNode(QueryNodeTypeEnum.MDX_UNIONSET);
            mdxHierarchize.addChild(union);
            union.addChild(mdxGenerateLeaf);
            union.addChild(mdxGenerateNonLeaf);
        } else {
            if (mdxGenerateLeaf != null) {
                mdxHierarchize.addChild(mdxGenerateLeaf);
            } else {
                mdxHierarchize.addChild(mdxGenerateNonLeaf);
            }
        }
    }

    /**
     * Drills up on several members. A Hierarchize replaces the set function and holds a set with
     * one Generate over the given members. For each member the Generate yields
     * Siblings(Parent(CurrentMember)), preceded by Parent(Parent(CurrentMember)) when
     * includeParent is set.
     */
    private void multipleMembersDrillup(XQENodeFactory nodeFactory, SetFunction setFunction, IXQEQueryNode node, IMember[] members, boolean includeParent) {
        MDXHierarchize mdxHierarchize = (MDXHierarchize) nodeFactory.createNode(QueryNodeTypeEnum.MDX_HIERARCHIZE);
        setFunction.exchange(mdxHierarchize);

        IXQEQueryNode hierarchizedSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        mdxHierarchize.addChild(hierarchizedSet);

        // Create the initial set of members to drill up on.
        IXQEQueryNode memberSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        IHierarchy hierarchy = null;
        for (IMember member : members) {
            if (hierarchy == null) {
                hierarchy = member.getHierarchy();
            }

            // All members must share the first member's hierarchy object, and a member without a
            // parent (a root) cannot be drilled up. Either case throws QLSRuntimeException with
            // its own message key.
            if (member.getHierarchy() != hierarchy) {
                throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedDrillHierarchy);
            }

            if (member.getParentMember() == null) {
                throw new QLSRuntimeException(QLSMessageKeys.EXE_UnsupportedOperationDrillUpOnRootMember);
            }
            BaseMember baseMember = createBaseMemberFromMUN(nodeFactory, member.getUniqueName());
            memberSet.addChild(baseMember);
        }

        // create the generate function
        IXQEQueryNode mdxGenerate = nodeFactory.createNode(QueryNodeTypeEnum.MDX_GENERATE);
        hierarchizedSet.addChild(mdxGenerate);
        mdxGenerate.addChild(memberSet);

        IXQEQueryNode currentMemberSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
        mdxGenerate.addChild(currentMemberSet);
        if (includeParent) {
            IXQEQueryNode parentOfParentFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
            currentMemberSet.addChild(parentOfParentFunction);
            
            IXQEQueryNode parent = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
            parentOfParentFunction.addChild(parent);
            IXQEQueryNode mdxCurrentMember1 = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
            parent.addChild(mdxCurrentMember1);
        }
        IXQEQueryNode ParentAndSiblingsFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SIBLINGS);
        IXQEQueryNode parentFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_PARENT);
        ParentAndSiblingsFunction.addChild(parentFunction);
        IXQEQueryNode mdxCurrentMember = buildMDXCurrentMemberExpr(nodeFactory, hierarchy);
        
        parentFunction.addChild(mdxCurrentMember);
        
        currentMemberSet.addChild(ParentAndSiblingsFunction);

    }

    /**
     * Builds a detached BaseMember for a unique name; it is always flagged as not a measure,
     * whatever the member's hierarchy.
     */
    private BaseMember createBaseMemberFromMUN(XQENodeFactory nodeFactory, String mun) {
        BaseMember member = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER);
        member.setMeasure(false);
        member.setMemberUniqueName(mun);

        return member;
    }
}
