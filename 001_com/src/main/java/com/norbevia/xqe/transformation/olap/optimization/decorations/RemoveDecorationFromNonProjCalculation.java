package com.norbevia.xqe.transformation.olap.optimization.decorations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTESharedPassNumbers;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Transformation to remove a (OLAPEdgeDecoration) decoration property from non-projected calculations in the QTE.
 */
public final class RemoveDecorationFromNonProjCalculation extends Transformation
{

    /**
     * This constructor never calls super with the shared pass numbers and ignores its argument. It
     * fixes its own pass to 30 and runs only in the initial iteration.
     */
    public RemoveDecorationFromNonProjCalculation(QTESharedPassNumbers p_sharedPassNumbers)
    {
        mPassNumbers = new int[] { 30 };
        mName = "Remove decoration property from non-projected calculation.";
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    @Override
    public void apply(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {
        // Remove the olap decoration property
        MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) p_transformationContext;
        // The property comes off through the typed accessor on the calculation reference, not by
        // removing the property by name.
        calcRef.removeOlapDecorationRefsProperty();
    }

    /**
     * This is a query condition, unlike the node condition in the set variant. It needs an
     * enclosing MDXQuery (type 1002) to decide whether the calculation is projected.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode p_transformationContext, PlanningEnvironment p_planningEnvironment)
    {

        XQETrace trace = p_planningEnvironment.getTrace();

        // The current context node is the calculation node.  We need access to the MDXQuery to
        // determine if the calculation is projected
        MDXQuery mdxQuery = (MDXQuery) p_transformationContext.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery != null) {
            MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) p_transformationContext;
            /** If it is not projected, and it has a decoration property, we know that we need to remove the decoration */
            if (!mdxQuery.isProjectedDescendant(calcRef)) {
                // The decoration is read only for non-projected references. A projected
                // calculation keeps its decoration whatever it holds.
                OLAPEdgeDecoration decoNode = calcRef.getOLAPHierarchyDecorationProperty();
    
                // Build the trace message
                StringBuffer msg = new StringBuffer("It is necessary to remove the decoration property ");
                msg.append("for the given non-projected MDXCalculatedMemberReference node.");
    
                // The message is built before this test, so it is simply discarded when no
                // decoration exists.
                if (decoNode != null) {
                    traceQueryCondition(true, msg.toString(), trace);
                    return true;
                }
            }
        }
        
        StringBuffer msg = new StringBuffer("It is not necessary to remove the decoration property");
        msg.append("from a the given MDXCalculatedMemberReference node.");
        traceQueryCondition(false, msg.toString(), trace);
        return false;
    }
}
