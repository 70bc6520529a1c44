/*
 * Rebuilds an edge mapping's member unique name rules for power cube root aliases, on MDXEdge
 * nodes in pass 36, for the single provider code "PC". passesQueryCondition requires an edge
 * mapping and rejects edges that already carry apply's marker property, so the rebuild is not
 * repeated on the same edge.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Rebuilds the Member Unique Name rules for power cube root aliases.
 */
public class RebuildMUNRulesForPowerCubeRootAliases extends ProviderTransformation {

    /**
     * Public marker key; apply stores autoboxed true, which is Boolean.TRUE, so the identity test
     * in passesQueryCondition matches it.
     */
    public static final String REBUILD_MUNRULES_FOR_PC_ROOTALIASES = "RebuildMUNRulesForPowerCubeRootAliasesApplied";

    public RebuildMUNRulesForPowerCubeRootAliases() {
        // Only the "PC" provider code is registered, unlike the four codes used for the NOMEMBER
        // rebuild.
        super(new String[] { "PC" });

        mName = "Rebuilds the MUN rules for power cube root aliases.";
        mPassNumbers = new int[] { 36 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_EDGE };
    }

    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        MDXEdge aEdge = (MDXEdge) aNode;

        // The mapping is dereferenced without a null test because passesQueryCondition has already
        // required it.
        aEdge.getXOLAPEdgeMapping().rebuildMUNRulesForPowerCubeRootAliases();

        // Set after the rebuild, so a failed rebuild leaves the edge eligible again.
        aNode.setPropertyValue(REBUILD_MUNRULES_FOR_PC_ROOTALIASES, true);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnv) {
        XQETrace aTrace = aPlanningEnv.getTrace();

        MDXEdge aEdge = (MDXEdge) aNode;
        if (aEdge.getXOLAPEdgeMapping() == null) {
            traceNodeCondition(false, "The target MDXEdge has no XOLAPEdgeMapping.", aTrace);
            return false;
        }
        if (aEdge.getPropertyValue(REBUILD_MUNRULES_FOR_PC_ROOTALIASES) == Boolean.TRUE) {
            traceNodeCondition(false, "This transformation was applied already.", aTrace);
            return false;
        }

        traceNodeCondition(true, "This transformation has not been applied yet.", aTrace);
        return true;
    }
}
