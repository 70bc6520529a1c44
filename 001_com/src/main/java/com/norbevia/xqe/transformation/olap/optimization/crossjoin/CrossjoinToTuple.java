package com.norbevia.xqe.transformation.olap.optimization.crossjoin;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.optimization.MergeGenerateForCrossoin;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The CrossjoinToTuple class implements a QTE transformation which converts the MDXCrossjoin node into a MDXTuple node
 * 
 * Example 1: MDXSet( MDXCrossjoin( MDXSet( MDXMember( [Great Outdoor Company].[All].[Sales Territory] ) ), MDXSet(
 * MDXMember( [Campaign].[All Campaigns] ) ) ) -> MDXSet( MDXTuple( MDXMember( [Great Outdoor Company].[All].[Sales
 * Territory] ), MDXMember( [Campaign].[All Campaigns] ) ) )
 * 
 * Example 2 : MDXSet( MDXCrossjoin( MDXSet( MDXMember( [Great Outdoor Company].[All].[Sales Territory] ) ) , MDXSet(
 * MDXTuple( MDXMember( [Campaign].[All Campaigns] ), MDXMember( [Customers by Category].[All]) ) ) ) -> Set(
 * MDXTuple( MDXMember([Great Outdoor Company].[All].[Sales Territory]), MDXMember( [Campaign].[All Campaigns] ),
 * MDXMember( [Customers by Category].[All]) )
 * 
 * Example 3 : MDXSet( MDXCrossjoin( MDXSet( MDXTuple( MDXMember( [Great Outdoor Company].[All].[Sales Territory] ),
 * MDXMember( [Measures].[All] ) ) ) , MDXSet( MDXMember( [Campaign].[All Campaigns]) ) ) -> Set( MDXTuple( MDXMember(
 * [Great Outdoor Company].[All].[Sales Territory]), MDXMember( [Measures].[All] ), MDXMember( [Campaign].[All
 * Campaigns]) ) Note: boolean insertBefore instructs how to move members in the tuple.
 * 
 */
public final class CrossjoinToTuple extends Transformation {

    /**
     * Constructs a new instance of this object.
     * 
     * @param sharedPassNumbers
     *            A reference to shared information stored by the transformation engine.
     */
    public CrossjoinToTuple(final QTESharedPassNumbers sharedPassNumbers) {
        super(sharedPassNumbers);
        mName = "Convert MDXCrossjoin node into MDXTuple node.";
        // MDXCrossjoin node type
        mTypes = new int[] {
            OLAPNodeTypeEnum.MDX_CROSSJOIN };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe. ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(final IXQEQueryNode node,
                      final PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Node type 1069 is MDXTuple, 1039 is MDXSet.
        AbstractMDXSet croosjoinSet1 = null;
        // croosjoinSet1 can be <MDXSet> || <MDXSet<MDXTuple>>
        MDXTuple tuple1 = null;
        AbstractMDXSet croosjoinSet2 = null;
        // croosjoinSet2 can be <MDXSet> || <MDXSet<MDXTuple>>
        MDXTuple tuple2 = null;
        // apply() repeats the analysis of passesNodeCondition and relies on it having succeeded.
        // In particular, it calls next() without checking and expects both member sets to be
        // non-null.
        AbstractMDXSet firstSet = (AbstractMDXSet) node.getChild(0);
        Set<IXQEQueryNode> firstSetMembers = crossjoinChildPassesCondition(firstSet);
        Iterator<IXQEQueryNode> itFirstSetMembers = firstSetMembers.iterator();
        AbstractMDXMember aFirstSetMember = (AbstractMDXMember) itFirstSetMembers
                .next();
        if (aFirstSetMember.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            tuple1 = (MDXTuple) aFirstSetMember.getParent();
            croosjoinSet1 = (AbstractMDXSet) tuple1.getParent();
        } else {
            croosjoinSet1 = (AbstractMDXSet) aFirstSetMember.getParent();
        }

        AbstractMDXSet secondSet = (AbstractMDXSet) node.getChild(1);
        Set<IXQEQueryNode> secondSetMembers = crossjoinChildPassesCondition(secondSet);
        Iterator<IXQEQueryNode> itSecondSetMembers = secondSetMembers
                .iterator();
        AbstractMDXMember aSecondSetMember = (AbstractMDXMember) itSecondSetMembers
                .next();
        if (aSecondSetMember.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            tuple2 = (MDXTuple) aSecondSetMember.getParent();
            croosjoinSet2 = (AbstractMDXSet) tuple2.getParent();
        } else {
            croosjoinSet2 = (AbstractMDXSet) aSecondSetMember.getParent();
        }

        AbstractMDXSet setToDiscard = null;
        AbstractMDXSet setToKeep = null;
        MDXTuple tupleToKeep = null;
        // indicates whether the members to be moved are placed before the existing
        // tuple members (true) or appended after them (false)
        boolean insertBefore = true;
        // The first side is preferred for detaching; its members are then placed before those of
        // the kept side, so the member order of the crossjoin is preserved, as in Example 1.
        if ((croosjoinSet1.getType() == OLAPNodeTypeEnum.MDX_SET)
                && (croosjoinSet1.getParent() == node)) {
            setToDiscard = (AbstractMDXSet) croosjoinSet1.detach();
            setToKeep = croosjoinSet2;
            insertBefore = true;
            if (tuple2 != null) {
                tupleToKeep = tuple2;
            }
        } else if ((croosjoinSet2.getType() == OLAPNodeTypeEnum.MDX_SET)
                && (croosjoinSet2.getParent() == node)) {
            // When only the second side is detachable, its members are appended after the kept
            // side's members, which again preserves the crossjoin order, as in Example 3.
            setToDiscard = (AbstractMDXSet) croosjoinSet2.detach();
            insertBefore = false;
            setToKeep = croosjoinSet1;
            if (tuple1 != null) {
                tupleToKeep = tuple1;
            }
        }
        // If the kept side holds a bare member, a new tuple is inserted above its first child so
        // that the moved members have a tuple to join.
        if (tupleToKeep == null) {
            tupleToKeep = (MDXTuple) nodeFactory
                    .createNode(OLAPNodeTypeEnum.MDX_TUPLE);
            // NOTE:We know that there is at least one child node in setToKeep
            setToKeep.getChild(0).insertParent(tupleToKeep);
        }
        // step 1:Get the members of the setToDiscard into an array.
        // Normally, firstSetMembers set includes pointer to the single
        // member projected from the corresponding set.
        // MDXSet(MDXMember()or MDXSet(MDXTuple(MDXMember(),MDXMember(),...)

        // We take subtrees rooted at the direct children of MDXSet (or of its
        // single tuple child) and move them into the tuple.
        IXQEQueryNode[] membersToMove = null;
        // The discarded set holds either bare members or a single tuple. In the tuple case the
        // tuple's children are moved, not the tuple itself.
        if (setToDiscard.getChild(0).getType() != OLAPNodeTypeEnum.MDX_TUPLE) {
            membersToMove = setToDiscard.getChildren();
        } else {
            membersToMove = setToDiscard.getChild(0).getChildren();
        }
        // The anchor is captured before any insertion. Each moved member is placed just before it,
        // so the moved members keep their own relative order; for example, moving A and B before X
        // gives A, B, X.
        IXQEQueryNode firstTupleNode = tupleToKeep.getChild(0);
        // step 2: Move nodes stored in membersToMove array into the tuple
        for (int i = 0; i < membersToMove.length; i++) {
            if (insertBefore) {
                tupleToKeep.addChildBeforeNode(membersToMove[i].detach(),
                        firstTupleNode);
            } else {
                tupleToKeep.addChild(membersToMove[i].detach());
            }
        }
        // Once its operands have been merged, the crossjoin node is removed and the kept set takes
        // its place under the crossjoin's parent.
        node.extract();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition( com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final PlanningEnvironment environment) {
        // some temporary helper variables
        AbstractMDXSet croosjoinSet1 = null;
        MDXTuple tuple1 = null;
        AbstractMDXSet croosjoinSet2 = null;
        MDXTuple tuple2 = null;
        XQETrace trace = environment.getTrace();
        boolean status = true;
        // validate child category of the node
        node.throwOnInvalidChildCategories();

        AbstractMDXSet firstSet = (AbstractMDXSet) node.getChild(0);
        AbstractMDXSet secondSet = (AbstractMDXSet) node.getChild(1);

        Set<IXQEQueryNode> firstSetMembers = crossjoinChildPassesCondition(firstSet);
        if (firstSetMembers == null) {
            traceNodeCondition(false, "The first crossjoin child does not "
                    + "pass the condition.", trace);
            return false;
        }
        Set<IXQEQueryNode> secondSetMembers = crossjoinChildPassesCondition(secondSet);
        if (secondSetMembers == null) {
            traceNodeCondition(false, "The second crossjoin child "
                    + "does not pass the condition.", trace);
            return false;
        }

        // At least one side must project a single member. The other side may project a single
        // tuple with several members.
        status = (firstSetMembers.size() == 1) || (secondSetMembers.size() == 1);

        if (status == false) {
            traceNodeCondition(status, "None of the crossjoin children "
                    + "do project a single member.", trace);
            return status;
        }

        // NOTE: Here we know that either firstSetMembers or secondSetMembers contains a single member
        // firstSetMembers set had at least one element
        Iterator<IXQEQueryNode> itFirstSetMembers = firstSetMembers.iterator();
        AbstractMDXMember aFirstSetMember = (AbstractMDXMember) itFirstSetMembers
                .next();
        if (aFirstSetMember.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            tuple1 = (MDXTuple) aFirstSetMember.getParent();
            croosjoinSet1 = (AbstractMDXSet) tuple1.getParent();
        } else {
            croosjoinSet1 = (AbstractMDXSet) aFirstSetMember.getParent();
        }

        Iterator<IXQEQueryNode> itSecondSetMembers = secondSetMembers
                .iterator();
        AbstractMDXMember aSecondSetMember = (AbstractMDXMember) itSecondSetMembers
                .next();
        if (aSecondSetMember.getParent().getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
            tuple2 = (MDXTuple) aSecondSetMember.getParent();
            croosjoinSet2 = (AbstractMDXSet) tuple2.getParent();
        } else {
            croosjoinSet2 = (AbstractMDXSet) aSecondSetMember.getParent();
        }

        // At least one side must be an MDXSet that is a direct child of the crossjoin; that set is
        // the one apply() detaches and merges into the other side.
        status = ((croosjoinSet1 != null)
                && (croosjoinSet1.getType() == OLAPNodeTypeEnum.MDX_SET) && (croosjoinSet1
                .getParent() == node))
                || ((croosjoinSet2 != null)
                        && (croosjoinSet2.getType() == OLAPNodeTypeEnum.MDX_SET) && (croosjoinSet2
                        .getParent() == node));
        if (status == false) {
            String traceMsg = "None of the crossjoin children is a MDXSet node "
                    + "projecting a single member or a single tuple.";
            traceNodeCondition(status, traceMsg, trace);
            return status;
        }

        if (tuple1 != null) {
            // When the members come from a tuple, the set must project exactly the tuple's
            // hierarchies, so that moving the tuple members keeps the same projection.
            status = croosjoinSet1.getHierarchyInfo()
                    .compareProjectedHierarchies(tuple1.getHierarchyInfo());
            if (status == false) {
                traceNodeCondition(status, "The first crossjoin child is "
                        + "a complex mutihiearchy set.", trace);
                return status;
            }
        }
        // Is there a single hierarchy
        else {
            status = croosjoinSet1.getHierarchyInfo()
                    .getNumProjectedHierarchies() == 1;
            if (status == false) {
                traceNodeCondition(status, "The first crossjoin child "
                        + "is a mutihiearchy set.", trace);
                return status;
            }
        }

        // for the second set
        if (tuple2 != null) {
            status = croosjoinSet2.getHierarchyInfo()
                    .compareProjectedHierarchies(tuple2.getHierarchyInfo());
            if (status == false) {
                traceNodeCondition(status, "The second crossjoin child "
                        + "is a complex mutihiearchy set.", trace);
                return status;
            }
        } else {
            status = croosjoinSet2.getHierarchyInfo()
                    .getNumProjectedHierarchies() == 1;
            if (status == false) {
                traceNodeCondition(status, "The second crossjoin child "
                        + "is a mutihiearchy set.", trace);
                return status;
            }
        }

        // each set may project a single member or an MDXTuple of those
        MDXHierInfo hierInfo1 = croosjoinSet1.getHierarchyInfo();
        MDXHierInfo hierInfo2 = croosjoinSet2.getHierarchyInfo();

        // Overlapping hierarchies between the two sides are treated as an internal error rather
        // than a failed condition, since a crossjoin of overlapping hierarchies is not valid input
        // at this stage.
        if (hierInfo1.projectedHierarchiesOverlap(hierInfo2)) {
            String errMsg = "croosjoinSet1.getHierarchyInfo().projectedHierarchiesOverlap(croosjoinSet2.getHierarchyInfo())";
            node.throwInternalError(errMsg);
        }

        // Do not enable this optimizer if MergeGenerateForCrossoin is applicable.
        status = !MergeGenerateForCrossoin.checkNodeCondition(node, null);

        if (status == false) {
            traceNodeCondition(status,
                    "The MergeGenerateForCrossoin transformation "
                            + "is applicable and should have priority.", trace);
            return status;
        }

        return status;
    }

    /**
     * Helper method that returns true if crossjoinChildPrjMembers set projects a single member or projects a single
     * tuple
     * 
     * Input: crossjoinChildPrjMembers - set of pointers to the attrPrj leaf member nodes of crossjoin child set
     * MDXSet(MDXMember()) MDXSet(MDXTuple(MDXMember(),MDXMember()))
     * 
     * Output: return false if the set is empty; return true if there is one or more members but all of them
     * correspond to the same tuple node MDXTuple(...MDXMember..) or there is one member present under MDXSet,
     * MDXMember()
     */
    private boolean doesCrossjoinChildPrjASingleMemberOrASingleTuple(final Set<IXQEQueryNode> crossjoinChildPrjMembers) {
        // in this case nothing to remove
        if (crossjoinChildPrjMembers.isEmpty()) { // empty set
            // An empty member set is rejected; the callers later call next() on the first member
            // without checking.
            return false;
        }
        // assume that child set projects a single member or a single tuple
        boolean applyTransformation = true;
        MDXTuple tuple = null;
        // All projected members must sit under one and the same tuple. A member placed directly
        // under the set is allowed only when it is the sole member; for example, two members under
        // one MDXTuple pass, while two bare members or members of two tuples fail.
        for (IXQEQueryNode currMember : crossjoinChildPrjMembers) {
            IXQEQueryNode currParent = currMember.getParent();
            if (currParent.getType() == OLAPNodeTypeEnum.MDX_TUPLE) { // if attrPrjNode belongs to a tuple
                // check whether it belongs to the same tuple as predecessors
                if (tuple == null) { // first tuple member encountered
                    tuple = (MDXTuple) currParent;
                } else if (tuple != currParent) { // found another tuple is another branch of the tree
                    applyTransformation = false;
                    break;
                }
            } else if (crossjoinChildPrjMembers.size() > 1) {
                // current member is attached to the set but there is another member
                applyTransformation = false;
                break;
            }
        }
        return applyTransformation;
    }

    /**
     * Input: crossjoin child set MDXSet(MDXMember()) MDXSet(MDXTuple(MDXMember(),MDXMember()))
     * 
     * Function 1. Find leaf member nodes and put them into the crossjoinChildMembers set 2. Find ancestor set node --
     * AbstractMDXSet ancestorSet that accepts members projected from the same hierarchy info as
     * member<crossjoinChild>.QI(MDXSet<crossjoinChild>) and has single projected hierarchy
     * 
     * Output: return set if ancestorSet == crossjoinChild, otherwise null
     * 
     */
    private Set<IXQEQueryNode> crossjoinChildPassesCondition(
                                                             final AbstractMDXSet crossjoinChild) {
        Set<IXQEQueryNode> crossjoinChildMembers = new HashSet<IXQEQueryNode>();

        // Collect the projected descendant members

        CollectTreeNodesForCondition.getProjectedDescendantMembers(
                crossjoinChildMembers, crossjoinChild);

        if (!doesCrossjoinChildPrjASingleMemberOrASingleTuple(crossjoinChildMembers)) {
            return null;
        }

        Iterator<IXQEQueryNode> it = crossjoinChildMembers.iterator();
        // Any member works as the start of the climb because the check above has proved that all
        // of them share one tuple or that there is exactly one.
        AbstractMDXMember firstSetMember = (AbstractMDXMember) it.next();

        // find an ancestor for crossJoinChild unit which is single member set.
        // this function will return either crossJoinChild itself or a single member set
        // variant of crossJoinChild which is a first ancestor.
        AbstractMDXSet ancestorSet = getOuterContextIndepSetProjSingleMember(
                crossjoinChild, firstSetMember);

        // The child qualifies only when the first qualifying ancestor is the crossjoin child
        // itself; a nearer inner set that stops the climb, or a null result, rejects the child.
        boolean status = (ancestorSet != null) && (ancestorSet == crossjoinChild);
        if (status == false) {
            return null;
        }
        return crossjoinChildMembers;
    }

    private static AbstractMDXSet getOuterContextIndepSetProjSingleMember(
                                                                          AbstractMDXSet boundarySet,
                                                                          AbstractMDXMember aMember) {
        // Function used to find an first ancestor for crossJoinChild unit
        // which is single member set. This function will return either crossJoinChild
        // itself or a single member set variant of crossJoinChild which is
        // a first ancestor

        // 1021 is the set category
        AbstractMDXSet ancestorSet = (AbstractMDXSet) aMember.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
        // The parent of the boundary set is cast to AbstractMDXSet and its hierarchy info is
        // edited in place by the loop below, so that info object is altered by this call.
        MDXHierInfo outerHierInfo = ((AbstractMDXSet) boundarySet.getParent())
                .getHierarchyInfo();
        MDXHierInfo boundarySetHierInfo = boundarySet.getHierarchyInfo();
        // Remove the hierarchies of the boundary set from the outer hierarchy info
        for (IHierarchy hierarchy : boundarySetHierInfo.getProjectedHierarchies()) {
            // The boundary set's own hierarchies are removed from the outer info so that only
            // hierarchies contributed by the rest of the enclosing expression count as conflicts;
            // otherwise every child of the boundary set would overlap with itself and the search
            // would always fail.
            outerHierInfo.removeProjectedHierarchy(hierarchy);
        }

        // Walks upward from the member's nearest set-category ancestor. Each step requires the
        // member to be the single projected member of that set and no child of the set to share a
        // hierarchy with the outer context. If the loop ends because a set reports the
        // optimization as not applicable, the result is null.
        while (ancestorSet.isCrossJoinToTupleApplicable()) {

            if (!MiscellaneousUtilities
                    .isSingleProjMemberForSet(aMember, ancestorSet)) {
                return null;
            }

            // For the current member test if its ancestor set can be removed
            // by verifying that all projected hiers of the boundarySet do not
            // conflict with the targetHiers

            // iterate over the set children and break if the condition
            // is not statisfied
            IXQEQueryNode[] ancestorSetChildren = ancestorSet.getChildren();

            for (int i = 0; i < ancestorSetChildren.length; i++) {
                AbstractMDXNode currChild = (AbstractMDXNode) ancestorSetChildren[i];
                // check if ancestorSet hierarchies do not conflict with the
                // targetHiers
                if (outerHierInfo.projectedHierarchiesOverlap(currChild
                        .getHierarchyInfo())) {
                    ancestorSet = null;
                    break; // terminate the loop
                }
            }

            if (ancestorSet != null) {
                if (ancestorSet == boundarySet) {
                    // reached the crossjoinChild, the boundary set
                    return ancestorSet;
                }
                // A set directly under a crossjoin is returned as a stopping point; the caller
                // accepts the result only when it is the boundary set itself.
                if ((ancestorSet.getParent()).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
                    // return ancestorSet if ancestorSet parent is a crossjoin
                    return ancestorSet;
                }
                // Stops at a set that is one of several inputs to a node of type 1027, because
                // climbing further would cross into a sibling operand.
                if (((ancestorSet.getParent()).getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
                        && (ancestorSet.getParent().getNumberChildren() > 1)) {
                    // return ancestorSet if ancestorSet one of the inputs of binary function
                    return ancestorSet;
                }
                // Climbing continues to the parent, which is cast to AbstractMDXSet; the stops
                // above are what keep the climb from reaching a parent of another kind.
                ancestorSet = (AbstractMDXSet) ancestorSet.getParent();
            } else {
                return null;
            }
        }
        return null;
    }

}
