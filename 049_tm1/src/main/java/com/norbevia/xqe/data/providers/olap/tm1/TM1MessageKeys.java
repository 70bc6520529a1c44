/*
 * Defines the message keys the TM1 provider uses for errors, log strings and context labels, each
 * typed by how many parameters its message takes. Every constant is built from a private subclass
 * of MessageKey, which supplies the name and the shared bundle file name and prefix. Each subclass
 * only adds the matching IMessageKey.ParamN interface, so a constant's static type tells callers
 * which parameter count applies.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.exception.IMessageKey;

/**
 * This file will contain all the message keys used by the TM1
 *
 */
public class TM1MessageKeys
{
	/**
	 * Every key returns the same bundle file name and key prefix, so only the name tells one key
	 * from another; toString and getName both return that name.
	 */
	private static class MessageKey implements IMessageKey
	{
		private String name;
		
		/**
		 * For every constant declared here, the name passed in is identical to the constant's
		 * identifier.
		 */
		public MessageKey(String nam) { name = nam; }
		public String toString() { return name; }
		public String getName() { return name; }
		
		public String getBundleFileName() { return "xqeodpTM1msgs"; }
		public String getBundleKeyPrefix() { return "XTM"; }
	}
	
	/**
	 * The MessageKeyNParam classes add no behaviour and exist only so a constant can carry an
	 * IMessageKey.ParamN type, for N from 0 to 6. A constant's declared ParamN type must be one
	 * its class implements, or the assignment does not compile.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{
		public MessageKey0Param(String name) { super(name); }
	}
	
	
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{
		public MessageKey1Param(String name) { super(name); }
	}
	
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{
		public MessageKey2Param(String name) { super(name); }
	}
	
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
	{
		public MessageKey3Param(String name) { super(name); }
	}
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
	{
		public MessageKey4Param(String name) { super(name); }
	}
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{
		public MessageKey5Param(String name) { super(name); }
	}
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param(String name) { super(name); }
	}

	/** JAP  = Java API Provider */
	public static final IMessageKey.Param2 JAP_CANNOT_INITIALIZE_API = new MessageKey2Param("JAP_CANNOT_INITIALIZE_API");
	/**
	 * Parameter counts differ within this group: JAP_CANNOT_INITIALIZE_API takes two parameters,
	 * while these two take three.
	 */
	public static final IMessageKey.Param3 JAP_GENERIC_ERROR = new MessageKey3Param("JAP_GENERIC_ERROR");
	public static final IMessageKey.Param3 JAP_TM1_API_CALL_FAILED = new MessageKey3Param("JAP_TM1_API_CALL_FAILED");
	
	/** CON = Connection & Session */
	public static final IMessageKey.Param3 CON_CANNOT_LOGIN = new MessageKey3Param("CON_CANNOT_LOGIN");
	/**
	 * Counts in this group run from one to three; for example, CON_CANNOT_LOGIN takes three and
	 * CON_UNSUPPORTED_SIGNON_TYPE takes one. Changing how many arguments a message uses means
	 * switching both the declared ParamN type and the MessageKeyNParam class in the initializer.
	 */
	public static final IMessageKey.Param1 CON_UNSUPPORTED_SIGNON_TYPE = new MessageKey1Param("CON_UNSUPPORTED_SIGNON_TYPE");
	public static final IMessageKey.Param2 CON_GET_SECURITY_MODE_FAILED = new MessageKey2Param("CON_GET_SECURITY_MODE_FAILED");
	public static final IMessageKey.Param2 CON_SERVER_NOT_RESPONDING = new MessageKey2Param("CON_SERVER_NOT_RESPONDING");
	public static final IMessageKey.Param1 CON_UNSUPPORTED_SERVER_SECURITY_MODE = new MessageKey1Param("CON_UNSUPPORTED_SERVER_SECURITY_MODE");
	public static final IMessageKey.Param2 CON_UNSUPPORTED_SERVER_SECURITY_MODE_DETAILS =  new MessageKey2Param("CON_UNSUPPORTED_SERVER_SECURITY_MODE_DETAILS");
	/**
	 * CON_UNSUPPORTED_SERVER_VERSION takes two parameters and is a separate key from
	 * ERR_UNSUPPORTED_SERVER_VERSION, which takes one.
	 */
	public static final IMessageKey.Param2 CON_UNSUPPORTED_SERVER_VERSION =  new MessageKey2Param("CON_UNSUPPORTED_SERVER_VERSION");
	public static final IMessageKey.Param3 CON_SSO_WIA_FAILED = new MessageKey3Param("CON_SSO_WIA_FAILED");
	public static final IMessageKey.Param3 CON_SSO_WIA_FAILED_DOMAIN = new MessageKey3Param("CON_SSO_WIA_FAILED_DOMAIN");
	public static final IMessageKey.Param3 CON_SSO_WIA_FAILED_USERNAME  = new MessageKey3Param("CON_SSO_WIA_FAILED_USERNAME");
	public static final IMessageKey.Param3 CON_SSO_WIA_FAILED_PASSWORD   = new MessageKey3Param("CON_SSO_WIA_FAILED_PASSWORD");
	public static final IMessageKey.Param2 CON_SSO_CAM_FAILED = new MessageKey2Param("CON_SSO_CAM_FAILED");
	
