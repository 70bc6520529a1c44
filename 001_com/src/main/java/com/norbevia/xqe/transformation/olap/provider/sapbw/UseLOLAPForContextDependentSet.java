/*
 * Marks the enclosing MDX query for local query processing when a top/bottom, filter, order or
 * head/tail set depends on a hierarchy that its context projects but the set itself does not.
 * passesNodeCondition makes the whole decision. It needs the useLocalQueryProcessing flag off, no
 * forceLocalQueryProcessing property, such a dependent hierarchy, and
 * "v5.useLOLAPForContextDependentSet" in the data source capabilities. apply repeats none of these
 * checks and only switches the flag on.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

/**
 * Target set is context dependent on a hierarchy not projected in the target set
 */
public final class UseLOLAPForContextDependentSet extends SAPBWTransformation {
    public UseLOLAPForContextDependentSet() {
        mName = "Use LOLAP for Context Dependent Set Expressions.";
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
                            OLAPNodeTypeEnum.MDX_FILTER,
                            OLAPNodeTypeEnum.MDX_ORDER,
                            OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        
        // The node must lie beneath an MDX query node, since the ancestor is dereferenced without
        // a null check.
        MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        query.setUseLocalQueryProcessing(Boolean.TRUE);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace valT = env.getTrace();
        if (!super.passesNodeCondition(node, env)) { 
            return false; 
        }
        MDXQuery query = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // An existing flag or a forceLocalQueryProcessing property sends the node to the "already
        // set" branch, so a query that is already marked is not marked again.
        if (!query.getUseLocalQueryProcessing()
                && query.getPropertyValue("forceLocalQueryProcessing") == null) {

            // Find if the target set is context dependant on a hier not in the projected set.
            AbstractMDXSet nd = (AbstractMDXSet) node;
            MDXHierInfo hinfo = nd.getHierarchyInfo();
            MDXHierInfo hinfoContext = nd.getContextHierarchyInfo();
            boolean isContextDependent = false;

            // loop through the targetset context and determine if 
            // it's dependent on a hierarchy that is not projected on
            // the table.
            Iterator<IHierarchy> contextHier = hinfoContext.getProjectedHierarchies().iterator();
            // After the loop, h holds the hierarchy that stopped it. If the context projects no
            // hierarchies, the loop never runs, h stays null and the condition fails.
            IHierarchy h = null ;
            while (contextHier.hasNext())
            {
                h = contextHier.next();
                // Hierarchies the target set projects itself are skipped. Example: the context
                // projects A and B, and the set projects A and depends on B. A is skipped, B
                // matches, and the loop breaks with h = B.
                if ((!hinfo.projectsHierarchy(h)) && nd.isContextDependent(h))
                {
                    isContextDependent=true;
                    break;
                }
            }
            IDataSourceCapabilities dsCapabilities = query.getCapabilities();
            // A dependent hierarchy without the capability falls through to the negative trace
            // below.
            if (h != null && isContextDependent 
                    && dsCapabilities.isSupported("v5.useLOLAPForContextDependentSet")) {
                traceQueryCondition(true, "Target set is context dependent on " + h + ". Use LOLAP.", valT);
                return true;
            }
        } else {
            traceNodeCondition(false, "The property is already set.", valT);
            return false;
        }

        traceQueryCondition(false, "Target set is not context dependent on any hierarchy in context.", valT);
        return false;
    }
}
