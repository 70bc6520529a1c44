/*
 * Defines a catalogue of shared message-key constants. Each public static final field holds one
 * instance of a private nested key class, built from a string literal that repeats the field's
 * name. The field's declared IMessageKey.ParamN type, matched by the MessageKeyNParam class that
 * builds it, records how many parameters the message takes, and no object stores that count. Every
 * nested class passes its string to MessageKey, which keeps only that string, returns it from
 * getName and toString, and reports one fixed bundle file name and one fixed key prefix for all
 * keys. The constants are created once, in textual order, when the class is initialized, and
 * because they are final every caller shares the same instances.
 */
package com.norbevia.xqe.exception;

import com.norbevia.xqe.exception.IMessageKey.Param0;
import com.norbevia.xqe.exception.IMessageKey.Param1;
import com.norbevia.xqe.exception.IMessageKey.Param2;
import com.norbevia.xqe.exception.IMessageKey.Param3;
import com.norbevia.xqe.exception.IMessageKey.Param4;
import com.norbevia.xqe.exception.IMessageKey.Param5;
import com.norbevia.xqe.exception.IMessageKey.Param6;

/*
 * Message keys of the XQE. Nested key classes for messages with zero to five parameters,
 * and the constant message keys built from them.
 */
public class XQEMessageKeys {

