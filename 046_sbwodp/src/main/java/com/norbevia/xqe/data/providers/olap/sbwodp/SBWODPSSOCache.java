package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.httpclient.params.HttpParams;

/**
 * Process-wide cache of SAP SSO tickets keyed by server plus user, filled either by a raw HTTP
 * request carrying REMOTE_USER or by Kerberos/SPNEGO against the mapped URL.
 */
public final class SBWODPSSOCache {

private class SBWODPTicket {
	private String ticket = null;
	private long created = 0;
	
	SBWODPTicket( String theTicket, long time ) {
		ticket = theTicket;
		created = time;
	}

	public String getTicket(){
		return ticket;
	}
	
	public long getCreated(){
		return created;
	} 
}

	/***************************************************************************
	 * Class TicketCache
	 * 
	 * Access-ordered cache of SSO tickets, limited to a maximum size;
	 * the least recently accessed ticket is dropped when the limit is exceeded.
	 * 
	 */
	private static final class TicketCache extends LinkedHashMap<String, SBWODPTicket> {
		private static final long serialVersionUID = 1L;
		private static final float DEFAULT_GROWTH_FACTOR = 1.0f;
		final int mMaxSize;

		TicketCache( int maxSize ) {
			// The true flag makes iteration order follow access, so get() refreshes an entry and
			// the least recently used one is evicted first.
			super( maxSize, DEFAULT_GROWTH_FACTOR, true );
			mMaxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry( Map.Entry<String, SBWODPTicket> eldest ) {
			// Called after each put; with a limit of 3, the fourth distinct key evicts the eldest,
			// keeping size at 3.
			boolean  removeEldest = size( ) > mMaxSize; 
			if ( removeEldest ){
				SBWODPLog.getLogger("Connection").log( LogLevel.TRACE, PREFIX + "Cache limit reached, the least recently accessed SSO ticket will be removed: " + eldest.getKey() );
			}

			return removeEldest;
		}

	}//Class TicketCache

	private static final String HTTP_SSO_CONFIG   = SBWODPConfig.instance( ).getBapiHTTPSSO( );
	private static final String START_REQUEST     = "GET ";
	private static final String HOST_PART         = " HTTP/1.1\r\nHOST:";
	private static final String REMOTE_USER       = " \r\nREMOTE_USER:";
	private static final String END_REQUEST       = "\r\nUSER-AGENT:XQEODP\r\nACCEPT:*/*\r\nCONNECTION: keep-alive\r\n\r\n";
	private static final String EQUALS            = "=";
	private static final String SEMI_COLON        = ";";
	private static final String TICKET            = "MYSAPSSO2";
	private static final String SERVICEID         = "XQEODP";
	private static final String HTML_TAG          = "<html>";
	private static final String FORWARD_SLASH     = "/";
	private static final String PREFIX            = "SSOCache: ";
	private static final int    SIXTY             = 60;
	private static final int    ONE_THOUSAND      = 1000;
	

	/**
	 * One static lock guards the cache, the server map and all ticket requests across threads.
	 */
	private static final Object LOCK           = new Object();

	/**
	 * Minutes; replaced from configuration only when initialize reaches that step.
	 */
	private int validity = SIXTY; // The length of time the SSO ticket is valid (in minutes)

	private final TicketCache ticketCache = new TicketCache( SBWODPConfig.instance( ).getBapiSSOCacheSize( ) );
	private final HashMap<String, String> serverMapping = new HashMap<String, String>( );
	private boolean httpssoEnabled = false;
	private CAMFactory camFactory = null;

	// used for Kerberos authentication
	private static final String     SPNEGO_MECH_NAME    = "Negotiate";
	private static final String     ONLYSUBJCREDS       = "javax.security.auth.useSubjectCredsOnly";
	private static final String     USER_AGENT_ID       = "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; WOW64)";


	private static SingletonHelper<SBWODPSSOCache> singletonHelper = new SingletonHelper<SBWODPSSOCache>(  ) {
  		
		@Override
  		protected SBWODPSSOCache newInstance() {
  			return new SBWODPSSOCache( ); 
  		   }// newInstance

  	    @Override
  		protected void initializeImpl( SBWODPSSOCache theInstance ) {
  			 theInstance.initialize( );
  		   }

  	    @Override
  		protected void releaseImpl( SBWODPSSOCache theInstance) {
  			theInstance.release( );
  		   }
  	 };


