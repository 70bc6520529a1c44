/*
 * Adds unbalanced-hierarchy compensation to a CogMDXGroup that nests groups of its own hierarchy.
 * It applies when that hierarchy is unbalanced, or ragged without its lowest level projected.
 * passesQueryCondition and passesNodeCondition decide whether a group qualifies, making it wait
 * for ragged compensation and for nested groups to be processed first. apply copies the nested
 * subtree, splits off the parts on other hierarchies, compares levels and pairs the first child
 * with a compensation set. The static checks run in a tracing mode for the node condition and a
 * warning mode for apply. State is shared through node property strings, the query's list of
 * groups not requiring compensation, and edge flags.
 */
package com.norbevia.xqe.transformation.olap.ragged_unbalanced;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSort;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Prepares the compensation for nested unbalanced CogMDXGroup nodes.
 * 
 * The nested subtree projecting the same hierarchy as the target group is copied, and the nested sets projecting
 * other hierarchies are separated from it. A compensation set built from the current members of the projected
 * hierarchies (crossjoined with the other hierarchies, if any) is placed, together with the original first child of
 * the target group, under a TNodeUnbCompensation that becomes the new first child of the target group.
 * 
 * The compensation set and the TNodeUnbCompensation are tagged with the identifier of the target CogMDXGroup, and
 * the target group is marked as processed.
 */
public final class PrepareCompensationUnbalanced extends AbstractRaggedUnbalancedTransformation
{
    
    public PrepareCompensationUnbalanced()
    {
        mName = "Prepare Compensation for Nested Unbalanced CogMDXGroup Nodes.";
        // The pass is registered as number 16 for COGMDX_GROUP nodes only; mTypes is also reused
        // in avoidRaggedCompensationForSameHierSet to find the groups of a copied subtree.
        mPassNumbers = new int[]{16};
        mTypes = new int[]{OLAPNodeTypeEnum.COGMDX_GROUP}; 
    }


