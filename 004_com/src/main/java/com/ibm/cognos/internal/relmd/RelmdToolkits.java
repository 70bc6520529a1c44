package com.ibm.cognos.internal.relmd;
import com.norbevia.xqe.data.providers.secbridge.relmd.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.relmd.ImpersonatorFactory;
import com.norbevia.xqe.data.providers.secbridge.relmd.LocaleConverter;
import com.ibm.cognos.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.dataSource.RelmdConnectionFactory;
import com.ibm.cognos.internal.relmd.metadata._tools.columnConversion.SqlColumnConversion;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.CompositeModelObjectHandler;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ColumnsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.DatabaseImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ForeignKeysImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.FunctionRoutineArgumentsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.IndexesImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.RoutineArgumentsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.RoutinesImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SynonymsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.TableParametersImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.UniqueKeysImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.ImportResultContentHandler;
import com.ibm.cognos.internal.relmd.session.query.functions.DefaultSchemaImportElem;
import com.ibm.cognos.internal.relmd.vendor.connection.DataSourceElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlReader;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.DatabaseImport;
import com.ibm.cognos.relmd.metadata.import_.functions.DefaultSchemaImport;
import com.ibm.cognos.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.cognos.relmd.metadata.import_.functions.FunctionRoutineArgumentsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.cognos.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.RoutinesImport;
import com.ibm.cognos.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.cognos.relmd.metadata.import_.functions.TableParametersImport;
import com.ibm.cognos.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.cognos.relmd.metadata.import_.results.ImportMetadataResultHandler;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

/**
 * Implements relmd toolkit interfaces.
 */
