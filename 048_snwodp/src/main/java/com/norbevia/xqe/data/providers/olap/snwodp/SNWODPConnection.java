package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiConnect;
import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiFunction;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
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
 * This class represents a connection to an SAP system. It handles the parsing of the
 * connection string and keeps the connection status.
 */
public final class SNWODPConnection extends DefaultConnection
{

    private final static String STR_FORHANDLE = " for Handle: ";
    private final static String STR_CONNECT_OK = "SAP connection successful.  Handle: ";

    /**
     * Common string constants used in building SAP connection strings
     */
    private final static String START_BRACE = "{";
    private final static String END_BRACE = "}";
    private final static String COMMA_SPACE = ", ";

    private final static String UNKNOWN_PROFILE = "UNKNOWN";

    /*
     * Constants for running the MessageDigest algorithm to generate the
     * security context hash code.
     */
    private final static String UTF8 = "UTF-8";
    private final static String SHA1 = "SHA-1";
    private final static String SHA1_ERROR = "Could not find the SHA-1 Algorithm to generate security context checksum";
    private final static String EXPORT_ERROR = "Could not export UTF-8 bytes to generate security context checksum";

    static final String DEF_CODE_PAGE = "4103"; // for little endian, 4102 for big

    /*
     * SSO debug logging constants
     */
    private static final int SSO_LOG_CHARS = 10;

    /* Connection properties used for the initial connect to SAP. Set to
     * null once that connect has been attempted.
     */
    private SNWODPLogonInfo mConnectionInfo = null;
    private JBapiConnect mConnect = null;

    private String systemKey;// unique ID Host + Sys# or Host + R3Name

    /**
     * JCO handles datasets with ID's.  This is used to track which data set this connection
     * is currently using.  Using a data set ID of null indicates that there is no open data set.
     */
    private Object mDatasetID;

    /** Used to track the CONNECTED status of the connection to the SAP backend. It does
     * not verify that the connection is really live. */
    private AtomicBoolean mIsConnected;

    /**
     * Effective date (key date) of the connection
     */
    private String effectiveDate;

    private String charSetName = null;

    /**
     * Hash table for sap code pages
     */
    private Map<String, String> cdPageToCharSetMap;

    public final static String DOUBLE_QUOTE = "\"";
    public final static String EQUALS = "=";
    public final static String SPACE = " ";
    private boolean isActiveDataQuery = false;// indicates if a query is in progress

    // hash code used to reflect the current SNWODPConnection user profile. 
    private String userProfileHash = UNKNOWN_PROFILE;

    // Text marking a logon failure in SAP error messages
    private static final String LOGON_FAILURE = "LOGON_FAILURE";

    private String uid = "";

