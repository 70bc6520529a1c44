package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.conn.bapi.JBapiException;
import com.norbevia.xqe.conn.bapi.JBapiStructure;
import com.norbevia.xqe.conn.bapi.JBapiTable;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPTDStructures.HierarchyObject;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPTDStructures.HierarchyTDType;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPTDStructures.StructInfo;
import com.norbevia.xqe.data.providers.olap.snwodp.SNWODPUtility.DisplayPropertiesForCaption;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.PPDSCodeTypeEnum;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Reads OLAP metadata (catalogs, cubes, dimensions, hierarchies, levels, measures, members,
 * properties, variables) through one remote function per instance. Calls that need a second
 * function create a nested handler, register it as a cancel listener, and unregister and release
 * it in a finally block.
 */
public class SNWODPMetadataHandler extends SNWODPFunctionHandler {
  private final static int ZERO = 0;
  private final static int ONE = 1;
  private final static int TWO = 2;
  private final static int THREE = 3;
  private final static int FOUR = 4;
  private final static int FIVE = 5;
  private static final String BAPI_MDPROVIDER_GET_DIMENSIONS = "BAPI_MDPROVIDER_GET_DIMENSIONS";
  private static final String BAPI_MDPROVIDER_GET_HIERARCHYS = "BAPI_MDPROVIDER_GET_HIERARCHYS";
  private static final String BAPI_MDPROVIDER_GET_MEMBERS = "BAPI_MDPROVIDER_GET_MEMBERS";
  private SNWODPMetadataProvider provider = null;

  private static final String LETTER_V = " v";
  private static final String MEASURES_DUN = "[Measures]";

