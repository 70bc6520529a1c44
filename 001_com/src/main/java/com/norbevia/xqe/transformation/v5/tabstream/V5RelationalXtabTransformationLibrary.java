package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;

public class V5RelationalXtabTransformationLibrary extends TransformationLibrary
{
	//
	// PassNumbers - Note: there should have following relationship
	//               Lowest Pass Number <= Detect Bridge Pass Number < Refines Automatic Xtab Pass Number < Generate TabularStream Query
	//               HighestPassNumber < LowestPassNumber of next TransformationLibrary
	//

	public final static int LOWEST_PASS_NUMBER = 0;

	/**
	 * Bridge detection shares the lowest pass number, so it runs in the first pass of this
	 * library.
	 */
	public final static int DETECT_BRIDGE_IN_REL_XTAB_PASS_NUMBER = LOWEST_PASS_NUMBER;

	/**
	 * Each later pass number is the previous one plus one, so the declaration order here is the
	 * execution order of the passes. Inserting a pass means chaining it in here and moving
	 * HIGHEST_PASS_NUMBER if it comes last.
	 */
	public final static int REFINE_AUTOMATIC_XTAB_PASS_NUMBER = DETECT_BRIDGE_IN_REL_XTAB_PASS_NUMBER+1;

	public final static int VALIDATE_RELATIONALXTAB_PASS_NUMBER = REFINE_AUTOMATIC_XTAB_PASS_NUMBER+1;

	public final static int GENERATE_TABSTREAM_QUERY_PASS_NUMBER = VALIDATE_RELATIONALXTAB_PASS_NUMBER+1;

	public final static int INJECT_FACET_SORT_DATAITEM_PASS_NUMBER = GENERATE_TABSTREAM_QUERY_PASS_NUMBER+1;

	public final static int CLONE_DATAITEM_PASS_NUMBER = INJECT_FACET_SORT_DATAITEM_PASS_NUMBER+1;

	public final static int CREATE_CUBEWRAPPER_PASS_NUMBER = CLONE_DATAITEM_PASS_NUMBER+1;

	public final static int WRAP_V5DATAITEM_TO_LEVEL_MEASURE_PASS_NUMBER = CREATE_CUBEWRAPPER_PASS_NUMBER+1;

	public final static int WRAP_V5DATAITEM_TO_LEVEL_PROPERTY_PASS_NUMBER = WRAP_V5DATAITEM_TO_LEVEL_MEASURE_PASS_NUMBER+1;

	public final static int DECOMP_PAA_FILTERS_PASS_NUMBER = WRAP_V5DATAITEM_TO_LEVEL_PROPERTY_PASS_NUMBER+1;

	public final static int PUSH_FILTERS_PASS_NUMBER = DECOMP_PAA_FILTERS_PASS_NUMBER+1;

	public final static int REPLACE_V5DATAITEMS_WRAPPERS_PASS_NUMBER = PUSH_FILTERS_PASS_NUMBER+1;

	public final static int CREATE_EXTERNAL_ROLLUP_PASS_NUMBER = REPLACE_V5DATAITEMS_WRAPPERS_PASS_NUMBER+1;

	/**
	 * Validating and renaming list query items runs in this pass, after the external rollup has
	 * been created one pass earlier.
	 */
	public final static int FINLAIZE_RELATIONAL_CROSSTAB_PASS_NUMBER = CREATE_EXTERNAL_ROLLUP_PASS_NUMBER+1;

	public final static int IDENTIFY_MIXED_DMR_RELATIONAL_PASS_NUMBER = FINLAIZE_RELATIONAL_CROSSTAB_PASS_NUMBER+1;

	public final static int WRAP_RELATIONAL_PASS_NUMBER = IDENTIFY_MIXED_DMR_RELATIONAL_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_PASS_NUMBER = WRAP_RELATIONAL_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_VALUESETS_PASS_NUMBER = SET_TNODE_INFORMATION_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_NONDETAILGROUPBODYSORT_PASS_NUMBER = SET_TNODE_INFORMATION_VALUESETS_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_DETAILGROUPBODYSORT_PASS_NUMBER = SET_TNODE_INFORMATION_NONDETAILGROUPBODYSORT_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_HEADERFOOTER_PASS_NUMBER = SET_TNODE_INFORMATION_DETAILGROUPBODYSORT_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_REL_PAA_FILTER_PASS_NUMBER = SET_TNODE_INFORMATION_HEADERFOOTER_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_SLICER_FILTER_PASS_NUMBER = SET_TNODE_INFORMATION_REL_PAA_FILTER_PASS_NUMBER+1;

	public final static int SET_TNODE_INFORMATION_REFINE_AUTOMATIC_PASS_NUMBER = SET_TNODE_INFORMATION_SLICER_FILTER_PASS_NUMBER+1;

	public final static int FINLAIZE_MIXED_DMR_RELATIONAL_PASS_NUMBER = SET_TNODE_INFORMATION_REFINE_AUTOMATIC_PASS_NUMBER+1;

