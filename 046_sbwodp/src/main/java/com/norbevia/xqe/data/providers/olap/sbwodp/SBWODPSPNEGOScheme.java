package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.trace.LogLevel;
import com.ibm.xml.crypto.util.Base64;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthChallengeException;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Commons HttpClient auth scheme for SPNEGO (Negotiate). The token field carries state between
 * rounds: an empty array before the first round, null after a failure, and the last output token
 * otherwise.
 */
public final class SBWODPSPNEGOScheme implements AuthScheme
{
	private GSSContext ctxGSS = null; //Reference to the GSS security context
	byte[] baToken = new byte[0]; //Contains returned Token from Negotiate session handshake


	private static final String PREFIX						= "SPNEGOScheme: ";
	private static final String FORWARD_SLASH               = "/";
	private static final String SPNEGO_MECH_OID				= "1.3.6.1.5.5.2"; // SPNEGO mechanism OID
	private static final String SPN_SERVICE_CLASS			= "HTTP"; // SPN service class
	private static final String SPNEGO_MECH_NAME			= "Negotiate"; // Name of mechanism
	private static final String SPNEGO_RESPONSE_PREFIX		= "Negotiate "; // String prepended to SPNEGO client response
	private static final String RIGHT_BRACKET               = ")"; // Right bracket
	private static final int THIRTY              			= 30;
	
	/*-----------------------------------------------------------
	 | GetState
	 |   Return internal state
	 +----------------------------------------------------------*/
	private int getState()
	{
		// State 0 means no GSS context yet, -1 means a failed round (token nulled), 1 means a
		// context exists with a usable token.
		if( ctxGSS == null )
			return 0;
		else if( baToken  == null )
			return -1;
		else
			return 1;
}

	/*-----------------------------------------------------------
	 | createGSSContext
	 |   Get GSS manager,get service name and set gss security context
	 +----------------------------------------------------------*/

	protected void createGSSContext( String sTargetServiceHost )
	throws GSSException
	{
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE,  PREFIX +" ENTER CreateGSSContext() for target host "  + sTargetServiceHost);
		// create the SPNEGO OID
		Oid spnegoMechOid = new Oid( SPNEGO_MECH_OID );
		// intialize the GSSManager
		GSSManager mgrGSS = GSSManager.getInstance( );
		// get the GSSName
		GSSName nameGSS = mgrGSS.createName( SPN_SERVICE_CLASS + FORWARD_SLASH + sTargetServiceHost, null );

		// create the new security context
		ctxGSS =  mgrGSS.createContext(nameGSS, spnegoMechOid, null, GSSContext.INDEFINITE_LIFETIME );
		
