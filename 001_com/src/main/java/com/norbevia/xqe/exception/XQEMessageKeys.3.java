package com.norbevia.xqe.exception;

public class XQEMessageKeys {
    
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {
        public MessageKey0Param(String name) {super(name);}
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {
        public MessageKey1Param(String name) {super(name);}
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {
        public MessageKey2Param(String name) {super(name);}
    }

    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {
        public MessageKey3Param(String name) {super(name);}
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {
        public MessageKey4Param(String name) {super(name);}
    }

    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
    {
        public MessageKey5Param(String name) {super(name);}
    }

    public static final IMessageKey.Param2 PLN_InvalidDynamicScopedTo = 
        new MessageKey2Param("PLN_InvalidDynamicScopedTo");

    public final static IMessageKey.Param2 PLN_InvalidDynamicScopedToJSON =
        new MessageKey2Param("PLN_InvalidDynamicScopedToJSON");
    
    public static final IMessageKey.Param0 PLN_UnsupportedBooleanInProjection = 
        new MessageKey0Param("PLN_UnsupportedBooleanInProjection");

    public static final IMessageKey.Param1 PLN_UnsupportedMultiModels =
        new MessageKey1Param("PLN_UnsupportedMultiModels");

    public static final IMessageKey.Param1 PLN_PromptMultiModels =
        new MessageKey1Param("PLN_PromptMultiModels");

    public static final IMessageKey.Param1 PLN_LoopInModelExpression = 
        new MessageKey1Param("PLN_LoopInModelExpression");
    
    public static final IMessageKey.Param1 PLN_InvalidJoinOperand = 
        new MessageKey1Param("PLN_InvalidJoinOperand");

    public static final IMessageKey.Param0 PLN_CountDistinctNotSupported = 
        new MessageKey0Param("PLN_CountDistinctNotSupported");

    public static final IMessageKey.Param0 PLN_CalcsSpanMDSources = 
        new MessageKey0Param("PLN_CalcsSpanMDSources");

    public static final IMessageKey.Param0 PLN_LocalFormattingDisabled = 
        new MessageKey0Param("PLN_LocalFormattingDisabled");

    public static final IMessageKey.Param1 PLN_InvalidFormattingPattern = 
        new MessageKey1Param("PLN_InvalidFormattingPattern");

    public static final IMessageKey.Param0 PLN_UnsupportedCastWithFormat = 
        new MessageKey0Param("PLN_UnsupportedCastWithFormat");

    public static final IMessageKey.Param0 PLN_PowercubesNotSupported = 
        new MessageKey0Param("PLN_PowercubesNotSupported");

    public static final IMessageKey.Param1 PLN_InvalidSetOperator = 
        new MessageKey1Param("PLN_InvalidSetOperator");

    public static final IMessageKey.Param0 PLN_TooManyJoins = 
        new MessageKey0Param("PLN_TooManyJoins");

    public static final IMessageKey.Param2 PLN_SetFunWContext_InvalidMultilevel = 
        new MessageKey2Param("PLN_SetFunWContext_InvalidMultilevel");

    public static final IMessageKey.Param2 PLN_SetFunWContext_SummaryAboveContext = 
        new MessageKey2Param("PLN_SetFunWContext_SummaryAboveContext");

    public static final IMessageKey.Param3 PLN_SetFunWContext_MissingContext =
        new MessageKey3Param("PLN_SetFunWContext_MissingContext");

    public static final IMessageKey.Param2 PLN_SetFunWContext_InvalidValue = 
        new MessageKey2Param("PLN_SetFunWContext_InvalidValue");

    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnNestedLevels = 
        new MessageKey1Param("PLN_UnsupportedShowAllOnNestedLevels");

    public static final IMessageKey.Param1 PLN_UnsupportedShowAllForNonSortedRelational = 
        new MessageKey1Param("PLN_UnsupportedShowAllForNonSortedRelational");

    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnMeasuresDataItem = 
        new MessageKey1Param("PLN_UnsupportedShowAllOnMeasuresDataItem");

    public static final IMessageKey.Param3 PLN_MultiQueryItemExpression = 
        new MessageKey3Param("PLN_MultiQueryItemExpression");

    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnMultipleDataItems =
        new MessageKey1Param("PLN_UnsupportedShowAllOnMultipleDataItems");

    public static final IMessageKey.Param2 PLN_ExpressionHasSelfReference = 
        new MessageKey2Param("PLN_ExpressionHasSelfReference");

    public static final IMessageKey.Param0 PLN_ValidateAllStopped = 
        new MessageKey0Param("PLN_ValidateAllStopped");

    public static final IMessageKey.Param0 PLN_ValidateFoundIssues = 
        new MessageKey0Param("PLN_ValidateFoundIssues");

    public static final IMessageKey.Param1 PLN_ValidationHaltedDueToErrors = 
        new MessageKey1Param("PLN_ValidationHaltedDueToErrors");
        
    public static final IMessageKey.Param2 PLN_InvalidFilterExpression = 
        new MessageKey2Param("PLN_InvalidFilterExpression");
        
    public static final IMessageKey.Param0 PLN_FiltersSpanMDSources = 
        new MessageKey0Param("PLN_FiltersSpanMDSources");

    public static final IMessageKey.Param1 PLN_MultiFactOperationInvolvesDetailItems = 
        new MessageKey1Param("PLN_MultiFactOperationInvolvesDetailItems");

    public static final IMessageKey.Param1 PLN_MultiFactOperationInvolvesDetailItems2 = 
        new MessageKey1Param("PLN_MultiFactOperationInvolvesDetailItems2");

    public static final IMessageKey.Param1 PLN_InvalidSQL = 
        new MessageKey1Param("PLN_InvalidSQL");

    public static final IMessageKey.Param0 PLN_DatasetCreationFailure = 
        new MessageKey0Param("PLN_DatasetCreationFailure");

    public static final IMessageKey.Param1 PLN_UnsupportedLiteralPattern = 
        new MessageKey1Param("PLN_UnsupportedLiteralPattern");

    public static final IMessageKey.Param1 PLN_InvalidQueryOperationOperand = 
        new MessageKey1Param("PLN_InvalidQueryOperationOperand");

    public static final IMessageKey.Param1 PLN_InvalidQueryOperationQueries = 
        new MessageKey1Param("PLN_InvalidQueryOperationQueries");

    public static final IMessageKey.Param1 PLN_InvalidQueryOperationProjections = 
        new MessageKey1Param("PLN_InvalidQueryOperationProjections");

    public static final IMessageKey.Param1 PLN_StopJoinGraph = 
        new MessageKey1Param("PLN_StopJoinGraph");
    
    public static final IMessageKey.Param1 PLN_ForceFJOAbsoluteLimitReached = 
        new MessageKey1Param("PLN_ForceFJOAbsoluteLimitReached");
    
    public static final IMessageKey.Param0
    PLN_InvalidReportSpec = new MessageKey0Param("PLN_InvalidReportSpec");

    public static final IMessageKey.Param0 PLN_FJONotAppliedFlexible =
        new MessageKey0Param("PLN_FJONotAppliedFlexible");
    
    public static final IMessageKey.Param4 PLN_FJOHardLimitReached = 
        new MessageKey4Param("PLN_FJOHardLimitReached");
    
    public static final IMessageKey.Param2 PLN_MixedIncludeExcludeParameterValues =
        new MessageKey2Param("PLN_MixedIncludeExcludeParameterValues");

    public static final IMessageKey.Param3 PLN_MultipleInvertedParameters = 
        new MessageKey3Param("PLN_MultipleInvertedParameters");

    public static final IMessageKey.Param2 PLN_InvertedParametersNotInBooleanContext = 
        new MessageKey2Param("PLN_InvertedParametersNotInBooleanContext");

    public static final IMessageKey.Param1 PLN_Invalid_Parameter_Value =
        new MessageKey1Param("PLN_Invalid_Parameter_Value");

    public static final IMessageKey.Param3 WRN_FilterUsesComparisonToOutOfContextMDXProperty =
        new MessageKey3Param("WRN_FilterUsesComparisonToOutOfContextMDXProperty");

    public static final IMessageKey.Param0 WRN_DefinitionDependentOnItself =
        new MessageKey0Param("WRN_DefinitionDependentOnItself");

    public static final IMessageKey.Param0 WRN_DeprecatedRuleWithoutId =
        new MessageKey0Param("WRN_DeprecatedRuleWithoutId");

    public static final IMessageKey.Param0 WRN_NoSortForRunningMovingAggregates = 
        new MessageKey0Param("WRN_NoSortForRunningMovingAggregates");

    public static final IMessageKey.Param1 WRN_InCorrectMUN = 
        new MessageKey1Param("WRN_InCorrectMUN");
    
    public static final IMessageKey.Param0 WRN_BeforeAutoAggregationVDF = 
        new MessageKey0Param("WRN_BeforeAutoAggregationVDF");

    public static final IMessageKey.Param1 WRN_PostAutoAggregationMDF = 
        new MessageKey1Param("WRN_PostAutoAggregationMDF");

    public static final IMessageKey.Param1 WRN_PostAutoAggregationMDFLevelBelowDetails = 
        new MessageKey1Param("WRN_PostAutoAggregationMDFLevelBelowDetails");
    
    public static final IMessageKey.Param1 WRN_TooFewProjectionItems =
        new MessageKey1Param("WRN_TooFewProjectionItems");

    public static final IMessageKey.Param0 WRN_DeprecatedCaseWhen =
        new MessageKey0Param("WRN_DeprecatedCaseWhen");

     public static final IMessageKey.Param0 WRN_DeprecatedDimensionInfo =
         new MessageKey0Param("WRN_DeprecatedDimensionInfo");

     public static final IMessageKey.Param3 WRN_U_HierarchyLevelOrderIsBroken =
         new MessageKey3Param("WRN_U_HierarchyLevelOrderIsBroken");

     public static final IMessageKey.Param3 WRN_U_HierarchyLevelsInReverseOrder =
         new MessageKey3Param("WRN_U_HierarchyLevelsInReverseOrder");

     public static final IMessageKey.Param3 WRN_U_HierarchyLevelsOverlap =
         new MessageKey3Param("WRN_U_HierarchyLevelsOverlap");

     public static final IMessageKey.Param2 WRN_U_HierarchyExplicitMembers =
         new MessageKey2Param("WRN_U_HierarchyExplicitMembers");

     public static final IMessageKey.Param2 WRN_U_HierarchyFilteringLowerLevel =
         new MessageKey2Param("WRN_U_HierarchyFilteringLowerLevel");

     public static final IMessageKey.Param3 WRN_R_HierarchyLevelOrderIsBroken =
         new MessageKey3Param("WRN_R_HierarchyLevelOrderIsBroken");

     public static final IMessageKey.Param3 WRN_R_HierarchyLevelsOverlap =
         new MessageKey3Param("WRN_R_HierarchyLevelsOverlap");
    
     public static final IMessageKey.Param1 WRN_transferDimensionInfo =
         new MessageKey1Param("WRN_transferDimensionInfo");
     
     public static final IMessageKey.Param1 WRN_LeftHandSideOfMemberComparisonNotALevel =
         new MessageKey1Param("WRN_LeftHandSideOfMemberComparisonNotALevel");

     public static final IMessageKey.Param3 WRN_convertWithinSetToWithinDetailRelXtab =
         new MessageKey3Param("WRN_convertWithinSetToWithinDetailRelXtab");
    
     public static final IMessageKey.Param1 WRN_BeforeAutoAggregationMDF =
         new MessageKey1Param("WRN_BeforeAutoAggregationMDF");

     public static final IMessageKey.Param2 WRN_R_GroupOnlyProjectsRootLevelExplicitMembers =
         new MessageKey2Param("WRN_R_GroupOnlyProjectsRootLevelExplicitMembers");

     public static final IMessageKey.Param2 WRN_R_RaggedCompensationIsNotApplicable =
         new MessageKey2Param("WRN_R_RaggedCompensationIsNotApplicable");
    
    public static final IMessageKey.Param1 WRN_BeforeAutoAggregationHDF =
        new MessageKey1Param("WRN_BeforeAutoAggregationHDF");
    
    public static final IMessageKey.Param1 WRN_doNotCorrelateHDF =
        new MessageKey1Param("WRN_doNotCorrelateHDF");

    public static final IMessageKey.Param2 WRN_doNotUseShortcutAsAlias =
        new MessageKey2Param("WRN_doNotUseShortcutAsAlias");

    public static final IMessageKey.Param2 WRN_ConstantFilteringExpression =
        new MessageKey2Param("WRN_ConstantFilteringExpression");

    public static final IMessageKey.Param1 WRN_EmptySetInFilteringExpression =
        new MessageKey1Param("WRN_EmptySetInFilteringExpression");

    public static final IMessageKey.Param1 WRN_DefaultToAutomatic =
        new MessageKey1Param("WRN_DefaultToAutomatic");

    public static final IMessageKey.Param2 WRN_HierarchyLevelOverlap =
        new MessageKey2Param("WRN_HierarchyLevelOverlap");

    public static final IMessageKey.Param2 WRN_ConstantJoinFilterExpressioin = 
        new MessageKey2Param("WRN_ConstantJoinFilterExpressioin");

    public static final IMessageKey.Param1 WRN_EliminateFactsNotCoveringUsedEntities =
        new MessageKey1Param("WRN_EliminateFactsNotCoveringUsedEntities");

    public static final IMessageKey.Param1 WRN_EliminateFactsThatHaveJoinsAtHigherGranularityDET =
        new MessageKey1Param("WRN_EliminateFactsThatHaveJoinsAtHigherGranularityDET");

    public static final IMessageKey.Param2 WRN_UseAlphabeticallyFirstFactTable =
        new MessageKey2Param("WRN_UseAlphabeticallyFirstFactTable");

    public static final IMessageKey.Param1 WRN_UseRetainedFactTable =
        new MessageKey1Param("WRN_UseRetainedFactTable");

    public static final IMessageKey.Param1 WRN_LoopDetecedInJoinPath =
        new MessageKey1Param("WRN_LoopDetecedInJoinPath");

    public static final IMessageKey.Param1 WRN_U_UnbalancedCompensationIsNotApplicable =
        new MessageKey1Param("WRN_U_UnbalancedCompensationIsNotApplicable");

    public static final IMessageKey.Param1 WRN_slicerContainsRelationalExpression =
        new MessageKey1Param("WRN_slicerContainsRelationalExpression");
    
    public static final IMessageKey.Param2 WRN_OLAPFunctionOverRelationalExpression =
        new MessageKey2Param("WRN_OLAPFunctionOverRelationalExpression");

    public static final IMessageKey.Param1 WRN_mixedDMRAndRelational =
        new MessageKey1Param("WRN_mixedDMRAndRelational");

    public static final IMessageKey.Param2 WRN_IgnoreScopeLevelOfSummaryFilter =
        new MessageKey2Param("WRN_IgnoreScopeLevelOfSummaryFilter");

    public static final IMessageKey.Param1 WRN_PAADetailFilterNonFactNonProj =
        new MessageKey1Param("WRN_PAADetailFilterNonFactNonProj");
    
    public static final IMessageKey.Param2 WRN_IntersectingWithinDetailCalc =
        new MessageKey2Param("WRN_IntersectingWithinDetailCalc");

    public static final IMessageKey.Param0 WRN_ErrorCellForFooterOrHeaderSummaries =
        new MessageKey0Param("WRN_ErrorCellForFooterOrHeaderSummaries");

    public static final IMessageKey.Param2 WRN_MultiplePromptsWithSameName =
        new MessageKey2Param("WRN_MultiplePromptsWithSameName");

    public static final IMessageKey.Param4 WRN_ProviderReturnedDifferentMUN = 
        new MessageKey4Param("WRN_ProviderReturnedDifferentMUN");

    public static final IMessageKey.Param1 WRN_ErrorCellForUnkownAggregate=
        new MessageKey1Param("WRN_ErrorCellForUnkownAggregate");

    public static final IMessageKey.Param0 WRN_IgnoreAutoSummaryFalse =
        new MessageKey0Param("WRN_IgnoreAutoSummaryFalse");

    public static final IMessageKey.Param0 WRN_DMRSlicerNoSuppressHint =
        new MessageKey0Param("WRN_DMRSlicerNoSuppressHint");

    public static final IMessageKey.Param0 WRN_OrderedComparisonForValueExpression =
        new MessageKey0Param("WRN_OrderedComparisonForValueExpression");

    public static final IMessageKey.Param2 WRN_NULLLiteralOutOfContext =
        new MessageKey2Param("WRN_NULLLiteralOutOfContext");

    public static final IMessageKey.Param1 WRN_PromptMultiAndSingleSelect =
        new MessageKey1Param("WRN_PromptMultiAndSingleSelect");

    public static final IMessageKey.Param5 WRN_MultipleQueriesPromptsWithSameName =
        new MessageKey5Param("WRN_MultipleQueriesPromptsWithSameName");

    public static final IMessageKey.Param1 WRN_WithClauseDetectedInNativeSQL =
        new MessageKey1Param("WRN_WithClauseDetectedInNativeSQL");

    public static final IMessageKey.Param1 WRN_InvalidPromptOrPromptmanyFormat =
        new MessageKey1Param("WRN_InvalidPromptOrPromptmanyFormat");

    public static final IMessageKey.Param2 WRN_CalculatedMemberToBeOptimized =
        new MessageKey2Param("WRN_CalculatedMemberToBeOptimized");

    public static final IMessageKey.Param2 WRN_SlicerWithOverlappingLevels = 
        new MessageKey2Param("WRN_SlicerWithOverlappingLevels");

    public static final IMessageKey.Param2 WRN_SlicerWithOverlappingProjectedLevels =
        new MessageKey2Param("WRN_SlicerWithOverlappingProjectedLevels");
    
    public static final IMessageKey.Param2 WRN_ConvertDetailFilterPAATrueToFalse =
        new MessageKey2Param("WRN_ConvertDetailFilterPAATrueToFalse");
    
    public static final IMessageKey.Param3 WRN_ConvertPartOfDetailFilterPAATrueToFalse = 
        new MessageKey3Param("WRN_ConvertPartOfDetailFilterPAATrueToFalse");

    public static final IMessageKey.Param1 WRN_DMRIngoreScopeCalculatedMeasure = 
        new MessageKey1Param("WRN_DMRIngoreScopeCalculatedMeasure");

    public static final IMessageKey.Param2 WRN_EmptyNestingOnEdge =
        new MessageKey2Param("WRN_EmptyNestingOnEdge");
    
    public static final IMessageKey.Param2 WRN_SameLevelNestingOfCalculationAndDifferentHierarchyMembers =
        new MessageKey2Param("WRN_SameLevelNestingOfCalculationAndDifferentHierarchyMembers");

    public static final IMessageKey.Param0 WRN_SameLevelNestingOfDifferentHierarchyCalculations =
        new MessageKey0Param("WRN_SameLevelNestingOfDifferentHierarchyCalculations");

    public static final IMessageKey.Param2 WRN_SameLevelNestingOfCalculationAndManyDiffHierarchyMembers =
        new MessageKey2Param("WRN_SameLevelNestingOfCalculationAndManyDiffHierarchyMembers");

    public static final IMessageKey.Param2 WRN_AggregateRewriteFail =
        new MessageKey2Param("WRN_AggregateRewriteFail");

    public static final IMessageKey.Param2 WRN_ReferencedQueryWithoutProjectedDataItems =
        new MessageKey2Param("WRN_ReferencedQueryWithoutProjectedDataItems");
    
    public static final IMessageKey.Param1 WRN_GroupsWithDiffHierOrderOnSiblingPaths =
        new MessageKey1Param("WRN_GroupsWithDiffHierOrderOnSiblingPaths");
    
    public static final IMessageKey.Param2 WRN_FactQueryItemWithUnsupportedAggregate =
        new MessageKey2Param("WRN_FactQueryItemWithUnsupportedAggregate");
    
    public static final IMessageKey.Param1 WRN_OuterJoinOfJoinOperationIgnored =
        new MessageKey1Param("WRN_OuterJoinOfJoinOperationIgnored");

    public static final IMessageKey.Param2 WRN_NoDSQSMatchingApplyTo =
        new MessageKey2Param("WRN_NoDSQSMatchingApplyTo");

    public static final IMessageKey.Param2 WRN_NoDSQSMatchingApplyTo2 =
        new MessageKey2Param("WRN_NoDSQSMatchingApplyTo2");
    
    public static final IMessageKey.Param1 WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath = 
        new MessageKey1Param("WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath");
    
    public static final IMessageKey.Param3 WRN_ReferencedQueryOperationWithoutProjectedDataItems =
        new MessageKey3Param("WRN_ReferencedQueryOperationWithoutProjectedDataItems");

    public static final IMessageKey.Param1 WRN_DisableLocalProcessingForQuery = 
        new MessageKey1Param("WRN_DisableLocalProcessingForQuery");
    
    public static final IMessageKey.Param2 WRN_NullBehaviorOfCalculationAffectedByDatasourceProcessing = 
        new MessageKey2Param("WRN_NullBehaviorOfCalculationAffectedByDatasourceProcessing");

    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByDetailFilter = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByDetailFilter");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedBySummaryFilter = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedBySummaryFilter");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByCalcInSlicer = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByCalcInSlicer");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByNamedSetDefinition = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByNamedSetDefinition");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByReportSummary = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByReportSummary");
}
