/*
 * Declares the provider's error and context message keys as constants, each one a key object that
 * supplies its name, bundle file and key prefix through the IMessageKey interface. All key classes
 * share one base class that stores the name and always reports the same bundle and prefix. The
 * subclasses differ only in which ParamN interface they carry, and that interface ties each
 * constant to the number of arguments its message takes.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.exception.IMessageKey;

public class TM1RESTMessageKeys {
	
	/**
	 * The declared ParamN type sets the argument count: this login key takes two arguments, while
	 * the unsupported sign-on key below takes one.
	 */
	public static final IMessageKey.Param2 CON_CANNOT_LOGIN = new MessageKey2Param("CON_CANNOT_LOGIN");
	public static final IMessageKey.Param1 CON_UNSUPPORTED_SIGNON_TYPE = new MessageKey1Param("CON_UNSUPPORTED_SIGNON_TYPE");
	public static final IMessageKey.Param1 CON_SIGNON_MISSING_PARAMETERS = new MessageKey1Param("CON_SIGNON_MISSING_PARAMETERS");
	public static final IMessageKey.Param1 CON_USER_GROUPS_NOT_FOUND = new MessageKey1Param("CON_USER_GROUPS_NOT_FOUND");
	
	public static final IMessageKey.Param1 ERR_UNKNOWN_ERROR = new MessageKey1Param("ERR_UNKNOWN_ERROR");
	public static final IMessageKey.Param2 ERR_UNKNOWN_TM1_ERROR_WITH_CODE_AND_MESSAGE = new MessageKey2Param("ERR_UNKNOWN_TM1_ERROR_WITH_CODE_AND_MESSAGE");
	public static final IMessageKey.Param1 ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE = new MessageKey1Param("ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE");
	
	public static final IMessageKey.Param2 ERR_INTERNAL = new MessageKey2Param("ERR_INTERNAL");
	public static final IMessageKey.Param1 ERR_BAD_REQUEST = new MessageKey1Param("ERR_BAD_REQUEST");
	
	public static final IMessageKey.Param2 ERR_MDX_EXECUTION_FAILURE =  new MessageKey2Param("ERR_MDX_EXECUTION_FAILURE");

	/**
	 * This is the only key in this class with three arguments.
	 */
	public static final IMessageKey.Param3 ERR_GET_RESOURCE_FAILED = new MessageKey3Param("ERR_GET_RESOURCE_FAILED");

	public static final IMessageKey.Param1 MET_CANNOT_FIND_CUBE = new MessageKey1Param("MET_CANNOT_FIND_CUBE");
	public static final IMessageKey.Param1 MET_NONEXISTANT_DIMENSION =  new MessageKey1Param("MET_NONEXISTANT_DIMENSION");
	public static final IMessageKey.Param1 MET_NONEXISTANT_HIERARCHY =  new MessageKey1Param("MET_NONEXISTANT_HIERARCHY");
	public static final IMessageKey.Param1 MET_NONEXISTANT_LEVEL =  new MessageKey1Param("MET_NONEXISTANT_LEVEL");	
	public static final IMessageKey.Param2 MET_LEVEL_UN_NOT_FOUND = new MessageKey2Param("MET_LEVEL_UN_NOT_FOUND");

	public static final IMessageKey.Param1 MET_NO_MEASURE_DIMENSION =  new MessageKey1Param("MET_NO_MEASURE_DIMENSION");
	public static final IMessageKey.Param1 MET_NO_DEFAULT_MEASURE =  new MessageKey1Param("MET_NO_DEFAULT_MEASURE");
	public static final IMessageKey.Param1 MET_NONEXISTANT_NAMEDSET =  new MessageKey1Param("MET_NONEXISTANT_NAMEDSET");
	
	 /**
	  * Keys from here on take no arguments.
	  */
	 public static final IMessageKey.Param0 STR_DASH_NAME = new MessageKey0Param("STR_DASH_NAME");

	 public static final IMessageKey.Param0 CXT_SERVER_NAME = new MessageKey0Param("CXT_SERVER_NAME");
	 public static final IMessageKey.Param0 CXT_SERVER_PORT = new MessageKey0Param("CXT_SERVER_PORT");


	 
    // Message keys resolved against the provider's resource bundle
	private static class MessageKey implements IMessageKey {

		/**
		 * Assigned only by the constructor and returned unchanged by both toString and getName.
		 */
		private String name;
		
		/**
		 * The name is stored as given, with no check for null or empty values.
		 */
		public MessageKey ( String nam ){
			name = nam;
		
		}
		
		/**
		 * Returns the bare name, for example ERR_INTERNAL, with no prefix added, so concatenating
		 * a key into a string yields just its constant name.
		 */
		@Override
		/**
		 * @return the name
		 * */
		public String toString() {
	
			return name;
		}
		
		/**
		 * @return the name
		 * */
		public String getName() {
	
			return name;
		}
		
		/**
		 * The bundle file and prefix are fixed for every key, so all constants in this class point
		 * to the same bundle file and prefix whatever their argument count.
		 */
		public String getBundleFileName (){
			return "xqeodpTM1RESTmsgs";
		}
	
		public String getBundleKeyPrefix (){
			  return "XTR";
		}
	}

	/**
	 * Adds no state or behaviour of its own; only the Param0 marker interface differs, and the
	 * same holds for the sibling classes below.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
	
		public MessageKey0Param( String name ){
				super(name);
		}
	
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
	
		public MessageKey1Param( String name ){
				super(name);
		}
	
	}
	

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
	
		public MessageKey2Param( String name ){
				super(name);
		}
	
	}
	
	
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		
		public MessageKey3Param( String name ){
				super(name);
		}
	
	}
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
	
		public MessageKey4Param( String name ){
				super(name);
		}
	
	}	
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		
	 	public MessageKey5Param( String name ){
				super(name);
		}
	
	}
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
	
		public MessageKey6Param( String name ){
				super(name);
		}
	
	}
}
