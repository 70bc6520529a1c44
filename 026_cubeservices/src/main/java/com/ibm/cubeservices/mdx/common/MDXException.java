/*
 * Defines the fault codes of the MDX API and its XML/A layer, plus an exception that carries one
 * code together with message arguments. The constructor maps each code to a message key.
 * getMessage, getLocalizedMessage and its locale overload all format that key and the stored
 * arguments through MDXMessage. Each nested subclass fixes a code and builds the argument array
 * from its constructor parameters, so callers throw a specific type instead of choosing a code.
 * The XML/A types share the XMLAException base.
 */
package com.ibm.cubeservices.mdx.common;

import java.util.Locale;

public class MDXException extends Exception {
	
	/**
	 * Shared empty argument array for subclasses whose message takes no parameters.
	 */
	private static final Object[] mEmptyArgs = new Object[0];
	
	/**
	 * Every code is 1 << 30 (1073741824) plus a small offset: 0 to 10 for the generic and XML/A
	 * faults, 401 to 416 for the API and 417 to 419 for authentication. For example,
	 * MDXAPI_FAULTCODE_INTERNAL_ERROR is 1073741824 + 401 = 1073742225.
	 */
	public final static int MDX_FAULTCODE_UNKNOWN_ERROR			= (1 << 30) + 0;
	public final static int MDXXMLA_FAULTCODE_DUPLICATE_RESTRICTION		= (1 << 30) + 1;
	public final static int MDXXMLA_FAULTCODE_INVALID_RESTRICTION		= (1 << 30) + 2;
	public final static int MDXXMLA_FAULTCODE_INVALID_REQUEST_TYPE		  = (1 << 30) + 3;
	public final static int MDXXMLA_FAULTCODE_INVALID_PROPERTY			      = (1 << 30) + 4;
	public final static int MDXXMLA_FAULTCODE_DUPLICATE_PROPERTY				  = (1 << 30) + 5;
	public final static int MDXXMLA_FAULTCODE_INVALID_PROPERTY_VALUE	    = (1 << 30) + 6;
	public final static int MDXXMLA_FAULTCODE_SESSION_HEADER_NOT_FOUND    = (1 << 30) + 7;
	public final static int MDXXMLA_FAULTCODE_MORE_THAN_ONE_SESSION_HEADER= (1 << 30) + 8;
	public final static int MDXXMLA_FAULTCODE_INVALID_SESSION_HEADER      = (1 << 30) + 9;
	public final static int MDXXMLA_FAULTCODE_PARSE_ERROR                 = (1 << 30) + 10;
	
	// MdxAPI error codes
	public final static int MDXAPI_FAULTCODE_INTERNAL_ERROR			= (1 << 30) + 401;
	public final static int MDXAPI_FAULTCODE_NOT_CUBING_ENGINE_DATASOURCE = (1 << 30) + 402;
	public final static int MDXAPI_FAULTCODE_UNKNOWN_ERROR					  = (1 << 30) + 403;
	public final static int MDXAPI_FAULTCODE_SERVER_ERROR					    = (1 << 30) + 404;
	public final static int MDXAPI_FAULTCODE_CANT_GET_DATASOURCES				= (1 << 30) + 405;
	public final static int MDXAPI_FAULTCODE_NOT_A_CALULATED_MEMBER			  = (1 << 30) + 406;
	public final static int MDXAPI_FAULTCODE_STALE_CUBE_HANDLE					= (1 << 30) + 407;
	public final static int MDXAPI_FAULTCODE_NO_SUCH_CUBE_METADATA_OBJECT = (1 << 30) + 408;
	public final static int MDXAPI_FAULTCODE_CLOSED_CONNECTION						= (1 << 30) + 409;
	public final static int MDXAPI_FAULTCODE_CLOSED_RESULTSET							= (1 << 30) + 410;
	public final static int MDXAPI_FAULTCODE_CLOSED_STATEMENT				  = (1 << 30) + 411;
	public final static int MDXAPI_FAULTCODE_INVALID_LOCATION_OR_ORDINAL  = (1 << 30) + 412;
	public final static int MDXAPI_FAULTCODE_INVALID_METADATA_OBJECT_NAME = (1 << 30) + 413;
	public final static int MDXAPI_FAULTCODE_STMT_RESULTSET_OPEN				  = (1 << 30) + 414;
	public final static int MDXAPI_FAULTCODE_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET = (1 << 30) + 415;
	public final static int MDXAPI_FAULTCODE_CUBE_NOT_RUNNING = (1 << 30) + 416;
	
