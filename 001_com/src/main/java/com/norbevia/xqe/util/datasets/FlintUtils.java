package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

import org.apache.hadoop.conf.Configuration;

/**
 * Holds utility methods for Flint related activities. CA data types are
 * translated in methods of this class that are used to write Parquet data for
 * Flint. Runtime Flint server connection string ('tag') formatting is done
 * inside this class. This class also holds utility methods for interacting with
 * Flint's datasets.
 */
@SuppressWarnings({"nls"})
public abstract class FlintUtils
{
    // The formatter for the store id part of the hard link name
    public static final String HARD_LINK_FORMATTER = "_hl%02d";

    // The formatter for the store id part of the copy file name
    public static final String COPY_FILE_FORMATTER = "_cp%02d";

    // Regex for the pattern of file names that have a hard link store id part
    // Need to always update this accordingly if the HARD_LINK_FORMATTER
    // constant is updated
    public static final Pattern HARD_LINK_PATTERN = Pattern.compile("(.*)(_hl)([0-9]+)(\\.)(parquet|data)");

    // Regex for the pattern of file names that have a copy file name store id
    // part
    // Need to always update this accordingly if the COPY_FILE_FORMATTER
    // constant is updated
    public static final Pattern COPY_FILE_PATTERN = Pattern.compile("(.*)(_cp)([0-9]+)(\\.)(parquet|data)");

    public static final char DOT_CHAR = '.';

    // Lengths of a drive prefix: TWO for "C:" and THREE for "/C:".
    private static final int TWO = 2;
    private static final int THREE = 3;

    private static final String SLASH_STR = "/";
    private static final char SLASH_CHAR = SLASH_STR.charAt(0);
    private static final String ESCAPED_SLASH_STR = "//";
    private static final String UNDERSCORE = "_";
    private static final String BACKTICK = "`";

    public static final String JSON_ISTIME_TRUE = "{\"isTime\":true}";

    private static final String INVALID_FLINT_TYPE_MSG = "Invalid CA to FLINT data type conversion.";
    private static final String NULL_EMPTY_FLINT_CONN_STR_MSG = "The connection string cannot be null or an empty string.";
    private static final String INVALID_FLINT_CONN_STR_FORMATTER_MSG = "The provided flint connection string is illegal: %s.";

    // 'Tag' formatter for Flint server: host and port
    public static final String FLINT_CONNECTION_STR_FORMATTER = ";LOCAL;FLINT;URL=thrift://%s:%d";

    // Max allowed Port Number
    public static final int MAX_PORT_NUMBER = 65535;

    // prefix for dataset names
    public static final String FLINT_DATASET_NAME_PREFIX = "ft";

    // Whether it is Windows platform.
    private static final boolean IS_WINDOWS = System.getProperty("os.name").contains("indows");

    // Regex for windows drive letter.
    private static final Pattern HAS_DRIVE_LETTER_SPECIFIER = Pattern.compile("^/?[a-zA-Z]:");

    // Regex for validation for Flint's connection string used while creating
    // data sets.
    private static final Pattern VALID_FLINT_CONN_STR = Pattern.compile("^;LOCAL;FLINT;URL=thrift://(.+):(\\d+)");

    // scheme 'file' must match Hadoop's expectation
    private static final String FILE_SCHEME = "file";

    //scheme 'efile' is use for encrypted data files.
    private static final String EFILE_SCHEME = "efile";

    // default logical data source name for Flint server
    private static final String DEFAULT_LOGICAL_DS_NAME = "__flint__";

    // default timeout interval for a Flint query in seconds
    private static final int DEFAULT_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE = (int) TimeUnit.MINUTES.toSeconds(5);

    // Max timeout interval for a Flint query in seconds
    private static final int MAX_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE = (int) TimeUnit.HOURS.toSeconds(1);


    // Built once when the class loads and used as the base for every configuration handed out.
    private static final Configuration DEFAULT_HADOOP_CONF = createDefaultHadoopConfiguration();

    private FlintUtils() {
    }

    // Returns a new configuration copied from the shared default, so callers can change settings
    // without touching the default.
    public static Configuration getHadoopConfiguration() {
          return new Configuration(DEFAULT_HADOOP_CONF);
    }

    /**
     * Construct the proper connection string to be sent to Flint.
     *
     * @param host       host name that Flint server is running on
     * @param port       port where Flint is listening for connections
     * @return Connection string to be passed to Flint's connect() method
     */
    public static String constructConnectionString(String host, int port) {
        if ((null == host) || host.isEmpty()) {
            throw new IllegalArgumentException("host must be non-null and non-empty");
        }
        // Only ports 1 to 65535 are accepted, so port 0 and negative values are rejected.
        if ((port < 1) || (port > MAX_PORT_NUMBER)) {
            throw new IllegalArgumentException("port must be > 0 and <= " + MAX_PORT_NUMBER);
        }

        return String.format(FLINT_CONNECTION_STR_FORMATTER, host, port);
    }

