/*
 * Holds the per-execution state a query run needs, on top of the request environment it wraps. A
 * detached copy of the connection XML tree is kept, and recursive walks over its nested connection
 * elements produce connection names and search paths. Data sources are looked up and registered in
 * a shared multi-request context, which must be set before most data source, resource and lookup
 * calls. Collation keys gathered from connections are turned lazily into one cached sort key. A
 * stack of data contexts, nag messages and a local row limit with a shared counter are also kept,
 * and copyTo hands most of this state to a child environment.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.XQEEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.datasource.DataSource;
import com.norbevia.xqe.bibushandler.datasource.UsernamePasswordSignonNoEncryption;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.Element;

public abstract class BaseExecutionEnvironment<R extends IRequestEnvironment>
    extends XQEEnvironment implements IExecutionEnvironment {

  /**
   * Never read in this class.
   */
  private static final String STR_NULL = "NULL";
  /**
   * Stored through an unchecked cast in setRequestEnvironment; getRequestID,
   * matchesWithResolvedMacro and the collation fallback read it.
   */
  private R mRequestEnv = null;
  /**
   * Private deep copy made in setConnectionElement. Every name and search path lookup walks this
   * tree.
   */
  private Element connectionElement = null;
  private boolean dumpMDX = false;
  private List<String> xIteratorsToLog = null;
  private boolean rsapiTabularIteratorLogging = false;
  private TestEnvironmentOptions testEnvironmentOptions = null;
  private IConnectionPool mConnectionPool = null;
  /**
   * Owns the registered data sources, resources and cancel registry. getMultiRequestContext throws
   * while it is null.
   */
  private MultiRequestContext mMultiRequestContext = null;
  private IDataSource mExecutionDataSource = null;
  /**
   * Created lazily by getCancelManager when nothing was set.
   */
  private CancelManager mCancelManager = null;
  private final NagCollector mNagCollector = new NagCollector();
  // Set of all server's collation sequence keys encountered during execution.
  private final Set<String> serverCollationInfo = new TreeSet<String>();
  // Set of all local collation sequence keys encountered during execution.
  private final Set<String> localCollationInfo = new TreeSet<String>();
  // Computed on first use and cached afterwards.
  private String cachedCollationSequenceKey = null;
  /**
   * Set to true only by setLocalCollationSequenceKeyAndCompatibilityFlag, and only for a single,
   * complete server collation key.
   */
  private boolean localSortIsCompatibleWithServer = false;
  /**
   * Top of a linked stack of data contexts; each context points to its parent.
   */
  private XDataContext mHeadDataContext = null;
  private Governors mGovernors = null;

  @Override
  public String resolveDataSourceConnectionName(String dsName)
  {
    // A search path found for this data source takes precedence; the connection tree is consulted
    // directly only when none exists.
    String searchPath = getConnectionSearchPath(dsName);
    if(searchPath != null)
    {
      // Asks the content manager for the "dataSourceConnection" property of the object at that
      // search path.
      return ContentManager.getSearchPathPropName(this.getRequestEnvironment(),
                                           searchPath,
                                           "dataSourceConnection");
    }
    else
    {
      return getDataSourceConnectionNameFilter(dsName);
    }
  }

  @Override
  public String getDataSourceConnectionName()
  {
    // A null filter matches any data source, so this returns the first connection name available.
    return getDataSourceConnectionNameFilter(null);
  }

  public String getDataSourceConnectionNameFilter(String dsName)
  {
    String connectionName = null;

    // With no connection element set the result is null.
    if (connectionElement != null)
    {
      Element nameElement = connectionElement.element("name");
      // The top-level name is used only when its data source matches. Otherwise the nested
      // connections are searched for a matching Database leaf.
      if(nameElement != null && checkDataSource(connectionElement,dsName))
      {
        connectionName = nameElement.attributeValue("value");
      }
      else
      {
        connectionName = getNestedDataSourceConnectionName(connectionElement,
                                                           dsName);
      }
    }
    return connectionName;
  }

  /*
  * Walks the connection tree top down and returns the name of the first
  * leaf connection of type "Database" that matches the given data source.
  */
  private String getNestedDataSourceConnectionName(Element connectElement, String dsName)
  {
    // Depth-first and first match wins. Only leaves, meaning elements with no nested connection
    // children, are tested; inner elements are only descended into.
    if(null != connectElement)
    {
      List<Element> nestedConnectionElements = connectElement.elements("connection");
      if(nestedConnectionElements.size() == 0)
      {
        // check for QFProviderType
        Element dataSourceType = connectElement.element("QFProviderType");
        // QFProviderType is preferred. dataSourceType is read only when QFProviderType is absent.
        if(dataSourceType == null)
        {
          dataSourceType = connectElement.element("dataSourceType");
        }
        if(dataSourceType != null)
        {
          String dataSourceTypeValue = dataSourceType.attributeValue("value");
          // A leaf of any other type, or with no type value, yields null and the search moves on
          // to its next sibling.
          if(null != dataSourceTypeValue && dataSourceTypeValue.equals("Database"))
          {
            if (checkDataSource(connectElement, dsName))
            {
              Element nameElement = connectElement.element("name");
              if(nameElement != null)
              {
                return nameElement.attributeValue("value");
              }
            }
          }
        }
      }
      else
      {
        // recurse
        for(Element nestedConnectionElement : nestedConnectionElements)
        {
          String dataSourceName = getNestedDataSourceConnectionName(nestedConnectionElement,dsName);
          if(dataSourceName != null)
          {
            return dataSourceName;
          }
        }
      }
    }
    return null;
  }

  /**
   * A null dsName matches every element. A non-null one matches only when a dataSource child
   * exists and its value attribute equals dsName exactly; a missing child gives false.
   */
  private boolean checkDataSource(Element connectElement, String dsName)
  {
    boolean flagDs = false;
    if(dsName != null)
    {
      Element dataSource = connectElement.element("dataSource");
      if (dataSource != null)
      {
        flagDs =
            ((null != dataSource.attributeValue("value")) && dataSource.attributeValue("value").equals(dsName)) ;
      }
    }
    else
    {
      flagDs = true;
    }
    return flagDs;
  }


  @Override
  public Element getConnectionElement()
  {
    return connectionElement;
  }

  @Override
  public void setConnectionElement(Element connection)
  {
    if (connection != null)
    {
      // make a deep copy so it can not be modified from the outside
      connection = connection.createCopy();
      connection.detach();
    }

    connectionElement = connection;
  }

  @Override
  public String getConnectionSearchPath()
  {
    return getSearchPath(getConnectionElement());
  }

  @Override
  public String getSignOnSearchPath()
  {
    return getSignOnSearchPath(getConnectionElement());
  }

  @Override
  public String getConnectionSearchPath(String dsName)
  {
    return getSearchPathByDatasourceName(getConnectionElement(), dsName);
  }

  /**
   * Follows only the first nested connection at each level down to the deepest one, then reads
   * that element's searchPath value. Sibling connections are never examined.
   */
  private String getSearchPath(Element connectElement)
  {
    if (null == connectElement)
    {
      return null;
    }

    Element nestedConnectionElement = connectElement.element("connection");
    while (nestedConnectionElement != null)
    {
      connectElement = nestedConnectionElement;
      nestedConnectionElement = connectElement.element("connection");
    }

    Element pathElement = connectElement.element("searchPath");
    if (pathElement != null)
    {
      return pathElement.attributeValue("value");
    }
    else
    {
      return null;
    }
  }

  /**
   * Uses the same first-child descent as getSearchPath, but reads the path from the signon child
   * of the deepest element.
   */
  private String getSignOnSearchPath(Element connectElement)
  {
    if (null == connectElement)
    {
      return null;
    }

    Element nestedConnectionElement = connectElement.element("connection");
    while (nestedConnectionElement != null)
    {
      connectElement = nestedConnectionElement;
      nestedConnectionElement = connectElement.element("connection");
    }

    Element signOnElement = connectElement.element("signon");
    if (signOnElement != null)
    {
      Element pathElement = signOnElement.element("searchPath");
      if (pathElement != null)
      {
        return pathElement.attributeValue("value");
      }
    }
    return null;
  }

  /**
   * Only leaf elements can match, by dataSource value. Because equals(null) is false, a null
   * dsName never matches and the result is null; resolveDataSourceConnectionName then falls back
   * to the unfiltered connection name.
   */
  private String getSearchPathByDatasourceName(Element connectElement, String dsName)
  {
    if (null == connectElement)
    {
      return null;
    }

    List<Element> nestedConnectionElements = connectElement.elements("connection");
    if (nestedConnectionElements.size() == 0)
    {
      // No more connection elements, meaning the dataSource element will be here if applicable
      Element dataSource = connectElement.element("dataSource");
      if (null != dataSource)
      {
        if ((null != dataSource.attributeValue("value")) && dataSource.attributeValue("value").equals(dsName))
        {
          Element pathElement = connectElement.element("searchPath");
          if (pathElement != null)
          {
            return pathElement.attributeValue("value");
          }
        }
      }
    }
    else
    {
      // Recurse
      for (Element nestedConnectionElement : nestedConnectionElements)
      {
        String searchPath = getSearchPathByDatasourceName(nestedConnectionElement, dsName);
        if (searchPath != null)
        {
          return searchPath;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <R1 extends IRequestEnvironment> void setRequestEnvironment(R1 env)
  {
    // The cast is unchecked, so an environment of another type is not rejected here.
    mRequestEnv = (R) env;
  }

  @Override
  public R getRequestEnvironment()
  {
    return mRequestEnv;
  }

  @Override
  public void setDataSource(IDataSource source)
  {
    mExecutionDataSource = source;
  }

  @Override
  public IDataSource getDataSource()
  {
    return mExecutionDataSource;
  }

  @Override
  public IConnectionPool getConnectionPool()
  {
    return mConnectionPool;
  }

  @Override
  public void setConnectionPool(IConnectionPool connectionPool)
  {
    mConnectionPool = connectionPool;
  }

  @Override
  public void setMultiRequestContext(MultiRequestContext multiRequestContext)
  {
    mMultiRequestContext = multiRequestContext;
  }

  /**
   * Many methods below call this, so a missing context surfaces as an internal-error exception
   * from them as well.
   */
  @Override
  public MultiRequestContext getMultiRequestContext()
  {
    if (null == mMultiRequestContext)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_MultiRequestContextMissing_INTERNAL);
    }
    return mMultiRequestContext;
  }

  /**
   * For callers that can proceed without a context; returns null instead of throwing.
   */
  @Override
  public MultiRequestContext getMultiRequestContextNoThrow()
  {
    return mMultiRequestContext;
  }

  @Deprecated
  @Override
  public IDataSource getDataSource(String cmName)
                   throws XQERuntimeException
  {
    //
    // First search existing collection
    //
    for(IDataSource ds: getDataSources())
    {
      if(null != ds.getCMDataSourceName()
             &&  ds.getCMDataSourceName().equals(cmName) )
      {
        return ds;
      }

    }
    //
    // Not found so create a new one not filling in much detail
    //
     IDataSource ds = new DataSource(cmName,
                                     cmName,
                                     null,
                                     null);
     getMultiRequestContext().addDataSource(ds);
     return ds;
  }

  /**
   * Builds data sources that do not come from the content manager. metadataProps must be non-null
   * when no data source is registered under modelName, because its values are read directly.
   */
  public IDataSource getOrAddDataSource(  String modelName,
                                          String interfaceType,
                                          Map<String, Object> metadataProps)
  {
    IDataSource ds = getDataSourceByModelNameNoThrow(modelName);
    if(null == ds)
    {
      String connectionString = (String)metadataProps.get("connectionString");
      String userID = (String)metadataProps.get("userID");
      String password = (String)metadataProps.get("password");
      UsernamePasswordSignonNoEncryption signon = null;

      // A signon is created only when both user ID and password are present; otherwise the
      // connection carries a null signon.
      if (userID != null && password != null) {
          // The signon name is the fixed prefix followed by the interface type.
          signon = new UsernamePasswordSignonNoEncryption("JDBCConnectionSignon" + interfaceType,
                                                          userID,
                                                          password);
      }
      IDataSourceConnection connection = new SimpleDataSourceConnection(connectionString, signon);
      ds = new SimpleDataSource(modelName, interfaceType, connection, metadataProps);

      getMultiRequestContext().addDataSource(ds);
    }
    return ds;
  }

  @Override
  public IDataSource getOrAddDataSource(String modelName,
                                        String cmDataSourceName,
                                        String interfaceType,
                                        Map<String, Object> metadataProps)
  {
    // A registered data source with the same model name is reused unless a requested value
    // conflicts. A conflict is forgiven only when the requested value is a macro that resolves to
    // the stored one.
    boolean foundMatch = false;
    IDataSource ds = getDataSourceByModelNameNoThrow(modelName);
    if (ds != null)
    {
        foundMatch = true;
        // A null requested name is not compared. Example: stored name "A" and requested name "B"
        // that is not a macro make matchesWithResolvedMacro return false, so a new data source is
        // built.
        if (cmDataSourceName != null && !cmDataSourceName.equals(ds.getCMDataSourceName()))
        {
            foundMatch = matchesWithResolvedMacro(ds.getCMDataSourceName(), cmDataSourceName);
        }

        if (metadataProps != null)
        {
            Map<String, Object> foundMetadataProps = ds.getMetadataProperties();
            String catalog = (String)metadataProps.get("catalog");
            // Catalog, schema and subType are checked in that order, and each check runs only
            // while the earlier checks still match.
            if (foundMatch && catalog != null && !catalog.equals(foundMetadataProps.get("catalog")))
            {
                foundMatch = matchesWithResolvedMacro((String)foundMetadataProps.get("catalog"), catalog);
            }
            String schema = (String)metadataProps.get("schema");
            if (foundMatch && schema != null && !schema.equals(foundMetadataProps.get("schema")))
            {
                foundMatch = matchesWithResolvedMacro((String)foundMetadataProps.get("schema"), schema);
            }
            String subType = (String)metadataProps.get("subType");
            if (foundMatch && subType != null && !subType.equals(foundMetadataProps.get("subType")))
            {
                foundMatch = matchesWithResolvedMacro((String)foundMetadataProps.get("subType"), subType);
            }
        }
    }

    if(!foundMatch)
    {
      ds = new DataSource(modelName,
                          cmDataSourceName,
                          interfaceType,
                          metadataProps);
      // A data source without a content manager name is returned to the caller but is not
      // registered. A not-found nag is recorded for it instead.
      if(null != cmDataSourceName)
      {
        getMultiRequestContext().addDataSource(ds);
      }
      else
      {
        // Without a content manager data source name the data source is not registered; report it as not found.
        String nagMsg = XQEMessages.getMessage(
            XQEMessageKeys.DS_DataSourceNotFound, XQEMessages.getCurrProductLocale(),
            modelName);
        addNag(nagMsg);
      }
    }
    return ds;
  }

  @Override
  public IDataSource getOrAddDataSource(ICube cube)
  {
    IModelDataSource modelDataSource = cube.getModelDataSource();
    return getOrAddDataSource(modelDataSource);
  }

  @Override
  public IDataSource getOrAddDataSource(IModelDataSource modelDataSource)
  {
    if (modelDataSource.isContentManager())
    {
      // Content manager sources pass the interface type only when they are ROLAP or dummy; the
      // others get a null interface type. Sources outside the content manager use the
      // three-argument overload.
      if (modelDataSource.isROLAP() || modelDataSource.isDummy())
      {
        // ROLAP and dummy data sources keep the model data source interface type.
        return getOrAddDataSource(modelDataSource.getName(),
                                  modelDataSource.getCMDataSourceName(),
                                  modelDataSource.getInterface(),
                                  modelDataSource.getMetadataProperties());
      }
      else
      {
        return getOrAddDataSource(modelDataSource.getName(),
                                  modelDataSource.getCMDataSourceName(),
                                  null,
                                  modelDataSource.getMetadataProperties());
      }
    }
    else
    {
      // else use the interface type
      return getOrAddDataSource(modelDataSource.getName(),
                                modelDataSource.getInterface(),
                                modelDataSource.getMetadataProperties());
    }
  }

  @Override
  public IDataSource getDataSourceByModelName(String modelName) throws XQERuntimeException
  {
    IDataSource dataSource = getDataSourceByModelNameNoThrow(modelName);
    if (null == dataSource)
    {
      throw new XQERuntimeException(XQEMessageKeys.DS_DataSourceNotFound, modelName);
    }
    return dataSource;
  }

  @Override
  public IDataSource getDataSourceByModelNameNoThrow(String modelName)
  {
     // A null model name returns null without consulting the multi-request context, so it cannot
     // throw here.
     if(null == modelName)
     {
       return null;
     }
     else
     {
       return getMultiRequestContext().getDataSourceByModelName(modelName);
     }
  }
  @Override
  public Collection<IDataSource> getDataSources()
  {
    return getMultiRequestContext().getDataSources();
  }

  @Override
  public String getRequestID()
  {
    // Throws instead of returning null, unlike getRequestEnvironment.
    if (null == mRequestEnv)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_RequestEnvironmentMissing_INTERNAL);
    }
    return mRequestEnv.getRequestID();
  }

  @Override
  public CancelManager getCancelManager()
  {
    // Created once on first use from the request ID, then reused. setCancelManager can replace it.
    if(mCancelManager == null)
    {
      // none was set, so create one on demand
      mCancelManager = new CancelManager(mRequestEnv.getRequestID());
    }
    return mCancelManager;
  }

  @Override
  public void setCancelManager(CancelManager cancelManager)
  {
    mCancelManager = cancelManager;
  }

  @Override
  public boolean getDumpMDX()
  {
    return dumpMDX;
  }

  @Override
  public void setDumpMDX(boolean setting)
  {
    dumpMDX = setting;
  }

  @Override
  public boolean getXIteratorLogging(String iteratorClassName)
  {
    // A null list means nothing is logged. Matching is by exact class name.
    if (xIteratorsToLog == null)
    {
      return false;
    }
    if (xIteratorsToLog.contains(iteratorClassName))
    {
      return true;
    }
    return false;
  }

  @Override
  public List<String> getXIteratorLoggingList()
  {
    if (xIteratorsToLog == null)
    {
      return null;
    }
    // Returns a copy, so callers cannot change the stored list through it. The setter, however,
    // stores the caller's list reference as given.
    List<String> cl = new ArrayList<String>();
    cl.addAll(xIteratorsToLog);
    return cl;
  }

  @Override
  public void setXIteratorLoggingList(List<String> iteratorClassNameList)
  {
    xIteratorsToLog = iteratorClassNameList;
  }

  @Override
  public boolean getRSAPITabularIteratorLogging()
  {
    return rsapiTabularIteratorLogging;
  }

  @Override
  public void setRSAPITabularIteratorLogging(boolean setting)
  {
    rsapiTabularIteratorLogging = setting;
  }

  @Override
  public void registerDataSourceCollationInformation(String serverCollationName,
                                                     String localCollationName)
  {
    // Null names are ignored. The TreeSets drop duplicates and keep keys sorted, which makes the
    // first server key the smallest one.
    if (null != serverCollationName)
    {
      serverCollationInfo.add(serverCollationName);
    }
    if (null != localCollationName)
    {
      localCollationInfo.add(localCollationName);
    }
  }

  @Override
  public String getLocalCollationSequenceKey()
  {
    // The key is computed once; collation registered after the first computation does not change
    // it.
    if (cachedCollationSequenceKey == null)
    {
      setLocalCollationSequenceKeyAndCompatibilityFlag();
    }
    return cachedCollationSequenceKey;
  }

  @Override
  public boolean getLocalSortIsCompatibleWithServer()
  {
    if (cachedCollationSequenceKey == null)
    {
      setLocalCollationSequenceKeyAndCompatibilityFlag();
    }
    return localSortIsCompatibleWithServer;
  }

  @Override
  public boolean getLocalSortIsCompatibleWithServer(AbstractConnection connection)
  {
    if (cachedCollationSequenceKey == null)
    {
      setLocalCollationSequenceKeyAndCompatibilityFlag();
    }

    // Compare the connection's own collation against the cached key
    String dbCollation = connection.getDatabaseCollationSequence();
    if (dbCollation != null)
    {
      // Compares only this connection's own collation with the cached key. A connection reporting
      // no collation is treated as incompatible.
      return connection.getDatabaseCollationSequence().equals(cachedCollationSequenceKey);
    }

    return false;
  }

  /**
   * Synchronized, and it rechecks the cache on entry so that concurrent first callers compute the
   * key only once. Order of preference: first server key, then the single local key, then the
   * request's run locale, then the JVM default locale.
   */
  private synchronized void setLocalCollationSequenceKeyAndCompatibilityFlag()
  {
    String []parts = null;
    boolean weightOnly = false;
    if (cachedCollationSequenceKey != null)
    {
      return;
    }

    if (!serverCollationInfo.isEmpty())
    {
      Iterator<String> iter = serverCollationInfo.iterator();
      // Registration never stores nulls, so this loop stops after taking the first, smallest key.
      while (iter.hasNext() && cachedCollationSequenceKey == null)
      {
        cachedCollationSequenceKey = iter.next();
      }
      if (cachedCollationSequenceKey != null)
      {
        parts = cachedCollationSequenceKey.split(":");
        // An empty first part means only the weight is given
        weightOnly = parts[0].length() == 0;
        if (weightOnly)
        {
          cachedCollationSequenceKey = null; // We'll add it later
        }
      }
      // Compatibility needs exactly one server key and a complete one. Two different server keys,
      // or a weight-only key, leave the flag false.
      if (!weightOnly && cachedCollationSequenceKey != null && serverCollationInfo.size() == 1)
      {
        localSortIsCompatibleWithServer = true;
      }
    }

    // A local key is used only when exactly one was registered; several local keys fall through to
    // the locale fallbacks.
    if (cachedCollationSequenceKey == null && localCollationInfo.size() == 1)
    {
      cachedCollationSequenceKey = localCollationInfo.iterator().next();
    }

    if (cachedCollationSequenceKey == null && this.getRequestEnvironment() != null)
    {
      Locale runLocale = this.getRequestEnvironment().getRunLocale();
      if (runLocale != null)
      {
          cachedCollationSequenceKey = LocaleConverter.toString(runLocale);
      }
    }

    if (cachedCollationSequenceKey == null)
    {
      cachedCollationSequenceKey = LocaleConverter.toString(Locale.getDefault());
    }

    // Re-attaches the server weight to the fallback name. Example: a run-locale name L and the
    // earlier ":2" give "L:2".
    if (weightOnly)
    {
      cachedCollationSequenceKey = String.format("%1$s:%2$s",
                                                 cachedCollationSequenceKey,
                                                 parts[1]);
    }
  }

  @Override
  public void registerResource(IContextable resource)
  {
      getMultiRequestContext().registerResource(resource);
  }

  @Override
  public void unregisterResource(IContextable resource)
  {
    getMultiRequestContext().unregisterResource(resource);
  }

  @Override
  public String applyNestedLevelDecorationRules(ICube cube)
  {
    if(cube != null)
    {
      IModelDataSource modelDS = cube.getModelDataSource();
      if(modelDS != null)
      {
        IDataSource dataSource = getDataSourceByModelNameNoThrow(modelDS.getName());
        if(dataSource != null)
        {
          // Returns the data source capability string, or null when the cube, model data source or
          // registered data source is missing.
          return dataSource.getCapabilities().getStringValue("applyNestedLevelDecorationRules", null);
        }
      }
    }
    return null;
  }

  @Override
  public boolean useCheckMemberRulesSecondaryQuery(ICube cube)
  {
    if(cube != null)
    {
      IModelDataSource modelDS = cube.getModelDataSource();
      if(modelDS != null)
      {
        IDataSource dataSource = getDataSourceByModelNameNoThrow(modelDS.getName());
        if(dataSource != null)
        {
          // Returns false when the cube, model data source or registered data source is missing,
          // like the method above.
          return dataSource.getCapabilities().getUseCheckMemberRulesSecondaryQuery();
        }
      }
    }
    return false;
  }

  @Override
  public CancelableRequestRegistry getCancelableRequestRegistry()
  {
    // Null-safe, unlike getMultiRequestContext, so it can be called before a context is set.
    return null == mMultiRequestContext ? null : mMultiRequestContext.getCancelableRequestRegistry();
  }

  @Override
  public XDataContext getDataContext()
  {
    return mHeadDataContext;
  }

  @Override
  public XDataContext pushDataContext()
  {
    // Pushing makes the new context the head and increments its reference count. It derives from
    // the current head, or becomes a root when the stack is empty.
    XDataContext newDataContext;
    if (null != mHeadDataContext)
    {
      newDataContext = mHeadDataContext.createSubContext(this);
    }
    else
    {
      newDataContext = new XDataContext(null, this);
    }
    newDataContext.incrementRefCount();
    mHeadDataContext = newDataContext;
    return newDataContext;
  }

  @Override
  public void popDataContext(XDataContext expected)
  {
    // Pops must mirror pushes: the context passed in must be the current head. Otherwise an
    // internal error is thrown and the stack is left unchanged.
    XDataContext oldDataContext = mHeadDataContext;
    if (null == oldDataContext)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "There was no XDataContext in scope.");
    }
    if (expected != oldDataContext)
    {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "An unexpected XDataContext was in scope.");
    }
    // The head moves back to the parent before the popped context's reference count is
    // decremented.
    mHeadDataContext = oldDataContext.getParent();
    oldDataContext.decrementRefCount();
  }

  @Override
  public void setGovernors(Governors governors)
  {
      mGovernors = governors;
  }
  
  @Override
  public Governors getGovernors()
  {
    return mGovernors;
  }

  @Override
  public void addNag(String nagMessage)
  {
    // Each add method wraps the message in its own nag type; all of them land in the same
    // collector.
    mNagCollector.addNag(new NagSimple(nagMessage));
  }

  @Override
  public void addMigrateNag(String nagMessage)
  {
    mNagCollector.addNag(new NagMigrate(nagMessage));
  }

  @Override
  public void addNag(Nag nag)
  {
    mNagCollector.addNag(nag);
  }

  @Override
  public void addReuseNag(String nagMessage)
  {
    mNagCollector.addNag(new NagReuse(nagMessage));
  }

  @Override
  public void addMDONag(String nagMessage)
  {
    mNagCollector.addNag(new NagMDO(nagMessage));
  }

  @Override
  public NagCollector getNagCollector()
  {
    return mNagCollector;
  }

  @Override
  public TestEnvironmentOptions getTestEnvironmentOptions()
  {
    return testEnvironmentOptions;
  }

  public void setTestEnvironmentOptions(TestEnvironmentOptions theTestEnvironmentOptions)
  {
      testEnvironmentOptions = theTestEnvironmentOptions;
  }

  /**
   * Merges only the collation key sets into the target and not the cached key, so the target still
   * computes its own key. The target must be a BaseExecutionEnvironment, or the cast throws.
   */
  @SuppressWarnings("unchecked")
  public void copyCollationTo(IExecutionEnvironment targetEnv)
  {
    BaseExecutionEnvironment<R> target = (BaseExecutionEnvironment<R>) targetEnv;
    target.localCollationInfo.addAll(localCollationInfo);
    target.serverCollationInfo.addAll(serverCollationInfo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void copyTo(IExecutionEnvironment targetEnv)
  {
    // Copies references, not objects, so the target shares the request environment, multi-request
    // context, connection tree, iterator list, cancel manager and data context stack. Collation
    // sets are merged rather than replaced. The nag collector, governors, test options, row limit,
    // row counter and flag fields are not copied.
    BaseExecutionEnvironment<R> target = (BaseExecutionEnvironment<R>) targetEnv;

    target.mRequestEnv = mRequestEnv;
    target.mMultiRequestContext = mMultiRequestContext;
    target.cachedCollationSequenceKey = cachedCollationSequenceKey;
    target.connectionElement = connectionElement;
    target.dumpMDX = dumpMDX;
    target.xIteratorsToLog = xIteratorsToLog;
    target.localCollationInfo.addAll(localCollationInfo);
    target.localSortIsCompatibleWithServer = localSortIsCompatibleWithServer;
    target.mCancelManager = mCancelManager;
    target.mConnectionPool = mConnectionPool;
    target.mExecutionDataSource = mExecutionDataSource;
    target.mTrace = mTrace;
    target.serverCollationInfo.addAll(serverCollationInfo);
    target.mHeadDataContext = mHeadDataContext;
  }

  /**
   * Only a macro can match. A plain requested value returns false even if it is equal, which is
   * why callers invoke this only after an equality test has failed. Resolution uses the request
   * environment's resolved macros.
   */
  public boolean matchesWithResolvedMacro(String valueToMatch, String macroToResolve)
  {
      if (MacroExpander.isMacro(macroToResolve))
      {
          return MacroExpander.matchesWithResolvedMacro(mRequestEnv.getResolvedMacros(),
                                                        null,
                                                        macroToResolve,
                                                        valueToMatch);
      }
      return false;
  }
  boolean doingIsMCStillValidForFlint = false;
  long maxRowsLocalProcessing = 0;
  AtomicLong rowCounterForAllRequests = new AtomicLong(0);

  @Override
  public void setIsMCStillValidForFlint(boolean value)
  {
      doingIsMCStillValidForFlint = value;
  }

  @Override
  public boolean getIsMCStillValidForFlint()
  {
      return doingIsMCStillValidForFlint;
  }
  public void setMaxRowsLocalProcessing(long limit)
  {
      // Keeps the smallest positive limit ever given, and non-positive values are ignored.
      // Example: 0 plus 500 gives 500, then 1000 keeps 500, then 200 gives 200, and -1 changes
      // nothing.
      if( limit > 0 )
      {
          if(maxRowsLocalProcessing > 0)
          {
              maxRowsLocalProcessing = Math.min(limit, maxRowsLocalProcessing);
          }
          else
          {
              maxRowsLocalProcessing = limit;
          }
      }
  }

  @Override
  public long getMaxRowsLocalProcessing()
  {
      return maxRowsLocalProcessing;
  }

  /**
   * Only the counter is shared, not the limit. The target must be an ExecutionEnvironment, or the
   * cast throws.
   */
  public void copyMaxRowsLocalProcessing(IExecutionEnvironment newExecEnv)
  {
      // Share this row counter with the new environment
      ((ExecutionEnvironment)newExecEnv).rowCounterForAllRequests = rowCounterForAllRequests;
  }

  @Override
  public long incrementAndGetMaxRowsLocalProcessing()
  {
      // Returns the shared row count after adding one, not the limit. The atomic increment gives
      // each concurrent caller a distinct value.
      return rowCounterForAllRequests.incrementAndGet();
  }
}