	// Authentication error codes
	public final static int MDXAPI_AUTH_ERROR				          = (1 << 30) + 417;
	public final static int MDXAPI_AUTH_NO_CUBES			          = (1 << 30) + 418;
	public final static int MDXAPI_AUTH_NO_USER			            = (1 << 30) + 419;
	
	private String mMessage;
	private String msgid;
	private int faultCode;
	/**
	 * The constructor replaces this with the caller's array as given, so passing null args leaves
	 * it null.
	 */
	private Object[] mArgs = new Object[0];
	
	private MDXException() {
		super();
	}
	
	/**
	 * Stores the raw fault code and picks the message key from it; the switch works because every
	 * code is a compile-time constant. An unlisted code gets the MDX_UNKNOWN_ERROR key, while
	 * getFaultCode still returns the code passed in: a plain 7 gives that key and fault code 7.
	 */
	public MDXException(int pFaultCode,  Object[] args) {
		super();
		faultCode = pFaultCode;
		switch (pFaultCode) {
		case MDX_FAULTCODE_UNKNOWN_ERROR:
			msgid = "MDX_UNKNOWN_ERROR";
			break;
		case MDXXMLA_FAULTCODE_DUPLICATE_RESTRICTION:
			msgid = "MDXXMLA_DUPLICATE_RESTRICTION"; 
			break;
		case MDXXMLA_FAULTCODE_INVALID_RESTRICTION : 
			msgid = "MDXXMLA_INVALID_RESTRICTION"; 
			break;
		case MDXXMLA_FAULTCODE_INVALID_REQUEST_TYPE :
			msgid = "MDXXMLA_INVALID_REQUEST_TYPE";
			break;
		case MDXXMLA_FAULTCODE_INVALID_PROPERTY :
			msgid = "MDXXMLA_INVALID_PROPERTY";
			break;
		case MDXXMLA_FAULTCODE_DUPLICATE_PROPERTY :
			msgid = "MDXXMLA_DUPLICATE_PROPERTY";
			break;
		case MDXXMLA_FAULTCODE_INVALID_PROPERTY_VALUE :
			msgid = "MDXXMLA_INVALID_PROPERTY_VALUE";
			break;
		case MDXXMLA_FAULTCODE_SESSION_HEADER_NOT_FOUND :
			msgid = "MDXXMLA_SESSION_HEADER_NOT_FOUND";
			break;
		case MDXXMLA_FAULTCODE_MORE_THAN_ONE_SESSION_HEADER :
			msgid = "MDXXMLA_MORE_THAN_ONE_SESSION_HEADER";
			break;
		case MDXXMLA_FAULTCODE_INVALID_SESSION_HEADER :
			msgid = "MDXXMLA_INVALID_SESSION_HEADER";
			break;
		case MDXXMLA_FAULTCODE_PARSE_ERROR :
			msgid = "MDXXMLA_PARSE_ERROR";
			break;
		case MDXAPI_FAULTCODE_INTERNAL_ERROR:
			msgid = "MDXAPI_INTERNAL_ERROR";
			break;
		case MDXAPI_FAULTCODE_NOT_CUBING_ENGINE_DATASOURCE:
			msgid = "MDXAPI_NOT_CUBING_ENGINE_DATASOURCE";
			break;
		case MDXAPI_FAULTCODE_UNKNOWN_ERROR:
			msgid = "MDXAPI_UNKNOWN_ERROR";
			break;
		case MDXAPI_FAULTCODE_SERVER_ERROR:
			msgid = "MDXAPI_SERVER_ERROR";
			break;
		case MDXAPI_FAULTCODE_CANT_GET_DATASOURCES:
			msgid = "MDXAPI_CANT_GET_DATASOURCES";
			break;
		case MDXAPI_FAULTCODE_NOT_A_CALULATED_MEMBER:
			msgid = "MDXAPI_NOT_A_CALULATED_MEMBER";
			break;
		case MDXAPI_FAULTCODE_STALE_CUBE_HANDLE:
			msgid = "MDXAPI_STALE_CUBE_HANDLE";
			break;
		case MDXAPI_FAULTCODE_NO_SUCH_CUBE_METADATA_OBJECT:
			msgid = "MDXAPI_NO_SUCH_CUBE_METADATA_OBJECT";
			break;
		case MDXAPI_FAULTCODE_CLOSED_CONNECTION:
			msgid = "MDXAPI_CLOSED_CONNECTION";
			break;
		case MDXAPI_FAULTCODE_CLOSED_RESULTSET:
			msgid = "MDXAPI_CLOSED_RESULTSET";
			break;
		case MDXAPI_FAULTCODE_CLOSED_STATEMENT:
			msgid = "MDXAPI_CLOSED_STATEMENT";
			break;						
		case MDXAPI_FAULTCODE_INVALID_LOCATION_OR_ORDINAL:
			msgid = "MDXAPI_INVALID_LOCATION_OR_ORDINAL";
			break;
		case MDXAPI_FAULTCODE_INVALID_METADATA_OBJECT_NAME:
			msgid = "MDXAPI_INVALID_METADATA_OBJECT_NAME";
			break;
		case MDXAPI_FAULTCODE_STMT_RESULTSET_OPEN:
			msgid = "MDXAPI_STMT_RESULTSET_OPEN";
			break;
		case MDXAPI_FAULTCODE_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET:
			msgid = "MDXAPI_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET";
			break;
		case MDXAPI_FAULTCODE_CUBE_NOT_RUNNING:
			msgid = "MDXAPI_CUBE_NOT_RUNNING";
			break;
		case MDXAPI_AUTH_ERROR:
			msgid = "MDXAPI_AUTH_ERROR";
			break;
		case MDXAPI_AUTH_NO_CUBES:
			msgid = "MDXAPI_AUTH_NO_CUBES";
			break;
		case MDXAPI_AUTH_NO_USER:
			msgid = "MDXAPI_AUTH_NO_USER";
			break;
		default:
			msgid = "MDX_UNKNOWN_ERROR";
		}
		mArgs = args;
	}
	
	
	
