/*
 * Implements HttpClient's AuthScheme for the Negotiate header exchange on top of GSS-API.
 * processChallenge Base64-decodes the token from a "Negotiate <token>" challenge into baToken. On
 * the first call, authenticate builds a GSS context for the service name HTTP/<request host>; each
 * call then feeds baToken to initSecContext and returns "Negotiate " plus the Base64 output token.
 * Progress comes from ctxGSS and baToken together: no context means not started, a null token
 * after a context exists means failed, and anything else means running. GSS failures are mapped to
 * HttpClient's credential and challenge exceptions.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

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

/********************************************************************/
/*                                                                  */
/*               SPNEGO Authentication Scheme                       */
/*                                                                  */
/* This class provides SPNEGO Authentication support for the        */
/*  BI Connector.                                                   */
/*                                                                  */
/********************************************************************/

public final class SNWODPSPNEGOScheme implements AuthScheme
{
   private GSSContext ctxGSS = null;
   /**
    * Holds the latest token, whether received or produced, and is shared between processChallenge
    * and authenticate; the initial empty array lets the first initSecContext call start without
    * input, and null marks a failed handshake.
    */
   byte[] baToken = new byte[0];

   // Messages
   private static final String PREFIX                 = "SPNEGOScheme: ";

   // Constants
   private static final String FORWARD_SLASH          = "/";
   /**
    * Passed to createContext as the mechanism, so the context negotiates through SPNEGO rather
    * than a default mechanism.
    */
   private static final String SPNEGO_MECH_OID        = "1.3.6.1.5.5.2";
   private static final String SPN_SERVICE_CLASS      = "HTTP";
   private static final String SPNEGO_MECH_NAME       = "Negotiate";
   private static final String SPNEGO_RESPONSE_PREFIX = SPNEGO_MECH_NAME + " ";
   private static final String RIGHT_BRACKET          = ")";
   private static final int    THIRTY                 = 30;
   
   /**
    * Returns 0 while no context exists, whatever baToken holds; once a context exists it returns
    * -1 if baToken is null and 1 otherwise.
    */
   private int getState()
   { 
      if (ctxGSS == null)
         // Haven't handled one yet.
         return 0;
      else
         if (baToken == null)
            // Failed
            return -1;

      // Completed
      return 1;
   }

   protected void createGSSContext(String sTargetServiceHost)
      throws GSSException
   {
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX + " ENTER CreateGSSContext() for target host " + sTargetServiceHost); //$NON-NLS-1$ //$NON-NLS-2$

      // Build up the target server's name: HTTP/[ServerHost|FQDN|IPAddress]
      final Oid spnegoMechOid = new Oid(SPNEGO_MECH_OID);

      final GSSManager mgrGSS = GSSManager.getInstance();
      
      final GSSName nameGSS = mgrGSS.createName(SPN_SERVICE_CLASS + 
         FORWARD_SLASH + sTargetServiceHost, null);

      // The null credential argument makes GSS use the caller's default initiator credentials, and
      // the context has no fixed lifetime.
      ctxGSS = mgrGSS.createContext(nameGSS, spnegoMechOid, null, GSSContext.INDEFINITE_LIFETIME);

