/*
 * Rebuilds an edge mapping's MUN rules for NOMEMBER default members, on MDXEdge nodes in pass 52,
 * for the provider codes handed to the superclass. passesQueryCondition rejects edges with no edge
 * mapping and edges that already carry apply's marker property, so a second visit finds the edge
 * marked and skips it.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/***
 * Rebuilds the MUN rules to handle NOMEMBER default members.
 *
 */
public class RebuildMUNRulesForNoMember extends ProviderTransformation{

    /**
     * Marker key written by apply; the autoboxed true it stores is Boolean.TRUE, so the identity
     * comparison in passesQueryCondition matches.
     */
    private static final String REBUILD_MUNRULES_FOR_NOMEMBER = "RebuildMUNRulesForNoMemberApplied";

    public RebuildMUNRulesForNoMember() {
        // Provider codes passed to ProviderTransformation, which decides how they restrict this
        // transformation.
        super(new String[] { "PC", "TM", "TMR", "BW" });

        mName = "Rebuilds the MUN rules for NOMEMBER default members.";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_EDGE };
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        MDXEdge aEdge = (MDXEdge) aNode;

        // No null test here; passesQueryCondition returns false when the edge mapping is null.
        aEdge.getXOLAPEdgeMapping().rebuildMUNRulesForNoMember();

        // The marker is written only after the rebuild returns, so if the rebuild throws, the edge
        // stays unmarked.
        aNode.setPropertyValue(REBUILD_MUNRULES_FOR_NOMEMBER, true);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        MDXEdge aEdge = (MDXEdge) aNode;
        if (aEdge.getXOLAPEdgeMapping() == null) {
            traceNodeCondition(false, "The target MDXEdge has no XOLAPEdgeMapping.", aTrace);
            return false;
        }
        if (aEdge.getPropertyValue(REBUILD_MUNRULES_FOR_NOMEMBER) == Boolean.TRUE) {
            traceNodeCondition(false, "This transformation was applied already.", aTrace);
            return false;
        }

        traceNodeCondition(true, "This transformation has not been applied yet.", aTrace);
        return true;
    }
}
