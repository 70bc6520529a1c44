/*
 * Registers the MA query transformations and names the three passes they run in: 0 (lowest), 1
 * (bind metadata) and 2 (process query). The constructor hands the starting pass number and
 * HIGHEST_PASS_NUMBER to TransformationLibrary and names each pass by its local number.
 * buildTransformationLibrary then fills the inherited transformations list. Each transformation
 * states its own pass and node types in its constructor, so adding one here does not choose when
 * it runs.
 */
package com.norbevia.xqe.transformation.ma;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAMunQueryToGetLogicalPart;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAMunQueryToGetPhysicalPart;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAQueryToV5QueryForMultipleStartAts;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAQuerytoV5QueryforExplicitMember;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAQuerytoV5QueryforLevelOrHierarchy;
import com.norbevia.xqe.transformation.ma.convertMAQuery.MAQuerytoV5QueryforMemberSearch;
import com.norbevia.xqe.transformation.ma.provider.BindMAMemberUniqueName;
import com.norbevia.xqe.transformation.ma.provider.BindMAMultiPartIdentifier;
import com.norbevia.xqe.transformation.ma.provider.SetRestrictionsForGetMembers;
import com.norbevia.xqe.transformation.ma.provider.SetRestrictionsForMemberSearch;
import com.norbevia.xqe.transformation.ma.provider.SetSAPBapiRestrictionsForGetVariable;
import com.norbevia.xqe.transformation.ma.provider.ValidateMAMunBinding;

public class MATransformationLibrary extends TransformationLibrary {

	// Numbers and names for the passes of the MA transformation library
	public final static int LOWEST_PASS_NUMBER = 0;

	public final static String LOWEST_PASS_NAME = "MA Transformation Lowest Pass";

	public final static int MA_BIND_METADATA_PASS_NUMBER = 1;

	public final static String MA_BIND_METADATA_PASS_NAME = "Bind MA Meta Data";

	public final static int MA_PROCESS_MA_QUERY_PASS_NUMBER = 2;

	public final static String MA_PROCESS_MA_QUERY_PASS_NAME = "Process MA Query";

	/**
	 * Equal to MA_PROCESS_MA_QUERY_PASS_NUMBER, so the library covers local passes 0 through 2,
	 * three in all.
	 */
	public final static int HIGHEST_PASS_NUMBER = 2;

	public MATransformationLibrary(int startingPassNumber) {
		super(startingPassNumber, HIGHEST_PASS_NUMBER);
		
		// Names use the local numbers 0 to 2, not offsets from startingPassNumber.
		assignPassName(LOWEST_PASS_NUMBER, LOWEST_PASS_NAME);
        assignPassName(MA_BIND_METADATA_PASS_NUMBER, MA_BIND_METADATA_PASS_NAME);
        assignPassName(MA_PROCESS_MA_QUERY_PASS_NUMBER, MA_PROCESS_MA_QUERY_PASS_NAME);
	}

	/**
	 * Creates a set of transformations for MA 
	 */
	protected void buildTransformationLibrary() {
		// The one local variable is reused for each new instance before it is added.
		Transformation transformation;
		
		// Both propagation steps declare LOWEST_PASS_NUMBER. They copy property names onto the
		// query's collections and detach the property nodes.
		transformation = new PropagateProperties(); 
		transformations.add(transformation); 
		
		transformation = new PropagatePlainProperties();
		transformations.add(transformation);
		
		transformation = new BindMASource();
		transformations.add(transformation);
 
		// Also a pass-0 step. It skips any query with no metadata connection yet, and it is
		// limited to the INITIAL iteration.
		transformation = new ReplaceStartatPathWithStartatRef();
		transformations.add(transformation);

		transformation = new BuildMACollectionTree();
		transformations.add(transformation);

		transformation = new BindMAMetadataItem();
		transformations.add(transformation);
		
		transformation = new BindMAMemberUniqueName();
		transformations.add(transformation);
		
		transformation = new ValidateMAMunBinding();
		transformations.add(transformation);
		
		transformation = new BindMAMultiPartIdentifier();
		transformations.add(transformation);

		transformation = new MAQuerytoV5QueryforLevelOrHierarchy();
		transformations.add(transformation);
		
		transformation = new MAQuerytoV5QueryforExplicitMember();
		transformations.add(transformation);
		
		transformation = new MAQueryToV5QueryForMultipleStartAts();
		transformations.add(transformation);
		
		transformation = new SetRestrictionsForGetMembers();
		transformations.add(transformation);
		
		transformation = new SetSAPBapiRestrictionsForGetVariable();
		transformations.add(transformation);
		
		transformation = new SetRestrictionsForMemberSearch();
		transformations.add(transformation);
		
		transformation = new SetRestrictionsForGenerateV5EqualsFalse();
		transformations.add(transformation);
		
		transformation = new MAQuerytoV5QueryforMemberSearch();
		transformations.add(transformation);
		
		transformation = new MAMunQueryToGetLogicalPart();
		transformations.add(transformation);
		
		transformation = new MAMunQueryToGetPhysicalPart();
		transformations.add(transformation);
		
		// Last entry in the list. Its pass comes from its own declaration.
		transformation = new AddRuntreeForMissingModelDimensionExplicitMemberQuery();
		transformations.add(transformation);

	}
}
