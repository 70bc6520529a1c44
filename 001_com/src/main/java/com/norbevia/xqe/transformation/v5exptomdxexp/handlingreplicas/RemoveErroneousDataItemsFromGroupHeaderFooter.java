/*
 * Removes from a group header or footer the data item references whose values do not roll up, and
 * marks their columns as erroneous in the edge rowset. passesQueryCondition requires the node to
 * sit inside a V5 edge and not be the edge's whole projection. passesNodeCondition delegates to
 * the static nodeCondition, which finds each reference's V5 data item through the MDX query's
 * referenced V5 query and checks its summary type. apply then marks the column, adds a planning
 * message, records a replica position, drops matching sort items and detaches the reference, and
 * finally detaches any containers left empty.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeElementPosition;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Remove those data item references that will produce erroneous results.
 * 
 * 
 */
public class RemoveErroneousDataItemsFromGroupHeaderFooter extends AbstractV5ToCogMDXTransformation {

    /**
     * Trace texts; the "not applicable" one is used by both passesQueryCondition and
     * nodeCondition, the "applicable" one only by nodeCondition.
     */
    private static final String THE_TRANSFORMATION_IS_APPLICABLE = "The transformation is applicable.";
    private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable.";;

    /**
     * Default constructor.
     */
    public RemoveErroneousDataItemsFromGroupHeaderFooter() {

        mName = "Remove those data item references that will produce erroneous results.";
        mPassNumbers = new int[] { 3 };
        // Only group header and group footer nodes are offered to this transformation, and only in
        // pass 3.
        mTypes = new int[] { V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER };
    }

