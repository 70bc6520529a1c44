/*
 * Decides once per MDX query node, for the PowerCube provider, whether this transformation
 * applies, based on the dashboard hint of the V5 query that the node refers to.
 * passesNodeCondition sets the APPLIED property before running any other check, so every later
 * visit to the same node returns false. The V5 query is found by the node's reference query name
 * in its ancestor V5 query set. Applying the transformation raises a runtime exception and does
 * not rewrite the node.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

public class RetrieveQueryDashboardHint extends ProviderTransformation {
    
    /**
     * Property key stored on the MDXQuery node as Boolean.TRUE when the condition first runs, and
     * read back by isPreviouslyApplied.
     */
    public static final String APPLIED = "RetrieveQueryDashboardHintApplied";
    
    /**
     *  Retrieve the dashboard query hint and make sure that is translated properly for PowerCube V5
     */
    public RetrieveQueryDashboardHint() {
        // Passes the provider code "PC" to ProviderTransformation, whose passesNodeCondition runs
        // first in the check below.
        super("PC");
        
        mName = "Retrieve the dashboard query hint and make sure it's enabled for Powercube V5.";
        mPassNumbers = new int[]{ 41 };
        mTypes = new int[]{ OLAPNodeTypeEnum.MDX_QUERY };
    }
    
    /**
     *  @param - node -- MDXQuery node
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // Any node that passes the condition ends up here and raises this exception, whatever hint
        // was found.
        throw new XQERuntimeException(XQEMessageKeys.PLN_PowercubesNotSupported); 
    }
    
    /*
     *  @param - node -- MDXQuery node
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();
        // call the superclass
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }
        
        // not more than once
        if (!isPreviouslyApplied(node)) {
            // The flag is set before the capability and hint checks, so a false result on this
            // first visit is also final; a second visit goes straight to the trace at the end.
            node.setPropertyValue(RetrieveQueryDashboardHint.APPLIED, Boolean.TRUE);
            
            MDXQuery mdxQuery = (MDXQuery) node;
            IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();

            // The provider capability overrides the hint, and the V5 query is not even looked up
            // when it is set.
            if (capabilities.isSupported("v5.dashboard.queryhint.ignore")) {
                traceQueryCondition(false, 
                    "The provider property file marked to ignore the the dashboard query hint.", trace);
                return false;
            }
            
            
            /*
             *  get V5Query
             */
            V5Query v5Query = getV5Query(node);
            if (v5Query == null) {
                traceQueryCondition(false, 
                    "Can't find V5Query.", trace);
                return false;
            }

            return checkDashboardQueryHint(trace, v5Query);
          
        }
        traceNodeCondition(false, "The transformation has been applied.", trace);
        return false;
    }

    private boolean checkDashboardQueryHint(XQETrace trace, V5Query v5Query) {

        // The hint is read as a String. Null returns true, exactly "true" returns false, and any
        // other value, for example "false" or "TRUE", returns true.
        String dashboardHint = (String) v5Query.getPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName());
        
        if (dashboardHint == null) {
            traceQueryCondition(true, 
                    "The V5Query does not have a dashboard hint specified.", trace);
            return true;
        } else if ("true".equals(dashboardHint)) {
            traceQueryCondition(false, 
                    "The V5Query has a dashboard hint of true specified.", trace);
            return false;
        } else {
            traceQueryCondition(true, 
                    "Check the query hint dashboard.", trace);
            return true;
        }
    }

    private static boolean isPreviouslyApplied(IXQEQueryNode node) {
        boolean isApplied = false;
        // A missing property counts as not applied.
        Boolean propValue = (Boolean) node.getPropertyValue(RetrieveQueryDashboardHint.APPLIED);
        if (propValue != null) {
            isApplied = propValue.booleanValue();
        }
        return isApplied;
    }

    protected V5Query getV5Query(IXQEQueryNode node){
        MDXQuery mdxQuery = (MDXQuery) node;        
        String refQueryName = mdxQuery.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // A name with no matching query gives null, which the caller reports as "Can't find
        // V5Query."
        V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
        return v5Query;
    }
}

//end RetrieveQueryDashboardHint