    /**
     * Builds the connection and connects to SAP at once. The code page picks the charset, the
     * parsed logon info gives the system key and user ID, and a missing user with an SSO ticket
     * falls back to a SHA-1 hash of the ticket as the user ID.
     */
    public SNWODPConnection( IOLAPDataProvider pProvider, ConnectionParameters pConnectionParameters ) throws SNWODPException, JBapiException
    {
        super( pProvider );
        setupCodePageToCharSetMap();

        mIsConnected = new AtomicBoolean();
        mDatasetID = null; // no current dataset
        effectiveDate = null;
        mConnectionInfo = new SNWODPLogonInfo();

        // An unknown code page value falls through to a null map lookup, which the null check
        // below replaces with the default code page charset.
        if( pConnectionParameters.contains( CodePageParameter.class ))
        {
            charSetName = cdPageToCharSetMap.get( pConnectionParameters.valueOf( CodePageParameter.class ));
        }
        else
        {
            charSetName = cdPageToCharSetMap.get( DEF_CODE_PAGE );
        }

        if( null == charSetName )
        {
            charSetName = cdPageToCharSetMap.get( DEF_CODE_PAGE );
        }

        setConnectionParameters( pConnectionParameters );

        // Get the connection string and connect
        try
        {
            mConnectionInfo.parseConnectionParams( pConnectionParameters );
        }
        catch( SNWODPException e )
        {
            // The three missing-credential keys become INVALID_CREDENTIALS. Any other parse
            // failure is reported as a bad connection string.
            if( SNWODPMessageKeys.ERR_NO_USERID == e.getMessageKey() ||
                SNWODPMessageKeys.ERR_NO_PASSWD == e.getMessageKey() ||
                SNWODPMessageKeys.ERR_NO_CRED == e.getMessageKey() )
            {
                throw new LogonFailureException( LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS );
            }
            else
            {
                throw new LogonFailureException( LogonFailureException.SubCodeEnum.INVALID_CONN_STRING );
            }

        }

        // Build it as the string to match
        systemKey = mConnectionInfo.getProperty( "norbevia.sap.host" ) + "_";
        String type = mConnectionInfo.getProperty( "norbevia.sap.serverType" );

        // The serverType property must be present here, or equals is called on null.
        if( type.equals( "applicationServer" ))
        {
            systemKey += mConnectionInfo.getProperty( "SYSNR" );
        }
        else
        {
            systemKey += mConnectionInfo.getProperty( "R3NAME" );
        }

        uid = mConnectionInfo.getProperty( "USER" );

        // With no USER and no SSO ticket, uid stays null or empty and userProfileHash stays
        // UNKNOWN_PROFILE. Profile lookup later resolves that to an empty hash.
        if(( uid == null || uid.length() == 0 ) )
        {
            // If we have an SSO ticket, use the hash code as uid.
            String sso = mConnectionInfo.getProperty( "MYSAPSSO2" );
            if( sso != null && sso.length() != 0 ) {

                final String utf8 = UTF8;
                try
                {                    
                    MessageDigest digest = MessageDigest.getInstance( SHA1 );
                    digest.reset();
                    byte[] hash = digest.digest( sso.getBytes( utf8 ) );
                    // The 20 digest bytes are written out as hex digits. The resulting string is
                    // only compared for equality, never turned back into bytes.
                    userProfileHash = toHex( hash );
                    uid = userProfileHash;
                }
                catch( NoSuchAlgorithmException nsae )
                {
                    throw new JBapiException( SHA1_ERROR );
                }
                catch( UnsupportedEncodingException uee )
                {
                    throw new JBapiException( EXPORT_ERROR );
                }
            }
        }
        // The charset must be settled before this point, because JBapiConnect fixes it at
        // construction.
        mConnect = new JBapiConnect( charSetName );
        connect();
    }

    /**
     * Build the SAP connection string from the connection properties,
     * with each value enclosed in quotes.
     *
     * @return sapConnString
     */
    private String buildSAPConnectionString()
    {
        // An SAP username with a space in it breaks the connection string, so it is
        // removed from the properties and restored after the string is built
        boolean uidHasSpace = false;
        if( uid != null && uid.contains( SPACE ))
        {
            uidHasSpace = true;
            // A user name containing a space would be cut into extra entries by the ", " split
            // below, so USER is left out of the string and put back afterwards.
            mConnectionInfo.remove( "USER" );
        }
        StringBuilder sb = new StringBuilder();
        String sapConnectionString = mConnectionInfo.toString();
        // Format will be "LANG=\"EN\" ABAP_DEBUG=\"1\" "

        if( sapConnectionString.startsWith( START_BRACE ))
        {
            sapConnectionString = sapConnectionString.substring( 1 );
        }

        if( sapConnectionString.endsWith( END_BRACE ))
        {
            sapConnectionString = sapConnectionString.substring( 0, sapConnectionString.length() - 1 );
        }
        // A value that itself contains ", " would also be split here, and a piece with no "="
        // would make kvPair[1] out of bounds.
        String[] connectionParameters = sapConnectionString.split( COMMA_SPACE );

        // Create connection string formatted with param values enclosed in quotes
        for( String param : connectionParameters )
        {
            String[] kvPair = param.split( EQUALS, 2 );

            sb.append( kvPair[0] ).append( EQUALS ).append( DOUBLE_QUOTE )
                .append( kvPair[1] ).append( DOUBLE_QUOTE ).append( SPACE );
        }
        if( uidHasSpace )
        {
            mConnectionInfo.setProperty( "USER", uid );
        }
        return sb.toString();

    }

