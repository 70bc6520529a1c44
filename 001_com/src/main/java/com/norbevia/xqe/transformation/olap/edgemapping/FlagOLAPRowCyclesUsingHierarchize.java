/*
 * Marks the root row cycle of an edge's mapping as using hierarchize, for the first projected
 * hierarchy of a hierarchize set node. The planner asks passesQueryCondition about each
 * MDX_HIERARCHIZE node in pass 46. That condition rejects a node in any of these cases: it has no
 * enclosing edge or edge mapping; its edge does not project it; it is projected by the first child
 * of an enclosing generate; or it has an except node for ragged compensation below it. apply does
 * not repeat any of these checks, and it stores a marker property that makes later condition
 * checks return false.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXExcept;
import com.norbevia.xqe.ast.olap.MDXGenerate;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Flags the root OLAPRowCycle of an edge as using a MDXHierarchize operation.
 */
public class FlagOLAPRowCyclesUsingHierarchize extends Transformation {
    /**
     * Node property key set by apply; passesQueryCondition compares its value to Boolean.TRUE by
     * identity, which matches because apply stores that same constant.
     */
    private static final String WAS_THIS_APPLIED = "FlagOLAPRowCyclesUsingHierarchizeApplied"; //$NON-NLS-1$

    public FlagOLAPRowCyclesUsingHierarchize() {
        mName = "Set OLAPRowCycle.isUsingHierarchize."; //$NON-NLS-1$
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_HIERARCHIZE};
    }//constructor

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {

        MDXHierarchize aHierize = (MDXHierarchize)aNode;

        // Only the hierarchy at index 0 is flagged; any further projected hierarchies of this node
        // are left untouched.
        IHierarchy aHierarchy = aHierize.getHierarchyInfo().getProjectedHierarchy(0);
        MDXEdge anEdge = (MDXEdge) aHierize.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Edge and mapping are dereferenced without null tests; passesQueryCondition already
        // returns false when either is missing.
        anEdge.getXOLAPEdgeMapping().getRootRowCycle().setUsingHierarchize(aHierarchy, true);
        aHierize.setPropertyValue(WAS_THIS_APPLIED,Boolean.TRUE);
    }//apply

    @Override
    public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        // A missing property reads as null and fails this identity test, so a fresh node goes on
        // to the remaining checks.
        if (aNode.getPropertyValue(WAS_THIS_APPLIED) == Boolean.TRUE) {
            traceQueryCondition(false, "This transformation was applied already.", aTrace); //$NON-NLS-1$
            return false;
        }
        MDXHierarchize aHierize = (MDXHierarchize)aNode;
        MDXEdge anEdge = (MDXEdge) aHierize.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

        boolean aResult;
        String aReason = "This transformation is not applicable."; //$NON-NLS-1$

        if ((anEdge == null) ||
                (anEdge.getXOLAPEdgeMapping() == null)) {
            traceQueryCondition(false, aReason, aTrace);
            return false;
        }
        // Only hierarchize nodes that the edge reports as projected descendants qualify.
        if(!anEdge.isProjectedDescendant(aHierize)){
            aResult = false;
            aReason = "This transformation is not applicable."; //$NON-NLS-1$
            traceQueryCondition(aResult, aReason, aTrace);
            return aResult;
        }

        MDXGenerate aGenerate = (MDXGenerate) aHierize.getAncestorOfType(OLAPNodeTypeEnum.MDX_GENERATE);
        // Child 0 of the generate is cast to AbstractMDXSet, so any other child type throws
        // ClassCastException here; with no enclosing generate this check is skipped.
        if(aGenerate != null && ((AbstractMDXSet)aGenerate.getChild(0)).isProjectedDescendant(aHierize)){
            aResult = false;
            aReason = "This transformation is not applicable."; //$NON-NLS-1$
            traceQueryCondition(aResult, aReason, aTrace);
            return aResult;
        }

        // Stops at the first except flagged for ragged compensation; an empty descendant array
        // skips the loop and leaves the node applicable.
        IXQEQueryNode[] aRaggedExceptArray = aHierize.getDescendantsOfType(OLAPNodeTypeEnum.MDX_EXCEPT, false);
        for (IXQEQueryNode aCurrEnd : aRaggedExceptArray) {
            MDXExcept aRaggedExcept = (MDXExcept) aCurrEnd;
            if(aRaggedExcept.isForRaggedCompensation()){
                aResult = false;
                aReason = "This transformation is not applicable."; //$NON-NLS-1$
                traceQueryCondition(aResult, aReason, aTrace);
                return aResult;
            }
        }

        aResult = true;
        aReason = "This transformation is applicable."; //$NON-NLS-1$

        traceQueryCondition(aResult, aReason, aTrace);
        return aResult;
    }//passesQueryCondition
}
