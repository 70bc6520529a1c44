/*
 * Unwinds bound references to calculated measures in ROLAP queries by collecting the measure's
 * unique name, name, model expression, hierarchy, solve order and format and passing them to
 * startUnwind. A missing solve order falls back to SolveOrderUtil's member default. A format
 * string is registered with FormatService and replaced by its internal numeric id, written as a
 * string. The class also reads a calculated measure's aggregate rule from the ROLAP cube,
 * translating "sum" into "total".
 */
package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

public class SubstituteROLAPCalculatedMeasureWithModelExp extends SubstituteROLAPCalculatedMemberWithModelExp
{
    public SubstituteROLAPCalculatedMeasureWithModelExp()
    {
        mName = "SubstituteROLAPCalculatedMeasureWithModelExp"; //$NON-NLS-1$
        mPassNumbers = new int[] { 4 }; 
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    protected void applyImplementation(IXQEQueryNode node, PlanningEnvironment environment, LoopDetectionChain ldc) 
    {
        V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;     
        
        // The cast relies on passesNodeCondition, through checkIsMeasure, having confirmed the
        // metadata is a measure.
        IMeasure mfwMeasure = (IMeasure) v5BoundID.getMetadata();

        String v5MUN = mfwMeasure.getV5UniqueName();
        String name = mfwMeasure.getName();
        String v5Expression = v5BoundID.getExpression();
        IHierarchy hierarchy = mfwMeasure.getHierarchy();
        Integer solveOrder = mfwMeasure.getSolveOrder();
        if(solveOrder == null)
        	solveOrder = SolveOrderUtil.getMemberSolveOrder();
        String format = mfwMeasure.getFormat();
        // The format travels onward as the decimal text of the registered format's internal value,
        // not as the format string itself.
        if(format != null)
        {
        	FormatService formatService = FormatService.getInstance();
            FormatId formatID = formatService.registerV5Format(format, null);
            long value = formatID.getInternalValue();
            format = String.valueOf(value);
        }
        
        startUnwind(node, v5Expression, name, v5MUN, environment, hierarchy, null, solveOrder, ldc, format, Boolean.FALSE);
    }

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();		
        
        // This is the inverse of SubstituteDMRMeasureWithModelExp's ROLAP check, so for a given
        // query at most one of the two transformations accepts the node.
        if (!ROLAPUtilities.isQueryROLAP(node, environment)) 
        {
            traceNodeCondition(false, "The node does not represent a ROLAP calculated measure.", xqeTrace); //$NON-NLS-1$	
            return false;
        }
        
        return checkIsMeasure(node, xqeTrace);
    }

	/**
	 * Returns null when the cube or its measures can't be obtained or when no measure's V5 unique
	 * name matches; otherwise it returns the matching measure's aggregate rule, with "sum"
	 * translated to "total" and any other value, null included, passed through.
	 */
	protected String getROLAPCalculatedMeasureAggregateRule(String calcUniqueName, PlanningEnvironment environment) 
	{
		//get the measures of the ROLAP cube
		IMember[] measures = getMeasures(calcUniqueName, environment);
		if (measures == null)
		{
			return null;
		}
		
		//iterate through list until the uniqueName match
		for (IMember member : measures) 
		{
			// Assumes every member in the ROLAP cube's measure list is an IROLAPMeasure.
			IROLAPMeasure measure = (IROLAPMeasure) member;			
			String v5UniqueName = measure.getV5UniqueName();
			if (v5UniqueName.equals(calcUniqueName))
			{
				String aggregation = measure.getAggregateRule();
								
				if (aggregation != null && aggregation.equals("sum") )
				{
					//convert sum to total
					return "total";
				}
				else return aggregation;
			}
		}
		return null; 
	}

	/**
	 * Uses the environment's cube name, or picks one from the metadata cubes when that is null.
	 * Any exception returns null; with zero metadata cubes, for example, getCube's cubes[0] throws
	 * and this method returns null.
	 */
	private IMember[] getMeasures(String calcUniqueName, PlanningEnvironment environment) 
	{	
        ROLAPCubeReservation res = null;

        String cubeName = environment.getCubeName();
		try 
		{
			if (cubeName == null)
			{
				ICube[] metadataCubes = environment.getMetadataConnection().getCubes();
				
				ICube theCube = getCube( calcUniqueName, metadataCubes );
				if ( theCube != null )
					cubeName = theCube.getName();
			}
			
	        ROLAPCube cube = ROLAPCubeManager.getInstance().getCube(cubeName);

	        if (cube == null) 
	        {
	            return null; 
	        }

            try 
            {
                // The reservation covers only reading the measures, and the finally block releases
                // it whether getMeasures returns or throws.
                res = cube.reserve();
                return  cube.getMeasures();
            } 
	        finally 
	        {
	            cube.unreserve(res);
	        }
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A single cube is returned without checking that it is ROLAP. Otherwise the first identifier
	 * of the unique name is matched against the names of ROLAP cubes. Among cubes "Budget" and
	 * "Sales", a first identifier of "Sales" returns "Sales", while a parse failure or no match
	 * falls back to "Budget", the cube at index 0.
	 */
	private ICube getCube(String calcUniqueName, ICube[] cubes)
	{
		if (cubes.length == 1)		//single cube, nothing to choose
		{
			return cubes[0];
		}
		
		String refCubeName;
		try {
			refCubeName = UniqueNameParser.parserFirstIdentifier( calcUniqueName );
			
			for (ICube cube : cubes)
			{
				if (  cube.getModelDataSource().isROLAP() &&
					( refCubeName.equals( cube.getName()) ))
				{
					return cube;
				}
			}
		} catch (UniqueNameParserException e) {
		}
		return cubes[0];
	}
}
