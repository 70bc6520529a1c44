package com.norbevia.xqe.exception;

/*
 * Defines small typed subclasses of the message key base class, one for each parameter
 * count from zero to five, and the public constants that use them.
 */
public class XQEMessageKeys 
{
    private static class MessageKey0Param
            extends MessageKey
            implements IMessageKey.Param0
    {
        public MessageKey0Param(String text) 
        { super(text); }
    }
    private static class MessageKey1Param
            extends MessageKey
            implements IMessageKey.Param1
    {
        public MessageKey1Param(String text) 
        { super(text); }
    }
    private static class MessageKey2Param
            extends MessageKey
            implements IMessageKey.Param2
    {
        public MessageKey2Param(String text) 
        { super(text); }
    }
    private static class MessageKey3Param
            extends MessageKey
            implements IMessageKey.Param3
    {
        public MessageKey3Param(String text) 
        { super(text); }
    }
    private static class MessageKey4Param
            extends MessageKey
            implements IMessageKey.Param4
    {
        public MessageKey4Param(String text) 
        { super(text); }
    }
    private static class MessageKey5Param
            extends MessageKey
            implements IMessageKey.Param5
    {
        public MessageKey5Param(String text) 
        { super(text); }
    }

    public static final IMessageKey.Param5 ROL_UnableToValidateAggregateSliceMember_Hierarchy = new MessageKey5Param("ROL_UnableToValidateAggregateSliceMember_Hierarchy");
    public static final IMessageKey.Param5 ROL_InvalidAggregateSliceMember_WrongLevel = new MessageKey5Param( "ROL_InvalidAggregateSliceMember_WrongLevel");
    public static final IMessageKey.Param5 ROL_UnableToValidateAggregateCubeLevelReferences = new MessageKey5Param("ROL_UnableToValidateAggregateCubeLevelReferences");
    public static final IMessageKey.Param4 ROL_UnableToValidateAggregateCubeHierarchyReferences = new MessageKey4Param("ROL_UnableToValidateAggregateCubeHierarchyReferences");
    public static final IMessageKey.Param3 ROL_UnableToValidateAggregateCubeDimensionReferences = new MessageKey3Param("ROL_UnableToValidateAggregateCubeDimensionReferences");

    public static final IMessageKey.Param2 ROL_CacheKeyNotFoundInCache = new MessageKey2Param( "ROL_CacheKeyNotFoundInCache");
    
    public static final IMessageKey.Param2 ROL_AdvisorLevelHasNoMembers                 = new MessageKey2Param("ROL_AdvisorLevelHasNoMembers");
    public static final IMessageKey.Param1 ROL_AdvisorCubeHasLevelsWithoutRows           = new MessageKey1Param("ROL_AdvisorCubeHasLevelsWithoutRows");
    
    public static final IMessageKey.Param1 ROL_NearRealTimeNotDefinedForCube           = new MessageKey1Param("ROL_NearRealTimeNotDefinedForCube");

