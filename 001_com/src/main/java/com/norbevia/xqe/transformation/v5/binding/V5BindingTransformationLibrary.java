package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.olap.provider.essbase.ExpandEssbaseNamedSetMultiPartIdentifier;
import com.norbevia.xqe.transformation.relational.binding.SQLBinder;
import com.norbevia.xqe.transformation.v5.AddRequestQueryHintIntoGovernors;
import com.norbevia.xqe.transformation.v5.AddSAPHierarchyVariableMembersSlicer;
import com.norbevia.xqe.transformation.v5.ConvertGenericToGenericSet;
import com.norbevia.xqe.transformation.v5.CreateMasterDetailLinkFilter;
import com.norbevia.xqe.transformation.v5.PrepareReplanDetailQuery;
import com.norbevia.xqe.transformation.v5.ProcessMasterDetailLinks;
import com.norbevia.xqe.transformation.v5.RefineCaseExpression;
import com.norbevia.xqe.transformation.v5.RefineIfThenElseExpression;
import com.norbevia.xqe.transformation.v5.SetMasterDetailLinkRelationships;

public final class V5BindingTransformationLibrary extends TransformationLibrary
{

    /**
     * Every chained number below counts up from here, so changing it shifts the whole chain except
     * the fixed block that starts at 20.
     */
    protected static final int LOWEST_PASS_NUMBER = 0;

    //Pass Name and Number for BIND_V5_SOURCE_PASS
    public static final int BIND_V5_SOURCE_PASS_NUMBER = LOWEST_PASS_NUMBER;
	public static final String BIND_V5_SOURCE_PASS_NAME = "Bind V5 Source";

    //Pass Name and Number for Add request query hint into governors
    public static final int ADD_REQUEST_QUERY_HINT_GOVERNORS_PASS_NUMBER = LOWEST_PASS_NUMBER + 1;
	public static final String ADD_REQUEST_QUERY_HINT_GOVERNORS_PASS_NAME = "Add Request & Query Hints into Governors";

    //Pass Name and Number for SET_SINGLE_QUERY_MASTERDETAIL_LINK_PASS
	public static final String SET_SINGLE_QUERY_MDLINK_PASS_NAME = "Set single query master detail link.";
	public static final int SET_SINGLE_QUERY_MDLINK_PASS_NUMBER = LOWEST_PASS_NUMBER + 2;

    //Pass Name or Number for CLONE_QUERY_USED_BY_MULTIPLE_QRD_PASS
	public static final String CLONE_MULTIPLE_QRD_QUERY_PASS_NAME = "Clone query referenced by multiple QRDs.";
	public static final int CLONE_MULTIPLE_QRD_QUERY_PASS_NUMBER = LOWEST_PASS_NUMBER + 3;

    //Pass Name and Number for CREATE_SUBQUERY_PASS
	public static final String CREATE_SUBQUERY_PASS_NAME = "Create subqueries referenced by other queries, joins, and set operations.";
	public static final int CREATE_SUBQUERY_PASS_NUMBER = LOWEST_PASS_NUMBER + 4;

    //Pass Name and Number for V5 Master Detail Link PASS
	public static final int PROCESS_MASTERDETAIL_LINK_PASS_NUMBER = LOWEST_PASS_NUMBER + 5;
	public static final String PROCESS_MASTERDETAIL_LINK_PASS_NAME = "Process master-detail link.";

    //Pass Name and Number for SET_SINGLE_QUERY_MASTERDETAIL_LINK_QUERIES_PASS
	public static final String SET_SINGLE_QUERY_MDLINK_QUERIES_PASS_NAME = "Set single query master detail cloned queries.";
	public static final int SET_SINGLE_QUERY_MDLINK_QUERIES_PASS_NUMBER = LOWEST_PASS_NUMBER + 6;

    //Pass Name and Number for SET MasterDetailLinks Relationships
	public static final int SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NUMBER = LOWEST_PASS_NUMBER + 7;
	public static final String SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NAME = "Set the master-detail link relationships.";

    //Pass Name and Number for Create Master Detail Link Filter
    public static final int CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NUMBER = SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NUMBER;
    public static final String CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NAME = "Create a filter with prompt in the detail query.";

