/*
 * Assembles the ordered list of transformations that rewrite a V5 query into a Norbevia MDX query,
 * and declares the numbered, named passes those transformations run in. The constructor gives the
 * base library the caller's starting pass and the highest pass (13), then pairs each listed pass
 * number with its display name. Two overrides fix how the passes behave: the iterations setting is
 * left undefined, and every pass traverses top-down. buildTransformationLibrary appends
 * transformations to the inherited list in execution order, so the sequence of add calls is the
 * contract, and the comments in that method record which steps must come before or after others.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.dmr.AddDetailFilterToCube;
import com.norbevia.xqe.transformation.dmr.AddTopNSimpleListLargeLevel;
import com.norbevia.xqe.transformation.dmr.WrapCube;
import com.norbevia.xqe.transformation.dmr.WrapMetadataObject;
import com.norbevia.xqe.transformation.dmr.WrapRoleValueProperty;
import com.norbevia.xqe.transformation.v5exptomdxexp.for_clause.ValidateForClauseDataItems;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.ExpandDMRMemberFilterExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundChildrenOfMemberToExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundHierarchyToLevels;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundLevelToQueryItem;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundMeasureToQueryItem;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundMemberToV5Literal;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundQueryItemToLevel;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateRelExpressionToLevelOrMeasure;
import com.norbevia.xqe.transformation.v5tocogmdx.coercion.CoerceSetExpressionOnEdge;
import com.norbevia.xqe.transformation.v5tocogmdx.coercion.CoerceValueExpressionOnEdge;
import com.norbevia.xqe.transformation.v5tocogmdx.coercion.CoerceValueExpressionSortItem;
import com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer.ModifyCellValueCrosstabSpacerExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer.RemoveNoCellValueCrosstabSpacer;
import com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer.RemoveNoCellValueCrosstabSpacerReplica;
import com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer.TurnOffHandlingOfCrosstabSpaces;
import com.norbevia.xqe.transformation.v5tocogmdx.decoration.InitializeGroupedV5ValueSetDecoration;
import com.norbevia.xqe.transformation.v5tocogmdx.decoration.InitializeUnGroupedV5ValueSetDecoration;
import com.norbevia.xqe.transformation.v5tocogmdx.function.ConvertV5AddMemberToSetToV5UnionPlusDecoration;
import com.norbevia.xqe.transformation.v5tocogmdx.function.ValidateV5AddMemberToSetFunction;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.AddWarningForCalculatedMemberWithDiffHierarchySibling;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.CreateV5EdgePatternHierInfo;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.HandleEdgeGroupWithValueSetsFromDiffHierarchies;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.InsertNACellUpdateDecoForWDNestDiffHierSiblings;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.NormalizeEdgeHierarchies;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.NormalizeInnermostCalcGroup;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.SetV5EdgeGroupHierarchyDepth;
import com.norbevia.xqe.transformation.v5tocogmdx.hierarchynormalization.SetValueSetDetailPropertyForMeasures;
import com.norbevia.xqe.transformation.v5tocogmdx.provider.sapbw.GetSAPVariables;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.DMRDynamicScopedTo;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.MoveGroupBodyMeasuresToGroups;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.NormalizeCalculatedMemberGroups;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ReplaceSecondaryLevelWithPrimaryLevelProperty;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.ResolveCalculatedMeasureHierarchy;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.SetV5MemberSetReferenceValueSetAssociation;
import com.norbevia.xqe.transformation.v5tocogmdx.querynormalization.WrapCalculationToMeasure;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.CoerceNonDetailCalculationToReportSummary;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.CoerceWithinSetAggregateToReportSummary;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.PropagateWithinDetailDataItemRefName;
import com.norbevia.xqe.transformation.v5tocogmdx.summary.ValidateV5ValueSummaryFunction;
import com.norbevia.xqe.transformation.v5tocogmdx.validation.ValidateParameters;
import com.norbevia.xqe.transformation.v5tocogmdx.validation.ValidateV5ScalarFunctionAgainstDatasource;
import com.norbevia.xqe.transformation.v5tocogmdx.validation.ValidateV5ValueSummaryFunctionAgainstDatasource;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * A list of transformations that transforms a V5 query to a Norbevia MDX query.
 * 
 */

