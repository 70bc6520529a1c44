package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiClient;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiFunction;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiTable;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.trace.LogLevel;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * <b>DESCRIPTION:</b> Class supporting connections into SAP BW ODP source.
 * SAP connections are made via the JBAPI methods (see JBapiClient for details)
 * and contain a special set of connection parameters found in the SBWODPLogonInfo
 * class.
 * </p>
 */
public final class SBWODPConnection extends DefaultConnection {
    
    /**
     * JBAPI Connection Handle string literal
     */
    private static final String STR_FORHANDLE = " for Handle: ";
    /**
     * Connect OK message
     */
    private static final String STR_CONNECT_OK = "SAP connection successful.  Handle: ";
    /**
     * start brace for connection string
     */
    private static final String START_BRACE = "{";
    /**
     * Ending bracke for connection string
     */
    private static final String END_BRACE = "}";

    /**
     * Comma Space Character string
     */
    private static final String COMMA_SPACE = ", ";
    /**
     * Unknown profile string literal
     */
    private static final String UNKNOWN_PROFILE = "UNKNOWN";
    /**
     * Unicode UTF8 Character set constant
     */
    private static final String UTF8 = "UTF-8";

    /**
     * SHA-1 Algorithm defines
     */
    private static final String SHA1 = "SHA-1";
    /**
     * SHA-1 Algorithm error string literal
     */
    private static final String SHA1_ERROR = "Could not find the SHA-1 Algorithm to generate security context checksum";
    /**
     * Error message string literal
     */
    private static final String EXPORT_ERROR = "Could not export UTF-8 bytes to generate security context checksum";
    /**
     * Default SAP Code Page if none specified
     */
    private static final String DEF_CODE_PAGE = "4110";
    
    /**
     * SAP Code Page UTF16-BE
     */
    public static final String UTF16BE = "4102";
    
    /**
     * SAP Code Page UTF16-LE
     */
    public static final String UTF16LE = "4103";
    
    /**
     * Maximum number of trailing SSO2 cookie digits allowed in logs
     */
    private static final int SSO_LOG_CHARS = 10;
    /**
     * Double Quote Character string
     */
    public static final String DOUBLE_QUOTE = "\"";
    /**
     * Equals Character string
     */
    public static final String EQUALS = "=";
    /**
     * Space Character string
     */
    public static final String SPACE = " ";
    
	/*******************************************************
	 * Member fields
	 ******************************************************/
	/**
	 * Connection meta data.
	 */
	private SBWODPLogonInfo mConnectionInfo = null;
	/**
	 * JBAPI client handle for SAP BW
	 */
	private JBapiClient client = null;
	/**
	 * String of the servername + "_" + ( sysNumber or r3Name)
	 */ 
	private String systemKey;
	/**
	 * Id of the last query on this connection, or null
	 */
	private Object dataSetID;
	/**
	 * Flag to determine if the client is already connected
	 */
	private AtomicBoolean isConnected;
	/**
	 * Key date to use when accessing cubes (or blank)
	 */
	private String effectiveDate;
	/**
	 * Name of character set used when invoking client methods.
	 */
	private String charSetName = null;
	/**
	 * Internal character set map namespace <code>String, String</code> entries.
	 */
	private Map<String, String> cdPageToCharSetMap;
	/**
	 * Flag indicating if the connection instance is currently being used by an active query.
	 */
	private AtomicBoolean isActiveDataQuery = new AtomicBoolean();
	
	/**
	 * Hashed user profile string.
	 */
	private String userProfileHash = UNKNOWN_PROFILE;
	
	private static final String LOGON_FAILURE = "LOGON_FAILURE" ;
	/**
	 *  SAP user name, or the SSO token hash if no user name was given
	 */
	private String uid = "" ;


