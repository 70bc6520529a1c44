package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * Transformations for Essbase Direct.
 * All Essbase Direct transformations are transformations that apply to one
 * olap provider only, so they should extend this class.
 */
public abstract class EssbaseDirectTransformation extends ProviderTransformation {

    public EssbaseDirectTransformation() {
        // Codes of the providers these transformations are limited to.
        super(new String[] { "EB", "DO" });
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        if (!super.passesNodeCondition(node, env)) {
            return false;
        }

        XQETrace trace = env.getTrace();

        // execution by local olap, no pushdown
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IDataSourceCapabilities dsCApabilities = mdxQuery.getCapabilities();
        // When the query is run by local OLAP nothing is pushed down, so no provider rewrite
        // should happen.
        if (dsCApabilities.isSupported("v5.useLocalOLAP")) {
            traceNodeCondition(false, "The query will be executed by local OLAP.", trace);
            return false;
        }

        return true;
    }

}
