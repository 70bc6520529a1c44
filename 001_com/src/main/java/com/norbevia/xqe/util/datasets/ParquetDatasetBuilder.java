/*
 * Writes query results to a parquet file on disk and, for the edge-based input, publishes that
 * file through a content service client and a module service client. The constructor reads the
 * writer settings and the size limit from configuration, builds both REST clients from the
 * request's passport and cookies, and creates the storage folder. Each createDataset overload
 * derives a row schema with generateParquetRowSchema, builds one record assigner per schema
 * column, and streams rows through a single reused record into the writer. The edge path also
 * builds an XML metadata element, then invokeUploadProcess runs ordered publish phases and marks
 * each finished phase in successfulPhases, so a failure report can list the unfinished ones. A
 * cancel handler, registered on each call, sets a volatile flag that is polled every
 * CHECK_ROW_INTERVAL rows and between upload phases.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.ContentServiceClient;
import com.norbevia.xqemoser.HTTPClientResponse;
import com.norbevia.xqemoser.MoserServiceClient;
import com.ibm.bi.platform.datasetutils.converters.ConverterOptions;
import com.ibm.bi.platform.datasetutils.converters.DecimalPolicy;
import com.ibm.bi.platform.datasetutils.metadata.Column;
import com.ibm.bi.platform.datasetutils.metadata.ColumnMetadata;
import com.ibm.bi.platform.datasetutils.metadata.TabularRowSchema;
import com.ibm.bi.platform.datasetutils.metadata.types.DecimalType;
import com.ibm.bi.platform.datasetutils.metadata.types.EIntrinsicType;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetWriterBuilder;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import com.ibm.bi.platform.datasetutils.utils.ArrayRecord;
import com.ibm.bi.platform.datasetutils.utils.MetadataUtils;
import com.ibm.bi.platform.datasetutils.utils.ReadableRecord;
import com.ibm.bi.platform.moser.common.utils.IdentifierUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * This class is used to create a parquet dataset using the parquet internal library.
 */
public class ParquetDatasetBuilder implements DatasetBuilder
{

