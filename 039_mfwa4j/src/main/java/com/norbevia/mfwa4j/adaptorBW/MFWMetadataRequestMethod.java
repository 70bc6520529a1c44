/*
 * Builds and holds an ODP session for metadata queries from a request context and a metadata
 * source. The constructor runs initXQE, which either attaches the session builder to the context's
 * XQE execution environment or, when that environment is null, assembles a standalone data source
 * from the user pool's connection spec. Callers read the session through getODPSession and call
 * terminate to release it.
 */
package com.norbevia.mfwa4j.adaptorBW;

import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.resourcePool.MFWDSConnectionSpec;
import com.norbevia.mfw4j.resourcePool.MFWDSSelectionCriteria;
import com.norbevia.mfw4j.resourcePool.MFWUserPool;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.olapjapi.IXQEODPSession;
import com.norbevia.xqe.olapjapi.XQEODPSessionBuilder;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.EncryptedObject;

import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Contains information about the data source to make the metadata request.
 *
 */

public class MFWMetadataRequestMethod 
{
  /**
   * A null value after initialisation marks standalone mode, where the data source is built by
   * setupStandaloneSessionBuilder instead of by XQE.
   */
  private ExecutionEnvironment  mExecutionEnv = null;
  private XQEODPSessionBuilder  mODPSessionBuilder = null;
  private IXQEODPSession mODPSession = null;
  /**
   * Initialize XQE 
   */
  public MFWMetadataRequestMethod(MFWRequestContextUser aContext, MFWMetadataSource aMetadataSrc)
  {
    // Any failure here reaches the caller as a RuntimeException, so a constructed instance
    // normally holds a non-null session.
    initXQE(aContext,aMetadataSrc);
  }
  public IXQEODPSession getODPSession()
  {
  	return mODPSession;
  }
  public ExecutionEnvironment getExecutionEnv()
  {
    return mExecutionEnv;  
  }
  public void terminate()
  {
    if(mODPSession!=null)
    {
      mODPSession.release();
    }
  }
  private void initXQE(MFWRequestContextUser aContext,MFWMetadataSource aMetadataSrc)
  {
    try
    {
      mExecutionEnv = (ExecutionEnvironment)aContext.getXQEExecutionEnvironment();
      mODPSessionBuilder = new XQEODPSessionBuilder();
      mODPSessionBuilder.setDesignLocale(aContext.getContentLocale());

      // We always need to set the cube/package into the connection properties
      HashMap<String,Object> metadataProperties = new HashMap<String,Object>();  
      // The cube scope takes priority, and the infoquery scope is used only when the cube scope is
      // null; for example, cube null and infoquery "Q1" gives "Q1".
      String sCubeName = ((aMetadataSrc.getScope("cube")!=null) ? (String)aMetadataSrc.getScope("cube") : (String)aMetadataSrc.getScope("infoquery"));
      metadataProperties.put("cube", sCubeName); 

      String sCmDataSrc = (String)aMetadataSrc.getConnectionItem("cmDataSource");

      // Check whether we are running from within XQE, if not, we need to set up the DS by ourselves
      if(mExecutionEnv==null)
      {
        setupStandaloneSessionBuilder(sCmDataSrc, aMetadataSrc, aContext, metadataProperties);
      }
      else
      {
        // Set the ODP data source parameter using the XQE's data source
        mODPSessionBuilder.setDataSource(sCmDataSrc, aMetadataSrc.getType(), metadataProperties);
        mODPSessionBuilder.setExecutionEnvironment(mExecutionEnv);
      }
      
      // Create the ODP session
      mODPSession = mODPSessionBuilder.createSession();
      // Guards against the builder returning null, so later getODPSession callers do not receive a
      // missing session.
      MFWException.ASSERT(mODPSession!=null,"Failed to create an ODP session");

    }
    catch(Exception e)
    {
      // RuntimeExceptions pass through unchanged, while checked exceptions are wrapped with their
      // message and cause preserved.
      if(e instanceof RuntimeException)
      {
        throw (RuntimeException)e;
      }
      else
      {
        throw new RuntimeException(e.getMessage(),e);
      }

    }
  }
  
  private void setupStandaloneSessionBuilder(String sCmDataSrc, MFWMetadataSource aMetadataSrc, MFWRequestContextUser aContext, HashMap<String,Object> mapConnProps)
  {
    // Get the connection URL/UID/Password to construct a IDataSource instance from SimpleDataSource class;
    // they are obtained from the resource pool

    MFWDSSelectionCriteria dsSelection = new MFWDSSelectionCriteria(sCmDataSrc);
    // Resolves the user ID, encrypted password and connection string for the cmDataSource name
    // from the shared user pool.
    MFWDSConnectionSpec myResolvedSpec = MFWUserPool.getInstance().getConnectionSpec(aContext, dsSelection);
    String sUID = myResolvedSpec.getSignonUserID();
    String sEncrytpedPwd = myResolvedSpec.getSignonUserPWD();
    String sRawConnStr = myResolvedSpec.getConnectionString();
    
    // The signon ID and path are derived from the data source name; for "sales" they become
    // "sales--signon" and "sales/connection[0]/signon[0]". The password stays wrapped as an
    // EncryptedObject.
    IDataSourceConnectionSignon mySignon = DataSourceConnectionSignon.createSignon(aMetadataSrc.getType(), sCmDataSrc + "--signon", sCmDataSrc + "/connection[0]/signon[0]", sUID, new EncryptedObject(sEncrytpedPwd), null, null);
    // The connection properties, including the cube name, go into the data source, so the
    // standalone path still carries the cube scope.
    IDataSource testingDS = SimpleDataSource.newInstance(sCmDataSrc, aMetadataSrc.getType(), sRawConnStr, mapConnProps, mySignon); 
    mODPSessionBuilder.setCustomDataSource(testingDS);
    mODPSessionBuilder.setProductLocale(aContext.getProductLocale());
    mODPSessionBuilder.setRunLocale(aContext.getContentLocale());

    // The ID is "MFWDim:" followed by the millisecond clock, so two sessions built in the same
    // millisecond share an ID.
    String sRequestID = "MFWDim:" + Long.toString(System.currentTimeMillis());
    mODPSessionBuilder.setRequestId(sRequestID);

    // Get the additional properties from the request context    
    if (aContext.getConnectionSpec()!=null)
      mODPSessionBuilder.setConnectionSpec(aContext.getConnectionSpec());
    else
      mODPSessionBuilder.setConnectionSpec(buildElement("<connection/>"));

    // When the context carries no envelope, an empty SOAP header element is used so that the
    // builder always has one.
    if (aContext.getBiBusEnvelope()!=null)
      mODPSessionBuilder.setRequestEnvelope(aContext.getBiBusEnvelope());      
    else
    {
      BIBusEnvelope elmEnvelope = new BIBusEnvelope(buildElement("<soapenv:Header xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"/>"));
      mODPSessionBuilder.setRequestEnvelope(elmEnvelope);
    }
  }
  
  /**
   * Parses a fixed XML string and returns its root element, wrapping a parse failure in an
   * unchecked exception.
   */
  private Element buildElement(String strXML)
  {
    try
    {
      StringReader myReader = new StringReader(strXML);
      SAXReader myParser = new SAXReader();
      Document document = myParser.read(myReader);
      return document.getRootElement();

    }
    catch (DocumentException de)
    {
      throw new RuntimeException(de);
    }
  }



}
