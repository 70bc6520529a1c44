/*
 * Rewrites a V5 value set that refers to a detail data item as a report summary, inside an MDX
 * query, into a report summary node that takes its place in the tree. The apply method detaches
 * the value set's children into the new node, wraps the first expression as tuple, then report
 * summary expression, then value, and copies the spacer list, solve order and RSAPI properties
 * onto it. It then binds the summary to the detail group the value set refers to. Under an edge
 * group whose detail group projects several hierarchies, it appends a chain of nested
 * default-member groups. The queryCondition and nodeCondition methods decide whether apply may
 * run; nodeCondition holds off until the V5 descendants are gone, the hierarchy is resolved and
 * the detail group's hierarchy info can be read.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * This transformation converts a V5ValueSet, which is marked as the V5 within
 * detail summary, to a CogMDXReportSummary (PSEUDO SUMMARY)
 */
public final class ConvertV5ValueSetToCogMDXReportSummary
    extends Transformation {

    /**
     * Matches the three entries that nodeCondition writes into a caller's conditionArray.
     */
    public static final int NUM_NODE_COND = 3;
    /**
     * Gates the chain of default-member groups built at the end of apply; with false, apply stops
     * after copying the RSAPI properties.
     */
    public static final boolean ENABLE_USE_AS_A_COGMDX_GROUP2 = true;

    public ConvertV5ValueSetToCogMDXReportSummary() {

        mName = "Convert V5ValueSet containing "
            + "Within Detail/Set Expression to Report Summary (footer).";

        // Runs only in pass 3 and only on V5 value set nodes.
        int[] passNumbers = { 3, };

        int[] types = { V5NodeTypeEnum.VALUESET, };

        mPassNumbers = passNumbers;
        mTypes = types;
    }

    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment planningEnvironment) {

        // queryCondition has already required an MDXQuery ancestor; its ref-query property names
        // the V5 query in the enclosing query set, which later supplies the data item's solve
        // order.
        MDXQuery mdQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String refQuery = mdQuery.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQuery);

        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        V5ValueSet valueSet = (V5ValueSet) node;
        // isReportSummary yields the name of the referenced detail data item; nodeCondition has
        // already checked that this lookup finds a group.
        CogMDXGroup matchingGroup = (CogMDXGroup)
            V5ToCogMDXUtilities.getReferencedNodeOfType(OLAPNodeTypeEnum.COGMDX_GROUP,
                                     valueSet, valueSet.isReportSummary(), false);

        CogMDXReportSummary reportSummary =
            (CogMDXReportSummary) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY);

        IXQEQueryNode valueSetParent = valueSet.getParent();

        // Only an edge group parent has a spacer list to pass on; under any other parent the
        // summary gets none.
        if (valueSetParent.getType() == V5NodeTypeEnum.EDGEGROUP) {

            reportSummary.setSpacerList(((V5EdgeGroup) (valueSetParent)).getSpacerList());
        }

        // The summary takes the value set's place under the same parent, while the value set still
        // holds its children for the moves below.
        node.getParent().exchangeChildNode(node, reportSummary);

        // The node that getChildOverSet picks out of the detached first child is detached once
        // more and becomes child 0, the same expression nodeCondition checked.
        reportSummary.addChild(V5ToCogMDXUtilities.getChildOverSet(node.detachChild(0),
                                               OLAPNodeTypeEnum.MDX_SET).detach());

        // Walking backwards and always inserting at index 1 keeps the original order: with
        // remaining children a and b, b goes in first as [x, b], then a as [x, a, b].
        for (int i = node.getNumberChildren() - 1; i >= 0; i--) {

            reportSummary.addChild(node.detachChild(i), 1);
        }

        // Need to add a tuple
        IXQEQueryNode mdxTuple =
            nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        // The tuple is slotted in above child 0, so it now sits at index 0 with the expression
        // beneath it.
        reportSummary.getChild(0).insertParent(mdxTuple);


        CogMDXReportSummaryExpr cogMDXReportSummaryExpr =
                (CogMDXReportSummaryExpr)
                nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);

        // Gives the chain report summary, tuple, summary expression, expression; the coercion
        // below works on the expression at the bottom.
        mdxTuple.getChild(0).insertParent(cogMDXReportSummaryExpr);

        // we know by now that it is coercable so it should hit.
        MDXBuilder.coerceToValueExpression(cogMDXReportSummaryExpr.getChild(0), nodeFactory);

        // The refDataItem property, not the report summary reference, names the data item whose
        // solve order is carried over.
        String refDataItemName = (String) ((V5ValueSet) (node)).getPropertyValue("refDataItem");
        V5DataItem v5DataItem = v5Query.getV5Selection().getDataItemByRefName(refDataItemName);
        Integer solveOrder = v5DataItem.getSolveOrderProperty();

        // Do not set the solve order to null. It needs to be an
        // Integer; default to 0 when it is not set.
        if (solveOrder == null) {
            solveOrder = XQEIntegerPool.getInteger(0);

        }

        cogMDXReportSummaryExpr.setSolveOrder(solveOrder);

        // Needs the matching group found at the start; nodeCondition only accepts the node when
        // that group exists.
        reportSummary.bindSummaryToDetailExpr(matchingGroup);
        // carry the RSAPI data item and edge rowset over to the report summary
        RSAPIDataItem rsapiRefDataItem = (RSAPIDataItem) valueSet.getPropertyValue("RSAPIRefDataItem");
        reportSummary.setRSAPIDataItem(rsapiRefDataItem);
        RSAPIEdgeRowset rsapiRowset =  (RSAPIEdgeRowset)valueSet.getPropertyValue("RSAPIEdgeRowset");
        reportSummary.setRSAPIEdgeRowset(rsapiRowset);

        // After the exchange, the summary's parent is the value set's former parent.
        if (ENABLE_USE_AS_A_COGMDX_GROUP2
            && (reportSummary.getParent().getType() == V5NodeTypeEnum.EDGEGROUP)) {

            MDXHierInfo detailHierInfo = matchingGroup.getHierarchyInfo();

            IHierarchy v5EdgeGroupHier = ((V5EdgeGroup) reportSummary.getParent()).getPropertyHierarchy();

            // Only a summary with nothing after its tuple, over a detail group that projects two
            // or more hierarchies, gets the trailing groups.
            if (reportSummary.getNumberChildren() == 1
                && detailHierInfo.getNumProjectedHierarchies() > 1) {

                // parentSet is the tail of the chain, so each new group nests inside the one
                // before it instead of sitting beside it.
                AbstractMDXSet parentSet = reportSummary;

                boolean startNormalization = false;
                // With projected hierarchies H1, H2, H3 and an edge group on H1, H2 and H3 each
                // get a group, nested as summary, group H2, group H3. If the edge hierarchy is not
                // in the list, no group is added.
                for (IHierarchy currHier : detailHierInfo.getProjectedHierarchies()) {
                    // only the hierarchies after the one
                    // that we are the summary for get a default member group
                    if (currHier.equals(v5EdgeGroupHier)) {
                        startNormalization = true;
                        continue;
                    }

                    if (!startNormalization) {
                        continue;
                    }

                    CogMDXGroup group = (CogMDXGroup) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                    parentSet.addChild(group);
                    parentSet = group;

                    // build the default member set for this hierarchy
                    MDXDefaultMember newDefaultMember =
                    MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, currHier);
                    MDXSet set = MDXBuilder.buildMDXSetExpr(nodeFactory,
                                              newDefaultMember);
                    group.addChild(set);

                    // Each chained group gets the same fixed ref data item name, defaultMember
                    // followed by an underscore.
                    StringBuilder propertyValue = new StringBuilder();
                    propertyValue.append("defaultMember");
                    // append a cannocial token
                    propertyValue.append("_");
                    group.setRefDataItemProperty(propertyValue.toString());
                }
            }
        }
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node,
                                        PlanningEnvironment planningEnvironment) {

        StringBuilder traceMsg = new StringBuilder();
        V5ValueSet valueSet = (V5ValueSet) node;
        // The static check fills traceMsg, which is then written to the planning trace with the
        // result.
        boolean status = queryCondition(valueSet, traceMsg);
        traceQueryCondition(status, traceMsg.toString(),
                              planningEnvironment.getTrace());

        return status;
    }

    /**
     * True only when the value set carries a report summary reference and has an MDXQuery
     * ancestor; traceMsg may be null, and no message is written when the ancestor is missing.
     */
    public static boolean queryCondition(V5ValueSet valueSet,
                                         StringBuilder traceMsg) {

        // TODO: this may be too strict. Look what the summary type is and
        // what the summary expression is.
        if (valueSet.isReportSummary() == null) {

            if (traceMsg != null) {

                traceMsg.append("The V5ValueSet node is not a report summary.");
            }

            return false;
        }

        if (valueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null) {

            if (traceMsg != null) {

                traceMsg.append("The V5ValueSet node is a descendant of an MDXQuery node.");
            }

            return true;

        } else {

            return false;
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment planningEnvironment) {

        StringBuilder traceMsg = new StringBuilder();
        // Passing no condition array makes nodeCondition return as soon as the hierarchy is found
        // unresolved.
        boolean status = nodeCondition(node, traceMsg, null);
        traceNodeCondition(status, traceMsg.toString(),
                           planningEnvironment.getTrace());

        return status;
    }

    /**
     * A non-null conditionArray needs at least three entries: [0] no V5 descendants remain, [1]
     * the hierarchy is resolved, [2] the expression and detail group check. With an array,
     * checking goes on past an unresolved hierarchy so [2] is still filled.
     */
    public static boolean nodeCondition(IXQEQueryNode node,
                                        StringBuilder traceMsg,
                                        boolean[] conditionArray) {

        if (conditionArray != null) {

            conditionArray[0] = false;
            conditionArray[1] = false;
            conditionArray[2] = false;
        }

        // Any V5 node still present below the value set rejects it without touching
        // conditionArray[0].
        if (node.getDescendantsOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE, false)
                .size() > 0) {

            if (traceMsg != null) {

                traceMsg
                    .append("The V5ValueSet contains unresolved descendant V5 nodes.");
            }

            return false;
        }

        boolean status = true;

        // This is the same expression apply will move into the tuple, reached through the first
        // child.
        IXQEQueryNode firstExpression = V5ToCogMDXUtilities.getChildOverSet(node.getChild(0),
                                                        OLAPNodeTypeEnum.MDX_SET);

        // A calculated member reference whose hierarchy is still a shell is treated as unresolved.
        if ((firstExpression.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            && ((MDXCalculatedMemberReference) firstExpression).getHierarchy()
                .isShell()) {

            if (traceMsg != null) {

                traceMsg
                    .append("The summary's hierarchy have not been resolved yet.");
            }

            status = false;
        }

        if (!status && conditionArray == null) {

            return status;
        }

        if (conditionArray != null) {

            conditionArray[0] = true;
            conditionArray[1] = status;
        }

        // From here status holds only the expression and group check; with an array, the hierarchy
        // result is kept only in conditionArray[1].
        status = false;

        if (node.getNumberChildren() >= 1
            && V5ToCogMDXUtilities.isCoercableToNumericValueExpression(firstExpression)) {

            // the detail group referenced by the summary must exist
            V5ValueSet valueSet = (V5ValueSet) node;
            // Uses the same report summary reference and lookup as apply, so acceptance means
            // apply finds its group.
            String refDataItemName = valueSet.isReportSummary();
            CogMDXGroup matchingGroup = (CogMDXGroup) V5ToCogMDXUtilities
                .getReferencedNodeOfType(OLAPNodeTypeEnum.COGMDX_GROUP,
                                         valueSet, refDataItemName, false);

            if (matchingGroup != null) {

                status = true;

                if (traceMsg != null) {

                    traceMsg.append("The V5ValueSet contains valid expressions.");
                }

                // the detail hierarchy info is not available until
                // the detail hierarchies are normalized
                try {
                    // Any Throwable is taken as "not normalized yet", which rejects the node for
                    // now so that apply's later getHierarchyInfo call on this group is not reached
                    // too early.
                    matchingGroup.getHierarchyInfo();
                } catch (Throwable t) {
                    if (traceMsg != null) {

                        traceMsg.append("Wait until the detail hierarchies are normalized.");
                    }
                    return false;
                }
            }
        }

        if (conditionArray != null) {

            conditionArray[2] = status;
        }

        if (!status) {

            if (traceMsg != null) {

                traceMsg.append("The V5ValueSet contains invalid expression type.");
            }
        }

        return status;
    }
}
