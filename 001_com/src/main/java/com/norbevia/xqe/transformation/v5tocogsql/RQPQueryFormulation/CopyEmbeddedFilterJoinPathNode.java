/*
 * Copies each child expression of an embedded filter or join path node into SQL filter nodes under
 * the first embedded SQL filter of the enclosing query, in pass 5 and top-down order.
 * passesNodeCondition decides which nodes qualify. The node must sit under an SQL calc filter or
 * as-view node. Optional filters need all their parameters supplied, preview filters run only in
 * design mode, and security filters and already handled nodes are refused. apply does the copy and
 * then sets the ISNODEAPPLY property, which stops the same node from being processed twice.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

public class CopyEmbeddedFilterJoinPathNode extends RQPTransformation {

    /**
     * Property key set by apply and checked by passesNodeCondition; only its presence matters, not
     * its value.
     */
    public static final String ISNODEAPPLY = "embeddedFilterAndJoinPathNodeApply";
    
    public CopyEmbeddedFilterJoinPathNode() {
        mName = "Copy embedded filters or join paths to SQLFilter node";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { RQPNodeTypeEnum.RMEMBEDDEDFILTER, RQPNodeTypeEnum.RQPJOINPATH }; 
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    }

    @Override
    public void apply(IXQEQueryNode queryNode, PlanningEnvironment environment) {

        XQENodeFactory nf = environment.getNodeFactory();
        IXQEQueryNode rmQuery = null;
        IXQEQueryNode rmEmbeddedFilterList = null; 
        
        // An embedded filter sits in a list under the query, so the query is two levels up; a join
        // path hangs directly from the query. Any other node type leaves rmQuery null.
        if(queryNode.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER){
            rmEmbeddedFilterList = queryNode.getParent();
            rmQuery = rmEmbeddedFilterList.getParent();
        }
        else if (queryNode.getType() == RQPNodeTypeEnum.RQPJOINPATH){
            rmQuery = queryNode.getParent();
        }
        
        // The query must contain at least one embedded SQL filter, since get(0) throws on an empty
        // list; only the first one in order receives the copies.
        List<IXQEQueryNode> rmEmbeddedSqlFilter = rmQuery.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER,false);
        IXQEQueryNode rmEmbeddedSqlFilterNode = rmEmbeddedSqlFilter.get(0);
             
        // represents either a filter item expression node or join node
        for(IXQEQueryNode comparison : queryNode.getChildren()) {
        	IXQEQueryNode newSqlFilter = nf.createNode(SQLNodeTypeEnum.SQLFILTER);
        	newSqlFilter.addChild(nf.deepCopyNode(comparison));
        	IXQEQueryNode sqlFilter = rmEmbeddedSqlFilterNode.getFirstChildByType(SQLNodeTypeEnum.SQLFILTER);
        	
        	// The existing SQLFILTER child, or the first child when there is none, is moved to
        	// index 0 of the new filter, ahead of the copied comparison. Each pass therefore nests
        	// the earlier content one level deeper: with comparisons A then B, the outer filter
        	// holds the filter built for A, followed by B.
        	if (sqlFilter == null){
        		rmEmbeddedSqlFilterNode.getChild(0).move(newSqlFilter,0);
            }
            else{
                sqlFilter.move(newSqlFilter,0);
            } 
        	  
        	// Puts the new filter under the embedded SQL filter node, where the next iteration
        	// finds it as the first SQLFILTER child.
        	newSqlFilter.insertParent(rmEmbeddedSqlFilterNode);
            
        }

        // Flagging this node to avoid over transformations on same node
        queryNode.setPropertyValue(ISNODEAPPLY, true);
    }
    
    /**
     * Returns false when any referenced parameter is absent from the request or marked ignored,
     * and true when there are none or all are present. The loop does not stop at the first
     * failure, so every parameter node still gets the optionalEmbeddedFilter flag.
     */
    private Boolean validateOptionalEmbeddedFilter(IXQEQueryNode queryNode,PlanningEnvironment environment){
        Boolean retBool = true;
        String parameterName = null;
        IXQEQueryNode[] boundParameters = queryNode.getDescendantsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR, V5ExpNodeTypeEnum.V5_EXP_PARAMETER}, false);
        for (int i=0; i < boundParameters.length; i++){
            if(boundParameters[i].getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {
                V5Parameter boundParameter = (V5Parameter)boundParameters[i];
                parameterName = boundParameter.getParameterName();
                //flag the parameter as part of an optional embedded filter
                boundParameter.setPropertyValue("optionalEmbeddedFilter", "true");
            }
            else
            {
                V5BoundParameter boundParameter = (V5BoundParameter)boundParameters[i];
                parameterName = boundParameter.getParameterName();
            }
            RequestEnvironment requestEnv = environment.getRequestEnvironment();
            Parameters parameters = requestEnv.getRequestParameters();
            Parameter parameter = parameters.getParameter(parameterName);
            if( (parameter == null) || parameter.isIgnored()) {
                retBool = false;
            }
        }
        return(retBool);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode queryNode,PlanningEnvironment environment) {
        if (!super.passesNodeCondition(queryNode, environment))
            return false;

        final XQETrace xqeTrace = environment.getTrace();
        
        // Only filters feeding a calculation or as-view query subject are copied; the nearest
        // ancestor of either type is enough.
        final IXQEQueryNode rmSql = queryNode.getAncestorOfTypes(new int[] { RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMSQLASVIEW });
        
        if (rmSql == null){ // the filter is not for calculation or asView query subject
            traceNodeCondition(false, "The RMEmbeddedFilter or RQPJoinPath are not under RMSqlCalcFilter or RMSqlAsView.", xqeTrace);
            return false;
        }
        
        Boolean addNode = true;
        if(queryNode.getType() == RQPNodeTypeEnum.RMEMBEDDEDFILTER){
        	String filterType = ((RMEmbeddedFilter)queryNode).getFilterType(); 
            //optional filters are only applied when all their parameters are given
            if (null != filterType && 
            		(filterType.equals("filterDefinition"))){ 
            	// A filterDefinition filter is optional and is kept only when
            	// validateOptionalEmbeddedFilter finds every parameter supplied.
            	addNode = validateOptionalEmbeddedFilter(queryNode, environment);
            }
            // Preview filters are dropped outside design mode.
            if (null != filterType &&
                    (filterType.equals("previewFilter") && (!queryNode.getGovernors().getDesignMode()))){    
                addNode = false;
            } 
            
            if(!addNode){
                traceNodeCondition(false, "The optional or design embedded filter will not be applied.", xqeTrace);
                return false;
            } 
            
            filterType = ((RMEmbeddedFilter)queryNode).getFilterType();
            // Security filter definitions are never copied by this transformation, even when the
            // checks above pass.
            if (null != filterType && filterType.equals("securityFilterDefinition")){
    			traceNodeCondition(false, "Avoid apply this transformation on Security Filter node.", xqeTrace);
    			return false;
    		}
        }
        
        // apply sets this property, so a node accepted once is rejected on any later visit.
        if (queryNode.getPropertyValue(ISNODEAPPLY) != null) {
            traceNodeCondition(false, "This embedded filter or join path node have been applied", xqeTrace);
            return false;
        }
        
        traceNodeCondition(true, "Applied the transformation for this embedded node filter or join path node",xqeTrace);
        return true;        
    }
			
}
