package com.norbevia.xqe.transformation.olap.ragged_unbalanced;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 *         This transformation creates compensation summaries for ragged nested report summaries.
 *         For every compensation group that belongs to the detail set of a summary, a copy of the
 *         summary is added after that group, aggregating over the group's projected set.
 */
public final class CreateCompensationSummariesForRagged extends AbstractRaggedUnbalancedTransformation {
   
    /**
     * Constructs the transformation.
     */
    public CreateCompensationSummariesForRagged() {
        mName        = "Create Compensation Summaries For Ragged.";
        mPassNumbers = new int[] {16};
        mTypes       = new int[] {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
    }
    
    /**
     * Applies the ragged compensation summaries creates for each ragged summaries.
     * 
     * @param node The IXQEQueryNode node reference to which to apply the transformation.
     * @param environment The PlanningEnvironment that contains the planning information and objects.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        CogMDXReportSummary cogMDXReportSummary = (CogMDXReportSummary) node;
        MDXQuery mdxQuery = (MDXQuery) cogMDXReportSummary.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge mdxEdge = (MDXEdge) cogMDXReportSummary.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        IHierarchy summaryHierarchy = cogMDXReportSummary.getFirstSetHierarchy();
    
        // When compensation is not needed the summary is recorded on the query and given a
        // distinct property so the node condition skips it later.
        if (!isRaggedCompensationDone(null, cogMDXReportSummary, 
                                      mdxQuery, summaryHierarchy, mdxEdge, true, true)) {
            mdxQuery.addCogMDXGroupNotRequiringRaggedCompensation(cogMDXReportSummary);
            cogMDXReportSummary.setRaggedNLevelProperty("compensationNAForRaggedNested");
            return;
        }
        
        // preparation
        boolean includeSelf = false;
        List<IXQEQueryNode> cogMDXGroups = mdxEdge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, includeSelf);
        AbstractMDXSet refCogMDXGroup = (AbstractMDXSet)cogMDXReportSummary.getDetailExpr();
        // The detail expression may be an MDX_SET (1039) or TNODE_SORT (1117) wrapper; unwrap one
        // level so the id compared below is that of the wrapped group, matching what
        // conditionsForRefCogMDXGroup accepted.
        if (refCogMDXGroup.getType() == OLAPNodeTypeEnum.MDX_SET || refCogMDXGroup.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            refCogMDXGroup = (AbstractMDXSet)refCogMDXGroup.getChild(0);
        }

        String refCogMDXGroupId = refCogMDXGroup.getId().toString();
        List<CogMDXGroup> compensationNodes = new ArrayList<CogMDXGroup>();
        for (IXQEQueryNode cogMDXGroup : cogMDXGroups) {
            CogMDXGroup currGroup = (CogMDXGroup)cogMDXGroup;
            // A group qualifies either by carrying the detail group's id as its ragged property,
            // or by being already processed and pointing back to the detail group as its original;
            // both kinds get a compensation summary.
            if (currGroup.getRaggedNLevelProperty().equals(refCogMDXGroupId)) {
                compensationNodes.add(currGroup);
            } else if (currGroup.getRaggedNLevelProperty().equals("processedRaggedNested") &&
                       currGroup.getUnbalancedRaggedOriginalGroup() == refCogMDXGroup) {
                compensationNodes.add(currGroup);
            }
        }

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        for (CogMDXGroup compensNode : compensationNodes) {
            // Step 1.
            // Create a new MDXSet node and put it between the compensNode and its parent.
            IXQEQueryNode compensNodeParent = compensNode.getParent();
            // The summary is inserted as a sibling right after the group, so the group must sit
            // under an MDX_SET; when it does not, a new set is inserted in the group's place and
            // the group moved into it.
            if (compensNodeParent.getType() != OLAPNodeTypeEnum.MDX_SET) {
                AbstractMDXSet tmpSet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                compensNode.insertParent(tmpSet);
                compensNodeParent = tmpSet;
            }
            // Step 2.
            // Create a new CogMDXReportSummary node, add after the previous compensNode and set properties.
            CogMDXReportSummary compensSummary = (CogMDXReportSummary)nodeFactory.deepCopyNode(cogMDXReportSummary);
            // The copy is placed after compensNode, so each compensation group is followed
            // directly by its own summary.
            compensNodeParent.addChildAfterNode(compensSummary, compensNode);
            compensSummary.bindSummaryToDetailExpr(compensNode);
            // The copy records the original summary's id and object so later checks can tie it
            // back and wait until the original is processed.
            compensSummary.setRaggedNLevelProperty(cogMDXReportSummary.getId().toString());
            compensSummary.setUnbalancedRaggedOriginalGroup(cogMDXReportSummary);

            // Step 3.
            // Grab the compensSummary's calculatedMember|aggregates and adjust them for rollup summary.
            // Replace their first child with the newCompsAggrSet.
            IXQEQueryNode[] cpyCalcRefs = compensSummary.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, includeSelf);
            IXQEQueryNode[] cogMDXAggregates = null;
            // Each aggregate gets its own deep copy of the group's projected set, so edits in step
            // 4 never touch the set still under compensNode.
            AbstractMDXSet newCompsAggrSet = (AbstractMDXSet)nodeFactory.deepCopyNode(getProjSet(compensNode));
            
            // Exactly one calculated member reference takes the rewrite path; zero or several fall
            // through to the plain aggregate path below.
            boolean foundASingleCalcRef = (cpyCalcRefs.length == 1);
            if (foundASingleCalcRef) {
                // Only one single measure calculated member allows.
                MDXCalculatedMemberReference cpyCalcRef = (MDXCalculatedMemberReference)cpyCalcRefs[0];
                // The definition is deep copied and a new "_RS" member is built from it, so the
                // shared definition used by the original summary stays unchanged.
                AbstractMDXNode calcDef = (AbstractMDXNode)nodeFactory.deepCopyNode(cpyCalcRef.getDefinition().getChild(0));
                cogMDXAggregates = calcDef.getDescendantsOfTypes( 
                                      new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.COGMDX_AGGREGATE, OLAPNodeTypeEnum.MDX_COUNT}, 
                                      true);
                // A calculated member with no aggregate function in its definition is handled as
                // if no single reference had been found.
                if (cogMDXAggregates.length != 0) {
                    AbstractMDXNumericValueFunction cogMDXAggregate = (AbstractMDXNumericValueFunction)cogMDXAggregates[0];
                    // Only the first aggregate found has its set argument replaced by the group's
                    // projected set.
                    cogMDXAggregate.exchangeChildNode(cogMDXAggregate.getChild(0), newCompsAggrSet);
                    
                    MDXCalculatedMemberReference newCalcRef = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory,
                        mdxQuery, cpyCalcRef.getHierarchy(), "_RS", calcDef, 
                        cpyCalcRef.getDefinition().getSolveOrder());
                    // The reference in the copied summary now points at the new member, keeping
                    // the original solve order.
                    cpyCalcRef.getParent().exchangeChildNode(cpyCalcRef, newCalcRef);
                } else {
                    foundASingleCalcRef = false;
                }
            }
            
            if (!foundASingleCalcRef) {
                cogMDXAggregates = compensSummary.getDescendantsOfTypes( 
                        new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.COGMDX_AGGREGATE}, 
                        includeSelf);
                // The node condition requires a single aggregate only when there is not exactly
                // one calculated reference; with no aggregate the copied summary is left as is.
                if (cogMDXAggregates.length != 0) {
                    IXQEQueryNode cogMDXAggregate = cogMDXAggregates[0];
                    cogMDXAggregate.exchangeChildNode(cogMDXAggregate.getChild(0), newCompsAggrSet);
                }
            }

            // Step 4.
            // Extract the type 1113 nodes from the newCompsAggrSet, wrapping each in an MDXSet first
            // when its parent is not one.
            includeSelf = true;
            // includeSelf is true here, so the projected set itself is extracted if it is a 1113
            // node.
            IXQEQueryNode[] tnodeUnbcomps = newCompsAggrSet.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION, includeSelf);
            for (IXQEQueryNode tnodeUnbcomp : tnodeUnbcomps) {
                IXQEQueryNode tnodeUnbcompParent = tnodeUnbcomp.getParent();
                // A 1113 node is wrapped in an MDX_SET before extraction when its parent is not
                // one, presumably so extract leaves a set in its place; the shown code does not
                // confirm what extract does.
                if (tnodeUnbcompParent.getType() != OLAPNodeTypeEnum.MDX_SET) {
                    AbstractMDXSet tmpSet = (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
                    tnodeUnbcomp.insertParent(tmpSet);
                }
                tnodeUnbcomp.extract();
            }
            
            // Step 5.
            // Add a helper property for the mdxEdge.
            mdxEdge.setPropertyValue("raggedCompensationApplied", true);
        }
        
        // Step 6.
        // Mark the current ragged summary that it's processed.
        cogMDXReportSummary.setRaggedNLevelProperty("processedRaggedNested");
    }
    
    /**
     * Checks the query level condition to see if the transformation passes.
     * 
     * @param node The IXQEQueryNode reference to which to apply the transformation.
     * @param environment The PlanningEnvironment that contains the planning information and objects.
     * @return True if the transformation should be applied.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        MDXQuery  mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (!applyRaggedCompensation(mdxQuery)) {
            traceQueryCondition(false, "The value of capability property 'applyRaggedCompensation' is false.", trace);
            return false;
        }
        
        boolean status = false;
        StringBuilder msgStr = new StringBuilder("The node is");

        // Make sure that the node is contained within both a MDXQuery and a MDXEdge node.
        MDXEdge mdxEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (mdxEdge != null && mdxQuery != null) {
            msgStr.append(" "); 
            msgStr.append("within both a MDXQuery and a MDXEdge node.");
            status = true;
        } else {
            msgStr.append(" "); 
            msgStr.append("not"); 
            msgStr.append(" "); 
            msgStr.append("within both a MDXQuery and a MDXEdge node.");
            status = false;
        }
        traceQueryCondition(status, msgStr.toString(), trace);
        return status;
    }

    /**
     * Checks the node level condition to see if the transformation passes.
     * 
     * @param node The CogMDXReportSummary to check.
     * @param environment The PlanningEnvironment that contains the planning information and objects.
     * @return True if the summary is ready for the transformation.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        CogMDXReportSummary cogMDXReportSummary = (CogMDXReportSummary)node;
        XQETrace trace = environment.getTrace();
    
        StringBuilder traceMsg = new StringBuilder();
        boolean result = nodeConditionForRaggedSummary(cogMDXReportSummary, traceMsg);    
        traceNodeCondition(result, traceMsg.toString(), trace);
        return result;
    }

    protected boolean nodeConditionForRaggedSummary(CogMDXReportSummary cogMDXReportSummary, StringBuilder traceMsg) {
        MDXQuery mdxQuery = (MDXQuery) cogMDXReportSummary.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The not-required check only applies when a trace buffer is passed; with a null buffer
        // such summaries go on to the property check instead.
        if (mdxQuery.getCogMDXGroupsNotRequiringRaggedCompensation().contains(cogMDXReportSummary) && traceMsg != null) {
            traceMsg.append("Ragged compensation is not required.");
            return false;
        } else if (!cogMDXReportSummary.getRaggedNLevelProperty().equals("unprocessedRaggedNested")) {
            if (traceMsg != null) traceMsg.append("The summary is not an unprocessed ragged nested summary.");
            return false;
        }

        // The summary must have a detail node.
        AbstractMDXSet refCogMDXGroup = (AbstractMDXSet)cogMDXReportSummary.getDetailExpr();
        if (refCogMDXGroup == null) {
            if (traceMsg != null) traceMsg.append("The summary has not a detail node.");
            return false;
        }
        
        // Check the current cogMDXReportSummary, it should not have any nested pending summary.
        IHierarchy summaryHierarchy = cogMDXReportSummary.getFirstSetHierarchy();
        IXQEQueryNode[] nestedSummaries = refCogMDXGroup.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false);
        for (IXQEQueryNode nestedSummary : nestedSummaries) {
            CogMDXReportSummary nestedReportSummary = (CogMDXReportSummary)nestedSummary;
            IHierarchy nestedSummaryHierarchy = nestedReportSummary.getFirstSetHierarchy();
            // Summaries nested in the detail set on the same hierarchy must be processed first, so
            // inner compensations exist before outer ones are built.
            if (nestedSummaryHierarchy.equals(summaryHierarchy) && 
                    nestedReportSummary.getRaggedNLevelProperty().equals("unprocessedRaggedNested")) {
                if (traceMsg != null) traceMsg.append("A summary nested under the detail set " + 
                                        " has not been processed yet for ragged.");
                return false;
            }
        }

        MDXEdge mdxEdge = (MDXEdge) cogMDXReportSummary.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (!isRaggedCompensationDone(traceMsg, cogMDXReportSummary, 
                                      mdxQuery, summaryHierarchy, mdxEdge, true, true)) {
            return false;
        }
 
        if (!conditionsForRefCogMDXGroup(traceMsg, refCogMDXGroup)) {
            return false;
        } else {
            CogMDXReportSummary orgSummary = (CogMDXReportSummary)cogMDXReportSummary.getUnbalancedRaggedOriginalGroup();
            // A compensation copy waits until its original summary is processed.
            if (orgSummary != null && orgSummary.getRaggedNLevelProperty().equals("unprocessedRaggedNested")) {
                // original summary should be processed first.
                if (traceMsg != null) traceMsg.append("Wait until the original node has been proceed");
                return false;
            }
        }
                
        // Make sure the cogMDXReportSummary is either containing a single calculated member reference
        // or a single aggregate function.
        boolean includeSelf = false;
        IXQEQueryNode[] calcRefs = cogMDXReportSummary.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, includeSelf);
        IXQEQueryNode[] aggrs = cogMDXReportSummary.getDescendantsOfTypes(
                new int[]{OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION, OLAPNodeTypeEnum.COGMDX_AGGREGATE}, 
                includeSelf);
        
        boolean pass = (calcRefs.length == 1);
        if (!pass) {
            // Without exactly one calculated reference, there must be exactly one aggregate whose
            // parent is in category 1028.
            pass = (aggrs.length == 1) && aggrs[0].getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
        }
        
        if (!pass) {
            if (traceMsg != null) {
                traceMsg.append("The summary is not containing either a single MDXCalculatedMemberReference node");
                traceMsg.append(" or a single CogMDXAggregate node.");
            }
            return false;
        }
        
        if (traceMsg != null) traceMsg.append("The summary is ready for the transformation.");
        return true;
        
    }
    
    private boolean conditionsForRefCogMDXGroup(StringBuilder traceMsg, AbstractMDXSet refCogMDXGroup) {        
        String s1 = "The detail node for this summary has not " + 
                    "been processed for ragged yet.";
        // A COGMDX_NEST (1026) detail must be on the measures dimension; measure summaries need no
        // ragged compensation.
        if (refCogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_NEST) {
            if (!refCogMDXGroup.getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()) {
                refCogMDXGroup.throwInternalError("COGMDX_NEST && !isMeasuresDimension()");
            }
            if (traceMsg != null) {
                traceMsg.append("Transformation is not required for measure summaries.");
            }
            return false;
        }
        
        // The wrapper itself is checked here, and the wrapped group again after unwrapping below.
        if ("unprocessedRaggedNested".equals(getRaggedNLevelProperty(refCogMDXGroup))) {
            if (traceMsg != null) {
                traceMsg.append(s1);
            }
            return false;
        }

        // Check refCogMDXGroup of this summary.
        // It can be MDX_SET or COGMDX_GROUP, wrapped under a TNODE_SORT
        if (refCogMDXGroup.getType() != OLAPNodeTypeEnum.COGMDX_GROUP && 
            refCogMDXGroup.getType() != OLAPNodeTypeEnum.MDX_SET && 
            refCogMDXGroup.getType() != OLAPNodeTypeEnum.TNODE_SORT) {
            refCogMDXGroup.throwInternalError("!COGMDX_GROUP && !MDX_SET && !TNODE_SORT");            
        }
        
        if (refCogMDXGroup.getType() == OLAPNodeTypeEnum.MDX_SET || 
            refCogMDXGroup.getType() == OLAPNodeTypeEnum.TNODE_SORT) {
            refCogMDXGroup = (AbstractMDXSet)refCogMDXGroup.getChild(0);
        }
        
        if (getRaggedNLevelProperty(refCogMDXGroup).equals("unprocessedRaggedNested")) {
            if (traceMsg != null) { 
                traceMsg.append(s1);
            }
            return false;
        } 
        return true;
    }
}