    /**
     * Processes the header or footer's data item references in child order and removes those that
     * cannot be aggregated at this level. Removals happen in place, so by the end the node, its
     * sort-item siblings and the value set's parent may all have been detached.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        // The casts assume the node lies under an RSAPI dataset and a V5 edge.
        RSAPIDataset theRSAPIDataset = (RSAPIDataset) aNode
                .getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5Edge theV5Edge = (V5Edge) aNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // Registers the edge's ID with the dataset as a target for reinserting edge path elements,
        // before any reference is removed.
        theRSAPIDataset.addXV5ReinsertEdgePathElementsTarget(XQEIntegerPool
                .getInteger(theV5Edge.getEdgeID()));

        // The node's parent is taken to be a V5ValueSet. Its rowset is kept apart because replica
        // positions are always added to it, even when the working rowset below comes from
        // elsewhere.
        V5ValueSet theV5ValueSet = (V5ValueSet) aNode.getParent();
        RSAPIEdgeRowset theGrandParentRowset = theV5ValueSet.getRSAPIEdgeRowset();

        // The working rowset is cached on the node under RSAPIEdgeRowset. When neither the cache
        // nor the value set has one, the loop takes it from the first data item reference and
        // stores it.
        RSAPIEdgeRowset theRSAPIEdgeRowset = (RSAPIEdgeRowset) aNode
                .getPropertyValue("RSAPIEdgeRowset");
        if (theRSAPIEdgeRowset == null)
            theRSAPIEdgeRowset = theV5ValueSet.getRSAPIEdgeRowset();

        // When the value set has a ref data item, its first child is the set expression, and
        // projected properties of that same set are left in place.
        IXQEQueryNode theRefSet = null;
        if (theV5ValueSet.getRefDataItemProperty() != null) {
            theRefSet = theV5ValueSet.getChild(0);
        }

        for (IXQEQueryNode thePartChild : aNode.getChildren()) {

            V5DataItemRef theV5DataItemRef = (V5DataItemRef) thePartChild;
            if (theRSAPIEdgeRowset == null) {
                theRSAPIEdgeRowset = theV5DataItemRef.getRSAPIEdgeRowset();
                aNode.setPropertyValue("RSAPIEdgeRowset",
                        theRSAPIEdgeRowset);
            }
            // Finds the column ordinal by reference name and falls back to the orgName property
            // when the name gives -1. In that case the name variable then holds orgName, which is
            // what the message and the sort item match below use.
            String theDataItemRefName = theV5DataItemRef.getDataItemRefProperty();
            int theOrdinal = theRSAPIEdgeRowset.getDataItemOrdinalByName(theDataItemRefName);
            if (theOrdinal == -1) {
                theDataItemRefName = (String) theV5DataItemRef
                        .getPropertyValue("orgName");
                if (theDataItemRefName != null) {
                    // only pick up the column ordinal if there is a
                    // dataref attribute to set
                    theOrdinal = theRSAPIEdgeRowset.getDataItemOrdinalByName(theDataItemRefName);
                }
            }

            // The reference's first child is its MDX expression. A projected property is unwrapped
            // to its owning set, except when that set equals the value set's own set; then the
            // property is valid there and the reference is kept.
            AbstractMDXNode theTargetNodeRefSet = (AbstractMDXNode) theV5DataItemRef.getChild(0);
            boolean isProperty = theTargetNodeRefSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY);
            if (isProperty) {

                // if the RefSet is the same as the properties's parent, you
                // do not need to throw
                // an error.
                if (theRefSet != null
                        && theRefSet.isSameExpression(
                                theTargetNodeRefSet.getChild(0), false)) {
                    continue;
                }

                theTargetNodeRefSet = (AbstractMDXNode) theTargetNodeRefSet.getChild(0);
            }

            // With no enclosing value set the group is at the outermost level; otherwise it is
            // nested and the else branch handles it.
            V5ValueSet theV5ValueSetAggregation = (V5ValueSet) theV5ValueSet
                    .getAncestorOfType(V5NodeTypeEnum.VALUESET);
            if (theV5ValueSetAggregation == null) {

                // Tests the rollup aggregate on the MDX node itself, whereas nodeCondition reads
                // the V5 data item's property. NONE, UNDEFINED and UNKNOWN all mean the value
                // cannot be aggregated for a header or footer.
                if (theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.NONE
                        || theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.UNDEFINED
                        || theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.UNKNOWN) {
                    theRSAPIEdgeRowset.addErroneousColumn(theOrdinal);
                    theRSAPIEdgeRowset.addErroneousColumn(theOrdinal);

                    MDXQuery theMDXQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

                    // If we have a footer
                    // and the mdxquery is a single query master detail then
                    // dont add response message

                    boolean bFooterNotAddedByUser = false;
                    // The planning message is skipped when the value set has its own set
                    // expression and the MDX query is a single-query master detail. It is also
                    // skipped when no MDX query ancestor is found.
                    if (theRefSet != null) {
                        bFooterNotAddedByUser = theMDXQuery.isSingleQueryMasterDetail();
                    }
                    if ((theMDXQuery != null) && !bFooterNotAddedByUser) {
                        int aSeverity = 1;
                        aPlanningEnv.getResponseMessageFolder()
                                .appendPlanningResponseMessage(
                                        new ResponseMessage(
                                                aSeverity,
                                                ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                XQEMessageKeys.PLN_AggregationTypeNone,
                                                V5RollupAggregateEnum.NONE.getName(),
                                                theDataItemRefName));
                    }

                    // Records the column's position in the working rowset as a replica on the
                    // value set's rowset, passing -1 as the second argument.
                    RSAPIEdgeElementPosition theRSAPIEdgeElementPosition = new RSAPIEdgeElementPosition(
                            theRSAPIEdgeRowset, theOrdinal);
                    theGrandParentRowset.addReplicaOfThis(theRSAPIEdgeElementPosition, -1);

                    // remove sort item that matches our dataitemref as well
                    for (IXQEQueryNode theSibling : theV5ValueSet.getChildren()) {

                        // Sort items on the same value set that name this data item are detached
                        // too, so no sort refers to the removed column.
                        if (theSibling.getType() == V5NodeTypeEnum.SORTITEM) {
                            V5SortItem theV5SortItem = (V5SortItem) theSibling;
                            if (theV5SortItem.getRefDataItem().equals(theDataItemRefName)) {
                                theV5SortItem.detach();
                            }
                        }
                    }
                    // Once the last reference is gone, the header or footer itself is detached and
                    // the loop stops, since the node no longer belongs to the tree.
                    theV5DataItemRef.detach();

                    if (aNode.getNumberChildren() == 0) {
                        aNode.detach();
                        break;
                    }
                }
            }
            else {
                // Look for an ancestor V5ValueSet on the same expression
                while (theV5ValueSetAggregation != null) {
                    // Climbs the enclosing value sets, unwrapping projected properties, until
                    // one's set expression equals the target's or none is left. The climb's
                    // outcome does not change the rollup test that follows.
                    AbstractMDXNode theTempNode = (AbstractMDXNode) theV5ValueSetAggregation
                            .getChild(0);
                    if (theTempNode.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)) {
                        theTempNode = (AbstractMDXNode) theTempNode.getChild(0);
                    }

                    if (theTempNode.isSameExpression(theTargetNodeRefSet, false)) {
                        break;
                    }

                    theV5ValueSetAggregation = (V5ValueSet) theV5ValueSetAggregation
                            .getAncestorOfType(V5NodeTypeEnum.VALUESET);
                }
                // Same rollup test as the outermost case. Here, though, the planning message is
                // always added, and the empty-node check below runs whether or not this reference
                // was removed.
                if (theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.NONE
                        || theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.UNDEFINED
                        || theTargetNodeRefSet.getRollupAggregate() == V5RollupAggregateEnum.UNKNOWN) {
                    theRSAPIEdgeRowset.addErroneousColumn(theOrdinal);

                    int aSeverity = 1;
                    aPlanningEnv
                            .getResponseMessageFolder()
                            .appendPlanningResponseMessage(
                                    new ResponseMessage(
                                            aSeverity,
                                            ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                            XQEMessageKeys.PLN_AggregationTypeNone,
                                            V5RollupAggregateEnum.NONE.getName(),
                                            theDataItemRefName));

                    RSAPIEdgeElementPosition theRSAPIEdgeElementPosition = new RSAPIEdgeElementPosition(
                            theRSAPIEdgeRowset, theOrdinal);
                    theGrandParentRowset.addReplicaOfThis(theRSAPIEdgeElementPosition, -1);
                    // remove sort item that matches our dataitemref as well
                    for (IXQEQueryNode theSibling : theV5ValueSet.getChildren()) {

                        if (theSibling.getType() == V5NodeTypeEnum.SORTITEM) {
                            V5SortItem theV5SortItem = (V5SortItem) theSibling;
                            if (theV5SortItem.getRefDataItem().equals(theDataItemRefName)) {
                                theV5SortItem.detach();
                            }
                        }
                    }
                    theV5DataItemRef.detach();
                }

                // Checked after each reference, so a node emptied in this branch is detached and
                // the iteration stops.
                if (aNode.getNumberChildren() == 0) {
                    aNode.detach();
                    break;
                }
            }
        }
        // remove the parent of the now empty V5ValueSet if the value set is
        // its only child
        if (theV5ValueSet.getRefDataItemProperty() == null && theV5ValueSet.getNumberChildren() == 0) {
            // If the value set has no set of its own and is now empty, its parent is detached too,
            // but only when the value set was that parent's only child. For example, a parent
            // holding the value set and one sibling is left in place.
            if (theV5ValueSet.getParent().getNumberChildren() == 1) {
                theV5ValueSet.getParent().detach();
            }

        }

    }

    /**
     * Applies only inside a V5 edge, only after the base class's query condition passes, and not
     * when removing this node would leave the edge with nothing projected.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        XQETrace theTrace = aPlanningEnv.getTrace();

        if (!super.passesQueryCondition(aNode, aPlanningEnv)) {
            traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, theTrace);
            return false;
        }

        boolean isApplicable = false;
        IXQEQueryNode theV5EdgeNode = aNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (theV5EdgeNode != null) {
            isApplicable = true;
            V5ValueSet theV5ValueSet = (V5ValueSet) aNode.getParent();
            // Example: a value set with no ref data item whose sole child is this header, inside a
            // parent with one child whose own parent is the edge. That header is the edge's whole
            // projection, so the transformation is refused.
            if (theV5ValueSet.getRefDataItemProperty() == null
                    && theV5ValueSet.getNumberChildren() == 1
                    && theV5ValueSet.getParent().getNumberChildren() == 1) {
                // Don't remove the only thing projected on the V5Edge
                IXQEQueryNode theParentOfV5Valueset = theV5ValueSet.getParent().getParent();
                if (theParentOfV5Valueset.getType() == V5NodeTypeEnum.EDGE) {
                    isApplicable = false;

                    traceQueryCondition(false, "This is the only thing projected on the V5Edge.",
                            theTrace);
                    return isApplicable;
                }
            }

            traceQueryCondition(true, "The node is within a V5Edge.", theTrace);

        }
        else {
            // The node is not within a V5Edge.
            traceQueryCondition(isApplicable, "The node is not within a V5Edge.", theTrace);
        }

        return isApplicable;

    }

    /**
     * Checks whether the node has a V5DataItemRef child whose data item does
     * not roll up (summary type None, Undefined or Unknown) and has no count
     * on a projected non measure column, within a parent V5ValueSet.
     * 
     * @param aNode
     *            The node holding the V5DataItemRefs
     * @param traceMsg
     *            Receives the trace message, may be null
     * @return true if the transformation applies
     */

