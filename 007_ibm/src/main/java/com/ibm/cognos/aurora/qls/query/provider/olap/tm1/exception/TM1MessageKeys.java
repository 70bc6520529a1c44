/*
 * Defines the message keys for TM1 provider errors, each typed by how many parameters its message
 * takes (Param0 to Param3 here), so that TM1ProviderException and QLSRuntimeException constructors
 * accept a key only with that number of arguments. Every key resolves through the same bundle file
 * and key prefix, which the shared base class supplies.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception;

import com.norbevia.xqe.exception.IMessageKey;

public class TM1MessageKeys {
	/** Class for holding constants for message keys */

	/* ----- API Exceptions ----- */
	public static final IMessageKey.Param2 API_InitializationError = new MessageKey2Param("API_InitializationError");
	/**
	 * Both generic API keys take two parameters; TM1ProviderException.convert fills
	 * API_GenericError with the error code name and the TM1 exception message.
	 */
	public static final IMessageKey.Param2 API_GenericError = new MessageKey2Param("API_GenericError");
	
	/* ----- Connection Exceptions ----- */
	public static final IMessageKey.Param1 CON_UnsupportedSecurityMode = new MessageKey1Param("CON_UnsupportedSecurityMode"); 
	public static final IMessageKey.Param0 CON_ExceedMaxLogonNumber = new MessageKey0Param("CON_ExceedMaxLogonNumber");
	public static final IMessageKey.Param0 CON_PasswordExpired = new MessageKey0Param("CON_PasswordExpired");
	public static final IMessageKey.Param0 CON_IncompatibleServerVersion = new MessageKey0Param("CON_IncompatibleServerVersion");
	/**
	 * Filled by convertConnectionError with the admin host and the server name.
	 */
	public static final IMessageKey.Param2 CON_ServerNotFound = new MessageKey2Param("CON_ServerNotFound");
	/**
	 * Three parameters: convertConnectionError passes the error code name, the admin host and the
	 * server name, in that order.
	 */
	public static final IMessageKey.Param3 CON_GenericError = new MessageKey3Param("CON_GenericError");
	
	/* ----- Metadata Exceptions ----- */
	public static final IMessageKey.Param1 MET_CubeNotFound = new MessageKey1Param("MET_CubeNotFound"); 
	public static final IMessageKey.Param1 MET_DimensionNotFound = new MessageKey1Param("MET_DimensionNotFound");
	public static final IMessageKey.Param1 MET_HierarchyNotFound = new MessageKey1Param("MET_HierarchyNotFound");
	public static final IMessageKey.Param1 MET_LevelNotFound = new MessageKey1Param("MET_LevelNotFound");
	public static final IMessageKey.Param2 MET_LevelNumberNotFound = new MessageKey2Param("MET_LevelNumberNotFound");
	public static final IMessageKey.Param1 MET_MemberNotFound = new MessageKey1Param("MET_MemberNotFound");
	public static final IMessageKey.Param1 MET_MemberPropertyNotFound = new MessageKey1Param("MET_MemberPropertyNotFound");
	public static final IMessageKey.Param2 MET_UnexpectedAttributeType = new MessageKey2Param("MET_UnexpectedAttributeType");
	
	/* ----- Object Accessor Exceptions ----- */
	public static final IMessageKey.Param1 OAC_BlobNotFound = new MessageKey1Param("OAC_BlobNotFound");
	
	
	/**
	 * Base for every key: the constructor name is returned by both toString and getName, and the
	 * bundle file name and prefix are the same for every key.
	 */
	private static class MessageKey implements IMessageKey
	{
		private String name;
		
		public MessageKey(String nam) {
			name = nam;
		}
		@Override
		public String toString() {
			return name;
		}
		public String getName() {
			return name;
		}
		
		public String getBundleFileName() {
			return "qlstm1msgs";
		}	
		public String getBundleKeyPrefix() {
			return "TM1";
		}	
	}
	
	/**
	 * The subclasses add nothing but a ParamN marker interface; that interface alone picks which
	 * constructor overload a key can be passed to, so a new key must use the class matching its
	 * parameter count.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
		public MessageKey0Param(String name) {
			super(name);
		}
	}
	
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
		public MessageKey1Param(String name) {
			super(name);
		}
	}
	
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
		public MessageKey2Param(String name) {
			super(name);
		}
	}
	
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		public MessageKey3Param(String name) {
			super(name);
		}
	}
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
		public MessageKey4Param(String name) {
			super(name);
		}
	}
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		public MessageKey5Param(String name) {
			super(name);
		}	
	}
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
		public MessageKey6Param(String name) {
			super(name);
		}
	}
}