    /**
     * The following map contains the mapping between SAP DBMS code pages and Java
     * character set names.
     */
    private void setupCodePageToCharSetMap()
    {
        cdPageToCharSetMap = new TreeMap<String,String>();
        cdPageToCharSetMap.put( "1100", "iso-8859-1" );
        cdPageToCharSetMap.put( "1103", "ibm-850" );
        cdPageToCharSetMap.put( "1127", "macce" );
        cdPageToCharSetMap.put( "1160", "windows-1252" );
        cdPageToCharSetMap.put( "1401", "iso-8859-2" );
        cdPageToCharSetMap.put( "1404", "windows-1250" );
        cdPageToCharSetMap.put( "1500", "iso-8859-5" );
        cdPageToCharSetMap.put( "1504", "windows-1251" );
        cdPageToCharSetMap.put( "1610", "iso-8859-9" );
        cdPageToCharSetMap.put( "1614", "windows-1254" );
        cdPageToCharSetMap.put( "1700", "iso-8859-7" );
        cdPageToCharSetMap.put( "1703", "ibm-869" );
        cdPageToCharSetMap.put( "1704", "windows-1253" );
        cdPageToCharSetMap.put( "1800", "iso-8859-8" );
        cdPageToCharSetMap.put( "8000", "shift_jis" );
        cdPageToCharSetMap.put( "8300", "big5" );
        cdPageToCharSetMap.put( "8400", "gb2312" );
        cdPageToCharSetMap.put( "8500", "ksc5601" );
        cdPageToCharSetMap.put( "8600", "tis-620" );
        cdPageToCharSetMap.put( "4102", "utf-16be" );
        cdPageToCharSetMap.put( DEF_CODE_PAGE, "utf-16le" );
        cdPageToCharSetMap.put( "4110", "utf-8" );
    }

    /**
     * True/False used to track if a connection is currently associated with a data query or not
     * @param activeData
     */
    public synchronized void setActiveDataQuery( boolean activeData )
    {
        isActiveDataQuery = activeData;
    }

    /**
     * True/False used to track if a connection is currently associated with a data query or not
     * @return boolean
     */
    public synchronized boolean getActiveDataQuery()
    {
        return isActiveDataQuery;
    }

    public String getSystemKey()
    {
        return systemKey;
    }

    /**
     * This method attempts to perform the actual connect to SAP.
     *
     * @throws SNWODPException
     * @return The connected {@link JBapiConnect}.
     */
    private JBapiConnect connect() throws LogonFailureException, SNWODPException {

        String host = mConnectionInfo.getProperty( "norbevia.sap.host" );
        //Remove this so it is not in the SAP connection string; it will be part of the connection keyname
        mConnectionInfo.remove( "norbevia.sap.host" );
        //Remove this as well, not used by SAP
        mConnectionInfo.remove( "norbevia.sap.serverType" );
        try
        {
            if( mConnect == null ) {
                mConnect = new JBapiConnect( charSetName );
            }

            // Log basic connection info
            if( SNWODPLog.isOn( "Connection", LogLevel.INFO ))
            {
                logConnectionString( false );
            }

            // The connection time is stamped both before and after connect, so a slow connect does
            // not leave a stale time.
            updateConnectionTime();
            mConnect.connect( buildSAPConnectionString() );
            updateConnectionTime();
            mIsConnected.compareAndSet( false, true );
        }
        catch( JBapiException se )
        {
            final String message = se.getMessage();
            if( se.getErrorGroup() == JBapiException.ERROR_LOGON_FAILURE || message.contains( LOGON_FAILURE ) )
            {
                // check If this was a SSO attempt, use specific error
                if( mConnectionInfo.getProperty( "MYSAPSSO2" ) != null )
                {
                    throw new SNWODPException( SNWODPMessageKeys.ERR_INVALID_SSO_TICKET, logConnectionString( false ) );
                }

                // Try to log on with a blank language
                if( mConnectionInfo.getProperty( "LANG" ) != null )
                {
                    mConnectionInfo.remove( "LANG" );
                    if( SNWODPLog.isOn( "Connection", LogLevel.INFO ))
                    {
                        logConnectionString( true );
                    }
                    try
                    {
                        mConnect.connect( buildSAPConnectionString() );
                        mIsConnected.compareAndSet( false, true );
                    }
                    catch( JBapiException jse )
                    {
                        final String jseErrorMsg = jse.getMessage();
                        if( jse.getErrorGroup() == JBapiException.ERROR_LOGON_FAILURE || jseErrorMsg.contains( LOGON_FAILURE ) )
                        {
                            throw new LogonFailureException( LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS );

                        }
                        else
                        {
                            // The error wraps the first failure se, not the retry failure jse.
                            throw new SNWODPException( SNWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, se, host );
                        }
                    }
                    finally
                    {
                        // guarantee that sensitive connection properties will be cleared from memory
                        // regardless of the path taken in the above code.
                        obfuscateConnectionInfo();
                    }

                    if( SNWODPLog.isOn( "Connection", LogLevel.INFO ))
                    {
                        SNWODPLog.getLogger( "Connection" ).log( LogLevel.INFO, STR_CONNECT_OK + mConnect.getHandle() );
                    }
                    return mConnect;
                }
                else
                {
                    throw new LogonFailureException( LogonFailureException.SubCodeEnum.INVALID_CREDENTIALS );

                }
            }
            else
            {
                throw new SNWODPException( SNWODPMessageKeys.ERR_BAPI_CONNECTION_ERROR, se, host );
            }
        }
        finally
        {
            // guarantee that sensitive connection properties will be cleared from memory
            // regardless of the path taken in the above code.
            obfuscateConnectionInfo();
        }

        if( SNWODPLog.isOn( "Connection", LogLevel.INFO ))
        {
            SNWODPLog.getLogger( "Connection" ).log( LogLevel.INFO, STR_CONNECT_OK + mConnect.getHandle() );
        }

        return mConnect;
    }