		// Request mutual authentication
		ctxGSS.requestMutualAuth( true );
		// Request delegation
		ctxGSS.requestCredDeleg( true );
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE,  PREFIX +" EXIT CreateGSSContext() - created GSSContext for MechName:"  + nameGSS);
	} // CreateGSSContext

	/*-----------------------------------------------------------
	 | Constructor
	 |   Null Object Pattern - do not call unless you plan to
	 |   supply a SPNEGO challenge later
	 +----------------------------------------------------------*/
	public SBWODPSPNEGOScheme( ){
		ctxGSS = null;
	} // Constructor without inbound challenge

	/*-----------------------------------------------------------
	 | Constructor
	 |   Initialize GSSContext and Token
	 |   Same as calling <empty>.processChallenge(<challenge>)
	 +----------------------------------------------------------*/
	public SBWODPSPNEGOScheme( String sChallenge ){
		ctxGSS = null;
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE,  PREFIX + " ENTER SPNEGOScheme(" + sChallenge + ")");
		processChallenge( sChallenge ); // Set initial baToken value
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE,  PREFIX + " EXIT SPNEGOScheme(challenge)") ;
	} // Constructor with inbound challenge

	/*-----------------------------------------------------------
	 | processChallenge
	 |   Basic check and setup of token and ctx based on challenge
	 |   String
	 +----------------------------------------------------------*/
	public void processChallenge( String sChallenge ){
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE,  PREFIX+ " ENTER processChallenge(" + sChallenge + ")");

		// Only challenges starting with "Negotiate" are handled; anything else leaves the current
		// token untouched.
		if( sChallenge.startsWith(SPNEGO_MECH_NAME )){
			// Initialize the WWW-Authenticate buffer for negotiation
		 
			if( sChallenge.startsWith(SPNEGO_RESPONSE_PREFIX ) ){
			 
				Base64 b64Decoder = new Base64();
				// Skips "Negotiate" plus the following space; for "Negotiate YIIB..." the decoded
				// bytes of "YIIB..." become the next input token.
				baToken = b64Decoder.decode( (sChallenge.substring(SPNEGO_MECH_NAME.length() + 1)).getBytes() );
			} else {
				// Just negotiating, empty token like constructor
				baToken = new byte[0];
			}
			// This logs the array's identity string, not its contents.
			SBWODPLog.getLogger("Connection").log ( LogLevel.TRACE,  PREFIX + " EXIT processChallenge(), token=" + baToken.toString());
		} else {
			// Not a SPNEGO challenge, do nothing
			SBWODPLog.getLogger("Connection").log( LogLevel.TRACE, PREFIX + " EXIT processChallenge() - No SPNEGO Challenge , ignoring");
 		}
	} // ProcessChallenge

	/*-----------------------------------------------------------
	 | isComplete
	 |   Basic state checking based on getState() int return code
	 |   explicitly NOT Pseudo-Polymorphic - don't use state as
	 |   based on literals or variables set by other methods
	 +----------------------------------------------------------*/
	public boolean isComplete(){
		
		// A failed handshake or an established context ends the exchange, so HttpClient stops
		// handing further challenges to this scheme.
		boolean bContinue = getState() < 0 || (getState() > 0 && ctxGSS.isEstablished());
		SBWODPLog.getLogger("Connection").log (  LogLevel.TRACE,  PREFIX + " IsComplete: " + bContinue);
		return bContinue; 
	} // isComplete

	/*-----------------------------------------------------------
	 | getSchemeName
	 |   Return "Negotiate" string
	 +----------------------------------------------------------*/
	public String getSchemeName(){
		return  SPNEGO_MECH_NAME; 	} // IAuthenticationScheme.getSchemeName

	/*-----------------------------------------------------------
	 | getRealm
	 |   No realm is used, so return NULL
	 +----------------------------------------------------------*/
	public String getRealm(){
		return null;
	} // getRealm

	/*-----------------------------------------------------------
	 | getID
	 |   Returns the current token (as the byte array's string form)
	 |   Deprecated
	 +----------------------------------------------------------*/
	public String getID(){
		SBWODPLog.getLogger("Connection").log (LogLevel.TRACE, PREFIX +" DEPECATED CALL - getID() - returning current Token: " + baToken );
		// Like the log above, this returns the array's identity string, not the token bytes.
		return baToken == null ? "FAILED" : baToken.toString();
	} // getID

	/*-----------------------------------------------------------
	 | getParameter
	 |   Return underlying parameter - not supported
	 +----------------------------------------------------------*/
	public String getParameter( String sParamName ){
		SBWODPLog.getLogger("Connection").log ( LogLevel.TRACE, PREFIX + " getParameter(" + sParamName + ") - unsupported" );
		if (sParamName == null)
		{
			// Null is rejected to follow the AuthScheme contract; any other name gets null because
			// no parameters are kept.
			throw new IllegalArgumentException("Parameter name may not be null");
		}
		return null;
	} // getParam

	/*-----------------------------------------------------------
	 | isConnectionBased
	 |   Always true
	 +----------------------------------------------------------*/
	public boolean isConnectionBased(){
		SBWODPLog.getLogger("Connection").log (  LogLevel.TRACE,  PREFIX + " isConnectionBased() - true");
		return true;
	} // isConnectionBased

	/*-----------------------------------------------------------
	 | authenticate ( 3 param version)
	 |   Not supported - only the 2 param version is implemented
	 +----------------------------------------------------------*/
	public String authenticate( Credentials crdCredentials, String sMethod, String sUri )
											throws AuthenticationException{
		// Only the HttpMethod variant is supported, since the target host must come from the
		// method's URI.
		throw new AuthenticationException("method not supported by SPNEGO scheme");
	} // authenticate 3 param

	/*-----------------------------------------------------------
	 | authenticate ( 2 param version)
	 |   crdCredentials is not used
	 +----------------------------------------------------------*/
	public String authenticate( Credentials crdCredentials, HttpMethod method )
											throws AuthenticationException{
		SBWODPLog.getLogger("Connection").log (  LogLevel.TRACE,  PREFIX + " ENTER Authenticate(creds, method) " );

		String sOutToken, sOutAuthorization;
		try {
			try {
				// The context is created once per scheme instance, on the first round; later
				// rounds reuse it.
				if( getState() == 0 ) {
					createGSSContext( method.getURI().getHost() );
				}
			} catch (URIException exURI) {
				SBWODPLog.getLogger("Connection").log (  LogLevel.ERROR, PREFIX + " EXIT Authenticate() - Failed URI Exception" );
				// Nulling the token puts the scheme into the failed state -1.
				baToken = null;
				throw new AuthenticationException(exURI.getMessage( ));
			}

			SBWODPLog.getLogger("Connection").log (  LogLevel.TRACE, PREFIX + "   Calling GSSInitializeContext, token size: " + baToken.length );
			// The first round passes an empty token; later rounds pass the server's decoded
			// challenge token.
			baToken = ctxGSS.initSecContext( baToken, 0, baToken.length );
			SBWODPLog.getLogger("Connection").log ( LogLevel.TRACE, PREFIX + "   GSSInitializeContext token bytes returned: " + baToken.length );

		} catch (org.ietf.jgss.GSSException exGSS) {
			SBWODPLog.getLogger("Connection").log (  LogLevel.ERROR, PREFIX + "   Failed to initialize GSSContext" );
			baToken = null;
			// GSS major codes are mapped onto the HttpClient exception types so the client can
			// tell missing credentials, bad credentials and bad challenge tokens apart.
			if (exGSS.getMajor() == org.ietf.jgss.GSSException.NO_CRED) {
				throw new CredentialsNotAvailableException(exGSS.getMessage(), exGSS);
			} else if ((exGSS.getMajor() == org.ietf.jgss.GSSException.DEFECTIVE_CREDENTIAL) || (exGSS.getMajor() == org.ietf.jgss.GSSException.CREDENTIALS_EXPIRED)) {
				throw new InvalidCredentialsException(exGSS.getMessage(), exGSS);
			} else if ((exGSS.getMajor() == org.ietf.jgss.GSSException.DEFECTIVE_TOKEN) || (exGSS.getMajor() == org.ietf.jgss.GSSException.DUPLICATE_TOKEN) || (exGSS.getMajor() == org.ietf.jgss.GSSException.OLD_TOKEN)) {
				throw new AuthChallengeException(exGSS.getMessage(), exGSS);
			} else {
				throw new AuthenticationException( exGSS.getMessage() );
			}
		}

		sOutToken = Base64.encode( baToken );
		sOutAuthorization = SPNEGO_RESPONSE_PREFIX + sOutToken;
		// Only the first 30 characters are logged; a shorter header would make substring throw,
		// but the prefix alone is 10 characters and SPNEGO tokens are far longer.
		SBWODPLog.getLogger("Connection").log (  LogLevel.TRACE, PREFIX + " EXIT Authenticate - returning: \"" + sOutAuthorization.substring(0, THIRTY) + "...\"");

		return sOutAuthorization;
	} // authenticate 2 param SPNEGO

}