    public static final IMessageKey.Param2 ROL_RecommendationCouldNotBeRetrieved         = new MessageKey2Param("ROL_RecommendationCouldNotBeRetrieved");
    public static final IMessageKey.Param1 ROL_AdvisorCommunicationErrorDetected         = new MessageKey1Param("ROL_AdvisorCommunicationErrorDetected");
    public static final IMessageKey.Param1 ROL_RecommendationsWereSelectedByUser         = new MessageKey1Param("ROL_RecommendationsWereSelectedByUser");
    public static final IMessageKey.Param1 ROL_RecommendationFileDoesNotExist            = new MessageKey1Param("ROL_RecommendationFileDoesNotExist");
    public static final IMessageKey.Param1 ROL_InvalidCurrentPeriodExpression        = new MessageKey1Param("ROL_InvalidCurrentPeriodExpression");
    public static final IMessageKey.Param3 ROL_VirtualCubeDataCacheWithNRTSourceCube = new MessageKey3Param("ROL_VirtualCubeDataCacheWithNRTSourceCube");
    public static final IMessageKey.Param2 ROL_VirtualCubeResultSetCacheWithNRTSourceCube = new MessageKey2Param("ROL_VirtualCubeResultSetCacheWithNRTSourceCube");
    public static final IMessageKey.Param2 ROL_InvalidNamedSetDefinition = new MessageKey2Param("ROL_InvalidNamedSetDefinition");
    public static final IMessageKey.Param1 ROL_AdvisorMeasuresNotOptimizedForNRT= new MessageKey1Param("ROL_AdvisorMeasuresNotOptimizedForNRT");
    public static final IMessageKey.Param1 ROL_DuplicateNamedSetName = new MessageKey1Param("ROL_DuplicateNamedSetName");
    public static final IMessageKey.Param1 ROL_AdvisorCommandSucceeded                              = new MessageKey1Param("ROL_AdvisorCommandSucceeded");
    public static final IMessageKey.Param2 ROL_AdvisorCommandFailed                                 = new MessageKey2Param("ROL_AdvisorCommandFailed");
    public static final IMessageKey.Param1 ROL_CubePaused                                           = new MessageKey1Param("ROL_CubePaused");

    public static final IMessageKey.Param1 ROL_RelativeTimeMemberMissingTodatePeriod = new MessageKey1Param("ROL_RelativeTimeMemberMissingTodatePeriod");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberContextMemberNotFound = new MessageKey1Param("ROL_RelativeTimeMemberContextMemberNotFound");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberTargetMemberNotFound = new MessageKey1Param("ROL_RelativeTimeMemberTargetMemberNotFound");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberNumberOfPeriodsInvalid = new MessageKey1Param("ROL_RelativeTimeMemberNumberOfPeriodsInvalid");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberMissingTargetPeriod = new MessageKey1Param("ROL_RelativeTimeMemberMissingTargetPeriod");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberTargetPeriodNotFound = new MessageKey1Param("ROL_RelativeTimeMemberTargetPeriodNotFound");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberMissingContextPeriod = new MessageKey1Param("ROL_RelativeTimeMemberMissingContextPeriod");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberContextPeriodNotFound = new MessageKey1Param("ROL_RelativeTimeMemberContextPeriodNotFound");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberTodatePeriodNotFound = new MessageKey1Param("ROL_RelativeTimeMemberTodatePeriodNotFound");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberTodatePeriodMustBeHigherThanTargetPeriod = new MessageKey1Param("ROL_RelativeTimeMemberTodatePeriodMustBeHigherThanTargetPeriod");
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberContextPeriodMustBeHigherThanTargetPeriod = new MessageKey1Param("ROL_RelativeTimeMemberContextPeriodMustBeHigherThanTargetPeriod");
    public static final IMessageKey.Param1 ROL_CubeBusyCannotBePaused = new MessageKey1Param("ROL_CubeBusyCannotBePaused");
    public static final IMessageKey.Param0 ROL_AdminCommandFailed = new MessageKey0Param("ROL_AdminCommandFailed");
    public static final IMessageKey.Param1 ROL_OrdinalSpaceTooLarge = new MessageKey1Param("ROL_OrdinalSpaceTooLarge");
    
    
    public static final IMessageKey.Param0 ROL_AdvisorParametersErrorNoAggregatesRequested           = new MessageKey0Param("ROL_AdvisorParametersErrorNoAggregatesRequested");
    public static final IMessageKey.Param0 ROL_AdvisorParametersErrorRequestedUserDefinedOnlyButNotInMemory        = new MessageKey0Param("ROL_AdvisorParametersErrorRequestedUserDefinedOnlyButNotInMemory");
    public static final IMessageKey.Param2 ROL_AdvisorInMemoryAggregatesExceedInMemoryCacheLimit    = new MessageKey2Param("ROL_AdvisorInMemoryAggregatesExceedInMemoryCacheLimit");
    public static final IMessageKey.Param1 ROL_AdvisorInMemoryAggregateIsLargeComparedToFact        = new MessageKey1Param("ROL_AdvisorInMemoryAggregateIsLargeComparedToFact");
    public static final IMessageKey.Param1 ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist        = new MessageKey1Param("ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist");