    private static final char UNDERSCORE_CHAR = '_';
    private static final String SLASH_STR = "/";
    /**
     * Number of rows between cancellation checks, and between size checks in the tabular path. The
     * checks run after rows 10000, 20000, 30000 and so on, so up to this many rows can be written
     * before a cancel is noticed.
     */
    private static final int CHECK_ROW_INTERVAL = 10000;
    private static final String UPLOAD_FOLDER_NAME = "upload";
    /**
     * Extension of the file written as name plus ".data" under storageLocation. Both createDataset
     * methods and deleteDataset build the path the same way, so they find the same file only while
     * they all use this constant.
     */
    private static final String PARQUET_EXTENSION = ".data";
    private static final String VERSION_STR = "version";
    private static final String NAME_STR = "name";
    private static final String TYPE_STR = "type";
    private static final String DATA_STR = "data";
    private static final XQELogger LOGGER = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE",
            DatasetBuilder.class.getSimpleName(), LogLevel.INFO);
    /**
     * Divisor for the seconds shown in log lines. Integer division truncates, so 2,900,000,000 ns
     * is logged as 2s.
     */
    private static final long ONE_SECOND_IN_NANOS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * Shared by every builder and by both static schema methods. The decimal policy decides how
     * decimal column types are adjusted in the schema, and the trailing-space flag and the policy
     * are handed to each record assigner.
     */
    static final ConverterOptions converterOpts = new ConverterOptions();
    /**
     * Filled once at class load, so the options are set before any instance or static schema call
     * reads them.
     */
    static
    {
        converterOpts.put("decimalPolicy", DecimalPolicy.MOST_SIGNIFICANT_DIGITS_REMOVAL);
        converterOpts.put("removeTrailingSpaces", true);
    }

    public static final String ROW_TYPE = "rowType";

    // output folder where the parquet file will be stored
    private String storageLocation;
    // used to create a unique folder each time no dataset path is given
    private String uuid;
    // execution environment
    private final IExecutionEnvironment execEnv;
    // to check for user cancellations
    private long nextCheckRowCount = CHECK_ROW_INTERVAL;
    /**
     * Set by the cancel handler, which may be called on another thread. volatile makes that write
     * visible to the thread writing rows, which reads the flag only in throwIfCancelled.
     */
    private volatile boolean isCancelled = false;
    // parquet properties
    private final int blockSize;
    private final int pageSize;
    private final CompressionCodecName codec;
    private final ParquetVersionEnum parquetVersion;
    // for dataset size limit verification
    private final long maxSizeBytes;
    // REST clients to invoke back CM and the module generation
    private final ContentServiceClient cmClient;
    private final MoserServiceClient moserClient;
    // indicate which phases succeeded
    private boolean[] successfulPhases = new boolean[DatasetBuilderPhase.values().length];

    /**
     * Requires a RequestEnvironment instance, since the cast fails otherwise, and initializes its
     * PAC from the connection element before anything else. Configuration defaults apply when a
     * property is absent. An unknown codec or version name makes valueOf throw
     * IllegalArgumentException, which aborts construction.
     */
    public ParquetDatasetBuilder(IExecutionEnvironment env)
    {
        execEnv = env;
        RequestEnvironment reqEnv = (RequestEnvironment) env.getRequestEnvironment();
        reqEnv.initializeRequestPAC(execEnv.getConnectionElement());
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);
        // the default block size is 10 MB
        blockSize = configuration.getIntegerProperty(
                "dataset.parquet.blockSize[@value]", 10 * 1024 * 1024);
        // the default page size is 1 MB
        pageSize = configuration.getIntegerProperty(
                "dataset.parquet.pageSize[@value]", 1024 * 1024);
        // the default compression codec is gzip
        codec = CompressionCodecName.valueOf(configuration.getStringProperty(
                "dataset.parquet.compression[@codec]",
                "GZIP"));
        // The configured string must match a ParquetVersionEnum constant name exactly. LEGACY also
        // changes the writer's time zone setting in both createDataset methods.
        parquetVersion = ParquetVersionEnum.valueOf(
                configuration.getStringProperty(
                        "dataset.parquet.parquetVersion[@value]",
                        "VERSION_1"));
        // maximum dataset size in bytes
        maxSizeBytes = ConfigService.getInstance().getMaxUploadSizeMBytes() * 1024L * 1024L;
        // Cookies are copied into a new TreeMap, so a null map from the request still yields a
        // non-null, empty map. Both clients receive this same copy.
        Map<String, String> cookies = new TreeMap<String, String>();
        Map<String, String> ck = reqEnv.getCookies();
        if (ck != null)
        {
            cookies.putAll(ck);
        }
        cmClient = new ContentServiceClient(reqEnv.getCAMPassport(), cookies);
        moserClient = new MoserServiceClient(reqEnv.getCAMPassport(), cookies);

        // File store location, for example: .../temp/upload/<uuid>
        String path = env.getRequestEnvironment().getDatasetPath();
        // A null or empty dataset path means the builder owns the folder. A random UUID names a
        // new folder under the temp directory's upload folder, and the non-null uuid later tells
        // deleteDataset to remove the whole folder, not only the file.
        if (path == null || path.equals(""))
        {
            uuid = UUID.randomUUID().toString();
            storageLocation = Paths.get(configuration.getXqeTempDirectory(), UPLOAD_FOLDER_NAME,
                    uuid).toAbsolutePath().toString();
        }
        else
        {
            // A caller-supplied path leaves uuid null, so deleteDataset removes only the file, and
            // the UUID written in log lines is null.
            storageLocation = path;
        }
        File file = new File(storageLocation);
        try
        {
            // if it doesn't exist it will create the directories
            Files.createDirectories(file.toPath());
        }
        catch (Exception e)
        {
            // The leaf path is removed before the error is wrapped in XQERuntimeException, so a
            // failed constructor does not leave that folder behind.
            FileUtils.deleteQuietly(file);
            throw new XQERuntimeException(e);
        }
    }

    public String getStorageLocation()
    {
        return storageLocation;
    }

    /**
     * Changing the location after construction also changes where createDataset writes and what
     * deleteDataset deletes, including the whole folder when uuid is set.
     */
    public void setStorageLocation(String theStorageLocation)
    {
        storageLocation = theStorageLocation;
    }

    /**
     * Called between batches of rows and before each upload phase. In the edge path, the exception
     * thrown here is caught and rethrown wrapped, together with the list of failing phases.
     */
    private void throwIfCancelled()
    {
        if (isCancelled)
        {
            throw new OperationCanceledException(CancelRequestSourceEnum.USER);
        }
    }

    // replace any unsupported character by an underscore, note we don't check the length limit
    public static String generateValidColumnName(String name)
    {
        // Each listed character becomes an underscore and the length stays the same; for example
        // "Sales (USD)/Q1" becomes "Sales__USD__Q1".
        return name.replace(',', UNDERSCORE_CHAR).replace(';', UNDERSCORE_CHAR).replace('{',
                UNDERSCORE_CHAR).replace('}', UNDERSCORE_CHAR).replace('(', UNDERSCORE_CHAR).replace(
                        ')', UNDERSCORE_CHAR).replace('\n', UNDERSCORE_CHAR).replace('\r',
                                UNDERSCORE_CHAR).replace('\t', UNDERSCORE_CHAR).replace('\\',
                                        UNDERSCORE_CHAR).replace('/', UNDERSCORE_CHAR).replace(' ',
                                                UNDERSCORE_CHAR);
    }

    /**
     * Builds the parquet schema from an edge rowset, keeping only the columns that represent data
     * item values. It returns a Pair of the TabularRowSchema and a map from schema position to
     * original decimal type. The map holds an entry only for decimal columns whose type the policy
     * changed, so a lookup for any other column yields null.
     */
    public static Pair generateParquetRowSchema(RSAPIEdgeRowset rowsetInfo)
    {
        // case insensitive is needed to ensure uniqueness
        CaseInsensitiveMap existing = new CaseInsensitiveMap();
        Map<Integer, DecimalType> fieldIdToOriginalDecimalType = new HashMap<>();
        TabularRowSchema rowSchema = new TabularRowSchema();
        // fieldId counts only the kept columns, so map keys are schema positions rather than
        // rowset positions. For columns [X skipped, Y decimal], Y is keyed 0.
        int fieldId = 0;
        for (int i = 0; i < rowsetInfo.getNumColumns(); ++i)
        {
            RSAPIColumn columnInfo = rowsetInfo.getColumns()[i];
            if (!columnInfo.getColumnRepresentsDataItemValue())
                continue;
            IDataType dt = columnInfo.getDatatype();
            // existing gathers every name chosen so far and is handed to the helper, so each new
            // name is compared against earlier ones without regard to letter case.
            String columnName = IdentifierUtil.makeUniqueAndValidIdentifier(columnInfo.getName(),
                    existing);
            existing.put(columnName, Boolean.TRUE);
            // create the column metadata
            ColumnMetadata columnMd = MetadataUtils.generateColumnFromRSVPMasterDataset(columnName,
                    dt.getCCLTypeCode(), dt.getPrecision(), dt.getScale(),
                    columnInfo.getNullsOK() ? 1 : 0);
            if (EIntrinsicType.DECIMAL == columnMd.getType().getIntrinsicType())
            {
                DecimalType originalType = (DecimalType) columnMd.getType();
                DecimalType adjustedType = MetadataUtils.adjustDecimalType(columnMd.getName(),
                        originalType, converterOpts);
                // This is a reference comparison: the original type is recorded only when the
                // helper returned a different object. The column is rebuilt with the adjusted type
                // in both cases.
                if (adjustedType != originalType)
                {
                    // keep the original type so values can be converted to the adjusted one
                    fieldIdToOriginalDecimalType.put(fieldId, originalType);
                }
                columnMd = new Column(columnMd.getName(), columnMd.isNullable(), adjustedType);
            }
            rowSchema.appendColumn(columnMd);
            fieldId++;
        }
        return new Pair(rowSchema, fieldIdToOriginalDecimalType);
    }

    /**
     * Same derivation for a tabular rowset, except that every column is kept. The loop index is
     * therefore also the schema position used as the map key. Names are only cleaned by
     * generateValidColumnName, with no uniqueness step, so "a b" and "a_b" both become "a_b".
     */
    public static Pair generateParquetRowSchema(IRowsetInfo rowsetInfo)
    {
        Map<Integer, DecimalType> fieldIdToOriginalDecimalType = new HashMap<>();
        TabularRowSchema rowSchema = new TabularRowSchema();
        for (int i = 0; i < rowsetInfo.getNumColumns(); ++i)
        {
            IColumnInfo columnInfo = rowsetInfo.getColumnInfo(i);
            IDataType dt = columnInfo.getDataType();
            // the tabular result set may contain invalid characters, thus a replacement must
            // be performed
            String columnName = generateValidColumnName(columnInfo.getName());
            // create the column metadata
            ColumnMetadata columnMd = MetadataUtils.generateColumnFromRSVPMasterDataset(columnName,
                    dt.getCCLTypeCode(), dt.getPrecision(), dt.getScale(),
                    columnInfo.isNullable() ? 1 : 0);
            if (EIntrinsicType.DECIMAL == columnMd.getType().getIntrinsicType())
            {
                DecimalType originalType = (DecimalType) columnMd.getType();
                DecimalType adjustedType = MetadataUtils.adjustDecimalType(columnMd.getName(),
                        originalType, converterOpts);
                if (adjustedType != originalType)
                {
                    fieldIdToOriginalDecimalType.put(i, originalType);
                }
                columnMd = new Column(columnMd.getName(), columnMd.isNullable(), adjustedType);
            }
            rowSchema.appendColumn(columnMd);
        }
        return new Pair(rowSchema, fieldIdToOriginalDecimalType);
    }

    /**
     * Builds an XML tree with two children. masterDataset describes every edge, rowset and column
     * of the dataset. response carries a fixed connection element and, when the dataset has
     * extended info, an aggregate for each collected column plus the column dependencies.
     * invokeUploadProcess sends this element, serialized, as the output entity's metadata.
     */
    public static Element generateMasterDatasetAndExtendedInfo(RSAPIDataset dataset)
    {
        Element rootElement = DocumentHelper.createElement("root");
        Element masterDatasetElement = rootElement.addElement("masterDataset");
        masterDatasetElement.addAttribute("version", "3.0");
        Element datasetInfoElement = masterDatasetElement.addElement("datasetInfo");
        datasetInfoElement.addAttribute(NAME_STR, dataset.getName());
        datasetInfoElement.addAttribute("refQuery", dataset.getRefQueryName());
        datasetInfoElement.addAttribute("numEdges", String.valueOf(dataset.getNumEdges()));
        // column names to be described in the extended info
        List<String> columnNames = new LinkedList<>();
        // columnNames collects names across all edges and rowsets in visiting order. The extended
        // info below lists them in that same order, and a name that appears in several rowsets is
        // listed more than once.
        for (RSAPIEdge edge : dataset.getEdges())
        {
            Element edgeInfoElement = datasetInfoElement.addElement("edgeInfo");
            edgeInfoElement.addAttribute("ordinal", String.valueOf(edge.getOrdinal()));
            edgeInfoElement.addAttribute(NAME_STR, edge.getName());
            edgeInfoElement.addAttribute("numRowsets", String.valueOf(edge.getNumRowsets()));
            for (RSAPIEdgeRowset rowsetInfo : edge.getRowsets())
            {
                Element rowsetInfoElement = edgeInfoElement.addElement("rowsetInfo");
                rowsetInfoElement.addAttribute(NAME_STR, rowsetInfo.getName());
                rowsetInfoElement.addAttribute("id", String.valueOf(rowsetInfo.getRowsetId()));
                // Each related rowset (header, footer, parent, nested, sibling) is written as its
                // rowset id, or as -1 when it is absent.
                RSAPIEdgeRowset optionalRowset = rowsetInfo.getHeaderRowset();
                if (null == optionalRowset)
                    rowsetInfoElement.addAttribute("headerRowsetId", "-1");
                else
                    rowsetInfoElement.addAttribute("headerRowsetId",
                            String.valueOf(optionalRowset.getRowsetId()));
                optionalRowset = rowsetInfo.getFooterRowset();
                if (null == optionalRowset)
                    rowsetInfoElement.addAttribute("footerRowsetId", "-1");
                else
                    rowsetInfoElement.addAttribute("footerRowsetId",
                            String.valueOf(optionalRowset.getRowsetId()));
                optionalRowset = rowsetInfo.getParentRowset();
                if (null == optionalRowset)
                    rowsetInfoElement.addAttribute("parentRowsetId", "-1");
                else
                    rowsetInfoElement.addAttribute("parentRowsetId",
                            String.valueOf(optionalRowset.getRowsetId()));
                optionalRowset = rowsetInfo.getNestedRowset();
                if (null == optionalRowset)
                    rowsetInfoElement.addAttribute("childRowsetId", "-1");
                else
                    rowsetInfoElement.addAttribute("childRowsetId",
                            String.valueOf(optionalRowset.getRowsetId()));
                optionalRowset = rowsetInfo.getSiblingRowset();
                if (null == optionalRowset)
                    rowsetInfoElement.addAttribute("nextRowsetId", "-1");
                else
                    rowsetInfoElement.addAttribute("nextRowsetId",
                            String.valueOf(optionalRowset.getRowsetId()));

                rowsetInfoElement.addAttribute("numColumns",
                        String.valueOf(rowsetInfo.getNumColumns()));
                rowsetInfoElement.addAttribute("isMeasure",
                        rowsetInfo.isMeasureRowset() ? "1" : "0");
                // create the column info element
                for (RSAPIColumn column : rowsetInfo.getColumns())
                {
                    // Every column gets a columnInfo element, but only the columns that pass the
                    // type test below are also described in the extended info.
                    String columnName = column.getName();
                    // type code 25 columns are left out of the extended info
                    if (DataTypeCode.CCLDTYPEMEMBERUNIQUENAME != column.getDatatype().getCCLTypeCode())
                    {
                        columnNames.add(columnName);
                    }
                    Element columnInfoElement = rowsetInfoElement.addElement("columnInfo");
                    columnInfoElement.addAttribute(NAME_STR, columnName);
                    columnInfoElement.addAttribute(TYPE_STR,
                            String.valueOf(column.getDatatype().getCCLTypeCode()));
                    columnInfoElement.addAttribute("nullsOk",
                            column.getNullsOK() ? "1" : "0");
                    columnInfoElement.addAttribute("length", String.valueOf(column.getLength()));
                    columnInfoElement.addAttribute("precision",
                            String.valueOf(column.getPrecision()));
                    columnInfoElement.addAttribute("scale", String.valueOf(column.getScale()));
                    columnInfoElement.addAttribute("label", column.getLabel());
                    columnInfoElement.addAttribute("format", column.getFormat());
                    columnInfoElement.addAttribute("subType", column.getUsage().toString());
                    columnInfoElement.addAttribute("formatIDStr", column.getFormatIDString());
                    columnInfoElement.addAttribute("isProperty",
                            column.getIsCanonicalProperty() ? "1" : "0");
                    // A null currency code is written as an empty attribute value, so the
                    // attribute is always present.
                    String currencyCodeValue = column.getCurrencyCode();
                    if (null == currencyCodeValue)
                        currencyCodeValue = "";
                    columnInfoElement.addAttribute("currencyCode", currencyCodeValue);
                }
            }
        }
        Element responseElement = rootElement.addElement("response");
        responseElement.addAttribute("xmlns:SOAP-ENC",
                "http://schemas.xmlsoap.org/soap/encoding/");
        responseElement.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        Element connectionIDElement = responseElement.addElement("connectionID");
        // The connection id is a fixed value and is not taken from the dataset.
        connectionIDElement.addAttribute("value", "QFSID_2");
        // the extended info is only written when the dataset provides it
        DatasetInfoExtended datasetInfoExtended = dataset.getExtendedDatasetInfo();
        if (null != datasetInfoExtended)
        {
            Element queryFeedbackResultElement = connectionIDElement.addElement(
                    "queryFeedbackResult");
            Element propertyElement = queryFeedbackResultElement.addElement("property");
            propertyElement.addAttribute(NAME_STR, "datasetInfoExtended");
            propertyElement.addAttribute("queryName", dataset.getName());
            propertyElement.addAttribute(VERSION_STR, "v1");
            Element rowsetInfoExElement = propertyElement.addElement("rowsetInfoEx");
            for (String columnName : columnNames)
            {
                // The lookup uses the collected name, and the aggregate is read from the result
                // directly, so every collected name needs extended column info.
                DatasetInfoExtended.ColumnInfoExtended columnInfoExtended = datasetInfoExtended.getColumnInfoExtendedByName(
                        columnName);
                Element columnInfoExElement = rowsetInfoExElement.addElement("columnInfoEx");
                columnInfoExElement.addAttribute("aggregate", columnInfoExtended.getAggregate());
                columnInfoExElement.addAttribute(NAME_STR, columnName);
            }
            // Each dependency becomes a columnDependency element with one keyRef child per key
            // column reference, placed under the same rowsetInfoEx as the columns.
            for (DatasetInfoExtended.ColumnDependencyInfo columnDependencyInfo : datasetInfoExtended.getColumnDependencies())
            {
                Element columnDependencyElement = rowsetInfoExElement.addElement("columnDependency");
                String columnRef = columnDependencyInfo.getColumnRef();
                columnDependencyElement.addAttribute("ref", columnRef);
                for (String keyColumnRef : columnDependencyInfo.getKeyColumnRefs())
                {
                    Element keyRefElement = columnDependencyElement.addElement("keyRef");
                    keyRefElement.addAttribute("ref", keyColumnRef);
                }
            }
        }

        // Empty refParameters and queryPlans elements close the response.
        responseElement.addElement("refParameters");
        responseElement.addElement("queryPlans");
        return rootElement;
    }

    /**
     * Builds the initial output descriptor. Elapsed nanoseconds become milliseconds by integer
     * division, so 2,345,678,901 ns gives 2345. invokeUploadProcess later overwrites this key with
     * the total time.
     */
    public static JSONObject generateDataDescriptor(long ellapsedTimeNanos, long numRows,
            String pqVersion, int numColumns)
    {
        JSONObject dataDescriptor = new OrderedJSONObject();
        dataDescriptor.put("elapsedTimeMilli", ellapsedTimeNanos / 1_000_000);
        dataDescriptor.put("container", "parquet");
        dataDescriptor.put("numRows", numRows);
        dataDescriptor.put(VERSION_STR, pqVersion);
        dataDescriptor.put("numColumns", numColumns);
        return dataDescriptor;
    }

    /**
     * Runs the publish phases in a fixed order, because each phase needs an id returned by an
     * earlier one. The report found at reportPath gives the parent id. The new reportVersion's id
     * is the parent of the output entity and the target of the base module call. The output's id
     * receives the file bytes and the final descriptor update. Any status of 400 or above throws,
     * and the method returns the reportVersion store id.
     */
    private String invokeUploadProcess(String reportPath, Element metadataField,
            JSONObject dataDescriptor, InputStream stream, long length, long begin)
                    throws IOException
    {
        StringWriter sw;
        String locationHeaderValue;
        HTTPClientResponse response;
        JSONObject payload, jsonResponse;
        JSONArray dataArr;
        JSONObject dataSet2Info;
        String dataSet2EntiryStoreID;
        String reportVersionStoreID;
        String outputStoreID;
        long start, finish;
        int statusCode;
        throwIfCancelled();
        LOGGER.log(String.format("Start, Creating the CM reportVersion entity - UUID: %s",
                uuid));
        // get the parent entity
        start = System.nanoTime();
        response = cmClient.getSearchPathJSON(reportPath);
        // A 4xx or 5xx response stops the process before any entity is created.
        if (response.getRespondeCode() >= 400)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, response.getRespondeCode(),
                    response.toString());
        }
        // now we create the reportVersion entity
        jsonResponse = response.getJSONObjectResponse();
        // the first object of the 'data' array corresponds to the report
        dataArr = (JSONArray) jsonResponse.get(DATA_STR);
        // Only the first element of data is used; its id is the parent under which the
        // reportVersion is posted.
        dataSet2Info = (JSONObject) dataArr.get(0);
        // Get the dataset2 entity StoreID
        dataSet2EntiryStoreID = (String) dataSet2Info.get("id");
        payload = new JSONObject();
        payload.put(TYPE_STR, "reportVersion");
        response = cmClient.postWithReplace(dataSet2EntiryStoreID, payload.toString());
        if (response.getRespondeCode() >= 400)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, response.getRespondeCode(),
                    response.toString());
        }
        // get the store id of the CM reportVersion entity
        locationHeaderValue = ContentServiceClient.extractLocationHeader(response);
        // The store id is the text after the last slash of the Location header, so a header ending
        // in parent/abc123 gives abc123.
        reportVersionStoreID = locationHeaderValue.substring(
                locationHeaderValue.lastIndexOf(SLASH_STR) + 1);
        finish = System.nanoTime();
        LOGGER.log(
                String.format("End, CM reportVersion entity created - UUID: %s - elapsed time: %ds",
                        uuid, (finish - start) / ONE_SECOND_IN_NANOS));
        // A phase flag is set only after that phase's response has passed its status check, so if
        // anything above threw, the catch block in createDataset lists this phase as failing.
        successfulPhases[DatasetBuilderPhase.REPORT_VERSION_CM_ENTITY.getPhaseId()] = true;

        throwIfCancelled();
        // now we create the output entity
        LOGGER.log(String.format("Start, Creating the CM output entity - UUID: %s", uuid));
        start = System.nanoTime();
        payload = new JSONObject();
        payload.put(TYPE_STR, "output");
        payload.put("format", "dataSet");
        payload.put("dataDescriptor", dataDescriptor);
        sw = new StringWriter();
        // The XML metadata is serialized into a string and stored in the payload's metadata field.
        metadataField.write(sw);
        payload.put("metadata", sw.toString());
        response = cmClient.postWithReplace(reportVersionStoreID, payload.toString());
        if (response.getRespondeCode() >= 400)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, response.getRespondeCode(),
                    response.toString());
        }
        finish = System.nanoTime();
        LOGGER.log(
                String.format("End, CM output entity created - UUID: %s - elapsed time: %ds",
                        uuid, (finish - start) / ONE_SECOND_IN_NANOS));
        successfulPhases[DatasetBuilderPhase.OUTPUT_CM_ENTITY.getPhaseId()] = true;

        throwIfCancelled();
        // now we upload the dataset in CM
        LOGGER.log(String.format("Start, Uploading dataset to CM - UUID: %s", uuid));
        start = System.nanoTime();
        // get the store id
        locationHeaderValue = ContentServiceClient.extractLocationHeader(response);
        // This id comes from the Location header of the output creation response, not the
        // reportVersion one. It is used for both the data upload and the final update.
        outputStoreID = locationHeaderValue.substring(locationHeaderValue.lastIndexOf(SLASH_STR) + 1);
        // upload the parquet file
        cmClient.putData(outputStoreID, length, stream);
        finish = System.nanoTime();
        LOGGER.log(String.format(
                "End, Dataset successfully uploaded to CM - UUID: %s - elapsed time: %ds",
                uuid, (finish - start) / ONE_SECOND_IN_NANOS));
        successfulPhases[DatasetBuilderPhase.PARQUET_FILE_UPLOAD.getPhaseId()] = true;

        throwIfCancelled();
        // now we create the base module, which also triggers the sampling query
        LOGGER.log(String.format(
                "Start, Generating base and smarts modules and triggering sampling query - UUID: %s",
                uuid));
        start = System.nanoTime();
        // The base module is posted against the reportVersion id, which is also the value this
        // method returns.
        response = moserClient.postBaseModule(reportVersionStoreID);
        if (response.getRespondeCode() >= 400)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, response.getRespondeCode(),
                    response.toString());
        }
        finish = System.nanoTime();
        LOGGER.log(String.format(
                "End, Base and smarts modules and sampling query succeeded - UUID: %s - elapsed time: %ds",
                uuid, (finish - start) / ONE_SECOND_IN_NANOS));
        successfulPhases[DatasetBuilderPhase.BASE_SMARTS_MODULES.getPhaseId()] = true;

        throwIfCancelled();

        LOGGER.log(String.format(
                "Start, Updating dataDescriptor on output CM entity with timing info - UUID: %s",
                uuid));
        // The dataDescriptor passed in is changed in place, so the caller's object, which is
        // logged after a successful return, shows the total time measured from begin.
        start = System.nanoTime();
        // update the elapsed time, which is only known after the upload
        dataDescriptor.put("elapsedTimeMilli", (System.nanoTime() - begin) / 1_000_000);
        // update the output thru the API
        payload = new JSONObject();
        payload.put(TYPE_STR, "output");
        payload.put("dataDescriptor", dataDescriptor);
        // locale in which the dataset was generated
        payload.put("locale", execEnv.getRequestEnvironment().getRunLocaleStr());
        // updateCMEntity returns only a status code, so the error raised below carries no response
        // body.
        statusCode = cmClient.updateCMEntity(outputStoreID, payload.toString());
        if (statusCode >= 400)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse, statusCode, null);
        }
        finish = System.nanoTime();
        LOGGER.log(String.format(
                "End, Successfully updated output CM entity with timing info - UUID: %s - elapsed time: %ds",
                uuid, (finish - start) / ONE_SECOND_IN_NANOS));
        successfulPhases[DatasetBuilderPhase.UPDATE_TIMINGS.getPhaseId()] = true;

        return reportVersionStoreID;
    }

    /**
     * 1. define the row schema 2. create the writer 3. iterate the edge and just write it, checking
     * periodically if operation has been canceled 4. close the writer
     * 
     * If a report path is received, store the dataset in CM and return the store id value
     * obtained, else return the empty string
     * 
     * @param masterDataset DNX dataset object
     * @param resultSet result set providing the edge iterator
     * @param name dataset name
     * @return It will be "" (empty string) if the report path value was not received
     * @throws IOException Throw if there is an I/O error
     */
    @Override
    public String createDataset(RSAPIDataset masterDataset, RSAPIPartialDataset resultSet,
            String name) throws IOException
    {
        LOGGER.log(String.format("Start, Dataset Generation - UUID: %s", uuid));
        RSAPIEdgeIterator edgeIterator = null;
        // Records that close was attempted inside try, so finally does not call close a second
        // time, even when that first close threw.
        boolean attemptedToClosePQWriter = false;
        ParquetWriter<ReadableRecord> pqWriter = null;
        // the parquet file is created in the storage location
        String filePath = Paths.get(storageLocation, name + PARQUET_EXTENSION).toAbsolutePath().toString();
        InputStream fis = null;
        boolean needToRemoveCubeName = false;
        // parquet file generation phase
        LOGGER.log(String.format("Start, Generating parquet file - UUID: %s", uuid));
        // begin covers the whole call. It times file generation, is passed to invokeUploadProcess
        // for the total time, and appears in the failure details.
        long begin = System.nanoTime();
        try
        {
            // process canceling
            execEnv.getCancelManager().addCancelHandler(new ParquetDatasetBuilderCancelHandler());
            Configuration hadoopConf = FlintUtils.getHadoopConfiguration();
            Path hadoopPath = new Path(filePath);
            // Only the first edge of the master dataset is exported. Its iterator, opened next, is
            // released in finally.
            RSAPIEdge edge = masterDataset.getEdge(0);
            // released in the finally block
            edgeIterator = resultSet.edgeIterator(edge.getName());
            // we need the root rowset
            RSAPIEdgeRowset rowsetInfo = edge.getRootRowset();
            // generate the metadata field
            Element metadataField = generateMasterDatasetAndExtendedInfo(masterDataset);
            // Schema positions here count only the data item columns. column2OriginalDecType uses
            // those positions, matching the assigners and filteredIds built below.
            Pair rowSchemaAndOriginalDataTypes = ParquetDatasetBuilder.generateParquetRowSchema(
                    rowsetInfo);
            TabularRowSchema rowSchema = (TabularRowSchema) rowSchemaAndOriginalDataTypes.getFirst();
            @SuppressWarnings("unchecked")
            Map<Integer, DecimalType> column2OriginalDecType = (Map<Integer, DecimalType>) rowSchemaAndOriginalDataTypes.getSecond();
            // The writer uses the configured version, codec, row group size and page size. The
            // time zone is UTC except for LEGACY, which passes null.
            pqWriter = new DatasetParquetWriterBuilder(hadoopPath, rowSchema)
                    // set the different attributes such as ZoneId, Configuration, Compression,
                    // BlockSize, PageSize and WriterVersion
                    .withParquetVersion(parquetVersion)
                    // no time zone is set for the legacy version
                    .withTimeZoneId(
                            parquetVersion != ParquetVersionEnum.LEGACY ? ZoneId.of("UTC") : null)
                    .withConf(hadoopConf).withCompressionCodec(codec).withRowGroupSize(blockSize)
                    .withPageSize(pageSize).withWriterVersion(ParquetProperties.WriterVersion.PARQUET_1_0)
                    // build the writer
                    .build();

            // reusable record written for each row
            ArrayRecord pqRecord = new ArrayRecord(rowSchema.getNumOfColumns());
            // create the record assigner for each column
            DatasetUtilHelper.RecordAssigner[] assigners = new DatasetUtilHelper.RecordAssigner[rowSchema.getNumOfColumns()];
            // One assigner is built per schema column. It receives the original decimal type when
            // the schema adjusted that column, and null otherwise.
            for (int i = 0; i < assigners.length; ++i)
            {
                ColumnMetadata columnMd = rowSchema.getColumnMetadata(i);
                assigners[i] = DatasetUtilHelper.createRecordAssigner(columnMd,
                        converterOpts.shouldRemoveTrailingSpaces(),
                        converterOpts.getDecimalPolicy(),
                        column2OriginalDecType.get(i));
            }
            int numColumns = rowsetInfo.getNumColumns();
            long numRows = 0L;
            // we skip columns that don't represent data item values
            List<Integer> filteredIdsList = new ArrayList<Integer>();
            // This selection must apply the same test as generateParquetRowSchema, so that
            // filtered row position i lines up with schema column i and with assigner i.
            RowsetInfo filteredRowsetInfo = new RowsetInfo();
            for (int i = 0; i < numColumns; ++i)
            {
                RSAPIColumn column = rowsetInfo.getColumns()[i];
                if (column.getColumnRepresentsDataItemValue())
                {
                    // add the column
                    ColumnInfo columnInfo = new ColumnInfo(column.getName(),
                            column.getDatatype());
                    filteredRowsetInfo.addColumnInfo(columnInfo);
                    filteredIdsList.add(i);
                }
            }
            // filteredIds maps a schema position to its source column index. For example, source
            // columns [key, A, B] where only A and B are data items give [1, 2].
            int[] filteredIds = filteredIdsList.stream().sequential().mapToInt(i -> i).toArray();
            // row with only the data columns
            IRow filteredRow = DataValueFactory.createRowValue(filteredRowsetInfo);
            // The first row is read before the ROLAP context is entered. A null first row skips
            // the loop and produces a file with zero rows.
            IRow currentRow = edgeIterator.next();
            // Entered before the row loop and exited in finally. The cube name is removed there
            // only when setCurrentCubeName reported that it set one.
            ROLAPContext.queryEnter((ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment());
            needToRemoveCubeName = ROLAPContext.setCurrentCubeName(edge.getDataset().getPlanningEnvironment());
            while (null != currentRow)
            {
                ++numRows;

                for (int i = 0; i < filteredIds.length; ++i)
                {
                    // The same filteredRow object is refilled for every row, copying the data item
                    // columns out of the full edge row by their source indexes.
                    filteredRow.setColumn(i, currentRow.getColumn(filteredIds[i]));
                }
                // convert the row as a parquet record
                DatasetUtilHelper.convertRowToRecord(numRows, pqRecord, filteredRow, assigners);
                pqWriter.write(pqRecord);
                // The check runs only on an exact match with nextCheckRowCount, which then
                // advances by 10000. Unlike the tabular path, the size limit is not checked here.
                if (numRows == nextCheckRowCount)
                {
                    // the user may cancel the process
                    nextCheckRowCount += CHECK_ROW_INTERVAL;
                    throwIfCancelled();
                }
                currentRow = edgeIterator.next();
            }
            // A last cancel check covers the rows written after the final multiple of 10000,
            // before the file is finalized.
            throwIfCancelled();
            // very important to flush the parquet file
            attemptedToClosePQWriter = true;
            // Closing finalizes the file. pqWriter is then cleared so that finally does not close
            // it again.
            pqWriter.close();
            pqWriter = null;
            long end = System.nanoTime();
            LOGGER.log(String.format("End, Parquet file generated - UUID: %s - elapsed time: %ds",
                    uuid, (end - begin) / ONE_SECOND_IN_NANOS));
            // The descriptor's first elapsed time covers only file generation.
            JSONObject datasetDescriptor = generateDataDescriptor((end - begin), numRows,
                    parquetVersion.getValue(), rowSchema.getNumOfColumns());
            successfulPhases[DatasetBuilderPhase.PARQUET_FILE_GENERATION.getPhaseId()] = true;
            String reportPath = execEnv.getRequestEnvironment().getReportPath();
            // get the data
            File f = new File(filePath);
            fis = FileUtils.openInputStream(f);
            // 2. -> 5. Make the POST call with metadata and data
            if (null == reportPath || reportPath.isEmpty())
                return "";
            // The upload runs inside try while the file still exists. finally deletes the file
            // only after invokeUploadProcess has consumed the stream.
            String reportVersion = invokeUploadProcess(reportPath, metadataField,
                    datasetDescriptor, fis, f.length(), begin);
            LOGGER.log(
                    String.format("End, Dataset Generation Successful - UUID: %s - Total elapsed time: %ds - Parquet File Info: %s",
                            uuid, (System.nanoTime() - begin) / ONE_SECOND_IN_NANOS,
                            datasetDescriptor.toString()));
            return reportVersion;
        }
        catch (Exception e)
        {
            // Lists every phase whose flag is still false, in id order. A failure while creating
            // the output entity gives [Output CM Entity Generation,Uploading Parquet File to CM,
            // and so on through Updating timing info].
            String failingPhases = IntStream.range(0, successfulPhases.length)
                    .sequential()
                    .filter(idx -> !successfulPhases[idx]) // phases that did not succeed
                    .mapToObj(idx -> DatasetBuilderPhase.getPhase(idx)
                            .getPhaseDescription())
                    .collect(Collectors.joining(",", "[", "]"));
            String details = String.format(
                    "UUID: %s - Total elapsed time: %ds - Cancelled: %s - Failing phases: %s - Error Message: %s",
                    uuid, (System.nanoTime() - begin) / ONE_SECOND_IN_NANOS, isCancelled
                            , failingPhases, e.getMessage());
            LOGGER.log(LogLevel.ERROR, String.format("End, Dataset Generation Failed - %s", details));
            // Every exception, including a cancellation, is rethrown wrapped as a dataset creation
            // failure that carries the details string.
            throw new XQERuntimeException(XQEMessageKeys.PDB_FailCreateDataset, e, details);
        }
        finally
        {
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
            ROLAPContext.queryExit((ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment());
            if (null != edgeIterator)
            {
                edgeIterator.release();
            }
            // Closes the writer only when the try block never reached its own close, for example
            // after a write failure or a cancellation.
            if (null != pqWriter && !attemptedToClosePQWriter)
            {
                pqWriter.close();
            }
            IOUtils.closeQuietly(fis);
            // The local file is deleted on every outcome, including after a successful upload or
            // an early "" return. When uuid is set, the generated folder is deleted with it.
            deleteDataset(name);
        }
    }

    /**
     * Tabular path: writes every column of every row and enforces the size limit. It neither
     * publishes nor deletes the file. Exceptions propagate unwrapped after finally has released
     * the iterator and closed the writer.
     */
    @Override
    public void createDataset(ITabularResultSet iResultSet, String name) throws IOException
    {
        ITabularIterator tableIterator = null;
        ParquetWriter<ReadableRecord> pqWriter = null;
        // the parquet file is created in the storage location
        String filePath = Paths.get(storageLocation, name + PARQUET_EXTENSION).toAbsolutePath().toString();
        try
        {
            // process canceling
            execEnv.getCancelManager().addCancelHandler(new ParquetDatasetBuilderCancelHandler());
            Configuration hadoopConf = FlintUtils.getHadoopConfiguration();
            Path hadoopPath = new Path(filePath);
            // Here the schema position equals the column index, so rows are converted directly,
            // without filtering.
            tableIterator = iResultSet.getTabularIterator();
            IRowsetInfo rowsetInfo = iResultSet.getTabularRowsetInfo();
            Pair rowSchemaAndOriginalDataTypes = ParquetDatasetBuilder.generateParquetRowSchema(
                    rowsetInfo);
            TabularRowSchema rowSchema = (TabularRowSchema) rowSchemaAndOriginalDataTypes.getFirst();
            @SuppressWarnings("unchecked")
            Map<Integer, DecimalType> column2OriginalDecType = (Map<Integer, DecimalType>) rowSchemaAndOriginalDataTypes.getSecond();

            pqWriter = new DatasetParquetWriterBuilder(hadoopPath, rowSchema)
                    .withParquetVersion(parquetVersion)
                    .withTimeZoneId(
                            parquetVersion != ParquetVersionEnum.LEGACY ? ZoneId.of("UTC") : null)
                    .withConf(hadoopConf).withCompressionCodec(codec).withRowGroupSize(blockSize)
                    .withPageSize(pageSize).withWriterVersion(ParquetProperties.WriterVersion.PARQUET_1_0).build();
            // reusable record written for each row
            ArrayRecord pqRecord = new ArrayRecord(rowSchema.getNumOfColumns());
            // create the record assigner for each column
            DatasetUtilHelper.RecordAssigner[] assigners = new DatasetUtilHelper.RecordAssigner[rowSchema.getNumOfColumns()];
            for (int i = 0; i < assigners.length; ++i)
            {
                ColumnMetadata columnMd = rowSchema.getColumnMetadata(i);
                assigners[i] = DatasetUtilHelper.createRecordAssigner(
                        columnMd, converterOpts.shouldRemoveTrailingSpaces(),
                        converterOpts.getDecimalPolicy(), column2OriginalDecType.get(i));
            }
            long numRows = 0;
            // Iterates until next returns null, casting each returned row to IRow.
            for (IRow row = (IRow) tableIterator.next(); null != row; row = (IRow) tableIterator
                    .next())
            {
                ++numRows;
                // convert the row as a parquet record
                DatasetUtilHelper.convertRowToRecord(numRows, pqRecord, row, assigners);
                pqWriter.write(pqRecord);
                if (numRows == nextCheckRowCount)
                {
                    // the user may cancel the process
                    nextCheckRowCount += CHECK_ROW_INTERVAL;
                    throwIfCancelled();
                    // The size is read only at check points, so up to 10000 rows can be written
                    // past the limit before it is noticed. With a 100 MB limit, that is
                    // 104,857,600 bytes, the error reports 102400, which is the limit in KB.
                    if (pqWriter.getDataSize() > maxSizeBytes)
                    {
                        throw new XQERuntimeException(
                                XQEMessageKeys.MSR_SnapshotSizeLimitExceeded,
                                maxSizeBytes / 1024);
                    }
                }
            }
            throwIfCancelled();
            // The final size check covers the rows written after the last check point.
            if (pqWriter.getDataSize() > maxSizeBytes)
            {
                throw new XQERuntimeException(XQEMessageKeys.MSR_SnapshotSizeLimitExceeded,
                        maxSizeBytes / 1024);
            }
        }
        finally
        {
            if (null != tableIterator)
            {
                tableIterator.release();
            }
            // very important to flush the parquet file
            if (null != pqWriter)
            {
                // close runs on every outcome, so even after a cancel or a size error a partial
                // file is finalized at filePath.
                pqWriter.close();
            }
        }
    }

    /**
     * Delete the dataset instance. The file will be deleted if it exists, and the storage folder
     * too when it was generated by this builder
     * 
     * @param datasetName name of the dataset to delete
     * @return whether the last deleted file or folder still exists
     */
    @Override
    public boolean deleteDataset(String datasetName)
    {
        // The path is built as in the createDataset methods, from the current storageLocation.
        String filePath = Paths.get(storageLocation, datasetName + PARQUET_EXTENSION).toAbsolutePath().toString();
        File file = new File(filePath);
        // remove the single file
        FileUtils.deleteQuietly(file);
        // The folder as a whole is removed only when this builder generated it, that is when uuid
        // is set. A failure to delete it is ignored.
        if (null != uuid)
        {
            // to remove the uuid folder
            file = new File(storageLocation);
            try
            {
                FileUtils.deleteDirectory(file);
            }
            catch (Exception e)
            {
                // to ensure there is no exception if it can't be deleted
            }
        }
        return file.exists();
    }

    // sets a flag that the builder checks between row writes
    private class ParquetDatasetBuilderCancelHandler implements ICancelable
    {

        ParquetDatasetBuilderCancelHandler()
        {
        }

        /**
         * Only sets the flag. The writing thread notices it at its next check and throws
         * OperationCanceledException.
         */
        @Override
        public void cancel()
        {
            isCancelled = true;
        }

        /**
         * A cancel that names a source is refused with CancelUnsuccessfulException and does not
         * set the flag.
         */
        @Override
        public synchronized void cancel(CancelRequestSourceEnum cancelSource)
        {
            throw new CancelUnsuccessfulException();
        }
    }

    // phases of the dataset generation, used to report which ones failed
    private enum DatasetBuilderPhase
    {
        /**
         * Ids must match the positions used in successfulPhases, 0 to 5 in declaration order, so
         * that an array sized by values().length covers every id.
         */
        PARQUET_FILE_GENERATION(0, "Parquet File Generation"),
        REPORT_VERSION_CM_ENTITY(1, "ReportVersion CM Entity Generation"),
        OUTPUT_CM_ENTITY(2, "Output CM Entity Generation"),
        PARQUET_FILE_UPLOAD(3, "Uploading Parquet File to CM"),
        BASE_SMARTS_MODULES(4, "Base, Smarts module Generation - Sampling Query Execution"),
        UPDATE_TIMINGS(5, "Updating timing info");
        private final int id;
        private final String value;

        private DatasetBuilderPhase(int idx, String description)
        {
            id = idx;
            value = description;
        }

        int getPhaseId()
        {
            return id;
        }

        String getPhaseDescription()
        {
            return value;
        }

        /**
         * Ids outside 0 to values().length - 1 are rejected with IndexOutOfBoundsException.
         * Otherwise a linear scan returns the phase whose id matches.
         */
        static DatasetBuilderPhase getPhase(int phaseId)
        {
            if (phaseId < 0 || phaseId >= DatasetBuilderPhase.values().length)
            {
                throw new IndexOutOfBoundsException(
                        String.format("Phase Id '%d' is out of bounds", phaseId));
            }
            for (DatasetBuilderPhase phase : DatasetBuilderPhase.values())
            {
                if (phaseId == phase.getPhaseId())
                {
                    return phase;
                }
            }
            // should never happen
            return null;
        }
    }
}
