package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;

public class MFWPersistedConnectionReuseInfo extends MFWConnectionReuseInfo
{
    private StringBuffer mPMCFilePath   = null;
    
    private MFWPersistedConnectionReuseInfo(String  aPMCFilePath )
    {
        super();
        // prune the extension if we have a path with the pmc file extension
        int extPos = aPMCFilePath.indexOf(".pmc");
        mPMCFilePath = new StringBuffer( extPos >= 0 ? aPMCFilePath.substring(0, extPos) : aPMCFilePath );
    }
    
    /**
     * Restores a reuse info from a system that has been persisted into the PMC metadata
     * @param aPMC      The metadata cluster to restore (required access to internals)
     * @param aPosition The position in the PMC file that reconstitutes the reuse info
     * @return the restored reuse info 
     */
    static MFWPersistedConnectionReuseInfo reconstruct( MFWPersistentMetadataCluster aPMC, int aPosition )
    {
        MFWPersistedConnectionReuseInfo outRI = new MFWPersistedConnectionReuseInfo( aPMC.getPMCStore().getFilePath() );
        // The path comes from the store file, then the persisted fields are read from aPosition.
        outRI.load(aPMC, aPosition);
        return outRI;
    }
    
    public void destroy() { super.destroy(); }

    public StringBuffer getPersistentPath()   {   return mPMCFilePath; }

	protected boolean isCacheUpToDate( MFWRequestContextUser context, MFWConnectionReuseInfo thatReuseInfo )
    { 
        // Persisted reuse info supports neither cache checks nor reuse; calling either trips the
        // assertion.
        MFWException.ASSERT( false, "isCacheUpToDate method is not implemented for persisted reuse info" );
        return false;
    }
    
	protected boolean isReusableFor( MFWConnectionReuseInfo thatReuseInfo )  
    { 
        MFWException.ASSERT( false, "isReusableFor method is not implemented for persisted reuse info" );
        return false;
    }
}