    public static final IMessageKey.Param1 ROL_UnknownConversation = new MessageKey1Param("ROL_UnknownConversation");
    public static final IMessageKey.Param1 ROL_ParentDirectoriesCouldNotBeCreated = new MessageKey1Param("ROL_ParentDirectoriesCouldNotBeCreated");
    public static final IMessageKey.Param3  ROL_CannotFindLevel= new MessageKey3Param("ROL_CannotFindLevel");
    public static final IMessageKey.Param2 ROL_PostInMemoryTriggerCouldNotBeFired = new MessageKey2Param("ROL_PostInMemoryTriggerCouldNotBeFired");
    public static final IMessageKey.Param2 ROL_MaxNumberOfSQLQueriesExcedded = new MessageKey2Param("ROL_MaxNumberOfSQLQueriesExcedded");
    
    public static final IMessageKey.Param4 ROL_HierarchyLoadErrorAccessingValues = new MessageKey4Param( "ROL_HierarchyLoadErrorAccessingValues");
    public static final IMessageKey.Param1 ROL_AdvisorInMemoryAggregateHasLargeNumberOfCells          = new MessageKey1Param("ROL_AdvisorInMemoryAggregateHasLargeNumberOfCells");

    public static final IMessageKey.Param0 RLU_CubeStartExecuting                     = new MessageKey0Param("RLU_CubeStartExecuting");
    public static final IMessageKey.Param0 RLU_CubeStartSucceeded                     = new MessageKey0Param("RLU_CubeStartSucceeded");
    public static final IMessageKey.Param0 RLU_CubeStartFailed                        = new MessageKey0Param("RLU_CubeStartFailed");
    public static final IMessageKey.Param0 RLU_CubePauseExecuting                     = new MessageKey0Param("RLU_CubePauseExecuting");
    public static final IMessageKey.Param0 RLU_CubePauseSucceeded                     = new MessageKey0Param("RLU_CubePauseSucceeded");
    public static final IMessageKey.Param0 RLU_CubePauseFailed                        = new MessageKey0Param("RLU_CubePauseFailed");
    public static final IMessageKey.Param0 RLU_CubeStopExecuting                      = new MessageKey0Param("RLU_CubeStopExecuting");
    public static final IMessageKey.Param0 RLU_CubeStopSucceeded                      = new MessageKey0Param("RLU_CubeStopSucceeded");
    public static final IMessageKey.Param0 RLU_CubeStopFailed                         = new MessageKey0Param("RLU_CubeStopFailed");

    public static final IMessageKey.Param0 RLU_CubeRestartExecuting                   = new MessageKey0Param("RLU_CubeRestartExecuting");
    public static final IMessageKey.Param0 RLU_CubeRestartSucceeded                   = new MessageKey0Param("RLU_CubeRestartSucceeded");
    public static final IMessageKey.Param0 RLU_CubeRestartFailed                      = new MessageKey0Param("RLU_CubeRestartFailed");

    public static final IMessageKey.Param0 RLU_LoadNextIncrementExecuting             = new MessageKey0Param("RLU_LoadNextIncrementExecuting");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementSucceeded             = new MessageKey0Param("RLU_LoadNextIncrementSucceeded");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementFailed                = new MessageKey0Param("RLU_LoadNextIncrementFailed");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementCancelled             = new MessageKey0Param("RLU_LoadNextIncrementCancelled");
    public static final IMessageKey.Param0 RLU_AddCubeBeganExecution                  = new MessageKey0Param("RLU_AddCubeBeganExecution");
    public static final IMessageKey.Param0 RLU_AddCubeSucceeded                       = new MessageKey0Param("RLU_AddCubeSucceeded");
    public static final IMessageKey.Param0 RLU_AddCubeFailedCubeExists                = new MessageKey0Param("RLU_AddCubeFailedCubeExists");
    public static final IMessageKey.Param0 RLU_AddCubeFailed                          = new MessageKey0Param("RLU_AddCubeFailed");
 
