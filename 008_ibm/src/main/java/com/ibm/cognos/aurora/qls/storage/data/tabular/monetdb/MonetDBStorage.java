/*
 * Keeps tabular data in tables of a local MonetDB server, runs SQL over JDBC connections borrowed
 * from the "monetdb" provider's pool, and persists a per-storage XML descriptor file. initialize
 * builds the connection spec from the server's host, port, database and credentials, then writes
 * the descriptor; each later SQL operation borrows a connection with the spec set there. The table
 * hooks it overrides render CREATE TABLE, DROP TABLE, DELETE and COPY INTO statements from table
 * and column descriptors. destroyImpl drops the tables, calls shutdown and deletes the descriptor
 * file. buildPhysicalModel exposes the current tables as a relational model whose identifiers map
 * back to display names.
 */
package com.ibm.cognos.aurora.qls.storage.data.tabular.monetdb;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.EDataSourceType;
import com.ibm.cognos.aurora.api.model.physical.EPhysicalMetadataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.value.DateValue;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.TimeValue;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITabularDataProvider;
import com.ibm.cognos.aurora.api.storage.StorageException;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnConstraint;
import com.ibm.cognos.aurora.api.storage.data.tabular.ColumnType;
import com.ibm.cognos.aurora.api.storage.data.tabular.IBatchRowInsert;
import com.ibm.cognos.aurora.api.storage.data.tabular.IColumnDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITable;
import com.ibm.cognos.aurora.api.storage.data.tabular.ITableDescriptor;
import com.ibm.cognos.aurora.api.storage.data.tabular.SequenceParameters;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.model.ConnectionSpec;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.LocalDataSource;
import com.ibm.cognos.aurora.qls.model.physical.rel.RelModelBuilder;
import com.ibm.cognos.aurora.qls.query.provider.relational.JDBCProviderConnection;
import com.ibm.cognos.aurora.qls.storage.data.tabular.AbstractLocalTabularStorage;
import com.ibm.icu.util.ULocale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Local tabular storage backed by a MonetDB server.
 */
public class MonetDBStorage extends AbstractLocalTabularStorage {

    /**
     * Source of the host, port, database name and credentials placed in the connection spec.
     */
    private final LocalMonetDBServer mLocalServer;
    /**
     * Descriptor path is baseDirPath joined with "<uuid>.xml"; for example "/data/qls" and uuid
     * "abc" give "/data/qls/abc.xml". saveDescriptor writes it, loadDescriptor reads it and
     * destroyImpl deletes it.
     */
    private final String mDescriptorFilePath;

    /**
     * Every SQL statement in this class runs on a connection borrowed from this provider's pool.
     */
    private final ITabularDataProvider mDataProvider;

    private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");

    /**
     * Only stores collaborators and computes the descriptor path; no connection spec exists until
     * initialize runs. The cast throws ClassCastException if the provider registered as "monetdb"
     * is not tabular.
     */
    public MonetDBStorage(IQueryLogicalStorage qls, LocalMonetDBServer localServer, String baseDirPath, String uuid) throws StorageException
    {
        super(qls, uuid);

        mLocalServer = localServer;
        mDescriptorFilePath = FilenameUtils.concat(baseDirPath, uuid + ".xml");

        mDataProvider = (ITabularDataProvider) qls.getProviderManager().getDataProvider("monetdb");
    }

    @Override
    public synchronized void initialize() throws StorageException
    {
        // The pool hands out connections per spec, so these values determine which database every
        // later statement reaches.
        ConnectionSpec connSpec = new ConnectionSpec();

        connSpec.setParameterValue("providerType", "monetdb");
        connSpec.setParameterValue("jdbcConnectionString", buildConnectionString());
        connSpec.setParameterValue("dbName", mLocalServer.getDBName());
        connSpec.setParameterValue("user", mLocalServer.getUserName());
        connSpec.setParameterValue("password", mLocalServer.getPassword());
        connSpec.setParameterValue("localStorageUUID", getUUID());

        setConnectionSpec(connSpec);

        // The descriptor is written as soon as the spec is set; an IO failure is wrapped as
        // StorageException, but the spec stays set.
        try {
            saveDescriptor();
        }
        catch (Exception ex) {
            throw new StorageException(ex);
        }

        if (logger.isDebugEnabled()) {
            String msg = String.format("Initialized MonetDB Storage with UUID %s", getUUID());
            logger.debug(msg, this.getClass().getName() + "::initialize()");
        }
    }

