/*
 * Builds XML requests for a Cubing Services advisor stored procedure, sends them through
 * CubeViews, and parses the XML replies with SAX handlers into response objects. recommend checks
 * its arguments, stores them in fields, turns the cube model's schema into XML and calls the
 * procedure on the first connection. monitor and stop send small requests on the second
 * connection, so another thread can use them while recommend is still waiting on the first. All
 * three requests carry the same timestamp-based ID, made once in the constructor, which lets the
 * procedure match monitor and stop calls to the running advise. After recommend, the stored fields
 * and the returned create script feed a comment prolog that is put at the top of both SQL scripts,
 * and message texts are replaced from the resource bundle when one is given.
 */
package com.ibm.cubeservices.advisor;

import com.ibm.cubeservices.metadata.api.CubeModel;
import com.ibm.cubeservices.metadata.api.MDSchema;
import com.ibm.cubeservices.metadata.api.MetaObjectRoot;
import com.ibm.cubeservices.metadata.api.MetadataMessage;
import com.ibm.datatools.dwe.log.impl.DWELogger;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The AdvisorStoredProcedure class acts as an interface to the Cubing Services
 * advisor functionality. The class provides 3 public methods:
 * <p>
 * recommend
 * <p>
 * monitor
 * <p>
 * stop
 * <p>
 * The recommend method generates a set of summary tables
 * recommendations. The monitor method can retrieve the state of the
 * recommend process. The stop method can be used to signal the
 * recommend method to stop processing.
 * <p>
 * Typically, the monitor and stop methods are used from another thread.
 * <br><br>
 **/
public class AdvisorStoredProcedure
{
   /**
    * This constant is a possible query target.
    **/
   public static final int DB2_CUBING_SERVICES_ENGINE = 1;

   /**
    * This constant is a possible query target.
    **/
   public static final int DB2_ROLAP = 2;

   /**
    * Used only by recommend, for the long advise call; monitor and stop use mConnection2 instead.
    */
   private Connection        mConnection1               = null;
   private Connection        mConnection2               = null;
   /**
    * recommend_private casts its parent to MDSchema and that parent's parent to MetaObjectRoot, so
    * a model not placed in that tree fails with ClassCastException.
    */
   private CubeModel         mCubeModel                 = null;
   private DWELogger         mLogger                    = null;
   /**
    * May be null, in which case localize leaves the message texts as the stored procedure returned
    * them.
    */
   private ResourceBundle    mResourceBundle            = null;

   /**
    * The fields from here down to mIndexspaceName are overwritten by each recommend call once
    * validation passes, and are read afterwards by generateAdviseXMLRequest and
    * generateScriptProlog.
    */
   private long              mDiskspaceLimit            = 0;
   private long              mTimeLimit                 = 0;
   private boolean           mSampling                  = false;
   private boolean           mImmediateRefresh          = false;
   private int               mQueryTarget               = DB2_CUBING_SERVICES_ENGINE;
   private String            mTablespaceName            = "";
   private String            mIndexspaceName            = "";
   private String            mOptions                   = "";

   /**
    * Fixed for the life of this instance, so every advise, monitorAdvise and stopAdvise request it
    * sends carries the same id.
    */
   private String            mAdvisorStoredProcedureId  = "";
   /**
    * Set by addScriptProlog from the create script before generateScriptProlog reads it to word
    * the refresh type line.
    */
   private boolean           mImmediateRefreshUsed      = false;


   /**
    * Construct a new AdvisorStoredProcedure instance.
    **/
   public AdvisorStoredProcedure(
      Connection      pConnection1,
      Connection      pConnection2,
      CubeModel       pCubeModel,
      DWELogger       pLogger,
      ResourceBundle  pResourceBundle) throws Exception
   {
      // Only references are kept here; nothing is called on them until recommend, monitor or stop
      // runs.
      mConnection1 = pConnection1;
      mConnection2 = pConnection2;
      mCubeModel   = pCubeModel;
      mLogger       = pLogger;
      mResourceBundle = pResourceBundle;

      // Unique ID for this specific stored procedure execution.
      // The ID is used to correlate the start of advisor execution with the monitor and stop
      // processes.
      mAdvisorStoredProcedureId = generateStoredProcedureId();
   }