public final class  V5QueryToCogMDXQueryTransformationLibrary extends TransformationLibrary
{
    /**
     * Lower bound of the pass numbering; the constructor does not read it and takes its start from
     * its own argument instead.
     */
    public static final int LOWEST_PASS_NUMBER = 0;
    /**
     * Each pass number below is paired with a name constant, and the numbers rise by one from here
     * up to FINALIZE_DECORATION.
     */
    public static final int UPDATE_DATATYPE_OF_QUERYITEMOFLEVELWRAPPER_PASS_NUMBER = 1;
    public static final String UPDATE_DATATYPE_OF_QUERYITEMOFLEVELWRAPPER_PASS_NAME = "Update datatype of QueryItemOfLevelWrapper";
    public static final int COPY_V5QUERY_TO_MDXQUERY_PASS_NUMBER = 2;
    public static final String COPY_V5QUERY_TO_MDXQUERY_PASS_NAME = "Copy V5 Query to Norbevia MDX Query";
    public static final int V5_OLAP_COERCION_PASS_NUMBER = 3;
    public static final String V5_OLAP_COERCION_PASS_NAME = "V5 OLAP Coercion";
    public static final int COMPLETE_V5QUERY_COPY_PASS_NUMBER = 4;
    public static final String COMPLETE_V5QUERY_COPY_PASS_NAME = "Complete Copy V5 Query to Norbevia MDX Query";
    public static final int DYNAMICSCOPEDTO_PASS_NUMBER = 5;
    public static final String DYNAMICSCOPEDTO_PASS_NAME = "DMR Dynamic scoped to";
    public static final int COMPLETE_V5QUERY_COPY_POST_PASS_NUMBER = 6;
    public static final String COMPLETE_V5QUERY_COPY_POST_PASS_NAME = "Post Complete Copy V5 Query to Norbevia MDX Query";
    public static final int V5_COGMDX_PRE_QUERY_HIER_NORMALIZATION_PASS_NUMBER = 7;
    public static final String V5_COGMDX_PRE_QUERY_HIER_NORMALIZATION_PASS_NAME = "Preparation for Query Level Norbevia MDX Hierarchy Normalization";
    public static final int V5_COGMDX_QUERY_HIER_NORMALIZATION_PASS_NUMBER = 8;
    public static final String V5_COGMDX_QUERY_HIER_NORMALIZATION_PASS_NAME = "Query Level Norbevia MDX Hierarchy Normalization";
    /**
     * Pass 9 falls between the query-level hierarchy normalization pass (8) and the general
     * hierarchy normalization pass (10).
     */
    public static final int MOVE_GROUP_BODY_MEASURES_PASS_NUMBER = 9;
    public static final String MOVE_GROUP_BODY_MEASURES_PASS_NAME = "Move group body measures to edge groups.";
    public static final int V5QERY_TO_COGMDX_HIER_NORMALIZATION_PASS_NUMBER = 10;
    public static final String V5QERY_TO_COGMDX_HIER_NORMALIZATION_PASS_NAME = "Norbevia MDX Hierarchy Normalization";
    public static final int V5QERY_TO_COGMDX_POST_HIER_NORMALIZATION_PASS_NUMBER = 11;
    public static final String V5QERY_TO_COGMDX_POST_HIER_NORMALIZATION_PASS_NAME = "Norbevia MDX Normalization and Summary";
    public static final int INITIALIZE_DECORATION = 12;
    public static final String INITIALIZE_DECORATION_NAME = "Initialize decoration.";
    public static final int FINALIZE_DECORATION = 13;
    public static final String FINALIZE_DECORATION_NAME = "Organize decoration.";

    /**
     * The constructor passes this to the base class as the upper bound, so adding a pass above 13
     * means pointing this at the new constant as well.
     */
    public static final int HIGHEST_PASS_NUMBER = FINALIZE_DECORATION;

    /**
     * Holds eleven pass numbers in ascending order, from the copy pass (2) to the finalize pass
     * (13), and lists them in the same order the constructor names them.
     */
    public static final int [] ALLPASSES = {
                    COPY_V5QUERY_TO_MDXQUERY_PASS_NUMBER,                   
                    V5_OLAP_COERCION_PASS_NUMBER,
                    COMPLETE_V5QUERY_COPY_PASS_NUMBER,
                    DYNAMICSCOPEDTO_PASS_NUMBER,
                    COMPLETE_V5QUERY_COPY_POST_PASS_NUMBER,
                    V5_COGMDX_PRE_QUERY_HIER_NORMALIZATION_PASS_NUMBER,
                    V5_COGMDX_QUERY_HIER_NORMALIZATION_PASS_NUMBER,
                    V5QERY_TO_COGMDX_HIER_NORMALIZATION_PASS_NUMBER,
                    V5QERY_TO_COGMDX_POST_HIER_NORMALIZATION_PASS_NUMBER,
                    INITIALIZE_DECORATION,
                    FINALIZE_DECORATION
                    } ;

