package com.norbevia.xqe.exception;

/*
 * Message keys of the XQE. Nested key classes for messages with zero to five parameters,
 * and the constant message keys built from them.
 */
public class XQEMessageKeys {

	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
		public MessageKey0Param(String messageKey) {
			super(messageKey);
		}
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
		public MessageKey1Param(String messageKey) {
			super(messageKey);
		}
	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
		public MessageKey2Param(String messageKey) {
			super(messageKey);
		}
	}

	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		public MessageKey3Param(String messageKey) {
			super(messageKey);
		}
	}

	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
		public MessageKey4Param(String messageKey) {
			super(messageKey);
		}
	}

	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		public MessageKey5Param(String messageKey) {
			super(messageKey);
		}
	}

	// ****************************************************************************************
	//
	// Reuse messages
	//
	// ****************************************************************************************

	public static final IMessageKey.Param1 RUS_ReuseEnabled = new MessageKey1Param("RUS_ReuseEnabled");
	public static final IMessageKey.Param2 RUS_ReuseEnabledLLSQ = new MessageKey2Param("RUS_ReuseEnabledLLSQ");

	public static final IMessageKey.Param0 RUS_ReuseDisabledConfig = new MessageKey0Param("RUS_ReuseDisabledConfig");
	public static final IMessageKey.Param0 RUS_ReuseDisabledValidate = new MessageKey0Param("RUS_ReuseDisabledValidate");
	public static final IMessageKey.Param1 RUS_ReuseDisabledMixedRelOLAP = new MessageKey1Param("RUS_ReuseDisabledMixedRelOLAP");
	public static final IMessageKey.Param1 RUS_ReuseDisabledParameter = new MessageKey1Param("RUS_ReuseDisabledParameter");
	public static final IMessageKey.Param1 RUS_ReuseDisabledUDF = new MessageKey1Param("RUS_ReuseDisabledUDF");
	public static final IMessageKey.Param1 RUS_ReuseDisabledLLSQNonGrouped = new MessageKey1Param("RUS_ReuseDisabledLLSQNonGrouped");
	public static final IMessageKey.Param1 RUS_ReuseDisabledLLSQReferencesOtherQuery = new MessageKey1Param("RUS_ReuseDisabledLLSQReferencesOtherQuery");
	public static final IMessageKey.Param1 RUS_ReuseDisabledLocal = new MessageKey1Param("RUS_ReuseDisabledLocal");
	public static final IMessageKey.Param1 RUS_ReuseDisabledNativeSQL = new MessageKey1Param("RUS_ReuseDisabledNativeSQL");
	public static final IMessageKey.Param1 RUS_ReuseDisabledDashboard = new MessageKey1Param("RUS_ReuseDisabledDashboard");
	public static final IMessageKey.Param1 RUS_ReuseDisabledModel = new MessageKey1Param("RUS_ReuseDisabledModel");
	public static final IMessageKey.Param1 RUS_ReuseDisabledGetParameters = new MessageKey1Param("RUS_ReuseDisabledGetParameters");

	public static final IMessageKey.Param0 XML_InvalidXMLDocument = new MessageKey0Param("XML_InvalidXMLDocument");
	public static final IMessageKey.Param0 XML_InvalidXMLContent = new MessageKey0Param("XML_InvalidXMLContent");

	public static final IMessageKey.Param1 XML_MissingXMLElement = new MessageKey1Param("XML_MissingXMLElement");
	public static final IMessageKey.Param3 XML_MissingXMLElementWithLoc = new MessageKey3Param("XML_MissingXMLElementWithLoc");
	public static final IMessageKey.Param2 XML_MissingXMLAttribute = new MessageKey2Param("XML_MissingXMLAttribute");
	public static final IMessageKey.Param4 XML_MissingXMLAttributeWithLoc = new MessageKey4Param("XML_MissingXMLAttributeWithLoc");

	public static final IMessageKey.Param1 XML_UnexpectedXMLElement = new MessageKey1Param("XML_UnexpectedXMLElement");
	public static final IMessageKey.Param3 XML_UnexpectedXMLElementWithLoc = new MessageKey3Param("XML_UnexpectedXMLElementWithLoc");

	public static final IMessageKey.Param3 XML_IllegalXMLAttributeValue = new MessageKey3Param("XML_IllegalXMLAttributeValue");
	public static final IMessageKey.Param5 XML_IllegalXMLAttributeValueWithLoc = new MessageKey5Param("XML_IllegalXMLAttributeValueWithLoc");

	public static final IMessageKey.Param1 DS_UnableToRetrieveDataSourceConnections = new MessageKey1Param("DS_UnableToRetrieveDataSourceConnections");
	public static final IMessageKey.Param2 DS_UnableToRetrieveDataSourceSignons = new MessageKey2Param("DS_UnableToRetrieveDataSourceSignons");
	public static final IMessageKey.Param0 DS_UnableToDecryptDataSourceSignon = new MessageKey0Param("DS_UnableToDecryptDataSourceSignon");
	public static final IMessageKey.Param0 DS_UnableToParseDataSourceSignon = new MessageKey0Param("DS_UnableToParseDataSourceSignon");
	public static final IMessageKey.Param0 DS_DataSourceConnectionFailure = new MessageKey0Param("DS_DataSourceConnectionFailure");
	public static final IMessageKey.Param0 DS_DataSourceLogonFailure = new MessageKey0Param("DS_DataSourceLogonFailure");
	public static final IMessageKey.Param0 DS_AmbiguousConnection = new MessageKey0Param("DS_AmbiguousConnection");
	public static final IMessageKey.Param0 DS_AmbiguousSignon = new MessageKey0Param("DS_AmbiguousSignon");

	public static final IMessageKey.Param1 DS_DataSourceNotFound = new MessageKey1Param("DS_DataSourceNotFound");
	public static final IMessageKey.Param0 DS_ConnectionNotFound = new MessageKey0Param("DS_ConnectionNotFound");
	public static final IMessageKey.Param0 DS_SignonNotFound = new MessageKey0Param("DS_SignonNotFound");
	public static final IMessageKey.Param1 DS_SignonNotFoundWithName = new MessageKey1Param("DS_SignonNotFoundWithName");
	public static final IMessageKey.Param1 DS_ConnectionNotFound1 = new MessageKey1Param("DS_ConnectionNotFound1");
	public static final IMessageKey.Param2 DS_DataSourceLogonFailureCauseByBadDriver = new MessageKey2Param("DS_DataSourceLogonFailureCauseByBadDriver");

	public static final IMessageKey.Param2 DS_DataSourceConnectionInfo = new MessageKey2Param("DS_DataSourceConnectionInfo");
	public static final IMessageKey.Param1 DS_DataSourceConnectionElapsedTime = new MessageKey1Param("DS_DataSourceConnectionElapsedTime");
	public static final IMessageKey.Param2 DS_DriverGreylistedTestConnectionUI = new MessageKey2Param("DS_DriverGreylistedTestConnectionUI");
	public static final IMessageKey.Param2 DS_ServerGreylistedTestConnectionUI = new MessageKey2Param("DS_ServerGreylistedTestConnectionUI");
	public static final IMessageKey.Param2 DS_DriverBlacklistedTestConnectionUI = new MessageKey2Param("DS_DriverBlacklistedTestConnectionUI");
	public static final IMessageKey.Param3 DS_ServerBlacklistedTestConnectionUI = new MessageKey3Param("DS_ServerBlacklistedTestConnectionUI");
	public static final IMessageKey.Param2 DS_ServerBlacklistedTestConnectionUI2 = new MessageKey2Param("DS_ServerBlacklistedTestConnectionUI2");

	public static final IMessageKey.Param2 DS_DataSourceFailure = new MessageKey2Param("DS_DataSourceFailure");
	public static final IMessageKey.Param1 DS_DataSourceTypeNotSupported = new MessageKey1Param("DS_DataSourceTypeNotSupported");
	public static final IMessageKey.Param0 DS_InvalidCredentials = new MessageKey0Param("DS_InvalidCredentials");
	public static final IMessageKey.Param0 DS_InvalidConnectionString = new MessageKey0Param("DS_InvalidConnectionString");
	public static final IMessageKey.Param0 DS_InvalidServerInfo = new MessageKey0Param("DS_InvalidServerInfo");
	public static final IMessageKey.Param0 DS_ConnectionRequestRefused = new MessageKey0Param("DS_ConnectionRequestRefused");
	public static final IMessageKey.Param0 DS_MaxSConnectionsPerUserExceeded = new MessageKey0Param("DS_MaxSConnectionsPerUserExceeded");
	public static final IMessageKey.Param0 DS_InvalidCubePassword = new MessageKey0Param("DS_InvalidCubePassword");
	public static final IMessageKey.Param0 DS_XMLDataNeedsToBeUploaded = new MessageKey0Param("DS_XMLDataNeedsToBeUploaded");
	public static final IMessageKey.Param0 DS_ConnectionUnauthorized = new MessageKey0Param("DS_ConnectionUnauthorized");
	public static final IMessageKey.Param0 DS_ConnectionFailedWithUnknownReason = new MessageKey0Param("DS_ConnectionFailedWithUnknownReason");
	public static final IMessageKey.Param0 CM_UnableToRetrieveSessionIdentities = new MessageKey0Param("CM_UnableToRetrieveSessionIdentities");

	public static final IMessageKey.Param1 CM_UnableToRetrieveDataSource = new MessageKey1Param("CM_UnableToRetrieveDataSource");
	public static final IMessageKey.Param2 CM_UnableToRetrieveCommandBlocks = new MessageKey2Param("CM_UnableToRetrieveCommandBlocks");
	public static final IMessageKey.Param1 CM_UnableToParseCommandBlock = new MessageKey1Param("CM_UnableToParseCommandBlock");
	public static final IMessageKey.Param2 CM_UnableToLogonToNamespace = new MessageKey2Param("CM_UnableToLogonToNamespace");
	public static final IMessageKey.Param1 CM_UnableToLogoffFromNamespace = new MessageKey1Param("CM_UnableToLogoffFromNamespace");
	public static final IMessageKey.Param1 CM_UnableToRetrieveModelModificationTime = new MessageKey1Param("CM_UnableToRetrieveModelModificationTime");
	public static final IMessageKey.Param1 CM_UnableToRetrieveCredentials = new MessageKey1Param("CM_UnableToRetrieveCredentials");
	public static final IMessageKey.Param1 CM_FailContentService = new MessageKey1Param("CM_FailContentService");

	public static final IMessageKey.Param0 EXE_MissingPartialDatasetId = new MessageKey0Param("EXE_MissingPartialDatasetId");
	public static final IMessageKey.Param0 EXE_MissingPartialDataset = new MessageKey0Param("EXE_MissingPartialDataset");
	public static final IMessageKey.Param1 EXE_QFWBridgeError = new MessageKey1Param("EXE_QFWBridgeError");
	public static final IMessageKey.Param0 EXE_MissingMasterDatasetId = new MessageKey0Param("EXE_MissingMasterDatasetId");
	public static final IMessageKey.Param0 EXE_InvalidExecuteRequest = new MessageKey0Param("EXE_InvalidExecuteRequest");
	public static final IMessageKey.Param0 EXE_MissingMasterDataset = new MessageKey0Param("EXE_MissingMasterDataset");
	public static final IMessageKey.Param1 EXE_UnsupportedColumnInfo = new MessageKey1Param("EXE_UnsupportedColumnInfo");
	public static final IMessageKey.Param0 EXE_InvalidSubQuery = new MessageKey0Param("EXE_InvalidSubQuery");
	public static final IMessageKey.Param1 EXE_DataProviderNotFound = new MessageKey1Param("EXE_DataProviderNotFound");
	public static final IMessageKey.Param1 EXE_UnknownParentLevel = new MessageKey1Param("EXE_UnknownParentLevel");
	public static final IMessageKey.Param0 EXE_DetailMasterDatasetNameMismatch = new MessageKey0Param("EXE_DetailMasterDatasetNameMismatch");
	public static final IMessageKey.Param0 EXE_EmptyMasterDatasetId = new MessageKey0Param("EXE_EmptyMasterDatasetId");
	public static final IMessageKey.Param3 EXE_InsufficientNumberOfMeasures = new MessageKey3Param("EXE_InsufficientNumberOfMeasures");
	public static final IMessageKey.Param0 EXE_DataSourceTypeNotFound = new MessageKey0Param("EXE_DataSourceTypeNotFound");
	public static final IMessageKey.Param1 EXE_MaxConnectionNumberExceeded = new MessageKey1Param("EXE_MaxConnectionNumberExceeded");
	public static final IMessageKey.Param1 EXE_InvalidMDXResultSet = new MessageKey1Param("EXE_InvalidMDXResultSet");
	public static final IMessageKey.Param1 EXE_InvalidAxisNumber = new MessageKey1Param("EXE_InvalidAxisNumber");
	public static final IMessageKey.Param1 EXE_InvalidSAPBWResultSet = new MessageKey1Param("EXE_InvalidSAPBWResultSet");
	public static final IMessageKey.Param1 EXE_MDXQueryTemplateNotFound = new MessageKey1Param("EXE_MDXQueryTemplateNotFound");
	public static final IMessageKey.Param0 EXE_InvalidTestConnectionRequest = new MessageKey0Param("EXE_InvalidTestConnectionRequest");
	public static final IMessageKey.Param0 EXE_InvalidDescribeDataSourceQueryRequest = new MessageKey0Param("EXE_InvalidDescribeDataSourceQueryRequest");
	public static final IMessageKey.Param2 EXE_InvalidSummaryFilterLevel = new MessageKey2Param("EXE_InvalidSummaryFilterLevel");
	public static final IMessageKey.Param0 EXE_InvalidUpdateQueryRequest = new MessageKey0Param("EXE_InvalidUpdateQueryRequest");
	public static final IMessageKey.Param0 EXE_InvalidAsciiArgumentType = new MessageKey0Param("EXE_InvalidAsciiArgumentType");
	public static final IMessageKey.Param0 EXE_MissingMasterDetailLinks = new MessageKey0Param("EXE_MissingMasterDetailLinks");
	public static final IMessageKey.Param1 EXE_CubeNotFound = new MessageKey1Param("EXE_CubeNotFound");
	public static final IMessageKey.Param0 EXE_XMLAParseError = new MessageKey0Param("EXE_XMLAParseError");
	public static final IMessageKey.Param0 EXE_XMLAConnectionError = new MessageKey0Param("EXE_XMLAConnectionError");
	public static final IMessageKey.Param0 EXE_DataSourceNotFound = new MessageKey0Param("EXE_DataSourceNotFound");
	public static final IMessageKey.Param0 EXE_CatalogNotFound = new MessageKey0Param("EXE_CatalogNotFound");

	public static final IMessageKey.Param1 EXE_InvalidMasterDetailLinkParameter = new MessageKey1Param("EXE_InvalidMasterDetailLinkParameter");
	public static final IMessageKey.Param1 EXE_XMLACubeFileParseError = new MessageKey1Param("EXE_XMLACubeFileParseError");
	public static final IMessageKey.Param0 EXE_PersonalDataUploadRequired = new MessageKey0Param("EXE_PersonalDataUploadRequired");
	public static final IMessageKey.Param1 EXE_ParameterValuesMismatch = new MessageKey1Param("EXE_ParameterValuesMismatch");
	public static final IMessageKey.Param1 EXE_XCIError = new MessageKey1Param("EXE_XCIError");
	public static final IMessageKey.Param1 EXE_DMRUnBalancedHierarchy = new MessageKey1Param("EXE_DMRUnBalancedHierarchy");
	public static final IMessageKey.Param0 EXE_UnableToRetrieveXMdxNode = new MessageKey0Param("EXE_UnableToRetrieveXMdxNode");
	public static final IMessageKey.Param0 EXE_UnableToRetrieveDataSourceFromXMdx = new MessageKey0Param("EXE_UnableToRetrieveDataSourceFromXMdx");
	public static final IMessageKey.Param1 EXE_UnableToRetrieveCapabilitiesFromDataSource = new MessageKey1Param("EXE_UnableToRetrieveCapabilitiesFromDataSource");
	public static final IMessageKey.Param2 EXE_InvalidComparison = new MessageKey2Param("EXE_InvalidComparison");
	public static final IMessageKey.Param1 EXE_HTTPError = new MessageKey1Param("EXE_HTTPError");
	public static final IMessageKey.Param2 EXE_CubeNotExistOnServer = new MessageKey2Param("EXE_CubeNotExistOnServer");
	public static final IMessageKey.Param1 EXE_ProcedureNoResultset = new MessageKey1Param("EXE_ProcedureNoResultset");

	public static final IMessageKey.Param2 EXE_AggregateDidNotSolveEntireQuery = new MessageKey2Param("EXE_AggregateDidNotSolveEntireQuery");
	public static final IMessageKey.Param1 EXE_AggregateCacheSizeExceeded = new MessageKey1Param("EXE_AggregateCacheSizeExceeded");
	public static final IMessageKey.Param1 EXE_GenericExecutionProblem = new MessageKey1Param("EXE_GenericExecutionProblem");
	public static final IMessageKey.Param1 EXE_LocalProcessingAggregate = new MessageKey1Param("EXE_LocalProcessingAggregate");
	public static final IMessageKey.Param2 EXE_ParametersProvided = new MessageKey2Param("EXE_ParametersProvided");

	public static final IMessageKey.Param0 EXE_UnsupportedSPARQLQuery = new MessageKey0Param("EXE_UnsupportedSPARQLQuery");
	public static final IMessageKey.Param0 EXE_InvalidPercentileArgumentType = new MessageKey0Param("EXE_InvalidPercentileArgumentType");
	public static final IMessageKey.Param1 EXE_UnknownLiteralFormat = new MessageKey1Param("EXE_UnknownLiteralFormat");
	public static final IMessageKey.Param3 EXE_PipelineConsumerEnded = new MessageKey3Param("EXE_PipelineConsumerEnded");

	public static final IMessageKey.Param1 EXE_DMRBigLevelNoRestriction = new MessageKey1Param("EXE_DMRBigLevelNoRestriction");
	public static final IMessageKey.Param1 EXE_PreloadCellsGovernorValue = new MessageKey1Param("EXE_PreloadCellsGovernorValue");
	public static final IMessageKey.Param1 EXE_PreloadCellsNumberOfConcurrent = new MessageKey1Param("EXE_PreloadCellsNumberOfConcurrent");
	public static final IMessageKey.Param0 EXE_UnsupportedFullOuterNonEquiJoin = new MessageKey0Param("EXE_UnsupportedFullOuterNonEquiJoin");
	public static final IMessageKey.Param0 EXE_InvalidJSONFormat = new MessageKey0Param("EXE_InvalidJSONFormat");
	public static final IMessageKey.Param0 EXE_HadoopFileSystemError = new MessageKey0Param("EXE_HadoopFileSystemError");
	public static final IMessageKey.Param2 EXE_HTTPResponseBiggerThanLimit = new MessageKey2Param("EXE_HTTPResponseBiggerThanLimit");
	public static final IMessageKey.Param1 EXE_HTTPResponseBig = new MessageKey1Param("EXE_HTTPResponseBig");
	public static final IMessageKey.Param0 EXE_DataSetNotFound = new MessageKey0Param("EXE_DataSetNotFound");
	public static final IMessageKey.Param0 EXE_JSONDOCInvalidInput = new MessageKey0Param("EXE_JSONDOCInvalidInput");

	public static final IMessageKey.Param1 EXE_InaccurateModelDataType = new MessageKey1Param("EXE_InaccurateModelDataType");
	public static final IMessageKey.Param1 EXE_UnableToParseValue = new MessageKey1Param("EXE_UnableToParseValue");
	public static final IMessageKey.Param1 EXE_RowLimitExceeded = new MessageKey1Param("EXE_RowLimitExceeded");
	public static final IMessageKey.Param1 EXE_RowLocalLimitExceeded = new MessageKey1Param("EXE_RowLocalLimitExceeded");

	// ****************************************************************************************
	//
	// Decoration messages
	//
	// ****************************************************************************************
	public static final IMessageKey.Param0 DEC_InvalidTupleArgument = new MessageKey0Param("DEC_InvalidTupleArgument");
	public static final IMessageKey.Param0 DEC_NoRulesSpecified = new MessageKey0Param("DEC_NoRulesSpecified");
	public static final IMessageKey.Param1 DEC_InvalidLevelBinding = new MessageKey1Param("DEC_InvalidLevelBinding");
	public static final IMessageKey.Param1 DEC_NoDecorationRule = new MessageKey1Param("DEC_NoDecorationRule");
	public static final IMessageKey.Param0 DEC_SummaryNoDataItems = new MessageKey0Param("DEC_SummaryNoDataItems");
	public static final IMessageKey.Param0 DEC_InsufficientDataForTabularRow = new MessageKey0Param("DEC_InsufficientDataForTabularRow");
	public static final IMessageKey.Param2 DEC_InvalidParentChildLevelBinding = new MessageKey2Param("DEC_InvalidParentChildLevelBinding");
	public static final IMessageKey.Param1 DEC_UnableToLoadQueryTemplate = new MessageKey1Param("DEC_UnableToLoadQueryTemplate");

	public static final IMessageKey.Param1 DEC_InternalError_INTERNAL = new MessageKey1Param("DEC_InternalError_INTERNAL");

	public static final IMessageKey.Param3 DEC_NoDecorationRuleForMember = new MessageKey3Param("DEC_NoDecorationRuleForMember");
	public static final IMessageKey.Param3 DEC_MemberDiscarded = new MessageKey3Param("DEC_MemberDiscarded");
	public static final IMessageKey.Param2 DEC_InvalidGroupBodyMeasureDecoration = new MessageKey2Param("DEC_InvalidGroupBodyMeasureDecoration");
	public static final IMessageKey.Param1 DEC_NotSupportedOverlappingNestedRaggedLevels = new MessageKey1Param("DEC_NotSupportedOverlappingNestedRaggedLevels");
	public static final IMessageKey.Param2 DEC_AttemptToFixOLAPMemberRules = new MessageKey2Param("DEC_AttemptToFixOLAPMemberRules");
}
