/*
 * Captures the identity and freshness of an FM model source, so the framework can decide whether
 * an existing connection or persisted cluster can serve a new request. The constructor reads
 * either a content-store search path or a local file path. For a content-store path it fetches the
 * modification time, package store ID and query stack; for a file it uses the file's modification
 * time. The time is also written back to the metadata source. isReusableFor compares identity,
 * isCacheUpToDate compares modification times, and getPersistentPath joins identity and time into
 * a directory path.
 */
package com.norbevia.mfwa4j.adaptorFM;

import com.norbevia.ccl4j.util.CCLFileUtils;
import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.framework.implPersistence.MFWPersistentMetadataCluster;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.File;
import java.util.Calendar;

class MFWFmConnectionReuseInfo extends MFWConnectionReuseInfo
{
    /**
     * Retention period in milliseconds, 30 seconds by default. It is overridden by the modelFM
     * capability modelInfoRetainPeriod, which is given in seconds, so 45 becomes 45000.
     */
    private static int   gModelInfoRetainPeriod            = 30000;
    
    private String    mModelPath                = null;
    private boolean   mIsCMModel                = false;
    private Calendar  mModelLastModifiedTime    = null;
    private String    mParentStoreID            = null;
    private String    mQueryStack               = null;
    private boolean   mIsTempFileForOLAPModule  = false;
    
    static
    {
        String maxRetain = MFWConfiguration.getInstance().getConfigInfoFor("modelFM").getCapability("modelInfoRetainPeriod");
        
        if( maxRetain != null && maxRetain.length() > 0 )
           gModelInfoRetainPeriod = Integer.parseInt(maxRetain) * 1000;
    }

    MFWFmConnectionReuseInfo(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc)
    {
        super(aMetadataSrc);

        mModelPath = (String)aMetadataSrc.getConnectionItem("cmSearchPath");
        
        if( mModelPath != null )
        {
          // Marks the content-store branch; isReusableFor and getPersistentPath then key on the
          // package store ID rather than the path.
          mIsCMModel = true;
  
          MFWContentHelper myHelper = MFWContentHelper.create(aContext.getProductLocale(),
                                                              aContext.getContentLocale(),
                                                              aContext.getCMRequestExecutor());
  
          MFWContentHelper.CMObjectInfo objectInfo = myHelper.getCMObjectProperties(mModelPath, aContext);
  
          MFWException.ASSERT(objectInfo != null, "Expecting valid information when querying for model:", mModelPath);
  
          mModelLastModifiedTime = objectInfo.getLastModificationTime();
          mParentStoreID = objectInfo.getPackageStoreID();
          
          Object queryStack = aMetadataSrc.getConnectionItem("queryStack");
          
          // An explicit queryStack connection item takes precedence over the query stack stored
          // with the content-store object.
          if( queryStack != null )
              mQueryStack = queryStack.toString();
          else
              mQueryStack = objectInfo.getQueryStack();
        }
        else
        {
          mModelPath = (String)aMetadataSrc.getConnectionItem("modelFilePath");
          // File-based models always use this fixed query stack.
          mQueryStack = "queryFramework";
          
          // A path ending in tempOLAPmodel.xml gets the current time as its modification time, and
          // isCacheUpToDate treats it as always current.
          mIsTempFileForOLAPModule = mModelPath.endsWith("tempOLAPmodel.xml");
          
          if( !mIsTempFileForOLAPModule )
              mModelLastModifiedTime = getFileModificationTime(mModelPath);
          else
              mModelLastModifiedTime = getCalendarFromTime(System.currentTimeMillis());
        }
 
        // Put the model's last modification time in the metadata source:
        
        aMetadataSrc.addConnectionItem("cmModificationTime", mModelLastModifiedTime.getTimeInMillis());

        // Take care of the model's path 

        MFWException.ASSERT(mModelPath != null, "The FM model source must contain either modelFilePath or cmSearchPath");
    }

    /**
     * The private constructor reads no connection items, so all state must come from load reading
     * the cluster at aPosition.
     */
    static MFWFmConnectionReuseInfo reconstruct(MFWPersistentMetadataCluster aPMC, int aPosition)
    {
      MFWFmConnectionReuseInfo outRI = new MFWFmConnectionReuseInfo();

      outRI.load(aPMC, aPosition);

      return outRI;
    }
    
    private MFWFmConnectionReuseInfo()
    {
      super();
    }

    public void destroy()
    {
      super.destroy();
    }

    /**
     * A content-store model matches another with the same package store ID. A file model matches
     * any reuse info whose source names the same modelFilePath. Modification times are not
     * compared here; isCacheUpToDate does that.
     */
    protected boolean isReusableFor(MFWConnectionReuseInfo thatReuseInfo)
    {
     boolean result = false;

     if( mIsCMModel )
     {
         MFWFmConnectionReuseInfo thatFMReuseInfo = (MFWFmConnectionReuseInfo)thatReuseInfo;

         result = mParentStoreID.equals(thatFMReuseInfo.mParentStoreID);
     }
     else
     {
         result = mModelPath.equals(
                 thatReuseInfo.getMetadataSource().getConnectionItem("modelFilePath"));
     }

     return result;
   }
   
   public StringBuffer getPersistentPath()
   {
      // Example: for a PMC directory /pmc, a content-store model and a modification time of 5000
      // ms, the result is /pmc/<store ID>/5000. A newer model therefore lands in a new directory.
      StringBuffer path = new StringBuffer(MFWConfiguration.getInstance().getPMCDirectoryPath());

      path.append("/");
      
      if( mIsCMModel )
         path.append(mParentStoreID);
      else
         path.append(MFWStringHelper.cleanupFileName(mModelPath));

      path.append("/");

      path.append(Long.toString(mModelLastModifiedTime.getTimeInMillis()));

      return path;
   }
    
    protected boolean isCacheUpToDate(MFWRequestContextUser aContext, MFWConnectionReuseInfo thatReuseInfo)
    {
        if( mIsTempFileForOLAPModule )
            return true; // temp files are considered always up to date with themselves

        MFWFmConnectionReuseInfo thatFMReuseInfo = (MFWFmConnectionReuseInfo)thatReuseInfo;

        // Compare the model's modification time with the one of the other reuse info:
        
        return mModelLastModifiedTime.equals(thatFMReuseInfo.mModelLastModifiedTime);
    } 

    protected String getQueryStack()
    {
        return mQueryStack;
    }

    
    private static Calendar getFileModificationTime(String filePath)
    {
        File aFile = null;

        try
        {
            aFile = CCLFileUtils.check(filePath, 49);
        }
        catch(CCLFileUtils.FileCheckException e)
        {
            // a failed check leaves aFile null and is reported by the assertion below
        }
        
        // The assertion covers both a failed check and a check that returns null.
        MFWException.ASSERT(aFile != null, "Unable to get the last modification time for:", filePath);
    
        return getCalendarFromTime(aFile.lastModified());
    }
    
    /**
     * Utility for converting milliseconds from e.g. System.currentTimeMillis() to a Calendar object representation. 
     * @param lastModifiedTime time in milliseconds
     * @return the Calendar set to the given time
     */
    public static Calendar getCalendarFromTime(long lastModifiedTime)
    {
        // Calendar.equals also compares settings such as the time zone, so two calendars for the
        // same instant match only when they were created under the same defaults.
        Calendar lastModified = Calendar.getInstance();
        lastModified.setTimeInMillis(lastModifiedTime);
        
        return lastModified;
    }
}
// End of MFWFmConnectionReuseInfo.java