	/**
	 * SBWODPConnection constructor
	 * 
	 * @param dataProvider
	 *            Data provider associated with this connection
	 * @param connectionParameters
	 *            Connection parameters passed to this connection
	 */
	public SBWODPConnection(IOLAPDataProvider dataProvider, ConnectionParameters connectionParameters) throws SBWODPException, JBapiException{
		
		super(dataProvider);
		
		// Initialize our charset map for resolving SAP code pages to a
		// Java character set
		setupCodePageToCharSetMap();
		
		// initialize fields
		isConnected = new AtomicBoolean();
		dataSetID = null;
		effectiveDate = null;

		// Create connection info to parse all connection parameters
		mConnectionInfo = new SBWODPLogonInfo();
		if(connectionParameters.contains(CodePageParameter.class)){
			// Look up charset using external code page
			// specified in the connection string
			
			// For Unicode, use the utf-8 CharSet
			// and remove utf16 from the connection string
			String codepage =(String)connectionParameters.valueOf(CodePageParameter.class);
			// UTF-16 code pages are swapped for the default code page before the lookup, so a
			// UTF-16 request always ends up with the UTF-8 character set rather than "utf-16be" or
			// "utf-16le".
			if ( codepage.equals(UTF16BE) || codepage.equals(UTF16LE) ) {
				// Since we don't know the original code page to use if utf16 is specified,
				// but remove utf16 and add utf8 instead
				CodePageParameter cp = new CodePageParameter( DEF_CODE_PAGE );
				// The replaced code page goes back into the caller's connection parameters, so the
				// saved parameters and any later reparse see the default code page, not the UTF-16
				// one.
				connectionParameters.put( cp );
			}

			charSetName = 
				cdPageToCharSetMap.get(connectionParameters.valueOf(CodePageParameter.class));
		}
		else{
			// Since no specific code page has been requested,
			// default to UTF-8 encoding 
			charSetName = cdPageToCharSetMap.get(DEF_CODE_PAGE);
		}
		
		// An unmapped code page gives null from the map, so every path leaves the client with a
		// non-null character set name.
		if(null == charSetName){
			// Since an invalid code page has been specified,
			// default to UTF-8 encoding
			charSetName = cdPageToCharSetMap.get(DEF_CODE_PAGE);
		}
	
		// Save the original connection parameters
		setConnectionParameters(connectionParameters);
			
		try{
			// Parsing has to come after setConnectionParameters, since getUserProfiles can later
			// rebuild the logon info from the saved parameters once this copy has been cleared.
			mConnectionInfo.parseConnectionParams(connectionParameters);
		}
		catch(SBWODPException e){
			// If user ID or password is missing from connection string, throw a logon failure
			if(SBWODPMessageKeys.ERR_NO_USERID == e.getMessageKey() ||
					SBWODPMessageKeys.ERR_NO_PASSWD == e.getMessageKey() ||
						SBWODPMessageKeys.ERR_NO_CRED == e.getMessageKey()){
				// Only missing user, password or credential errors become INVALID_CREDENTIALS; any
				// other parse error is reported as a bad connection string.
				throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
			}
			// Otherwise, report an invalid connection string
			else{
				throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING);
			}
		}
		
		// Build the systemKey from the server and either the system number
		// or the R3 name
		systemKey = mConnectionInfo.getProperty("norbevia.sap.host")+"_";
		String type = mConnectionInfo.getProperty("norbevia.sap.serverType");
		// The key is the host, an underscore, then SYSNR for an application server or R3NAME for
		// any other server type. A null property is appended as the text "null".
		if (type.equals("applicationServer")){
			systemKey += mConnectionInfo.getProperty("SYSNR");
		} else{
			systemKey += mConnectionInfo.getProperty("R3NAME");
		}

		// Calculate user profile hash if necessary
		uid = mConnectionInfo.getProperty("USER");
		// With no user name, the SHA-1 of the SSO ticket stands in as the user ID, so the profile
		// lookup and the pool key still have a per-user value.
		if(null == uid || uid.length() == 0){
			// User ID is missing.  Let's check SSOToken and hash it.
			String sso = mConnectionInfo.getProperty("MYSAPSSO2");
			if(null != sso && sso.length() != 0){
				try{
					MessageDigest digest = MessageDigest.getInstance(SHA1);
					digest.reset();
				    byte[] hash = digest.digest(sso.getBytes(UTF8));
	
				    // The 20 raw digest bytes are written out as hex digits. The result works as an
				    // opaque key.
				    userProfileHash = toHex(hash);
				    this.uid = userProfileHash ;
				}
				catch(NoSuchAlgorithmException nsae){
					throw new JBapiException(SHA1_ERROR);
				}
				catch(UnsupportedEncodingException uee){
					throw new JBapiException(EXPORT_ERROR);
				}
			}
		}
		
