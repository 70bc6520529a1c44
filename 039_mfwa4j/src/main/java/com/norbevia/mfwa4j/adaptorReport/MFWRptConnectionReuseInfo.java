/*
 * Serves as the reuse and cache key for report connections. It records a report's search path,
 * modification time and store ID, plus the passport that built it. The constructor fetches the two
 * content-store properties once. isReusableFor matches connections on search path and passport,
 * and isCacheUpToDate compares modification times. getPersistentPath names the cache file from the
 * store ID, or from the cleaned search path when there is no store ID.
 */
package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.util.Calendar;
import java.util.List;

class MFWRptConnectionReuseInfo extends MFWConnectionReuseInfo
{
    private String   mCMSearchPath;
    private Calendar mModelLastModifedTime = null;
    private String   mModelStoreID  = null;
    private String   m_originatingPassport = null;
    
    MFWRptConnectionReuseInfo
    (
        MFWRequestContextUser anUserContext,
        MFWMetadataSource     aMetadataSrc
    )
    {
        super( aMetadataSrc );
        
        // A missing or empty cmSearchPath fails the assertion below before any content-store query
        // runs.
        mCMSearchPath = (String)aMetadataSrc.getConnectionItem( "cmSearchPath" );
        MFWException.ASSERT
        (
            ( mCMSearchPath != null ) && ( mCMSearchPath.length( ) > 0 ),
            "Expecting a valid cmSearchPath connection item for a CRN report"
        );
        MFWContentHelper hlprRCI = MFWContentHelper.create( anUserContext.getUserPassport(),
                    anUserContext.getProductLocale( ),
                    anUserContext.getContentLocale( ),
                    null );
        String[] vProperties = { "modificationTime", "storeID" };
        List cmProps = hlprRCI.getObjectProperties( mCMSearchPath, vProperties, anUserContext.getForceCMTrusted( ) );
        // Properties come back by position in the order of vProperties, so index 0 is
        // modificationTime and index 1 is storeID.
        MFWException.ASSERT( cmProps.size( ) == 2, "Expecting two values back after querying report properties" );
        mModelLastModifedTime = (Calendar)cmProps.get( 0 );
        mModelStoreID = (String)cmProps.get( 1 );
        //Needed to make sure that the model has been created
        //using same passport as this connection
        m_originatingPassport = anUserContext.getUserPassport();
    }
    
    public void destroy()
    {
        super.destroy();
    }

    protected boolean isReusableFor( MFWConnectionReuseInfo thatReuseInfo )
    {
        // The argument must be a MFWRptConnectionReuseInfo, or the cast throws ClassCastException.
        // Both the search path and the originating passport must be equal for reuse.
        MFWRptConnectionReuseInfo reuseInfo = (MFWRptConnectionReuseInfo)thatReuseInfo;
        return ( mCMSearchPath.equals( thatReuseInfo.getMetadataSource( ).getConnectionItem( "cmSearchPath" ) ) &&
                 m_originatingPassport.equals(reuseInfo.m_originatingPassport));
    }

    public StringBuffer getPersistentPath( )
    {
        StringBuffer path  = new StringBuffer( MFWConfiguration.getInstance( ).getPMCDirectoryPath( ) );
        String       fileName = null;

        // The store ID is preferred. When it is null, the search path is passed through
        // cleanupFileName and joined to the PMC directory with "/".
        if ( mModelStoreID != null )
        {
            fileName = mModelStoreID;
        }
        else
        {
            fileName = MFWStringHelper.cleanupFileName( mCMSearchPath );
        }
        
        path.append( "/" );
        path.append( fileName );
        
        return path;
    }

    protected boolean isCacheUpToDate
    (
        MFWRequestContextUser    aContext,
        MFWConnectionReuseInfo   thatReuseInfo
    )
    {
        MFWRptConnectionReuseInfo thatRptReuseInfo = (MFWRptConnectionReuseInfo)thatReuseInfo;
        // Only the modification times are compared, so the cache counts as current exactly when
        // both infos read the same modificationTime.
        return ( mModelLastModifedTime.equals( thatRptReuseInfo.mModelLastModifedTime ) );
    }
}
