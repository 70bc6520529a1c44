/*
 * Registers the six transformations of the pre-plan relational-planning stage and states the pass
 * and the nodes on which each one runs. Pass numbers are fixed offsets from one. The constructor
 * hands the highest of them to the base library and then binds a display name to each.
 * buildTransformationLibrary creates each transformation with its passes, and only the binding
 * transformation gets two. passesCondition lets the first two transformations act on any node and
 * limits the rest to V5PREPLAN nodes and their subtrees.
 */
package com.norbevia.xqe.transformation.v5tocogsql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.AddFiltersToRelationalQuery;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.CreateQRD;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.CreateTabularRelationalQueryForPrePlanning;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.FixAggregateOnNonFacts;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.ReplaceDimensionalReferencesByRelationalReferences;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Initialize relational planning transformation library
 */
public final class PrePlanInitializeRelationalPlanningTransformationLibrary extends TransformationLibrary 
{
	// Pass statics.
	public static final int LOWEST_PASS_NUMBER = 0;
	
	/**
	 * First pass of the library; every pass below is this value plus an offset, so with
	 * LOWEST_PASS_NUMBER at zero the passes run from 1 to 5.
	 */
	public static final int RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER = LOWEST_PASS_NUMBER + 1;
	
	public static final int PREPLAN_CREATE_TABULAR_RELATIONAL_QUERY_FOR_PREPLANNING_PASS_NUMBER = RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER + 0;
	public static final String PREPLAN_CREATE_TABULAR_RELATIONAL_QUERY_FOR_PREPLANNING_PASS_NAME = "PrePlan-CreateTabularRelationalQueryForPrePlanning.";
	
	public static final int PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NUMBER = RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER + 1;
	public static final String PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NAME = "PrePlan-AddFiltersToRelationalQuery.";
	
	/**
	 * Offset 2 gives pass 3, between adding filters (pass 2) and fixing aggregates on non-facts
	 * (pass 4).
	 */
	public static final int PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NUMBER = RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER + 2;
	public static final String PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NAME = "PrePlan-ReplaceDimensionalReferencesByRelationalReferences.";

	public static final int PREPLAN_FIX_AGGREGATE_ON_NON_FACTS_PASS_NUMBER = RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER + 3;
	public static final String PREPLAN_FIX_AGGREGATE_ON_NON_FACTS_PASS_NAME = "PrePlan-FixAggregateOnNonFacts.";
	
	public static final int PREPLAN_CREATE_QRD_PASS_NUMBER = RQP_INITIALIZE_RELATIONAL_PLANNING_START_PASS_NUMBER + 4;
	public static final String PREPLAN_CREATE_QRD_PASS_NAME = "PrePlan-Create QRD.";
	
	/**
	 * Equals the last pass, 5, and is the value the constructor hands to the base library together
	 * with the starting pass, so a pass added after QRD needs this updated too.
	 */
	public static final int HIGHEST_PASS_NUMBER = PREPLAN_CREATE_QRD_PASS_NUMBER;
	
	/**
	 * Constructor
	 * @param startingPassNumber Start pass number for this transformation library.
	 */
	public PrePlanInitializeRelationalPlanningTransformationLibrary(int startingPassNumber)
	{
		// The base library gets the caller's starting pass along with the highest relative pass
		// defined here.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);
		
		// Names are bound only after the base constructor has returned.
		assignPrePlanPassNames();
	}
	
	/**
	 * assignPassNames - store all transformation names that can be used as input parameters to this transformation library
	 */
	private void assignPrePlanPassNames()
	{	
		// The calls are not in pass order, with pass 4 named before pass 3, because each call
		// names its pass by number.
		assignPassName(PREPLAN_CREATE_TABULAR_RELATIONAL_QUERY_FOR_PREPLANNING_PASS_NUMBER, PREPLAN_CREATE_TABULAR_RELATIONAL_QUERY_FOR_PREPLANNING_PASS_NAME);
		assignPassName(PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NUMBER, PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NAME);
		assignPassName(PREPLAN_FIX_AGGREGATE_ON_NON_FACTS_PASS_NUMBER, PREPLAN_FIX_AGGREGATE_ON_NON_FACTS_PASS_NAME);
		assignPassName(PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NUMBER, PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NAME);
		assignPassName(PREPLAN_CREATE_QRD_PASS_NUMBER, PREPLAN_CREATE_QRD_PASS_NAME);
	}
	
