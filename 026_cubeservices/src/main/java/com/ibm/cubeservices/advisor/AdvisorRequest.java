package com.ibm.cubeservices.advisor;

/**
 * The advisor request class encapsulates all of the parameters of an advisor request.
 **/
public class AdvisorRequest
{
   //                         0         10        20        30        40        50
   //                         0123456789012345678901234567890123456789012345678901234567890123456789
   // AdvisorRequest
   //   DatabaseName         database name
   //   TablespaceName       tablespace name
   //   IndexspaceName       indexspace name
   //   DiskspaceLimit       diskspace limit in bytes   (use 0 for unlimited)
   //   TimeLimit            time limit in seconds      (use 0 for unlimited)
   //   Sampling             sampling
   //   RefreshType          refresh type
   //   QueryTarget          query target

   /**
    * This constant is a possible query target.
    **/
   public static final int DB2_CUBING_SERVICES_ENGINE = 1;

   /**
    * This constant is a possible query target.
    **/
   public static final int DB2_ROLAP = 2;

   /**
    * This constant is a possible refresh type.
    **/
   public static final int REFRESH_DEFERRED = 1;

   /**
    * This constant is a possible refresh type.
    **/
   public static final int REFRESH_IMMEDIATE = 2;

   /**
    * Names are kept as trimmed, non-null strings. An unset name reads back as an empty string,
    * never as null.
    */
   private String mDatabaseName               = "";
   private String mTablespaceName             = "";
   private String mIndexspaceName             = "";
   /**
    * A value of 0 means unlimited. The setter rejects negative values, so the field always stays
    * at zero or above.
    */
   private long   mDiskspaceLimit             = 0;
   private long   mTimeLimit                  = 0;
   private boolean mSampling                  = false;
   /**
    * Unlike the query target, the refresh type is not checked. Any int can be stored here, not
    * only the two REFRESH_ constants.
    */
   private int    mRefreshType                = REFRESH_DEFERRED;
   private int    mQueryTarget                = DB2_CUBING_SERVICES_ENGINE;


   /**
    * Empty constructor.
    **/
   public AdvisorRequest()
   {
      // Do nothing
   }

   /**
    * Set the name of the database.
    *
    * @param  pDatabaseName   the name of the database.
    **/
   public void setDatabaseName(String pDatabaseName)
   {
      // A null argument is stored as an empty string, and surrounding blanks are dropped. Setting
      // "  SALES " stores "SALES".
      mDatabaseName = normalize(pDatabaseName);
   }

   /**
    * Retrieve the name of the database.
    *
    * @return      The name of the database.
    **/
   public String getDatabaseName()
   {
      return mDatabaseName;
   }

   /**
    * Set the name of the tablespace.
    *
    * @param  pTablespaceName   the name of the tablespace.
    **/
   public void setTablespaceName(String pTablespaceName)
   {
      mTablespaceName = normalize(pTablespaceName);
   }

   /**
    * Retrieve the name of the tablespace.
    *
    * @return      The name of the tablespace.
    **/
   public String getTablespaceName()
   {
      return mTablespaceName;
   }

   /**
    * Set the name of the indexspace.
    *
    * @param  pIndexspaceName   the name of the indexspace.
    **/
   public void setIndexspaceName(String pIndexspaceName)
   {
      mIndexspaceName = normalize(pIndexspaceName);
   }

   /**
    * Retrieve the name of the indexspace.
    *
    * @return      The name of the indexspace.
    **/
   public String getIndexspaceName()
   {
      return mIndexspaceName;
   }

   /**
    * Set the diskspace limit value.
    *
    * @param  pDiskspaceLimit   the diskspace limit value.
    **/
   public void setDiskspaceLimit(long pDiskspaceLimit)
   {
      // The check runs before the assignment, so a rejected value leaves the previous limit in
      // place.
      if (pDiskspaceLimit < 0)
      {
         throw new IllegalArgumentException("DiskspaceLimit is negative.");
      }

      mDiskspaceLimit = pDiskspaceLimit;
   }

   /**
    * Retrieve the diskspace limit value.
    *
    * @return      The diskspace limit value.
    **/
   public long getDiskspaceLimit()
   {
      return mDiskspaceLimit;
   }

   /**
    * Set the timelimit parameter.
    *
    * @param  pTimeLimit   the time limit parameter.
    **/
   public void setTimeLimit(long pTimeLimit)
   {
      // Zero is accepted and means unlimited. Only negative values are refused, and the stored
      // value then stays unchanged.
      if (pTimeLimit < 0)
      {
         throw new IllegalArgumentException("TimeLimit is negative.");
      }

      mTimeLimit = pTimeLimit;
   }

   /**
    * Retrieve the time limit parameter.
    *
    * @return      The time limit parameter.
    **/
   public long getTimeLimit()
   {
      return mTimeLimit;
   }

   /**
    * Set the sampling option.
    *
    * @param  pSampling  the sampling option.
    **/
   public void setSampling(boolean pSampling)
   {
      mSampling = pSampling;
   }

   /**
    * Retrieve the sampling option.
    *
    * @return      The sampling option.
    **/
   public boolean getSampling()
   {
      return mSampling;
   }

   /**
    * Set the refresh type option.
    *
    * @param  pRefreshType  The refresh type.
    **/
   public void setRefreshType(int pRefreshType)
   {
      // This value is stored without any range check.
      mRefreshType = pRefreshType;
   }

   /**
    * Retrieve the refresh type option.
    *
    * @return      The refresh type option.
    **/
   public int getRefreshType()
   {
      return mRefreshType;
   }

   /**
    * Set the query target parameter.
    *
    * @param  pQueryTarget   the query target parameter.
    **/
   public void setQueryTarget(int pQueryTarget)
   {
      // Only the two query target constants are accepted. Any other value throws, and the current
      // target is kept.
      if ((pQueryTarget != DB2_CUBING_SERVICES_ENGINE)
         && (pQueryTarget != DB2_ROLAP))
      {
         throw new IllegalArgumentException("QueryTarget is invalid.");
      }

      mQueryTarget = pQueryTarget;
   }

   /**
    * Retrieve the query target parameter.
    *
    * @return      The query target parameter.
    **/
   public int getQueryTarget()
   {
      return mQueryTarget;
   }

   // Remove leading and trailing blanks.
   private String normalize(String pString)
   {
      // Starting from an empty string is what lets a null input come back as "" rather than null.
      String aString = "";
      if (pString != null)
      {
         aString = pString.trim();
      }

      return aString;
   }

}
