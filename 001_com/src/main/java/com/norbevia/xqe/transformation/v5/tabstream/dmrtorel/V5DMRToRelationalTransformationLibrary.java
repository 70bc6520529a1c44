package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;

/**
 * Manages the transformations that convert queries containing DMR objects to relational queries. The DMR objects found in pushed
 * detail filters are wrapped, expanded and replaced by their relational equivalents, one pass after the other.
 */
public class V5DMRToRelationalTransformationLibrary extends TransformationLibrary {
    
    public static final int LOWEST_PASS_NUMBER = 0;
    public static final int IDENTIFY_DMRTORELATIONAL_PASS_NUMBER = 0;
    /**
     * Passes run in ascending order: identify 0, wrap 1, update children 2, expand 3, replace 4,
     * finalize 5. Reordering these values reorders the pipeline.
     */
    public static final int WRAP_DMR_OBJECTS = IDENTIFY_DMRTORELATIONAL_PASS_NUMBER + 1;  // 1
    public static final int UPDATE_CHILDREN_PASS_NUMBER = WRAP_DMR_OBJECTS + 1;  // 2
    public static final int EXPAND_DMR_OBJECTS_PASS_NUMBER = UPDATE_CHILDREN_PASS_NUMBER + 1; // 3
    public static final int REPLACE_WITH_RELATIOANL_PASS_NUMBER = EXPAND_DMR_OBJECTS_PASS_NUMBER + 1;  // 4
    public static final int FINALIZE_DMRTORELATIONAL_PASS_NUMBER = REPLACE_WITH_RELATIOANL_PASS_NUMBER + 1;
    /**
     * Must equal the last pass; it is handed to the superclass as the upper bound of the pass
     * range.
     */
    public static final int HIGHEST_PASS_NUMBER = FINALIZE_DMRTORELATIONAL_PASS_NUMBER;



    /**
     * The pass numbers above are relative; startingPassNumber positions this library within the
     * overall run.
     */
    public V5DMRToRelationalTransformationLibrary(int startingPassNumber) {
        super(startingPassNumber, HIGHEST_PASS_NUMBER);

        assignPassName(IDENTIFY_DMRTORELATIONAL_PASS_NUMBER, "IdentityDMRtoRelationalQuery");
        assignPassName(WRAP_DMR_OBJECTS, "wrapDMRObjects");
        assignPassName(UPDATE_CHILDREN_PASS_NUMBER, "UpdateChildren");
        // These pass names are trace labels only; their spelling has no effect on matching.
        assignPassName(EXPAND_DMR_OBJECTS_PASS_NUMBER, "ExapndDMRObjects");
        assignPassName(REPLACE_WITH_RELATIOANL_PASS_NUMBER, "ReplaceWithRelational");
        assignPassName(FINALIZE_DMRTORELATIONAL_PASS_NUMBER, "FinalizeDMRtoRelationalQuery");
    }

    @Override
    protected void buildTransformationLibrary() {
        Transformation transformation = null;

        // Identity DMR to relational
        transformation = new IdentityDMRtoRelationalQuery();
        // Within a pass, transformations are registered in this list order; several share pass 4.
        transformations.add(transformation);

        transformation = new WrapDMRMetadataObject();
        transformations.add(transformation);

        // Replace the member's child with an expression.
        transformation = new UpdateBoundChildrenOfDMRMemberToExpression();
        transformations.add(transformation);

        transformation = new ExpandDMRMemberPushedFilterExpression();
        transformations.add(transformation);

        transformation = new UpdateBoundDMRHierarchyToDMRLevels();
        transformations.add(transformation);

        // replace bound dmr level by query item
        transformation = new UpdateBoundDMRLevelToQueryItem();
        transformations.add(transformation);

        // replace bound dmr member by its business key value
        transformation = new UpdateBoundDMRMemberToV5Literal();
        transformations.add(transformation);

        // replace bound dmr measure by query item
        transformation = new UpdateBoundDMRMeasureToQueryItem();
        transformations.add(transformation);

        transformation = new FinalizeDMRtoRelationalQuery();
        transformations.add(transformation);
    }
}
