/*
 * A transformation library run after the RSAPI stage that holds a single pass. HIGHEST_PASS_NUMBER
 * equals LOWEST_PASS_NUMBER, so pass 0 is both the lowest and the highest pass and the only one
 * named. buildTransformationLibrary registers thirteen transformations: six from the normalization
 * package, two from the decomposition package and five from this package. getTransformationMode
 * reports indexed mode, as the cleanup library does.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.decomposition.InsertErrorCellListUpdateDecorationRelOlap;
import com.norbevia.xqe.transformation.decomposition.InsertErrorCellListUpdateDecorationUnknownAggregate;
import com.norbevia.xqe.transformation.v5.normalization.CreateEmptyRowDecoForEmptyHeaderFooter;
import com.norbevia.xqe.transformation.v5.normalization.RemoveEmptyEdge;
import com.norbevia.xqe.transformation.v5.normalization.RemoveEmptyV5HeaderBodyFooter;
import com.norbevia.xqe.transformation.v5.normalization.RemoveEmptyV5ValueSet;
import com.norbevia.xqe.transformation.v5.normalization.RemoveOnEmptyDetail;
import com.norbevia.xqe.transformation.v5.normalization.RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * 
 * Post RSAPI transformation
 * 
 */
public final class V5PostRSAPITransformationLibrary extends TransformationLibrary
{
    /**
     * The lowest numbered pass.
     */
    protected static final int LOWEST_PASS_NUMBER = 0;

    /**
     * Name of the lowest numbered pass.
     */
    public static final String LIBRARY_LOWEST_PASS_NAME = "V5 Post RSAPI";

    /**
     * The highest numbered pass.
     */
    public static final int HIGHEST_PASS_NUMBER = LOWEST_PASS_NUMBER;

    /**
     * Constructor.
     * 
     * @param startingPassNumber
     *            the first pass number of this library
     */
    public V5PostRSAPITransformationLibrary(int startingPassNumber)
    {
        // The highest pass number passed here is 0. Any new pass would need HIGHEST_PASS_NUMBER
        // raised and its own assignPassName call.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        assignPassName(LOWEST_PASS_NUMBER, LIBRARY_LOWEST_PASS_NAME);
        assignPassName(LOWEST_PASS_NUMBER, LIBRARY_LOWEST_PASS_NAME);
    }

    /**
     * 
     * @see com.norbevia.xqeqte.QTEAbstractTransformation#getTransformationMode()
     */
    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        // INDEXED is the mode this library reports to the base class.
        return QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * 
     * @see com.norbevia.xqe.query.engine.TransformationLibrary#buildTransformationLibrary()
     */
    @Override
    protected void buildTransformationLibrary()
    {
        // The first four entries are normalization-package classes. The fifth normalization entry
        // follows the edge-suppression conversion from this package, and the sixth follows it.
        Transformation transformation = new CreateEmptyRowDecoForEmptyHeaderFooter();
        transformations.add(transformation);
        transformation = new RemoveEmptyEdge();
        transformations.add(transformation);
        transformation = new RemoveEmptyV5HeaderBodyFooter();
        transformations.add(transformation);
        transformation = new RemoveEmptyV5ValueSet();
        transformations.add(transformation);
        transformation = new RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter();
        transformations.add(transformation);
        transformation = new ConvertV5EdgeSuppressionToV5Suppress();
        transformations.add(transformation);
        transformation = new RemoveOnEmptyDetail();
        transformations.add(transformation);
        transformation = new RemoveV5PropertyExpr();
        transformations.add(transformation);
        // The two tabular-stream transformations from this package are registered next to each
        // other, after all six normalization entries.
        transformation = new SetTabularStreamWrapperFlag();
        transformations.add(transformation);
        transformation = new GenerateTabularStreamForLocalV5Pivot();
        transformations.add(transformation);
        // The two decomposition-package decorations are added together, after the tabular-stream
        // entries.
        transformation = new InsertErrorCellListUpdateDecorationRelOlap();
        transformations.add(transformation);
        transformation = new InsertErrorCellListUpdateDecorationUnknownAggregate();
        transformations.add(transformation);
        // The show-all conversion is the last of the thirteen entries added to the list.
        transformation = new ConvertShowallAttributeToV5ShowAll();
        transformations.add(transformation);
      
    }
}