  /**
   * SNWODPMetadataHandler constructor
   *
   * @param mdProvider
   *          SNWODPMetadataProvider
   * @param connection
   *          SNWODPConnection
   * @param functionName
   *          String
   * @throws SNWODPException
   * @throws LogonFailureException
   */
  public SNWODPMetadataHandler(SNWODPMetadataProvider mdProvider,
      SNWODPConnection connection, String functionName) throws SNWODPException,
      LogonFailureException
  {
    super(connection, functionName);
    provider = mdProvider;

    // The logging check comes first so the message is only built when TRACE is on.
    if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
      SNWODPLog.getLogger("Metadata").log(LogLevel.TRACE,
          "Constructing SNWODPMetadataHandler");
    }

  }

  /**
   * Method to set the Key Date for the current connection to the SAP datasource
   *
   * @param keyDate -
   *          a String representing the date you wish to set as the effective
   *          key date for the connection
   */
  public void setKeyDate(String keyDate) throws SNWODPException {

    // Dates containing '-' are converted to the SAP date format before they are passed on. Any
    // other input is sent unchanged.
    try {
      if (keyDate.contains("-")) {
        keyDate =
            SNWODPUtility.DateUtils.convertDateToSAPDateFormat(keyDate);
      }

      setKeyDateParam(keyDate);

      executeFunction();

    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_SET_KEY_DATE_FAILED, be);
    } finally {
      // The function is released on both success and failure, so each handler instance serves one
      // call.
      release();
    }
  }

  /**
   * Method to get the Key Date for the current connection to the SAP datasource
   *
   * @return requestedKeyDate a String representing the effective key date for
   *         the current connection.
   */
  public String getKeyDate() throws SNWODPException {
    try {
      executeFunction();
      return (String) getExportParameter("KEY_DATE");
    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_KEY_DATE_FAILED, be);
    } finally {
      release();
    }
  }

  /**
   * Returns a list of all locales available to this provider.
   *
   * @param restrictions
   *          IRestrictions
   * @return results List<String>
   * @throws SNWODPException
   */
  public List<String> getLocales(final IRestrictions restrictions)
      throws SNWODPException
  {

    ArrayList<String> result = null;
    JBapiTable localeTable = null;
    try {
      // Unlike the other getters, this one executes without the result check, so an empty
      // E_T_LANGU table gives an empty list rather than an exception.
      executeFunctionNoCheck();

      localeTable = getTable("E_T_LANGU");
      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            localeTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = localeTable.getNumRows();
      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<String>(rowCount);

      for (int row = 0; row < rowCount; row++) {
        checkForCancel();
        localeTable.moveTo(row);
        String value = localeTable.getField("LAISO");
        result.add(value);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_LOCALES, be);
    } finally {
      if (localeTable != null) {
        localeTable.release();
      }
      release();
    }

    return result;
  }

  /**
   * Returns a list of all catalogs indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<CatalogRecord>
   * @throws SNWODPException
   */
  public List<CatalogRecord> getCatalogs(IRestrictions restrictions)
      throws SNWODPException
  {
    // When a catalog name is given, the row loop returns as soon as it finds that name. Without
    // one, every row in the requested range is returned.
    String catalogNameRestriction =
        (String) restrictions.getValueOf(RestrictionType.CATALOG,
            null);

    // Prime everything so we have it available at the end of our loop
    ArrayList<CatalogRecord> result = null;
    JBapiTable catalogTable = null;
    // FROM is a zero-based starting row. SIZE defaults to Integer.MAX_VALUE - 1, which leaves room
    // to add FROM below without overflow in the common case.
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE, Integer
            .valueOf(Integer.MAX_VALUE - 1));

    try {
      setImportParams(restrictions, SNWODPConstants.CATALOG_RESTRICTIONS);

      executeFunction();

      catalogTable = getTable("CATALOGS");
      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            catalogTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }
      int rowCount = catalogTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getCatalogs: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      // SIZE 0 means "to the end". For example, FROM 3 with SIZE 4 gives an end of 7, clamped to
      // the row count; FROM 3 with SIZE 0 reads from row 3 to the last row.
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size = (int) Math.min((long) size + from, Integer.MAX_VALUE);
      }
      resultEnd = Math.min(size, rowCount);

      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<CatalogRecord>(resultEnd - from);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();
        catalogTable.moveTo(row);

        CatalogRecord catalog = new CatalogRecord();
        // The catalog name is column 0 and serves as name, unique name, caption and unique id.
        String name = catalogTable.getFieldByIndex(ZERO);
        catalog.setName(name);
        catalog.setUniqueName(name);
        catalog.setCaption(new LocalizedString(
            provider.getRunLocale(), name));
        catalog.setUniqueId(RecordType.CATALOG, name);
        catalog.setDescription("");

        // In this branch, rows that do not match are dropped even inside the requested range.
        if (null != catalogNameRestriction) {
          if (catalog.getName().equals(catalogNameRestriction)) {
            // We found the catalog we were looking for, stop now so we
            // finish quicker
            result.add(catalog);
            return result;
          }
        } else {
          result.add(catalog);
        }
      }

    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_CATALOGS, be);
    } finally {
      if (catalogTable != null) {
        catalogTable.release();
      }
      release();
    }

    return result;
  }

  /**
   * Returns a list of all cubes indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<CubeRecord>
   * @throws SNWODPException
   */
  public List<CubeRecord> getCubes(IRestrictions restrictions,
     ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    List<CubeRecord> result = null;
    JBapiTable cubeTable = null;
    int rowCount = 0;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    // Validates the catalog restriction before any remote call is made.
    SNWODPUtility.SNWODPNameUtils.checkCatalogName(restrictions);

    try {
      setImportParams(restrictions, SNWODPConstants.CUBE_RESTRICTIONS);

      try {
        // Error key 201 is tolerated when the CUBES table still holds rows, and the partial table
        // is used. With key 201 and no rows, or with any other key, the exception is rethrown.
        executeFunction();
      } catch (JBapiException be) {
        // check error key to see if we may be able to continue.
        if (be.getErrorKey().equals("201")) {
          cubeTable = getTable("CUBES");
          rowCount = cubeTable.getNumRows();
          if (rowCount <= 0)
            throw be;
          // TODO: trace that we are ignoring the error, and if
          // delivery of cubes loses a cube, this error message
          // may indicate the lost of the cube.
        } else {
          throw be;
        }
      }
      // A non-null cubeTable means the 201 path above already fetched the table and row count.
      if (cubeTable == null) {
        // Get the table if it isn't already initialized (there was no
        // error) in which case the table has already been initialized.
        cubeTable = getTable("CUBES");
        rowCount = cubeTable.getNumRows();
      }

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            cubeTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getCubes: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<CubeRecord>(resultEnd - from);

      // Get the Cube Info cache
      SNWODPInfoObjectCache iObjCache =
          SNWODPInfoObjectCache.getInstance(provider);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();
        // Read info from JBapi table
        cubeTable.moveTo(row);
        CubeRecord cube = new CubeRecord();

        // Column 1 holds the cube unique name, and the cube type lookup below works on the name
        // extracted from it.
        String cubeUName = cubeTable.getFieldByIndex(ONE);
        cube.setName(cubeUName);
        cube.setUniqueName(cubeUName);

        cube.setCaption(new LocalizedString(provider.getRunLocale(),
            cubeUName));
        cube.setDescription(cubeTable.getFieldByIndex(9));

        cube.setUniqueId(RecordType.CUBE, cube.getUniqueName());
        cube.setCatalogName(cubeTable.getFieldByIndex(ZERO));

        // Columns 7, 5 and 4 are the data update, schema update and creation timestamps, in that
        // order.
        String sapTime = cubeTable.getFieldByIndex(7);
        TimestampValue tVal =
            SNWODPUtility.DateUtils
                .convertSAPTimestampToTimestampValue(sapTime);
        cube.setDataUpdateDate(tVal);

        sapTime = cubeTable.getFieldByIndex(5);
        tVal =
            SNWODPUtility.DateUtils
                .convertSAPTimestampToTimestampValue(sapTime);
        cube.setSchemaUpdateDate(tVal);

        sapTime = cubeTable.getFieldByIndex(4);
        tVal =
            SNWODPUtility.DateUtils
                .convertSAPTimestampToTimestampValue(sapTime);
        cube.setCreatedDate(tVal);

        // The cube type comes from the info object cache rather than from the CUBES table.
        String type =
            iObjCache.getCubeType(connection,
                connection.getSystemKey(), SNWODPUtility.SNWODPNameUtils
                    .extractCubeName(cubeUName),
                    executionEnvironment);

        cube.setDynamicFieldAsString("CUBETYPE", type);
        cube.setSchemaName("");

        result.add(cube);
      }

    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_CUBES, be);
    } finally {
      if (cubeTable != null) {
        cubeTable.release();
      }
      release();
    }

    return result;
  }

  /**
   * Returns a list of all dimensions indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<DimensionRecord>
   * @throws SNWODPException
   */
  public List<DimensionRecord> getDimensions(IRestrictions restrictions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE,
        null);
    List<DimensionRecord> result = null;
    JBapiTable dimTable = null;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    try {
      setImportParams(restrictions, SNWODPConstants.DIMENSION_RESTRICTIONS);
      // ONLY_STRUCTURES is sent as "X" only when it is requested and the cube actually has a key
      // figure structure (a dimension of type "0"). In every other case the blank value " " is
      // sent.
      Boolean onlyStructs = restrictions.getValueOf(
          RestrictionType.ONLY_STRUCTURES, Boolean.FALSE);
      if (onlyStructs) {
        if (hasKeyFigureStructures(cubeName, executionEnvironment))
          setImportParameter("ONLY_STRUCTURES", "X");
        else
          setImportParameter("ONLY_STRUCTURES", " ");
      } else {
        setImportParameter("ONLY_STRUCTURES", " ");
      }

      // Restrictions must all be set on this function before it is executed.
      executeFunction();

      // Parse ouput
      dimTable = getTable("DIMENSIONS");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            dimTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = dimTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getDimensions: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // NOTE: we pre-set the size, no reason not to do that here...
      result = new ArrayList<DimensionRecord>(resultEnd - from);

      // Get the info object cache for the SAP datasource
      SNWODPInfoObjectCache iObjCache =
          SNWODPInfoObjectCache.getInstance(provider);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();

        // Read info from JBapi table
        dimTable.moveTo(row);
        // Column 3 is the bracketed dimension unique name. The cache is keyed by the name with its
        // brackets removed.
        String uName = dimTable.getFieldByIndex(THREE);
        String dName =
            SNWODPUtility.SNWODPNameUtils.removeBrackets(uName);
        String type = dimTable.getFieldByIndex(7);
        SNWODPInfoObjDetails details =
            iObjCache.getDimensionDetails(connection, connection
                .getSystemKey(), cubeName, dName,
              executionEnvironment);
        DimensionRecord dimension = new DimensionRecord();
        // we should always get the details, but just in case, check if they
        // are not null.
        if (null != details) {
          // the type may have a specific date/time subtype that we need to
          // take care of here. We check if this is the case and change the
          // type accordingly
          type = determineType(type, details);
          setDimensionType(type, dimension);
          dimension.setDimensionGroupName(details.getDimGroup());
          dimension.setDimensionGroupDescription(details
              .getDimGroupDescription());
          if (details.hasTimeDepText()) {
            dimension.setDimensionHasTDText(Boolean.TRUE);
            dimension.setDimensionTextTableName(details.getTextTable());
          } else {
            dimension.setDimensionHasTDText(Boolean.FALSE);
            dimension.setDimensionTextTableName("");
          }
        } else {
          setDimensionType(type, dimension);
          dimension.setDimensionGroupName("");
          dimension.setDimensionGroupDescription("");
          dimension.setDimensionTextTableName("");
          dimension.setDimensionHasTDText(Boolean.FALSE);
        }
        // Account and Scenario dimensions don't have rollups defined
        if (dimension.getType() == DimensionTypeEnum.ACCOUNT
            || dimension.getType() == DimensionTypeEnum.SCENARIO)
          dimension.setMembersRollup(false);

        dimension.setName(dimTable.getFieldByIndex(TWO));
        dimension.setUniqueName(uName);
        dimension.setDescription(dimTable.getFieldByIndex(10));
        dimension.setUniqueId(RecordType.DIMENSION, uName);
        dimension.setCatalogName(dimTable.getFieldByIndex(ZERO));
        dimension.setCubeName(dimTable.getFieldByIndex(ONE));
        dimension.setCaption(new LocalizedString(provider
            .getRunLocale(), dimTable.getFieldByIndex(FIVE)));
        dimension.setDefaultHierarchyUniqueName(dimTable
            .getFieldByIndex(9));
        // Column 8 holds the cardinality and column 6 the rank, both read as ints.
        dimension.setCardinality(dimTable.getFieldIntByIndex(8));
        dimension.setRank(dimTable.getFieldIntByIndex(6));
        dimension.setSchemaName("");

        result.add(dimension);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_DIMS, be);
    } finally {
      if (dimTable != null) {
        dimTable.release();
      }
      release();
    }
    return result;
  }

  /**
   * Maps the server dimension type to the type used by setDimensionType. First the OLAP type is
   * refined: CHA that is a date type becomes DAT, CHA with ABAP type TIMS becomes TIM, and TIM
   * with ABAP type DATS becomes DAT. Examples: type "3" with refined DAT gives "SAPTime"; type "3"
   * with TIM gives "1"; type "1" with TIM stays "1"; type "1" with CHA stays "1".
   */
  private String determineType(final String type,
      final SNWODPInfoObjDetails details)
  {
    String olapType = details.getOlapType();
    String abapType = details.getAbapType();
    String newType = type;
    // Let's deal with time objects that have the type CHA:
    // first step is to set the OLAP type to date if it isDateType
    if ("CHA".equals(olapType)) {
      if (details.isDateType()) {
        olapType = "DAT";
      } else {
        // then let's look for TIMS objects and set the OLAP type to TIM
        if ("TIMS".equals(abapType)) {
          olapType = "TIM";
        }
      }
    }
    // Let's think about some TIM objects having a DATS abap type:
    // we'd need to set the OLAP type to DAT
    if ("TIM".equals(olapType) && "DATS".equals(abapType)) {
      olapType = "DAT";
    }
    // Now we finally need to work on the DimensionType:
    // if the BW type is the time type "1" we only switch to SAPTime for
    // DAT, otherwise the type is determined by the olapType.
    if ("1".equals(type)) {
      // if the olapType is DAT we set the dimensionType to
      // SAPTime, otherwise we keep the BW type
      if ("DAT".equals(olapType)) {
        newType = "SAPTime";
      }
    } else {
      // if the olapType is TIM we set the dimensionType to
      // Time, if it is DAT then the type becomes SAPTime
      if ("TIM".equals(olapType)) {
        newType = "1";
      } else {
        if ("DAT".equals(olapType)) {
          newType = "SAPTime";
        }
      }
    }
    return newType;
  }

  /**
   * Type codes: 0 is a measure structure, 1 is time, SAPTime is SAP time, 2 is a measure, 3 is
   * regular, and 4 is a regular structure. Any other code leaves the record's type and structure
   * flag unset.
   */
  private void setDimensionType(String sapType, DimensionRecord d) {
    if (sapType.equals(SNWODPConstants.DimensionTypes.KEY_FIGURE_STRUCT_STR)) {
      d.setType(DimensionTypeEnum.MEASURE);
      d.setIsStructure(Boolean.TRUE);
    } else if (sapType.equals(SNWODPConstants.DimensionTypes.TIME_STR)) {
      d.setType(DimensionTypeEnum.TIME);
      d.setIsStructure(Boolean.FALSE);
    } else if (sapType.equals(SNWODPConstants.DimensionTypes.SAPTIME_STR)) {
      d.setType(DimensionTypeEnum.SAPTIME);
      d.setIsStructure(Boolean.FALSE);
    } else if (sapType.equals(SNWODPConstants.DimensionTypes.MEASURE_STR)) {
      d.setType(DimensionTypeEnum.MEASURE);
      d.setIsStructure(Boolean.FALSE);
    } else if (sapType.equals(SNWODPConstants.DimensionTypes.REGULAR_STR)) {
      d.setType(DimensionTypeEnum.REGULAR);
      d.setIsStructure(Boolean.FALSE);
    } else if (sapType.equals(SNWODPConstants.DimensionTypes.CHARACTER_STRUCT_STR)) {
      d.setType(DimensionTypeEnum.REGULAR);
      d.setIsStructure(Boolean.TRUE);
    }
  }

  /**
   * Runs a separate GET_DIMENSIONS call on a nested handler, so this handler's own import
   * parameters are left untouched. Returns true on the first row whose column 7 is "0".
   */
  private boolean hasKeyFigureStructures(String cubeName,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    SNWODPMetadataHandler mdh = null;
    JBapiTable tab = null;
    try {
      mdh =
          new SNWODPMetadataHandler(provider, this.connection,
              BAPI_MDPROVIDER_GET_DIMENSIONS);
      provider.addCancelListener(mdh, executionEnvironment);

      // Set input parameters
      mdh.setImportParameter("CUBE_NAM", cubeName);
      // Runs without the result check; a cube with no dimensions simply yields false.
      mdh.executeFunctionNoCheck();

      // Get output table as Jbapi Table object
      tab = mdh.getTable("DIMENSIONS");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            tab.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = tab.getNumRows();

      for (int i = 0; i < rowCount; i++) {
        checkForCancel();

        tab.moveTo(i);
        if (tab.getFieldByIndex(7).equals("0")) {
          // Is a key figure structure.
          return true;
        }
      }

      // NO structures found
      return false;
    } catch (JBapiException e) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_DIM_TYPE_FAILED, e);
    } finally {
      // Clean up
      if (tab != null) {
        tab.release();
      }
      // The nested handler is unregistered before it is released. This runs on every path,
      // including the early return true.
      if (mdh != null) {
        provider.removeCancelListener(mdh, executionEnvironment);
        mdh.release();
      }
    }
  }

  /**
   * Returns a list of all hierarchies indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<HierarchyRecord>
   * @throws SNWODPException
   */
  public List<HierarchyRecord> getHierarchy(IRestrictions restrictions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    // We need to know, are we searching for the hierarchy by using
    // the dimension MUN or by using a variable RUN (restriction unique
    // name)
    String hierUName =
        (String) restrictions.getValueOf(
            RestrictionType.HIERARCHY_UNIQUE_NAME, null);
    String variable =
        (String) restrictions.getValueOf(RestrictionType.VARIABLE,
            null);

    boolean isHierarchyVariableRequest = false;

    // The request is treated as a variable request only when VARIABLE is set and no hierarchy
    // unique name is given, including the case of an empty string.
    if ((variable != null)
        && (hierUName == null || hierUName.length() == 0)) {
      isHierarchyVariableRequest = true;
    } else {
      isHierarchyVariableRequest = false;
    }

    return getHierarchy(restrictions, isHierarchyVariableRequest,
      executionEnvironment);
  }

  /**
   * Returns a list of all hierarchies indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @param isHierarchyVariableRequest
   *          boolean
   * @return List<HierarchyRecord>
   * @throws SNWODPException
   */
  public List<HierarchyRecord> getHierarchy(IRestrictions restrictions,
      boolean isHierarchyVariableRequest,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    String dimName =
        (String) restrictions.getValueOf(
            RestrictionType.DIMENSION_UNIQUE_NAME, null);
    String cubeName =
        (String) restrictions.getValueOf(RestrictionType.CUBE,
            null);
    String hierUName =
        (String) restrictions.getValueOf(
            RestrictionType.HIERARCHY_UNIQUE_NAME, null);

    // Prime everything so we have it available at the end of our loop
    List<HierarchyRecord> result = null;
    // hierListTemp is filled for time dependent structure hierarchies but is not read later in
    // this method.
    HashMap<String, HierarchyObject> hierListTemp =
        new HashMap<String, HierarchyObject>();
    List<StructInfo> hierNodeList = null;
    List<HierarchyObject> hierList = null;
    boolean isHierUNameSpecified = false;
    SNWODPTDStructures tdStructures = new SNWODPTDStructures();
    JBapiTable hirTable = null;
    JBapiTable tdStruct = null;
    int hirCard = 0;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    // Is a specific hierarchy unique name requested?
    if (null != hierUName && hierUName.length() != 0) {
      isHierUNameSpecified = true;
    } else {
      isHierUNameSpecified = false;
    }

    try {
      setImportParams(restrictions, SNWODPConstants.HIERARCHY_RESTRICTIONS);

      // HRY_NAM is set to blank so that the hierarchy name restriction is not passed to the
      // server.
      setImportParameter("HRY_NAM", ""); // always gather info from SAP

      executeFunction();

      hirTable = getTable("HIERARCHIES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            hirTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = hirTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getHierarchies: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // NOTE: we pre-set the size, no reason not to do that here...
      result = new ArrayList<HierarchyRecord>(resultEnd - from);

      hierList = new ArrayList<HierarchyObject>();
      List<HierarchyObject> hierTDList = new ArrayList<HierarchyObject>();

      HierarchyRecord hierarchy = null;
      // For a specific hierarchy unique name, only the FROM/SIZE range is read and no time
      // dependency handling is done. Otherwise every row is read, and FROM/SIZE only affect the
      // initial list capacity.
      if (isHierUNameSpecified) {

        for (int row = from; row < resultEnd; row++) {
          checkForCancel();

          // Read info from JBapi table
          hirTable.moveTo(row);

          hierarchy = createHierarchyRecord(hirTable);
          result.add(hierarchy);
        }
      } else {
        // Get all SAP dimension hierarchies
        Map<String, String> versions = new HashMap<String, String>();

        // Fills versions as a side effect, with hierarchy ID mapped to version, for every
        // hierarchy of the dimension. The list it returns holds only the time dependent
        // hierarchies.
        hierTDList =
            getTimeDependentHierarchies(SNWODPUtility.SNWODPNameUtils
                .removeBrackets(dimName), versions,
                executionEnvironment);

        for (int row = 0; row < rowCount; row++) {
          checkForCancel();

          // Read info from JBapi table
          hirTable.moveTo(row);
          String hierID = hirTable.getFieldByIndex(FIVE);
          hierID = hierID.trim();

          hirCard = hirTable.getFieldIntByIndex(8);
          String caption = hirTable.getFieldByIndex(6);

          // Version and time dependent structure handling applies only when the dimension has
          // catalog entries and the row carries a hierarchy ID.
          if (versions.size() != 0 && hierID.length() != 0) {
            String version = versions.get(hierID);
            if (null != version && !version.equals("")) {
              // Appends the version to the caption. For example, caption "Sales" with version "2"
              // becomes "Sales v2".
              caption = caption + LETTER_V + version.trim();
              caption = caption.trim();
            }

            if (hierNodeList != null) {
              hierNodeList.clear();
            }

            // A negative cardinality gets the max cardinality so that
            // the time dependent nodes below are still read
            if (hirCard < 0) {
              hirCard = 9999999; // Set max if -1
            }

            int maxTDSRanges = SNWODPConfig.instance().getMaxTDSRanges();

            // Structures are read when a positive range limit is configured, or else only when the
            // hierarchy is smaller than the configured cardinality limit.
            if ((maxTDSRanges > 0)
                || (hirCard < SNWODPConfig.instance().getMaxTDSCard())) {
              if (null != hierID && hierID.length() != 0) {
                if (null == hierNodeList) {
                  hierNodeList = new ArrayList<StructInfo>();
                }
                getTimeDependentStructures(hierID, hierNodeList,
                    maxTDSRanges, executionEnvironment);

              }
            }
            // If node list is not empty then hierarchy is TDS enabled.
            if (null != hierNodeList && !hierNodeList.isEmpty()) {
              // Each distinct validity range of the structure produces its own record for the same
              // hierarchy, carrying that range's from and to dates.
              for (int row1 = 0; row1 < hierNodeList.size(); row1++) {
                checkForCancel();

                hierarchy = createHierarchyRecord(hirTable);

                hierarchy.setCaption(new LocalizedString(provider
                    .getRunLocale(), caption));

                StructInfo structInfo = hierNodeList.get(row1);
                hierarchy.setValidTo(SNWODPUtility.DateUtils
                    .convertDateToXSDTimestamp(structInfo.getValidTo()));
                hierarchy.setValidFrom(SNWODPUtility.DateUtils
                    .convertDateToXSDTimestamp(structInfo
                        .getValidFrom()));

                HierarchyObject tempHierarchy =
                    tdStructures.new HierarchyObject(hierarchy, hierID,
                        HierarchyTDType.HRY_TDSTRUCT);
                hierListTemp.put(hierID, tempHierarchy);
                hierList.add(tempHierarchy);
              }
              if (hierNodeList != null) {
                hierNodeList.clear();
              }
            } else {
              hierarchy = createHierarchyRecord(hirTable);
              // Unlike the other branches, this one sets the caption as a plain string, including
              // the version suffix.
              hierarchy.setCaption(caption);
              HierarchyObject tempHierarchy =
                  tdStructures.new HierarchyObject(hierarchy, hierID,
                      HierarchyTDType.HRY_NTDEP);
              hierList.add(tempHierarchy);
            }
          } else {
            hierarchy = createHierarchyRecord(hirTable);
            HierarchyObject tempHierarchy =
                tdStructures.new HierarchyObject(hierarchy, hierID,
                    HierarchyTDType.HRY_NTDEP);
            hierList.add(tempHierarchy);
          }
        }

        // The table is released early and set to null, so the finally block does not release it a
        // second time.
        if (hirTable != null) {
          hirTable.release();
          hirTable = null;
        }
        // Loop through all time dependent hierachies to find those
        // that are for the dim specified.
        rowCount = hierTDList.size();
        List<HierarchyRecord> hierRecord =
            new ArrayList<HierarchyRecord>();
        // Each time dependent hierarchy is re-read at its own key date. checkTDHierarchy changes
        // the key date on the connection.
        for (int row = 0; row < rowCount; row++) {
          checkForCancel();

          HierarchyObject hierObj = hierTDList.get(row);
          HierarchyTDType type = hierObj.getType();

          // Only time dependent hierarchies are checked
          if (type.equals(HierarchyTDType.HRY_TDEP)) {

            hierRecord.addAll(checkTDHierarchy(hierObj, cubeName,
              dimName, executionEnvironment));
          }
        }

        // Flags mark which time dependent records have been matched to a hierarchy in hierList: 0
        // means unmatched, 1 means matched.
        List<Integer> flagList =
            new ArrayList<Integer>(hierRecord.size());
        for (int row = 0; row < hierRecord.size(); row++) {
          flagList.add(row, XQEIntegerPool.getInteger(0));
        }
        // This list contains both TDS and non-TD hierarchies. Check to
        // see if hierarchy needs to be added to the result based on the
        // time dependency
        for (int row = 0; row < hierList.size(); row++) {
          checkForCancel();

          HierarchyObject hierObj = hierList.get(row);
          hierarchy = hierObj.getHierarchy();
          hierUName = hierarchy.getUniqueName();
          boolean isTime = false;
          // Check if hierarchy is time dependent
          for (int row2 = 0; row2 < hierRecord.size(); row2++) {
            HierarchyRecord hierTD = hierRecord.get(row2);
            String hierUN = hierTD.getUniqueName();
            if (hierUN.equals(hierUName)) {
              result.add(hierTD);
              flagList.set(row2, XQEIntegerPool.getInteger(1));
              isTime = true;
            }
          }
          if (!isTime) {
            result.add(hierarchy);
          }
        }

        for (int row = 0; row < hierRecord.size(); row++) {
          checkForCancel();
          Integer flag = flagList.get(row);
          if (flag.intValue() == 0) {
            HierarchyRecord hierTD = hierRecord.get(row);
            result.add(hierTD);
          }
        }
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_HIERS, be);
    } finally {
      if (hirTable != null) {
        hirTable.release();
      }
      if (tdStruct != null) {
        tdStruct.release();
      }
      release();
    }

    return result;
  }

  /**
   * Reads the current row of a HIERARCHIES table. Column 6 is the caption, which is also used as
   * the name. Column 4 is the unique name, 2 the dimension, 9 the default member, 8 the
   * cardinality and 10 the highest rollup member.
   */
  private HierarchyRecord createHierarchyRecord(final JBapiTable hirTable) {
    HierarchyRecord hierarchy = new HierarchyRecord();

    String caption = hirTable.getFieldByIndex(6);

    hierarchy.setUniqueName(hirTable.getFieldByIndex(FOUR));
    hierarchy.setDescription(hirTable.getFieldByIndex(11));
    hierarchy.setUniqueId(RecordType.HIERARCHY, hierarchy
        .getUniqueName());
    hierarchy.setCatalogName(hirTable.getFieldByIndex(ZERO));
    hierarchy.setCubeName(hirTable.getFieldByIndex(ONE));

    hierarchy.setDimensionUniqueName(hirTable.getFieldByIndex(TWO));
    hierarchy.setDefaultMemberUniqueName(hirTable
        .getFieldByIndex(9));

    hierarchy.setCardinality(hirTable.getFieldIntByIndex(8));

    // A hierarchy whose unique name equals its dimension's unique name is marked balanced; all
    // others are marked ragged.
    hierarchy.setBalanced(hierarchy.getUniqueName().equals(
        hierarchy.getDimensionUniqueName()));
    hierarchy.setRagged(!hierarchy.isBalanced());

    hierarchy.setParentChild(false);

    hierarchy.setName(caption);

    hierarchy.setCaption(new LocalizedString(provider.getRunLocale(),
        caption));

    hierarchy.setHighestRollupMemberUniqueName(hirTable
        .getFieldByIndex(10));
    hierarchy.setSchemaName("");
    hierarchy.setDisplayPath("");
    return hierarchy;
  }

  private List<HierarchyObject> getTimeDependentHierarchies(
      String dim,
      Map<String, String> versions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    SNWODPMetadataHandler mdh = null;
    JBapiTable tdHierarchies = null;
    try {
      mdh =
          new SNWODPMetadataHandler(provider, this.connection,
              "RSNDI_SHIE_CATALOG_GET");
      provider.addCancelListener(mdh, executionEnvironment);

      // Set input parameters
      mdh.setImportParameter("I_OBJVERS", "A");
      mdh.setImportParameter("I_IOBJNM", dim);
      mdh.setImportParameter("I_LANGU", "E");
      mdh.executeFunctionNoCheck();

      // Get output table as Jbapi Table object
      tdHierarchies = mdh.getTable("E_T_HIEDIR");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            tdHierarchies.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      List<HierarchyObject> hierList =
          this.findSAPDimensionHierarchies(dim, tdHierarchies,
              versions);

      return hierList;
    } catch (JBapiException e) {
      // Clean up
      if (tdHierarchies != null) {
        tdHierarchies.release();
      }
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_HIER_TD_INFO_FAILED, e, dim);
    } finally {
      // Clean up
      if (mdh != null) {
        provider.removeCancelListener(mdh, executionEnvironment);
        if (tdHierarchies != null) {
          tdHierarchies.release();
        }

        mdh.release();

      }
    }
  }

  /**
   * Adds each distinct non-default validity range found in the hierarchy's structure nodes to
   * hierNodeList. Reading stops once the list size reaches maxRange; with maxRange 0 or less, that
   * happens after the first row.
   */
  private void getTimeDependentStructures(
      String hirID,
      List<StructInfo> hierNodeList,
      int maxRange,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    SNWODPMetadataHandler mdh = null;
    JBapiTable hierarchyStructure = null;
    JBapiStructure struct = null;
    try {
      mdh =
          new SNWODPMetadataHandler(provider, this.connection,
              "RSNDI_SHIE_STRUCTURE_GET3");
      provider.addCancelListener(mdh, executionEnvironment);

      // Set input parameters
      mdh.setImportParameter("I_NO_NODENM_TABLE", "X");

      // The hierarchy structure table is of structure type
      // I_S_HIEKEY
      struct = mdh.getImportStructure("I_S_HIEKEY");
      struct.setField("OBJVERS", "A");
      struct.setField("HIEID", hirID);
      mdh.executeFunctionNoCheck();

      // Get output table as Jbapi Table object
      hierarchyStructure = mdh.getTable("E_T_HIERSTRUC");

      String nodeDateTo;
      String nodeDateFrom;
      boolean found = false;
      int nodeCount = hierarchyStructure.getNumRows();

      for (int row3 = 0; row3 < nodeCount; row3++) {
        hierarchyStructure.moveTo(row3);

        // Columns 10 and 11 hold the node's from and to dates in yyyyMMdd form.
        nodeDateFrom = hierarchyStructure.getFieldByIndex(10);
        nodeDateTo = hierarchyStructure.getFieldByIndex(11);
        // Only nodes with a bound other than the unrestricted
        // default dates are time dependent
        if ((null != nodeDateTo) && (null != nodeDateFrom)
            && ((!nodeDateFrom.equals("10000101")
                && !nodeDateFrom.equals("00000000"))
                || (!nodeDateTo.equals("99991231")
                && !nodeDateTo.equals("00000000")))) {
          found = false;
          // Ranges are deduplicated on the exact pair of to and from strings.
          for (int row1 = 0; row1 < hierNodeList.size(); row1++) {

            StructInfo structInfo =
                hierNodeList.get(row1);
            if ((nodeDateTo.equals(structInfo.getValidTo()))
                && (nodeDateFrom.equals(structInfo.getValidFrom()))) {
              found = true;
              break;
            }
          }
          if (!found) {
            SNWODPTDStructures tdStructures =
                new SNWODPTDStructures();
            StructInfo structInfo =
                tdStructures.new StructInfo(nodeDateFrom, nodeDateTo);
            hierNodeList.add(structInfo);
          }
        }
        if (hierNodeList.size() >= maxRange) {
          break;
        }
      }
    } catch (JBapiException e) {
      // Clean up
      if (hierarchyStructure != null) {
        hierarchyStructure.release();
      }
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_HIER_TD_STRUCT_FAILED, e,
          hirID);
    } finally {
      // Clean up
      if (struct != null) {
        struct.release();
      }

      if (hierarchyStructure != null) {
        hierarchyStructure.release();
      }

      if (mdh != null) {
        provider.removeCancelListener(mdh, executionEnvironment);

        mdh.release();
      }
    }

  }

  /**
   * Keeps only rows belonging to dimName. A version is recorded for every such row, but a
   * HierarchyObject is created only for rows with a non-default validity range.
   */
  private List<HierarchyObject> findSAPDimensionHierarchies(
      String dimName,
      JBapiTable hierTDTable,
      Map<String, String> versions)
  {
    List<HierarchyObject> hierList = new ArrayList<HierarchyObject>();
    int rowCount = hierTDTable.getNumRows();
    SNWODPTDStructures tdStructures = new SNWODPTDStructures();

    for (int i = 0; i < rowCount; i++) {
      checkForCancel();

      // Read info from JBapi table
      hierTDTable.moveTo(i);

      // This list contains both TDS and non-TD hierarchies
      if (!hierTDTable.getField("IOBJNM").equals(dimName)) {
        continue;
      }

      String toDate = hierTDTable.getField("DATETO");
      String fromDate = hierTDTable.getField("DATEFROM");
      String hierID = hierTDTable.getField("HIEID");
      // Only hierarchies with a bound other than the unrestricted
      // default dates are time dependent
      if ((toDate != null) && (fromDate != null)
          && ((!fromDate.equals("10000101")
              && !fromDate.equals("00000000"))
              || (!toDate.equals("99991231")
              && !toDate.equals("00000000")))) {
        HierarchyRecord hierarchy = new HierarchyRecord();
        hierarchy.setValidTo(SNWODPUtility.DateUtils
            .convertDateToXSDTimestamp(toDate));
        hierarchy.setValidFrom(SNWODPUtility.DateUtils
            .convertDateToXSDTimestamp(fromDate));

        HierarchyObject tempHierarchy =
            tdStructures.new HierarchyObject(hierarchy, hierID,
                HierarchyTDType.HRY_TDEP);
        hierList.add(tempHierarchy);
      }
      // A later row with the same hierarchy ID overwrites the version recorded earlier.
      versions.put(hierID, hierTDTable.getField("VERSION"));
    }
    return hierList;
  }

  /**
   * Returns a list of all levels indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<LevelRecord>
   * @throws SNWODPException
   */
  public List<LevelRecord> getLevels(IRestrictions restrictions)
      throws SNWODPException {
    JBapiTable levelTable = null;
    List<LevelRecord> result = null;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    try {
      setImportParams(restrictions, SNWODPConstants.LEVEL_RESTRICTIONS);

      executeFunction();

      // Parse outout
      levelTable = getTable("LEVELS");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            levelTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = levelTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getLevels: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);
      result = new ArrayList<LevelRecord>(resultEnd - from);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();

        // Read info from JBapi table
        levelTable.moveTo(row);
        LevelRecord level = new LevelRecord();

        String levelName = levelTable.getFieldByIndex(4);
        // The server's "Key Figures" level name is renamed to "MeasuresLevel".
        if (levelName.equals("Key Figures"))
          levelName = "MeasuresLevel";
        level.setName(levelName);
        level.setUniqueName(levelTable.getFieldByIndex(FIVE));
        level.setCaption(new LocalizedString(provider.getRunLocale(),
            levelTable.getFieldByIndex(7)));
        level.setDescription(levelTable.getFieldByIndex(11));
        level
            .setUniqueId(RecordType.LEVEL, level.getUniqueName());
        level.setCatalogName(levelTable.getFieldByIndex(ZERO));
        level.setCubeName(levelTable.getFieldByIndex(ONE));

        level.setDimensionUniqueName(levelTable.getFieldByIndex(TWO));
        level.setHierarchyUniqueName(levelTable
            .getFieldByIndex(THREE));

        level.setCardinality(levelTable.getFieldIntByIndex(9));
        level.setLevelNumber(levelTable.getFieldIntByIndex(8));
        // Member names are always reported as unique within a level.
        level.setUniqueMemberNames(true);
        level.setSchemaName("");

        result.add(level);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_LEVELS, be);
    } finally {
      if (levelTable != null) {
        levelTable.release();
      }
      release();
    }
    return result;
  }

  /**
   * Returns a list of all measures indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<MeasureRecord>
   * @throws SNWODPException
   */
  public List<MeasureRecord> getMeasures(IRestrictions restrictions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE,
        null);
    Boolean onlyStructs = restrictions.getValueOf(
        RestrictionType.ONLY_STRUCTURES, Boolean.FALSE);

    String resMUN = "";

    JBapiTable measureTable = null;
    List<MeasureRecord> result = null;
    JBapiTable aggregateTable = null;

    // Check for default option
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    boolean skipSelf = false;
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    try {
      EnumSet<TreeOperatorEnum> treeOps =
          (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
              RestrictionType.TREEOP, null);
      // Measures are only returned for SELF and/or SIBLINGS; any other tree operator gives an
      // empty list before the server is called.
      if (treeOps != null) {
        if (!treeOps.contains(TreeOperatorEnum.SELF)
            && !treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
          return Collections.emptyList();
        }

        if (treeOps.contains(TreeOperatorEnum.SIBLINGS)) {
          // With SIBLINGS alone, the measure itself is skipped in the loop below. With SIBLINGS
          // plus SELF, it is kept.
          if (treeOps.size() == 1) {
            skipSelf = true;
            resMUN =
                (String) restrictions.getValueOf(
                    RestrictionType.MEASURE_UNIQUE_NAME);
          }
          // The measure restriction is removed after reading it above,
          // so that all siblings are returned.
          restrictions.remove(RestrictionType.MEASURE_UNIQUE_NAME);
        }
      }

      setImportParams(restrictions, SNWODPConstants.MEASURE_RESTRICTIONS);

      if (onlyStructs) {
        if (hasKeyFigureStructures(cubeName, executionEnvironment))
          setImportParameter("ONLY_STRUCTURES", "X");
        else
          setImportParameter("ONLY_STRUCTURES", " ");
      } else {
        setImportParameter("ONLY_STRUCTURES", " ");
      }

      executeFunction();

      // Parse ouput
      measureTable = getTable("MEASURES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            measureTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = measureTable.getNumRows();
      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here. Ideally the errors should
      // throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getMeasures: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if (size == ZERO) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<MeasureRecord>(resultEnd - from);

      // Open Exceptional Aggregation table
      aggregateTable = getTable("AGGR_EXCEPTIONAL");
      int rowCount2 = aggregateTable.getNumRows();
      if (rowCount2 == 0) {
        if (SNWODPLog.isOn("Metadata", LogLevel.TRACE)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.TRACE,
                  "SNWODPMetadataHandler.getMeasures: "
                      + "Exceptional Aggregation Table not found");
        }
      }

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();

        // Read from JBapi table
        measureTable.moveTo(row);
        String measureUniqueName = measureTable.getFieldByIndex(3);

        // If we are looking for siblings, and resMUN is this measure
        // then skip it since it is self.
        if (skipSelf && measureUniqueName.equals(resMUN)) {
          continue;
        }

        MeasureRecord measure = new MeasureRecord();

        measure.setName(measureTable.getFieldByIndex(2));
        measure.setUniqueName(measureUniqueName);
        measure.setDescription(measureTable.getFieldByIndex(11));
        measure.setUniqueId(RecordType.MEASURE, measure
            .getUniqueName());
        measure.setCatalogName(measureTable.getFieldByIndex(ZERO));
        measure.setCubeName(measureTable.getFieldByIndex(ONE));
        measure.setCaption(new LocalizedString(provider
            .getRunLocale(), measureTable.getFieldByIndex(4)));
        measure.setUnits(measureTable.getFieldByIndex(10));

        // FIXME: Confirm the datatype mapping for the below.
        String dataTypeSAP = measureTable.getFieldByIndex(7);
        measure.setDataType(SNWODPUtility.SAPNWTypeUtils
            .sapMeasureDataTypeToXQEDataType(dataTypeSAP));

        int aggregator = measureTable.getFieldIntByIndex(6);
        AggregateTypeEnum regAggType =
            SNWODPUtility.SAPNWTypeUtils
                .convertSAPAggregateType(aggregator);
        AggregateTypeEnum semiAggType = AggregateTypeEnum.NONE;

        for (int row2 = 0; row2 < rowCount2; row2++) {
          // If the measure has an exceptional aggregation, read it
          // together with the time state aggregator dimension.
          aggregateTable.moveTo(row2);
          if (measureUniqueName.equals(aggregateTable
              .getFieldByIndex(2))) {
            // The exceptional table's aggregate is used only when the measure's own aggregate maps
            // to UNKNOWN.
            if (regAggType == AggregateTypeEnum.UNKNOWN) {
              int agg = aggregateTable.getFieldIntByIndex(3);
              regAggType =
                  SNWODPUtility.SAPNWTypeUtils
                      .convertSAPAggregateType(agg);
            }
            int semiAgg = aggregateTable.getFieldIntByIndex(4);
            String dimRef = aggregateTable.getFieldByIndex(5);
            semiAggType =
                SNWODPUtility.SAPNWTypeUtils
                    .convertSAPAggregateType(semiAgg);
            measure.setTimestateAggregatorDimension(dimRef);
            break;
          }
        }

        // Indicate the existing defaults
        measure.setRegularAggregate(regAggType);
        measure.setSemiAggregate(semiAggType);

        measure.setSchemaName("");
        measure.setDimensionUniqueName("");
        measure.setHierarchyUniqueName("");
        measure.setLevelUniqueName("");
        result.add(measure);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_MEASURES, be);
    } finally {
      if (aggregateTable != null) {
        aggregateTable.release();
      }
      if (measureTable != null) {
        measureTable.release();
      }
      release();
    }

    return result;
  }

  /**
   * Returns a list of all members indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @param resPPDSCodes
   *          Collection<String>
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return List<MemberRecord>
   * @throws SNWODPException
   */
  public List<MemberRecord> getMembersFromPPDSCodes(
      IRestrictions restrictions,
      Collection<String> resPPDSCodes,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException
  {
    // FROM and SIZE are removed so that each nested lookup is unbounded. The SIZE read here bounds
    // the number of codes collected.
    String resMUN =
        (String) restrictions
            .getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
    int size =
        restrictions.getValueOf(RestrictionType.SIZE, Integer
            .valueOf(Integer.MAX_VALUE));
    restrictions.remove(RestrictionType.FROM);
    restrictions.remove(RestrictionType.SIZE);

    ArrayList<MemberRecord> memberRecords =
        new ArrayList<MemberRecord>();

    for (String ppdsCode : resPPDSCodes) {
      checkForCancel();
      
      // A null code is skipped with a warning. An empty string would fail in substring below.
      if (null == ppdsCode) {
        if (SNWODPLog
            .isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog.getLogger(
              "Metadata").log(LogLevel.WARN,
              "Empty PPDSCode restriction");
        }
        continue;
      }
      // The first character is the PPDS code type and the rest is a unique name. For example,
      // "X[DIM]" gives type "X" and name "[DIM]".
      String ppdsCodeType =
          new String(ppdsCode.substring(0, 1));

      // The code is the concatenation of the PPDS type
      // (a single character from PPDSCodeTypeEnum) and the unique
      // name of either a dimension or a member.
      // We only support Dimension and Member codes.
      String mun =
          new String(ppdsCode.substring(1));
      HierarchyRecord hier;
      DimensionRecord dim;

      if (SNWODPLog
          .isOn("Metadata", LogLevel.TRACE)) {
        SNWODPLog.getLogger(
            "Metadata").log(LogLevel.TRACE,
            "Getting Members for PPDS_CODE:" + ppdsCode);
      }

      if (ppdsCodeType.equals(PPDSCodeTypeEnum.DIMENSION
          .getPPDSCodePrefix()))
      {
        // is dimension - add the unique name to the
        // restrictions and do the first pass
        // get dimension
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,
            mun);

        SNWODPMetadataHandler dimHandler =
            new SNWODPMetadataHandler(provider, connection,
                BAPI_MDPROVIDER_GET_DIMENSIONS);
        provider.addCancelListener(dimHandler,
            executionEnvironment);
        List<DimensionRecord> dimRecord =
            dimHandler.getDimensions(restrictions,
              executionEnvironment);
        provider.removeCancelListener(dimHandler,
            executionEnvironment);

        if (dimRecord.isEmpty()) {
          // Handle error for not found dimension
          throw new SNWODPException(
              SNWODPMessageKeys.ERR_CANNOT_FIND_DIMENSION,
              mun);
        }
        // Only the first matching dimension is used. Its default hierarchy then leads to the
        // default member.
        dim = dimRecord.get(0);

        // get hierarchy (from just the dimension)
        String hierMun =
            dim.getDefaultHierarchyUniqueName();
        restrictions.add(
            RestrictionType.HIERARCHY_UNIQUE_NAME, hierMun);

        SNWODPMetadataHandler hierHandler =
            new SNWODPMetadataHandler(provider, connection,
                BAPI_MDPROVIDER_GET_HIERARCHYS);
        provider.addCancelListener(hierHandler,
            executionEnvironment);
        List<HierarchyRecord> hierRecord =
            hierHandler.getHierarchy(restrictions,
              executionEnvironment);
        provider.removeCancelListener(hierHandler,
            executionEnvironment);

        if (hierRecord.isEmpty()) {
          // Handle error for not found hierarchy
          throw new SNWODPException(
              SNWODPMessageKeys.ERR_CANNOT_FIND_HIERARCHY,
              hierMun);
        }
        hier = hierRecord.get(0);

        // Get the members (at this point it must be the default
        // members)
        String memUName =
            hier.getDefaultMemberUniqueName();

        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME,
            memUName);

        List<SAPNWGenerateRestriction> memberRestrictions = null;

        SNWODPMetadataHandler memHandler =
            new SNWODPMetadataHandler(provider, connection,
                BAPI_MDPROVIDER_GET_MEMBERS);
        provider.addCancelListener(memHandler,
            executionEnvironment);
        List<MemberRecord> memRecord =
            memHandler.getMembers(restrictions,
                memberRestrictions, false, executionEnvironment);
        provider.removeCancelListener(memHandler,
            executionEnvironment);
        restrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
        restrictions.remove(RestrictionType.HIERARCHY_UNIQUE_NAME);

        if (memRecord.isEmpty()) {
          // Handle error for not found member
          throw new SNWODPException(
              SNWODPMessageKeys.ERR_CANNOT_FIND_MEMBER, memUName);
        }

        // The size check runs before the member is added.
        if (size <= memberRecords.size()) {
          break;
        }
        // only the default member is added for a dimension
        memberRecords.add(memRecord.get(0));
      } else {
        // is member - add the unique name to the parameters and
        // do the first pass
        if (ppdsCodeType.equals(PPDSCodeTypeEnum.MEMBER
            .getPPDSCodePrefix()))
        {
          // first test against the passed in MUN, to
          // avoid scanning SAP
          if (null != resMUN) {
            // ...we check if what we read from the PPDS code is the
            // same as the originally asked for MUN.
            if (!resMUN.equals(mun)) {
              // mismatch, skip.
              if (SNWODPLog.isOn("Metadata",
                  LogLevel.TRACE)) {
                StringBuilder sBuf =
                    new StringBuilder();
                sBuf.append("PPDSCode restriction (");
                sBuf.append(mun);
                sBuf
                    .append(")doesn't match MUN restriction (");
                sBuf.append(resMUN);
                sBuf.append(").");
                SNWODPLog.getLogger(
                    "Metadata").log(
                    LogLevel.TRACE, sBuf.toString());
              }
              continue;
            }
          }
          restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME,
              mun);
        } else {
          // neither a dimension nor a member code, skip.
          if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
            SNWODPLog.getLogger("Metadata").log(LogLevel.WARN,
                "PPDSCode restriction was not a dimension unique name or member unique name:"
                    + ppdsCode);
          }
          continue;
        }

        // FIXME: size of the returned set of members should be
        // 1, that's what we will check for; one code member is
        // read per time.
        List<SAPNWGenerateRestriction> memberRestrictions = null;

        SNWODPMetadataHandler memHandler =
            new SNWODPMetadataHandler(provider, connection,
                BAPI_MDPROVIDER_GET_MEMBERS);
        provider.addCancelListener(memHandler,
            executionEnvironment);

        List<MemberRecord> memRecord =
            memHandler.getMembers(restrictions,
                memberRestrictions, false, executionEnvironment);
        provider.removeCancelListener(memHandler,
            executionEnvironment);

        // Check that we have something and in the case we
        // do... add it to the result set
        if (memRecord.isEmpty()) {
          // No members found, throw exception
          throw new SNWODPException(
              SNWODPMessageKeys.ERR_CANNOT_FIND_MEMBER, mun);
        }
        if (size <= memberRecords.size()) {
          break;
        }
        memberRecords.add(memRecord.get(0));
      }
    }

    return memberRecords;
  }

  /**
   * Returns a list of all members indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @param memberRestrictions
   *          List<SAPNWGenerateRestriction>
   * @param isInfoQuery
   *          boolean, if true the dimension restriction is removed
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return List<MemberRecord>
   * @throws SNWODPException
   */
  public List<MemberRecord> getMembers(IRestrictions restrictions,
      List<SAPNWGenerateRestriction> memberRestrictions,
    final boolean isInfoQuery, ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    // FROM and SIZE are sent to the server as START_ROW and END_ROW instead of being applied to
    // the returned rows.
    String catName =
        (String) restrictions.getValueOf(RestrictionType.CATALOG,
            null);
    String cubeName =
        (String) restrictions.getValueOf(RestrictionType.CUBE,
            null);
    String dimName =
        (String) restrictions.getValueOf(
            RestrictionType.DIMENSION_UNIQUE_NAME, null);
    String hirName =
        (String) restrictions.getValueOf(
            RestrictionType.HIERARCHY_UNIQUE_NAME, null);
    String levName =
        (String) restrictions.getValueOf(
            RestrictionType.LEVEL_UNIQUE_NAME, null);
    String memUName =
        (String) restrictions.getValueOf(
            RestrictionType.MEMBER_UNIQUE_NAME, null);
    EnumSet<TreeOperatorEnum> treeOpSet =
        (EnumSet<TreeOperatorEnum>) restrictions.getValueOf(
            RestrictionType.TREEOP, null);
    ICube cube =
        (ICube) restrictions.getValueOf(
            RestrictionType.CUBE_OBJECT, null);

    // If a tree operator is set, the level unique name is not
    // set on the members.
    if (treeOpSet != null && !treeOpSet.isEmpty()) {
      levName = null;
    }

    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    // For info queries the dimension restriction is not passed on
    if (isInfoQuery) {
      restrictions.remove(RestrictionType.DIMENSION_UNIQUE_NAME);
    }

    // Without a member unique name the tree operator is not passed on
    if (null == memUName) {
      restrictions.remove(RestrictionType.TREEOP);
    }

    boolean containsSelf = false;
    if (treeOpSet != null)
      containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
    List<MemberRecord> selfResult = null;

    // A SELF request combined with other operators is split. SELF is fetched by a nested call, the
    // remaining operators by this call, and the SELF results end up in front of the others.
    if (treeOpSet != null && containsSelf && treeOpSet.size() > 1) {
      restrictions.replace(RestrictionType.TREEOP,
          EnumSet.of(TreeOperatorEnum.SELF));
      SNWODPMetadataHandler metadataHandler =
          new SNWODPMetadataHandler(provider, this.connection,
              BAPI_MDPROVIDER_GET_MEMBERS);
      provider.addCancelListener(metadataHandler,
        executionEnvironment);
      selfResult =
          metadataHandler.getMembers(restrictions, null,
            isInfoQuery, executionEnvironment);
      provider.removeCancelListener(metadataHandler,
        executionEnvironment);
      // This mutates the caller's EnumSet in place, so SELF is gone from the set after this call.
      treeOpSet.remove(TreeOperatorEnum.SELF);
      restrictions.replace(RestrictionType.TREEOP, treeOpSet);

    }

    // Variable initialisation
    int resultEnd = 0;

    // If catName is null we can't do much about it, just set to blank.
    if (null == catName) {
      catName = "";
    }
    // If dimUniqueName has not been set we need to split it out of
    // the member unique name.
    if ((memUName != null) && (dimName == null || hirName == null)) {
      int firstBlank = memUName.indexOf(" ");
      int firstBracket = memUName.indexOf("]");
      if (dimName == null) {

        if (firstBlank != -1 && firstBlank < firstBracket) {
          dimName = memUName.substring(0, firstBlank) + "]";
        } else {
          dimName = memUName.substring(0, firstBracket) + "]";
        }
        restrictions.replace(
            RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
      }
      if (hirName == null) {
        hirName = memUName.substring(0, firstBracket) + "]";
        restrictions.replace(
            RestrictionType.HIERARCHY_UNIQUE_NAME, hirName);
      }
    }

    // Determine the end row; zero returns all rows
    if (size == 0 || size == (Integer.MAX_VALUE - 1)
        || size == Integer.MAX_VALUE) {
      resultEnd = 0;
    } else if (size == 1) {
      resultEnd = from + 1;
    } else {
      resultEnd = size + from - 1;
    }

    // This is done after the derived dimension and hierarchy names have been written back, so the
    // server receives them.
    setImportParams(restrictions, SNWODPConstants.MEMBER_RESTRICTIONS);

    JBapiTable restrictionTable = null;
    JBapiTable selectedPropTable = null;
    JBapiTable memberTable = null;
    JBapiTable propTable = null;
    List<MemberRecord> result = null;

    try {
      SNWODPDimensionProperties dimensionProperties =
          new SNWODPDimensionProperties(restrictions);
      // "A" requests every property. Otherwise only the named properties are sent in
      // SELECTED_PROPERTIES.
      if (dimensionProperties.getAllProperies().equals(
          "A")) {
        setImportParameter("ALL_PROPERTIES", "A");
      } else {
        setImportParameter("ALL_PROPERTIES", "S");
        TreeSet<String> properties =
            dimensionProperties.getPropertiesName();
        selectedPropTable =
            getTable("SELECTED_PROPERTIES");
        setSelectedPropTable(selectedPropTable, properties);

      }

      setImportParameter("START_ROW", String.valueOf(from));
      setImportParameter("END_ROW", String.valueOf(resultEnd));

      if (null != memberRestrictions && !memberRestrictions.isEmpty()) {
        restrictionTable = getTable("RESTRICTIONS");
        setRestrictionTable(restrictionTable, memberRestrictions);
      }

      // First check if ServerCacheReset is turned ON or OFF
      SNWODPConfig config = SNWODPConfig.instance();
      Integer serverCacheReset = config.getServerCacheReset();
      // if auth server side caching is ON do a reset
      if (null != config) {
        if (serverCacheReset.equals(1)) {
          // Clear SAP server side Metadata cache
          // This will initialize the server side cache and make
          // metadata fresh
          clearSAPMetadataCache();
        } else if (serverCacheReset.equals(2)) {
          // Clear SAP server side User session cache
          clearSAPUserCache();
        }
      }

      executeFunction();

      // Get Members
      memberTable = getTable("MEMBERS");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            memberTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int numberOfRows = memberTable.getNumRows();

      result = new ArrayList<MemberRecord>(numberOfRows);

      // Get props
      propTable = getTable("OPTIONAL_PROPERTIES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            propTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }
      int propCount = propTable.getNumRows();

      int propRow = 0;
      for (int row = 0; row < numberOfRows; row++) {
        checkForCancel();

        memberTable.moveTo(row);

        String uName = memberTable.getFieldByIndex(2);
        // If the member unique name was specified together with
        // ancestors, descendants or siblings but without SELF, the
        // member itself is filtered out
        if (null != treeOpSet) {
          if (!treeOpSet.contains(TreeOperatorEnum.SELF)) {
            if (treeOpSet.contains(TreeOperatorEnum.ANCESTORS)
                || treeOpSet
                    .contains(TreeOperatorEnum.DESCENDANTS)
                || treeOpSet
                    .contains(TreeOperatorEnum.SIBLINGS))
            {
              if (uName.equals(memUName)) {
                // this is the member itself, skip rest of the loop.
                continue;
              }
            }
          }
        }
        MemberRecord member = new MemberRecord();

        member.setName(memberTable.getFieldByIndex(1));
        member.setUniqueName(uName);
        member.setCaption(new LocalizedString(provider
            .getRunLocale(), memberTable.getFieldByIndex(5)
            .trim()));
        member.setDescription(memberTable.getFieldByIndex(10)
            .trim());
        member.setUniqueId(RecordType.MEMBER, member
            .getUniqueName());

        member.setLevelNumber(memberTable.getFieldIntByIndex(0));

        member.setChildCardinality(memberTable
            .getFieldIntByIndex(7));
        // Set the parent level number and parent unique name
        member.setParentLevelNumber(memberTable
            .getFieldIntByIndex(8));
        member.setParentUniqueName(memberTable.getFieldByIndex(9));
        // Level 0 members are given no parent: the parent level becomes -1 and the parent count 0.
        if (member.getLevelNumber() == 0) {
          // If Level 0 there is NO parent
          member.setParentLevelNumber(-1);
          member.setParentCount(0);
        } else {
          member.setParentCount(1);
        }
        member.setCatalogName(catName);
        member.setCubeName(cubeName);
        member.setDimensionUniqueName(dimName);
        member.setHierarchyUniqueName(hirName);

        member
            .setMemberOrdinal(memberTable.getFieldIntByIndex(6));

        if (levName != null) {
          member.setLevelUniqueName(levName);
        }

        member.setRollupType(RollupTypeEnum.ROLLUP);

        // Set Source Type
        int sapType = memberTable.getFieldIntByIndex(THREE);
        // Server member types 0 to 2 map to REGULAR and all others to UNKNOWN.
        switch (sapType) {
        case 0:
        case 1:
        case 2:
          member.setType(MemberTypeEnum.REGULAR);
          break;
        default:
          member.setType(MemberTypeEnum.UNKNOWN);
          break;
        }

        // Put the optional properties into the dynamic fields.
        Long memOrdinal =
            XQELongPool.getLong(memberTable.getFieldLongByIndexX(6));
        // This is a merge over both tables, which assumes OPTIONAL_PROPERTIES is sorted by member
        // ordinal like MEMBERS. propRow resumes at the first property row with a larger ordinal,
        // so each property row is compared at most a few times.
        for (int i = propRow; i < propCount; i++) {
          propTable.moveTo(i);
          int compVal =
              Long.valueOf(propTable.getFieldByIndex(ZERO)).compareTo(
                  memOrdinal);
          if (0 == compVal) {
            // They are the same - set the prop and value
            StringBuilder sb = new StringBuilder(dimName);
            sb.append(".");
            String propName = propTable.getFieldByIndex(ONE);
            boolean isAlreadyEnclosed = false;
            // check if it is already enclosed:
            if (propName.startsWith("[") && propName.endsWith("]")) {
              isAlreadyEnclosed = true;
            }
            // if it isn't enclosed we put the brackets around it...
            if (!isAlreadyEnclosed) {
              sb.append("[");
            }
            sb.append(propName);
            if (!isAlreadyEnclosed) {
              sb.append("]");
            }
            // The key property is named "2" followed by the dimension
            // name; it gives the SAP business key.
            StringBuilder sb1 = new StringBuilder("2");
            sb1.append(SNWODPUtility.SNWODPNameUtils
                .removeBrackets(dimName));
            // The key property is named "2" plus the bare dimension name. For dimension "[MAT]"
            // that is "2MAT".
            if (propName.equals(sb1.toString())) {
              member.setDynamicFieldAsString(
                  "SAP_BUSINESS_KEY", uName);
              // If this is a time based dimension we need to
              // correct the value of SAP_BUSINESS_KEY to match
              // the member uniquename convention
              if (null != cube) {
                // For time dimensions, the key taken from the unique name replaces the unique name
                // only when it parses as a date.
                if (cube.getDimension(dimName).isTimeDimension()) {
                  String sapBusinessKey =
                      SNWODPUtility
                          .getSAPMemberUniqueNameKey(uName);
                  if (SNWODPUtility.DateUtils
                      .isDateType(sapBusinessKey))
                  {
                    member
                        .setDynamicFieldAsString(
                            "SAP_BUSINESS_KEY",
                            sapBusinessKey);
                  }
                }
              }
            }
            String propValue = propTable.getFieldByIndex(2);
            member.setDynamicFieldAsString(sb.toString(),
                propValue);
          } else if (0 < compVal) {
            // The property table is in the same sequence as the
            // member table, so the next member continues from
            // this property row.
            propRow = i;
            break;
          }
        }

        // Set the caption from the configured display property
        member = setCaptionForMembers(member, dimName);

        member.setSchemaName("");
        member.setDataMemberUniqueName(null);

        result.add(member);

      }
    } catch (JBapiException be) {
      // Errors 012, 520 and 037 are rethrown unchanged so that callers can tell them apart. All
      // other errors are wrapped.
      if (be.getErrorKey().equals("012")) {
        throw be;
      } else if (be.getErrorKey().equals("520")) {
        throw be;
      } else if (be.getErrorKey().equals("037")) {
        throw be;
      } else {
        throw new SNWODPException(SNWODPMessageKeys.ERR_BAPI_GET_MEMBERS,
            be);
      }
    } finally {
      if (memberTable != null) {
        memberTable.release();
      }
      if (propTable != null) {
        propTable.release();
      }
      if (selectedPropTable != null) {
        selectedPropTable.release();
      }
      if (restrictionTable != null) {
        restrictionTable.release();
      }
      release();
    }

    // The SELF results go first. When there are none, only this call's result is returned.
    if (null != selfResult && !selfResult.isEmpty()) {
      selfResult.addAll(result);
      result = selfResult;
    }

    return result;

  }

  /**
   * Returns a list of all properties indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @return List<PropertyRecord>
   * @throws SNWODPException
   */
  public List<PropertyRecord> getProperties(IRestrictions restrictions)
      throws SNWODPException {
    JBapiTable propertyTable = null;
    List<PropertyRecord> result = null;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    try {
      setImportParams(restrictions, SNWODPConstants.PROPERTY_RESTRICTIONS);

      executeFunction();

      // Parse ouput
      propertyTable = getTable("PROPERTIES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            propertyTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = propertyTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getProperties: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == 0)
          && (size == 0)) {
        // ... all rows
        size = rowCount;
      } else if (size == 0) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<PropertyRecord>(resultEnd - from);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();

        // Read info from JBapi table
        propertyTable.moveTo(row);
        PropertyRecord property = new PropertyRecord();
        String dimUName = propertyTable.getFieldByIndex(TWO);
        String name = propertyTable.getFieldByIndex(7);

        String catalogName = propertyTable.getFieldByIndex(ZERO);
        // If catalog or cube are not returned, take them from the
        // restrictions.
        if (null == catalogName || catalogName.length() == 0) {
          catalogName =
              (String) restrictions
                  .getValueOf(RestrictionType.CATALOG);
        }
        String cubeName = propertyTable.getFieldByIndex(ONE);
        if (null == cubeName || cubeName.length() == 0) {
          cubeName =
              (String) restrictions
                  .getValueOf(RestrictionType.CUBE);
        }
        String caption = propertyTable.getFieldByIndex(8);

        StringBuffer uName = new StringBuffer(dimUName);
        uName.append(".");
        uName.append(name);

        property.setName(name);
        property.setUniqueName(uName.toString());
        property.setCaption(new LocalizedString(provider
            .getRunLocale(), caption));
        property.setDescription(propertyTable.getFieldByIndex(14));

        property.setUniqueId(RecordType.PROPERTY, uName.toString());
        property.setCatalogName(catalogName);
        property.setCubeName(cubeName);
        property.setDimensionUniqueName(dimUName);

        // FIXME: In here the hierarchyUniqueName may come blank
        property.setHierarchyUniqueName(propertyTable
            .getFieldByIndex(THREE));

        property.setLevelUniqueName(propertyTable.getFieldByIndex(4));

        String scaleString = propertyTable.getFieldByIndex(13);
        String precisionString =
            propertyTable.getFieldByIndex(12);

        // -1 marks a missing scale or precision. A non-numeric value throws NumberFormatException.
        int scale = -1;
        int precision = -1;

        if (!scaleString.equals("")) {
          scale = Integer.parseInt(scaleString);
        }

        if (!precisionString.equals("")) {
          precision = Integer.parseInt(precisionString);
        }

        String dataTypeSAP = propertyTable.getFieldByIndex(9);

        property.setDataType(SNWODPUtility.SAPNWTypeUtils
            .sapPropertyDataTypeToXQEDataType(dataTypeSAP,
                precision, scale));

        // Identify the business key for a dimension.
        String temp = "[" + name.substring(2);
        if (caption.equals("Key") && (temp.equals(dimUName))) {
          property.setRoleType(RoleTypeEnum.BUSINESS_KEY);
          property.setDynamicFieldAsString(
              "XQE_CUSTOM_PROPERTY_NAME", "SAP_BUSINESS_KEY");
        }

        property.setSchemaName("");

        result.add(property);
      }

    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_PROPERTIES,
          be);
    } finally {
      if (propertyTable != null) {
        propertyTable.release();
      }
      release();
    }

    return result;
  }

  /**
   * Sets import parameters based on supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @param restrictionTypes
   *          RestrictionType[]
   * @throws SNWODPException
   */
  public void setImportParams(IRestrictions restrictions,
      RestrictionType[] restrictionTypes) throws SNWODPException
  {
    // Only restriction types present and non-null are sent. Each type maps to a fixed import
    // parameter name, and other types in the array are ignored.
    for (int i = 0; i < restrictionTypes.length; i++) {
      checkForCancel();

      RestrictionType type = restrictionTypes[i];

      String strVal = null;
      Integer intVal = null;
      EnumSet<TreeOperatorEnum> setVal = null;
      try {

        if (type.equals(RestrictionType.CATALOG)) {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("CAT_NAM", strVal);
          }
        } else if (type.equals(RestrictionType.CUBE)) {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            // The cube name is sent without its brackets.
            strVal =
                SNWODPUtility.SNWODPNameUtils
                    .removeBrackets(strVal);
            setImportParameter("CUBE_NAM", strVal);
          }
        } else if (type.equals(RestrictionType.DIMENSION_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("DIM_UNAM", strVal);
          }
        } else if (type
            .equals(RestrictionType.HIERARCHY_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("HRY_UNAM", strVal);
          }
        } else if (type.equals(RestrictionType.LEVEL_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("LVL_UNAM", strVal);
          }
        } else if (type.equals(RestrictionType.LEVEL_NUMBER)) {
          intVal =
              (Integer) restrictions
                  .getValueOf(RestrictionType.LEVEL_NUMBER,
                      null);
          if (intVal != null) {
            setImportParameter("LVL_NUMBER", intVal
                .toString());
          }
        } else if (type.equals(RestrictionType.LEVEL_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("LVL_NAM", strVal);
          }
        } else if (type.equals(RestrictionType.MEMBER_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("MEM_UNAM", strVal);
          }
        } else if (type.equals(RestrictionType.MEMBER_CAPTION)) {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("MEM_CAP", strVal);
          }
        } else if (type.equals(RestrictionType.TREEOP)) {
          // TODO: In this case, the set could contain more than
          // one item. Not sure what would need to happen here then.
          setVal =
              (EnumSet<TreeOperatorEnum>) restrictions
                  .getValueOf(RestrictionType.TREEOP, null);
          if (setVal != null) {
            // The whole operator set is folded into a single integer parameter.
            int op =
                SNWODPUtility
                    .convertTreeOperatorEnumSetToInt(setVal);
            setImportParameter("TREEOP", XQEIntegerPool
                .getInteger(op).toString());
          }
        } else if (type
            .equals(RestrictionType.MEASURE_UNIQUE_NAME))
        {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("MES_UNAM", strVal);
          }
        } else if (type.equals(RestrictionType.PROPERTY)) {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("PRPTY_NAM", strVal);
          }
        } else if (type.equals(RestrictionType.PROPERTY_TYPE)) {
          strVal =
              (String) restrictions.getValueOf(
                  type, null);
          if (strVal != null) {
            setImportParameter("PRPTY_TYPE", strVal);
          }
        }
      } catch (JBapiException e) {
        throw new SNWODPException(
            SNWODPMessageKeys.ERR_ADD_RESTRICTION, e, type
                .toString());
      }
    }
  }

  /**
   * Returns a list of all variables indicated by the supplied restrictions
   *
   * @param restrictions
   *          IRestrictions
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return List<VariableRecord>
   * @throws SNWODPException
   */
  public List<VariableRecord> getVariables(IRestrictions restrictions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException
  {
    JBapiTable varTable = null;
    List<VariableRecord> result = null;
    int from =
        restrictions.getValueOf(RestrictionType.FROM,
            Integer.valueOf(ZERO));
    int size =
        restrictions.getValueOf(RestrictionType.SIZE,
            Integer.valueOf(Integer.MAX_VALUE - 1));

    try {
      setImportParams(restrictions, SNWODPConstants.VARIABLE_RESTRICTIONS);

      executeFunction();

      // Parse ouput
      varTable = getTable("VARIABLES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO)) {
        SNWODPLog.getLogger("Metadata").log(LogLevel.INFO,
            varTable.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      }

      int rowCount = varTable.getNumRows();

      // Check if return set contains no records due to 'from' being bigger
      // than number of rows
      // TODO: The case where the size of the result set becomes zero
      // because of errors needs to be added here.
      // Ideally the errors should throw an Exception back
      if (rowCount < from) {
        // request starts after end of the table
        if (SNWODPLog.isOn("Metadata", LogLevel.WARN)) {
          SNWODPLog
              .getLogger("Metadata")
              .log(LogLevel.WARN,
                  "SNWODPMetadataHandler.getVariables: request starts after end of table");
        }
        return Collections.emptyList();
      }

      // determine the end of the range of rows to process, that is from ...
      int resultEnd;
      if ((from == ZERO)
          && (size == ZERO)) {
        // ... all rows
        size = rowCount;
      } else if ((size == ZERO) || (size == -1)) {
        // ... and either a range to the end of rows
        size = Integer.MAX_VALUE - 1;
      } else {
        // ... or a difference from from to size
        size += from;
      }
      resultEnd = Math.min(size, rowCount);

      // Get the Cube info cache
      SNWODPInfoObjectCache iObjCache =
          SNWODPInfoObjectCache.getInstance(provider);

      // Pre-set the size, no reason not to do that here...
      result = new ArrayList<VariableRecord>(resultEnd - from);

      for (int row = from; row < resultEnd; row++) {
        checkForCancel();

        // Read from JBapi table
        varTable.moveTo(row);
        VariableRecord variable = new VariableRecord();

        variable.setKeyDate(false);

        String name = varTable.getFieldByIndex(2);
        variable.setName(name);
        variable.setUniqueName(name);
        variable.setCaption(new LocalizedString(provider
            .getRunLocale(), varTable.getFieldByIndex(THREE)));
        variable.setDescription(varTable.getFieldByIndex(18));

        variable.setCatalogName(varTable.getFieldByIndex(ZERO));
        String cubeName = varTable.getFieldByIndex(ONE);
        variable.setCubeName(cubeName);
        String dimUName = varTable.getFieldByIndex(12);
        variable.setDimensionUniqueName(dimUName);
        String hirUName = varTable.getFieldByIndex(13);

        variable.setHierarchyUniqueName(hirUName);

        variable.setUniqueId(RecordType.VARIABLE, variable.getName());

        variable.setLowCaption(varTable.getFieldByIndex(16));
        variable.setHighCaption(varTable.getFieldByIndex(17));

        int val = 0;

        val = varTable.getFieldIntByIndex(10);
        // Selection codes: 2 is interval, 3 complex, 4 multi-valued; 1 and anything else map to
        // single value.
        switch (val) {
        case SNWODPConstants.VariableTypes.SELECTION_TYPE_INTERVAL:
          variable
              .setSelectionType(VariableSelectionTypeEnum.INTERVAL);
          break;
        case SNWODPConstants.VariableTypes.SELECTION_TYPE_COMPLEX:
          variable
              .setSelectionType(VariableSelectionTypeEnum.COMPLEX);
          break;
        case SNWODPConstants.VariableTypes.SELECTION_TYPE_MULTI_SINGLES:
          variable
              .setSelectionType(VariableSelectionTypeEnum.MULTIVALUED);
          break;
        case SNWODPConstants.VariableTypes.SELECTION_TYPE_VALUE:
        default:
          variable
              .setSelectionType(VariableSelectionTypeEnum.VALUE);
        }

        VariableTypeEnum varType;
        val = varTable.getFieldIntByIndex(6);
        switch (val) {
        case SNWODPConstants.VariableTypes.MEMBER:
          // If the hierarchy unique name is the dimension unique name
          // this is a leaf member variable, otherwise a member variable
          if (dimUName.equals(hirUName)) {
            variable
                .setType(VariableTypeEnum.LEAF_MEMBER);
            varType = VariableTypeEnum.LEAF_MEMBER;
          } else {
            variable
                .setType(VariableTypeEnum.MEMBER);
            varType = VariableTypeEnum.MEMBER;
          }
          break;
        case SNWODPConstants.VariableTypes.NUMERIC:
          variable
              .setType(VariableTypeEnum.NUMERIC);
          varType = VariableTypeEnum.NUMERIC;
          break;
        case SNWODPConstants.VariableTypes.HIERARCHY:
          variable
              .setType(VariableTypeEnum.HIERARCHY);
          varType = VariableTypeEnum.HIERARCHY;
          break;
        default:
          varType = VariableTypeEnum.MEMBER;
          variable
              .setType(VariableTypeEnum.MEMBER);
        }

        val = varTable.getFieldIntByIndex(11);
        // Entry codes 1 and 2 are mandatory; 3 and anything else are optional.
        switch (val) {
        case SNWODPConstants.VariableTypes.ENTRY_TYPE_MANDATORY:
        case SNWODPConstants.VariableTypes.ENTRY_TYPE_MANDATORY_NOT_DEFAULT:
          variable
              .setEntryType(VariableEntryTypeEnum.MANDATORY);
          break;
        case 3:
        default:
          variable
              .setEntryType(VariableEntryTypeEnum.OPTIONAL);

        }
        IValue value = null;
        String defaultLow = varTable.getFieldByIndex(14);
        String defaultHigh = varTable.getFieldByIndex(15);

        // Default low and high are always stored as trimmed strings, whatever the variable's data
        // type.
        StringValue defaultLowValue =
            DataValueFactory.createStringValue();
        defaultLowValue.set(defaultLow.trim());
        variable.setDefaultLow((Value) defaultLowValue);

        StringValue defaultHighValue =
            DataValueFactory.createStringValue();
        defaultHighValue.set(defaultHigh.trim());
        variable.setDefaultHigh((Value) defaultHighValue);

        String dataTypeSAP = varTable.getFieldByIndex(7);
        String dName =
            SNWODPUtility.SNWODPNameUtils
                .removeBrackets(dimUName);
        boolean isDateType = false;
        SNWODPInfoObjDetails details =
            iObjCache.getDimensionDetails(connection, connection
                .getSystemKey(), cubeName, dName,
              executionEnvironment);
        if (null != details) {
          isDateType = details.getIsDateType();
        }

        Object dataTypeObject =
            SNWODPUtility.SAPNWTypeUtils
                .sapVariableDataTypeToXQEDataType(dataTypeSAP,
                    isDateType);
        // String member variables get the member unique name type
        if (((IDataType) dataTypeObject).getTypeName().equals(
            "string")
            && (varType.equals(VariableTypeEnum.LEAF_MEMBER) || varType
                .equals(VariableTypeEnum.MEMBER)))
        {
          dataTypeObject =
              DataTypeFactory.getMemberUniqueNameType();
        }
        variable.setDataType((IDataType) dataTypeObject);

        variable.setSchemaName("");

        result.add(variable);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_VARIABLES, be);
    } finally {
      if (varTable != null) {
        varTable.release();
      }
      release();
    }
    return result;
  }

  /**
   * Extract the default query measure from SAP NW
   *
   * @param cubeName
   *          The cube for which to obtain the default measure
   * @param catalogName
   *          The catalog of the cube
   * @return measureUniqeName The default measure
   */
  public String getDefaultMeasure(String cubeName, String catalogName,
    ExecutionEnvironment executionEnvironment) {
    // Returns "" when the measures dimension has no hierarchy. Otherwise it returns the first
    // hierarchy's default member.
    String measureUniqeName = "";
    MetadataRestriction hirRestrictions = new MetadataRestriction();

    hirRestrictions.add(RestrictionType.CATALOG, catalogName);
    hirRestrictions.add(RestrictionType.CUBE, cubeName);
    hirRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,
        MEASURES_DUN);

    SNWODPMetadataHandler metadataHandler = null;

    try {
      metadataHandler =
          new SNWODPMetadataHandler(provider, this.connection,
              "BAPI_MDPROVIDER_GET_HIERARCHYS");
      provider.addCancelListener(metadataHandler,
        executionEnvironment);
      List<HierarchyRecord> hirs =
          metadataHandler.getHierarchy(hirRestrictions,
              executionEnvironment);

      if (!hirs.isEmpty()) {
        HierarchyRecord hir = hirs.get(0);
        measureUniqeName = hir.getDefaultMemberUniqueName();
      }
    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_DEFAULT_MEASURE, be);
    } finally {
      if (metadataHandler != null) {
        provider.removeCancelListener(metadataHandler,
          executionEnvironment);
        metadataHandler.release();
      }
    }

    return measureUniqeName;
  }

  /**
   * Same lookup as getDefaultMeasure, but it runs on this handler, whose function is then released
   * by getHierarchy.
   */
  public String getDefaultMeasureExternal(String cubeName, String catalogName,
    ExecutionEnvironment executionEnvironment) {
    String measureUniqeName = "";
    MetadataRestriction hirRestrictions = new MetadataRestriction();

    hirRestrictions.add(RestrictionType.CATALOG, catalogName);
    hirRestrictions.add(RestrictionType.CUBE, cubeName);
    hirRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME,
        MEASURES_DUN);
    try {
      List<HierarchyRecord> hirs =
          this.getHierarchy(hirRestrictions, executionEnvironment);

      if (!hirs.isEmpty()) {
        HierarchyRecord hir = hirs.get(0);
        measureUniqeName = hir.getDefaultMemberUniqueName();
      }
    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_GET_DEFAULT_MEASURE, be);
    }
    return measureUniqeName;
  }

  /**
   * Sets the import table RESTRICTIONS, used to pass multiple restrictions on
   * properties to the server
   *
   * @param restrictionTable
   *          JBapiTable
   * @param memberRestrictions
   *          List<SAPNWGenerateRestriction>
   * @throws SNWODPException
   */
  private void setRestrictionTable(JBapiTable restrictionTable,
      List<SAPNWGenerateRestriction> memberRestrictions)
      throws SNWODPException {

    try {
      // Here we remove all rows before setting them again.
      restrictionTable.clearContent();
      for (SAPNWGenerateRestriction res : memberRestrictions) {
        checkForCancel();

        if (SNWODPLog.isOn("Metadata", LogLevel.INFO))
          SNWODPLog.getLogger("Metadata").log(
              LogLevel.INFO, res.printRestriction());
        restrictionTable.appendRow();
        List<String> resRow = res.getSapRestriction();
        // Each restriction must supply exactly five values: property, sign, option, low and high.
        if (resRow.size() != 5)
          throw new SNWODPException(
              SNWODPMessageKeys.ERR_SEARCH_RESTRICTION);
        // appendRow does not move the cursor, so it is moved to the new last row before fields are
        // set.
        int rowIndex = restrictionTable.getNumRows() - 1;
        restrictionTable.moveTo(rowIndex);
        restrictionTable.setField("PRPTY_NAM", resRow.get(0));
        restrictionTable.setField("SIGN", resRow.get(1));
        restrictionTable.setField("OPTION", resRow.get(2));
        restrictionTable.setField("LOW", resRow.get(3));
        restrictionTable.setField("HIGH", resRow.get(4));
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_SET_RESTRICTIONS, be);
    }
  }

  /**
   * Sets the import table SELECTED_PROPERTIES, used to pass multiple properties
   * to the server
   *
   * @param selectedPropTable
   *          JBapiTable
   * @param properties
   *          TreeSet<String>
   * @throws SNWODPException
   */
  private void setSelectedPropTable(JBapiTable selectedPropTable,
      TreeSet<String> properties) throws SNWODPException {

    try {
      // Here we remove all rows before setting them again.
      selectedPropTable.clearContent();
      for (String prop : properties) {
        checkForCancel();

        if (SNWODPLog.isOn("Metadata", LogLevel.INFO))
          SNWODPLog.getLogger("Metadata").log(
              LogLevel.INFO, prop);
        selectedPropTable.appendRow();
        int rowIndex = selectedPropTable.getNumRows() - 1;
        selectedPropTable.moveTo(rowIndex);
        selectedPropTable.setField("PRPTY_NAM", prop);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_SET_SELECTED_TABLE, be);
    }
  }

  /**
   * Gets the levels for a given hierarchy.
   *
   * @param cube
   *          String
   * @param dimUName
   *          String
   * @param hierUName
   *          String
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return List<LevelRecord>
   */
  public List<LevelRecord> loadLevels(String cube, String dimUName,
      String hierUName, ExecutionEnvironment executionEnvironment)
      throws SNWODPException {
    MetadataRestriction lvlRestrictions = new MetadataRestriction();
    lvlRestrictions.add(RestrictionType.CUBE, cube);
    lvlRestrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);
    lvlRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierUName);

    SNWODPMetadataHandler metadataHandler = null;

    try {
      metadataHandler =
          new SNWODPMetadataHandler(provider, this.connection,
              "BAPI_MDPROVIDER_GET_LEVELS");
      provider.addCancelListener(metadataHandler,
        executionEnvironment);
      // The returned list is produced before the finally block unregisters and releases the nested
      // handler.
      return metadataHandler.getLevels(lvlRestrictions);
    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_LOAD_HIER_LEVELS, be);
    } finally {
      if (metadataHandler != null) {
        provider.removeCancelListener(metadataHandler,
          executionEnvironment);
        metadataHandler.release();
      }
    }
  }

  /**
   * Get member metadata. Uses RSZ_X_VALUES_GET.
   *
   * @param restrictions
   *          IRestrictions
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return List<MemberRecord>
   */
  public List<MemberRecord> fastGetMemberMetadata(IRestrictions restrictions,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException
  {
    String catName =
        (String) restrictions.getValueOf(RestrictionType.CATALOG);
    String cubeName =
        (String) restrictions.getValueOf(RestrictionType.CUBE);
    String dimName =
        (String) restrictions
            .getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    String hirName =
        (String) restrictions
            .getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
    List<MemberRecord> result = null;
    JBapiTable values = null;
    MemberRecord tempMember = null;

    // We pass in the RSZ_X_VALUES_GET function.
    SNWODPMetadataHandler mdh =
        new SNWODPMetadataHandler(provider, connection,
            "RSZ_X_VALUES_GET");

    // mdh is owned here. The helper only registers it, and it is unregistered and released in
    // finally.
    try {
      values =
          fastGetMemberMetadata(dimName, cubeName, mdh,
            executionEnvironment);

      int numberOfRows = values.getNumRows();
      result = new ArrayList<MemberRecord>(numberOfRows);
      for (int row = 0; row < numberOfRows; row++) {
        checkForCancel();

        values.moveTo(row);
        MemberRecord member = new MemberRecord();
        member.setCatalogName(catName);
        member.setCubeName(cubeName);

        member.setDimensionUniqueName(dimName);
        member.setHierarchyUniqueName(hirName);

        String key = values.getFieldByIndex(ZERO);
        // Create [key] to complete the uniquename.
        // For now just use key for name.
        String name = ".[" + key + "]";

        member.setName(dimName + name);
        member.setUniqueName(dimName + name);
        member.setUniqueId(RecordType.MEMBER, member
            .getUniqueName());

        // Get Caption.
        member.setCaption(new LocalizedString(provider
            .getRunLocale(), values.getFieldByIndex(THREE)));
        member.setLevelNumber(1);
        member.setChildCardinality(0); // this request only return
        // the leaf nodes.
        member.setRollupType(RollupTypeEnum.ROLLUP);

        // Get #.Not Assigned separately
        if ("#".equals(key)) {
          tempMember = member;
          // Build member uname and call getMembers. The result is
          // the one record we want.
          String memberUName = dimName + name;
          restrictions.add(
              RestrictionType.MEMBER_UNIQUE_NAME,
              memberUName);
          restrictions.replace(RestrictionType.LEVEL_NUMBER,
              1);
          restrictions.replace(RestrictionType.TREEOP,
              EnumSet.of(TreeOperatorEnum.SELF));
          restrictions.replace(RestrictionType.FROM, 0);
          restrictions.replace(RestrictionType.SIZE, 0);

          if (SNWODPLog.isOn("Metadata",
              LogLevel.INFO)) {
            SNWODPLog
                .getLogger("Metadata")
                .log(
                    LogLevel.INFO,
                    "SNWODPMetadataProvider.getMembers search restrictions: "
                        + restrictions.toString());
          }
          List<MemberRecord> resultMember =
              this.getMembers(restrictions, null, false,
                executionEnvironment);
          // This assumes the nested call returns at least one member; an empty result throws.
          MemberRecord notAssignMember =
              resultMember.get(0);
          // Set the not assigned caption
          String caption = notAssignMember.getCaption().toString();
          tempMember.setCaption(new LocalizedString(provider
              .getRunLocale(), caption));
        } else {
          result.add(member);
        }
      }
      // The # member is added after all the others.
      if (tempMember != null) {
        result.add(tempMember);
      }
    } catch (JBapiException be) {
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_BAPI_FAST_GET_MEMBERS, be);
    } finally {
      provider.removeCancelListener(mdh, executionEnvironment);
      mdh.release();
      release();
    }
    return result;

  }

  // Helper method
  private JBapiTable fastGetMemberMetadata(String dimName, String cubeName,
      SNWODPMetadataHandler mdh,
    ExecutionEnvironment executionEnvironment)
      throws SNWODPException
  {
    // Returns the E_T_VALUES table without releasing it. The caller releases it along with mdh.
    JBapiTable params = null;
    JBapiTable values = null;
    String catalogName;

    try {
      provider.addCancelListener(mdh, executionEnvironment);

      // Need to add this to the TABLE parameter List.
      params = mdh.getTable("I_T_PARAMS");
      // Build the record passed into the TABLE.
      params.appendRow();
      int rowIndex = 0;

      // This is a hack, if cubeName starts with a $ we take the Remote
      // InfoObject Name after the $.
      // If cube name starts with [ we get the TechName for the cube.

      int index = cubeName.indexOf("/");
      if ((cubeName.substring(0, 1).equals("$"))) {
        catalogName = cubeName.substring(1);
      } else if ((cubeName.substring(0, 1).equals("["))) {
        catalogName = cubeName.substring(1, index);
      } else {
        catalogName = cubeName.substring(0, index);
      }
      params.moveTo(rowIndex);
      params.setField("CHANM", SNWODPUtility.SNWODPNameUtils
          .removeBrackets(dimName)); // Dimension name
      params.setField("READ_ALL_ATR", "");
      params.setField("ONLY_AUTH", "");
      params.setField("ONLY_FACTS", "");

      // For our purposes we will always use only infocube setting.
      params.setField("ONLY_INFOCUBE", "X");

      params.setField("INFOCUBE", catalogName); // From the cube
      params.setField("HANDLE", "");

      params.setField("CONTEXT", ""); // We can only do MAIN
      // Context

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO))
        SNWODPLog.getLogger("Metadata").log(
            LogLevel.INFO,
            params.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));

      mdh.executeFunctionNoCheck();

      values = mdh.getTable("E_T_VALUES");

      if (SNWODPLog.isOn("Metadata", LogLevel.INFO))
        SNWODPLog.getLogger("Metadata").log(
            LogLevel.INFO,
            values.traceToString(SNWODPConfig.instance()
                .getMaxTableDumpRows()));
      return values;
    } catch (JBapiException e) {
      // Clean up

      if (null != values)
        values.release();
      throw new SNWODPException(
          SNWODPMessageKeys.ERR_FAST_GET_MEMBERS, e);
    } finally {
      // Clean up
      if (null != params)
        params.release();
      // The caller releases the handler
    }
  }

  /**
   * Reads the hierarchy record for a time dependent hierarchy at the key date
   * of its validity end.
   *
   * @param hierarchyObj
   *          the time dependent hierarchy
   * @param cubeName
   *          String
   * @param dimUName
   *          String
   * @param executionEnvironment
   *          ExecutionEnvironment
   * @return the matching hierarchy records
   */
  private List<HierarchyRecord> checkTDHierarchy(
      HierarchyObject hierarchyObj,
      String cubeName,
      String dimUName,
    ExecutionEnvironment executionEnvironment)
  {
    // Sets the connection key date to the hierarchy's valid-to date before re-reading it, so the
    // record matches that validity period. The key date is not restored afterwards.
    HierarchyRecord hierarchy = hierarchyObj.getHierarchy();
    String sKeyDate = hierarchy.getValidTo();

    provider.setKeyDate(connection, sKeyDate,
      executionEnvironment);

    MetadataRestriction restrictions = new MetadataRestriction();
    restrictions.add(RestrictionType.CUBE, cubeName);
    restrictions
        .add(RestrictionType.DIMENSION_UNIQUE_NAME, dimUName);

    List<HierarchyRecord> hierRecord =
        new ArrayList<HierarchyRecord>();
    SNWODPMetadataHandler metadataHandler = null;
    JBapiTable hirTable = null;
    try {
      metadataHandler =
          new SNWODPMetadataHandler(provider, this.connection,
              BAPI_MDPROVIDER_GET_HIERARCHYS);
      provider.addCancelListener(metadataHandler,
        executionEnvironment);
      metadataHandler.setImportParams(restrictions,
          SNWODPConstants.HIERARCHY_RESTRICTIONS);

      metadataHandler.setImportParameter("HRY_NAM", ""); // always
      // gather
      // info
      // from
      // SAP

      metadataHandler.executeFunctionNoCheck();

      hirTable = metadataHandler.getTable("HIERARCHIES");

      boolean found = false;
      String hierUID = hierarchyObj.getHierarchyID();
      int rowCount = hirTable.getNumRows();
      for (int row = 0; row < rowCount; row++) {
        checkForCancel();
        hirTable.moveTo(row);
        String hierID = hirTable.getFieldByIndex(FIVE);

        // Matches on the trimmed hierarchy ID in column 5 and keeps the validity range taken from
        // the catalog.
        if (hierUID.equals(hierID.trim())) {
          // Now get whole record
          HierarchyRecord tempHier =
              this.createHierarchyRecord(hirTable);
          tempHier.setValidTo(hierarchy.getValidTo());
          tempHier.setValidFrom(hierarchy.getValidFrom());

          hierRecord.add(tempHier);
          found = true;
          break;
        }
      }

      // A hierarchy that is missing at its key date is an error rather than an empty result.
      if (!found) {
        hirTable.release();
        // TODO: is this an error or just a warning?
        throw new SNWODPException(
            SNWODPMessageKeys.ERR_NO_RECORD_FOUND_FOR_UID, hierUID);
      }
      return hierRecord;

    } catch (JBapiException be) {
      throw new SNWODPException(SNWODPMessageKeys.ERR_GET_HIER_TD, be);
    } finally {
      // Clean up
      if (hirTable != null) {
        hirTable.release();
      }
      if (metadataHandler != null) {
        provider.removeCancelListener(metadataHandler,
          executionEnvironment);
        metadataHandler.release();
      }
      // This also releases the outer handler's own function, which is the one running
      // getHierarchy.
      release();
    }

  }

  private MemberRecord setCaptionForMembers(
      MemberRecord member,
    final String dimName)
  {

    String configPropertyName =
        SNWODPConfig.instance().getDisplayProperty();

    // The configured name is compared in upper case. DESCRIPTION uses the member description,
    // CAPTION keeps the caption, and any other value reads the matching dimension property.
    configPropertyName = configPropertyName.toUpperCase();

    DisplayPropertiesForCaption displayProperty =
        DisplayPropertiesForCaption
            .getDisplayProperty(configPropertyName);
    String prefix = displayProperty.getDimensionPrefix();

    if (configPropertyName
        .equals(DisplayPropertiesForCaption.DESCRIPTION
            .getPropertyName()))
    {
      member.setCaption(new LocalizedString(provider
          .getRunLocale(), member.getDescription()));
      return member;
    }

    if (configPropertyName
        .equals(DisplayPropertiesForCaption.CAPTION
            .getPropertyName()))
    {
      return member;
    }

    String dimProperyName =
        SNWODPUtility.SNWODPNameUtils.makeDimPropertyName(prefix,
            dimName);
    String propertyValue =
        member.getDynamicFieldAsString(dimProperyName);

    // set the caption here
    if ((null != propertyValue) && (propertyValue.length() != 0))
      member.setCaption(new LocalizedString(provider
          .getRunLocale(), propertyValue));

    return member;
  }
}
