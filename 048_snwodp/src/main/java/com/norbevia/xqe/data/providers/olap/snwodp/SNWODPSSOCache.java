package com.norbevia.xqe.data.providers.olap.snwodp;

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
 * SSO ticket cache class.
 * This class will contain the SSO tickets the connector receives from the SAP
 * JEE Web Server.
 */
public final class SNWODPSSOCache {
  /**
   * Class attribute containing the configured values for retrieving the SSO
   * ticket stored in the xqe.odp.config.xml
   */
  private static final String HTTP_SSO_CONFIG = 
    SNWODPConfig.instance().getBapiHTTPSSO();

  /** GET header line - part 1: prefix for the GET request to retrieve the SSO ticket. */
  private static final String START_REQUEST = "GET ";
  /** GET header line - part 2: separator to setup the HOST header line. */
  private static final String HOST_PART = " HTTP/1.1\r\nHOST:";
  /** GET header line - part 3: separator to setup the REMOTE_USER header line. */
  private static final String REMOTE_USER = " \r\nREMOTE_USER:";
  /** GET header line - part 4: postfix for the GET request to retrieve the SSO ticket. */
  private static final String END_REQUEST = "\r\nUSER-AGENT:XQEODP"
    + "\r\nACCEPT:*/*\r\nCONNECTION: keep-alive\r\n\r\n";
  /** Equals sign. */
  private static final String EQUALS = "=";
  /** Semicolon symbol. */
  private static final String SEMI_COLON = ";";
  /** Name of the session cookie ticket to retrieve. */
  private static final String TICKET = "MYSAPSSO2";
  /** Service id for request header. */
  private static final String SERVICEID = "XQEODP";
  /** HTML should not be in the response - an indication that an error has 
   * occurred */
  private static final String HTML_TAG = "<html>";
  /** Forward slash matching configuration option. */
  private static final String FORWARD_SLASH = "/";

  /** Logging prefix. */
  private static final String PREFIX = "SSOCache: ";
  
  /** Number 60. */
  private static final int SIXTY = 60;
  /** Number 1000. */
  private static final int ONE_THOUSAND = 1000;
  
  /** 
   * Lock object guarding the ticket cache and the server mapping.
   */
  private static final Object LOCK = new Object();

  /** 
  * The SSO ticket validity. Default is 60 minutes and can be changed via 
  * the xqe.odp.config.xml 
  */
  private int validity = SIXTY;

  /**
   * Cache for SAP tickets/sessions.
   * We use a LinkedHashMap to do the SSO cache
   */
  private final TicketCache ticketCache = 
    new TicketCache(SNWODPConfig.instance().getBapiSSOCacheSize());

  /** Mapping data from SSO config string from the xqe.odp.config.xml. */
  private final HashMap<String, String> serverMapping = new HashMap<String, String>();
  
  /**
   *  Once the cache has been instantiated this will be set to true.
   */
  private boolean httpssoEnabled = false;
  
  /**
   * CAM factory to create Socket connections.
   */
  private CAMFactory camFactory = null;

  /**
   * Identifier for SPNEGO authentication method to use as the first priority
   */
  private static final String SPNEGO_MECH_NAME       = "Negotiate";
  /**
   * JAAS configuration property
   */
  private static final String ONLYSUBJCREDS          = "javax.security.auth.useSubjectCredsOnly";
  /**
   * User agent sent with the Kerberos request
   */  
  private static final String USER_AGENT_ID =
    "User-Agent: Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.1; WOW64)";
  
  
  /**
   * The helper owns creation, initialize and release, so configuration is read once per instance
   * and not in the constructor.
   */
  private static SingletonHelper<SNWODPSSOCache> singletonHelper
      = new SingletonHelper<SNWODPSSOCache>() {
           @Override
           protected SNWODPSSOCache newInstance() {
             return new SNWODPSSOCache();
           }

           @Override
           protected void initializeImpl(SNWODPSSOCache theInstance) {
             theInstance.initialize();
           }

           @Override
           protected void releaseImpl(SNWODPSSOCache theInstance) {
             theInstance.release();
           }           
         };
  
  /**
   * Internal class to hold the SSO ticket and the epoch time
   * when the ticket was added to the cache.
   */
  private class SNWODPTicket {
    /** SSO ticket from SAP JEE Web Server. */
    private String ticket = null;
    /** Epoch time when SSO ticket was retrieved. */
    private long created = 0L;
    
    /**
     * Constructor.
     * @param theTicket SSO ticket retrieved from SAP JEE Web Server or 
     * via Kerberos
     * @param time epoch time the SSO ticket was retrieved
     */
    public SNWODPTicket(String theTicket, long time) {
      this.ticket = theTicket;
      this.created = time;
    }
    