   /**
    * Generates summary table recommendations.
    * <p>
    *
    * @param  pDiskspaceLimit   Maximum number of bytes available for the summary tables.
    * @param  pTimeLimit        Maximum number of seconds .
    * @param  pSampling         Should data sampling be used to accelerate the process.
    * @param  pImmediateRefresh   Should immediate refresh summary tables be considered.
    * @param  pQueryTarget      query target DB2_CUBING_SERVICES_ENGINE or DB2_ROLAP.
    * @param  pTablespaceName   Tablespace in which summary tables should be created.
    * @param  pIndexspaceName   Indexspace in which summary tables indexes should be created.
    * @return                   AdvisorResponse object
    **/
   public AdvisorResponse recommend(
      long           pDiskspaceLimit,
      long           pTimeLimit,
      boolean        pSampling,
      boolean        pImmediateRefresh,
      int            pQueryTarget,
      String         pTablespaceName,
      String         pIndexspaceName) throws Exception
   {
      // Wraps recommend_private with timing and trace logging; the result or exception passes
      // through unchanged.
      mLogger.logTrace("Advisor.recommend - entry");
      long start = System.currentTimeMillis();
      
      try
      {
         AdvisorResponse advisorResponse = recommend_private(
                                        pDiskspaceLimit,
                                        pTimeLimit,
                                        pSampling,
                                        pImmediateRefresh,
                                        pQueryTarget,
                                        pTablespaceName,
                                        pIndexspaceName);

         // Done before the debug line below so that the logged status text is the localized one.
         localize(advisorResponse);
         
         long end = System.currentTimeMillis();
         // Elapsed milliseconds divided by 1000.0 give fractional seconds, for example 2500 ms is
         // logged as 2.5 seconds.
         String text = "Advisor.recommend completed in "+((end - start)/(1000.0))+" seconds"
         
            +"  msg="+advisorResponse.getStatus().getId()+" "+advisorResponse.getStatus().getText();
         mLogger.logDebug(text);
         
         mLogger.logTrace("Advisor.recommend - exit");
         return advisorResponse;
      }
      catch (Exception ex)
      {
         // The exception is logged and rethrown as is, so callers still see, for example, the
         // IllegalArgumentException from validation.
         mLogger.logException(ex);
         long end = System.currentTimeMillis();
         mLogger.logDebug("Advisor.recommend took "+((end - start)/(1000.0))+" seconds but failed with exception");
         mLogger.logTrace("Advisor.recommend - exit");
         throw ex;
      }
   }