	/**
	 * Must stay equal to the last pass declared above, because it is passed to the base class as
	 * the upper bound of the range.
	 */
	public final static int HIGHEST_PASS_NUMBER = FINLAIZE_MIXED_DMR_RELATIONAL_PASS_NUMBER;


	public V5RelationalXtabTransformationLibrary(int startingPassNumber)
	{
		// The library covers startingPassNumber up to HIGHEST_PASS_NUMBER; the next library's
		// lowest pass must lie above this.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);

		//
		// This method assign a self-documenting name to each and every pass that
		// this TransformationLibrary will have. This helpful to have the names of passes
		// that each pass is assigned to performed.
		//
		assignPassName(DETECT_BRIDGE_IN_REL_XTAB_PASS_NUMBER, "Detect Bridge in Relational XTab");
		assignPassName(REFINE_AUTOMATIC_XTAB_PASS_NUMBER, "Refine Automatic Xtab");
		assignPassName(VALIDATE_RELATIONALXTAB_PASS_NUMBER, "Validate Relational CrossTab");
		assignPassName(GENERATE_TABSTREAM_QUERY_PASS_NUMBER, "Generate Tabular Query for Relational CrossTab");
		assignPassName(INJECT_FACET_SORT_DATAITEM_PASS_NUMBER, "Inject Facet Sort V5DataItem");
		assignPassName(CLONE_DATAITEM_PASS_NUMBER, "Clone V5DataItem for Relational CrossTab");
		assignPassName(CREATE_CUBEWRAPPER_PASS_NUMBER, "Create CubeWrapper for Relational CrossTab");
		assignPassName(WRAP_V5DATAITEM_TO_LEVEL_MEASURE_PASS_NUMBER, "Wrap V5DataItem to Level or Measure for Relational CrossTab");
		assignPassName(WRAP_V5DATAITEM_TO_LEVEL_PROPERTY_PASS_NUMBER, "Wrap V5DataItem to Level Property for Relational CrossTab");
		assignPassName(DECOMP_PAA_FILTERS_PASS_NUMBER, "Decompose the expression of post-aggregate detail filter");
		assignPassName(PUSH_FILTERS_PASS_NUMBER, "Push Filters for Relational CrossTab to List Query");
		assignPassName(REPLACE_V5DATAITEMS_WRAPPERS_PASS_NUMBER, "Replace V5DataItem with Wrapper in the expression");
		assignPassName(CREATE_EXTERNAL_ROLLUP_PASS_NUMBER, "Create External RollUp");
		assignPassName(FINLAIZE_RELATIONAL_CROSSTAB_PASS_NUMBER, "Finalize Relational CrossTab to List Query");
		assignPassName(IDENTIFY_MIXED_DMR_RELATIONAL_PASS_NUMBER, "Identify mixed DMR and relational");
		assignPassName(WRAP_RELATIONAL_PASS_NUMBER, "Wrap relational expression in DMR query to a TNode");
		assignPassName(SET_TNODE_INFORMATION_PASS_NUMBER, "Set TNode Information on Edge");
		assignPassName(SET_TNODE_INFORMATION_VALUESETS_PASS_NUMBER, "Set TNode Information on ValueSets");
		assignPassName(SET_TNODE_INFORMATION_NONDETAILGROUPBODYSORT_PASS_NUMBER, "Set TNode Information on non detail gorup body sort");
		assignPassName(SET_TNODE_INFORMATION_DETAILGROUPBODYSORT_PASS_NUMBER, "Set TNode Information on detail gorup body sort");
		assignPassName(SET_TNODE_INFORMATION_HEADERFOOTER_PASS_NUMBER, "Set TNode Information on header footer");
		assignPassName(SET_TNODE_INFORMATION_REL_PAA_FILTER_PASS_NUMBER, "Set TNode Information in relational PAA detail filter using non fact item");
		assignPassName(SET_TNODE_INFORMATION_SLICER_FILTER_PASS_NUMBER, "Set TNode Information in slicer and/or filter");
		assignPassName(SET_TNODE_INFORMATION_REFINE_AUTOMATIC_PASS_NUMBER, "Resolve Automatic in Mixed DMR and Relational");
		assignPassName(FINLAIZE_MIXED_DMR_RELATIONAL_PASS_NUMBER, "Finalize Mixed DMR and Relational");
	}

