/*
 * Marks the enclosing MDX query for local query processing when it contains an ANCESTORS call with
 * exactly two arguments. passesNodeCondition requires the query's useLocalQueryProcessing flag to
 * be off, no forceLocalQueryProcessing property, two children on the node, and
 * "v5.useLOLAPForFunctions" in the data source capabilities. apply then switches the flag on
 * without rechecking any of this.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * XQE/LOLAP needs to compute the ancestor function to support it in
 * SAP. 
 */
public final class UseLOLAPForFunctionAncestors extends SAPBWTransformation {
    public UseLOLAPForFunctionAncestors() {
        mName = "Use LOLAP for function ANCESTORS.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_ANCESTORS };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        mdxQuery.setUseLocalQueryProcessing(Boolean.TRUE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace valT = env.getTrace();
        if (!super.passesNodeCondition(node, env)) {
            return false;
        }
        // The node must lie under an MDX query node, because the ancestor is read without a null
        // check.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Use LOLAP when property useLocalQueryProcessing is not set.
        if (!mdxQuery.getUseLocalQueryProcessing()
            && mdxQuery.getPropertyValue("forceLocalQueryProcessing") == null) {
            // This transformation currently only handles two children format.
            if (node.getNumberChildren() == 2) {
                // Reached only for a two-child node. The capability is consulted after the child
                // count, so a three-child ANCESTORS call is rejected whatever the configuration
                // says.
                IDataSourceCapabilities dsCapabilities = mdxQuery.getCapabilities();
                if (!dsCapabilities.isSupported("v5.useLOLAPForFunctions")) {
                    traceQueryCondition(false, "Configuration does not use LOLAP for such pattern.", valT);
                    return false;
                } else {
                    // Currently only support 2 children format.
                    traceQueryCondition(true, "The ancestors function have 2 arguments", valT);
                    return true;
                }
            } else {
                // Any other child count, for example one or three, ends here and falls through to
                // the final false.
                traceQueryCondition(false, "LOLAP does not support the number of children in ancestors function.", valT);
            }
        } else {
            // A query that is already flagged, or that carries forceLocalQueryProcessing, is left
            // as it is.
            traceNodeCondition(false, "The property is already set.", valT);
        }

        return false;
    }
}
