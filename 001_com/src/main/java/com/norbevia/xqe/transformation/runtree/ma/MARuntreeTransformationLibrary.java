/*
 * Groups the transformations that turn an MA query tree into run-tree nodes, all in one generation
 * pass numbered zero. The constructor passes the base class the starting pass number and the
 * highest pass number, then names that pass. buildTransformationLibrary fills the inherited
 * transformations list. The overrides request unlimited applicable iterations in top-down fast
 * mode.
 */
package com.norbevia.xqe.transformation.runtree.ma;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This class contains the transformations applied during the generation of the
 * MA run tree.
 */

public final class MARuntreeTransformationLibrary 
    extends TransformationLibrary 
{
    //****************************************************************** 
    // Public constants.
    //******************************************************************
    public static final int LOWEST_PASS_NUMBER = 0;
    
    // The number of the pass which generates the run tree nodes.
    public static final int GENERATE_RUN_TREE_NODE_PASS_NUMBER = 0;
    /**
     * This name is attached to pass zero by assignPassName in the constructor.
     */
    public static final String GENERATE_RUN_TREE_NODE_PASS_NAME =
        "Generate run tree node";

    /**
     * Because the highest pass equals the generation pass, the library spans a single pass. Adding
     * a pass means raising this constant and naming the new pass in the constructor.
     */
    public static final int HIGHEST_PASS_NUMBER = GENERATE_RUN_TREE_NODE_PASS_NUMBER;
    
    //****************************************************************** 
    // Public interface.
    //******************************************************************
    
    public MARuntreeTransformationLibrary(
            int startingPassNumber)
    {
        // The pass range handed to the base class runs from the caller's starting number up to
        // HIGHEST_PASS_NUMBER.
        super(startingPassNumber,
              HIGHEST_PASS_NUMBER);

        assignPassName(GENERATE_RUN_TREE_NODE_PASS_NUMBER,
                       GENERATE_RUN_TREE_NODE_PASS_NAME); 
    }

    //******************************************************************
    // Overriding functions from TransformationLibrary
    //******************************************************************

    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
    {
        // UNLIMITED lets the engine keep applying the listed transformations rather than stopping
        // after a fixed number of iterations.
        return(QTEAbstractTransformation.ApplicableIterations.UNLIMITED);
    }

    protected QTEAbstractTransformation.Mode getTransformationMode()
    {
        // Nodes are visited top-down in the base class's fast mode.
        return(QTEAbstractTransformation.Mode.TOP_DOWN_FAST);
    }


    protected void buildTransformationLibrary()
    {
        Transformation transformation = null;
        
        transformation = new ReplaceV5QuerySet();
        transformations.add(transformation);
        
        transformation = new GenerateXMAConstraint();
        transformations.add(transformation);
        
        // GenerateXMAStartAt accepts a node only once its parent is an XMAMETADATAQUERY node. Its
        // effect therefore depends on that parent already being a run-tree node when the start-at
        // is visited.
        transformation = new GenerateXMAStartAt();
        transformations.add(transformation);
        
        transformation = new GenerateXMARequest();
        transformations.add(transformation);
        
        transformation = new GenerateXMAMissingMunValidateNode();
        transformations.add(transformation);        
        
        transformation = new GenerateXMAMetadataQuery();
        transformations.add(transformation);
        
        transformation = new GenerateXMACollection();
        transformations.add(transformation);
        
        transformation = new GenerateXMAGlobalProperty();
        transformations.add(transformation);

        transformation = new GenerateXMAFDSConstraint();
        transformations.add(transformation);

        transformation = new GenerateXMABlockConstraint();
        transformations.add(transformation); 
        
        transformation = new GenerateXMAFunctionQuery();
        transformations.add(transformation);

        transformation = new GenerateXMAAction();
        transformations.add(transformation); 
        
        transformation = new GenerateXMAMunQuery();
        transformations.add(transformation);
        
        transformation = new GenerateXMAMunValidationQuery();
        transformations.add(transformation);
        
        // This transformation matches XMAMETADATAQUERY and XMAFUNCTIONQUERY nodes, which are
        // run-tree types, and sits last in the list.
        transformation = new RemovePlanningNodesFromMARuntree();
        transformations.add(transformation);                
    }
}
