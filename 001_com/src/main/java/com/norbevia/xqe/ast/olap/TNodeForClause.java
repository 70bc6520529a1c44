/*
 * Models a for clause whose type property, one of four fixed strings, decides how many children it
 * needs, what category they must be, and how its hierarchy and level info are built. setForType
 * must run before child validation or any info query, or those calls report an internal error. A
 * forReport clause inside an MDX query reuses that query's hierarchy and level info. The other
 * types merge the info of their set children and need the "ValidateForClauseDataItemsApplied" flag
 * set first. Most set-analysis predicates return fixed answers, treating the clause as a filter
 * that may be empty and may project duplicates.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.Collection;

/**
 * TNodeForClause node represents a for clause of the type "for", "forReport", "forAny" or "forAll".
 * Apart from "forReport", its children are set expressions.
 * 
 */
public class TNodeForClause extends TNodeAbstractMDXSet {

    /**
     * Property key that holds the clause type passed to setForType.
     */
    private static final String PROP_TYPE = "type";

    public static final String FOR = "for";

    public static final String FOR_REPORT = "forReport";

    public static final String FOR_ANY = "forAny";

    public static final String FOR_ALL = "forAll";

    private static final String UNITIALIZED_ERROR = "The type for the TNodeForClause node has not been initialized.";

    public int getType() {
        return OLAPNodeTypeEnum.TNODE_FOR_CLAUSE;
    }

