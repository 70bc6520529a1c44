/*
 * Answers metadata requests for one data source (catalogs, cubes, dimensions, hierarchies, levels,
 * measures, members, properties and aliases). Each request's restrictions are turned into an
 * MDDSMetadataQuery, which execute runs over the connection's QFW query layer; the streamed reply
 * is parsed into typed records. Member requests can instead be answered by an MDX member query
 * against the model cube. For data sources of type "PC", hidden parent-child levels are generated
 * and kept in the connection's level cache. getCubes records the cube's schema update date, and
 * getLevels compares against it, clearing that cache whenever the date changes. Several request
 * kinds only log and return empty lists.
 */
package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.ast.olap.MDXDimensionProperties;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.olap.common.CAMPassportParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.mdds.connection.TM1UserNameParameter;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MDDSMetadataQuery;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MDDSMetadataQuery.QueryType;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataAttributes;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataRecordFactory;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.MetadataResponse;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.cache.ParentChildLevelsCache;
import com.norbevia.xqe.data.providers.olap.mdds.metadata.parser.MetadataResponseParser;
import com.norbevia.xqe.data.providers.olap.mdds.query.GetHierarchyDepthQuery;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.BooleanField;
import com.norbevia.xqe.metadata.record.ByteField;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.DoubleField;
import com.norbevia.xqe.metadata.record.FloatField;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.IDynamicField;
import com.norbevia.xqe.metadata.record.IntegerField;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.LongField;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.StringField;
import com.norbevia.xqe.metadata.record.ValueField;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryTM1;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.io.ForwardingInputStream;
import com.norbevia.xqebifw.adminconsole.qsat.server.OptionsXMLProcessor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements the connection-taking overrides of the environment helper, typed on MDDSConnection.
 * The one-argument getters called here (getHierarchies, getCubes, getLevels, getMembers with only
 * restrictions) are not defined in this class and are inherited. Per-provider state is the query
 * arguments, the parent-child flag and the last seen schema update date; the connection carries
 * the level cache.
 */
public class MDDSMetadataProvider extends MetadataProviderEnvironmentHelper<MDDSConnection> implements IOLAPMetadataProvider
{

  /**
   * Values compared with securityContextMode in getMetadataQueryContext. With 3 the group list is
   * used only when a dimension is restricted. With 2 it is used whenever it is non-null. Any other
   * mode uses the plain user id.
   */
  private final static int SEC_MODE_PROF = 2;
  private final static int SEC_MODE_MIXED = 3;
  private static final String RUN_LOCALE = "runLocale"; //$NON-NLS-1$
  private static final String VALUE = "value"; //$NON-NLS-1$

  /**
   * Searched with lastIndexOf to find the last bracketed name part of a unique name, both in
   * getName and when hidden levels are renamed in getLevels.
   */
  private final static String BRACE               = "["; //$NON-NLS-1$
  private final static String LOG_MSG_TO_LEVEL_NUMBER = " to level number "; //$NON-NLS-1$
  private final static String LOG_MSG_CONVERTED_LUN = "Converted level unique name "; //$NON-NLS-1$
  /**
   * Prefix of every generated level name: level i becomes LEVEL_NAME_PREFIX + i, so level 3 is
   * named ParentChildHierarchyLevel_3.
   */
  private final static String LEVEL_NAME_PREFIX   = "ParentChildHierarchyLevel_"; //$NON-NLS-1$
  /**
   * Used with String.matches, so the whole last name part must be the prefix followed by one or
   * more digits. ParentChildHierarchyLevel_12 matches; ParentChildHierarchyLevel_ and
   * ParentChildHierarchyLevel_1a do not.
   */
  private final static String FAKED_LEVEL_PATTERN = LEVEL_NAME_PREFIX + "\\d+"; //$NON-NLS-1$
  /**
   * Separator that convertTreeOp puts between tree operator names when several are sent in one
   * restriction.
   */
  private final static String MDDS_TREE_OPERATOR_OR = "|";  //$NON-NLS-1$

  /**
   * Source of the data source type checked in the constructor and in getAliases, and of the design
   * locale given to every MetadataResponseParser in execute.
   */
  private final MetadataQueryArguments                  mdQueryArgs;
  private final XQELogger                               logger = MDDSLogger.getLogger("Metadata", LogLevel.TRACE); //$NON-NLS-1$
  private static final String                           ERR_MSG_MISSING_REQUIRED_RESTRICTION = "Required RestrictionType "; //$NON-NLS-1$

  /**
   * Schema update date of the first cube record most recently seen. getCubes writes it and
   * getLevels compares it with a fresh value to decide whether the cached parent-child levels are
   * stale. The field is volatile, so a write made by one thread is visible to readers on other
   * threads.
   */
  private volatile DateTimeValue                        schemaUpdateDate;

  /**
   * Set once in the constructor for type "PC". It decides whether getLevels merges generated
   * parent-child levels from the cache or renames hidden levels returned by the server.
   */
  private boolean genLevelsForPCHier = false;

  private static final String COMMA = ",";  //$NON-NLS-1$

