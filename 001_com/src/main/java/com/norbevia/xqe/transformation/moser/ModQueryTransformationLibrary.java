package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.moser.crosstab.ConvertCrossTabModQueryToV5Query;
import com.norbevia.xqe.transformation.moser.list.ConvertListModQueryToV5Query;

/**
 * ModQueryTransformationLibrary is the set of all transforms to be run on the ModQuery.
 * 
 */
public final class ModQueryTransformationLibrary extends TransformationLibrary
{
    // Lowest pass number
    public static final int LOWEST_PASS_NUMBER = 0;

    public static final String LOWEST_PASS_NAME = "ModQuery Transformation Lowest Pass";

    // Cross Tab Transformations
    public static final int CONVERT_SIMPLE_XTAB_MODQUERY_TO_V5QUERY_PASS_NUMBER = 1;

    public static final String CONVERT_SIMPLE_XTAB_MODQUERY_TO_V5QUERY_PASS_NAME =
        "Convert simple XTab ModQuery to V5Query";

    // List Transformations
    public static final int CONVERT_LIST_MODQUERY_TO_V5QUERY_PASS_NUMBER = 2;

    public static final String CONVERT_LIST_MODQUERY_TO_V5QUERY_PASS_NAME =
        "Convert List ModQuery to V5Query";

    // Finalize Transformations (i.e. cleanup)
    public static final int FINALIZE_MODQUERY_PASS_NUMBER = 3;
    public static final String FINALIZE_MODQUERY_PASS_NAME = "Finalize ModQuery";

    // Highest pass number
    public static final int HIGHEST_PASS_NUMBER = 3;

    /**
     * construct an instance of ModQueryTransformationLibrary
     * 
     * @param startingPassNumber The starting pass number of this transformation library
     */
    public ModQueryTransformationLibrary(int startingPassNumber) {
        // The range runs from the caller's starting pass up to HIGHEST_PASS_NUMBER, which must
        // equal the largest pass number defined above; adding a pass means raising it.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        assignPassName(CONVERT_LIST_MODQUERY_TO_V5QUERY_PASS_NUMBER,
            CONVERT_LIST_MODQUERY_TO_V5QUERY_PASS_NAME);
        assignPassName(CONVERT_SIMPLE_XTAB_MODQUERY_TO_V5QUERY_PASS_NUMBER,
            CONVERT_SIMPLE_XTAB_MODQUERY_TO_V5QUERY_PASS_NAME);
        // The lowest pass (0) gets no name here, and passes are named in a different order than
        // their numbers; naming order does not matter.
        assignPassName(FINALIZE_MODQUERY_PASS_NUMBER, FINALIZE_MODQUERY_PASS_NAME);
    }

    /**
     * Constructs and appends to transformations a set of transformations that make up this transformation library.
     * 
     */
    @Override
    protected void buildTransformationLibrary()
    {
        Transformation transformation;

        // Convert a simple cross tab into a V5Query
        transformation = new ConvertCrossTabModQueryToV5Query(
            CONVERT_SIMPLE_XTAB_MODQUERY_TO_V5QUERY_PASS_NUMBER);
        transformations.add(transformation);

        // Convert a list into a V5Query
        transformation = new ConvertListModQueryToV5Query(CONVERT_LIST_MODQUERY_TO_V5QUERY_PASS_NUMBER);
        transformations.add(transformation);

        // Removal of the ModQuery is kept in the highest pass so it runs only after both
        // conversions have taken place.
        transformation = new RemoveModQuery(FINALIZE_MODQUERY_PASS_NUMBER);
        transformations.add(transformation);
    }
}
