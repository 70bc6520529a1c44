/*
 * Runs content-manager queries against the internal dispatcher named in configuration, using one
 * connection pool that the first constructor creates and every instance then shares. The
 * constructor chooses plain or compressed MIME encoding and whether the connection is released
 * automatically. The protected hooks supply the pooled connection, the request path and the BIBus
 * header for the request. After execution, getModel turns the first attachment into a gunzipped
 * stream that gives its connection back at end of data. getObjectProperties and getModelViews turn
 * the results into plain Java values, and releaseConnection returns the connection for compressed
 * commands.
 */
package com.norbevia.mfw4j.utilities.soap;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWModelNotFoundException;
import com.norbevia.mfw4j.utilities.ThreadSafeDateFormat;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.dom4j.Element;

/**
 * Handles ContentManager queries made against dispatcher.
 */
public final class DispatcherContentManagerQueryCommand extends ContentManagerQueryCommand
{
  /**
   * Guards the lazy creation of the shared pool and path so that concurrent constructors create
   * them only once.
   */
  private static final Object DISPATCHER_CONNECTION_POOL_LOCK = new Object();
  /**
   * Stays null until a constructor reads the configuration and parses the URL successfully; after
   * a failure the next constructor tries again.
   */
  private static ConnectionPool DISPATCHER_CONNECTION_POOL = null;
  /**
   * Path part of the dispatcher URL, set together with the pool and returned by
   * fetchRequestContext as the request context.
   */
  private static String DISPATCHER_URL_PATH = null;
  
  private static final String TAG_item = "item";
  private static final String TAG_name = "name";
  private static final String TAG_value = "value";
  private static final String TAG_searchPath = "searchPath";
  private static final String TAG_storeID = "storeID";
  /**
   * Parses values such as 2008-01-17T07:00:00.000Z; the static block sets it to GMT so that the
   * literal Z is read as UTC.
   */
  protected static ThreadSafeDateFormat gUTCFormat = new ThreadSafeDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
  
  private String m_passport;
  private String m_contentLocale;
  private String m_productLocale;
  /**
   * Connection most recently taken from the pool by fetchServerConnection; ReleaseInputStream
   * releases it and sets it to null at end of stream.
   */
  private ServerConnection m_serverConnection;
  private BIBusEnvelope m_envelope;
  /**
   * -1 means no override; any other value is applied to each connection fetched from the pool.
   */
  private int m_connectionTimeout;
  private boolean m_isCompressedMIME = false;
  
static
{
    gUTCFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
} 
  
  public DispatcherContentManagerQueryCommand(String path, boolean isTrusted, boolean isCompressedMIME,
                                              String passport, String contentLocale, String productLocale,
                                              BIBusEnvelope envelope)
  {
    super(path);
    m_passport = passport;
    m_contentLocale = contentLocale;
    m_productLocale = productLocale;
    m_isCompressedMIME = isCompressedMIME;
    // Compressed replies are read lazily through getModel, so auto-release is off and the
    // connection stays open until the stream ends or releaseConnection is called.
    if(isCompressedMIME)
    {
        super.setMimeCompressedDataEncoding();
        super.setAutoRelease(false);
    }
    else
    {    
        super.setMimeDataEncoding();
        super.setAutoRelease(true);
    }
    super.setDoTrustedRequest(isTrusted, "XQE");
    super.setPermission("read");
    m_envelope = envelope;
    m_connectionTimeout = -1;
    
    /* Initialize the dispatcher connection pool once; it is shared by all instances. */
    synchronized (DISPATCHER_CONNECTION_POOL_LOCK) {
        // Checked inside the lock, so a second thread that was waiting sees the pool that the
        // first thread built and does not build another.
        if(DISPATCHER_CONNECTION_POOL == null)
        {
          try
          {
            // A missing setting or an unparsable URL makes this constructor throw a
            // RuntimeException, and the pool is left null.
            String localDispatcher = CCLConfigurationFactory.getInstance().getValue("internalDispatcher", false);
            URL dispatcherURL = new URL(localDispatcher);
            // Pool of 20 connections that uses TLS only for the https scheme; a URL without an
            // explicit port makes getPort return -1, which is passed on unchanged.
            DISPATCHER_CONNECTION_POOL = new ConnectionPool(dispatcherURL.getHost(),
                                                            dispatcherURL.getPort(),
                                                            "https".equals(dispatcherURL.getProtocol()),
                                                            20);
            DISPATCHER_URL_PATH = dispatcherURL.getPath();
          }
          catch (CCLConfigurationException ccf){
            throw new RuntimeException(ccf.getMessage(),  ccf);
          }
          catch(MalformedURLException mue)
          {
              throw new RuntimeException(mue.getMessage(), mue);
          }          
        }    
    }
  }
  
