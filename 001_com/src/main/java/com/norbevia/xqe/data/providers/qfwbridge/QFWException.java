package com.norbevia.xqe.data.providers.qfwbridge;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.LinkedList;
import java.util.List;

/**
 * QFWException is thrown when a native C++ exception is
 * encountered while a JNI call is made to the native implementation
 * of QFW in the QFWBridge.
 * 
 */
public final class QFWException extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;

    // Error details
    private final String mThrowableName;
    private final String mErrorCode;
    private final int mSeverity;
    private final String mDOM;
    private final String mNativeTrace;
    /**
     * Not final, unlike the other fields; only the constructors assign it.
     */
    private boolean isLogonFailure;

    // Internal
    private static final List<String> LOGON_FAILURE_CODES = new LinkedList<String>();
    /**
     * Codes are matched as substrings of the detail message by isLogonFailure, so native errors
     * carrying them count as logon failures even without the flag.
     */
    static
    {
        LOGON_FAILURE_CODES.add("SystemServerClientNotFound");
        LOGON_FAILURE_CODES.add("SystemServerClientPasswordInvalid");
    }

    /**
     * Internal constructor used to return logon failure info
     * @param isLogonFailure whether this is a logon failure
     */
    public QFWException(boolean isLogonFailure)
    {
        // The detail message is empty, so getDetailMessage returns "" and only the flag can mark
        // this exception as a logon failure.
        super(XQEMessageKeys.EXE_QFWBridgeError, "");
        this.mThrowableName = null;
        this.mErrorCode = null;
        this.mSeverity = 0;
        this.mDOM = null;
        this.mNativeTrace = null;
        this.isLogonFailure = isLogonFailure;
    }
    
    /**
     * Constructs a QFWException.
     * @param throwableName Exception name
     * @param errorCode Error code
     * @param severity Error severity
     * @param message Error detail
     * @param dom QFW error DOM
     * @param nativeTrace Native trace
     */
    public QFWException(String throwableName, String errorCode, int severity, String message, String dom, String nativeTrace)
    {
        super(XQEMessageKeys.EXE_QFWBridgeError, message);
        this.mThrowableName = throwableName;
        this.mErrorCode = errorCode;
        this.mSeverity = severity;
        this.mDOM = dom;
        this.mNativeTrace = nativeTrace;
        this.isLogonFailure = false;
    }

    /**
     * Returns the exception name
     * @return Exception name
     */
    public String getThrowableName()
    {
        return mThrowableName;
    }

    /**
     * Returns the native trace.
     *
     * @return The native trace.
     */
    public String getNativeTrace()
    {
        return mNativeTrace;
    }

    /**
     * Returns the severity of the exception
     * @return The severity of the exception
     */
    public int getSeverity()
    {
        return mSeverity;
    }

    /**
     * Returns the error code of the exception
     * @return The error code of the exception
     */
    public String getErrorCode()
    {
        return mErrorCode;
    }


    /**
     * @return error DOM
     */
    public String getDOM()
    {
        return mDOM;
    }
    
    /**
     * Returns whether exception is logon failure or not.
     * @return boolean that indicates if it is logon failure exception.
     */
    public boolean isLogonFailure()
    {
        // Logon failure: flagged explicitly, or the detail message contains SystemServerClientNotFound or SystemServerClientPasswordInvalid.
        if (isLogonFailure)
        {
            return true;
        }
        // This is reached only when the flag is false, for example an exception built from native
        // error details whose message text names one of the codes.
        String msg = getDetailMessage();
        if (msg != null)
        {
            for (String code : LOGON_FAILURE_CODES)
            {
                if (msg.contains(code))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the low level detailed message about the exception.
     * NOT user friendly text like the base class getMessage!
     * @return the low level detailed message about the exception.
     */
    public String getDetailMessage( )
    {
        // Returns "" when there are no arguments. The first argument is cast to String, so it is
        // expected to hold the message passed to the constructor.
        String ans = "";
        Object[] arguments = getArguments();
        if ( (null != arguments) && (arguments.length > 0) )
            ans = (String) arguments[0];
        return ans;
    }

    /** Returns a log appropriate string for the exception
     */
    public String getLogString()
    {
        final StringBuilder buffer = new StringBuilder();
        
        // Empty or null fields are omitted, but the message line is always written, even when it
        // is "".
        buffer.append("QFWException: \n");
        
        if ( ( null != mThrowableName) && (mThrowableName.length() > 0) )
        {
            buffer.append("throwableName=").append(mThrowableName).append('\n');
        }
        if ((null != mErrorCode) && (mErrorCode.length() > 0))
        {
            buffer.append("errorCode=").append(mErrorCode).append('\n');
        }
        if ((null != mDOM) && (mDOM.length() > 0))
        {
            buffer.append("DOM=").append(mDOM).append('\n');
        }
        buffer.append("message=").append( getDetailMessage() ).append('\n');
        if ((null != mNativeTrace) && (mNativeTrace.length() > 0))
        {
            buffer.append("nativeTrace=").append(mNativeTrace).append('\n');
        }

        return buffer.toString();
    }

}