    //Pass Name and Number for Transform Replan detail query
    public static final int TRANSFORM_REPLAN_DETAILQUERY_PASS_NUMBER = SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NUMBER + 1;
    public static final String TRANSFORM_REPLAN_DETAILQUERY_PASS_NAME = "Prepare detail query for replanning.";

	//Pass Name and Number for convert sql text to AST pass
	public static final int CONVERT_SQL_TEXT_TO_AST_PASS_NUMBER = TRANSFORM_REPLAN_DETAILQUERY_PASS_NUMBER + 1;
	public static final String CONVERT_SQL_TEXT_TO_AST_NAME = "Convert SQL to AST";

	//Pass Name and Number for convert stored procedure to AST pass
	public static final int CONVERT_STOREDPROCEDURE_TO_AST_PASS_NUMBER = CONVERT_SQL_TEXT_TO_AST_PASS_NUMBER + 1;
	public static final String CONVERT_STOREDPROCEDURE_TO_AST_NAME = "Convert Stored Procedure to AST";

    //Pass Name and Number for IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NAME
	public static final int IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NUMBER = CONVERT_STOREDPROCEDURE_TO_AST_PASS_NUMBER + 1;
	public static final String IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NAME = "Identify referenced V5 Queries and Items";

	//Pass Name and Number for INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_PASS_NUMBER
	public static final int INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_PASS_NUMBER = IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NUMBER + 1;
	public static final String INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_NAME = "Insert cube calculated default members.";

	//Pass Name and Number for BIND_V5_SQLQUERY_PASS
	public static final int BIND_V5_SQLQUERY_PASS_NUMBER = INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_PASS_NUMBER + 1;
    public static final String BIND_V5_SQLQUERY_PASS_NAME = "Bind V5 SQL Query";

	//Pass Name and Number for BIND_V5_QUERYSUBJECT_PASS
	public static final int BIND_V5_QUERYSUBJECT_PASS_NUMBER = BIND_V5_SQLQUERY_PASS_NUMBER + 1;
	public static final String BIND_V5_QUERYSUBJECT_PASS_NAME = "Bind V5 Query Subject for stored procedure";

    //Pass Name and Number for CONVERT_V5_EXPRESSION_TO_BINARY_PASS
    public static final int CONVERT_V5_EXPRESSION_TO_BINARY_PASS_NUMBER = 20;
    public static final String CONVERT_V5_EXPRESSION_TO_BINARY_PASS_NAME = "Convert V5 Expression to binary";

	//Pass Name and Number for LOG_V5SPECIFICATION_GENERATION_PASS
	public static final int LOG_V5SPECIFICATION_GENERATION_PASS_NUMBER = CONVERT_V5_EXPRESSION_TO_BINARY_PASS_NUMBER + 1;
	public static final String LOG_V5SPECIFICATION_GENERATION_PASS_NAME = "Log Specification Generation";

    //Pass Name and Number for THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS
    public static final int THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS_NUMBER = LOG_V5SPECIFICATION_GENERATION_PASS_NUMBER + 1;
    public static final String THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS_NAME = "Throw exception for invalid expressions";

    //Pass Name and Number for BIND_PROPERTIES_PASS
    public static final int BIND_PROPERTIES_PASS_NUMBER = THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS_NUMBER + 1;
    public static final String BIND_PROPERTIES_PASS_NAME = "Bind Property Values";

	//Pass Name and Number for V5 Multipart Identifiers and V5 MUNs
    // Declared the same as BIND_PROPERTIES_PASS_NUMBER, it is treated as a parent pass.
	public static final int BIND_V5_IDENTIFIERS_PASS_NUMBER = BIND_PROPERTIES_PASS_NUMBER;
	public static final String BIND_V5_IDENTIFIERS_PASS_NAME = "Bind V5 Multipart Identifiers and V5 MUNs";

    //Pass Name and Number for IDENTIFY_ORIGINAL_DATA_ITEM_PASS
    public static final int IDENTIFY_ORIGINAL_DATA_ITEM_PASS_NUMBER = BIND_PROPERTIES_PASS_NUMBER + 1;
    public static final String IDENTIFY_ORIGINAL_DATA_ITEM_PASS_NAME = "Identify orignial Data Items";