    /**
     * @param nodeFactory a factory to create a new node
     * @param targetHierInfo the hierarchy info of the target node 
     * @param nestedSet a set or group nested node 
     * @return an XJoined set or a group to exclude for the compensation calculation
     */
    private AbstractMDXSet getDiffHierInfoNestedSet(IXQENodeFactory nodeFactory,
                                                    MDXHierInfo targetHierInfo,
                                                    AbstractMDXSet nestedSet) 
    {
        // Every caller passes the subtree copied by getNestedMDXGroups or a node inside it, so
        // detaching here changes only the copy. Any node type outside this list is an internal
        // error. The result is null when nothing projecting another hierarchy is found.
        int[] validTypes = {OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.TNODE_SORT, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, OLAPNodeTypeEnum.MDX_CROSSJOIN};
        if (!nestedSet.isOfTypes(validTypes)) {
            nestedSet.throwInternalError("!nestedSet.isOfTypes(validTypes)");
        }
        AbstractMDXSet diffHierInfoNestedSet = null;
        MDXHierInfo nestedHierInfo = nestedSet.getHierarchyInfo();
        // The unbalanced hierarchy is taken as the first hierarchy projected by the target group.
        IHierarchy unbalancedHierarchy = targetHierInfo.getProjectedHierarchy(0);
        //if unbalanced hierarchy is not nested
        if (!nestedHierInfo.projectsHierarchy(unbalancedHierarchy)) {
            // A set that does not project the unbalanced hierarchy at all is detached from its
            // parent as a whole and returned, so the copy keeps only the unbalanced-hierarchy
            // parts; nestedSet must have a parent here.
            diffHierInfoNestedSet = (AbstractMDXSet)nestedSet.getParent().detachChild(nestedSet);
        } else if (nestedSet.getType() == OLAPNodeTypeEnum.MDX_SET) {
            //for each child of the set
            for (int i = 0; i < nestedSet.getNumberChildren(); i++) {
                // Each child is searched recursively, and the non-null results are gathered into a
                // single result that holds the parts to exclude.
                AbstractMDXSet currSet = (AbstractMDXSet)nestedSet.getChild(i);
                //call the method recursively 
                AbstractMDXSet currDiffHierInfoSet = 
                        getDiffHierInfoNestedSet(nodeFactory, targetHierInfo, currSet);
                if (currDiffHierInfoSet != null) {
                    //skip groups that are copies of an original group or have no edge rowset,
                    //unless they are normalization groups
                    if (currDiffHierInfoSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP ) {
                        CogMDXGroup currGroup = (CogMDXGroup)currDiffHierInfoSet;
                        if (!currGroup.isNormalizationGroup()) {
                            // By operator precedence, a non-normalization group is skipped when it
                            // is a copy (it has an original group) with unknown ancestor depth, or
                            // when it has no edge rowset, whether or not it is a copy.
                            if ((currGroup.getUnbalancedRaggedOriginalGroup() != null)
                                    && (currGroup.getNumAncestorGroups() == CogMDXGroup.UNKNOWN_GROUP_DEPTH)
                                    || (currGroup.getRSAPIEdgeRowset() == null)) {
                                continue;
                            }
                        }
                    }
                    //several children are collected into a dedicated exclusion set
                    if (diffHierInfoNestedSet == null && nestedSet.getNumberChildren() > 1 && 
                        currDiffHierInfoSet.getType() != OLAPNodeTypeEnum.MDX_SET) {
                        // A new container set is created only for the first collected result, and
                        // only when this set has several children and that result is not itself a
                        // set. Otherwise the first result becomes the container, and later results
                        // are added into it. For example, children A and B that are groups on
                        // another hierarchy give a new set holding A and then B.
                        diffHierInfoNestedSet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                    }
                    int j;
                    if (diffHierInfoNestedSet != null) {
                        //an expression already present in the exclusion set is detached
                        //and not added again
                        for (j = 0; j < diffHierInfoNestedSet.getNumberChildren(); j++) {
                            // isSameExpression is called with false as its second argument; a
                            // result equal to one already collected is detached from the copy and
                            // dropped instead of being added twice.
                            if (currDiffHierInfoSet.isSameExpression(diffHierInfoNestedSet.getChild(j), 
                                                                     false)) {
                                currDiffHierInfoSet.detach();
                                break;
                            } 
                        }
                        // j ends below the child count only when the break was taken, that is when
                        // a duplicate was found.
                        if (j < diffHierInfoNestedSet.getNumberChildren()) {
                            continue;
                        }
                    }
                    if (diffHierInfoNestedSet == null) {
                        diffHierInfoNestedSet = currDiffHierInfoSet;
                    } else {
                        diffHierInfoNestedSet.addChild(currDiffHierInfoSet);
                    }
                }
            }
        } else {
            if (nestedSet.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                // A summary that reaches this point projects the unbalanced hierarchy. It is
                // removed from the copy and null is returned, so it ends up neither in the kept
                // subtree nor in the excluded part.
                diffHierInfoNestedSet = (AbstractMDXSet)nestedSet.getParent().detachChild(nestedSet);
                return null;
            }
            else if (nestedSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
                //detach the child
                AbstractMDXSet firstChild = (AbstractMDXSet)nestedSet.getChild(0).detach();
                // The crossjoin's detached first child must project the unbalanced hierarchy and
                // nothing else. It takes the crossjoin's place in the parent. After that detach,
                // the former second child sits at index 0 and is returned as the excluded part,
                // and the crossjoin itself is dropped. For example, Crossjoin(U, P) leaves U in
                // the copy and returns P.
                MDXHierInfo firstChildHierInfo = firstChild.getHierarchyInfo();
                if (!firstChildHierInfo.projectsHierarchy(unbalancedHierarchy) ||
                    firstChildHierInfo.getNumProjectedHierarchies() > 1) {
                    nestedSet.throwInternalError("!firstChildHierInfo.projectsHierarchy(unbalancedHierarchy)...");
                }
                //get the parent 
                IXQEQueryNode parent = nestedSet.getParent();
                //exchange the children
                parent.exchangeChildNode(nestedSet, firstChild);
                //set the diffHierInfoNestedSet
                diffHierInfoNestedSet = (AbstractMDXSet)nestedSet.getChild(0);
                nestedSet.detach();
            }
            else {
                // Groups, nests and sorts are handled here. A sort is replaced by its sorted child
                // for the checks and is rebuilt further down.
                TNodeSort tNodeSort = null;
                //a sort is handled through its sorted child
                if (nestedSet.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
                    tNodeSort = (TNodeSort)nestedSet;
                    nestedSet = (AbstractMDXSet)nestedSet.getChild(0);
                } 
                //retrieve the first child
                AbstractMDXSet firstChild = (AbstractMDXSet)nestedSet.getChild(0);
                // The first child must project exactly the unbalanced hierarchy; a first child
                // spanning several hierarchies, or a different one, is an internal error.
                MDXHierInfo firstChildHierInfo = firstChild.getHierarchyInfo();
                if ((firstChildHierInfo.getNumProjectedHierarchies() > 1) || 
                    (!firstChildHierInfo.projectsHierarchy(unbalancedHierarchy))) {
                    nestedSet.throwInternalError("Invalid firstChildHierInfo");
                }
                // A first child that is a TNodeUnbCompensation comes from a nested group already
                // processed by this pass. Its child 1 is that group's compensation set. The part
                // of it on other hierarchies is searched, and anything found is detached and
                // discarded.
                if (firstChild.getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) {
                    //check the second child 
                    AbstractMDXSet tNodeUnbCompSecondChild = (AbstractMDXSet)firstChild.getChild(1);
                    //compute the diff hier info of the second child and detach it
                    AbstractMDXSet diffHierfromTNodeUnbCompSecondChild = 
                                   getDiffHierInfoNestedSet(nodeFactory, targetHierInfo, tNodeUnbCompSecondChild);
                    if (diffHierfromTNodeUnbCompSecondChild != null) {
                        diffHierfromTNodeUnbCompSecondChild.detach();
                    }
                }
                //if there is a second child 
                if (nestedSet.getNumberChildren() > 1) {
                    // Only the second child is searched for the excluded part; a group, nest or
                    // sorted node with a single child yields null unless the sort handling below
                    // builds a node.
                    AbstractMDXSet secondChild = (AbstractMDXSet)nestedSet.getChild(1);
                    diffHierInfoNestedSet = getDiffHierInfoNestedSet(nodeFactory, targetHierInfo, secondChild);
                } 
                // The sort is rebuilt around the result when its child 1 is not a sort item or
                // when an excluded part was found. For example, a sort whose child 1 is a sort
                // item, over a nested part wholly on the unbalanced hierarchy, yields null.
                if (tNodeSort != null && 
                    (tNodeSort.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_SORTITEM || diffHierInfoNestedSet != null)) {
                    AbstractMDXSet newTNodeSort = createCompensationTNodeSort(tNodeSort, 
                                                                              nodeFactory, 
                                                                              diffHierInfoNestedSet,
                                                                              "unbalancedNestedLevel");
                    diffHierInfoNestedSet = newTNodeSort;
                    if (tNodeSort.getChild(1).getType() != OLAPNodeTypeEnum.TNODE_SORTITEM) {
                        // A child 1 that is not a sort item is taken out of the original sort,
                        // after the new sort has been built from that sort.
                        IXQEQueryNode measure = tNodeSort.detachChild(1);
                        measure.detach();
                    }
                }    
            }
        }
        
        // Null means no part projecting another hierarchy was found under nestedSet.
        return diffHierInfoNestedSet;
    }
    