	@Override
	protected void buildTransformationLibrary()
	{
		// Each transformation declares its own pass numbers and node types, so the order of adding
		// here does not set the pass. Within one pass, several transformations are added one after
		// another, e.g. the detail and summary filter pushes.
		Transformation transformation = null;
		/*****************************************************************************/

		// Detect Bridge
		transformation = new DetectBridgeInRelationalXtab();
		transformations.add(transformation);

		// Refine Automatic
		transformation = new RefineAutomaticXtab();
		transformations.add(transformation);


		// Validate Relational CrossTab
		transformation = new ValidateRelationalXtabForOLAPConstructs();
		transformations.add(transformation);

		// Generate Single Query
		transformation = new GenerateSingleTabularStreamRelationalXtab();
		transformations.add(transformation);

		// Get Scope for Rows and Columns
		transformation = new GetScopeForRelationalCrosstab();
		transformations.add(transformation);

		// Clean up groupBody sort on report summary or fact
		transformation = new CleanGroupBodySortOnReportSummayOrFact();
		transformations.add(transformation);

		// Remove group body sort same as its ancestor value set
		transformation = new RemoveGroupSortSameAsAncestorValueSet();
		transformations.add(transformation);

		// Inject Facet Sort
		transformation = new InjectFacetSortDataItem();
		transformations.add(transformation);

		// Clone sort property to original V5DataItem
		transformation = new CloneV5DataItemForGroupBodySort();
		transformations.add(transformation);

		// Create CubeWrapper
		transformation = new CreateCubeWrapperForRelationalCrosstab();
		transformations.add(transformation);

		// Refine the Calculated measure in a relational crosstab
		transformation = new RefineCalculatedForRelationalXtab();
		transformations.add(transformation);

		// Convert WithinSet to WithinDetail in a relational crosstab
		transformation = new ConvertWithinSetToWithinDetailForRelationalXtab();
		transformations.add(transformation);

		// Optimize detail filters for detail crosstab
		transformation = new OptimizeDetailFilterForDetailCrosstab();
		transformations.add(transformation);

		// Wrap V5Edge in crosstab to Relational CrossTab Hierarchy
		transformation = new WrapV5EdgeToHierarchy();
		transformations.add(transformation);

		// Wrap V5Measure to Relational CrossTab Measure
		transformation = new WrapV5DataItemToMeasure();
		transformations.add(transformation);

		// Decompose the measure with representativeMembers function into the ones without representativeMembers
		transformation = new DecomposeV5DataItemToMeasureCalculation();
		transformations.add(transformation);

		// Wrap V5GroupBodySort to Relational CrossTab LevelProperty
		transformation = new WrapV5GroupBodySortToLevelProperty();
		transformations.add(transformation);

		// Wrap report summary group body sort to Relational CrossTab LevelProperty
		transformation = new WrapReportSummaryGroupBodyToLevelProperty();
		transformations.add(transformation);

		// Decomp post-aggregate detail filters
		transformation = new DecomposePostAggregateDetailFilters();
		transformations.add(transformation);

		// Push Filter to List
		transformation = new PushDetailFilterToListQuery();
		transformations.add(transformation);
		transformation = new PushSummaryFilterToListQuery();
		transformations.add(transformation);

		// Replace V5DataItem with Wrapper
		transformation = new ReplaceV5DataItemWithWrapperInV5DataItem();
		transformations.add(transformation);
		transformation = new ReplaceV5DataItemWithWrapperInFilter();
		transformations.add(transformation);

		// Create External RollUp
		transformation = new CreateExternalRollUp();
		transformations.add(transformation);

		// Validate the list query RSAPIDataset
		transformation = new ValidateListQuery();
		transformations.add(transformation);

		// Clean up scope related properties
		transformation = new CleanScopeProperty();
		transformations.add(transformation);

		// Validate List Query for OLAP constructs
		transformation = new ValidateRelationalListForOLAPConstructs();
		transformations.add(transformation);

		// Identity if it needs dmr to relational combination
		transformation = new IdentityMixedDMRRelational();
		transformations.add(transformation);

		// Wrap relational expression in DMR query to a TNode
		transformation = new WrapRelationalExprInDMRQueryToTNode();
		transformations.add(transformation);

		// Set TNode Information on V5Edge
		transformation = new SetTNodeInformationOnEdge();
		transformations.add(transformation);

		// Set TNode Information on ValueSets
		transformation = new SetTNodeInformationOnValueSets();
		transformations.add(transformation);

		// Set TNode Information for non detail groupBOdySort
		transformation = new SetTNodeInformationOnNonDetailGroupBodySort();
		transformations.add(transformation);

		// Set TNode Information for detail group body sort
		transformation = new SetTNodeInformationOnDetailGroupBodySort();
		transformations.add(transformation);

		// Set TNode information on header and footer
		transformation = new SetTNodeInformationOnHeaderFooter();
		transformations.add(transformation);

		// Set TNode information in relational paa and non fact detail filter
		transformation = new SetTNodeInformationRelPAANonFactDetailFilter();
		transformations.add(transformation);

		// Set TNode Information on Slicer and Filter
		transformation = new SetTNodeInformationInSlicerFilter();
		transformations.add(transformation);

		// Refine Automatic for mixed DMR and Relational
		transformation = new RefineAutomaticMixedDMRRel();
		transformations.add(transformation);

		// Clean up mixed DMR and Relational property
		transformation = new CleanMixedDMRRelProperty();
		transformations.add(transformation);

	}
}
