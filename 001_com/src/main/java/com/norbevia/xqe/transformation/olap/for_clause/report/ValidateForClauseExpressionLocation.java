package com.norbevia.xqe.transformation.olap.for_clause.report;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * The MDX FOR clause has been included in XQE for BI filters, nothing more.
 * The only valid location in a query/query definition for MDX FOR is to
 * apply restrictions to calculated measure definitions, any other use of
 * an MDX FOR exression is an error.
 */
public final class ValidateForClauseExpressionLocation extends Transformation {
    /**
     * Property which is applied to the passed in nodes that states
     * that the transformation has been applied to the node.
     */
    public static final String PROP_APPLIED =
        "ValidateExpressionLocationApplied";
   
    /**
     * Default constructor that assigns the transformation
     * name and type.
     */
    public ValidateForClauseExpressionLocation() {
        // The transformation only runs in pass 13 and only on nodes of type 1138; apply relies on
        // the engine having matched that type.
        mName = "Validate For Clause Expression Location.";
        mPassNumbers = new int[] {13};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_FOR_CLAUSE};
    }

    /**
     * The transformation method
     * @param aNode IXQEQueryNode to be transformed.
     * @param aEnvironment PlanningEnvironment
     */
    @Override
    public void apply(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnvironment) {
        /*
         * A detail filter contains zero or more information expressions, 
         * but otherwise they must be simple members. Allowing the
         * MDX FOR expression here might lead to unexpected definitions that
         * are illegal in the MDX context, so reject this.
         */
        if (aNode.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) != null) {
            // Detail-filter placement is checked first, so a FOR inside a detail filter reports
            // this message even when it also sits inside a calculated member.
            throw new XQEOlapUnsupportedQueryException(
                XQEMessageKeys.PLN_UnsuppFORInDetailFilter);
        }
        /*
         * MDX FOR is only allowed within the definition of a calculated
         * member on the measures dimension that is referenced in a
         * projection of the query.
         */
        MDXCalculatedMemberDefinition cmDef =
              (MDXCalculatedMemberDefinition) 
                  aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);

        // Stays null unless a reference to cmDef is found, which makes the location check below
        // fail.
        MDXCalculatedMemberReference cmRef = null;
        // Only dereferenced when cmDef is non-null, so the node is assumed to sit under a query
        // whenever it sits under a calculated member definition.
        MDXQuery mdxQuery = (MDXQuery) 
                         aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (cmDef != null) {
            IXQEQueryNode[] cmRefs =
                mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
            // The first reference whose definition is this exact instance wins; later references
            // to the same definition are not examined.
            for (int i = 0; i < cmRefs.length; i++) {
                MDXCalculatedMemberReference candidate =
                    (MDXCalculatedMemberReference) cmRefs[i];
                // Identity comparison: a reference to an equal but separate definition node does
                // not match.
                if (candidate.getDefinition() == cmDef) {
                    cmRef = candidate;
                    break;
                }
            }
        }

        // All four conditions must hold: inside a definition, the definition is on measures, a
        // reference exists, and that reference is projected. The short-circuit order keeps cmRef
        // and mdxQuery from being used while null.
        if (cmDef == null
            || !cmDef.getHierarchy().getDimension().isMeasuresDimension()
            || cmRef == null
            || !mdxQuery.isProjectedDescendant(cmRef)) {
            /* Fail the status anywhere else. */
            throw new XQEOlapUnsupportedQueryException(
                XQEMessageKeys.PLN_UnsuppFOROutsideProjCalcMeas);
        }
        // Marks the node so passesNodeCondition rejects it on later visits and the check is not
        // repeated.
        aNode.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
    }

    /**
     * This method is used to determine if the transformation should
     * be applied to the node.
     * <ul>
     * <p>A transformation can be applied to a node if:
     * <li>The node hasen't been traversed before with the condition</i>
     * 
     * @param aNode
     *            IXQEQueryNode to be tested.
     * @param aEnv
     *            PlanningEnvironment
     * @return boolean
     */
    @Override
    public boolean passesNodeCondition(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // The property is compared by identity with Boolean.TRUE, so only that exact instance
        // counts as applied.
        XQETrace trace = aEnv.getTrace();
        // Skip nodes that have already been validated.
        if (aNode.getPropertyValue(PROP_APPLIED)
            == Boolean.TRUE) {
            // Already-validated nodes are skipped so the transformation does not run again on
            // every visit.
            traceNodeCondition(
                false,
                "The transformation has already been applied to the"
                    + " target node.",
                trace);
            return false;
        }

        traceNodeCondition(
            true,
            "The transformation has not been applied to the target node.",
            trace);
        return true;
    }
}
