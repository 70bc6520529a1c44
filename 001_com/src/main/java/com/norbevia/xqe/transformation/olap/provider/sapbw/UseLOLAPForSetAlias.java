/*
 * Marks the enclosing MDX query for local query processing when it contains a set alias reference.
 * passesNodeCondition requires the useLocalQueryProcessing flag off, no forceLocalQueryProcessing
 * property, and "v5.useLOLAPForSetAlias" in the data source capabilities. apply only switches the
 * flag on and repeats none of these checks.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class UseLOLAPForSetAlias extends SAPBWTransformation {
    public UseLOLAPForSetAlias() {
        mName = "Use LOLAP for Set Alias.";
        
        mPassNumbers = new int[] { 46 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE
        };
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
        // The node must lie beneath an MDX query node, as the ancestor is dereferenced without a
        // null check.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Use LOLAP when property useLocalQueryProcessing is not set.
        if (!mdxQuery.getUseLocalQueryProcessing()
                && mdxQuery.getPropertyValue("forceLocalQueryProcessing") == null) {
            // check if data source supports local OLAP for set alias.
            IDataSourceCapabilities dsCapabilities = mdxQuery.getCapabilities();
            // Set aliases have their own capability key, separate from the one the scalar and
            // ancestors rules read, so each can be enabled independently.
            if (dsCapabilities.isSupported("v5.useLOLAPForSetAlias")) {
                traceQueryCondition(true,
                               "Set alias is not supported by SAP. Use LOLAP.",
                               valT);
                return true;
            } else {
                traceQueryCondition(false, "Configuration does not use LOLAP for such pattern.", valT);
            }
        } else {
            // Reached when the flag is already on or forceLocalQueryProcessing is present. In that
            // case the capability is never consulted.
            traceNodeCondition(false, "The property is already set.", valT);
        }

        return false;
    }
}
