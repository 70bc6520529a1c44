/*
 * A transformation library for the V5 query cleanup stage. The constructor passes the caller's
 * starting pass number and a highest pass number of 1 to the base class, then names passes 0 and
 * 1. buildTransformationLibrary fills the inherited transformations list with seven
 * transformations, and getTransformationMode reports indexed mode.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class V5CleanUpLibrary extends TransformationLibrary
{
    /**
     * The lowest numbered pass.
     */
    protected static final int LOWEST_PASS_NUMBER = 0;

    /**
     * Name of the lowest numbered pass.
     */
    public static final String LIBRARY_LOWEST_PASS_NAME = "V5 Query Cleanup";

    /**
     * pass number for v5querySet transformations
     * 
     * @see ReplaceV5QueryResultDefinition
     * 
     */
    public static final int REPLACE_V5_QUERYRESULTDEFINITION_PASS = 1;
    
    /**
     * pass number for removing V5QuerySet transformations
     * 
     * @see RemoveV5QuerySet
     * 
     */
    public static final int REMOVE_V5_QUERYSET_PASS = 1;

    /**
     * The highest numbered pass.
     */
    public static final int HIGHEST_PASS_NUMBER = REPLACE_V5_QUERYRESULTDEFINITION_PASS;

    /**
     * Constructor.
     * 
     * @param startingPassNumber
     *            the first pass number of this library
     */
    public V5CleanUpLibrary(int startingPassNumber)
    {
        // HIGHEST_PASS_NUMBER equals REPLACE_V5_QUERYRESULTDEFINITION_PASS, which is 1, so the
        // highest pass given to the base class is 1 and the lowest named pass is 0.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        assignPassName(LOWEST_PASS_NUMBER, LIBRARY_LOWEST_PASS_NAME);
        // Pass 1 receives the same name string as pass 0.
        assignPassName(REPLACE_V5_QUERYRESULTDEFINITION_PASS, "V5 Query Cleanup");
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
        // Each entry is a new instance appended to the inherited transformations list. The local
        // variable is reused only as a holder between steps.
        Transformation transformation = new RemoveV5QueryOnV5QuerySet();
        transformations.add(transformation);
        transformation = new RemoveV5HandledElements();
        transformations.add(transformation);
        transformation = new RemoveV5QuerySet();
        transformations.add(transformation);
        transformation = new ReplaceV5QueryResultDefinition();
        transformations.add(transformation);
        transformation = new RemoveV5MemberSetStructure();
        transformations.add(transformation);
        transformation = new DisableLocalProcessingForSimpleQuery();
        transformations.add(transformation);
        transformation = new ValidateV5InExpression();
        transformations.add(transformation);
    }
}
