/*
 * Marks the enclosing MDX query for local query processing whenever it contains a CurrentMember
 * node, with no further test of the node itself. passesNodeCondition gives way to a forced remote
 * query first. It then needs the useLocalQueryProcessing flag off, no forceLocalQueryProcessing
 * property, and "v5.useLocalOLAPForUnsupportedCurrentmember" in the data source capabilities.
 * apply only switches the flag on.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class UseLOLAPForUnsupportedCurrentMember extends SAPBWTransformation {
    public UseLOLAPForUnsupportedCurrentMember() {
        mName = "Use LOLAP For SAP Unsupported CurrentMember.";
        mPassNumbers = new int[] { 52 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CURRENTMEMBER };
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
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Checked before everything else, so this rule never flags a query forced to remote
        // processing, even when the capability is on.
        if (mdxQuery.getForceRemoteQueryProcessing()) {
            traceNodeCondition(false, "A sub query is forced against the database.", valT);
            return false;
        }
        // Use LOLAP when property useLocalQueryProcessing is not set.
        if (!mdxQuery.getUseLocalQueryProcessing()
            && mdxQuery.getPropertyValue("forceLocalQueryProcessing") == null) {

            IDataSourceCapabilities dsCapabilities = mdxQuery.getCapabilities();
            if (dsCapabilities.isSupported("v5.useLocalOLAPForUnsupportedCurrentmember")) {
                traceQueryCondition(true, "There is CurrentMember in the MDX. Use LOLAP.", valT);

                return true;
            }

            // Reached only when the capability is off, because the true case has already returned.
            traceQueryCondition(false, "Configuration does not use LOLAP for such pattern.", valT);
        } else {
            // Covers both an existing flag and a forceLocalQueryProcessing property.
            traceNodeCondition(false, "The property is already set.", valT);
        }

        return false;
    }
}
