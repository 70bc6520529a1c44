/*
 * Runtime exception for the TM1 provider, with static helpers that turn TM1 API failures into
 * exceptions the rest of the query layer handles. Each constructor pairs a ParamN key with exactly
 * N arguments, with or without a cause. wrap avoids wrapping a TM1ProviderException twice, while
 * convert and convertConnectionError switch on the TM1Exception's error code. Callers write "throw
 * convert(e)", but for an invalid server connection both converters throw
 * InvalidConnectionException themselves rather than returning it.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.api.query.OperationCanceledException;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.connection.InvalidConnectionException;
import com.ibm.cognos.aurora.qls.query.provider.connection.InvalidCredentialsException;
import com.ibm.norbevia.tm1.ErrorCode;
import com.ibm.norbevia.tm1.TM1Exception;

public class TM1ProviderException extends QLSRuntimeException {
	/** Base generic TM1 exception class */

	private static final long serialVersionUID = 1L;

	/**
	 * The key's ParamN type fixes the argument count, so a key with the wrong number of parameters
	 * does not compile here.
	 */
	public TM1ProviderException(IMessageKey.Param0 messageKey)  {
        super(messageKey);
    }

    public TM1ProviderException(IMessageKey.Param1 messageKey, Object par1)  {
        super(messageKey, par1);
    }

    public TM1ProviderException(IMessageKey.Param2 messageKey, Object par1, Object par2)  {
        super(messageKey, par1, par2);
    }

    public TM1ProviderException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3)  {
        super(messageKey, par1, par2, par3);
    }

    public TM1ProviderException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4)  {
        super(messageKey, par1, par2, par3, par4);
    }

    public TM1ProviderException(IMessageKey.Param5 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5)  {
        super(messageKey, par1, par2, par3, par4, par5);
    }

    public TM1ProviderException(IMessageKey.Param6 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6)  {
        super(messageKey, par1, par2, par3, par4, par5, par6);
    }
    
    /**
     * Overloads taking a cause place it before the message parameters.
     */
    public TM1ProviderException(IMessageKey.Param0 messageKey, Throwable aCause)  {
        super(messageKey, aCause);
    }

    public TM1ProviderException(IMessageKey.Param1 messageKey, Throwable aCause, Object par1)  {
        super(messageKey, aCause, par1);
    }

    public TM1ProviderException(IMessageKey.Param2 messageKey, Throwable aCause, Object par1, Object par2)  {
        super(messageKey, aCause, par1, par2);
    }

    public TM1ProviderException(IMessageKey.Param3 messageKey, Throwable aCause, Object par1, Object par2, Object par3)  {
        super(messageKey, aCause, par1, par2, par3);
    }

    public TM1ProviderException(IMessageKey.Param4 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4)  {
        super(messageKey, aCause, par1, par2, par3, par4);
    }

    public TM1ProviderException(IMessageKey.Param5 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5)  {
        super(messageKey, aCause, par1, par2, par3, par4, par5);
    }

    public TM1ProviderException(IMessageKey.Param6 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
        super(messageKey, aCause, par1, par2, par3, par4, par5, par6);
    }
    
    /**
     * @param e The exception to wrap or return.
     * @return A TM1 provider exception wrapping the cause exception, or the
     *         cause exception if it is already a TM1 provider exception.
     */
    public static RuntimeException wrap(Throwable e) {
        // A null key makes the two-argument wrap fall back to the generic internal error key.
        return wrap(null, e);
    }
    
    /**
     * @param key The message key to use if the exception needs to be wrapped.
     * @param e The exception to wrap or return.
     * @return A TM1 provider exception wrapping the cause exception, or the
     *         cause exception if it is already a TM1 provider exception.
     */
    public static RuntimeException wrap(IMessageKey.Param0 key, Throwable e) {
        // An existing TM1ProviderException comes back unchanged, so its original key and
        // parameters survive repeated wrapping.
        if (e instanceof TM1ProviderException) {
            return (TM1ProviderException) e;
        }
        if (key == null) {
            // For example, wrapping an IllegalStateException with no key gives a
            // TM1ProviderException keyed GEN_FoundInternalError with that exception as its cause.
            return new TM1ProviderException(CoreMessageKeys.GEN_FoundInternalError, e);
        }
        return new TM1ProviderException(key, e);
    }
    
    /**
     * Maps a TM1 API error to a runtime exception for the caller to throw; every
     * TM1ProviderException it builds keeps the TM1Exception as its cause and passes the error code
     * name and message as parameters.
     */
    public static RuntimeException convert(TM1Exception error) {
    	ErrorCode errCode = error.getErrorCode();
        String message = error.getMessage();
    	
    	switch(errCode) {
    	
        // Any of the three initialization failures becomes API_InitializationError.
        case CAMDllLoadFailed:
        case CannotInitializeAPI:
        case JavaAPIInitializationFailed:
        	return new TM1ProviderException(TM1MessageKeys.API_InitializationError, error, errCode.toString(), message);
        	
        case SystemServerConnectionInvalid:
        	// Thrown here rather than returned, so the caller's own throw statement is not reached
        	// for this code.
        	throw new InvalidConnectionException(error);
        	
        case SystemServerOperationCanceled:
        	// A server-side cancel becomes OperationCanceledException, with no cause attached.
        	return new OperationCanceledException();
        
        default:
        	return new TM1ProviderException(TM1MessageKeys.API_GenericError, error, errCode.toString(), message);
    	}
    }
    
    /**
     * Like convert, but for errors raised while connecting; adminHost and serverName are only used
     * in the server-not-found and fallback cases.
     */
    public static RuntimeException convertConnectionError(TM1Exception error, String adminHost, String serverName) {
    	
    	ErrorCode errCode = error.getErrorCode();
    	
    	switch (errCode) {
    	
    	case SystemServerConnectionInvalid:
    		throw new InvalidConnectionException(error);

    	case SystemServerOperationCanceled:
    		return new OperationCanceledException();
    		
		// A client not found, an invalid password or a failed client connect are all treated as
		// bad credentials.
		case SystemServerClientNotFound:
		case SystemServerClientPasswordInvalid:
		case SystemServerClientConnectFailed:
			return new InvalidCredentialsException(error);
			
		case SystemServerClientExceedMaxLogonNumber:
			return new TM1ProviderException(TM1MessageKeys.CON_ExceedMaxLogonNumber, error);
			
		case SystemServerClientPasswordExpired:
			return new TM1ProviderException(TM1MessageKeys.CON_PasswordExpired, error);
			
		case SystemServerIncompatibleVersion:
			return new TM1ProviderException(TM1MessageKeys.CON_IncompatibleServerVersion, error);
			
		case SystemServerNotFound:
			// For example, an unknown server yields CON_ServerNotFound with the admin host and
			// server name as its two parameters.
			return new TM1ProviderException(TM1MessageKeys.CON_ServerNotFound, error, adminHost, serverName);
			
		default:
			// Any other code becomes CON_GenericError with the code name, admin host and server
			// name.
			return new TM1ProviderException(TM1MessageKeys.CON_GenericError, error, errCode.toString(), adminHost, serverName);
    	}
    }

}