   /**
    * Validates all arguments before touching any field, so a rejected call leaves the values from
    * the previous recommend in place.
    */
   private AdvisorResponse recommend_private(
      long           pDiskspaceLimit,
      long           pTimeLimit,
      boolean        pSampling,
      boolean        pImmediateRefresh,
      int            pQueryTarget,
      String         pTablespaceName,
      String         pIndexspaceName) throws Exception
   {
      // Validate input parms
      if (pDiskspaceLimit < 0)
      {
         throw new IllegalArgumentException("DiskspaceLimit is negative.");
      }

      if (pTimeLimit < 0)
      {
         throw new IllegalArgumentException("TimeLimit is negative.");
      }

      if ((pQueryTarget != DB2_CUBING_SERVICES_ENGINE)
         && (pQueryTarget != DB2_ROLAP))
      {
         throw new IllegalArgumentException("QueryTarget is invalid.");
      }

      // Both names must be non-empty here, even though generateAdviseXMLRequest treats empty names
      // as optional.
      if (pTablespaceName.length() == 0)
      {
         throw new IllegalArgumentException("TablespaceName is empty.");
      }

      if (pIndexspaceName.length() == 0)
      {
         throw new IllegalArgumentException("IndexspaceName is empty.");
      }

      // Stored before the request is generated because generateAdviseXMLRequest and
      // generateScriptProlog read these fields rather than the arguments.
      mDiskspaceLimit   = pDiskspaceLimit;
      mTimeLimit        = pTimeLimit;
      mSampling         = pSampling;
      mImmediateRefresh = pImmediateRefresh;
      mQueryTarget      = pQueryTarget;
      mTablespaceName   = pTablespaceName;
      mIndexspaceName   = pIndexspaceName;

      String xmlRequest         = "";
      String xmlMetadata        = " ";
      String xmlResponse        = "";

      // Generate XML equivalent of metadata object
      MetadataMessage message = new MetadataMessage();
      xmlRequest = generateAdviseXMLRequest();
      message.clearMessageCollection();
      String createTime = "";
      String creator = "";

      // The metadata sent with the request covers the whole MDSchema that holds the cube model,
      // not only the model itself.
      MDSchema anMDSchema = (MDSchema)mCubeModel.getParent();
      MetaObjectRoot aMetaObjectRoot = (MetaObjectRoot)anMDSchema.getParent();
      xmlMetadata = aMetaObjectRoot.translateMetadataToXMLStringR3(
                                      anMDSchema.toString(),
                                      1,
                                      createTime,
                                      creator,
                                      message);

      try
      {
         // Unlike monitor and stop, this call sends the metadata XML along with the request.
         xmlResponse = CubeViews.callCubeViewsStoredProcedure(
                                         mConnection1,
                                         xmlRequest,
                                         xmlMetadata,
                                         mLogger);
      }
      catch (SQLException ex)
      {
         // Error code -444 is handled as the stored procedure not being installed: an ERROR status
         // with id 7419 is returned instead of an exception. This response skips addScriptProlog,
         // so both scripts stay empty. Any other SQLException is rethrown.
         if (ex.getErrorCode() == -444)
         {
            // Cubing Services has not been installed on this system.
            AdvisorResponse advisorResponse = new AdvisorResponse();
            AdvisorMessage status = new AdvisorMessage();
            status.setType("ERROR");
            status.setId(7419);
            status.setQualifiedId("CUB7419");
            status.setText("The Cubing Services Stored Procedure is not installed.");
            advisorResponse.setStatus(status);
            return advisorResponse;
         }
         else
         {
            throw ex;
         }
      }

      // Process the XML response to extract the summary table recommendations.
      AdvisorResponse advisorResponse = new AdvisorResponse();
      // The handler fills advisorResponse while the SAX parser reads the reply.
      AdvisorResponseHandler handler = new AdvisorResponseHandler(advisorResponse);
      InputSource input = new InputSource(new StringReader(xmlResponse));
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Turning off external general and parameter entities keeps the parser from resolving entity
      // references to outside resources while reading the reply.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(input, handler);
      // Runs after parsing because the prolog step reads the create script the handler has filled
      // in.
      addScriptProlog(advisorResponse);
      return advisorResponse;
   }

   /**
    * Retrieves the state of the recommend process.
    * @return                   MonitorResponse object
    **/
   public MonitorResponse monitor() throws Exception
   {
      // Runs on mConnection2, so it can be called from another thread while recommend holds
      // mConnection1.
      mLogger.logTrace("Advisor.monitor - entry");
      
      String xmlResponse = "";
      MonitorResponse monitorResponse = null;
      
      try {
	      String xmlRequest = generateMonitorAdviseXMLRequest();
	
	      try
	      {
	         // Only the monitorAdvise request is sent; the metadata argument is null.
	         xmlResponse = CubeViews.callCubeViewsStoredProcedure(
	                                         mConnection2,
	                                         xmlRequest,
	                                         null,
	                                         mLogger);
	      }
	      catch (SQLException ex)
	      {
	         // Same -444 handling as recommend_private, returning a MonitorResponse with status
	         // 7419.
	         if (ex.getErrorCode() == -444)
	         {
	            // Cubing Services has not been installed on this system.
				monitorResponse = new MonitorResponse();	                    
	            AdvisorMessage status = new AdvisorMessage();
	            status.setType("ERROR");
	            status.setId(7419);
	            status.setQualifiedId("CUB7419");
	            status.setText("The Cubing Services Stored Procedure is not installed.");
	            monitorResponse.setStatus(status);
	            return monitorResponse;
	         }
	         else
	         {
	            throw ex;
	         }
	      }
	
		  monitorResponse = new MonitorResponse();	                    
	      MonitorResponseHandler handler = new MonitorResponseHandler(monitorResponse);
	      InputSource input = new InputSource(new StringReader(xmlResponse));
	      SAXParserFactory factory = SAXParserFactory.newInstance();
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      SAXParser saxParser = factory.newSAXParser();
	      saxParser.parse(input, handler);
	      // Texts are replaced from the resource bundle the same way as for recommend.
	      localize(monitorResponse);
	      
	      mLogger.logTrace("Advisor.monitor - exit");
	      return monitorResponse;
	      
      } catch (Exception ex) {
    	  // Logged and rethrown unchanged, matching recommend.
    	  mLogger.logException(ex);
    	  mLogger.logTrace("Advisor.monitor - exit");
    	  throw ex;
      } 
   }