    public boolean isOfCategory(int typeCategory) {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_FOR_CLAUSE) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }

    /**
     * Only the four type constants are accepted; any other string throws IllegalArgumentException,
     * and a null argument fails on the first equals call.
     */
    public void setForType(String type) {
        if (type.equals(FOR_REPORT) || type.equals(FOR)
                || type.equals(FOR_ANY) || type.equals(FOR_ALL)) {
            setPropertyValue(PROP_TYPE, type);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns null until setForType has been called.
     */
    public String getForType() {
        return (String) getPropertyValue(PROP_TYPE);
    }

    @Override
    public int getMinimumNumberChildren() {
        // forAny and forAll need at least one child, while for and forReport may have none.
        String type = getForType();

        if (type == null) {
            throwInternalError(UNITIALIZED_ERROR);
        }

        if (type.equals(FOR_ANY) || type.equals(FOR_ALL)) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Every child index gets the same answer: the set category for for, forAny and forAll, and an
     * empty array for forReport.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int i) {
        String type = getForType();

        if (type == null) {
            throwInternalError(UNITIALIZED_ERROR);
        }

        if (type.equals(FOR) || type.equals(FOR_ANY) || type.equals(FOR_ALL)) {
            return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        else if (type.equals(FOR_REPORT)) {
            return new int[] { };
        }
        else {
            throwInternalError("");
        }

        return new int[0];
    }

    /**
     * Delegates with no parent point-of-view hierarchy.
     */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary) {
        return isContextDependent((IHierarchy) null, contextBoundary);
    }

    protected boolean isContextDependent(IHierarchy parentPovHier,
            AbstractMDXNode contextBoundary) {

        // Child categories are checked before the children are cast to AbstractMDXNode below.
        throwOnInvalidChildCategories();

        int numberChildren = getNumberChildren();

        // The clause is context dependent as soon as any child is; with no children the result is
        // false.
        for (int i = 0; i < numberChildren; i++) {
            if (((AbstractMDXNode) getChild(i))
                    .isContextDependent(parentPovHier, contextBoundary)) {
                return true;
            }
        }

        return false;
    }

    public boolean projectsCalculatedMember() {
        return true;
    }

    public boolean projectsNonCalculatedMember() {
        return true;
    }

    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(
            boolean bTreatCalcMemsAsDataMems) {
        return false;
    }

    public boolean couldResolveToEmptySet(boolean bExacting,
            boolean bDoRaggedRecursion, boolean bIgnoreNEOConstraint) {
        // All ForClause nodes are treated as possibly resolving to the empty set.
        return true;
    }

    public boolean isFilteringOperator(boolean bFilterCurrentMember) {
        // ForClause nodes are treated as filters.
        return true;
    }

    public boolean isNotReplaceableWithHierarchize() {
        return true;
    }

    /**
     * Only the node itself counts; its children are not searched.
     */
    public boolean isProjectedDescendant(AbstractMDXNode descendant) {
        if (descendant == this) {
            return true;
        }
        return false;
    }

    /**
     * Moves this node from descendants to projectedDescendants if present; the children are never
     * visited.
     */
    public void isProjectedDescendant(Collection<IXQEQueryNode> descendants,
            Collection<IXQEQueryNode> projectedDescendants) {
        if (descendants.contains(this)) {
            projectedDescendants.add(this);
            descendants.remove(this);
        }
    }

    public boolean projectsDuplicates() {
        return true;
    }

    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
        return false;
    }

    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
        return false;
    }

    @Override
    public MDXHierInfo getHierarchyInfo() {

        throwOnInvalidChildCategories();

        MDXQuery mdxQuery   = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXHierInfo results = null;

        // A forReport clause with no MDXQuery ancestor falls through to the child-merging branch
        // and so also needs the validation flag.
        if (this.getForType().equals(FOR_REPORT) && (mdxQuery != null)) {
            results = mdxQuery.getHierarchyInfo();
        }
        else {

            // The check compares references, so the flag must be stored as the Boolean.TRUE
            // instance itself.
            if (getPropertyValue("ValidateForClauseDataItemsApplied") != Boolean.TRUE) {
                throwInternalError("");
            }

            MDXHierInfo opInfo;

            // The first child's info becomes the accumulator. Later children are appended only
            // when none of their hierarchies overlap what has been gathered; overlapping ones add
            // nothing. For example, children on Time, Product and Time yield Time and Product.
            for (IXQEQueryNode op: getChildren()) {
                opInfo = ((AbstractMDXNode) op).getHierarchyInfo();

                if (results == null) {
                    results = opInfo;
                }
                else if (!results.projectedHierarchiesOverlap(opInfo)) {
                    results.appendProjectedHierarchies(opInfo);
                }
            }

            // A clause with no children yields an empty MDXHierInfo.
            if (results == null) {
                results = new MDXHierInfo();
            }
        }

        // Take the measures hierarchy out of the result

        if (mdxQuery != null &&
            results.projectsHierarchy(mdxQuery.getMeasuresHierarchy())) {

            // This runs after either branch, so the measures hierarchy is also dropped from the
            // info taken from the query for forReport.
            results.removeProjectedHierarchy(mdxQuery.getMeasuresHierarchy());
        }

        return results;
    }

    @Override
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {

        throwOnInvalidChildCategories();

        MDXQuery mdxQuery   = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXLevelInfo exprLevelInfo = null;

        if (this.getForType().equals(FOR_REPORT) && (mdxQuery != null)) {
            exprLevelInfo = mdxQuery.getLevelInfo(hierarchy);
        }
        else {

            if (getPropertyValue("ValidateForClauseDataItemsApplied") != Boolean.TRUE) {
                throwInternalError("");
            }

            for (IXQEQueryNode optemp: getChildren()) {                
                AbstractMDXNode child = (AbstractMDXNode) optemp;
                MDXLevelInfo opLevelInfo = child.getLevelInfo(hierarchy);
                
                if (exprLevelInfo == null) {
                    exprLevelInfo = opLevelInfo;
                }
                else if (exprLevelInfo.getHierarchyInfo().projectedHierarchiesOverlap(opLevelInfo.getHierarchyInfo())) {
                    IHierarchy projHier = opLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
                    
                    // Overlapping levels on that hierarchy are rejected with an unsupported-query
                    // error that carries the caption of the enclosing calculated member
                    // definition.
                    if (exprLevelInfo.projectedLevelsOverlap(opLevelInfo, projHier)) {
                        MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) this.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                        throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidForClauseChildrenLevelsOverlap, (String) calcDef.getPropertyValue("v5Caption"));
                    }
                    else if (exprLevelInfo.getLowestProjectedLevel(projHier).getIndex() < opLevelInfo.getLowestProjectedLevel(projHier).getIndex()) {
                        exprLevelInfo.replaceProjectedLevels(opLevelInfo, projHier);   
                    }
                }
                else {
                    // Hierarchies not seen yet are added alongside the existing ones.
                    exprLevelInfo.appendProjectedHierarchies(opLevelInfo);
                }
            }

            //Empty ForClause, clear the levels
            if (exprLevelInfo == null) {
                exprLevelInfo = new MDXLevelInfo();
            }
        }

        return exprLevelInfo;
    }
}
