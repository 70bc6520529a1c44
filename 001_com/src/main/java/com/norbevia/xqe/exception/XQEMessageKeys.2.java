package com.norbevia.xqe.exception;

public class XQEMessageKeys {

    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        public MessageKey0Param(String key) {
            super(key);
        }
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
        public MessageKey1Param(String key) {
            super(key);
        }
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
        public MessageKey2Param(String key) {
            super(key);
        }
    }

    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
        public MessageKey3Param(String key) {
            super(key);
        }
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
        public MessageKey4Param(String key) {
            super(key);
        }
    }

    public static final IMessageKey.Param1 PLN_InvalidExpressionInItem = 
        new MessageKey1Param("PLN_InvalidExpressionInItem");

    /* Unsupported metadata type {0} on query item {1}. */
    public static final IMessageKey.Param2 PLN_UnsupportedMetadataType = 
        new MessageKey2Param("PLN_UnsupportedMetadataType");

    public static final IMessageKey.Param0 PLN_InvalidAggregateInGroupingElementList =
        new MessageKey0Param("PLN_InvalidAggregateInGroupingElementList");

    public static final IMessageKey.Param2 PLN_InvalidTupleFunctionParametersSameHierarchy =
        new MessageKey2Param("PLN_InvalidTupleFunctionParametersSameHierarchy");

    /* Do not call method on a node that is not a named set. */
    public static final IMessageKey.Param0 PLN_DoNotCallMethodOnNonNamedSet = 
        new MessageKey0Param("PLN_DoNotCallMethodOnNonNamedSet");
    /* Failed to get dimension from a named set. */
    public static final IMessageKey.Param0 PLN_FailGetNamedSetDimension = 
        new MessageKey0Param("PLN_FailGetNamedSetDimension");
    /* Invalid query cube wrapper. */
    public static final IMessageKey.Param0 PLN_InvalidCubeWrapper = 
        new MessageKey0Param("PLN_InvalidCubeWrapper");
    /* Unsupported grouping operator */
    public static final IMessageKey.Param0 PLN_UnsupportedGroupingOperator = 
    	new MessageKey0Param("PLN_UnsupportedGroupingOperator");
    /* Unsupported join operator {0} specified by parameter {1}. 
     * This occurs when it is not possible to properly qualify a literal join 
     *  expression.*/
    public static final IMessageKey.Param2 PLN_UnsupportedJoinByRelationalPlanning = 
    	new MessageKey2Param("PLN_UnsupportedJoinByRelationalPlanning");
    public static final IMessageKey.Param1 PLN_OuterJoinCannotBeGenerated = 			            			            
		new MessageKey1Param("PLN_OuterJoinCannotBeGenerated");
   
    /* Properties, sets of properties and the default measure can only be requested from a dimension with a dimension view. */
    public static final IMessageKey.Param0 PLN_UnsupportedDMRSubQuery = 
    		new MessageKey0Param("PLN_UnsupportedDMRSubQuery");
    /* Data items based on objects other than measures, attributes and levels are not supported over multiple hierarchies in a multidimensional query. */
    public static final IMessageKey.Param1 PLN_UnsupportedMultidimensionalDataItem =
    	new MessageKey1Param("PLN_UnsupportedMultidimensionalDataItem");
    /* To produce {0} with {1}, data must be split into multiple queries. Remove dependencies between nested and non-nested parts of the query. */
    public static final IMessageKey.Param2 PLN_InvalidUseOfNestedSet = 
            	new MessageKey2Param("PLN_InvalidUseOfNestedSet");
    public static final IMessageKey.Param1 PLN_CircularReferenceInSubQueries = 
    	new MessageKey1Param("PLN_CircularReferenceInSubQueries");
    public static final IMessageKey.Param1 PLN_LoopInQuery =
    	new MessageKey1Param("PLN_LoopInQuery");
    public static final IMessageKey.Param2 PLN_LoopInExpression = 
    	new MessageKey2Param("PLN_LoopInExpression");
    /* DISTINCT is not supported for measures in report {0}.*/
    public static final IMessageKey.Param1 PLN_UnsupportedDistinct =
        new MessageKey1Param("PLN_UnsupportedDistinct");
    public static final IMessageKey.Param2 PLN_UnsupportedAggregationNonMeasureDataItem =
        new MessageKey2Param("PLN_UnsupportedAggregationNonMeasureDataItem");
    public static final IMessageKey.Param0 PLN_CouldNotResolveWindowRefs =
        new MessageKey0Param("PLN_CouldNotResolveWindowRefs");
    public static final IMessageKey.Param0 PLN_MissingArgumentForAggFunc =
        new MessageKey0Param("PLN_MissingArgumentForAggFunc");
    /* Query item {0} is not associated with any row and column determinants.*/
    public static final IMessageKey.Param1 PLN_QueryItemNotReferencedAnyDeterminants =
            new MessageKey1Param("PLN_QueryItemNotReferencedAnyDeterminants");
    public static final IMessageKey.Param1 PLN_InvalidV5SummaryFunctionSubType =
        new MessageKey1Param("PLN_InvalidV5SummaryFunctionSubType");
    /* Missing argument for moving function.*/
    public static final IMessageKey.Param0 PLN_MissingArgumentForMovingFunc =
        new MessageKey0Param("PLN_MissingArgumentForMovingFunc");
    /* Invalid except expression.*/
    public static final IMessageKey.Param0 PLN_InvalidExceptExpr =
        new MessageKey0Param("PLN_InvalidExceptExpr");
    public static final IMessageKey.Param1 PLN_InvalidReturnDataType =
            new MessageKey1Param("PLN_InvalidReturnDataType");
    public static final IMessageKey.Param1 PLN_AggregateAutomaticNotResolved =
            new MessageKey1Param("PLN_AggregateAutomaticNotResolved");    
    public static final IMessageKey.Param1 PLN_PartitionByNotAllowed =
            new MessageKey1Param("PLN_PartitionByNotAllowed");
    public static final IMessageKey.Param1 PLN_OrderByNotAllowed =
        new MessageKey1Param("PLN_OrderByNotAllowed");
    public static final IMessageKey.Param1 PLN_WindowFrameNotAllowed =
        new MessageKey1Param("PLN_WindowFrameNotAllowed");
    
    public static final IMessageKey.Param0 PLN_UserDefinedSQLDeniedCapability =
    	new MessageKey0Param("PLN_UserDefinedSQLDeniedCapability");
    
    /* Package {0} is invalid.*/
    public static final IMessageKey.Param1 PLN_InvalidPackage =
    	new MessageKey1Param("PLN_InvalidPackage");
    
    public static final IMessageKey.Param1 PLN_UnsupportedAggregationNonMeasureDataItemNoContext =
            new MessageKey1Param("PLN_UnsupportedAggregationNonMeasureDataItemNoContext");
    
    public static final IMessageKey.Param1 PLN_LoopInModel = 
		new MessageKey1Param("PLN_LoopInModel");
    
    public static final IMessageKey.Param0 PLN_UnsupportedSummaryFilterAndLowerSolveOrderCalc = 
        new MessageKey0Param("PLN_UnsupportedSummaryFilterAndLowerSolveOrderCalc");
    /* Invalid comparison expression. */
    public static final IMessageKey.Param1 PLN_InvalidComparisonExpression =
        new MessageKey1Param("PLN_InvalidComparisonExpression");
    /* The Filter within Scope on non grouped item is not supported for report {0}.*/
    public static final IMessageKey.Param1 PLN_UnsupportedSummaryFilterScopeOnNonGroupedItem = 
        new MessageKey1Param("PLN_UnsupportedSummaryFilterScopeOnNonGroupedItem");
    /* The Filter within scope to Calculation is not supported for report {0} */
    public static final IMessageKey.Param1 PLN_UnsupportedSummaryFilterScopeToCalc = 
        new MessageKey1Param("PLN_UnsupportedSummaryFilterScopeToCalc");

    public static final IMessageKey.Param0 PLN_UnsupportedReAggregation = 
        new MessageKey0Param("PLN_UnsupportedReAggregation");
    
    public static final IMessageKey.Param1 PLN_HierarchyDoesNotRollup =
        new MessageKey1Param("PLN_HierarchyDoesNotRollup");

    public static final IMessageKey.Param0 PLN_UnsupportedSAPModel =
        new MessageKey0Param("PLN_UnsupportedSAPModel");
 
    /* Summary filter on query based report is not supported */
    public static final IMessageKey.Param0 PLN_UnsupportedSummaryFilterOnSingleQueryMasterDetail =
            new MessageKey0Param("PLN_UnsupportedSummaryFilterOnSingleQueryMasterDetail");
    /* Fail to correctly generate aggregation within non detail context for report {0}. */
    public static final IMessageKey.Param1 PLN_AggregateWithinNonDetail =
            new MessageKey1Param("PLN_AggregateWithinNonDetail");
    
    /* Cannot link parameters {0} and {1} because they define prompts with conflicting datatypes. 
     * A parameter cannot be linked to parameters with different datatypes.*/
    public static final IMessageKey.Param3 PLN_PromptWithConflictingDataTypes = 
    	new MessageKey3Param("PLN_PromptWithConflictingDataTypes");
    
    public static final IMessageKey.Param0 PLN_UnsupportedAlternateMeasureIntersectingWDSummary =
        new MessageKey0Param("PLN_UnsupportedAlternateMeasureIntersectingWDSummary");
    
    public static final IMessageKey.Param0 PLN_InvalidArgumentForRoleValueFunction =
        new MessageKey0Param("PLN_InvalidArgumentForRoleValueFunction");
    
    public static final IMessageKey.Param4 PLN_InvalidCoercionNoDataItem = 
        new MessageKey4Param("PLN_InvalidCoercionNoDataItem");
    
    public static final IMessageKey.Param0 PLN_UnsupportedDMRDetailFilter =
        new MessageKey0Param("PLN_UnsupportedDMRDetailFilter");
	/* Leftover parameter {0} encountered with datatype {1}. Expected datatype {2}. */
    public static final IMessageKey.Param3 PLN_InvalidPromptDataType =
        new MessageKey3Param("PLN_InvalidPromptDataType");
    /* RQP query operation encountered invalid ({0}/{1}) combination.*/
    public static final IMessageKey.Param2 PLN_InvalidQueryOperation =
        new MessageKey2Param("PLN_InvalidQueryOperation");
    
    public static final IMessageKey.Param1 PLN_UnsupportedInExpression =
        new MessageKey1Param("PLN_UnsupportedInExpression");
    
    public static final IMessageKey.Param2 PLN_HierarchyLevelOrderIsBroken = 
        new MessageKey2Param("PLN_HierarchyLevelOrderIsBroken");
    
    public static final IMessageKey.Param3 PLN_IncompatibleDataTypesInSetOperation =
        new MessageKey3Param("PLN_IncompatibleDataTypesInSetOperation");

    /* On single query: unable to use OLAP aggregates on relational and SAP BW dimensionally modeled relational data sources. You can only use OLAP aggregates on OLAP data sources.*/
    public static final IMessageKey.Param1 PLN_UnsupportedOLAPOnRelStyle =
       new MessageKey1Param("PLN_UnsupportedOLAPOnRelStyle");
    public static final IMessageKey.Param1 PLN_UnsupportedOLAPOnRelStyleMeasureAttribute =
       new MessageKey1Param("PLN_UnsupportedOLAPOnRelStyleMeasureAttribute");
    public static final IMessageKey.Param0 PLN_UnsupportedOLAPOnRelStyleSlicer =
        new MessageKey0Param("PLN_UnsupportedOLAPOnRelStyleSlicer");
    
    public static final IMessageKey.Param1 PLN_UnsupportedNonGroupedColumn =
        new MessageKey1Param("PLN_UnsupportedNonGroupedColumn");
    
    public static final IMessageKey.Param0 PLN_UnsupportedStandardAggregateNesting =
        new MessageKey0Param("PLN_UnsupportedStandardAggregateNesting");
	/* [{0}]Filter within summary using 'Exclude' domain type with an inverse filter is not supported.*/
    public static final IMessageKey.Param1 PLN_SummaryFilterInverseNesting =
            new MessageKey1Param("PLN_SummaryFilterInverseNesting");
    
    public static final IMessageKey.Param1 PLN_SummaryFilterOverlappingNesting =
            new MessageKey1Param("PLN_SummaryFilterOverlappingNesting");
    
    public static final IMessageKey.Param1 PLN_WithinSetMultipleOperands =
            new MessageKey1Param("PLN_WithinSetMultipleOperands");
	/* Topcount/bottomcount/topsum/bottomsum/toppercent/bottompercent argument not allowed to
     * contain mixed hierarchy types
     * {0}*/
    public static final IMessageKey.Param2 PLN_TopBottomTwoArgs = 
            new MessageKey2Param("PLN_TopBottomTwoArgs");
    
    public static final IMessageKey.Param1 PLN_AggregateOverHigherLevelAggregate =
        new MessageKey1Param("PLN_AggregateOverHigherLevelAggregate");
    
    /* Report specification is not compatible with the selected report version. */
    public static final IMessageKey.Param1 PLN_IncompatibleV5VersionFeature =
        new MessageKey1Param("PLN_IncompatibleV5VersionFeature");
    
    /* Failed to expand the 
     * dynamic named set {0} because filter, 
     * calculation expression or sort is 
     * defined on one of its members.*/
    public static final IMessageKey.Param2 PLN_FailedToExpandNamedSet =
        new MessageKey2Param("PLN_FailedToExpandNamedSet");
    
    /* Unable to reference to item {0}. 
     * Multipart identifiers must be in the form of: 
     * query name[.query item name].*/
    public static final IMessageKey.Param1 PLN_UnableToReplaceBoundMultipartID =
        new MessageKey1Param("PLN_UnableToReplaceBoundMultipartID");
    public static final IMessageKey.Param2 PLN_IncompatibleMembers =
        new MessageKey2Param("PLN_IncompatibleMembers");
    
    public static final IMessageKey.Param4 PLN_InvalidHierarchyDistributionOnEdge =
        new MessageKey4Param("PLN_InvalidHierarchyDistributionOnEdge");
    
    public static final IMessageKey.Param2 PLN_RoleNotFound =
        new MessageKey2Param("PLN_RoleNotFound");
    
    public static final IMessageKey.Param1 PLN_RootMemberNotDefined =
        new MessageKey1Param("PLN_RootMemberNotDefined");
    
    /* The detail filter on member function 
     * is not supported when uses Not with , /=,  */
    public static final IMessageKey.Param0 PLN_UnsupportedMemberDetailFilterUsingNot =
        new MessageKey0Param("PLN_UnsupportedMemberDetailFilterUsingNot");
    
    /* Hierarchy {0} has manual "All" member defined with calculation. This is not supported for a data source with a dimensional model. You might be able to work around this if the manual "All" member does not have calculation.
     */
    public static final IMessageKey.Param1 PLN_DMRHierarchyMissingManualAllMember =
        new MessageKey1Param("PLN_DMRHierarchyMissingManualAllMember");
    
    /* Mixing dimensions with measure expressions is not allowed. Dimension item {0} in a detail/aggregate column uses a measure expression condition.*/
    public static final IMessageKey.Param1 PLN_UnsupportedMeasureSetExpressionInDetailColumn =
        new MessageKey1Param("PLN_UnsupportedMeasureSetExpressionInDetailColumn");
    
    public static final IMessageKey.Param0 PLN_InvalidEmptySetExpression =
        new MessageKey0Param("PLN_InvalidEmptySetExpression");
    
    public static final IMessageKey.Param1 PLN_InvalidEmptySetExpressionInItem =
        new MessageKey1Param("PLN_InvalidEmptySetExpressionInItem");
    
    public static final IMessageKey.Param0 PLN_InvalidEmptySetExpressionInDetailFilter =
        new MessageKey0Param("PLN_InvalidEmptySetExpressionInDetailFilter");
    
    public static final IMessageKey.Param0 PLN_InvalidMutiHierSetExpression =
        new MessageKey0Param("PLN_InvalidMutiHierSetExpression");
    
    public static final IMessageKey.Param1 PLN_InvalidMutiHierSetExpressionInItem =
        new MessageKey1Param("PLN_InvalidMutiHierSetExpressionInItem");
    
    public static final IMessageKey.Param0  PLN_InvalidMutiHierSetExpressionInDetailFilter =
        new MessageKey0Param("PLN_InvalidMutiHierSetExpressionInDetailFilter");
    
    /* DataSource {0} not found.*/
    public static final IMessageKey.Param1 PLN_DataSourceNotFound =
        new MessageKey1Param("PLN_DataSourceNotFound");
    public static final IMessageKey.Param0 PLN_UnqualifiedNativeSQL =
            new MessageKey0Param("PLN_UnqualifiedNativeSQL");
    public static final IMessageKey.Param0 PLN_UnsupportedBooleanValueExpressionIAsQueryItem    =
            new MessageKey0Param("PLN_UnsupportedBooleanValueExpressionIAsQueryItem");

    /* Attribute {0} if the aggregate function {1} does not apply to the values returned.*/
    public static final IMessageKey.Param2 PLN_NonCompatibleAggregateAttributeWithMeasureExpression =
            new MessageKey2Param("PLN_NonCompatibleAggregateAttributeWithMeasureExpression");
    
    public static final IMessageKey.Param1 PLN_QuerySubjectAsViewMultiFactNotSupported =
            new MessageKey1Param("PLN_QuerySubjectAsViewMultiFactNotSupported");

    public static final IMessageKey.Param1 PLN_UnsupportedAggregateExpressionToMultiFactQuery =
            new MessageKey1Param("PLN_UnsupportedAggregateExpressionToMultiFactQuery");
    
    public static final IMessageKey.Param1 PLN_IncompatibleDatatypesInCaseLookup =
            new MessageKey1Param("PLN_IncompatibleDatatypesInCaseLookup");
    
    /* Parameter {1} in query {0} is a cube hierarchy member filter or an empty set expression parameter map that cannot be linked to a parameter for multiple models. Both parameters must target the native cube model. 
     * 
     */
    public static final IMessageKey.Param2 PLN_InvalidModelInParameter1 = 
        new MessageKey2Param("PLN_InvalidModelInParameter1");
    
    /* Parameter {0} is not in the scope of the selected model .
     */
    public static final IMessageKey.Param1 PLN_InvalidModelInParameter2 = 
        new MessageKey1Param("PLN_InvalidModelInParameter2");
    
    /* Detail Filter on linked dimensions {0} and {1} from different model not supported */
    public static final IMessageKey.Param2 PLN_UnsupportedDifferentDimMasterDetailLink =
            new MessageKey2Param("PLN_UnsupportedDifferentDimMasterDetailLink");
    
    public static final IMessageKey.Param2 PLN_AggregationTypeNone =
            new MessageKey2Param("PLN_AggregationTypeNone");
    public static final IMessageKey.Param1 PLN_UnsupportedParentChildMDF =
        new MessageKey1Param("PLN_UnsupportedParentChildMDF");
    
    /* Unsupported large reports with same hierarchies on both rows and columns */
    public static final IMessageKey.Param0 PLN_UnsupportedLargeReportSameHierarchyRowCol =
            new MessageKey0Param("PLN_UnsupportedLargeReportSameHierarchyRowCol");
    
    /* Unsupported detail filter with incompatible nestings to hierarchies */
    public static final IMessageKey.Param1 PLN_UnsupportedIncompatipleNestingSameHierarchy =
            new MessageKey1Param("PLN_UnsupportedIncompatipleNestingSameHierarchy");

    /* Unsupported Master detail setting with multi-edges and measures in the detail */
    public static final IMessageKey.Param0 PLN_UnsupportedMeasureMultiEdges =
            new MessageKey0Param("PLN_UnsupportedMeasureMultiEdges");
    
    public static final IMessageKey.Param1 PLN_UnsupportedSameHierarchyMultiEdges =
            new MessageKey1Param("PLN_UnsupportedSameHierarchyMultiEdges");
    
    /* "Invalid Union Members" */
    public static final IMessageKey.Param0 PLN_InvalidUnionMembers =
                    new MessageKey0Param("PLN_InvalidUnionMembers");

    /* Unsupported Master detail setting using complex filter defined on related hierarchies */
    public static final IMessageKey.Param1 PLN_UnsupportedComplexFilterWithHMDF =
            new MessageKey1Param("PLN_UnsupportedComplexFilterWithHMDF");
    
    /* Report {0} was created in a later version. Version {1} is required to view or modify it. */
    public static final IMessageKey.Param2 PLN_ModelUpgradeRequired =
            new MessageKey2Param("PLN_ModelUpgradeRequired");
    
    public static final IMessageKey.Param3 PLN_UnsupportedMultiLevelOverlap =
            new MessageKey3Param("PLN_UnsupportedMultiLevelOverlap");
    
    /* Unsupported Summary detail column with non fact and non projected children {0}*/
    public static final IMessageKey.Param1 PLN_UnsupportedReportSummaryHasNonFactChildren =
        new MessageKey1Param("PLN_UnsupportedReportSummaryHasNonFactChildren");
    
    public static final IMessageKey.Param0 PLN_GroupByNotAllowed =
        new MessageKey0Param("PLN_GroupByNotAllowed");
    
    /* Unexpected result 
     * while fetching query {0} from model {1}. Parameter {2} may be null.*/
    public static final IMessageKey.Param3 PLN_QueryNotFound =
        new MessageKey3Param("PLN_QueryNotFound");
    
    /* Rollup aggregate function is not supported Report {0}.*/
    public static final IMessageKey.Param1 PLN_UnsupportedRollUpAggregateInMDX =
        new MessageKey1Param("PLN_UnsupportedRollUpAggregateInMDX");
    /* Master detail relationship created between detail columns and parent measures for query subjects {0} and {1} is not supported. */
    public static final IMessageKey.Param2 PLN_DetailFlagOnMeasureNotSupported =
        new MessageKey2Param("PLN_DetailFlagOnMeasureNotSupported");
    
    public static final IMessageKey.Param2 PLN_UnsupportedORFilterReferencingNonProjHierarchy =
    	new MessageKey2Param("PLN_UnsupportedORFilterReferencingNonProjHierarchy");
    
    /* Invalid N to N relationship for master detail processing.*/
    public static final IMessageKey.Param2 PLN_IllegalN2NRelationship =
            new MessageKey2Param("PLN_IllegalN2NRelationship");
    
    /* Detail filter with hierarchy {0} (in model {1}) that is not compatible with hierarchy {2} in the multi-select report is not supported.*/
    public static final IMessageKey.Param3 PLN_IncompatibleHierarchiesDetailFilter =
        new MessageKey3Param("PLN_IncompatibleHierarchiesDetailFilter");
    /* Unsupported dimension only queries found by relating attribute to dimension for entity {0}.*/
    public static final IMessageKey.Param1 PLN_UnsupportedDimOnly_NoFactStreamForAllEntities =
			new MessageKey1Param("PLN_UnsupportedDimOnly_NoFactStreamForAllEntities");
    
    /* Attribute {0} based on measure {1} if the aggregate function {2} does not apply to the values returned*/
    public static final IMessageKey.Param3 PLN_AggregateCannotBeApplied2 =
        new MessageKey3Param("PLN_AggregateCannotBeApplied2");

    /* Disabled*/
    public static final IMessageKey.Param0 PLN_MetadataCallbackReason_MetadataCallbackDisabled =
        new MessageKey0Param("PLN_MetadataCallbackReason_MetadataCallbackDisabled");
    /* No query subject*/
    public static final IMessageKey.Param4 PLN_MetadataCallbackReason_noQuerySubject =
            new MessageKey4Param("PLN_MetadataCallbackReason_noQuerySubject");
    /* Associated table not found */
    public static final IMessageKey.Param4 PLN_MetadataCallbackReason_notDbQuerySubject =
                new MessageKey4Param("PLN_MetadataCallbackReason_notDbQuerySubject");
    /* Custom SQL is not select query*/
    public static final IMessageKey.Param4 PLN_MetadataCallbackReason_sqlNotSelectAll =
                    new MessageKey4Param("PLN_MetadataCallbackReason_sqlNotSelectAll");
    /* Table type different*/
    public static final IMessageKey.Param4 PLN_MetadataCallbackReason_incorrectTableType =
                        new MessageKey4Param("PLN_MetadataCallbackReason_incorrectTableType");
    /* Related query subjects aren't consistent*/
    public static final IMessageKey.Param4 PLN_MetadataCallbackReason_duplicateInconsistentQuerySubjects =
                            new MessageKey4Param("PLN_MetadataCallbackReason_duplicateInconsistentQuerySubjects");
    /* Unsupported non-measure calculation detail columns*/
    public static final IMessageKey.Param4 PLN_UnsupportedNonMeasureCalcDetailColumns =
                                new MessageKey4Param("PLN_UnsupportedNonMeasureCalcDetailColumns");
    /* Unsupported nested same hierarchy calculations.*/
    public static final IMessageKey.Param4 PLN_UnsupportedNestedSameHierCalc =
        new MessageKey4Param("PLN_UnsupportedNestedSameHierCalc");
    /* Aggregation may contain only dataitem references*/
    public static final IMessageKey.Param1 PLN_AggrNotApplicableMayContainOnlyDataItemReferences =
            new MessageKey1Param("PLN_AggrNotApplicableMayContainOnlyDataItemReferences");
    /* The alias "_called" is not defined in the execution context.*/
    public static final IMessageKey.Param0 PLN_AliasNotFound =
            new MessageKey0Param("PLN_AliasNotFound");
    /* An inherited measure attribute is not allowed on the model.*/
    public static final IMessageKey.Param2 PLN_InvalidDetailAttributeOnMeasure =
            new MessageKey2Param("PLN_InvalidDetailAttributeOnMeasure");
    
    /* The query subject {0} is not supported. Query subjects with autogenerated subqueries, as the child of a dimension are not supported*/
    public static final IMessageKey.Param1 PLN_NonSupportedQuerySubjectOnTopOfDimension =
            new MessageKey1Param("PLN_NonSupportedQuerySubjectOnTopOfDimension");
    
    /* Invalid demand. Multiple hierarchies specified from the same dimension on the same edge {0}. Do not select multiple hierarchies at the same edge, hide the unused hierarchy if possible.*/
    public static final IMessageKey.Param1 PLN_MultipleHierarchiesFromSameDimension =
            new MessageKey1Param("PLN_MultipleHierarchiesFromSameDimension");
    
    /* Parameter value {0} is not a valid value for parameter {1}
     * */
    public static final IMessageKey.Param2 PLN_StoredProcedureBadParameterValue =
            new MessageKey2Param("PLN_StoredProcedureBadParameterValue");
    
    /* Unsupported filter definition in query slicer on calculation {0} from {2} detail filter on {1}.*/
    public static final IMessageKey.Param3 PLN_UnsupportedQuerySlicerOnCalculation2 =
        new MessageKey3Param("PLN_UnsupportedQuerySlicerOnCalculation2");
    
    /* Unsupported filter definition in query slicer on calculation. When using aggregated detail filters, the query slicer must only reference regular members.*/
    public static final IMessageKey.Param0 PLN_UnsupportedQuerySlicerOnCalculation3 =
        new MessageKey0Param("PLN_UnsupportedQuerySlicerOnCalculation3");
    
    /*  Query item {0} not found in the model. Query Subject {1} is based on outdated metadata.
     */
    public static final IMessageKey.Param2 PLN_ColumnNotFoundOutdatedQS =
        new MessageKey2Param("PLN_ColumnNotFoundOutdatedQS");
    /* Olap aggregate function : {0} with {1}*/
    public static final IMessageKey.Param2 PLN_OLAPFunctionOnRelational =
            new MessageKey2Param("PLN_OLAPFunctionOnRelational");
    
    /* Unable to profile use of logical model expression {0} within {1}.*/
    /* Unable to process query. Dimensional expression {0} within numeric aggregate function {1} is not supported.
     */
    public static final IMessageKey.Param4 PLN_DMRExpressionWithSummaryFunction =
        new MessageKey4Param("PLN_DMRExpressionWithSummaryFunction");
    
    public static final IMessageKey.Param1 PLN_PAADetailFilterNonFactNonProjAndFact =
                new MessageKey1Param("PLN_PAADetailFilterNonFactNonProjAndFact");
                
    public static final IMessageKey.Param3 PLN_InvalidMasterDetailLinkValue =
    	new MessageKey3Param("PLN_InvalidMasterDetailLinkValue");
}