  /*
   * Fills the request BIBus header, either from the passport and locales or from a copy of the given envelope's header.
   */
  protected void addExtraSOAPHeaders()
  {
    // Without an envelope, the header is built from the passport and locales; with one, that
    // envelope's header is copied.
    if(m_envelope == null)
    {
      BIBusCommandHelper.populateBIBusHeader(super.getRequestEnvelope().getBIBusHeader(), 
                                             super.getRequestCAMElement(), 
                                             m_passport, 
                                             m_contentLocale, 
                                             m_productLocale);
    }
    else
    {
      // The header is cloned so the caller's envelope keeps its own header, and detached so the
      // copy has no parent when it is set on the request envelope.
      Element header = (Element)m_envelope.getBIBusHeader().clone();
      header.detach();
      super.getRequestEnvelope().setBIBusHeader(header);
    }
  }
    
    /**
     * Returns the model being queried.
     * @return an input stream containing the model xml object. Returns null if model was not found.
     * @pre this command should have been executed before this method is called.
     */
    public InputStream getModel()
    {
      // Only the first attachment is used; with no attachments the method returns null.
      Iterator it = getAttachments();
      InputStream st = null;

      try
      {
        if(it.hasNext())
        {
          st = (InputStream) it.next();
          // The order matters: MIME headers are stripped before gunzipping, and the release
          // wrapper sits outermost so that it fires when the decompressed data ends. The gzip
          // header read can throw an IOException, which is rethrown as a RuntimeException.
          st = BIBusCommandHelper.stripMIMEHeaders(st);
          
          st = new GZIPInputStream(st);
          
          st = new ReleaseInputStream(st); /* releases the server connection once the stream is exhausted */
        }
      }
      catch (java.io.IOException e)
      {
        throw new RuntimeException(e.getMessage(), e);
      }
      return st;
    }

    /**
     * Forwards reads to the wrapped stream. On the first -1 it releases the outer command's
     * connection and drops both references, so any later read returns -1 without touching the
     * connection again.
     */
    private class ReleaseInputStream extends InputStream
    {
      private InputStream m_stream;
      
      public ReleaseInputStream(InputStream stream) 
      {
        m_stream = stream;
      }
  
      @Override
      public int read(byte[] b, int off, int len)
        throws IOException
      {
        int rd = -1;
        if(m_stream != null)
        {
          rd = m_stream.read(b, off, len);
        
          if(rd == -1)
          {
            m_serverConnection.release();
            m_stream = null;
            m_serverConnection = null;
          }
        }
          
        return rd;
      }

      @Override
      public int read()
        throws java.io.IOException
      {
        int rd = -1;
        if(m_stream != null)
        {
          rd = m_stream.read();
          if(rd == -1)
          {
            m_serverConnection.release();
            m_stream = null;
            m_serverConnection = null;
          }
        }
        return rd;
      }
      
    }
    
    
  protected ServerConnection fetchServerConnection()
  {
    // Remembers the connection so that ReleaseInputStream and releaseConnection can give it back
    // to the pool later.
    m_serverConnection = DISPATCHER_CONNECTION_POOL.getConnection();
    if(m_connectionTimeout != -1)
    {
      m_serverConnection.setConnectionTimeout(m_connectionTimeout);
    }
    // Pooled connections are reused by other commands, so cookies are cleared to keep those from
    // an earlier request out of this one.
    m_serverConnection.getHttpClient().getState().clearCookies();
    return m_serverConnection;
  }  
  
  @Override
  public void setConnectionTimeout(int connectionTimeout)
  {
    super.setConnectionTimeout(connectionTimeout);
    // Kept here as well so fetchServerConnection can apply the timeout to whichever pooled
    // connection it hands out.
    m_connectionTimeout = connectionTimeout;
  }
    
  
  protected String fetchRequestContext()
  {
    return DISPATCHER_URL_PATH;
  }
  
  
  /**
   * @param searchPath
   * @param queryProps
   * @return
   * @throws CommandExecutionException
   */
  public List<Object> getObjectProperties(String searchPath, String[] queryProps)
    throws CommandExecutionException
  {
    @SuppressWarnings("unchecked")
    List<CMClass> vResults = getResultList();
    // An empty result raises MFWModelNotFoundException; beyond that, only the first result is
    // read.
    if(vResults.size() == 0)
    {
      throw new MFWModelNotFoundException(searchPath);
    }
    // One slot per property plus one, because "parent" adds two entries; for example
    // {"defaultName","parent"} yields 3 entries.
    List<Object> outList = new ArrayList<Object>(queryProps.length + 1);

    CMClass cmResponse = vResults.get(0);
    for(int idx = 0;idx < queryProps.length;idx++)
    {
      // Properties missing from the response are skipped entirely, so list positions can drift
      // from the indexes of queryProps.
      if(cmResponse.getPropertyList().contains(queryProps[idx]))
      {
        final Element anElement = cmResponse.getPropertyAsElement(queryProps[idx]);
        if("modificationTime".equals(queryProps[idx]) ||
           "creationTime".equals(queryProps[idx]))
        {
          outList.add(getCalendarValue(anElement));
        }
        else if("options".equals(queryProps[idx]))
        {
          outList.add(getQueryOptionValue(anElement));
        }  
        else if("parent".equals(queryProps[idx]))
        {
          addParentValues(outList, anElement);
        }  
        else
        {
          outList.add(getStringValue(anElement, TAG_value));
        }
      }
    }
    return outList;
  }
  
