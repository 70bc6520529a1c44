package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyReaggregationToMeasure;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * This transformation sets the reaggregation host property of the dimension  slicer 
 * or dimension level
 * 
 * @see com.norbevia.xqe.query.engine.Transformation
 *  
 */

public class  SetReaggregationHostProperty extends Transformation
{
	//
    // Constructor
    //
	public SetReaggregationHostProperty()
	{	

		// 
		// Set the name of this transformation for trace messages
		//
        mName = "Set destination of location for a value detail filter.";
		//
		// Set the planning pass for this transformation
		//
		int[] passNumbers = { 18  };    	
	    mPassNumbers = passNumbers;
	    
	    //
	    // Set the types this transformation will look for
	    //
	    int[] types =  new int[]
		{ 
		  OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER,
		  OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY,
		  OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY,
		  OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY,
		  OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
		  OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
		  OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY
		 }; 		

		mTypes = types;


	}

	/*
	 * Sets the reaggregation host property of the target node to either the dimension line
	 * or a measure.
	 * 
	 * @param target target node
	 * @param environment planning environment in which transformation is executing.
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 * 
	 */
	public void apply(IXQEQueryNode target, PlanningEnvironment environment)
	{	
		// Stays null until one of the rules below chooses a host, and each later rule runs only
		// while it is still null.
		String vdfReaggregationLocation = null;
		
		
		//
		// Get the AST for the current query
		//
        final MDXQuery mdxQuery = (MDXQuery)target.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) 
        {
        	// A failure here is reported as an internal error instead of a NullPointerException on
        	// mdxQuery further down.
        	target.throwInternalError("Unable to find the ancestor MDXQuery node.");       	
        }
			    
		//
		// For these node types the destination is always the dimension line.
		//			
		if (target.getType() == OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY 
				|| target.getType() == OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY
				|| target.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY
				|| target.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY)
		{
			// These node types always use the dimension line and skip the cube-based checks.
			vdfReaggregationLocation = "reaggregationHostDimensionLine";
		}		

		//
		// For all other nodes, the reaggregation is added to the dimension line if
		//		- the dimension line holds a single hierarchy that has children and the
		//		  data source is not "PC",
		// 	    - or there is more than one dimension in the cube not referenced by the query;
		//	    otherwise it is added to a measure.
		//					
		if (vdfReaggregationLocation == null)
		{
			MDXDimensionLine dimLine =  mdxQuery.getDimensionLine();
			
			// The dimension line qualifies only when it has exactly one child, that child is of
			// category 1068 with at least one child of its own, and the data source type is not
			// "PC".
			if (dimLine != null && 
					dimLine.getNumberChildren()==1 && 
					dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) && 
					dimLine.getChild(0).getNumberChildren() > 0 && 
					!mdxQuery.getDataSourceType().equals("PC")) 
			{
				vdfReaggregationLocation = "reaggregationHostDimensionLine";		
			}			
			Set<IDimension> referencedDimensions = mdxQuery.getReferencedDimensions();
			List<IDimension> cubeDimensions = mdxQuery.getReferencedCube().getDimensions();
			
			// The rule needs at least two unreferenced dimensions. For example, a cube with 6
			// dimensions and 5 referenced gives 1, which falls through to the measure host, while
			// 4 referenced gives 2, which selects the dimension line.
			if (vdfReaggregationLocation == null && cubeDimensions.size() - referencedDimensions.size() > 1)
			{
				vdfReaggregationLocation = "reaggregationHostDimensionLine";
			}
			