   /**
    * Signals the recommend process to stop.
    **/
   public void stop() throws Exception
   {
      // Sends stopAdvise with this instance's id; the running recommend is matched by that id, not
      // by connection.
      mLogger.logTrace("Advisor.stop - entry");
      
      try {
	      String xmlRequest = generateStopAdviseXMLRequest();
	
	      // The reply is parsed into an InfoResponse that is not returned; a malformed reply still
	      // makes the parser throw.
	      String xmlResponse = CubeViews.callCubeViewsStoredProcedure(
	                                      mConnection2,
	                                      xmlRequest,
	                                      null,
	                                      mLogger);
	
	      InfoResponse infoResponse = new InfoResponse();
	      InfoResponseHandler handler = new InfoResponseHandler(infoResponse);
	      InputSource input = new InputSource(new StringReader(xmlResponse));
	      SAXParserFactory factory = SAXParserFactory.newInstance();
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      SAXParser saxParser = factory.newSAXParser();
	      saxParser.parse(input, handler);
	      mLogger.logTrace("Advisor.stop - exit");
      } catch(Exception ex) {
    	  mLogger.logException(ex);
    	  mLogger.logTrace("Advisor.stop - exit");
    	  throw ex;
      }
   }

   //-----------------------------------------------------------------------------
   // private methods
   //-----------------------------------------------------------------------------
   private String generateAdviseXMLRequest()
   {
      // Produces one document, for example with sampling off and a zero time limit: header, then
      // advise with id, diskspaceLimit, timeLimit="0", sampling="no", refresh, queries,
      // tablespaceName and indexspaceName attributes, a cubeModelRef child with name and schema,
      // then the footer.
      String request = "";
      request = generateXMLRequestHeader();
      request = request + "<advise";
      request = request + generateAttribute("id", mAdvisorStoredProcedureId);
      request = request + generateAttribute("diskspaceLimit", String.valueOf(mDiskspaceLimit));
      request = request + generateAttribute("timeLimit", String.valueOf(mTimeLimit));

      if (mSampling)
      {
         request = request + generateAttribute("sampling", "yes");
      }
      else
      {
         request = request + generateAttribute("sampling", "no");
      }

      if (mImmediateRefresh)
      {
         request = request + generateAttribute("refresh", "immediate");
      }
      else
      {
         request = request + generateAttribute("refresh", "deferred");
      }

      // Any value other than the engine constant is written as rolap; recommend_private only lets
      // the two constants through.
      if (mQueryTarget == DB2_CUBING_SERVICES_ENGINE)
      {
         request = request + generateAttribute("queries", "cubingservices");
      }
      else
      {
         request = request + generateAttribute("queries", "rolap");
      }

      // On the recommend path both names were checked non-empty, so these attributes are always
      // written there.
      if (mTablespaceName.length() > 0)
      {
         request = request + generateAttribute("tablespaceName", mTablespaceName);
      }

      if (mIndexspaceName.length() > 0)
      {
         request = request + generateAttribute("indexspaceName", mIndexspaceName);
      }

      // Written only when non-empty; otherwise the attribute is left out of the advise element.
      if (mOptions.length() > 0)
      {
         request = request + generateAttribute("options", mOptions);
      }

      request = request + ">";
      request = request + "<cubeModelRef";
      request = request + generateAttribute("name", mCubeModel.getName());
      request = request + generateAttribute("schema", mCubeModel.getSchema());
      request = request + "/>";
      request = request + "</advise>";
      request = request + generateXMLRequestFooter();

      return request;
   }

   /**
    * Carries only the id, which ties the request to the advise started by this instance.
    */
   private String generateMonitorAdviseXMLRequest()
   {
      String request = "";
      request = generateXMLRequestHeader();
      request = request + "<monitorAdvise";
      request = request + generateAttribute("id", mAdvisorStoredProcedureId);
      request = request + "/>";
      request = request + generateXMLRequestFooter();
      return request;
   }

   /**
    * Same shape as the monitor request, with stopAdvise as the element name.
    */
   private String generateStopAdviseXMLRequest()
   {
      String request = "";
      request = generateXMLRequestHeader();
      request = request + "<stopAdvise";
      request = request + generateAttribute("id", mAdvisorStoredProcedureId);
      request = request + "/>";
      request = request + generateXMLRequestFooter();
      return request;
   }