    /**
     * Get the SSO ticket.
     * @return SSO ticket
     */
    public String getTicket() {
      return this.ticket;
    }
    /**
     * Get epoch time the SSO Ticket was created.
     * @return Epoch time SSO ticket was retrieved.
     */
    public long getCreated() {
      return this.created;
    }
  }

  /**
  * Internal class to implement LRU cache.
  */
  private static final class TicketCache extends LinkedHashMap<String, 
    SNWODPTicket> {
    /** serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** Load factor of the ticket cache */
    private static final float DEFAULT_GROWTH_FACTOR = 1.0f;
    /** Maximum size of ticket cache */
    final int mMaxSize;

    /**
     * Constructor
     * @param maxSize maximum sized cache
     */
    public TicketCache(int maxSize) {
      // Access order true makes get() move an entry to the end, so removeEldestEntry drops the
      // least recently used ticket, not the oldest.
      super(maxSize, DEFAULT_GROWTH_FACTOR, true);
      mMaxSize = maxSize;
    }

    /**
     * Overriding method from java.util.LinkedHashMap.
     * This will return true if more elements than the initial capacity 
     * are stored.
     * @param eldest the eldest (deepest entry) cache element
     * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
     */
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, SNWODPTicket> eldest) {
      // The eviction check runs after each put, so the map settles at mMaxSize entries; with a
      // size of 3 the fourth put removes one.
      final boolean removeEldest = size() > mMaxSize;
      if (removeEldest) {
        SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, 
          PREFIX + "Cache limit reached, the least recently accessed SSO" 
            + " ticket will be removed: " + eldest.getKey());
      }
      return removeEldest;
    }
  }
  
 /**
  * @return SNWODPSSOCache singleton instance.
  */
  public static SNWODPSSOCache getInstance() {
    return singletonHelper.getInstance();
  }

  /**
   * Release the instance of the SNWODPSSOCache.
   * 
   * This should not be release by ordinary clients.  It Is meant to be
   * released by the XQE framework.
   */
  public static void releaseInstance() {
    singletonHelper.releaseInstance();
  }
  
  /**
  * Get the SSO ticket for the specific server and user name.
  * @param server SAP JEE Server the request will be made to
  * @param user the Norbevia user name
  * @param isKerberos true to retrieve the ticket via Kerberos authentication
  * @return SSO ticket
  * @throws SNWODPException
  */
  public String getSSOTicket(final String server, final String user, final boolean isKerberos) 
      throws SNWODPException {
    
    // The key starts with the server name's length, so "ab"+"c" and "a"+"bc" give different keys.
    final String key = generateCacheKey(server, user);
    String ticket = checkCache(key);

    if (ticket != null) {
      SNWODPLog.getLogger("Connection").log(
        LogLevel.TRACE, PREFIX + "Ticket found in SSO Cache: " 
          + server + "/" + user);
      return ticket;
    } 
    else {
    // Only synchronize the call to the SAP server
      synchronized (LOCK) {
        if (isKerberos) {
          // An unmapped server name gives null here, and the request then fails inside the fetch.
          ticket = kerberosAuthentication(serverMapping.get(server));
        } else {
          ticket = requestTicket(serverMapping.get(server), user);
        }
      }      
    }
    if (ticket != null) {
      addToCache(key, ticket);
    }
    return ticket;
  }

  /**
   * Indicates whether HTTP SSO has been configured and enabled
   * @return true / false
   */
  public boolean isHTTPSSOEnabled() 
  {
      return httpssoEnabled;
  }
  
  /**
   * Connect to the SAP JEE Web Server and retrieve the SSO ticket.
   *  
   * @param j2EEServer SAP JEE Web Server
   * @param user Norbevia user name
   * @return SSO ticket
   * @throws SNWODPException
   */
  private String requestTicket(final String j2EEServer, final String user) 
  		throws SNWODPException {
    String ticket = null;	
    try {
      final URL j2eeURL = new URL(j2EEServer);
      String host = j2eeURL.getHost();
      String path = j2eeURL.getPath();
      // Without both host and path no request is sent and null is returned, so nothing is cached.
      if ((host != null) && (!host.isEmpty()) && 
        (path != null) && (!path.isEmpty())) {
        final StringBuilder sb = new StringBuilder(START_REQUEST);
        sb.append(path);
        sb.append(HOST_PART);
        sb.append(host);
        sb.append(REMOTE_USER);
        // Strip line breaks so the user name cannot add request headers
        sb.append(user == null ? null : user.replaceAll("[\r\n]", ""));
        sb.append(END_REQUEST);
        final Socket socket = camFactory.createSocket(j2eeURL);
        final PrintWriter printWriter = new PrintWriter(
          socket.getOutputStream(), true);
        final BufferedReader bufferedReader = new BufferedReader(
          new InputStreamReader(socket.getInputStream()));
        printWriter.println(sb.toString());
        String responseLine; 
        //parse responseLine looking for ticket
        while (( responseLine = bufferedReader.readLine()) != null) {
          if (responseLine.contains(TICKET)) {
            // The ticket is taken from the first '=' to the first ';' on the line.
            int ticketStarts = responseLine.indexOf(EQUALS) + 1;
            int ticketEnds = responseLine.indexOf(SEMI_COLON);          
            ticket = responseLine.substring(ticketStarts, ticketEnds);
            break;
          }
          //If you find a html tag it might indicate that an error
          //occurred. Stop processing.
          if (responseLine.contains(HTML_TAG)) {
            break;
          }
        }
        printWriter.close();
        bufferedReader.close();
        socket.close();
      }
    } 
    catch (Exception e) {
      SNWODPLog.getLogger("Exception").log(
        LogLevel.ERROR, PREFIX + "Error getting SSO ticket from SAP J2EE Engine:", e);
      // Every failure, including a malformed URL or a missing CAM factory, is reported as missing
      // credentials.
      throw new SNWODPException(SNWODPMessageKeys.ERR_NO_CRED);
    }
    return ticket;
  }
  
  /**
   * Add the SSO ticket retrieved from the SAP JEE web server to the 
   * SSO ticket cache.
   * @param key String composed of SAP JEE server and norbevia user name
   * @param sso SSO ticket
   */
  private void addToCache(final String key, final String sso) {
    
    synchronized (LOCK) {
      final long currentTime = System.currentTimeMillis();
      final SNWODPTicket ticket = new SNWODPTicket(sso, currentTime);
      ticketCache.put(key, ticket);
    }
    SNWODPLog.getLogger("Connection").log(
      LogLevel.TRACE, PREFIX + "SSO Ticket added to cache: " + key);
  } 
  
  /**
   * Check if the SSO ticket exists in the ticket cache.
   * Remove the SSO ticket from the cache if it has expired.
   * @param key String composed of SAP JEE server and norbevia user name
   * @return SSO ticket or null if not found.
   */
  private String checkCache(final String key) {
    synchronized (LOCK) {
      String sso = null;
      final SNWODPTicket ticket = ticketCache.get(key);
      if (ticket != null) {
        final long elapsedTime = System.currentTimeMillis() - ticket.getCreated();
        // Integer division truncates to whole minutes, so with a validity of 60 a ticket stays
        // usable until 61 minutes have passed.
        if ((elapsedTime / ONE_THOUSAND / SIXTY  ) <= validity) {
          sso =  ticket.getTicket();
        } 
        else {
          removeFromCache(key);
          SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX + "SSO Ticket has expired and has been removed"
              + " from the cache for: " + key);
        }
      }
      return sso;
    }
  }

  /**
   * Removes a SSO ticket from the ticket cache.
   * @param key String composed of SAP JEE server and norbevia user name
   */
  private void removeFromCache(final String key) {
    synchronized (LOCK) {
      if (key == null) {
        return;
      }
      if (ticketCache.containsKey(key)) {
        ticketCache.remove(key);
      }
    }
  }
  
  /**
   * Process the SSO configuration settings from the xqe.odp.config.xml.
   */
  private void initialize() {
    if ((HTTP_SSO_CONFIG != null) && (!HTTP_SSO_CONFIG.isEmpty())) {
      try {
        camFactory = new CAMFactory(SERVICEID);
      } catch (CAMCryptoException e) {
          SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, 
            PREFIX + "Failed to initialize CAM Factory");
          // Without a CAM factory SSO stays disabled, since both fetch paths need it to open
          // connections.
          return;
      }
      validity = SNWODPConfig.instance().getBapiSSOValidTime();
      // The setting is a space-separated list of name=URL pairs; a single malformed pair stops
      // parsing and leaves SSO disabled, although pairs read before it stay in the map.
      final String[] serverMap = HTTP_SSO_CONFIG.split(" ");
      for (String mappings : serverMap) {
        String[] oneMapping = mappings.split(EQUALS);
        if (oneMapping.length != 2) {
          SNWODPLog.getLogger("Connection").log(
            LogLevel.TRACE, PREFIX + "bapiHTTPSSO is not configured correctly in" 
               + " xqe.odp.config.xml");
          return;
        }
        serverMapping.put(oneMapping[0], oneMapping[1]);
      }
      httpssoEnabled = true;
      SNWODPLog.getLogger("Connection").log(
        LogLevel.TRACE, PREFIX + "bapiHTTPSSO cache has been instantiated");
    }
    else {
       SNWODPLog.getLogger("Connection").log(
          LogLevel.TRACE, PREFIX + "bapiHTTPSSO is not configured" 
          + " in xqe.odp.config.xml");
    }
  }
  
  /**
   * Release the SSO cached data.
   */
  private void release() {
    SNWODPLog.getLogger("Connection").log(LogLevel.TRACE, 
      PREFIX + "bapiHTTPSSO Cache released");
    synchronized (LOCK) {
      if (!serverMapping.isEmpty()) {
        serverMapping.clear();
      }
      if (!ticketCache.isEmpty()) {
        ticketCache.clear();
      }
    }
    if (camFactory != null) {
      camFactory.terminate();
    }
  }
  
  /**
   * Generates the key we are storing in the SSO Ticket cache.
   * @param server SAP JEE Server
   * @param user Norbevia user name
   * @return key to determine if SSO ticket has already been retrieved.
   */
  private String generateCacheKey(String server, String user) {
    final StringBuilder sb = new StringBuilder();
    sb.append(server == null ? -1 : server.length());
    sb.append(':');
    sb.append(server);
    sb.append(user);
    return sb.toString();
  }
  
  /**
   * Attempt to perform Kerberos SSO by using SPNEGO authentication in 
   * http client
   * @param j2eeServer the bapiHTTPSSO server in xqe.odp.config.xml
   */
  private String kerberosAuthentication(final String j2eeServer)
  {
    String ticket = null;
    
    SNWODPLog.getLogger("Connection").log(
      LogLevel.TRACE, "Attempt Kerberos authentication to " + j2eeServer);
    
    String subCreds = System.getProperty(ONLYSUBJCREDS);
    // The earlier value is kept in subCreds, but it is never put back.
    if ( null == subCreds || "".equals(subCreds) )
    {      
      subCreds = "false";
    }
    // Set the JAAS subject credentials property for the Kerberos handshake
    System.setProperty(ONLYSUBJCREDS, "true");
    
    // Register the SPNEGO Authentication Scheme with HttpClient
    AuthPolicy.registerAuthScheme(SPNEGO_MECH_NAME, SNWODPSPNEGOScheme.class);
    // Activate SPNEGO for authorization
    ArrayList<Object> schemes = new ArrayList<Object>();
    schemes.add(SPNEGO_MECH_NAME);
        
    HttpParams params = DefaultHttpParams.getDefaultParams();
    // These are HttpClient's process-wide default parameters, so the priority and user agent apply
    // to every client made afterwards.
    params.setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, schemes);
    
    // Make it look like the request come from IE-7
    params.setParameter("http.useragent", USER_AGENT_ID);

    GetMethod httpGet = new GetMethod(j2eeServer);

    try {
      HttpClient http = camFactory.createHttpClient();

      // Dummy credentials so that the SPNEGO scheme performs the handshake
      // without authenticating with a user
      Credentials dummyJAASCreds = new Credentials() {};
      // Any scope matches, so the placeholder credentials are offered to every host and realm.
      http.getState().setCredentials(new AuthScope(null, -1, null), dummyJAASCreds);

      httpGet.setDoAuthentication(true);

      http.executeMethod(httpGet);

      SNWODPLog.getLogger("Connection").log(
        LogLevel.TRACE, PREFIX + httpGet.getStatusLine());

      // Retrieve all the returned cookies
      Header responseHeader = httpGet.getResponseHeader("set-cookie");
      if (responseHeader == null) {
        return ticket;
      }
      String cookies = responseHeader.toString();
      int i = cookies.indexOf(TICKET);
      // i > 0 skips a match at position 0; the value starts after "MYSAPSSO2=" and ends at the
      // next ';'.
      if (i > 0) {
        ticket = cookies.substring(i + TICKET.length() + 1,
          cookies.indexOf(SEMI_COLON, i));
        SNWODPLog.getLogger("Connection").log(
          LogLevel.TRACE, "Kerberos authenticated MYSAPSSO2 cookie found.");
      }
    } catch (Exception ex) {
      SNWODPLog.getLogger("Connection").log(
        LogLevel.ERROR, PREFIX + "Kerberos authentication failed: " + ex.getMessage());
      // Runtime exceptions are caught too and reported as missing credentials.
      throw new SNWODPException(SNWODPMessageKeys.ERR_NO_CRED);
    } finally {
      // Release the connection.
      httpGet.releaseConnection();
    }
    return ticket;  
  }
}
