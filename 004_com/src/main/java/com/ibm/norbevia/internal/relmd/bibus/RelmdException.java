/*
 * Defines an unchecked exception that carries an error type (client or server), an error code and
 * optional message arguments. Every convenience constructor funnels into the four-argument one.
 * The message is always the code's name. The arguments are kept for callers to format elsewhere.
 */
package com.ibm.norbevia.internal.relmd.bibus;

public class RelmdException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public enum EErrorType {
		client, server
	}
	
	public enum EErrorCode {
		x,
		y,
		commandNotFound,
		capabilityCheckFailed,

		ambiguousDataSourceConnections,
		dataSourceConnectionNotFound,
		invalidConnectionString,
		invalidDriverClass,
		missingEncryptedSignonCredentials,
		insufficentCapabilities,
		invalidDataSourceType,
		jdbcDriverNotFound,
		sqlExecutionError,
		jdbcSQLException,
		
		invalidCredentials,
		ambiguousDataSourceCredentials,
		jdbcDriverVersionIsNotSupported,
		databaseServerVersionIsNotSupported,
		invalidDriverLocation,
		
		jcamInitError,
		jcamDelegationError,
		jcamKeytabFileMissing,
		jcamNorbeviaConfigError,
		jcamDqmPrincipalMissing,
		
		camCryptoError,
		
		expandMacroFailure,
		
		RESTClientFactoryGetClient,
		INTERNAL_ERROR,
		CAM_COULD_NOT_IMPERSONATE,
		CAM_COULD_NOT_REVERT,
		NATIVE_LOGON_FAILURE,
		BRIDGE_INIT_ERROR,
		UNSUPPORTED_PLATFORM,
		BRIDGE_TERM_ERROR,
		GENERAL_ERROR,
  		SSO_CONNECTION_FAILED,
  		SINGLETON_CREATION_ERROR,
  		CAM_NEGOTIATION_FAILURE
	};
	
	
	private EErrorType m_errorType;
	
	private Object[] m_args;
	
	private EErrorCode m_errorCode;

	public RelmdException(EErrorType aType, EErrorCode anErrCode)
	{
		// The cast selects the Object[] constructor with null arguments; a bare null would be
		// ambiguous among the Object, Object[] and Throwable overloads.
		this(aType, anErrCode, (String[]) null);
	}
	
	public RelmdException(EErrorType aType, EErrorCode anErrCode, Object oneArg)
	{
		// Even a null argument is wrapped, so getArgs then returns a one-element array holding
		// null, not null itself.
		this(aType, anErrCode, null, new Object[]{oneArg});
	}
	
	public RelmdException(EErrorType aType, EErrorCode anErrCode, Object firstArg, Object secondArg)
	{
		this(aType, anErrCode, null, new Object[]{firstArg,secondArg});
	}	
	
	public RelmdException(EErrorType aType, EErrorCode anErrCode, Object[] theArgs)
	{
		this(aType, anErrCode, null, theArgs);
	}
	
	public RelmdException(EErrorType aType, EErrorCode anErrCode, Throwable aCause)
	{
		this(aType, anErrCode, aCause, null);
	}
	
	public RelmdException(final EErrorType aType,
			final EErrorCode anErrCode, final Throwable aCause, final Object[] theArgs)
	{
		// anErrCode must not be null, since calling toString on it here would throw
		// NullPointerException.
		super(anErrCode.toString(), aCause );
		m_errorType = aType;
		m_args = theArgs;
		m_errorCode = anErrCode;
	}
	
	public EErrorType getErrorType()
	{
		return m_errorType;
	}
	
	public Object[] getArgs() {
		return m_args;
	}

		@Override
		public String getMessage()
		{
			return m_errorCode.toString();
		}
		
		public EErrorCode getErrorCode()
		{
			return m_errorCode;
		}
	
}