    /**
     * startingPassNumber becomes the lower bound handed to the base class, so a caller can begin a
     * run partway through the 0–13 range instead of at the first pass.
     */
    public V5QueryToCogMDXQueryTransformationLibrary( int startingPassNumber )
    {
        // The bounds go to the base class first, as Java requires, so every later assignPassName
        // call runs on an initialized library.
        super( startingPassNumber, HIGHEST_PASS_NUMBER );

        // Each call binds a pass number to the name declared beside it, in the same order as
        // ALLPASSES; a new pass needs its own call here to get a name.
        assignPassName( COPY_V5QUERY_TO_MDXQUERY_PASS_NUMBER, COPY_V5QUERY_TO_MDXQUERY_PASS_NAME );
        assignPassName( V5_OLAP_COERCION_PASS_NUMBER, V5_OLAP_COERCION_PASS_NAME );
        assignPassName( COMPLETE_V5QUERY_COPY_PASS_NUMBER, COMPLETE_V5QUERY_COPY_PASS_NAME );
        assignPassName( DYNAMICSCOPEDTO_PASS_NUMBER, DYNAMICSCOPEDTO_PASS_NAME );
        assignPassName( COMPLETE_V5QUERY_COPY_POST_PASS_NUMBER, COMPLETE_V5QUERY_COPY_POST_PASS_NAME );
        assignPassName( V5_COGMDX_PRE_QUERY_HIER_NORMALIZATION_PASS_NUMBER, V5_COGMDX_PRE_QUERY_HIER_NORMALIZATION_PASS_NAME );
        assignPassName( V5_COGMDX_QUERY_HIER_NORMALIZATION_PASS_NUMBER, V5_COGMDX_QUERY_HIER_NORMALIZATION_PASS_NAME );
        assignPassName( V5QERY_TO_COGMDX_HIER_NORMALIZATION_PASS_NUMBER, V5QERY_TO_COGMDX_HIER_NORMALIZATION_PASS_NAME );
        assignPassName( V5QERY_TO_COGMDX_POST_HIER_NORMALIZATION_PASS_NUMBER, V5QERY_TO_COGMDX_POST_HIER_NORMALIZATION_PASS_NAME );
        assignPassName( INITIALIZE_DECORATION, INITIALIZE_DECORATION_NAME );
        assignPassName( FINALIZE_DECORATION, FINALIZE_DECORATION_NAME );
    }

    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
    {
        // Returns UNDEFINED instead of choosing a specific iteration setting for this library.
        return QTEAbstractTransformation.ApplicableIterations.UNDEFINED;
    }