    public static boolean nodeCondition(IXQEQueryNode aNode, StringBuilder traceMsg) {
        // Property name marking a reference whose count is taken on a projected non-measure
        // column. Such a reference never qualifies, whatever its summary type.
        String theCountOnProjectedNonMeasureColumn = "CountOnProjectedNonMeasureColumn";
        if (aNode.getNumberChildren() == 0) {
            if (traceMsg != null) {
                traceMsg.append("This node has no child.");
            }
            return false;
        }

        // Every child must have an MDX node as its first child; otherwise the check fails before
        // any lookup is made.
        for (int i = 0; i < aNode.getNumberChildren(); i++) {
            IXQEQueryNode theChildNode = aNode.getChild(i);
            if (theChildNode == null || theChildNode.getNumberChildren() == 0
                    || !theChildNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                if (traceMsg != null) {
                    traceMsg.append("Target node's child V5DataItemRef is not an AbstractMDXNode.");
                }
                return false;
            }
        }

        // Finds the V5 query that the enclosing MDX query refers to, so each reference can be
        // matched by name to its V5 data item. The casts assume an MDX query placed inside a V5
        // query set.
        MDXQuery theMDXQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String theRefQueryProperty = theMDXQuery.getRefQueryProperty();

        V5QuerySet theV5QuerySet = (V5QuerySet) theMDXQuery
                .getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query theV5Query = theV5QuerySet.getV5Query(theRefQueryProperty);

        IXQEQueryNode theParent = aNode.getParent();
        // Only a header or footer directly under a value set can qualify; any other parent gives
        // false.
        if (theParent != null && theParent.getType() == V5NodeTypeEnum.VALUESET) {

            // If the parent is a V5ValueSet.
            IXQEQueryNode theRefSet = null;
            if (((V5ValueSet) theParent).getRefDataItemProperty() != null) {
                theRefSet = theParent.getChild(0);
            }

            for (IXQEQueryNode thePartChild : aNode.getChildren()) {
                AbstractMDXNode theTargetNodeRefSet = (AbstractMDXNode) thePartChild.getChild(0);
                boolean isProperty = theTargetNodeRefSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY);

                // The summary type comes from the V5 data item's rollup aggregate string. NONE,
                // UNDEFINED and UNKNOWN count as not rolling up.
                V5DataItem v5DataItemExp = theV5Query.getV5Selection().getDataItemByRefName(
                        ((V5DataItemRef) thePartChild).getDataItemRefProperty());
                V5RollupAggregateEnum theV5DataItemSummaryTypeEnum = V5RollupAggregateEnum
                        .valueOfV5String(v5DataItemExp.getRollupAggregateProperty());

                boolean bDoesNotRollup = theV5DataItemSummaryTypeEnum == V5RollupAggregateEnum.NONE
                        || theV5DataItemSummaryTypeEnum == V5RollupAggregateEnum.UNDEFINED
                        || theV5DataItemSummaryTypeEnum == V5RollupAggregateEnum.UNKNOWN;
                if (isProperty) {

                    // if the RefSet is the same as the properties's parent, you
                    // do not need to throw
                    // an error.
                    if (theRefSet != null
                            && theRefSet.isSameExpression(theTargetNodeRefSet
                                    .getChild(0), false)) {
                        continue;
                    }

                    theTargetNodeRefSet = (AbstractMDXNode) theTargetNodeRefSet.getChild(0);
                }

                // Find the V5ValueSet the parent is nested under.
                V5ValueSet theV5ValueSetAggregation = (V5ValueSet) theParent
                        .getAncestorOfType(V5NodeTypeEnum.VALUESET);
                // At the outermost level the first reference that is not skipped above decides. It
                // gives true if it does not roll up and has no count marker, and false otherwise;
                // later references are not examined.
                if (theV5ValueSetAggregation == null) {
                    if (thePartChild.getPropertyValue(theCountOnProjectedNonMeasureColumn) == null
                            && bDoesNotRollup) {
                        if (traceMsg != null) {
                            traceMsg.append(THE_TRANSFORMATION_IS_APPLICABLE);
                        }
                        return true;
                    }
                    else {
                        if (traceMsg != null) {
                            traceMsg.append("This node's parent is not nested under another V5ValueSet.");
                        }
                        return false;
                    }
                }

                // For nested value sets the MDX query's rollup support must already be resolved. A
                // null result means it is not, and the check fails.
                if (theMDXQuery.hasSupportedRollupTypeOnly() == null) {
                    if (traceMsg != null) {
                        traceMsg.append("The v5 summary type is not yet resolved.");
                    }
                    return false;
                }

                // Look for an ancestor V5ValueSet on the same expression
                while (theV5ValueSetAggregation != null) {
                    // While climbing, an ancestor whose first child is not an MDX node fails the
                    // whole check. A match ends the climb, but reaching the top without one does
                    // not change the test that follows.
                    if (!theV5ValueSetAggregation.getChild(0).isOfCategory(
                            OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                        if (traceMsg != null) {
                            traceMsg.append("Ancestor value set set is not an AbstractMDXNode.");
                        }
                        return false;
                    }

                    AbstractMDXNode theTempNode = (AbstractMDXNode) theV5ValueSetAggregation
                            .getChild(0);
                    if (theTempNode.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)) {
                        theTempNode = (AbstractMDXNode) theTempNode.getChild(0);
                    }

                    if (theTempNode.isSameExpression(theTargetNodeRefSet, false)) {
                        break;
                    }
                    theV5ValueSetAggregation = (V5ValueSet) theV5ValueSetAggregation
                            .getAncestorOfType(V5NodeTypeEnum.VALUESET);
                }

                // In the nested case, a reference that rolls up or has the count marker does not
                // end the scan; the next reference is tried. False is returned only when no
                // reference qualifies.
                if (thePartChild.getPropertyValue(theCountOnProjectedNonMeasureColumn) == null
                        && bDoesNotRollup) {
                    if (traceMsg != null) {
                        traceMsg.append(THE_TRANSFORMATION_IS_APPLICABLE);
                    }
                    return true;
                }

            }
            if (traceMsg != null) {
                traceMsg.append(THE_TRANSFORMATION_IS_NOT_APPLICABLE);
            }
            return false;
        }
        else {
            if (traceMsg != null) {
                traceMsg.append("This node is not within a V5ValueSet.");
            }
            return false;
        }

    }

    /**
     * Thin wrapper so the static nodeCondition can be reused without a planning environment.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        XQETrace theTrace = aPlanningEnv.getTrace();
        StringBuilder traceMsg = null;
        // Trace text is collected only when bit 1 of the trace level is set. Otherwise
        // nodeCondition receives null and skips every append.
        if (theTrace != null && (theTrace.getTraceLevel() & 1) != 0) {
            traceMsg = new StringBuilder();
        }
        boolean status = nodeCondition(aNode, traceMsg);
        if (theTrace != null && (theTrace.getTraceLevel() & 1) != 0) {
            traceNodeCondition(status, traceMsg.toString(), theTrace);
        }

        return status;

    }
}