	public int getFaultCode() {
		return faultCode;
	}
	
	/**
	 * Routes through the localized form, so getMessage and getLocalizedMessage return the same
	 * text, built by MDXMessage from msgid and mArgs with a null locale.
	 */
	public String getMessage() {
		return getLocalizedMessage();
	}
	
	public String getLocalizedMessage() {
		return MDXMessage.getFormattedString(null, msgid, mArgs);
	}
	
	/**
	 * Same formatting of msgid and mArgs, but with a locale chosen by the caller.
	 */
	public String getLocalizedMessage(Locale locale) {
		return MDXMessage.getFormattedString(locale, msgid, mArgs);
	}
	
	/**
	 * When the wrapped exception has no localized message, its class name is used instead, so the
	 * single argument is never null. The exception itself must be non-null because it is
	 * dereferenced.
	 */
	public static class InternalError extends MDXException {

		public InternalError(Exception e) {
			super(MDXAPI_FAULTCODE_INTERNAL_ERROR,	
					new Object[] {e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getName()});
		}
		
	}
	
	/**
	 * Passes the wrapped exception's localized message as is, with no class-name fallback, so the
	 * argument may be null.
	 */
	public static class NotACubingEngineDataSource extends MDXException {
		
		public NotACubingEngineDataSource(Exception e) {
			super(MDXAPI_FAULTCODE_NOT_CUBING_ENGINE_DATASOURCE,	
					new Object[] {e.getLocalizedMessage()});
		}
	}

	/**
	 * Same class-name fallback as InternalError, but under the API unknown-error code rather than
	 * MDX_FAULTCODE_UNKNOWN_ERROR, so it gets the MDXAPI_UNKNOWN_ERROR key.
	 */
	public static class UnknownError extends MDXException {
		
