/*
 * Rebuilds the nested CogMDXGroup chain above a calculated member reference so the groups follow a
 * pattern of hierarchies, outermost first, taken from the single-child groups of the enclosing V5
 * edge. passesNodeCondition accepts a reference only when it is alone in an MDX set under a
 * single-child group and the enclosing groups do not already match the pattern. apply then marks
 * the node, may move the calculation's definition to the measures hierarchy, and normalizes that
 * group and its CogMDXGroup siblings. findPaternHierInfo derives and trims the pattern with
 * buildPatternHierInfoForEdgePaths. normalizeCogMDXGroup detaches a group, wraps it in
 * default-member or current-member groups for the missing hierarchies, and puts the result back at
 * the same child position.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalizes a CogMDXGroup associated with a innermost 
 * MDXCalculatedMemberReference (non-nested).
 */
public class NormalizedCalcGroup extends Transformation 
{
    /**
     * Property key that apply sets on the reference and passesNodeCondition checks, so a reference
     * is transformed at most once.
     */
    public static final String TRANSFORMATION_APPLIED = "NormalizedCalcGroupApplied";
    private static final String THE_TRANSFORMATION_IS_NOT_APPLICABLE = "The transformation is not applicable.";
    /**
     * Constructor
     */
    public NormalizedCalcGroup() {
        // Fields inherited from Transformation: a display name, pass number 3, and the single node
        // type MDX_CALC_MEMBER_REFERENCE that this transformation targets.
        mName = "Normalizes a innermost MDXCalculatedMemberReference's CogMDXGroup.";  //$NON-NLS-1$
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /**
     * Apply
     *  
     * @param node the target node
     * @param environment the planning environment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Set before the tree is changed, so the same reference is rejected by passesNodeCondition
        // on any later visit.
        node.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
        // apply relies on the shape that passesNodeCondition checked: the reference is the only
        // child of an MDX set whose parent is a single-child CogMDXGroup, so the grandparent cast
        // below holds.
        MDXCalculatedMemberReference calculatedMemberRef = (MDXCalculatedMemberReference) node;
        MDXCalculatedMemberDefinition calcDef = calculatedMemberRef.getDefinition();
        IHierarchy calcHierarchy = calcDef.getHierarchy();
        // The CogMDXGroup is the grandparent of the calculated member reference
        CogMDXGroup parentGroup = (CogMDXGroup)calculatedMemberRef.getParent().getParent();
        // The pattern is computed from the definition's hierarchy as it is now, before the block
        // below may switch that hierarchy to measures.
        MDXHierInfo patternHierInfo = findPaternHierInfo(calcHierarchy, parentGroup);
        // Assumes the reference always sits inside an MDX query; the measures hierarchy comes from
        // that query.
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy measureHierarchy = query.getMeasuresHierarchy();
        IHierarchy contextHierarchy = null;
        // A marker to help deciding which Group node
        // should be associated a current member.
        boolean isContextHierFoundFromAncestor = walkAncestorsToFindContext(parentGroup, calcHierarchy);
        // All four must hold: planner hierarchy, not context dependent on measures, not already
        // the measures hierarchy, and the pattern itself projects measures.
        if (calcDef.isPlannerHierarchy() && !calcDef.isContextDependent(measureHierarchy) &&
                (!calcHierarchy.equals(measureHierarchy)) &&
                patternHierInfo.projectsMeasures()) {
            // if non-context dependent calculation with the planner hierarchy, change the hierarchy to measureHierarchy.
            if (isContextHierFoundFromAncestor) {
                contextHierarchy = calcHierarchy; // gets a current member group during normalization
            }
            // This changes the shared definition, so every reference to calcDef sees the measures
            // hierarchy from now on, not only this node.
            calcDef.setHierarchy(measureHierarchy);
            calcHierarchy = measureHierarchy;
        }
        // Captured before normalization, because normalizeCogMDXGroup detaches parentGroup and
        // reinserts the rebuilt top group in its place under this same parent.
        IXQEQueryNode siblingParent = parentGroup.getParent();
        normalizeCogMDXGroup(environment, parentGroup, patternHierInfo, contextHierarchy);
        // Also normalize sibling CogMDXGroups under the same parent.
        if (siblingParent.getNumberChildren() > 1) {
            for (IXQEQueryNode targetChild: siblingParent.getChildren()) {
                if (targetChild.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    if (!((CogMDXGroup)targetChild).getHierarchyInfo().equals(patternHierInfo)) {
                        normalizeCogMDXGroup(environment, (CogMDXGroup)targetChild, patternHierInfo, contextHierarchy);
                    }
                }
            }
        }
    }
    
    /** Find the top CogMDXGroup in the path to the innermost group
     */
    public static CogMDXGroup findTopGroupOfSubEdgePath(CogMDXGroup parentGroup) {
        // Climbs from parentGroup through CogMDXGroup ancestors and returns the last group
        // visited. It stops at the first group whose parent is an MDX set or is not a CogMDXGroup.
        // Example: G3 under G2 under G1, with G1 under a value set, returns G1; if G2's parent
        // were an MDX set instead, G2 would be returned.
        IXQEQueryNode topGroup = null;
        for (IXQEQueryNode tempTopGroup = parentGroup; tempTopGroup != null; tempTopGroup = topGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
            topGroup = tempTopGroup;
            if (topGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET ||
                    (!topGroup.getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP))) {
                break;
            }
        }
        return (CogMDXGroup)topGroup;
    }
 