      // Request mutual authentication and credential delegation
      ctxGSS.requestMutualAuth(true);
      // Delegation lets the server act on the user's behalf with the forwarded credentials,
      // besides the server proving its own identity.
      ctxGSS.requestCredDeleg(true);

      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX + " EXIT CreateGSSContext() - created GSSContext for MechName:" + nameGSS); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * HttpClient creates scheme instances from the class registered with AuthPolicy, which needs
    * this no-argument constructor.
    */
   public SNWODPSPNEGOScheme()
   {
   }
            
   public SNWODPSPNEGOScheme(String sChallenge)
   {
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" ENTER SPNEGOScheme("+sChallenge+")");         //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      processChallenge(sChallenge);

      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" EXIT SPNEGOScheme(challenge)");        //$NON-NLS-1$
   }

   public void processChallenge(String sChallenge)
   {
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" ENTER processChallenge("
         +sChallenge+")");     //$NON-NLS-1$ //$NON-NLS-2$    //$NON-NLS-3$

      // A challenge for another scheme is only logged, and baToken keeps its earlier value.
      if (sChallenge.startsWith(SPNEGO_MECH_NAME))
      {
         if (sChallenge.startsWith(SPNEGO_RESPONSE_PREFIX))
         {
            // Extract Base64 response contents from the message
            Base64 encoder = new Base64();
            // Skips "Negotiate" and the following space, 10 characters, before decoding. A bare
            // "Negotiate" with no space gives an empty token, which is what a first round sends.
            baToken = encoder.decode(sChallenge.substring(SPNEGO_MECH_NAME.length()+1).getBytes());
         }
         else
            baToken = new byte[0];

         SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX+" EXIT processChallenge(), token=" + baToken.toString());     //$NON-NLS-1$
      }
      else
         SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX+" EXIT processChallenge() - No SPNEGO Challenge , ignoring");     //$NON-NLS-1$      
   }   

   public boolean isComplete()
   {
      // A failed handshake or an established context ends the exchange, so HttpClient stops
      // handing further challenges to this scheme.
      boolean bContinue = getState() < 0 || (getState() > 0 && ctxGSS.isEstablished());
      // The logged value is true once the handshake has failed or the context reports it is
      // established.
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" IsComplete: " + bContinue); //$NON-NLS-1$
      return bContinue;
   }   

   public String getSchemeName()
   {
      return SPNEGO_MECH_NAME;
   }   

  
   public String getRealm()
   {
      // Not used for SPNEGO Authentication
      return null;
   }

   @Deprecated
   public String getID()
   {
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" DEPECATED CALL - getID() - " 
         + "returning current Token: " + baToken.toString()); //$NON-NLS-1$  //$NON-NLS-2$
      // Returns the byte array's default toString, not an encoded token.
      return baToken.toString();      
   }

   public String getParameter(String sParamName)
   {
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" getParameter("+
         sParamName+") - unsupported");  //$NON-NLS-1$  //$NON-NLS-2$   //$NON-NLS-3$

      // A null name is rejected; any other name gets null, since no parameters are kept.
      if (sParamName == null) {
         throw new IllegalArgumentException("Parameter name may not be null"); //$NON-NLS-1$
      }
      
      return null;
   } 
   
   /**
    * Tells HttpClient the authentication is tied to the connection, because the rounds of the
    * handshake build on the GSS context held by this instance.
    */
   public boolean isConnectionBased() {    
      SNWODPLog.getLogger("Connection").log(
         LogLevel.TRACE, PREFIX+" isConnectionBased() - true");  //$NON-NLS-1$
    
      return true;
   }   

   // This deprecated method is here to keep interface happy
   @Deprecated
   public String authenticate(
      final Credentials crdCredentials, 
      final String sMethod, 
      final String sUri)
      throws AuthenticationException
   {
      // This form receives no HttpMethod, so there is no host to build the service name from; it
      // always throws.
      throw new AuthenticationException("method not supported by SPNEGO scheme"); //$NON-NLS-1$
   }
   
   /**
    * Produces a SPNEGO authorization string 
    * based on the challenge parameters
 * @throws AuthChallengeException 
 * @throws CredentialsNotAvailableException 
 * @throws InvalidCredentialsException 
    *
    */
      public String authenticate(final Credentials crdCredentials, final HttpMethod method)
         throws AuthenticationException
      {
         SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX+" ENTER Authenticate(creds, method) ");        //$NON-NLS-1$
         final String sMechanismName = SPNEGO_MECH_NAME;
         try
         {
            try 
            {
               // The context is created only while ctxGSS is null, so later challenge rounds reuse
               // the same context.
               if (getState() == 0)
                  // First time here, create a context to use
                  createGSSContext(method.getURI().getHost());
            } 
            catch (URIException exURI) {
               SNWODPLog.getLogger("Connection").log(
                  LogLevel.ERROR,PREFIX+" EXIT Authenticate() - Failed URI Exception"); //$NON-NLS-1$
               baToken = null;
               throw new AuthenticationException(exURI.getMessage());
            }
      
            // Get the context started up, using existing token, if any
            SNWODPLog.getLogger("Connection").log(
               LogLevel.TRACE, PREFIX+"   Calling GSSInitializeContext, token size: " + baToken.length);         //$NON-NLS-1$
            
            // The output token replaces the input token, so the next processChallenge or
            // authenticate call continues from it.
            baToken = ctxGSS.initSecContext(baToken, 0, baToken.length);
            
            SNWODPLog.getLogger("Connection").log(
               LogLevel.TRACE, PREFIX+"   GSSInitializeContext token bytes returned: " + baToken.length);         //$NON-NLS-1$
         }
         catch (GSSException exGSS)
         {
            SNWODPLog.getLogger("Connection").log(
                  LogLevel.ERROR,PREFIX+"   Failed to initialize GSSContext"); //$NON-NLS-1$
            // With a context in place, a null token makes getState return -1, so isComplete
            // reports the exchange as finished.
            baToken = null;
            
            // NO_CRED becomes CredentialsNotAvailableException, defective or expired credentials
            // become InvalidCredentialsException, and defective, duplicate or old tokens become
            // AuthChallengeException.
            if (exGSS.getMajor() == GSSException.NO_CRED)
               throw new CredentialsNotAvailableException(exGSS.getMessage(), exGSS);
            else
              if (exGSS.getMajor() == GSSException.DEFECTIVE_CREDENTIAL ||
                  exGSS.getMajor() == GSSException.CREDENTIALS_EXPIRED )
                throw new InvalidCredentialsException(exGSS.getMessage(), exGSS);
              else
                if (
                    exGSS.getMajor() == GSSException.DEFECTIVE_TOKEN ||
                    exGSS.getMajor() == GSSException.DUPLICATE_TOKEN ||
                    exGSS.getMajor() == GSSException.OLD_TOKEN)
                  throw new AuthChallengeException(exGSS.getMessage(), exGSS);
                
           // Throw an AuthenticationException for any other major error code.
           throw new AuthenticationException(exGSS.getMessage());
         }
                  
         // Tokens travel in headers as Base64 text, the reverse of the decoding in
         // processChallenge.
         final String sOutToken = Base64.encode(baToken);

         /* return the result in the format that the Authorization header expects
          * i.e. SNWODPSPNEGOScheme.SPNEGO_MECH_NAME followed by the token.
          * Again, note that tokens are passed as Base64 strings and
          *  NOT as byte[]s.  See processChallenge()
          */        
         final String sOutAuthorization = sMechanismName + " " + sOutToken; //$NON-NLS-1$
         
         // Only the first thirty characters are logged. That is "Negotiate " plus twenty token
         // characters, so the full token stays out of the trace.
         SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX+" EXIT Authenticate - returning: \"" + 
            sOutAuthorization.substring(0, THIRTY) + "...\"");         //$NON-NLS-1$   //$NON-NLS-2$     //$NON-NLS-3$

         return sOutAuthorization;
      }
}
