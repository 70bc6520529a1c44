package com.ibm.cubeservices.metadata.api;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class consists only of static methods that provide access to the
 * messages thrown by the metadata api.<BR>
 * 
 */

public class MetadataMessageID {

	/* this is the resource bundle for the error and info messages */
	private static ResourceBundle mResourceBundle = null;

	/**
	 * Base name of the properties bundle; it is resolved on the classpath when it is first loaded.
	 */
	private static final String MSG_BUNDLE = "com.ibm.cubeservices.metadata.MetadataMessages";

	/**
	 * Replaces the bundle used by every later lookup in this class. Passing null makes the next
	 * getMessage reload the default bundle.
	 */
	protected static void setResourceBundle(ResourceBundle resourceBundle) {
		mResourceBundle = resourceBundle;
	}

	/**
	 * Returns null until a bundle has been set or the first message has been looked up.
	 */
	protected static ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	/**
	 * Use this form for messages that take no placeholders.
	 */
	protected static String getMessage(int errorNumber) {
		return getMessage(errorNumber, null);
	}

	/**
	 * Maps a numeric error code to its bundle key, then formats that key's text. For example, 2102
	 * becomes the text of MD_ERROR_API_EMPTY_NAME with the arguments substituted.
	 */
	protected static String getMessage(int errorNumber, Object[] arguments) {
		String msgId = null;

		// The cases are not in numeric order; each number must appear only once, since a duplicate
		// case label will not compile.
		switch (errorNumber) {
		case 2108:
			msgId = "MD_ERROR_API_UNKNOWN_DATA_TYPE";
			break;
		case 2104:
			msgId = "MD_ERROR_API_MERGE_FAILED";
			break;
		case 2102:
			msgId = "MD_ERROR_API_EMPTY_NAME";
			break;
		case 2103:
			msgId = "MD_ERROR_API_INVALID_ATTRIBUTEJOIN";
			break;
		case 2106:
			msgId = "MD_ERROR_API_NAME_COLLISION";
			break;
		case 2107:
			msgId = "MD_ERROR_API_OBJECT_NOT_FOUND";
			break;
		case 2110:
			msgId = "MD_ERROR_API_NULL_OBJECT";
			break;
		case 2111:
			msgId = "MD_ERROR_API_PARENT_OBJECT_NOT_FOUND";
			break;
		case 2112:
			msgId = "MD_ERROR_API_UNEXPECTED_ERROR";
			break;
		case 2113:
			msgId = "MD_ERROR_API_INCOMPATIBLE_CUBESLICE";
			break;
		case 2114:
			msgId = "MD_ERROR_API_CUBE_NOT_UNIQUE";
			break;
		case 2115:
			msgId = "MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND";
			break;
		case 2105:
			msgId = "MD_ERROR_API_OBJECT_REFERENCED";
			break;
		case 2109:
			msgId = "MD_ERROR_API_UNSUPPORTED_OPTION";
			break;
		case 2101:
			msgId = "MD_ERROR_API_FILE_NAME_EMPTY";
			break;
		case 2116:
			msgId = "MD_ERROR_API_NEGATIVE_SOLVEORDER_VALUE";
			break;
		case 2117:
			msgId = "MD_ERROR_API_INVALID_SOLVEORDER_VALUE";
			break;
		case 2118:
			msgId = "MD_ERROR_API_INVALID_INPUT_FILE_TYPE";
			break;
		case 2100:
			msgId = "MD_ERROR_API_DB_CONNECTION_NOT_EXIST";
			break;
		case 2850:
			msgId = "MD_ERROR_RP_DISABLED_REPOSITORY";
			break;
		case 2901:
			msgId = "MD_ERROR_XML_SYNTAX_ERROR";
			break;
		case 2900:
			msgId = "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND";
			break;

		case 2903:
			msgId = "MD_ERROR_XML_UNSUPPORTED_VERSION";
			break;
		case 2904:
			msgId = "MD_ERROR_XML_EMPTY_INPUT_XML_STRING";
			break;
		case 2905:
			msgId = "MD_ERROR_XML_CONSTRUCT_NOT_FOUND";
			break;
		// 3113 maps to the CMC03 key and 3114 maps to the CMC04 key, so those two numbers produce
		// different message text.
		case 3113:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC03";
			break;
		case 3105:
			msgId = "MD_ERROR_VALIDATION_RULE_CM05";
			break;
		case 3106:
			msgId = "MD_ERROR_VALIDATION_RULE_CM06";
			break;
		case 3107:
			msgId = "MD_ERROR_VALIDATION_RULE_CM07";
			break;
		case 3112:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC02";
			break;
		case 3114:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC04";
			break;
		case 3202:
			msgId = "MD_ERROR_VALIDATION_RULE_C02";
			break;
		case 3205:
			msgId = "MD_ERROR_VALIDATION_RULE_C05";
			break;
		case 3211:
			msgId = "MD_ERROR_VALIDATION_RULE_C11";
			break;
		case 3212:
			msgId = "MD_ERROR_VALIDATION_RULE_C12";
			break;
		case 3213:
			msgId = "MD_ERROR_VALIDATION_RULE_C13";
			break;
		case 3214:
			msgId = "MD_ERROR_VALIDATION_RULE_C14";
			break;
		case 3301:
			msgId = "MD_ERROR_VALIDATION_RULE_F01";
			break;
		case 3302:
			msgId = "MD_ERROR_VALIDATION_RULE_F02";
			break;
		case 3303:
			msgId = "MD_ERROR_VALIDATION_RULE_F03";
			break;
		case 3304:
			msgId = "MD_ERROR_VALIDATION_RULE_F04";
			break;
		case 3401:
			msgId = "MD_ERROR_VALIDATION_RULE_D01";
			break;
		case 3402:
			msgId = "MD_ERROR_VALIDATION_RULE_D02";
			break;
		case 3403:
			msgId = "MD_ERROR_VALIDATION_RULE_D03";
			break;
		case 3404:
			msgId = "MD_ERROR_VALIDATION_RULE_D04";
			break;
		case 3501:
			msgId = "MD_ERROR_VALIDATION_RULE_H01";
			break;
		case 3502:
			msgId = "MD_ERROR_VALIDATION_RULE_H02";
			break;
		case 3504:
			msgId = "MD_ERROR_VALIDATION_RULE_H04";
			break;
		case 3507:
			msgId = "MD_ERROR_VALIDATION_RULE_H07";
			break;
		case 3509:
			msgId = "MD_ERROR_VALIDATION_RULE_H09";
			break;
		case 3510:
			msgId = "MD_ERROR_VALIDATION_RULE_H10";
			break;
		case 3511:
			msgId = "MD_ERROR_VALIDATION_RULE_H11";
			break;
		case 3601:
			msgId = "MD_ERROR_VALIDATION_RULE_L01";
			break;
		case 3605:
			msgId = "MD_ERROR_VALIDATION_RULE_L05";
			break;
		case 3702:
			msgId = "MD_ERROR_VALIDATION_RULE_M02";
			break;
		case 3703:
			msgId = "MD_ERROR_VALIDATION_RULE_M03";
			break;
		case 3704:
			msgId = "MD_ERROR_VALIDATION_RULE_M04";
			break;
		case 3705:
			msgId = "MD_ERROR_VALIDATION_RULE_M05";
			break;
		case 3706:
			msgId = "MD_ERROR_VALIDATION_RULE_M06";
			break;
		case 3707:
			msgId = "MD_ERROR_VALIDATION_RULE_M07";
			break;
		case 3708:
			msgId = "MD_ERROR_VALIDATION_RULE_M08";
			break;
		case 3709:
			msgId = "MD_ERROR_VALIDATION_RULE_M09";
			break;
		case 3710:
			msgId = "MD_ERROR_VALIDATION_RULE_M10";
			break;
		case 3711:
			msgId = "MD_ERROR_VALIDATION_RULE_M11";
			break;
		case 3712:
			msgId = "MD_ERROR_VALIDATION_RULE_M12";
			break;
		case 3713:
			msgId = "MD_ERROR_VALIDATION_RULE_M13";
			break;
		case 3715:
			msgId = "MD_ERROR_VALIDATION_RULE_M15";
			break;
		case 3802:
			msgId = "MD_ERROR_VALIDATION_RULE_A02";
			break;
		case 3803:
			msgId = "MD_ERROR_VALIDATION_RULE_A03";
			break;
		case 3804:
			msgId = "MD_ERROR_VALIDATION_RULE_A04";
			break;
		case 3805:
			msgId = "MD_ERROR_VALIDATION_RULE_A05";
			break;
		case 3806:
			msgId = "MD_ERROR_VALIDATION_RULE_A06";
			break;
		case 3901:
			msgId = "MD_ERROR_VALIDATION_RULE_J01";
			break;
		case 3902:
			msgId = "MD_ERROR_VALIDATION_RULE_J02";
			break;
		case 3903:
			msgId = "MD_ERROR_VALIDATION_RULE_J03";
			break;
		case 3904:
			msgId = "MD_ERROR_VALIDATION_RULE_J04";
			break;
		case 3905:
			msgId = "MD_ERROR_VALIDATION_JOIN_CARDINALITY_ERROR";
			break;
		case 4003:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT03";
			break;
		case 4004:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT04";
			break;
		case 4007:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT07";
			break;
		case 5000:
			msgId = "MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST";
			break;
		case 5001:
			msgId = "MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE";
			break;
		case 5002:
			msgId = "MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE";
			break;
		case 5003:
			msgId = "MD_ERROR_VALIDATION_FACTS_NOT_UNIQUE";
			break;
		case 5004:
			msgId = "MD_ERROR_VALIDATION_CUBEFACTS_NOT_UNIQUE";
			break;
		case 5005:
			msgId = "MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE";
			break;
		case 5006:
			msgId = "MD_ERROR_VALIDATION_GENERAL";
			break;
		case 5007:
			msgId = "MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR";
			break;
		case 5008:
			msgId = "MD_ERROR_VALIDATION_INVALID_EXPRESSION";
			break;
		case 5009:
			msgId = "MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE";
			break;
		case 4102:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_BASE";
			break;
		case 4101:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME";
			break;

		case 4103:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_MEMBER";
			break;

		case 5010:
			msgId = "MD_ERROR_VALIDATION_INVALID_ALL_LEVEL";
			break;
		case 5011:
			msgId = "MD_ERROR_VALIDATION_NAME_NOT_UNIQUE";
			break;
		case 5012:
			msgId = "MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE";
			break;
			
		case 4104:
			msgId = "MD_ERROR_VALIDATION_RULE_BASE_CUBES";
			break;
			
		case 5013:
			msgId = "MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED";
			break;

		// Unmapped numbers return this fixed English text without touching the bundle, so callers
		// never see an exception for an unknown code.
		default:
			return "Can't get the message for this error number!";
		}
		// Formats the bundle text for the mapped key, using the same arguments that were passed
		// in.
		return MetadataMessageID.getMessage(msgId, arguments);
	}

	/**
	 * Looks up the key directly, with no arguments to substitute.
	 */
	protected static String getMessage(String key) {
		return getMessage(key, null);
	}

	/**
	 * Lazily loads the bundle on first use or after it was cleared, always for the en_US locale
	 * regardless of the default locale. Synchronized so the null check and the load happen as one
	 * step against concurrent callers and setResourceBundle is not raced here.
	 */
	public synchronized static String getMessage(String errorTag,
			Object arguments[]) {
		String msg = null;
		// if the resource bundle is null, we need to load it again
		if (mResourceBundle == null) {
			mResourceBundle = ResourceBundle.getBundle(MSG_BUNDLE, new Locale(
					"en", "US"));
		}

		// A tag missing from the bundle throws MissingResourceException rather than returning
		// null, so every key in the switch above must exist in the bundle.
		msg = mResourceBundle.getString(errorTag);
		// The bundle text is a MessageFormat pattern, so {0}, {1} are filled from arguments in
		// order, and a literal single quote in the bundle text must be doubled. With null
		// arguments the placeholders are left as written.
		return MessageFormat.format(msg, arguments);
	}
}