    public static final IMessageKey.Param0 RLU_MemberCacheRefreshExecuting            = new MessageKey0Param("RLU_MemberCacheRefreshExecuting");
    public static final IMessageKey.Param1 RLU_MemberCacheIndirectRefreshExecuting    = new MessageKey1Param("RLU_MemberCacheIndirectRefreshExecuting");

    public static final IMessageKey.Param0 RLU_MemberCacheRefreshSucceeded            = new MessageKey0Param("RLU_MemberCacheRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_MemberCacheRefreshFailed               = new MessageKey0Param("RLU_MemberCacheRefreshFailed");
    public static final IMessageKey.Param0 RLU_DataCacheRefreshExecuting              = new MessageKey0Param("RLU_DataCacheRefreshExecuting");
    public static final IMessageKey.Param1 RLU_DataCacheIndirectRefreshExecuting      = new MessageKey1Param("RLU_DataCacheIndirectRefreshExecuting");
 
    public static final IMessageKey.Param0 RLU_DataCacheRefreshSucceeded              = new MessageKey0Param("RLU_DataCacheRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_DataCacheRefreshFailed                 = new MessageKey0Param("RLU_DataCacheRefreshFailed");
    public static final IMessageKey.Param0 RLU_SecurityRefreshExecuting               = new MessageKey0Param("RLU_SecurityRefreshExecuting");
    public static final IMessageKey.Param1 RLU_SecurityIndirectRefreshExecuting       = new MessageKey1Param("RLU_SecurityIndirectRefreshExecuting");

    public static final IMessageKey.Param0 RLU_SecurityRefreshSucceeded               = new MessageKey0Param("RLU_SecurityRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_SecurityRefreshFailed                  = new MessageKey0Param("RLU_SecurityRefreshFailed");
    public static final IMessageKey.Param0 RLU_SecurityRefreshOnlyUserMapping          = new MessageKey0Param("RLU_SecurityRefreshOnlyUserMapping");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogExecuting               = new MessageKey0Param("RLU_ClearWorkloadLogExecuting");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogSucceeded               = new MessageKey0Param("RLU_ClearWorkloadLogSucceeded");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogFailed                   = new MessageKey0Param("RLU_ClearWorkloadLogFailed");

    public static final IMessageKey.Param0 RLU_CubeDeletionFailed                     = new MessageKey0Param("RLU_CubeDeletionFailed");
    public static final IMessageKey.Param0 RLU_CubeDeleteBegan                        = new MessageKey0Param("RLU_CubeDeleteBegan");
    public static final IMessageKey.Param0 RLU_CubeDeleteSucceeded                    = new MessageKey0Param("RLU_CubeDeleteSucceeded");
    public static final IMessageKey.Param0 RLU_CubeDeleteFailed                       = new MessageKey0Param("RLU_CubeDeleteFailed");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadExecuting         = new MessageKey0Param("RLU_InMemoryAggregatesLoadExecuting");

    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadSucceeded         = new MessageKey0Param("RLU_InMemoryAggregatesLoadSucceeded");
    public static final IMessageKey.Param2 RLU_InMemoryAggregatesLoadSucceededAndLoaded= new MessageKey2Param("RLU_InMemoryAggregatesLoadSucceededAndLoaded");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadFailed            = new MessageKey0Param("RLU_InMemoryAggregatesLoadFailed");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadSkipped            = new MessageKey0Param("RLU_InMemoryAggregatesLoadSkipped");


    public static final IMessageKey.Param2 RLU_SecurityViewHierarchyDenied            = new MessageKey2Param("RLU_SecurityViewHierarchyDenied");
    public static final IMessageKey.Param2 RLU_SecurityViewCombinationHierarchyDenied = new MessageKey2Param("RLU_SecurityViewCombinationHierarchyDenied");

    public static final IMessageKey.Param1 RLU_FireStartupTriggerFailed               = new MessageKey1Param("RLU_FireStartupTriggerFailed");
    public static final IMessageKey.Param2 RLU_InvalidCalculatedMembersWereRemoved = new MessageKey2Param("RLU_InvalidCalculatedMembersWereRemoved");
    public static final IMessageKey.Param2 RLU_InvalidAggregateCubesWereRemoved = new MessageKey2Param("RLU_InvalidAggregateCubesWereRemoved");
    public static final IMessageKey.Param1 RLU_HierarchyLoadNoRows = new MessageKey1Param("RLU_HierarchyLoadNoRows");
    
    public static final IMessageKey.Param3 RLU_ColumnizedDisplayOfDimensionHierarchyLevel = new MessageKey3Param( "RLU_ColumnizedDisplayOfDimensionHierarchyLevel");
    public static final IMessageKey.Param0 RLU_DimensionString = new MessageKey0Param( "RLU_DimensionString");
    public static final IMessageKey.Param0 RLU_HierarchyString = new MessageKey0Param( "RLU_HierarchyString");
    public static final IMessageKey.Param0 RLU_LevelString = new MessageKey0Param( "RLU_LevelString");
    public static final IMessageKey.Param0 RLU_AdvisorNameOfTheAllLevel = new MessageKey0Param("RLU_AdvisorNameOfTheAllLevel");
    public static final IMessageKey.Param0 RLU_AdvisorInDbAllLevel = new MessageKey0Param("RLU_AdvisorInDbAllLevel");
    public static final IMessageKey.Param0 RLU_AdvisorInDbRootLevel = new MessageKey0Param("RLU_AdvisorInDbRootLevel");
    public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog10 = new MessageKey0Param("RLU_AdvisorInDBTextProglog10");
    public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog20 = new MessageKey0Param("RLU_AdvisorInDBTextProglog20");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_CubeName = new MessageKey1Param("RLU_AdvisorInDBText_CubeName");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_StartTime = new MessageKey1Param("RLU_AdvisorInDBText_StartTime");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_GeneralOptions = new MessageKey0Param("RLU_AdvisorInDBText_GeneralOptions");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_IncWorkload = new MessageKey0Param("RLU_AdvisorInDBText_IncWorkload");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncWorkload = new MessageKey0Param("RLU_AdvisorInDBText_NotIncWorkload");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_UseWorkloadOnly = new MessageKey0Param("RLU_AdvisorInDBText_UseWorkloadOnly");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_UserDefinedInMemAggregatesOnly = new MessageKey0Param("RLU_AdvisorInDBText_UserDefinedInMemAggregatesOnly");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncInMemAggregate = new MessageKey0Param("RLU_AdvisorInDBText_NotIncInMemAggregate");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_InMemSizeLimit = new MessageKey1Param("RLU_AdvisorInDBText_InMemSizeLimit");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncInDBAggregate = new MessageKey0Param("RLU_AdvisorInDBText_NotIncInDBAggregate");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_InDBSizeLimit = new MessageKey1Param("RLU_AdvisorInDBText_InDBSizeLimit");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_RuntimeLimit = new MessageKey1Param("RLU_AdvisorInDBText_RuntimeLimit");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_RuntimeLimitUntilCompletion = new MessageKey0Param("RLU_AdvisorInDBText_RuntimeLimitUntilCompletion");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_WorkloadOptions = new MessageKey0Param("RLU_AdvisorInDBText_WorkloadOptions");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_TopUsedReport = new MessageKey1Param("RLU_AdvisorInDBText_TopUsedReport");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Reports = new MessageKey1Param("RLU_AdvisorInDBText_Reports");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Packages = new MessageKey1Param("RLU_AdvisorInDBText_Packages");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Users = new MessageKey1Param("RLU_AdvisorInDBText_Users");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_AllTimePeriods = new MessageKey0Param("RLU_AdvisorInDBText_AllTimePeriods");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_DayOfWeekIs = new MessageKey0Param("RLU_AdvisorInDBText_DayOfWeekIs");

}
