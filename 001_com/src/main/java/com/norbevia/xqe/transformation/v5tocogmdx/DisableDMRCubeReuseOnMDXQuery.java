package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Disable DMRCubeReuse through MDX Query based on the DMR provider properties, v5 queryhint and model governor.
 */
public class DisableDMRCubeReuseOnMDXQuery  extends Transformation {

	public DisableDMRCubeReuseOnMDXQuery() {
		mName = "Disable DMRCubeReuse through MDX Query based on dmr.properties, V5 queryhint and model governor.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		MDXQuery mdxQuery = (MDXQuery)node;
		// Only turns reuse off; passesNodeCondition rejects nodes where it is already off, so this
		// runs at most once per node.
		mdxQuery.setDMRCubeReuseEnabled(false);
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        MDXQuery mdxQuery = (MDXQuery)node;
        if(mdxQuery.isDMRCubeReuseEnabled() == false){
           
           traceQueryCondition(false, "The DMRCubeReused has been disabled on this MDXQuery node.", trace);
           return false;
        }
        // Get the V5Query node from V5QuerySet based on query set name
        V5Query v5Query = getV5Query(node);
        if(v5Query == null){
           
           traceQueryCondition(false, "Can't find V5Query.", trace);
           return false;
        }
        
        //always pass when getting all dmr sql
        RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
        // Severity level 3 always disables reuse, regardless of provider, hint or governor
        // settings.
        if(requestEnvironment.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT){
            traceQueryCondition(true, "The user is requesting to view all the DMR Subqueries SQL.", trace);
            return true;
        }
        
        //Collect reasons for debug purpose
        StringBuilder reason = new StringBuilder();
        // The reason text goes only to the trace; status alone decides whether reuse is disabled.
        boolean status = isDMRCubeReuseDisabled(v5Query, environment, reason);
        traceQueryCondition(status, reason.toString(), trace);
        
        return status;           
	}
	
	/**
	 * Returns the v5Query associated with this MDXQuery node.
	 * @param node
	 * @return V5Query
	 */
	protected V5Query getV5Query(IXQEQueryNode node) {
	   MDXQuery mdxQuery = (MDXQuery)node;
       String refQueryName = mdxQuery.getRefQueryProperty();
	   // Assumes a 101002 V5QuerySet ancestor; with none this throws rather than returning null.
	   V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
       V5Query v5Query = v5QuerySet.getV5Query(refQueryName);
       return v5Query;	   
	}
	
	/**
	 * Return true if the DMR Cube Reuse is disabled for the query and a reason is outputted to the user for the characteristic 
	 * involved with disabling this feature.
	 *
	 * @param v5Query
	 * @param environment
	 * @param reason
	 * @return 
	 */
	public static boolean isDMRCubeReuseDisabled(V5Query v5Query, PlanningEnvironment environment, StringBuilder reason){
	    // Checks run in order: provider property, then the query hint, then the model governor;
	    // the first that disables reuse returns with its reason.
	    IDataSourceCapabilities capabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
        if(!capabilities.isSupported("enableDMRcubeReuse")){
            reason.append("The provider property file specifies not to reuse DMR cube.");
            return true;
        }
        
        Boolean localCache = v5Query.getBooleanPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName());
        // Only an explicit false disables reuse here; an absent hint moves on to the governor
        // check.
        if (localCache != null && !localCache) {
	            reason.append("The V5Query specifies not to use a local cache.");
                return true;
	    }
	    
	    if (!v5Query.getGovernors().isLocalCacheEnabled(environment)) {
	            reason.append("The governor in model specifies not to use local cache.");
	            return true;
	    } 
	    
	    reason.append("DMR Cube reuse is enabled.");
		return false;	    
	}
}
