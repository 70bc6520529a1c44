package com.norbevia.xqe.transformation.mdx.orderofmagnitude;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.mdx.MDXTransformationLibrary;
import com.norbevia.xqe.util.Governors;

/**
 * Compute the OOM for DMR MDX query. 
 * Condition -
 * 1) should be DMR/Relational Crosstab MDXQuery node
 * 2) OOM restriction is set.
 * 3) OOM value not computed
 */
public class ComputeDMROOM extends Transformation {
    /**
     * Runs in pass zero on MDXQuery nodes of type 1002.
     */
    public ComputeDMROOM(){
        mName = "Compute the OOM for DMR MDXQuery.";
        mPassNumbers = new int[]{MDXTransformationLibrary.GENERATE_DMR_TEMPORARY_CUBE_NUMBER};
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }
    
    @Override
    public void apply(IXQEQueryNode node,PlanningEnvironment planEnv) {
    	
    	MDXQuery mdxQuery = (MDXQuery) node;
    	
        // set up the DMR context
        MDXOOMContext context = new MDXOOMContext("dmr");
        
        //compute the OOM:
        MDXOOMInfo info = mdxQuery.computeOOM(context);
        
        //set the OOM for this node. so we can reuse it if needed.
        mdxQuery.setPropertyValue("orderOfMagnitude", info.getOOM());        
    }

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv){
		XQETrace trace = planEnv.getTrace();
		
		
		// 1) should be DMR/Relational Crosstab MDXQuery node
		MDXQuery mdxQuery = (MDXQuery) node;
		
		//3) OOM value not computed
		Object valueObj = mdxQuery.getPropertyValue("orderOfMagnitude");
		
		// This check comes first so a node that already has a value is never computed twice.
		if (valueObj != null) {
			traceQueryCondition(false,"DMR result OOM is computed.", trace);
			return false;
		}
		
		if ( !mdxQuery.isDMR() && !isRelationalCrossTab(mdxQuery)){
			traceQueryCondition(false,"query is not DMR/Relational Crosstab.", trace);
			return false;
		}
    		
    	// 2) has the OOM restriction,
    	boolean bCheckOK = false;
    	
    	// 1007 is the type of the MDXFromCube child. Any cube on it is cast directly to
    	// CubeWrapper, unlike isRelationalCrossTab, which tests the type first.
    	MDXFromCube fromCube =(MDXFromCube) node.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
    	
   		if ( fromCube != null ){
   				
   			CubeWrapper planCube = (CubeWrapper)fromCube.getCube();
   				
   			if (planCube != null){
   				Governors g = planCube.getGovernors();
    			
   				if (g != null){   					
    				double oomRestriction = g.getMaxOrderOfMagnitudeMDXResult();
    				// Only a strictly positive governor counts as a restriction. For example, 0 or
    				// a negative value means no limit, so the OOM is not computed.
    				bCheckOK = Double.compare(oomRestriction, 0) > 0;  				
    			}
   			}
    	}	
   		
   		if (bCheckOK == false){
			traceQueryCondition(false,"DMR result has no restriction.", trace);
			return false;
    	}
		
		traceQueryCondition(true,"Need to compute DMR result OOM.", trace);
		return true; 
	}
	
	/**
	 * Checks if the MDXFromCube node points to a crosstab.
	 */
	protected boolean isRelationalCrossTab(IXQEQueryNode node){
		MDXFromCube fromCube = (MDXFromCube)node.getFirstChildByType(OLAPNodeTypeEnum.MDX_FROM_CUBE);
		if (fromCube == null){
			return false;
		}
		ICube icube = fromCube.getCube();
			
		if (icube != null && icube instanceof CubeWrapper){
			CubeWrapper cube = (CubeWrapper)icube;
			return (cube.getTabularResultSetName() != null);
		}
		return false;
	}	
}
