package com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXSet;
import com.norbevia.xqe.ast.olap.TNodeForClause;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.shell.ShellDimension;
import com.norbevia.xqe.metadata.shell.ShellHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractAssignHierToCalcMemberInValueSet extends Transformation {

    static final String SUMMARY_CALC_MEMBER_IN_VALUESET = "The definition of the calculated member does reference summaries.";
    static final String SUMMARY_CALC_MEMBER_NOT_IN_VALUESET = "The definition of the calculated member does not reference summaries.";
    static final String CALC_MEMBER_IN_TOPMOST_VALUESET = "The calculated member is in a topmost valueSet.";
    static final String CALC_MEMBER_NOT_IN_TOPMOST_VALUESET = "The calculated member is not in a topmost valueSet.";
    static final String MEASURE_HIERARCHY_IS_PROJECTED_BY_SOME_OTHER_EDGE = "Measure Hierarchy is projected by some other edge.";
    static final String UNABLE_TO_RESOLVE_THE_HIEARCHY = "Unable to resolve the hierarchy for the target calculated member.";
    static final String MEASURE_CALCULATION = "This is a measure calculated member.";
    static final String TRUE = "true";

    /**
     * Assign the already existing hierarchy to the calculate member.
     *
     * In addition to the calculated member name itself, do the same for any references to the
     * calculated member with the same dummy hierarchy previously assigned.
     *
     * Also change this dummy hierarchy to the final hierarchy for any references to it in
     * a default member expression, a current member expression, or a defined data item binding.
     *
     * If the query already projects measures, change any references to the measures pseudo-hierarchy
     * to the found hierarchy.
     *
     * @param definition The defintion of the calculate member
     * @param hierarchy The found hierarchy to be assigned to the calculated member.
     * @param environment the planning environment, which includes the query node factory
     * @param excludeSpacers if true, ignore references directly within spacer replacements
     */
     protected static void assignHierarchy(IXQEQueryNode definition, IHierarchy hierarchy, PlanningEnvironment environment, boolean excludeSpacers) {
        // Captured before setHierarchy so the old dummy hierarchy can still be matched in other
        // definitions, default members, current members and bound identifiers further down.
        IHierarchy dummyHierarchy = ((MDXCalculatedMemberDefinition)definition).getHierarchy();

        // replace the dummy hierarchy on the defintion with the found hierarchy
        ((MDXCalculatedMemberDefinition)definition).setHierarchy(hierarchy);

        // get the query that contains this defintion.  We need it for some operations.
        MDXQuery mdxQuery = (MDXQuery)definition.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Get the hierarchy info from the mdxQuery
        MDXHierInfo queryHierInfo = null;

        // collect the hierarchies projected by all edges of the query, plus the found hierarchy
        IXQEQueryNode [] v5Edges  = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
        if(v5Edges != null) {
            queryHierInfo = new MDXHierInfo();
            for(IXQEQueryNode v5Edge : v5Edges) {
                // since MDXQuery has pattern hier info, use this because
                // getHierarchyInfo gives hiers pushed down (not what we want)
                queryHierInfo.appendProjectedHierarchies(((V5Edge)v5Edge).getPropertyPatternHierInfo());
            }
            if (!queryHierInfo.projectsHierarchy(hierarchy)) {
                queryHierInfo.appendProjectedHierarchy(hierarchy);
            }
        } else {
            // throwInternalError is expected to abort here; otherwise queryHierInfo stays null and
            // the projectsMeasures call below fails.
            definition.throwInternalError("v5Edges == null");
        }

        // Computed once, before any definition is rewritten, so later reassignments in the loop
        // below do not change which references qualify.
        boolean queryProjectsMeasures = queryHierInfo.projectsMeasures();

        // replace all other occurences of the dummy hierarchy with the new hierarchy.
        // first get all the definitions
        IXQEQueryNode [] definitions = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

        // for each definition ...
        for (int i = 0; i < definitions.length; i++) {
            // don't do anything if we are looking at the definition itself...
            if (definitions[i] != definition) {

                // determine the hierarchy for this defintion
                IHierarchy currHierarchy = ((MDXCalculatedMemberDefinition)definitions[i]).getHierarchy();

                // if this definition's hierarchy is the same as the dummy hierarchy on the target defintion ..
                if (currHierarchy.equals(dummyHierarchy)) {

                    // get the references for this definition
                    List<MDXCalculatedMemberReference> calcRefs = ((MDXCalculatedMemberDefinition)definitions[i]).getCalcMemberRefs();

                    // for each reference ...
                    for(MDXCalculatedMemberReference currCalcRef : calcRefs) {

                        // get the valueset that contains the calculated member reference ...
                        V5ValueSet v5ValueSet = (V5ValueSet)currCalcRef.getAncestorOfType(V5NodeTypeEnum.VALUESET);

                        // don't do anything if this valueSet is a spacer replacement
                        if (excludeSpacers && v5ValueSet != null && v5ValueSet.isSpacerReplacement()) continue;

                        // A non-measure hierarchy only replaces the dummy hierarchy when the query
                        // projects measures and no measure needs to be projected in this reference's context
                        boolean isMeasure = hierarchy.equals(mdxQuery.getMeasuresHierarchy());
                        // A measure hierarchy is always applied to every reference that shares the
                        // dummy hierarchy; a non-measure one only when the query already projects
                        // measures and hasMeasureInContext returns null, meaning no measure must
                        // be projected for that reference.
                        if (isMeasure || (queryProjectsMeasures
                                && hasMeasureInContext(currCalcRef) == null)) {

                            // replace the existing hierarchy on the definition with the final hierarchy
                            ((MDXCalculatedMemberDefinition)definitions[i]).setHierarchy(hierarchy);

                            // if the calculated member has an edge group ancestor that uses the dummy hierarchy,
                            // switch it to the final hierarchy as well
                            V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)currCalcRef.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                            if ( v5EdgeGroup != null && v5EdgeGroup.getPropertyHierarchy().equals(dummyHierarchy) ) {
                                v5EdgeGroup.setPropertyHierarchy(hierarchy);
                            }
                        }
                    }
                }
            }
        }

        // look for any defaultMembers using this hierarchy
        // and replace them with the actual hierarchy...
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode[] defaultMembers = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false /*strictly descendant*/);
        for (int i = 0; i < defaultMembers.length; i++) {
            MDXDefaultMember currDefMember = (MDXDefaultMember) defaultMembers[i];
            // Only the first projected hierarchy is compared; a default member projects a single
            // hierarchy, so index 0 identifies it.
            if (currDefMember.getHierarchyInfo().getProjectedHierarchy(0).equals(dummyHierarchy)) {
                // replace defaultMember(dummyHierarchy) with defaultMember(hierarchy)
                IXQEQueryNode dmParentSet = currDefMember.getParent();
                // A new node is built rather than editing the old one, and it is swapped into the
                // same parent position so sibling order is kept.
                IXQEQueryNode mdxDefMember = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER);
                ((MDXDefaultMember)mdxDefMember).setPropertyIsNoMember(true);
                IXQEQueryNode baseHierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, hierarchy);

                // add the base hierarchy node as the child
                mdxDefMember.addChild(baseHierarchy);

                // swap in the new node for the old node...
                dmParentSet.exchangeChildNode(currDefMember,mdxDefMember,false);
            }
        }

        // look for any currentMembers using this hierarchy
        // and replace them with the actual hierarchy...
        IXQEQueryNode[] currentMembers = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, false /*strictly descendant*/);
        for (int i = 0; i < currentMembers.length; i++) {
            MDXCurrentMember currMember = (MDXCurrentMember) currentMembers[i];
            // As with default members, only the first projected hierarchy of the current member is
            // checked against the dummy hierarchy.
            if (currMember.getHierarchyInfo().getProjectedHierarchy(0).equals(dummyHierarchy)) {
                // replace currentMember(dummyHierarchy) with currentMember(hierarchy)
                IXQEQueryNode cmParentSet = currMember.getParent();
                IXQEQueryNode mdxCurrMember = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
                IXQEQueryNode baseHierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, hierarchy);

                // add the base hierarchy node as the child
                mdxCurrMember.addChild(baseHierarchy);

                // swap in the new node for the old node...
                cmParentSet.exchangeChildNode(currMember,mdxCurrMember,false);

                // if this currentMember sits in a set directly under a CogMDXGroup,
                // mark that group as holding the current member of a calculation
                if (mdxCurrMember.getParent().getType() == OLAPNodeTypeEnum.MDX_SET &&
                    mdxCurrMember.getParent().getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
                    mdxCurrMember.getParent().getParent().setPropertyValue("currentMemberOfCalc", Boolean.TRUE);
                }
            }
        }

        // look for any defined data items using this hierarchy
        // and replace them with the final hierarchy...
        V5QuerySet v5QuerySet = (V5QuerySet) mdxQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        IXQEQueryNode[] boundModelIdentifiers = v5QuerySet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false /*strictly descendant*/);
        for (int i = 0; i < boundModelIdentifiers.length; i++) {
            V5BoundModelIdentifier currIdentifier = (V5BoundModelIdentifier) boundModelIdentifiers[i];

            // Both the data type and the hierarchy must match, so identifiers that share the
            // hierarchy but carry a different data type keep their metadata.
            if (dummyHierarchy.getDataType() == currIdentifier.getDataType() &&
                dummyHierarchy.equals(currIdentifier.getHierarchy())) {
                currIdentifier.setMetadata(hierarchy);
            }
        }
    }

    /**
     *  Commit the hierarchy selection by updating the MDX Query with the new resolution.
     *
     * @param calcReference MDX Calculated Member Reference to the nested node.
     * @param environment PlanningEnvironment
     * @param result the Chosen Hierarchy
     * @param excludeSpacers if true, ignore updating calcs directly within spacer replacements
     */
    public static void applyHierarchy(MDXCalculatedMemberReference calcReference,
                                         PlanningEnvironment environment,
                                         ChosenHierarchy result, boolean excludeSpacers) {

        // A missing choice is reported with the reference's node id rather than leaving the shell
        // hierarchy in place.
        if (result.getChosenHiearchy() == null) {
            Integer nodeId = calcReference.getId();
            throw new XQERuntimeException(XQEMessageKeys.PLN_AssignHierarchyToCalculatedMemberFail, nodeId.toString());
        }
        IHierarchy chosenHierarchy = result.getChosenHiearchy();
        MDXCalculatedMemberDefinition definition = result.getDefinition();

        // assign the edge group property hierarchy... (the real hierarchy gets set on the defn in assignhierarchy)
        IHierarchy dummyHierarchy = definition.getHierarchy();
        V5EdgeGroup v5EdgeGroup = (V5EdgeGroup)calcReference.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        if ( v5EdgeGroup != null && v5EdgeGroup.getPropertyHierarchy().equals(dummyHierarchy) ) {
            v5EdgeGroup.setPropertyHierarchy(chosenHierarchy);
        }

        // The edge group on the reference's own path is switched first; assignHierarchy then
        // handles the definition and every other reference that shares the dummy hierarchy.
        assignHierarchy(definition, chosenHierarchy, environment, excludeSpacers);

        V5Edge v5Edge = (V5Edge)calcReference.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // don't forget to replace or remove the hierarchy in the edge pattern hier info...
        MDXHierInfo newPatternHierInfo = v5Edge.getPropertyPatternHierInfo();

        // If the edge already projects the chosen hierarchy, the dummy entry is removed instead of
        // replaced, so the pattern never lists the same hierarchy twice.
        if(newPatternHierInfo.projectsHierarchy(dummyHierarchy) &&
          !newPatternHierInfo.projectsHierarchy(chosenHierarchy)) {
            newPatternHierInfo.replaceProjectedHierarchy(dummyHierarchy,chosenHierarchy);
        } else if(newPatternHierInfo.projectsHierarchy(dummyHierarchy)) {
            newPatternHierInfo.removeProjectedHierarchy(dummyHierarchy);
        }

        v5Edge.setPropertyPatternHierInfo(newPatternHierInfo);

        // fix up the reportHierarchies for the v5Edge
        if (v5Edge.getPropertyValue("reportHierarchies") != null) {
            @SuppressWarnings({ "unchecked" })
            Set<IHierarchy> reportHierarchies = (Set<IHierarchy>)v5Edge.getPropertyValue("reportHierarchies");
            // Removing before adding keeps the set consistent when the dummy and chosen
            // hierarchies are the same object.
            reportHierarchies.remove(dummyHierarchy);
            reportHierarchies.add(chosenHierarchy);
            v5Edge.setPropertyValue("reportHierarchies", reportHierarchies);
        }
    }

    /**
     * Look for a hierarchy to assign as the resolution for this node.
     * If no edge projects measures and this edge projects a single hierarchy, a measure hierarchy
     * of the calculation is used.  Otherwise the measures hierarchy is used if the calculation
     * projects measures and no edge does, or else the first non-measure hierarchy of the
     * calculation that no edge projects.  Failing that, a hierarchy from a sibling set matching
     * the next hierarchy above is used, and finally a hierarchy the query does not reference.
     *
     * @param result the Chosen Hierarchy
     * @param calculatedMemberReference the calculated member reference that needs a hierarchy assigned to it
     * @param nextAboveHierarchy the next level up
     */
    protected void assignUnusedHierarchy(ChosenHierarchy result,
                                         MDXCalculatedMemberReference calculatedMemberReference,
                                         IHierarchy nextAboveHierarchy) {
        // resolve the parent node for determining dimension
        CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);

        // resolve the Hierarchy from the query that pick
        // up the unused or unprojected hierarchy.
        MDXQuery mdxQuery = (MDXQuery) calculatedMemberReference.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // looking for an unused hiearchy.
        MDXHierInfo calcRealHierInfo = resolveMDXHierInfoForCalculation(calculatedMemberReference);
        // The definition is stored with every result so applyHierarchy can update it without
        // looking up the reference again.
        MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
        boolean queryProjectsMeasures = false;

        IXQEQueryNode [] v5Edges  = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
        for(IXQEQueryNode aV5Edge: v5Edges) {
            V5Edge currV5Edge = (V5Edge)aV5Edge;
            MDXHierInfo patternHierInfo = currV5Edge.getPropertyPatternHierInfo();
            if(patternHierInfo.projectsMeasures()) {
                queryProjectsMeasures = true;
                break;
            }
        }

        // if no edge projects measures, consider a measure hierarchy of this calc first
        V5Edge v5Edge = (V5Edge)calculatedMemberReference.getAncestorOfType(V5NodeTypeEnum.EDGE);
        MDXHierInfo patternHierInfo = v5Edge.getPropertyPatternHierInfo();
        // This measure-first branch applies only when the edge pattern holds exactly one
        // hierarchy, presumably the shell itself, and no edge projects measures yet.
        if(!queryProjectsMeasures && patternHierInfo != null && patternHierInfo.getNumProjectedHierarchies() == 1) {
            for(int i = 0; i < calcRealHierInfo.getNumProjectedHierarchies(); i++) {
                IHierarchy currHierarchy = calcRealHierInfo.getProjectedHierarchy(i);
                if(currHierarchy.getDimension().isMeasuresDimension()) {
                    result.setChosenHiearchy(currHierarchy);
                    result.setTakenFrom("an unprojected hierarchy from the calculation.");
                    result.setDefinition(definition);
                    return;
                }
            }
        }

        IXQEQueryNode [] edges = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.EDGE, false /*strict*/);
        // The query's own measures hierarchy is used rather than the one found in the calculation,
        // so every measure assignment refers to the same hierarchy object.
        if(!queryProjectsMeasures && calcRealHierInfo.projectsMeasures()){
            result.setChosenHiearchy(mdxQuery.getMeasuresHierarchy());
            result.setTakenFrom("an unprojected hierarchy from the calculation.");
            result.setDefinition(definition);
        } else {

            // find an unprojected nonmeasure hierarchy in this calculation
            for(int i = 0; i < calcRealHierInfo.getNumProjectedHierarchies(); i++) {
                IHierarchy currHierarchy = calcRealHierInfo.getProjectedHierarchy(i);
                if(!currHierarchy.getDimension().isMeasuresDimension()) {
                    // also look for this hiearchy elsewhere in the query
                    int j = 0;
                    // The scan over all edges ends at the first edge that projects the hierarchy;
                    // reaching edges.length means no edge projects it.
                    for (j = 0; j < edges.length; j++) {
                        if (((V5Edge)edges[j]).getPropertyPatternHierInfo().projectsHierarchy(currHierarchy)) break;
                    }
                    if (j == edges.length) {
                        result.setChosenHiearchy(currHierarchy);
                        result.setTakenFrom("an unprojected hierarchy from the calculation.");
                        result.setDefinition(definition);
                        break;
                    }
                }
            }
        }

        // The sibling step runs only when the earlier steps found nothing, and it depends on the
        // grandparent group not being null.
        if(result.getChosenHiearchy() == null){
            // if we are in a sibling group where the hierarchy of a sibling
            // projects the next hierarchy above this shell we want to pick that
            IHierarchy dummyHierarchy = definition.getHierarchy();
            IXQEQueryNode grandGrandParentNode = grandParentNode.getParent();

            if (grandGrandParentNode.getType() == V5NodeTypeEnum.EDGEGROUP) {
                // we have a sibling group, find the first sibling
                // that projects a non-shell hierarchy
                MDXHierInfo siblingHierInfo = null;
                MDXHierInfo grandParentNodeHierInfo = grandParentNode.getHierarchyInfo();

                // An abort from this loop leaves result unchanged, so the unreferenced-hierarchy
                // fallback below is skipped for this call.
                for (int i = 0; i < grandGrandParentNode.getNumberChildren(); i++) {
                    // only MDX nodes are considered
                    if (!grandGrandParentNode.getChild(i).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                        return;
                    }
                    AbstractMDXNode sibling = (AbstractMDXNode) grandGrandParentNode.getChild(i);
                    // not interested in ourself
                    if (!sibling.equals(grandParentNode)) {
                        MDXHierInfo tempHierInfo = sibling.getHierarchyInfo();
                        // Only the first sibling whose first hierarchy is not a shell becomes the
                        // reference; later siblings are compared against it.
                        if (siblingHierInfo == null &&
                            !tempHierInfo.getProjectedHierarchy(0).isShell()) {
                            siblingHierInfo = tempHierInfo;
                            // a shell hierarchy other than the target hierarchy terminates the process
                            if (siblingHierInfo.getProjectedHierarchy(0).isShell() &&
                                siblingHierInfo.getProjectedHierarchy(0) != dummyHierarchy) {
                                grandGrandParentNode.throwInternalError("");
                            }
                        // make sure all other siblings project the same hierarchies
                        } else {
                            // do we have a mismatch with another sibling?
                            if (siblingHierInfo != null &&
                                 !siblingHierInfo.equals(tempHierInfo) &&
                                // or a grouping node imbalance?
                                 !grandParentNodeHierInfo.equals(tempHierInfo)) {
                                // we have a grouping node imbalance and we are not able to resolve this hierarchy.
                                grandGrandParentNode.throwInternalError("");
                            }
                        }
                    }
                }

                // the sibling projects the next hierarchy above - use that as a hint to
                // resolve this hierarchy to that one
                if (siblingHierInfo != null &&
                    siblingHierInfo.getProjectedHierarchy(0).equals(nextAboveHierarchy)) {
                    result.setChosenHiearchy(nextAboveHierarchy);
                    result.setTakenFrom("a hierarchy from a sibling set.");
                    result.setDefinition(definition);
                }
            }
        }

        // Last resort; this may still leave result empty when the provider lacks the capability or
        // nothing is unreferenced.
        if ( result.getChosenHiearchy() == null ) {
            // If we didn't find an unprojected measure or nonmeasure hiearchy, then find one that this query
            // doesn't reference
            IHierarchy chosenHierarchy = getUnreferencedHierarchy(mdxQuery);
            if (chosenHierarchy != null) {
                result.setChosenHiearchy(chosenHierarchy);
                result.setTakenFrom("an unused hiearchy.");
                result.setDefinition(definition);
            }
        }
    }

    protected static MDXHierInfo resolveMDXHierInfoForCalculation(MDXCalculatedMemberReference calculatedMemberReference) {
        MDXCalculatedMemberDefinition definition = calculatedMemberReference.getDefinition();
        return resolveMDXHierInfoForCalcDefinition(definition);
    }

    public static MDXHierInfo resolveMDXHierInfoForCalcDefinition(MDXCalculatedMemberDefinition definition) {
        MDXHierInfo calcRealHierInfo;
        // The first child of a definition is taken to be its expression.
        AbstractMDXNode calcExpression = ((AbstractMDXNode)definition.getChild(0));
        // Value expressions report their resolved hierarchies, which can differ from what plain
        // getHierarchyInfo reports; other nodes use getHierarchyInfo.
        if(calcExpression.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION)){
            calcRealHierInfo = ((AbstractMDXValueExpression)calcExpression).getResolvedHierarchyInfo(calcExpression);
        } else {
            // the calc definition is not a value expression
            calcRealHierInfo = calcExpression.getHierarchyInfo();
        }
        return calcRealHierInfo;
    }

    /**
     * Returns a hierarchy that is not referenced in the given query, that satisfies the following criteria:
     *
     *  1) If a non-manual dimension is not referenced at all, then return the default hierarchy of the dimension.
     *  2) Otherwise, unless the provider is Yukon, return the first unreferenced hierarchy on a
     *     referenced dimension that is neither a Shell dimension nor the manual dimension found.
     *  3) Otherwise return the default hierarchy of an unreferenced manual dimension, if any.
     *
     * @param mdxQuery the query where to get the hierarchy from.
     * @return an unreferenced hierarchy
     */
    protected static IHierarchy getUnreferencedHierarchy(MDXQuery mdxQuery) {

        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

        // Without this capability no fallback hierarchy is offered, and callers must cope with
        // null.
        if (!capabilities.isSupported("unreferencedHierarchy.calculations")) {
            return null;
        }

        Set<IHierarchy> referencedHierarchies = getReferencedHierarchies(mdxQuery);
        Set<IDimension> referencedDimensions = new HashSet<IDimension>();
        for (IHierarchy hierarchy : referencedHierarchies) {
            // Shell hierarchies do not count as referencing their dimension, so that dimension can
            // still be picked as unreferenced.
            if (!hierarchy.isShell()) referencedDimensions.add(hierarchy.getDimension());
        }

        IDimension unreferencedDimension = null;
        IDimension dummyDimension = null;

        List<IDimension> cubeDimensions = mdxQuery.getReferencedCube().getDimensions();
        for (IDimension dimension : cubeDimensions) {

            // do not return unreferenced hierarchies from a shortcutted dimension
            if (dimension instanceof IDimension && dimension.isAccessedViaShortcut()) continue;

            String dmrLevelIsManual = (String)dimension.getProperty("isManual");

            // skip the manual dimension named tagDimension
            if (dmrLevelIsManual != null && dmrLevelIsManual.equals(TRUE) && dimension.getName().equals("tagDimension")) continue;

            // Only the last unreferenced manual dimension seen is kept; it is used only if no
            // ordinary unreferenced dimension turns up.
            if (dmrLevelIsManual != null && dmrLevelIsManual.equals(TRUE) && !referencedDimensions.contains(dimension)) {
                dummyDimension = dimension;
            } else if (!referencedDimensions.contains(dimension)) {
                unreferencedDimension = dimension;
                // The first unreferenced non-manual dimension wins, so the cube's dimension order
                // decides the choice.
                break;
            }
        }

        if (unreferencedDimension != null) {
            return unreferencedDimension.getDefaultHierarchy();
        }

        // On a Yukon provider this step is skipped, so no unreferenced hierarchy is taken from a
        // dimension the query already uses.
        if (!mdxQuery.isYukonProvider()) {
            for (IHierarchy hierarchy : referencedHierarchies) {
                IDimension dimension = hierarchy.getDimension();
                // do not return hierarchies for a Shell dimension
                // or for the unreferenced manual dimension
                if (!(dimension instanceof ShellDimension) && !dimension.equals(dummyDimension)) {
                    for (IHierarchy hierarchyUnconfirmed : dimension.getHierarchies()) {
                        // Returns the first hierarchy of the dimension that nothing in the query
                        // references; the order follows getHierarchies.
                        if (!referencedHierarchies.contains(hierarchyUnconfirmed)) return hierarchyUnconfirmed;
                    }
                }
            }
        }

        if (dummyDimension != null) {
            return dummyDimension.getDefaultHierarchy();
        }

        return null;
    }

    protected static Set<IHierarchy> getReferencedHierarchies(final MDXQuery mdxQuery) {
         List<IXQEQueryNode> abstractMDXNodes = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE, false /* don't include self */);
         Set<IHierarchy> referencedHierarchies = new HashSet<IHierarchy>();
         for (IXQEQueryNode xqeQueryNode : abstractMDXNodes) {
             AbstractMDXNode abstractMDXNode = (AbstractMDXNode) xqeQueryNode;
             // Nodes of type 1011 are skipped both here and in the child-category check in
             // queryCondition.
             if (abstractMDXNode.getType() == OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER) continue;
             referencedHierarchies.addAll(abstractMDXNode.getReferencedHierarchies());
         }
         return referencedHierarchies;
     }


      /**
     * Resolves the hierarchy to assign to the given calculated member reference.
     *
     * @param targetNode an yet unresolved calculated member reference.
     * @return the ChosenHierarchy for the MDXCalculatedMemberReference that we will transform
     */
    protected abstract ChosenHierarchy resolveCalculationHierarchy(IXQEQueryNode targetNode);

    /**
     * Indicates if the calculated member reference is ready to have its hierarchy assigned:
     * it is not yet resolved, its definition is validly planned, it lies within an MDXQuery and a
     * V5Edge, its parent is an MDXSet under a CogMDXGroup, no V5ValueSet still nests a member
     * function and all MDX nodes of the query have valid children.
     *
     * @param node AbstractMDXNode
     * @param environment PlanningEnvironment
     * @return true if the predicate applies.
     */
    public boolean queryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // make sure the target calculation is valid planned query input at this moment
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)node;
        String reason = "The hierarchy of the MDXCalculatedMemberReference node has already been resolved.";
        // A reference that still carries a shell hierarchy, or no hierarchy, stays a candidate;
        // any other hierarchy means it is already resolved.
        if (calcRef.getHierarchy() != null && !calcRef.getHierarchy().isShell()) {
            traceQueryCondition(false, reason, trace);
            return false;
        }

        boolean status = validateCalcDefinition((MDXCalculatedMemberReference)node, environment);
        if (!status) {
            traceQueryCondition(false, "The target node is not a valid planned node yet.", trace);
            return false;
        }

        status = true;
        // Check if the node within a MDXQuery annotation
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            traceQueryCondition(false, "The node is not within a MDXQuery node.", trace);
            return false;
        }

        // Check if the target node of the transformation is in the scope of a v5Edge node
        IXQEQueryNode v5Edge = node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        status = v5Edge != null;
        String msgStr = null;

        if (status) {
            IXQEQueryNode  parentNode = node.getParent();
            // Category 1039 is the set category that
            // getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier also checks.
            status = parentNode.isOfCategory(OLAPNodeTypeEnum.MDX_SET);
            if (status) {
                CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet((MDXCalculatedMemberReference)node);
                status = (grandParentNode != null);
                if (status) {
                    msgStr = "The parent node is a MDXSet and the grand parent node is a CogMDXGroup.";
                } else {
                    msgStr = "The parent node is a MDXSet but the grand parent node is not a CogMDXGroup.";
                }
            } else {
                msgStr = "The parent node is not a MDXSet.";
            }
        } else {
            msgStr = "The node is not within a V5Edge node.";
        }

        if (!status) {
            traceQueryCondition(status, msgStr, trace);
            return false;
        }

        // Make sure that all the member functions have been taken out.
        boolean includeSelf = false;
        IXQEQueryNode [] v5ValueSets  = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, includeSelf);
        if(v5ValueSets.length > 0){
            IXQEQueryNode child = null;
            for(int i =0; i < v5ValueSets.length; i++){
                child = v5ValueSets[i].getChild(0);
                // Blocks the transformation while any value set still holds a member function node
                // under a simple node; that rewrite has to finish first.
                if (child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) && ((V5SimpleNode)child).getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, true).length > 0) {
                    traceQueryCondition(false, "The MDXQuery node still have at least one V5ValueSet descendant nesting a V5MemberFunction.", trace);
                    return false;
                }
            }
        }

        List<IXQEQueryNode> mdxNodes = mdxQuery.getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE, false);
        for(IXQEQueryNode node2 : mdxNodes) {
            AbstractMDXNode abstractMDXNode = (AbstractMDXNode)node2;
            if (abstractMDXNode.getType() == OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER) continue;
            // Every MDX node in the query must have valid children, so a half-built tree is never
            // reassigned.
            if(!abstractMDXNode.validateChildCategories()) {
                traceQueryCondition(false, "At least one AbstractMDXNode descendant of the MDXQuery has an invalid child.", trace);
                return false;
            }
        }
        // Reaching here means status is true and msgStr holds the success message from the
        // parent/grandparent checks.
        traceQueryCondition(status, msgStr, trace);
        return status;
    }

    /**
     * Returns the CogMDXGroup grandparent of the calculation, jumping over a
     * TNodeAbstractMDXSet that projects the calculation, or null if there is none.
     *
     * @param calc calculation node
     * @return CogMDXGroup
     */
    protected static CogMDXGroup getCogMDXGroupGrandparentOverTNodeSet(MDXCalculatedMemberReference calc) {
        // Assumes the reference has both a parent and a grandparent; queryCondition checks the
        // parent category before calling this.
        IXQEQueryNode grandParentNode = calc.getParent().getParent();

        // a TNodeAbstractMDXSet may sit between the set and the group,
        // so we need to jump over it...
        if (grandParentNode.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET)) {
            TNodeAbstractMDXSet tNode = (TNodeAbstractMDXSet)grandParentNode;
            // The TNode is skipped only when it projects this reference; otherwise it stays the
            // grandparent and the result is null.
            if (tNode.isProjectedDescendant(calc)) {
                grandParentNode = tNode.getParent();
            }
        }

        if (grandParentNode.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
            grandParentNode = null;
        }

        return (CogMDXGroup)grandParentNode;
    }


    public boolean nodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        MDXCalculatedMemberReference calculatedMemberReference = (MDXCalculatedMemberReference)node;

        // Nested crosstab spacers that carry a cell value are left alone by this transformation.
        if ( HandleSpacerCalcMembersWithShellHiearchy.isNestedCrosstabSpacerWithCellValue(calculatedMemberReference) ) {
            traceNodeCondition(false, "The transformation is not applicable.", trace);
            return false;
        }

        MDXHierInfo mdxHierInfo = calculatedMemberReference.getHierarchyInfo();
        boolean status = mdxHierInfo.projectsShellHierarchy();
        StringBuilder msgStr = new StringBuilder();

        if (status) {
            msgStr.append("The hierarchy of the calculated member has not been resolved yet.");

            // This is the pattern hierarchy info of the containing edge.
            MDXHierInfo aboveCalcHierInfo = null;

            V5Edge v5Edge = (V5Edge)node.getAncestorOfType(V5NodeTypeEnum.EDGE);
            aboveCalcHierInfo = v5Edge.getPropertyPatternHierInfo();
            boolean foundMeasuresInCurrEdge = aboveCalcHierInfo.projectsMeasures();

            // This is the hierarchy info of the grandparent group node
            MDXHierInfo belowCalcHierInfo = null;
            CogMDXGroup grandParentNode = getCogMDXGroupGrandparentOverTNodeSet(calculatedMemberReference);

            ShellHierarchy shellHierarchy = (ShellHierarchy) calculatedMemberReference.getHierarchy();
            // The shell is projected by the enclosing edge, so the edge pattern has to be
            // completed from the group below before a choice can be made.
            if(aboveCalcHierInfo.projectsHierarchy(shellHierarchy) ) {
                IXQEQueryNode[] nestedCalcs = grandParentNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);

                // With several nested calculations, the group's hierarchy info may fail; that
                // failure is caught as any Throwable and only used to probe the nested groups.
                if (nestedCalcs.length > 1) {
                    try {
                        grandParentNode.getHierarchyInfo();
                    }
                    // the group's hierarchy info can not be resolved; check the nested groups
                    catch (Throwable t) {
                        List<IXQEQueryNode> nonProblematicGroups = new ArrayList<IXQEQueryNode>();
                        IXQEQueryNode[] nestedGroups = grandParentNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
                        for(IXQEQueryNode nestedGroup : nestedGroups) {
                            IHierarchy nestedHier = ((CogMDXGroup)nestedGroup).getFirstSetHierarchy();
                            // A second, different shell under the same group means this reference
                            // cannot be resolved first.
                            if (nestedHier != null && nestedHier.isShell() && !nestedHier.equals(shellHierarchy)) {
                                // we have yet another shell
                                traceNodeCondition(false, "Found a different shell hierarchy under the CogMDXGroup projecting a shell hierarchy.", trace);
                                return false;
                            }
                            nonProblematicGroups.add(nestedGroup);
                        }
                        // we were not able to discern this target hierarchy, so exit
                        if (nonProblematicGroups.isEmpty()) {
                            traceNodeCondition(false, "Found a hierarchy imbalance under the CogMDXGroup projecting a shell hierarchy.", trace);
                            return false;
                        }
                    }
                }

                try {
                    belowCalcHierInfo = grandParentNode.getHierarchyInfo();
                }
                catch (XQERuntimeException e) {
                    // hierarchy imbalance, see if we have a special group with currentMemberSets
                    // of the shellHierarchy of the calc
                    if (e.getMessageKey().getName().equals("PLN_InvalidHierarchies")) {
                        belowCalcHierInfo = getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(grandParentNode);
                    // we don't know how to handle this exception, so rethrow
                    } else {
                        throw e;
                    }
                }

                // Merges the hierarchies found below into the edge pattern; resolution goes ahead
                // only once no shell remains.
                aboveCalcHierInfo.extractHierInfo(belowCalcHierInfo);
                status = !aboveCalcHierInfo.projectsShellHierarchy();
            } else {
                // status starts as true and stays true only while no hierarchy above the
                // shell's depth is itself a shell; the edge may project fewer hierarchies.
                status = true;
                int hierarchyDepth = shellHierarchy.getDepth();
                for (int i = 0; status && i < hierarchyDepth - 1 && i < aboveCalcHierInfo.getNumProjectedHierarchies(); i++) {
                    status = !aboveCalcHierInfo.getProjectedHierarchy(i).isShell();
                }
            }

            if (!status) {
                msgStr.append(" But there are still unresolved hierarchies above this node.");
            } else {
                ChosenHierarchy chosenHierarchy = resolveCalculationHierarchy(node);
                status = (chosenHierarchy.getChosenHiearchy() != null);
                // For a non-detail group body value, the choice stands only if another edge
                // projects measures, or no other edge projects a shell without measures.
                if (!foundMeasuresInCurrEdge && status && grandParentNode != null && grandParentNode.isNonDetailGroupBodyValue()) {
                    MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
                    IXQEQueryNode [] v5Edges  = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
                    boolean foundMeasuresInOppEdge = false;
                    boolean foundShellNoMeasureInOppEdge = false;
                    for(IXQEQueryNode aV5Edge: v5Edges) {
                        if (aV5Edge != v5Edge) {
                            V5Edge currV5Edge = (V5Edge)aV5Edge;
                            MDXHierInfo patternHierInfo = currV5Edge.getPropertyPatternHierInfo();
                            if(patternHierInfo.projectsMeasures()) {
                                foundMeasuresInOppEdge = true;
                                break;
                            } else if (patternHierInfo.projectsShellHierarchy()) {
                                foundShellNoMeasureInOppEdge = true;
                            }
                        }
                    }
                    // shellnomeasure,nonshellnomeasure = false (even ordering)
                    // shellnomeasure,measure = true (total odering)
                    // measure,nothing/nonmeasure/shellnomeasure = true (total odering)
                    status = foundMeasuresInOppEdge || !foundShellNoMeasureInOppEdge;
                }
                if (!status) {
                    msgStr.append(" Can not resolve the hierarchy with this transforamtion.");
                    msgStr.append(chosenHierarchy.getTakenFrom());
                } else {
                    msgStr.append("The calculated member hierarchy can be resolved to '");
                    msgStr.append(chosenHierarchy.getChosenHiearchy().toString());
                    msgStr.append("' Taken from ");
                    msgStr.append(chosenHierarchy.getTakenFrom());
                }
            }
        } else {
            msgStr.append("The hierarchy of the calculated member has already been resolved.");
        }
        traceNodeCondition(status, msgStr.toString(), trace);
        return status;
    }

    /**
     * validate the definition of the calculation.
     * @param targetNode The MDXCalculatedMemberReference representing the calculation.
     * @param environment PlanningEnvironment
     * @return false if the definition can not be transformed.
     */
    public static boolean validateCalcDefinition(MDXCalculatedMemberReference targetNode, PlanningEnvironment environment) {
        // A calculated member cannot be transformed until the definition is fully planned
        // and normalized, i.e.  validate the definition of the calculation first.
        int failingNodeId = targetNode.getDefinition().isValidPlannedQuery();

        // isValidPlannedQuery returns -1 when the whole definition is valid; otherwise the id of
        // the first failing node.
        boolean status = (failingNodeId == -1);
        if (!status) {

            IXQEQueryNode failingNode = environment.getNodeIndex().getNodeByID(failingNodeId);
            int failingNodeType = failingNode.getType();
            switch(failingNodeType) {
                // Failures on these node types are tolerated and do not block assigning the
                // hierarchy.
                case OLAPNodeTypeEnum.COGMDX_AGGREGATE:
                case OLAPNodeTypeEnum.COGMDX_NEST:
                case OLAPNodeTypeEnum.COGMDX_GROUP:
                case OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE:
                case OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE:
                case OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION:
                case OLAPNodeTypeEnum.COGMDX_EMPTYSET:
                case OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION:
                    status = true;
                    break;

                case OLAPNodeTypeEnum.TNODE_FOR_CLAUSE:
                    String forType = ((TNodeForClause)failingNode).getForType();
                    // For these for-clause kinds the definition counts as valid only after the
                    // data items of the clause have been validated.
                    if (forType.equals("for") || forType.equals("forAll") || forType.equals("forAny")) {
                        // The bilding of data items has already been completed.
                        status = (failingNode.getPropertyValue("ValidateForClauseDataItemsApplied") == Boolean.TRUE);
                    } else {
                        status = true;
                    }
                    break;

                default:
                    status = false;
            }
        }

        return status;
    }

    protected ChosenHierarchy assignMeasures(ChosenHierarchy result,
                                             MDXCalculatedMemberReference calculatedMemberReference,
                                             MDXCalculatedMemberDefinition definition,
                                             MDXQuery mdxQuery) {

        boolean assignMeasure = true;
        // assign the measures hierarchy when the calc projects measures or nothing
        // and no edge of the query projects measures
        MDXHierInfo hierInfoForCalc = resolveMDXHierInfoForCalculation(calculatedMemberReference);
        // The measures hierarchy is considered only when the calculation projects measures or
        // projects nothing at all.
        if(hierInfoForCalc.projectsMeasures() || hierInfoForCalc.getNumProjectedHierarchies() == 0){
            assignMeasure = false;
            IXQEQueryNode [] v5Edges  = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
            for(IXQEQueryNode aV5Edge: v5Edges) {
                V5Edge currV5Edge = (V5Edge)aV5Edge;
                MDXHierInfo patternHierInfo = currV5Edge.getPropertyPatternHierInfo();
                if(patternHierInfo.projectsMeasures()) {
                    assignMeasure = true;
                    break;
                }
            }

            // Measures are assigned only when no edge projects them; otherwise result is returned
            // unchanged.
            if(!assignMeasure){
                result.setChosenHiearchy(mdxQuery.getMeasuresHierarchy());
                result.setTakenFrom("an unused hiearchy.");
                result.setDefinition(definition);
            }
            return result;
        }
        return result;
    }

    /*
     *  There are two basic reasons why you wouldn't project a measure
     *  in the context of a measure calculation with multiple layers
     *  of calculations.
     *  1)  Any layer of the context projects that measure hierarchy
     *  2)  The other edges project measures
     *
     *  @param calcRef - calculated member reference to consider for hiearchy assignment
     *  @return - hierarchy to assign or else null if no measure needed
     *
     */

    protected static IHierarchy hasMeasureInContext(MDXCalculatedMemberReference calcRef) {

        // is measure hierarchy projected at some level above this ref?
        boolean foundRefMeasureInContext = false;
        // traverse to the top and then ask for the other edges
        // projected hierarchies and don't add in your edge
        MDXHierInfo hierInfo = null;
        V5ValueSet valueSet = null;
        IXQEQueryNode currNode = calcRef;
        IXQEQueryNode topNode = calcRef;

        // Walks up through groups and value sets, stopping at the first level whose hierarchy info
        // projects measures or when no further ancestor exists.
        while(!foundRefMeasureInContext && currNode != null) {
            CogMDXGroup group = (CogMDXGroup)currNode.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            if(group != null){
                // A group's hierarchy is read from its first child, the set that leads the group.
                hierInfo = ((AbstractMDXNode)group.getChild(0)).getHierarchyInfo();
                currNode = group;
                topNode = currNode;
            } else {
                valueSet = (V5ValueSet)currNode.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                if(valueSet != null){
                    // An MDX first child gives the value set's hierarchies; otherwise the value
                    // set's own hierarchy info is used.
                    if(valueSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)){
                        hierInfo = ((AbstractMDXNode)valueSet.getChild(0)).getHierarchyInfo();
                    } else {
                        hierInfo = valueSet.getHierarchyInfo();
                    }
                }

                currNode = valueSet;
            }

            foundRefMeasureInContext = (hierInfo != null && hierInfo.projectsMeasures());
            if (currNode != null) {
                // topNode keeps the last non-null ancestor reached, so the edge and query are
                // looked up from the outermost context.
                topNode = currNode;
            }
        }

        V5Edge matchingEdge = (V5Edge)topNode.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // A reference outside any edge never needs a measure.
        if(matchingEdge == null)
            return null;

        MDXQuery mdxQuery = (MDXQuery)topNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if(!foundRefMeasureInContext){
            hierInfo = new MDXHierInfo();
            IXQEQueryNode [] v5Edges  = mdxQuery.getChildrenOfType(V5NodeTypeEnum.EDGE);
            for(IXQEQueryNode v5Edge : v5Edges) {
                // since MDXQuery has pattern hier info, use this because
                // getHierarchyInfo gives hiers pushed down (not what we want)
                if(!matchingEdge.equals(v5Edge)){
                    hierInfo.appendProjectedHierarchies(((V5Edge)v5Edge).getPropertyPatternHierInfo());
                }
            }

            if(!hierInfo.projectsMeasures()) {
                // A measure is needed only when neither the context nor any other edge projects
                // measures.
                return mdxQuery.getMeasuresHierarchy();
            }
        }
        return null;
    }

    /*
     * Called when the group's hierarchy info can not be resolved because of a hierarchy imbalance.
     *
     * This method checks the nested sets of the group's second child.  Nested groups whose first
     * set is a CurrentMemberSet projecting the calculation's shell hierarchy are accepted; all other
     * nested sets must project the same hierarchies, none of which is the shell hierarchy.
     * If such a current member group was found, the shell hierarchy followed by those hierarchies
     * is returned, else no hierarchies are projected.
     *
     * @param aGroup - group node to inspect
     * @return hierInfo - found hiearchy info, else no hierarchies projected
     *
     */
    protected static MDXHierInfo getHierInfoFromGroupNestingBranchesWithCurrentMemberSetOfShellHier(CogMDXGroup aGroup) {

        MDXHierInfo hierInfo = new MDXHierInfo();
        // The first set of the group is expected to project the calculation's shell hierarchy; any
        // other hierarchy gives an empty result.
        IHierarchy calcShellHierarchy = aGroup.getFirstSetHierarchy();
        //   we expect 2 children
        //        aGroup
        //           -> set projecting the shell hierarchy
        //           -> set nesting at least two sets
        if (calcShellHierarchy.isShell()            &&
            aGroup.getNumberChildren() == 2         &&
            aGroup.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET &&
            aGroup.getChild(1).getNumberChildren() >= 2) {

            boolean foundCurrentMemberSetOfShellHier = false;
            MDXHierInfo nestedGroupHierInfo;
            boolean firstIsCurrentMemberSetOfShellHier;

            for (IXQEQueryNode nestedGroup : ((MDXSet)aGroup.getChild(1)).getChildren()) {
                firstIsCurrentMemberSetOfShellHier = false;
                // Any child that is not a set makes the whole pattern fail with an empty result.
                if (nestedGroup.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                    if (nestedGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
                        nestedGroup.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                        BuildXOLAPEdgeMappingUtilities.isCurrentMemberSet((AbstractMDXSet)nestedGroup.getChild(0))) {
                            firstIsCurrentMemberSetOfShellHier = true;
                    }

                    try {
                        nestedGroupHierInfo = ((AbstractMDXSet)nestedGroup).getHierarchyInfo();

                        // group starting with a currentmember set of the shell hierarchy
                        if (firstIsCurrentMemberSetOfShellHier && nestedGroupHierInfo.getProjectedHierarchy(0).equals(calcShellHierarchy)) {
                            foundCurrentMemberSetOfShellHier = true;
                        } else {
                            // all other sets must project the same hierarchies
                            if (hierInfo.getNumProjectedHierarchies() == 0) {
                                // the shell hierarchy must not be projected by these sets
                                if (nestedGroupHierInfo.projectsHierarchy(calcShellHierarchy)) {
                                    // A non-current-member set that projects the shell would make
                                    // the shell appear twice in the result, so the pattern is
                                    // rejected.
                                    return new MDXHierInfo();
                                } else {
                                    // hierInfo is empty so this append takes over the set's info
                                    hierInfo.appendProjectedHierarchies(nestedGroupHierInfo);
                                }
                            } else {
                                // hiearchy info is only comparable when not empty
                                if (!hierInfo.compareProjectedHierarchies(nestedGroupHierInfo)) {
                                    return new MDXHierInfo();
                                }
                            }
                        }
                    }
                    catch (XQERuntimeException e) {
                        return new MDXHierInfo();
                    }
                } else {
                    return new MDXHierInfo();
                }
            }
            if (foundCurrentMemberSetOfShellHier) {
                MDXHierInfo finalHierInfo = new MDXHierInfo();
                // The shell hierarchy comes first, followed by the hierarchies the other nested
                // sets share.
                finalHierInfo.appendProjectedHierarchy(calcShellHierarchy);
                finalHierInfo.appendProjectedHierarchies(hierInfo);
                return finalHierInfo;
            } else {
                return new MDXHierInfo();
            }
        }
        // Reached when the expected two-child shape is absent; hierInfo is still empty here.
        return hierInfo;
    }

}
