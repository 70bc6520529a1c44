package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Map;

/**
 * Set Cube external uName
 *
 */
public class SetEssbaseExternalCubeName extends EssbaseTransformation
{
	/**
	 * Constructs this transformation
	 */
	public SetEssbaseExternalCubeName() 
	{
		super();
		mName = "Set Essbase cube name which is of the form [Catalog.Cube]";
		mPassNumbers = new int[]{ 2, 46, };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_FROM_CUBE };
	}

	/**
	 * A transformation is invoked on an expression that is contained within a query.
	 * This function defines the criteria that must be fulfilled in order for the 
	 * transformation to make changes to the expression.
	 * 
	 * @param node The expression node to verify.
	 * @param environment A mapping of planning performance property values that may be 
	 * 	queried to determine if a query should be altered.
	 * 
	 * @return true when the transformation may be applied.
	 */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment ) 
    {     
    	// Get the trace object
    	XQETrace trace = environment.getTrace();

    	if (!super.passesNodeCondition( node, environment ))
    	{
    		return false;
    	}

    	// external name must be set for Essbase Java native
		MDXFromCube fromCube = ((MDXFromCube)node);
    	// Only a null property counts as unset, so running in both passes sets the name at most
    	// once.
    	Object value = fromCube.getPropertyValue("externalCubeName"); 
    	if (value == null)
    	{
			traceNodeCondition(true, "Essbase external cube name must be set for Java native providers. ", trace);							
			return true; 
    	}
    	traceNodeCondition(false, "Essbase external cube name already set. ", trace);							
		return false;
    }

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
		// From Cube
		MDXFromCube fromCube = (MDXFromCube)node;

		// get parts from catalog and cube property
		IDataSource ds = fromCube.getCMDataSource();
		// Catalog and cube are read without null checks, so a missing entry is appended as the
		// text "null".
		Map<String, Object> props = ds.getMetadataProperties();
        String catalog = (String)props.get("catalog");
        String cube = (String)props.get("cube");
        // With catalog "Sample" and cube "Basic" this builds "[Sample.Basic]": one bracket pair
        // around both parts, not "[Sample].[Basic]".
        StringBuilder essCubeName = new StringBuilder();
 		essCubeName.append("[");
 		essCubeName.append( catalog );
 		essCubeName.append( "." );
 		essCubeName.append( cube );
 		essCubeName.append("]");
		fromCube.setPropertyValue("externalCubeName", essCubeName.toString());
	}        
}
