package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.MDXNamedSetDefinition;
import com.norbevia.xqe.ast.olap.MDXNamedSetReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This transformation will find a set expression that will always return the same results 
 * (Context independent) and replace it with a named set reference.
 * 
 * <br/>
 * <b>Passes Condition: The target node can be replaced with a named set when:
 * <ol>
 * <li>The set is not context dependent or is flagged as context independent.
 * </ol>
 */
public final class ReplaceContextIndependentSetWithNamedSet extends Transformation {
    
    /**
     * Create a new transformation.
     */
    public ReplaceContextIndependentSetWithNamedSet() {
        mName = "Replace Context Independent Set With Named Set";        
        
        mPassNumbers = new int[] {46};
        
        // These are the set expressions that we look at for possible transformation.
        mTypes = new int[] {
            OLAPNodeTypeEnum.MDX_ANCESTORS,
            OLAPNodeTypeEnum.MDX_ASCENDANTS,
            OLAPNodeTypeEnum.MDX_CHILDREN,
            OLAPNodeTypeEnum.MDX_CROSSJOIN,
            OLAPNodeTypeEnum.MDX_DESCENDANTS,
            OLAPNodeTypeEnum.MDX_DISTINCT,
            OLAPNodeTypeEnum.MDX_EXCEPT,
            OLAPNodeTypeEnum.MDX_EXTRACT,
            OLAPNodeTypeEnum.MDX_FILTER,
            OLAPNodeTypeEnum.MDX_GENERATE,
            OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
            OLAPNodeTypeEnum.MDX_HIERARCHIZE,
            OLAPNodeTypeEnum.MDX_INTERSECT,
            OLAPNodeTypeEnum.MDX_LASTPERIODS,
            OLAPNodeTypeEnum.MDX_ORDER,
            OLAPNodeTypeEnum.MDX_PERIODSTODATE,
            OLAPNodeTypeEnum.MDX_SIBLINGS,
            OLAPNodeTypeEnum.MDX_SUBSET,
            OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
            OLAPNodeTypeEnum.MDX_SET
        };
        // Top down lets an outer set be replaced before its inner sets are considered.
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    }
    
