/*
 * Sets the DMR aggregate summary optimization level on MDX query nodes during planning pass 2.
 * passesQueryCondition rejects a node whose "DMRAggSummaryOptimLevel" property is already present.
 * Otherwise apply hands the node to the static helper, which other code may also call directly.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Disable DMRAggregateSummaryOptimization through MDX Query based on dmr.properties.
 * Pass 2.
 */
public class DisableDMRAggregateSummaryOptimization extends Transformation {

    public DisableDMRAggregateSummaryOptimization() {
        mName = "Disable DMRSummaryQueryOptimization through MDX Query based on dmr.properties.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	MDXQuery mdxQuery = (MDXQuery)node;
		setDMRAggregateSummaryOptimizationLevel(mdxQuery);
    }

    /**
     * Set the DMR Aggregate Summary Query Optimization level on the MDXQuery
     * @param mdxQuery
     */
    public static void setDMRAggregateSummaryOptimizationLevel(MDXQuery mdxQuery) {
        // The capabilities are used without a null check, so they must already be resolved for
        // this query.
        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        
        // When the capabilities hold no value for this key, level 2 is used. For example, a
        // provider setting of 0 yields 0.
        int dmrSummaryQueryOptimizationLevel = capabilities.getIntegerValue("dmrSummaryQueryOptimizationLevel", 2);
        mdxQuery.setDMRAggregateSummaryOptimizationLevel(dmrSummaryQueryOptimizationLevel);
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery)node;
        
        // Only whether the property is present matters here, not which level it holds.
        if(mdxQuery.getPropertyValue("DMRAggSummaryOptimLevel") != null){
            //No need for redundant work walking the tree more than once.
            traceQueryCondition(false, "DMR Aggregate Summary Optimization level is already set.", trace);
            return false;
        }else{
            traceQueryCondition(true, "DMR Aggregate Summary Optimization level needs to be set.", trace);
            return true;            
        }        
    }    
}