	/**
	 * Key class for messages with no parameters. It adds nothing to MessageKey but the
	 * IMessageKey.Param0 marker, so the zero count appears only in the choice of this class and in
	 * the Param0 type of the field it is assigned to. Being private, it can be created only inside
	 * XQEMessageKeys, so outside code receives its instances solely through the constants.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
		/**
		 * Hands the string to MessageKey unchanged. Nothing here rejects null, an empty string or
		 * a string that differs from the field name, and whatever is passed becomes the value of
		 * getName and toString for as long as the class is loaded.
		 */
		public MessageKey0Param(String messageKey) {
			super(messageKey);
		}
	}

	/**
	 * Key class for one-parameter messages. It holds the same state as MessageKey0Param and
	 * differs only in the IMessageKey.Param1 marker. The Param1 constants below, including both
	 * runs of RRT keys, are built from it, and each of those assignments compiles because this
	 * class implements Param1.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
		/**
		 * Like the other constructors in the first group of nested classes, it stores nothing of
		 * its own. The arity lives in the marker interface, not in a field, so a one-parameter key
		 * holds exactly as much data as a zero-parameter one.
		 */
		public MessageKey1Param(String messageKey) {
			super(messageKey);
		}
	}

	/**
	 * Key class for two-parameter messages. The count is written only in the class name and in the
	 * Param2 interface it implements. MessageKey has a single name field, so nothing recorded at
	 * run time says that two values are expected.
	 */
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
		/**
		 * Forwards the string to MessageKey exactly as the zero- and one-parameter constructors
		 * do, which is why these classes can differ in nothing but their marker interface.
		 */
		public MessageKey2Param(String messageKey) {
			super(messageKey);
		}
	}

	/**
	 * Key class for three-parameter messages. Its users include the WithLoc XML keys whose base
	 * forms take one parameter, such as XML_MissingXMLElementWithLoc.
	 */
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		/**
		 * Stores only the string. The promise of three parameters is carried by the Param3 marker,
		 * and no code in this class counts placeholders in any message text.
		 */
		public MessageKey3Param(String messageKey) {
			super(messageKey);
		}
	}

	/**
	 * Key class for four-parameter messages, used for instance by XML_MissingXMLAttributeWithLoc
	 * and by the PLN_MetadataCallbackReason keys that take four values.
	 */
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
		/**
		 * Same forwarding constructor as its siblings: a four-parameter key keeps exactly one
		 * string, with no array or count of parameters.
		 */
		public MessageKey4Param(String messageKey) {
			super(messageKey);
		}
	}

	/**
	 * Key class for five-parameter messages, the widest of the classes declared before MessageKey.
	 * The six-parameter class is declared after MessageKey and is used by the later block of keys.
	 */
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		/**
		 * Forwards the name unchanged. XML_IllegalXMLAttributeValueWithLoc,
		 * WRN_MultipleQueriesPromptsWithSameName and several ROL aggregate keys are built through
		 * it.
		 */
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
	/**
	 * Typed Param2, one more than RUS_ReuseEnabled on the line above. The two are therefore
	 * separate keys with separate strings, not one key with an optional argument.
	 */
	public static final IMessageKey.Param2 RUS_ReuseEnabledLLSQ = new MessageKey2Param("RUS_ReuseEnabledLLSQ");

	/**
	 * RUS_ReuseDisabledConfig and RUS_ReuseDisabledValidate on the next line are the two Param0
	 * keys in this group. Every key from RUS_ReuseDisabledMixedRelOLAP to
	 * RUS_ReuseDisabledGetParameters takes one parameter.
	 */
	public static final IMessageKey.Param0 RUS_ReuseDisabledConfig = new MessageKey0Param("RUS_ReuseDisabledConfig");
	/**
	 * Zero parameters, like the config key above. Each of the two stores its own literal, so they
	 * stay distinct keys even though both are built from MessageKey0Param.
	 */
	public static final IMessageKey.Param0 RUS_ReuseDisabledValidate = new MessageKey0Param("RUS_ReuseDisabledValidate");
	/**
	 * First of the ten one-parameter reuse-disabled keys that run to
	 * RUS_ReuseDisabledGetParameters. Nothing forces a key added to this run to be Param1; only
	 * the field type chosen decides that.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledMixedRelOLAP = new MessageKey1Param("RUS_ReuseDisabledMixedRelOLAP");
	/**
	 * One parameter. RUS_ReuseDisabledGetParameters at the end of this run is a different literal
	 * and so a different key, although both take one value.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledParameter = new MessageKey1Param("RUS_ReuseDisabledParameter");
	/**
	 * One parameter. If another field were given this same literal it would still be a separate
	 * object, because MessageKey does not override equals and so compares by identity; only the
	 * string would be shared.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledUDF = new MessageKey1Param("RUS_ReuseDisabledUDF");
	/**
	 * Takes one parameter, whereas RUS_ReuseEnabledLLSQ above takes two, so the enabled and
	 * disabled LLSQ keys differ in count as well as in string.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledLLSQNonGrouped = new MessageKey1Param("RUS_ReuseDisabledLLSQNonGrouped");
	/**
	 * Another one-parameter LLSQ key. Its literal shares the RUS_ReuseDisabledLLSQ start with the
	 * key above and differs after it, which is enough to make a separate key.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledLLSQReferencesOtherQuery = new MessageKey1Param("RUS_ReuseDisabledLLSQReferencesOtherQuery");
	public static final IMessageKey.Param1 RUS_ReuseDisabledLocal = new MessageKey1Param("RUS_ReuseDisabledLocal");
	/**
	 * One parameter. The NativeSQL wording recurs in other groups, for example in
	 * PLN_InvalidNativeSQLQuery and WRN_WithClauseDetectedInNativeSQL, and each of those is a
	 * separate field with its own string.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledNativeSQL = new MessageKey1Param("RUS_ReuseDisabledNativeSQL");
	public static final IMessageKey.Param1 RUS_ReuseDisabledDashboard = new MessageKey1Param("RUS_ReuseDisabledDashboard");
	public static final IMessageKey.Param1 RUS_ReuseDisabledModel = new MessageKey1Param("RUS_ReuseDisabledModel");
	/**
	 * Last of the ten reuse-disabled keys, taking one parameter. The XML keys that follow open
	 * with two that take none.
	 */
	public static final IMessageKey.Param1 RUS_ReuseDisabledGetParameters = new MessageKey1Param("RUS_ReuseDisabledGetParameters");

	/**
	 * This invalid-document key and the invalid-content key on the next line take no parameters.
	 * The missing, unexpected and illegal-value XML keys after them each take at least one.
	 */
	public static final IMessageKey.Param0 XML_InvalidXMLDocument = new MessageKey0Param("XML_InvalidXMLDocument");
	public static final IMessageKey.Param0 XML_InvalidXMLContent = new MessageKey0Param("XML_InvalidXMLContent");

	/**
	 * One-parameter base form. XML_MissingXMLElementWithLoc, two lines down, takes three, two more
	 * than this key.
	 */
	public static final IMessageKey.Param1 XML_MissingXMLElement = new MessageKey1Param("XML_MissingXMLElement");
	/**
	 * The WithLoc form adds two parameters to its base key: 1 + 2 = 3 here. The same step of two
	 * holds for every WithLoc pair in this group: attribute 2 to 4, unexpected element 1 to 3, and
	 * illegal value 3 to 5.
	 */
	public static final IMessageKey.Param3 XML_MissingXMLElementWithLoc = new MessageKey3Param("XML_MissingXMLElementWithLoc");
	/**
	 * Takes two parameters, one more than the missing-element key above. Its WithLoc form on the
	 * next line takes four.
	 */
	public static final IMessageKey.Param2 XML_MissingXMLAttribute = new MessageKey2Param("XML_MissingXMLAttribute");
	/**
	 * Four parameters, built from MessageKey4Param: the 2 of the base attribute key plus the 2
	 * that each WithLoc variant in this group adds.
	 */
	public static final IMessageKey.Param4 XML_MissingXMLAttributeWithLoc = new MessageKey4Param("XML_MissingXMLAttributeWithLoc");

	/**
	 * One parameter, matching XML_MissingXMLElement. Its WithLoc form on the next line takes
	 * three.
	 */
	public static final IMessageKey.Param1 XML_UnexpectedXMLElement = new MessageKey1Param("XML_UnexpectedXMLElement");
	/**
	 * Three parameters, the same count as XML_MissingXMLElementWithLoc, because both base keys
	 * take one.
	 */
	public static final IMessageKey.Param3 XML_UnexpectedXMLElementWithLoc = new MessageKey3Param("XML_UnexpectedXMLElementWithLoc");

	/**
	 * Three parameters, the most of any base key in the XML group, so its WithLoc form reaches
	 * five.
	 */
	public static final IMessageKey.Param3 XML_IllegalXMLAttributeValue = new MessageKey3Param("XML_IllegalXMLAttributeValue");
	/**
	 * Five parameters, built from MessageKey5Param: 3 from the base key plus 2 for the WithLoc
	 * form. This is the highest count in the XML group.
	 */
	public static final IMessageKey.Param5 XML_IllegalXMLAttributeValueWithLoc = new MessageKey5Param("XML_IllegalXMLAttributeValueWithLoc");

	/**
	 * One parameter. The signon key on the next line takes two, so retrieving connections and
	 * retrieving signons are separate keys with different counts.
	 */
	public static final IMessageKey.Param1 DS_UnableToRetrieveDataSourceConnections = new MessageKey1Param("DS_UnableToRetrieveDataSourceConnections");
	/**
	 * Two parameters, one more than DS_UnableToRetrieveDataSourceConnections on the line above.
	 */
	public static final IMessageKey.Param2 DS_UnableToRetrieveDataSourceSignons = new MessageKey2Param("DS_UnableToRetrieveDataSourceSignons");
	/**
	 * The decrypt, parse, connection-failure, logon-failure and two ambiguity keys, from here to
	 * DS_AmbiguousSignon, all take no parameters.
	 */
	public static final IMessageKey.Param0 DS_UnableToDecryptDataSourceSignon = new MessageKey0Param("DS_UnableToDecryptDataSourceSignon");
	public static final IMessageKey.Param0 DS_UnableToParseDataSourceSignon = new MessageKey0Param("DS_UnableToParseDataSourceSignon");
	/**
	 * Zero parameters, like DS_DataSourceLogonFailure on the next line.
	 * DS_DataSourceLogonFailureCauseByBadDriver further down takes two, so the longer name is a
	 * separate key and not an overload.
	 */
	public static final IMessageKey.Param0 DS_DataSourceConnectionFailure = new MessageKey0Param("DS_DataSourceConnectionFailure");
	public static final IMessageKey.Param0 DS_DataSourceLogonFailure = new MessageKey0Param("DS_DataSourceLogonFailure");
	/**
	 * Zero parameters. Its string differs from DS_AmbiguousSignon on the next line only in its
	 * last word, and each string is held by its own key object.
	 */
	public static final IMessageKey.Param0 DS_AmbiguousConnection = new MessageKey0Param("DS_AmbiguousConnection");
	public static final IMessageKey.Param0 DS_AmbiguousSignon = new MessageKey0Param("DS_AmbiguousSignon");

	/**
	 * One parameter. EXE_DataSourceNotFound (no parameters) and PLN_DataSourceNotFound (one
	 * parameter) are other fields with other strings, so the DS, EXE and PLN forms are three
	 * distinct keys.
	 */
	public static final IMessageKey.Param1 DS_DataSourceNotFound = new MessageKey1Param("DS_DataSourceNotFound");
	/**
	 * Zero parameters. DS_ConnectionNotFound1, three lines down, takes one; its trailing 1 is only
	 * part of the string, not a count.
	 */
	public static final IMessageKey.Param0 DS_ConnectionNotFound = new MessageKey0Param("DS_ConnectionNotFound");
	/**
	 * Zero parameters. DS_SignonNotFoundWithName on the next line is the one-parameter form.
	 */
	public static final IMessageKey.Param0 DS_SignonNotFound = new MessageKey0Param("DS_SignonNotFound");
	/**
	 * One parameter, one more than DS_SignonNotFound above and the same count as
	 * DS_ConnectionNotFound1 on the next line.
	 */
	public static final IMessageKey.Param1 DS_SignonNotFoundWithName = new MessageKey1Param("DS_SignonNotFoundWithName");
	/**
	 * The string ends in 1, which makes it a separate key from DS_ConnectionNotFound. The arity is
	 * one because the key is built from MessageKey1Param, not because of the digit.
	 */
	public static final IMessageKey.Param1 DS_ConnectionNotFound1 = new MessageKey1Param("DS_ConnectionNotFound1");
	/**
	 * Two parameters, whereas DS_DataSourceLogonFailure above takes none.
	 */
	public static final IMessageKey.Param2 DS_DataSourceLogonFailureCauseByBadDriver = new MessageKey2Param("DS_DataSourceLogonFailureCauseByBadDriver");

	/**
	 * Two parameters. DS_DataSourceConnectionElapsedTime on the next line takes one.
	 */
	public static final IMessageKey.Param2 DS_DataSourceConnectionInfo = new MessageKey2Param("DS_DataSourceConnectionInfo");
	public static final IMessageKey.Param1 DS_DataSourceConnectionElapsedTime = new MessageKey1Param("DS_DataSourceConnectionElapsedTime");
	/**
	 * Two parameters, like the server greylist key on the next line.
	 */
	public static final IMessageKey.Param2 DS_DriverGreylistedTestConnectionUI = new MessageKey2Param("DS_DriverGreylistedTestConnectionUI");
	/**
	 * Two parameters, the same as the driver greylist key above. In this pair the Driver and
	 * Server forms differ only in their strings, while in the blacklist pair below they also
	 * differ in count.
	 */
	public static final IMessageKey.Param2 DS_ServerGreylistedTestConnectionUI = new MessageKey2Param("DS_ServerGreylistedTestConnectionUI");
	/**
	 * Two parameters for the driver form. DS_ServerBlacklistedTestConnectionUI on the next line
	 * takes three, and its 2 variant after it takes two again.
	 */
	public static final IMessageKey.Param2 DS_DriverBlacklistedTestConnectionUI = new MessageKey2Param("DS_DriverBlacklistedTestConnectionUI");
	/**
	 * Three parameters, one more than the driver blacklist key above.
	 */
	public static final IMessageKey.Param3 DS_ServerBlacklistedTestConnectionUI = new MessageKey3Param("DS_ServerBlacklistedTestConnectionUI");
	/**
	 * Two parameters, one fewer than DS_ServerBlacklistedTestConnectionUI. The trailing 2 is part
	 * of the string; the count comes from MessageKey2Param.
	 */
	public static final IMessageKey.Param2 DS_ServerBlacklistedTestConnectionUI2 = new MessageKey2Param("DS_ServerBlacklistedTestConnectionUI2");

	/**
	 * Two parameters. The type-not-supported key on the next line takes one, and the remaining DS
	 * keys of this run take none.
	 */
	public static final IMessageKey.Param2 DS_DataSourceFailure = new MessageKey2Param("DS_DataSourceFailure");
	/**
	 * One parameter. EXE_DataSourceTypeNotFound in the EXE group takes none and is a different
	 * string.
	 */
	public static final IMessageKey.Param1 DS_DataSourceTypeNotSupported = new MessageKey1Param("DS_DataSourceTypeNotSupported");
	/**
	 * From DS_InvalidCredentials through DS_ConnectionFailedWithUnknownReason there are nine keys,
	 * all built from MessageKey0Param and taking no parameters.
	 */
	public static final IMessageKey.Param0 DS_InvalidCredentials = new MessageKey0Param("DS_InvalidCredentials");
	/**
	 * Zero parameters. DAT_InvalidConnectionString in the later block is a separate field that
	 * takes one, so the DS and DAT forms differ in count.
	 */
	public static final IMessageKey.Param0 DS_InvalidConnectionString = new MessageKey0Param("DS_InvalidConnectionString");
	public static final IMessageKey.Param0 DS_InvalidServerInfo = new MessageKey0Param("DS_InvalidServerInfo");
	public static final IMessageKey.Param0 DS_ConnectionRequestRefused = new MessageKey0Param("DS_ConnectionRequestRefused");
	public static final IMessageKey.Param0 DS_MaxSConnectionsPerUserExceeded = new MessageKey0Param("DS_MaxSConnectionsPerUserExceeded");
	public static final IMessageKey.Param0 DS_InvalidCubePassword = new MessageKey0Param("DS_InvalidCubePassword");
	public static final IMessageKey.Param0 DS_XMLDataNeedsToBeUploaded = new MessageKey0Param("DS_XMLDataNeedsToBeUploaded");
	public static final IMessageKey.Param0 DS_ConnectionUnauthorized = new MessageKey0Param("DS_ConnectionUnauthorized");
	/**
	 * Last of the nine zero-parameter DS keys that start at DS_InvalidCredentials.
	 */
	public static final IMessageKey.Param0 DS_ConnectionFailedWithUnknownReason = new MessageKey0Param("DS_ConnectionFailedWithUnknownReason");
	/**
	 * A CM key placed at the end of the DS run. It takes no parameters, unlike the CM keys below,
	 * which each take one or two.
	 */
	public static final IMessageKey.Param0 CM_UnableToRetrieveSessionIdentities = new MessageKey0Param("CM_UnableToRetrieveSessionIdentities");

	/**
	 * One parameter. The command-blocks key on the next line takes two.
	 */
	public static final IMessageKey.Param1 CM_UnableToRetrieveDataSource = new MessageKey1Param("CM_UnableToRetrieveDataSource");
	/**
	 * Two parameters. It is one of the two Param2 keys in the CM group; the other is
	 * CM_UnableToLogonToNamespace.
	 */
	public static final IMessageKey.Param2 CM_UnableToRetrieveCommandBlocks = new MessageKey2Param("CM_UnableToRetrieveCommandBlocks");
	public static final IMessageKey.Param1 CM_UnableToParseCommandBlock = new MessageKey1Param("CM_UnableToParseCommandBlock");
	/**
	 * Two parameters, while the logoff counterpart on the next line takes one.
	 */
	public static final IMessageKey.Param2 CM_UnableToLogonToNamespace = new MessageKey2Param("CM_UnableToLogonToNamespace");
	/**
	 * One parameter, one fewer than the logon key above.
	 */
	public static final IMessageKey.Param1 CM_UnableToLogoffFromNamespace = new MessageKey1Param("CM_UnableToLogoffFromNamespace");
	public static final IMessageKey.Param1 CM_UnableToRetrieveModelModificationTime = new MessageKey1Param("CM_UnableToRetrieveModelModificationTime");
	public static final IMessageKey.Param1 CM_UnableToRetrieveCredentials = new MessageKey1Param("CM_UnableToRetrieveCredentials");
	/**
	 * One parameter. MSR_FailMoserService in the MSR group is a separate key with the same count.
	 */
	public static final IMessageKey.Param1 CM_FailContentService = new MessageKey1Param("CM_FailContentService");

	/**
	 * Opens the EXE keys. This key and EXE_MissingPartialDataset on the next line take no
	 * parameters, as do the master-dataset keys further down.
	 */
	public static final IMessageKey.Param0 EXE_MissingPartialDatasetId = new MessageKey0Param("EXE_MissingPartialDatasetId");
	public static final IMessageKey.Param0 EXE_MissingPartialDataset = new MessageKey0Param("EXE_MissingPartialDataset");
	/**
	 * One parameter, placed between zero-parameter dataset keys. The order of declarations has no
	 * effect on behaviour, since each field is initialized on its own.
	 */
	public static final IMessageKey.Param1 EXE_QFWBridgeError = new MessageKey1Param("EXE_QFWBridgeError");
	/**
	 * Zero parameters, as are EXE_MissingMasterDataset and EXE_EmptyMasterDatasetId. Three keys
	 * with three strings cover the missing-id, missing-dataset and empty-id cases.
	 */
	public static final IMessageKey.Param0 EXE_MissingMasterDatasetId = new MessageKey0Param("EXE_MissingMasterDatasetId");
	/**
	 * Zero parameters, like the invalid test-connection, describe-query and update-query request
	 * keys further down; all four are built from MessageKey0Param.
	 */
	public static final IMessageKey.Param0 EXE_InvalidExecuteRequest = new MessageKey0Param("EXE_InvalidExecuteRequest");
	public static final IMessageKey.Param0 EXE_MissingMasterDataset = new MessageKey0Param("EXE_MissingMasterDataset");
	/**
	 * One parameter, matching EXE_DataProviderNotFound and EXE_UnknownParentLevel just below. The
	 * EXE group mixes Param0 and Param1 keys in no order of count.
	 */
	public static final IMessageKey.Param1 EXE_UnsupportedColumnInfo = new MessageKey1Param("EXE_UnsupportedColumnInfo");
	public static final IMessageKey.Param0 EXE_InvalidSubQuery = new MessageKey0Param("EXE_InvalidSubQuery");
	public static final IMessageKey.Param1 EXE_DataProviderNotFound = new MessageKey1Param("EXE_DataProviderNotFound");
	public static final IMessageKey.Param1 EXE_UnknownParentLevel = new MessageKey1Param("EXE_UnknownParentLevel");
	/**
	 * Zero parameters. EXE_MissingMasterDetailLinks further down is a separate key that also takes
	 * none.
	 */
	public static final IMessageKey.Param0 EXE_DetailMasterDatasetNameMismatch = new MessageKey0Param("EXE_DetailMasterDatasetNameMismatch");
	public static final IMessageKey.Param0 EXE_EmptyMasterDatasetId = new MessageKey0Param("EXE_EmptyMasterDatasetId");
	/**
	 * Three parameters, built from MessageKey3Param. With EXE_PipelineConsumerEnded it is one of
	 * the two EXE keys that reach three, the most in the group.
	 */
	public static final IMessageKey.Param3 EXE_InsufficientNumberOfMeasures = new MessageKey3Param("EXE_InsufficientNumberOfMeasures");
	public static final IMessageKey.Param0 EXE_DataSourceTypeNotFound = new MessageKey0Param("EXE_DataSourceTypeNotFound");
	/**
	 * One parameter. EXE_RowLimitExceeded and EXE_RowLocalLimitExceeded at the end of the group
	 * also take one.
	 */
	public static final IMessageKey.Param1 EXE_MaxConnectionNumberExceeded = new MessageKey1Param("EXE_MaxConnectionNumberExceeded");
	/**
	 * One parameter, like EXE_InvalidAxisNumber on the next line.
	 */
	public static final IMessageKey.Param1 EXE_InvalidMDXResultSet = new MessageKey1Param("EXE_InvalidMDXResultSet");
	public static final IMessageKey.Param1 EXE_InvalidAxisNumber = new MessageKey1Param("EXE_InvalidAxisNumber");
	public static final IMessageKey.Param1 EXE_InvalidSAPBWResultSet = new MessageKey1Param("EXE_InvalidSAPBWResultSet");
	/**
	 * One parameter. DEC_UnableToLoadQueryTemplate in the decoration group also takes one but is a
	 * distinct string.
	 */
	public static final IMessageKey.Param1 EXE_MDXQueryTemplateNotFound = new MessageKey1Param("EXE_MDXQueryTemplateNotFound");
	/**
	 * Zero parameters, the count shared by the other invalid-request keys of the EXE group.
	 */
	public static final IMessageKey.Param0 EXE_InvalidTestConnectionRequest = new MessageKey0Param("EXE_InvalidTestConnectionRequest");
	public static final IMessageKey.Param0 EXE_InvalidDescribeDataSourceQueryRequest = new MessageKey0Param("EXE_InvalidDescribeDataSourceQueryRequest");
	/**
	 * Two parameters, one of the few EXE keys typed Param2.
	 */
	public static final IMessageKey.Param2 EXE_InvalidSummaryFilterLevel = new MessageKey2Param("EXE_InvalidSummaryFilterLevel");
	public static final IMessageKey.Param0 EXE_InvalidUpdateQueryRequest = new MessageKey0Param("EXE_InvalidUpdateQueryRequest");
	/**
	 * Zero parameters. EXE_InvalidPercentileArgumentType further down is a sibling that is also
	 * Param0.
	 */
	public static final IMessageKey.Param0 EXE_InvalidAsciiArgumentType = new MessageKey0Param("EXE_InvalidAsciiArgumentType");
	public static final IMessageKey.Param0 EXE_MissingMasterDetailLinks = new MessageKey0Param("EXE_MissingMasterDetailLinks");
	/**
	 * One parameter, while EXE_CubeNotExistOnServer further down takes two, so the two cube keys
	 * differ in count as well as in string.
	 */
	public static final IMessageKey.Param1 EXE_CubeNotFound = new MessageKey1Param("EXE_CubeNotFound");
	/**
	 * Zero parameters, like the connection-error key on the next line. EXE_XMLACubeFileParseError
	 * further down is the one-parameter parse key.
	 */
	public static final IMessageKey.Param0 EXE_XMLAParseError = new MessageKey0Param("EXE_XMLAParseError");
	public static final IMessageKey.Param0 EXE_XMLAConnectionError = new MessageKey0Param("EXE_XMLAConnectionError");
	/**
	 * Zero parameters. DS_DataSourceNotFound and PLN_DataSourceNotFound each take one, so the
	 * three not-found keys for data sources come in two different counts.
	 */
	public static final IMessageKey.Param0 EXE_DataSourceNotFound = new MessageKey0Param("EXE_DataSourceNotFound");
	/**
	 * Zero parameters, the last of the four consecutive Param0 keys that begin with
	 * EXE_XMLAParseError.
	 */
	public static final IMessageKey.Param0 EXE_CatalogNotFound = new MessageKey0Param("EXE_CatalogNotFound");

	/**
	 * One parameter. PLN_InvalidMasterDetailLinkValue in the planning group takes three and is a
	 * separate key.
	 */
	public static final IMessageKey.Param1 EXE_InvalidMasterDetailLinkParameter = new MessageKey1Param("EXE_InvalidMasterDetailLinkParameter");
	/**
	 * One parameter, unlike EXE_XMLAParseError above, which takes none.
	 */
	public static final IMessageKey.Param1 EXE_XMLACubeFileParseError = new MessageKey1Param("EXE_XMLACubeFileParseError");
	public static final IMessageKey.Param0 EXE_PersonalDataUploadRequired = new MessageKey0Param("EXE_PersonalDataUploadRequired");
	/**
	 * One parameter. PLN_StoredProcedureBadParameterValue elsewhere takes two, so the
	 * parameter-value keys do not share a count.
	 */
	public static final IMessageKey.Param1 EXE_ParameterValuesMismatch = new MessageKey1Param("EXE_ParameterValuesMismatch");
	public static final IMessageKey.Param1 EXE_XCIError = new MessageKey1Param("EXE_XCIError");
	/**
	 * One parameter. PLN_DMRHierarchyBalancePropertyFalse in the later block also takes one.
	 */
	public static final IMessageKey.Param1 EXE_DMRUnBalancedHierarchy = new MessageKey1Param("EXE_DMRUnBalancedHierarchy");
	/**
	 * Zero parameters, as does the next key. The pair is followed by
	 * EXE_UnableToRetrieveCapabilitiesFromDataSource, which takes one.
	 */
	public static final IMessageKey.Param0 EXE_UnableToRetrieveXMdxNode = new MessageKey0Param("EXE_UnableToRetrieveXMdxNode");
	public static final IMessageKey.Param0 EXE_UnableToRetrieveDataSourceFromXMdx = new MessageKey0Param("EXE_UnableToRetrieveDataSourceFromXMdx");
	public static final IMessageKey.Param1 EXE_UnableToRetrieveCapabilitiesFromDataSource = new MessageKey1Param("EXE_UnableToRetrieveCapabilitiesFromDataSource");
	/**
	 * Two parameters. PLN_InvalidComparisonExpression takes one, so these two comparison keys
	 * differ in count.
	 */
	public static final IMessageKey.Param2 EXE_InvalidComparison = new MessageKey2Param("EXE_InvalidComparison");
	/**
	 * One parameter. Of the two HTTP response-size keys further down, the limit form takes two and
	 * the plain form one.
	 */
	public static final IMessageKey.Param1 EXE_HTTPError = new MessageKey1Param("EXE_HTTPError");
	/**
	 * Two parameters, one more than EXE_CubeNotFound above.
	 */
	public static final IMessageKey.Param2 EXE_CubeNotExistOnServer = new MessageKey2Param("EXE_CubeNotExistOnServer");
	public static final IMessageKey.Param1 EXE_ProcedureNoResultset = new MessageKey1Param("EXE_ProcedureNoResultset");

	/**
	 * Two parameters. The aggregate-cache key on the next line takes one.
	 */
	public static final IMessageKey.Param2 EXE_AggregateDidNotSolveEntireQuery = new MessageKey2Param("EXE_AggregateDidNotSolveEntireQuery");
	public static final IMessageKey.Param1 EXE_AggregateCacheSizeExceeded = new MessageKey1Param("EXE_AggregateCacheSizeExceeded");
	/**
	 * One parameter. GEN_UnexpectedException, a broad key in the later block, takes none.
	 */
	public static final IMessageKey.Param1 EXE_GenericExecutionProblem = new MessageKey1Param("EXE_GenericExecutionProblem");
	public static final IMessageKey.Param1 EXE_LocalProcessingAggregate = new MessageKey1Param("EXE_LocalProcessingAggregate");
	/**
	 * Two parameters. It is the second Param2 key of this short run, together with
	 * EXE_AggregateDidNotSolveEntireQuery.
	 */
	public static final IMessageKey.Param2 EXE_ParametersProvided = new MessageKey2Param("EXE_ParametersProvided");

	/**
	 * Zero parameters, like EXE_InvalidPercentileArgumentType on the next line.
	 */
	public static final IMessageKey.Param0 EXE_UnsupportedSPARQLQuery = new MessageKey0Param("EXE_UnsupportedSPARQLQuery");
	public static final IMessageKey.Param0 EXE_InvalidPercentileArgumentType = new MessageKey0Param("EXE_InvalidPercentileArgumentType");
	/**
	 * One parameter. PLN_UnsupportedLiteralPattern in the planning group also takes one.
	 */
	public static final IMessageKey.Param1 EXE_UnknownLiteralFormat = new MessageKey1Param("EXE_UnknownLiteralFormat");
	/**
	 * Three parameters, built from MessageKey3Param. Together with
	 * EXE_InsufficientNumberOfMeasures it has the largest count in the EXE group.
	 */
	public static final IMessageKey.Param3 EXE_PipelineConsumerEnded = new MessageKey3Param("EXE_PipelineConsumerEnded");

	/**
	 * One parameter. The two preload-cells keys that follow also take one.
	 */
	public static final IMessageKey.Param1 EXE_DMRBigLevelNoRestriction = new MessageKey1Param("EXE_DMRBigLevelNoRestriction");
	/**
	 * One parameter. MDO_GovernorValue in the later block also takes one and has a different
	 * string.
	 */
	public static final IMessageKey.Param1 EXE_PreloadCellsGovernorValue = new MessageKey1Param("EXE_PreloadCellsGovernorValue");
	public static final IMessageKey.Param1 EXE_PreloadCellsNumberOfConcurrent = new MessageKey1Param("EXE_PreloadCellsNumberOfConcurrent");
	/**
	 * Zero parameters, like the JSON-format key on the next line.
	 */
	public static final IMessageKey.Param0 EXE_UnsupportedFullOuterNonEquiJoin = new MessageKey0Param("EXE_UnsupportedFullOuterNonEquiJoin");
	public static final IMessageKey.Param0 EXE_InvalidJSONFormat = new MessageKey0Param("EXE_InvalidJSONFormat");
	public static final IMessageKey.Param0 EXE_HadoopFileSystemError = new MessageKey0Param("EXE_HadoopFileSystemError");
	/**
	 * Two parameters, one more than EXE_HTTPResponseBig on the next line, so the bigger-than-limit
	 * form is Param2 and the plain form Param1.
	 */
	public static final IMessageKey.Param2 EXE_HTTPResponseBiggerThanLimit = new MessageKey2Param("EXE_HTTPResponseBiggerThanLimit");
	public static final IMessageKey.Param1 EXE_HTTPResponseBig = new MessageKey1Param("EXE_HTTPResponseBig");
	/**
	 * Zero parameters. FLT_ComputeServicePrepareDatasetFailure and PDB_FailCreateDataset,
	 * elsewhere, each take one.
	 */
	public static final IMessageKey.Param0 EXE_DataSetNotFound = new MessageKey0Param("EXE_DataSetNotFound");
	public static final IMessageKey.Param0 EXE_JSONDOCInvalidInput = new MessageKey0Param("EXE_JSONDOCInvalidInput");

	/**
	 * One parameter. The four keys from here to the end of the EXE group are all Param1.
	 */
	public static final IMessageKey.Param1 EXE_InaccurateModelDataType = new MessageKey1Param("EXE_InaccurateModelDataType");
	public static final IMessageKey.Param1 EXE_UnableToParseValue = new MessageKey1Param("EXE_UnableToParseValue");
	/**
	 * One parameter. EXE_RowLocalLimitExceeded on the next line also takes one and has a distinct
	 * string, so each limit has its own key.
	 */
	public static final IMessageKey.Param1 EXE_RowLimitExceeded = new MessageKey1Param("EXE_RowLimitExceeded");
	/**
	 * One parameter. V5_MaxRowsRetrievedExceeded in the later block is a row-count key typed
	 * Param2.
	 */
	public static final IMessageKey.Param1 EXE_RowLocalLimitExceeded = new MessageKey1Param("EXE_RowLocalLimitExceeded");

	// ****************************************************************************************
	//
	// Decoration messages
	//
	// ****************************************************************************************
	public static final IMessageKey.Param0 DEC_InvalidTupleArgument = new MessageKey0Param("DEC_InvalidTupleArgument");
	/**
	 * Zero parameters. DEC_InvalidTupleArgument above and DEC_SummaryNoDataItems below are also
	 * Param0.
	 */
	public static final IMessageKey.Param0 DEC_NoRulesSpecified = new MessageKey0Param("DEC_NoRulesSpecified");
	/**
	 * One parameter. DEC_InvalidParentChildLevelBinding below takes two, and
	 * DEC_InvalidHierarchyBinding in the later block takes one.
	 */
	public static final IMessageKey.Param1 DEC_InvalidLevelBinding = new MessageKey1Param("DEC_InvalidLevelBinding");
	/**
	 * One parameter. DEC_NoDecorationRuleForMember below takes three, two more than this base
	 * form.
	 */
	public static final IMessageKey.Param1 DEC_NoDecorationRule = new MessageKey1Param("DEC_NoDecorationRule");
	/**
	 * Zero parameters, like DEC_InsufficientDataForTabularRow on the next line.
	 */
	public static final IMessageKey.Param0 DEC_SummaryNoDataItems = new MessageKey0Param("DEC_SummaryNoDataItems");
	public static final IMessageKey.Param0 DEC_InsufficientDataForTabularRow = new MessageKey0Param("DEC_InsufficientDataForTabularRow");
	/**
	 * Two parameters, one more than DEC_InvalidLevelBinding.
	 */
	public static final IMessageKey.Param2 DEC_InvalidParentChildLevelBinding = new MessageKey2Param("DEC_InvalidParentChildLevelBinding");
	/**
	 * One parameter, like the _INTERNAL key that follows it.
	 */
	public static final IMessageKey.Param1 DEC_UnableToLoadQueryTemplate = new MessageKey1Param("DEC_UnableToLoadQueryTemplate");

	/**
	 * One parameter. The _INTERNAL ending is part of the string, as in the other _INTERNAL keys of
	 * the later block, and does not change how the key is built.
	 */
	public static final IMessageKey.Param1 DEC_InternalError_INTERNAL = new MessageKey1Param("DEC_InternalError_INTERNAL");

	/**
	 * Three parameters, two more than DEC_NoDecorationRule. DEC_MemberDiscarded on the next line
	 * also takes three.
	 */
	public static final IMessageKey.Param3 DEC_NoDecorationRuleForMember = new MessageKey3Param("DEC_NoDecorationRuleForMember");
	/**
	 * Three parameters. With the key above, these are the only Param3 keys in this DEC run.
	 */
	public static final IMessageKey.Param3 DEC_MemberDiscarded = new MessageKey3Param("DEC_MemberDiscarded");
	/**
	 * Two parameters. DEC_InvalidTargetForEdgeMappingAction in the later block also takes two.
	 */
	public static final IMessageKey.Param2 DEC_InvalidGroupBodyMeasureDecoration = new MessageKey2Param("DEC_InvalidGroupBodyMeasureDecoration");
	public static final IMessageKey.Param1 DEC_NotSupportedOverlappingNestedRaggedLevels = new MessageKey1Param("DEC_NotSupportedOverlappingNestedRaggedLevels");
	/**
	 * Two parameters. The PLN keys that follow switch to four-space indentation and two-line
	 * declarations, which is a difference of layout only.
	 */
	public static final IMessageKey.Param2 DEC_AttemptToFixOLAPMemberRules = new MessageKey2Param("DEC_AttemptToFixOLAPMemberRules");


    /**
     * One parameter. The declaration spans two lines, and the literal on the second line is the
     * key. PLN_InvalidEmptySetExpressionInItem and PLN_InvalidMutiHierSetExpressionInItem also
     * pair an InItem name with one parameter.
     */
    public static final IMessageKey.Param1 PLN_InvalidExpressionInItem = 
        new MessageKey1Param("PLN_InvalidExpressionInItem");

    /* Unsupported metadata type {0} on query item {1}. */
    public static final IMessageKey.Param2 PLN_UnsupportedMetadataType = 
        new MessageKey2Param("PLN_UnsupportedMetadataType");

    /**
     * Zero parameters. As in the declarations around it, the literal repeats the field name in
     * full.
     */
    public static final IMessageKey.Param0 PLN_InvalidAggregateInGroupingElementList =
        new MessageKey0Param("PLN_InvalidAggregateInGroupingElementList");

    /**
     * Two parameters. PLN_ArgumentsNotSameDimension in the later block takes three.
     */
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
    /**
     * One parameter. The spaces and tabs after the = on this line are layout only, and the key is
     * the literal on the next line.
     */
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
    /**
     * One parameter, like PLN_LoopInQuery on the next declaration. PLN_LoopInExpression after it
     * takes two.
     */
    public static final IMessageKey.Param1 PLN_CircularReferenceInSubQueries = 
    	new MessageKey1Param("PLN_CircularReferenceInSubQueries");
    /**
     * One parameter. The loop keys here, together with PLN_LoopInModel, PLN_LoopInModelExpression
     * and PLN_LoopInParamMap elsewhere, are all Param1; PLN_LoopInExpression is the exception at
     * two.
     */
    public static final IMessageKey.Param1 PLN_LoopInQuery =
    	new MessageKey1Param("PLN_LoopInQuery");
    /**
     * Two parameters, one more than the other loop keys.
     */
    public static final IMessageKey.Param2 PLN_LoopInExpression = 
    	new MessageKey2Param("PLN_LoopInExpression");
    /* DISTINCT is not supported for measures in report {0}.*/
    public static final IMessageKey.Param1 PLN_UnsupportedDistinct =
        new MessageKey1Param("PLN_UnsupportedDistinct");
    /**
     * Two parameters. PLN_UnsupportedAggregationNonMeasureDataItemNoContext further down takes
     * one, so the NoContext form has one value fewer.
     */
    public static final IMessageKey.Param2 PLN_UnsupportedAggregationNonMeasureDataItem =
        new MessageKey2Param("PLN_UnsupportedAggregationNonMeasureDataItem");
    /**
     * Zero parameters. PLN_MissingArgumentForAggFunc on the next declaration also takes none.
     */
    public static final IMessageKey.Param0 PLN_CouldNotResolveWindowRefs =
        new MessageKey0Param("PLN_CouldNotResolveWindowRefs");
    /**
     * Zero parameters, like PLN_MissingArgumentForMovingFunc below.
     */
    public static final IMessageKey.Param0 PLN_MissingArgumentForAggFunc =
        new MessageKey0Param("PLN_MissingArgumentForAggFunc");
    /* Query item {0} is not associated with any row and column determinants.*/
    public static final IMessageKey.Param1 PLN_QueryItemNotReferencedAnyDeterminants =
            new MessageKey1Param("PLN_QueryItemNotReferencedAnyDeterminants");
    /**
     * One parameter. Other V5 keys, such as PLN_FailToCreateV5EdgePatternHierInfo in the later
     * block, also take one.
     */
    public static final IMessageKey.Param1 PLN_InvalidV5SummaryFunctionSubType =
        new MessageKey1Param("PLN_InvalidV5SummaryFunctionSubType");
    /* Missing argument for moving function.*/
    public static final IMessageKey.Param0 PLN_MissingArgumentForMovingFunc =
        new MessageKey0Param("PLN_MissingArgumentForMovingFunc");
    /* Invalid except expression.*/
    public static final IMessageKey.Param0 PLN_InvalidExceptExpr =
        new MessageKey0Param("PLN_InvalidExceptExpr");
    /**
     * One parameter, like each of the three window-clause keys that start at
     * PLN_PartitionByNotAllowed.
     */
    public static final IMessageKey.Param1 PLN_InvalidReturnDataType =
            new MessageKey1Param("PLN_InvalidReturnDataType");
    /**
     * One parameter. WRN_DefaultToAutomatic among the warnings also takes one.
     */
    public static final IMessageKey.Param1 PLN_AggregateAutomaticNotResolved =
            new MessageKey1Param("PLN_AggregateAutomaticNotResolved");    
    /**
     * One parameter. This key and the order-by and window-frame keys on the following declarations
     * form a trio, all Param1, while PLN_GroupByNotAllowed further down takes none.
     */
    public static final IMessageKey.Param1 PLN_PartitionByNotAllowed =
            new MessageKey1Param("PLN_PartitionByNotAllowed");
    /**
     * One parameter, the same as the partition-by key above.
     */
    public static final IMessageKey.Param1 PLN_OrderByNotAllowed =
        new MessageKey1Param("PLN_OrderByNotAllowed");
    /**
     * One parameter. It closes the trio that PLN_PartitionByNotAllowed begins.
     */
    public static final IMessageKey.Param1 PLN_WindowFrameNotAllowed =
        new MessageKey1Param("PLN_WindowFrameNotAllowed");
    
    /**
     * Zero parameters. PLN_UserDefinedSQLforDataSourceDenied in the later block takes one; its
     * literal differs from this one in more than case, so the two are separate keys.
     */
    public static final IMessageKey.Param0 PLN_UserDefinedSQLDeniedCapability =
    	new MessageKey0Param("PLN_UserDefinedSQLDeniedCapability");
    
    /* Package {0} is invalid.*/
    public static final IMessageKey.Param1 PLN_InvalidPackage =
    	new MessageKey1Param("PLN_InvalidPackage");
    
    /**
     * One parameter, one fewer than PLN_UnsupportedAggregationNonMeasureDataItem, which takes two.
     * The NoContext ending is the only difference in the string.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedAggregationNonMeasureDataItemNoContext =
            new MessageKey1Param("PLN_UnsupportedAggregationNonMeasureDataItemNoContext");
    
    /**
     * One parameter. MSR_LoopInModule in the MSR group is a separate key that also takes one.
     */
    public static final IMessageKey.Param1 PLN_LoopInModel = 
		new MessageKey1Param("PLN_LoopInModel");
    
    /**
     * Zero parameters. PLN_UnsupportedSummaryFilterOnSingleQueryMasterDetail further down also
     * takes none.
     */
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

    /**
     * Zero parameters. PLN_UnsupportedUseOfRollupAggregate in the later block takes two.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedReAggregation = 
        new MessageKey0Param("PLN_UnsupportedReAggregation");
    
    /**
     * One parameter, like PLN_RootMemberNotDefined further down.
     */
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
    
    /**
     * Zero parameters, like the role-value key on the next declaration.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedAlternateMeasureIntersectingWDSummary =
        new MessageKey0Param("PLN_UnsupportedAlternateMeasureIntersectingWDSummary");
    
    /**
     * Zero parameters. PLN_InvalidRole in the later block takes one.
     */
    public static final IMessageKey.Param0 PLN_InvalidArgumentForRoleValueFunction =
        new MessageKey0Param("PLN_InvalidArgumentForRoleValueFunction");
    
    /**
     * Four parameters. PLN_InvalidCoercion in the later block takes five and
     * PLN_InvalidCoercionOnlyWithTargetType takes four, so this NoDataItem form has one fewer than
     * the base form.
     */
    public static final IMessageKey.Param4 PLN_InvalidCoercionNoDataItem = 
        new MessageKey4Param("PLN_InvalidCoercionNoDataItem");
    
    /**
     * Zero parameters. PLN_UnsupportedDFNonBoolean in the later block also takes none.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedDMRDetailFilter =
        new MessageKey0Param("PLN_UnsupportedDMRDetailFilter");
	/* Leftover parameter {0} encountered with datatype {1}. Expected datatype {2}. */
    public static final IMessageKey.Param3 PLN_InvalidPromptDataType =
        new MessageKey3Param("PLN_InvalidPromptDataType");
    /* RQP query operation encountered invalid ({0}/{1}) combination.*/
    public static final IMessageKey.Param2 PLN_InvalidQueryOperation =
        new MessageKey2Param("PLN_InvalidQueryOperation");
    
    /**
     * One parameter. PLN_UnsupportedIfInThenElseExpression in the later block also takes one.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedInExpression =
        new MessageKey1Param("PLN_UnsupportedInExpression");
    
    /**
     * Two parameters. The warning forms WRN_U_HierarchyLevelOrderIsBroken and
     * WRN_R_HierarchyLevelOrderIsBroken each take three, so the PLN and WRN keys are typed
     * differently.
     */
    public static final IMessageKey.Param2 PLN_HierarchyLevelOrderIsBroken = 
        new MessageKey2Param("PLN_HierarchyLevelOrderIsBroken");
    
    /**
     * Three parameters, built from MessageKey3Param like PLN_IncompatibleArgumentTypes in the
     * later block.
     */
    public static final IMessageKey.Param3 PLN_IncompatibleDataTypesInSetOperation =
        new MessageKey3Param("PLN_IncompatibleDataTypesInSetOperation");

    /* On single query: unable to use OLAP aggregates on relational and SAP BW dimensionally modeled relational data sources. You can only use OLAP aggregates on OLAP data sources.*/
    public static final IMessageKey.Param1 PLN_UnsupportedOLAPOnRelStyle =
       new MessageKey1Param("PLN_UnsupportedOLAPOnRelStyle");
    /**
     * One parameter, the same as PLN_UnsupportedOLAPOnRelStyle above. The slicer form on the next
     * declaration takes none.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedOLAPOnRelStyleMeasureAttribute =
       new MessageKey1Param("PLN_UnsupportedOLAPOnRelStyleMeasureAttribute");
    /**
     * Zero parameters. Of the three OLAPOnRelStyle keys only this slicer key is Param0.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedOLAPOnRelStyleSlicer =
        new MessageKey0Param("PLN_UnsupportedOLAPOnRelStyleSlicer");
    
    /**
     * One parameter. PLN_UnsupportedNonMeasureCalcDetailColumns elsewhere takes four.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedNonGroupedColumn =
        new MessageKey1Param("PLN_UnsupportedNonGroupedColumn");
    
    /**
     * Zero parameters. PLN_UnsupportedQueryAggregateNestingSameHierarchy in the later block takes
     * one.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedStandardAggregateNesting =
        new MessageKey0Param("PLN_UnsupportedStandardAggregateNesting");
	/* [{0}]Filter within summary using 'Exclude' domain type with an inverse filter is not supported.*/
    public static final IMessageKey.Param1 PLN_SummaryFilterInverseNesting =
            new MessageKey1Param("PLN_SummaryFilterInverseNesting");
    
    /**
     * One parameter, matching PLN_SummaryFilterInverseNesting above it.
     */
    public static final IMessageKey.Param1 PLN_SummaryFilterOverlappingNesting =
            new MessageKey1Param("PLN_SummaryFilterOverlappingNesting");
    
    /**
     * One parameter. PLN_InvalidWithinSetClauseArgument in the later block takes two.
     */
    public static final IMessageKey.Param1 PLN_WithinSetMultipleOperands =
            new MessageKey1Param("PLN_WithinSetMultipleOperands");
	/* Topcount/bottomcount/topsum/bottomsum/toppercent/bottompercent argument not allowed to
     * contain mixed hierarchy types
     * {0}*/
    public static final IMessageKey.Param2 PLN_TopBottomTwoArgs = 
            new MessageKey2Param("PLN_TopBottomTwoArgs");
    
    /**
     * One parameter, like PLN_IncompatibleV5VersionFeature after it.
     */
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
    /**
     * Two parameters. PLN_IncompatibleHierarchiesDetailFilter further down takes three.
     */
    public static final IMessageKey.Param2 PLN_IncompatibleMembers =
        new MessageKey2Param("PLN_IncompatibleMembers");
    
    /**
     * Four parameters, built from MessageKey4Param.
     * PLN_UnsupportedInconsistentHierOnListReportEdge in the later block also takes four.
     */
    public static final IMessageKey.Param4 PLN_InvalidHierarchyDistributionOnEdge =
        new MessageKey4Param("PLN_InvalidHierarchyDistributionOnEdge");
    
    /**
     * Two parameters. PLN_InvalidRole in the later block is a different role key that takes one.
     */
    public static final IMessageKey.Param2 PLN_RoleNotFound =
        new MessageKey2Param("PLN_RoleNotFound");
    
    /**
     * One parameter, like PLN_DMRHierarchyMissingManualAllMember after it.
     */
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
    
    /**
     * Zero parameters. Together with the InItem form (one) and the InDetailFilter form (none)
     * below, the empty-set family follows the count pattern 0, 1, 0, and the multi-hierarchy
     * family after it repeats 0, 1, 0.
     */
    public static final IMessageKey.Param0 PLN_InvalidEmptySetExpression =
        new MessageKey0Param("PLN_InvalidEmptySetExpression");
    
    /**
     * One parameter, the only non-zero member of the empty-set family.
     */
    public static final IMessageKey.Param1 PLN_InvalidEmptySetExpressionInItem =
        new MessageKey1Param("PLN_InvalidEmptySetExpressionInItem");
    
    /**
     * Zero parameters, like the base empty-set key.
     */
    public static final IMessageKey.Param0 PLN_InvalidEmptySetExpressionInDetailFilter =
        new MessageKey0Param("PLN_InvalidEmptySetExpressionInDetailFilter");
    
    /**
     * Zero parameters. This is the first key of the multi-hierarchy family, whose counts 0, 1, 0
     * mirror the empty-set family above.
     */
    public static final IMessageKey.Param0 PLN_InvalidMutiHierSetExpression =
        new MessageKey0Param("PLN_InvalidMutiHierSetExpression");
    
    /**
     * One parameter, matching PLN_InvalidEmptySetExpressionInItem.
     */
    public static final IMessageKey.Param1 PLN_InvalidMutiHierSetExpressionInItem =
        new MessageKey1Param("PLN_InvalidMutiHierSetExpressionInItem");
    
    /**
     * Zero parameters. The two spaces after Param0 in the declaration are layout only.
     */
    public static final IMessageKey.Param0  PLN_InvalidMutiHierSetExpressionInDetailFilter =
        new MessageKey0Param("PLN_InvalidMutiHierSetExpressionInDetailFilter");
    
    /* DataSource {0} not found.*/
    public static final IMessageKey.Param1 PLN_DataSourceNotFound =
        new MessageKey1Param("PLN_DataSourceNotFound");
    /**
     * Zero parameters. PLN_InvalidNativeSQLExpression in the later block also takes none and is a
     * separate key.
     */
    public static final IMessageKey.Param0 PLN_UnqualifiedNativeSQL =
            new MessageKey0Param("PLN_UnqualifiedNativeSQL");
    public static final IMessageKey.Param0 PLN_UnsupportedBooleanValueExpressionIAsQueryItem    =
            new MessageKey0Param("PLN_UnsupportedBooleanValueExpressionIAsQueryItem");

    /* Attribute {0} if the aggregate function {1} does not apply to the values returned.*/
    public static final IMessageKey.Param2 PLN_NonCompatibleAggregateAttributeWithMeasureExpression =
            new MessageKey2Param("PLN_NonCompatibleAggregateAttributeWithMeasureExpression");
    
    /**
     * One parameter. PLN_SummaryQuerySubjectMultiFactNotSupported in the later block also takes
     * one.
     */
    public static final IMessageKey.Param1 PLN_QuerySubjectAsViewMultiFactNotSupported =
            new MessageKey1Param("PLN_QuerySubjectAsViewMultiFactNotSupported");

    /**
     * One parameter. PLN_CanNotPushProjectionExpressionToMultiFactQuery in the later block also
     * takes one.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedAggregateExpressionToMultiFactQuery =
            new MessageKey1Param("PLN_UnsupportedAggregateExpressionToMultiFactQuery");
    
    /**
     * One parameter. PLN_IncompatibleDataTypesInSetOperation above takes three.
     */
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
    
    /**
     * Two parameters. PLN_UnsupportedParentChildMDF on the next declaration takes one.
     */
    public static final IMessageKey.Param2 PLN_AggregationTypeNone =
            new MessageKey2Param("PLN_AggregationTypeNone");
    /**
     * One parameter. PLN_MDFOrVDFWithContextFromNonProjHier in the later block also takes one.
     */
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
    
    /**
     * One parameter. PLN_UnsupportedMeasureMultiEdges above takes none.
     */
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
    
    /**
     * Three parameters. The overlap warnings WRN_U_HierarchyLevelsOverlap and
     * WRN_R_HierarchyLevelsOverlap also take three.
     */
    public static final IMessageKey.Param3 PLN_UnsupportedMultiLevelOverlap =
            new MessageKey3Param("PLN_UnsupportedMultiLevelOverlap");
    
    /* Unsupported Summary detail column with non fact and non projected children {0}*/
    public static final IMessageKey.Param1 PLN_UnsupportedReportSummaryHasNonFactChildren =
        new MessageKey1Param("PLN_UnsupportedReportSummaryHasNonFactChildren");
    
    /**
     * Zero parameters, unlike the partition-by, order-by and window-frame keys, which each take
     * one.
     */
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
    
    /**
     * Two parameters. The tab indentation of the next line is layout only.
     */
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
    
    /**
     * One parameter. WRN_PAADetailFilterNonFactNonProj among the warnings also takes one, and the
     * two literals differ by the AndFact ending.
     */
    public static final IMessageKey.Param1 PLN_PAADetailFilterNonFactNonProjAndFact =
                new MessageKey1Param("PLN_PAADetailFilterNonFactNonProjAndFact");
                
    /**
     * Three parameters. EXE_InvalidMasterDetailLinkParameter takes one, so this value form has two
     * more.
     */
    public static final IMessageKey.Param3 PLN_InvalidMasterDetailLinkValue =
    	new MessageKey3Param("PLN_InvalidMasterDetailLinkValue");


    /**
     * Two parameters, like the JSON form on the next declaration and
     * PLN_InvalidDynamicScopedToNoDataItem in the later block.
     */
    public static final IMessageKey.Param2 PLN_InvalidDynamicScopedTo = 
        new MessageKey2Param("PLN_InvalidDynamicScopedTo");

    /**
     * Declared as public final static rather than public static final. Java treats the two
     * modifier orders the same, so this two-parameter field behaves like its neighbours.
     */
    public final static IMessageKey.Param2 PLN_InvalidDynamicScopedToJSON =
        new MessageKey2Param("PLN_InvalidDynamicScopedToJSON");
    
    /**
     * Zero parameters. PLN_UnsupportedLiteralInProjection in the later block also takes none.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedBooleanInProjection = 
        new MessageKey0Param("PLN_UnsupportedBooleanInProjection");

    /**
     * One parameter, like PLN_PromptMultiModels on the next declaration.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedMultiModels =
        new MessageKey1Param("PLN_UnsupportedMultiModels");

    public static final IMessageKey.Param1 PLN_PromptMultiModels =
        new MessageKey1Param("PLN_PromptMultiModels");

    /**
     * One parameter, like PLN_LoopInModel.
     */
    public static final IMessageKey.Param1 PLN_LoopInModelExpression = 
        new MessageKey1Param("PLN_LoopInModelExpression");
    
    /**
     * One parameter. PLN_InvalidJoinPathBetweenDSQS in the later block takes two.
     */
    public static final IMessageKey.Param1 PLN_InvalidJoinOperand = 
        new MessageKey1Param("PLN_InvalidJoinOperand");

    /**
     * Zero parameters. PLN_UnsuppDistinctInSummaryFunction in the later block takes one.
     */
    public static final IMessageKey.Param0 PLN_CountDistinctNotSupported = 
        new MessageKey0Param("PLN_CountDistinctNotSupported");

    /**
     * Zero parameters, like PLN_FiltersSpanMDSources further down; the calculation and filter
     * forms are two keys with the same count.
     */
    public static final IMessageKey.Param0 PLN_CalcsSpanMDSources = 
        new MessageKey0Param("PLN_CalcsSpanMDSources");

    /**
     * Zero parameters. The formatting-pattern key on the next declaration takes one.
     */
    public static final IMessageKey.Param0 PLN_LocalFormattingDisabled = 
        new MessageKey0Param("PLN_LocalFormattingDisabled");

    /**
     * One parameter, one more than PLN_LocalFormattingDisabled above.
     */
    public static final IMessageKey.Param1 PLN_InvalidFormattingPattern = 
        new MessageKey1Param("PLN_InvalidFormattingPattern");

    /**
     * Zero parameters. PLN_CastCharSizeLimit in the later block takes one.
     */
    public static final IMessageKey.Param0 PLN_UnsupportedCastWithFormat = 
        new MessageKey0Param("PLN_UnsupportedCastWithFormat");

    public static final IMessageKey.Param0 PLN_PowercubesNotSupported = 
        new MessageKey0Param("PLN_PowercubesNotSupported");

    /**
     * One parameter. PLN_InvalidQueryOperation, earlier in this section, takes two.
     */
    public static final IMessageKey.Param1 PLN_InvalidSetOperator = 
        new MessageKey1Param("PLN_InvalidSetOperator");

    /**
     * Zero parameters. PLN_CrossJoinsNotPermitted in the later block takes one.
     */
    public static final IMessageKey.Param0 PLN_TooManyJoins = 
        new MessageKey0Param("PLN_TooManyJoins");

    /**
     * Two parameters. The four PLN_SetFunWContext keys take 2, 2, 3 and 2; only the
     * missing-context form takes three.
     */
    public static final IMessageKey.Param2 PLN_SetFunWContext_InvalidMultilevel = 
        new MessageKey2Param("PLN_SetFunWContext_InvalidMultilevel");

    /**
     * Two parameters, like the multilevel form above.
     */
    public static final IMessageKey.Param2 PLN_SetFunWContext_SummaryAboveContext = 
        new MessageKey2Param("PLN_SetFunWContext_SummaryAboveContext");

    /**
     * Three parameters, one more than each of the other SetFunWContext keys.
     */
    public static final IMessageKey.Param3 PLN_SetFunWContext_MissingContext =
        new MessageKey3Param("PLN_SetFunWContext_MissingContext");

    /**
     * Two parameters. This is the last SetFunWContext key.
     */
    public static final IMessageKey.Param2 PLN_SetFunWContext_InvalidValue = 
        new MessageKey2Param("PLN_SetFunWContext_InvalidValue");

    /**
     * One parameter. The four show-all keys here and below all take one.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnNestedLevels = 
        new MessageKey1Param("PLN_UnsupportedShowAllOnNestedLevels");

    /**
     * One parameter, like the other show-all keys.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedShowAllForNonSortedRelational = 
        new MessageKey1Param("PLN_UnsupportedShowAllForNonSortedRelational");

    /**
     * One parameter. MultiQueryItemExpression on the next declaration takes three.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnMeasuresDataItem = 
        new MessageKey1Param("PLN_UnsupportedShowAllOnMeasuresDataItem");

    /**
     * Three parameters. The show-all key after it returns to one.
     */
    public static final IMessageKey.Param3 PLN_MultiQueryItemExpression = 
        new MessageKey3Param("PLN_MultiQueryItemExpression");

    /**
     * One parameter, the fourth one-parameter show-all key.
     * WRN_ContextAndShowallAttributeCannotCoexist in the later block also takes one.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedShowAllOnMultipleDataItems =
        new MessageKey1Param("PLN_UnsupportedShowAllOnMultipleDataItems");

    /**
     * Two parameters. WRN_DefinitionDependentOnItself takes none, so the PLN and WRN
     * self-reference keys differ in count.
     */
    public static final IMessageKey.Param2 PLN_ExpressionHasSelfReference = 
        new MessageKey2Param("PLN_ExpressionHasSelfReference");

    /**
     * Zero parameters, like PLN_ValidateFoundIssues on the next declaration.
     * PLN_ValidationHaltedDueToErrors after it takes one.
     */
    public static final IMessageKey.Param0 PLN_ValidateAllStopped = 
        new MessageKey0Param("PLN_ValidateAllStopped");

    public static final IMessageKey.Param0 PLN_ValidateFoundIssues = 
        new MessageKey0Param("PLN_ValidateFoundIssues");

    /**
     * One parameter, one more than the two validation keys above.
     */
    public static final IMessageKey.Param1 PLN_ValidationHaltedDueToErrors = 
        new MessageKey1Param("PLN_ValidationHaltedDueToErrors");
        
    /**
     * Two parameters. PLN_InvalidExceptExpr, earlier in this section, takes none.
     */
    public static final IMessageKey.Param2 PLN_InvalidFilterExpression = 
        new MessageKey2Param("PLN_InvalidFilterExpression");
        
    /**
     * Zero parameters. It is the filter counterpart of PLN_CalcsSpanMDSources.
     */
    public static final IMessageKey.Param0 PLN_FiltersSpanMDSources = 
        new MessageKey0Param("PLN_FiltersSpanMDSources");

    /**
     * One parameter, the same count as the 2 variant on the next declaration.
     */
    public static final IMessageKey.Param1 PLN_MultiFactOperationInvolvesDetailItems = 
        new MessageKey1Param("PLN_MultiFactOperationInvolvesDetailItems");

    /**
     * One parameter. The trailing 2 makes the literal distinct from the key above without changing
     * the count.
     */
    public static final IMessageKey.Param1 PLN_MultiFactOperationInvolvesDetailItems2 = 
        new MessageKey1Param("PLN_MultiFactOperationInvolvesDetailItems2");

    /**
     * One parameter. PLN_InvalidNativeSQLQuery in the later block also takes one.
     */
    public static final IMessageKey.Param1 PLN_InvalidSQL = 
        new MessageKey1Param("PLN_InvalidSQL");

    /**
     * Zero parameters. PDB_FailCreateDataset further down takes one.
     */
    public static final IMessageKey.Param0 PLN_DatasetCreationFailure = 
        new MessageKey0Param("PLN_DatasetCreationFailure");

    /**
     * One parameter, like EXE_UnknownLiteralFormat.
     */
    public static final IMessageKey.Param1 PLN_UnsupportedLiteralPattern = 
        new MessageKey1Param("PLN_UnsupportedLiteralPattern");

    /**
     * One parameter. The operand, queries and projections keys form a trio of Param1 keys, while
     * PLN_InvalidQueryOperation takes two.
     */
    public static final IMessageKey.Param1 PLN_InvalidQueryOperationOperand = 
        new MessageKey1Param("PLN_InvalidQueryOperationOperand");

    /**
     * One parameter, like the operand form above.
     */
    public static final IMessageKey.Param1 PLN_InvalidQueryOperationQueries = 
        new MessageKey1Param("PLN_InvalidQueryOperationQueries");

    /**
     * One parameter. This key closes the query-operation trio.
     */
    public static final IMessageKey.Param1 PLN_InvalidQueryOperationProjections = 
        new MessageKey1Param("PLN_InvalidQueryOperationProjections");

    /**
     * One parameter. WRN_LoopDetecedInJoinPath also takes one.
     */
    public static final IMessageKey.Param1 PLN_StopJoinGraph = 
        new MessageKey1Param("PLN_StopJoinGraph");
    
    /**
     * One parameter. PLN_FJOAbsoluteLimitReached in the later block takes none, so the Force form
     * has one value more.
     */
    public static final IMessageKey.Param1 PLN_ForceFJOAbsoluteLimitReached = 
        new MessageKey1Param("PLN_ForceFJOAbsoluteLimitReached");
    
    /**
     * The field name sits on the line after the type. A Java declaration may break between any
     * tokens, so this is the same as a one-line Param0 declaration.
     */
    public static final IMessageKey.Param0
    PLN_InvalidReportSpec = new MessageKey0Param("PLN_InvalidReportSpec");

    /**
     * Zero parameters, like the PLN_FJO keys in the later block. PLN_FJOHardLimitReached on the
     * next declaration takes four.
     */
    public static final IMessageKey.Param0 PLN_FJONotAppliedFlexible =
        new MessageKey0Param("PLN_FJONotAppliedFlexible");
    
    /**
     * Four parameters, the largest count among the PLN_FJO keys; the others take none.
     */
    public static final IMessageKey.Param4 PLN_FJOHardLimitReached = 
        new MessageKey4Param("PLN_FJOHardLimitReached");
    
    /**
     * Two parameters. PLN_MultipleInvertedParameters on the next declaration takes three.
     */
    public static final IMessageKey.Param2 PLN_MixedIncludeExcludeParameterValues =
        new MessageKey2Param("PLN_MixedIncludeExcludeParameterValues");

    /**
     * Three parameters, one more than PLN_InvertedParametersNotInBooleanContext on the next
     * declaration.
     */
    public static final IMessageKey.Param3 PLN_MultipleInvertedParameters = 
        new MessageKey3Param("PLN_MultipleInvertedParameters");

    /**
     * Two parameters.  PLN_Invalid_Parameter_Value after it takes one.
     */
    public static final IMessageKey.Param2 PLN_InvertedParametersNotInBooleanContext = 
        new MessageKey2Param("PLN_InvertedParametersNotInBooleanContext");

    /**
     * One parameter. The underscores inside the name are copied into the literal exactly, as each
     * literal here copies its field name.
     */
    public static final IMessageKey.Param1 PLN_Invalid_Parameter_Value =
        new MessageKey1Param("PLN_Invalid_Parameter_Value");

    /**
     * Three parameters. It is the first WRN key, and the warnings are declared the same way as the
     * PLN keys, through the same nested classes.
     */
    public static final IMessageKey.Param3 WRN_FilterUsesComparisonToOutOfContextMDXProperty =
        new MessageKey3Param("WRN_FilterUsesComparisonToOutOfContextMDXProperty");

    /**
     * Zero parameters. PLN_ExpressionHasSelfReference takes two.
     */
    public static final IMessageKey.Param0 WRN_DefinitionDependentOnItself =
        new MessageKey0Param("WRN_DefinitionDependentOnItself");

    /**
     * Zero parameters, like WRN_DeprecatedCaseWhen and WRN_DeprecatedDimensionInfo further down.
     */
    public static final IMessageKey.Param0 WRN_DeprecatedRuleWithoutId =
        new MessageKey0Param("WRN_DeprecatedRuleWithoutId");

    /**
     * Zero parameters. PLN_MissingArgumentForMovingFunc also takes none.
     */
    public static final IMessageKey.Param0 WRN_NoSortForRunningMovingAggregates = 
        new MessageKey0Param("WRN_NoSortForRunningMovingAggregates");

    /**
     * One parameter. PLN_InvalidMUN in the later block also takes one.
     */
    public static final IMessageKey.Param1 WRN_InCorrectMUN = 
        new MessageKey1Param("WRN_InCorrectMUN");
    
    /**
     * Zero parameters, while the MDF and HDF forms of this warning, WRN_BeforeAutoAggregationMDF
     * and WRN_BeforeAutoAggregationHDF, each take one.
     */
    public static final IMessageKey.Param0 WRN_BeforeAutoAggregationVDF = 
        new MessageKey0Param("WRN_BeforeAutoAggregationVDF");

    /**
     * One parameter, like the LevelBelowDetails form on the next declaration.
     */
    public static final IMessageKey.Param1 WRN_PostAutoAggregationMDF = 
        new MessageKey1Param("WRN_PostAutoAggregationMDF");

    public static final IMessageKey.Param1 WRN_PostAutoAggregationMDFLevelBelowDetails = 
        new MessageKey1Param("WRN_PostAutoAggregationMDFLevelBelowDetails");
    
    /**
     * One parameter. PLN_InvalidQueryOperationProjections also takes one.
     */
    public static final IMessageKey.Param1 WRN_TooFewProjectionItems =
        new MessageKey1Param("WRN_TooFewProjectionItems");

    /**
     * Zero parameters, like the other deprecation warnings.
     */
    public static final IMessageKey.Param0 WRN_DeprecatedCaseWhen =
        new MessageKey0Param("WRN_DeprecatedCaseWhen");

     /**
      * Zero parameters. From this declaration on, the warnings are indented by five spaces instead
      * of four, which is layout only.
      */
     public static final IMessageKey.Param0 WRN_DeprecatedDimensionInfo =
         new MessageKey0Param("WRN_DeprecatedDimensionInfo");

     /**
      * Three parameters, one more than PLN_HierarchyLevelOrderIsBroken. The WRN_R_ form further
      * down also takes three.
      */
     public static final IMessageKey.Param3 WRN_U_HierarchyLevelOrderIsBroken =
         new MessageKey3Param("WRN_U_HierarchyLevelOrderIsBroken");

     /**
      * Three parameters, like the WRN_U_ broken-order key above.
      */
     public static final IMessageKey.Param3 WRN_U_HierarchyLevelsInReverseOrder =
         new MessageKey3Param("WRN_U_HierarchyLevelsInReverseOrder");

     /**
      * Three parameters, while the WRN_HierarchyLevelOverlap key without the U or R letter,
      * further down, takes two.
      */
     public static final IMessageKey.Param3 WRN_U_HierarchyLevelsOverlap =
         new MessageKey3Param("WRN_U_HierarchyLevelsOverlap");

     /**
      * Two parameters, like the filtering key on the next declaration.
      */
     public static final IMessageKey.Param2 WRN_U_HierarchyExplicitMembers =
         new MessageKey2Param("WRN_U_HierarchyExplicitMembers");

     public static final IMessageKey.Param2 WRN_U_HierarchyFilteringLowerLevel =
         new MessageKey2Param("WRN_U_HierarchyFilteringLowerLevel");

     /**
      * Three parameters, matching the WRN_U_ form.
      */
     public static final IMessageKey.Param3 WRN_R_HierarchyLevelOrderIsBroken =
         new MessageKey3Param("WRN_R_HierarchyLevelOrderIsBroken");

     /**
      * Three parameters, matching WRN_U_HierarchyLevelsOverlap.
      */
     public static final IMessageKey.Param3 WRN_R_HierarchyLevelsOverlap =
         new MessageKey3Param("WRN_R_HierarchyLevelsOverlap");
    
     /**
      * One parameter. The name starts with a lowercase letter after the prefix, and the literal
      * copies it exactly.
      */
     public static final IMessageKey.Param1 WRN_transferDimensionInfo =
         new MessageKey1Param("WRN_transferDimensionInfo");
     
     /**
      * One parameter. PLN_InvalidComparisonExpression also takes one.
      */
     public static final IMessageKey.Param1 WRN_LeftHandSideOfMemberComparisonNotALevel =
         new MessageKey1Param("WRN_LeftHandSideOfMemberComparisonNotALevel");

     /**
      * Three parameters. WRN_BeforeAutoAggregationMDF on the next declaration takes one.
      */
     public static final IMessageKey.Param3 WRN_convertWithinSetToWithinDetailRelXtab =
         new MessageKey3Param("WRN_convertWithinSetToWithinDetailRelXtab");
    
     /**
      * One parameter, while WRN_BeforeAutoAggregationVDF takes none.
      */
     public static final IMessageKey.Param1 WRN_BeforeAutoAggregationMDF =
         new MessageKey1Param("WRN_BeforeAutoAggregationMDF");

     /**
      * Two parameters, like the ragged-compensation key on the next declaration.
      */
     public static final IMessageKey.Param2 WRN_R_GroupOnlyProjectsRootLevelExplicitMembers =
         new MessageKey2Param("WRN_R_GroupOnlyProjectsRootLevelExplicitMembers");

     /**
      * Two parameters. WRN_U_UnbalancedCompensationIsNotApplicable further down takes one.
      */
     public static final IMessageKey.Param2 WRN_R_RaggedCompensationIsNotApplicable =
         new MessageKey2Param("WRN_R_RaggedCompensationIsNotApplicable");
    
    /**
     * One parameter, the same as the MDF form.
     */
    public static final IMessageKey.Param1 WRN_BeforeAutoAggregationHDF =
        new MessageKey1Param("WRN_BeforeAutoAggregationHDF");
    
    /**
     * One parameter. The shortcut-alias key on the next declaration takes two.
     */
    public static final IMessageKey.Param1 WRN_doNotCorrelateHDF =
        new MessageKey1Param("WRN_doNotCorrelateHDF");

    /**
     * Two parameters, one more than the correlate key above.
     */
    public static final IMessageKey.Param2 WRN_doNotUseShortcutAsAlias =
        new MessageKey2Param("WRN_doNotUseShortcutAsAlias");

    /**
     * Two parameters. WRN_EmptySetInFilteringExpression on the next declaration takes one.
     */
    public static final IMessageKey.Param2 WRN_ConstantFilteringExpression =
        new MessageKey2Param("WRN_ConstantFilteringExpression");

    /**
     * One parameter. PLN_InvalidEmptySetExpression takes none.
     */
    public static final IMessageKey.Param1 WRN_EmptySetInFilteringExpression =
        new MessageKey1Param("WRN_EmptySetInFilteringExpression");

    /**
     * One parameter, like PLN_AggregateAutomaticNotResolved.
     */
    public static final IMessageKey.Param1 WRN_DefaultToAutomatic =
        new MessageKey1Param("WRN_DefaultToAutomatic");

    /**
     * Two parameters, one fewer than the WRN_U_ and WRN_R_ levels-overlap warnings.
     */
    public static final IMessageKey.Param2 WRN_HierarchyLevelOverlap =
        new MessageKey2Param("WRN_HierarchyLevelOverlap");

    /**
     * Two parameters, like WRN_ConstantFilteringExpression.
     */
    public static final IMessageKey.Param2 WRN_ConstantJoinFilterExpressioin = 
        new MessageKey2Param("WRN_ConstantJoinFilterExpressioin");

    /**
     * One parameter, like the fact-elimination key on the next declaration.
     */
    public static final IMessageKey.Param1 WRN_EliminateFactsNotCoveringUsedEntities =
        new MessageKey1Param("WRN_EliminateFactsNotCoveringUsedEntities");

    public static final IMessageKey.Param1 WRN_EliminateFactsThatHaveJoinsAtHigherGranularityDET =
        new MessageKey1Param("WRN_EliminateFactsThatHaveJoinsAtHigherGranularityDET");

    /**
     * Two parameters. WRN_UseRetainedFactTable on the next declaration takes one.
     */
    public static final IMessageKey.Param2 WRN_UseAlphabeticallyFirstFactTable =
        new MessageKey2Param("WRN_UseAlphabeticallyFirstFactTable");

    /**
     * One parameter. The join-path warnings in the later block take two or three.
     */
    public static final IMessageKey.Param1 WRN_UseRetainedFactTable =
        new MessageKey1Param("WRN_UseRetainedFactTable");

    /**
     * One parameter. PLN_StopJoinGraph also takes one.
     */
    public static final IMessageKey.Param1 WRN_LoopDetecedInJoinPath =
        new MessageKey1Param("WRN_LoopDetecedInJoinPath");

    /**
     * One parameter, one fewer than WRN_R_RaggedCompensationIsNotApplicable.
     */
    public static final IMessageKey.Param1 WRN_U_UnbalancedCompensationIsNotApplicable =
        new MessageKey1Param("WRN_U_UnbalancedCompensationIsNotApplicable");

    /**
     * One parameter. WRN_OLAPFunctionOverRelationalExpression on the next declaration takes two.
     */
    public static final IMessageKey.Param1 WRN_slicerContainsRelationalExpression =
        new MessageKey1Param("WRN_slicerContainsRelationalExpression");
    
    /**
     * Two parameters, like PLN_OLAPFunctionOnRelational.
     */
    public static final IMessageKey.Param2 WRN_OLAPFunctionOverRelationalExpression =
        new MessageKey2Param("WRN_OLAPFunctionOverRelationalExpression");

    /**
     * One parameter. PLN_CalcsSpanMDSources takes none.
     */
    public static final IMessageKey.Param1 WRN_mixedDMRAndRelational =
        new MessageKey1Param("WRN_mixedDMRAndRelational");

    /**
     * Two parameters. PLN_UnsuppSummFilterScopesNotProj in the later block takes one.
     */
    public static final IMessageKey.Param2 WRN_IgnoreScopeLevelOfSummaryFilter =
        new MessageKey2Param("WRN_IgnoreScopeLevelOfSummaryFilter");

    /**
     * One parameter, like PLN_PAADetailFilterNonFactNonProjAndFact.
     */
    public static final IMessageKey.Param1 WRN_PAADetailFilterNonFactNonProj =
        new MessageKey1Param("WRN_PAADetailFilterNonFactNonProj");
    
    /**
     * Two parameters. PLN_UnsupportedWithinDetailReference in the later block also takes two.
     */
    public static final IMessageKey.Param2 WRN_IntersectingWithinDetailCalc =
        new MessageKey2Param("WRN_IntersectingWithinDetailCalc");

    /**
     * Zero parameters. WRN_ErrorCellForUnkownAggregate further down takes one.
     */
    public static final IMessageKey.Param0 WRN_ErrorCellForFooterOrHeaderSummaries =
        new MessageKey0Param("WRN_ErrorCellForFooterOrHeaderSummaries");

    /**
     * Two parameters. WRN_MultipleQueriesPromptsWithSameName takes five, three more.
     */
    public static final IMessageKey.Param2 WRN_MultiplePromptsWithSameName =
        new MessageKey2Param("WRN_MultiplePromptsWithSameName");

    /**
     * Four parameters. WRN_InCorrectMUN takes one.
     */
    public static final IMessageKey.Param4 WRN_ProviderReturnedDifferentMUN = 
        new MessageKey4Param("WRN_ProviderReturnedDifferentMUN");

    /**
     * One parameter, one more than the footer-or-header error-cell key.
     */
    public static final IMessageKey.Param1 WRN_ErrorCellForUnkownAggregate=
        new MessageKey1Param("WRN_ErrorCellForUnkownAggregate");

    /**
     * Zero parameters. PLN_RelIncompleteSortAutoSummaryFalse in the later block takes one.
     */
    public static final IMessageKey.Param0 WRN_IgnoreAutoSummaryFalse =
        new MessageKey0Param("WRN_IgnoreAutoSummaryFalse");

    /**
     * Zero parameters, like the ordered-comparison key after it.
     */
    public static final IMessageKey.Param0 WRN_DMRSlicerNoSuppressHint =
        new MessageKey0Param("WRN_DMRSlicerNoSuppressHint");

    public static final IMessageKey.Param0 WRN_OrderedComparisonForValueExpression =
        new MessageKey0Param("WRN_OrderedComparisonForValueExpression");

    /**
     * Two parameters. PLN_InvalidNullValueComparison in the later block takes one.
     */
    public static final IMessageKey.Param2 WRN_NULLLiteralOutOfContext =
        new MessageKey2Param("WRN_NULLLiteralOutOfContext");

    /**
     * One parameter. WRN_MultiplePromptsWithSameName takes two.
     */
    public static final IMessageKey.Param1 WRN_PromptMultiAndSingleSelect =
        new MessageKey1Param("WRN_PromptMultiAndSingleSelect");

    /**
     * Five parameters, built from MessageKey5Param. This is the largest count among the WRN keys
     * of this section.
     */
    public static final IMessageKey.Param5 WRN_MultipleQueriesPromptsWithSameName =
        new MessageKey5Param("WRN_MultipleQueriesPromptsWithSameName");

    /**
     * One parameter, like WRN_InvalidPromptOrPromptmanyFormat on the next declaration.
     */
    public static final IMessageKey.Param1 WRN_WithClauseDetectedInNativeSQL =
        new MessageKey1Param("WRN_WithClauseDetectedInNativeSQL");

    public static final IMessageKey.Param1 WRN_InvalidPromptOrPromptmanyFormat =
        new MessageKey1Param("WRN_InvalidPromptOrPromptmanyFormat");

    /**
     * Two parameters, like the two slicer-overlap keys after it.
     */
    public static final IMessageKey.Param2 WRN_CalculatedMemberToBeOptimized =
        new MessageKey2Param("WRN_CalculatedMemberToBeOptimized");

    /**
     * Two parameters, like the ProjectedLevels form on the next declaration.
     */
    public static final IMessageKey.Param2 WRN_SlicerWithOverlappingLevels = 
        new MessageKey2Param("WRN_SlicerWithOverlappingLevels");

    public static final IMessageKey.Param2 WRN_SlicerWithOverlappingProjectedLevels =
        new MessageKey2Param("WRN_SlicerWithOverlappingProjectedLevels");
    
    /**
     * Two parameters. The part-of form on the next declaration takes three.
     */
    public static final IMessageKey.Param2 WRN_ConvertDetailFilterPAATrueToFalse =
        new MessageKey2Param("WRN_ConvertDetailFilterPAATrueToFalse");
    
    /**
     * Three parameters, one more than WRN_ConvertDetailFilterPAATrueToFalse.
     */
    public static final IMessageKey.Param3 WRN_ConvertPartOfDetailFilterPAATrueToFalse = 
        new MessageKey3Param("WRN_ConvertPartOfDetailFilterPAATrueToFalse");

    /**
     * One parameter. WRN_EmptyNestingOnEdge on the next declaration takes two.
     */
    public static final IMessageKey.Param1 WRN_DMRIngoreScopeCalculatedMeasure = 
        new MessageKey1Param("WRN_DMRIngoreScopeCalculatedMeasure");

    public static final IMessageKey.Param2 WRN_EmptyNestingOnEdge =
        new MessageKey2Param("WRN_EmptyNestingOnEdge");
    
    /**
     * Two parameters. Of the three same-level-nesting keys, the two that mention members take two
     * and the one about calculations only takes none.
     */
    public static final IMessageKey.Param2 WRN_SameLevelNestingOfCalculationAndDifferentHierarchyMembers =
        new MessageKey2Param("WRN_SameLevelNestingOfCalculationAndDifferentHierarchyMembers");

    /**
     * Zero parameters, between two Param2 nesting keys.
     */
    public static final IMessageKey.Param0 WRN_SameLevelNestingOfDifferentHierarchyCalculations =
        new MessageKey0Param("WRN_SameLevelNestingOfDifferentHierarchyCalculations");

    public static final IMessageKey.Param2 WRN_SameLevelNestingOfCalculationAndManyDiffHierarchyMembers =
        new MessageKey2Param("WRN_SameLevelNestingOfCalculationAndManyDiffHierarchyMembers");

    /**
     * Two parameters. EXE_AggregateDidNotSolveEntireQuery also takes two.
     */
    public static final IMessageKey.Param2 WRN_AggregateRewriteFail =
        new MessageKey2Param("WRN_AggregateRewriteFail");

    /**
     * Two parameters. The query-operation form,
     * WRN_ReferencedQueryOperationWithoutProjectedDataItems, takes three.
     */
    public static final IMessageKey.Param2 WRN_ReferencedQueryWithoutProjectedDataItems =
        new MessageKey2Param("WRN_ReferencedQueryWithoutProjectedDataItems");
    
    /**
     * One parameter. PLN_UnsupportedGroupsWithDiffHierOrderOnSiblingPaths in the later block takes
     * three.
     */
    public static final IMessageKey.Param1 WRN_GroupsWithDiffHierOrderOnSiblingPaths =
        new MessageKey1Param("WRN_GroupsWithDiffHierOrderOnSiblingPaths");
    
    /**
     * Two parameters. PLN_OverrideUnsupportedAggregateForMeasure in the later block takes three.
     */
    public static final IMessageKey.Param2 WRN_FactQueryItemWithUnsupportedAggregate =
        new MessageKey2Param("WRN_FactQueryItemWithUnsupportedAggregate");
    
    /**
     * One parameter. PLN_OuterJoinCannotBeGenerated also takes one.
     */
    public static final IMessageKey.Param1 WRN_OuterJoinOfJoinOperationIgnored =
        new MessageKey1Param("WRN_OuterJoinOfJoinOperationIgnored");

    /**
     * Two parameters, like the 2 variant on the next declaration; the trailing digit changes only
     * the literal.
     */
    public static final IMessageKey.Param2 WRN_NoDSQSMatchingApplyTo =
        new MessageKey2Param("WRN_NoDSQSMatchingApplyTo");

    public static final IMessageKey.Param2 WRN_NoDSQSMatchingApplyTo2 =
        new MessageKey2Param("WRN_NoDSQSMatchingApplyTo2");
    
    /**
     * One parameter. WRN_PAADetailFilterNonFactNonProj also takes one.
     */
    public static final IMessageKey.Param1 WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath = 
        new MessageKey1Param("WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath");
    
    /**
     * Three parameters, one more than WRN_ReferencedQueryWithoutProjectedDataItems.
     */
    public static final IMessageKey.Param3 WRN_ReferencedQueryOperationWithoutProjectedDataItems =
        new MessageKey3Param("WRN_ReferencedQueryOperationWithoutProjectedDataItems");

    /**
     * One parameter. The five WRN_FailToDisableLocalProcessingForQueryCausedBy keys below also
     * take one, as do the four WRN_FailToDisableLocalProcessing keys in the later block.
     */
    public static final IMessageKey.Param1 WRN_DisableLocalProcessingForQuery = 
        new MessageKey1Param("WRN_DisableLocalProcessingForQuery");
    
    /**
     * Two parameters, between Param1 local-processing keys.
     */
    public static final IMessageKey.Param2 WRN_NullBehaviorOfCalculationAffectedByDatasourceProcessing = 
        new MessageKey2Param("WRN_NullBehaviorOfCalculationAffectedByDatasourceProcessing");

    /**
     * One parameter. It is the first of five CausedBy keys here, all Param1.
     */
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByDetailFilter = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByDetailFilter");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedBySummaryFilter = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedBySummaryFilter");
    
    /**
     * One parameter. The summary-filter and named-set forms around it take one as well.
     */
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByCalcInSlicer = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByCalcInSlicer");
    
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByNamedSetDefinition = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByNamedSetDefinition");
    
    /**
     * One parameter, the last of the five CausedBy keys in this section.
     */
    public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByReportSummary = 
        new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByReportSummary");


    /**
     * Zero parameters. The trailing marker comment flags the literal as not for translation and
     * has no effect at run time. CSH_ValueInflationError, the inflation counterpart, sits in the
     * later block without such a marker.
     */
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

    /**
     * One parameter, like the two UNP keys above it.
     */
    public static final IMessageKey.Param1 UNP_UNIQUE_NAME_EMPTY =
        new MessageKey1Param("UNP_UNIQUE_NAME_EMPTY"); //$NON-NLS-1$


    /**
     * Zero parameters. The missing space before the = is layout only.
     */
    public static final IMessageKey.Param0 ADT_XQEServiceStarted=
        new MessageKey0Param("ADT_XQEServiceStarted"); //$NON-NLS-1$


    /**
     * Zero parameters. It is the stop counterpart of ADT_XQEServiceStarted.
     */
    public static final IMessageKey.Param0 ADT_XQEServiceStopped =
        new MessageKey0Param("ADT_XQEServiceStopped"); //$NON-NLS-1$

    /**
     * Two parameters, like ADT_ReturnResponse on the next declaration.
     */
    public static final IMessageKey.Param2 ADT_ReceivedRequest=
        new MessageKey2Param("ADT_ReceivedRequest"); //$NON-NLS-1$

    /**
     * Two parameters. ADT_ReturnSOAPFault on the next declaration takes three, one more.
     */
    public static final IMessageKey.Param2 ADT_ReturnResponse=
        new MessageKey2Param("ADT_ReturnResponse"); //$NON-NLS-1$

    /**
     * Three parameters, the largest count among the ADT keys.
     */
    public static final IMessageKey.Param3 ADT_ReturnSOAPFault=
        new MessageKey3Param("ADT_ReturnSOAPFault"); //$NON-NLS-1$

    /**
     * First of the UI keys. Every key from here to UI_xqeROLAPQSATIncrementallyLoadOperation is
     * Param0 and built from MessageKey0Param.
     */
    public static final IMessageKey.Param0 UI_xqeQSATIntroductionText =
        new MessageKey0Param("UI_xqeQSATIntroductionText"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeSALHeaderText =
        new MessageKey0Param("UI_xqeSALHeaderText"); //$NON-NLS-1$

    /**
     * Zero parameters, like UI_xqeDialogResultTitleText on the next declaration, which follows
     * without a blank line; the blank lines around these keys are layout only.
     */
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

    /**
     * Zero parameters. The write-cache link key is its Param0 sibling.
     */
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

    /**
     * Zero parameters. The clear-cache and write-cache response keys are Param0, like the success
     * and failure responses after them.
     */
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

    /**
     * Zero parameters. The data source, catalog, package, cube and operation caption keys form a
     * run of five Param0 keys.
     */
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

    /**
     * Zero parameters. The operation caption key follows it without a blank line.
     */
    public static final IMessageKey.Param0 UI_xqeROLAPQSATCubesAreaSummary =
        new MessageKey0Param("UI_xqeROLAPQSATCubesAreaSummary"); //$NON-NLS-1$
    public static final IMessageKey.Param0 UI_xqeROLAPQSATOperationDDLCaption =
        new MessageKey0Param("UI_xqeROLAPQSATOperationDDLCaption"); //$NON-NLS-1$

    public static final IMessageKey.Param0 UI_xqeROLAPQSATNameCaption =
        new MessageKey0Param("UI_xqeROLAPQSATNameCaption"); //$NON-NLS-1$

    /**
     * Zero parameters. The refresh-data, refresh-member and refresh-security keys are three Param0
     * keys in a row.
     */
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

    /**
     * Zero parameters. The operation keys from here to the clear-workload-log key all take none.
     */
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

    /**
     * Zero parameters. The four UI_xqeCubeMsg keys are all Param0.
     */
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

    /**
     * Zero parameters. This is the last UI key; most of the ROL keys after it take parameters.
     */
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

    /**
     * Two parameters, the same as ROL_DuplicateHierarchyName above. The FromDimRename ending is
     * the only difference in the string.
     */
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
    /**
     * One parameter. ROL_CacheRefreshError further down also takes one.
     */
    public static final IMessageKey.Param1 ROL_UnableToClearCache=
    	new MessageKey1Param("ROL_UnableToClearCache"); //$NON-NLS-1$
    /**
     * Two parameters, between one-parameter ROL keys.
     */
    public static final IMessageKey.Param2 ROL_MaxNumOfCubeLoaded=
    	new MessageKey2Param("ROL_MaxNumOfCubeLoaded"); //$NON-NLS-1$
    /**
     * One parameter, like ROL_DuplicateLevelNameException on the next declaration.
     * ROL_DuplicateNamedSetName further down also takes one.
     */
    public static final IMessageKey.Param1 ROL_DuplicateMeasureNameException=
    	new MessageKey1Param("ROL_DuplicateMeasureNameException"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_DuplicateLevelNameException=
    	new MessageKey1Param("ROL_DuplicateLevelNameException"); //$NON-NLS-1$
    /**
     * Two parameters. The two cube-model keys after it take one each.
     */
    public static final IMessageKey.Param2 ROL_InvalidConfigurationSetting=
    	new MessageKey2Param("ROL_InvalidConfigurationSetting"); //$NON-NLS-1$

    /**
     * One parameter, like the parse key on the next declaration.
     */
    public static final IMessageKey.Param1 ROL_FailedToRetrieveCubeModel=
    	new MessageKey1Param("ROL_FailedToRetrieveCubeModel"); //$NON-NLS-1$

    public static final IMessageKey.Param1 ROL_FailedToParseCubeModel=
    	new MessageKey1Param("ROL_FailedToParseCubeModel"); //$NON-NLS-1$

    /**
     * One parameter. RLU_DataCacheRefreshFailed further down takes none.
     */
    public static final IMessageKey.Param1 ROL_CacheRefreshError =
    	new MessageKey1Param("ROL_CacheRefreshError"); //$NON-NLS-1$

    /** messages.deep_root_mem_unsupported, Arg1: level Arg2: rootMember */
    public static final IMessageKey.Param3 ROL_RootPaddingMemberNotSupported=
    	new MessageKey3Param("ROL_RootPaddingMemberNotSupported"); //$NON-NLS-1$

    /** messages.ACL_REFERENCED_ITEM_MISSING Arg1: cubeName Arg2: securityReference */
    public static final IMessageKey.Param3 ROL_SecurityReferenceNotFoundInCube=
    	new MessageKey3Param("ROL_SecurityReferenceNotFoundInCube"); //$NON-NLS-1$

    /**
     * Three parameters. All three ROL_ParentChildHierarchy keys take three.
     */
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

    /**
     * One parameter, like ROL_UnableToRetrieveAccessAccount above. ROL_AccessAccountNotSpecified
     * in the later block also takes one.
     */
    public static final IMessageKey.Param1 ROL_UnableToLogonToAccessAccount =
    	new MessageKey1Param("ROL_UnableToLogonToAccessAccount"); //$NON-NLS-1$

    /**
     * Two parameters, like the start counterpart on the next declaration.
     */
    public static final IMessageKey.Param2 ROL_StopDependentCubes =
    	new MessageKey2Param("ROL_StopDependentCubes"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_StartDependentCubes =
    	new MessageKey2Param("ROL_StartDependentCubes"); //$NON-NLS-1$

    /**
     * One parameter. The wrong-hierarchy security key on the next declaration takes four.
     */
    public static final IMessageKey.Param1 ROL_NoMembersForSecurityExpression =
    	new MessageKey1Param("ROL_NoMembersForSecurityExpression"); //$NON-NLS-1$
    /**
     * Four parameters, three more than ROL_NoMembersForSecurityExpression.
     */
    public static final IMessageKey.Param4 ROL_MembersForWrongHierarchyInSecurityExpression =
    	new MessageKey4Param("ROL_MembersForWrongHierarchyInSecurityExpression"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_MismatchedSourceCubeCompatibilityModes =
    	new MessageKey1Param("ROL_MismatchedSourceCubeCompatibilityModes"); //$NON-NLS-1$
    /**
     * Four parameters, like ROL_DuplicateRule further down.
     */
    public static final IMessageKey.Param4 ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType =
    	new MessageKey4Param("ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType"); //$NON-NLS-1$
    /**
     * Three parameters. ROL_DuplicateSecurityView on the next declaration takes two.
     */
    public static final IMessageKey.Param3 ROL_NewLeafMemberCreatedBySecurityRulesAtNewLevel =
    	new MessageKey3Param("ROL_NewLeafMemberCreatedBySecurityRulesAtNewLevel"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_DuplicateSecurityView =
    	new MessageKey2Param("ROL_DuplicateSecurityView"); //$NON-NLS-1$
    /**
     * Four parameters. It is the last of the security keys in this section.
     */
    public static final IMessageKey.Param4 ROL_DuplicateRule =
    	new MessageKey4Param("ROL_DuplicateRule"); //$NON-NLS-1$

    /*
     * CubeAdministration support
     */
    public static final IMessageKey.Param2 ROL_CubeAdminCommandSucceeded =
    	new MessageKey2Param("ROL_CubeAdminCommandSucceeded"); //$NON-NLS-1$
    /**
     * Two parameters, like ROL_CubeAdminCommandSucceeded above and the canceled form on the next
     * declaration. The capabilities form takes three.
     */
    public static final IMessageKey.Param2 ROL_CubeAdminCommandFailed =
    	new MessageKey2Param("ROL_CubeAdminCommandFailed"); //$NON-NLS-1$
    public static final IMessageKey.Param2 ROL_CubeAdminCommandWasCanceled =
    	new MessageKey2Param("ROL_CubeAdminCommandWasCanceled"); //$NON-NLS-1$
    /**
     * Three parameters. ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist further down takes one.
     */
    public static final IMessageKey.Param3 ROL_CubeAdminCommandCapabilitiesDoNotExist =
    	new MessageKey3Param("ROL_CubeAdminCommandCapabilitiesDoNotExist"); //$NON-NLS-1$

    /*
     * Security Tool support
     */
    public static final IMessageKey.Param1 ROL_SecToolUsage =
    	new MessageKey1Param("ROL_SecToolUsage"); //$NON-NLS-1$
    /**
     * Zero parameters. It is the only Param0 key among the security-tool keys of this section.
     */
    public static final IMessageKey.Param0 ROL_SecToolCommandSucceed =
    	new MessageKey0Param("ROL_SecToolCommandSucceed"); //$NON-NLS-1$
    /**
     * Two parameters. The three CM-related security-tool keys after it take one each.
     */
    public static final IMessageKey.Param2 ROL_SecToolLogonError =
    	new MessageKey2Param("ROL_SecToolLogonError"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_SecToolUnableToConnectToCM =
        new MessageKey1Param("ROL_SecToolUnableToConnectToCM"); //$NON-NLS-1$
    public static final IMessageKey.Param1 ROL_SecToolUnableToSaveRolapModelToCM =
        new MessageKey1Param("ROL_SecToolUnableToSaveRolapModelToCM"); //$NON-NLS-1$
    /**
     * One parameter. The Single form on the next declaration takes two.
     */
    public static final IMessageKey.Param1 ROL_SecToolUnableToRetrieveRolapModelFromCM =
        new MessageKey1Param("ROL_SecToolUnableToRetrieveRolapModelFromCM"); //$NON-NLS-1$
    /**
     * Two parameters, one more than ROL_SecToolUnableToRetrieveRolapModelFromCM.
     */
    public static final IMessageKey.Param2 ROL_SecToolUnableToSingleRetrieveRolapModelFromCM =
        new MessageKey2Param("ROL_SecToolUnableToSingleRetrieveRolapModelFromCM");


    /**
     * Five parameters. With the next declarations the aggregate-validation counts step down: slice
     * member and cube level take five, cube hierarchy four and cube dimension three.
     */
    public static final IMessageKey.Param5 ROL_UnableToValidateAggregateSliceMember_Hierarchy = new MessageKey5Param("ROL_UnableToValidateAggregateSliceMember_Hierarchy");
    /**
     * Five parameters. The space after the opening parenthesis is layout only and is not part of
     * the literal.
     */
    public static final IMessageKey.Param5 ROL_InvalidAggregateSliceMember_WrongLevel = new MessageKey5Param( "ROL_InvalidAggregateSliceMember_WrongLevel");
    public static final IMessageKey.Param5 ROL_UnableToValidateAggregateCubeLevelReferences = new MessageKey5Param("ROL_UnableToValidateAggregateCubeLevelReferences");
    /**
     * Four parameters, one fewer than the level form above.
     */
    public static final IMessageKey.Param4 ROL_UnableToValidateAggregateCubeHierarchyReferences = new MessageKey4Param("ROL_UnableToValidateAggregateCubeHierarchyReferences");
    /**
     * Three parameters, one fewer again than the hierarchy form.
     */
    public static final IMessageKey.Param3 ROL_UnableToValidateAggregateCubeDimensionReferences = new MessageKey3Param("ROL_UnableToValidateAggregateCubeDimensionReferences");

    /**
     * Two parameters. The space inside the parenthesis is outside the literal.
     */
    public static final IMessageKey.Param2 ROL_CacheKeyNotFoundInCache = new MessageKey2Param( "ROL_CacheKeyNotFoundInCache");
    
    /**
     * Two parameters. The aligned spacing before the = in this run is layout only.
     */
    public static final IMessageKey.Param2 ROL_AdvisorLevelHasNoMembers                 = new MessageKey2Param("ROL_AdvisorLevelHasNoMembers");
    /**
     * One parameter, one fewer than the advisor level key above.
     */
    public static final IMessageKey.Param1 ROL_AdvisorCubeHasLevelsWithoutRows           = new MessageKey1Param("ROL_AdvisorCubeHasLevelsWithoutRows");
    
    public static final IMessageKey.Param1 ROL_NearRealTimeNotDefinedForCube           = new MessageKey1Param("ROL_NearRealTimeNotDefinedForCube");

    /**
     * Two parameters. The advisor communication key on the next line takes one.
     */
    public static final IMessageKey.Param2 ROL_RecommendationCouldNotBeRetrieved         = new MessageKey2Param("ROL_RecommendationCouldNotBeRetrieved");
    public static final IMessageKey.Param1 ROL_AdvisorCommunicationErrorDetected         = new MessageKey1Param("ROL_AdvisorCommunicationErrorDetected");
    public static final IMessageKey.Param1 ROL_RecommendationsWereSelectedByUser         = new MessageKey1Param("ROL_RecommendationsWereSelectedByUser");
    public static final IMessageKey.Param1 ROL_RecommendationFileDoesNotExist            = new MessageKey1Param("ROL_RecommendationFileDoesNotExist");
    public static final IMessageKey.Param1 ROL_InvalidCurrentPeriodExpression        = new MessageKey1Param("ROL_InvalidCurrentPeriodExpression");
    /**
     * Three parameters, one more than ROL_VirtualCubeResultSetCacheWithNRTSourceCube on the next
     * line.
     */
    public static final IMessageKey.Param3 ROL_VirtualCubeDataCacheWithNRTSourceCube = new MessageKey3Param("ROL_VirtualCubeDataCacheWithNRTSourceCube");
    public static final IMessageKey.Param2 ROL_VirtualCubeResultSetCacheWithNRTSourceCube = new MessageKey2Param("ROL_VirtualCubeResultSetCacheWithNRTSourceCube");
    /**
     * Two parameters. ROL_DuplicateNamedSetName, two lines down, takes one.
     */
    public static final IMessageKey.Param2 ROL_InvalidNamedSetDefinition = new MessageKey2Param("ROL_InvalidNamedSetDefinition");
    /**
     * One parameter. ROL_AdvisorMeasuresNotOptimized in the later block also takes one and has a
     * shorter string.
     */
    public static final IMessageKey.Param1 ROL_AdvisorMeasuresNotOptimizedForNRT= new MessageKey1Param("ROL_AdvisorMeasuresNotOptimizedForNRT");
    public static final IMessageKey.Param1 ROL_DuplicateNamedSetName = new MessageKey1Param("ROL_DuplicateNamedSetName");
    /**
     * One parameter. The failed form on the next line takes two.
     */
    public static final IMessageKey.Param1 ROL_AdvisorCommandSucceeded                              = new MessageKey1Param("ROL_AdvisorCommandSucceeded");
    public static final IMessageKey.Param2 ROL_AdvisorCommandFailed                                 = new MessageKey2Param("ROL_AdvisorCommandFailed");
    /**
     * One parameter. ROL_CubeBusyCannotBePaused further down also takes one.
     */
    public static final IMessageKey.Param1 ROL_CubePaused                                           = new MessageKey1Param("ROL_CubePaused");

    /**
     * One parameter. All eleven ROL_RelativeTimeMember keys from here down take one.
     */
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
    /**
     * One parameter, the last of the eleven relative-time-member keys.
     */
    public static final IMessageKey.Param1 ROL_RelativeTimeMemberContextPeriodMustBeHigherThanTargetPeriod = new MessageKey1Param("ROL_RelativeTimeMemberContextPeriodMustBeHigherThanTargetPeriod");
    public static final IMessageKey.Param1 ROL_CubeBusyCannotBePaused = new MessageKey1Param("ROL_CubeBusyCannotBePaused");
    /**
     * Zero parameters. ROL_CubeAdminCommandFailed above takes two, so the general and cube-admin
     * failure keys differ in count.
     */
    public static final IMessageKey.Param0 ROL_AdminCommandFailed = new MessageKey0Param("ROL_AdminCommandFailed");
    public static final IMessageKey.Param1 ROL_OrdinalSpaceTooLarge = new MessageKey1Param("ROL_OrdinalSpaceTooLarge");
    
    
    /**
     * Zero parameters, like the user-defined-only key on the next line.
     */
    public static final IMessageKey.Param0 ROL_AdvisorParametersErrorNoAggregatesRequested           = new MessageKey0Param("ROL_AdvisorParametersErrorNoAggregatesRequested");
    public static final IMessageKey.Param0 ROL_AdvisorParametersErrorRequestedUserDefinedOnlyButNotInMemory        = new MessageKey0Param("ROL_AdvisorParametersErrorRequestedUserDefinedOnlyButNotInMemory");
    /**
     * Two parameters. The fact-size key on the next line takes one.
     */
    public static final IMessageKey.Param2 ROL_AdvisorInMemoryAggregatesExceedInMemoryCacheLimit    = new MessageKey2Param("ROL_AdvisorInMemoryAggregatesExceedInMemoryCacheLimit");
    public static final IMessageKey.Param1 ROL_AdvisorInMemoryAggregateIsLargeComparedToFact        = new MessageKey1Param("ROL_AdvisorInMemoryAggregateIsLargeComparedToFact");
    /**
     * One parameter, two fewer than ROL_CubeAdminCommandCapabilitiesDoNotExist.
     */
    public static final IMessageKey.Param1 ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist        = new MessageKey1Param("ROL_DynamicCubeAdminCommandCapabilitiesDoNotExist");

    public static final IMessageKey.Param1 ROL_UnknownConversation = new MessageKey1Param("ROL_UnknownConversation");
    public static final IMessageKey.Param1 ROL_ParentDirectoriesCouldNotBeCreated = new MessageKey1Param("ROL_ParentDirectoriesCouldNotBeCreated");
    /**
     * Three parameters. The double space after Param3 is layout only.
     */
    public static final IMessageKey.Param3  ROL_CannotFindLevel= new MessageKey3Param("ROL_CannotFindLevel");
    /**
     * Two parameters. RLU_FirePostInMemoryTriggerFailed in the later block takes one.
     */
    public static final IMessageKey.Param2 ROL_PostInMemoryTriggerCouldNotBeFired = new MessageKey2Param("ROL_PostInMemoryTriggerCouldNotBeFired");
    public static final IMessageKey.Param2 ROL_MaxNumberOfSQLQueriesExcedded = new MessageKey2Param("ROL_MaxNumberOfSQLQueriesExcedded");
    
    /**
     * Four parameters. The space after the parenthesis is outside the literal.
     */
    public static final IMessageKey.Param4 ROL_HierarchyLoadErrorAccessingValues = new MessageKey4Param( "ROL_HierarchyLoadErrorAccessingValues");
    public static final IMessageKey.Param1 ROL_AdvisorInMemoryAggregateHasLargeNumberOfCells          = new MessageKey1Param("ROL_AdvisorInMemoryAggregateHasLargeNumberOfCells");

    /**
     * Zero parameters. The cube start, pause, stop and restart keys each come as an executing,
     * succeeded and failed triple, all Param0.
     */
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

    /**
     * Zero parameters. The increment-load set has four keys, adding a cancelled form to the usual
     * three.
     */
    public static final IMessageKey.Param0 RLU_LoadNextIncrementExecuting             = new MessageKey0Param("RLU_LoadNextIncrementExecuting");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementSucceeded             = new MessageKey0Param("RLU_LoadNextIncrementSucceeded");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementFailed                = new MessageKey0Param("RLU_LoadNextIncrementFailed");
    public static final IMessageKey.Param0 RLU_LoadNextIncrementCancelled             = new MessageKey0Param("RLU_LoadNextIncrementCancelled");
    /**
     * Zero parameters. The add-cube set also has four keys, with a cube-exists failure next to the
     * plain failure.
     */
    public static final IMessageKey.Param0 RLU_AddCubeBeganExecution                  = new MessageKey0Param("RLU_AddCubeBeganExecution");
    public static final IMessageKey.Param0 RLU_AddCubeSucceeded                       = new MessageKey0Param("RLU_AddCubeSucceeded");
    public static final IMessageKey.Param0 RLU_AddCubeFailedCubeExists                = new MessageKey0Param("RLU_AddCubeFailedCubeExists");
    public static final IMessageKey.Param0 RLU_AddCubeFailed                          = new MessageKey0Param("RLU_AddCubeFailed");
 
    /**
     * Zero parameters, while the indirect form on the next line takes one. The data-cache and
     * security refresh keys follow the same pattern of 0 and 1.
     */
    public static final IMessageKey.Param0 RLU_MemberCacheRefreshExecuting            = new MessageKey0Param("RLU_MemberCacheRefreshExecuting");
    /**
     * One parameter, the only non-zero key in the member-cache refresh set.
     */
    public static final IMessageKey.Param1 RLU_MemberCacheIndirectRefreshExecuting    = new MessageKey1Param("RLU_MemberCacheIndirectRefreshExecuting");

    public static final IMessageKey.Param0 RLU_MemberCacheRefreshSucceeded            = new MessageKey0Param("RLU_MemberCacheRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_MemberCacheRefreshFailed               = new MessageKey0Param("RLU_MemberCacheRefreshFailed");
    public static final IMessageKey.Param0 RLU_DataCacheRefreshExecuting              = new MessageKey0Param("RLU_DataCacheRefreshExecuting");
    /**
     * One parameter, the indirect form in the data-cache refresh set.
     */
    public static final IMessageKey.Param1 RLU_DataCacheIndirectRefreshExecuting      = new MessageKey1Param("RLU_DataCacheIndirectRefreshExecuting");
 
    public static final IMessageKey.Param0 RLU_DataCacheRefreshSucceeded              = new MessageKey0Param("RLU_DataCacheRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_DataCacheRefreshFailed                 = new MessageKey0Param("RLU_DataCacheRefreshFailed");
    public static final IMessageKey.Param0 RLU_SecurityRefreshExecuting               = new MessageKey0Param("RLU_SecurityRefreshExecuting");
    /**
     * One parameter, the indirect form in the security refresh set.
     */
    public static final IMessageKey.Param1 RLU_SecurityIndirectRefreshExecuting       = new MessageKey1Param("RLU_SecurityIndirectRefreshExecuting");

    public static final IMessageKey.Param0 RLU_SecurityRefreshSucceeded               = new MessageKey0Param("RLU_SecurityRefreshSucceeded");
    public static final IMessageKey.Param0 RLU_SecurityRefreshFailed                  = new MessageKey0Param("RLU_SecurityRefreshFailed");
    /**
     * Zero parameters. The three clear-workload-log keys that follow also take none.
     */
    public static final IMessageKey.Param0 RLU_SecurityRefreshOnlyUserMapping          = new MessageKey0Param("RLU_SecurityRefreshOnlyUserMapping");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogExecuting               = new MessageKey0Param("RLU_ClearWorkloadLogExecuting");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogSucceeded               = new MessageKey0Param("RLU_ClearWorkloadLogSucceeded");
    public static final IMessageKey.Param0 RLU_ClearWorkloadLogFailed                   = new MessageKey0Param("RLU_ClearWorkloadLogFailed");

    /**
     * Zero parameters. RLU_CubeDeleteFailed further down is a separate literal that also takes
     * none.
     */
    public static final IMessageKey.Param0 RLU_CubeDeletionFailed                     = new MessageKey0Param("RLU_CubeDeletionFailed");
    public static final IMessageKey.Param0 RLU_CubeDeleteBegan                        = new MessageKey0Param("RLU_CubeDeleteBegan");
    public static final IMessageKey.Param0 RLU_CubeDeleteSucceeded                    = new MessageKey0Param("RLU_CubeDeleteSucceeded");
    public static final IMessageKey.Param0 RLU_CubeDeleteFailed                       = new MessageKey0Param("RLU_CubeDeleteFailed");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadExecuting         = new MessageKey0Param("RLU_InMemoryAggregatesLoadExecuting");

    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadSucceeded         = new MessageKey0Param("RLU_InMemoryAggregatesLoadSucceeded");
    /**
     * Two parameters, while the plain succeeded form on the line above takes none.
     */
    public static final IMessageKey.Param2 RLU_InMemoryAggregatesLoadSucceededAndLoaded= new MessageKey2Param("RLU_InMemoryAggregatesLoadSucceededAndLoaded");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadFailed            = new MessageKey0Param("RLU_InMemoryAggregatesLoadFailed");
    public static final IMessageKey.Param0 RLU_InMemoryAggregatesLoadSkipped            = new MessageKey0Param("RLU_InMemoryAggregatesLoadSkipped");


    /**
     * Two parameters, like the combination form on the next line.
     */
    public static final IMessageKey.Param2 RLU_SecurityViewHierarchyDenied            = new MessageKey2Param("RLU_SecurityViewHierarchyDenied");
    public static final IMessageKey.Param2 RLU_SecurityViewCombinationHierarchyDenied = new MessageKey2Param("RLU_SecurityViewCombinationHierarchyDenied");

    public static final IMessageKey.Param1 RLU_FireStartupTriggerFailed               = new MessageKey1Param("RLU_FireStartupTriggerFailed");
    /**
     * Two parameters, like RLU_InvalidAggregateCubesWereRemoved on the next line.
     */
    public static final IMessageKey.Param2 RLU_InvalidCalculatedMembersWereRemoved = new MessageKey2Param("RLU_InvalidCalculatedMembersWereRemoved");
    public static final IMessageKey.Param2 RLU_InvalidAggregateCubesWereRemoved = new MessageKey2Param("RLU_InvalidAggregateCubesWereRemoved");
    public static final IMessageKey.Param1 RLU_HierarchyLoadNoRows = new MessageKey1Param("RLU_HierarchyLoadNoRows");
    
    /**
     * Three parameters. The three label keys after it take none.
     */
    public static final IMessageKey.Param3 RLU_ColumnizedDisplayOfDimensionHierarchyLevel = new MessageKey3Param( "RLU_ColumnizedDisplayOfDimensionHierarchyLevel");
    public static final IMessageKey.Param0 RLU_DimensionString = new MessageKey0Param( "RLU_DimensionString");
    public static final IMessageKey.Param0 RLU_HierarchyString = new MessageKey0Param( "RLU_HierarchyString");
    public static final IMessageKey.Param0 RLU_LevelString = new MessageKey0Param( "RLU_LevelString");
    public static final IMessageKey.Param0 RLU_AdvisorNameOfTheAllLevel = new MessageKey0Param("RLU_AdvisorNameOfTheAllLevel");
    public static final IMessageKey.Param0 RLU_AdvisorInDbAllLevel = new MessageKey0Param("RLU_AdvisorInDbAllLevel");
    public static final IMessageKey.Param0 RLU_AdvisorInDbRootLevel = new MessageKey0Param("RLU_AdvisorInDbRootLevel");
    /**
     * Zero parameters. The numbers at the end of the Proglog names are only part of the literals.
     */
    public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog10 = new MessageKey0Param("RLU_AdvisorInDBTextProglog10");
    public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog20 = new MessageKey0Param("RLU_AdvisorInDBTextProglog20");
    /**
     * One parameter, like the start-time key on the next line.
     */
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_CubeName = new MessageKey1Param("RLU_AdvisorInDBText_CubeName");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_StartTime = new MessageKey1Param("RLU_AdvisorInDBText_StartTime");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_GeneralOptions = new MessageKey0Param("RLU_AdvisorInDBText_GeneralOptions");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_IncWorkload = new MessageKey0Param("RLU_AdvisorInDBText_IncWorkload");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncWorkload = new MessageKey0Param("RLU_AdvisorInDBText_NotIncWorkload");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_UseWorkloadOnly = new MessageKey0Param("RLU_AdvisorInDBText_UseWorkloadOnly");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_UserDefinedInMemAggregatesOnly = new MessageKey0Param("RLU_AdvisorInDBText_UserDefinedInMemAggregatesOnly");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncInMemAggregate = new MessageKey0Param("RLU_AdvisorInDBText_NotIncInMemAggregate");
    /**
     * One parameter. The in-database size-limit key two lines down also takes one.
     */
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_InMemSizeLimit = new MessageKey1Param("RLU_AdvisorInDBText_InMemSizeLimit");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_NotIncInDBAggregate = new MessageKey0Param("RLU_AdvisorInDBText_NotIncInDBAggregate");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_InDBSizeLimit = new MessageKey1Param("RLU_AdvisorInDBText_InDBSizeLimit");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_RuntimeLimit = new MessageKey1Param("RLU_AdvisorInDBText_RuntimeLimit");
    /**
     * Zero parameters, unlike RLU_AdvisorInDBText_RuntimeLimit above, which takes one.
     */
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_RuntimeLimitUntilCompletion = new MessageKey0Param("RLU_AdvisorInDBText_RuntimeLimitUntilCompletion");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_WorkloadOptions = new MessageKey0Param("RLU_AdvisorInDBText_WorkloadOptions");
    /**
     * One parameter. The report, package and user keys that follow also take one.
     */
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_TopUsedReport = new MessageKey1Param("RLU_AdvisorInDBText_TopUsedReport");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Reports = new MessageKey1Param("RLU_AdvisorInDBText_Reports");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Packages = new MessageKey1Param("RLU_AdvisorInDBText_Packages");
    public static final IMessageKey.Param1 RLU_AdvisorInDBText_Users = new MessageKey1Param("RLU_AdvisorInDBText_Users");
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_AllTimePeriods = new MessageKey0Param("RLU_AdvisorInDBText_AllTimePeriods");
    /**
     * Zero parameters. RLU_AdvisorInDBText_DayOfWeekBetweenTimes in the later block takes two.
     */
    public static final IMessageKey.Param0 RLU_AdvisorInDBText_DayOfWeekIs = new MessageKey0Param("RLU_AdvisorInDBText_DayOfWeekIs");

    /**
     * These relative-time keys use the imported name Param1 and the modifier order public final
     * static; both mean the same as IMessageKey.Param1 and public static final. There are 113 keys
     * here: ten units of eleven keys plus three for seconds, 10 × 11 + 3 = 113, each taking one
     * parameter.
     */
    public final static Param1 RRT_CurrentMonth = new MessageKey1Param("RRT_CurrentMonth");
    public final static Param1 RRT_CurrentMonthToDate = new MessageKey1Param("RRT_CurrentMonthToDate");
    public final static Param1 RRT_MonthToDateChange = new MessageKey1Param("RRT_MonthToDateChange");
    public final static Param1 RRT_NextMonthToDateChange = new MessageKey1Param("RRT_NextMonthToDateChange");
    public final static Param1 RRT_MonthToDatePercentageGrowth = new MessageKey1Param("RRT_MonthToDatePercentageGrowth");
    public final static Param1 RRT_NextMonthToDatePercentageGrowth = new MessageKey1Param("RRT_NextMonthToDatePercentageGrowth");
    /**
     * The month set runs from RRT_CurrentMonth to RRT_MonthToDate, eleven keys. Week, day, hour,
     * minute, period, season, holiday, semester and trimester repeat the same eleven forms.
     */
    public final static Param1 RRT_PriorMonth = new MessageKey1Param("RRT_PriorMonth");
    public final static Param1 RRT_NextMonth = new MessageKey1Param("RRT_NextMonth");
    public final static Param1 RRT_PriorMonthToDate = new MessageKey1Param("RRT_PriorMonthToDate");
    public final static Param1 RRT_NextMonthToDate = new MessageKey1Param("RRT_NextMonthToDate");
    public final static Param1 RRT_MonthToDate = new MessageKey1Param("RRT_MonthToDate");
    /**
     * One parameter. It is the first of the eleven week keys.
     */
    public final static Param1 RRT_CurrentWeek = new MessageKey1Param("RRT_CurrentWeek");
    public final static Param1 RRT_CurrentWeekToDate = new MessageKey1Param("RRT_CurrentWeekToDate");
    public final static Param1 RRT_WeekToDateChange = new MessageKey1Param("RRT_WeekToDateChange");
    public final static Param1 RRT_NextWeekToDateChange = new MessageKey1Param("RRT_NextWeekToDateChange");
    public final static Param1 RRT_WeekToDatePercentageGrowth = new MessageKey1Param("RRT_WeekToDatePercentageGrowth");
    public final static Param1 RRT_NextWeekToDatePercentageGrowth = new MessageKey1Param("RRT_NextWeekToDatePercentageGrowth");
    public final static Param1 RRT_PriorWeek = new MessageKey1Param("RRT_PriorWeek");
    public final static Param1 RRT_NextWeek = new MessageKey1Param("RRT_NextWeek");
    public final static Param1 RRT_PriorWeekToDate = new MessageKey1Param("RRT_PriorWeekToDate");
    public final static Param1 RRT_NextWeekToDate = new MessageKey1Param("RRT_NextWeekToDate");
    public final static Param1 RRT_WeekToDate = new MessageKey1Param("RRT_WeekToDate");
    /**
     * One parameter. It is the first of the eleven day keys.
     */
    public final static Param1 RRT_CurrentDay = new MessageKey1Param("RRT_CurrentDay");
    public final static Param1 RRT_CurrentDayToDate = new MessageKey1Param("RRT_CurrentDayToDate");
    public final static Param1 RRT_DayToDateChange = new MessageKey1Param("RRT_DayToDateChange");
    public final static Param1 RRT_NextDayToDateChange = new MessageKey1Param("RRT_NextDayToDateChange");
    public final static Param1 RRT_DayToDatePercentageGrowth = new MessageKey1Param("RRT_DayToDatePercentageGrowth");
    public final static Param1 RRT_NextDayToDatePercentageGrowth = new MessageKey1Param("RRT_NextDayToDatePercentageGrowth");
    public final static Param1 RRT_PriorDay = new MessageKey1Param("RRT_PriorDay");
    public final static Param1 RRT_NextDay = new MessageKey1Param("RRT_NextDay");
    public final static Param1 RRT_PriorDayToDate = new MessageKey1Param("RRT_PriorDayToDate");
    public final static Param1 RRT_NextDayToDate = new MessageKey1Param("RRT_NextDayToDate");
    public final static Param1 RRT_DayToDate = new MessageKey1Param("RRT_DayToDate");
    /**
     * One parameter. It is the first of the eleven hour keys.
     */
    public final static Param1 RRT_CurrentHour = new MessageKey1Param("RRT_CurrentHour");
    public final static Param1 RRT_CurrentHourToDate = new MessageKey1Param("RRT_CurrentHourToDate");
    public final static Param1 RRT_HourToDateChange = new MessageKey1Param("RRT_HourToDateChange");
    public final static Param1 RRT_NextHourToDateChange = new MessageKey1Param("RRT_NextHourToDateChange");
    public final static Param1 RRT_HourToDatePercentageGrowth = new MessageKey1Param("RRT_HourToDatePercentageGrowth");
    public final static Param1 RRT_NextHourToDatePercentageGrowth = new MessageKey1Param("RRT_NextHourToDatePercentageGrowth");
    public final static Param1 RRT_PriorHour = new MessageKey1Param("RRT_PriorHour");
    public final static Param1 RRT_NextHour = new MessageKey1Param("RRT_NextHour");
    public final static Param1 RRT_PriorHourToDate = new MessageKey1Param("RRT_PriorHourToDate");
    public final static Param1 RRT_NextHourToDate = new MessageKey1Param("RRT_NextHourToDate");
    public final static Param1 RRT_HourToDate = new MessageKey1Param("RRT_HourToDate");
    /**
     * One parameter. It is the first of the eleven minute keys.
     */
    public final static Param1 RRT_CurrentMinute = new MessageKey1Param("RRT_CurrentMinute");
    public final static Param1 RRT_CurrentMinuteToDate = new MessageKey1Param("RRT_CurrentMinuteToDate");
    public final static Param1 RRT_MinuteToDateChange = new MessageKey1Param("RRT_MinuteToDateChange");
    public final static Param1 RRT_NextMinuteToDateChange = new MessageKey1Param("RRT_NextMinuteToDateChange");
    public final static Param1 RRT_MinuteToDatePercentageGrowth = new MessageKey1Param("RRT_MinuteToDatePercentageGrowth");
    public final static Param1 RRT_NextMinuteToDatePercentageGrowth = new MessageKey1Param("RRT_NextMinuteToDatePercentageGrowth");
    public final static Param1 RRT_PriorMinute = new MessageKey1Param("RRT_PriorMinute");
    public final static Param1 RRT_NextMinute = new MessageKey1Param("RRT_NextMinute");
    public final static Param1 RRT_PriorMinuteToDate = new MessageKey1Param("RRT_PriorMinuteToDate");
    public final static Param1 RRT_NextMinuteToDate = new MessageKey1Param("RRT_NextMinuteToDate");
    public final static Param1 RRT_MinuteToDate = new MessageKey1Param("RRT_MinuteToDate");
    /**
     * One parameter. The second set has only three keys, current, prior and next, instead of the
     * eleven of the other units.
     */
    public final static Param1 RRT_CurrentSecond = new MessageKey1Param("RRT_CurrentSecond");
    public final static Param1 RRT_PriorSecond = new MessageKey1Param("RRT_PriorSecond");
    public final static Param1 RRT_NextSecond = new MessageKey1Param("RRT_NextSecond");
    /**
     * One parameter. The period set returns to the full eleven keys.
     */
    public final static Param1 RRT_CurrentPeriod = new MessageKey1Param("RRT_CurrentPeriod");
    public final static Param1 RRT_CurrentPeriodToDate = new MessageKey1Param("RRT_CurrentPeriodToDate");
    public final static Param1 RRT_PeriodToDateChange = new MessageKey1Param("RRT_PeriodToDateChange");
    public final static Param1 RRT_NextPeriodToDateChange = new MessageKey1Param("RRT_NextPeriodToDateChange");
    public final static Param1 RRT_PeriodToDatePercentageGrowth = new MessageKey1Param("RRT_PeriodToDatePercentageGrowth");
    public final static Param1 RRT_NextPeriodToDatePercentageGrowth = new MessageKey1Param("RRT_NextPeriodToDatePercentageGrowth");
    public final static Param1 RRT_PriorPeriod = new MessageKey1Param("RRT_PriorPeriod");
    public final static Param1 RRT_NextPeriod = new MessageKey1Param("RRT_NextPeriod");
    public final static Param1 RRT_PriorPeriodToDate = new MessageKey1Param("RRT_PriorPeriodToDate");
    public final static Param1 RRT_NextPeriodToDate = new MessageKey1Param("RRT_NextPeriodToDate");
    public final static Param1 RRT_PeriodToDate = new MessageKey1Param("RRT_PeriodToDate");
    /**
     * One parameter. It is the first of the eleven season keys.
     */
    public final static Param1 RRT_CurrentSeason = new MessageKey1Param("RRT_CurrentSeason");
    public final static Param1 RRT_CurrentSeasonToDate = new MessageKey1Param("RRT_CurrentSeasonToDate");
    public final static Param1 RRT_SeasonToDateChange = new MessageKey1Param("RRT_SeasonToDateChange");
    public final static Param1 RRT_NextSeasonToDateChange = new MessageKey1Param("RRT_NextSeasonToDateChange");
    public final static Param1 RRT_SeasonToDatePercentageGrowth = new MessageKey1Param("RRT_SeasonToDatePercentageGrowth");
    public final static Param1 RRT_NextSeasonToDatePercentageGrowth = new MessageKey1Param("RRT_NextSeasonToDatePercentageGrowth");
    public final static Param1 RRT_PriorSeason = new MessageKey1Param("RRT_PriorSeason");
    public final static Param1 RRT_NextSeason = new MessageKey1Param("RRT_NextSeason");
    public final static Param1 RRT_PriorSeasonToDate = new MessageKey1Param("RRT_PriorSeasonToDate");
    public final static Param1 RRT_NextSeasonToDate = new MessageKey1Param("RRT_NextSeasonToDate");
    public final static Param1 RRT_SeasonToDate = new MessageKey1Param("RRT_SeasonToDate");
    /**
     * One parameter. It is the first of the eleven holiday keys.
     */
    public final static Param1 RRT_CurrentHoliday = new MessageKey1Param("RRT_CurrentHoliday");
    public final static Param1 RRT_CurrentHolidayToDate = new MessageKey1Param("RRT_CurrentHolidayToDate");
    public final static Param1 RRT_HolidayToDateChange = new MessageKey1Param("RRT_HolidayToDateChange");
    public final static Param1 RRT_NextHolidayToDateChange = new MessageKey1Param("RRT_NextHolidayToDateChange");
    public final static Param1 RRT_HolidayToDatePercentageGrowth = new MessageKey1Param("RRT_HolidayToDatePercentageGrowth");
    public final static Param1 RRT_NextHolidayToDatePercentageGrowth = new MessageKey1Param("RRT_NextHolidayToDatePercentageGrowth");
    public final static Param1 RRT_PriorHoliday = new MessageKey1Param("RRT_PriorHoliday");
    public final static Param1 RRT_NextHoliday = new MessageKey1Param("RRT_NextHoliday");
    public final static Param1 RRT_PriorHolidayToDate = new MessageKey1Param("RRT_PriorHolidayToDate");
    public final static Param1 RRT_NextHolidayToDate = new MessageKey1Param("RRT_NextHolidayToDate");
    public final static Param1 RRT_HolidayToDate = new MessageKey1Param("RRT_HolidayToDate");
    /**
     * One parameter. It is the first of the eleven semester keys.
     */
    public final static Param1 RRT_CurrentSemester = new MessageKey1Param("RRT_CurrentSemester");
    public final static Param1 RRT_CurrentSemesterToDate = new MessageKey1Param("RRT_CurrentSemesterToDate");
    public final static Param1 RRT_SemesterToDateChange = new MessageKey1Param("RRT_SemesterToDateChange");
    public final static Param1 RRT_NextSemesterToDateChange = new MessageKey1Param("RRT_NextSemesterToDateChange");
    public final static Param1 RRT_SemesterToDatePercentageGrowth = new MessageKey1Param("RRT_SemesterToDatePercentageGrowth");
    public final static Param1 RRT_NextSemesterToDatePercentageGrowth = new MessageKey1Param("RRT_NextSemesterToDatePercentageGrowth");
    public final static Param1 RRT_PriorSemester = new MessageKey1Param("RRT_PriorSemester");
    public final static Param1 RRT_NextSemester = new MessageKey1Param("RRT_NextSemester");
    public final static Param1 RRT_PriorSemesterToDate = new MessageKey1Param("RRT_PriorSemesterToDate");
    public final static Param1 RRT_NextSemesterToDate = new MessageKey1Param("RRT_NextSemesterToDate");
    public final static Param1 RRT_SemesterToDate = new MessageKey1Param("RRT_SemesterToDate");
    /**
     * One parameter. It is the first of the eleven trimester keys.
     */
    public final static Param1 RRT_CurrentTrimester = new MessageKey1Param("RRT_CurrentTrimester");
    public final static Param1 RRT_CurrentTrimesterToDate = new MessageKey1Param("RRT_CurrentTrimesterToDate");
    public final static Param1 RRT_TrimesterToDateChange = new MessageKey1Param("RRT_TrimesterToDateChange");
    public final static Param1 RRT_NextTrimesterToDateChange = new MessageKey1Param("RRT_NextTrimesterToDateChange");
    public final static Param1 RRT_TrimesterToDatePercentageGrowth = new MessageKey1Param("RRT_TrimesterToDatePercentageGrowth");
    public final static Param1 RRT_NextTrimesterToDatePercentageGrowth = new MessageKey1Param("RRT_NextTrimesterToDatePercentageGrowth");
    public final static Param1 RRT_PriorTrimester = new MessageKey1Param("RRT_PriorTrimester");
    public final static Param1 RRT_NextTrimester = new MessageKey1Param("RRT_NextTrimester");
    public final static Param1 RRT_PriorTrimesterToDate = new MessageKey1Param("RRT_PriorTrimesterToDate");
    public final static Param1 RRT_NextTrimesterToDate = new MessageKey1Param("RRT_NextTrimesterToDate");
    /**
     * One parameter. This is the last RRT key of this section; the remaining RRT keys sit in the
     * later block.
     */
    public final static Param1 RRT_TrimesterToDate = new MessageKey1Param("RRT_TrimesterToDate");

    /**
     * One parameter, declared with the same short Param1 type and modifier order as the RRT keys
     * above.
     */
    public final static Param1 URL_SearchableURL = new MessageKey1Param("URL_SearchableURL");

    /**
     * Zero parameters. The MSR keys use the same short Param types and modifier order as the RRT
     * keys.
     */
    public final static Param0 MSR_InvalidModuleDefinition = new MessageKey0Param("MSR_InvalidModuleDefinition");
    /**
     * One parameter. The space before the closing parenthesis is outside the literal and changes
     * nothing.
     */
    public final static Param1 MSR_InvalidDataType = new MessageKey1Param("MSR_InvalidDataType" );
    public final static Param1 MSR_ReferenceMissing = new MessageKey1Param("MSR_ReferenceMissing");
    public final static Param1 MSR_FacetDisabled = new MessageKey1Param("MSR_FacetDisabled");
    /**
     * Three parameters. MSR_InvalidMoserFunctionType on the next line takes one.
     */
    public final static Param3 MSR_InvalidMoserCommandSpec = new MessageKey3Param("MSR_InvalidMoserCommandSpec");
    public final static Param1 MSR_InvalidMoserFunctionType = new MessageKey1Param("MSR_InvalidMoserFunctionType");
    public final static Param1 MSR_SnapshotSizeLimitExceeded = new MessageKey1Param("MSR_SnapshotSizeLimitExceeded");
    /**
     * Two parameters, between one-parameter MSR keys.
     */
    public final static Param2 MSR_NoRelationship = new MessageKey2Param("MSR_NoRelationship");
    public final static Param1 MSR_DataTyeMissing = new MessageKey1Param("MSR_DataTyeMissing");
    public final static Param1 MSR_InvalidQuerySubject = new MessageKey1Param("MSR_InvalidQuerySubject");
    /**
     * Three parameters, one more than MSR_CalculationNoExpr on the next line.
     */
    public final static Param3 MSR_QueryItemNoExpr = new MessageKey3Param("MSR_QueryItemNoExpr");
    public final static Param2 MSR_CalculationNoExpr = new MessageKey2Param("MSR_CalculationNoExpr");
    public final static Param1 MSR_ErrorLoadDataFile = new MessageKey1Param("MSR_ErrorLoadDataFile");
    /**
     * Two parameters. The calculation, filter and column missing-reference keys all take two.
     */
    public final static Param2 MSR_CalculationMissingRef = new MessageKey2Param("MSR_CalculationMissingRef");
    public final static Param2 MSR_FilterMissingRef = new MessageKey2Param("MSR_FilterMissingRef");
    public final static Param2 MSR_ColumnMissingRef = new MessageKey2Param("MSR_ColumnMissingRef");
    /**
     * One parameter, like PLN_LoopInModel.
     */
    public final static Param1 MSR_LoopInModule = new MessageKey1Param("MSR_LoopInModule");
    /**
     * Zero parameters. MSR_StaleDataAccess on the next line takes three.
     */
    public final static Param0 MSR_ValidationCalculationExpression = new MessageKey0Param("MSR_ValidationCalculationExpression");
    public final static Param3 MSR_StaleDataAccess = new MessageKey3Param("MSR_StaleDataAccess");
    public final static Param1 MSR_PersistMDInfoFailure = new MessageKey1Param("MSR_PersistMDInfoFailure");
    public final static Param1 MSR_FailMoserService = new MessageKey1Param("MSR_FailMoserService");
    /**
     * Four parameters, the largest count in the MSR group.
     */
    public final static Param4 MSR_TableNotFound = new MessageKey4Param("MSR_TableNotFound");
    public final static Param2 MSR_ExpressionParsingError = new MessageKey2Param("MSR_ExpressionParsingError");
    /**
     * Zero parameters, while the parent form on the next line takes one.
     */
    public final static Param0 MSR_SplitRefNotFound = new MessageKey0Param("MSR_SplitRefNotFound");
    public final static Param1 MSR_ParentSplitRefNotFound = new MessageKey1Param("MSR_ParentSplitRefNotFound");
    /**
     * Two parameters, one more than MSR_InvalideCalculatedExpression on the next line.
     */
    public final static Param2 MSR_InvalideCalculatedQueryItem = new MessageKey2Param("MSR_InvalideCalculatedQueryItem");
    public final static Param1 MSR_InvalideCalculatedExpression = new MessageKey1Param("MSR_InvalideCalculatedExpression");
    public final static Param1 MSR_InvalideDataSource = new MessageKey1Param("MSR_InvalideDataSource");

    /**
     * One parameter. It is the single PDB key.
     */
    public final static Param1 PDB_FailCreateDataset = new MessageKey1Param("PDB_FailCreateDataset");

    /**
     * Zero parameters. Of the seven compute-service keys, the self-join and prepare-dataset keys
     * take one and the rest take none.
     */
    public final static Param0 FLT_ComputeServiceNotRunningError = new MessageKey0Param("FLT_ComputeServiceNotRunningError");
    public final static Param0 FLT_ComputeServiceOOMException = new MessageKey0Param("FLT_ComputeServiceOOMException");
    public final static Param1 FLT_ComputeServiceTooManySelfJoins = new MessageKey1Param("FLT_ComputeServiceTooManySelfJoins");
    /**
     * Zero parameters, as are the two cancellation keys after it.
     */
    public final static Param0 FLT_ComputeServiceRequestTimeout = new MessageKey0Param("FLT_ComputeServiceRequestTimeout");
    public final static Param0 FLT_ComputeServiceRequestCanceledByWLM = new MessageKey0Param("FLT_ComputeServiceRequestCanceledByWLM");
    public final static Param0 FLT_ComputeServiceRequestCanceledByShutdown = new MessageKey0Param("FLT_ComputeServiceRequestCanceledByShutdown");
    public final static Param1 FLT_ComputeServicePrepareDatasetFailure = new MessageKey1Param("FLT_ComputeServicePrepareDatasetFailure");
    public final static Param0 BIN_binLow = new MessageKey0Param("BIN_binLow");
    public final static Param0 BIN_binMiddle = new MessageKey0Param("BIN_binMiddle");
    public final static Param0 BIN_binHigh = new MessageKey0Param("BIN_binHigh");
    public final static Param0 BIN_binNull = new MessageKey0Param("BIN_binNull");
    private static class MessageKey implements IMessageKey
    {
        private String name;
        public MessageKey(String nam)
        {
            name = nam;
        }
        public String toString()
        {
            return name;
        }
        public String getName()
        {
            return name;
        }
        
        public String getBundleFileName()
        {
            return "xqejavamsgs";
        }
        
        public String getBundleKeyPrefix()
        {
            return "XQE";
        }
    }
    private static class MessageKey6Param extends MessageKey implements Param6
    {
        public MessageKey6Param(String name)
        {
            super(name);
        }
    }

	// ****************************************************************************************
	//
	// Keys used by the engine's callers (parameter count as the callers pass them)
	//
	// ****************************************************************************************
	public static final IMessageKey.Param2 AST_DeletedNodeReused = new MessageKey2Param("AST_DeletedNodeReused");
	public static final IMessageKey.Param0 CFG_FailToFindPort = new MessageKey0Param("CFG_FailToFindPort");
	public static final IMessageKey.Param1 CFG_FileExistError = new MessageKey1Param("CFG_FileExistError");
	public static final IMessageKey.Param1 CFG_FileLoadError = new MessageKey1Param("CFG_FileLoadError");
	public static final IMessageKey.Param1 CFG_FileSaveError = new MessageKey1Param("CFG_FileSaveError");
	public static final IMessageKey.Param0 CFG_MutexLockFailure_INTERNAL = new MessageKey0Param("CFG_MutexLockFailure_INTERNAL");
	public static final IMessageKey.Param0 CSH_CacheFileNameEmpty = new MessageKey0Param("CSH_CacheFileNameEmpty");
	public static final IMessageKey.Param0 CSH_CacheFileNameMissingTBL = new MessageKey0Param("CSH_CacheFileNameMissingTBL");
	public static final IMessageKey.Param1 CSH_CacheFileNameWasDir = new MessageKey1Param("CSH_CacheFileNameWasDir");
	public static final IMessageKey.Param1 CSH_DirectoryCreationError = new MessageKey1Param("CSH_DirectoryCreationError");
	public static final IMessageKey.Param0 CSH_KeyDeflationError = new MessageKey0Param("CSH_KeyDeflationError");
	public static final IMessageKey.Param0 CSH_KeyInflationError = new MessageKey0Param("CSH_KeyInflationError");
	public static final IMessageKey.Param0 CSH_ValueInflationError = new MessageKey0Param("CSH_ValueInflationError");
	public static final IMessageKey.Param0 CSH_XindiceConfigError = new MessageKey0Param("CSH_XindiceConfigError");
	public static final IMessageKey.Param0 CSH_XindiceConfigMissing = new MessageKey0Param("CSH_XindiceConfigMissing");
	public static final IMessageKey.Param0 CSH_XindiceError = new MessageKey0Param("CSH_XindiceError");
	public static final IMessageKey.Param1 CSH_XindiceFilerCreateFailed = new MessageKey1Param("CSH_XindiceFilerCreateFailed");
	public static final IMessageKey.Param1 CSH_XindiceFilerDropFailed = new MessageKey1Param("CSH_XindiceFilerDropFailed");
	public static final IMessageKey.Param1 CSH_XindiceFilerOpenFailed = new MessageKey1Param("CSH_XindiceFilerOpenFailed");
	public static final IMessageKey.Param2 DAT_BeanAccessError = new MessageKey2Param("DAT_BeanAccessError");
	public static final IMessageKey.Param0 DAT_BeanExceptionReceived = new MessageKey0Param("DAT_BeanExceptionReceived");
	public static final IMessageKey.Param0 DAT_BeanUnsupported = new MessageKey0Param("DAT_BeanUnsupported");
	public static final IMessageKey.Param3 DAT_BinaryOverflowError = new MessageKey3Param("DAT_BinaryOverflowError");
	public static final IMessageKey.Param3 DAT_BinarySubstringFunctionError = new MessageKey3Param("DAT_BinarySubstringFunctionError");
	public static final IMessageKey.Param1 DAT_CounterAlreadyExists = new MessageKey1Param("DAT_CounterAlreadyExists");
	public static final IMessageKey.Param1 DAT_CounterDoesNotExist = new MessageKey1Param("DAT_CounterDoesNotExist");
	public static final IMessageKey.Param1 DAT_DataSourceAdapterError = new MessageKey1Param("DAT_DataSourceAdapterError");
	public static final IMessageKey.Param3 DAT_DecimalOverflowError = new MessageKey3Param("DAT_DecimalOverflowError");
	public static final IMessageKey.Param2 DAT_DecimalTypeInvalid = new MessageKey2Param("DAT_DecimalTypeInvalid");
	public static final IMessageKey.Param0 DAT_DivisionByZero = new MessageKey0Param("DAT_DivisionByZero");
	public static final IMessageKey.Param0 DAT_FailToAddEntry = new MessageKey0Param("DAT_FailToAddEntry");
	public static final IMessageKey.Param0 DAT_FailToRemoveEntry = new MessageKey0Param("DAT_FailToRemoveEntry");
	public static final IMessageKey.Param3 DAT_GeneralConversionError = new MessageKey3Param("DAT_GeneralConversionError");
	public static final IMessageKey.Param1 DAT_InvalidConnectionString = new MessageKey1Param("DAT_InvalidConnectionString");
	public static final IMessageKey.Param2 DAT_InvalidStringLength = new MessageKey2Param("DAT_InvalidStringLength");
	public static final IMessageKey.Param2 DAT_MissingBeanPropertyAccessor = new MessageKey2Param("DAT_MissingBeanPropertyAccessor");
	public static final IMessageKey.Param2 DAT_MissingBeanPropertyMutator = new MessageKey2Param("DAT_MissingBeanPropertyMutator");
	public static final IMessageKey.Param0 DAT_NullValueNotAllowed = new MessageKey0Param("DAT_NullValueNotAllowed");
	public static final IMessageKey.Param4 DAT_NumericOverflowError = new MessageKey4Param("DAT_NumericOverflowError");
	public static final IMessageKey.Param4 DAT_NumericUnderflowError = new MessageKey4Param("DAT_NumericUnderflowError");
	public static final IMessageKey.Param0 DAT_NumericValueOutOfRange = new MessageKey0Param("DAT_NumericValueOutOfRange");
	public static final IMessageKey.Param1 DAT_RSMDDataSourceAdapterError = new MessageKey1Param("DAT_RSMDDataSourceAdapterError");
	public static final IMessageKey.Param0 DAT_RightTruncation = new MessageKey0Param("DAT_RightTruncation");
	public static final IMessageKey.Param0 DAT_RowStatusValueNotFound = new MessageKey0Param("DAT_RowStatusValueNotFound");
	public static final IMessageKey.Param3 DAT_StringOverflowError = new MessageKey3Param("DAT_StringOverflowError");
	public static final IMessageKey.Param3 DAT_SubstringFunctionError = new MessageKey3Param("DAT_SubstringFunctionError");
	public static final IMessageKey.Param2 DAT_TrimCharacterLengthError = new MessageKey2Param("DAT_TrimCharacterLengthError");
	public static final IMessageKey.Param2 DAT_UnexpectedBeanType = new MessageKey2Param("DAT_UnexpectedBeanType");
	public static final IMessageKey.Param0 DAT_UnknownRowStatusValue = new MessageKey0Param("DAT_UnknownRowStatusValue");
	public static final IMessageKey.Param2 DAT_UnsupportedBeanProperty = new MessageKey2Param("DAT_UnsupportedBeanProperty");
	public static final IMessageKey.Param1 DEC_InvalidHierarchyBinding = new MessageKey1Param("DEC_InvalidHierarchyBinding");
	public static final IMessageKey.Param2 DEC_InvalidTargetForEdgeMappingAction = new MessageKey2Param("DEC_InvalidTargetForEdgeMappingAction");
	public static final IMessageKey.Param2 DLT_CoalesceFunctionParameterCoercion = new MessageKey2Param("DLT_CoalesceFunctionParameterCoercion");
	public static final IMessageKey.Param0 DLT_CompatibilityMessage = new MessageKey0Param("DLT_CompatibilityMessage");
	public static final IMessageKey.Param1 DLT_DeprecatedSolveOrderInQRD = new MessageKey1Param("DLT_DeprecatedSolveOrderInQRD");
	public static final IMessageKey.Param1 DLT_ProjectedCalcMemberInList = new MessageKey1Param("DLT_ProjectedCalcMemberInList");
	public static final IMessageKey.Param0 DLT_RoundWithSingleParameter = new MessageKey0Param("DLT_RoundWithSingleParameter");
	public static final IMessageKey.Param0 DLT_SummaryFilterAndSuppression = new MessageKey0Param("DLT_SummaryFilterAndSuppression");
	public static final IMessageKey.Param1 DVL_bottomCountCellValues = new MessageKey1Param("DVL_bottomCountCellValues");
	public static final IMessageKey.Param1 DVL_default = new MessageKey1Param("DVL_default");
	public static final IMessageKey.Param1 DVL_fetchCellValues = new MessageKey1Param("DVL_fetchCellValues");
	public static final IMessageKey.Param1 DVL_fetchCellValuesFirstLastAggregate = new MessageKey1Param("DVL_fetchCellValuesFirstLastAggregate");
	public static final IMessageKey.Param1 DVL_filterCellValues = new MessageKey1Param("DVL_filterCellValues");
	public static final IMessageKey.Param0 DVL_filterJoinOptimization = new MessageKey0Param("DVL_filterJoinOptimization");
	public static final IMessageKey.Param1 DVL_headMembers = new MessageKey1Param("DVL_headMembers");
	public static final IMessageKey.Param1 DVL_loadLevels = new MessageKey1Param("DVL_loadLevels");
	public static final IMessageKey.Param1 DVL_loadMemberChildren = new MessageKey1Param("DVL_loadMemberChildren");
	public static final IMessageKey.Param1 DVL_loadMembersProperty = new MessageKey1Param("DVL_loadMembersProperty");
	public static final IMessageKey.Param1 DVL_tailMembers = new MessageKey1Param("DVL_tailMembers");
	public static final IMessageKey.Param1 DVL_topCountCellValues = new MessageKey1Param("DVL_topCountCellValues");
	public static final IMessageKey.Param0 ERP_ConnectionError = new MessageKey0Param("ERP_ConnectionError");
	public static final IMessageKey.Param2 ERP_DataParsingError = new MessageKey2Param("ERP_DataParsingError");
	public static final IMessageKey.Param1 ERP_FunctionTemplateError = new MessageKey1Param("ERP_FunctionTemplateError");
	public static final IMessageKey.Param0 ERP_IntrospectionError = new MessageKey0Param("ERP_IntrospectionError");
	public static final IMessageKey.Param0 ERP_InvalidConnStringFormat = new MessageKey0Param("ERP_InvalidConnStringFormat");
	public static final IMessageKey.Param2 ERP_OperatorNotSupported = new MessageKey2Param("ERP_OperatorNotSupported");
	public static final IMessageKey.Param1 ERP_QueryNotExistError = new MessageKey1Param("ERP_QueryNotExistError");
	public static final IMessageKey.Param0 ERP_RFCInvocationError = new MessageKey0Param("ERP_RFCInvocationError");
	public static final IMessageKey.Param0 ERP_RFCQueryError = new MessageKey0Param("ERP_RFCQueryError");
	public static final IMessageKey.Param0 ERP_SiebelDateParseException = new MessageKey0Param("ERP_SiebelDateParseException");
	public static final IMessageKey.Param0 ERP_SiebelDateTimeParseException = new MessageKey0Param("ERP_SiebelDateTimeParseException");
	public static final IMessageKey.Param5 ERP_SiebelDriverConnectError = new MessageKey5Param("ERP_SiebelDriverConnectError");
	public static final IMessageKey.Param0 ERP_SiebelErrorGettingResultSetIterator = new MessageKey0Param("ERP_SiebelErrorGettingResultSetIterator");
	public static final IMessageKey.Param0 ERP_SiebelErrorInrelease = new MessageKey0Param("ERP_SiebelErrorInrelease");
	public static final IMessageKey.Param0 ERP_SiebelErrorNULLRootNode = new MessageKey0Param("ERP_SiebelErrorNULLRootNode");
	public static final IMessageKey.Param0 ERP_SiebelErrorNoRowsFetched = new MessageKey0Param("ERP_SiebelErrorNoRowsFetched");
	public static final IMessageKey.Param0 ERP_SiebelErrorNotRetrieveTableName = new MessageKey0Param("ERP_SiebelErrorNotRetrieveTableName");
	public static final IMessageKey.Param0 ERP_SiebelErrorParsingSQL = new MessageKey0Param("ERP_SiebelErrorParsingSQL");
	public static final IMessageKey.Param0 ERP_SiebelErrorSDBException = new MessageKey0Param("ERP_SiebelErrorSDBException");
	public static final IMessageKey.Param0 ERP_SiebelNotAbleToProcessNONSelectCommand = new MessageKey0Param("ERP_SiebelNotAbleToProcessNONSelectCommand");
	public static final IMessageKey.Param0 ERP_SiebelNullResultset = new MessageKey0Param("ERP_SiebelNullResultset");
	public static final IMessageKey.Param0 ERP_SiebelParseConnectionException = new MessageKey0Param("ERP_SiebelParseConnectionException");
	public static final IMessageKey.Param0 ERP_SiebelResultRetrievalCancelled = new MessageKey0Param("ERP_SiebelResultRetrievalCancelled");
	public static final IMessageKey.Param0 ERP_SiebelUnsupportedOperationException = new MessageKey0Param("ERP_SiebelUnsupportedOperationException");
	public static final IMessageKey.Param1 FRE_FreshnessExpired = new MessageKey1Param("FRE_FreshnessExpired");
	public static final IMessageKey.Param1 FRE_FreshnessGood = new MessageKey1Param("FRE_FreshnessGood");
	public static final IMessageKey.Param2 FRE_InvalidFreshnessValue = new MessageKey2Param("FRE_InvalidFreshnessValue");
	public static final IMessageKey.Param0 GEN_CancelUnsuccessful = new MessageKey0Param("GEN_CancelUnsuccessful");
	public static final IMessageKey.Param2 GEN_CollatorStrength = new MessageKey2Param("GEN_CollatorStrength");
	public static final IMessageKey.Param0 GEN_ErrorLoadingFormatDefinitions = new MessageKey0Param("GEN_ErrorLoadingFormatDefinitions");
	public static final IMessageKey.Param0 GEN_ExecutionEnvironmentMissing_INTERNAL = new MessageKey0Param("GEN_ExecutionEnvironmentMissing_INTERNAL");
	public static final IMessageKey.Param1 GEN_FoundInternalErrorParam_INTERNAL = new MessageKey1Param("GEN_FoundInternalErrorParam_INTERNAL");
	public static final IMessageKey.Param0 GEN_FoundInternalError_INTERNAL = new MessageKey0Param("GEN_FoundInternalError_INTERNAL");
	public static final IMessageKey.Param3 GEN_IllegalConnectionProperty = new MessageKey3Param("GEN_IllegalConnectionProperty");
	public static final IMessageKey.Param0 GEN_InternalException = new MessageKey0Param("GEN_InternalException");
	public static final IMessageKey.Param2 GEN_InvalidConnectionProperties = new MessageKey2Param("GEN_InvalidConnectionProperties");
	public static final IMessageKey.Param2 GEN_InvalidResponse = new MessageKey2Param("GEN_InvalidResponse");
	public static final IMessageKey.Param1 GEN_JVMLoadError = new MessageKey1Param("GEN_JVMLoadError");
	public static final IMessageKey.Param0 GEN_LocalCollationUnknown = new MessageKey0Param("GEN_LocalCollationUnknown");
	public static final IMessageKey.Param1 GEN_LocaleCollatorCreation = new MessageKey1Param("GEN_LocaleCollatorCreation");
	public static final IMessageKey.Param1 GEN_MethodNotImplemented_INTERNAL = new MessageKey1Param("GEN_MethodNotImplemented_INTERNAL");
	public static final IMessageKey.Param1 GEN_ModelDoesNotExist = new MessageKey1Param("GEN_ModelDoesNotExist");
	public static final IMessageKey.Param0 GEN_MultiRequestContextMissing_INTERNAL = new MessageKey0Param("GEN_MultiRequestContextMissing_INTERNAL");
	public static final IMessageKey.Param1 GEN_NotSupportedNesting = new MessageKey1Param("GEN_NotSupportedNesting");
	public static final IMessageKey.Param1 GEN_NotYetSupported_INTERNAL = new MessageKey1Param("GEN_NotYetSupported_INTERNAL");
	public static final IMessageKey.Param2 GEN_QueryServiceOOM = new MessageKey2Param("GEN_QueryServiceOOM");
	public static final IMessageKey.Param0 GEN_RequestCancelled = new MessageKey0Param("GEN_RequestCancelled");
	public static final IMessageKey.Param0 GEN_RequestCancelledByExcessiveGarbageCollection = new MessageKey0Param("GEN_RequestCancelledByExcessiveGarbageCollection");
	public static final IMessageKey.Param0 GEN_RequestCancelledByResourceMonitor = new MessageKey0Param("GEN_RequestCancelledByResourceMonitor");
	public static final IMessageKey.Param0 GEN_RequestEnvironmentMissing_INTERNAL = new MessageKey0Param("GEN_RequestEnvironmentMissing_INTERNAL");
	public static final IMessageKey.Param0 GEN_RequestIdMissing = new MessageKey0Param("GEN_RequestIdMissing");
	public static final IMessageKey.Param0 GEN_ResourceWasReleased = new MessageKey0Param("GEN_ResourceWasReleased");
	public static final IMessageKey.Param1 GEN_SpacesInClasspathNotAllowed = new MessageKey1Param("GEN_SpacesInClasspathNotAllowed");
	public static final IMessageKey.Param0 GEN_SystemBusy = new MessageKey0Param("GEN_SystemBusy");
	public static final IMessageKey.Param1 GEN_UnableToLoadDatabaseLocationFiles = new MessageKey1Param("GEN_UnableToLoadDatabaseLocationFiles");
	public static final IMessageKey.Param0 GEN_UnableToParseRequest = new MessageKey0Param("GEN_UnableToParseRequest");
	public static final IMessageKey.Param1 GEN_UnableToParseV5UniqueName = new MessageKey1Param("GEN_UnableToParseV5UniqueName");
	public static final IMessageKey.Param0 GEN_UnableToProcessRequest = new MessageKey0Param("GEN_UnableToProcessRequest");
	public static final IMessageKey.Param0 GEN_UnexpectedException = new MessageKey0Param("GEN_UnexpectedException");
	public static final IMessageKey.Param1 GEN_UnknownFunctionName = new MessageKey1Param("GEN_UnknownFunctionName");
	public static final IMessageKey.Param1 GEN_UnsupportedAssemblyURLWithMacros = new MessageKey1Param("GEN_UnsupportedAssemblyURLWithMacros");
	public static final IMessageKey.Param2 GEN_UnsupportedColumnDataType = new MessageKey2Param("GEN_UnsupportedColumnDataType");
	public static final IMessageKey.Param1 INI_ErrorDuringInitialization = new MessageKey1Param("INI_ErrorDuringInitialization");
	public static final IMessageKey.Param0 INI_MissingBiBusHeaderError = new MessageKey0Param("INI_MissingBiBusHeaderError");
	public static final IMessageKey.Param0 INI_RuntimeConfigurationError = new MessageKey0Param("INI_RuntimeConfigurationError");
	public static final IMessageKey.Param0 INI_XQEServiceWasNotInitialized = new MessageKey0Param("INI_XQEServiceWasNotInitialized");
	public static final IMessageKey.Param2 JDB_BadConnectionString = new MessageKey2Param("JDB_BadConnectionString");
	public static final IMessageKey.Param0 JDB_BlackListOverride = new MessageKey0Param("JDB_BlackListOverride");
	public static final IMessageKey.Param0 JDB_CannotLoadDriver = new MessageKey0Param("JDB_CannotLoadDriver");
	public static final IMessageKey.Param1 JDB_ClassLoadProblem = new MessageKey1Param("JDB_ClassLoadProblem");
	public static final IMessageKey.Param0 JDB_ConnectionProblem = new MessageKey0Param("JDB_ConnectionProblem");
	public static final IMessageKey.Param0 JDB_CredentialNull = new MessageKey0Param("JDB_CredentialNull");
	public static final IMessageKey.Param3 JDB_DefaultJDBCTransactionAccessMode = new MessageKey3Param("JDB_DefaultJDBCTransactionAccessMode");
	public static final IMessageKey.Param0 JDB_ErrorRetrievingCollationSequence = new MessageKey0Param("JDB_ErrorRetrievingCollationSequence");
	public static final IMessageKey.Param0 JDB_ErrorRetrievingDatabaseCharset = new MessageKey0Param("JDB_ErrorRetrievingDatabaseCharset");
	public static final IMessageKey.Param0 JDB_FreeConnectionFailure = new MessageKey0Param("JDB_FreeConnectionFailure");
	public static final IMessageKey.Param0 JDB_IncorrectDriverLocation = new MessageKey0Param("JDB_IncorrectDriverLocation");
	public static final IMessageKey.Param2 JDB_InvalidDriver = new MessageKey2Param("JDB_InvalidDriver");
	public static final IMessageKey.Param2 JDB_IsolationLevelAdjusted = new MessageKey2Param("JDB_IsolationLevelAdjusted");
	public static final IMessageKey.Param1 JDB_IsolationLevelInvalid = new MessageKey1Param("JDB_IsolationLevelInvalid");
	public static final IMessageKey.Param0 JDB_RetrieveDatabaseMetaDataFailure = new MessageKey0Param("JDB_RetrieveDatabaseMetaDataFailure");
	public static final IMessageKey.Param0 JDB_RowConstructorNotSupported = new MessageKey0Param("JDB_RowConstructorNotSupported");
	public static final IMessageKey.Param0 JDB_SSOConnectionFailed = new MessageKey0Param("JDB_SSOConnectionFailed");
	public static final IMessageKey.Param0 JDB_TableConstructorNotSupported = new MessageKey0Param("JDB_TableConstructorNotSupported");
	public static final IMessageKey.Param2 JDB_TransactionAccessMode = new MessageKey2Param("JDB_TransactionAccessMode");
	public static final IMessageKey.Param1 JDB_TrustedContextDisabled = new MessageKey1Param("JDB_TrustedContextDisabled");
	public static final IMessageKey.Param1 JDB_UncertifiedAdaptor = new MessageKey1Param("JDB_UncertifiedAdaptor");
	public static final IMessageKey.Param3 JDB_UnsupportedTransactionAccessMode = new MessageKey3Param("JDB_UnsupportedTransactionAccessMode");
	public static final IMessageKey.Param1 JDB_setTransactionIsolationFailed = new MessageKey1Param("JDB_setTransactionIsolationFailed");
	public static final IMessageKey.Param1 LCK_CannotAcquireLockInExclusiveMode = new MessageKey1Param("LCK_CannotAcquireLockInExclusiveMode");
	public static final IMessageKey.Param1 LCK_CannotAcquireLockInSharedMode = new MessageKey1Param("LCK_CannotAcquireLockInSharedMode");
	public static final IMessageKey.Param0 MA_FunctionDefifnitionNotLoad = new MessageKey0Param("MA_FunctionDefifnitionNotLoad");
	public static final IMessageKey.Param1 MA_InvalidOrdinal = new MessageKey1Param("MA_InvalidOrdinal");
	public static final IMessageKey.Param0 MA_InvalidQuery = new MessageKey0Param("MA_InvalidQuery");
	public static final IMessageKey.Param0 MA_InvalidQueryStartingPoint = new MessageKey0Param("MA_InvalidQueryStartingPoint");
	public static final IMessageKey.Param1 MA_QueryFileNotFound = new MessageKey1Param("MA_QueryFileNotFound");
	public static final IMessageKey.Param0 MA_RequestedFunctionGroupNotFound = new MessageKey0Param("MA_RequestedFunctionGroupNotFound");
	public static final IMessageKey.Param0 MA_RootNotGroup = new MessageKey0Param("MA_RootNotGroup");
	public static final IMessageKey.Param1 MA_WrongProperty = new MessageKey1Param("MA_WrongProperty");
	public static final IMessageKey.Param2 MDO_DisabledAllDetailDataItemMustBeProjected = new MessageKey2Param("MDO_DisabledAllDetailDataItemMustBeProjected");
	public static final IMessageKey.Param4 MDO_DisabledDetailDataItemMustBeProjected = new MessageKey4Param("MDO_DisabledDetailDataItemMustBeProjected");
	public static final IMessageKey.Param2 MDO_DisabledDueToNonGrouped = new MessageKey2Param("MDO_DisabledDueToNonGrouped");
	public static final IMessageKey.Param2 MDO_DisabledDueToParameter = new MessageKey2Param("MDO_DisabledDueToParameter");
	public static final IMessageKey.Param2 MDO_DisabledDueToUDF = new MessageKey2Param("MDO_DisabledDueToUDF");
	public static final IMessageKey.Param1 MDO_DisabledLocalCacheNo = new MessageKey1Param("MDO_DisabledLocalCacheNo");
	public static final IMessageKey.Param1 MDO_DisabledNoDataItemToDataItemLink = new MessageKey1Param("MDO_DisabledNoDataItemToDataItemLink");
	public static final IMessageKey.Param0 MDO_DisabledQueryReuseSwitchFalse = new MessageKey0Param("MDO_DisabledQueryReuseSwitchFalse");
	public static final IMessageKey.Param4 MDO_EnabledOnDetailDataItem = new MessageKey4Param("MDO_EnabledOnDetailDataItem");
	public static final IMessageKey.Param1 MDO_GovernorValue = new MessageKey1Param("MDO_GovernorValue");
	public static final IMessageKey.Param3 MDO_NativeSQL = new MessageKey3Param("MDO_NativeSQL");
	public static final IMessageKey.Param3 MDO_NorbeviaSQL = new MessageKey3Param("MDO_NorbeviaSQL");
	public static final IMessageKey.Param1 MDO_NotSupportedForDataItemToParameterLink = new MessageKey1Param("MDO_NotSupportedForDataItemToParameterLink");
	public static final IMessageKey.Param0 MDX_ExecutionFailed = new MessageKey0Param("MDX_ExecutionFailed");
	public static final IMessageKey.Param0 MDX_HierAlreadyProjected = new MessageKey0Param("MDX_HierAlreadyProjected");
	public static final IMessageKey.Param0 MDX_HierNotProjected = new MessageKey0Param("MDX_HierNotProjected");
	public static final IMessageKey.Param0 MDX_InvalidHierArgument = new MessageKey0Param("MDX_InvalidHierArgument");
	public static final IMessageKey.Param0 MDX_InvalidInteractiveCrossjoinSetting = new MessageKey0Param("MDX_InvalidInteractiveCrossjoinSetting");
	public static final IMessageKey.Param3 MDX_InvalidInteractiveCrossjoinSize = new MessageKey3Param("MDX_InvalidInteractiveCrossjoinSize");
	public static final IMessageKey.Param0 MDX_InvalidMDXExceptExpr = new MessageKey0Param("MDX_InvalidMDXExceptExpr");
	public static final IMessageKey.Param0 MDX_InvalidMDXExtractExpr = new MessageKey0Param("MDX_InvalidMDXExtractExpr");
	public static final IMessageKey.Param0 MDX_InvalidMDXIntersectExpr = new MessageKey0Param("MDX_InvalidMDXIntersectExpr");
	public static final IMessageKey.Param0 MDX_InvalidMDXsetIIFExpr = new MessageKey0Param("MDX_InvalidMDXsetIIFExpr");
	public static final IMessageKey.Param0 MDX_InvalidMaxCrossjoinSetting = new MessageKey0Param("MDX_InvalidMaxCrossjoinSetting");
	public static final IMessageKey.Param3 MDX_InvalidPropertyValue = new MessageKey3Param("MDX_InvalidPropertyValue");
	public static final IMessageKey.Param3 MDX_MaxCrossjoinSize = new MessageKey3Param("MDX_MaxCrossjoinSize");
	public static final IMessageKey.Param3 MDX_MaxResultSize = new MessageKey3Param("MDX_MaxResultSize");
	public static final IMessageKey.Param3 MDX_MaxSubQuerySize = new MessageKey3Param("MDX_MaxSubQuerySize");
	public static final IMessageKey.Param0 MDX_MultiValueParameterNotSupported = new MessageKey0Param("MDX_MultiValueParameterNotSupported");
	public static final IMessageKey.Param1 MDX_ParameterValueMissing = new MessageKey1Param("MDX_ParameterValueMissing");
	public static final IMessageKey.Param0 MDX_RuntreeGenerationFailed = new MessageKey0Param("MDX_RuntreeGenerationFailed");
	public static final IMessageKey.Param0 MDX_UnableToEvaluateMDXItemForProjHiers = new MessageKey0Param("MDX_UnableToEvaluateMDXItemForProjHiers");
	public static final IMessageKey.Param1 MDX_UnableToResolveElement = new MessageKey1Param("MDX_UnableToResolveElement");
	public static final IMessageKey.Param2 MD_CSV2ParquetFailed = new MessageKey2Param("MD_CSV2ParquetFailed");
	public static final IMessageKey.Param1 MD_InaccessibleObjectDueToModelSecurity = new MessageKey1Param("MD_InaccessibleObjectDueToModelSecurity");
	public static final IMessageKey.Param0 MD_InvalidMemberID_INTERNAL = new MessageKey0Param("MD_InvalidMemberID_INTERNAL");
	public static final IMessageKey.Param1 MD_InvalidMemberPropertyName = new MessageKey1Param("MD_InvalidMemberPropertyName");
	public static final IMessageKey.Param3 MD_InvalidMemberUniqueName = new MessageKey3Param("MD_InvalidMemberUniqueName");
	public static final IMessageKey.Param0 MD_InvalidNumberOfHierarchyForMemeber = new MessageKey0Param("MD_InvalidNumberOfHierarchyForMemeber");
	public static final IMessageKey.Param1 MD_MetadataBindingFailed = new MessageKey1Param("MD_MetadataBindingFailed");
	public static final IMessageKey.Param1 MD_MetadataBindingFailedTempCubProperty = new MessageKey1Param("MD_MetadataBindingFailedTempCubProperty");
	public static final IMessageKey.Param1 MD_MetadataConnectionAlreadyOpen = new MessageKey1Param("MD_MetadataConnectionAlreadyOpen");
	public static final IMessageKey.Param1 MD_MetadataConnectionFailed = new MessageKey1Param("MD_MetadataConnectionFailed");
	public static final IMessageKey.Param1 MD_MetadataPermissionDenied = new MessageKey1Param("MD_MetadataPermissionDenied");
	public static final IMessageKey.Param1 MD_MetadataServiceConfigurationError = new MessageKey1Param("MD_MetadataServiceConfigurationError");
	public static final IMessageKey.Param2 MD_MissingSPParameterValue = new MessageKey2Param("MD_MissingSPParameterValue");
	public static final IMessageKey.Param0 MD_ProviderNotConnected = new MessageKey0Param("MD_ProviderNotConnected");
	public static final IMessageKey.Param2 MD_RestrictionIllegalValue = new MessageKey2Param("MD_RestrictionIllegalValue");
	public static final IMessageKey.Param1 MD_RestrictionMissing = new MessageKey1Param("MD_RestrictionMissing");
	public static final IMessageKey.Param2 MD_ShellMetadataInternalError = new MessageKey2Param("MD_ShellMetadataInternalError");
	public static final IMessageKey.Param1 MD_UnableToFindCube = new MessageKey1Param("MD_UnableToFindCube");
	public static final IMessageKey.Param3 MD_UnexpectedDimForMemberFound = new MessageKey3Param("MD_UnexpectedDimForMemberFound");
	public static final IMessageKey.Param3 MD_UnexpectedHierForMemberFound = new MessageKey3Param("MD_UnexpectedHierForMemberFound");
	public static final IMessageKey.Param1 MD_UnknownMetadataProvider = new MessageKey1Param("MD_UnknownMetadataProvider");
	public static final IMessageKey.Param2 MIG_InvalidMigrationBaseVersion = new MessageKey2Param("MIG_InvalidMigrationBaseVersion");
	public static final IMessageKey.Param1 MIG_SuppressNullsEqualNone = new MessageKey1Param("MIG_SuppressNullsEqualNone");
	public static final IMessageKey.Param1 MIG_SuppressNullsEqualNulls = new MessageKey1Param("MIG_SuppressNullsEqualNulls");
	public static final IMessageKey.Param2 PLN_AggregateCannotBeApplied = new MessageKey2Param("PLN_AggregateCannotBeApplied");
	public static final IMessageKey.Param1 PLN_AmbiguousColumnReference = new MessageKey1Param("PLN_AmbiguousColumnReference");
	public static final IMessageKey.Param1 PLN_AmbiguousRelationReference = new MessageKey1Param("PLN_AmbiguousRelationReference");
	public static final IMessageKey.Param0 PLN_AnalyticFunctionsSupportOneMeasureOnly = new MessageKey0Param("PLN_AnalyticFunctionsSupportOneMeasureOnly");
	public static final IMessageKey.Param3 PLN_ArgumentsNotSameDimension = new MessageKey3Param("PLN_ArgumentsNotSameDimension");
	public static final IMessageKey.Param1 PLN_AssignHierarchyToCalculatedMemberFail = new MessageKey1Param("PLN_AssignHierarchyToCalculatedMemberFail");
	public static final IMessageKey.Param3 PLN_AtClauseInconsistent = new MessageKey3Param("PLN_AtClauseInconsistent");
	public static final IMessageKey.Param3 PLN_AtClauseInconsistentFilter = new MessageKey3Param("PLN_AtClauseInconsistentFilter");
	public static final IMessageKey.Param1 PLN_AutoGroupSumFalseWithBridgeQuery = new MessageKey1Param("PLN_AutoGroupSumFalseWithBridgeQuery");
	public static final IMessageKey.Param0 PLN_BlobNotAllowedIsDistinctFrom = new MessageKey0Param("PLN_BlobNotAllowedIsDistinctFrom");
	public static final IMessageKey.Param2 PLN_CanNotPushFilterExpressionToEmptyFactStream = new MessageKey2Param("PLN_CanNotPushFilterExpressionToEmptyFactStream");
	public static final IMessageKey.Param1 PLN_CanNotPushFilterExpressionToMultiFactQuery = new MessageKey1Param("PLN_CanNotPushFilterExpressionToMultiFactQuery");
	public static final IMessageKey.Param1 PLN_CanNotPushProjectionExpressionToMultiFactQuery = new MessageKey1Param("PLN_CanNotPushProjectionExpressionToMultiFactQuery");
	public static final IMessageKey.Param1 PLN_CastCharSizeLimit = new MessageKey1Param("PLN_CastCharSizeLimit");
	public static final IMessageKey.Param1 PLN_CircularReferenceForCalculatedDefaultMember = new MessageKey1Param("PLN_CircularReferenceForCalculatedDefaultMember");
	public static final IMessageKey.Param1 PLN_ColumnNotFound = new MessageKey1Param("PLN_ColumnNotFound");
	public static final IMessageKey.Param4 PLN_ConsiderRankDistinctForRunningCountDistinct = new MessageKey4Param("PLN_ConsiderRankDistinctForRunningCountDistinct");
	public static final IMessageKey.Param3 PLN_ConvertedPartOfSummaryFilterToDetailFilter = new MessageKey3Param("PLN_ConvertedPartOfSummaryFilterToDetailFilter");
	public static final IMessageKey.Param2 PLN_ConvertedSummaryFilterToDetailFilter = new MessageKey2Param("PLN_ConvertedSummaryFilterToDetailFilter");
	public static final IMessageKey.Param0 PLN_CrossJoinsDetected = new MessageKey0Param("PLN_CrossJoinsDetected");
	public static final IMessageKey.Param1 PLN_CrossJoinsNotPermitted = new MessageKey1Param("PLN_CrossJoinsNotPermitted");
	public static final IMessageKey.Param1 PLN_DMRHierarchyBalancePropertyFalse = new MessageKey1Param("PLN_DMRHierarchyBalancePropertyFalse");
	public static final IMessageKey.Param1 PLN_DMRHierarchyRaggedPropertyTrue = new MessageKey1Param("PLN_DMRHierarchyRaggedPropertyTrue");
	public static final IMessageKey.Param2 PLN_DataModificationQuerySubjectReadWrite = new MessageKey2Param("PLN_DataModificationQuerySubjectReadWrite");
	public static final IMessageKey.Param4 PLN_DuplicateMember = new MessageKey4Param("PLN_DuplicateMember");
	public static final IMessageKey.Param3 PLN_DynamicExpressionCanNotApplyToDSQS = new MessageKey3Param("PLN_DynamicExpressionCanNotApplyToDSQS");
	public static final IMessageKey.Param3 PLN_DynamicExpressionCanNotApplyToDSQS2 = new MessageKey3Param("PLN_DynamicExpressionCanNotApplyToDSQS2");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForDate = new MessageKey1Param("PLN_ErrorInvalidFormatForDate");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForDateTime = new MessageKey1Param("PLN_ErrorInvalidFormatForDateTime");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForInterval = new MessageKey1Param("PLN_ErrorInvalidFormatForInterval");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForNumeric = new MessageKey1Param("PLN_ErrorInvalidFormatForNumeric");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForTime = new MessageKey1Param("PLN_ErrorInvalidFormatForTime");
	public static final IMessageKey.Param1 PLN_ErrorInvalidFormatForUnknownType = new MessageKey1Param("PLN_ErrorInvalidFormatForUnknownType");
	public static final IMessageKey.Param1 PLN_ExpressionCanNotSplitAcrossDSQS = new MessageKey1Param("PLN_ExpressionCanNotSplitAcrossDSQS");
	public static final IMessageKey.Param2 PLN_ExpressionIsCollapsedThenElseAreIdentical = new MessageKey2Param("PLN_ExpressionIsCollapsedThenElseAreIdentical");
	public static final IMessageKey.Param1 PLN_ExpressionIsNotCollapsedBecauseOfPromptInCondition = new MessageKey1Param("PLN_ExpressionIsNotCollapsedBecauseOfPromptInCondition");
	public static final IMessageKey.Param0 PLN_FJOAbsoluteLimitReached = new MessageKey0Param("PLN_FJOAbsoluteLimitReached");
	public static final IMessageKey.Param0 PLN_FJOFilterRequiredOnRelationship = new MessageKey0Param("PLN_FJOFilterRequiredOnRelationship");
	public static final IMessageKey.Param0 PLN_FJONonEquiJoinRelationship = new MessageKey0Param("PLN_FJONonEquiJoinRelationship");
	public static final IMessageKey.Param0 PLN_FJONonLogicalAND = new MessageKey0Param("PLN_FJONonLogicalAND");
	public static final IMessageKey.Param0 PLN_FJOPercentageLimitReached = new MessageKey0Param("PLN_FJOPercentageLimitReached");
	public static final IMessageKey.Param0 PLN_FJOValidationLimitReached = new MessageKey0Param("PLN_FJOValidationLimitReached");
	public static final IMessageKey.Param2 PLN_FailNormalizeEdgeHierarchies_INTERNAL = new MessageKey2Param("PLN_FailNormalizeEdgeHierarchies_INTERNAL");
	public static final IMessageKey.Param1 PLN_FailToCreateV5EdgePatternHierInfo = new MessageKey1Param("PLN_FailToCreateV5EdgePatternHierInfo");
	public static final IMessageKey.Param1 PLN_FailToSetV5EdgeGroupHierarchyDepth = new MessageKey1Param("PLN_FailToSetV5EdgeGroupHierarchyDepth");
	public static final IMessageKey.Param2 PLN_FilterCannotBeApplied = new MessageKey2Param("PLN_FilterCannotBeApplied");
	public static final IMessageKey.Param2 PLN_FilterCannotBeAppliedOnEmptyFact = new MessageKey2Param("PLN_FilterCannotBeAppliedOnEmptyFact");
	public static final IMessageKey.Param3 PLN_IncompatibleArgumentTypes = new MessageKey3Param("PLN_IncompatibleArgumentTypes");
	public static final IMessageKey.Param0 PLN_IndFORExprLevelInfo = new MessageKey0Param("PLN_IndFORExprLevelInfo");
	public static final IMessageKey.Param0 PLN_IndOrInvFORExprHierInfo = new MessageKey0Param("PLN_IndOrInvFORExprHierInfo");
	public static final IMessageKey.Param1 PLN_InvalidAddMemberToSetCalcArg = new MessageKey1Param("PLN_InvalidAddMemberToSetCalcArg");
	public static final IMessageKey.Param1 PLN_InvalidAddMemberToSetContext = new MessageKey1Param("PLN_InvalidAddMemberToSetContext");
	public static final IMessageKey.Param1 PLN_InvalidAddMemberToSetHierarchy = new MessageKey1Param("PLN_InvalidAddMemberToSetHierarchy");
	public static final IMessageKey.Param1 PLN_InvalidAddMemberToSetParentNoGrouping = new MessageKey1Param("PLN_InvalidAddMemberToSetParentNoGrouping");
	public static final IMessageKey.Param2 PLN_InvalidAddMemberToSetParentSibling = new MessageKey2Param("PLN_InvalidAddMemberToSetParentSibling");
	public static final IMessageKey.Param1 PLN_InvalidAddMemberToSetSetArg = new MessageKey1Param("PLN_InvalidAddMemberToSetSetArg");
	public static final IMessageKey.Param2 PLN_InvalidApplyToInformation = new MessageKey2Param("PLN_InvalidApplyToInformation");
	public static final IMessageKey.Param2 PLN_InvalidArgumentCount = new MessageKey2Param("PLN_InvalidArgumentCount");
	public static final IMessageKey.Param4 PLN_InvalidArgumentCount2 = new MessageKey4Param("PLN_InvalidArgumentCount2");
	public static final IMessageKey.Param4 PLN_InvalidArgumentCountInFilter = new MessageKey4Param("PLN_InvalidArgumentCountInFilter");
	public static final IMessageKey.Param3 PLN_InvalidArgumentCountNoQuery = new MessageKey3Param("PLN_InvalidArgumentCountNoQuery");
	public static final IMessageKey.Param6 PLN_InvalidArgumentForCaptionOrRolevalueInDataItem = new MessageKey6Param("PLN_InvalidArgumentForCaptionOrRolevalueInDataItem");
	public static final IMessageKey.Param5 PLN_InvalidArgumentForCaptionOrRolevalueInDetailFilter = new MessageKey5Param("PLN_InvalidArgumentForCaptionOrRolevalueInDetailFilter");
	public static final IMessageKey.Param3 PLN_InvalidArgumentType = new MessageKey3Param("PLN_InvalidArgumentType");
	public static final IMessageKey.Param0 PLN_InvalidArgumentTypeCombinationForUnnestOperator = new MessageKey0Param("PLN_InvalidArgumentTypeCombinationForUnnestOperator");
	public static final IMessageKey.Param3 PLN_InvalidArgumentTypeForNumOfArgs = new MessageKey3Param("PLN_InvalidArgumentTypeForNumOfArgs");
	public static final IMessageKey.Param0 PLN_InvalidArgumentTypeForUnnestOperator = new MessageKey0Param("PLN_InvalidArgumentTypeForUnnestOperator");
	public static final IMessageKey.Param2 PLN_InvalidArithmeticContext = new MessageKey2Param("PLN_InvalidArithmeticContext");
	public static final IMessageKey.Param2 PLN_InvalidArrayReference = new MessageKey2Param("PLN_InvalidArrayReference");
	public static final IMessageKey.Param2 PLN_InvalidAtClause = new MessageKey2Param("PLN_InvalidAtClause");
	public static final IMessageKey.Param2 PLN_InvalidAtClauseFilter = new MessageKey2Param("PLN_InvalidAtClauseFilter");
	public static final IMessageKey.Param1 PLN_InvalidChildNode = new MessageKey1Param("PLN_InvalidChildNode");
	public static final IMessageKey.Param5 PLN_InvalidCoercion = new MessageKey5Param("PLN_InvalidCoercion");
	public static final IMessageKey.Param4 PLN_InvalidCoercionOnlyWithTargetType = new MessageKey4Param("PLN_InvalidCoercionOnlyWithTargetType");
	public static final IMessageKey.Param1 PLN_InvalidColumnReference = new MessageKey1Param("PLN_InvalidColumnReference");
	public static final IMessageKey.Param2 PLN_InvalidDMRQueryAsSubquery = new MessageKey2Param("PLN_InvalidDMRQueryAsSubquery");
	public static final IMessageKey.Param0 PLN_InvalidDataTypeForInRangeTruncated = new MessageKey0Param("PLN_InvalidDataTypeForInRangeTruncated");
	public static final IMessageKey.Param1 PLN_InvalidDescendantsFlag = new MessageKey1Param("PLN_InvalidDescendantsFlag");
	public static final IMessageKey.Param2 PLN_InvalidDynamicScopedToNoDataItem = new MessageKey2Param("PLN_InvalidDynamicScopedToNoDataItem");
	public static final IMessageKey.Param1 PLN_InvalidForClauseChildrenLevelsOverlap = new MessageKey1Param("PLN_InvalidForClauseChildrenLevelsOverlap");
	public static final IMessageKey.Param5 PLN_InvalidFunctionParameter = new MessageKey5Param("PLN_InvalidFunctionParameter");
	public static final IMessageKey.Param5 PLN_InvalidFunctionParameterInFilter = new MessageKey5Param("PLN_InvalidFunctionParameterInFilter");
	public static final IMessageKey.Param4 PLN_InvalidFunctionParameterNoQuery = new MessageKey4Param("PLN_InvalidFunctionParameterNoQuery");
	public static final IMessageKey.Param1 PLN_InvalidGroupByClause = new MessageKey1Param("PLN_InvalidGroupByClause");
	public static final IMessageKey.Param0 PLN_InvalidHierarchies = new MessageKey0Param("PLN_InvalidHierarchies");
	public static final IMessageKey.Param2 PLN_InvalidJoinPathBetweenDSQS = new MessageKey2Param("PLN_InvalidJoinPathBetweenDSQS");
	public static final IMessageKey.Param0 PLN_InvalidLateralDerivedTable = new MessageKey0Param("PLN_InvalidLateralDerivedTable");
	public static final IMessageKey.Param1 PLN_InvalidMUN = new MessageKey1Param("PLN_InvalidMUN");
	public static final IMessageKey.Param0 PLN_InvalidNativeSQLExpression = new MessageKey0Param("PLN_InvalidNativeSQLExpression");
	public static final IMessageKey.Param1 PLN_InvalidNativeSQLQuery = new MessageKey1Param("PLN_InvalidNativeSQLQuery");
	public static final IMessageKey.Param1 PLN_InvalidNullValueComparison = new MessageKey1Param("PLN_InvalidNullValueComparison");
	public static final IMessageKey.Param3 PLN_InvalidPromptValue = new MessageKey3Param("PLN_InvalidPromptValue");
	public static final IMessageKey.Param1 PLN_InvalidPromptValueForMember = new MessageKey1Param("PLN_InvalidPromptValueForMember");
	public static final IMessageKey.Param2 PLN_InvalidQueryRef = new MessageKey2Param("PLN_InvalidQueryRef");
	public static final IMessageKey.Param1 PLN_InvalidRole = new MessageKey1Param("PLN_InvalidRole");
	public static final IMessageKey.Param1 PLN_InvalidSharedDSQS = new MessageKey1Param("PLN_InvalidSharedDSQS");
	public static final IMessageKey.Param3 PLN_InvalidTimeZoneIdForFunction = new MessageKey3Param("PLN_InvalidTimeZoneIdForFunction");
	public static final IMessageKey.Param0 PLN_InvalidWithOrdinalityClauseForUnnestOperator = new MessageKey0Param("PLN_InvalidWithOrdinalityClauseForUnnestOperator");
	public static final IMessageKey.Param2 PLN_InvalidWithinSetClauseArgument = new MessageKey2Param("PLN_InvalidWithinSetClauseArgument");
	public static final IMessageKey.Param2 PLN_LevelIndexOutOfRange = new MessageKey2Param("PLN_LevelIndexOutOfRange");
	public static final IMessageKey.Param1 PLN_LoopInParamMap = new MessageKey1Param("PLN_LoopInParamMap");
	public static final IMessageKey.Param1 PLN_MAQueryFailed = new MessageKey1Param("PLN_MAQueryFailed");
	public static final IMessageKey.Param1 PLN_MDFOrVDFWithContextFromLowerLevelThanProjDetails = new MessageKey1Param("PLN_MDFOrVDFWithContextFromLowerLevelThanProjDetails");
	public static final IMessageKey.Param1 PLN_MDFOrVDFWithContextFromNonProjHier = new MessageKey1Param("PLN_MDFOrVDFWithContextFromNonProjHier");
	public static final IMessageKey.Param1 PLN_MDXLevelInfoInternalError_INTERNAL = new MessageKey1Param("PLN_MDXLevelInfoInternalError_INTERNAL");
	public static final IMessageKey.Param1 PLN_MDXTextNotSupported = new MessageKey1Param("PLN_MDXTextNotSupported");
	public static final IMessageKey.Param1 PLN_MissingMembers = new MessageKey1Param("PLN_MissingMembers");
	public static final IMessageKey.Param1 PLN_MultifactCrossProductOnDetailFactStream = new MessageKey1Param("PLN_MultifactCrossProductOnDetailFactStream");
	public static final IMessageKey.Param0 PLN_MultifactFactStreamHeader = new MessageKey0Param("PLN_MultifactFactStreamHeader");
	public static final IMessageKey.Param0 PLN_MultifactJoinInfoHeader = new MessageKey0Param("PLN_MultifactJoinInfoHeader");
	public static final IMessageKey.Param1 PLN_MultifactQueryInfoTitle = new MessageKey1Param("PLN_MultifactQueryInfoTitle");
	public static final IMessageKey.Param0 PLN_NeedToResolvePrompts = new MessageKey0Param("PLN_NeedToResolvePrompts");
	public static final IMessageKey.Param1 PLN_NilValueForRequiredPrompt = new MessageKey1Param("PLN_NilValueForRequiredPrompt");
	public static final IMessageKey.Param3 PLN_NonAggrObjectSummaryFilter = new MessageKey3Param("PLN_NonAggrObjectSummaryFilter");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeAnalyticAggregate = new MessageKey2Param("PLN_NonSupportedBridgeAnalyticAggregate");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeAverageAggregate = new MessageKey2Param("PLN_NonSupportedBridgeAverageAggregate");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeExpression = new MessageKey2Param("PLN_NonSupportedBridgeExpression");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeMultiShoreDetailFilter = new MessageKey2Param("PLN_NonSupportedBridgeMultiShoreDetailFilter");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeMultiShoreExpression = new MessageKey2Param("PLN_NonSupportedBridgeMultiShoreExpression");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeMultiShoreSummaryFilter = new MessageKey2Param("PLN_NonSupportedBridgeMultiShoreSummaryFilter");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgePreFilterAggregate = new MessageKey2Param("PLN_NonSupportedBridgePreFilterAggregate");
	public static final IMessageKey.Param2 PLN_NonSupportedBridgeRunningAggregate = new MessageKey2Param("PLN_NonSupportedBridgeRunningAggregate");
	public static final IMessageKey.Param0 PLN_NonSupportedCustomFooterOverBridgeQuery = new MessageKey0Param("PLN_NonSupportedCustomFooterOverBridgeQuery");
	public static final IMessageKey.Param1 PLN_NonSupportedDMROverBridgeQuery = new MessageKey1Param("PLN_NonSupportedDMROverBridgeQuery");
	public static final IMessageKey.Param3 PLN_NonSupportedQuerySubjectOnTopOfDimension2 = new MessageKey3Param("PLN_NonSupportedQuerySubjectOnTopOfDimension2");
	public static final IMessageKey.Param2 PLN_NumericalExpressionINAncDecFuncUnsupported = new MessageKey2Param("PLN_NumericalExpressionINAncDecFuncUnsupported");
	public static final IMessageKey.Param3 PLN_OverrideUnsupportedAggregateForMeasure = new MessageKey3Param("PLN_OverrideUnsupportedAggregateForMeasure");
	public static final IMessageKey.Param1 PLN_ParameterMapBaseQueryItemInfoMsg = new MessageKey1Param("PLN_ParameterMapBaseQueryItemInfoMsg");
	public static final IMessageKey.Param3 PLN_ParameterMapQueryItemDoubleFloatKey = new MessageKey3Param("PLN_ParameterMapQueryItemDoubleFloatKey");
	public static final IMessageKey.Param1 PLN_ParsingException = new MessageKey1Param("PLN_ParsingException");
	public static final IMessageKey.Param0 PLN_PlanFailed = new MessageKey0Param("PLN_PlanFailed");
	public static final IMessageKey.Param1 PLN_ProjectedMeasureContextNotResolved = new MessageKey1Param("PLN_ProjectedMeasureContextNotResolved");
	public static final IMessageKey.Param4 PLN_QueryReuseOffForWriteStoredProcedure = new MessageKey4Param("PLN_QueryReuseOffForWriteStoredProcedure");
	public static final IMessageKey.Param2 PLN_RecursionDetectedBetweenCalc = new MessageKey2Param("PLN_RecursionDetectedBetweenCalc");
	public static final IMessageKey.Param1 PLN_RelIncompleteSort = new MessageKey1Param("PLN_RelIncompleteSort");
	public static final IMessageKey.Param1 PLN_RelIncompleteSortAutoSummaryFalse = new MessageKey1Param("PLN_RelIncompleteSortAutoSummaryFalse");
	public static final IMessageKey.Param1 PLN_RelMissingSort = new MessageKey1Param("PLN_RelMissingSort");
	public static final IMessageKey.Param1 PLN_RelationNotFound = new MessageKey1Param("PLN_RelationNotFound");
	public static final IMessageKey.Param2 PLN_RelationNotFoundWithReason = new MessageKey2Param("PLN_RelationNotFoundWithReason");
	public static final IMessageKey.Param0 PLN_RowStitchJoin = new MessageKey0Param("PLN_RowStitchJoin");
	public static final IMessageKey.Param2 PLN_ScalarFunctionUnsupportedByDatasource = new MessageKey2Param("PLN_ScalarFunctionUnsupportedByDatasource");
	public static final IMessageKey.Param0 PLN_SetCogMDXNestContextUsingSetAliasUnsupported = new MessageKey0Param("PLN_SetCogMDXNestContextUsingSetAliasUnsupported");
	public static final IMessageKey.Param1 PLN_SubstringForClob3rdArgLimit = new MessageKey1Param("PLN_SubstringForClob3rdArgLimit");
	public static final IMessageKey.Param1 PLN_SubstringForClob3rdArgMissing = new MessageKey1Param("PLN_SubstringForClob3rdArgMissing");
	public static final IMessageKey.Param1 PLN_SummaryQuerySubjectDeterminantNotSupported = new MessageKey1Param("PLN_SummaryQuerySubjectDeterminantNotSupported");
	public static final IMessageKey.Param1 PLN_SummaryQuerySubjectIsNotModelQS = new MessageKey1Param("PLN_SummaryQuerySubjectIsNotModelQS");
	public static final IMessageKey.Param1 PLN_SummaryQuerySubjectMultiFactNotSupported = new MessageKey1Param("PLN_SummaryQuerySubjectMultiFactNotSupported");
	public static final IMessageKey.Param1 PLN_TemporarilyUnsupportedFeature = new MessageKey1Param("PLN_TemporarilyUnsupportedFeature");
	public static final IMessageKey.Param2 PLN_TransformationFailNoUnrefHier = new MessageKey2Param("PLN_TransformationFailNoUnrefHier");
	public static final IMessageKey.Param1 PLN_UnableToReplaceBoundObjectOfType = new MessageKey1Param("PLN_UnableToReplaceBoundObjectOfType");
	public static final IMessageKey.Param0 PLN_UnsuppBrokenHierOrderForRagged = new MessageKey0Param("PLN_UnsuppBrokenHierOrderForRagged");
	public static final IMessageKey.Param0 PLN_UnsuppCtxtDepFORExpr = new MessageKey0Param("PLN_UnsuppCtxtDepFORExpr");
	public static final IMessageKey.Param1 PLN_UnsuppDistinctInSummaryFunction = new MessageKey1Param("PLN_UnsuppDistinctInSummaryFunction");
	public static final IMessageKey.Param0 PLN_UnsuppFORExpr = new MessageKey0Param("PLN_UnsuppFORExpr");
	public static final IMessageKey.Param0 PLN_UnsuppFORExprHierNoProjDetails = new MessageKey0Param("PLN_UnsuppFORExprHierNoProjDetails");
	public static final IMessageKey.Param0 PLN_UnsuppFORExprProjsLevelsBelowProjDetails = new MessageKey0Param("PLN_UnsuppFORExprProjsLevelsBelowProjDetails");
	public static final IMessageKey.Param0 PLN_UnsuppFORInDetailFilter = new MessageKey0Param("PLN_UnsuppFORInDetailFilter");
	public static final IMessageKey.Param0 PLN_UnsuppFOROutsideProjCalcMeas = new MessageKey0Param("PLN_UnsuppFOROutsideProjCalcMeas");
	public static final IMessageKey.Param2 PLN_UnsuppGroupingOnCellValueExpression = new MessageKey2Param("PLN_UnsuppGroupingOnCellValueExpression");
	public static final IMessageKey.Param1 PLN_UnsuppMultSummFilterScopesOnSingleEdge = new MessageKey1Param("PLN_UnsuppMultSummFilterScopesOnSingleEdge");
	public static final IMessageKey.Param0 PLN_UnsuppSummFilterCondition = new MessageKey0Param("PLN_UnsuppSummFilterCondition");
	public static final IMessageKey.Param1 PLN_UnsuppSummFilterScopeOnMeas = new MessageKey1Param("PLN_UnsuppSummFilterScopeOnMeas");
	public static final IMessageKey.Param1 PLN_UnsuppSummFilterScopesNotProj = new MessageKey1Param("PLN_UnsuppSummFilterScopesNotProj");
	public static final IMessageKey.Param1 PLN_UnsuppV5RootMemberOfMultiRootHierarchy = new MessageKey1Param("PLN_UnsuppV5RootMemberOfMultiRootHierarchy");
	public static final IMessageKey.Param2 PLN_UnsuppValueSummaryRollupMismatch = new MessageKey2Param("PLN_UnsuppValueSummaryRollupMismatch");
	public static final IMessageKey.Param1 PLN_UnsuppWithinAggregate = new MessageKey1Param("PLN_UnsuppWithinAggregate");
	public static final IMessageKey.Param2 PLN_UnsupportedAggregateAttribute = new MessageKey2Param("PLN_UnsupportedAggregateAttribute");
	public static final IMessageKey.Param1 PLN_UnsupportedApproximateNumericValueUniqueName = new MessageKey1Param("PLN_UnsupportedApproximateNumericValueUniqueName");
	public static final IMessageKey.Param1 PLN_UnsupportedContextDependantReportMeasure = new MessageKey1Param("PLN_UnsupportedContextDependantReportMeasure");
	public static final IMessageKey.Param2 PLN_UnsupportedDFComparingPropertiesOfDifferentHierarchies = new MessageKey2Param("PLN_UnsupportedDFComparingPropertiesOfDifferentHierarchies");
	public static final IMessageKey.Param0 PLN_UnsupportedDFNonBoolean = new MessageKey0Param("PLN_UnsupportedDFNonBoolean");
	public static final IMessageKey.Param1 PLN_UnsupportedDatabaseDimension = new MessageKey1Param("PLN_UnsupportedDatabaseDimension");
	public static final IMessageKey.Param2 PLN_UnsupportedDegenerateDimension = new MessageKey2Param("PLN_UnsupportedDegenerateDimension");
	public static final IMessageKey.Param2 PLN_UnsupportedExpressionInDBFunction = new MessageKey2Param("PLN_UnsupportedExpressionInDBFunction");
	public static final IMessageKey.Param1 PLN_UnsupportedFactValueUniqueName = new MessageKey1Param("PLN_UnsupportedFactValueUniqueName");
	public static final IMessageKey.Param1 PLN_UnsupportedFeature = new MessageKey1Param("PLN_UnsupportedFeature");
	public static final IMessageKey.Param1 PLN_UnsupportedFunction = new MessageKey1Param("PLN_UnsupportedFunction");
	public static final IMessageKey.Param1 PLN_UnsupportedFunctionWithDimension = new MessageKey1Param("PLN_UnsupportedFunctionWithDimension");
	public static final IMessageKey.Param2 PLN_UnsupportedGroupBodyExpression = new MessageKey2Param("PLN_UnsupportedGroupBodyExpression");
	public static final IMessageKey.Param3 PLN_UnsupportedGroupsWithDiffHierOrderOnSiblingPaths = new MessageKey3Param("PLN_UnsupportedGroupsWithDiffHierOrderOnSiblingPaths");
	public static final IMessageKey.Param1 PLN_UnsupportedIfInThenElseExpression = new MessageKey1Param("PLN_UnsupportedIfInThenElseExpression");
	public static final IMessageKey.Param4 PLN_UnsupportedInconsistentHierOnListReportEdge = new MessageKey4Param("PLN_UnsupportedInconsistentHierOnListReportEdge");
	public static final IMessageKey.Param1 PLN_UnsupportedJoinRelationalFunctionOLAP = new MessageKey1Param("PLN_UnsupportedJoinRelationalFunctionOLAP");
	public static final IMessageKey.Param0 PLN_UnsupportedLiteralInProjection = new MessageKey0Param("PLN_UnsupportedLiteralInProjection");
	public static final IMessageKey.Param1 PLN_UnsupportedMultiHierSetWithinClause = new MessageKey1Param("PLN_UnsupportedMultiHierSetWithinClause");
	public static final IMessageKey.Param1 PLN_UnsupportedNativeSQLExpression = new MessageKey1Param("PLN_UnsupportedNativeSQLExpression");
	public static final IMessageKey.Param1 PLN_UnsupportedNonMeasureReportMeasure = new MessageKey1Param("PLN_UnsupportedNonMeasureReportMeasure");
	public static final IMessageKey.Param1 PLN_UnsupportedNonMemberExprReportMeasure = new MessageKey1Param("PLN_UnsupportedNonMemberExprReportMeasure");
	public static final IMessageKey.Param1 PLN_UnsupportedOLAPOnMultiSetsOnRelStyle = new MessageKey1Param("PLN_UnsupportedOLAPOnMultiSetsOnRelStyle");
	public static final IMessageKey.Param2 PLN_UnsupportedParallelBridgeQuery = new MessageKey2Param("PLN_UnsupportedParallelBridgeQuery");
	public static final IMessageKey.Param1 PLN_UnsupportedQueryAggregateNestingSameHierarchy = new MessageKey1Param("PLN_UnsupportedQueryAggregateNestingSameHierarchy");
	public static final IMessageKey.Param0 PLN_UnsupportedQueryAmbiguousSlicerHierarchy = new MessageKey0Param("PLN_UnsupportedQueryAmbiguousSlicerHierarchy");
	public static final IMessageKey.Param1 PLN_UnsupportedQueryDFWithRelativeMemberFunction = new MessageKey1Param("PLN_UnsupportedQueryDFWithRelativeMemberFunction");
	public static final IMessageKey.Param1 PLN_UnsupportedQueryMasterDetailWithRelativeMemberFunction = new MessageKey1Param("PLN_UnsupportedQueryMasterDetailWithRelativeMemberFunction");
	public static final IMessageKey.Param0 PLN_UnsupportedQueryReferenceMultipleCubes = new MessageKey0Param("PLN_UnsupportedQueryReferenceMultipleCubes");
	public static final IMessageKey.Param0 PLN_UnsupportedQuerySlicerOnCalculation = new MessageKey0Param("PLN_UnsupportedQuerySlicerOnCalculation");
	public static final IMessageKey.Param4 PLN_UnsupportedQuerySlicerOnCalculation1 = new MessageKey4Param("PLN_UnsupportedQuerySlicerOnCalculation1");
	public static final IMessageKey.Param2 PLN_UnsupportedQuerySlicerOnCalculation4 = new MessageKey2Param("PLN_UnsupportedQuerySlicerOnCalculation4");
	public static final IMessageKey.Param0 PLN_UnsupportedQuerySlicerOnMeasures = new MessageKey0Param("PLN_UnsupportedQuerySlicerOnMeasures");
	public static final IMessageKey.Param0 PLN_UnsupportedRelationalInPAADetailFilter = new MessageKey0Param("PLN_UnsupportedRelationalInPAADetailFilter");
	public static final IMessageKey.Param1 PLN_UnsupportedSlicerAndSuppressionDefinition = new MessageKey1Param("PLN_UnsupportedSlicerAndSuppressionDefinition");
	public static final IMessageKey.Param2 PLN_UnsupportedSummaryOnMemberProperty1 = new MessageKey2Param("PLN_UnsupportedSummaryOnMemberProperty1");
	public static final IMessageKey.Param1 PLN_UnsupportedSummaryOnMemberProperty2 = new MessageKey1Param("PLN_UnsupportedSummaryOnMemberProperty2");
	public static final IMessageKey.Param1 PLN_UnsupportedUseOfDimensionMetaObject = new MessageKey1Param("PLN_UnsupportedUseOfDimensionMetaObject");
	public static final IMessageKey.Param2 PLN_UnsupportedUseOfRollupAggregate = new MessageKey2Param("PLN_UnsupportedUseOfRollupAggregate");
	public static final IMessageKey.Param1 PLN_UnsupportedUseOfWithinDetailSummary = new MessageKey1Param("PLN_UnsupportedUseOfWithinDetailSummary");
	public static final IMessageKey.Param3 PLN_UnsupportedV5ConstructWithinCubeCalculatedMemberDefn = new MessageKey3Param("PLN_UnsupportedV5ConstructWithinCubeCalculatedMemberDefn");
	public static final IMessageKey.Param0 PLN_UnsupportedValueExpressionInSlicer = new MessageKey0Param("PLN_UnsupportedValueExpressionInSlicer");
	public static final IMessageKey.Param2 PLN_UnsupportedValueExpressionInSummaryFunction = new MessageKey2Param("PLN_UnsupportedValueExpressionInSummaryFunction");
	public static final IMessageKey.Param0 PLN_UnsupportedWindowFrame = new MessageKey0Param("PLN_UnsupportedWindowFrame");
	public static final IMessageKey.Param0 PLN_UnsupportedWithinDetailInList = new MessageKey0Param("PLN_UnsupportedWithinDetailInList");
	public static final IMessageKey.Param2 PLN_UnsupportedWithinDetailReference = new MessageKey2Param("PLN_UnsupportedWithinDetailReference");
	public static final IMessageKey.Param2 PLN_UnsupportedWithinDetailReferenceMeasure = new MessageKey2Param("PLN_UnsupportedWithinDetailReferenceMeasure");
	public static final IMessageKey.Param3 PLN_UnsupportedYukonHierarchies = new MessageKey3Param("PLN_UnsupportedYukonHierarchies");
	public static final IMessageKey.Param0 PLN_Unsupported_IIF_FunctionArgument = new MessageKey0Param("PLN_Unsupported_IIF_FunctionArgument");
	public static final IMessageKey.Param1 PLN_UserDefinedSQLforDataSourceDenied = new MessageKey1Param("PLN_UserDefinedSQLforDataSourceDenied");
	public static final IMessageKey.Param2 PLN_V5AtClauseNotSupportedInStdAggr = new MessageKey2Param("PLN_V5AtClauseNotSupportedInStdAggr");
	public static final IMessageKey.Param2 PLN_V5AtClauseNotSupportedInStdAggrFilter = new MessageKey2Param("PLN_V5AtClauseNotSupportedInStdAggrFilter");
	public static final IMessageKey.Param1 PLN_V5PlanFailed = new MessageKey1Param("PLN_V5PlanFailed");
	public static final IMessageKey.Param1 PLN_VDFAndMembersFromLowerLevelThanProjMembers = new MessageKey1Param("PLN_VDFAndMembersFromLowerLevelThanProjMembers");
	public static final IMessageKey.Param2 PLN_ValueSummaryFunctionUnsupportedByDatasource = new MessageKey2Param("PLN_ValueSummaryFunctionUnsupportedByDatasource");
	public static final IMessageKey.Param2 PLN_XQEQueryNodeInternalError_INTERNAL = new MessageKey2Param("PLN_XQEQueryNodeInternalError_INTERNAL");
	public static final IMessageKey.Param1 PRE_CancelMethodCallError = new MessageKey1Param("PRE_CancelMethodCallError");
	public static final IMessageKey.Param1 PRE_CannotLoadProvider = new MessageKey1Param("PRE_CannotLoadProvider");
	public static final IMessageKey.Param0 PRE_CannotLoadTSClasses = new MessageKey0Param("PRE_CannotLoadTSClasses");
	public static final IMessageKey.Param1 PRE_ExecuteMethodCallError = new MessageKey1Param("PRE_ExecuteMethodCallError");
	public static final IMessageKey.Param0 PRE_ForecastRunError = new MessageKey0Param("PRE_ForecastRunError");
	public static final IMessageKey.Param1 PRE_ForecastTypeSyntaxError = new MessageKey1Param("PRE_ForecastTypeSyntaxError");
	public static final IMessageKey.Param0 PRE_HistoryTypeError = new MessageKey0Param("PRE_HistoryTypeError");
	public static final IMessageKey.Param1 PRE_InstantiationError = new MessageKey1Param("PRE_InstantiationError");
	public static final IMessageKey.Param0 PRE_ModelSpecTypeError = new MessageKey0Param("PRE_ModelSpecTypeError");
	public static final IMessageKey.Param0 PRE_NoTimeSeriesModelJar = new MessageKey0Param("PRE_NoTimeSeriesModelJar");
	public static final IMessageKey.Param0 PRE_NonIntegerARIMAIndex = new MessageKey0Param("PRE_NonIntegerARIMAIndex");
	public static final IMessageKey.Param1 PRE_PrepareMethodCallError = new MessageKey1Param("PRE_PrepareMethodCallError");
	public static final IMessageKey.Param0 PRE_StartsAtTypeError = new MessageKey0Param("PRE_StartsAtTypeError");
	public static final IMessageKey.Param0 PRE_UnsupportedAlgorithm = new MessageKey0Param("PRE_UnsupportedAlgorithm");
	public static final IMessageKey.Param1 PVD_ErrorLoadingProviderInstance = new MessageKey1Param("PVD_ErrorLoadingProviderInstance");
	public static final IMessageKey.Param1 PVD_InvalidProviderIdentifier = new MessageKey1Param("PVD_InvalidProviderIdentifier");
	public static final IMessageKey.Param1 PVD_InvalidProviderInstanceType = new MessageKey1Param("PVD_InvalidProviderInstanceType");
	public static final IMessageKey.Param1 PVD_InvalidProviderType = new MessageKey1Param("PVD_InvalidProviderType");
	public static final IMessageKey.Param0 QTE_EmptyQueryTree = new MessageKey0Param("QTE_EmptyQueryTree");
	public static final IMessageKey.Param1 QTE_LockedNodeModeAlreadyEnabled = new MessageKey1Param("QTE_LockedNodeModeAlreadyEnabled");
	public static final IMessageKey.Param1 QTE_MaximumNodesExceeded = new MessageKey1Param("QTE_MaximumNodesExceeded");
	public static final IMessageKey.Param1 QTE_NoApplicableTransformationsForLockedNode = new MessageKey1Param("QTE_NoApplicableTransformationsForLockedNode");
	public static final IMessageKey.Param1 QTE_NoOpTransformation = new MessageKey1Param("QTE_NoOpTransformation");
	public static final IMessageKey.Param0 QTE_NoPlanningEnvironment = new MessageKey0Param("QTE_NoPlanningEnvironment");
	public static final IMessageKey.Param1 QTE_NodeNotAddedToTree = new MessageKey1Param("QTE_NodeNotAddedToTree");
	public static final IMessageKey.Param1 QTE_PlanningTimeout = new MessageKey1Param("QTE_PlanningTimeout");
	public static final IMessageKey.Param2 QTE_TransformationAppliedTwiceToSameNode = new MessageKey2Param("QTE_TransformationAppliedTwiceToSameNode");
	public static final IMessageKey.Param1 QTE_UnresolvedParameterFound = new MessageKey1Param("QTE_UnresolvedParameterFound");
	public static final IMessageKey.Param3 RAO_AdvisorAnalyzedCube = new MessageKey3Param("RAO_AdvisorAnalyzedCube");
	public static final IMessageKey.Param0 RAO_AdvisorRecommendedAddingAggregates = new MessageKey0Param("RAO_AdvisorRecommendedAddingAggregates");
	public static final IMessageKey.Param0 RAO_AdvisorRecommendedRemovingAggregates = new MessageKey0Param("RAO_AdvisorRecommendedRemovingAggregates");
	public static final IMessageKey.Param2 RAO_AdvisorRecommendedRemovingAndAddingAggregates = new MessageKey2Param("RAO_AdvisorRecommendedRemovingAndAddingAggregates");
	public static final IMessageKey.Param5 RAO_ServerAddedAggregate = new MessageKey5Param("RAO_ServerAddedAggregate");
	public static final IMessageKey.Param2 RAO_ServerFailedToAddAggregate = new MessageKey2Param("RAO_ServerFailedToAddAggregate");
	public static final IMessageKey.Param4 RAO_ServerRemovedAggregate = new MessageKey4Param("RAO_ServerRemovedAggregate");
	public static final IMessageKey.Param1 RAO_ServerStartedOptimizingAggregates = new MessageKey1Param("RAO_ServerStartedOptimizingAggregates");
	public static final IMessageKey.Param1 RAO_ServerStoppedOptimizingAggregates = new MessageKey1Param("RAO_ServerStoppedOptimizingAggregates");
	public static final IMessageKey.Param1 RLU_AdvPropertyNoLongerSupported = new MessageKey1Param("RLU_AdvPropertyNoLongerSupported");
	public static final IMessageKey.Param1 RLU_AdvisorInDBTextAggregate_AggName = new MessageKey1Param("RLU_AdvisorInDBTextAggregate_AggName");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_Column = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_Column");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_CubeModelRelationship = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_CubeModelRelationship");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DataType = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DataType");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DerivedFrom = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DerivedFrom");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DerivedFromExisting = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DerivedFromExisting");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DerivedFromExistingButHasSlicer = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DerivedFromExistingButHasSlicer");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DerivedFromNone = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DerivedFromNone");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_DerivedFromNoneExisting = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_DerivedFromNoneExisting");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_LevelList = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_LevelList");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextAggregate_MeasureList = new MessageKey0Param("RLU_AdvisorInDBTextAggregate_MeasureList");
	public static final IMessageKey.Param1 RLU_AdvisorInDBTextAggregate_NumInMemory = new MessageKey1Param("RLU_AdvisorInDBTextAggregate_NumInMemory");
	public static final IMessageKey.Param1 RLU_AdvisorInDBTextAggregate_RowCount = new MessageKey1Param("RLU_AdvisorInDBTextAggregate_RowCount");
	public static final IMessageKey.Param3 RLU_AdvisorInDBTextDimHierLevelRelationship = new MessageKey3Param("RLU_AdvisorInDBTextDimHierLevelRelationship");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextExisting_HasSlicer = new MessageKey0Param("RLU_AdvisorInDBTextExisting_HasSlicer");
	public static final IMessageKey.Param1 RLU_AdvisorInDBTextExisting_Name = new MessageKey1Param("RLU_AdvisorInDBTextExisting_Name");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextExisting_Prolog10 = new MessageKey0Param("RLU_AdvisorInDBTextExisting_Prolog10");
	public static final IMessageKey.Param1 RLU_AdvisorInDBTextMeasureRelationship = new MessageKey1Param("RLU_AdvisorInDBTextMeasureRelationship");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog100 = new MessageKey0Param("RLU_AdvisorInDBTextProglog100");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog110 = new MessageKey0Param("RLU_AdvisorInDBTextProglog110");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog111 = new MessageKey0Param("RLU_AdvisorInDBTextProglog111");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog112 = new MessageKey0Param("RLU_AdvisorInDBTextProglog112");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog113 = new MessageKey0Param("RLU_AdvisorInDBTextProglog113");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog120 = new MessageKey0Param("RLU_AdvisorInDBTextProglog120");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog121 = new MessageKey0Param("RLU_AdvisorInDBTextProglog121");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog124 = new MessageKey0Param("RLU_AdvisorInDBTextProglog124");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog125 = new MessageKey0Param("RLU_AdvisorInDBTextProglog125");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog126 = new MessageKey0Param("RLU_AdvisorInDBTextProglog126");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog130 = new MessageKey0Param("RLU_AdvisorInDBTextProglog130");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog131 = new MessageKey0Param("RLU_AdvisorInDBTextProglog131");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog25 = new MessageKey0Param("RLU_AdvisorInDBTextProglog25");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog26 = new MessageKey0Param("RLU_AdvisorInDBTextProglog26");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog30 = new MessageKey0Param("RLU_AdvisorInDBTextProglog30");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog40 = new MessageKey0Param("RLU_AdvisorInDBTextProglog40");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog50 = new MessageKey0Param("RLU_AdvisorInDBTextProglog50");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog55 = new MessageKey0Param("RLU_AdvisorInDBTextProglog55");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog60 = new MessageKey0Param("RLU_AdvisorInDBTextProglog60");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog70 = new MessageKey0Param("RLU_AdvisorInDBTextProglog70");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog80 = new MessageKey0Param("RLU_AdvisorInDBTextProglog80");
	public static final IMessageKey.Param0 RLU_AdvisorInDBTextProglog90 = new MessageKey0Param("RLU_AdvisorInDBTextProglog90");
	public static final IMessageKey.Param2 RLU_AdvisorInDBText_DayOfWeekBetweenTimes = new MessageKey2Param("RLU_AdvisorInDBText_DayOfWeekBetweenTimes");
	public static final IMessageKey.Param2 RLU_AdvisorInDBText_FromToTime = new MessageKey2Param("RLU_AdvisorInDBText_FromToTime");
	public static final IMessageKey.Param0 RLU_AdvisorInDBText_Summary = new MessageKey0Param("RLU_AdvisorInDBText_Summary");
	public static final IMessageKey.Param1 RLU_AdvisorInDBText_SummaryNumBaseDBRecs = new MessageKey1Param("RLU_AdvisorInDBText_SummaryNumBaseDBRecs");
	public static final IMessageKey.Param1 RLU_AdvisorInDBText_SummaryNumDBRecs = new MessageKey1Param("RLU_AdvisorInDBText_SummaryNumDBRecs");
	public static final IMessageKey.Param1 RLU_AdvisorInDBText_SummaryNumExistingAggrCubes = new MessageKey1Param("RLU_AdvisorInDBText_SummaryNumExistingAggrCubes");
	public static final IMessageKey.Param1 RLU_AdvisorInDBText_SummaryNumStackedDBRecs = new MessageKey1Param("RLU_AdvisorInDBText_SummaryNumStackedDBRecs");
	public static final IMessageKey.Param2 RLU_AutonomicAdvisorRecommendationName = new MessageKey2Param("RLU_AutonomicAdvisorRecommendationName");
	public static final IMessageKey.Param1 RLU_CubeStartDelayed = new MessageKey1Param("RLU_CubeStartDelayed");
	public static final IMessageKey.Param0 RLU_ErrorValidatingCube = new MessageKey0Param("RLU_ErrorValidatingCube");
	public static final IMessageKey.Param1 RLU_FirePostInMemoryTriggerFailed = new MessageKey1Param("RLU_FirePostInMemoryTriggerFailed");
	public static final IMessageKey.Param1 RLU_LoadNextIncrementHadNewValues = new MessageKey1Param("RLU_LoadNextIncrementHadNewValues");
	public static final IMessageKey.Param2 RLU_LoadNextIncrementHadNoNewValues_CallerSpecifiedTID = new MessageKey2Param("RLU_LoadNextIncrementHadNoNewValues_CallerSpecifiedTID");
	public static final IMessageKey.Param1 RLU_LoadNextIncrementHadNoNewValues_SystemSpecifiedTID = new MessageKey1Param("RLU_LoadNextIncrementHadNoNewValues_SystemSpecifiedTID");
	public static final IMessageKey.Param1 RLU_SharedDimensionsNotRefreshed = new MessageKey1Param("RLU_SharedDimensionsNotRefreshed");
	public static final IMessageKey.Param1 ROL_AccessAccountNotSpecified = new MessageKey1Param("ROL_AccessAccountNotSpecified");
	public static final IMessageKey.Param1 ROL_AdvisorCommandYieldNoResult = new MessageKey1Param("ROL_AdvisorCommandYieldNoResult");
	public static final IMessageKey.Param1 ROL_AdvisorCompletedWithNoDBRecommendations = new MessageKey1Param("ROL_AdvisorCompletedWithNoDBRecommendations");
	public static final IMessageKey.Param1 ROL_AdvisorCompletedWithNoNewDBRecommendations = new MessageKey1Param("ROL_AdvisorCompletedWithNoNewDBRecommendations");
	public static final IMessageKey.Param1 ROL_AdvisorCompletedWithNoRecommendations = new MessageKey1Param("ROL_AdvisorCompletedWithNoRecommendations");
	public static final IMessageKey.Param1 ROL_AdvisorCompletedWithRecommendations = new MessageKey1Param("ROL_AdvisorCompletedWithRecommendations");
	public static final IMessageKey.Param0 ROL_AdvisorHasBeenStarted = new MessageKey0Param("ROL_AdvisorHasBeenStarted");
	public static final IMessageKey.Param1 ROL_AdvisorInternalError = new MessageKey1Param("ROL_AdvisorInternalError");
	public static final IMessageKey.Param0 ROL_AdvisorIsRecommending = new MessageKey0Param("ROL_AdvisorIsRecommending");
	public static final IMessageKey.Param1 ROL_AdvisorMeasuresNotOptimized = new MessageKey1Param("ROL_AdvisorMeasuresNotOptimized");
	public static final IMessageKey.Param1 ROL_AdvisorMessage = new MessageKey1Param("ROL_AdvisorMessage");
	public static final IMessageKey.Param0 ROL_AdvisorNotExists = new MessageKey0Param("ROL_AdvisorNotExists");
	public static final IMessageKey.Param0 ROL_AdvisorTerminatedDueToCancelRequest = new MessageKey0Param("ROL_AdvisorTerminatedDueToCancelRequest");
	public static final IMessageKey.Param0 ROL_AdvisorTerminatedDueToStopRequest = new MessageKey0Param("ROL_AdvisorTerminatedDueToStopRequest");
	public static final IMessageKey.Param0 ROL_AdvisorTerminatedDueToTimeLimit = new MessageKey0Param("ROL_AdvisorTerminatedDueToTimeLimit");
	public static final IMessageKey.Param0 ROL_Advisor_NoWorkloadEmpty = new MessageKey0Param("ROL_Advisor_NoWorkloadEmpty");
	public static final IMessageKey.Param0 ROL_Advisor_NoWorkloadExists = new MessageKey0Param("ROL_Advisor_NoWorkloadExists");
	public static final IMessageKey.Param1 ROL_AggregateXMLContainsNoDimensions = new MessageKey1Param("ROL_AggregateXMLContainsNoDimensions");
	public static final IMessageKey.Param2 ROL_AggregateXMLContainsNoHierarchies = new MessageKey2Param("ROL_AggregateXMLContainsNoHierarchies");
	public static final IMessageKey.Param3 ROL_AggregateXMLContainsNoLevel = new MessageKey3Param("ROL_AggregateXMLContainsNoLevel");
	public static final IMessageKey.Param1 ROL_AggregateXMLContainsNoMeasures = new MessageKey1Param("ROL_AggregateXMLContainsNoMeasures");
	public static final IMessageKey.Param1 ROL_AggregateXMLCouldNotBeParsed = new MessageKey1Param("ROL_AggregateXMLCouldNotBeParsed");
	public static final IMessageKey.Param2 ROL_AggregateXMLIsMissingAttribute = new MessageKey2Param("ROL_AggregateXMLIsMissingAttribute");
	public static final IMessageKey.Param1 ROL_AggregateXMLParserFoundUnexpectedElement = new MessageKey1Param("ROL_AggregateXMLParserFoundUnexpectedElement");
	public static final IMessageKey.Param1 ROL_AllHierarchiesDenied = new MessageKey1Param("ROL_AllHierarchiesDenied");
	public static final IMessageKey.Param1 ROL_CacheUpdatedDuringRequest = new MessageKey1Param("ROL_CacheUpdatedDuringRequest");
	public static final IMessageKey.Param1 ROL_CalculatedMemberDefinitionHasInvalidMUNs = new MessageKey1Param("ROL_CalculatedMemberDefinitionHasInvalidMUNs");
	public static final IMessageKey.Param1 ROL_CalculatedMemberParentInvalidCubeNamePart = new MessageKey1Param("ROL_CalculatedMemberParentInvalidCubeNamePart");
	public static final IMessageKey.Param1 ROL_CalculatedMemberParentInvalidIdentifier = new MessageKey1Param("ROL_CalculatedMemberParentInvalidIdentifier");
	public static final IMessageKey.Param1 ROL_CalculatedMemberParentInvalidLevel = new MessageKey1Param("ROL_CalculatedMemberParentInvalidLevel");
	public static final IMessageKey.Param1 ROL_CalculatedMemberParentNotExist = new MessageKey1Param("ROL_CalculatedMemberParentNotExist");
	public static final IMessageKey.Param0 ROL_CanOnlyCallGetPipelineIteratorOnce = new MessageKey0Param("ROL_CanOnlyCallGetPipelineIteratorOnce");
	public static final IMessageKey.Param1 ROL_CannotFindIdentColumnForLevel = new MessageKey1Param("ROL_CannotFindIdentColumnForLevel");
	public static final IMessageKey.Param1 ROL_CannotFindSourceCube = new MessageKey1Param("ROL_CannotFindSourceCube");
	public static final IMessageKey.Param2 ROL_CannotFindVirtualHierarchy = new MessageKey2Param("ROL_CannotFindVirtualHierarchy");
	public static final IMessageKey.Param3 ROL_CannotFindVirtualLevel = new MessageKey3Param("ROL_CannotFindVirtualLevel");
	public static final IMessageKey.Param3 ROL_CannotLoadCubeOOM = new MessageKey3Param("ROL_CannotLoadCubeOOM");
	public static final IMessageKey.Param1 ROL_DataMemberCannotBeCalculatedMemberParent = new MessageKey1Param("ROL_DataMemberCannotBeCalculatedMemberParent");
	public static final IMessageKey.Param1 ROL_DispatcherGuidCouldNotBeRetrieved = new MessageKey1Param("ROL_DispatcherGuidCouldNotBeRetrieved");
	public static final IMessageKey.Param1 ROL_DuplicateCalculatedMemberName = new MessageKey1Param("ROL_DuplicateCalculatedMemberName");
	public static final IMessageKey.Param2 ROL_DuplicateCalculatedMemberNameWithNonCalcMember = new MessageKey2Param("ROL_DuplicateCalculatedMemberNameWithNonCalcMember");
	public static final IMessageKey.Param1 ROL_DuplicateSourceObjectRef = new MessageKey1Param("ROL_DuplicateSourceObjectRef");
	public static final IMessageKey.Param1 ROL_ErrorParsingDateInReportInWorkloadLogFile = new MessageKey1Param("ROL_ErrorParsingDateInReportInWorkloadLogFile");
	public static final IMessageKey.Param2 ROL_ErrorParsingWorkloadLogFile = new MessageKey2Param("ROL_ErrorParsingWorkloadLogFile");
	public static final IMessageKey.Param1 ROL_ExceptionInSourceCubeQuery = new MessageKey1Param("ROL_ExceptionInSourceCubeQuery");
	public static final IMessageKey.Param2 ROL_HierarchyContainsInvertedLevel = new MessageKey2Param("ROL_HierarchyContainsInvertedLevel");
	public static final IMessageKey.Param1 ROL_HierarchyMissingMemberInTuple = new MessageKey1Param("ROL_HierarchyMissingMemberInTuple");
	public static final IMessageKey.Param2 ROL_InMemoryAggregateDefinition_DimensionSpaceTooLarge = new MessageKey2Param("ROL_InMemoryAggregateDefinition_DimensionSpaceTooLarge");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_HierarchyReferencedTwice = new MessageKey3Param("ROL_InMemoryAggregateDefinition_HierarchyReferencedTwice");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_InvalidAllLevel = new MessageKey3Param("ROL_InMemoryAggregateDefinition_InvalidAllLevel");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_InvalidCalculatedMeasure = new MessageKey3Param("ROL_InMemoryAggregateDefinition_InvalidCalculatedMeasure");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_InvalidLevel = new MessageKey3Param("ROL_InMemoryAggregateDefinition_InvalidLevel");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_InvalidMeasure = new MessageKey3Param("ROL_InMemoryAggregateDefinition_InvalidMeasure");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_InvalidRootLevel = new MessageKey3Param("ROL_InMemoryAggregateDefinition_InvalidRootLevel");
	public static final IMessageKey.Param3 ROL_InMemoryAggregateDefinition_MissingHierarchy = new MessageKey3Param("ROL_InMemoryAggregateDefinition_MissingHierarchy");
	public static final IMessageKey.Param1 ROL_InMemoryAggregatesAreNotLoaded = new MessageKey1Param("ROL_InMemoryAggregatesAreNotLoaded");
	public static final IMessageKey.Param1 ROL_InMemoryAggregatesDoNotNeedToBeLoaded = new MessageKey1Param("ROL_InMemoryAggregatesDoNotNeedToBeLoaded");
	public static final IMessageKey.Param5 ROL_InvalidAggregateSliceMember_DifferentLevels = new MessageKey5Param("ROL_InvalidAggregateSliceMember_DifferentLevels");
	public static final IMessageKey.Param1 ROL_InvalidCalculatedDefaultMember_INTERNAL = new MessageKey1Param("ROL_InvalidCalculatedDefaultMember_INTERNAL");
	public static final IMessageKey.Param2 ROL_InvalidCalculatedMemberDefinition = new MessageKey2Param("ROL_InvalidCalculatedMemberDefinition");
	public static final IMessageKey.Param1 ROL_InvalidDefaultMember = new MessageKey1Param("ROL_InvalidDefaultMember");
	public static final IMessageKey.Param2 ROL_InvalidMeasureReferenceInCube = new MessageKey2Param("ROL_InvalidMeasureReferenceInCube");
	public static final IMessageKey.Param2 ROL_InvalidModelEmptyDimension = new MessageKey2Param("ROL_InvalidModelEmptyDimension");
	public static final IMessageKey.Param2 ROL_InvalidModelEmptyHierarchy = new MessageKey2Param("ROL_InvalidModelEmptyHierarchy");
	public static final IMessageKey.Param1 ROL_InvalidSecurityOnRelativeTimeHierarchy = new MessageKey1Param("ROL_InvalidSecurityOnRelativeTimeHierarchy");
	public static final IMessageKey.Param3 ROL_InvalidSecurityRuleTypeCombination = new MessageKey3Param("ROL_InvalidSecurityRuleTypeCombination");
	public static final IMessageKey.Param1 ROL_LevelCardinalityNotSupportedForPCH_INTERNAL = new MessageKey1Param("ROL_LevelCardinalityNotSupportedForPCH_INTERNAL");
	public static final IMessageKey.Param1 ROL_MissingSourceDim = new MessageKey1Param("ROL_MissingSourceDim");
	public static final IMessageKey.Param1 ROL_MissingWorkloadLogFile = new MessageKey1Param("ROL_MissingWorkloadLogFile");
	public static final IMessageKey.Param0 ROL_NeedHierarchyAndLevelForLevelCardinality_INTERNAL = new MessageKey0Param("ROL_NeedHierarchyAndLevelForLevelCardinality_INTERNAL");
	public static final IMessageKey.Param3 ROL_NetworkHierarchyNotSupported = new MessageKey3Param("ROL_NetworkHierarchyNotSupported");
	public static final IMessageKey.Param1 ROL_NoVisibleMeasuresInCube = new MessageKey1Param("ROL_NoVisibleMeasuresInCube");
	public static final IMessageKey.Param0 ROL_OperationDoesNotApplyToVirtualCubes = new MessageKey0Param("ROL_OperationDoesNotApplyToVirtualCubes");
	public static final IMessageKey.Param1 ROL_RelativeTimeCurrentPeriodMemberNotFound = new MessageKey1Param("ROL_RelativeTimeCurrentPeriodMemberNotFound");
	public static final IMessageKey.Param1 ROL_SecToolCubeModelValidation = new MessageKey1Param("ROL_SecToolCubeModelValidation");
	public static final IMessageKey.Param1 ROL_SecToolGeneralError = new MessageKey1Param("ROL_SecToolGeneralError");
	public static final IMessageKey.Param1 ROL_SecToolInvalidExpressionType = new MessageKey1Param("ROL_SecToolInvalidExpressionType");
	public static final IMessageKey.Param1 ROL_SecToolInvalidSecurityObjectType = new MessageKey1Param("ROL_SecToolInvalidSecurityObjectType");
	public static final IMessageKey.Param1 ROL_SecToolSecurityFileValidation = new MessageKey1Param("ROL_SecToolSecurityFileValidation");
	public static final IMessageKey.Param2 ROL_SecToolUnableToDeleteAllModelViewsFromCM = new MessageKey2Param("ROL_SecToolUnableToDeleteAllModelViewsFromCM");
	public static final IMessageKey.Param2 ROL_SecToolUnableToRestoreCube = new MessageKey2Param("ROL_SecToolUnableToRestoreCube");
	public static final IMessageKey.Param1 ROL_SecToolUnableToRetrieveRolapCubeModelToCM = new MessageKey1Param("ROL_SecToolUnableToRetrieveRolapCubeModelToCM");
	public static final IMessageKey.Param1 ROL_SecToolUnableToRetrieveRolapDatasourceFromCM = new MessageKey1Param("ROL_SecToolUnableToRetrieveRolapDatasourceFromCM");
	public static final IMessageKey.Param1 ROL_SecToolUnableToSaveModelViewsToCM = new MessageKey1Param("ROL_SecToolUnableToSaveModelViewsToCM");
	public static final IMessageKey.Param2 ROL_SecurityReferenceNoRules = new MessageKey2Param("ROL_SecurityReferenceNoRules");
	public static final IMessageKey.Param1 ROL_SourceCubeNotRunning = new MessageKey1Param("ROL_SourceCubeNotRunning");
	public static final IMessageKey.Param2 ROL_StartupTriggerCouldNotBeFired = new MessageKey2Param("ROL_StartupTriggerCouldNotBeFired");
	public static final IMessageKey.Param1 ROL_StartupTriggerRequestActivatedNoSchedules = new MessageKey1Param("ROL_StartupTriggerRequestActivatedNoSchedules");
	public static final IMessageKey.Param1 ROL_StreamErrorInitializingWorkloadLogParsing = new MessageKey1Param("ROL_StreamErrorInitializingWorkloadLogParsing");
	public static final IMessageKey.Param2 ROL_UnableToAssignDefaultMember = new MessageKey2Param("ROL_UnableToAssignDefaultMember");
	public static final IMessageKey.Param2 ROL_UnableToAssignInvisibleDefaultMeasure = new MessageKey2Param("ROL_UnableToAssignInvisibleDefaultMeasure");
	public static final IMessageKey.Param2 ROL_UnableToCaptureSQLForAggregate = new MessageKey2Param("ROL_UnableToCaptureSQLForAggregate");
	public static final IMessageKey.Param1 ROL_UnableToRecommendDueToMeasureAggregateType = new MessageKey1Param("ROL_UnableToRecommendDueToMeasureAggregateType");
	public static final IMessageKey.Param2 ROL_UnableToValidateAggregateCubes = new MessageKey2Param("ROL_UnableToValidateAggregateCubes");
	public static final IMessageKey.Param1 ROL_UserCredentialNotStored = new MessageKey1Param("ROL_UserCredentialNotStored");
	public static final IMessageKey.Param2 ROL_WorkloadLogFileCouldNotBeParsed = new MessageKey2Param("ROL_WorkloadLogFileCouldNotBeParsed");
	public static final IMessageKey.Param1 ROL_WorkloadLogParserEncounteredUnexpectedException = new MessageKey1Param("ROL_WorkloadLogParserEncounteredUnexpectedException");
	public static final IMessageKey.Param1 ROL_WorkloadLogParserFoundUnexpectedElement = new MessageKey1Param("ROL_WorkloadLogParserFoundUnexpectedElement");
	public static final IMessageKey.Param1 RRT_CurrentHalfYear = new MessageKey1Param("RRT_CurrentHalfYear");
	public static final IMessageKey.Param1 RRT_CurrentHalfYearToDate = new MessageKey1Param("RRT_CurrentHalfYearToDate");
	public static final IMessageKey.Param1 RRT_CurrentQuarter = new MessageKey1Param("RRT_CurrentQuarter");
	public static final IMessageKey.Param1 RRT_CurrentQuarterToDate = new MessageKey1Param("RRT_CurrentQuarterToDate");
	public static final IMessageKey.Param1 RRT_CurrentYear = new MessageKey1Param("RRT_CurrentYear");
	public static final IMessageKey.Param1 RRT_CurrentYearToDate = new MessageKey1Param("RRT_CurrentYearToDate");
	public static final IMessageKey.Param1 RRT_HalfYearToDate = new MessageKey1Param("RRT_HalfYearToDate");
	public static final IMessageKey.Param1 RRT_HalfYearToDateChange = new MessageKey1Param("RRT_HalfYearToDateChange");
	public static final IMessageKey.Param1 RRT_HalfYearToDatePercentageGrowth = new MessageKey1Param("RRT_HalfYearToDatePercentageGrowth");
	public static final IMessageKey.Param1 RRT_NextHalfYear = new MessageKey1Param("RRT_NextHalfYear");
	public static final IMessageKey.Param1 RRT_NextHalfYearToDate = new MessageKey1Param("RRT_NextHalfYearToDate");
	public static final IMessageKey.Param1 RRT_NextHalfYearToDateChange = new MessageKey1Param("RRT_NextHalfYearToDateChange");
	public static final IMessageKey.Param1 RRT_NextHalfYearToDatePercentageGrowth = new MessageKey1Param("RRT_NextHalfYearToDatePercentageGrowth");
	public static final IMessageKey.Param1 RRT_NextQuarter = new MessageKey1Param("RRT_NextQuarter");
	public static final IMessageKey.Param1 RRT_NextQuarterToDate = new MessageKey1Param("RRT_NextQuarterToDate");
	public static final IMessageKey.Param1 RRT_NextQuarterToDateChange = new MessageKey1Param("RRT_NextQuarterToDateChange");
	public static final IMessageKey.Param1 RRT_NextQuarterToDatePercentageGrowth = new MessageKey1Param("RRT_NextQuarterToDatePercentageGrowth");
	public static final IMessageKey.Param1 RRT_NextYear = new MessageKey1Param("RRT_NextYear");
	public static final IMessageKey.Param1 RRT_NextYearToDate = new MessageKey1Param("RRT_NextYearToDate");
	public static final IMessageKey.Param1 RRT_NextYearToDateChange = new MessageKey1Param("RRT_NextYearToDateChange");
	public static final IMessageKey.Param1 RRT_NextYearToDatePercentageGrowth = new MessageKey1Param("RRT_NextYearToDatePercentageGrowth");
	public static final IMessageKey.Param1 RRT_PriorHalfYear = new MessageKey1Param("RRT_PriorHalfYear");
	public static final IMessageKey.Param1 RRT_PriorHalfYearToDate = new MessageKey1Param("RRT_PriorHalfYearToDate");
	public static final IMessageKey.Param1 RRT_PriorQuarter = new MessageKey1Param("RRT_PriorQuarter");
	public static final IMessageKey.Param1 RRT_PriorQuarterToDate = new MessageKey1Param("RRT_PriorQuarterToDate");
	public static final IMessageKey.Param1 RRT_PriorYear = new MessageKey1Param("RRT_PriorYear");
	public static final IMessageKey.Param1 RRT_PriorYearToDate = new MessageKey1Param("RRT_PriorYearToDate");
	public static final IMessageKey.Param1 RRT_QuarterToDate = new MessageKey1Param("RRT_QuarterToDate");
	public static final IMessageKey.Param1 RRT_QuarterToDateChange = new MessageKey1Param("RRT_QuarterToDateChange");
	public static final IMessageKey.Param1 RRT_QuarterToDatePercentageGrowth = new MessageKey1Param("RRT_QuarterToDatePercentageGrowth");
	public static final IMessageKey.Param1 RRT_YearToDateChange = new MessageKey1Param("RRT_YearToDateChange");
	public static final IMessageKey.Param1 RRT_YearToDatePercentageGrowth = new MessageKey1Param("RRT_YearToDatePercentageGrowth");
	public static final IMessageKey.Param3 RSA_FooterRowsetInCrossTab = new MessageKey3Param("RSA_FooterRowsetInCrossTab");
	public static final IMessageKey.Param0 RSA_GroupBodyNestedWithinMultipleValueSets = new MessageKey0Param("RSA_GroupBodyNestedWithinMultipleValueSets");
	public static final IMessageKey.Param3 RSA_HeaderRowsetInCrossTab = new MessageKey3Param("RSA_HeaderRowsetInCrossTab");
	public static final IMessageKey.Param0 RSA_InvalidClassCast = new MessageKey0Param("RSA_InvalidClassCast");
	public static final IMessageKey.Param1 RSA_InvalidDataTypeVariant = new MessageKey1Param("RSA_InvalidDataTypeVariant");
	public static final IMessageKey.Param1 RSA_InvalidResultDataset = new MessageKey1Param("RSA_InvalidResultDataset");
	public static final IMessageKey.Param3 RSA_NoRefDataItemInCrossTab = new MessageKey3Param("RSA_NoRefDataItemInCrossTab");
	public static final IMessageKey.Param2 RSA_NoRefDataItemInNonLeafRowset = new MessageKey2Param("RSA_NoRefDataItemInNonLeafRowset");
	public static final IMessageKey.Param0 RSA_NullPointerReference = new MessageKey0Param("RSA_NullPointerReference");
	public static final IMessageKey.Param4 RSA_RowsetHasInvalidParentRowset = new MessageKey4Param("RSA_RowsetHasInvalidParentRowset");
	public static final IMessageKey.Param2 RSA_SiblingRowsetInList = new MessageKey2Param("RSA_SiblingRowsetInList");
	public static final IMessageKey.Param2 RSA_SummaryRowsetWithFooterRowset = new MessageKey2Param("RSA_SummaryRowsetWithFooterRowset");
	public static final IMessageKey.Param2 RSA_SummaryRowsetWithHeaderRowset = new MessageKey2Param("RSA_SummaryRowsetWithHeaderRowset");
	public static final IMessageKey.Param2 RSA_SummaryRowsetWithNestedRowset = new MessageKey2Param("RSA_SummaryRowsetWithNestedRowset");
	public static final IMessageKey.Param2 RSA_SummaryRowsetWithSiblingRowset = new MessageKey2Param("RSA_SummaryRowsetWithSiblingRowset");
	public static final IMessageKey.Param0 SEC_DecryptionFailure = new MessageKey0Param("SEC_DecryptionFailure");
	public static final IMessageKey.Param0 SEC_EncryptionFailure = new MessageKey0Param("SEC_EncryptionFailure");
	public static final IMessageKey.Param2 UDF_AggregateFunctionInvalidResultType = new MessageKey2Param("UDF_AggregateFunctionInvalidResultType");
	public static final IMessageKey.Param1 UDF_AggregateFunctionNotFound = new MessageKey1Param("UDF_AggregateFunctionNotFound");
	public static final IMessageKey.Param2 UDF_AggregateFunctionNotValid = new MessageKey2Param("UDF_AggregateFunctionNotValid");
	public static final IMessageKey.Param1 UDF_ClassNotFound = new MessageKey1Param("UDF_ClassNotFound");
	public static final IMessageKey.Param1 UDF_DDLFileNotFound = new MessageKey1Param("UDF_DDLFileNotFound");
	public static final IMessageKey.Param1 UDF_InvalidExternalName = new MessageKey1Param("UDF_InvalidExternalName");
	public static final IMessageKey.Param1 UDF_LanguageNotSupported = new MessageKey1Param("UDF_LanguageNotSupported");
	public static final IMessageKey.Param1 UDF_MethodNotFound = new MessageKey1Param("UDF_MethodNotFound");
	public static final IMessageKey.Param1 UDF_MethodNotStatic = new MessageKey1Param("UDF_MethodNotStatic");
	public static final IMessageKey.Param2 UDF_ScalarFunctionNotValid = new MessageKey2Param("UDF_ScalarFunctionNotValid");
	public static final IMessageKey.Param1 UDF_ScriptFileNotFound = new MessageKey1Param("UDF_ScriptFileNotFound");
	public static final IMessageKey.Param1 UDF_TableFunctionInvalidResultType = new MessageKey1Param("UDF_TableFunctionInvalidResultType");
	public static final IMessageKey.Param1 UDF_TableFunctionNotFound = new MessageKey1Param("UDF_TableFunctionNotFound");
	public static final IMessageKey.Param2 UDF_TableFunctionNotValid = new MessageKey2Param("UDF_TableFunctionNotValid");
	public static final IMessageKey.Param1 V5_IdentifierNotFound = new MessageKey1Param("V5_IdentifierNotFound");
	public static final IMessageKey.Param0 V5_IdentifierNotFoundDuringValidate = new MessageKey0Param("V5_IdentifierNotFoundDuringValidate");
	public static final IMessageKey.Param2 V5_InvalidAttribute = new MessageKey2Param("V5_InvalidAttribute");
	public static final IMessageKey.Param1 V5_InvalidColumnName = new MessageKey1Param("V5_InvalidColumnName");
	public static final IMessageKey.Param2 V5_InvalidElement = new MessageKey2Param("V5_InvalidElement");
	public static final IMessageKey.Param1 V5_InvalidParameterMapName = new MessageKey1Param("V5_InvalidParameterMapName");
	public static final IMessageKey.Param1 V5_InvalidPropertyIdentifier = new MessageKey1Param("V5_InvalidPropertyIdentifier");
	public static final IMessageKey.Param1 V5_InvalidPropertyValue = new MessageKey1Param("V5_InvalidPropertyValue");
	public static final IMessageKey.Param2 V5_MaxRowsRetrievedExceeded = new MessageKey2Param("V5_MaxRowsRetrievedExceeded");
	public static final IMessageKey.Param2 V5_NonUniqueRowsetName = new MessageKey2Param("V5_NonUniqueRowsetName");
	public static final IMessageKey.Param2 V5_RefItemNotFound = new MessageKey2Param("V5_RefItemNotFound");
	public static final IMessageKey.Param0 V5_SQLSyntaxErrorMultiChoice = new MessageKey0Param("V5_SQLSyntaxErrorMultiChoice");
	public static final IMessageKey.Param0 V5_SQLSyntaxErrorSingleChoice = new MessageKey0Param("V5_SQLSyntaxErrorSingleChoice");
	public static final IMessageKey.Param0 V5_SyntaxError1 = new MessageKey0Param("V5_SyntaxError1");
	public static final IMessageKey.Param3 V5_SyntaxError3 = new MessageKey3Param("V5_SyntaxError3");
	public static final IMessageKey.Param4 V5_SyntaxError4 = new MessageKey4Param("V5_SyntaxError4");
	public static final IMessageKey.Param1 V5_SyntaxErrorEmptyExpression = new MessageKey1Param("V5_SyntaxErrorEmptyExpression");
	public static final IMessageKey.Param3 V5_SyntaxErrorUnexpectedEOF1 = new MessageKey3Param("V5_SyntaxErrorUnexpectedEOF1");
	public static final IMessageKey.Param1 V5_SyntaxErrorUnexpectedEOF2 = new MessageKey1Param("V5_SyntaxErrorUnexpectedEOF2");
	public static final IMessageKey.Param1 WRN_ContextAndShowallAttributeCannotCoexist = new MessageKey1Param("WRN_ContextAndShowallAttributeCannotCoexist");
	public static final IMessageKey.Param3 WRN_CurrentMemberTransformedIntoDefaultMember = new MessageKey3Param("WRN_CurrentMemberTransformedIntoDefaultMember");
	public static final IMessageKey.Param1 WRN_DistinctAggregateLocalProcessing = new MessageKey1Param("WRN_DistinctAggregateLocalProcessing");
	public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByInvalidCalc = new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByInvalidCalc");
	public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByInvalidSet = new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByInvalidSet");
	public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForQueryCausedByNestedLevels = new MessageKey1Param("WRN_FailToDisableLocalProcessingForQueryCausedByNestedLevels");
	public static final IMessageKey.Param1 WRN_FailToDisableLocalProcessingForUseNativeTM1Engine = new MessageKey1Param("WRN_FailToDisableLocalProcessingForUseNativeTM1Engine");
	public static final IMessageKey.Param1 WRN_IgnoreItemNormalization = new MessageKey1Param("WRN_IgnoreItemNormalization");
	public static final IMessageKey.Param2 WRN_UseJoinPathBasedOnAndAlphabeticallyFirst = new MessageKey2Param("WRN_UseJoinPathBasedOnAndAlphabeticallyFirst");
	public static final IMessageKey.Param2 WRN_UseJoinPathBasedOnNumFactsAndAlphabeticallyFirst = new MessageKey2Param("WRN_UseJoinPathBasedOnNumFactsAndAlphabeticallyFirst");
	public static final IMessageKey.Param3 WRN_UseQSJoinPathBasedOnAndAlphabeticallyFirst = new MessageKey3Param("WRN_UseQSJoinPathBasedOnAndAlphabeticallyFirst");
	public static final IMessageKey.Param3 WRN_UseQSJoinPathBasedOnNumFactsAndAlphabeticallyFirst = new MessageKey3Param("WRN_UseQSJoinPathBasedOnNumFactsAndAlphabeticallyFirst");
	public static final IMessageKey.Param0 WSB_BRIDGE_INIT_ERROR = new MessageKey0Param("WSB_BRIDGE_INIT_ERROR");
	public static final IMessageKey.Param0 WSB_BRIDGE_TERM_ERROR = new MessageKey0Param("WSB_BRIDGE_TERM_ERROR");
	public static final IMessageKey.Param0 WSB_CAM_COULD_NOT_AQCUIRE_LOCK = new MessageKey0Param("WSB_CAM_COULD_NOT_AQCUIRE_LOCK");
	public static final IMessageKey.Param0 WSB_CAM_COULD_NOT_IMPERSONATE = new MessageKey0Param("WSB_CAM_COULD_NOT_IMPERSONATE");
	public static final IMessageKey.Param0 WSB_CAM_COULD_NOT_RELEASE = new MessageKey0Param("WSB_CAM_COULD_NOT_RELEASE");
	public static final IMessageKey.Param0 WSB_CAM_COULD_NOT_REVERT = new MessageKey0Param("WSB_CAM_COULD_NOT_REVERT");
	public static final IMessageKey.Param0 WSB_CAM_NEGOTIATION_FAILURE = new MessageKey0Param("WSB_CAM_NEGOTIATION_FAILURE");
	public static final IMessageKey.Param0 WSB_COULD_NOT_IMPERSONATE = new MessageKey0Param("WSB_COULD_NOT_IMPERSONATE");
	public static final IMessageKey.Param0 WSB_COULD_NOT_REVERT = new MessageKey0Param("WSB_COULD_NOT_REVERT");
	public static final IMessageKey.Param0 WSB_JCAM_DELEGATION_ERROR = new MessageKey0Param("WSB_JCAM_DELEGATION_ERROR");
	public static final IMessageKey.Param0 WSB_JCAM_DQM_PRINCIPAL_MISSING = new MessageKey0Param("WSB_JCAM_DQM_PRINCIPAL_MISSING");
	public static final IMessageKey.Param0 WSB_JCAM_INIT_ERROR = new MessageKey0Param("WSB_JCAM_INIT_ERROR");
	public static final IMessageKey.Param1 WSB_JCAM_KEYTAB_FILE_MISSING = new MessageKey1Param("WSB_JCAM_KEYTAB_FILE_MISSING");
	public static final IMessageKey.Param0 WSB_JCAM_NORBEVIA_CONFIG_ERROR = new MessageKey0Param("WSB_JCAM_NORBEVIA_CONFIG_ERROR");
	public static final IMessageKey.Param0 WSB_UNSUPPORTED_PLATFORM = new MessageKey0Param("WSB_UNSUPPORTED_PLATFORM");
}