public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit,
        MetadataBrowseToolkit, MetadataSqlColumnConversionToolkit, MetadataObjectSelectionsToolkit,
        MetadataObjectPathsToolkit, XmlApiToolkit, MetadataSourceToolkit, VendorToolkit, VendorAccessToolkit,
        VendorConnectionToolkit, SessionToolkit, SessionQueryToolkit, SessionAccessToolkit, VendorAccessSqlToolkit
{
    private static final String CONFIGURATION_RELMD = "src/main/resources/etc/configuration/relmd/";
    private static final String INTEGRATED_SECURITY = "integratedSecurity=true";
    /**
     * This maps FM data type names to CCL data type names, keyed and valued by the enums'
     * toString() forms. It is filled once in the static initializer below. Several FM types share
     * a target: unsupported maps to unknown, all three character types map to string, and float32
     * maps to float_ while float64 maps to double_. The map is mutable and not synchronized, so it
     * is only safe for concurrent reads if nothing writes to it after class initialization.
     */
    private static Map<String, String> m_fmToCCLDataTypeMap = new HashMap<>();
    private static final String DRIVER_BLACKLISTED = "Driver (%s) version %s blacklisted as specified by %s.";
    private static final String COMMAND_BLOCK_FAILED = "SQL Command block (%s) failed with SQL state %s, error code %d, and error text %s";
    private static final String COMMAND_BLOCK_STARTED = "SQL Command block (%s) started";
    private static final String TRUE = "TRUE";
    private static final String BACKSLASH = "\\";
    private static final String ATCHAR = "@";
    private static final String OIDC_NAMESPACE = "oidc.namespace";
    private static final String OIDC_ATOKEN = "oidc.atoken";
    private static final String OIDC_IDTOKEN = "oidc.idtoken";
    static
    {
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.unknown.toString(),
                                 SqlColumnConversion.CCLDataType.unknown.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.unsupported.toString(),
                                 SqlColumnConversion.CCLDataType.unknown.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.character.toString(),
                                 SqlColumnConversion.CCLDataType.string.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.characterLength16.toString(),
                                 SqlColumnConversion.CCLDataType.string.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.characterLength32.toString(),
                                 SqlColumnConversion.CCLDataType.string.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.int16.toString(),
                                 SqlColumnConversion.CCLDataType.int16.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.int32.toString(),
                                 SqlColumnConversion.CCLDataType.int32.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.int64.toString(),
                                 SqlColumnConversion.CCLDataType.int64.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.decimal.toString(),
                                 SqlColumnConversion.CCLDataType.decimal.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float_.toString(),
                                 SqlColumnConversion.CCLDataType.float_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float32.toString(),
                                 SqlColumnConversion.CCLDataType.float_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float64.toString(),
                                 SqlColumnConversion.CCLDataType.double_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.binary.toString(),
                                 SqlColumnConversion.CCLDataType.binary.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.binaryLength16.toString(),
                                 SqlColumnConversion.CCLDataType.varBinary.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.databaseKey.toString(),
                                 SqlColumnConversion.CCLDataType.binary.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.blob.toString(),
                                 SqlColumnConversion.CCLDataType.blob.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.textBlob.toString(),
                                 SqlColumnConversion.CCLDataType.textBlob.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.timeTZ.toString(),
                                 SqlColumnConversion.CCLDataType.timeTz.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.timeStampTZ.toString(),
                                 SqlColumnConversion.CCLDataType.timeStampTZ.toString());

        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.intervalYM.toString(),
                                 SqlColumnConversion.CCLDataType.ymInterval.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.nChar.toString(),
                                 SqlColumnConversion.CCLDataType.nChar.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.nVarChar.toString(),
                                 SqlColumnConversion.CCLDataType.nVarChar.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.numeric.toString(),
                                 SqlColumnConversion.CCLDataType.numeric.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.date.toString(),
                                 SqlColumnConversion.CCLDataType.date2.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.time.toString(),
                                 SqlColumnConversion.CCLDataType.time2.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.dateTime.toString(),
                                 SqlColumnConversion.CCLDataType.timestamp2.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.timeInterval.toString(),
                                 SqlColumnConversion.CCLDataType.interval2.toString());
    }

    @Override
    public DatabaseImport databaseImport()
    {
        return new DatabaseImportElem();
    }

    @Override
    public ColumnsImport columnsImport()
    {
        return new ColumnsImportElem();
    }

    @Override
    public TableParametersImport tableParametersImport()
    {
        return new TableParametersImportElem();
    }

    @Override
    public SynonymsImport synonymsImport()
    {
        return new SynonymsImportElem();
    }

    @Override
    public RoutinesImport routinesImport()
    {
        return new RoutinesImportElem();
    }

    @Override
    public UniqueKeysImport uniqueKeysImport()
    {
        return new UniqueKeysImportElem();
    }

    @Override
    public ForeignKeysImport foreignKeysImport()
    {
        return new ForeignKeysImportElem();
    }

    @Override
    public IndexesImport indexesImport()
    {
        return new IndexesImportElem();
    }

    @Override
    public RoutineArgumentsImport routineArgumentsImport()
    {
        return new RoutineArgumentsImportElem();
    }

    @Override
    public ProcedureRoutineArgumentsImport procedureRoutineArgumentsImport()
    {
        return new ProcedureRoutineArgumentsImportElem();
    }

    @Override
    public FunctionRoutineArgumentsImport functionRoutineArgumentsImport()
    {
        return new FunctionRoutineArgumentsImportElem();
    }

    /**
     * Creates DefaultSchemaImport.
     * @return new DefaultSchemaImport
     */
    @Override
    @Deprecated
    public DefaultSchemaImport defaultSchemaImport()
    {
        return new DefaultSchemaImportElem();
    }

    /**
     * Process imports results into importResultHandler.
     * @param importResultStream - InputStream for reading import result.
     * @param importResultHandler - import result handler.
     * @throws SAXException, IOException, ParserConfigurationException
     */
    @Override
    public void readImportResult(InputStream importResultStream,
                                 ImportMetadataResultHandler importResultHandler) throws SAXException, IOException,
            ParserConfigurationException
    {
        // Handlers are layered outermost-first. The XML reader feeds SAX events to the content
        // handler, which builds model objects and hands them to the composite wrapper, which in
        // turn delegates to the caller's handler. The stream is read to completion here, and it is
        // not closed by this method.
        ImportMetadataResultHandler compositeImportResultHandler =
            new CompositeModelObjectHandler(importResultHandler);
        ImportResultContentHandler importResultContentHandler =
            new ImportResultContentHandler(compositeImportResultHandler);
        XmlReader reader = new XmlReader(importResultContentHandler);
        reader.read(importResultStream);
    }

    @Override
    public MetadataSource dataSource(String dataSourceName, String dataSourceConnectionName,
                                     String dataSourceSignonName, String encryptedCredentialsXml)
    {
        // Each call builds a new data-source object. None are cached, so two calls with the same
        // arguments give distinct instances.
        return new DataSourceElem(dataSourceName,
                                  dataSourceConnectionName,
                                  dataSourceSignonName,
                                  encryptedCredentialsXml);
    }

    @Deprecated
    @Override
    public MetadataSource newDataSource(String dataSourceName, String dataSourceConnectionName,
                                        String dataSourceSignonName, String encryptedCredentialsXml)
    {
        // This is kept only as a delegate, so both entry points behave the same way.
        return dataSource(dataSourceName, dataSourceConnectionName, dataSourceSignonName,
                          encryptedCredentialsXml);
    }

    /**
     * Connect using SSO if required.
     * 
     * @param cmDataSource -
     *            ConnectionParameters
     * @param jdbcConnectionString -
     *            JDBC connection string
     * @param connectionProps -
     *            connection properties
     * @throws Exception
     * @return SQL connection
     */
    private Connection connectIntegratedSecurity(ConnectionParameters cmDataSource,
                                                 String jdbcConnectionString,
                                                 Properties connectionProps) throws Exception
    {
        String userId = cmDataSource.userName();
        String password = cmDataSource.password();
        String cryptoHandle = cmDataSource.getCryptoHandle();
        String driverClass = cmDataSource.driverClass();
        boolean isSingleSignOn = false;

        // Credentials count as present when a crypto handle exists, or when both user name and
        // password are non-null. A crypto handle alone wins even if a user name and password are
        // also set, so the CAM path takes priority over the Windows path.
        if (cryptoHandle != null)
            isSingleSignOn = true;
        else
            if (userId != null && password != null)
                isSingleSignOn = true;
            else
                isSingleSignOn = false;

        // If we don't have Single Signon credentials, connect directly
        if ( !isSingleSignOn)
        {
            // The plain path loads the driver class reflectively on each call. A null or unknown
            // driverClass fails here with a reflection exception, and that exception propagates to
            // the caller unwrapped. Only the impersonation path further down converts failures
            // into RelmdException.
            Driver driver = (Driver)Class.forName(driverClass).newInstance();

            return RelmdConnectionFactory.createAndWrapConnection(driver,
                                                                  jdbcConnectionString,
                                                                  connectionProps,
                                                                  true);
        }

        // We have Single Signon credentials, so use them to connect
        class ConnectTask implements Callable<Object>
        {
            String connectionString;
            Properties connectionProps;
            Database.EVendorType vendorType;
            Connection connection = null;

            ConnectTask(String theConnectionString,
                        Properties theProperties,
                        Database.EVendorType theVendorType)
            {
                this.connectionString = theConnectionString;
                this.connectionProps = theProperties;
                this.vendorType = theVendorType;
            }

            @Override
            public Object call() throws Exception
            {
                // The driver is loaded and the connection opened inside call(), not before it, so
                // both steps run under whatever identity the impersonator sets for the task.
                Driver driver = (Driver)Class.forName(driverClass).newInstance();

                // The connection is kept in a field rather than returned from call(), because the
                // caller reads it back through getConnection() after the privileged run. It stays
                // null if connect throws.
                connection = RelmdConnectionFactory.connect(driver, vendorType, connectionString, connectionProps);
                return null;
            }

            public Connection getConnection()
            {
                return connection;
            }
        };

        ConnectTask task = new ConnectTask(jdbcConnectionString, connectionProps, cmDataSource.vendorType());

        // The content locale is converted to a Windows LCID string and then parsed as an int. If
        // the converter returns a non-numeric value, NumberFormatException is thrown here, outside
        // the try block, so it is not wrapped as SSO_CONNECTION_FAILED.
        int runLocale = Integer.parseInt(LocaleConverter.toLCID(cmDataSource.getContentLocale()));
        try
        {
            // The crypto-handle path is chosen first. In the else branch userId and password are
            // both known to be non-null, since isSingleSignOn was true without a handle.
            if (cryptoHandle != null)
                invokeWithCAMImpersonation(task, cryptoHandle, runLocale);
            else {
                // user name may be given as DOMAIN\\user
                String domainName = "";
                String uId = userId;
                // Only a backslash after position 0 splits the name. For example, "CORP\\jsmith"
                // gives domain "CORP" and user "jsmith". A name starting with a backslash, or with
                // none at all, is passed through whole with an empty domain.
                int slashPos = uId.indexOf('\\');

                if (slashPos > 0) {
                    domainName = uId.substring(0, slashPos);
                    userId = uId.substring(slashPos + 1);
                }

                invokeWithWinImpersonation(task, domainName, userId, password, runLocale);
            }
        }
        catch (Exception e)
        {
            // This failure message goes through the trace logger only. It is dropped if tracing is
            // disabled for this class name.
            logMessage("SSO connection failed: " + e.toString());

            // If the task failed after the connection had already been opened, the connection is
            // closed before rethrowing so it is not leaked. Both the success and failure outcomes
            // of close() end in a RelmdException.
            if (task.getConnection() != null)
            {
                try
                {
                    task.getConnection().close();
                    // This throw sits inside the try so that only an SQLException from close()
                    // reaches the catch below. The RelmdException itself is not an SQLException,
                    // so it passes straight out.
                    throw new RelmdException(RelmdException.EErrorType.client,
                                             RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);

                } catch (SQLException exception)
                {
                    // error closing connection
                    throw new RelmdException(RelmdException.EErrorType.client,
                                             RelmdException.EErrorCode.jdbcSQLException, e);
                }
            }
            throw new RelmdException(RelmdException.EErrorType.client,
                                     RelmdException.EErrorCode.SSO_CONNECTION_FAILED, e);

        }

        logMessage("SSO connection succeeded");
        // On success this returns whatever call() stored. The runner returning without throwing is
        // taken to mean the task ran.
        return task.getConnection();
    }

    /**
     * Using CAM impersonation.
     * 
     * @param task -
     *            Callable
     * @param camCryptoHandle -
     *            crypto handle
     * @param errorLocale -
     *            locale
     * @return result of Callable
     * @throws RelmdException
     */
    public <T> T invokeWithCAMImpersonation(Callable<T> task, String camCryptoHandle, int errorLocale)
            throws RelmdException
    {
        logMessage("invokeWithCAMImpersonation");
        // The impersonator is created outside the try block, so any exception from the factory
        // reaches the caller without being wrapped.
        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(camCryptoHandle, errorLocale);

        try
        {
            return camImpersonater.runPrivilegedTask(task);
        } catch (Exception e)
        {
            // Checked and runtime exceptions are logged and wrapped as INTERNAL_ERROR with their
            // cause kept. Errors and other Throwables fall through to the next catch.
            logException(this, "Error doing invokeWithCAMImpersonation" + e.getLocalizedMessage(), Level.WARNING);
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR, e);
        } catch (Throwable e)
        {
            // Non-Exception throwables are not logged, and only their localized message is kept.
            // The original throwable is not attached as a cause.
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.GENERAL_ERROR,
                                     e.getLocalizedMessage());
        }
    }

    /**
     * Using impersonation on Windows.
     * 
     * @param task -
     *            Callable
     * @param domainName -
     *            domain name
     * @param userName -
     *            user name
     * @param password -
     *            password
     * @param errorLocale -
     *            locale
     * @return result of Callable
     * @throws RelmdException
     */
    public <T> T invokeWithWinImpersonation(Callable<T> task,
                                            String domainName,
                                            String userName,
                                            String password,
                                            int errorLocale) throws RelmdException
    {
        // The Windows variant does no entry logging of its own. Its failure log text and its
        // wrapping match the CAM variant, so the two cannot be told apart by message alone.
        IImpersonator winImpersonater = ImpersonatorFactory.createWinImpersonater(domainName, userName, password, errorLocale);
        try
        {
            return winImpersonater.runPrivilegedTask(task);
        } catch (Exception e)
        {
            logException(this, "Error doing invokeWithCAMImpersonation" + e.getLocalizedMessage(), Level.WARNING);
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.INTERNAL_ERROR, e);
        } catch (Throwable e)
        {
            throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.GENERAL_ERROR,
                                     e.getLocalizedMessage());
        }
    }

    /**
     * Log exception trace message.
     * 
     * @param obj -
     *            object instance
     * @param message -
     *            message text
     * @param level -
     *            log level
     */
    private void logException(Object obj, String message, Level level)
    {
        // The logger key here is the simple class name of obj, while logMessage uses the fully
        // qualified name. The two methods can therefore be enabled or disabled independently.
        String loggingClassName = obj.getClass().getSimpleName();
        boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
        if (isTraceOn)
        {
            Logger logger = RelmdLoggerFactory.get(loggingClassName);
            logger.log(level, message);
            RelmdLoggerFactory.flush(logger);
        }
    }

    /**
     * Log info trace message.
     * 
     * @param message -
     *            message text
     */
    private void logMessage(String message)
    {
        // Each message is flushed right after it is logged, so trace output is written even if the
        // process stops soon after.
        if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))
        {
            Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append(message);
            logger.info(msgBuilder.toString());
            RelmdLoggerFactory.flush(logger);
        }
    }

}
