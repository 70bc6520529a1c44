/*
 * Defines the pass numbers and names used to rewrite DMR queries, and registers the transformation
 * objects that run in those passes. The constructor gives the base class a range from the caller's
 * starting pass up to HIGHEST_PASS_NUMBER, then labels each pass number with a readable name
 * through assignPassName. buildTransformationLibrary overrides a base-class hook and fills the
 * inherited transformations list. Pass numbers link the two halves: the arrays given to three
 * transformations use the same constants that the constructor names.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.UnwindModuleJoinsReferencingPackages;

/**
 * Library of transformations for DMR queries.
 */
public final class DMRTransformationLibrary extends TransformationLibrary
{

    /**
     * This is the bottom of the 0 to 9 numbering. The pass constants below start counting at 1.
     */
    protected static final int LOWEST_PASS_NUMBER = 0;
    public static final int UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NUMBER = 1;
    public static final String UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NAME =
        "Unwind module joins that reference packages.";
    public static final int DMR_INITIALIZE_QUERY_PASS_NUMBER = 2;
    public static final String DMR_INITIALIZE_QUERY_PASS_NAME = "Initialize DMR query";
    public static final int DMR_UPDATE_METADATA_OBJECTS_PASS_NUMBER = 3;
    public static final String DMR_UPDATE_METADATA_OBJECTS_PASS_NAME =
        "Update DMR-impacted metadata objects.";
     /**
      * The value 4 is also used by DMR_GENERATE_V5_ORDER_PASS_NUMBER, so two constants refer to
      * one pass number. The same holds for 5 and 6 just below. Editing one number of such a pair
      * without the other splits them into separate passes.
      */
     public static final int DMR_WRAP_IFTHENELSE_V5_DATAITEM_PASS_NUMBER = 4;
     public final static String DMR_WRAP_IFTHENELSE_V5_DATAITEM_PASS_NAME =
         "Wrap ifThenElse V5DataItem";
     public static final int DMR_PROPAGATE_V5_AGGREGATE_PASS_NUMBER = 5;
     public final static String DMR_PROPOGATE_V5_AGGREGATE_PASS_NAME =
         "Propogate V5 Aggregate.";
     public static final int DMR_SUBSTITUTE_COUNT_WITH_FOR_WITH_MEASURE_WRAPPER_PASS_NUMBER = 6;
     public static final String DMR_SUBSTITUTE_COUNT_WITH_FOR_WITH_MEASURE_WRAPPER_PASS_NAME = "Substitute Count With For Clause with Measure Wrapper.";
    /**
     * Shares 4 with the wrap ifThenElse pass, so both constants point at the same pass.
     */
    public static final int DMR_GENERATE_V5_ORDER_PASS_NUMBER = 4;
    public final static String DMR_GENERATE_V5_ORDER_PASS_NAME =
        "Generate V5 Order based on memberSort.";
    public static final int DMR_REMOVE_REDUNDANT_NODES_PASS_NUMBER = 5;
    public final static String DMR_REMOVE_REDUNDANT_NODES_PASS_NAME =
        "Remove redundant nodes";
    public static final int DMR_REWRITE_CAPTION_IN_FILTER_PASS_NUMBER = 6;
    public static final String DMR_REWRITE_CAPTION_IN_FILTER_PASS_NAME =
        "Rewrite caption function in filter expressions";
    public static final int DMR_REWRITE_FILTER_PASS_NUMBER = 7;
    public final static String DMR_REWRITE_FILTER_PASS_NAME = "Re-write DMR FILTER expressions";
    public static final int DMR_REWRITE_EXPRESSIONS_PASS_NUMBER = 8;
    public final static String DMR_REWRITE_EXPRESSIONS_PASS_NAME = "Re-write DMR expressions";
    public static final int DMR_GENERATE_DIM_FROM_DIMINFO_PASS_NUMBER = 9;
    public final static String DMR_GENERATE_DIM_FROM_DIMINFO_PASS_NAME = "Generate Dimension from V5DimensionInfo.";
    /**
     * This is the upper bound handed to the base constructor. It equals
     * DMR_GENERATE_DIM_FROM_DIMINFO_PASS_NUMBER (9), and HIGHEST_PASS_NAME holds the same text, so
     * pass 9 receives the same label twice. A pass numbered above 9 would fall outside the range
     * given to the base class.
     */
    public static final int HIGHEST_PASS_NUMBER = 9;
    public final static String HIGHEST_PASS_NAME = "Generate Dimension from V5DimensionInfo.";