    /**
     * The connect string for a connection construction is only needed to
     * accomplish and initial connect to SAP. After it is done, we want to wipe
     * out sensitive information from memory.  This method does that clearing.
     */
    private void obfuscateConnectionInfo()
    {
        if( null != mConnectionInfo )
        {
            mConnectionInfo.obfuscatePassword();
            mConnectionInfo.obfuscateSSO();
            mConnectionInfo = null;
        }
    }

    /**
     * Log the connection string obfuscating the values of password and
     * SSO ticket
     *
     * @param retry is this a retry connection
     * @return logConnectionString
     */
    private String logConnectionString( boolean retry )
    {
        // Obfuscate password and SSO in logged connection string
        String pwd = mConnectionInfo.getProperty( "PASSWD" );
        if( pwd != null )
        {
            mConnectionInfo.obfuscatePassword();
        }

        String sso = mConnectionInfo.getProperty( "MYSAPSSO2" );
        if( sso != null )
        {
            // Only the last SSO_LOG_CHARS characters of the ticket are logged. A ticket shorter
            // than 10 characters makes substring throw.
            mConnectionInfo.setProperty( "MYSAPSSO2", "..." + sso.substring( sso.length() - SSO_LOG_CHARS ));
        }

        // The password has already been masked in mConnectionInfo itself, so the logged string
        // holds the masked value. The real value is restored below.
        String logConnectionString = buildSAPConnectionString();

        if( retry )
        {
            SNWODPLog.getLogger( "Connection" ).log( LogLevel.INFO, "Reattempting SAP connection with connection string: " + logConnectionString );
        }
        else
        {
            SNWODPLog.getLogger( "Connection" ).log( LogLevel.INFO, "Attempting SAP connection with connection string: " + logConnectionString );
        }

        // restore password and SSO in the connection string
        if( pwd != null )
        {
            mConnectionInfo.setProperty( "PASSWD", pwd );
        }
        if( sso != null )
        {
            mConnectionInfo.setProperty( "MYSAPSSO2", sso );
        }

        return logConnectionString;
    }

    /**
     * generate a hash code from the user profiles returned from SAP
     * and store in userProfileHash which is then used to distinguish
     * SNWODPConnections spawned with different SAP security context.
     * If there is no user id, then the SNWODPConnection's hash
     * is a 0 length string.  If no active profiles are found, the SSO ticket
     * is hashed instead, or the hash is a 0 length string when there is no
     * ticket.  Otherwise the profiles are sorted, stored in a tree, and joined
     * into a string of profile names each followed by a "|", which is then
     * hashed with SHA-1.
     * Note: UserProfiles get refetched every time new SNWODPConnection is setup while
     * pooling is used, even though pooling connections are cached.
     */
    private void getUserProfiles() throws JBapiException
    {

        if( SNWODPLog.isOn( "Connection", LogLevel.TRACE ))
        {
            SNWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, "Get User Profiles" );
        }
        if( uid == null || uid.length() < 1 )
        {
            uid = "";
            userProfileHash = "";
            return;
        }

