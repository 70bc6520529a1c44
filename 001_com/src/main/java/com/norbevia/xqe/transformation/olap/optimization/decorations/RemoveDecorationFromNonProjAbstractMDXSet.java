package com.norbevia.xqe.transformation.olap.optimization.decorations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to remove a (OLAPEdgeDecoration) decoration from an AbstractMDXSet node which is
 * not projected by its MDXQuery.
 */
public final class RemoveDecorationFromNonProjAbstractMDXSet extends Transformation
{
    /**
     * Shared pass numbers place this transformation in the same phase as the others built with the
     * same object.
     */
    public RemoveDecorationFromNonProjAbstractMDXSet(QTESharedPassNumbers p_sharedPassNumbers)
    {
        super(p_sharedPassNumbers);
        mName = "Remove decoration property from non-projected AbstractMDXSet.";
        // The node types this transformation is offered; passesNodeCondition casts the context to
        // AbstractMDXSet, so every listed type must be one.
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST};
    }

    @Override
    public void apply(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        // remove the olap decoration property
        p_transformationContext.removeProperty("olapDecorationRef");
    }

    /**
     * True only when the set has a decoration property, sits under an MDXQuery (type 1002), and
     * that query does not project it. A set with no enclosing query keeps its decoration.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        XQETrace trace = p_planningEnvironment.getTrace();

        // First, check to see that an olap decoration property exists 
        AbstractMDXSet mdxSet = (AbstractMDXSet) p_transformationContext;
        OLAPEdgeDecoration decoNode = mdxSet.getOLAPHierarchyDecorationProperty();
        if (decoNode != null) {

            // We need access to the enclosing MDXQuery
            MDXQuery mdxQuery = (MDXQuery) p_transformationContext.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            // A MDXQuery node is needed for this to apply
            if (mdxQuery != null) {
                // This set is not projected by the query
                if (!mdxQuery.isProjectedDescendant(mdxSet)) {
                    // Both messages are built by appending two fragments, so any spacing between
                    // the fragments has to be inside the literals.
                    StringBuffer msg = new StringBuffer("It is necessary to remove the decoration property ");
                    msg.append("for the given non-projected AbstractMDXSet node.");
                    traceQueryCondition(true, msg.toString(), trace);
                    return true;
                }
            }
        }

        // One shared "not applicable" trace covers all three failed checks: no decoration, no
        // enclosing query, or a projected set.
        StringBuffer msg = new StringBuffer("It is not necessary to remove the decoration property");
        msg.append("from a the given AbstractMDXSet node.");
        traceQueryCondition(false, msg.toString(), trace);
        return false;
    }
}