	/**
	 * buildTransformationLibrary - load all transformations that are used by this transformation library
	 */
	@Override
	protected void buildTransformationLibrary()
	{
		// Reused for each new transformation before it is appended to the inherited
		// transformations list.
		Transformation transformation;
		
		// PASS 1: Start of RQP Initialize Relational Planning
		
		int[] preplanCreateTabularRelationalQueryForPrePlanningPass = 
			{PREPLAN_CREATE_TABULAR_RELATIONAL_QUERY_FOR_PREPLANNING_PASS_NUMBER};
		// Each transformation gets an array of the pass numbers it is registered on; this one gets
		// pass 1 only.
		transformation = new CreateTabularRelationalQueryForPrePlanning(preplanCreateTabularRelationalQueryForPrePlanningPass);
		transformations.add(transformation);
		
		int[] preplanAddFiltersToRelationalQueryPass = 
			{PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NUMBER};
		transformation = new AddFiltersToRelationalQuery(preplanAddFiltersToRelationalQueryPass);
		transformations.add(transformation);
		
		int[] preplanReplaceDimensionalReferencesByRelationalReferencesPass = 
			{PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NUMBER};
		transformation = new ReplaceDimensionalReferencesByRelationalReferences(preplanReplaceDimensionalReferencesByRelationalReferencesPass);
		transformations.add(transformation);
		
		// The binding transformation is registered on both the filter pass (2) and the
		// dimensional-to-relational pass (3), the only one here with more than one pass.
		int[] preplanBindPass = 
			{PREPLAN_ADD_FILTERS_TO_RELATIONAL_QUERY_PASS_NUMBER,
			PREPLAN_DIMENSIONAL_TO_RELATIONAL_PASS_NUMBER};
		transformation = new BindV5MultiPartIdentifierToModel(preplanBindPass);
		transformations.add(transformation);
		
		int[] preplanFixAggregateOnNonFacts = 
			{PREPLAN_FIX_AGGREGATE_ON_NON_FACTS_PASS_NUMBER};
		transformation = new FixAggregateOnNonFacts(preplanFixAggregateOnNonFacts);
		transformations.add(transformation);
		
		int[] preplanCreateQRD = 
			{PREPLAN_CREATE_QRD_PASS_NUMBER};
		transformation = new CreateQRD(preplanCreateQRD);
		// The list now holds six transformations in the order they were added.
		transformations.add(transformation);
		
	}

	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		// Every transformation in this library gets the fixed value INITIAL.
		return QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	protected QTEAbstractTransformation.Mode getTransformationMode()
	{
		// Every transformation here uses the fixed mode INDEXED.
		return QTEAbstractTransformation.Mode.INDEXED;
	}

	/**
	 * The pass-condition for the transformations in this library.
	 * The CreateTabularRelationalQueryForPrePlanning and AddFiltersToRelationalQuery transformations
	 * always pass; all others pass on nodes of type 101072 and their descendants.
	 */
	@Override
	public boolean passesCondition(IXQEQueryNode node, IPlanningEnvironment context, QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transform) 
	{
		// Always return true for the following two transformations.
		if (transform.getName().equals("PrePlanInitializeRelationalPlanningTransformationLibrary:CreateTabularRelationalQueryForPrePlanning")) 
		{
			// These two names return before any node-type test, so those transformations are tried
			// on every node whatever its ancestry; a name that differs from the literal at all
			// falls through to the V5PREPLAN check below.
			return true;
		} 
		else if (transform.getName().equals("PrePlanInitializeRelationalPlanningTransformationLibrary:AddFiltersToRelationalQuery")) 
		{
			return true;
		}
		
		// From here, the standard pass condition applies
		
		if(node.getType() == V5NodeTypeEnum.V5PREPLAN)
           return true;
		
		// Is this a descendant of a node of type 101072?
		IXQEQueryNode rmQueryNode = node.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);	
		// getAncestorOfType returns null when no V5PREPLAN node lies above, so nodes outside every
		// pre-plan subtree are rejected.
		if(rmQueryNode == null)
			return false;
		else
		{
			return true;
		}		
	}
	
}