   /**
    * Opens the olap:request root element that wraps every request; generateXMLRequestFooter closes
    * it, so the two are always used as a pair.
    */
   private String generateXMLRequestHeader()
   {
      String header = "";
      header = header + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
      header = header + "<olap:request";
      header = header + " xmlns:olap=\"http://www.ibm.com/olap\"";
      header = header + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
      header = header + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"";
      header = header + " version=\"8.2.3.1.0\"";
      header = header + ">";
      return header;
   }

   private String generateXMLRequestFooter()
   {
      String footer = "</olap:request>";
      return footer;
   }

   /**
    * The leading space lets the result be appended straight after an element name or a previous
    * attribute.
    */
   private String generateAttribute(String tag, String value)
   {
      String xmlAttribute = "";
      // Escape characters that would break out of the attribute value.
      if (value != null)
      {
         // & is replaced first so that the entities added by the later replacements are not
         // escaped a second time. For example, a<"b becomes a&lt;&quot;b.
         value = value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
      }
      xmlAttribute = " " + tag + "=" + '\"' + value + '\"';
      return xmlAttribute;
   }

   /**
    * Builds a digits-only ID from the local time: a four-digit year followed by month, day, hour,
    * minute and second, each two digits, 14 characters in all.
    */
   private String generateStoredProcedureId()
   {
      Calendar cal = Calendar.getInstance();
      String timestamp = "";
      // The year has four digits, so pad leaves it unchanged.
      timestamp = timestamp + pad(cal.get(Calendar.YEAR));
      // Calendar.MONTH counts from zero, so one is added; January becomes 1 and is padded to 01.
      timestamp = timestamp + pad(cal.get(Calendar.MONTH) + 1);
      timestamp = timestamp + pad(cal.get(Calendar.DAY_OF_MONTH));
      timestamp = timestamp + pad(cal.get(Calendar.HOUR_OF_DAY));
      timestamp = timestamp + pad(cal.get(Calendar.MINUTE));
      timestamp = timestamp + pad(cal.get(Calendar.SECOND));
      return timestamp;
   }


   /**
    * Replaces the text of the main status and then of each detailed message, one at a time,
    * through the AdvisorMessage overload.
    */
   private void localize(InfoResponse pAdvisorResponse)
   {
      AdvisorMessage status = pAdvisorResponse.getStatus();
      
      localize(status);
      
      // localize all the detailed messages
      List<AdvisorMessage> mDetailedMessages = pAdvisorResponse.getDetailedMessages();
      for (int i=0;i<mDetailedMessages.size();i++) {
         AdvisorMessage msg = mDetailedMessages.get(i);
         
         localize(msg);
      }
   }
   
   /**
    * Looks up the text by the message id written as a decimal string, for example id 7419 uses key
    * 7419, then fills the message tokens into its placeholders.
    */
   private void localize(AdvisorMessage pAdvisorMessage)
   {
      // Without a bundle, the text from the stored procedure is kept.
      if (mResourceBundle == null)  return;
      
      // get the message out of the ResourceBundle
      String msgid = Long.toString(pAdvisorMessage.getId());
      // ResourceBundle.getString throws MissingResourceException when the key is absent, and that
      // exception leaves recommend or monitor.
      String msg = mResourceBundle.getString(msgid);

      // if it's a parametrized message, format it with the right tokens
      int count = pAdvisorMessage.getTokens().size(); 
      // With tokens, MessageFormat fills placeholder {0} with the first token, {1} with the
      // second, and so on; for example a text reading tablespace {0} and token TS1 becomes
      // tablespace TS1.
      if (count > 0) {
         // gather all the tokens from the message
         Object[] tokens = new Object[count];
         for (int i=0;i<count;i++)
            tokens[i] = pAdvisorMessage.getTokens().get(i); 
         
         // use java.text.MessageFormat to display the message with the parms
         msg = MessageFormat.format(msg, tokens);
      }
      
      // update the text in the advisor message
      pAdvisorMessage.setText(msg);
   } 
   
