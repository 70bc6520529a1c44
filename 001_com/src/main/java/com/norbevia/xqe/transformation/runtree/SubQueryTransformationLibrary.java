package com.norbevia.xqe.transformation.runtree;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.mdx.GenerateXRelationalCrossTabNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateAncestorsSubQuery;
import com.norbevia.xqe.transformation.runtree.olap.GenerateMissingMemberValidateSubQuery;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformationLibrary will generate the sub-query nodes. Its
 * transformations run indexed and without a limit on the number of
 * iterations.
 */
public final class SubQueryTransformationLibrary extends TransformationLibrary
{
    public static final int GENERATE_SUB_QUERY_PASS_NUMBER = 0;
    public static final String GENERATE_SUB_QUERY_PASS_NAME = "Generate the sub-query XMdx nodes.";

    /**
     * The library has a single pass, so its lowest and highest pass numbers are the same.
     */
    public static final int HIGHEST_PASS_NUMBER = GENERATE_SUB_QUERY_PASS_NUMBER;

    /**
     * Constructor
     *
     * @param startingPassNumber first pass number of this library
     */
     public SubQueryTransformationLibrary( final int startingPassNumber )
     {
         // Passes the highest pass number, 0, as the second argument, as
         // RSAPIUpdateTransformationLibrary passes its highest pass number 1.
         super( startingPassNumber, GENERATE_SUB_QUERY_PASS_NUMBER );
         assignPassName( GENERATE_SUB_QUERY_PASS_NUMBER, GENERATE_SUB_QUERY_PASS_NAME );
     }

    /**
     * @see TransformationLibrary.getApplicableIterations()
     *
     * @return the applicable iterations.
     */
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations( )
    {
        // No iteration limit, so these rules keep being applied for as long as their conditions
        // hold.
        return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }

    /**
     * @see TransformationLibrary.getTransformationMode()
     *
     * @return the transformation mode.
     */
    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        return QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * @see com.norbevia.xqe.query.engine.TransformationLibrary#buildTransformationLibrary()
     */
    protected void buildTransformationLibrary( )
     {
         // Generate the missing member validation sub-query.
         Transformation transform = new GenerateMissingMemberValidateSubQuery();
         // Added first, then the ancestors sub-query rule, then GenerateXRelationalCrossTabNode.
         transformations.add( transform );

         // Generate the ancestors sub-query.
         transform = new GenerateAncestorsSubQuery();
         transformations.add( transform );

         transform = new GenerateXRelationalCrossTabNode();
         transformations.add( transform );
     }
}