    //Pass Name and Number for REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NAME
	public static final int REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NUMBER = IDENTIFY_ORIGINAL_DATA_ITEM_PASS_NUMBER + 1;
	public static final String REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NAME = "Remove unreferenced V5 Queries and Items";

	//Pass Name and Number for BIND_MODEL_IDENTIFIERS_PASS_NAME
	public static final int BIND_MODEL_IDENTIFIERS_PASS_NUMBER = REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NUMBER + 1;
	public static final String BIND_MODEL_IDENTIFIERS_PASS_NAME = "Bind Model Identifiers";

	//Pass Name and Number for COPY_MODEL_CALCULATION_EXPRESSION_PASS_NUMBER
	public static final int COPY_MODEL_CALCULATION_EXPRESSION_PASS_NUMBER = BIND_MODEL_IDENTIFIERS_PASS_NUMBER + 1;
	public static final String COPY_MODEL_CALCULATION_EXPRESSION_PASS_NAME = "Copy model calculation expression";

	//Pass Name and Number for THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS
	public static final int THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NUMBER = COPY_MODEL_CALCULATION_EXPRESSION_PASS_NUMBER + 1;
	public static final String THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NAME = "Throw exception for invalid query items";

	//Pass Name and Number for  ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS
	public static final int ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NUMBER = THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NUMBER + 1;
	public static final String ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NAME = "Add embedded filters of dimension to V5Query";

	//Pass Name and Number for  VALIDATE_MUN_BINDING_PASS
	public static final int VALIDATE_V5_MUN_BINDING_PASS_NUMBER = ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NUMBER + 1;
	public static final String VALIDATE_V5_MUN_BINDING_NAME = "Validate V5 MUN binding";
	
    //Pass Name and Number for BIND_V5_QUERY_ITEMS_PASS
    public static final int BIND_V5_QUERY_ITEMS_PASS_NUMBER = VALIDATE_V5_MUN_BINDING_PASS_NUMBER + 1;
	public static final String BIND_V5_QUERY_ITEMS_PASS_NAME = "Bind V5 Query Item";

	//Pass Name and Number for IDENTIFY_GROUPED_PROPERTIES_PASS
	public static final int IDENTIFY_GROUPED_PROPERTIES_PASS_NUMBER = BIND_V5_QUERY_ITEMS_PASS_NUMBER + 1;
    public static final String IDENTIFY_GROUPED_PROPERTIES_PASS_NAME = "Identify Grouped Properties";

	/**
	 * The library spans pass numbers from the starting number up to this one, so a new pass placed
	 * after grouped properties must move this bound with it.
	 */
	public static final int HIGHEST_PASS_NUMBER = IDENTIFY_GROUPED_PROPERTIES_PASS_NUMBER;