    /**
     * Apply will move a set expression that is categorized as context independent to
     * a new MDXNamedSet definition under the MDXQuery node.  It will then replace the moved
     * node with an MDXNamedSetReference node.
     * 
     * @param target - The set expression node that is context independent.
     * @param pEnv - The planning environment.
     */
    public void apply(final IXQEQueryNode target, final PlanningEnvironment pEnv) {
        
        IXQENodeFactory factory = pEnv.getNodeFactory();
        
        IXQEQueryNode parent = target.getParent();
        // Apply can only occur on targets that are descendants of MDXQuery nodes.
        MDXQuery mdxQuery = (MDXQuery) target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // See if the target set is context dependent on a slicer.
        boolean hasContextDependency = false;
        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        AbstractMDXNode targetSet = (AbstractMDXNode) target;
        // Only a tuple slicer of type 1069 is checked member by member; passesNodeCondition
        // rejects other slicer forms that the target depends on.
        if (dimLine != null && (dimLine.getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE)) {
            
            // Check the slicer members to see if the set is context dependent.
            MDXTuple dimTuple = (MDXTuple) dimLine.getChild(0);
            for (IXQEQueryNode child : dimTuple.getChildren()) {
                AbstractMDXMember member = (AbstractMDXMember) child;
                IHierarchy tupleHier = member.getHierarchyInfo().getProjectedHierarchy(0);
                if (targetSet.isContextDependent(tupleHier)) {
                    // A dependent set cannot reuse an existing named set, because its context now
                    // includes slicer members.
                    hasContextDependency = true;
                    
                    // Do not copy the definition of a calculated member.
                    if (member.isOfCategory(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)) {                        
                        ((MDXCalculatedMemberReference) member).setCopyDefinition(false);
                    }
                    // Add the member to the context of the generated set.
                    targetSet.addMemberToContext(factory, member, true);
                }
            }
        }
        
        // If there is not a context dependency, reuse an existing named set
        // with the same expression instead of creating a duplicate.
        if (!hasContextDependency) {
            IXQEQueryNode[] currentNamedSets = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION);
            for (int i = 0; i < currentNamedSets.length; i++) {
                ((MDXNamedSetDefinition) currentNamedSets[i]).throwOnInvalidChildCategories();
                IXQEQueryNode nodeDef = currentNamedSets[i].getChild(0);
                // Reusing a named set with the same expression avoids defining the same set twice.
                if (target.isSameExpression(nodeDef, false)) {             
                    MDXNamedSetReference namedSetReference =
                        (MDXNamedSetReference) factory.createNode(OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE);
                    namedSetReference.bind((MDXNamedSetDefinition) currentNamedSets[i]);

                    if (nodeDef.getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE) {
                        // Merge the OLAP column lists into the existing definition.
                        MDXHierarchize mine = (MDXHierarchize) target;
                        MDXHierarchize his = (MDXHierarchize) nodeDef;
                        List<AbstractOLAPColumn> l1 = his.getAbstractOLAPColumnList();
                        List<AbstractOLAPColumn> l2 = mine.getAbstractOLAPColumnList();
                        
                        // Column lists are merged into the existing definition so that columns
                        // from the replaced node are kept; when only the target has a list, that
                        // list is used.
                        if (l1 != null && l2 != null) {
                            l1.addAll(l2);    
                        }else {
                            if (l1 == null && l2 != null) {
                                l1 = mine.getAbstractOLAPColumnList();
                            };
                        }
                        his.setAbstractOLAPColumnList(l1);
                    }
                    
                    // Alias references pointing into the replaced subtree must be redirected to
                    // the existing definition before the subtree leaves the tree.
                    cleanSetAliasReference(mdxQuery, target, (MDXNamedSetDefinition) currentNamedSets[i]);
                    
                    // When the target is a set alias definition, every alias reference gets its
                    // own copy of the named set reference and the alias definition is removed;
                    // parent then moves up one level.
                    if (parent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION) {
                        
                        List<MDXSetAliasReference> refs =
                            ((MDXSetAliasDefinition) parent).getSetAliasRefs();
                        for (MDXSetAliasReference ref : refs) {
                            // Replace the references with copies of the named set reference.
                            ref.exchange(
                                    factory.deepCopyNode(namedSetReference),
                                    true);
                        }
                        
                        // Remove the set alias definition because the references take its
                        // place in the tree.
                        IXQEQueryNode setAliasDefinition = parent;
                        parent = setAliasDefinition.getParent();
                        setAliasDefinition.extract();
                    }
                    parent.exchangeChildNode(target, namedSetReference, false);
                    return;
                }
            }
        }
        