	public static SBWODPSSOCache getInstance( ) {
		return singletonHelper.getInstance( ); 
	   } // getInstance

	
	public static void releaseInstance( ) {
		singletonHelper.releaseInstance( );
	}//releaseInstance


	/**
	 * Requests a single sign-on ticket from the SAP Web Application Server if necessary, responses are cached to avoid multiple requests from the same server.
	 * 
	 * @param server host and URI of the BAPI HTTP service on the Web Application Server
	 * @param user user name
	 * @param isKerberos whether to authenticate with Kerberos instead of the REMOTE_USER request
	 * 
	 * @return SSO ticket
	 */
	public String getSSOTicket( String server, String user, boolean isKerberos ) throws SBWODPException {

		String key = generateCacheKey( server, user ); // used as a key value into the ticketCache map
		// The first lookup happens outside the request lock, so two threads that both miss may
		// each request a ticket; the later put simply overwrites the earlier one.
		String ticket = checkCache( key );

		if ( ticket != null ) {
			SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "Ticket found in SSO Cache: " + server + FORWARD_SLASH + user);
			return ticket; // found SSO ticket in cache
		}

		// Requests are serialised so only one connection to SAP is opened at a time.
		synchronized ( LOCK ) { // make sure we do not try to get the SSO ticket in another thread
			// in an attempt to prevent multiple connections from being made to SAP when we run in the multi-threaded engine

		    if (isKerberos)
		    {
		    	if (SBWODPLog.isOn ("Connection", LogLevel.TRACE)) {
				      SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "Kerberos authenticaion: " + server + FORWARD_SLASH + user);
			    }
		    	// The server name is looked up in the configured map; an unmapped server passes
		    	// null as the URL.
		    	ticket=  kerberosAuthentication( serverMapping.get( server) );
		    } else {
		    	ticket = requestTicket( serverMapping.get( server), user);
		    }
		}//synchronized

		if ( ticket != null ) {
			addToCache( key, ticket );
		}