  public MDDSMetadataProvider(MDDSDataProvider provider,
                              MetadataQueryArguments theQueryArguments,
                              ConnectionParameters theConnectionParams)
  {
    // The helper keeps the connection parameters as connectionParameters, which every query built
    // below is given.
    super(provider, theConnectionParams);
    this.mdQueryArgs = theQueryArguments;
    // The literal is on the left of equals, so a null data source type leaves the flag false
    // instead of throwing.
    if ("PC".equals(theQueryArguments.getDataSource().getType()))
    {
      genLevelsForPCHier = true;
    }
    // A design locale is required because execute hands it to every response parser. Checking here
    // makes construction fail at once rather than on the first metadata request.
    if (mdQueryArgs.getDesignLocale() == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_MISSING_RUN_LOCALE);
    }
  }

  /**
   * Always returns false, whatever restrictions are passed.
   */
  public boolean isReplacementVariableUsedFor(IRestrictions restrictions)
  {
    return false;
  }

  /**
   * Builds the cache key for a request. It starts from the connection parameters with the catalog
   * and cube parameters removed. The catalog and cube names are then taken from the restrictions
   * and stored under the keys "catalog" and "cube", each only when present. The cache entry is
   * therefore chosen by the requested names rather than by those the connection was opened with.
   * The run-locale parameter, when present, is put into the key explicitly.
   */
  public CacheParameters getCacheParameters(IRestrictions restrictions)
  {
    String catalogName = restrictions.getTypedValueOf(RestrictionType.CATALOG,
                                                               String.class);
    String cubeName = restrictions.getTypedValueOf(RestrictionType.CUBE,
                                                            String.class);

    ConnectionParameters connParams = connectionParameters.duplicate();

    connParams.remove(CatalogParameter.class);
    connParams.remove(CubeParameter.class);

    CacheParameters cacheParams = new CacheParameters();
    cacheParams.put(connParams);

    if (null != catalogName)
    {
      cacheParams.put("catalog", catalogName); //$NON-NLS-1$
    }

    if (null != cubeName)
    {
      cacheParams.put("cube", cubeName); //$NON-NLS-1$
    }

    IConnectionParameter<?> param = connParams.get(RunLocaleParameter.class);
    if (param != null)
    {
      cacheParams.put(param);
    }

    return cacheParams;
  }

  @Override
  public void invalidateCaches(IRestrictions restrictions)
  {
    // Only delegates; this provider adds no cache of its own to invalidate here.
    super.invalidateCaches(restrictions);
  }

  /**
   * Not supported: logs at INFO and returns an immutable empty list, so callers must not add to
   * the result.
   */
  public List<ActionRecord> getActions(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Actions are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<ActionRecord> emptyList();
  }

  /**
   * For "PC" data sources this returns an empty list without querying. Otherwise it requires a
   * CUBE restriction and runs an AliasTable query restricted by catalog, schema and cube. Unlike
   * the other getters it passes no alias map and no result range to the query.
   */
  @Override
  public List<AliasRecord> getAliases(ExecutionEnvironment execEnv,
                                      MDDSConnection connection,
                                      IRestrictions restrictions)
  {
    if ("PC".toString().equals(mdQueryArgs.getDataSource().getType()))
    {
      if (logger.isOn(LogLevel.INFO))
      {
        logger.log(LogLevel.INFO, "Aliases are not supported for PowerCube data source.");
      }
      return Collections.<AliasRecord> emptyList();
    }

    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    // The set-based contains is treated as returning the missing subset; any non-null result
    // aborts with MD_RestrictionMissing naming those types, before a query is built.
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                      + " are missing for Aliases metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    // The query type decides the record type; execute passes that type to MetadataRecordFactory,
    // so the records parsed back are AliasRecord instances.
    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.AliasTable);

    // Null values are passed to addRestriction as they are; catalog and schema are optional here.
    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    // execute returns the parsed response or throws. A null return is still reported as an invalid
    // response instead of being handed back as null.
    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }
    // Narrows the generic record list to the record type this query type produces.
    List<AliasRecord> records = CollectionCast.downcast(response.getRecords(),
                                                        MetadataRecord.class,
                                                        AliasRecord.class);
    return records;
  }

  /**
   * Lists catalogs, optionally filtered by CATALOG and paged by FROM and SIZE. No restriction is
   * required, and the catalog name is the only one passed to the record factory; the cube name is
   * null.
   */
  @Override
  public List<CatalogRecord> getCatalogs(ExecutionEnvironment execEnv,
                                         MDDSConnection connection,
                                         IRestrictions restrictions)
  {
    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Catalog);

    // The ALIASES value is handed to the query unchanged. The unchecked cast assumes the caller
    // stored a map with string values under this key.
    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);

    // Applies FROM and SIZE paging. Both default to 0 when absent; see setResultRange.
    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, null);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<CatalogRecord> records = CollectionCast.downcast(response.getRecords(),
                                                          MetadataRecord.class,
                                                          CatalogRecord.class);

    return records;
  }

  /**
   * Lists cubes filtered by catalog, schema and cube name, with paging. As a side effect it stores
   * the first record's schema update date in schemaUpdateDate. This is how getLevels learns that
   * cached parent-child levels are out of date.
   */
  @Override
  public List<CubeRecord> getCubes(ExecutionEnvironment execEnv,
                                   MDDSConnection connection,
                                   IRestrictions restrictions)
  {
    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Cube);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<CubeRecord> records = CollectionCast.downcast(response.getRecords(),
                                                       MetadataRecord.class,
                                                       CubeRecord.class);
    // We use the last schema update date to perform cache validation against the
    // Cube. This way if the schema has been updated then we dump any levels we have
    // already discovered for parent child hierarchies. These levels will be
    // regenerated the next time they are requested.
    if (!records.isEmpty())
    {
      // Only the first record's date is kept, even when several cubes are returned.
      CubeRecord record = records.get(0);
      schemaUpdateDate = record.getSchemaUpdateDate();
    }
    return records;
  }

  /**
   * Runs the same Cube query as getCubes, but without paging and without touching
   * schemaUpdateDate. It reads the Default_Measure dynamic field of the first record. An empty
   * record list is reported as an invalid response, and a missing field yields "" rather than
   * null.
   */
  @Override
  public String getCubeDefaultMeasure(ExecutionEnvironment execEnv,
                                      MDDSConnection connection,
                                      IRestrictions restrictions)
  {
    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Cube);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<CubeRecord> records = CollectionCast.downcast(response.getRecords(),
                                                       MetadataRecord.class,
                                                       CubeRecord.class);

    if (records.isEmpty())
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    String defaultMeasure = records.get(0).getDynamicFieldAsString(MetadataAttributes.Default_Measure.name());
    if (defaultMeasure == null)
    {
      defaultMeasure = ""; //$NON-NLS-1$
    }

    return defaultMeasure;
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<String> getDatasourceLocales(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "DatasourceLocales are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<String> emptyList();
  }

  /**
   * Lists dimensions of a cube. CUBE is required, and DIMENSION_UNIQUE_NAME narrows the result to
   * one dimension when given. Aliases and paging are passed through as in the other getters.
   */
  @Override
  public List<DimensionRecord> getDimensions(ExecutionEnvironment execEnv,
                                             MDDSConnection connection,
                                             IRestrictions restrictions)
  {
    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                      + " are missing for Dimensions metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    // The Dimensions query type makes the factory build DimensionRecord objects.
    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Dimensions);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<DimensionRecord> records = CollectionCast.downcast(response.getRecords(),
                                                            MetadataRecord.class,
                                                            DimensionRecord.class);
    return records;
  }

  /**
   * Lists hierarchies of a cube, optionally narrowed by dimension and hierarchy unique names. The
   * parent-child level generation calls this through the inherited one-argument form and then
   * checks isParentChild on each record.
   */
  @Override
  public List<HierarchyRecord> getHierarchies(ExecutionEnvironment execEnv,
                                              MDDSConnection connection,
                                              IRestrictions restrictions)
  {
    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                                                + " are missing for Hierarchies metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Hierarchies);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);

    String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    query.addRestriction(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<HierarchyRecord> records = CollectionCast.downcast(response.getRecords(),
                                                            MetadataRecord.class,
                                                            HierarchyRecord.class);

    return records;
  }

  /**
   * Returns the server's levels for a cube, optionally narrowed by dimension, hierarchy, level
   * name or level number. For "PC" data sources with a dimension restriction, generated
   * parent-child levels from the connection cache are appended. Otherwise hidden levels returned
   * by the server are renamed to the generated naming, so later requests using those names are
   * recognised by isCreatedLevel.
   */
  @SuppressWarnings("null")
  @Override
  public List<LevelRecord> getLevels(ExecutionEnvironment execEnv,
                                     MDDSConnection connection,
                                     IRestrictions restrictions)
  {

    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                      + " are missing for Levels metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Levels);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);

    String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    query.addRestriction(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

    String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);

    // Generated level names exist only in this provider, so the server is asked by level number
    // instead. For example, "[D].[H].[ParentChildHierarchyLevel_2]" becomes the LEVEL_NUMBER
    // restriction "2".
    if (isCreatedLevel(lun))
    {
      int levelNumber = levelUniqueNameToLevelNumber(lun);
      if (logger.isOn(LogLevel.TRACE))
      {
        logger.log(LogLevel.TRACE,
                   LOG_MSG_CONVERTED_LUN + lun
                                      + LOG_MSG_TO_LEVEL_NUMBER + levelNumber);
      }
      query.addRestriction(RestrictionType.LEVEL_NUMBER,
                           String.valueOf(levelNumber));
    }
    else
    {
      query.addRestriction(RestrictionType.LEVEL_UNIQUE_NAME, lun);
    }

    // An explicit LEVEL_NUMBER restriction is added as well, after any number derived from a
    // generated name.
    Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
    if (levelNumber != null)
    {
      query.addRestriction(RestrictionType.LEVEL_NUMBER,
                           levelNumber.toString());
    }

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<LevelRecord> records = CollectionCast.downcast(response.getRecords(),
                                                        MetadataRecord.class,
                                                        LevelRecord.class);
    // Generated levels are merged only for "PC" data sources and only when a dimension is named.
    // All other requests take the renaming branch below.
    if (genLevelsForPCHier && dun != null)
    {
      ParentChildLevelsCache pcLevelsCache = connection.getPCLevelsCache();
      DateTimeValue previousSchemaUpdateDate = schemaUpdateDate;
      DateTimeValue currentSchemaUpdateDate = getSchemaUpdateDate(cubeName);
      // A null previous date, as on the first level request after construction, also clears the
      // cache. The cache is then rebuilt against the current schema.
      if (previousSchemaUpdateDate == null || previousSchemaUpdateDate.compareTo(currentSchemaUpdateDate) != 0)
      {
        logger.log(LogLevel.INFO,
                   "Cube schema updated. Reloading parent child hierarchy levels."); //$NON-NLS-1$
        schemaUpdateDate = currentSchemaUpdateDate;
        pcLevelsCache.clear();
      }
      // With a hierarchy name, only that hierarchy is loaded. Otherwise every parent-child
      // hierarchy of the dimension is loaded. Either load is skipped when the cache already
      // reports it as loaded.
      if (hun != null)
      {
        if (!pcLevelsCache.isHierarchyLoaded(hun))
        {
          populateParentChildLevelsForHierarchy(connection,
                                                catalogName,
                                                cubeName,
                                                dun,
                                                hun);
        }
      }
      else
      {
        if (!pcLevelsCache.isDimensionLoaded(dun))
        {
          populateParentChildLevelsForDimension(connection,
                                                catalogName,
                                                cubeName,
                                                dun);
        }
      }

      // Generated levels are chosen from the cache using the caller's full restrictions and
      // appended after the server's records.
      List<LevelRecord> parentChildLevels = pcLevelsCache.getLevels(restrictions);
      if (!parentChildLevels.isEmpty())
      {
        logger.log(LogLevel.INFO,
                   "Adding parent-child hierarchy levels to metadata response."); //$NON-NLS-1$
        // A positive result count acts as a cap on the combined list. With a count of 10, 7 server
        // records and 5 generated levels, sizeLeft is 3, so the generated list is cut to its first
        // 3. A count of 0 appends every generated level.
        int totalSize = query.getResultCount();
        int sizeLeft = totalSize - records.size();
        if ((totalSize > 0) && (sizeLeft < parentChildLevels.size()))
        {
          resizeCollection(parentChildLevels, sizeLeft);
        }
        records.addAll(parentChildLevels);
      }
    }
    else
    {
      // Hidden server levels get the generated naming scheme so that their names round-trip
      // through isCreatedLevel and levelUniqueNameToLevelNumber on later level, measure, member
      // and property requests.
      for (LevelRecord lr : records)
      {
        if (lr.isHidden())
        {
          String levelName = LEVEL_NAME_PREFIX + lr.getLevelNumber();
          String originalName = MDDSMetadataProvider.getName(lr.getUniqueName());
          // Only the text inside the last bracket part of the unique name is replaced.
          String uniqueName = lr.getUniqueName();
          // Worked example: for "[D].[H].[Lvl]" at level 2, nameStart points just past the last
          // "[" and the three characters of "Lvl" are replaced. The result is
          // "[D].[H].[ParentChildHierarchyLevel_2]". This relies on getName returning the text of
          // that same last bracket pair.
          int nameStart = uniqueName.lastIndexOf(BRACE) + 1;
          String levelUniqueName = uniqueName.substring(0, nameStart) + levelName
                                   + uniqueName.substring(nameStart + originalName.length());
          lr.setName(levelName);
          lr.setUniqueId(levelName);
          lr.setUniqueName(levelUniqueName);
          lr.setCaption(levelName);
          lr.setDescription(levelName);
          // PPDS_KEY is overwritten too, so the level's key matches its new name, id and caption.
          lr.setDynamicField(MetadataAttributes.PPDS_KEY.toString(), levelName);
        }
      }
    }
    return records;
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<MacroRecord> getMacros(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Macros are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<MacroRecord> emptyList();
  }

  /**
   * Lists measures with the same cube, dimension, hierarchy and level narrowing as getLevels, plus
   * MEASURE_UNIQUE_NAME and TREEOP. A generated level name is turned into a level number in the
   * same way.
   */
  @Override
  public List<MeasureRecord> getMeasures(ExecutionEnvironment execEnv,
                                         MDDSConnection connection,
                                         IRestrictions restrictions)
  {
    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                      + " are missing for Measures metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Measures);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);

    String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    query.addRestriction(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

    String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
    if (isCreatedLevel(lun))
    {
      int levelNumber = levelUniqueNameToLevelNumber(lun);
      if (logger.isOn(LogLevel.TRACE))
      {
        logger.log(LogLevel.TRACE,
                   LOG_MSG_CONVERTED_LUN + lun
                                      + LOG_MSG_TO_LEVEL_NUMBER + levelNumber);
      }
      query.addRestriction(RestrictionType.LEVEL_NUMBER,
                           String.valueOf(levelNumber));
    }
    else
    {
      query.addRestriction(RestrictionType.LEVEL_UNIQUE_NAME, lun);
    }

    Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
    if (levelNumber != null)
    {
      query.addRestriction(RestrictionType.LEVEL_NUMBER,
                           levelNumber.toString());
    }

    String measureUN = (String) restrictions.getValueOf(RestrictionType.MEASURE_UNIQUE_NAME);
    query.addRestriction(RestrictionType.MEASURE_UNIQUE_NAME, measureUN);

    @SuppressWarnings("unchecked")
    EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);
    // Tree operators are sent as one "|"-joined string built by convertTreeOp; when TREEOP is
    // absent, no restriction is added.
    if (treeOps != null)
    {
      query.addRestriction(RestrictionType.TREEOP, convertTreeOp(treeOps));
    }

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<MeasureRecord> records = CollectionCast.downcast(response.getRecords(),
                                                          MetadataRecord.class,
                                                          MeasureRecord.class);

    return records;
  }

  /**
   * Reads the alias entries from the model cube's data source for the MDX member query. The
   * execution environment argument is not used.
   */
  private List<IAliasEntry> getAliasTableEntries(ICube modelCube,
                                                 ExecutionEnvironment execEnv)
  {
    IAlias alias = modelCube.getModelDataSource().getAlias();
    List<IAliasEntry> aliasentries = alias.getAliasEntries();

    return aliasentries;
  }

  /**
   * Answers member requests in one of two ways. The default builds an MDDS Members query from all
   * restrictions. The MDX way runs a custom member query against the model cube and converts each
   * returned member into a MemberRecord. CUBE is required on both paths, and TREEOP needs
   * MEMBER_UNIQUE_NAME.
   */
  @Override
  public List<MemberRecord> getMembers(ExecutionEnvironment execEnv,
                                       MDDSConnection connection,
                                       IRestrictions restrictions)
  {
    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                      + " are missing for Members metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    // check for required unique name when member operator is present
    if (restrictions.contains(RestrictionType.TREEOP)
        && !restrictions.contains(RestrictionType.MEMBER_UNIQUE_NAME))
    {
      // Tree operators need a member to apply to, so a request with TREEOP but no
      // MEMBER_UNIQUE_NAME is rejected before any query is built.
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    RestrictionType.MEMBER_UNIQUE_NAME.toString());
    }

    @SuppressWarnings("unchecked")
    Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
    Integer createdLevelNum = null;
    Integer levelNumber = (Integer) restrictions.getValueOf(RestrictionType.LEVEL_NUMBER);
    String mun = (String) restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
    @SuppressWarnings("unchecked")
    EnumSet<TreeOperatorEnum> treeOps = (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP);

    // createdLevelNum stays null for ordinary level names. A non-null value later selects the
    // LEVEL_NUMBER restriction, or the hierarchy-plus-number form of the MDX query.
    if (isCreatedLevel(lun))
    {
      createdLevelNum = levelUniqueNameToLevelNumber(lun);
      if (logger.isOn(LogLevel.TRACE))
      {
        logger.log(LogLevel.TRACE,
                   LOG_MSG_CONVERTED_LUN + lun
                                      + LOG_MSG_TO_LEVEL_NUMBER
                                      + createdLevelNum);
      }
    }

    // CUBE_OBJECT is the model cube, defaulting to null. The MDX path needs it for the query, the
    // alias table, the measures hierarchy and the cube name.
    ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT,
                                                 null);

    // MDX is used only when there is a data source and a model cube, the capability
    // "useMDXToFetchMembers" is supported, and no member search, PPDS code, FROM or SIZE
    // restriction is present. The dimension must also not be the measures dimension. In every
    // other case the MDDS query path runs.
    boolean useMDX = false;

    IDataSource dataSource = execEnv.getDataSource();

    if (dataSource != null)
    {
      useMDX = (cube != null) &&
               (dataSource.getCapabilities().isSupported("useMDXToFetchMembers")) &&
               (!restrictions.contains(RestrictionType.MEMBERSEARCH)) &&
               (!restrictions.contains(RestrictionType.PPDS_CODES)) &&
               (!restrictions.contains(RestrictionType.FROM)) &&
               (!restrictions.contains(RestrictionType.SIZE)) &&
               (!cube.getDimension(dun).isMeasuresDimension());
    }

    if (!useMDX)
    {
      MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                      connectionParameters,
                                                      QueryType.Members);
      query.addRestriction(RestrictionType.CATALOG, catalogName);
      query.addRestriction(RestrictionType.SCHEMA, schemaName);
      query.addRestriction(RestrictionType.CUBE, cubeName);
      query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
      query.addRestriction(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

      if (aliases != null)
      {
        query.setAliases(aliases);
      }

      // A generated level name is replaced by its number; otherwise the level unique name,
      // possibly null, is passed on.
      if (createdLevelNum != null)
      {
        query.addRestriction(RestrictionType.LEVEL_NUMBER,
                             String.valueOf(createdLevelNum));
      }
      else
      {
        query.addRestriction(RestrictionType.LEVEL_UNIQUE_NAME, lun);
      }

      if (levelNumber != null)
      {
        query.addRestriction(RestrictionType.LEVEL_NUMBER,
                             levelNumber.toString());
      }

      query.addRestriction(RestrictionType.MEMBER_UNIQUE_NAME, mun);

      if (treeOps != null)
      {
        query.addRestriction(RestrictionType.TREEOP, convertTreeOp(treeOps));
      }

      // Code constraints and member-search criteria are only set on this path; their presence
      // alone rules out the MDX path above.
      if (restrictions.contains(RestrictionType.PPDS_CODES))
      {
        @SuppressWarnings("unchecked")
        Collection<Object> ppdsCods = (Collection<Object>) restrictions.getValueOf(RestrictionType.PPDS_CODES);
        query.setPPDSCodeConstraints(ppdsCods);
      }

      if (restrictions.contains(RestrictionType.MEMBERSEARCH))
      {
        MASearchCriteria searchCriteria = (MASearchCriteria) restrictions.getValueOf(RestrictionType.MEMBERSEARCH);
        query.setMAMemberSearchCriteria(searchCriteria);
      }

      // Paging applies only here; FROM or SIZE also rule out the MDX path.
      setResultRange(restrictions, query);

      MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
      if (response == null)
      {
        throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
      }

      List<MemberRecord> records = CollectionCast.downcast(response.getRecords(),
                                                           MetadataRecord.class,
                                                           MemberRecord.class);

      return records;
    }
    else
    {
      // The MDX member query is created by name through CustomQueryFactory and bound to the model
      // cube.
      if (logger.isOn(LogLevel.TRACE))
      {
        logger.log(LogLevel.TRACE,
                   "Using MDX to process metadata request: " //$NON-NLS-1$
                                      + restrictions.toString());
      }
      MemberQueryTM1 memberQuery = (MemberQueryTM1) CustomQueryFactory.createCustomQuery("MemberQueryTM1",
                                                                                         cube);

      // Branch priority: a non-empty member unique name wins, together with a copy of any tree
      // operators. Next comes a non-empty ordinary level name, then the hierarchy alone. Last is
      // hierarchy plus generated level number.
      if (mun != null && mun.length() != 0)
      {
        memberQuery.setMemberUName(mun);
        if (treeOps != null)
        {
          // EnumSet.clone gives the query its own operator set, independent of the set held in the
          // caller's restrictions.
          memberQuery.setOperations(treeOps.clone());
        }
      }
      else if (createdLevelNum == null && lun != null && lun.length() != 0)
      {
        memberQuery.setLevelName(lun);
      }
      else if (createdLevelNum == null)
      {
        memberQuery.setHierarchyName(hun);
      }
      else
      {
        memberQuery.setHierarchyName(hun);
        memberQuery.setLevelNumber(createdLevelNum.toString());
      }

      // Applied after the branch above, so a root request always targets the hierarchy.
      // getHierarchyRootMembers sets ROOT_MEMBERS.
      if (restrictions.contains(RestrictionType.ROOT_MEMBERS) == true)
      {
        memberQuery.setIsRootMemberQuery();
        memberQuery.setHierarchyName(hun);
      }

      memberQuery.setAliasTable(getAliasTableEntries(cube, execEnv));
      memberQuery.setMeasuresHierarchy(cube.getMeasuresHierarchy().getUniqueName());

      // A missing DIMENSION_PROPERTIES counts as "". Splitting "" yields one empty token, which
      // the filter keeps and buildDimensionProperties skips.
      String dimProperties = (String) restrictions.getValueOf(RestrictionType.DIMENSION_PROPERTIES);
      if (dimProperties == null)
      {
        dimProperties = ""; //$NON-NLS-1$
      }

      // The filtered list is used twice: to build the query's property clause, and to copy those
      // same properties onto each record in convertMetadataMember.
      List<String> filteredDimProperties = filterDefaultProperties(dimProperties);

      memberQuery.setDimensionProperties(buildDimensionProperties(filteredDimProperties));

      List<MemberRecord> memberRecords = null;
      IHybridResultSet queryResult = null;
      // The data context pushed here is popped in the outer finally even if execution or
      // conversion throws. The axis iterator is released in the inner finally before the result
      // set is released.
      XDataContext dataContext = execEnv.pushDataContext();
      try
      {
        queryResult = memberQuery.execute(dataContext);

        XIterator membersIterator = null;
        try
        {
          // Axis 0 holds the members. Each tuple's first member is converted, and the whole list
          // is built before the iterator is released.
          membersIterator = queryResult.getAxisIterator(0);
          memberRecords = getMemberRecords(membersIterator,
                                           cube.getName(),
                                           dun,
                                           hun,
                                           filteredDimProperties);
        }
        finally
        {
          if (null != membersIterator)
          {
            membersIterator.release();
          }
        }
      }
      finally
      {
        execEnv.popDataContext(dataContext);
        if (null != queryResult)
        {
          queryResult.release();
        }
      }

      return memberRecords;
    }
  }

  /**
   * Splits the requested property list on commas, trims each token, and drops eight standard
   * member properties compared case-insensitively. For example, " KEY , caption,Weight" gives
   * ["KEY", "Weight"]. Empty tokens are kept.
   */
  private List<String> filterDefaultProperties(String dimProperties)
  {
    String[] tokens = dimProperties.split(COMMA);
    List<String> filteredProperties = new ArrayList<String>();
    for (String tempProp : tokens)
    {
      String prop = tempProp.trim();
      if (!(prop.equalsIgnoreCase("PARENT_LEVEL") || //$NON-NLS-1$
            prop.equalsIgnoreCase("DESCRIPTION") || //$NON-NLS-1$
            prop.equalsIgnoreCase("PARENT_UNIQUE_NAME") || //$NON-NLS-1$
            prop.equalsIgnoreCase("MEMBER_UNIQUE_NAME") || //$NON-NLS-1$
            prop.equalsIgnoreCase("CAPTION") || //$NON-NLS-1$
            prop.equalsIgnoreCase("LEVEL_NUMBER") || //$NON-NLS-1$
            prop.equalsIgnoreCase("MEMBER_CAPTION") || //$NON-NLS-1$
            prop.equalsIgnoreCase("MEMBER_TYPE")))//$NON-NLS-1$
      {
        filteredProperties.add(prop);
      }
    }

    return filteredProperties;
  }

  /**
   * Adds each non-empty requested property, trimmed, then always adds DESCRIPTION and MEMBER_TYPE.
   * DESCRIPTION and MEMBER_TYPE are among the names filterDefaultProperties removes, so they are
   * not added twice from the caller's list. Returns the string that MDXDimensionProperties
   * formats.
   */
  private String buildDimensionProperties(List<String> dimProperties)
  {
    MDXDimensionProperties props = new MDXDimensionProperties();
    for (String prop : dimProperties)
    {
      if (prop.isEmpty() == false)
      {
        props.addMemberProperty(prop.trim());
      }
    }

    props.addMemberProperty("DESCRIPTION"); //$NON-NLS-1$
    props.addMemberProperty("MEMBER_TYPE");//$NON-NLS-1$
    return props.dumpFormattedXMLQueryString();
  }

  /**
   * Pulls tuples until next returns null; an iterator with no tuples gives an empty list. Cube,
   * dimension and hierarchy names are internalized once before the loop and shared by every
   * record.
   */
  private List<MemberRecord> getMemberRecords(XIterator membersIterator,
                                              String cubeName,
                                              String dimensionName,
                                              String hierarchyName,
                                              List<String> requestedProperties)
  {
    ITuple aTuple = (ITuple) membersIterator.next();
    List<MemberRecord> result = new ArrayList<MemberRecord>();

    String intCubeName =
                       MetadataRecord.internalizeString(cubeName);
    String intDimName =
                      MetadataRecord.internalizeString(dimensionName);
    String intHierName =
                       MetadataRecord.internalizeString(hierarchyName);
    // The environment used for internalizing per-member strings comes from the thread's context,
    // not from a parameter.
    IExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
    MemberRecord memberRecord;
    while (aTuple != null)
    {
      IMember member = aTuple.getMember(0);

      memberRecord = convertMetadataMember(member,
                                           intCubeName,
                                           intDimName,
                                           intHierName,
                                           requestedProperties,
                                           execEnv);
      result.add(memberRecord);

      aTuple = (ITuple) membersIterator.next();
    }

    return result;
  }

  /**
   * Copies the member's identity, caption, cardinality, description, parent, rollup type, type and
   * level into a new MemberRecord. The name arguments are expected to be internalized already; a
   * null name argument is read from the member instead. Requested properties become typed dynamic
   * fields.
   */
  private MemberRecord convertMetadataMember(IMember member,
                                             String cubeName,
                                             String dimensionName,
                                             String hierarchyName,
                                             List<String> requestedProperties,
                                             IExecutionEnvironment execEnv)
  {
    MemberRecord memberRecord = new MemberRecord();

    memberRecord.setInternalizedName(MetadataRecord.internalizeString(member.getName(),
                                                                      execEnv));
    memberRecord.setInternalizedCubeName(cubeName);
    memberRecord.setInternalizedUniqueName(MetadataRecord.internalizeString(member.getUniqueName(),
                                                                            execEnv));
    // getCaptionValue is converted with toString, so a caption value is stored as its string form.
    memberRecord.setCaption(member.getCaptionValue().toString());
    memberRecord.setChildCardinality(member.getChildrenCardinality());
    memberRecord.setDescription(member.getDescription());
    memberRecord.setInternalizedParentUniqueName(MetadataRecord.internalizeString(member.getParentUniqueName(),
                                                                                  execEnv));
    memberRecord.setParentLevelNumber(member.getParentLevelNumber());
    memberRecord.setUniqueId(member.getUniqueName());
    memberRecord.setRollupType(member.getRollupType());
    memberRecord.setType(member.getType());

    ILevel level = member.getLevel();
    memberRecord.setLevelNumber(level.getIndex());
    memberRecord.setInternalizedLevelUniqueName(MetadataRecord.internalizeString(level.getUniqueName(),
                                                                                 execEnv));

    // Level index 0 is treated as a root: parent level number -1 and no parent. Every other member
    // gets a parent count of exactly 1.
    if (memberRecord.getLevelNumber() == 0)
    {
      // root members have no parent
      memberRecord.setParentLevelNumber(-1);
      memberRecord.setParentCount(0);
    }
    else
    {
      memberRecord.setParentCount(1);
    }

    // If names are null, fetch them from the member.
    if (dimensionName != null)
    {
      // Argument names were internalized by the caller, so the internalized setters are used.
      // Names read from the member go through the plain setters.
      memberRecord.setInternalizedDimensionUniqueName(dimensionName);
    }
    else
    {
      String dimName = member.getDimension().getUniqueName();
      memberRecord.setDimensionUniqueName(dimName);
    }

    if (hierarchyName != null)
    {
      memberRecord.setInternalizedHierarchyUniqueName(hierarchyName);
    }
    else
    {
      memberRecord.setHierarchyUniqueName(member.getHierarchy().getUniqueName());
    }

    // Add back all the requested properties.
    if (requestedProperties != null)
    {
      // Each requested property found on the member becomes a typed dynamic field; null values are
      // skipped. Value instances are checked first, then exact boxed classes. An Integer gives
      // IntegerField, while a Short or a Character throws IllegalArgumentException and aborts the
      // whole member request.
      for (String propertyName : requestedProperties)
      {
        Object value = member.getProperty(propertyName);
        if (value == null)
        {
          continue;
        }

        Class<?> valueClazz = value.getClass();

        IDynamicField o;
        if (value instanceof Value)
        {
          o = new ValueField(propertyName, (Value) value);
        }
        else if (valueClazz.equals(String.class))
        {
          o = new StringField(propertyName, (String) value);
        }
        else if (valueClazz.equals(Boolean.class))
        {
          o = new BooleanField(propertyName, (Boolean) value);
        }
        else if (valueClazz.equals(Byte.class))
        {
          o = new ByteField(propertyName, (Byte) value);
        }
        else if (valueClazz.equals(Double.class))
        {
          o = new DoubleField(propertyName, (Double) value);
        }
        else if (valueClazz.equals(Float.class))
        {
          o = new FloatField(propertyName, (Float) value);
        }
        else if (valueClazz.equals(Integer.class))
        {
          o = new IntegerField(propertyName, (Integer) value);
        }
        else if (valueClazz.equals(Long.class))
        {
          o = new LongField(propertyName, (Long) value);
        }
        else
        {
          throw new IllegalArgumentException("Unsupported data type");
        }

        memberRecord.addDynamicField(o);
      }
    }

    return memberRecord;
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<NamedSetRecord> getNamedSets(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "NamedSets are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<NamedSetRecord> emptyList();
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Hierarchy named sets are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<HierarchyNamedSetRecord> emptyList();
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Named sets are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<MemberRecord> emptyList();
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Named set LUNs are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<String> emptyList();
  }

  /**
   * Lists properties, called attributes in the query type, narrowed by cube, dimension, hierarchy,
   * level and property name, with paging. CUBE is required.
   */
  @Override
  public List<PropertyRecord> getProperties(ExecutionEnvironment execEnv,
                                            MDDSConnection connection,
                                            IRestrictions restrictions)
  {
    // check for required cube name
    EnumSet<RestrictionType> missingTypes = restrictions.contains(EnumSet.<RestrictionType> of(RestrictionType.CUBE));
    if (missingTypes != null)
    {
      if (logger.isOn(LogLevel.ERROR))
      {
        logger.log(LogLevel.ERROR,
                   ERR_MSG_MISSING_REQUIRED_RESTRICTION + missingTypes.toString()
                                                                   + " are missing for Properties metadata request.");
      }
      throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                    missingTypes.toString());
    }

    MDDSMetadataQuery query = new MDDSMetadataQuery(execEnv,
                                                    connectionParameters,
                                                    QueryType.Attributes);

    if (restrictions.contains(RestrictionType.ALIASES))
    {
      @SuppressWarnings("unchecked")
      Map<Object, String> aliases = (Map<Object, String>) restrictions.getValueOf(RestrictionType.ALIASES);
      query.setAliases(aliases);
    }

    String catalogName = (String) restrictions.getValueOf(RestrictionType.CATALOG);
    query.addRestriction(RestrictionType.CATALOG, catalogName);
    String schemaName = (String) restrictions.getValueOf(RestrictionType.SCHEMA);
    query.addRestriction(RestrictionType.SCHEMA, schemaName);
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE);
    query.addRestriction(RestrictionType.CUBE, cubeName);

    String dun = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    query.addRestriction(RestrictionType.DIMENSION_UNIQUE_NAME, dun);

    String hun = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    query.addRestriction(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

    String lun = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME);
    // Generated levels have no server-side counterpart. A request naming one returns an empty
    // mutable list without querying the server.
    if (isCreatedLevel(lun))
    {
      if (logger.isOn(LogLevel.TRACE))
      {
        logger.log(LogLevel.TRACE,
                   "Level properties are not support for generated level " + lun);
      }
      List<PropertyRecord> records = new LinkedList<PropertyRecord>();
      return records;
    }
    else
    {
      query.addRestriction(RestrictionType.LEVEL_UNIQUE_NAME, lun);
    }

    String aun = (String) restrictions.getValueOf(RestrictionType.PROPERTY);
    query.addRestriction(RestrictionType.PROPERTY, aun);

    setResultRange(restrictions, query);

    MetadataResponse response = execute(execEnv, connection, query, catalogName, cubeName);
    if (response == null)
    {
      throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE);
    }

    List<PropertyRecord> records = CollectionCast.downcast(response.getRecords(),
                                                           MetadataRecord.class,
                                                           PropertyRecord.class);
    return records;
  }

  /**
   * Not supported: logs at INFO and returns an empty list.
   */
  public List<VariableRecord> getVariables(IRestrictions restrictions)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Variables are not supported for PowerCube/TM1 data source.");
    }
    return Collections.<VariableRecord> emptyList();
  }

  /**
   * Loads generated levels for every parent-child hierarchy of a dimension and caches them in one
   * entry keyed by the dimension unique name. Hierarchies found through the inherited one-argument
   * getHierarchies are filtered by isParentChild.
   */
  private void populateParentChildLevelsForDimension(MDDSConnection connection,
                                                     String catalogName,
                                                     String cubeName,
                                                     String dun)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO,
                 "Populating parent-child levels for dimension " + dun); //$NON-NLS-1$
    }

    MetadataRestriction rest = new MetadataRestriction();
    // An empty or null catalog name is left out of the restriction set instead of being sent.
    if (catalogName != null && catalogName.length() > 0)
    {
      rest.add(RestrictionType.CATALOG, catalogName);
    }
    rest.add(RestrictionType.CUBE, cubeName);
    rest.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
    List<HierarchyRecord> mrs = getHierarchies(rest);
    Map<String, List<LevelRecord>> allLevels = new LinkedHashMap<String, List<LevelRecord>>();
    ParentChildLevelsCache pcLevelsCache = connection.getPCLevelsCache();
    for (HierarchyRecord hr : mrs)
    {
      if (hr.isParentChild())
      {
        // Levels already cached for a hierarchy are reused, so only hierarchies not yet processed
        // cost a depth query.
        List<LevelRecord> levels = pcLevelsCache.getLevelsForHierarchy(hr.getUniqueName());
        if (levels == null)
        {
          levels = processParentChildHierarchy(connection, cubeName, hr);
        }

        // LinkedHashMap keeps hierarchies in the order the server returned them.
        allLevels.put(hr.getUniqueName(), levels);
      }
    }

    pcLevelsCache.add(dun, allLevels);
  }

  /**
   * Loads generated levels for one hierarchy and caches them under its unique name. Only the first
   * returned record is examined. When that hierarchy is not parent-child, nothing is added to the
   * cache.
   */
  private void populateParentChildLevelsForHierarchy(MDDSConnection connection,
                                                     String catalogName,
                                                     String cubeName,
                                                     String dun,
                                                     String hun)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO,
                 "Populating parent-child levels for hierarchy " + hun); //$NON-NLS-1$
    }

    MetadataRestriction rest = new MetadataRestriction();
    if (catalogName != null && catalogName.length() > 0)
    {
      rest.add(RestrictionType.CATALOG, catalogName);
    }
    rest.add(RestrictionType.CUBE, cubeName);
    rest.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
    rest.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);

    List<HierarchyRecord> hrs = getHierarchies(rest);

    HierarchyRecord hr = hrs.get(0);
    if (hr.isParentChild())
    {
      List<LevelRecord> records = processParentChildHierarchy(connection, cubeName, hr);
      connection.getPCLevelsCache().add(hun, records);
    }
  }

  /**
   * Asks the server for the hierarchy's depth and turns it into generated levels. Cube and
   * hierarchy names are XML-encoded before being passed to GetHierarchyDepthQuery. The query is
   * released in finally even if getDepth throws.
   */
  private List<LevelRecord> processParentChildHierarchy(MDDSConnection connection,
                                                        String cubeName,
                                                        HierarchyRecord record)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO,
                 "Processing parent child hierarchy " + record.getUniqueName()); //$NON-NLS-1$
    }

    GetHierarchyDepthQuery query = null;
    String sEncodedHUN = OptionsXMLProcessor.xmlEncode(record.getUniqueName());
    String sEncodedCubeName = OptionsXMLProcessor.xmlEncode(cubeName);

    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO, "Encoded Hierarchy " + sEncodedHUN);
    }
    try
    {
      query = new GetHierarchyDepthQuery(connection, sEncodedCubeName, sEncodedHUN);
      int maxLevelNumber = query.getDepth();
      return generateLevels(record, maxLevelNumber);
    }
    finally
    {
      if (query != null)
      {
        query.release();
      }
    }

  }

  /**
   * Creates maxLevelNumber + 1 hidden levels numbered 0 to maxLevelNumber. A depth of 2 gives
   * ParentChildHierarchyLevel_0, _1 and _2. Each level copies catalog, cube and dimension from the
   * hierarchy record and has non-unique member names.
   */
  private List<LevelRecord> generateLevels(HierarchyRecord record,
                                           int maxLevelNumber)
  {
    List<LevelRecord> levels = new LinkedList<LevelRecord>();
    String name;
    String uniqueName;
    LevelRecord lr;

    for (int i = 0; i <= maxLevelNumber; i++)
    {
      lr = new LevelRecord();
      name = LEVEL_NAME_PREFIX + i;
      String hun = record.getUniqueName();
      // When the hierarchy's last bracket pair is empty, as in a name ending "[]", the last two
      // characters are cut off before the level name is appended.
      if ("".equals(MDDSMetadataProvider.getName(hun))) //$NON-NLS-1$
      {
        hun = hun.substring(0, hun.length() - 2);
      }

      // append name to hierarchy name
      uniqueName = UniqueNameGenerator.appendUniqueName(hun, name);

      lr.setCaption(name);
      lr.setName(name);
      lr.setUniqueId(name);
      String catalogName = record.getCatalogName();
      if (catalogName != null && catalogName.length() > 0)
      {
        lr.setCatalogName(catalogName);
      }
      lr.setCubeName(record.getCubeName());
      lr.setDimensionUniqueName(record.getDimensionUniqueName());
      lr.setHidden(true);
      // The level keeps the hierarchy record's own unique name here, even when a trimmed copy was
      // used to build the level's unique name.
      lr.setHierarchyUniqueName(record.getUniqueName());
      lr.setUniqueName(uniqueName);
      lr.setLevelNumber(i);
      lr.setUniqueMemberNames(false);

      levels.add(lr);
    }

    return levels;
  }

  /**
   * Returns the text between the last "[" and the last "]". For "[Sales].[Region]" the indexes are
   * 8 and 15, giving "Region". The result is null for null input, when either bracket is missing,
   * when "]" comes before "[", or when the last "[" is at index 0, as in "[Sales]". An empty pair
   * gives "".
   */
  public static String getName(String uniqueName)
  {
    if (uniqueName == null)
    {
      return null;
    }

    int startIndex = uniqueName.lastIndexOf(BRACE);
    int endIndex = uniqueName.lastIndexOf("]"); //$NON-NLS-1$

    if (((startIndex > 0) &&
         (endIndex > 0)) &&
        (endIndex > startIndex))
    {
      if (endIndex == startIndex + 1)
      {
        // empty brackets give an empty name
        return ""; //$NON-NLS-1$
      }
      String name = uniqueName.substring(startIndex + 1, endIndex);
      return name;
    }
    else
    {
      return null;
    }
  }

  /**
   * True only when the last name part of the unique name fully matches FAKED_LEVEL_PATTERN. A null
   * name, or one getName cannot parse, gives false.
   */
  public static boolean isCreatedLevel(String lun)
  {
    String levelName = MDDSMetadataProvider.getName(lun);
    if (levelName == null)
    {
      return false;
    }
    return levelName.matches(FAKED_LEVEL_PATTERN);
  }

  /**
   * Returns the digits after the prefix as an int, e.g. 12 for
   * "[D].[ParentChildHierarchyLevel_12]". Any name that is not a generated level gives -1. A digit
   * run too large for int makes Integer.valueOf throw NumberFormatException.
   */
  public static int levelUniqueNameToLevelNumber(String lun)
  {
    String levelName = MDDSMetadataProvider.getName(lun);
    if (levelName == null)
    {
      return -1;
    }

    if (!isCreatedLevel(lun))
    {
      return -1;
    }

    String levelNumber = levelName.substring(LEVEL_NAME_PREFIX.length());
    return Integer.valueOf(levelNumber);
  }

  /**
   * Reads the current schema update date by running a cube request for the named cube through the
   * inherited getCubes, and takes the first record.
   */
  private DateTimeValue getSchemaUpdateDate(String cubeName)
  {
    if (logger.isOn(LogLevel.INFO))
    {
      logger.log(LogLevel.INFO,
                 "Check cube schema updated date for cube " + cubeName); //$NON-NLS-1$
    }
    MetadataRestriction restrictions = new MetadataRestriction();
    restrictions.add(RestrictionType.CUBE, cubeName);
    List<CubeRecord> cubes = getCubes(restrictions);
    // The getCubes call also overwrites schemaUpdateDate, so getLevels reads the field before this.
    CubeRecord record = cubes.get(0);

    return record.getSchemaUpdateDate();
  }

  // Trims the list to at most size elements, dropping from the end.
  private static void resizeCollection(List<?> collection, int size)
  {
    // Lists already within the limit are left unchanged. A zero or negative size empties the list,
    // as happens in getLevels when server records alone fill the count. Otherwise elements are
    // removed from the end, e.g. 5 elements with size 3 loses the last 2.
    if (collection == null || collection.size() <= size)
    {
      return;
    }
    if (size <= 0)
    {
      collection.clear();
    }
    else
    {
      int count = collection.size() - size;
      for (int i = 0; i < count; ++i)
      {
        collection.remove(collection.size() - 1);
      }
    }
  }

  /**
   * Copies FROM and SIZE into the query, defaulting each to 0 when its restriction is absent;
   * getLevels later reads the count back through getResultCount.
   */
  private void setResultRange(IRestrictions restrictions,
                              MDDSMetadataQuery query)
  {
    Integer from = 0, count = 0;
    if (restrictions.contains(RestrictionType.FROM))
    {
      from = (Integer) restrictions.getValueOf(RestrictionType.FROM);
    }
    if (restrictions.contains(RestrictionType.SIZE))
    {
      count = (Integer) restrictions.getValueOf(RestrictionType.SIZE);
    }
    query.setResultRange(from, count);
  }

  /**
   * Joins operator names with "|" in the EnumSet's iteration order, which is the enum's
   * declaration order. Two operators A and B give "A|B". A null or empty set gives null.
   */
  public static String convertTreeOp(EnumSet<TreeOperatorEnum> ops)
  {
    String value = null;
    if (ops != null)
    {
      for (TreeOperatorEnum op : ops)
      {
        if (value == null)
        {
          value = op.toString();
        }
        else
        {
          value = value + MDDS_TREE_OPERATOR_OR + op.toString();
        }
      }
    }
    return value;
  }

  /**
   * Runs one MDDS metadata query and parses the reply into records. The record factory is built
   * from the query's record type and the catalog and cube names, and the parser uses the design
   * locale. A cancel listener is registered for the duration of the call, and the QFW query is
   * created, executed, read and released. Failures are wrapped in MDDSException with either
   * MET_MDDS_QUERY_ERROR or MET_INVALID_RESPONSE.
   */
  private MetadataResponse execute(ExecutionEnvironment execEnv,
                                   MDDSConnection connection,
                                   MDDSMetadataQuery mddsQuery,
                                   String catalogName,
                                   String cubeName)
  {
    // The false form is the text sent to the server; the true form is built only for the TRACE
    // log.
    String mddsQueryStr = mddsQuery.getQueryString(false);
    MetadataResponse response;

    if (logger.isOn(LogLevel.TRACE))
    {
      logger.log(LogLevel.TRACE, mddsQuery.getQueryString(true));
    }

    MetadataRecordFactory factory = new MetadataRecordFactory(mddsQuery.getRecordType(),
                                                              catalogName,
                                                              cubeName);
    MetadataResponseParser parser = new MetadataResponseParser(mdQueryArgs.getDesignLocale(),
                                                               factory);

    QFWConnection qfwconn = connection.getConnection();
    // The listener is registered before the query runs and removed in the outer finally, so a
    // cancel issued during the request can reach this connection.
    MDDSCancelListener cancelListener = new MDDSCancelListener(qfwconn,
                                                               execEnv,
                                                               mdQueryArgs,
                                                               connectionParameters);
    execEnv.getCancelManager().addCancelHandler(cancelListener);

    QFWQuery query = null;
    try
    {
      // The QFW query is created with the product locale from the request environment, while the
      // parser above uses the design locale.
      query = qfwconn.createQuery(execEnv.getRequestEnvironment().getProductLocale());
      try
      {
        query.execute(mddsQueryStr);
      }
      catch (QFWException ex)
      {
        query.release();
        // A QFWException is first shown to the connection so it can recognise an invalid
        // connection, and only then wrapped. Any other throwable is wrapped with the same message
        // key.
        connection.checkForInvalidTM1Connection(ex);
        throw new MDDSException(MDDSMessageKeys.MET_MDDS_QUERY_ERROR,
                                ex,
                                ex.getLocalizedMessage());
      }
      catch (Throwable ex)
      {
        query.release();
        throw new MDDSException(MDDSMessageKeys.MET_MDDS_QUERY_ERROR,
                                ex,
                                ex.getLocalizedMessage());
      }

      // The cube is marked loaded only after the query has executed without error.
      connection.setCubeLoaded(true);

      OutputStream ostream = null;
      InputStream istream = null;
      try
      {
        istream = query.getResponse();
        // At TRACE the response stream is wrapped so the bytes the parser reads are copied into a
        // buffer. The buffer is logged in finally, even when parsing fails.
        if (logger.isOn(LogLevel.TRACE))
        {
          ostream = new ByteArrayOutputStream();
          istream = new ForwardingInputStream(istream,
                                              new BufferedOutputStream(ostream));
        }

        response = parser.parse(istream);
      }
      catch (Throwable t)
      {
        // A parse failure is logged at ERROR with its cause and rethrown as an invalid-response
        // error carrying the original throwable.
        MDDSLogger.getLogger("Metadata", LogLevel.ERROR).log(LogLevel.ERROR,
                                                             "Unexpected response parsing failure: ", //$NON-NLS-1$
                                                             t);
        throw new MDDSException(MDDSMessageKeys.MET_INVALID_RESPONSE,
                                t);
      }
      finally
      {
        if (logger.isOn(LogLevel.TRACE) && ostream != null)
        {
          logger.log(LogLevel.TRACE, ostream.toString());
          try
          {
            ostream.close();
          }
          catch (IOException e)
          {
            logger.log(LogLevel.WARN,
                       "Failed to close output stream for logging."); //$NON-NLS-1$
          }
        }
        // Close failures are only logged as warnings, so they do not replace the parse result or
        // the error already being thrown.
        if (istream != null)
        {
          try
          {
            istream.close();
          }
          catch (IOException e)
          {
            logger.log(LogLevel.WARN,
                       "Failed to close MDDS metadata response stream."); //$NON-NLS-1$
          }
        }
      }
    }
    finally
    {
      execEnv.getCancelManager().removeCancelHandler(cancelListener);
      if (query != null)
      {
        query.release();
      }
    }

    return response;
  }

  /**
   * Only logs; no connection state is released here.
   */
  public void releaseImpl()
  {
    if (logger.isOn())
    {
      logger.log("Releasing XQE connection."); //$NON-NLS-1$
    }
  }

  /**
   * Takes the first level that the inherited getLevels returns for the restrictions. It then adds
   * that level's unique name and ROOT_MEMBERS to the caller's restriction set, which is changed in
   * place, and asks getMembers. On the MDX path ROOT_MEMBERS marks a root query for the hierarchy.
   */
  public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions)
  {
    List<LevelRecord> levels = getLevels(restrictions);

    restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME,
                     levels.get(0).getUniqueName());
    restrictions.add(RestrictionType.ROOT_MEMBERS, true);

    List<MemberRecord> rootMembers = getMembers(restrictions);

    return rootMembers;
  }

  /**
   * Always returns an empty list.
   */
  public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions)
  {
    return Collections.<MemberRecord> emptyList();
  }

  /**
   * Chooses the security context for a metadata request. The user id comes from the user-name
   * parameter, or from the passport parameter when that is absent. When the server has user
   * groups, the group list replaces the id as candidate. Which of the two is used depends on
   * securityContextMode and on whether a dimension is restricted.
   */
  @Override
  public SALContext getMetadataQueryContext(ExecutionEnvironment theEexecutionEnvironment,
                                                MDDSConnection connection,
                                            String userId,
                                            MetadataOperation opType,
                                            short securityContextMode,
                                            IRestrictions restrictions)
  {
    String securityContext = null;

    ConnectionParameters connParams = connection.getConnectionParameters();
    String dim = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME,
                                                  null);
    String uId = null;
    TM1UserNameParameter userNameParam = connParams.get(TM1UserNameParameter.class);
    if (userNameParam != null)
    {
      uId = userNameParam.value();
    }
    if (uId == null)
    {
      // the CAMPassportParamter value must not be null
      CAMPassportParameter paramCamPassport = connParams.get(CAMPassportParameter.class);
      uId = paramCamPassport.value();
    }
    String userGroupList = uId;
    // Without user groups the candidate stays equal to the user id, so every mode then yields the
    // id.
    if (connection.serverHasUserGroups())
    {
      userGroupList = MDDSConnection.getTM1UserGroups(connParams,
                                                               connection).value();
    }
    // In mode 3 a request with no dimension restriction uses the plain id; with a dimension, the
    // group list is used when non-null.
    if (securityContextMode == SEC_MODE_MIXED)
    {
      if (dim == null)
      {
        securityContext = uId;
      }
      else
      {
        if (userGroupList != null)
        {
          securityContext = userGroupList;
        }
        else
        {
          securityContext = uId;
        }
      }
    }
    else if (securityContextMode == SEC_MODE_PROF)
    {
      if (userGroupList != null)
      {
        securityContext = userGroupList;
      }
      else
      {
        securityContext = uId;
      }
    }
    else
    {
      securityContext = uId;
    }
    // Only the security context is supplied; the other two SALContext arguments are null.
    return new SALContext(securityContext, null, null);
  }
}
