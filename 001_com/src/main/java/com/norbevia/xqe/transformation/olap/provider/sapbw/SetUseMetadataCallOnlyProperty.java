package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation checks if the enclosing member collection of the given
 * query must be processed with provider metadata calls only. If so, we set the
 * property useMetadataCallOnly as 'true' for this query.
 */
public class SetUseMetadataCallOnlyProperty extends SAPBWTransformation {
    public SetUseMetadataCallOnlyProperty() {
        mName = "Set useMetadataCallOnly property if there is multiple startAt_ref in an MA query. ";
        // Registered for pass 46 and node type 1002; passesNodeCondition casts the node straight
        // to MDXQuery, so the type list must stay in step with that cast.
        mPassNumbers = new int[] {46};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        if (!super.passesNodeCondition(node, env)) {
            return false;
        }
        XQETrace valT = env.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node; 
        // A non-null value of either true or false means the decision was already made, so the
        // transformation never overrides an explicit setting.
        Boolean propertyValue = (Boolean) mdxQuery.getPropertyValue("useMetadataCallOnly");
        if (propertyValue != null) {
            // the property is set already
            traceNodeCondition(false, "The property has set.", valT);
            return false;
        }
        
        // get the member collection node.
        MACollection ma = (MACollection) node.getAncestorOfType(MANodeTypeEnum.MA_COLLECTION);
        // The query may have no enclosing member collection; a null ancestor falls through to the
        // negative trace.
        if (null != ma && ma.useMetadataCallOnly()) {
            traceNodeCondition(true, "Need to use only provider metadata calls.", valT);
            return true;
        }
        
        traceNodeCondition(false, "Both MDX and provider metadata calls can be used to process the query. ", valT);
        return false;
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        MDXQuery mdxQuery = (MDXQuery) node;
        // All three settings are applied together: metadata-only processing, local query
        // processing, and no local sub MDX requests.
        mdxQuery.setUseMetadataCallOnly(new Boolean(true));
        // make sure we will apply LOLAP
        mdxQuery.setUseLocalQueryProcessing(new Boolean(true));
        // do not apply local sub MDX query requests
        mdxQuery.disableLocalSubMDXQueryRequest();
    }
}
