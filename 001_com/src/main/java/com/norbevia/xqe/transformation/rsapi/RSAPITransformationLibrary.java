package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Builds a library of RSAPI transformations.
 */
public final class RSAPITransformationLibrary extends TransformationLibrary
{

    /**
     * The lowest pass number for all transformations currently contained within
     * the library.
     */
    public static final int LOWEST_PASS_NUMBER = 0;
    /**
     * The phase name for the {@code LOWEST_PASS_NUMBER} pass.
     */
    public static final String LIBRARY_LOWEST_PASS_NAME = "Initialize RSAPI as per V5 Query Structure";

    /**
     * The highest pass number for all transformations currently contained
     * within the library.
     */
    public static final int HIGHEST_PASS_NUMBER = 1;
    /**
     * The phase name for the {@code HIGHEST_PASS_NUMBER} pass.
     */
    public static final String LIBRARY_HIGHEST_PASS_NAME = "Create cell rowset, validate edge rowsets.";

    /**
     * The local name for <code>RSAPIEdge</code>.
     */
    public static final String RSAPI_EDGE_NAME = "RSAPIEdge";
    /**
     * The local name for <code>RSAPIEdgeRowset</code>.
     */
    public static final String RSAPI_EDGE_ROWSET_NAME = "RSAPIEdgeRowset";
    /**
     * The local name for <code>RSAPIRefDataItem</code>.
     */
    public static final String RSAPI_REF_DATA_ITEM_NAME = "RSAPIRefDataItem";

    /**
     * Initializes a new instance of the {@code RSAPITransformationLibrary}
     * class.
     *
     * @param startingPassNumber
     *            The phase number to start building the library.
     */
    public RSAPITransformationLibrary(int startingPassNumber)
    {
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        assignPassName(LOWEST_PASS_NUMBER, LIBRARY_LOWEST_PASS_NAME);
        assignPassName(HIGHEST_PASS_NUMBER, LIBRARY_HIGHEST_PASS_NAME);
    }

    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        return QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
    {
        return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /**
     * Build a library of RSAPI transformations.
     */
    @Override
    protected void buildTransformationLibrary()
    {
        Transformation transformation = new AddRSAPIDataset();
        transformations.add(transformation);

        transformation = new AddRSAPIEdge();
        transformations.add(transformation);

        transformation = new AddRSAPIRowsetToValueset();
        transformations.add(transformation);

        transformation = new AddRSAPIGroupBody();
        transformations.add(transformation);

        transformation = new AddRSAPIHeadersFooters();
        transformations.add(transformation);

        transformation = new AddRSAPICellRowset();
        transformations.add(transformation);


        transformation = new ValidateQueryLayout();
        transformations.add(transformation);

        transformation = new IdentifyEmptyEdges();
        transformations.add(transformation);

        transformation = new AdjustDataItemTypes();
        transformations.add(transformation);

        transformation = new MoveMasterDetailWindowUnderRSAPI();
        transformations.add(transformation);

        transformation = new MoveLayoutSortItemToProperRowset();
        transformations.add(transformation);

        transformation = new CollectRSAPIInfoForREST();
        transformations.add(transformation);
    }
}