 //
 // Public Constructor
 //
 public V5BindingTransformationLibrary ( int startingPassNumber )
 {
     // The superclass is given the span of passes this library covers; pass names assigned below
     // must use numbers inside that span.
     super( startingPassNumber, HIGHEST_PASS_NUMBER );

     // Initialize Pass Names
     assignPassName ( CONVERT_SQL_TEXT_TO_AST_PASS_NUMBER,   CONVERT_SQL_TEXT_TO_AST_NAME );
     assignPassName ( CONVERT_STOREDPROCEDURE_TO_AST_PASS_NUMBER,   CONVERT_STOREDPROCEDURE_TO_AST_NAME );
     // The clone pass name is assigned here and again with the other master-detail passes; the
     // second call uses the same number and name.
     assignPassName ( CLONE_MULTIPLE_QRD_QUERY_PASS_NUMBER, CLONE_MULTIPLE_QRD_QUERY_PASS_NAME );

	// Pass Name for InsertCubeCalculatedDefaultMembers pass
	 assignPassName ( INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_PASS_NUMBER, INSERT_CUBE_CALCULATED_DEFAULT_MEMBERS_NAME );

    //
    // Preprocessing portion for translating a textual query into a pseudo model
    // query using sql embedded as data items.
    //
    assignPassName ( CONVERT_V5_EXPRESSION_TO_BINARY_PASS_NUMBER, CONVERT_V5_EXPRESSION_TO_BINARY_PASS_NAME );
    assignPassName ( LOG_V5SPECIFICATION_GENERATION_PASS_NUMBER, LOG_V5SPECIFICATION_GENERATION_PASS_NAME );
    assignPassName ( THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS_NUMBER, THROW_EXCEPTION_FOR_INVALID_EXPRESSIONS_PASS_NAME );

	// Pass Names for BindV5Source
	assignPassName ( BIND_V5_SOURCE_PASS_NUMBER, BIND_V5_SOURCE_PASS_NAME );
	
    // Pass Names for process master-detail link
    assignPassName ( PROCESS_MASTERDETAIL_LINK_PASS_NUMBER, PROCESS_MASTERDETAIL_LINK_PASS_NAME );

    // Pass Names for SetMasterDetailLinkRelationships,
    assignPassName ( SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NUMBER, SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NAME );

    // Pass Names for create master detail link filter
    assignPassName ( CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NUMBER, CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NAME );

    // Pass Names for Transform replan detail query
    assignPassName ( TRANSFORM_REPLAN_DETAILQUERY_PASS_NUMBER, TRANSFORM_REPLAN_DETAILQUERY_PASS_NAME );

    //Pass name for BIND_PROPERTIES_PASS
    assignPassName ( BIND_PROPERTIES_PASS_NUMBER, BIND_PROPERTIES_PASS_NAME );

    // Pass Names for binding the SQL query and the query subject
    assignPassName ( BIND_V5_SQLQUERY_PASS_NUMBER, BIND_V5_SQLQUERY_PASS_NAME );
    assignPassName ( BIND_V5_QUERYSUBJECT_PASS_NUMBER, BIND_V5_QUERYSUBJECT_PASS_NAME );

    // Pass Names for stored procedure and sql query are same as in Binder
    SQLBinder.getPassNames( this,  BIND_V5_QUERYSUBJECT_PASS_NUMBER );

    // Only on pass name is needed even though multiple passes do the MUN binding
    assignPassName( BIND_V5_IDENTIFIERS_PASS_NUMBER, BIND_V5_IDENTIFIERS_PASS_NAME );

    // Pass name for IDENTIFY_ORIGINAL_DATA_ITEM_PASS
    assignPassName ( IDENTIFY_ORIGINAL_DATA_ITEM_PASS_NUMBER, IDENTIFY_ORIGINAL_DATA_ITEM_PASS_NAME );

    //Pass name for BIND_V5_QUERY_ITEMS_PASS
    assignPassName ( BIND_V5_QUERY_ITEMS_PASS_NUMBER, BIND_V5_QUERY_ITEMS_PASS_NAME );

    //
    // Preprocessing portion for translating a v5 query into a model query.
    //
	assignPassName ( ADD_REQUEST_QUERY_HINT_GOVERNORS_PASS_NUMBER, ADD_REQUEST_QUERY_HINT_GOVERNORS_PASS_NAME );
    assignPassName ( SET_SINGLE_QUERY_MDLINK_PASS_NUMBER, SET_SINGLE_QUERY_MDLINK_PASS_NAME );
    assignPassName ( CLONE_MULTIPLE_QRD_QUERY_PASS_NUMBER, CLONE_MULTIPLE_QRD_QUERY_PASS_NAME );
    assignPassName ( CREATE_SUBQUERY_PASS_NUMBER, CREATE_SUBQUERY_PASS_NAME );
    assignPassName ( PROCESS_MASTERDETAIL_LINK_PASS_NUMBER, PROCESS_MASTERDETAIL_LINK_PASS_NAME );
    assignPassName ( SET_SINGLE_QUERY_MDLINK_QUERIES_PASS_NUMBER, SET_SINGLE_QUERY_MDLINK_QUERIES_PASS_NAME );
    assignPassName ( SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NUMBER, SET_MASTERDETAIL_LINK_RELATIONSHIPS_PASS_NAME );
    assignPassName ( CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NUMBER, CREATE_MASTER_DETAIL_LINK_FILTER_PASS_NAME );
    assignPassName ( IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NUMBER, IDENTIFY_REFERENCED_QUERIES_ITEMS_PASS_NAME );
    assignPassName ( REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NUMBER, REMOVE_UNREFERENCED_QUERIES_ITEMS_PASS_NAME );

    //Pass Names for BIND_MODEL_IDENTIFIERS_PASS
    assignPassName ( BIND_MODEL_IDENTIFIERS_PASS_NUMBER, BIND_MODEL_IDENTIFIERS_PASS_NAME );
	
	//Pass Names for COPY_MODEL_CALCULATION_EXPRESSION_PASS
	assignPassName ( COPY_MODEL_CALCULATION_EXPRESSION_PASS_NUMBER, COPY_MODEL_CALCULATION_EXPRESSION_PASS_NAME );	
	
    //Pass name for THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS
    assignPassName ( THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NUMBER, THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NAME );
    
	//Pass name for  ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS
	assignPassName ( ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NUMBER, ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NAME );

	//Pass name for  VALIDATE_MUN_BINDING_PASS
    assignPassName ( VALIDATE_V5_MUN_BINDING_PASS_NUMBER, VALIDATE_V5_MUN_BINDING_NAME );
    
    // Pass name for IDENTIFY_GROUPED_PROPERTIES_PASS
    assignPassName ( IDENTIFY_GROUPED_PROPERTIES_PASS_NUMBER, IDENTIFY_GROUPED_PROPERTIES_PASS_NAME );
 }

