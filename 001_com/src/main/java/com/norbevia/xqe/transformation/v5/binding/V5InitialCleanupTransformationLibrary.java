/*
 * Defines seven pass numbers, 0 through 6, for the first cleanup stage of V5 query planning, names
 * each one in the constructor, and fills the inherited transformations list in
 * buildTransformationLibrary. The steps inject report queries, drop QRDs and queries that are
 * invalid or unreferenced, check for circular query references, and then transfer and remove
 * dimensionInfo. The constructor hands the base class the caller's starting pass number together
 * with HIGHEST_PASS_NUMBER. Every constant used in buildTransformationLibrary also gets a readable
 * name through assignPassName.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.report.BindMultiPart;
import com.norbevia.xqe.transformation.v5.CreateV5QuerySetForShowAll;
import com.norbevia.xqe.transformation.v5.DetectCircularReferencingQueries;
import com.norbevia.xqe.transformation.v5.DetectFilterJoinOptimization;
import com.norbevia.xqe.transformation.v5.InjectReportQueries;
import com.norbevia.xqe.transformation.v5.RemoveQRDsOnInvalidRetrieveDataset;
import com.norbevia.xqe.transformation.v5.RemoveUnreferencedQRDs;
import com.norbevia.xqe.transformation.v5.RemoveUnreferencedQueriesByQrds;
import com.norbevia.xqe.transformation.v5.RemoveV5DimensionInfo;
import com.norbevia.xqe.transformation.v5.SwitchMetadataConnectionforExecuteValidateCommand;
import com.norbevia.xqe.transformation.v5.todeprecate.TransferV5DimensionInfo;

public final class V5InitialCleanupTransformationLibrary extends TransformationLibrary
{
    public static final int LOWEST_PASS_NUMBER = 0;

    public static final int INJECT_REPORT_QUERIES = LOWEST_PASS_NUMBER;
    public static final int DETECT_FILTER_JOIN_OPTIMIZATION = LOWEST_PASS_NUMBER + 1;
    public static final int REMOVE_QRDS_ON_INVALID_RETRIEVE_DATASET_PASS_NUMBER =LOWEST_PASS_NUMBER + 2;
    public static final int REMOVE_UNREFERENCED_QRDS_PASS_NUMBER =LOWEST_PASS_NUMBER + 3;
    public static final int REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER =LOWEST_PASS_NUMBER + 4;
	public static final int TRANSFER_DIMENSIONINFO_PASS_NUMBER = LOWEST_PASS_NUMBER + 5;
	public static final int REMOVE_DIMENSIONINFO_PASS_NUMBER = LOWEST_PASS_NUMBER + 6;
    
    /**
     * Must stay equal to the largest constant above; a pass appended after
     * REMOVE_DIMENSIONINFO_PASS_NUMBER should become the new highest value.
     */
    public static final int HIGHEST_PASS_NUMBER = REMOVE_DIMENSIONINFO_PASS_NUMBER;

    public V5InitialCleanupTransformationLibrary( int startingPassNumber )
    {
    	super( startingPassNumber, HIGHEST_PASS_NUMBER );
    	
    	// Initialize Pass Names for dependency.
    	assignPassName( INJECT_REPORT_QUERIES, "Inject report queries" );
        assignPassName( DETECT_FILTER_JOIN_OPTIMIZATION, "Detect filter join optimization" );
        assignPassName( REMOVE_QRDS_ON_INVALID_RETRIEVE_DATASET_PASS_NUMBER, "Remove QRDs on invalid retrieveDataset" );
    	assignPassName( REMOVE_UNREFERENCED_QRDS_PASS_NUMBER, "Remove unreferenced QRDs" );
    	assignPassName( REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER, "Remove unreferenced Queries" );
    	assignPassName( TRANSFER_DIMENSIONINFO_PASS_NUMBER, "Transfer dimensionInfo" );
    	assignPassName( REMOVE_DIMENSIONINFO_PASS_NUMBER, "Remove dimensionInfo from V5 tree" );
    }

    protected void buildTransformationLibrary()
    {
	 	Transformation transformation = null;
	     
		// Create report queries if needed pass
		transformation = new InjectReportQueries( INJECT_REPORT_QUERIES);
		transformations.add( transformation );

        // Detect filter join optimization pass
        transformation = new DetectFilterJoinOptimization( DETECT_FILTER_JOIN_OPTIMIZATION );
        transformations.add( transformation );

        // Remove QRDs on invalid retrieve dataset
        transformation = new RemoveQRDsOnInvalidRetrieveDataset( REMOVE_QRDS_ON_INVALID_RETRIEVE_DATASET_PASS_NUMBER );
        transformations.add( transformation );

		// Remove unreferenced QRDs
		transformation = new RemoveUnreferencedQRDs( REMOVE_UNREFERENCED_QRDS_PASS_NUMBER );
		transformations.add( transformation );	
       
		// Remove unreferenced Queries
		transformation = new RemoveUnreferencedQueriesByQrds( REMOVE_UNREFERENCED_QUERIES_PASS_NUMBER );
		transformations.add( transformation );
		
        // Detect circular referencing queries
        transformation = new DetectCircularReferencingQueries( TRANSFER_DIMENSIONINFO_PASS_NUMBER );
        transformations.add( transformation );

		// Added to the list before TransferV5DimensionInfo, yet given pass 6 while the transfer
		// gets pass 5.
		transformation = new RemoveV5DimensionInfo( REMOVE_DIMENSIONINFO_PASS_NUMBER );
		transformations.add( transformation );		
		
		transformation = new TransferV5DimensionInfo( TRANSFER_DIMENSIONINFO_PASS_NUMBER );
		transformations.add( transformation );

    	// This and the two transformations after it take no pass number argument here, so their
    	// pass is set inside their own classes, as ValidateMUNBinding does with mPassNumbers.
    	transformation = new SwitchMetadataConnectionforExecuteValidateCommand();
    	transformations.add( transformation );

     	// Create a V5 query set for show all.
		transformation = new CreateV5QuerySetForShowAll ();
		transformations.add( transformation );

        transformation = new BindMultiPart ();
        transformations.add( transformation );
    }
}