        TreeSet<String> sortedProfiles = getProfilesSet();

        StringBuilder buff = new StringBuilder( "" );

        // Use the SSO ticket instead of the user profiles if it was used to 
        // connect to SAP.  The SSO ticket is logically equivalent to the profiles.
        if( sortedProfiles.isEmpty() )
        {
            // The logon info is cleared after connect, so it is re-parsed from the stored
            // connection parameters to reach the SSO ticket.
            if( mConnectionInfo == null )
            {
                mConnectionInfo = new SNWODPLogonInfo();
                mConnectionInfo.parseConnectionParams( getConnectionParameters() );
            }
            String sso = mConnectionInfo.getProperty( "MYSAPSSO2" );
            if( sso == null || sso.length() == 0 ) {
                userProfileHash = "";
                return;
            }
            buff.append( sso );
        }
        else
        {
            Iterator<String> iter = sortedProfiles.iterator();
            while( iter.hasNext() )
            {
                // The trailing "|" keeps the lists ["a b"] and ["a","b"] from producing the same
                // hash input.
                buff.append( iter.next() );
                // add '|' delimiter between the list entry to distinguish
                // space entry and space list
                buff.append( "|" );
            }
        }
        
        final String utf8 = UTF8;
        try
        {
            MessageDigest digest = MessageDigest.getInstance( SHA1 );
            digest.reset();
            byte[] hash = digest.digest( buff.toString().getBytes( utf8 ) );
            userProfileHash = toHex( hash );
        }
        catch( NoSuchAlgorithmException nsae )
        {
            throw new JBapiException( SHA1_ERROR );
        }
        catch( UnsupportedEncodingException uee )
        {
            throw new JBapiException( EXPORT_ERROR );
        }
    }

    private static String toHex( byte[] bytes )
    {
        StringBuilder sb = new StringBuilder( bytes.length * 2 );
        for( byte b : bytes )
        {
            sb.append( Character.forDigit(( b >> 4 ) & 0xF, 16 )).append( Character.forDigit( b & 0xF, 16 ));
        }
        return sb.toString();
    }

    private TreeSet<String> getProfilesSet()
    {
        // Runs BAPI_USER_GET_DETAIL for uid on the live connection. The caller must be connected
        // and uid must be non-empty.
        JBapiFunction getProfiles = new JBapiFunction( "BAPI_USER_GET_DETAIL", mConnect );
        getProfiles.setParam( "USERNAME", uid );

        // execute bapi action
        getProfiles.execute( 0, true );

        JBapiTable profiles = getProfiles.getTable( "PROFILES" );

        TreeSet<String> sortedProfiles = null;
        try
        {
            int numRows = profiles.getNumRows();
            sortedProfiles = new TreeSet<String>();
            //  store valid User profile's name (field index 0) into the string array.
            // Valid user profile needs to be active. It has an "A" in field index 3.
            String activeProfile = "A";
            for( int row = 0; row < numRows; row++ )
            {
                profiles.moveTo( row );
                // Field 3 holds the status and field 0 holds the name. Only rows whose status is
                // "A" are kept, and the TreeSet sorts them and drops duplicates, so the order SAP
                // returns rows in does not change the hash.
                if( activeProfile.equals( profiles.getFieldByIndex( 3 ) ))
                {
                    sortedProfiles.add( profiles.getFieldByIndex( 0 ) );
                }
            }
        }
        finally
        {
            // The table is released even if reading a row throws.
            profiles.release();
        }
        return sortedProfiles;
    }

    /**
     * Returns the user profile hash code which can be used for connection matching purposes.
     * @return String
     */
    public String getUserProfileHashCode() {
        // Computed lazily on first request, which costs a round trip to SAP.
        if( userProfileHash.equals( UNKNOWN_PROFILE ))
        {
            getUserProfiles();
        }
        return userProfileHash;
    }

    public String getUserID()
    {
        return uid;
    }

    /**
     * returns JBapiConnect object for this connection.
     *
     * @return A {@link JBapiConnect} object for this connection
     */
    public JBapiConnect getConnect()
    {
        return mConnect;
    }

    /**
     * Use this method to disconnect this connection. Disconnecting can
     * continue to throw errors as there is no way if connected or not.
     *
     * @throws SNWODPException
     */
    public void disconnect() throws SNWODPException
    {
        try
        {
            if( SNWODPLog.isOn( "Connection", LogLevel.TRACE ))
            {
                SNWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, "Disconnecting from SAP.  Handle: " + mConnect.getHandle() );
            }
            mConnect.disconnect();
            mIsConnected.compareAndSet( true, false );
        }
        catch( JBapiException e )
        {
            throw new SNWODPException( SNWODPMessageKeys.ERR_BAPI_DISCONNECTION_ERROR, e );
        }
    }

    /**
     * @return true if connected. Does not verify the connection is really live.
     * */
    public boolean isConnected()
    {
        return mIsConnected.get();
    }

    /**
     * JCO handles datasets with ID's, but they are not known when a connection is first placed into
     * a pool.  Once the dataset is opened, it will need to be assigned to a connection.
     * @return generated dataset ID
     */
    public Object getDataSetID() {
        return mDatasetID;
    }

    /**
     * JCO handles datasets with ID's, but they are not known when a connection is first placed into
     * a pool.  Once the dataset is opened, it will need to be assigned to a connection.
     * @param dsID
     */
    public void setDataSetID( Object dsID )
    {
        if( SNWODPLog.isOn( "DataQuery", LogLevel.TRACE ) )
        {
            if( dsID != null )
            {
                SNWODPLog.getLogger( "DataQuery" ).log( LogLevel.TRACE, "Setting DataSet ID to " + dsID.toString() + STR_FORHANDLE + mConnect.getHandle() );
            }
            else
            {
                SNWODPLog.getLogger( "DataQuery" ).log( LogLevel.TRACE, "Setting DataSet ID to NULL" + STR_FORHANDLE + mConnect.getHandle() );
            }
        }
        mDatasetID = dsID;
    }

    public String getEffectiveDate()
    {
        return effectiveDate;
    }

    public void setEffectiveDate( String date )
    {
        if( SNWODPLog.isOn( "Connection", LogLevel.TRACE ) )
        {
            SNWODPLog.getLogger( "Connection" ).log( LogLevel.TRACE, "Setting Connection KeyDate to " + date + STR_FORHANDLE + mConnect.getHandle() );
        }
        effectiveDate = date;
    }

    /**
    * @return The SAP system version from the connection info property connect.getSAPSystemVersion()
    * @throws SNWODPException
    */
    public String getSAPSystemVersion() throws SNWODPException
    {
        try
        {
            // A null connection or a connection marked disconnected falls through to the
            // ERR_NO_CONNECT error rather than returning null.
            if( mConnect != null && mIsConnected.get() )
            {
                return mConnect.getSAPSystemVersion();
            }
        }
        catch( JBapiException e )
        {
            throw new SNWODPException( SNWODPMessageKeys.ERR_GET_SYS_VER, e );
        }
        throw new SNWODPException( SNWODPMessageKeys.ERR_NO_CONNECT_SYS_VER );
    }

    /**
     * @return The SAP kernel version from the connection info property connect .getSAPKernelVersion()
     * @throws SNWODPException
     */
    public String getSAPKernelVersion() throws SNWODPException
    {
        try
        {
            if( mConnect != null && mIsConnected.get() )
            {
                return mConnect.getSAPKernelVersion();
            }
        }
        catch( JBapiException e )
        {
            throw new SNWODPException( SNWODPMessageKeys.ERR_GET_KERNEL_VER, e );
        }
        throw new SNWODPException( SNWODPMessageKeys.ERR_NO_CONNECT_KERNEL_VER );
    }

    /**
     * @return A long int representing the SAP JCO connection handle
     */
    public long getSAPConnectionHandle()
    {
        if( mConnect != null && mIsConnected.get() )
        {
            return mConnect.getHandle();
        }
        // A return of 0 means there is no connected handle.
        return 0;
    }

    public List<XQEMessage> getConnectionDetails() {

        return checkAndGetDetails(
            "SAPKernelVersion", getSAPKernelVersion(),
            "SAPSystemVersion", getSAPSystemVersion() );
    }

    public List<XQEMessage> getConnectionBlackListDetails() {

        return checkAndGetBlackListDetails(
            getSAPKernelVersion(), getSAPSystemVersion() );
    }

}