   /**
    * Records whether the create script contains the exact text REFRESH IMMEDIATE, then replaces
    * the header comment block of each non-empty script with a new prolog.
    */
   private void addScriptProlog(AdvisorResponse pAdvisorResponse)
   {
      // Set boolean variable indicating if refresh immediate summary tables were used.

      String sql = "";
      sql = pAdvisorResponse.getCreateSql();

      // The search is case-sensitive and looks at the create script only; the refresh script does
      // not affect the flag.
      if (sql.indexOf("REFRESH IMMEDIATE") > -1)
      {
         mImmediateRefreshUsed = true;
      }
      else
      {
         mImmediateRefreshUsed = false;
      }
      
      // Add the prolog to the script
      
      if (sql.length() > 0)
      {
         String separator = "-- ***********************************************************************************\n";

         // Remove existing header comments

         int pos = -1;

         // Two cuts, each after the next separator line, drop an old header framed by two
         // separators: a script made of separator, a comment line, separator, then CREATE becomes
         // just CREATE. With only one separator, everything up to and including it is dropped.
         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos + separator.length());
         }

         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos + separator.length());
         }

         // Add new header comments

         sql = generateScriptProlog() + sql;
         // Written back only when the script is non-empty; an empty script gets no prolog.
         pAdvisorResponse.setCreateSql(sql);
      }

      // The refresh script gets the same header removal and the same prolog as the create script.
      sql = pAdvisorResponse.getRefreshSql();

      if (sql.length() > 0)
      {
         String separator = "-- ***********************************************************************************\n";

         // Remove existing header comments

         int pos = -1;

         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos + separator.length());
         }

         pos = sql.indexOf(separator);
         if (pos > -1)
         {
            sql = sql.substring(pos + separator.length());
         }

         // Add new header comments

         sql = generateScriptProlog() + sql;
         pAdvisorResponse.setRefreshSql(sql);
      }

   }

   /**
    * Builds the comment block from the cube model and the last recommend arguments; it starts and
    * ends with the same separator line that addScriptProlog strips, so a script run through it
    * again loses the old prolog.
    */
   private String generateScriptProlog()
   {
      String value = "";
      String prolog = "";

      prolog = prolog + "-- ***********************************************************************************\n";
      prolog = prolog + "-- * Script to create/refresh summary tables.\n";
      prolog = prolog + "-- *\n";
      prolog = prolog + "-- * Cube model schema: " + mCubeModel.getSchema() + "\n";
      prolog = prolog + "-- * Cube model name:   " + mCubeModel.getName() + "\n";

      DecimalFormat DiskspaceFormat = new DecimalFormat("###,###,###,##0");

      if (mDiskspaceLimit == 0)
      {
         value = "Unlimited";
      }
      else
      {
         // Bytes become whole megabytes by integer division, for example 1,610,612,736 bytes gives
         // 1536 and prints as 1,536 MB; any limit under 1 MB prints as 0 MB.
         value = "" + DiskspaceFormat.format(mDiskspaceLimit / 1024 / 1024) + " MB";
      }
      prolog = prolog + "-- * Diskspace limit:   " + value + "\n";

      if (mTimeLimit == 0)
      {
         value = "Unlimited";
      }
      else
      {
         // Seconds become whole minutes by integer division, for example 90 seconds prints as 1
         // minutes.
         value = "" + (mTimeLimit/60) + " minutes";
      }
      prolog = prolog + "-- * Time limit:        " + value + "\n";

      if (mSampling)
      {
         value = "Yes";
      }
      else
      {
         value = "No";
      }
      prolog = prolog + "-- * Sampling:          " + value + "\n";

      // Shows whether immediate refresh was both asked for and found in the create script, asked
      // for but not found, or not asked for.
      if (mImmediateRefresh && mImmediateRefreshUsed)
      {
         value = "Refresh immediate";
      }
      else if (mImmediateRefresh && !mImmediateRefreshUsed)
      {
         value = "Refresh immediate (advisor used deferred)";
      }
      else
      {
         value = "Refresh deferred";
      }
      prolog = prolog + "-- * Refresh type:      " + value + "\n";

      if (mQueryTarget == DB2_CUBING_SERVICES_ENGINE)
      {
         value = "DB2 Cubing Services Cube Server";
      }
      else
      {
         value = "DB2 ROLAP";
      }
      prolog = prolog + "-- * Target queries:    " + value + "\n";

      prolog = prolog + "-- * Tablespace name:   " + mTablespaceName + "\n";
      prolog = prolog + "-- * Indexspace name:   " + mIndexspaceName + "\n";
      prolog = prolog + "-- ***********************************************************************************\n";

      return prolog;
   }

   /**
    * Adds a leading zero below 10, for example 7 becomes 07 while 12 stays 12, which keeps each
    * field in the ID two digits wide.
    */
   private String pad(int number)
   {
      String result = "";
      if (number < 10)
      {
         result = "0";
      }
      result = result + Integer.toString(number);
      return result;
   }

}
