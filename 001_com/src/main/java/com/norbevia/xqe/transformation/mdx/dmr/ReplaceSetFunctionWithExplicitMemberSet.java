package com.norbevia.xqe.transformation.mdx.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.DMRSetFunctionToExplicitSetUtil;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.mdx.MDXTransformationLibrary;

/**
 * Transformation to replace a set relative function w/ an explicit slice of Member Set if our provider
 * can not handle it. Done only for the "execute" operation. All other operations leave the AST untouched
 * 
 * 1) only for DMR sources
 * 2) only when "DMRCubeReuse" property is false
 * 3) only if the query is not itself the extraction of members from a V5 set function
 * 4) only if the set function can be replaced by an explicitMemberSet
 */
public final class ReplaceSetFunctionWithExplicitMemberSet extends Transformation {	

    /**
     * Create an instance of this transformation.
     */
    public ReplaceSetFunctionWithExplicitMemberSet()
    {
        // This runs in pass zero, before runtree nodes exist. The node type 1002 is cast to
        // MDXQuery in both condition methods.
        mName = "Replace Relative Set / member Function with Explicit Member Set / Explicit Member."; //$NON-NLS-1$
        mPassNumbers = new int[] { MDXTransformationLibrary.GENERATE_DMR_TEMPORARY_CUBE_NUMBER }; 
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY }; 
    }
    
    /**
     * Transformation logic.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment planEnv){
    	DMRSetFunctionToExplicitSetUtil.replaceSetFunctionWithMemberSet(node, planEnv);
    }

    /**
     * Applies only to "execute" requests on DMR queries whose provider expands relative functions
     * when the cube is not reused.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planEnv){  
       	    	
    	// 1) DMR only
    	// 2) DMRCubeReuse should be false
    	// 3) only for "execute" operation
    	String reqType = planEnv.getRequestEnvironment().getOperationName();
    	// Any operation other than execute leaves the AST unchanged. A null operation name also
    	// fails this check.
    	if ( !"execute".equals( reqType) ) {
    		traceQueryCondition(false,"The V5 Set function is not a descendant of a MDXQuery for DMR", planEnv.getTrace());
    		return false;
    	}
    	
    	// This cast relies on the registered node type. The null test below only matters if a null
    	// node is passed in.
    	MDXQuery mdxQuery = (MDXQuery) node;

    	if (mdxQuery != null && mdxQuery.isDMR() // <- check 1) 
    			             && !mdxQuery.isDMRCubeReuseEnabled()  // <- check 2)
    			             && !"ExtractMembersFromV5SetFunction".equals(mdxQuery.getV5NameProperty()))
    	{
    		MDXFromCube fromCube = mdxQuery.getMDXFrom();
			ICube icube = fromCube.getCube();
			if (icube instanceof CubeWrapper){
				CubeWrapper cubew =(CubeWrapper) icube;
				
				// get provider properties
				String provider = "DMR"; //$NON-NLS-1$		
				// The capability is looked up under the fixed DMR provider name, not under the
				// provider of the cube. When the flag is absent it defaults to false, so nothing
				// is replaced.
				IDataSourceCapabilities dsc = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(provider);
		    	boolean isExpandRelFunCNR = dsc.getBooleanValue("expandRelativeFunctionCubeNotReuse", false);
		    	// Replacement is also skipped for cubes in design mode and for cubes backed by a
		    	// tab stream or by a tabular result set.
		    	if (isExpandRelFunCNR
		    			&& !cubew.isDesignMode() 
		    			&& cubew.getTabStreamWrapper() == null
		    			&& cubew.getTabularResultSetName() == null ) {	
			
		    		traceQueryCondition(true,"The V5 Set function is a descendant of a MDXQuery for DMR", planEnv.getTrace());
		    		return true;
		    	}
			}
    	}
    	traceQueryCondition(false,"The V5 Set function is not a descendant of a MDXQuery for DMR", planEnv.getTrace());
		return false;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planEnv){

    	XQETrace trace = planEnv.getTrace();	    	
    	MDXQuery mdxQuery = (MDXQuery) node;

    	// The query condition covers the request and the cube. This check decides whether this
    	// particular set function can actually become an explicit member set.
    	if (DMRSetFunctionToExplicitSetUtil.canApply(mdxQuery)) {	
    		traceNodeCondition(true,"The V5 Set function can be replaced by member set.", trace);
    		return true;
    	}
    	traceNodeCondition(false,"The V5 Set function can not be replaced by member set.", trace);
    	return false;
    }

}