		/*
	     * Remove from connection string so they are not passed to SAP
	     */
		mConnectionInfo.remove("norbevia.sap.host");
		// These two properties are removed only after the system key is built; removing them
		// earlier would lose the host and server type.
		mConnectionInfo.remove("norbevia.sap.serverType");
	    
		// Initialize client
		this.client = JBapiClient.createClient(charSetName);
	
		// The connection time is updated on both sides of connect(), so a slow logon still counts
		// as recent activity.
		updateConnectionTime();
		
		// Log onto SAP BW
		connect();

		updateConnectionTime();
	}
	
	/**
	 * This builds the SAP form name="value" with a trailing space from the logon info's
	 * brace-wrapped "k=v, k=v" text. For example, {USER=a, LANG=EN} becomes USER="a" LANG="EN" .
	 */
	private String buildSAPConnectionString(){
		boolean uidHasSpace = false;
		
		if( uid != null){
			// A user ID that contains a space would break the ", " and "=" splitting below, so it
			// is left out of the string and put back into the logon info afterwards.
			if( uid.contains(SPACE) ){
				uidHasSpace = true;
				// Remove userID with space in it
				mConnectionInfo.remove("USER");
			}
		}
		
		// The password and SSO ticket may hold ", " or "=", so they are left out of the
		// split below and appended whole afterwards.
		String pwd = mConnectionInfo.getProperty("PASSWD");
		String sso = mConnectionInfo.getProperty("MYSAPSSO2");
		if( pwd != null ){
			mConnectionInfo.remove("PASSWD");
		}
		if( sso != null ){
			mConnectionInfo.remove("MYSAPSSO2");
		}
		
		String sapConnectionString = mConnectionInfo.toString();
		
		// Remove starting {
		if( sapConnectionString.startsWith(START_BRACE) ){
			// The braces and separators come from the map text form of the logon info; any
			// other value holding ", " would split wrongly.
			sapConnectionString = sapConnectionString.substring(1);
		}
		
		// Remove ending }
		if( sapConnectionString.endsWith(END_BRACE) ){
			sapConnectionString = sapConnectionString.substring(0, (sapConnectionString.length() - 1));
		}
		
		// Split connection string into name=value pairs
		String[] connectionParameters = sapConnectionString.split(COMMA_SPACE);

		StringBuilder sb = new StringBuilder();
		
		// Cycle through the connection parameters
		for( String param : connectionParameters ){
			
			if( param.length() == 0 ){
				continue;
			}
			
			// Split the nam=value pairs
			String[] kvPair = param.split(EQUALS, 2);
			
			// Build key/value pair
			sb.append(kvPair[0]);
			sb.append(EQUALS);
			sb.append(DOUBLE_QUOTE);
			// kvPair[1] needs an "=" in every pair.
			sb.append(kvPair[1]);
			sb.append(DOUBLE_QUOTE);
			sb.append(SPACE);
		}
		
		if( pwd != null ){
			sb.append("PASSWD").append(EQUALS).append(DOUBLE_QUOTE).append(pwd).append(DOUBLE_QUOTE).append(SPACE);
			mConnectionInfo.setProperty("PASSWD", pwd);
		}
		
		if( sso != null ){
			sb.append("MYSAPSSO2").append(EQUALS).append(DOUBLE_QUOTE).append(sso).append(DOUBLE_QUOTE).append(SPACE);
			mConnectionInfo.setProperty("MYSAPSSO2", sso);
		}
		
		if( uidHasSpace ){
			// Add userID back with space
			mConnectionInfo.setProperty("USER", uid);
		}
		
		return sb.toString();
	}


	/**
	 * Builds internal mapping between SAP code pages and Java encodings
	 */
	private void setupCodePageToCharSetMap(){

		cdPageToCharSetMap = new TreeMap<String, String>();
		
        // Add SAP code pages and their equivalent character set name
        cdPageToCharSetMap.put("1100",  "iso-8859-1" ); // Latin 1
        cdPageToCharSetMap.put( "1103", "ibm-850" ); // ex: Portugese users
        cdPageToCharSetMap.put( "1127", "macce" ); // MacRoman European
        cdPageToCharSetMap.put( "1160", "windows-1252" ); // Win Latin 1, 1252
        cdPageToCharSetMap.put( "1401", "iso-8859-2" ); // Latin 2
        cdPageToCharSetMap.put( "1404", "windows-1250" ); // Windows Latin 2
        cdPageToCharSetMap.put( "1500", "iso-8859-5" ); // Cryillic
        cdPageToCharSetMap.put( "1504", "windows-1251" ); // Russian
        cdPageToCharSetMap.put( "1610", "iso-8859-9" );
        cdPageToCharSetMap.put( "1614", "windows-1254" ); // Wn Turkish
        cdPageToCharSetMap.put( "1700", "iso-8859-7" ); // Gree ISO
        cdPageToCharSetMap.put( "1703", "ibm-869" ); // Greek IBM
        cdPageToCharSetMap.put( "1704", "windows-1253" ); // Win Greek
        cdPageToCharSetMap.put( "1800", "iso-8859-8" ); // Hebrew
        cdPageToCharSetMap.put( "8000", "shift_jis" ); // Japanese
        cdPageToCharSetMap.put( "8300", "big5" );      // Trad Chinese
        cdPageToCharSetMap.put( "8400", "gb2312" );    // Simp Chinese
        cdPageToCharSetMap.put( "8500", "ksc5601" );    // Korean
        cdPageToCharSetMap.put( "8600", "tis-620" );    // Thai
        cdPageToCharSetMap.put( UTF16BE, "utf-16be" );
        cdPageToCharSetMap.put( UTF16LE, "utf-16le" );
        cdPageToCharSetMap.put( DEF_CODE_PAGE, "utf-8" );
		
	}
	
	/**
	 * Mark this SAP connection to indicate that it is in use performing a data
	 * query.
	 * 
	 * @param active
	 *            Flag indicating if this connection is actively being used to
	 *            retrieve data.
	 */
	public void setActiveDataQuery(boolean active) {
		isActiveDataQuery.set(active);
	}
	
	/**
	 * Checks here to see if the query related is still active.
	 * @return active State of this connection.
	 */
	public boolean getActiveDataQuery() {
		return isActiveDataQuery.get();
	}
	
	/**
	 * Getter for serverName + "_" + ( sysNumber or r3Name)
	 * @return The system key
	 */
	public String getSystemKey() {
		return systemKey;
	}

	/**
	 * Connect method to log onto SAP BW.  Once this method returns successfully,
	 * most other JBAPI methods can be invoked on the resulting client.
	 * 
	 * @return Successful JBAPI client instance
	 * @throws LogonFailureException
	 * @throws SBWODPException
	 */
	private JBapiClient connect() throws LogonFailureException, SBWODPException{

		// The outer finally clears the credentials after any outcome, so the logon info can be
		// used for only one connect attempt; later callers must expect it to be null.
		try{
			// If SBWODPConnection was initialized as expected, the client instance
			// should not be null
			if(null == client){
				// Something went very wrong...  We don't have a client instance, so just create it
				this.client = JBapiClient.createClient(charSetName);
			}
			
			if(SBWODPLog.isOn("Connection", LogLevel.INFO)){
				logConnectionString(false);
			}
			
			// Log onto SAP BW
			client.connect( buildSAPConnectionString() );
			// compareAndSet leaves the flag true if it was already set; the flag only records that
			// some connect call succeeded.
			isConnected.compareAndSet(false, true);
			
		}
		catch(JBapiSAPException se){
			String message = se.getMessage();
			// If user ID or password is incorrect (error group 104 is a logon failure),
			// retry without the language or throw a logon failure
			if(se.getErrorGroup() == JBapiSAPException.ERROR_LOGON_FAILURE || message.contains(LOGON_FAILURE)){
				
				if (mConnectionInfo.getProperty("LANG") != null) {
					// Call SAP again without the language
					mConnectionInfo.remove("LANG");
					if(SBWODPLog.isOn("Connection", LogLevel.INFO)){
						logConnectionString(true);
					}
					try {
						client.connect( buildSAPConnectionString() );
						isConnected.compareAndSet(false, true);	
						
					} catch (JBapiSAPException jse) {
						message = jse.getMessage();
						// If user ID or password is incorrect, throw a logon failure
						if(jse.getErrorGroup() == JBapiSAPException.ERROR_LOGON_FAILURE || message.contains(LOGON_FAILURE)){
							throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
						}
						else{
							throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, jse);
						}
					}
					catch(JBapiException e){
						throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, e);
					}
					finally{
						// Clear credentials from the connection info
						obfuscateConnectionInfo();
					}

					if(SBWODPLog.isOn("Connection", LogLevel.INFO)){
						SBWODPLog.getLogger("Connection").log(LogLevel.INFO, STR_CONNECT_OK + client.getConnectionHandle());
					}
					// The early return skips the log after the outer try, so the success message
					// is logged here for the retry path.
					return client;
					
				}else {
					throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS);
				}
			}
			else{
				throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, se);
			}
		}
		catch(JBapiException e){
			throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, e);
		}
		finally{
			// Clear credentials from the connection info
			obfuscateConnectionInfo();
		}

		if(SBWODPLog.isOn("Connection", LogLevel.INFO)){
			SBWODPLog.getLogger("Connection").log(LogLevel.INFO, STR_CONNECT_OK + client.getConnectionHandle());
		}
		
		return client;

	}
	
	/**
	 * Helper method to centralize the obfuscation and clean up of the SAP connection
	 * metadata.  Passwords and SSO commands would otherwise be logged if something
	 * unexpected happened during the SAP connection.
	 */
	private void obfuscateConnectionInfo() {
		if(null != mConnectionInfo){
			mConnectionInfo.obfuscatePassword();
			mConnectionInfo.obfuscateSSO();
			// Nulling the field marks the credentials as gone; getUserProfiles checks for null and
			// reparses the saved parameters.
			mConnectionInfo = null;
		}
    }

	/**
	 * Helper method to extract the string composition of the various SAP
	 * connection properties.  Note that passwords and SSO functions should
	 * not be exposed in logs so they are handled here as well.
	 * 
	 * @return Connection string composition for logging.
	 */
	private String logConnectionString(boolean retry){
		// Cache password for later and blank it out
		// Save and Restore the password/ssoToken around logging
		String pwd = mConnectionInfo.getProperty("PASSWD");
		if(null != pwd){
			mConnectionInfo.obfuscatePassword();
		}

		String sso = mConnectionInfo.getProperty("MYSAPSSO2");
		if(null != sso){
			// Truncate SSO cookie for logging
			mConnectionInfo.setProperty("MYSAPSSO2", "..." + sso.substring(sso.length() - SSO_LOG_CHARS));
		}
		
		String logConnectionString = buildSAPConnectionString();
		
		if(retry){
			SBWODPLog.getLogger("Connection").log(LogLevel.INFO, "Reattempting SAP connection with connection string: " + logConnectionString);
		}
		else{
			SBWODPLog.getLogger("Connection").log(LogLevel.INFO, "Attempting SAP connection with connection string: " + logConnectionString);
		}
		
		// Now that we've logged the connection string,
		// restore the password and/or SSO token
		// for disconnection logic
		if(null != pwd){
			mConnectionInfo.setProperty("PASSWD", pwd);
		}
		
		if(null != sso){
			mConnectionInfo.setProperty("MYSAPSSO2", sso);
		}
		
		return logConnectionString;
	}

	/**
	 * Helper method to get the sorted user login profile names from SAP.
	 * 
	 * @throws JBapiException
	 *             Exception that could be generated from the JBAPI interface.
	 */
	private void getUserProfiles() throws JBapiException{
		
		if(SBWODPLog.isOn("Connection", LogLevel.TRACE)){
			SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "Get User Profiles");
		}
		
		
		String userID = this.uid;
		// With no user ID the hash becomes "" rather than UNKNOWN, so later calls do not retry the
		// profile lookup.
		if(null == userID || userID.length() < 1){
			// There's no user ID
			this.uid = "";
			userProfileHash = "";
			return;
		}
		
		// Get user profile JBAPI function
		TreeSet<String> sortedProfiles = new TreeSet<String>();
		
		sortedProfiles = getProfilesSet();

		// Use stringbuilder to accumulate profiles for hashing
		StringBuilder buff = new StringBuilder("");

		if(sortedProfiles.isEmpty()){
			// If there are no user login profiles, then check for an
			// SSO token and use it instead
			
			if(null == mConnectionInfo){
				ConnectionParameters myParam = getConnectionParameters();
				mConnectionInfo = new SBWODPLogonInfo();
		        mConnectionInfo.parseConnectionParams(myParam);
			}
			
			String sso = mConnectionInfo.getProperty("MYSAPSSO2");
			if(null == sso || sso.length() == 0){
				userProfileHash = "";
				return;
			}
			else{
				// SSO use case
				buff.append(sso);
			}
		}
		else{
			// Login profile use case
			Iterator<String> iter = sortedProfiles.iterator();
			while(iter.hasNext()){
				buff.append(iter.next());
				// Profiles come from a TreeSet, so they are joined in sorted order with a "|"
				// after each. This gives the same hash whatever order SAP returns them in. For
				// example, {A,B} becomes "A|B|".
				buff.append("|");
			}
		}
		
		// Convert the hash string to a byte array, create a sha-1
		// hash and decode it back into a string
		try{
			MessageDigest digest = MessageDigest.getInstance(SHA1);
			digest.reset();
		    byte[] hash = digest.digest(buff.toString().getBytes(UTF8));

		    // This writes the raw digest as hex digits, the same way as the constructor's SSO hash;
		    // the result is only compared, never decoded.
		    userProfileHash = toHex(hash);
		}
		catch(NoSuchAlgorithmException nsae){
			throw new JBapiException(SHA1_ERROR);
		}
		catch(UnsupportedEncodingException uee){
			throw new JBapiException(EXPORT_ERROR);
		}
	}
	
	private static String toHex(byte[] bytes){
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes){
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
	
	/**
	 * Helper method to return a sorted set of the user's active profiles.
	 * 
	 * @return User profile set
	 */
	private TreeSet<String> getProfilesSet(){
		JBapiFunction getProfiles = client.getFunction("BAPI_USER_GET_DETAIL");
		// Set username import parameter
		getProfiles.setImportParameter("USERNAME", this.uid);
		// Execute user detail function
		getProfiles.execute(false);
		// Get function's profiles table parameter
		JBapiTable profiles = getProfiles.getTableParameter("PROFILES");
		
		// Accumulate active user profiles to hash
		TreeSet<String> sortedProfiles = null;
		try{
			int numRows = profiles.getNumRows();
			sortedProfiles = new TreeSet<String>();
			for(int row = 0; row < numRows; row++){
				profiles.setRow(row);
				// Only rows whose column 3 equals "A" add their column 0 name; a null in column 3
				// would throw here.
				if(profiles.getString(3, false).equals("A")){
					sortedProfiles.add(profiles.getString(0, false));
				}
			}
		} finally{
			// Release user profiles back to SAP
			profiles.release();
		}
		return sortedProfiles;
	}

	/**
	 * Return a hashed user profile + SSO combination identifier.  This method
	 * will be used by the view cache as part of the view cache key used for
	 * reusable connection caching.
	 * 
	 * @return Hashed string identifying the user profile
	 */
	public String getUserProfileHashCode(){
		// UNKNOWN is the sentinel for a hash that has not been computed yet. Every path in
		// getUserProfiles replaces it, so the lookup runs only until it succeeds once.
		if(userProfileHash.equals(UNKNOWN_PROFILE)){
			// If we haven't determined the user's profiles yet, do so now.
			getUserProfiles();
		}
		return userProfileHash;
	}

	/**
	 * Return the SAP user name or the hash of the MYSAPSSO2 ticket if no user name was given.
	 * 
	 * @return uid - User profile 
	 */
	public String getUserID(){
		return uid;
	}

	/**
	 * Get the connected client
	 * 
	 * @return JBAPI Client
	 */
	public JBapiClient getClient() {
		return client;
	}
	
	public void disconnect() throws SBWODPException {
		
		try{
			if(SBWODPLog.isOn("Connection", LogLevel.TRACE)){
				SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "Disconnecting from SAP.  Handle: " + client.getConnectionHandle());
			}
			
			client.disconnect();
			
			// The flag is cleared only after client.disconnect() succeeds; if that call throws,
			// isConnected stays true.
			isConnected.compareAndSet(true, false);
		}
		catch(JBapiException e){
			throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_DISCONNECTION_ERROR, e);
		}
	}

	public boolean isConnected(){
		return isConnected.get();
	}
	
	/**
	 * Get the ID of the last query run on this connection
	 * 
	 * @return query ID
	 */
	public Object getDataSetID() {
		return dataSetID;
	}

	/**
	 * Set the ID of the new DataSet to be retrieved on this connection
	 * 
	 * @param dsID
	 *            the new query ID
	 */
	public void setDataSetID( Object dsID ) {
		
		if(SBWODPLog.isOn("DataQuery", LogLevel.TRACE)){
			if(null != dsID){
				// The log line reads client, which is null until the constructor creates it.
				SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Setting DataSet ID to " + dsID.toString() + STR_FORHANDLE + client.getConnectionHandle());
			}
			else{
				SBWODPLog.getLogger("DataQuery").log(LogLevel.TRACE, "Setting DataSet ID to NULL" + STR_FORHANDLE + client.getConnectionHandle());	
			}
		}
		dataSetID = dsID;
	}

	/**
	 * Getter for the EffectiveDate
	 * @return the effective date of the connection
	 */
	public String getEffectiveDate() {
		return effectiveDate;
	}

	/**
	 * Setter for the effectiveDate
	 * @param date the effectiveDate to set
	 */
	public void setEffectiveDate(String date) {
		if(SBWODPLog.isOn("Connection", LogLevel.TRACE)){
			SBWODPLog.getLogger("Connection").log(LogLevel.TRACE, "Setting Connection KeyDate to " + date + STR_FORHANDLE + client.getConnectionHandle());
		}
		effectiveDate = date;
	}

	/**
	 * Get the SAP system version
	 * 
	 * @return SAP system version
	 */
	public String getSAPSystemVersion() throws SBWODPException {
		try{
			// Version queries need a live connection; a null client or a disconnected one raises
			// the "not connected" error instead.
			if(null != client && isConnected.get()){
				return client.getSAPSystemVersion();
			}
		}
		catch(JBapiException e){
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_SYS_VER, e);
		}
		
		throw new SBWODPException(SBWODPMessageKeys.ERR_NO_CONNECT_SYS_VER);
	}

	/**
	 * Get the SAP kernel version
	 * 
	 * @return SAP kernel version
	 */
	public String getSAPKernelVersion() throws SBWODPException {
		try{
			if(null != client && isConnected.get()){
				return client.getSAPKernelVersion();
			}
		}
		catch(JBapiException e){
			throw new SBWODPException(SBWODPMessageKeys.ERR_GET_KERNEL_VER, e);
		}

		throw new SBWODPException(SBWODPMessageKeys.ERR_NO_CONNECT_KERNEL_VER);
	}

    /**
     * Get the JBAPI SAP connection handle for this connection object
     * 
     * @return The JBAPI connection handle or 0 if not currently connected
     */
    public long getSAPConnectionHandle() {

        if(null != client && isConnected.get()){
            return client.getConnectionHandle();
        }

        // 0 means "not connected"; callers can use it to tell an unconnected object from a real
        // handle.
        return 0;
    }

	/** {@inheritDoc} */
	public List<XQEMessage> getConnectionDetails() {
		return checkAndGetDetails("SAPKernelVersion", getSAPKernelVersion(),
				"SAPSystemVersion", getSAPSystemVersion());
	}

	public List<XQEMessage> getConnectionBlackListDetails() {
		return checkAndGetBlackListDetails(getSAPKernelVersion(), getSAPSystemVersion());
	}
	
}
