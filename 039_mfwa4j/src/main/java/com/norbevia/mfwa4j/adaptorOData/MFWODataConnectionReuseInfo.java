/*
 * Identifies a cacheable OData connection by its cmDataSource name and the modification time of an
 * optional model file. Two infos share a connection when their names match, and the cache counts
 * as current only when their times match. The time is also the last part of the persistence path,
 * so a changed file leads to a new cache directory.
 */
package com.norbevia.mfwa4j.adaptorOData;

import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.File;
import java.util.Calendar;

class MFWODataConnectionReuseInfo extends MFWConnectionReuseInfo
{
    private static final String FORWARDSLASH = "/";
    private String cmDataSrc = null;
    /**
     * Milliseconds since the epoch from the model file, or 0 when no modelFilePath is given.
     */
    private long modifiedTime = 0;
 
    MFWODataConnectionReuseInfo(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc)
    {
        super(aMetadataSrc);
        cmDataSrc = (String)aMetadataSrc.getConnectionItem("cmDataSource");
        MFWException.ASSERT(cmDataSrc != null, "The OData source must contain a cmDataSource connection parameter.");

        String filePath = (String)aMetadataSrc.getConnectionItem("modelFilePath");
        if( filePath != null )
        {
        	modifiedTime = getFileModificationTime(filePath);
        }
        else
        {
        	modifiedTime = 0;
        }
    }

    static MFWODataConnectionReuseInfo reconstruct(MFWPersistentMetadataCluster aPMC, int aPosition)
    {
        // The private constructor sets no fields, so their values depend on what load reads from
        // the cluster at aPosition.
        MFWODataConnectionReuseInfo outRI = new MFWODataConnectionReuseInfo();
        outRI.load(aPMC, aPosition);
        return outRI;
    }

    private MFWODataConnectionReuseInfo()
    {
        // invoked only by the static reconstruct function
    }

    protected boolean isReusableFor(MFWConnectionReuseInfo thatReuseInfo)
    {
        // Only the source name is compared; a missing cmDataSource on the other side gives false.
        return cmDataSrc.equals(thatReuseInfo.getMetadataSource().getConnectionItem("cmDataSource"));
    }

    public StringBuffer getPersistentPath()
    {
        // Gives <PMC directory>/<cleaned source name>/<modifiedTime>, ending in /0 when no model
        // file is configured.
        StringBuffer path = new StringBuffer(MFWConfiguration.getInstance().getPMCDirectoryPath());
        path.append(FORWARDSLASH);
        path.append(MFWStringHelper.cleanupFileName(cmDataSrc));
        path.append(FORWARDSLASH);        
        path.append(Long.toString(modifiedTime));
        return path;
    }

    protected boolean isCacheUpToDate(MFWRequestContextUser aContext, MFWConnectionReuseInfo thatReuseInfo)
    {
        // The cast requires that the other info was also created by this class.
        MFWODataConnectionReuseInfo thatOwlReuseInfo = (MFWODataConnectionReuseInfo)thatReuseInfo;
        return (modifiedTime == thatOwlReuseInfo.modifiedTime);
    }
    
	private static long getFileModificationTime(String filePath)
	{
		File aFile = null;
		try
		{
			aFile = CCLFileUtils.check(filePath, 49);
		} catch (CCLFileUtils.FileCheckException e)
		{
			// ignored and an assertion failure thrown below
		}
		// A path that fails the check leaves aFile null and ends at this assertion.
		MFWException.ASSERT(aFile != null, "Unable to get the last modification time for:", filePath);

		Calendar lastModified = Calendar.getInstance();
		lastModified.setTimeInMillis(aFile.lastModified());
		return lastModified.getTimeInMillis();
	}
}
