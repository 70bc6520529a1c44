package com.ibm.cubeservices.advisor;

/**
 * The advisor response class encapsulates all of the information necessary
 * to process the response from a Cubing Services advisor request.
 **/
public class AdvisorResponse extends InfoResponse
{
   //                         0         10        20        30        40        50
   //                         0123456789012345678901234567890123456789012345678901234567890123456789
   // AdvisorResponse
   //   CreateSql            create script
   //   RefreshSql           refresh script
   //   EstimatedDiskspace   diskspace required by summary tables


   private String mCreateSql          = "";
   /**
    * Both scripts start out empty rather than null. A response that never had its scripts set
    * therefore reads back as empty strings.
    */
   private String mRefreshSql         = "";
   /**
    * This is an estimate of the space the summary tables need, stored exactly as supplied, with no
    * sign check.
    */
   private long   mEstimatedDiskspace = 0;


   /**
    * Default constructor.
    **/
   public AdvisorResponse()
   {
      // Do nothing
   }

   /**
    * Retrieve the CREATE SQL script.
    *
    * @return      The CREATE SQL script.
    **/
   public String getCreateSql()
   {
      return mCreateSql;
   }

   /**
    * Retrieve the REFRESH SQL script.
    *
    * @return      The REFRESH SQL script.
    **/
   public String getRefreshSql()
   {
      return mRefreshSql;
   }

   /**
    * Retrieve the estimated diskspace required by the summary tables.
    *
    * @return      The estimated diskspace required by the summary tables.
    **/
   public long getEstimatedDiskspace()
   {
      return mEstimatedDiskspace;
   }

   /**
    * Set the CREATE SQL script.
    *
    * @param  pCreateSql  the CREATE SQL script.
    **/
   public void setCreateSql(String pCreateSql)
   {
      // The value is stored as given, so null is possible here. Code that later reads the script
      // with length or indexOf would then fail.
      mCreateSql = pCreateSql;
   }

   /**
    * Set the REFRESH SQL script.
    *
    * @param  pRefreshSql  the REFRESH SQL script.
    **/
   public void setRefreshSql(String pRefreshSql)
   {
      mRefreshSql = pRefreshSql;
   }

   /**
    * Set the estimated diskspace required by the summary tables.
    *
    * @param  pEstimatedDiskspace  the estimated diskspace required by the summary tables.
    **/
   public void setEstimatedDiskspace(long pEstimatedDiskspace)
   {
      mEstimatedDiskspace = pEstimatedDiskspace;
   }

}