		return ticket;
	}

	public boolean isHTTPSSOEnabled() {
		return httpssoEnabled;
	}

	/**
	 * Requests a SSO ticket from the SAP Java Web Application server
	 * 
	 * @param j2EEServer the URL endpoint
	 * @param user the CAM credential
	 * @return SSO ticket
	 * @throws SBWODPException if unable to get SSO ticket
	 */
	private String requestTicket( String j2EEServer, String user) throws SBWODPException{
		String ticket = null;
		try {
			// break the server url into the host and path
			URL j2eeURL = new URL(j2EEServer);
			String host = j2eeURL.getHost();
			String path = j2eeURL.getPath();
			// Without both host and path no request line can be built, so null is returned and
			// nothing is cached.
			if (host == null || host.isEmpty() || path == null || path.isEmpty())
			{
				// we can only define the request if we have a host name and the path
				// at this point it is not populated so we cannot build the request
				return ticket;
			}

			// create the http request
			StringBuilder sb = new StringBuilder( START_REQUEST);
			sb.append( path );//bapiAddress
			sb.append( HOST_PART );//" HTTP/1.1\r\nHOST:"
			sb.append( host );
			sb.append( REMOTE_USER );//" \r\nREMOTE_USER:"
			// line breaks in the user name would inject extra headers
			sb.append( user == null ? null : user.replaceAll( "[\r\n]", "" ) );
			sb.append( END_REQUEST );//"\r\nUSER-AGENT:XQEODP\r\nACCEPT:*/*\r\nCONNECTION: keep-alive\r\n\r\n"

			Socket socket = camFactory.createSocket(j2eeURL);

			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			out.println(sb.toString());

			String responseLine = null;
			while ((responseLine = in.readLine()) != null) {
				if (responseLine.contains( TICKET )) { // found the ticket
					// Takes the text between the first '=' and the first ';' on the line, e.g.
					// "Set-Cookie: MYSAPSSO2=abc; path=/" yields "abc".
					int ticketStarts = responseLine.indexOf( EQUALS ) + 1;
					int ticketEnds = responseLine.indexOf( SEMI_COLON );
					ticket = responseLine.substring( ticketStarts, ticketEnds );
					break;
				} else if (responseLine.contains(HTML_TAG )) { // got some HTML
					break;
				}
			}

			out.close();
			in.close();
			socket.close();

		} catch ( Exception e ) {
			SBWODPLog.getLogger( "Exception" ).log( LogLevel.ERROR, PREFIX + "Error getting SSO ticket from SAP J2EE Engine:", e );
			// Any failure, including a missing CAM factory when initialisation stopped early,
			// surfaces as a missing-credential error.
			throw new SBWODPException( SBWODPMessageKeys.ERR_NO_CRED );
		}

		return ticket;
	}

	/**
	 * Add a newly acquired SSO ticket object to the cache
	 * 
	 * @param key the server/user string combination
	 * @param sso the SSO ticket
	 */
	private void addToCache( String key, String sso ) {
		synchronized ( LOCK ) {
			long currentTime = System.currentTimeMillis( );
			SBWODPTicket ticket = new SBWODPTicket( sso, currentTime );
			ticketCache.put( key, ticket );
		}
		SBWODPLog.getLogger( "Connection" ).log ( LogLevel.TRACE, PREFIX + "SSO Ticket added to cache: " + key );
	}

	/**
	 * Get the SSO ticket object from cache
	 * 
	 * @param key the server/user string combination
	 * @return the SSO ticket, if not found or has expired then null
	 */
	private String checkCache( String key ) {
		String sso = null;

		synchronized ( LOCK ) {

			SBWODPTicket ticket = ticketCache.get( key );

			if ( ticket != null ) {
				long currentTime = System.currentTimeMillis( );
				long elapsedTime = currentTime - ticket.getCreated( );

				// Whole minutes, truncated: 59,999 ms counts as 0 minutes, and a ticket stays
				// valid through the full last minute.
				long minutes = elapsedTime / ( SIXTY * ONE_THOUSAND );

				// Returning here is fine because the access-ordered cache has already refreshed
				// this entry's position.
				if ( minutes <= validity ) { // the ticket has not expired
					return ticket.getTicket( );
				}

				// the ticket has expired, remove it from the cache
				this.removeFromCache( key );

				SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "SSO Ticket has expired and has been removed from the cache for: " + key);
			}

		}

		return sso;
	}

	/**
	 * Removes an expired SSO ticket from the cache
	 * 
	 * @param key the server/user string combination
	 */
	private void removeFromCache( String key ) {
		synchronized ( LOCK ) {
			if ( key == null ) {
				return;
			}

			if ( ticketCache.containsKey( key ) ) {
				ticketCache.remove( key );
			}
		}
	}

	
	/**
	 * Pre init function
	 */
	private void initialize( ) {
		// Without the configuration the cache stays disabled, and isHTTPSSOEnabled reports false.
		if ( HTTP_SSO_CONFIG == null || HTTP_SSO_CONFIG.isEmpty( )) {
			SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "bapiHTTPSSO is not configured in xqe.odp.config.xml");
			return;
		}

		try {
			camFactory = new CAMFactory(SERVICEID);
		} catch (CAMCryptoException e) {
			SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "Failed to initialize CAM Factory");
			return;
		}

		validity = SBWODPConfig.instance( ).getBapiSSOValidTime( );

		// bapiHTTPSSO is configured in the odp config file
		String serverMap[] = HTTP_SSO_CONFIG.split( " " );

		// Parse the server=URL pairs and save them in memory
		for ( String mappings : serverMap ) {
			String oneMapping[] = mappings.split( EQUALS );
			// A malformed pair stops parsing and leaves SSO disabled, but pairs before it stay in
			// the map.
			if ( oneMapping.length != 2 ) {
				SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "bapiHTTPSSO is not configured correctly in xqe.odp.config.xml");
				return;
			}
			serverMapping.put( oneMapping[0], oneMapping[1] );
		}

		httpssoEnabled = true;
		SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "bapiHTTPSSO cache has been instantiated" );
	}

	/**
	 * Release the server mapping and clear the TicketCache
	 */
	private void release( ) {
		SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + "bapiHTTPSSO Cache released" );
		synchronized ( LOCK ) {
			if ( !serverMapping.isEmpty( ) )
				serverMapping.clear( );
			if ( !ticketCache.isEmpty( ) )
				ticketCache.clear( );
		}

		if(camFactory != null)
			camFactory.terminate();

	}

	/**
	 * Generates a String key value for the given server/user pair to be used into a hashMap.
	 * 
	 * @param server the SAP J2EE Engine server
	 * @param user the user making the query
	 * @return String representing a key for a host/user combination
	 */
	private String generateCacheKey( String server, String user ) {
		StringBuilder sb = new StringBuilder( );
		// The server's length is prefixed, so "ab"+"c" and "a"+"bc" get different keys.
		sb.append( String.valueOf( server ).length( ) ).append( ':' );
		sb.append( server );
		sb.append( user );

		return sb.toString( );
	}


	private String kerberosAuthentication(String j2eeServer)
	{
	       String ticket = null;

	       // Note: if not knowing whether javax.security.auth.useSubjectCredsOnly has been set or not, kerberos authentication will fail.
	       String subCreds = System.getProperty( ONLYSUBJCREDS );
	       if ( null == subCreds || subCreds.equals( "" ) )
	       {
			   subCreds = "false";
	       }
			// Forcing this to true makes GSS take Kerberos credentials from the current JAAS
			// subject; the previous value read above is not restored.
			System.setProperty( ONLYSUBJCREDS, "true" );
			// register the spnego scheme with commons http client
			AuthPolicy.registerAuthScheme( "Negotiate", SBWODPSPNEGOScheme.class );

			// define the authorization scheme priority on the default parameters
			ArrayList<String> schemes = new ArrayList<String>();
			schemes.add( "Negotiate" );

			HttpParams params = DefaultHttpParams.getDefaultParams();
			params.setParameter( "http.auth.scheme-priority", schemes );

			// Set the User-Agent string
			params.setParameter( "http.useragent", USER_AGENT_ID );

			GetMethod httpGet = new GetMethod(j2eeServer);

	         try {

	        	 HttpClient http = camFactory.createHttpClient();

	        	 // Use generic credentials, we are relying on the JAAS subject to provide the kerberos credentials.
	        	 Credentials dummyJAASCreds = new Credentials() {};

	        	 // Set the credentials
	        	 http.getState().setCredentials(
	        			 new AuthScope(null, // Apply to any host
	        					 -1, // Apply to any port
	        					 null), // Apply to any realm
	        					 dummyJAASCreds);

	        	 // Set the 'doAuthentication' flag
	        	 httpGet.setDoAuthentication(true);

	        	 http.executeMethod(httpGet);

	        	 if (SBWODPLog.isOn ("Connection", LogLevel.TRACE)) {
	        		 SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, PREFIX + httpGet.getStatusLine());
	        	 }

	        	 Header responseHeader = httpGet.getResponseHeader("set-cookie");

	        	 if( responseHeader == null )
	        		 return ticket;

	        	 String cookies = responseHeader.toString();

	        	 int i = cookies.indexOf( TICKET );


	        	 // The cookie name must not be at index 0; the header text starts with
	        	 // "Set-Cookie:", so a match is always later.
	        	 if (i > 0 )
	        	 {
	           		// Skips the name and the '=' up to the next ';'; a missing ';' throws, which
	           		// ends up as a missing-credential error.
	           		ticket = cookies.substring(i+TICKET.length()+1, cookies.indexOf(";", i));
	           		if (SBWODPLog.isOn ("Connection", LogLevel.TRACE)) {
	           			SBWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, "Kerberos authenticated MYSAPSSO2 cookie found.");
	           		}
	        	 }
	         } catch( Exception ex )  {
	        	 SBWODPLog.getLogger( "Connection" ).log( LogLevel.ERROR, PREFIX + "Kerberos authentication failed: " + ex.getMessage());
	        	 throw new SBWODPException(SBWODPMessageKeys.ERR_NO_CRED );
	         } finally {

	           // Release the connection.
	             httpGet.releaseConnection();
	         } //finally

			return ticket;
	}//kerberosAuthentication

}
