package com.norbevia.xqe.transformation.v5tocogsql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.MoveToCubeWrapper;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.ResolveConnection;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/*
 * Terminate Relational Planning Transformation Library. 
 */
public final class PrePlanTerminateRelationalPlanningTransformationLibrary extends TransformationLibrary 
{
	// Pass statics.
	public static final int LOWEST_PASS_NUMBER = 0;
	// RQP transformations
	public static final int RQP_TERMINATE_RELATIONAL_PLANNING_START_PASS_NUMBER= LOWEST_PASS_NUMBER + 1;
	
	/**
	 * With LOWEST_PASS_NUMBER 0 this gives pass 1 for resolving the connection and pass 2 for
	 * moving to the cube wrapper.
	 */
	public static final int RQP_RESOLVE_CONNECTION_PASS_NUMBER = RQP_TERMINATE_RELATIONAL_PLANNING_START_PASS_NUMBER + 0;
	public static final String RQP_RESOLVE_CONNECTION_PASS_NAME = "PrePlan-ResolveConection.";
		
	public static final int PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NUMBER = RQP_TERMINATE_RELATIONAL_PLANNING_START_PASS_NUMBER + 1;
	public static final String PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NAME = "PrePlan-MoveToCubeWrapper.";
		
	/**
	 * HIGHEST_PASS_NUMBER must name the last pass so the base class covers the full range.
	 */
	public static final int HIGHEST_PASS_NUMBER = PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NUMBER;
	
	/**
	 * Constructor
	 * @param startPassNumber Start pass number for this transformation library.
	 */
	public PrePlanTerminateRelationalPlanningTransformationLibrary(int startPassNumber)
	{
		super(startPassNumber, HIGHEST_PASS_NUMBER);
		assignPrePlanPassNames();
	}
	/**
	 * assign pass names to all the pass numbers.
	 */
	private void assignPrePlanPassNames()
	{	
		// RQP transformations
		
		assignPassName(RQP_RESOLVE_CONNECTION_PASS_NUMBER, RQP_RESOLVE_CONNECTION_PASS_NAME);
		assignPassName(PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NUMBER, PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NAME);
	}
	
	/**
	 * Build transformation list.
	 */
	@Override
	protected void buildTransformationLibrary()
	{
		Transformation transformation;
		// PASS 1 - Terminate Relational Planning RQP transformations.
		// Resolve connection
		transformation = new ResolveConnection();
		transformations.add(transformation);
		
		// Move to cube wrapper
		int[] preplanMoveToCubeWrapperPass = 
			{PREPLAN_MOVE_TO_CUBEWRAPPER_PASS_NUMBER};
		transformation = new MoveToCubeWrapper(preplanMoveToCubeWrapperPass);
		transformations.add(transformation);
	}

	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		return QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	protected QTEAbstractTransformation.Mode getTransformationMode()
	{
		return QTEAbstractTransformation.Mode.INDEXED;
	}
	/**
	 * The pass-condition for the transformations in this library.
	 * Passes on nodes of type 101072 and their descendants.
	 */
	@Override
	public boolean passesCondition(IXQEQueryNode node, IPlanningEnvironment context, QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transform) 
	{				
		// Only nodes of type 101072 and their descendants pass; no transformation is exempted,
		// unlike in the initialize library.
		if(node.getType() == V5NodeTypeEnum.V5PREPLAN)
		  return true;
		
		// Is this a descendant of a node of type 101072?
		IXQEQueryNode rmQueryNode = node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);	
		if(rmQueryNode == null)
			return false;
		else
		{
			return true;
		}
	}		
}