    /**
     * Recursively checks each CogMDXGroup ancestor of testNode, not testNode itself. It returns
     * true at the first ancestor whose first child projects calcHier, and false once no ancestor
     * group is left.
     */
    private boolean walkAncestorsToFindContext(IXQEQueryNode testNode, IHierarchy calcHier) {
        IXQEQueryNode tempNode = testNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (tempNode == null) {
            return false;
        }
        if (tempNode.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
            CogMDXGroup grpNode = (CogMDXGroup) tempNode;
            // The first child is assumed to be an AbstractMDXSet; a null hierarchy info counts as
            // no match and the climb goes on.
            MDXHierInfo hierInfo = ((AbstractMDXSet)grpNode.getChild(0)).getHierarchyInfo();
            if (hierInfo != null && 
                    hierInfo.projectsHierarchy(calcHier)) {
                return true;
            }
        }
        return walkAncestorsToFindContext(tempNode, calcHier);
    }
    
    /**
     * Check if a transformation should be applied or not to a target node
     * @param node target node
     * @param environment the planning environment
     * @return the truth value
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        // check if transformation has already been applied to target node
        //
        if (node.getPropertyValue(TRANSFORMATION_APPLIED) != null) {
            traceNodeCondition(false, "The transformation was applied already.", trace); //$NON-NLS-1$
            return false;
        }
        CogMDXGroup resultGroup = null;
        MDXCalculatedMemberReference calculatedMemberRef = (MDXCalculatedMemberReference) node;
        MDXCalculatedMemberDefinition calcDef = calculatedMemberRef.getDefinition();
        IHierarchy calcHierarchy = calcDef.getHierarchy();
        // A shell hierarchy means the definition is not resolved yet, so nothing can be compared
        // against the pattern.
        if (calcHierarchy.isShell()) {
            traceNodeCondition(false, "The hierarchy for the target node has not been resolved.", trace); //$NON-NLS-1$
            return false;
        }
        // Only a reference that is the sole member of its MDX set qualifies; every other shape
        // falls through to the final not-applicable return.
        if (calculatedMemberRef.getParent().getType() == OLAPNodeTypeEnum.MDX_SET &&
                calculatedMemberRef.getParent().getNumberChildren() == 1) {
            if (calculatedMemberRef.getParent().getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                resultGroup = (CogMDXGroup)calculatedMemberRef.getParent().getParent();
                if (resultGroup.getNumberChildren() > 1) {
                    // only a group with a single child qualifies
                    resultGroup = null;
                }
            }
            if (resultGroup == null) {
                traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                return false;
            }
            // Groups directly under a report summary, or in an MDX set directly under one, are
            // excluded. Groups directly under an edge group are only deferred, per the trace
            // message.
            if (resultGroup.getParent().getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                return false;
                
            } else if (resultGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET &&
                    resultGroup.getParent().getParent().getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
                traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
                return false;
                
            } else if (resultGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
                traceNodeCondition(false, "The transformation will be applied later.", trace);
                return false;
            }
            // Condition: See if there is a need for the transformation.
            MDXHierInfo patternHierInfo = findPaternHierInfo(calcHierarchy, resultGroup);
            boolean needNormalization = false;
            if (patternHierInfo != null) {
                List<IHierarchy> hiers = patternHierInfo.getProjectedHierarchies();
                if (hiers.size() > 1) {
                    CogMDXGroup tempGroup = resultGroup;
                    IHierarchy lastTempHier = null;
                    // Walks the pattern from its last entry toward its first while climbing from
                    // resultGroup through its CogMDXGroup ancestors. Ancestors that repeat the
                    // previous hierarchy (compared by reference) are skipped. Example: pattern
                    // [A,B,C] with groups C under B under A: C, B and A match in turn, the climb
                    // ends at i=0, and nothing is needed. Without A, the climb ends at i=1, which
                    // requires normalization.
                    for (int i = hiers.size()-1; i >= 0; --i) {
                        IHierarchy tempHier = null;
                        try {
                            while (tempGroup != null) {
                                AbstractMDXNode tempSet = (AbstractMDXNode)tempGroup.getChild(0);
                                tempHier = tempSet.getHierarchyInfo().getProjectedHierarchy(0);
                                if (tempHier != lastTempHier) {
                                    break;
                                }
                                tempGroup = (CogMDXGroup)tempGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                            }
                            // Running out of ancestors while skipping repeats means a pattern
                            // level is missing.
                            if (tempGroup == null) {
                                needNormalization = true;
                                break;
                            }
                            // Assumes the ancestor at each pattern level projects exactly that
                            // hierarchy first; any other hierarchy means the groups are out of
                            // order.
                            if (!tempHier.equals(hiers.get(i))) {
                                needNormalization = true;
                                break;
                            }
                        } catch (Throwable ignored) {	
                            // Any unexpected failure means the
                            // normalization is required.	
                            needNormalization = true;	
                            break;
                        }
                        tempGroup = (CogMDXGroup) tempGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        // Reaching the top group with pattern entries left means the outer
                        // groups are missing and must be inserted.
                        if (tempGroup == null) {
                            needNormalization = i > 0;
                            break;
                        }
                        // Remembered so that consecutive ancestors with the same first hierarchy
                        // count as one pattern level.
                        lastTempHier = tempHier;
                    }
                    if (needNormalization) {
                        traceNodeCondition(true, "The transformation is required.", trace); //$NON-NLS-1$
                    	return true;
                    }
                    // The groups already follow the pattern
                }
            }
            traceNodeCondition(false, "The transformation is not required.", trace); //$NON-NLS-1$
            return false;
        }
        traceNodeCondition(false, THE_TRANSFORMATION_IS_NOT_APPLICABLE, trace);
        return false;
    }
    
    /**
     * Builds the ordered list of hierarchies (outermost first) that the calculation's group chain
     * should follow. An empty result means no normalization. Candidate paths come from every
     * single-child CogMDXGroup in the enclosing V5 edge; they are trimmed by the nearest enclosing
     * MDX set and by the group's own current path.
     */
    public static MDXHierInfo findPaternHierInfo(IHierarchy calcHierarchy, CogMDXGroup parentGroup) {
        // An unresolved calc hierarchy or a group outside any V5 edge yields an empty pattern.
        if (calcHierarchy.isShell()) {
            return new MDXHierInfo();
        }
        V5Edge v5Edge = 
            (V5Edge)parentGroup.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (v5Edge == null) {
            return new MDXHierInfo();
        }
        List<IXQEQueryNode> candidateGroups = v5Edge.getDescendantsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false);
        List<CogMDXGroup> giuGroups = new ArrayList<CogMDXGroup>();
        for (IXQEQueryNode tempNode: candidateGroups) {
            // Only single-child groups take part; parentGroup itself qualifies, since
            // passesNodeCondition requires it to have one child.
            if (tempNode.getNumberChildren() == 1) {
                giuGroups.add((CogMDXGroup)tempNode);
            }
        }
        candidateGroups.clear();
        IXQEQueryNode tempParent = parentGroup;
        List<CogMDXGroup> inMDXSetGiuGroups = null;
        // Climbs from parentGroup to the first group, itself included, whose parent is an MDX set.
        // Only that nearest set is examined, because of the break below. If no such group exists,
        // inMDXSetGiuGroups stays null and the MDX-set trimming is skipped.
        while (tempParent != null) {
            if (tempParent.getParent().getType() != OLAPNodeTypeEnum.MDX_SET) {
                tempParent = tempParent.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                continue;
            }
            inMDXSetGiuGroups = new ArrayList<CogMDXGroup>();
            MDXSet mdxSetNode = (MDXSet) tempParent.getParent();
            IXQEQueryNode[] mdxSetChildren = mdxSetNode.getChildren();
            for (IXQEQueryNode item: mdxSetChildren) {
                AbstractMDXSet tempSetNode = (AbstractMDXSet) item;
                // Exclude resultGroup and any CogMDXGroup in subtrees.
                if (tempSetNode == parentGroup || tempSetNode.isProjectedDescendant(parentGroup)) {
                    continue;
                }
                // A member whose hierarchy info cannot be computed is skipped rather than failing
                // the whole search.
                try {
                	 tempSetNode.getHierarchyInfo();
                }
                catch (Throwable ignored) {
                	continue;
                }
                // Skips sibling groups of the same shape as parentGroup (a single MDX set holding
                // one calculated member reference) with equal hierarchy info.
                if (tempSetNode.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) &&
                        tempSetNode.getNumberChildren() == 1 &&
                        tempSetNode.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET &&
                        tempSetNode.getChild(0).getNumberChildren() == 1 &&
                        tempSetNode.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
                        tempSetNode.getHierarchyInfo().equals(parentGroup.getHierarchyInfo())) {
                    continue;
                }
                // Collects the edge's single-child groups that are this member or lie under it,
                // without duplicates.
                for (CogMDXGroup item1: giuGroups) {
                    if (!inMDXSetGiuGroups.contains(item1) && (item1 == tempSetNode || tempSetNode.isProjectedDescendant(item1))) {
                        inMDXSetGiuGroups.add(item1);
                    }
                }
            }
            // parentGroup is put first so that its own path is among the inputs for the MDX-set
            // pattern.
            if (!inMDXSetGiuGroups.contains(parentGroup) && !inMDXSetGiuGroups.isEmpty()) {
                inMDXSetGiuGroups.add(0, parentGroup);
            }
            break;
        }        
        MDXHierInfo patternHierInfoForEdge = new MDXHierInfo();
        MDXHierInfo patternHierInfoForMDXSet = null;
        MDXHierInfo patternHierInfoContext = new MDXHierInfo();
        // Merges the paths of all single-child groups in the edge. As a side effect,
        // patternHierInfoContext receives parentGroup's own current path.
        MDXHierInfo patternHierInfoForCalc = buildPatternHierInfoForEdgePaths(parentGroup,
                                                                            giuGroups,
                                                                             patternHierInfoContext);
        // An empty merge, which includes any shell hierarchy found on a path, is returned as is.
        if (patternHierInfoForCalc.getNumProjectedHierarchies() == 0) {
            return patternHierInfoForCalc;
        }
        // Drops leading calc-pattern entries until the first one the MDX-set pattern also
        // projects. Example: calc [A,B,C] and MDX set [B,C] gives startIdx 1, so A is removed,
        // leaving [B,C].
        if (inMDXSetGiuGroups != null && (!inMDXSetGiuGroups.isEmpty())) {
            patternHierInfoForMDXSet = buildPatternHierInfoForEdgePaths(parentGroup,
                                                                        inMDXSetGiuGroups,
                                                                        patternHierInfoForEdge);
            if (!patternHierInfoForMDXSet.equals(patternHierInfoForCalc)) {
                // remove the leading hierarchies that the MDXSet pattern does not project
                int startIdx = 0;
                while (startIdx < patternHierInfoForCalc.getNumProjectedHierarchies()) {
                    IHierarchy testHier = patternHierInfoForCalc.getProjectedHierarchy(startIdx);
                    if (patternHierInfoForMDXSet.projectsHierarchy(testHier)) {
                        break;
                    }
                    startIdx++;
                }
                for (int i = 0; i < startIdx; ++i) {
                    patternHierInfoForCalc.removeProjectedHierarchy(patternHierInfoForCalc.getProjectedHierarchy(0));
                }
            }
        }
        // If the merged pattern equals the group's current path, the groups already conform and an
        // empty pattern is returned.
        if (patternHierInfoContext.equals(patternHierInfoForCalc)) {
            return  new MDXHierInfo();
        }
        // Finds the first entry that is either absent from the group's own path or is the calc
        // hierarchy, then removes every entry before it. Example: path [A,C], pattern [A,B,C],
        // calc C: A is in the path, B is not, so i becomes 0 and one removal leaves [B,C].
        int i = 0;
        for (; i < patternHierInfoForCalc.getNumProjectedHierarchies(); ++i) {
            if (!patternHierInfoContext.projectsHierarchy(patternHierInfoForCalc.getProjectedHierarchy(i)) ||
                    patternHierInfoForCalc.getProjectedHierarchy(i).equals(calcHierarchy)) {
                i -= 1; break;
            }
        }
        while (i >= 0) {
            patternHierInfoForCalc.removeProjectedHierarchy(patternHierInfoForCalc.getProjectedHierarchy(0));
            i--;
        }
        return patternHierInfoForCalc;
    }
    
    /**
     * For each group, builds its ancestor path of hierarchies (outermost first, first occurrence
     * kept) and merges all paths with mergeHierInfo. A shell hierarchy anywhere returns an empty
     * info at once. When the group is targetGroup, its path is also copied into the caller's
     * patternHierInfo.
     */
    private static MDXHierInfo buildPatternHierInfoForEdgePaths(CogMDXGroup targetGroup,
                                                                 List<CogMDXGroup> giuGroups,
                                                                 MDXHierInfo patternHierInfo) {
        MDXHierInfo patternHierInfoWorkOut = null;
        for (CogMDXGroup item: giuGroups) {
            List<IHierarchy> aListOfHiers = new ArrayList<IHierarchy>();
            IHierarchy tmpH = item.getHierarchyInfo().getProjectedHierarchy(0);
            if (tmpH.isShell()) {
                return new MDXHierInfo();
            }
            aListOfHiers.add(tmpH);
            IXQEQueryNode tempParent0 = item;
            while (tempParent0 != null) {
                // Once no CogMDXGroup ancestor is left, the climb crosses to the parent of the
                // enclosing value set and continues from there. This lets outer value sets
                // contribute hierarchies as well.
                IXQEQueryNode tempParent2 = tempParent0.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
                if (tempParent2 == null) {
                    tempParent2 = tempParent0.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                    if (tempParent2 != null)
                    	tempParent2 = tempParent2.getParent();
                }
                if (tempParent2 == null) break;
                tempParent0 = tempParent2;
                IHierarchy tempHier = null;
                if (tempParent0.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    tempHier = ((AbstractMDXSet)tempParent0.getChild(0)).getHierarchyInfo().getProjectedHierarchy(0);
                } else {
                    // A node reached through a value set's parent is assumed to be a V5EdgeGroup,
                    // whose property hierarchy becomes the next outer level.
                    tempHier = ((V5EdgeGroup)tempParent0).getPropertyHierarchy();
                }
                if (tempHier.isShell()) {
                	return new MDXHierInfo();
                }
                aListOfHiers.add(0, tempHier);
            }
            MDXHierInfo tempHierInfo = new MDXHierInfo();
            for (IHierarchy item1: aListOfHiers) {
                // Removes repeats while keeping the outermost occurrence, e.g. [A,B,A,C] becomes
                // [A,B,C].
                if (!tempHierInfo.projectsHierarchy(item1)) {
                    tempHierInfo.appendProjectedHierarchy(item1);
                }
            }
            if (targetGroup == item) {
                patternHierInfo.clearProjectedHierarchies();
                patternHierInfo.appendProjectedHierarchies(tempHierInfo);
            }
            if (patternHierInfoWorkOut == null) {
                patternHierInfoWorkOut = tempHierInfo;
            } else {
                patternHierInfoWorkOut = patternHierInfoWorkOut.mergeHierInfo(tempHierInfo);
            }
        }
        if (patternHierInfoWorkOut == null) {
            patternHierInfoWorkOut = new MDXHierInfo();
        }
        return patternHierInfoWorkOut;
    }
    
    /**
     * Replace the CogMDXGroup associated with the target node by
     * CogMDXGroup(s) nested following the pattern hierarchies.
     *  
     * @param environment the planning environment
     * @param targetGroup the CogMDXGroup associated with the target node
     * @param patternHierInfo the pattern hierarchies
     * @param contextHierarchy the hierarchy that gets a current member group, or null
     */

    private static void normalizeCogMDXGroup(PlanningEnvironment environment,
                                             CogMDXGroup targetGroup,
                                             MDXHierInfo patternHierInfo,
                                             IHierarchy contextHierarchy) {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The group's own first hierarchy marks where the detached group lands in the rebuilt
        // chain.
        IHierarchy targetHierarchy = targetGroup.getFirstSetHierarchy();
        CogMDXGroup topTarget = null;
        CogMDXGroup lastTarget = null;
        // Parent and index are saved because the target is detached below; the rebuilt top group
        // is reinserted at the same index.
        IXQEQueryNode targetParent = targetGroup.getParent();
        int targetPosition = targetParent.getPositionOfChild(targetGroup);
     
        List<IHierarchy> hierTable = patternHierInfo.getProjectedHierarchies();
        CogMDXGroup topGroupOfSubEdgePath = findTopGroupOfSubEdgePath(targetGroup);
        IHierarchy topGroupOfSubEdgePathHier = topGroupOfSubEdgePath.getFirstSetHierarchy();
        IHierarchy outerHierarchy = null;
        // Picks the hierarchy already supplied from outside. It is the top group's own hierarchy
        // when that differs from the target's and is in the pattern. Otherwise it comes from the
        // target's direct group parent, or from the node two levels above the top group: a group,
        // or a value set's first child. Directly under an edge there is none, and any other node
        // is an internal error.
        if (!topGroupOfSubEdgePathHier.equals(targetHierarchy) &&
                patternHierInfo.projectsHierarchy(topGroupOfSubEdgePathHier)) {
            outerHierarchy = topGroupOfSubEdgePathHier;
        } else if (topGroupOfSubEdgePath.getParent().getType() != OLAPNodeTypeEnum.MDX_SET &&
        		topGroupOfSubEdgePath.getParent().getType() != V5NodeTypeEnum.EDGEGROUP) {
            if (targetGroup.getParent() != null && targetGroup.getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
                outerHierarchy = ((CogMDXGroup)targetGroup.getParent()).getFirstSetHierarchy();
            }
        } else {
            if (topGroupOfSubEdgePath.getParent().getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
                outerHierarchy = ((CogMDXGroup)topGroupOfSubEdgePath.getParent().getParent()).getFirstSetHierarchy();
            } else if (topGroupOfSubEdgePath.getParent().getParent().getType() == V5NodeTypeEnum.VALUESET) {
                V5ValueSet v5ValueSet = (V5ValueSet) topGroupOfSubEdgePath.getParent().getParent();
                AbstractMDXSet absSet = (AbstractMDXSet) v5ValueSet.getChild(0);
                outerHierarchy = absSet.getHierarchyInfo().getProjectedHierarchy(0);
            } else if (topGroupOfSubEdgePath.getParent().getParent().getType() == V5NodeTypeEnum.EDGE) {
                outerHierarchy = null;
            } else {
            	StringBuilder message = new StringBuilder(
            	        "getType()?");
            	message.append(" - targetGroup id = ");
            	message.append(targetGroup.getId());
            	message.append(" - unexpected node id= ");
            	message.append(topGroupOfSubEdgePath.getParent().getParent().getId());
                topGroupOfSubEdgePath.getParent().getParent().throwInternalError(
                    message.toString());
            }
        }
        // Pattern entries up to and including the outer hierarchy are already provided above, so
        // only later entries are rebuilt. Example: pattern [A,B,C], outer A, target C gives [B,C].
        if (outerHierarchy != null && patternHierInfo.projectsHierarchy(outerHierarchy)) {
            int outerHierarchyIdx = patternHierInfo.getProjectedHierarchyIndex(outerHierarchy);
            int targetHierarchyIdx = patternHierInfo.getProjectedHierarchyIndex(targetHierarchy);
            if (outerHierarchyIdx > targetHierarchyIdx) {
            	targetGroup.throwInternalError(
                "outerHierarchyIdx > targetHierarchyIdx");
            }
            List<IHierarchy> tempList = new ArrayList<IHierarchy>();
            for (int i = outerHierarchyIdx+1; i < hierTable.size(); i++) {
                tempList.add(hierTable.get(i));
            }
            hierTable = tempList;
        }
        // Entries the top group already projects get no new group, except the target's own
        // hierarchy.
        MDXHierInfo outerHierInfo = topGroupOfSubEdgePath.getHierarchyInfo();
        int hierIdx = -1;
        // Each remaining entry becomes a group: the detached target itself, a current-member group
        // for the context hierarchy, or a default-member group.
        for (IHierarchy tempMDXHier : hierTable) {
            hierIdx++;
            if (tempMDXHier.equals(targetHierarchy) ||
                    (!outerHierInfo.projectsHierarchy(tempMDXHier))) {
                CogMDXGroup tempGroup = null;
                if (tempMDXHier.equals(targetHierarchy)) {
                    tempGroup = (CogMDXGroup)targetGroup.detach();
                } else if (contextHierarchy != null && tempMDXHier.equals(contextHierarchy)) {
                    MDXCurrentMember aCurrentmember = MDXBuilder.buildMDXCurrentMemberExpr(factory, tempMDXHier);
                    MDXSet aMDXSet = MDXBuilder.buildMDXSetExpr(factory, aCurrentmember);
                    tempGroup = (CogMDXGroup)factory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                    tempGroup.addChild(aMDXSet);
                } else { // Create a DM group
                    MDXDefaultMember memeberExpression = MDXBuilder.buildMDXDefaultMemberExpr(factory, tempMDXHier);
                    MDXSet aMDXSet = MDXBuilder.buildMDXSetExpr(factory, memeberExpression);
                    tempGroup = (CogMDXGroup)factory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                    tempGroup.addChild(aMDXSet);
                    StringBuilder propertyValue = new StringBuilder(
                        "defaultMember"); //$NON-NLS-1$
                    propertyValue.append("_");
                    tempGroup.setRefDataItemProperty(propertyValue.toString());
                }
                if (topTarget == null) {
                    // With a single hierarchy the target wraps the new group and becomes the top.
                    // When that entry is the target itself, the detached target becomes the top.
                    if (hierTable.size() == 1 && tempGroup != targetGroup) {
                        targetGroup.addChild(tempGroup);
                        topTarget = (CogMDXGroup) targetGroup.detach();
                        continue;
                    }
                    topTarget = tempGroup;
                    lastTarget = tempGroup;
                    continue;
                }
                // Places tempGroup by comparing each hierarchy's index in hierTable. If lastTarget
                // has one child and comes earlier, tempGroup nests under it. If lastTarget comes
                // later, the search moves to its group ancestor. Otherwise the search descends
                // into lastTarget's nested group or inserts tempGroup just above it. Example:
                // [A,B,C] with target C builds A→B→C as new groups are appended under each other.
                boolean isDone = false;
                while (!isDone) {
                    IHierarchy innerMostHier = lastTarget.getFirstSetHierarchy();
                    int innerMostHierPos = hierTable.indexOf(innerMostHier);
                    if (lastTarget.getNumberChildren() == 1 &&
                            innerMostHierPos < hierIdx) {
                        lastTarget.addChild(tempGroup);
                        lastTarget = tempGroup;
                        isDone = true;
                        continue;
                    } else if (innerMostHierPos > hierIdx) {
                        CogMDXGroup ancestorGroup = (CogMDXGroup) lastTarget.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                        IHierarchy ancestorHier = ancestorGroup.getFirstSetHierarchy();
                        int ancestorHierPos = hierTable.indexOf(ancestorHier);
                        if (ancestorHierPos < hierIdx) {
                            tempGroup.addChild(lastTarget.getChild(1).detach());
                            isDone = true;
                            continue;
                        }
                        lastTarget = ancestorGroup;
                        continue;
                    } else {
                        // Reaching this branch assumes lastTarget's second child is the next
                        // nested group; anything else is an internal error.
                        if (!lastTarget.getChild(1).isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
                            lastTarget.getChild(1).throwInternalError(
                                "Failed normalizeCogMDXGroup");
                        }
                        CogMDXGroup nestedGroup = (CogMDXGroup) lastTarget.getChild(1);
                        // When lastTarget sits directly before this entry, tempGroup is spliced
                        // between lastTarget and the group nested in it.
                        if (innerMostHierPos == hierIdx - 1) {
                            nestedGroup.detach();
                            lastTarget.addChild(tempGroup);
                            tempGroup.addChild(nestedGroup);
                            isDone = true;
                            continue;
                        } else {
                            lastTarget = nestedGroup;
                            continue;
                        }
                    }
                }
            }
        }
        // The rebuilt chain takes the detached target's former place, so the order among its
        // siblings is kept.
        targetParent.addChild(topTarget, targetPosition);
    }
     
}// NormalizedCalcGroup