 //
 // Inner class implementation of getTransformations
 //
 protected void buildTransformationLibrary (  )
 {
     Transformation transformation = null;

    //
    // Preprocessing pass for converting sql text into sql ast
    //
    transformation = new ConvertSqlTextToAST();
    transformations.add( transformation );

    // Its pass is one past the SQL-to-AST pass, which is the replan pass plus 2, so it shares a
    // number with the stored procedure conversion.
    transformation = new ExtractCrossJoinIntoProduct( CONVERT_SQL_TEXT_TO_AST_PASS_NUMBER + 1 );
    transformations.add( transformation );

	//
	// Preprocessing pass for converting stored procedure into ast
	//
	transformation = new ConvertStoredProcedureToAST();
	transformations.add( transformation );
	
	// Insert Cube calculated default members transformation add
	transformation = new InsertCubeCalculatedDefaultMembers();
	transformations.add( transformation );

    //
    // Preprocessing pass for converting V5 expressions to binary
    //
    transformation = new ConvertV5ExpressionToBinary();
    transformations.add( transformation );

	//
	// Preprocessing pass for log specification generation.
	//
	transformation = new LogV5SpecificationGeneration();
	transformations.add( transformation );

    //
    // Preprocessing pass to throw syntax errors during validate
    //
    transformation = new ThrowExceptionsForSyntaxErrorsDuringValidate();
    transformations.add( transformation );

    transformation = new ThrowExceptionForInvalidAggregate();
    transformations.add( transformation );
	
    //
    // Preprocessing pass for bind V5 source.
    //
	transformation = new BindV5Source();
	transformations.add( transformation );
	
    //
    // Preprocessing pass for binding the SQL query to data item.
    //
    transformation = new BindV5SqlQuery();
    transformations.add( transformation );

    //
    // Preprocessing pass for binding the V5 Querysubject
    //
    transformation = new BindV5QuerySubject();
    transformations.add( transformation );

    // Bind XML text into V5 AST.
    // Please note it has to follow BindV5QuerySubject such that
    // the query can be inserted to query set.
    transformation = new BindV5XmlQuery();
    transformations.add( transformation );

	// Pass for binding SQL paramaters to queries.
    transformations.addAll( SQLBinder.getTransformations( BIND_V5_QUERYSUBJECT_PASS_NUMBER ) );
	
	//
    // Bind v5 multipartidentifier to model query item.
    //
	int[] dependentPasses = { BIND_MODEL_IDENTIFIERS_PASS_NUMBER, ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NUMBER };
	transformation = new BindV5MultiPartIdentifierToModel( dependentPasses );
    transformations.add( transformation );

    // Check security for the identifiers bound to the model
    transformation = new CheckSecurityForModelBoundIdentifiers( dependentPasses.clone() );
    transformations.add( transformation );

    // Invalid item detection depends on the pass that throws for invalid query items, so it runs
    // only once that pass has run.
    int[] dependentPasses334 = { THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NUMBER };
    transformation = new ThrowExceptionForInvalidQueryItems( dependentPasses334 );
    transformations.add(transformation);

	transformation = new AddEmbeddedFiltersOfDimensionToV5Query();
    transformations.add( transformation );
	
	// Runs after ThrowExceptionForInvalidQueryItems, as the metadata model node must exist after binding to model.
	int[] dependentPassesOfNormativeMetadataResolution = {THROW_EXCEPTION_FOR_INVALID_QUERY_ITEM_PASS_NUMBER };
    transformation = new UpdateV5GenericFunctionDatatype( dependentPassesOfNormativeMetadataResolution );
    transformations.add( transformation );
	
    // Pass for binding V5 item references
    dependentPasses = new int [] { BIND_V5_QUERYSUBJECT_PASS_NUMBER, BIND_V5_IDENTIFIERS_PASS_NUMBER };
    transformation = new BindV5ItemReferences( dependentPasses );
    transformations.add( transformation );
    
	 // Pass for binding V5 data item reference.
    // DataItem as it is the use of alias ref after defining it in the slicer.
    transformation = new BindV5DataItemReferences();
    transformations.add( transformation );
	
	// Reorganize the parameter in dimension function from V5MemberParameter to V5Parameter
    transformation = new ConvertV5MemberParameterToV5Parameter();
    transformations.add( transformation );

    // Pass for binding V5 member unique names
	int [] dependentPassForMUSTUniqueName = new int[] { BIND_MODEL_IDENTIFIERS_PASS_NUMBER, ADD_EMBEDDEDFILTERS_OF_DIM_TO_V5QUERY_PASS_NUMBER };
    transformation = new BindV5MemberUniqueName( dependentPassForMUSTUniqueName );
    transformations.add( transformation );

    // Pass for binding V5 value unique name.
    // This can binding ahead MUN binding, that may let the aeMember Node be found.
	// But that may have trouble to determine the invalid case of [Product Brand].[Product Color]
    dependentPassForMUSTUniqueName = new int[] { BIND_MODEL_IDENTIFIERS_PASS_NUMBER };
    transformation = new BindV5ValueUniqueName( dependentPassForMUSTUniqueName );
    transformations.add( transformation );
    
    // Pass to expand named set
    transformation = new ExpandEssbaseNamedSetMultiPartIdentifier ();
    transformations.add(transformation);

    // ExpandRolapNamedSetMultiPartIdentifier should run after CheckSecurityForModelBoundIdentifiers as it uses model query info.
    transformation = new ExpandRolapNamedSetMultiPartIdentifier ();
    transformations.add(transformation);

	// Validate whether the mun binding is succesful.
	transformation = new ValidateMUNBinding();
	transformations.add(transformation);
	
	// V5 query items
    // Set Value set detail property for the prompt pages queries
    transformation = new SetValueSetDetailProperty();
    transformations.add( transformation );

    // Set Data item detail property for the prompt pages queries
    transformation = new SetDataItemDetailProperty();
    transformations.add (transformation );

    // Set custom format for attribute/mun
    // This should take place before the column of data item to be removed.
    transformation = new SetDataItemCustomFormatProperty();
    transformations.add( transformation );

    // Bind V5 master detail link
    // Set single query master detail link pass
    transformation = new SetSingleQueryMasterDetailLink();
    transformations.add( transformation );

    // Clone the query to QRD if it is used by a multiple QRDs pass
    // Clone and rebind need to happen BEFORE create subquery, because it must rebind
    // references with a source inside the QRD, and then create subquery pass will create a subquery
    // if needed
    transformation = new CloneQueryUsedByMultipleQRDs();
    transformations.add( transformation );

    // Create subquery if a query is referenced by other query, join, union or subquery pass
    transformation = new CreateSubquery();
    transformations.add( transformation );

    // Processing master detail link
    transformation = new ProcessMasterDetailLinks();
    transformations.add( transformation );

	// Set single query master detail cloned queries pass
    transformation = new SetSingleQueryMasterDetailQueries();
    transformations.add( transformation );

	// Set the master and detail link relationship pass
    transformation = new SetMasterDetailLinkRelationships();
    transformations.add( transformation );

    // Create a filter with prompt in the detail query if needed pass
    transformation = new CreateMasterDetailLinkFilter();
    transformations.add( transformation );

    // Sap Variable
    transformation = new AddSAPHierarchyVariableMembersSlicer();
    transformations.add( transformation );
    
    // Convert V5Query to a replan detail query for replanning
    transformation = new PrepareReplanDetailQuery();
    transformations.add( transformation );
    
    // Add request query hint into governors
    transformation = new AddRequestQueryHintIntoGovernors();
    transformations.add( transformation );

    //
    // Pass for binding model information in the query to report item.
    //
    int[] dependentPasses1 = { BIND_MODEL_IDENTIFIERS_PASS_NUMBER};
    transformation = new ExpandModelCalculations( dependentPasses1 );
    transformations.add( transformation );

    // Expand model items in selection, having and at clauses, before Identify original data items.
    // The reason for having this pass here and ExpandModelItems name of traversor is that it contain the logic of Expand Model Calculations
    // as well, and hence ExpandModelCalculations pass is kept intact.
    transformation = new ExpandModelItemsInSelectiontHavingAtClause();
    transformations.add( transformation );

    // Pass ExpandModelFilters
    transformation = new ExpandModelFilters();
    transformations.add( transformation );

    // Expand Moser calculated member.
    transformation = new ExpandMoserCalculatedMember();
    transformations.add( transformation );
	
	// Expand Moser time period
    transformation = new ExpandMoserTimePeriod();
    transformations.add( transformation );

    // Expand query item of sql query subject to bind it to report queries.
    transformation = new ExpandQueryItemOfQuerySubject();
    transformations.add( transformation );

    // Identify original data items pass
    transformation = new IdentifyOriginalDataItems();
    transformations.add( transformation );

    //
    // Pass for removing unreferenced v5 queries and query items.
    //
    transformation = new IdentifyQueriesAndItemsReferencedByQRD();
    transformations.add( transformation );

    transformation = new RemoveUnreferencedQueries();
    transformations.add( transformation );

    transformation = new RemoveUnreferencedDataItems();
    transformations.add( transformation );

    // Convert from Generic to SetOperation and set expression
    transformation = new ConvertGenericToGenericSet();
    transformations.add( transformation );

	transformation = new ResolveV5ParameterMetadata();
	transformations.add( transformation );

    transformation = new IdentifyGroupedProperties();
    transformations.add( transformation );

    // Normalize case expression, which cannot run before Determine aggregatable data item because all parents must
    // known for determine whether the data items are aggregatable.
    int[] dependentPasses2 = { IDENTIFY_GROUPED_PROPERTIES_PASS_NUMBER };
    transformation = new RefineCaseExpression( dependentPasses2 );
    transformations.add( transformation );

    // Normalize If Then Else expression, which cannot run before Determine aggregatable data item because all parents must
    // known for determine whether the data items are aggregatable.
    int[] dependentPasses3 = { IDENTIFY_GROUPED_PROPERTIES_PASS_NUMBER };
    transformation = new RefineIfThenElseExpression( dependentPasses3 );
    transformations.add( transformation );
	    
	// Copy model calculation expressions
	int[] dependentPasses4 = { COPY_MODEL_CALCULATION_EXPRESSION_PASS_NUMBER };
    transformation = new CopyModelCalculationExpressions( dependentPasses4 );
	transformations.add( transformation );

    // Moser metadata normalization 
    transformation = new NormalizeMoserMetadata();
    transformations.add( transformation );
	
    // Pass to set isDirectQueryExecutionProcessing attribute as true for readAccessTMR, 
    // so that later on in case of tm1 essbase connection 
    // tm1 internal MDX will not be added to the query.
    transformation = new SetTMRDirectQueryProcessing();
    transformations.add( transformation );

    // Decompose relative time calculation
    transformation = new DecomposeRelativeTimeCalculation();
    transformations.add( transformation );
 }
}