    /**
     * Only logs; it neither stops the server nor touches pooled connections.
     */
    @Override
    public synchronized void shutdown() throws StorageException
    {
        if (logger.isDebugEnabled()) {
            String msg = String.format("Shutdown MonetDB Storage with UUID %s", getUUID());
            logger.debug(msg, this.getClass().getName() + "::initialize()");
        }
    }

    private String buildConnectionString()
    {
        try {
            return new URI(
                "jdbc:monetdb",
                null,
                mLocalServer.getHostName(),
                mLocalServer.getPort(),
                "/" + mLocalServer.getDBName(),
                null,
                null).toString();
        }
        catch (URISyntaxException ex) {
            throw QLSRuntimeException.wrap(ex);
        }
    }

    /**
     * Checking existence first makes dropping a missing table a logged no-op instead of an SQL
     * error. The identifier is double-quoted, so MonetDB matches it case-sensitively.
     */
    @Override
    protected void dropTableImpl(String tableIdent) throws StorageException
    {
        if (logger.isDebugEnabled()) {
            String msg = String.format("Dropping table '%s'", tableIdent);
            logger.debug(msg, this.getClass().getName() + "::dropTableImpl()");
        }

        if (!queryTableExists(tableIdent)) {
            logger.debug("Table does not exist", this.getClass().getName() + "::dropTableImpl()");
            return;
        }

        try {
            // The statement is closed in the inner finally and the connection returned in the
            // outer one, even when executeUpdate throws.
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    String sql = String.format("DROP TABLE \"%s\"", tableIdent);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Execute Update: " + sql, this.getClass().getName() + "::dropTableImpl()");
                    }

                    statement.executeUpdate(sql);
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::dropTableImpl()");
            throw new StorageException(ex);
        }
    }

    /**
     * A table with the same identifier is replaced: the drop and the create are separate
     * statements on separately borrowed connections, so a failed CREATE leaves the old table
     * already dropped.
     */
    @Override
    protected void createTableImpl(ITableDescriptor tableDesc) throws StorageException
    {
        if (logger.isDebugEnabled()) {
            String msg = String.format("Creating table '%s'", tableDesc.getIdentifier());
            logger.debug(msg, this.getClass().getName() + "::createTableImpl()");
        }

        // Clobber the existing table if present
        if (queryTableExists(tableDesc.getIdentifier())) {
            String msg = String.format("Existing table will be clobbered '%s'", tableDesc.getIdentifier());
            logger.warn(msg, this.getClass().getName() + "::createTableImpl()");

            dropTableImpl(tableDesc.getIdentifier());
        }

        try {
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    // Column list, defaults, identity options and key clauses all come from
                    // renderCreateTableStatement.
                    String sql = renderCreateTableStatement(tableDesc);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Execute Update: " + sql, this.getClass().getName() + "::createTableImpl()");
                    }

                    statement.executeUpdate(sql);
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::createTableImpl()");
            throw new StorageException(ex);
        }
    }

    /**
     * Counts rows of the system table "tables" whose name equals the identifier and answers true
     * for any nonzero count. A null identifier is concatenated as the text null and compared as
     * that name.
     */
    @Override
    protected boolean queryTableExists(String tableIdent) throws StorageException
    {
        try {
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    // Escape single quotes so the identifier stays inside the string literal
                    String escapedIdent = null == tableIdent ? null : tableIdent.replace("'", "''");
                    ResultSet rs = statement.executeQuery("SELECT COUNT(name) AS count FROM tables WHERE name='" + escapedIdent + "';");
                    try {
                        // COUNT yields a single row; first() positions on it, and the false branch
                        // covers an empty result.
                        if (rs.first()) {
                            return 0 != rs.getInt(1);
                        }
                        else {
                            return false;
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::queryTableExists()");
            throw new StorageException(ex);
        }
    }

    /**
     * Fixed catalog under which buildPhysicalModel registers every table.
     */
    public String getCatalogName()
    {
        return "aurora_db";
    }

    /**
     * Fixed schema paired with the catalog above in buildPhysicalModel.
     */
    public String getSchemaName()
    {
        return "sys";
    }

    @Override
    public IBatchRowInsert prepareBatchInsert(String tableName) throws StorageException
    {
        // The lookup goes through this storage's table registry, so a name unknown to it fails
        // here even if a database table exists.
        ITable table = getTable(tableName);
        if (null == table) {
            throw new StorageException("Table not found: " + tableName);
        }

        return new MonetDBBatchInsert(mQLS, table);
    }

    /**
     * Loads a CSV file with MonetDB's COPY INTO, which the server reads from the normalized
     * absolute path. Table "T1", file "/tmp/a.csv", separators "," and "\n", encapsulator "\"" and
     * null string "NULL" give: COPY INTO "T1" FROM '/tmp/a.csv' USING DELIMITERS ',', '\n', '"'
     * NULL AS 'NULL';
     */
    @Override
    public void importCSV(String tableName, File csvFile, String fieldSeparator, String recordSeparator,
        String encapsulator, String nullString) throws StorageException
    {
        // A missing file raises the unchecked IllegalArgumentException, while a missing table
        // raises StorageException.
        if (!csvFile.exists()) {
            throw new IllegalArgumentException("CSV file does not exist: " + csvFile.toString());
        }

        ITable table = getTable(tableName);
        if (null == table) {
            throw new StorageException("Table does not exist: " + tableName);
        }

        if (logger.isDebugEnabled()) {
            String msg = String.format("Importing CSV file '%s' into table '%s'", csvFile.getPath(), tableName);
            logger.debug(msg, this.getClass().getName() + "::importCSV()");
        }

        StringBuilder command = new StringBuilder();

        command.append("COPY INTO \"").append(table.getIdentifier()).append("\" FROM '")
            .append(FilenameUtils.normalize(csvFile.getAbsolutePath())).append("' USING DELIMITERS '")
            .append(fieldSeparator).append("', '").append(recordSeparator);
        // Without an encapsulator only the field and record separators are listed.
        if (null != encapsulator) {
            command.append("', '").append(encapsulator);
        }
        // The null string is appended as given; a Java null becomes the text null inside the
        // quotes.
        command.append("' NULL AS '").append(nullString).append("';");

        try {
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    String sql = command.toString();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Execute Update: " + sql, this.getClass().getName() + "::importCSV()");
                    }

                    statement.executeUpdate(sql);
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::importCSV()");
            throw new StorageException(ex);
        }
    }

    /**
     * Same statement as the other overload, prefixed with a record count; recordCount 1000 gives
     * "COPY 1000 RECORDS INTO ..." so the server knows how many records to expect.
     */
    @Override
    public void importCSV(String tableName, long recordCount, File csvFile, String fieldSeparator, String recordSeparator,
        String encapsulator, String nullString) throws StorageException
    {
        if (!csvFile.exists()) {
            throw new IllegalArgumentException("CSV file does not exist: " + csvFile.toString());
        }

        ITable table = getTable(tableName);
        if (null == table) {
            throw new StorageException("Table does not exist: " + tableName);
        }

        if (logger.isDebugEnabled()) {
            String msg = String.format("Importing CSV file '%s' into table '%s'", csvFile.getPath(), tableName);
            logger.debug(msg, this.getClass().getName() + "::importCSV()");
        }

        StringBuilder command = new StringBuilder();

        command.append("COPY ").append(Long.toString(recordCount)).append(" RECORDS INTO \"").append(table.getIdentifier())
            .append("\" FROM '").append(FilenameUtils.normalize(csvFile.getAbsolutePath())).append("' USING DELIMITERS '")
            .append(fieldSeparator).append("', '").append(recordSeparator);
        if (null != encapsulator) {
            command.append("', '").append(encapsulator);
        }
        command.append("' NULL AS '").append(nullString).append("';");

        try {
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    String sql = command.toString();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Execute Update: " + sql, this.getClass().getName() + "::importCSV()");
                    }

                    statement.executeUpdate(sql);
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            // Unlike the other overload, the SQL failure is wrapped without being logged here.
            throw new StorageException(ex);
        }
    }

    /**
     * DELETE removes every row but keeps the table, so its registration and descriptor entry stay
     * in place.
     */
    @Override
    public void clearTable(String tableName) throws StorageException
    {
        ITable table = getTable(tableName);
        if (null == table) {
            throw new StorageException("Table does not exist: " + tableName);
        }

        if (logger.isDebugEnabled()) {
            String msg = String.format("Clearing table '%s'", tableName);
            logger.debug(msg, this.getClass().getName() + "::clearTable()");
        }

        try {
            JDBCProviderConnection conn = (JDBCProviderConnection) mDataProvider.getConnectionPool().borrow(getConnectionSpec());
            try {
                Statement statement = conn.getJDBCConnection().createStatement();
                try {
                    String sql = String.format("DELETE FROM \"%s\"", table.getIdentifier());

                    if (logger.isDebugEnabled()) {
                        logger.debug("Execute Update: " + sql, this.getClass().getName() + "::clearTable()");
                    }

                    statement.executeUpdate(sql);
                }
                finally {
                    statement.close();
                }
            }
            finally {
                conn.returnToPool();
            }
        }
        catch (SQLException ex) {
            throw new StorageException(ex);
        }
    }

    /**
     * Maps the java.sql.Types base code to MonetDB column type text. CHAR and VARCHAR read
     * params[0] as length, DECIMAL reads params[0] as precision and params[1] as scale, so params
     * {10, 2} give "DECIMAL(10, 2)". The %d format needs integral params. Codes not listed, such
     * as BLOB, raise QLSRuntimeException.
     */
    private String convertToSQLType(ColumnType columnType)
    {
        switch (columnType.getBaseType()) {
            case Types.TINYINT:
                return "TINYINT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.CHAR:
                return String.format("CHAR(%d)", columnType.getParams()[0]);
            case Types.DECIMAL:
                return String.format("DECIMAL(%d, %d)", columnType.getParams()[0], columnType.getParams()[1]);
            case Types.INTEGER:
                return "INT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.FLOAT:
                return "FLOAT";
            case Types.REAL:
                return "REAL";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.VARCHAR:
                return String.format("VARCHAR(%d)", columnType.getParams()[0]);
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                // With params, params[0] is the precision and params[1] a time-zone flag, so a
                // non-empty array needs two entries; only Boolean.TRUE adds the zone, so {3, true}
                // gives "TIME(3) WITH TIME ZONE" and false or null gives "TIME(3)".
                if (0 == columnType.getParams().length) {
                    return "TIME";
                }
                else {
                    if (Boolean.TRUE.equals(columnType.getParams()[1])) {
                        return String.format("TIME(%d) WITH TIME ZONE", columnType.getParams()[0]);
                    }
                    else {
                        return String.format("TIME(%d)", columnType.getParams()[0]);
                    }
                }
            // Same rule as TIME: {6, false} gives "TIMESTAMP(6)" and {6, true} gives "TIMESTAMP(6)
            // WITH TIME ZONE".
            case Types.TIMESTAMP:
                if (0 == columnType.getParams().length) {
                    return "TIMESTAMP";
                }
                else {
                    if (Boolean.TRUE.equals(columnType.getParams()[1])) {
                        return String.format("TIMESTAMP(%d) WITH TIME ZONE", columnType.getParams()[0]);
                    }
                    else {
                        return String.format("TIMESTAMP(%d)", columnType.getParams()[0]);
                    }
                }
            case Types.CLOB:
                return "CLOB";
            default:
                throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam, "Unsupported ColumnType: " + columnType);
        }
    }

    /**
     * The nested finally blocks make shutdown and descriptor deletion run even if listing the
     * tables throws. A failure dropping one table is logged and skipped, so the remaining tables
     * are still dropped.
     */
    @Override
    protected void destroyImpl() throws StorageException
    {
        // Drop all the tables then shutdown the instance
        try {
            for (ITable t : getTables()) {
                try {
                    t.drop();
                }
                catch (Exception ex) {
                    logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::destroyImpl()", ex);
                }
            }
        }
        finally {
            try {
                shutdown();
            }
            finally {
                // If forceDelete fails, the file is scheduled for deletion when the JVM exits
                // instead of failing destroy.
                File descriptorFile = new File(mDescriptorFilePath);
                try {
                    if (descriptorFile.exists()) {
                        FileUtils.forceDelete(descriptorFile);
                    }
                }
                catch (IOException ex) {
                    logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::destroyImpl()", ex);
                    descriptorFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Registers each table under the fixed catalog and schema by identifier, then adds
     * substitutions that map table and column identifiers to their display names. The data source
     * is relational and carries this storage's UUID.
     */
    public IPhysicalModel buildPhysicalModel(String dataSourceName, ULocale modelLocale)
    {
        LocalDataSource ds = new LocalDataSource(getQLS(), EDataSourceType.RELATIONAL, dataSourceName, getUUID());
        
        RelModelBuilder modelBuilder = new RelModelBuilder();
        modelBuilder.setDataSource(ds);
        modelBuilder.setLocale(modelLocale);
        modelBuilder.setQLS(getQLS());

        for (ITable table : getTables()) {
            ITableDescriptor tableDesc = table.getDescriptor();
            
            modelBuilder.addTable(getCatalogName(), getSchemaName(), tableDesc.getIdentifier());
            modelBuilder.addInternalNameSubstitution(EPhysicalMetadataType.REL_TABLE, tableDesc.getIdentifier(), tableDesc.getName());

            for (IColumnDescriptor colDesc : tableDesc.getColumns()) {
                modelBuilder.addInternalNameSubstitution(EPhysicalMetadataType.REL_COLUMN,
                    colDesc.getIdentifier(), colDesc.getName());
            }
        }

        return modelBuilder.build();
    }

    @Override
    public String formatValueForCSV(IValue value)
    {
        // Null values are passed on as null
        if (null == value || value.isNull()) {
            return null;
        }

        // Temporal values go through MonetDBDateFormat; any other type uses its plain string form.
        // The casts rely on a value's base type matching its class.
        switch (value.getType().getBaseType()) {
            case TIMESTAMP:
                return MonetDBDateFormat.formatTimestamp((TimestampValue)value);
            case TIME:
                return MonetDBDateFormat.formatTime((TimeValue)value);
            case DATE:
                return MonetDBDateFormat.formatDate((DateValue)value);
            default:
                return value.stringValue();
        }
    }

    /**
     * The descriptor tables are rebuilt from the XML file; a missing file makes openInputStream
     * throw IOException, and the stream is closed even when parsing fails.
     */
    @Override
    protected void loadDescriptor() throws IOException, DocumentException
    {
        File descriptorFile = new File(mDescriptorFilePath);
        InputStream inputStream = FileUtils.openInputStream(descriptorFile);
        try {
            SAXReader reader = new SAXReader();
            Document doc = reader.read(inputStream);
            decodeDescriptorDocument(doc);
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * Overwrites the descriptor file with pretty-printed XML; FileUtils.openOutputStream creates
     * missing parent directories.
     */
    @Override
    protected void saveDescriptor() throws IOException
    {
        Document doc = encodeDescriptorDocument();

        OutputFormat format = OutputFormat.createPrettyPrint();
        File descriptorFile = new File(mDescriptorFilePath);
        OutputStream outputStream = FileUtils.openOutputStream(descriptorFile);
        try {
            XMLWriter writer = new XMLWriter(outputStream, format);
            writer.write(doc);
            // Flushing before close pushes the writer's buffered XML into the file stream.
            writer.flush();
        }
        finally {
            outputStream.close();
        }
    }

    /**
     * The document holds a monetDbStorage root with a uuid child, followed by whatever
     * encodeDescriptorTables adds.
     */
    private Document encodeDescriptorDocument()
    {
        Document doc = DocumentFactory.getInstance().createDocument("UTF8");
        Element rootElem = doc.addElement("monetDbStorage");

        rootElem.addElement("uuid").setText(getUUID());

        encodeDescriptorTables(rootElem);

        return doc;
    }

    /**
     * Only the tables are decoded; the uuid element is not read back, since the UUID comes from
     * the constructor.
     */
    private void decodeDescriptorDocument(Document doc)
    {
        Element rootElem = doc.getRootElement();

        decodeDescriptorTables(rootElem);
    }

    /**
     * Columns are joined with ", " using the firstElement flag, then key clauses follow, each
     * starting with ", ". Columns a INT and b VARCHAR(20) with primary key a give: CREATE TABLE
     * "T" ("a" INT, "b" VARCHAR(20), PRIMARY KEY ("a")).
     */
    private String renderCreateTableStatement(ITableDescriptor tableDesc)
    {
        StringBuilder sb = new StringBuilder();
        boolean firstElement = true;

        sb.append("CREATE TABLE \"").append(tableDesc.getIdentifier()).append("\" (");

        for (IColumnDescriptor c : tableDesc.getColumns()) {
            if (firstElement) {
                firstElement = false;
            }
            else {
                sb.append(", ");
            }

            appendTableElement(sb, c);
        }

        // Each key clause is emitted only when its array is non-null and non-empty.
        String[] primaryKeyColumns = tableDesc.getPrimaryKeyColumns();
        String[] uniqueColumns = tableDesc.getUniqueColumns();

        if (primaryKeyColumns != null && primaryKeyColumns.length > 0) {
            appendPrimaryKeyColumns(sb, tableDesc, primaryKeyColumns);
        }

        if (uniqueColumns != null && uniqueColumns.length > 0) {
            appendUniqueColumns(sb, tableDesc, uniqueColumns);
        }

        sb.append(')');

        return sb.toString();
    }

    private void appendTableElement(StringBuilder sb, IColumnDescriptor columnDesc)
    {
        // Column definition: "<name>" <data type> [ <default> ] [ <constraint> ]*
        sb.append("\"").append(columnDesc.getIdentifier()).append("\" ").append(convertToSQLType(columnDesc.getType()));

        // AUTO_INCREMENT wins: a column flagged for both gets no identity clause.
        if (columnDesc.isAutoIncrement()) {
            sb.append(" AUTO_INCREMENT");
        }
        else if (columnDesc.isGenerateAsIdentity()) {
            SequenceParameters identParams = columnDesc.getIdentityParameters();

            sb.append(" GENERATED ALWAYS AS IDENTITY ");

            // Each sequence option appears only when its field is non-null; start 1 and increment
            // 1 give " GENERATED ALWAYS AS IDENTITY ( START WITH 1 INCREMENT BY 1)". Null
            // parameters leave the bare identity clause.
            if (null != identParams) {
                sb.append('(');
                if (null != identParams.mStartWith) {
                    sb.append(" START WITH ").append(identParams.mStartWith.toString());
                }
                if (null != identParams.mIncrementBy) {
                    sb.append(" INCREMENT BY ").append(identParams.mIncrementBy.toString());
                }
                if (null != identParams.mMinValue) {
                    sb.append(" MINVALUE ").append(identParams.mMinValue.toString());
                }
                if (null != identParams.mMaxValue) {
                    sb.append(" MAXVALUE ").append(identParams.mMaxValue.toString());
                }
                if (null != identParams.mCache) {
                    sb.append(" CACHE ").append(identParams.mCache.toString());
                }
                // A null cycle flag emits neither CYCLE nor NOCYCLE.
                if (null != identParams.mCycle) {
                    if (identParams.mCycle.booleanValue()) {
                        sb.append(" CYCLE ");
                    }
                    else {
                        sb.append(" NOCYCLE ");
                    }
                }
                sb.append(')');
            }
        }

        // The default is written by appendLiteral, which quotes it only for string column types.
        if (null != columnDesc.getDefaultValue()) {
            sb.append(" DEFAULT ");
            appendLiteral(sb, columnDesc.getDefaultValue(), columnDesc.getType());
        }

        // Constraints follow in list order, each rendered by its own toSQL and preceded by a
        // space.
        if (null != columnDesc.getConstraints()) {
            for (ColumnConstraint c : columnDesc.getConstraints()) {
                sb.append(" ").append(c.toSQL());
            }
        }
    }

    /**
     * The names are column names, resolved to identifiers through the table descriptor; names
     * {"Order ID"} whose column identifier is "c1" give ", PRIMARY KEY ("c1")".
     */
    private static void appendPrimaryKeyColumns(StringBuilder sb, ITableDescriptor tableDesc, String[] columnNames)
    {
        boolean firstElement = true;
        sb.append(", PRIMARY KEY (");
        for (String c : columnNames) {
            String ident = tableDesc.getColumn(c).getIdentifier();

            if (firstElement) {
                firstElement = false;
            }
            else {
                sb.append(", ");
            }

            sb.append('\"').append(ident).append('\"');
        }
        sb.append(')');
    }

    /**
     * All listed columns form one table-level UNIQUE constraint on their combination, not one
     * constraint per column.
     */
    private static void appendUniqueColumns(StringBuilder sb, ITableDescriptor tableDesc, String[] columnNames)
    {
        boolean firstElement = true;
        sb.append(", UNIQUE (");
        for (String c : columnNames) {
            String ident = tableDesc.getColumn(c).getIdentifier();

            if (firstElement) {
                firstElement = false;
            }
            else {
                sb.append(", ");
            }

            sb.append('\"').append(ident).append('\"');
        }
        sb.append(')');
    }

    /**
     * A null value becomes unquoted SQL null; a string-typed value is wrapped in single quotes,
     * and any other value is written raw, so 42 gives 42 and abc gives 'abc'.
     */
    private static void appendLiteral(StringBuilder sb, Object value, ColumnType dataType)
    {
        if (null == value) {
            sb.append("null");
            return;
        }

        boolean quoteIt = dataType.isString();

        if (quoteIt) {
            sb.append('\'');
        }

        sb.append(value.toString());

        if (quoteIt) {
            sb.append('\'');
        }
    }
}
