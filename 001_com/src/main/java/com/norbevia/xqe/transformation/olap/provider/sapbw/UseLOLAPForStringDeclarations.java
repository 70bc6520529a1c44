/*
 * Marks the enclosing MDX query for local query processing when a calculated member definition has
 * any string-valued value expression among its children. passesNodeCondition first rejects queries
 * that already have the useLocalQueryProcessing flag or a forceLocalQueryProcessing property. It
 * then counts string children and requires "v5.useLOLAPForFunctions" in the data source
 * capabilities. apply only switches the flag on.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXValueExpression;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class UseLOLAPForStringDeclarations extends SAPBWTransformation {
    public UseLOLAPForStringDeclarations() {
        mName = "Validate calculated member definition for SAP.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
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

        // Use LOLAP when property useLocalQueryProcessing is not set.
        if (mdxQuery.getUseLocalQueryProcessing()
            || mdxQuery.getPropertyValue("forceLocalQueryProcessing") != null) {
            // This gate is the inverse of the other rules' condition: either the flag or the
            // property alone is enough to stop here.
            traceNodeCondition(false, "The property is already set.", valT);

            return false;
        }

        MDXCalculatedMemberDefinition memDef = (MDXCalculatedMemberDefinition) node;
        // Only children in the value-expression category are examined, and each is cast to
        // AbstractMDXValueExpression. An empty array leaves the count at zero, and the definition
        // is treated as valid.
        IXQEQueryNode[] children = memDef.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION);
        int numStrings = 0;

        // Calculated member can not define as a string, Using local query processing.
        for (IXQEQueryNode child : children) {
            AbstractMDXValueExpression valAt = (AbstractMDXValueExpression) child;
            if (valAt.isString()) {
                // Only whether the count exceeds zero matters. For example, children [numeric,
                // string, string] give 2 and take the same path as 1.
                numStrings++;
            }
        }

        // No string value expressions, so the definition is valid for SAP.
        if (numStrings == 0) { 
            traceQueryCondition(false, "Calculated member definition is valid.", valT);
            return false; 
        }

        // check if data source supports local OLAP on unsupported function.
        IDataSourceCapabilities dsCapabilities = mdxQuery.getCapabilities();
        // This rule shares its capability key with the scalar and ancestors rules.
        if (dsCapabilities.isSupported("v5.useLOLAPForFunctions")) {
            traceQueryCondition(true,
                           "Calculated member definition is NOT valid for SAP. "
                                   + "Can not define a calculated member as a string. " + " Using local query processing.",
                           valT);
            return true;
        } else {
            traceQueryCondition(false, "Configuration does not use LOLAP for such pattern.", valT);
        }

        return false;
    }
}