	/** ERR = TM1 Error */
	public static final IMessageKey.Param2 ERR_UNKNOWN = new MessageKey2Param("ERR_UNKNOWN");
	/**
	 * ERR keys take two parameters, except the unsupported client and server version keys, which
	 * take one.
	 */
	public static final IMessageKey.Param2 ERR_INTERNAL = new MessageKey2Param("ERR_INTERNAL");
	public static final IMessageKey.Param2 ERR_TM1ODP_DATAQUERY_FAILED_DURINGEXECUTE = new MessageKey2Param("ERR_TM1ODP_DATAQUERY_FAILED_DURINGEXECUTE");
	public static final IMessageKey.Param1 ERR_UNSUPPORTED_CLIENT_VERSION =  new MessageKey1Param("ERR_UNSUPPORTED_CLIENT_VERSION");
	public static final IMessageKey.Param1 ERR_UNSUPPORTED_SERVER_VERSION =  new MessageKey1Param("ERR_UNSUPPORTED_SERVER_VERSION");

	/** MET = Metadata */
	public static final IMessageKey.Param1 MET_CANNOT_FIND_CUBE = new MessageKey1Param("MET_CANNOT_FIND_CUBE");
	/**
	 * Metadata keys take one parameter each, except MET_LEVEL_NUMBER_NOT_FOUND, which takes two.
	 */
	public static final IMessageKey.Param1 MET_NONEXISTANT_DIMENSION = new MessageKey1Param("MET_NONEXISTANT_DIMENSION");
	public static final IMessageKey.Param1 MET_NONEXISTANT_HIERARCHY = new MessageKey1Param("MET_NONEXISTANT_HIERARCHY");
	public static final IMessageKey.Param1 MET_NONEXISTANT_LEVEL = new MessageKey1Param("MET_NONEXISTANT_LEVEL");
	public static final IMessageKey.Param1 MET_NONEXISTANT_PROPERTY = new MessageKey1Param("MET_NONEXISTANT_PROPERTY");
	public static final IMessageKey.Param2 MET_LEVEL_NUMBER_NOT_FOUND = new MessageKey2Param("MET_LEVEL_NUMBER_NOT_FOUND");
	public static final IMessageKey.Param1 MET_NO_MEASURE_DIMENSION = new MessageKey1Param("MET_NO_MEASURE_DIMENSION");
	public static final IMessageKey.Param1 MET_NO_MEASURE_ELEMENT = new MessageKey1Param("MET_NO_MEASURE_ELEMENT");
	public static final IMessageKey.Param1 MET_NO_HIEARCHY_DIMENSION = new MessageKey1Param("MET_NO_HIEARCHY_DIMENSION");
	public static final IMessageKey.Param1 MET_NO_DEFAULT_MEASURE = new MessageKey1Param("MET_NO_DEFAULT_MEASURE");
	public static final IMessageKey.Param1 MET_INVALID_UNIQUE_NAME = new MessageKey1Param("MET_INVALID_UNIQUE_NAME");
	public static final IMessageKey.Param1 MET_INVALID_ALIAS_ATTRIBUTE_UNIQUE_NAME = new MessageKey1Param("MET_INVALID_ALIAS_ATTRIBUTE_UNIQUE_NAME");
	
	/** STR strings for logs*/
	public static final IMessageKey.Param0 STR_DASH_NAME = new MessageKey0Param("STR_DASH_NAME");
	/**
	 * These STR keys are all Param0 and take no parameters.
	 */
	public static final IMessageKey.Param0 STR_DIMENSION = new MessageKey0Param("STR_DIMENSION");
	public static final IMessageKey.Param0 STR_HIERARCHY = new MessageKey0Param("STR_HIERARCHY");
	public static final IMessageKey.Param0 STR_LEVEL = new MessageKey0Param("STR_LEVEL");
	public static final IMessageKey.Param0 STR_MEMBER = new MessageKey0Param("STR_MEMBER");
	public static final IMessageKey.Param0 STR_ATTRIBUTE = new MessageKey0Param("STR_ATTRIBUTE");
	public static final IMessageKey.Param0 STR_PROPERTY = new MessageKey0Param("STR_PROPERTY");
	
	/** CXT context */
	public static final IMessageKey.Param0 CXT_ADMIN_HOST = new MessageKey0Param("CXT_ADMIN_HOST");
	/**
	 * Like the STR keys, these context keys are Param0, so no arguments can be supplied with them.
	 */
	public static final IMessageKey.Param0 CXT_SERVER_NAME = new MessageKey0Param("CXT_SERVER_NAME");
	public static final IMessageKey.Param0 CXT_SERVER_VERSION = new MessageKey0Param("CXT_SERVER_VERSION");
	public static final IMessageKey.Param0 CXT_SERVER_SECURITY_MODE = new MessageKey0Param("CXT_SERVER_SECURITY_MODE");
}