    /**
     * Get the host from Flint's connection string.
     *
     * @param connString Flint's connection string
     * @return String Host
     */
    public static String getHostFromFlintConnectionString(String connString) {

        if (connString == null || connString.isEmpty()) {
            throw new IllegalArgumentException(NULL_EMPTY_FLINT_CONN_STR_MSG);
        }
        Matcher matcher = VALID_FLINT_CONN_STR.matcher(connString.trim());
        if (matcher.matches()) {
            // group(1) contains the 'host'.
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException(String.format(INVALID_FLINT_CONN_STR_FORMATTER_MSG, connString));
        }
    }

    // Uses the same pattern as the host lookup. The port is not range-checked here, and digits too
    // large for an int make Integer.valueOf throw NumberFormatException.
    public static int getPortFromFlintConnectionString(String connString) {

        if (connString == null || connString.isEmpty()) {
            throw new IllegalArgumentException(NULL_EMPTY_FLINT_CONN_STR_MSG);
        }
        Matcher matcher = VALID_FLINT_CONN_STR.matcher(connString.trim());
        if (matcher.matches()) {
            // group(2) contains the 'port'.
            return Integer.valueOf(matcher.group(2));
        } else {
            throw new IllegalArgumentException(String.format(INVALID_FLINT_CONN_STR_FORMATTER_MSG, connString));
        }
    }

    /**
     * Generates a Flint dataset name. Starts with the dataset name prefix
     * followed by the store id. If a logical name is given, appends an
     * underscore and the logical name and encloses the whole name in
     * backticks. Finally it replaces any occurrences of the '.' char and of
     * whitespace with underscores.
     *
     * @param id          Store ID for this run ID.
     * @param logicalName The logical name of this source.
     * @return The Flint dataset name
     */
    public static String generateFlintDatasetName(final String id, final String logicalName) {
        // For example, id "42" with logical name "sales.q 1" gives "`ft42_sales_q_1`", and with a
        // null logical name it gives "ft42". Dots and whitespace in the id are replaced as well.
        StringBuilder result = new StringBuilder(FLINT_DATASET_NAME_PREFIX);
        result.append(id);
        if (null != logicalName) {
            result.insert(0, BACKTICK);
            result.append(UNDERSCORE);
            result.append(logicalName);
            result.append(BACKTICK);
        }
        // Replace dots and spaces with underscores
        return result.toString().replaceAll("\\.", "_").replaceAll("\\s+", "_");
    }

    public static String getLogicalDSName() {
        String logicalDSName = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE)
                .getStringProperty("queryExecution.flintServer.logicalDataSourceName[@value]",
                        DEFAULT_LOGICAL_DS_NAME);

        // A configured but empty value falls back to the default name.
        if (StringUtils.isEmpty(logicalDSName)) {
            logicalDSName = DEFAULT_LOGICAL_DS_NAME;
        }

