/*
 * When a calculated member reference inside an edge's projection carries a replaced root member,
 * rebuilds the edge mapping's MUN rules so that the reference takes precedence for that root
 * member. The transformation runs in pass 44 on MDX_CALC_MEMBER_REFERENCE nodes.
 * passesNodeCondition requires a replaced root member, an enclosing edge that projects the node,
 * and a non-null edge mapping. apply relies on all three without checking them again. apply then
 * clears the replaced root member, so the condition fails on any later visit to the node.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.trace.XQETrace;

/**
 * In the case where a MDXCalculatedMemberReference has a ReplacedRootMember,
 * rebuild the MUN rules for the ReplacedRootMember with the MDXCalculatedMemberReference
 * have precedence.
 */
public class RebuildMemberUniqueNameRulesForReplacedRootMember extends Transformation{

    public RebuildMemberUniqueNameRulesForReplacedRootMember() {
        mName = "Rebuilds MUN rules for root members that have been replaced."; //$NON-NLS-1$

        mPassNumbers = new int[] { 44 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /**
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        MDXCalculatedMemberReference aCalcMemberRef = (MDXCalculatedMemberReference)aNode;

        // Edge and mapping are used without null tests; passesNodeCondition returns false if
        // either is missing.
        MDXEdge aEdge = (MDXEdge) aCalcMemberRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

        XOLAPEdgeMapping aMapping = aEdge.getXOLAPEdgeMapping();

        // Action factory taken from the same edge element factory that the general MUN rule
        // rebuild uses.
        ActionFactory anActionFactory = aPlanningEnv.getEdgeElementFactory().getActionFactory();

        // The replaced root member is read here, before it is cleared below, and is passed
        // together with the reference itself.
        aMapping.rebuildMUNRulesForReplacedRootMember(aCalcMemberRef.getReplacedRootMember(), aCalcMemberRef, anActionFactory);

        // Clearing the field is the only record that the rebuild happened; afterwards
        // passesNodeCondition fails its first check for this node.
        aCalcMemberRef.setReplacedRootMember(null);
    }

    /**
     * Check for the presence of a ReplacedRootMember for the node.
     *
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        String aTraceExplanation;
        boolean aResult;

        MDXCalculatedMemberReference aCalcMemberRef = (MDXCalculatedMemberReference)aNode;

        // Cheapest test first: with no replaced root member, the edge lookup is skipped entirely.
        if(aCalcMemberRef.getReplacedRootMember() == null){
            aTraceExplanation = "The transfromation does not applies.";
            aResult = false;
            traceNodeCondition(aResult, aTraceExplanation, aTrace);
            return aResult;
        }

        MDXEdge aEdge = (MDXEdge) aCalcMemberRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        aTraceExplanation = "The transfromation does not applies.";

        // The null test comes first, so isProjectedDescendant is never called on a missing edge.
        if ((aEdge == null) ||
                !aEdge.isProjectedDescendant(aCalcMemberRef)) {
            aResult = false;
            traceNodeCondition(aResult, aTraceExplanation, aTrace);
            return aResult;
        }
        XOLAPEdgeMapping aMapping = aEdge.getXOLAPEdgeMapping();
        // A null mapping fails the condition, because apply would otherwise dereference it.
        if (aMapping == null) {
        	aResult = false;
        	traceNodeCondition(aResult, aTraceExplanation, aTrace);
        } else {
        	aTraceExplanation = "The transfromation does applies.";
        	aResult = true;
        	traceNodeCondition(aResult, aTraceExplanation, aTrace);
        }
        return aResult;
    }
}
