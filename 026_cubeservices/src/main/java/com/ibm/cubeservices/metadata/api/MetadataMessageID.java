/*
 * Turns metadata error numbers and message keys into formatted message text read from a resource
 * bundle held in shared static state. An integer error number is first mapped by a switch to a
 * bundle key. The key is then handed to the synchronized key-based lookup, which is the only
 * method that reads the bundle. That lookup loads the bundle the first time it finds the field
 * null and fills placeholders with MessageFormat. setResourceBundle can swap the bundle for all
 * later callers, and setting it to null makes the next lookup load the default bundle again.
 */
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
	 * Base name passed to ResourceBundle.getBundle, so a properties file or bundle class with this
	 * base name must be reachable on the classpath. If none can be found, getBundle throws
	 * MissingResourceException on the first lookup.
	 */
	private static final String MSG_BUNDLE = "com.ibm.cubeservices.metadata.MetadataMessages";

	/**
	 * Replaces the bundle used by every later lookup in the process. Passing null does not disable
	 * messages, because the next lookup reloads the default en_US bundle. A replacement bundle
	 * must hold every key the switch below can produce, or getString throws
	 * MissingResourceException for the missing ones.
	 */
	protected static void setResourceBundle(ResourceBundle resourceBundle) {
		mResourceBundle = resourceBundle;
	}

	/**
	 * Returns the field as it stands, so it is still null until a first lookup or a call to
	 * setResourceBundle has filled it.
	 */
	protected static ResourceBundle getResourceBundle() {
		return mResourceBundle;
	}

	/**
	 * Passes null as the arguments, so MessageFormat leaves any {n} placeholder in the bundle text
	 * unchanged as literal text rather than failing.
	 */
	protected static String getMessage(int errorNumber) {
		return getMessage(errorNumber, null);
	}

	/**
	 * Each key string is spelled exactly like the MetadataError constant that selects it. Adding
	 * an error therefore takes three changes: the constant, a case here, and a matching entry in
	 * the bundle. Case labels must be distinct compile-time constants, so two constants sharing
	 * one value would stop this switch from compiling.
	 */
	protected static String getMessage(int errorNumber, Object[] arguments) {
		String msgId = null;

		switch (errorNumber) {
		case MetadataError.MD_ERROR_API_UNKNOWN_DATA_TYPE:
			msgId = "MD_ERROR_API_UNKNOWN_DATA_TYPE";
			break;
		case MetadataError.MD_ERROR_API_MERGE_FAILED:
			msgId = "MD_ERROR_API_MERGE_FAILED";
			break;
		case MetadataError.MD_ERROR_API_EMPTY_NAME:
			msgId = "MD_ERROR_API_EMPTY_NAME";
			break;
		case MetadataError.MD_ERROR_API_INVALID_ATTRIBUTEJOIN:
			msgId = "MD_ERROR_API_INVALID_ATTRIBUTEJOIN";
			break;
		case MetadataError.MD_ERROR_API_NAME_COLLISION:
			msgId = "MD_ERROR_API_NAME_COLLISION";
			break;
		case MetadataError.MD_ERROR_API_OBJECT_NOT_FOUND:
			msgId = "MD_ERROR_API_OBJECT_NOT_FOUND";
			break;
		case MetadataError.MD_ERROR_API_NULL_OBJECT:
			msgId = "MD_ERROR_API_NULL_OBJECT";
			break;
		case MetadataError.MD_ERROR_API_PARENT_OBJECT_NOT_FOUND:
			msgId = "MD_ERROR_API_PARENT_OBJECT_NOT_FOUND";
			break;
		case MetadataError.MD_ERROR_API_UNEXPECTED_ERROR:
			msgId = "MD_ERROR_API_UNEXPECTED_ERROR";
			break;
		case MetadataError.MD_ERROR_API_INCOMPATIBLE_CUBESLICE:
			msgId = "MD_ERROR_API_INCOMPATIBLE_CUBESLICE";
			break;
		case MetadataError.MD_ERROR_API_CUBE_NOT_UNIQUE:
			msgId = "MD_ERROR_API_CUBE_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND:
			msgId = "MD_ERROR_API_DEPENDENT_OBJECT_NOT_FOUND";
			break;
		case MetadataError.MD_ERROR_API_OBJECT_REFERENCED:
			msgId = "MD_ERROR_API_OBJECT_REFERENCED";
			break;
		case MetadataError.MD_ERROR_API_UNSUPPORTED_OPTION:
			msgId = "MD_ERROR_API_UNSUPPORTED_OPTION";
			break;
		case MetadataError.MD_ERROR_API_FILE_NAME_EMPTY:
			msgId = "MD_ERROR_API_FILE_NAME_EMPTY";
			break;
		case MetadataError.MD_ERROR_API_NEGATIVE_SOLVEORDER_VALUE:
			msgId = "MD_ERROR_API_NEGATIVE_SOLVEORDER_VALUE";
			break;
		case MetadataError.MD_ERROR_API_INVALID_SOLVEORDER_VALUE:
			msgId = "MD_ERROR_API_INVALID_SOLVEORDER_VALUE";
			break;
		case MetadataError.MD_ERROR_API_INVALID_INPUT_FILE_TYPE:
			msgId = "MD_ERROR_API_INVALID_INPUT_FILE_TYPE";
			break;
		case MetadataError.MD_ERROR_API_DB_CONNECTION_NOT_EXIST:
			msgId = "MD_ERROR_API_DB_CONNECTION_NOT_EXIST";
			break;
		case MetadataError.MD_ERROR_RP_DISABLED_REPOSITORY:
			msgId = "MD_ERROR_RP_DISABLED_REPOSITORY";
			break;
		case MetadataError.MD_ERROR_XML_SYNTAX_ERROR:
			msgId = "MD_ERROR_XML_SYNTAX_ERROR";
			break;
		case MetadataError.MD_ERROR_XML_CLOSING_TAG_NOT_FOUND:
			msgId = "MD_ERROR_XML_CLOSING_TAG_NOT_FOUND";
			break;

		case MetadataError.MD_ERROR_XML_UNSUPPORTED_VERSION:
			msgId = "MD_ERROR_XML_UNSUPPORTED_VERSION";
			break;
		case MetadataError.MD_ERROR_XML_EMPTY_INPUT_XML_STRING:
			msgId = "MD_ERROR_XML_EMPTY_INPUT_XML_STRING";
			break;
		case MetadataError.MD_ERROR_XML_CONSTRUCT_NOT_FOUND:
			msgId = "MD_ERROR_XML_CONSTRUCT_NOT_FOUND";
			break;
		// 3113 maps to the CMC03 key and 3114 maps to the CMC04 key, so those two numbers produce
		// different message text.
		case MetadataError.MD_ERROR_VALIDATION_RULE_CMC03:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_CM05:
			msgId = "MD_ERROR_VALIDATION_RULE_CM05";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_CM06:
			msgId = "MD_ERROR_VALIDATION_RULE_CM06";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_CM07:
			msgId = "MD_ERROR_VALIDATION_RULE_CM07";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_CMC02:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_CMC04:
			msgId = "MD_ERROR_VALIDATION_RULE_CMC04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C02:
			msgId = "MD_ERROR_VALIDATION_RULE_C02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C05:
			msgId = "MD_ERROR_VALIDATION_RULE_C05";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C11:
			msgId = "MD_ERROR_VALIDATION_RULE_C11";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C12:
			msgId = "MD_ERROR_VALIDATION_RULE_C12";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C13:
			msgId = "MD_ERROR_VALIDATION_RULE_C13";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_C14:
			msgId = "MD_ERROR_VALIDATION_RULE_C14";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_F01:
			msgId = "MD_ERROR_VALIDATION_RULE_F01";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_F02:
			msgId = "MD_ERROR_VALIDATION_RULE_F02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_F03:
			msgId = "MD_ERROR_VALIDATION_RULE_F03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_F04:
			msgId = "MD_ERROR_VALIDATION_RULE_F04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_D01:
			msgId = "MD_ERROR_VALIDATION_RULE_D01";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_D02:
			msgId = "MD_ERROR_VALIDATION_RULE_D02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_D03:
			msgId = "MD_ERROR_VALIDATION_RULE_D03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_D04:
			msgId = "MD_ERROR_VALIDATION_RULE_D04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H01:
			msgId = "MD_ERROR_VALIDATION_RULE_H01";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H02:
			msgId = "MD_ERROR_VALIDATION_RULE_H02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H04:
			msgId = "MD_ERROR_VALIDATION_RULE_H04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H07:
			msgId = "MD_ERROR_VALIDATION_RULE_H07";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H09:
			msgId = "MD_ERROR_VALIDATION_RULE_H09";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H10:
			msgId = "MD_ERROR_VALIDATION_RULE_H10";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_H11:
			msgId = "MD_ERROR_VALIDATION_RULE_H11";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_L01:
			msgId = "MD_ERROR_VALIDATION_RULE_L01";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_L05:
			msgId = "MD_ERROR_VALIDATION_RULE_L05";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M02:
			msgId = "MD_ERROR_VALIDATION_RULE_M02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M03:
			msgId = "MD_ERROR_VALIDATION_RULE_M03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M04:
			msgId = "MD_ERROR_VALIDATION_RULE_M04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M05:
			msgId = "MD_ERROR_VALIDATION_RULE_M05";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M06:
			msgId = "MD_ERROR_VALIDATION_RULE_M06";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M07:
			msgId = "MD_ERROR_VALIDATION_RULE_M07";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M08:
			msgId = "MD_ERROR_VALIDATION_RULE_M08";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M09:
			msgId = "MD_ERROR_VALIDATION_RULE_M09";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M10:
			msgId = "MD_ERROR_VALIDATION_RULE_M10";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M11:
			msgId = "MD_ERROR_VALIDATION_RULE_M11";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M12:
			msgId = "MD_ERROR_VALIDATION_RULE_M12";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M13:
			msgId = "MD_ERROR_VALIDATION_RULE_M13";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_M15:
			msgId = "MD_ERROR_VALIDATION_RULE_M15";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_A02:
			msgId = "MD_ERROR_VALIDATION_RULE_A02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_A03:
			msgId = "MD_ERROR_VALIDATION_RULE_A03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_A04:
			msgId = "MD_ERROR_VALIDATION_RULE_A04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_A05:
			msgId = "MD_ERROR_VALIDATION_RULE_A05";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_A06:
			msgId = "MD_ERROR_VALIDATION_RULE_A06";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_J01:
			msgId = "MD_ERROR_VALIDATION_RULE_J01";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_J02:
			msgId = "MD_ERROR_VALIDATION_RULE_J02";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_J03:
			msgId = "MD_ERROR_VALIDATION_RULE_J03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_J04:
			msgId = "MD_ERROR_VALIDATION_RULE_J04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_JOIN_CARDINALITY_ERROR:
			msgId = "MD_ERROR_VALIDATION_JOIN_CARDINALITY_ERROR";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_OPT03:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT03";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_OPT04:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT04";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_OPT07:
			msgId = "MD_ERROR_VALIDATION_RULE_OPT07";
			break;
		case MetadataError.MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST:
			msgId = "MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST";
			break;
		case MetadataError.MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_HIERARCHY_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_LEVEL_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_FACTS_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_FACTS_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_CUBEFACTS_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_CUBEFACTS_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_MEASURE_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_GENERAL:
			msgId = "MD_ERROR_VALIDATION_GENERAL";
			break;
		case MetadataError.MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR:
			msgId = "MD_ERROR_VALIDATION_PARSING_ERROR_IN_CALC_MBR";
			break;
		case MetadataError.MD_ERROR_VALIDATION_INVALID_EXPRESSION:
			msgId = "MD_ERROR_VALIDATION_INVALID_EXPRESSION";
			break;
		case MetadataError.MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE:
			msgId = "MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_VIRTUAL_BASE:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_BASE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_NAME";
			break;

		case MetadataError.MD_ERROR_VALIDATION_RULE_VIRTUAL_MEMBER:
			msgId = "MD_ERROR_VALIDATION_RULE_VIRTUAL_MEMBER";
			break;

		case MetadataError.MD_ERROR_VALIDATION_INVALID_ALL_LEVEL:
			msgId = "MD_ERROR_VALIDATION_INVALID_ALL_LEVEL";
			break;
		case MetadataError.MD_ERROR_VALIDATION_NAME_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_NAME_NOT_UNIQUE";
			break;
		case MetadataError.MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE:
			msgId = "MD_ERROR_VALIDATION_DIMENSION_NOT_UNIQUE";
			break;
			
		case MetadataError.MD_ERROR_VALIDATION_RULE_BASE_CUBES:
			msgId = "MD_ERROR_VALIDATION_RULE_BASE_CUBES";
			break;
			
		case MetadataError.MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED:
			msgId = "MD_ERROR_VALIDATION_DIMENSIONINFO_DUPLICATED";
			break;

		// A number with no case gets this fixed English text without touching the bundle. That
		// path never throws, and it ignores both the arguments and the bundle's language.
		default:
			return "Can't get the message for this error number!";
		}
		// For example, MD_ERROR_API_EMPTY_NAME with arguments {"Cube1"} becomes the key
		// "MD_ERROR_API_EMPTY_NAME". If the bundle text for that key were "Name {0} is empty", the
		// result would be "Name Cube1 is empty".
		return MetadataMessageID.getMessage(msgId, arguments);
	}

	/**
	 * The key goes straight to the lookup, so it does not have to be one the switch produces; any
	 * key present in the bundle works. As with the int overload, the null arguments leave
	 * placeholders as literal {n}.
	 */
	protected static String getMessage(String key) {
		return getMessage(key, null);
	}

	/**
	 * Being static and synchronized, this method locks the class object, so two threads calling it
	 * cannot both see a null field and load the bundle at the same moment.
	 */
	public synchronized static String getMessage(String errorTag,
			Object arguments[]) {
		String msg = null;
		// if the resource bundle is null, we need to load it again
		if (mResourceBundle == null) {
			// The locale is fixed to en_US whatever the JVM default is, so lookup begins with the
			// en_US candidate before falling back. The loaded bundle is kept in the field, so
			// later calls skip getBundle entirely.
			mResourceBundle = ResourceBundle.getBundle(MSG_BUNDLE, new Locale(
					"en", "US"));
		}

		// getString throws MissingResourceException for a key absent from the bundle and
		// NullPointerException for a null key. Neither is caught here, so both reach the caller,
		// unlike an unknown error number in the int overload.
		msg = mResourceBundle.getString(errorTag);
		// MessageFormat replaces {0}, {1} and so on with arguments[0], arguments[1] and so on, and
		// ignores extra arguments. A single quote in the bundle text starts a quoted section, so a
		// literal apostrophe must be written as two quotes in the bundle. For example, "Can''t
		// find {0}" with {"Sales"} yields "Can't find Sales".
		return MessageFormat.format(msg, arguments);
	}
}