		public UnknownError(Exception e) {
			super(MDXAPI_FAULTCODE_UNKNOWN_ERROR,	
					new Object[] {e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getName()});
		}
	}
	
	public static class ServerError extends MDXException {
		public ServerError(int eCode, String eMsg) {
			super(MDXAPI_FAULTCODE_SERVER_ERROR,	
					new Object[] {eMsg});
		
		}
	}

	public static class CannotGetDataSources extends MDXException {
		public CannotGetDataSources() {
			super(MDXAPI_FAULTCODE_CANT_GET_DATASOURCES,	
					mEmptyArgs);
		}
	}

	public static class NotACalculatedMember extends MDXException {
		public NotACalculatedMember(String memberName) {
			super(MDXAPI_FAULTCODE_NOT_A_CALULATED_MEMBER,	
					new Object[] {memberName});
		}
	}

	/**
	 * Raised under the stale cube handle code, with the cube name as its only argument.
	 */
	public static class OldCubeVersion extends MDXException {
		public OldCubeVersion(String cubeName) {
			super(MDXAPI_FAULTCODE_STALE_CUBE_HANDLE,	
					new Object[] {cubeName});
		}
	}

	public static class NoSuchMetadataObject extends MDXException {
		public NoSuchMetadataObject(String name) {
			super(MDXAPI_FAULTCODE_NO_SUCH_CUBE_METADATA_OBJECT,	
					new Object[] {name});
		}
	}
	
	public static class ClosedConnection extends MDXException {
		public ClosedConnection() {
			super(MDXAPI_FAULTCODE_CLOSED_CONNECTION,	
					mEmptyArgs);
		}
	}
	
	/**
	 * Builds a fresh empty array instead of using the shared one; either way the message sees no
	 * arguments.
	 */
	public static class ClosedResultSet extends MDXException {
		public ClosedResultSet() {
			super(MDXAPI_FAULTCODE_CLOSED_RESULTSET,	
					new Object[]{});
		}
	}
	
	public static class ClosedStatement extends MDXException {
		/**
		 * The statement id is the only message argument, as it is for StatementResultSetIsOpen
		 * below.
		 */
		public ClosedStatement(String stmtID) {
			super(MDXAPI_FAULTCODE_CLOSED_STATEMENT,
					new Object[] {stmtID});
		}
	}
	
	public static class InvalidLocationOrOrdinal extends MDXException {
		public InvalidLocationOrOrdinal() {
			super(MDXAPI_FAULTCODE_INVALID_LOCATION_OR_ORDINAL,	
					mEmptyArgs);
		}
	}
	
	public static class IllegalMetadataObjectName extends MDXException {
		public IllegalMetadataObjectName(String name) {
			super(MDXAPI_FAULTCODE_INVALID_METADATA_OBJECT_NAME,	
					new Object[] {name});		
		}
	}
	
	public static class StatementResultSetIsOpen extends MDXException {
		public StatementResultSetIsOpen(String stmtID) {
			super(MDXAPI_FAULTCODE_STMT_RESULTSET_OPEN,	
					new Object[] {stmtID});
		}
	}
	
	/**
	 * Signals that a drillthrough result set has no more rows; no arguments are passed.
	 */
	public static class EndOfRowsException extends MDXException {
		public EndOfRowsException() {
			super(MDXAPI_FAULTCODE_END_OF_ROWS_FOR_DRILLTHROUGH_RESULTSET,	
					mEmptyArgs);
		}
	}
	
	public static class CubeNotRunningException extends MDXException {
		public CubeNotRunningException(String name) {
			super(MDXAPI_FAULTCODE_CUBE_NOT_RUNNING,	
					new Object[] {name});
		}
	}
	
	/**
	 * The three authentication failures each pass only the user id and differ only in fault code
	 * and message key.
	 */
	public static class AuthenticationFailure extends MDXException {
		public AuthenticationFailure(String uid) {
			super(MDXAPI_AUTH_ERROR,	
					new Object[] {uid});
		}
	}
	