        return logicalDSName;
    }

    // A missing, unparsable, zero, negative or over-one-hour value gives the default of 300
    // seconds. The largest accepted value is 3600.
    public static int getQueryTimeoutInterval() {
        int queryTimeoutInterval = DEFAULT_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE;
        try {
            String queryTimeoutIntervalInput = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE)
                    .getStringProperty("queryExecution.flintServer.queryTimeoutInterval[@value]", "");
            queryTimeoutInterval = Integer.parseInt(queryTimeoutIntervalInput);
        } catch (Exception e) {
            queryTimeoutInterval = DEFAULT_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE;
        }

        if ((queryTimeoutInterval <= 0) || (queryTimeoutInterval > MAX_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE)) {
            queryTimeoutInterval = DEFAULT_FLINT_QUERY_TIMEOUT_INTERVAL_VALUE;
        }

        return queryTimeoutInterval;
    }

    /**
     * Generates an optimized (in terms of storage type) Flint Schema using the
     * provided RowType.
     *
     * @param pqSchema the Parquet Schema (i.e. {@link MessageType}
     * @param xqeRowType the XQE schema
     * @param dateColIdxs DATEs column indices
     * @param timestampColIdxs TIMESTAMP column indices
     *
     * @return An optimized (in terms of storage type) Flint Schema object.
     * @throws XQERuntimeException if a column has a data type that cannot be converted
     */
    public static Schema generateFlintSchema(final MessageType pqSchema, final RowType xqeRowType,
                                             final ArrayListInt dateColIdxs, final ArrayListInt timestampColIdxs) {
        Schema schema = new Schema();

        for (int index = 0; index < pqSchema.getFieldCount(); ++index) {
            Type field = pqSchema.getType(index);
            String fieldName = field.getName();
            // A column is nullable unless Parquet marks it REQUIRED.
            boolean isNullable = !field.isRepetition(Type.Repetition.REQUIRED);
            // Assumes the Parquet field at a position matches the row type field at the same
            // position.
            IDataType dataType = xqeRowType.getFieldDataType(index);
            DataType flintDataType = null;
            String flintMetadata = null;

            // CCL type codes
            switch (dataType.getCCLTypeCode()) {
                // Any type code not listed here throws. The date and timestamp branches also
                // record the column position in the index lists, when those lists are given, for
                // use by convertPQRowToFlintRow.
                case DataTypeCode.CCLDTYPEINT8:
                case DataTypeCode.CCLDTYPEINT16:
                    flintDataType = DataType.SHORT;
                    break;
                case DataTypeCode.CCLDTYPEINT32:
                    flintDataType = DataType.INT;
                    break;
                case DataTypeCode.CCLDTYPEINT64:
                    flintDataType = DataType.LONG;
                    break;
                case DataTypeCode.CCLDTYPEFLOAT:
                    flintDataType = DataType.FLOAT;
                    break;
                case DataTypeCode.CCLDTYPEDOUBLE:
                    flintDataType = DataType.DOUBLE;
                    break;
                case DataTypeCode.CCLDTYPEDECIMAL:
                    flintDataType = DataType.DECIMAL;
                    break;
                case DataTypeCode.CCLDTYPEBINARY:
                    flintDataType = DataType.BINARY;
                    break;
                case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
                case DataTypeCode.CCLDTYPENCHAR:
                case DataTypeCode.CCLDTYPENVARCHAR:
                    flintDataType = DataType.STRING;
                    break;
                case DataTypeCode.CCLDTYPEBOOLEAN:
                    flintDataType = DataType.BOOLEAN;
                    break;
                // These two codes become TIMESTAMP with the isTime metadata. The next pair becomes
                // TIMESTAMP without it.
                case DataTypeCode.CCLDTYPETIMETZ:
                case DataTypeCode.CCLDTYPETIME2:
                    if (timestampColIdxs != null) {
                        timestampColIdxs.add(index);
                    }
                    flintDataType = DataType.TIMESTAMP;
                    flintMetadata = FlintUtils.JSON_ISTIME_TRUE;
                    break;
                case DataTypeCode.CCLDTYPETIMESTAMPTZ:
                case DataTypeCode.CCLDTYPETIMESTAMP2:
                    if (timestampColIdxs != null) {
                        timestampColIdxs.add(index);
                    }
                    flintDataType = DataType.TIMESTAMP;
                    break;
                case DataTypeCode.CCLDTYPEDATE2:
                    if (dateColIdxs != null) {
                        dateColIdxs.add(index);
                    }
                    flintDataType = DataType.DATE;
                    break;
                default:
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            INVALID_FLINT_TYPE_MSG);
            }

            SchemaField schemaField = new SchemaField(fieldName, flintDataType, isNullable);
            // Metadata stays null for every type except the first timestamp pair.
            schemaField.setMetadata(flintMetadata);
            // Precision and scale are set only for DECIMAL columns.
            if (flintDataType == DataType.DECIMAL) {
                schemaField.setPrecision(dataType.getPrecision());
                schemaField.setScale(dataType.getScale());
            }
            schema.addToFields(schemaField);
        }
        return schema;
    }

    /**
     * Convert row of values read by Parquet to the values understood by Flint.
     * Parameter pqRow will be modified directly, values for DATEs and TIMESTAMPs
     * will be converted and replaced in pqRow.
     *
     * @param pqRow    the row read from Parquet, it will updated directly
     * @param dateColIdxs DATEs column indices
     * @param timestampColIdxs TIMESTAMP column indices
     */
    public static void convertPQRowToFlintRow(Object[] pqRow, ArrayListInt dateColIdxs,
                                              ArrayListInt timestampColIdxs) {
        // Unlike generateFlintSchema, both lists must be non-null here. Date columns must hold a
        // Long of epoch milliseconds. A null cell is left as it is.
        for(int i=0; i<dateColIdxs.size(); ++i) {
            int index = dateColIdxs.get(i);
            Long msDate = (Long) pqRow[index];
            if (msDate != null) {
                Date dateValue = new Date(msDate);
                pqRow[index] = dateValue;
            }
        }

        for(int i=0; i<timestampColIdxs.size(); ++i) {
            int index = timestampColIdxs.get(i);
            TimestampColumnVector.UnixTimestamp uxTimestamp = (TimestampColumnVector.UnixTimestamp) pqRow[index];
            if (uxTimestamp != null) {
                // setTime must come before setNanos, because setNanos replaces the whole
                // fractional second that setTime derived from the milliseconds. The nanoseconds
                // value must be between 0 and 999999999, or setNanos throws
                // IllegalArgumentException.
                Timestamp tsValue = new Timestamp(0);
                tsValue.setTime(uxTimestamp.milliseconds);
                // Compensate for milliseconds using nanoseconds
                tsValue.setNanos(uxTimestamp.nanoseconds);
                pqRow[index] = tsValue;
            }
        }
    }

    /**
     * Returns the unencrypted dataset Hadoop URI destination
     * @param pathAsString the dataset path
     * @return the string representation of the URI from the specified path
     */
    public static String getUnencryptedHadoopURIString(String pathAsString) {
        // A relative path is resolved against the working directory, and "." and ".." parts are
        // collapsed.
        Path path = Paths.get(pathAsString).toAbsolutePath().normalize();
        return generateHadoopURIString(FILE_SCHEME, null, path.toString(), null);
    }

    /**
     * Returns the encrypted dataset Hadoop URI destination
     * @param pathAsString the dataset path
     * @return the string representation of the URI from the specified path
     */
    public static String getEncryptedHadoopURIString(String pathAsString) {
        Path path = Paths.get(pathAsString).toAbsolutePath().normalize();
        return generateHadoopURIString(EFILE_SCHEME, null, path.toString(), null);
    }

    private static Configuration createDefaultHadoopConfiguration()
    {
        Configuration hadoopConf = new Configuration();
        // Makes the "file" scheme use the raw local file system.
        hadoopConf.set("fs.file.impl", "org.apache.hadoop.fs.RawLocalFileSystem");
        // Makes the configuration load its resources now, so copies start from loaded properties.
        hadoopConf.size();
        return hadoopConf;

    }

    private static String generateHadoopURIString(String scheme, String authority, String path, String fragment) {
        try {
            // On Windows, a drive path such as "C:/x" gets a leading slash so that URI reads it as
            // a path and not as a scheme. Elsewhere a relative path gets "./" in front.
            if (hasWindowsDrive(path) && path.charAt(0) != SLASH_CHAR)
                path = SLASH_STR + path;
            // URI requires a path starts with a '/' or is null on Linux, add leading dot to make URI happy
            if (!IS_WINDOWS && path.charAt(0) != SLASH_CHAR)
                path = "./" + path;
            // The query part is always null.
            URI uri = new URI(scheme, authority, normalizePath(scheme, path), null, fragment).normalize();
            StringBuilder buffer = new StringBuilder();
            if (uri.getScheme() != null) {
                buffer.append(uri.getScheme()).append(":");
            }
            if (uri.getAuthority() != null) {
                buffer.append(ESCAPED_SLASH_STR).append(uri.getAuthority());
            }
            // The leading slash before a drive is removed only when there is no scheme and no
            // authority. With the file scheme the result stays in a form such as "file:/C:/data".
            if (uri.getPath() != null) {
                path = uri.getPath();
                // remove start '/' for Windows driver if specified
                if (path.indexOf(SLASH_CHAR) == 0 && hasWindowsDrive(path) &&
                        uri.getScheme() == null && uri.getAuthority() == null) {
                    path = path.substring(1);
                }
                buffer.append(path);
            }
            if (uri.getFragment() != null) {
                buffer.append("#").append(uri.getFragment());
            }
            return buffer.toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Normalize the path component of a URI. Collapses double slashes, converts
     * Windows backslashes for file paths and removes a trailing slash.
     * @param scheme the URI scheme
     * @param path the raw path
     * @return Normalized path from a raw URI
     */
    private static String normalizePath(String scheme, String path) {
        // collapse double slashes
        path = StringUtils.replace(path, ESCAPED_SLASH_STR, SLASH_STR);
        if (IS_WINDOWS) {
            // uri.normalize() not handle Windows '\'
            // don't do the conversion if the URI is not from file namespace
            if (hasWindowsDrive(path) || scheme == null || scheme.isEmpty() || scheme.equals(FILE_SCHEME)) {
                path = StringUtils.replace(path, "\\", SLASH_STR);
            }
        }
        // A trailing slash is dropped unless it is the root. For example, "/" and "/C:/" stay the
        // same, while "/a/" becomes "/a".
        if (path.length() > startPositionWithoutWindowsDrive(path) + 1 && path.endsWith(SLASH_STR)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    // Returns how many leading characters make up the drive prefix, and 0 when there is none.
    private static int startPositionWithoutWindowsDrive(String path) {
        if (hasWindowsDrive(path)) {
            return path.charAt(0) == SLASH_CHAR ? THREE : TWO;
        } else {
            return 0;
        }
    }

    private static boolean hasWindowsDrive(String path) {
        // Always false on platforms other than Windows.
        return (IS_WINDOWS && (HAS_DRIVE_LETTER_SPECIFIER.matcher(path).find()));
    }
}