    /**
     * DMRTransformationLibrary constructor.
     *
     * @param startingPassNumber The number of the library's starting pass.
     */
    public DMRTransformationLibrary(int startingPassNumber)
    {
        // Passes the caller's start together with 9. For example, new DMRTransformationLibrary(0)
        // spans pass numbers 0 through 9.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        //
        // Assign names for transformation passes
        //
        assignPassName(DMR_INITIALIZE_QUERY_PASS_NUMBER, DMR_INITIALIZE_QUERY_PASS_NAME);
        assignPassName(
            UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NUMBER, UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NAME);
        assignPassName(
            DMR_UPDATE_METADATA_OBJECTS_PASS_NUMBER, DMR_UPDATE_METADATA_OBJECTS_PASS_NAME);
        // Numbers 4, 5 and 6 are each named twice: first here, then again by the order,
        // redundant-nodes and caption calls below. Which name a pass ends up with depends on how
        // assignPassName handles a number it has already seen.
        assignPassName(DMR_WRAP_IFTHENELSE_V5_DATAITEM_PASS_NUMBER,
                DMR_WRAP_IFTHENELSE_V5_DATAITEM_PASS_NAME);
        assignPassName(DMR_PROPAGATE_V5_AGGREGATE_PASS_NUMBER,
                DMR_PROPOGATE_V5_AGGREGATE_PASS_NAME);
        assignPassName(DMR_SUBSTITUTE_COUNT_WITH_FOR_WITH_MEASURE_WRAPPER_PASS_NUMBER, DMR_SUBSTITUTE_COUNT_WITH_FOR_WITH_MEASURE_WRAPPER_PASS_NAME);
        assignPassName(DMR_GENERATE_V5_ORDER_PASS_NUMBER, DMR_GENERATE_V5_ORDER_PASS_NAME);
        assignPassName(DMR_REMOVE_REDUNDANT_NODES_PASS_NUMBER,
            DMR_REMOVE_REDUNDANT_NODES_PASS_NAME);
        assignPassName(DMR_REWRITE_CAPTION_IN_FILTER_PASS_NUMBER, DMR_REWRITE_CAPTION_IN_FILTER_PASS_NAME);
        assignPassName(DMR_REWRITE_FILTER_PASS_NUMBER, DMR_REWRITE_FILTER_PASS_NAME);
        assignPassName(DMR_REWRITE_EXPRESSIONS_PASS_NUMBER, DMR_REWRITE_EXPRESSIONS_PASS_NAME);
        assignPassName(DMR_GENERATE_DIM_FROM_DIMINFO_PASS_NUMBER, DMR_GENERATE_DIM_FROM_DIMINFO_PASS_NAME);
        assignPassName(HIGHEST_PASS_NUMBER, HIGHEST_PASS_NAME);
    }

    @Override
    protected void buildTransformationLibrary()
    {
        // One local variable is reused for every entry. Each object is appended to the inherited
        // transformations list right after it is constructed, so the list follows the order of the
        // statements below.
        Transformation transformation;

        // An explicit one-element array ties this transformation to pass 1 only.
        int[] passNumbersUnwindJoins = {UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NUMBER};
        transformation = new UnwindModuleJoinsReferencingPackages(passNumbersUnwindJoins);
        transformations.add(transformation);

        // Ties query initialization to pass 2 through its own one-element array.
        int[] passNumbersInitializeDMRQuery = {DMR_INITIALIZE_QUERY_PASS_NUMBER};
        transformation = new InitializeDMRQuery(passNumbersInitializeDMRQuery);
        transformations.add(transformation);

        // Wrap metadata objects
        transformation = new WrapMetadataObject();
        // WrapMetadataObject and every following transformation built with no arguments get no
        // pass array here. Only three entries in this method receive one.
        transformations.add(transformation);

        // Wrap Role Values
        transformation = new WrapRoleValueProperty();
        transformations.add(transformation);

        //
        // add WrapIfThenElseV5DataItem
        //
        transformation= new WrapIfThenElseV5DataItem();
        transformations.add(transformation);

        //
        // add PropagateV5Aggregate
        //
        transformation= new PropagateV5Aggregate();
        transformations.add(transformation);

        //
        // add SubstituteCountWithForClauseWithMeasureWrapper
        //
        transformation = new SubstituteCountWithForClauseWithMeasureWrapper();
        transformations.add(transformation);

        // These three detail-filter transformations are appended after the count substitution and
        // before RemoveRedundantNodes, each built with no pass numbers.
        transformation = new ReplaceDIRefWithMUNinSlicerDetailFilter();
        transformations.add(transformation);

        transformation = new ReplaceDMRSlicerWithDetailFilter();
        transformations.add(transformation);

        transformation = new ReplaceDMRMemberInDetailFilterExpression();
        transformations.add(transformation);

        //
        // add RemoveRedundantNodes
        //
        transformation= new RemoveRedundantNodes();
        transformations.add(transformation);

        //
        // add RewriteCaptionFunctionInFilterExpression
        //
        transformation = new RewriteCaptionFunctionInFilterExpression();
        transformations.add(transformation);

        //
        // add ReplaceDMRBoundIdentifierWithExpression
        //
        transformation = new ReplaceDMRBoundIdentifierWithExpression();
        transformations.add(transformation);

        //
        // add BindV5MultiPartIdentifierToModel
        //
        int[] passNumbers = {DMR_REWRITE_EXPRESSIONS_PASS_NUMBER};
        // This binding transformation comes from the v5 binding package and is given pass 8, the
        // number named "Re-write DMR expressions". Its array carries the generic name passNumbers.
        transformation = new BindV5MultiPartIdentifierToModel(passNumbers);
        transformations.add(transformation);

        //
        // add ReplaceDMRMemberWithRelationalLiteral
        //
        transformation = new ReplaceDMRMemberWithRelationalLiteral();
        transformations.add(transformation);

        // These last two entries go after the relational-literal replacement, so they sit at the
        // end of the list.
        transformation = new UpdateMetadataMemberResponseCube();
        transformations.add(transformation);

        transformation = new RemoveRedundantSubquery();
        transformations.add(transformation);
    }

}