        // No reusable definition was found, or the set depends on the slicer, so a new named set
        // is built.
        MDXBuilder.buildMDXNamedSetAndReplaceIt(factory, 
                mdxQuery, 
                "", 
                (AbstractMDXNode) target, 
                (AbstractMDXNode) parent);
        
    }
    
    /**
     * Clean the set alias reference.
     * 
     * @param mdxQuery mdx query.
     * @param node      source node.
     * @param namedSetDef the existing named set.
     */
    protected void cleanSetAliasReference(
            final MDXQuery mdxQuery, final IXQEQueryNode node, final MDXNamedSetDefinition namedSetDef) {
        IXQEQueryNode[] srcAliasDefs =
            node.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false);
        // With no alias definitions in the source subtree there is nothing to redirect.
        if (srcAliasDefs == null || srcAliasDefs.length < 1) {
            return;
        }
        
        IXQEQueryNode[] aliasDefs =
            namedSetDef.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false);
        
        HashMap<IXQEQueryNode, IXQEQueryNode> aliasMap =
                new HashMap<IXQEQueryNode, IXQEQueryNode>();
        int i = 0;
        int j = 0;
        for (i = 0; i < srcAliasDefs.length; i++) {
            IXQEQueryNode matchedDef = null;
            for (j = 0; j < aliasDefs.length; j++) {
                // The first definition with an equal expression is used; with equal candidates,
                // order decides which one is chosen.
                if (srcAliasDefs[i].isSameExpression(aliasDefs[j], false)) {
                    matchedDef = aliasDefs[j];
                    break;
                }
            }
            if (matchedDef == null) {
                // Every source alias must have a match, because the existing named set has the
                // same expression.
                node.throwInternalError("no matching.");
            }
            
            aliasMap.put(srcAliasDefs[i], matchedDef);
        }
        
        IXQEQueryNode[] aliasRefs =
            mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
        
        // Point the references at the matching definitions of the existing named set.
        for (i = 0; i < aliasRefs.length; i++) {
            MDXSetAliasReference ref = (MDXSetAliasReference) aliasRefs[i];
            IXQEQueryNode def = ref.getDefinition();
            
            if (aliasMap.containsKey(def)) {
                ref.setDefinition(aliasMap.get(def));
            }
        }
    }
    
    /**
     * passesNodeCondition for replace context independent set with named set.
     * @param targetNode target Node
     * @param pEnv planning environment.
     * @return true if the target node can be replaced with a named set, otherwise false.
     */
    public boolean passesNodeCondition(
        final IXQEQueryNode targetNode, 
        final PlanningEnvironment pEnv) {
            
            XQETrace trace = pEnv.getTrace();
            
            // They must be a valid MDXQuery node.
            MDXQuery mdxQuery =
                (MDXQuery) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            if (mdxQuery == null) {
                traceNodeCondition(false, "The target node is not a descendant of an MDXQuery node.", trace);
                return false;
            }
    
            RequestEnvironment reqEnv = pEnv.getRequestEnvironment();
            // Skip GetParameters requests on DMR queries.
            if (reqEnv.isGetParametersRequest() && mdxQuery.isDMR()) {
                traceNodeCondition(false, "Do not execute when doing a GetParameter", trace);
                return false;
            }
    
            // The operand of a Distinct or Hierarchize is skipped; the transformation
            // is applied to the parent node instead.
            if (targetNode.getParent().getType() == OLAPNodeTypeEnum.MDX_HIERARCHIZE
                    || targetNode.getParent().getType() == OLAPNodeTypeEnum.MDX_DISTINCT) {
                traceNodeCondition(false, 
                        "The parent of the target node is an MDXHierarcize or MDXDistinct node.  "
                            + "This transformation should be applied to the parent node.", 
                        trace);
                return false;
            }
            
            // The target already defines a named set.
            if (targetNode.getParent().getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) {
                traceNodeCondition(false, 
                        "The target node is a child of an MDXNamedSetDefinition node.", 
                        trace);
                return false;
            }

            if (targetNode.getType() == OLAPNodeTypeEnum.MDX_SET) {

                IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
                if (!capabilities.isSupported("mdx.optimize.set")) {
                    traceNodeCondition(false, "The capability mdx.optimize.set is set to false.", trace);
                    return false;
                }

                // A set of type 1039 with zero or one child is not moved into a named set.
                if (targetNode.getNumberChildren() <= 1) {
                    traceNodeCondition(false, "The target set has one member.", trace);
                    return false;
                }

                // A set projected on an edge should not be moved out.
                MDXEdge edge = (MDXEdge) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                if (edge != null) {
                    if (edge.isProjectedDescendant((MDXSet) targetNode)) {
                        traceNodeCondition(false, "The set is projected on an edge.", trace);
                        return false;
                    }
                }
            }

            // They cannot be context dependent on the other dimensions here, unless
            // the set is flagged as context independent.
            MDXHierInfo hierInfo = ((AbstractMDXNode) targetNode).getContextHierarchyInfo();
            for (IHierarchy hier : hierInfo.getProjectedHierarchies()) {
                if (((AbstractMDXSet) targetNode).isContextDependent(hier)) {
                    // Dependence on a context hierarchy is allowed only for sets flagged as
                    // context independent.
                    if (!((AbstractMDXSet) targetNode).isFlaggedContextIndependent()) {                    
                        traceNodeCondition(false, "The target node is a context dependent set expression.", trace);
                        return false;
                    }
                }
            }
            
            // Check that it is not context dependent on the slicer.
            MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
            if (dimLine != null) {
                MDXHierInfo dimLineHierInfo =
                    ((AbstractMDXNode) dimLine.getChild(0))
                    .getHierarchyInfo();
                // The slicer's hierarchies are added to the context hierarchies, so the next check
                // covers both.
                hierInfo.appendNewProjectedHierarchies(dimLineHierInfo);
                
                // A tuple slicer is handled by apply, which adds its members to the context.
                if (dimLine.getChild(0).getType() != OLAPNodeTypeEnum.MDX_TUPLE) {
                    for (IHierarchy hier : hierInfo.getProjectedHierarchies()) {
                        if (((AbstractMDXSet) targetNode).isContextDependent(hier)) {
                            traceNodeCondition(false, "The target node is context dependent on the slicer.", trace);
                            return false;
                        }
                    }
                }
                
                List < AbstractMDXNode > referencedCalcRefs
                    = new ArrayList < AbstractMDXNode > ();

                referencedCalcRefs = dimLine.getDescendantsOfType(targetNode.getType(), true,
                        true, true, false, true);

                IXQEQueryNode slicer = dimLine.getChild(0);
                if (slicer.getType() == OLAPNodeTypeEnum.MDX_TUPLE) {
                    // A target of this type found in a tuple slicer, context dependent in the
                    // slicer, is rejected without a trace message.
                    if (referencedCalcRefs.contains(targetNode)) {
                        if (((AbstractMDXNode) targetNode).isContextDependent(true)) {
                            return false;
                        }
                    }
                }
            }
            
            // Every ancestor between the target node and the query must be an AbstractMDXNode
            // that is not a transformation node.
            IXQEQueryNode ancestor = targetNode.getParent();
            // The walk stops at the query found above, so it ends only because the target is a
            // descendant of that query.
            while (ancestor != mdxQuery) {
                if (!ancestor.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                    traceNodeCondition(false, 
                            "The target node has an ancestor node between itself "
                            + "and the MDXQuery node that is not and AbstractMDXNode instance.", 
                            trace);
                    return false;
                } else if (((AbstractMDXNode) ancestor).isTransformationNode()) {
                    traceNodeCondition(false, 
                            "The target node has an ancestor node between itself and "
                            + "the MDXQuery node that is a transformation node.", 
                            trace);                    
                    return false;
                }
                
                ancestor = ancestor.getParent();
            }
            
            // Expressions containing set alias references are skipped.
            IXQEQueryNode[] aliasRefs = targetNode.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, false);
            if (aliasRefs.length > 0) {
                traceNodeCondition(false, 
                        "The target node expression contains alias references.", 
                        trace);
                return false;
            }
            
            // Sets in the dimension line are skipped.
            if (targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE) != null) {                
                traceNodeCondition(false, 
                        "The target node expression belongs to dimension line.", 
                        trace);
                return false;
            }
            
            // An existing named set with the same expression can be reused.
            IXQEQueryNode[] currentNamedSets = mdxQuery.getDescendantsOfType(
                    OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION,
                    false);
            for (int i = 0; i < currentNamedSets.length; i++) {
                // Any matching named set, at any depth, passes here before the calculated member
                // and caching checks.
                if (targetNode.isSameExpression(currentNamedSets[i].getChild(0), false)) {
                    
                    traceNodeCondition(true, 
                            "The target node expression is the same as an existing named set.", 
                            trace);

                    return true;
                }
            }
            
            if (((AbstractMDXSet) targetNode).projectsCalculatedMember()) {
                traceNodeCondition(false, 
                        "The target node projects a calculated member.", 
                        trace);
                return false;
            }
            
            if (PushExpressionEvaluationToDatabase.forceCreateNamedSet(targetNode)) {
                traceNodeCondition(true, 
                        "The named set must be created for pushing evaluation to database.", 
                        trace);
                return true;
            }
            // Create the named set so that it can be cached.
            if (mdxQuery.getCapabilities().isSupported("mdx.support.namedSetCaching")) {
                traceNodeCondition(true, 
                        "The named set must be created to allow caching between queries.", 
                        trace);
                return true;
            }
            
            // A set alias inside a named set definition is replaced with a named set.
            if (targetNode.getParent().getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION
                    && targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION) != null) {
                traceNodeCondition(true, "Replace set alias with named set", trace);
            
                return true;
            }
            
            // Find the enclosing edge or named set definition.
            AbstractMDXNode mdxEdgeOrNamedSet =
                (AbstractMDXNode) targetNode.getAncestorOfTypes(
                        new int[] {OLAPNodeTypeEnum.MDX_EDGE, OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION});
            if (mdxEdgeOrNamedSet != null) {
                if (!mdxEdgeOrNamedSet.validateChildCategories()) {
                    traceNodeCondition(false, 
                            "The child categories of the ancestor MDXEdge node are invalid.", 
                            trace);                    
                    return false;
                }
                
                // Sets under child 1 of an MDXGenerate are evaluated once for each tuple, so they
                // skip the duplicate check.
                if (!targetNode.isDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.MDX_GENERATE, 1, true)) {
                    
                    boolean verifyForDuplicates = false;
                    
                    if (!mdxEdgeOrNamedSet.isProjectedDescendant((AbstractMDXNode) targetNode)) {
                        // Find the MDXGenerate that the targetNode will project by.
                        MDXGenerate mdxGen = (MDXGenerate) targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);
                        
                        // A set projected through the first argument of a projected
                        // MDXGenerate is also checked for duplicates.
                        if (mdxEdgeOrNamedSet.isProjectedDescendant(mdxGen)
                                && ((AbstractMDXNode) mdxGen.getChild(0)).isProjectedDescendant(
                                        (AbstractMDXNode) targetNode)) {
                            verifyForDuplicates = true;
                        }
                    }
                    
                    // A projected set is only replaced when the query contains a duplicate of it.
                    if (verifyForDuplicates
                            || mdxEdgeOrNamedSet.isProjectedDescendant((AbstractMDXNode) targetNode)) {
                        
                        // See if there are any duplicating nodes before replacing.
                        IXQEQueryNode[] querySetsOfSameType = mdxQuery.getDescendantsOfType(
                                targetNode.getType(), false);
                        
                        boolean foundDuplicateSet = false;
                        for (int i = 0; i < querySetsOfSameType.length; i++) {
                            // The target itself is excluded, so a duplicate must be a different
                            // node with an equal expression.
                            if (querySetsOfSameType[i] != targetNode 
                                        && targetNode.isSameExpression(querySetsOfSameType[i], false)) {
                                // there are duplicates somewhere else in the query.
                                foundDuplicateSet = true;
                            }
                        }
                        if (!foundDuplicateSet) {
                            traceNodeCondition(false, 
                                    "The target node is projected by an MDXEdge node, "
                                    + " is not part of the second descendant tree of and MDXGenerate"
                                    + " node, and does not have any duplicate nodes in the MDXQuery.", 
                                    trace);
                            return false;                        
                            }
                        }
                    }
            }
            
            // Verify that the query is still valid.
            if (targetNode.isValidPlannedQuery() != -1) {
                traceNodeCondition(false, 
                        "The target node expression is not a valid MDX expression.", 
                        trace);
                
                return false;
            }
            
            traceNodeCondition(true, "The target node can be replaced with a named set.", trace);
            return true;
        }
}