			if (vdfReaggregationLocation == null)
			{
				vdfReaggregationLocation = "reaggregationHostMeasure";	
				
				// 
				// The destination is measure so will build a TNodeApplyReaggregationToMeasure to hold any 
				// value detail filters that will be applied to a measure.
				//
				IXQEQueryNode[] applyReaggregationToMeasureTNode = 
					mdxQuery.getDescendantsOfType(
							OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE, false);
				// All measure-hosted filters share a single TNodeApplyReaggregationToMeasure,
				// which is created on first use and reused for later filters.
				if (applyReaggregationToMeasureTNode.length > 1)
				{
					target.throwInternalError("There should be only one TNodeApplyReaggregationToMeasure node in query.");  	
					
				}

				TNodeApplyReaggregationToMeasure tnode = null;

				if (applyReaggregationToMeasureTNode.length == 0)
				{
					//
					// There is no node yet so need to create it
					//
					IXQENodeFactory factory = environment.getNodeFactory();
					
					// Create a TNodeApplyReaggregationToMeasure node
					tnode = (TNodeApplyReaggregationToMeasure)
					factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE);
					
					//  Add the node to the query
					mdxQuery.addChild(tnode);
				}
				else
				{
					tnode = (TNodeApplyReaggregationToMeasure)applyReaggregationToMeasureTNode[0];
				}
				// Registering the target lets the shared measure node apply this filter during
				// reaggregation.
				tnode.registerDetailFilter((TNodeAbstractMDXNode)target);
			}		
		}

		//
		// Set the reaggregation host for the target vdf node
		//
		target.setPropertyValue(
				"reaggregationHost", 
				vdfReaggregationLocation);
		
		// The property is set on every path, so passesNodeCondition will reject this target from
		// now on.
		return;

	}
	
	/*
	 * The reaggregation host can be set once it has not been set yet, the child categories
	 * are valid and, for detail filters, aggregation is required but not yet applied and
	 * the reaggregation set has been built.
	 * 
	 *  
	 * @param target target node
	 * @param environment planning environment in which transformation is executing.
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 * 
	 */
	public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment)
	{
		// A node whose reaggregation host has already been set is never processed a second time.
		XQETrace trace = environment.getTrace();
		
		//
		// Skip targets whose reaggregation host has already been set
		//
		if (DFSLAggrUtil.getReaggregationHostName((TNodeAbstractMDXNode)target) != null)
		{
			traceNodeCondition(false,"SetReaggregationHostProperty has been applied to the target detail filter or slicer.",trace);				
			return false;
		}
		
		if (target.validateChildCategories() == false)
		{
			traceNodeCondition(false,"The child categories of the target TNodeValueDetailFilter node are invalid.",trace);				
			return false;
		}
		
		else if (target.isOfTypes(new int[]{OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY}))
		{
			// Slicer-type nodes do not wait for the aggregation flags that the detail filter
			// branches require.
			traceNodeCondition(true,"Reaggregation host property of the slicer can be set.",trace);				
			return true;                	
		}
		else if ( target.getPropertyValue( "AggregationRequired" )  == null)
		{
			// A null flag means the aggregation decision has not been made yet, so the node must
			// wait.
			traceNodeCondition(false,"The target detail filter node has not yet been flagged as necessitating aggregation in the query.",trace);				
			return false;                	
		}
		else if ( target.getPropertyValue("AggregationRequired" )  == Boolean.FALSE)
		{
			traceNodeCondition(false,"The query does not require an aggregation for the target detail filter node.",trace);				
			return false;                	
		}
		else if ( target.getPropertyValue("AggregationApplied" )  == Boolean.TRUE)
		{
			traceNodeCondition(false,"Aggregation has already been applied for the target detail filter node.",trace);				
			return false;                	
		}
		else
		{
			// For these filter types, fewer than two children means the reaggregation set has not
			// been attached yet.
			int[] filterTypes = new int[]{OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY};
			
			// 
			// Check whether a reaggregation set has been built for not for the target vdf node
			//
			if (target.isOfTypes(filterTypes) && (target.getNumberChildren() < 2))
			{
				traceNodeCondition(false,"Reaggregation set has not been built for the target detail filter node.",trace);				
				return false;
			}

			//
			// Reached end, so the reaggregation host of the target can be set
			//
			traceNodeCondition(true,"Reaggregation host property of the value detail filter can be set.",trace);				
										
			return true;
		}
	}  
}