    private AbstractMDXSet getNestedMDXGroups(AbstractMDXSet nestedNode,
                                              IXQENodeFactory nodeFactory,
                                              MDXHierInfo targetHierInfo)
    {
        // Builds a copy of the nested subtree. Nodes of any type outside this list give null and
        // are left out of the copy.
        int[] types = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.TNODE_SORT, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
        //set to null
        AbstractMDXSet newNode = null;
        //return null 
        if (!nestedNode.isOfTypes(types)) {
             return newNode;
        }
        // A summary is deep-copied only when it does not project the unbalanced hierarchy; one
        // that projects it gives null and is left out.
        if (nestedNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
            //copy the summary node if it does not project the unbalanced hierarchy
            MDXHierInfo nestedNodeHierInfo = nestedNode.getHierarchyInfo();
            IHierarchy unbalancedHierarchy = targetHierInfo.getProjectedHierarchy(0);
            if (!nestedNodeHierInfo.projectsHierarchy(unbalancedHierarchy)) {
                newNode = (AbstractMDXSet)nodeFactory.deepCopyNode(nestedNode);
            } 
            return newNode;
        }
        //define a variable for the children
        int i = 0;
        //based on the node type the start of the children will be different
        int[] groupTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.TNODE_SORT, OLAPNodeTypeEnum.COGMDX_NEST};
        // For groups, nests and sorts, child 0 is copied by copyGroupAndFirstChild, so the loop
        // starts at child 1. A plain set is copied without children, so all of its children are
        // visited from index 0.
        if (nestedNode.isOfTypes(groupTypes)) {
            i = 1;
        } 
        //copy node and first child
        newNode = copyGroupAndFirstChild(nestedNode, nodeFactory);
        // copyGroupAndFirstChild gives null when the first child nests a set of calculated member
        // references; the whole branch is then left out of the copy.
        if (newNode == null) {
            return newNode;
        }
        AbstractMDXSet tNodeSort = null;
        //when the type is tNodeSort continue with its child
        if (nestedNode.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            // The loop walks the children of the sorted node, and the sort is recreated around the
            // copy at the end.
            tNodeSort = nestedNode;
            nestedNode = (AbstractMDXSet)tNodeSort.getChild(0);
        }
        //process each remaining child recursively
        for (; i < nestedNode.getNumberChildren(); i++) {
            //retrieve child
            IXQEQueryNode currChild = nestedNode.getChild(i);
            // Sort items are not copied. Every other child is copied recursively, and children
            // that give null are skipped.
            if (currChild.getType() != OLAPNodeTypeEnum.TNODE_SORTITEM) {
                IXQEQueryNode child = 
                              getNestedMDXGroups((AbstractMDXSet)currChild, nodeFactory, targetHierInfo);
                if (child != null) {
                    newNode.addChild(child);
                }
            }
        }
        if (tNodeSort != null) {
            // The copy is wrapped in a new compensation sort built from the original sort, so the
            // sort again ends above the copied node.
            newNode =  createCompensationTNodeSort((TNodeSort)tNodeSort, nodeFactory, newNode, 
                                                   "unbalancedNestedLevel");
        }
        return newNode;
    }


    /**
     * A shallow copy of the targetSet is made and a copy of its first child, excluding calculated member
     * definitions, is added to it.
     * 
     * If the targetSet is an TNodeSort, then its child is copied.
     * 
     * @param targetSet
     * @param nodeFactory
     */
    private AbstractMDXSet copyGroupAndFirstChild(AbstractMDXSet targetSet,
                                                  IXQENodeFactory nodeFactory) 
    {
        // Passed as the third argument of MDXBuilder.deepCopyExcludingCMDefs.
        boolean onlyExcludeProj = true;
        AbstractMDXSet newNode = null;
        if (targetSet.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            targetSet = (AbstractMDXSet)targetSet.getChild(0);
        } 
        IXQEQueryNode firstChild = targetSet.getChild(0);
        //no copy is made when the first child nests a set of calculations
        int firstChildNumChildren = firstChild.getNumberChildren();
        // True when the first child has more than one child and its child 0 is a set.
        boolean isChildOfFirstChildASet = (firstChildNumChildren > 1) && 
                                          (firstChild.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET);
        IXQEQueryNode[] calcs = null; 
        if (isChildOfFirstChildASet) {
            calcs = firstChild.getChild(0).getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
        }
        // By precedence, the copy is refused only when that nested set holds at least one
        // calculated member reference. calcs stays null whenever isChildOfFirstChildASet is false,
        // and the copy then goes ahead. For example, a first child with two children, whose child
        // 0 is a set of two calc references, gives null.
        if ((firstChildNumChildren > 1) && !isChildOfFirstChildASet || calcs == null || calcs.length == 0) 
        { 
            // The node is copied without children. Groups and nests get a copy of their first
            // child added below; a set is returned empty, and its caller copies its children.
            newNode = (AbstractMDXSet)nodeFactory.copyNode(targetSet);
            int[] groupTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
            if (targetSet.isOfTypes(groupTypes)) {
                //retrieve first child of the target set
                firstChild = targetSet.getChild(0);
                // The first child is deep-copied without calculated member definitions, then
                // attached as child 0 of the copy.
                firstChild = MDXBuilder.deepCopyExcludingCMDefs(nodeFactory,
                                                                (AbstractMDXSet)firstChild, 
                                                                onlyExcludeProj);
                newNode.addChild(firstChild);
                // A group copy records the group it was taken from; getDiffHierInfoNestedSet and
                // passesNodeCondition both read this link.
                if (targetSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    ((CogMDXGroup)newNode).setUnbalancedRaggedOriginalGroup((CogMDXGroup)targetSet);
                }
            }
        }
        return newNode;
    }    
    
    
    private List<AbstractMDXSet> getNestedSubtrees(CogMDXGroup targetGroup, 
                                                   IXQENodeFactory nodeFactory)
    {
        // Returns an empty list, the copied same-hierarchy subtree alone, or that copy followed by
        // the excluded part on other hierarchies. apply reads them in this order.
        List<AbstractMDXSet> nestedSubtrees = new ArrayList<AbstractMDXSet>();
        //set the node to null 
        AbstractMDXSet newNestedNode = null;
        //define the target hierInfo
        MDXHierInfo targetHierInfo = targetGroup.getHierarchyInfo();
        //only the second child is used to find the nested nodes
        if (targetGroup.getNumberChildren() > 1) {
            AbstractMDXSet nestedNode = (AbstractMDXSet)targetGroup.getChild(1);
            MDXHierInfo nestedNodeHierInfo = nestedNode.getHierarchyInfo();
            // The second child is used only when its hierarchy info equals the target's. Otherwise
            // the list stays empty, and apply adds no compensation.
            if (nestedNodeHierInfo.equals(targetHierInfo)) {
                newNestedNode = getNestedMDXGroups(nestedNode, nodeFactory, targetHierInfo);
            } 
        }
        if (newNestedNode == null) {
            return nestedSubtrees;
        }
        nestedSubtrees.add(newNestedNode);
        // With a single projected hierarchy there is nothing to separate, so the copy is returned
        // alone.
        if (targetHierInfo.getNumProjectedHierarchies() == 1) {
            return nestedSubtrees;
        }
        //separate the nested sets that don't project the unbalanced hierarchy
        AbstractMDXSet diffHierInfoNested = getDiffHierInfoNestedSet(nodeFactory, targetHierInfo, newNestedNode);
        if (diffHierInfoNested != null) {
            nestedSubtrees.add(diffHierInfoNested);
            boolean includeSelf = false;
            //remove the cross join
            IXQEQueryNode[] diffHierNodes = 
                                newNestedNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CROSSJOIN, includeSelf);
            // Crossjoins still left in the copy are replaced by their first child, without
            // transferring descendants, so the copy no longer crossjoins other sets. The array is
            // gathered before the loop changes the tree.
            for (int i = 0; i < diffHierNodes.length; i++) {
                IXQEQueryNode xjoinParent = diffHierNodes[i].getParent();
                boolean transferDescendants = false;
                IXQEQueryNode firstChild = diffHierNodes[i].detachChild(0);
                xjoinParent.exchangeChildNode(diffHierNodes[i], firstChild, transferDescendants);
            }
        } else {
            // A target that projects several hierarchies but has no part to exclude gets an empty
            // list, so apply adds no compensation for it.
            nestedSubtrees.clear();
        }
        return nestedSubtrees;
    }


    private void avoidRaggedCompensationForSameHierSet(AbstractMDXSet sameHierSet)
    {
        //check sameHierSet type 
        int[] groupTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.TNODE_SORT, OLAPNodeTypeEnum.MDX_SET};
        // Only groups, sorts and sets may be passed; anything else is an internal error.
        if (!sameHierSet.isOfTypes(groupTypes)) {
            sameHierSet.throwInternalError("!sameHierSet.isOfTypes(groupTypes)");
        }
        if (sameHierSet.getType() == OLAPNodeTypeEnum.MDX_SET){ 
            boolean includeSelf = true;
            // mTypes holds only COGMDX_GROUP, so every group inside the set is marked; the set
            // itself is not a group and is not marked.
            IXQEQueryNode[] sameHiercogMDXs = sameHierSet.getDescendantsOfTypes(mTypes, includeSelf);
            for (int i = 0; i < sameHiercogMDXs.length; i++) {
                ((AbstractMDXSet)sameHiercogMDXs[i]).setRaggedNLevelProperty("processedRaggedNested");
            }
        } else if (sameHierSet.getType() == OLAPNodeTypeEnum.TNODE_SORT){
            ((AbstractMDXSet)sameHierSet.getChild(0)).setRaggedNLevelProperty("processedRaggedNested");
        } else {
            // A group is marked directly, while a sort passes the mark on to its sorted child in
            // the branch above.
            sameHierSet.setRaggedNLevelProperty("processedRaggedNested");
        }
    }

    /**
     * Builds a set with the current members of the hierarchies projected by sameHierNode, used when sameHierNode
     * is empty. If diffHierNode is not null, the set is crossjoined with it.
     * 
     * @param nodeFactory
     * @param mdxQuery
     * @param sameHierNode
     * @param diffHierNode
     * @return the compensation set
     */
    private AbstractMDXSet buildCompensationSet(IXQENodeFactory nodeFactory, 
                                           MDXQuery mdxQuery, 
                                           AbstractMDXSet sameHierNode, 
                                           AbstractMDXSet diffHierNode) 
    {
        
        //retrieve the node if is nested inside a TNodeSort
        if (sameHierNode.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            // The sort is removed: its sorted child is detached from it and the sort is detached
            // from its parent, so no sort wraps the compensation.
            AbstractMDXSet tNodeSort = sameHierNode;
            sameHierNode = (AbstractMDXSet)sameHierNode.detachChild(0);
            tNodeSort.detach();
        }
        //check sameHierNode type 
        int[] validSameHierTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.TNODE_SORT};
        if (!sameHierNode.isOfTypes(validSameHierTypes)) {
            sameHierNode.throwInternalError("!sameHierNode.isOfTypes(validSameHierTypes)");
        }
        //check diffHierNode type
        if (diffHierNode != null) {
            int[] validDiffHierTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.TNODE_SORT, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
            if (!diffHierNode.isOfTypes(validDiffHierTypes)) {
                diffHierNode.throwInternalError("!diffHierNode.isOfTypes(validDiffHierTypes)");
            }
            if (diffHierNode.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
                // A sort given as the excluded part must pass the child category check.
                diffHierNode.throwOnInvalidChildCategories();
            }
        }
        //create a new set 
        AbstractMDXSet currMemberSet = (AbstractMDXSet)(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET));
        // The tuple takes the current member of each hierarchy projected by sameHierNode.
        MDXHierInfo projectedSetHierInfo = sameHierNode.getHierarchyInfo();
        //build currentmember tuple 
        IXQEQueryNode currMember = MDXBuilder.buildCurrentMemberTuple(nodeFactory,  
                                                                      mdxQuery, 
                                                                      projectedSetHierInfo
                                                                      .getProjectedHierarchies());
        currMemberSet.addChild(currMember);
        // The one-tuple set and sameHierNode are passed to
        // MDXBuilder.firstFromSet1WhenSet2IsEmpty, with sameHierNode as the second set; its result
        // replaces currMemberSet.
        currMemberSet = MDXBuilder.firstFromSet1WhenSet2IsEmpty(currMemberSet, 
                                                                sameHierNode, 
                                                                nodeFactory);
        //the set is returned as is if diffHierNode == null
        AbstractMDXSet compensatioSet = null;
        if (diffHierNode != null) {
            // The current-member set is placed first, which matches what getDiffHierInfoNestedSet
            // requires of a crossjoin when it later meets this one inside a TNodeUnbCompensation:
            // child 0 projecting the unbalanced hierarchy alone.
            compensatioSet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
            compensatioSet.addChild(currMemberSet);
            compensatioSet.addChild(diffHierNode);
        } else {
            compensatioSet = currMemberSet;
        } 
        return compensatioSet;
    }

 
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        CogMDXGroup targetGroup = (CogMDXGroup)node;
        targetGroup.throwOnInvalidChildCategories();
        IHierarchy targetHierarchy = getHierarchy(targetGroup);
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The extra conditions are checked again, now in warning mode with a null trace message. A
        // check that only recorded a reason in passesNodeCondition now issues a warning or
        // registers the group. On failure the group is marked as not applicable and left
        // unchanged.
        if (!passesExtraNodeConditions(targetGroup, 
                                       targetHierarchy, 
                                       mdxQuery, 
                                       null,
                                       true)) {
            targetGroup.setUnbalancedNLevelProperty("compensationNAForUnbalancedNested");
            return;
        }
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        //set targetSet
        AbstractMDXSet projSet = (AbstractMDXSet)targetGroup.getChild(0);
        //this method returns a list of at most two nestedSubtrees
        List<AbstractMDXSet> nestedSubtrees = getNestedSubtrees(targetGroup, nodeFactory);
        //check for empty list
        if (nestedSubtrees.size() > 0) {
            // Index 0 is the copied same-hierarchy subtree. With an empty list nothing is
            // rewritten, but the group is still marked processed at the end, so
            // passesNodeCondition rejects it from then on.
            AbstractMDXSet sameHierSet = nestedSubtrees.get(0);
            //retrieve both inner and outer level info from the sets to calculate the difference
            MDXLevelInfo innerLevelInfo = sameHierSet.getLevelInfo();
            MDXLevelInfo outerLevelInfo = projSet.getLevelInfo();
            // The unbalanced hierarchy is taken as the first hierarchy projected by the copied
            // subtree.
            IHierarchy unbalancedHierarchy = innerLevelInfo.getHierarchyInfo()
                    .getProjectedHierarchies().get(0);
            // Compensation is added when compareProjectedLevels reports false for the copy against
            // the target's first child, or when that first child projects other than exactly one
            // level of the unbalanced hierarchy. For example, a first child projecting two levels
            // always gets compensation.
            if (!innerLevelInfo.compareProjectedLevels(outerLevelInfo) || 
                    outerLevelInfo.getNumProjectedLevels(unbalancedHierarchy) != 1) {
                //mark the same hierarchy set as processed for ragged
                avoidRaggedCompensationForSameHierSet(sameHierSet);
                //compensation needs to be applied
                AbstractMDXSet diffHierSet = null;
                // Index 1, when present, is the excluded part on other hierarchies; it is
                // crossjoined into the compensation set.
                if (nestedSubtrees.size() == 2) {
                    diffHierSet = nestedSubtrees.get(1);
                }
                AbstractMDXSet compensationSet = 
                        buildCompensationSet(nodeFactory, mdxQuery, sameHierSet, diffHierSet);
                // The compensation set and its TNodeUnbCompensation carry the target group's id,
                // tying both to this group.
                compensationSet.setUnbalancedNLevelProperty(targetGroup.getId().toString());
                TNodeUnbCompensation unbCompTNode = 
                    (TNodeUnbCompensation)nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION);
                unbCompTNode.setUnbalancedNLevelProperty(targetGroup.getId().toString());
                // The original first child becomes child 0 of the TNodeUnbCompensation and the
                // compensation set becomes child 1; getDiffHierInfoNestedSet reads child 1 when an
                // outer group is processed later.
                IXQEQueryNode first = targetGroup.detachChild(0);
                unbCompTNode.addChild(first);
                unbCompTNode.addChild(compensationSet);
                //Update summary/detail expressions if necessary
                compensationSet.updateSummaryDetailExpressions();
                // updateSummaryDetailExpressions above runs after the compensation set has a
                // parent. The new node is inserted at index 0, taking the place of the detached
                // first child.
                targetGroup.addChild(unbCompTNode, 0);                
                MDXEdge edge = (MDXEdge)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                if (edge != null) {
                    // The edge records that unbalanced compensation was applied beneath it.
                    edge.setPropertyValue("ubCompensationApplied", true);
                }
            }        
        }
        //mark the CogMDXGroup as processed
        targetGroup.setUnbalancedNLevelProperty("processedUnbalancedNested");
    }

    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        StringBuilder msgStr = new StringBuilder("The node is"); 
        // status records only whether the node lies inside an MDXQuery; msgStr is built up for the
        // final trace.
        boolean status = (mdxQuery != null); 
        if (status) {
            // The query's capability property applyUnbalancedCompensation can switch this pass
            // off.
            if (!applyUnbalancedCompensation(mdxQuery)) {
                traceQueryCondition(false,
                                    "The value of capability property 'applyUnbalancedCompensation' is false.",
                                    trace); 
                return false;
            }
            msgStr.append(" ");
            msgStr.append("within a MDXQuery node.");
            CogMDXGroup targetGroup = (CogMDXGroup)node; 
            IHierarchy targetHierarchy = getHierarchy(targetGroup);
            //Checking the ancestor CogMDXGroup and the first descendant CogMDXGroup of the target node for this  
            //transformation's conditions.
            CogMDXGroup ancestorGroup = (CogMDXGroup)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            // The group must be part of a nesting on its own hierarchy: either its nearest
            // ancestor group or its first descendant group has to project the same hierarchy. For
            // example, a top-level group with no nested group of that hierarchy is rejected.
            if ((ancestorGroup == null) || !getHierarchy(ancestorGroup).equals(targetHierarchy)) {
                CogMDXGroup nestedGroup = 
                    ((CogMDXGroup)targetGroup.getFirstDescendantOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false));
                if ((nestedGroup == null) ||
                    !getHierarchy(nestedGroup).equals(targetHierarchy)) { 
                    traceQueryCondition(false, 
                                        "The target node is not part of a nesting structure.",  
                                        trace);
                    return false;
                }
            }
        } else {
            msgStr.append(" ");
            msgStr.append("not");
            msgStr.append(" ");
            msgStr.append("within a MDXQuery node.");
        }
        traceQueryCondition(status, msgStr.toString(), trace);
        return status;
    }
    
       
    /**
     * In order to be a valid candidate:
     * 1. Must be an unprocessed unbalanced group node
     * 2. Projected hierarchy is either unbalanced or ragged with the hierarchy not projected at the lowest level
     * 3. Must pass the extra node conditions
     * 4. For ragged hierarchies, the summaries associated to the original group must have been processed
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        CogMDXGroup targetGroup = (CogMDXGroup)node;
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy targetHierarchy = getHierarchy(targetGroup);
        // A group without a hierarchy is an internal error.
        if (targetHierarchy == null) {
            targetGroup.throwInternalError("targetHierarchy == null");
        }
        // Groups already marked by apply, as processed or as not applicable, carry another value
        // and are skipped.
        if (targetGroup.getUnbalancedNLevelProperty() != "unprocessedUnbalancedNested") {
            traceNodeCondition(false,  
                    "The target node is a processed unbalanced CogMDXGroup.", 
                     trace);
            return false;
        }
        // traceMsg collects the reasons given by isRaggedCompensationDone and
        // passesExtraNodeConditions, so that the traces can report them.
        StringBuilder traceMsg = new StringBuilder();
        //ragged compensation has to be done first
        if (targetHierarchy.isRagged() && 
            !isRaggedCompensationDone(traceMsg, targetGroup, mdxQuery, 
                                      targetHierarchy, targetGroup, false, false)) {
            // On a ragged hierarchy the group waits until its ragged compensation is done, so
            // ragged processing comes before this pass.
            traceNodeCondition(false, traceMsg.toString(), trace);
            return false;
        }
        boolean unbalanced = targetHierarchy.isUnbalanced();
        // A hierarchy that is ragged but not unbalanced is treated as unbalanced when the query
        // does not project its lowest level.
        if (!unbalanced && (targetHierarchy.isRagged())) {
            MDXLevelInfo queryProjLevelInfo = mdxQuery.getLevelInfo();
            //a ragged hierarchy not projected at the lowest level is handled as unbalanced
            if (!queryProjLevelInfo.isLowestLevelProj(targetHierarchy)) {
                unbalanced = true;
            }
        }       
        if (!unbalanced) {
            traceNodeCondition(false,
                               "The target node is not projecting an unbalanced hierarchy.",
                                trace);
            return false;            
        }
        //groups are added to this list when warnings are issued or hierarchize replaces the compensation
        if (mdxQuery.getCogMDXGroupsNotRequiringUnbalCompensation().contains(targetGroup)) {
            traceNodeCondition(false, "Unbalanced compensation is not required.", trace);
            return false;
        }
        // In tracing mode, some failing checks only append a reason and return true. The node then
        // passes, and apply repeats the checks in warning mode.
        if (!passesExtraNodeConditions(targetGroup,
                                       targetHierarchy,
                                       mdxQuery,
                                       traceMsg, 
                                       true)) {
            traceNodeCondition(false, traceMsg.toString(), trace);
            return false;
        }
        if (targetHierarchy.isRagged()) {
            // For a copied group, the checks below use the original group it was copied from.
            CogMDXGroup raggedGroup = targetGroup;
            if (raggedGroup.getUnbalancedRaggedOriginalGroup() != null) {
                raggedGroup =  raggedGroup.getUnbalancedRaggedOriginalGroup();
            }
            // Applies only when the original group's parent set is marked processed for ragged and
            // that set is itself inside another set.
            if ((raggedGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET) && 
                ((AbstractMDXSet)raggedGroup.getParent()).
                                     getRaggedNLevelProperty() == "processedRaggedNested" &&
                                    (raggedGroup.getParent().getParent().getType() == OLAPNodeTypeEnum.MDX_SET)) {
                CogMDXGroup ancestorGroup =   
                    (CogMDXGroup)raggedGroup.getParent().getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                if (ancestorGroup != null) {
                    // The summaries are checked only when the nearest group above the parent set
                    // has the target hierarchy as its first set hierarchy.
                    if (ancestorGroup.getFirstSetHierarchy().equals(targetHierarchy)) {
                        IXQEQueryNode[] siblingSummaries = 
                            raggedGroup.getParent().getParent().getChildrenOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);
                        // Each summary that is a sibling of the parent set and has that set as its
                        // detail expression is examined.
                        for (IXQEQueryNode siblingSummary : siblingSummaries) {
                            CogMDXReportSummary reportSummary = (CogMDXReportSummary)siblingSummary;
                            if (reportSummary.getDetailExpr() == raggedGroup.getParent()) {
                                boolean includeSelf = false;
                                IXQEQueryNode[] calcRefs = 
                                    reportSummary.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, includeSelf);
                                IXQEQueryNode[] aggrs = 
                                    reportSummary.getDescendantsOfTypes(new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,OLAPNodeTypeEnum.COGMDX_AGGREGATE}, includeSelf);
                                // A summary qualifies with exactly one calculated member
                                // reference, or else with exactly one summary function or
                                // aggregate whose parent is a summary expression.
                                boolean pass = (calcRefs.length == 1);
                                if (!pass) {
                                    pass = (aggrs.length == 1 && aggrs[0].getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR));
                                }
                                // A qualifying summary that is still unprocessed for ragged makes
                                // the group wait for a later round.
                                if (pass && reportSummary.getDetailExpr() == raggedGroup.getParent()
                                              && (reportSummary.getRaggedNLevelProperty() == 
                                                                            "unprocessedRaggedNested")) {
                                    traceNodeCondition(false, 
                                                       "A summary associated to the original group has not " + 
                                                       "been processed yet for ragged.", 
                                                       trace);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // traceMsg may hold a reason appended by a tracing-mode check that let the node through.
        traceNodeCondition(true, traceMsg.toString(), trace);
        traceNodeCondition(true,  
                            "The target node is an unprocessed unbalanced nested CogMDXGroup.", 
                            trace);
        return true;
    }

    
    /**
     * 1. Must not only nest same hierarchy calculations
     * 2. The nested children must pass testChildren
     * 3. Must not be replaceable with hierarchize
     * 4. Must not have its nesting order broken
     * 
     * When traceMsg is not null the reason is appended to it and true is returned for conditions 1, 3 and 4, so
     * that the node is handled in apply.
     */
    private static boolean passesExtraNodeConditions(CogMDXGroup targetGroup, 
    		                                         IHierarchy targetHier,
    		                                         MDXQuery mdxQuery, 
                                                     StringBuilder traceMsg, 
                                                     boolean forPrepareCompensationUnbalanced)
    {   
        // Both calls in this file pass forPrepareCompensationUnbalanced as true. This check fails
        // when, along the same-hierarchy nesting, no nested group is found whose first child is
        // not a set of calculated members.
        if (!checkSameHierarchyNestedForCalc(targetGroup)) {
            if (forPrepareCompensationUnbalanced) {
                if (traceMsg != null) {
                    traceMsg.append("At some level the target node is only nesting same hierarchy calculations.");
                    return true;
                }
                else if (!((AbstractMDXSet)targetGroup.getChild(0)).
                               projectsOnlyExplicitMembers(targetHier)) {
                    // In warning mode, the warning is issued unless the target's own first child
                    // projects only explicit members; in either case the result is false.
                    warningHierarchyProjectsExplicitMembers(targetGroup, targetHier, mdxQuery);
                }
            }
            return false;
        }

    	/*Check target group's children for nested explicit expressions and unprocessed groups*/
    	if ((targetGroup.getNumberChildren() > 1) && 
    	    !testChildren(targetGroup, targetHier, mdxQuery, traceMsg, forPrepareCompensationUnbalanced)) {    		
    		// testChildren is skipped for a group without a second child.
    		return false;
    	}
        //check if query is replaceable with hierarchize 
        if (!isNotReplaceableWithHierarchize(targetGroup)) {
            // In tracing mode the reason is kept and true is returned. In warning mode the edge is
            // flagged and the group is registered, so passesNodeCondition rejects it afterwards.
            if (traceMsg != null) {
                traceMsg.append("Is replaceable with hierarchize.");
                return true;
            } else {
                MDXEdge edge = (MDXEdge)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                if (edge != null) {
                    edge.setPropertyValue("ubCompensationReplaceWithHierarchize", true);
                }
                mdxQuery.addCogMDXGroupNotRequiringUnbalCompensation(targetGroup);
            }
            return false;
        }
        // isNestingOrderBroken receives 2 in warning mode and -1 in tracing mode.
        int warningType = 2;
        if (traceMsg != null) {
            warningType = -1;
        }
        if (AbstractRaggedUnbalancedTransformation
                    .isNestingOrderBroken(targetGroup, targetHier, mdxQuery, true, warningType)) {
            // In tracing mode a broken order only appends its reason, and the method goes on to
            // return true; in warning mode it returns false.
            if (warningType == -1) {
                traceMsg.append("Nesting order is broken.");
            } else {
            	return false;
            }
        }
        return true;
    }


    public static boolean testChildren(CogMDXGroup targetGroup, 
    		                           IHierarchy targetHier, 
    		                           MDXQuery mdxQuery, 
			                           StringBuilder traceMsg, 
			                           boolean forPrepareCompensationUnbalanced)
	{
		// The only call in this file runs when the group has at least two children.
		AbstractMDXSet nestedSet = (AbstractMDXSet)targetGroup.getChild(1); //first child is dealt with in condition for compensation
		IHierarchy nestedHierarchy = getHierarchy(nestedSet);	
		// A nested set without a hierarchy is an internal error.
		if (nestedHierarchy == null) {
			nestedSet.throwInternalError(""); 
		}
		//check the nested groups of the same hierarchy that belong to the target group
		if (nestedHierarchy != null && nestedHierarchy.equals(targetHier)) {
            // Every node of the target's type in the nested subtree, the set included, is
            // collected. Only groups on the target hierarchy whose nearest group ancestor is the
            // target are checked, so deeper nestings are left to their own groups.
            boolean includeSelf = true;
            IXQEQueryNode[] nestedCogMDXs = 
                    nestedSet.getDescendantsOfType(targetGroup.getType(), includeSelf);
	    	for (IXQEQueryNode currNode : nestedCogMDXs) {
	    		CogMDXGroup currNestedCogMDX = (CogMDXGroup)currNode;
	    		IHierarchy currNestedHierarchy = getHierarchy(currNestedCogMDX);
	    		if (currNestedHierarchy.equals(targetHier) && 
	    		    currNestedCogMDX.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) == targetGroup) {
                    AbstractMDXSet currNestedSet = 
                        (AbstractMDXSet)currNestedCogMDX.getChild(0);
	    			//if the hierarchy is only projecting explicit members return 
                    if (currNestedSet.projectsOnlyExplicitMembers(targetHier)) {
                        // Explicit members: tracing mode records the reason and returns true.
                        // Warning mode warns unless the target's first child also projects only
                        // explicit members, and then returns false.
                        if (forPrepareCompensationUnbalanced) {
                            if (traceMsg != null) {
                                traceMsg.append("The target node is nesting explicit expressions.");
                                return true;
                            } else if (!((AbstractMDXSet)targetGroup.
                                getChild(0)).projectsOnlyExplicitMembers(targetHier)) {
                                warningHierarchyProjectsExplicitMembers(targetGroup, targetHier, mdxQuery);
                            }
                        }
                        return false;
                    } else if (!currNestedCogMDX.isRaggedCompensation() && 
                               !currNestedSet.isRaggedUnbalancedCompensationApplicable()) {
                        // A nested group that is not a ragged compensation, and whose first child
                        // does not allow compensation, stops the check; warning mode also issues a
                        // warning.
                        if (forPrepareCompensationUnbalanced) {
                            if (traceMsg != null) {
                                traceMsg.append("The target node is nesting a filtering function");
                                traceMsg.append(" or a multilevel set or explicit members.");
                                return true;
                            } else {
                                warningUnbalancedIsNotApplicable(targetGroup);
                            }
                        }
                        return false;
                    } else if (forPrepareCompensationUnbalanced) {
                        //nested unprocessed unbalanced groups have to be processed first
                        String currNestedUnbalancedNLProperty = 
                                         currNestedCogMDX.getUnbalancedNLevelProperty();
                        // An unprocessed nested group gives false even in tracing mode. The target
                        // therefore waits until apply has marked every such nested group, which
                        // makes this pass handle inner groups before outer ones.
                        if ((currNestedHierarchy.equals(targetHier)) && 
                            (currNestedUnbalancedNLProperty == 
                                             "unprocessedUnbalancedNested")) {
                            if (traceMsg != null) {
                                traceMsg.append("The target node is nesting at least one unprocessed ");
                                traceMsg.append("unbalanced CogMDXGroup node.");
                            }                                     
                            return false;
                        }
                    }
	    		}
			}
		}
        //check the detail filters of the query
        boolean includeSelf = false;
        // Detail filters anywhere in the query are scanned, not only those above the target group.
        IXQEQueryNode[] cogMDXDetailFilters = mdxQuery
            .getDescendantsOfTypes(new int[]{OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS, OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER}, includeSelf);
        if (cogMDXDetailFilters.length > 0) {
            for (int i=0; i < cogMDXDetailFilters.length; i++) {
                IXQEQueryNode booleanExpression = cogMDXDetailFilters[i].getChild(0);
                //retrieve the first child which is the node and check the node type
                switch (booleanExpression.getType()) {
                case OLAPNodeTypeEnum.MDX_AND: //AND
                    // An AND with an OR below it ends the scan at once with true, so the filters
                    // after it are not checked.
                    if (booleanExpression.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_OR, includeSelf).
                            size() > 0) {
                        return true;
                    } else if (!((MDXAnd) booleanExpression)
                                    .isConditionsOnValueExpressions()) {
                        // wait until the AND gets split
                        if (traceMsg != null) {
                            traceMsg.append("Wait until it thr AND filter gets split to take a decision.");
                        }
                        // An AND without conditions on value expressions gives false, and the
                        // decision is put off until the AND has been split.
                        return false;
                    }
                    break;
                case OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR:
                case OLAPNodeTypeEnum.COGMDX_IN:
                case OLAPNodeTypeEnum.MDX_IS:
                    // Child 1 of the comparison, IN or IS node provides the filter's projected
                    // levels.
                    MDXLevelInfo filterLevelInfo = ((AbstractMDXNode)booleanExpression.getChild(1)).getLevelInfo();
                    List<ILevel> nodeLevels = getLevels(targetGroup);
                    if (nodeLevels.size() > 0) {
                        // The level at index 0 of the target's levels is compared with the last
                        // level the filter projects on the target hierarchy. For example, a target
                        // level with index 1 and filter levels with indexes 1 and 3 give 1 < 3, so
                        // the filter works below the target level.
                        ILevel nodeLowestProjectedLevel = nodeLevels.get(0);
                        if (filterLevelInfo.getNumProjectedLevels(targetHier) > 0) {
                            List<ILevel> filterLevels = filterLevelInfo.getProjectedLevels(targetHier);
                            ILevel filterHighestProjectedLevel = filterLevels.get(filterLevels.size() - 1);
                            //if the first level projected by the target group is above the last level
                            //projected by the filter
                            if (nodeLowestProjectedLevel.getIndex() < filterHighestProjectedLevel.getIndex()) {
                                // Tracing mode records the reason and passes; warning mode
                                // registers the group and warns, and the result is false.
                                if (forPrepareCompensationUnbalanced) {
                                    if (traceMsg != null) {
                                        traceMsg.append("Filtering under the target level, ");
                                        traceMsg.append("no compensation is required.");
                                        return true;
                                    } else {
                                        warningFiteringHierarchyAtLowLevel(targetGroup, targetHier, mdxQuery);
                                    }
                                }
                                return false;
                            }
                        }                    
                    }
                    break;
                    default:
                }
            }
        }
		// Reached when no nested group and no detail filter stopped the check.
		return true;
	}


	private static void warningFiteringHierarchyAtLowLevel(CogMDXGroup targetGroup,
			IHierarchy targetHierarchy, MDXQuery mdxQuery) {
        // The group is registered first. The message is added only when that call returns true and
        // the group is not under a COGMDX_AGGREGATE.
        boolean logMessage = mdxQuery.addCogMDXGroupNotRequiringUnbalCompensation(targetGroup);
        if (logMessage && targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) == null) {
            // Severity 3, with the hierarchy's unique name passed before the data item name.
            int aSeverity = 3;
            String refDataItemName = targetGroup.getRefDataItemProperty();
            targetGroup.getPlanningEnvironment()
                       .getResponseMessageFolder().appendPlanningResponseMessage(
                new ResponseMessage(
                        aSeverity, 
                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                        XQEMessageKeys.WRN_U_HierarchyFilteringLowerLevel, 
                        targetHierarchy.getUniqueName(),
                        refDataItemName));
        }
    }

	
    private static void warningHierarchyProjectsExplicitMembers(CogMDXGroup targetGroup,
                                                                IHierarchy targetHierarchy, 
                                                                MDXQuery mdxQuery) {
        // The same registration rule as the filtering warning applies; here the data item name is
        // passed before the hierarchy's unique name.
        boolean logMessage = mdxQuery.addCogMDXGroupNotRequiringUnbalCompensation(targetGroup);
        if (logMessage && targetGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE) == null) {
            int aSeverity = 3;
            String refDataItemName = targetGroup.getRefDataItemProperty();
            targetGroup.getPlanningEnvironment()
                       .getResponseMessageFolder().appendPlanningResponseMessage(
                new ResponseMessage(
                        aSeverity, 
                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                        XQEMessageKeys.WRN_U_HierarchyExplicitMembers, 
                        refDataItemName, 
                        targetHierarchy.getUniqueName()));
        }
    }

    private static void warningUnbalancedIsNotApplicable(CogMDXGroup targetGroup) 
    {
        // The query is looked up from the group itself. This message is suppressed under an
        // MDX_SUMMARY_FUNCTION category rather than under an aggregate.
        MDXQuery mdxQuery = (MDXQuery)targetGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        boolean logMessage = false;
        logMessage = mdxQuery.addCogMDXGroupNotRequiringUnbalCompensation(targetGroup);
        if (logMessage && targetGroup.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION) == null) {
            int aSeverity = 3;
            String refDataItemName = targetGroup.getRefDataItemProperty();
            targetGroup.getPlanningEnvironment()
                       .getResponseMessageFolder().appendPlanningResponseMessage(
                new ResponseMessage(
                        aSeverity, 
                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, 
                        XQEMessageKeys.WRN_U_UnbalancedCompensationIsNotApplicable, 
                        refDataItemName));
        }
    }


	/**
	 * Follows the nesting on one hierarchy and returns true when it finds a group or nest whose
	 * first child is not a set holding calculated member references. Types outside the list give
	 * false.
	 */
	private static boolean checkSameHierarchyNestedForCalc(AbstractMDXSet targetSet) {
	    boolean foundSameHierarNonCalcChild = false;
	    int[] groupTypes = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
		int[] types = {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST, OLAPNodeTypeEnum.MDX_SET, OLAPNodeTypeEnum.TNODE_SORT};
		//check for the types
		if (!targetSet.isOfTypes(types)) {
			return foundSameHierarNonCalcChild;
		}
		//get the target set hierarchy
	    IHierarchy hierarchy = getHierarchy(targetSet);
        if (targetSet.isOfTypes(groupTypes)) {            
            // A group or nest whose first child is a set containing calculated member references
            // gives false.
            if (targetSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET && 
                (targetSet.getChild(0).getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE).length > 0)) {
               //if the first child is a set and the set has calculations 
               //foundSameHierarNonCalcChild is false
            } else {
                // Otherwise the result is true, unless the group has exactly two children and the
                // second shares its hierarchy; then the second child's result is used. For
                // example, G(plain set, G2(calc set, ...)) on one hierarchy gives false.
                foundSameHierarNonCalcChild = true;
                if (targetSet.getNumberChildren() == 2 && 
                    hierarchy.equals(getHierarchy((AbstractMDXSet)targetSet.getChild(1)))) {
                    foundSameHierarNonCalcChild =
                            checkSameHierarchyNestedForCalc((AbstractMDXSet)targetSet.getChild(1));
                }
            }
	    } else if (targetSet.getType() == OLAPNodeTypeEnum.MDX_SET || targetSet.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
	        //determine the hierarchy of the first child
	        IHierarchy childHierarchy = null;
            // The child hierarchy comes from a first child that is a set, group or nest. For any
            // other set-like first child, it is the node's own first projected hierarchy.
            if (targetSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET || 
                targetSet.getChild(0).isOfTypes(groupTypes)) {
                childHierarchy = getHierarchy((AbstractMDXSet)targetSet.getChild(0));
            } else if (targetSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                childHierarchy = ((MDXSet)targetSet).getHierarchyInfo().getProjectedHierarchy(0);
            }
	        // When the hierarchies differ, or no child hierarchy was found, the result stays
	        // false.
	        if (hierarchy.equals(childHierarchy)) {
	            // do a recursive call on each child of the set
                for (int i = 0; i < targetSet.getNumberChildren(); i++) {
                    foundSameHierarNonCalcChild = 
                          checkSameHierarchyNestedForCalc((AbstractMDXSet)targetSet.getChild(i));
	                // The first child that gives true ends the search with true. For a sort, the
	                // search stops after its second-to-last child, so its last child is not
	                // checked.
	                if (foundSameHierarNonCalcChild) {
                        return foundSameHierarNonCalcChild;
	                } else if (targetSet.getType() == OLAPNodeTypeEnum.TNODE_SORT && 
                               i == targetSet.getNumberChildren() - 2) {
	                    //the last child of a sort is not checked
	                    return foundSameHierarNonCalcChild;
	                }
	            }
	        }
        } 
		return foundSameHierarNonCalcChild;
	}

	
}
