/*
 * Decides whether cached metadata for an SAP BW source can be reused by a later request, and gives
 * the on-disk path where that cache lives. The constructor resolves the data source's signon and
 * connection string into the metadata source. It then takes CRC32 digests of the user identity and
 * of the source identity, which covers the connection, scope, signon and alias maps plus
 * credentials from the request's connection spec. isReusableFor compares the source digest,
 * locales, root namespace ID and user identity with another instance. isCacheUpToDate then
 * compares a stored schema update date, set through setSourceLastUpdateDate, with one queried from
 * the cube, and remembers the users whose check passed.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWConnectionReuseInfo;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWConfiguration;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.toolBox.MFWSharedContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;

import org.dom4j.Element;
import org.dom4j.Node;

public class MFWSapBWConnectionReuseInfo extends MFWConnectionReuseInfo
{
   private long     mDigSourceIdentity;     // Includes Metadata source info (connection, scope, signon, aliases) + data source credentials
       
   private long     mDigUserIdentity;       // Digest of the logged user identity
   /**
    * Kept alongside its digest so isReusableFor can confirm a digest match byte by byte.
    */
   private byte[]   mUserIdentity;          // The logged user identity the digest is taken from
   
   private ArrayList <String> mLocales       = null;
   private String   mRootNamespaceID = null;
  
   // Data properties that may become stale while caching object nodes:
   private String    		mLastSchemaUpdateDate = null;
   
   /**
    * Holds user passports and is created lazily by addRecentUser, so it is null until the first
    * recorded user; only destroy empties it.
    */
   private ArrayList <String> mRecentUsers;   // users for which the last schema update date has been recently checked 
   
   /**
   *
   *    Constructor.  Computes the user and source identity digests of the metadata source.
   *
   */
  MFWSapBWConnectionReuseInfo (MFWConfiguration.MFWConfigSource aConfigSrc, MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc, MFWNodeObject aLinkParent)
  {
       super (aMetadataSrc);
       
       CRC32 myCRC = new CRC32();
       mUserIdentity = MFWSharedContentHelper.getDigestedUserIdentity (aContext);
       myCRC.update (mUserIdentity);
       mDigUserIdentity = myCRC.getValue();
       
       // Starts with the request's content locale only; isReusableFor requires every locale of
       // another instance to appear here.
       mLocales = new ArrayList <String>(1);
       mLocales.add (aContext.getContentLocale());
       
       // Must run before the source digest, because it adds the resolved username, password and
       // raw connection string to the metadata source, so they are present when
       // digestSourceIdentity reads its maps.
       populateConnectionItemsForXQE (aConfigSrc, aContext);
       
       // One CRC32 serves both digests; without this reset the source digest would also cover the
       // user identity bytes.
       myCRC.reset();
       myCRC.update (digestSourceIdentity (aContext, getMetadataSource()));
       mDigSourceIdentity = myCRC.getValue();
  }

  public void destroy()
  {
       super.destroy();
       if (mRecentUsers != null)
          mRecentUsers.clear();
       mLocales.clear();

  }
  
  long getSourceIdentityDigest() { return mDigSourceIdentity; }

  long getUserIendityDigest()     { return mDigUserIdentity; }
  
  ArrayList <String> getLocales() { return mLocales; }
  
  String getRootNamespaceID() { return mRootNamespaceID; }
 
  /**
   * Builds PMC directory/source digest/user digest and creates only the source-level directory;
   * e.g. directory /pmc with source digest 123 and user digest 456 gives /pmc/123/456, with only
   * /pmc/123 made on disk.
   */
  public StringBuffer getPersistentPath()
  {
      StringBuffer path = new StringBuffer (MFWConfiguration.getInstance().getPMCDirectoryPath());
      path.append ("/");
      path.append (Long.toString (mDigSourceIdentity)); // Sub-directory with the unique source identity
      new File (path.toString()).mkdirs();
      path.append ("/");
      path.append (Long.toString (mDigUserIdentity)); // User specific reusable cache
      return path;
  }
    
  /**
   *  Return true if entries cached by previous instance can be reused.
   * 
   * @return true if the cached schema update date matches the one of the source.
   */
  protected boolean isCacheUpToDate (MFWRequestContextUser aContext, MFWConnectionReuseInfo thatReuseInfo)
  {
      // setSourceLastUpdateDate must have been called first; the date it stored is what the
      // source's date is compared against.
      MFWException.ASSERT ((mLastSchemaUpdateDate != null), "Expecting a valid last structural update date!");
      
      // A user already recorded skips the query to the source entirely, and stays recorded until
      // destroy.
      if ((mRecentUsers != null) && (mRecentUsers.contains (aContext.getUserPassport())))
      {
          MFWSapBWAdaptor.debugTrace ("The source's last update date was recently checked for user --- assume up-to-date", null);
          return true;
      }
      // Otherwise a metadata request goes to the cube; a null result never equals the stored
      // non-null date, so it yields false.
      String sSourceUpdateDate = queryCubeLastSchemaUpdate (aContext);
      MFWSapBWAdaptor.debugTrace ("Last Schema update date (source):", null);
      MFWSapBWAdaptor.debugTrace (sSourceUpdateDate, null);
      boolean isUptodate = (mLastSchemaUpdateDate.equals(sSourceUpdateDate));
      
      // Only a successful check records the user, so a stale cache is checked against the source
      // again on the next request.
      if (isUptodate)
         addRecentUser (aContext);
      
      return isUptodate;
  }
  
  /**
   * 
   * @return return true if this connection information can be reused for the other connection specs
   */
  protected boolean isReusableFor (MFWConnectionReuseInfo thatReuseInfo)
  {
      MFWSapBWAdaptor.debugTrace ("Can cache be reused?", this);

      // The cast assumes the other instance is of this class; any other subclass throws
      // ClassCastException.
      MFWSapBWConnectionReuseInfo thatDimReuseInfo = (MFWSapBWConnectionReuseInfo)thatReuseInfo;
      if (thatDimReuseInfo.getSourceIdentityDigest() != mDigSourceIdentity)
      {
          MFWSapBWAdaptor.debugTrace ("No ... Source mismatch", null);
          return false;    // source mismatch
      }
     
      // Cached items locales must match every locales in the new request:
      ArrayList <String> vThatLocales = thatDimReuseInfo.getLocales();
      // The check runs one way: this instance may hold extra locales, e.g. cached [en, fr] serves
      // a request for [fr] but not one for [fr, de].
      for (int idx=0; idx<vThatLocales.size(); idx++)
      {
          if (mLocales.contains (vThatLocales.get(idx)) == false)
          {
              MFWSapBWAdaptor.debugTrace ("No ... locale mismatch", null);
              return false;
          }
      }
      
      // root namespace ID mismatches:
      if (((mRootNamespaceID != null) && (mRootNamespaceID.equals (thatDimReuseInfo.getRootNamespaceID()) == false)) ||
          ((thatDimReuseInfo.getRootNamespaceID() != null) && (thatDimReuseInfo.getRootNamespaceID().equals (mRootNamespaceID) == false)))
      {
          // Reached when the IDs differ as strings or exactly one is null; two null IDs pass,
          // while null here against X there fails the second clause.
          MFWSapBWAdaptor.debugTrace ("No ... root namespace ID mismatch", null);
          return false;
      }
      
      // The digest comparison is a quick reject; the byte comparison catches two different
      // identities that share a CRC32 value.
      if (mDigUserIdentity != thatDimReuseInfo.getUserIendityDigest()
          || !Arrays.equals (mUserIdentity, thatDimReuseInfo.mUserIdentity))
      {
          MFWSapBWAdaptor.debugTrace ("No ... user identity mismatch", null);
          return false;
      }
      
      MFWSapBWAdaptor.debugTrace ("Yes ... all reuse criteria are met!", null);          

      
      // All check passed test, OK for reuse cached items
      return true;
  }
  
  void setSourceLastUpdateDate (String cubeLastSchemaUpdateDate)
  {
      mLastSchemaUpdateDate = cubeLastSchemaUpdateDate;
  }
  
  
  /**
   * Appends the passport without checking for duplicates.
   */
  void addRecentUser (MFWRequestContextUser aContext)
  {
      if (mRecentUsers == null)
          mRecentUsers = new ArrayList<String>();
      
      mRecentUsers.add (aContext.getUserPassport());
  }

  
  /**
   * Concatenates key and value of each connection, scope, signon and alias entry in each map's
   * iteration order. It then appends the non-empty searchPath, username, password and cubePassword
   * values found for this data source in the request's connection spec. The result is encoded with
   * the platform default charset for the constructor's CRC32.
   */
  private byte[] digestSourceIdentity (MFWRequestContextUser aContext,  MFWMetadataSource aMetadataSrc)
  {
      StringBuffer myDigest = new StringBuffer();
      
      Iterator connItr = aMetadataSrc.getConnectionInfo().entrySet().iterator();
      Map.Entry aPair;
      while (connItr.hasNext())
      {
          aPair = (Map.Entry) connItr.next();
          myDigest.append ((String)aPair.getKey());
          myDigest.append ((String)aPair.getValue());
      }
      
      Iterator scopeItr = aMetadataSrc.getScopeInfo().entrySet().iterator();
      while (scopeItr.hasNext())
      {
          aPair = (Map.Entry) scopeItr.next();
          myDigest.append ((String)aPair.getKey());
          myDigest.append ((String)aPair.getValue());
      }

      Iterator signonItr = aMetadataSrc.getSignonInfo().entrySet().iterator();
      while (signonItr.hasNext())
      {
          aPair = (Map.Entry) signonItr.next();
          // The ASTicket is left out of the signon credentials digest
          if( "ASTicket".equals ((String)aPair.getKey()) )
              continue;
          
          myDigest.append ((String)aPair.getKey());
          myDigest.append ((String)aPair.getValue());
      }
      Iterator aliasItr = aMetadataSrc.getAliasInfo().entrySet().iterator();
      while (aliasItr.hasNext())
      {
          aPair = (Map.Entry) aliasItr.next();
          myDigest.append ((String)aPair.getKey());
          myDigest.append ((String)aPair.getValue());
      }
      
      String sCmDataSrc = (String)aMetadataSrc.getConnectionItem ("cmDataSource");
      Element elmConnSpec = aContext.getConnectionSpec();
      String searchPathStr = getConnectionValueFor (elmConnSpec, sCmDataSrc, "searchPath");
      if (searchPathStr != null && searchPathStr.length() > 0)
         myDigest.append (searchPathStr);
      
      String userNameStr = getConnectionValueFor (elmConnSpec, sCmDataSrc, "username");
      if (userNameStr != null && userNameStr.length() > 0)
         myDigest.append (userNameStr);
      
      String passwordStr = getConnectionValueFor (elmConnSpec, sCmDataSrc, "password");
      if (passwordStr != null && passwordStr.length() > 0)
      {    
          myDigest.append (passwordStr);
      }
      String cubePasswordStr = getConnectionValueFor (elmConnSpec, sCmDataSrc, "cubePassword");
      if (cubePasswordStr != null && cubePasswordStr.length() > 0)
      {    
          myDigest.append (cubePasswordStr);
      }
      return myDigest.toString().getBytes();
  }
 
  
  /**
   * Does nothing unless the metadata source has a non-empty cmDataSource item. Otherwise the user
   * pool resolves a connection spec for that name. Its signon user and password, when not null,
   * become signon entries, and its connection string is stored under rawConnectionString.
   */
  private void populateConnectionItemsForXQE (MFWConfiguration.MFWConfigSource aConfigSrc, MFWRequestContextUser aContext)
  {
      String sCmDataSrc = (String) getMetadataSource().getConnectionItem ("cmDataSource");
      if (sCmDataSrc != null && sCmDataSrc.length() != 0)
      {
          MFWDSSelectionCriteria dsSelection = new MFWDSSelectionCriteria (sCmDataSrc); // Only selection key is the data source name  
          MFWDSConnectionSpec myResolvedSpec = MFWUserPool.getInstance().getConnectionSpec (aContext, dsSelection);
          
          if (myResolvedSpec.getSignonUserID() != null)
              getMetadataSource().addSignon ("username", myResolvedSpec.getSignonUserID());
          
          if (myResolvedSpec.getSignonUserPWD() != null)
              getMetadataSource().addSignon ("password", myResolvedSpec.getSignonUserPWD());
          
          String sConnectionString = myResolvedSpec.getConnectionString();
          MFWMetadataSource aMetadataSrc = getMetadataSource();
          aMetadataSrc.addConnectionItem ("rawConnectionString", sConnectionString);
      }
  }
  
  
   /**
    * Searches the whole document for a connection/dataSource element whose value attribute equals
    * sCMDataSrc. It then reads the value attribute of the child named sPropName under that
    * element's parent. It returns an empty string when there is no spec or no match, and null when
    * the property element has no value attribute.
    */
   private String getConnectionValueFor (Element elmConn, String sCMDataSrc, String sPropName)
   {
      String sPropValue = "";
      if (elmConn == null)
         return sPropValue;

      Node nodeProp = elmConn.selectSingleNode("//connection/dataSource[@value="+toXPathLiteral(sCMDataSrc)+"]"); 
      if (nodeProp!=null && nodeProp instanceof Element)
      {   nodeProp = nodeProp.getParent().selectSingleNode(sPropName);
             
          if (nodeProp!=null)
              sPropValue = ((Element)nodeProp).attributeValue("value");
      } 	
		
      return sPropValue;
   }
  
   // Quotes a value as an XPath string literal, whatever quotes it contains
   private static String toXPathLiteral (String sValue)
   {
      // Uses whichever quote kind the value lacks, e.g. a'b becomes "a'b"; a null value yields the
      // literal 'null'.
      if (sValue == null || sValue.indexOf('\'') < 0)
         return "'" + sValue + "'";
      if (sValue.indexOf('"') < 0)
         return "\"" + sValue + "\"";
      // With both quote kinds present, the value is split at each single quote and rejoined by
      // concat, e.g. a'b"c becomes concat('a',"'",'b"c').
      return "concat('" + sValue.replace("'", "',\"'\",'") + "')";
   }
   
   /**
    * 
    * Query BWIQ data source object to get the last schema update date, depending on data source object
    * to be a cube.
    */
   String queryCubeLastSchemaUpdate (MFWRequestContextUser aContext)
   {
       // First, get the data source objectType ID for which schema updates are reflected
       // back in the 'cube' object:
       ArrayList specs = new MFWOLAPSchema().getObjectSpecs (MFWModelRes.getInstance().RID_dataSource);
       // Exactly one object spec must describe the data source type; its OLAP type is the type
       // queried.
       MFWException.ASSERT ((specs.size() == 1), "Expecting exactly one OLAP object spec for 'data source'");
       MFWOLAPSchema.DimObjectSpec cubeSpec = (MFWOLAPSchema.DimObjectSpec)specs.get(0);
       
       // Then query this object's structural update date into a metadata request:
 	   MFWMetadataXQERequest cubeReq = new MFWMetadataXQERequest (cubeSpec.getOLAPType(), 0, 0, 0);
 	   MFWSapBWConnection.makeConnection (aContext, cubeReq, getMetadataSource(), aContext.getContentLocale(), MFWConfiguration.getInstance().getConfigInfoFor (getMetadataSource().getType())); 	
 	   
 	   cubeReq.addProperty (MFWOLAPSchema.OLAPProperty.Last_Schema_Update);
 		
 	   // Each non-empty catalog, schema and cube scope narrows the request; an absent scope leaves
 	   // that level unconstrained.
 	   String scopeItem=(String)getMetadataSource().getScope ("catalog");
       if( scopeItem!=null && scopeItem.length()>0 )  
          cubeReq.addConstraint (MFWOLAPSchema.OLAPProperty.Catalog_Name, scopeItem);
       
       scopeItem=(String)getMetadataSource().getScope ("schema");
       if( scopeItem!=null && scopeItem.length()>0 )  
          cubeReq.addConstraint (MFWOLAPSchema.OLAPProperty.Schema_Name, scopeItem);
       
       scopeItem=(String)getMetadataSource().getScope ("cube");
       if( scopeItem!=null && scopeItem.length()>0 )  
          cubeReq.addConstraint (MFWOLAPSchema.OLAPProperty.Cube_Name, scopeItem);
       
       MFWMetadataXQEResponse cubeResp = cubeReq.doMetadataRequest (aContext.getContentLocale(), getMetadataSource(), new MFWMetadataRequestMethod (aContext, getMetadataSource()));
       
       // Now handle the response ...
       MFWMetadataXQEResponseEntity firstEntry = cubeResp.getFirstEntity();
       // Only the first returned entity is read; any further matches are ignored.
       MFWException.ASSERT ((firstEntry != null), "Expecting a response entry in response to a cube properties");
       return firstEntry.getPropertyValue (MFWOLAPSchema.OLAPProperty.Last_Schema_Update);
   }
   
  
}