	public static class NoCubeAuthenticatorFound extends MDXException {
		public NoCubeAuthenticatorFound(String uid) {
			super(MDXAPI_AUTH_NO_CUBES,	
					new Object[] {uid});
		}
	}
	
	public static class InvalidUserIdFormat extends MDXException {
		public InvalidUserIdFormat(String uid) {
			super(MDXAPI_AUTH_NO_USER,	
					new Object[] {uid});
		}
	}
	
  /**
   * Keeps its own copy of the fault code, set from the same value given to the superclass, so
   * getFaultCode returns the same number through either class. Every XML/A subclass below goes
   * through this constructor.
   */
  public static class XMLAException extends MDXException {
    private int faultCode;
    
    public XMLAException(int faultCode, Object[] params) {
      super(faultCode, params);
      this.faultCode = faultCode;
    }
    
    public int getFaultCode() {
      return this.faultCode;
    }
  }
  
  public static class XMLADuplicateRestriction extends XMLAException {
    public XMLADuplicateRestriction(String restrictionName) {
      super(MDXXMLA_FAULTCODE_DUPLICATE_RESTRICTION,  
          new Object[] {restrictionName});
    }
  }
  
  public static class XMLAInvalidRestriction extends XMLAException {
    /**
     * The rowset name comes first and the restriction name second, which is the order MDXMessage
     * receives them in.
     */
    public XMLAInvalidRestriction(String rowsetName, String restrictionName) {
      super(MDXXMLA_FAULTCODE_INVALID_RESTRICTION,  
          new Object[] {rowsetName, restrictionName});
    }
  }
  
  public static class XMLAInvalidRequestType extends XMLAException {
    public XMLAInvalidRequestType(String requestType) {
      super(MDXXMLA_FAULTCODE_INVALID_REQUEST_TYPE,  
          new Object[] {requestType});
    }
  }
  
  public static class XMLAInvalidProperty extends XMLAException {
    public XMLAInvalidProperty(String propertyName) {
      super(MDXXMLA_FAULTCODE_INVALID_PROPERTY,  
          new Object[] {propertyName});
    }
  }
  
  public static class XMLADuplicateProperty extends XMLAException {
    public XMLADuplicateProperty(String propertyName) {
      super(MDXXMLA_FAULTCODE_DUPLICATE_PROPERTY,  
          new Object[] {propertyName});
    }
  }
  
  public static class XMLAInvalidPropertyValue extends XMLAException {
    /**
     * propertyValue is typed as Object, so non-string values reach the message formatter unchanged
     * after the property name.
     */
    public XMLAInvalidPropertyValue(String propertyName, Object propertyValue) {
      super(MDXXMLA_FAULTCODE_INVALID_PROPERTY_VALUE,  
          new Object[] {propertyName, propertyValue});
    }
  }
  
  /**
   * Neither session-header-count fault takes arguments, so both pass the shared empty array.
   */
  public static class XMLASessionHeaderNotFound extends XMLAException {
    public XMLASessionHeaderNotFound() {
      super(MDXXMLA_FAULTCODE_SESSION_HEADER_NOT_FOUND,  
          mEmptyArgs);
    }
  }
  
  public static class XMLAMoreThanOneSessionHeader extends XMLAException {
    public XMLAMoreThanOneSessionHeader() {
      super(MDXXMLA_FAULTCODE_MORE_THAN_ONE_SESSION_HEADER,  
          mEmptyArgs);
    }
  }
  
  public static class XMLAInvalidSessionHeader extends XMLAException {
    public XMLAInvalidSessionHeader(String sessionHeader) {
      super(MDXXMLA_FAULTCODE_INVALID_SESSION_HEADER,  
          new Object[] {sessionHeader});
    }
  }
  
  public static class XMLAParserError extends XMLAException {
    /**
     * The expected text comes first and the actual text second in the argument array.
     */
    public XMLAParserError(String expected, String actual) {
      super(MDXXMLA_FAULTCODE_PARSE_ERROR,
          new Object[] {expected, actual});
    }
  }


	
}
