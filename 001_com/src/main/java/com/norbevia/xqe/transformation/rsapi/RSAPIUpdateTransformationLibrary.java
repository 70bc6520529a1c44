package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;

/**
 * This transformation library updates the RSAPIDataset to match the
 * V5 QRDCube node contents and layout.
 * 
 */
public class RSAPIUpdateTransformationLibrary extends TransformationLibrary 
{
    /**
     * Pass 0 runs first and only removes the temporary pre-plan datasets, so the cell rowset
     * checks in pass 1 never see them.
     */
    public static final int LOWEST_PASS_NUMBER = 0;
    public static final String LIBRARY_LOWEST_PASS_NAME = "Initialize RSAPI as per V5 Query Structure";
    public static final int HIGHEST_PASS_NUMBER = 1;
    public static final String LIBRARY_HIGHEST_PASS_NAME = "Create cell rowset, validate edge rowsets.";
    
    /**
     * Constructor
     * 
     * @param startingPassNumber first pass number of this library
     */
    public RSAPIUpdateTransformationLibrary( final int startingPassNumber )
    {
        // The second argument matches HIGHEST_PASS_NUMBER, so the library spans passes 0 and 1
        // relative to startingPassNumber.
        super( startingPassNumber, 1 );
        assignPassName( LOWEST_PASS_NUMBER, LIBRARY_LOWEST_PASS_NAME );
        assignPassName( HIGHEST_PASS_NUMBER, LIBRARY_HIGHEST_PASS_NAME );
    }

    /**
     * Insert all transformations for the RSAPI Update transformations
     */
    protected void buildTransformationLibrary()
    {
        // Remove the temporary datasets created for pre-planning.
        Transformation ruleToAdd = new RemoveRSAPIforPrePlan();
        transformations.add( ruleToAdd );
        
        // Add a cell-set if one is required
        ruleToAdd = new RecheckAddRSAPICellRowset();
        // Adding comes before removing in the same pass, so a dataset that gains a cell rowset
        // here is rechecked by the removal rule under the opposite condition.
        transformations.add( ruleToAdd );
        
        // Remove the cell rowset if no edge has a measure rowset.
        ruleToAdd = new RemoveRSAPICellRowset();
        // The two rules test opposite measure-rowset conditions, so at most one of them can apply
        // to a given dataset state.
        transformations.add( ruleToAdd );
    }
    
}
