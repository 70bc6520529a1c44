/*
 * Marks the enclosing MDX query for local query processing when it contains a ROUND or POWER
 * scalar function. passesNodeCondition filters by function name first. It then requires the
 * useLocalQueryProcessing flag off, no forceLocalQueryProcessing property, and
 * "v5.useLOLAPForFunctions" in the data source capabilities. apply only switches the flag on.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXScalarFunction;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * XQE/LOLAP needs to compute the scalar function to support it in
 * SAP. 
 */
public final class UseLOLAPForScalarFunctions extends SAPBWTransformation {
    public UseLOLAPForScalarFunctions() {
        mName = "Use LOLAP for scalar functions.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION };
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
        CogMDXScalarFunction compt = (CogMDXScalarFunction) node;

        // Only the power and round functions are handled.
        String str = compt.getMDXTextName();
        // The comparison is exact and case-sensitive, so "Round" would not match. Any other name,
        // such as "ABS", returns false before the query is even looked up. getMDXTextName must not
        // return null here.
        if (!str.equals("ROUND") && !str.equals("POWER")) {
            traceNodeCondition(false, "The MDX Scalar function is supported by SAP.", valT);
            return false;
        }
        // Looked up only after the name test. The node must lie beneath an MDX query, since the
        // result is used without a null check.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Use LOLAP when property useLocalQueryProcessing is not set.
        if (!mdxQuery.getUseLocalQueryProcessing()
                && mdxQuery.getPropertyValue("forceLocalQueryProcessing") == null) {
            // check if data source supports local OLAP on unsupported function.
            IDataSourceCapabilities dsCapabilities = mdxQuery.getCapabilities();
            if (dsCapabilities.isSupported("v5.useLOLAPForFunctions")) {
                traceQueryCondition(true,
                               "The MDX Scalar function is not supported by SAP. "
                                       + "The query needs to be processed by LOLAP",
                               valT);
                return true;
            } else {
                // A ROUND or POWER call with the capability off leaves the query's flag untouched.
                traceQueryCondition(false, "Configuration does not use LOLAP for such pattern.", valT);
            }
        } else {
            // Queries that are already flagged or forced are skipped, so the flag is not set a
            // second time.
            traceNodeCondition(false, "The property is already set.", valT);
        }

        return false;
    }
}
