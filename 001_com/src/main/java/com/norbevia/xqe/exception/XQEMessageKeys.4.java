package com.norbevia.xqe.exception;

/*
 * Message keys with zero to four parameters, for cube administration,
 * security and UI strings.
 */
public class XQEMessageKeys
{

    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {
        public MessageKey0Param(final String aProperty)
        {
            super(aProperty);
        }
    }

    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {
        public MessageKey1Param(final String aProperty)
        {
            super(aProperty);
        }
    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {
        public MessageKey2Param(final String aProperty)
        {
            super(aProperty);
        }
    }

    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {
        public MessageKey3Param(final String aProperty)
        {
            super(aProperty);
        }
    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {
        public MessageKey4Param(final String aProperty)
        {
            super(aProperty);
        }
    }

    public static final IMessageKey.Param0 CSH_ValueDeflationError =
        new MessageKey0Param("CSH_ValueDeflationError"); //$NON-NLS-1$

    /** right.errorEvent - Arguments: Cube */
    public static final IMessageKey.Param1 CSH_CacheUniqueNameError =
        new MessageKey1Param("CSH_CacheUniqueNameError"); //$NON-NLS-1$


    /** Finished parsing, but got an unexpected last id */
    public static final IMessageKey.Param1 UNP_UNEXPECTED_ID_END =
        new MessageKey1Param("UNP_UNEXPECTED_ID_END"); //$NON-NLS-1$

    /** Got an unexpected char */
    public static final IMessageKey.Param1 UNP_UNEXPECTED_CHAR =
        new MessageKey1Param("UNP_UNEXPECTED_CHAR"); //$NON-NLS-1$

    public static final IMessageKey.Param1 UNP_UNIQUE_NAME_EMPTY =
        new MessageKey1Param("UNP_UNIQUE_NAME_EMPTY"); //$NON-NLS-1$


    public static final IMessageKey.Param0 ADT_XQEServiceStarted=
        new MessageKey0Param("ADT_XQEServiceStarted"); //$NON-NLS-1$


    public static final IMessageKey.Param0 ADT_XQEServiceStopped =
        new MessageKey0Param("ADT_XQEServiceStopped"); //$NON-NLS-1$

    public static final IMessageKey.Param2 ADT_ReceivedRequest=
        new MessageKey2Param("ADT_ReceivedRequest"); //$NON-NLS-1$

    public static final IMessageKey.Param2 ADT_ReturnResponse=
        new MessageKey2Param("ADT_ReturnResponse"); //$NON-NLS-1$

    public static final IMessageKey.Param3 ADT_ReturnSOAPFault=
        new MessageKey3Param("ADT_ReturnSOAPFault"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeQSATIntroductionText =
        new MessageKey0Param("UI_xqeQSATIntroductionText"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALHeaderText =
        new MessageKey0Param("UI_xqeSALHeaderText"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeDialogTitleText =
        new MessageKey0Param("UI_xqeDialogTitleText"); //$NON-NLS-1$
    public static final IMessageKey.Param0 UI_xqeDialogResultTitleText =
        new MessageKey0Param("UI_xqeDialogResultTitleText"); //$NON-NLS-1$
    public static final IMessageKey.Param0 UI_xqeSALServerGroupColumnHeader =
        new MessageKey0Param("UI_xqeSALServerGroupColumnHeader"); //$NON-NLS-1$
    public static final IMessageKey.Param0 UI_xqePortletName =
        new MessageKey0Param("UI_xqePortletName"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALDefaultServerGroup =
        new MessageKey0Param("UI_xqeSALDefaultServerGroup"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeClearCacheLink =
        new MessageKey0Param("UI_xqeClearCacheLink"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeWriteCacheStateLink =
        new MessageKey0Param("UI_xqeWriteCacheStateLink"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALCommandColumnHeader =
        new MessageKey0Param("UI_xqeSALCommandColumnHeader"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALStatusColumnHeader =
        new MessageKey0Param("UI_xqeSALStatusColumnHeader"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALMessageColumnHeader =
        new MessageKey0Param("UI_xqeSALMessageColumnHeader"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeClearCacheResponse =
        new MessageKey0Param("UI_xqeClearCacheResponse"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeWriteCacheResponse =
        new MessageKey0Param("UI_xqeWriteCacheResponse"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSuccessResponse =
        new MessageKey0Param("UI_xqeSuccessResponse"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeFailureResponse =
        new MessageKey0Param("UI_xqeFailureResponse"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeFailureMessage =
        new MessageKey0Param("UI_xqeFailureMessage"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCloseButtonCaption =
        new MessageKey0Param("UI_xqeCloseButtonCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeDatasourceCaption =
        new MessageKey0Param("UI_xqeDatasourceCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCatalogCaption =
        new MessageKey0Param("UI_xqeCatalogCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqePackageCaption =
        new MessageKey0Param("UI_xqePackageCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCubeCaption =
        new MessageKey0Param("UI_xqeCubeCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeOperationCaption =
        new MessageKey0Param("UI_xqeOperationCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATIntroductionText =
        new MessageKey0Param("UI_xqeROLAPQSATIntroductionText"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATServerGroupDDLCaption =
        new MessageKey0Param("UI_xqeROLAPQSATServerGroupDDLCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATDispatcherDDLCaption =
        new MessageKey0Param("UI_xqeROLAPQSATDispatcherDDLCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATCubesAreaCaption =
        new MessageKey0Param("UI_xqeROLAPQSATCubesAreaCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATCubesAreaSummary =
        new MessageKey0Param("UI_xqeROLAPQSATCubesAreaSummary"); //$NON-NLS-1$
    public static final IMessageKey.Param0 UI_xqeROLAPQSATOperationDDLCaption =
        new MessageKey0Param("UI_xqeROLAPQSATOperationDDLCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATNameCaption =
        new MessageKey0Param("UI_xqeROLAPQSATNameCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshCubeDataCache =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshCubeDataCache"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshCubeMemberCache =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshCubeMemberCache"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshCubeSecurity =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshCubeSecurity"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRestartCubes =
        new MessageKey0Param("UI_xqeROLAPQSATRestartCubes"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStartCubes =
        new MessageKey0Param("UI_xqeROLAPQSATStartCubes"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStopCubes =
        new MessageKey0Param("UI_xqeROLAPQSATStopCubes"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATCMFetchException =
        new MessageKey0Param("UI_xqeROLAPQSATCMFetchException"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshDataCacheOperation =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshDataCacheOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshMemberCacheOperation =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshMemberCacheOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStartOperation =
        new MessageKey0Param("UI_xqeROLAPQSATStartOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStopOperation =
        new MessageKey0Param("UI_xqeROLAPQSATStopOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStopImmediatelyOperation =
        new MessageKey0Param("UI_xqeROLAPQSATStopImmediatelyOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRestartOperation =
        new MessageKey0Param("UI_xqeROLAPQSATRestartOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATRefreshSecuritySettingsOperation =
        new MessageKey0Param("UI_xqeROLAPQSATRefreshSecuritySettingsOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATClearWorkloadLogOperation =
        new MessageKey0Param("UI_xqeROLAPQSATClearWorkloadLogOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATSelectAllCubes =
        new MessageKey0Param("UI_xqeROLAPQSATSelectAllCubes"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATCube =
        new MessageKey0Param("UI_xqeROLAPQSATCube"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATVirtualCube =
        new MessageKey0Param("UI_xqeROLAPQSATVirtualCube"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeDMRQSATIntroductionText=
        new MessageKey0Param("UI_xqeDMRQSATIntroductionText"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStopCubesImmediately=
        new MessageKey0Param("UI_xqeROLAPQSATStopCubesImmediately"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeDMRType=
        new MessageKey0Param("UI_xqeDMRType"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATStartCubesAndSourceCubesOperation=
        new MessageKey0Param("UI_xqeROLAPQSATStartCubesAndSourceCubesOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCubeMsgSelectAtleastOneCube=
        new MessageKey0Param("UI_xqeCubeMsgSelectAtleastOneCube"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCubeMsgEnterValidDataSourceOrPackageName=
        new MessageKey0Param("UI_xqeCubeMsgEnterValidDataSourceOrPackageName"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCubeMsgEnterValidDataSourceCatalogCube=
        new MessageKey0Param("UI_xqeCubeMsgEnterValidDataSourceCatalogCube"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeCubeMsgChooseCacheEntry=
        new MessageKey0Param("UI_xqeCubeMsgChooseCacheEntry"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATPauseOperation=
        new MessageKey0Param("UI_xqeROLAPQSATPauseOperation"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATIncrementallyLoadOperation=
        new MessageKey0Param("UI_xqeROLAPQSATIncrementallyLoadOperation"); //$NON-NLS-1$

    /** messagecm.reserve_error. Arguments in DDLCube */
    public static final IMessageKey.Param1 ROL_UnableToReserveCube=
        new MessageKey1Param("ROL_UnableToReserveCube"); //$NON-NLS-1$

    /** messagecm.cannot_find_wmp. Arguments in DDLCube */
    public static final IMessageKey.Param1 ROL_CannotFindCube=
        new MessageKey1Param("ROL_CannotFindCube"); //$NON-NLS-1$

    /** messagecm.cannot_stop_imm. Arguments in DDLCube */
    public static final IMessageKey.Param1 ROL_CannotStopCube=
        new MessageKey1Param("ROL_CannotStopCube"); //$NON-NLS-1$

    /** messagecm.default_hier_missing. Arguemnts: DDLCube design_cube design_hier new_hier */
    public static final IMessageKey.Param3 ROL_DefaultHierarchyNotInCube=
        new MessageKey3Param("ROL_DefaultHierarchyNotInCube"); //$NON-NLS-1$

    /** messagecm.no_hier_not_valid. Arguemnts: DDLCube design_cube design_hier */
    public static final IMessageKey.Param2 ROL_NoDefaultHierarchyInCube=
        new MessageKey2Param("ROL_NoDefaultHierarchyInCube"); //$NON-NLS-1$

    /** messagecm.disabled_wmp. Arguemnts: DDLCube */
    public static final IMessageKey.Param1 ROL_CubeDisabled=
        new MessageKey1Param("ROL_CubeDisabled"); //$NON-NLS-1$

    /** messagecm.notrunning_wmp. Arguemnts: DDLCube */
    public static final IMessageKey.Param1 ROL_CubeNotRunning=
        new MessageKey1Param("ROL_CubeNotRunning"); //$NON-NLS-1$

    /** messagecm.locked_wmp. Arguemnts: DDLCube */
    public static final IMessageKey.Param1 ROL_CubeLocked=
        new MessageKey1Param("ROL_CubeLocked"); //$NON-NLS-1$

    /** messagecm.wmp_init_failed. Arguemnts: DDLCube */
    public static final IMessageKey.Param1 ROL_CubeInitFailed=
        new MessageKey1Param("ROL_CubeInitFailed"); //$NON-NLS-1$

    /** messagecm.cannot_disable_while_option. Arguemnts: DDLCube */
    public static final IMessageKey.Param1 ROL_CannotDisableCube =
    	new MessageKey1Param("ROL_CannotDisableCube"); //$NON-NLS-1$

    /** messagecm.cannot_use_stopping_wmp. Arguments: DDLCube */
    public static final IMessageKey.Param1 ROL_CannotUseStoppingCube =
	new MessageKey1Param("ROL_CannotUseStoppingCube"); //$NON-NLS-1$

    /** messagecm.invalid_state. Arg1: operation, Arg2: currentState, Arg3: DDLCube */
    public static final IMessageKey.Param3 ROL_InvalidCubeTransition =
	new MessageKey3Param("ROL_InvalidCubeTransition"); //$NON-NLS-1$


    /** messages.duplicate_hier_name, Args:design_component dup_hier_name */
    public static final IMessageKey.Param2 ROL_DuplicateHierarchyName =
	new MessageKey2Param("ROL_DuplicateHierarchyName"); //$NON-NLS-1$

    public static final IMessageKey.Param2 ROL_DuplicateHierarchyNameFromDimRename =
	new MessageKey2Param("ROL_DuplicateHierarchyNameFromDimRename"); //$NON-NLS-1$

    /** messages.duplicate_mem, Args:design_component mem_name hier_name */
    public static final IMessageKey.Param2 ROL_DimHierAddMemberDuplicateMemberException =
    	new MessageKey2Param("ROL_DimHierAddMemberDuplicateMemberException"); //$NON-NLS-1$

    /** messages.duplicate_mem_key2 Args:design_component mem_name level_name duplicate memberkey = level1key ... */
    public static final IMessageKey.Param3 ROL_DimLevelAddMemberDuplicateMemberKeysException =
      	new MessageKey3Param("ROL_DimLevelAddMemberDuplicateMemberKeysException"); //$NON-NLS-1$

    //MessageKey.ROL_NullValueMember, design_component CALC_MEM_NAME_ONLY_OK MEM_NAME MEMBER_KEY
    public static final IMessageKey.Param2 ROL_NullValueMember =
      	new MessageKey2Param("ROL_NullValueMember"); //$NON-NLS-1$

    /* messages.design_preview_default_or_calc. Args: design_component*/
    public static final IMessageKey.Param1 ROL_DefaultOrCalcMemberException =
      	new MessageKey1Param("ROL_DefaultOrCalcMemberException"); //$NON-NLS-1$

    /* messages.design_error_invalid_default_member. Args: design_component */
    public static final IMessageKey.Param1 ROL_DefaultMemberException =
      	new MessageKey1Param("ROL_DefaultMemberException"); //$NON-NLS-1$

    /* data string column length exceeds maximum length allowed by database */
    public static final IMessageKey.Param0 ROL_DB2UDBStringDataTooLongException =
      	new MessageKey0Param("ROL_DB2UDBStringDataTooLongException"); //$NON-NLS-1$

    /* queryModel alias name length exceeds maximum length allowed by database */
    public static final IMessageKey.Param0 ROL_DB2UDBAliasTooLongException =
    	new MessageKey0Param("ROL_DB2UDBAliasTooLongException"); //$NON-NLS-1$

    /* xqe msgs */
    /** XQE_DIMENSION_FLUSH_IO_EXCEPTION */
    public static final IMessageKey.Param3 ROL_DimensionFlushIOException=
    	new MessageKey3Param("ROL_DimensionFlushIOException"); //$NON-NLS-1$
    /** XQE_DIMENSION_READ_IO_EXCEPTION */
    public static final IMessageKey.Param4 ROL_DimensionReadIOException=
    	new MessageKey4Param("ROL_DimensionReadIOException"); //$NON-NLS-1$
    /** XQE_MEMBER_CACHE_MANAGER_INTERNAL_ERROR*/
     public static final IMessageKey.Param3 ROL_MemberCacheInternalError=
    	new MessageKey3Param("ROL_MemberCacheInternalError"); //$NON-NLS-1$
     /**XQE_DIMENSION_FILE_DELETE_EXCEPTION*/
    public static final IMessageKey.Param2 ROL_DimFileDeleteException=
    	new MessageKey2Param("ROL_DimFileDeleteException"); //$NON-NLS-1$
    /**XQE_CACHE_DIRECTORY_UNSPECIFIED*/
    public static final IMessageKey.Param1 ROL_CacheDirUnspecifiedException=
    	new MessageKey1Param("ROL_CacheDirUnspecifiedException"); //$NON-NLS-1$
    /**XQE_CACHE_DIRECTORY_INIT_EXCEPTION*/
    public static final IMessageKey.Param1 ROL_CacheDirCreateException=
    	new MessageKey1Param("ROL_CacheDirCreateException"); //$NON-NLS-1$

    /** error.invalid_root_calc_mem, args: nonexistentName */
    public static final IMessageKey.Param1 ROL_InvalidRootCalculatedMember=
    	new MessageKey1Param("ROL_InvalidRootCalculatedMember"); //$NON-NLS-1$

    /** messages.too_many_cells, args: dimensionName dimensionCellCount */
    public static final IMessageKey.Param2 ROL_TooManyCells=
    	new MessageKey2Param("ROL_TooManyCells"); //$NON-NLS-1$

    /** messages.too_many_nonempty_cells, args: dimensionName dimensionCellCount */
    public static final IMessageKey.Param2 ROL_TooManyNonemptyCells=
    	new MessageKey2Param("ROL_TooManyNonemptyCells"); //$NON-NLS-1$

    /** messages.cube_integrity_error. Arg1: cubeModelFilePath */
    public static final IMessageKey.Param1 ROL_UnableToStartCubeIntegrityException=
    	new MessageKey1Param("ROL_UnableToStartCubeIntegrityException"); //$NON-NLS-1$

    /** messages.dependent_cubes_missing, Arg1: sourceCube, Arg2: missingCubes */
    public static final IMessageKey.Param2 ROL_DependentCubesMissing=
    	new MessageKey2Param("ROL_DependentCubesMissing"); //$NON-NLS-1$


    /**
     *
     * XMLA messages - though some are UI only
     *
     */
    public static final IMessageKey.Param2 ROL_XMLAParserError=
    	new MessageKey2Param("ROL_XMLAParserError"); //$NON-NLS-1$

    /** Seeding query is not valid */
    public static final IMessageKey.Param2 ROL_InvalidSeedingQuery=
    	new MessageKey2Param("ROL_InvalidSeedingQuery"); //$NON-NLS-1$

    // from ServerConfigServlet, argument: exceptionMessage
    public static final IMessageKey.Param1 ROL_UnexpectedException=
    	new MessageKey1Param("ROL_UnexpectedException"); //$NON-NLS-1$

    /**
     * TM1 messages
     */
    public static final IMessageKey.Param3 ROL_CancelException=
    	new MessageKey3Param("ROL_CancelException"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_UnableToClearCache=
    	new MessageKey1Param("ROL_UnableToClearCache"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_MaxNumOfCubeLoaded=
    	new MessageKey2Param("ROL_MaxNumOfCubeLoaded"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_DuplicateMeasureNameException=
    	new MessageKey1Param("ROL_DuplicateMeasureNameException"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_DuplicateLevelNameException=
    	new MessageKey1Param("ROL_DuplicateLevelNameException"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_InvalidConfigurationSetting=
    	new MessageKey2Param("ROL_InvalidConfigurationSetting"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_FailedToRetrieveCubeModel=
    	new MessageKey1Param("ROL_FailedToRetrieveCubeModel"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_FailedToParseCubeModel=
    	new MessageKey1Param("ROL_FailedToParseCubeModel"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_CacheRefreshError =
    	new MessageKey1Param("ROL_CacheRefreshError"); //$NON-NLS-1$

    /** messages.deep_root_mem_unsupported, Arg1: level Arg2: rootMember */
    public static final IMessageKey.Param3 ROL_RootPaddingMemberNotSupported=
    	new MessageKey3Param("ROL_RootPaddingMemberNotSupported"); //$NON-NLS-1$

    /** messages.ACL_REFERENCED_ITEM_MISSING Arg1: cubeName Arg2: securityReference */
    public static final IMessageKey.Param3 ROL_SecurityReferenceNotFoundInCube=
    	new MessageKey3Param("ROL_SecurityReferenceNotFoundInCube"); //$NON-NLS-1$

    public static final IMessageKey.Param3 ROL_ParentChildHierarchyIncorrectLevels =
    	new MessageKey3Param("ROL_ParentChildHierarchyIncorrectLevels"); //$NON-NLS-1$

    public static final IMessageKey.Param3 ROL_ParentChildHierarchyWithMultipleHierarchies =
    	new MessageKey3Param("ROL_ParentChildHierarchyWithMultipleHierarchies"); //$NON-NLS-1$

    public static final IMessageKey.Param3 ROL_ParentChildHierarchyHasCompositeKeys =
    	new MessageKey3Param("ROL_ParentChildHierarchyHasCompositeKeys"); //$NON-NLS-1$
    /*
     * XQESecurity messages
     */
    public static final IMessageKey.Param1 ROL_UnableToRetrieveAccessAccount =
    	new MessageKey1Param("ROL_UnableToRetrieveAccessAccount"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_UnableToLogonToAccessAccount =
    	new MessageKey1Param("ROL_UnableToLogonToAccessAccount"); //$NON-NLS-1$

    public static final IMessageKey.Param2 ROL_StopDependentCubes =
    	new MessageKey2Param("ROL_StopDependentCubes"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_StartDependentCubes =
    	new MessageKey2Param("ROL_StartDependentCubes"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_NoMembersForSecurityExpression =
    	new MessageKey1Param("ROL_NoMembersForSecurityExpression"); //$NON-NLS-1$
    public static final IMessageKey.Param4 ROL_MembersForWrongHierarchyInSecurityExpression =
    	new MessageKey4Param("ROL_MembersForWrongHierarchyInSecurityExpression"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_MismatchedSourceCubeCompatibilityModes =
    	new MessageKey1Param("ROL_MismatchedSourceCubeCompatibilityModes"); //$NON-NLS-1$
    public static final IMessageKey.Param4 ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType =
    	new MessageKey4Param("ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType"); //$NON-NLS-1$
    public static final IMessageKey.Param3 ROL_NewLeafMemberCreatedBySecurityRulesAtNewLevel =
    	new MessageKey3Param("ROL_NewLeafMemberCreatedBySecurityRulesAtNewLevel"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_DuplicateSecurityView =
    	new MessageKey2Param("ROL_DuplicateSecurityView"); //$NON-NLS-1$
    public static final IMessageKey.Param4 ROL_DuplicateRule =
    	new MessageKey4Param("ROL_DuplicateRule"); //$NON-NLS-1$

    /*
     * CubeAdministration support
     */
    public static final IMessageKey.Param2 ROL_CubeAdminCommandSucceeded =
    	new MessageKey2Param("ROL_CubeAdminCommandSucceeded"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_CubeAdminCommandFailed =
    	new MessageKey2Param("ROL_CubeAdminCommandFailed"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_CubeAdminCommandWasCanceled =
    	new MessageKey2Param("ROL_CubeAdminCommandWasCanceled"); //$NON-NLS-1$
    public static final IMessageKey.Param3 ROL_CubeAdminCommandCapabilitiesDoNotExist =
    	new MessageKey3Param("ROL_CubeAdminCommandCapabilitiesDoNotExist"); //$NON-NLS-1$

    /*
     * Security Tool support
     */
    public static final IMessageKey.Param1 ROL_SecToolUsage =
    	new MessageKey1Param("ROL_SecToolUsage"); //$NON-NLS-1$
    public static final IMessageKey.Param0 ROL_SecToolCommandSucceed =
    	new MessageKey0Param("ROL_SecToolCommandSucceed"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_SecToolLogonError =
    	new MessageKey2Param("ROL_SecToolLogonError"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_SecToolUnableToConnectToCM =
        new MessageKey1Param("ROL_SecToolUnableToConnectToCM"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_SecToolUnableToSaveRolapModelToCM =
        new MessageKey1Param("ROL_SecToolUnableToSaveRolapModelToCM"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_SecToolUnableToRetrieveRolapModelFromCM =
        new MessageKey1Param("ROL_SecToolUnableToRetrieveRolapModelFromCM"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_SecToolUnableToSingleRetrieveRolapModelFromCM =
        new MessageKey2Param("ROL_SecToolUnableToSingleRetrieveRolapModelFromCM"); //$NON-NLS-1$

}