    /**
     * this is the mode of traversal each pass will be done in
     *
     * @return mode of traversal
     */
    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        // TOP_DOWN applies to every pass in this library, not to individual transformations.
        return QTEAbstractTransformation.Mode.TOP_DOWN;
    }

    /**
     *  Adds each transformation to the transformations list.
     *  The transformations will be run in the order in which they are added.
     */
    @Override
    protected void buildTransformationLibrary()
    {
        // One variable is reused for each new transformation; only the order of the add calls
        // matters.
        Transformation currentTransformation;

        // Creates the Norbevia MDX query the later transformations fill in, so this has to stay
        // first.
        currentTransformation = new CreateCogMDXQuery();
        transformations.add( currentTransformation );

        // this must be ran before RetrieveV5ValueSetExpression
        currentTransformation = new CopyV5DetailFilterSlicerSummaryFilterToQuery();
        transformations.add( currentTransformation );
    	
        currentTransformation = new RetrieveV5ValueSetExpression();
        // Added directly after CopyV5DetailFilterSlicerSummaryFilterToQuery, which keeps the
        // ordering the comment above it requires; moving this earlier would break that rule.
        transformations.add( currentTransformation );

        // Must happen before any rollup aggregate handling:
        currentTransformation = new InsertV5ResultCellUpdateDecoration();
        // PropagateDataItemRollupAggregate is added further down, which keeps this decoration step
        // ahead of rollup aggregate handling as required.
        transformations.add( currentTransformation );

        // Must happen after RetrieveV5ValueSetExpression
        // and before SetV5EdgeGroupHierarchyDepth
        currentTransformation = new InsertNACellUpdateDecoration();
        // Sits between RetrieveV5ValueSetExpression and SetV5EdgeGroupHierarchyDepth, which meets
        // both constraints stated above; anything inserted here must not move either neighbour
        // across it.
        transformations.add( currentTransformation );

        currentTransformation = new TransferNestedV5EdgeGroupsToParentV5ValueSetNodes();
        transformations.add( currentTransformation );

        currentTransformation = new SetV5EdgeGroupHierarchyDepth();
        // Several later steps are commented as depending on this depth step, including the two
        // value set decoration initializers, so it must stay ahead of them.
        transformations.add( currentTransformation );
          
        currentTransformation = new CreateV5EdgePatternHierInfo();
        transformations.add( currentTransformation );

        currentTransformation = new InsertNACellUpdateDecoForWDNestDiffHierSiblings();
        transformations.add( currentTransformation );

        currentTransformation = new NormalizeEdgeHierarchies();
        // Edge hierarchy normalization is the anchor for the next steps: calculated member group
        // normalization, solve order propagation and the decoration initializers are all commented
        // as needing to run after it.
        transformations.add( currentTransformation );

        // normalize calc groups after normalizing edge hierarchies
        currentTransformation = new NormalizeCalculatedMemberGroups();
        transformations.add( currentTransformation );

        // make sure all DataItemRefExpressions have the DataItem's solve order 
        // after normalizing edge hierarchies
        currentTransformation = new PropagateDataItemSolveOrders();
        // Placed after NormalizeEdgeHierarchies and NormalizeCalculatedMemberGroups, so solve
        // orders are propagated only once edge hierarchies have been normalized.
        transformations.add( currentTransformation );   
         
        currentTransformation = new PropagateWithinDetailDataItemRefName();
        transformations.add( currentTransformation );

        // Must be done prior to RetrieveDataItemRefExpression
        currentTransformation = new RemoveV5DataItem();
        // RetrieveDataItemRefExpression is added two steps later, with the rollup aggregate
        // propagation between them, which keeps the required order.
        transformations.add( currentTransformation );

        currentTransformation = new PropagateDataItemRollupAggregate();
        transformations.add( currentTransformation );

        currentTransformation = new RetrieveDataItemRefExpression();
        transformations.add( currentTransformation );

        currentTransformation = new ResolveCalculatedMeasureHierarchy();
        // A later comment names this step as one that can reorder MemberSets in V5ValueSets, so
        // RemoveForClauseWhenOnlyMeasuresInContext must stay after it.
        transformations.add( currentTransformation );

        // Next two must occur after SetV5EdgeGroupHierarchyDepth and the hierarchy
        // normalization transformations
        currentTransformation = new InitializeUnGroupedV5ValueSetDecoration();
        // This initializer and the grouped one that follows both come after
        // SetV5EdgeGroupHierarchyDepth and the hierarchy normalization steps added above, as the
        // comment before them requires.
        transformations.add( currentTransformation );

        currentTransformation = new InitializeGroupedV5ValueSetDecoration();
        transformations.add( currentTransformation );

        // Must happen after RetrieveDataItemRefExpression:
        currentTransformation = new IdentifyHeaderFooterCountsOnProjectedNonMeasureColumns();
        // RetrieveDataItemRefExpression was added earlier in the list, so this satisfies the
        // ordering noted above.
        transformations.add( currentTransformation );

        currentTransformation = new ValidateForClauseDataItems();
        // Comes from the V5-expression-to-MDX-expression package but is placed here, after data
        // item references have been retrieved.
        transformations.add( currentTransformation );
        
        currentTransformation = new RetrieveReportMeasure();
        transformations.add( currentTransformation );

        currentTransformation = new PropagateCubeDefaultMembers();
        transformations.add( currentTransformation );

        currentTransformation = new IncludeCalculatedMembers();
        transformations.add( currentTransformation );

        currentTransformation = new RetrieveQueryFlags();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceValueExpressionOnEdge();
        // This coercion is the step ValidateForClauseExpressionLocation depends on, so it must
        // keep its place ahead of that validation further down.
        transformations.add( currentTransformation );

        currentTransformation = new CoerceSetExpressionOnEdge();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceValueExpressionToV5MemberExpression();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceBooleanExpressionToV5MemberExpression();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceValueExpressionSortItem();
        // Closes the coercion run: edge value and set expressions, value-to-member and
        // boolean-to-member expressions, then sort items, in that order.
        transformations.add( currentTransformation );

        currentTransformation = new RemoveValueTupleFromMeasure();
        transformations.add( currentTransformation );

        // Must occur AFTER the CoerceValueExpressionOnEdge
        currentTransformation = new ValidateForClauseExpressionLocation();
        // CoerceValueExpressionOnEdge is several steps earlier, so the requirement above holds.
        transformations.add( currentTransformation );

        currentTransformation = new PropagateEdgeSuppressionForSimpleListReport();
        transformations.add( currentTransformation );

        // Validate V5ValueSummaryFunction expressions, in general and against the datasource.
        currentTransformation = new ValidateV5ValueSummaryFunction();
        transformations.add( currentTransformation );

        currentTransformation = new ValidateV5ValueSummaryFunctionAgainstDatasource();
        // The general value summary validation runs first, then the check against the data source,
        // and both come before the conversions that follow.
        transformations.add( currentTransformation );

        // Added inline without the shared variable; the result is the same, and the step's
        // position in the list still sets when it runs.
        transformations.add( new ConvertV5AddMemberToSetToV5UnionPlusDecoration() );


        // Runs after both value summary validations above, so the conversion works on expressions
        // that have already passed them.
        currentTransformation = new ConvertV5ValueSummaryFunctionOnValueExpressionToV5MemberSummaryFunction();
        transformations.add( currentTransformation );


        currentTransformation = new ValidateV5AddMemberToSetFunction();
        transformations.add( currentTransformation );


        currentTransformation = new ConvertV5OrderToV5ValueSetSort();
        transformations.add( currentTransformation );

        currentTransformation = new SetSuppressNullsOnMDXQuery();
        transformations.add( currentTransformation );


        // Must happen after RetrieveDataItemRefExpression
        currentTransformation = new RetrieveQueryProcessingQueryHint();
        // Still after RetrieveDataItemRefExpression, which was added much earlier, so the
        // requirement above holds.
        transformations.add( currentTransformation );

        currentTransformation = new RetrieveQueryIntent();
        transformations.add( currentTransformation );

        currentTransformation = new RetrieveQuerySuppresNull();
        transformations.add( currentTransformation );

        currentTransformation = new NormalizeQueryHierarchies();
        // Query hierarchy normalization is placed after the query flag, hint, intent and
        // suppression retrieval steps added before it.
        transformations.add( currentTransformation );

        currentTransformation = new NormalizeMeasuresOnMultipleEdges();
        transformations.add( currentTransformation );
        
        currentTransformation = new NormalizeRelationalCrosstabCalculations();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceWithinSetAggregateToReportSummary();
        transformations.add( currentTransformation );

        currentTransformation = new CoerceNonDetailCalculationToReportSummary();
        transformations.add( currentTransformation );

        currentTransformation = new HandleEdgeGroupWithValueSetsFromDiffHierarchies();
        transformations.add( currentTransformation );

        currentTransformation = new SetV5EdgeGroupHierarchy();
        transformations.add( currentTransformation );

        currentTransformation = new WrapCube();
        // WrapCube is added before the bound-item updates and AddDetailFilterToCube that follow
        // it.
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundLevelToQueryItem();
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundChildrenOfMemberToExpression();
        transformations.add( currentTransformation );

        currentTransformation = new AddDetailFilterToCube();
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundHierarchyToLevels();
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundMeasureToQueryItem();
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundMemberToV5Literal();
        transformations.add( currentTransformation );

        currentTransformation = new UpdateBoundQueryItemToLevel();
        transformations.add( currentTransformation );

        // Must occur after UpdateBoundLevelToQueryItem,UpdateBoundHierarchyToLevels 
        currentTransformation = new ExpandDMRMemberFilterExpression();
        // UpdateBoundLevelToQueryItem and UpdateBoundHierarchyToLevels are both added above, so
        // the stated order holds.
        transformations.add( currentTransformation );

        currentTransformation = new GetSAPVariables();
        transformations.add( currentTransformation );

        currentTransformation = new SetV5MemberSetReferenceValueSetAssociation();
        transformations.add( currentTransformation );

        currentTransformation = new DisableMasterDetailOptimizationWhenV5Reform();
        transformations.add( currentTransformation );

        currentTransformation = new WrapMetadataObject();
        // ReplaceSecondaryLevelWithPrimaryLevelProperty is added much later and is commented as
        // having to follow this step, so this must stay ahead of it.
        transformations.add( currentTransformation );

        currentTransformation = new WrapRoleValueProperty();
        transformations.add( currentTransformation );

        currentTransformation = new ValidateV5ScalarFunctionAgainstDatasource();
        transformations.add( currentTransformation );

        currentTransformation = new ResolveShortcutInV5BoundIdentifier();
        transformations.add( currentTransformation );

        currentTransformation = new ValidateParameters();
        transformations.add( currentTransformation );

        // Must come after any transformation that might alter the order of MemberSets
        // in V5ValueSets (for example: ResolveCalculatedMeasureHierarchy):
        currentTransformation = new RemoveForClauseWhenOnlyMeasuresInContext();
        // ResolveCalculatedMeasureHierarchy is added well before this point, which satisfies the
        // rule above; any new step that reorders MemberSets must also be placed before this one.
        transformations.add( currentTransformation );

        currentTransformation = new UpdateRelExpressionToLevelOrMeasure();
        transformations.add( currentTransformation );

        currentTransformation = new DisableDMRCubeReuseOnMDXQuery();
        transformations.add( currentTransformation );

        currentTransformation = new SetValueSetDetailPropertyForMeasures();
        transformations.add( currentTransformation );

        currentTransformation = new DisableDMRAggregateSummaryOptimization();
        transformations.add( currentTransformation );

        currentTransformation = new PropagateROLAPRelativeTimeMember();
        // DMRDynamicScopedTo is added near the end of the list and must run after this step, so
        // this must stay ahead of it.
        transformations.add( currentTransformation );
        
        // turn off handling of CrosstabSpace elements in the QueryExecutionContext
        currentTransformation = new TurnOffHandlingOfCrosstabSpaces();
        // The crosstab spacer steps run as a fixed chain: turn off spacer handling, remove spacers
        // with no cell values, modify the remaining ones, replicate through
        // MoveGroupBodyMeasuresToGroups, then remove the replicas.
        transformations.add( currentTransformation );

        // remove any Crosstab Space that should have no cell values.
        currentTransformation = new RemoveNoCellValueCrosstabSpacer();
        transformations.add( currentTransformation );
        
        // modify any remaining Crosstab Space nodes which should have no cell values.
        currentTransformation = new ModifyCellValueCrosstabSpacerExpression();
        transformations.add( currentTransformation );       
        // should be run after any transformation that
        // touches the CrosstabSpacer - so it can replicate as necessary for those
        currentTransformation = new MoveGroupBodyMeasuresToGroups();
        // Follows the spacer removal and modification steps, so the spacers it replicates are
        // already in their final form.
        transformations.add( currentTransformation );
        
        // cleanup after CrosstabSpacer replicated
        currentTransformation = new RemoveNoCellValueCrosstabSpacerReplica();
        // Relies on MoveGroupBodyMeasuresToGroups having run just before it; replicas only exist
        // after that step.
        transformations.add( currentTransformation );       
        
        currentTransformation = new NormalizeInnermostCalcGroup();
        transformations.add( currentTransformation );

        // add a warning if a calculated member has a sibling from a different hierarchy
        currentTransformation = new AddWarningForCalculatedMemberWithDiffHierarchySibling();
        transformations.add( currentTransformation );

        // Nested members which lead to empty set need to fail validation for the query
        currentTransformation = new CheckForNestedMembersResultingInEmptySet();
        // Placed after the hierarchy and calculated member normalization steps, so it checks
        // nested members in their normalized form.
        transformations.add( currentTransformation );

        currentTransformation = new AddTopNSimpleListLargeLevel();
        transformations.add( currentTransformation );

        //Must be done after WrapMetadataObject
        currentTransformation = new ReplaceSecondaryLevelWithPrimaryLevelProperty();
        // WrapMetadataObject was added earlier, which meets the requirement above.
        transformations.add( currentTransformation);
        
        // This transformation must be done AFTER PropagateROLAPRelativeTimeMember.
        currentTransformation = new DMRDynamicScopedTo();
        // PropagateROLAPRelativeTimeMember was added earlier, so the requirement above holds.
        transformations.add( currentTransformation );
        
        currentTransformation = new WrapCalculationToMeasure();
        transformations.add( currentTransformation );
        
        currentTransformation = new SetAllowNonNumericCellValue();
        // Last registration in the list; a new step that must follow every other transformation
        // belongs after this one.
        transformations.add( currentTransformation );
    }
}
