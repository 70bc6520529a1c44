package com.ibm.cubeservices.mdx.protocol;

/**
 * Message used to pass information regarding nonspecific error situations.
 */
public class ErrorMessage extends Message {

    /// Invalid message, consequence of protocol error.
    public static final int ERR_INVALID_MESSAGE         = -100;
    /// Unexpected exception occurred.
    public static final int ERR_UNEXPECTED_EXCEPTION    = -101;
    /// Message not implemented.
    public static final int ERR_NOT_IMPLEMENTED         = -102;
    /// Active connections exist.
    public static final int ERR_ACTIVE_CONNECTIONS      = -103;
    /// Cannot find the cube.
    public static final int ERR_NO_SUCH_CUBE            = -104;
    /// Error authenticating.
    public static final int ERR_AUTHENTICATION          = -105;
    /// Could not refresh security.
    public static final int ERR_SEC_REFRESH             = -106;
    /// Invalid Message format.
    public static final int ERR_INVALID_MSG_FMT         = -107;
    /// Canceled Session.
    public static final int ERR_CANCEL_SESSION          = -108;
    /// CS not yet ready.
    public static final int ERR_CS_NOT_READY            = -109;
    
    /// Error code
    int errorCode;
    
    /// Message describing the situation.
    String errorMsg;

    /**	Default constructor, creates an uninitialized <code>ErrorMessage</code> object
     */
	public ErrorMessage() {}
	
	/**	Creates a new error type <code>ErrorMessage</code> with error code <code>ERR_UNEXPECTED_EXCEPTION</code>,
	 * 		constructing a message from the base exception
	 * @param <code>e</code>			Base exception which caused the error
	 */
	public ErrorMessage(Exception e){
		// -1 is the message type shared by all error messages.
		super((byte) -1);
		
		errorCode	= ERR_UNEXPECTED_EXCEPTION;
		// Exceptions without a message fall back to their class text plus the top stack frame, so
		// the message is never empty for such cases.
		errorMsg	= e.getMessage();
		if (errorMsg == null) {
			errorMsg = e.toString();
			StackTraceElement[] stack = e.getStackTrace();
			if (stack != null && stack.length > 0)
				errorMsg += ": " + stack[0].toString();
		}
	}

	/**	Creates a new error type <code>ErrorMessage</code>, with the specified error code
	 * 		and definition
	 * @param <code>ec</code>			Error code
	 * @param <code>emsg</code>			Error message
	 */
	public ErrorMessage(int ec, String emsg){
		super((byte) -1);
		
		errorCode = ec;
		errorMsg = emsg;
	}


	/* (non-Javadoc)
	 * @see com.ibm.cubeservices.mdx.protocol.Message#unpack()
	 */
	void unpack() throws Exception {
		// Order must match pack: code first, then text.
		errorCode = readInt();
		errorMsg = readString();
	}


	/* (non-Javadoc)
	 * @see com.ibm.cubeservices.mdx.protocol.Message#pack()
	 */
	void pack() throws Exception {
		writeInt(errorCode);
		writeString(errorMsg);
	}

	/**	Returns the error code in this <code>ErrorMessage</code> object
	 * @return the error code
	 */
	public int getErrorCode(){
		// One of the ERR_ constants when built from an exception; otherwise whatever code was
		// supplied or received.
		return errorCode;
	}

	/**	Returns the error message in this <code>ErrorMessage</code> object
	 * @return	the <code>String</code> describing the error
	 */
	public String getMessage(){
		return errorMsg;
	}
	

}