  /**
   * Returns the string value of an element 
   *   [<elmParent> <tag>value</tag></elmParent>]
   * @param elmParent
   * @param tag
   * @return
   */
  private static String getStringValue(Element elmParent, String tag)
  {
    String outValue = null;
    // Returns null when the child tag is absent, and the element's text otherwise.
    Element elmValue = elmParent.element(tag);
    if(elmValue != null)
    {
      outValue = elmValue.getText();
    }
    return outValue;
  }

  /**
   * Interprets element as calendar [elmParent <value>2008-01-17T07:00:00.000Z</value> </elmParent>]
   * and returns the Calendar object for this timestamp.
   * @param elmParent
   * @return
   */
  private static Calendar getCalendarValue(Element elmParent)
  {
    Calendar outValue = null;
    String timeStamp = getStringValue(elmParent, TAG_value);
    try
    {
      // A missing or empty value gives null, and an unparsable one throws a RuntimeException. The
      // Calendar uses the default zone but holds the instant parsed as UTC.
      if(timeStamp != null && timeStamp.length() > 0)
      {
        Date aDate = gUTCFormat.parse(timeStamp);
        outValue = Calendar.getInstance();
        outValue.setTime(aDate);
      }
    }
    catch (ParseException e)
    {
      throw new RuntimeException(e);
    }
    return outValue;
  }
  
  /**
   * Interprets element as options array:
   * [options
   *   <value 
   *    <item><name>name 1</name><value>value 1</value></item
   *    <item><name>name 2</name><value>value 2</value></item>
   *    ...
   * ]
   * @param elmParent
   * @return
   */
  private static List<MFWContentHelper.Option> getQueryOptionValue(Element elmParent)
  {
    List<MFWContentHelper.Option> outOptions = new ArrayList<MFWContentHelper.Option>();
    // Without a value child the result is an empty list; each item becomes an Option whose name or
    // value is null when its tag is missing.
    elmParent = elmParent.element(TAG_value);
    if(elmParent == null)
    {
      return outOptions;
    }
    @SuppressWarnings("unchecked")
    List<Element> elmItems = elmParent.elements(TAG_item);
    for(Element anOption: elmItems)
    {
      String optName = getStringValue(anOption, TAG_name);
      String optValue =getStringValue(anOption, TAG_value); 
      outOptions.add(new MFWContentHelper.Option(optName, optValue));
    }
    return outOptions;
  }

  
  /**
   * Adds parent search path and store id
   * [parent
   *   <value 
   *    <item><searchPath><value>path</value></searcPath><storeID><value>guid</value></storeID></item
   * ]
   * @param outList
   * @param elmParent
   */
  private static void addParentValues(List<Object> outList, Element elmParent)
  {
    // Always adds exactly two entries, the search path and then the store ID of the first item
    // only, using null wherever the value, the item or the tag is absent.
    elmParent = elmParent.element(TAG_value);
    if(elmParent == null)
    {
      outList.add(null);
      outList.add(null);
      return;
    }
    elmParent = elmParent.element(TAG_item);
    if(elmParent == null)
    {
      outList.add(null);
      outList.add(null);
      return;
    }
    Element elmValue = elmParent.element(TAG_searchPath);
    if(elmValue != null)
      outList.add(getStringValue(elmValue, TAG_value));
     else
       outList.add(null);
    elmValue = elmParent.element(TAG_storeID);
    
    if(elmValue != null)
      outList.add(getStringValue(elmValue, TAG_value));
    else
      outList.add(null);
  }
  
  /**
   * Adds the default name of every result object to outValues.
   */
  public void getModelViews(String searchPath,
      List<String> outValues)
    throws CommandExecutionException
  {
    @SuppressWarnings("unchecked")
    List<CMClass> vResults = getResultList();
    // Adds one default name per result, in result order, and appends to whatever outValues already
    // holds.
    for(CMClass cmResponse: vResults)
    {
        final Element anElement = cmResponse.getPropertyAsElement("defaultName");
        outValues.add(getStringValue(anElement, TAG_value));
    }
  }

  public void releaseConnection()
  {
      // Only compressed commands have auto-release turned off, so only they release the connection
      // here; for uncompressed ones this does nothing.
      if(m_isCompressedMIME)
      {
          ServerConnection sc = getServerConnection();
          if(sc != null)
          {
            sc.release();
          }
      }
  }

}
