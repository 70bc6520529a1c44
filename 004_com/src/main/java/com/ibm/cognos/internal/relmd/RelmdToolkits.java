/*
 * Implements every relmd toolkit interface in one class, so import, browse, selection, path, XML,
 * vendor, connection and session facilities all come from the same object, and most accessors
 * simply return this. Most methods are small factories that return either an element class or an
 * anonymous implementation capturing its arguments as final values. The substantial path is
 * connection(), which loads a JDBC driver reflectively and picks a sign-on route: Kerberos,
 * impersonated integrated security, OIDC tokens, or user and password. It then checks driver
 * blocklists and runs SQL command blocks. Vendor rules come from per-vendor XML files found by
 * resolved path or classpath fallback, and the only shared state is a static data type map filled
 * at class load.
 */
package com.ibm.cognos.internal.relmd;
import com.norbevia.xqe.data.providers.secbridge.relmd.IImpersonator;
import com.norbevia.xqe.data.providers.secbridge.relmd.ImpersonatorFactory;
import com.norbevia.xqe.data.providers.secbridge.relmd.LocaleConverter;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.dataSource.RelmdConnectionFactory;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.SqlColumnConversion;
import com.ibm.norbevia.internal.relmd.metadata._tools.xml.CompositeModelObjectHandler;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ColumnsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.DatabaseImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ForeignKeysImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.FunctionRoutineArgumentsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.IndexesImportElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImportElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.RoutineArgumentsImportElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.RoutinesImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SynonymsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.TableParametersImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.UniqueKeysImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.ImportResultContentHandler;
import com.ibm.cognos.internal.relmd.session.query.functions.DefaultSchemaImportElem;
import com.ibm.cognos.internal.relmd.vendor.connection.DataSourceElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlReader;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.FMColumnRule;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DatabaseImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DefaultSchemaImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutinesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TableParametersImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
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
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException.EErrorCode;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException.EErrorType;
import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock.CommandBlockType;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.jdbc.adaptor.IAdaptorConnection;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException;
import com.ibm.cognos.jdbc.adaptor.sqlexception.SQLCognosInvalidLogonException.SubCode;
import com.ibm.norbevia.relmd.metadata._schema.Database.EVendorType;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.ibm.cognos.internal.relmd.dataSource.ValueDecryption;
import com.ibm.cognos.internal.relmd.dataSource._tools.CredentialsDecrypt;
import com.ibm.cognos.internal.relmd.dataSource._tools.DataSourceConnectionStringParser;
import com.ibm.cognos.internal.relmd.dataSource._tools.ProxyCredentialsDecrypt;
import com.ibm.norbevia.internal.relmd.metadata._tools.xml.MergeUtil;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelObjectContentHandler;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectedObjectElem;
import com.ibm.cognos.internal.relmd.vendor.rules.VendorRulesBuilder;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;
import com.ibm.norbevia.relmd.metadata._tools.xml.MergeSource;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataSourceSelectionsFilter;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ObjectSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.vendor.connection.ConnectionProxySignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnectionStringParameters;
import com.ibm.cognos.relmd.vendor.connection.ConnnectionSignonParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import org.dom4j.DocumentException;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.metadata.RelationalMetadataElem;
import com.ibm.norbevia.internal.relmd.metadata._tools.xml.ModelBuilder;
import com.ibm.cognos.internal.relmd.metadata._tools.xml.ModelWriter;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseObjectPath;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportSourceFilter;
import com.ibm.cognos.internal.relmd.metadata.selections.AllSelectionsElem;
import com.ibm.cognos.internal.relmd.metadata.selections.SelectionsElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.elements.DefaultSchema;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataLoader;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataWriter;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.MetadataSourceSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SystemObjectSelections;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.DatabaseAccessRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import java.io.OutputStream;
import com.ibm.cognos.internal.relmd.metadata._schema.DatabaseElem;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseFunction;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseRequest;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowsedObjectsContentHandler;
import com.ibm.cognos.internal.relmd.metadata.browse.SynonymColumnsBrowseFunction;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportRequest;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportResult;
import com.ibm.cognos.internal.relmd.metadata.import_.ImportSource;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.ImportFunctionChain;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.cognos.internal.relmd.metadata.selections.ObjectSelectionsDomFactory;
import com.ibm.norbevia.relmd.metadata._tools.xml.ImportResultsMetadataBuilder;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataRequest;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseMetadataFunction;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.norbevia.relmd.metadata.browse.functions.CatalogsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.FunctionsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ProceduresBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SchemasBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.TablesBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ViewsBrowse;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataRequest;
import com.ibm.cognos.relmd.metadata.import_.ImportMetadataResult;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaParentPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import org.dom4j.Element;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SqlObjectColumnsImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.SqlObjectImportElem;
import com.ibm.cognos.internal.relmd.session.query.functions.SqlServerAccessibleCatalogsQuery;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectColumnsResults;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.query.functions.AccessibleCatalogsQuery;
import com.ibm.cognos.relmd.session.query.functions.CurrentCatalogSetup;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.xmlapi.Handler;
import java.util.Collection;
import com.ibm.cognos.internal.relmd.metadata._schema.CatalogElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.session.QueriedSession;
import com.ibm.cognos.internal.relmd.session.query.functions.DefaultCatalogSchemaQueryElem;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.session.query.functions.DefaultCatalogSchemaQuery;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableView;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaLevelObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragmentConcatenationRules;
import java.util.Locale;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.FunctionsImportElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.ProceduresImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.TablesImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ViewsImportElem;
import com.ibm.cognos.internal.relmd.session.query.functions.CurrentCatalogSetupElem;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.SynonymTarget;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessRule;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefExternalSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSchemaIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import java.io.Writer;
import java.net.URL;
import java.sql.DatabaseMetaData;

/**
 * Implements relmd toolkit interfaces.
 */
public class RelmdToolkits implements Relmd, MetadataToolkit, MetadataImportToolkit, MetadataXmlToolkit,
        MetadataBrowseToolkit, MetadataSqlColumnConversionToolkit, MetadataObjectSelectionsToolkit,
        MetadataObjectPathsToolkit, XmlApiToolkit, MetadataSourceToolkit, VendorToolkit, VendorAccessToolkit,
        VendorConnectionToolkit, SessionToolkit, SessionQueryToolkit, SessionAccessToolkit, VendorAccessSqlToolkit
{
    /**
     * Directory, relative to the configuration root, holding one rules XML file per vendor type.
     * configuredRules and both vendorRules overloads resolve this same relative path through the
     * CCL configuration instance. When nothing exists at the resolved location they fall back to a
     * classpath resource under /etc/configuration/relmd/.
     */
    private static final String CONFIGURATION_RELMD = "src/main/resources/etc/configuration/relmd/";
    /**
     * Connection-string option text for integrated security. In connection() the
     * integrated-security route is chosen by ConnectionParameters.isIntegratedSecurity(), and
     * connectIntegratedSecurity then decides between impersonation and a direct connection.
     */
    private static final String INTEGRATED_SECURITY = "integratedSecurity=true";
    /**
     * Maps FM data type names to CCL data type names, both taken as enum toString values, so a
     * lookup must use exactly that string form. It is written only by the static initializer
     * below, and afterwards the shown code only reads it, through cclDataType.
     */
    private static Map<String, String> m_fmToCCLDataTypeMap = new HashMap<>();
    /**
     * Log format with three %s slots. handleBlacklist4Generic fills them with the driver name (or
     * the database product name for a server entry), followed by the first two strings of the
     * blocklist entry array, in that order.
     */
    private static final String DRIVER_BLACKLISTED = "Driver (%s) version %s blacklisted as specified by %s.";
    /**
     * Log format with slots for the block's SQL text, SQL state, error code and message text. The
     * third slot is %d, so it needs an integer such as SQLException.getErrorCode();
     * handleCommandBlocks writes the same text when a block fails.
     */
    private static final String COMMAND_BLOCK_FAILED = "SQL Command block (%s) failed with SQL state %s, error code %d, and error text %s";
    /**
     * Log format with one slot for a command block's SQL text, written before the block executes
     * when tracing is on.
     */
    private static final String COMMAND_BLOCK_STARTED = "SQL Command block (%s) started";
    private static final String TRUE = "TRUE";
    private static final String BACKSLASH = "\\";
    /**
     * Separator in a user@domain style name; on the Kerberos path with transformuid set,
     * connection() keeps only the text before it.
     */
    private static final String ATCHAR = "@";
    /**
     * Connection property keys under which connection() passes the OIDC namespace, the decrypted
     * access token and the decrypted ID token to the driver, when the parameters carry an
     * OIDCCredentialsSignon.
     */
    private static final String OIDC_NAMESPACE = "oidc.namespace";
    private static final String OIDC_ATOKEN = "oidc.atoken";
    private static final String OIDC_IDTOKEN = "oidc.idtoken";
    /**
     * Fills the FM-to-CCL map once, at class load. The mapping is many-to-one: unknown and
     * unsupported both become unknown, the three character widths all become string, and binary
     * and databaseKey both become binary, so a CCL name cannot be mapped back to a single FM type.
     */
    static
    {
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.unknown.toString(),
                                 SqlColumnConversion.CCLDataType.unknown.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.unsupported.toString(),
                                 SqlColumnConversion.CCLDataType.unknown.toString());
        // character, characterLength16 and characterLength32 all collapse to the single string
        // type, so the width distinction is not carried into the CCL name.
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
        // float_ and float32 both map to float_, while float64 maps to double_, so the FM size
        // suffix decides between single and double precision.
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float_.toString(),
                                 SqlColumnConversion.CCLDataType.float_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float32.toString(),
                                 SqlColumnConversion.CCLDataType.float_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.float64.toString(),
                                 SqlColumnConversion.CCLDataType.double_.toString());
        m_fmToCCLDataTypeMap.put(FMColumnRule.FMDataType.binary.toString(),
                                 SqlColumnConversion.CCLDataType.binary.toString());
        // binaryLength16 is the only binary variant that maps to varBinary; plain binary and
        // databaseKey both map to fixed binary.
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

        // Interval and temporal types map to differently named CCL constants: intervalYM to
        // ymInterval here, and below date, time, dateTime and timeInterval to date2, time2,
        // timestamp2 and interval2.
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

    /**
     * Each import factory in this group builds a new element with its no-argument constructor on
     * every call, so two import chains never share an import function instance. The configured
     * variants that take a SessionAccess and handlers appear further down.
     */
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

    /**
     * routineArgumentsImport covers routines in general, while the procedure and function variants
     * just below return separate element types for each kind of routine.
     */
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
        // Parsing is layered. XmlReader drives ImportResultContentHandler, which turns XML events
        // into model callbacks on a CompositeModelObjectHandler, and that composite dispatches
        // them to the caller's handler. Parse problems surface as the declared SAX, IO or parser
        // configuration exceptions.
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
        // The names and the encrypted credentials XML are stored as given. newDataSource below is
        // a deprecated alias that forwards here, and dataSource(String) further down builds a data
        // source from a name alone.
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
        // Credential fields are read once, up front. The local ConnectTask below captures
        // driverClass, so that variable must stay effectively final; userId is reassigned only in
        // the domain-splitting branch, which the task does not use.
        String userId = cmDataSource.userName();
        String password = cmDataSource.password();
        String cryptoHandle = cmDataSource.getCryptoHandle();
        String driverClass = cmDataSource.driverClass();
        boolean isSingleSignOn = false;

        // Sign-on selection: a crypto handle alone is enough for single sign-on, and without one
        // both a user name and a password are required. For example, a user name with a null
        // password gives isSingleSignOn false, so the connection is opened directly with no
        // impersonation.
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
            // Without sign-on credentials the driver is instantiated reflectively and connected
            // directly under the current process identity. The trailing true is the same flag
            // connection() passes for its generic vendor types.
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
                // The driver class is loaded and instantiated inside call(), so both steps happen
                // while the impersonated identity is in effect rather than before it.
                Driver driver = (Driver)Class.forName(driverClass).newInstance();

                connection = RelmdConnectionFactory.connect(driver, vendorType, connectionString, connectionProps);
                return null;
            }

            public Connection getConnection()
            {
                return connection;
            }
        };

        ConnectTask task = new ConnectTask(jdbcConnectionString, connectionProps, cmDataSource.vendorType());

        // The content locale is converted to an LCID string and parsed as an int for the
        // impersonators' error locale. This runs outside the try block, so a NumberFormatException
        // from a non-numeric LCID propagates unwrapped instead of becoming SSO_CONNECTION_FAILED.
        int runLocale = Integer.parseInt(LocaleConverter.toLCID(cmDataSource.getContentLocale()));
        try
        {
            // A crypto handle takes priority. When one is present the task runs under that
            // identity and the user name and password are ignored; otherwise it runs under domain
            // impersonation built from the user name and password.
            if (cryptoHandle != null)
                invokeWithCAMImpersonation(task, cryptoHandle, runLocale);
            else {
                // user name may be given as DOMAIN\\user
                String domainName = "";
                String uId = userId;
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
            // On any failure, a partial connection that was already opened is closed before the
            // error is reported. A successful close still leads to SSO_CONNECTION_FAILED with the
            // original cause. A failing close reports the same original cause under
            // jdbcSQLException instead.
            logMessage("SSO connection failed: " + e.toString());

            if (task.getConnection() != null)
            {
                try
                {
                    task.getConnection().close();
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

        // Reaching this point means the impersonator returned normally, so the task's connection
        // field holds the connection opened under the impersonated identity.
        logMessage("SSO connection succeeded");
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
        // The impersonator is created outside the try, so a failure while building it propagates
        // as thrown. Exceptions from the task are logged at WARNING and wrapped as INTERNAL_ERROR
        // with the cause kept. Errors and other non-Exception throwables become GENERAL_ERROR,
        // carrying only their localized message text and not the cause.
        logMessage("invokeWithCAMImpersonation");
        IImpersonator camImpersonater = ImpersonatorFactory.createCAMImpersonater(camCryptoHandle, errorLocale);

        try
        {
            return camImpersonater.runPrivilegedTask(task);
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
        // Same wrapping as invokeWithCAMImpersonation. The impersonator is built from the domain,
        // user name, password and error locale; task exceptions become INTERNAL_ERROR with the
        // cause, and other throwables become GENERAL_ERROR with message text only.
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
        // The logger is keyed by the simple class name of obj, whereas logMessage keys by the
        // fully qualified runtime class name, so the two methods are switched on independently.
        // Nothing is built or written when tracing for that name is off, and each message is
        // flushed at once.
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
        // getClass().getName() gives the runtime class, so a subclass instance would log under its
        // own fully qualified name rather than under RelmdToolkits.
        if (RelmdLoggerFactory.isLoggingEnabled(this.getClass().getName()))
        {
            Logger logger = RelmdLoggerFactory.get(this.getClass().getName());
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append(message);
            logger.info(msgBuilder.toString());
            RelmdLoggerFactory.flush(logger);
        }
    }


	@Override
	public Connection connection(ConnectionParameters cmDataSource)
			throws ClassNotFoundException, SQLException, SAXException, IOException, ParserConfigurationException {
		// Opens a JDBC connection for the given parameters. The trace logger is created only when
		// logging for this class's simple name is enabled, and every use of logger below is
		// guarded by isTraceOn, so the null logger is never dereferenced when tracing is off.
		Connection connection = null;
		Logger logger = null;
		String methodName = "connect";
		String loggingClassName = RelmdToolkits.class.getSimpleName();
		boolean isTraceOn = RelmdLoggerFactory.isLoggingEnabled(loggingClassName);
		if (isTraceOn)
			logger = RelmdLoggerFactory.get(loggingClassName);
		// The local vendor type skips the whole connect path: no driver is loaded, no command
		// blocks run, and the method returns null.
		if (cmDataSource.vendorType() != com.ibm.norbevia.relmd.metadata._schema.Database.EVendorType.local) {
			String driverClass = cmDataSource.driverClass();
			int tryCount = 0;
			try {
				// Driver loading failures are mapped by the catches below: ClassNotFoundException
				// becomes jdbcDriverNotFound, and InstantiationException or IllegalAccessException
				// becomes invalidDriverClass.
				Driver driver = (Driver) Class.forName(driverClass).newInstance();
				String jdbcConnectionString = cmDataSource.jdbcConnectionString();
				// Connection strings starting with the prefix tested here skip checkLoadLocation,
				// so their drivers are accepted from any location. All other drivers are refused
				// if they were loaded from the locations that method rejects.
				if (!jdbcConnectionString.startsWith("sfdc:http")) {
					checkLoadLocation(driver);
				}
				// Two control properties are taken out of the connection properties, matched
				// case-insensitively, so they never reach the driver. The qualifier list is
				// applied to adaptor connections after connecting, and @transformuid controls
				// user-name rewriting on the Kerberos path.
				String ibmcognos_qualifiler_list = null;
				String transformuid = null;
				Properties connectionProps = cmDataSource.getProperties();
				if (connectionProps != null) {
					// stringPropertyNames returns a snapshot set, so removing entries from
					// connectionProps inside the loop does not disturb the iteration. Only the
					// first matching name of each kind is taken, and once both have been found the
					// next property name reaches the break.
					Set<String> propertyNames = connectionProps.stringPropertyNames();
					for (String propertyName : propertyNames) {
						if (ibmcognos_qualifiler_list == null && propertyName.equalsIgnoreCase("ibmcognos.qualifier_list")) {
							ibmcognos_qualifiler_list = (String) connectionProps.remove(propertyName);
						} else if (transformuid == null && propertyName.equalsIgnoreCase("@transformuid")) {
							transformuid = (String) connectionProps.remove(propertyName);
						} else if (ibmcognos_qualifiler_list != null && transformuid != null) {
							break;
						}
					}
				}

				// Kerberos route: use a delegated credential from the parameters when one is
				// present; otherwise log in through JAAS with the user name and password. Then
				// open the connection under the resulting Subject.
				if (cmDataSource.isKerberos()) {
					if (isTraceOn) {
						logger.info(String.format("connection string has ibmcognos.authentication=java_krb5"));
						RelmdLoggerFactory.flush(logger);
					}
					// A delegated credential supplied with the parameters is used as it is. In
					// that case the password is never consulted and no JAAS login takes place.
					JCAMImpersonator.DelegatedCredential credential = cmDataSource.getDelegatedCredential();
					if (isTraceOn && credential != null) {
						logger.info(String.format("Kerberos delegated credential connection started::"));
						RelmdLoggerFactory.flush(logger);
					}

					if (credential == null) {
						String username = cmDataSource.userName();
						String password = cmDataSource.password();
						if (isTraceOn) {
							logger.info(
									String.format("Non delegated credential started, using username and password[" + username
											+ "][" + (password == null ? "null" : "********") + "]"));
							RelmdLoggerFactory.flush(logger);
						}
						// Without a delegated credential, a Kerberos login needs both values. If
						// either is missing, invalidCredentials is raised; being unchecked, it
						// passes through the RuntimeException catch below unchanged.
						if (username == null || password == null) {
							throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials);
						}
						if (isTraceOn) {
							logger.info(String.format("@Transformuid is " + transformuid));
							RelmdLoggerFactory.flush(logger);
						}
						if ("TRUE".equalsIgnoreCase(transformuid)) {
							if (username != null && username.contains("\\")) {
								String[] parts = username.split("\\\\");
								if (isTraceOn) {
									logger.info(String.format("Removed domain name from domain\\username" + username));
									RelmdLoggerFactory.flush(logger);
								}
								username = parts[1];
							}
							if (username != null && username.contains("@")) {
								String[] parts = username.split("@");
								if (isTraceOn) {
									logger.info(String.format("Removed domain name from username@domain" + username));
									RelmdLoggerFactory.flush(logger);
								}
								username = parts[0];
							}
						}
						if (isTraceOn) {
							logger.info(String.format("Kerberos Non delegated credential connection started::"));
							RelmdLoggerFactory.flush(logger);
						}

						// createLoginContext only builds the context. login() performs the
						// Kerberos authentication with the name and password supplied through
						// callbacks, and throws LoginException on failure, which the catch below
						// maps to SSO_CONNECTION_FAILED.
						LoginContext lc = createLoginContext(username, password);
						lc.login();
						// The freshly authenticated Subject is wrapped the same way a delegated
						// credential is, so the code below treats both origins alike.
						credential = new JCAMImpersonator.DelegatedCredential(lc.getSubject());
					}
					// For a constrained credential, the GSS credential object is also handed to
					// the driver through the JGSSCredential connection property, in addition to
					// running the connect under the Subject.
					Subject subject = credential.getSubject();
					if (credential.isConstrained()) {
						connectionProps.put("JGSSCredential", credential.getCredential());
					}
					// PrivilegedAction.run() cannot throw checked exceptions, so this task stores
					// the failure and returns it. After Subject.doAs the stored exception is
					// rethrown, so it reaches the same catch chain as every other connect failure.
					class ConnectTask implements PrivilegedAction<Exception> {
						Driver driver;
						String connectionString;
						Properties connectionProps;
						EVendorType vendorType;

						ConnectTask(Driver theDriver, String theConnectionString, Properties theProperties,
								EVendorType theVendorType) {
							this.driver = theDriver;
							this.connectionString = theConnectionString;
							this.connectionProps = theProperties;
							this.vendorType = theVendorType;
						}

						Exception ex = null;
						Connection connection = null;

						@Override
						public Exception run() {
							try {
								this.connection = RelmdConnectionFactory.connect(this.driver, this.vendorType,
										this.connectionString, this.connectionProps);
							} catch (Exception e) {
								this.ex = e;
							}
							return this.ex;
						}

						public Exception getException() {
							return ex;
						}

						public Connection getConnection() {
							return this.connection;
						}
					}

					// The task captures the driver, connection string and prepared properties,
					// including JGSSCredential when it was added above.
					ConnectTask task = new ConnectTask(driver, jdbcConnectionString, connectionProps,
							cmDataSource.vendorType());
					// Subject.doAs runs the connect with the Subject associated with the access
					// control context. Its return value is not used, because the task keeps the
					// exception itself.
					Subject.doAs(subject, task);
					if (task.getException() != null) {
						throw task.getException();
					}
					connection = task.getConnection();
				} else if (cmDataSource.isIntegratedSecurity()) {
					connection = connectIntegratedSecurity(cmDataSource, jdbcConnectionString, connectionProps);
				} else {
					// OIDC sign-on takes priority over user name and password: the namespace and
					// both decrypted tokens go into the connection properties, and user and
					// password properties are not set. Without OIDC, user and password are set
					// only when non-null, so any value already in connectionProps is kept
					// otherwise.
					OIDCCredentialsSignon oidcSignon = cmDataSource.getOIDCCredentialsSignon();
					if (oidcSignon != null) {
						connectionProps.setProperty("oidc.namespace", oidcSignon.getNamespace());
						connectionProps.setProperty("oidc.atoken", oidcSignon.getAccessToken().decrypt());
						connectionProps.setProperty("oidc.idtoken", oidcSignon.getIdToken().decrypt());
					} else {
						String userName = cmDataSource.userName();
						String password = cmDataSource.password();
						if (null != userName) {
							connectionProps.setProperty("user", userName);
						}
						if (null != password) {
							connectionProps.setProperty("password", password);
						}
					}
					// Proxy credentials are read for every vendor type, but are passed to the
					// driver only in the switch case that sets proxyUserName and proxyPassword,
					// and only when a proxy user name exists.
					String proxyUserName = cmDataSource.proxyUserName();
					String proxyPassword = cmDataSource.proxyPassword();
					// The vendor type selects how the connection is created. The three generic
					// cases wrap the driver connection with the flag true; the next case does the
					// same after adding optional proxy properties; the case after it wraps with
					// false and then sets the catalog. Every other type goes through the plain
					// connect overload.
					switch (cmDataSource.vendorType()) {
					case generic:
					case genericSAP:
					case genericSiebel:
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, true);
						break;
					case genericSFDC:
						if (proxyUserName != null) {
							connectionProps.setProperty("proxyUserName", proxyUserName);
							connectionProps.setProperty("proxyPassword", proxyPassword);
						}
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, true);
						break;
					case genericHive:
						connection = RelmdConnectionFactory
								.createAndWrapConnection(driver, jdbcConnectionString, connectionProps, false);
						// The database name is the text after the last occurrence of the searched
						// character. When that character does not occur, lastIndexOf returns -1
						// and the substring starts at 0, so the whole connection string is passed
						// to setCatalog.
						String databaseName = jdbcConnectionString.substring(jdbcConnectionString.lastIndexOf(0x2F) + 1);
						// If setting the catalog fails, the connection is closed first so it is
						// not left open, and the original exception is rethrown to the catches
						// below.
						try {
							connection.setCatalog(databaseName);
						} catch (RuntimeException | SQLException e) {
							closeQuietly(connection);
							throw e;
						}
						break;
					default:
						// All remaining vendor types use the connect overload without the vendor
						// type or a wrapping flag.
						connection = RelmdConnectionFactory.connect(driver, jdbcConnectionString, connectionProps);
					}
				}

				// Adaptor-specific handling applies only when the driver returned an
				// IAdaptorConnection. Other connections skip both the qualifier list and the
				// blocklist check, but still run command blocks.
				if (connection instanceof IAdaptorConnection) {
					if (ibmcognos_qualifiler_list != null) {
						// The qualifier list is split on commas together with any whitespace
						// around them, so a , b,c becomes [a, b, c]. A space before the first item
						// or after the last is kept, because the pattern only trims around commas.
						List<String> qualifierList = Arrays.asList(ibmcognos_qualifiler_list.split("\\s*,\\s*"));
						((IAdaptorConnection) connection).setQualifierList(qualifierList);
					}
					// A blocklisted driver or server makes the just-opened connection unusable, so
					// it is closed before the exception propagates.
					try {
						handleBlacklist4Generic(connection, isTraceOn, logger);
					} catch (RuntimeException | SQLException e) {
						closeQuietly(connection);
						throw e;
					}
				}
				// Open-connection and open-session command blocks run on every successful
				// non-local connection, after the adaptor checks. Failures in them are only logged
				// and never make the connect fail.
				this.handleCommandBlocks(cmDataSource, connection, isTraceOn, logger);
			} catch (RuntimeException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				// For the Teradata driver a runtime failure is not rethrown;
				// a null connection is returned instead.
				if (tryCount < 10 && "com.ncr.teradata.TeraDriver".equals(driverClass)) {
					connection = null;
					tryCount++;
				} else {
					throw e;
				}
			} catch (IllegalAccessException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidDriverClass, e);
			} catch (InstantiationException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidDriverClass, e);
			} catch (ClassNotFoundException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.jdbcDriverNotFound, e);
			} catch (SQLInvalidAuthorizationSpecException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials, e);
			} catch (SQLCognosInvalidLogonException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				// Only the INVALID_CREDENTIALS sub-code is reported as invalidCredentials; every
				// other sub-code of the adaptor logon exception is reported as a generic
				// jdbcSQLException.
				SubCode subCode = e.getSubCode();
				if(subCode == SubCode.INVALID_CREDENTIALS) {
					throw new RelmdException(EErrorType.client, EErrorCode.invalidCredentials, e);
				} else {
					throw new RelmdException(EErrorType.client, EErrorCode.jdbcSQLException, e);
				}
			} catch (LoginException e) {
				// LoginException comes from the JAAS Kerberos login or from building the login
				// context, and is reported as an SSO connection failure.
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.SSO_CONNECTION_FAILED, e);
			} catch (SQLException e) {
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.jdbcSQLException, e);
			} catch (Exception e) {
				// Remaining checked exceptions, such as a non-SQL exception stored by the Kerberos
				// task or the Exception declared by createLoginContext, are wrapped with the
				// catch-all code EErrorCode.x.
				if (isTraceOn) {
					logger.throwing(loggingClassName, methodName, e);
				}
				throw new RelmdException(EErrorType.client, EErrorCode.x, e);
			}
		}
		// Exit tracing passes the class name in both the class and method positions, and runs only
		// when tracing is on. The returned value is null for the local vendor type and for the
		// runtime-failure branch above.
		if (isTraceOn) {
			logger.exiting(loggingClassName, loggingClassName);
		}
		return connection;
	}

	/**
	 * This configuration is used only when no JAAS entry named
	 * "com.norbevia.biserver.security.xqe.jdbc" can be found. The returned entry is the same for any
	 * name passed in.
	 */
	public static class LocalRelmdConfiguration extends Configuration {

		// Kerberos login configuration that does not use the ticket cache.

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String arg0) {
			// The login module class and its no-ticket-cache option depend on the JVM vendor. When
			// the java.vendor system property contains the token checked here, that vendor's
			// Krb5LoginModule with useDefaultCcache=false is used; otherwise the com.sun module
			// with useTicketCache=false. Either way, the credentials come from the callback
			// handler.
			String loginModuleClass = null;
			Map<String,String> map= new HashMap<String,String >();
			if (System.getProperty("java.vendor").toUpperCase().contains("IBM")) {
				loginModuleClass = "com.ibm.security.auth.module.Krb5LoginModule";
				map.put("useDefaultCcache", "false");
			} else {
				loginModuleClass = "com.sun.security.auth.module.Krb5LoginModule";
				map.put("useTicketCache", "false");
			}
			
			// A single REQUIRED entry is returned, so the login succeeds only if that Kerberos
			// module succeeds.
			AppConfigurationEntry entry = new AppConfigurationEntry(loginModuleClass,
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
					map);
			return new AppConfigurationEntry[] { entry };

		}
	}

	/**
	 * Builds, but does not log in, a LoginContext. The first attempt uses the installed JAAS
	 * configuration entry under the fixed name. If that fails, the LoginException is swallowed and
	 * lc stays null, and the second attempt supplies LocalRelmdConfiguration with a null Subject
	 * so a new one is created. A failure of the fallback is rethrown.
	 */
	public static LoginContext createLoginContext(final String username, final String password) throws Exception {
		LoginContext lc = null;
		try {
			lc = new LoginContext("com.norbevia.biserver.security.xqe.jdbc", new CallbackHandler() {

				@Override
				public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
					// Answers name callbacks with the user name and password callbacks with a new
					// char array from the password. Any other callback type aborts the login with
					// UnsupportedCallbackException. The password must be non-null; connection()
					// checks this before calling.
					for (int i = 0; i < callbacks.length; i++) {
						if (callbacks[i] instanceof NameCallback) {
							NameCallback nc = (NameCallback) callbacks[i];
							nc.setName(username);
						} else if (callbacks[i] instanceof PasswordCallback) {
							PasswordCallback pc = (PasswordCallback) callbacks[i];
							pc.setPassword(password.toCharArray());
						} else {
							throw new UnsupportedCallbackException(callbacks[i],
									"Internal error - unrecognized Callback");
						}
					}
				}
			});
		} catch (LoginException e1) {
		}
		if (lc == null) {
			try {
				// Same callback behaviour as the first attempt. Only the explicit Configuration
				// differs, so this attempt does not depend on an installed JAAS entry.
				lc = new LoginContext("com.norbevia.biserver.security.xqe.jdbc", null, new CallbackHandler() {

					@Override
					public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
						for (int i = 0; i < callbacks.length; i++) {
							if (callbacks[i] instanceof NameCallback) {
								NameCallback nc = (NameCallback) callbacks[i];
								nc.setName(username);
							} else if (callbacks[i] instanceof PasswordCallback) {
								PasswordCallback pc = (PasswordCallback) callbacks[i];
								pc.setPassword(password.toCharArray());
							} else {
								throw new UnsupportedCallbackException(callbacks[i],
										"Internal error - unrecognized Callback");
							}
						}
					}
				}, new LocalRelmdConfiguration());
			} catch (Exception e1) {
				throw e1;
			}
		}
		return lc;
	}

	private void handleCommandBlocks(ConnectionParameters cmDataSource, Connection connection, boolean isTraceOn,
			Logger logger) {
		// Collects open-connection blocks first and open-session blocks second into one list, so
		// all connection-level SQL runs before any session-level SQL, each group in list order.
		// ConnectionParameters objects created by this class return null from commands(), so for
		// them this method does nothing.
		if (cmDataSource.commands() != null) {
			EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands = cmDataSource.commands();

			List<IDataSourceConnectionCommandBlock> clist = new LinkedList<IDataSourceConnectionCommandBlock>();
			// A command kind with no entry in the map contributes nothing, because a null list is
			// skipped rather than added.
			if (commands.get(Commands.CMD_OPEN_CONNECTION) != null)
				clist.addAll(commands.get(Commands.CMD_OPEN_CONNECTION));
			if (commands.get(Commands.CMD_OPEN_SESSION) != null)
				clist.addAll(commands.get(Commands.CMD_OPEN_SESSION));
			Iterator<IDataSourceConnectionCommandBlock> iterator = clist.iterator();

			//
			// Process all open connection and open session command blocks
			//

			while (iterator.hasNext()) {
				IDataSourceConnectionCommandBlock cBlock = iterator.next();

				//
				// Only command blocks with SQL type are run.
				//

				if (cBlock.getType() == CommandBlockType.SQL_COMMAND) {
					try {
						if (isTraceOn)
							logger.log(Level.INFO,
									String.format("SQL Command block (%s) started", cBlock.getProperty("sql")));
						// Each block gets a new Statement, closed after a successful execute. The
						// SQL text is read from the block's sql property and cast to String.
						Statement statement = connection.createStatement();
						statement.execute((String) cBlock.getProperty("sql"));
						statement.close();
					} catch (SQLException e) {
						//
						// A failing command block only logs a warning;
						// the remaining blocks are still processed.
						//

						if (isTraceOn)
							logger.log(Level.WARNING,
									String.format(
											"SQL Command block (%s) failed with SQL state %s, error code %d, and error text %s",
											cBlock.getProperty("sql"), e.getSQLState(), e.getErrorCode(), e.getMessage()));
					}
				}
			}
		}
	}

	private void handleBlacklist4Generic(Connection connection, boolean isTraceOn, Logger logger) throws SQLException {
		// The adaptor connection's extra information carries any blocklist verdict. A driver entry
		// is checked before a server entry, so when both exist only the driver is reported. Each
		// entry is a String array whose first two elements fill the version and source slots of
		// the message. The exception is thrown whether or not tracing is on.
		Map<String, Object> info = ((com.ibm.cognos.jdbc.adaptor.IAdaptorConnection) connection).getExtraInformation();
		if (info == null)
			return;

		if (info.containsKey("blacklistDriver")) {
			String[] blacklistDriverInfo;
			blacklistDriverInfo = (String[]) info.get("blacklistDriver");
			String driverName = connection.getMetaData().getDriverName();

			if (isTraceOn)
				logger.log(Level.SEVERE, String.format("Driver (%s) version %s blacklisted as specified by %s.",
						driverName, blacklistDriverInfo[0], blacklistDriverInfo[1]));

			throw new RelmdException(EErrorType.client, EErrorCode.jdbcDriverVersionIsNotSupported);
		} else if (info.containsKey("blacklistServer")) {
			String[] blacklistServerInfo = (String[]) info.get("blacklistServer");
			// For a server entry, the database product name rather than the driver name fills the
			// first slot of the same message, and the error code is
			// databaseServerVersionIsNotSupported.
			String databaseServerName = connection.getMetaData().getDatabaseProductName();

			if (isTraceOn)
				logger.log(Level.SEVERE, String.format("Driver (%s) version %s blacklisted as specified by %s.",
						databaseServerName, blacklistServerInfo[0], blacklistServerInfo[1]));

			throw new RelmdException(EErrorType.client, EErrorCode.databaseServerVersionIsNotSupported);
		}
	}

	/**
	 * A close failure is swallowed, so the exception that triggered the close remains the one the
	 * caller sees.
	 */
	private static void closeQuietly(Connection connection) {
		try {
			connection.close();
		} catch (SQLException ignored) {
		}
	}

	@Override
	public Map<EVendorType, VendorRules> configuredRules() throws FileNotFoundException {
		// Uses the process-wide CCL configuration instance. The overload below does the work and
		// lets a caller supply a different instance.
		ICCLConfiguration instance = CCLConfigurationFactory.getInstance();
		Map<EVendorType, VendorRules> configuredRules = this.configuredRules(instance);
		return configuredRules;
	}



	/** Rules factory reading the rules of every vendor type; vendor types whose rules cannot be read are skipped.
	 * @throws FileNotFoundException ***/
	public Map<Database.EVendorType, VendorRules> configuredRules(ICCLConfiguration instance) throws FileNotFoundException
	{
		// The directory is resolved once, then one file per vendor type is looked up in it. Unlike
		// the vendorRules overloads, the local type is not redirected to the generic file here, so
		// it looks for local.xml.
		String resolvedPath = instance.resolveEffectivePath("src/main/resources/etc/configuration/relmd/");

		Map<Database.EVendorType, VendorRules> map = new HashMap<Database.EVendorType, VendorRules>();

		Database.EVendorType[] vendorTypesList = Database.EVendorType.values();
		for(Database.EVendorType vendorType : vendorTypesList)
		{

			try{
				String vendorTypeValue = vendorType.toString();

				// indexOf matches generic anywhere in the constant's text, so every vendor type
				// whose name contains it reads generic.xml from the resolved directory.
				if(vendorTypeValue.indexOf("generic") >= 0)
					vendorTypeValue = "generic";

				String filePath = resolvedPath + "/" + vendorTypeValue + ".xml";

				File candidateRulesFile = new File(filePath);
				InputStream inStream = null;

				// A file at the resolved path wins. Otherwise the same file name is loaded from
				// the classpath, and a missing resource raises FileNotFoundException, which the
				// catch below swallows, so that vendor type is simply absent from the map.
				if(candidateRulesFile.exists())
					inStream = new FileInputStream(candidateRulesFile);
				else
				{
					String resourcePath = "/etc/configuration/relmd/" + vendorTypeValue + ".xml";
					inStream = getClass().getResourceAsStream(resourcePath);
					if(inStream == null)
						throw new FileNotFoundException(resourcePath);
				}

				// Each vendor type gets its own builder, so rules parsed from the shared generic
				// file are still built for the specific vendor type. A null rules provider leaves
				// the type out of the map.
				VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType);
				XmlReader reader = new XmlReader(vendorRulesReader);
				InputStream inputStream = new BufferedInputStream(inStream, 8192);
				reader.read(inputStream);

				// get the vendor rules from the rules reader
				VendorRules vendorRules = vendorRulesReader.getRulesProvider();
				if(null != vendorRules)
				{
					map.put(vendorType, vendorRules);
				}

			}
			catch(Exception e)
			{}
		}

		// The map holds only vendor types whose rules were read successfully. Missing files, IO
		// errors and parse errors for one type do not stop the others and are not reported.
		return map;
	}

	// returns a vendor rules implementation derived by default for the given type.
	public VendorRules vendorRules(Database.EVendorType vendorType, Database.ECatalogSupport catalogSupport) throws SAXException, IOException, ParserConfigurationException
	{
		// Resolves the rules for one vendor type and passes the catalog support to the builder.
		// Generic types and local both read generic.xml. Here the full relative file path is
		// resolved, and, unlike configuredRules, any failure, including a missing file, is thrown
		// to the caller.
		String vendorTypeValue = vendorType.toString();

		// default the rules according to their vendor types
		if(vendorTypeValue.indexOf("generic") != -1 || vendorType == Database.EVendorType.local)
			vendorTypeValue = "generic";

		String filePath = "src/main/resources/etc/configuration/relmd/" + vendorTypeValue + ".xml";
		String resolveEffectivePath = CCLConfigurationFactory.getInstance().resolveEffectivePath(filePath);

		File file = new File(resolveEffectivePath);
		InputStream inStream = null;

		if(file.exists())
			inStream = new FileInputStream(file);
		else
		{
			String resourcePath = "/etc/configuration/relmd/" + vendorTypeValue + ".xml";
			// Falls back to the classpath copy of the same file name when nothing exists at the
			// resolved path.
			inStream = getClass().getResourceAsStream(resourcePath);
			if(inStream == null)
				throw new FileNotFoundException(resourcePath);
		}

		VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType, catalogSupport);
		XmlReader reader = new XmlReader(vendorRulesReader);
		InputStream inputStream = new BufferedInputStream(inStream, 8192);
		reader.read(inputStream);

		// get the vendor rules from the rules reader
		VendorRules vendorRules = vendorRulesReader.getRulesProvider();

		// May be null when the builder produced no rules provider.
		return vendorRules;
	}

	// Returns a vendor rules implementation derived by default for the given type.
	public VendorRules vendorRules(Database.EVendorType vendorType) throws SAXException, IOException, ParserConfigurationException
	{
		// Same lookup as the overload above, except that the builder is created without a catalog
		// support value.
		String vendorTypeValue = vendorType.toString();

		// default the rules according to their vendor types
		if(vendorTypeValue.indexOf("generic") != -1 || vendorType == Database.EVendorType.local)
			vendorTypeValue = "generic";

		String filePath = "src/main/resources/etc/configuration/relmd/" + vendorTypeValue + ".xml";
		String resolveEffectivePath = CCLConfigurationFactory.getInstance().resolveEffectivePath(filePath);

		File file = new File(resolveEffectivePath);
		InputStream inStream = null;

		if(file.exists())
			inStream = new FileInputStream(file);
		else
		{
			String resourcePath = "/etc/configuration/relmd/" + vendorTypeValue + ".xml";
			inStream = getClass().getResourceAsStream(resourcePath);
			if(inStream == null)
				throw new FileNotFoundException(resourcePath);
		}

		VendorRulesBuilder vendorRulesReader = new VendorRulesBuilder(vendorType);
		XmlReader reader = new XmlReader(vendorRulesReader);
		InputStream inputStream = new BufferedInputStream(inStream, 8192);
		reader.read(inputStream);

		// get the vendor rules from the rules reader
		VendorRules vendorRules = vendorRulesReader.getRulesProvider();

		return vendorRules;
	}

	public void mergeFiltered(InputStream inputModelStream, MergeSource mergee, MetadataSourceSelectionsFilter importSourceFilter,
	        MetadataObjectHandler modelObjectHandler) throws SAXException, IOException, ParserConfigurationException
	{
		// With a merge source, the caller's handler is wrapped in MergeUtil, which sits between
		// the parsed model and the caller's handler. Without one, parsed objects go straight to
		// the caller's handler. readModel, filter and merge all call this method with the
		// arguments they do not use set to null.
		MetadataObjectHandler handler = modelObjectHandler;
		if(mergee != null)
			handler = new MergeUtil(mergee, modelObjectHandler);

		// The filter may be null, as readModel and merge pass it. The accept element rule is
		// handed to the content handler together with the filter.
		ModelObjectContentHandler modelReader = new ModelObjectContentHandler(importSourceFilter, XmlContentHandler.EElementRule.accept, handler);

		XmlReader reader = new XmlReader(modelReader);
		reader.read(inputModelStream);
	}

	// deletes elements in the filter from the specified table/view column source.

	public void delete(InputStream inputModelStream, MetadataSourceSelectionsFilter filter, MetadataObjectHandler handler) throws SAXException, IOException,
	        ParserConfigurationException
	{
		// simply re-serialize the model with a filtered view.
		CompositeModelObjectHandler dispatchingHandler = new CompositeModelObjectHandler(handler);

		// Passes a null element rule where mergeFiltered passes accept, and routes the output
		// through a CompositeModelObjectHandler around the caller's handler.
		ModelObjectContentHandler modelReader = new ModelObjectContentHandler(filter, null, dispatchingHandler);
		XmlReader reader = new XmlReader(modelReader);
		reader.read(inputModelStream);
	}

	/***
	 * Create a table selection implementation.
	 */
	public TableSelection tableSelection(String objectName)
	{
		// Each selection factory here returns a SelectedObjectElem distinguished only by its XML
		// tag name. The tag is what tells table, view, synonym, procedure, function and column
		// selections apart, and the object name is stored as given.
		return new SelectedObjectElem("tableSelection", objectName);
	}

	/***
	 * Create a view selection implementation.
	 */
	public ViewSelection viewSelection(String objectName)
	{
		return new SelectedObjectElem("viewSelection", objectName);
	}

	/***
	 * Create a synonym selection implementation.
	 */
	public SynonymSelection synonymSelection(String objectName)
	{
		return new SelectedObjectElem("synonymSelection", objectName);
	}

	/***
	 * Create a procedure selection implementation.
	 */
	public ProcedureSelection procedureSelection(String objectName)
	{
		return new SelectedObjectElem("procedureSelection", objectName);
	}

	/***
	 * Create a function selection implementation.
	 */
	public FunctionSelection functionSelection(String objectName)
	{
		return new SelectedObjectElem("functionSelection", objectName);
	}

	/***
	 * Create a column selection implementation.
	 */
	public ColumnSelection columnSelection(String objectName)
	{
		return new SelectedObjectElem("columnSelection", objectName);
	}

	/***
	 * @return CCL data type from the FM data type in the content map.
	 */
	public String cclDataType(String fmDataType)
	{
		// Exact, case-sensitive lookup by the FM enum's toString value. Any name not put in by the
		// static initializer, including null, yields null. For example,
		// FMDataType.float64.toString() returns CCLDataType.double_.toString().
		return m_fmToCCLDataTypeMap.get(fmDataType);
	}

	/***
	 * Returns an FM SQL Column with properties converted from the native source using the conversion rules provided.
	 * 
	 * @param nativeColumn the native column to convert
	 * @param rules the conversion rules
	 * @return SqlColumn
	 */
	public SqlColumn fmColumn(final SqlColumn nativeColumn, SqlColumnConversionRules rules)
	{
		// The four mapped properties are computed once here, so later changes to the native column
		// do not affect them; default value and collation are read through to the native column on
		// every call. Each has-method is true exactly when its mapped value is non-null: a mapSize
		// of null gives hasSize false and size null.
		final String mappedDataType = rules.mapDataType(nativeColumn);
		final Integer mappedSize = rules.mapSize(nativeColumn);
		final Integer mappedPrecision = rules.mapPrecision(nativeColumn);
		final Integer mappedScale = rules.mapScale(nativeColumn);
		final Boolean isNullable = nativeColumn.isNullable();

		SqlColumn fmColumn = new SqlColumn()
		{
			public String datatype()
			{
				return mappedDataType;
			}

			public Boolean hasSize()
			{
				return null != mappedSize;
			}

			public Integer size()
			{
				return mappedSize;
			}

			public Boolean hasPrecision()
			{
				return null != mappedPrecision;
			}

			public Integer precision()
			{
				return mappedPrecision;
			}

			public Boolean hasScale()
			{
				return null != mappedScale;
			}

			public Integer scale()
			{
				return mappedScale;
			}

			public Boolean hasIsNullable()
			{
				return null != isNullable;
			}

			public Boolean isNullable()
			{
				return isNullable;
			}

			public Boolean hasDefaultValue()
			{
				return nativeColumn.hasDefaultValue();
			}

			public String defaultValue()
			{
				return nativeColumn.defaultValue();
			}

			public Boolean hasCollationSequence()
			{
				return nativeColumn.hasCollationSequence();
			}

			public String collationSequence()
			{
				return nativeColumn.collationSequence();
			}

			@Override
			public String toString()
			{
				return "datatype: " + mappedDataType + ", size: " + mappedSize + ", precision: " + mappedPrecision + ", scale: " + mappedScale
				        + ", isNullable: " + isNullable;
			}

            @Override
            public SqlColumn.SourceType sourceType() {
                // The converted column always reports the frameworkManager source type, whatever
                // the native column's source was.
                return SqlColumn.SourceType.frameworkManager;
            }
		};

		return fmColumn;
	}

	/***
	 *
	 * Factory for a connection string parser.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString)
	{
		// Each parseConnectionString overload builds a DataSourceConnectionStringParser. The
		// one-argument form supplies no header or credentials, and the two-argument form passes a
		// null BiBusHeader.
		return new DataSourceConnectionStringParser(initialConnectionString);
	}

	/***
	 *
	 * Factory for a connection string parser using the given credentials.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString, ConnnectionSignonParameters credentials)
	{
		return new DataSourceConnectionStringParser(initialConnectionString, null, credentials);
	}

	/***
	 *
	 * Factory for a connection string parser using the given header and credentials.
	 */
	public ConnectionStringParameters parseConnectionString(String initialConnectionString, BiBusHeader biBusHeader, ConnnectionSignonParameters credentials)
	{
		return new DataSourceConnectionStringParser(initialConnectionString, biBusHeader, credentials);
	}

	/***
	 * Returns the signon parameters decrypted from the given credentials XML.
	 * 
	 * @throws CAMCryptoException
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public ConnnectionSignonParameters decryptCredentials(String encryptedCredentialsXml, ValueDecryption encryptedValueDecrypter)
	        throws UnsupportedEncodingException, DocumentException, CAMCryptoException
	{
		// Only the constructor runs here, so the declared decoding and decryption exceptions arise
		// while the credentials object is built, before anything is returned.
		CredentialsDecrypt credentialsDecrypt = new CredentialsDecrypt(encryptedCredentialsXml, (encryptedValueDecrypter));

		return credentialsDecrypt;
	}

	/***
	 * Returns the proxy signon parameters decrypted from the given credentials XML.
	 * 
	 * @throws CAMCryptoException
	 * @throws DocumentException
	 * @throws UnsupportedEncodingException
	 */
	public ConnectionProxySignonParameters decryptProxyCredentials(String encryptedProxyCredentialsXml, ValueDecryption encryptedValueDecrypter)
	        throws UnsupportedEncodingException, DocumentException, CAMCryptoException
	{
		// Proxy credentials follow the same pattern: decryption happens in the constructor, using
		// the supplied decrypter.
		ProxyCredentialsDecrypt credentialsDecrypt = new ProxyCredentialsDecrypt(encryptedProxyCredentialsXml, (encryptedValueDecrypter));
		return credentialsDecrypt;
	}

	/***
	 * Determines whether all sub selections are in the 'all' state.
	 * 
	 * @return true if all selection for all sub objects selected, false otherwise.
	 */
	public boolean allSelected(ObjectSelectionsContainer objectSelectionsContainer)
	{
		// Only tables, views, procedures, functions and synonyms are checked, in that order, with
		// short-circuiting; catalog and schema selections are not considered. If tables are in the
		// all state but views hold an explicit list, the result is false and the last three are
		// never evaluated.
		boolean bAllSelected = allSelected(objectSelectionsContainer.tableSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.viewSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.procedureSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.functionSelections());

		bAllSelected = bAllSelected && allSelected(objectSelectionsContainer.synonymSelections());

		return bAllSelected;
	}

	/***
	 * Determine whether this selection choice is in the 'all' state.
	 * 
	 * @param selectionChoice
	 * @return true if all false otherwise.
	 */
	public <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean allSelected(T selectionChoice)
	{
		// A null choice counts as not all. Otherwise only the all choice matches, so an explicit
		// list that happens to name every object still returns false.
		boolean equals = false;
		if(null != selectionChoice)
		{
			SelectionChoice.EChoice choice = selectionChoice.choice();
			equals = SelectionChoice.EChoice.all.equals(choice);
		}

		return equals;
	}

	/***
	 * Determine whether this selection choice is in the 'all' state or has any selected objects.
	 * 
	 * @param selectionChoice
	 * @return true if all or any selected, false otherwise.
	 */
	public <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean anySelected(T selectionChoice)
	{
		boolean equals = false;
		if(null != selectionChoice)
		{
			SelectionChoice.EChoice choice = selectionChoice.choice();
			// True for the all choice or for any non-empty explicit list. A null choice or an
			// empty list gives false: an explicit list of two tables gives true, an empty list
			// gives false.
			equals = SelectionChoice.EChoice.all.equals(choice) || 0 < selectionChoice.selectedObjects().size();
		}

		return equals;
	}

	/***
	 * Selects all tables, views, synonyms, procedures and functions of the container.
	 */
	public void selectAllChildren(ObjectSelectionsContainer objectSelectionsContainer)
	{
		// Each call replaces the current choice of that kind with a new all element, so any
		// explicit lists are superseded. Catalog and schema selections are not touched.
		selectAllTables(objectSelectionsContainer);

		selectAllViews(objectSelectionsContainer);

		selectAllSynonyms(objectSelectionsContainer);

		selectAllProcedures(objectSelectionsContainer);

		selectAllFunctions(objectSelectionsContainer);
	}

	/***
	 * Sets the table selections of the container to 'all'.
	 */
	public void selectAllTables(ObjectSelectionsContainer objectSelectionsContainer)
	{
		// setAll receives a new AllTablesSelection from this toolkit. The views, synonyms,
		// procedures and functions methods below follow the same pattern.
		SelectionChoice<TableSelection, AllTablesSelection> tableSelections = objectSelectionsContainer.tableSelections();
		AllTablesSelection allTablesSelection = allTablesSelection();
		tableSelections.setAll(allTablesSelection);
	}

	/***
	 * Sets the view selections of the container to 'all'.
	 */
	public void selectAllViews(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<ViewSelection, AllViewsSelection> viewSelections = objectSelectionsContainer.viewSelections();
		AllViewsSelection allViewsSelection = allViewsSelection();
		viewSelections.setAll(allViewsSelection);
	}

	/***
	 * Sets the synonym selections of the container to 'all'.
	 */
	public void selectAllSynonyms(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = objectSelectionsContainer.synonymSelections();
		AllSynonymsSelection allSynonymsSelection = allSynonymsSelection();
		synonymSelections.setAll(allSynonymsSelection);
	}

	/***
	 * Sets the procedure selections of the container to 'all'.
	 */
	public void selectAllProcedures(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = objectSelectionsContainer.procedureSelections();
		AllProceduresSelection allProceduresSelection = allProceduresSelection();
		procedureSelections.setAll(allProceduresSelection);
	}

	/***
	 * Sets the function selections of the container to 'all'.
	 */
	public void selectAllFunctions(ObjectSelectionsContainer objectSelectionsContainer)
	{
		SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = objectSelectionsContainer.functionSelections();
		AllFunctionsSelection allFunctionsSelection = allFunctionsSelection();
		functionSelections.setAll(allFunctionsSelection);
	}

	/**
	 * Delegates to the full overload with default values for the remaining parameters.
	 */
	public ConnectionParameters connectionParameters(Database.EVendorType vendorType, Database.EVendorType rawVendor, String jdbcConnectionString, String driverClass,
	        String userName, String password, ExtendedParameterLookup extendedParameterLookup, String localeString, Properties jdbcConnPooling)
	{
		// Fills the security arguments with defaults: no delegated credential, Kerberos and
		// integrated security off, and null crypto handle, content locale, OIDC sign-on and
		// API-token sign-on. With these values connection() takes the plain user and password
		// route for non-local vendors.
		return connectionParameters(vendorType, rawVendor, jdbcConnectionString, driverClass, userName, password, extendedParameterLookup, localeString, null,
		        false, false, null, null, null, null, jdbcConnPooling);
	}

	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType, 
			final Database.EVendorType rawVendorType, 
			final String jdbcConnectionString, 
			final String driverClass, 
			final String userName, 
			final String password, 
			final ExtendedParameterLookup extendedParameterLookup, 
			final String language,
			final JCAMImpersonator.DelegatedCredential credential, 
			final boolean isKerberos,
			final boolean isIntegratedSecurity, 
			final String cryptoHandle,
			final String contentLocale,
			final OIDCCredentialsSignon oidcSignon,
			final ApiTokenSignon apiTokenSignon,
			final Properties properties) { 
		// The anonymous result returns the captured arguments unchanged. Its setters ignore their
		// values, so vendorType and rawVendorType stay as created. catalogSupport is always
		// catalogsNotSupported, proxy credentials are always null, and commands() returns null, so
		// no command blocks run for these parameters.
		return new ConnectionParameters() {
			@Override
			public Database.EVendorType vendorType() { return vendorType;}

			@Override
			public Database.EVendorType rawVendorType() {return rawVendorType; }

			@Override
			public String jdbcConnectionString() {
				return jdbcConnectionString;
			}

			@Override
			public String driverClass() {
				return driverClass;
			}

			@Override
			public String userName() {
				return userName;
			}

			@Override
			public String password() {
				return password;
			}

			@Override
			public String language() {
				return language;
			}

			@Override
			public ExtendedParameterLookup extendedParameterLookup() {
				return extendedParameterLookup;
			}

			@Override
			public void setVendorType(Database.EVendorType vendorType) {
			}

			@Override
			public void setRawVendorType(Database.EVendorType rawVendorType) {
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return Database.ECatalogSupport.catalogsNotSupported;
				
			}

			@Override
			public String proxyUserName() {
				return null;
			}

			@Override
			public String proxyPassword() {
				return null;
			}
			
			@Override
			public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
				return credential;
			}
			
			@Override
			public boolean isKerberos() {
				return isKerberos;
			}

			@Override
			public boolean isIntegratedSecurity() {
				return isIntegratedSecurity;
			}
			
			@Override
			public String getCryptoHandle() {
				return cryptoHandle;
			}
			
			@Override
			public String getContentLocale() {
				return contentLocale;
			}
			
			@Override
			public Properties getProperties() {
				// The Properties object is returned by reference. connection() adds user, password
				// or token properties to it and removes the two control properties, so reusing one
				// instance across connects carries those changes along.
				return properties;
			}
			
			@Override
			public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands(){
				return null;
			}
			
			@Override
			public OIDCCredentialsSignon getOIDCCredentialsSignon() {
				return oidcSignon;
			}

			@Override
			public ApiTokenSignon getApiTokenSignon() {
				return apiTokenSignon;
			}
		};
	}
	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType, 
			final Database.EVendorType rawVendorType, 
			final Database.ECatalogSupport catalogSupport,
			final String jdbcConnectionString, 
			final String driverClass, 
			final String userName, 
			final String password, 
			final ExtendedParameterLookup extendedParameterLookup, 
			final String language, 
			final Properties properties) {
		// This variant returns the given catalog support but fixes every security field to null or
		// false, so connection() always uses the plain user and password route for it. Its setters
		// ignore their values as well.
		return new ConnectionParameters() {
			@Override
			public Database.EVendorType vendorType() { return vendorType;}
			
			@Override
			public Database.EVendorType rawVendorType() { return rawVendorType; }

			@Override
			public String jdbcConnectionString() {
				return jdbcConnectionString;
			}

			@Override
			public String driverClass() {
				return driverClass;
			}

			@Override
			public String userName() {
				return userName;
			}

			@Override
			public String password() {
				return password;
			}

			@Override
			public String language() {
				return language;
			}

			@Override
			public ExtendedParameterLookup extendedParameterLookup() {
				return extendedParameterLookup;
			}

			@Override
			public void setVendorType(Database.EVendorType vendorType) {
			}

			@Override
			public void setRawVendorType(Database.EVendorType rawVendorType) {
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return catalogSupport;
				
			}

			@Override
			public String proxyUserName() {
				return null;
			}

			@Override
			public String proxyPassword() {
				return null;
			}
				
			@Override
			public JCAMImpersonator.DelegatedCredential getDelegatedCredential() {
				return null;
			}
			
			@Override
			public boolean isKerberos() {
				return false;
			}

			@Override
			public boolean isIntegratedSecurity() {
				return false;
			}
			
			@Override
			public String getCryptoHandle() {
				return null;
			}
			
			@Override
			public String getContentLocale() {
				return null;
			}
			
			@Override
			public Properties getProperties() {
				return properties;
			}
			
			@Override
			public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands() {
				return null;
			}
			
			@Override
			public OIDCCredentialsSignon getOIDCCredentialsSignon() {
				return null;
			}

			@Override
			public ApiTokenSignon getApiTokenSignon() {
				return null;
			}

		};
	}

	@Override
	public ConnectionParameters connectionParameters(
			Database.EVendorType vendorType, 
			Database.EVendorType rawVendorType,
			String jdbcConnectionString, 
			String driverClass, 
			String userName, 
			String password, 
			Properties properties) {
		// A minimal ExtendedParameterLookup that resolves no parameters.
		ExtendedParameterLookup extendedParameterLookup = new ExtendedParameterLookup() {
			// The lookup resolves every name to null, and the language is fixed to en. The
			// security arguments get the same defaults as the nine-argument overload.
			@Override
			public Object parameter(String parameterName) {
				return null;
			}
		};
		ConnectionParameters connectionParameters = 
				connectionParameters(vendorType,
									 rawVendorType,
									 jdbcConnectionString,
			                         driverClass,
									 userName,
									 password,
					                 extendedParameterLookup,
					                 "en",
					                 null,
					                 false,
					                 false,
					                 null,
					                 null,
					                 null,
					                 null,
					                 properties);
		return connectionParameters;
	}

	@Override
	@Deprecated
	public VendorAccessConnection vendorConnectionAccess(
			final Connection connection,
			final DatabaseAccessHandler databaseRequestInfoHandler) {
		// Adapts the older DatabaseAccessHandler into a VendorAccessHandler for the connection.
		// The returned connection has no access rules, no session query rules and no session, and
		// its databaseAccessEventHandler() returns null rather than the handler passed in.
		final VendorAccessHandler vendorAccessHandler = vendorAccessHandler(databaseRequestInfoHandler);
		final VendorAccessConnection vendorAccessConnection = new VendorAccessConnection() {

			@Override
			public Connection jdbcConnection() { return connection; }

			// A connection built from a DatabaseAccessHandler alone has no database access rules,
			// so these methods return null.
			@Override
			public DatabaseAccessRules databaseAccessRules() { return null; }

			@Override
			public VendorAccessHandler vendorAccessHandler() { return vendorAccessHandler; }

			@Override
			public SessionQueryRules sessionQueryRules() { return null; }

			@Override
			public DatabaseAccessHandler databaseAccessEventHandler() { return null; }

			@Override
			public Session session() { return null; }
			
		};
		return vendorAccessConnection;
	}

	
	@Override
	public VendorAccessConnection vendorConnectionAccess(
			final Connection connection, 
			final DatabaseAccessHandler databaseAccessHandler,
			final DatabaseAccessRules databaseAccessRules) {
		
		// Session query rules are derived from the database access rules once, at creation. A null
		// rules argument yields rules with case storage none, as
		// sessionQueryRules(DatabaseAccessRules) shows.
		final SessionQueryRules sessionQueryRules = sessionQueryRules(databaseAccessRules);
		final VendorAccessHandler vendorAccessHandler = vendorAccessHandler(databaseAccessHandler);
		final VendorAccessConnection vendorAccessConnection = 
			new VendorAccessConnection() {

				@Override
				public DatabaseAccessHandler databaseAccessEventHandler() {return null;}

				@Override
				public Connection jdbcConnection() {return connection;}

				@Override
				public DatabaseAccessRules databaseAccessRules() {return databaseAccessRules;}

				@Override
				public SessionQueryRules sessionQueryRules() {return sessionQueryRules;}

				@Override
				public VendorAccessHandler vendorAccessHandler() {return vendorAccessHandler;}

				@Override
				public Session session() {return null;	}

			};
			
		return vendorAccessConnection;
	}

	@Override
	public SessionQueryRules sessionQueryRules(DatabaseAccessRules databaseAccessRules) {
		// Builds session rules from database access rules. The case storage enum is translated by
		// constant name through valueOf, so CaseSensitivity.EStorage and
		// CaseSensitivityRules.EStorage must share constant names, or IllegalArgumentException is
		// thrown.
		SessionQueryRules sessionQueryRules = null;

		if(null != databaseAccessRules) {
			final CaseSensitivity caseSensitivity = databaseAccessRules.caseSensitivity();
			final CatalogSetupRules catalogSetupRules = databaseAccessRules.catalogSetupRules();
			// Null when the setup rules lack a retrieval part or a set part;
			// hasCatalogGranularityRules below reports exactly that.
			final CatalogGranularityRules catalogGranularityRules = catalogGranularityRules(catalogSetupRules);

			final String stringValue = caseSensitivity.storage().toString();
			final CaseSensitivityRules.EStorage storageValue = CaseSensitivityRules.EStorage.valueOf(stringValue);
			final CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules() {
													
					@Override
					public CaseSensitivityRules.EStorage storage() { return storageValue; }

					@Override
					public CaseSensitivityRules.EConversionType conversionType() { return CaseSensitivityRules.EConversionType.sql; }
					
				};
			
			// Catalog support is fixed to catalogsNotSupported even when granularity rules exist,
			// and default schema query rules and code page rules are null; only case sensitivity
			// and granularity carry information.
			sessionQueryRules = new SessionQueryRules() {
				
				@Override
				public Database.ECatalogSupport catalogSupport() {return Database.ECatalogSupport.catalogsNotSupported;}
				
				@Override
				public CaseSensitivityRules caseSensitivityRules() {return caseSensitivityRules;}

				@Override
				public CatalogGranularityRules catalogGranularityRules() {return catalogGranularityRules;}

				@Override
				public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {	return null; }

				@Override
				public Boolean hasCatalogGranularityRules() {return(null != catalogGranularityRules());}

				@Override
				public Boolean hasDefaultSchemaQueryRules() {return null;}

				@Override
				public CodePageRules codePageRules() {return null;}
			};
		} else {
			
			// Without access rules, the result comes from sessionQueryRules(EStorage), called with
			// none.
			sessionQueryRules = sessionQueryRules(CaseSensitivityRules.EStorage.none);
		}

		return sessionQueryRules;
	}

	@Override
	public SchemaObjectPath schemaObjectPath(
			final SchemaPath schemaPath,
			final String objectName){
		// The path only returns its two arguments; neither is checked for null.
		SchemaObjectPath schemaObjectPath = new SchemaObjectPath() {
			
			@Override
			public String objectName(){ return objectName; }
			
			@Override
			public SchemaPath schemaPath(){ return schemaPath; }
			
		};
		return schemaObjectPath;		
	}
	
	@Override
	public SchemaPath schemaPath(
			Database.ECatalogSupport catalogSupport, 
			String parentCatalogName, 
			String parentSchemaName) {
			// Delegates to BrowseObjectPath with no object name. The one-argument overload below
			// also leaves catalog support and catalog name null.
			return new BrowseObjectPath(catalogSupport, parentCatalogName, parentSchemaName, null);
	}

	@Override
	public SchemaPath schemaPath(String parentSchemaName) {
		return new BrowseObjectPath(null, null, parentSchemaName, null);
	}
	
	/**
	 * Both accessors return this same object, since it implements the requested toolkit interface
	 * itself.
	 */
	@Override
	public MetadataSqlColumnConversionToolkit sqlColumnConversionToolkit() { return this; }
	
	@Override
	public MetadataXmlToolkit xmlToolkit() { return this;	}

	@Override
	@Deprecated
	public DefaultSchema defaultSchema(final String catalogName, final String schemaName) {
		// Empty strings are normalised to null on every call, so the has-methods treat an empty
		// name as absent. An empty catalog with schema S1 gives getCatalog() null, hasCatalog()
		// false and hasSchema() true.
		DefaultSchema defaultSchema = new DefaultSchema() {

			@Override
			public String getCatalog() { return (null != catalogName && 0 < catalogName.length()) ? catalogName : null; }
			
			@Override
			public String getSchema() { return (null != schemaName && 0 < schemaName.length()) ? schemaName : null;	}
			
			@Override
			public boolean hasCatalog() { return (null != getCatalog()); }
			
			@Override
			public boolean hasSchema() { return (null != getSchema()); }
			
		};
		return defaultSchema;
	}
			
	@Override
	public Metadata metadata() {return new RelationalMetadataElem();}

	@Override
	public CatalogSelection catalogSelection(String catalogName) {
		return new SelectedObjectElem("catalogSelection", catalogName);
	}
	
	@Override
	@Deprecated
	public CatalogSelection catalogSelection(String catalogName, DefaultSchema defaultSchema) {
		 // When the given catalog name is empty, the selection's name attribute is overwritten
		 // with the default schema's catalog, provided that is non-null. A non-empty name is kept
		 // as given.
		 SelectedObjectElem catalogSelection = new SelectedObjectElem("catalogSelection", catalogName);
		 String objectName = catalogSelection.objectName();
		 if(0 == objectName.length()){
			 String defaultCatalog = defaultSchema.getCatalog();
			 if(null != defaultCatalog){	
				XmlAttribute objectNameAttribute = catalogSelection.getAttribute("name");
				objectNameAttribute.setValue(defaultCatalog);
			 }
		 }
		 return catalogSelection;
	}

	@Override
	@Deprecated
	public SchemaSelection schemaSelection(String schemaName, DefaultSchema defaultSchema) {
		 // Same substitution as catalogSelection, using the default's schema name; a null schema
		 // name is replaced as well as an empty one.
		 SelectedObjectElem schemaSelection = new SelectedObjectElem("schemaSelection", schemaName);
		 String objectName = schemaSelection.objectName();
		 if(null == objectName || 0 == objectName.length()){
			 String defaultSchemaName = defaultSchema.getSchema();
			 if(null != defaultSchemaName){	
				XmlAttribute objectNameAttribute = schemaSelection.getAttribute("name");
				objectNameAttribute.setValue(defaultSchemaName);
			 }
		 }
		 return schemaSelection;
	}

	@Override
	public SchemaSelection schemaSelection(String schemaName) {
		return new SelectedObjectElem("schemaSelection", schemaName);
	}

	@Override
	public AllCatalogsSelection allCatalogsSelection(boolean includeSystemObjects) {
		return allObjectsSelectionSystemLevel("allCatalogsSelection", includeSystemObjects);
	}
	
	@Override
	public AllSchemasSelection allSchemasSelection(boolean includeSystemObjects) {
		return allObjectsSelectionSystemLevel("allSchemasSelection", includeSystemObjects);
	}
	
	/**
	 * The includeSystemObjects attribute is added only when the flag is true. For false it is left
	 * out entirely rather than written as false.
	 */
	private AllSelectionsElem allObjectsSelectionSystemLevel(String tagName, boolean includeSystemObjects){
	
		AllSelectionsElem allSelectionsElem = new AllSelectionsElem(tagName, new RelmdAttributeGroup());
		if(includeSystemObjects){
			allSelectionsElem.addAttribute("includeSystemObjects", "true");
		}
		
		return allSelectionsElem;
	}
	
	/**
	 * Each all-objects factory returns an AllSelectionsElem that differs only in its tag name,
	 * with a new attribute group and no system-objects attribute.
	 */
	@Override
	public AllFunctionsSelection allFunctionsSelection() {
		return new AllSelectionsElem("allFunctionsSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllProceduresSelection allProceduresSelection() {
		return new AllSelectionsElem("allProceduresSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllSynonymsSelection allSynonymsSelection() {
		return new AllSelectionsElem("allSynonymsSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllTablesSelection allTablesSelection() {
		return new AllSelectionsElem("allTablesSelection", new RelmdAttributeGroup());
	}

	@Override
	public AllViewsSelection allViewsSelection() {
		return new AllSelectionsElem("allViewsSelection", new RelmdAttributeGroup());
	}
	
	@Override
	public SystemObjectSelections systemObjectSelections() {
		return new SelectionsElem("systemObjectsSelections",  new RelmdAttributeGroup());
	}

	@Override
	public MetadataObjectHandler chainedMetadataObjectHandler(MetadataObjectHandler... modelObjectHandlers) {
		// Every handler in the array receives each callback through the composite.
		return new CompositeModelObjectHandler(modelObjectHandlers);
	}

	@Override
	public MetadataSourceSelectionsFilter importSourceFilter(
			MetadataSourceSelections... importSources) {
		return new ImportSourceFilter(importSources);
	}
	
	@Override
	public MergeSource mergeSource() {
		// mergeSource, metadataBuilder and metadataLoader each return a new ModelBuilder, so every
		// caller gets its own model under construction.
		return new ModelBuilder();
	}

	public MetadataLoader metadataBuilder() {
		return new ModelBuilder();
	}
	
	@Override
	public MetadataWriter metadataWriter(OutputStream outstream) throws IOException {
		// The writer is created with the fixed schema name relmdApi.xsd and the caller's output
		// stream.
		return new ModelWriter("relmdApi.xsd", outstream); 
	}

	@Override
	public void readModel(InputStream modelStream, MetadataObjectHandler modelObjectHandler)
			throws SAXException, IOException, ParserConfigurationException {
		// readModel, filter and merge are thin forms of mergeFiltered: reading passes neither
		// merge source nor filter, filtering passes only the filter, and merging passes only the
		// merge source.
		mergeFiltered(modelStream, null, null, modelObjectHandler);
	}

	@Override
	public void filter(InputStream inputStream,
			MetadataSourceSelectionsFilter importSourceFilter,
			MetadataObjectHandler modelObjectHandler) throws SAXException,
			IOException, ParserConfigurationException {
		mergeFiltered(inputStream, null, importSourceFilter, modelObjectHandler);
		
	}

	@Override
	public void merge(InputStream inputModelStream, MergeSource mergeModelFilter,
			MetadataObjectHandler modelObjectHandler) throws SAXException,
			IOException, ParserConfigurationException {
		mergeFiltered(inputModelStream, mergeModelFilter, null, modelObjectHandler);
	}


    
    /**
     *
     * @param dataSource the metadata source that produced the metadata
     * @param objectSelections the object selections applied to the metadata
     *
     * @return an ImportSource reference
     *
     */
    @Override
    public MetadataSourceSelections metadataSourceSelections(MetadataSource dataSource,
            MetadataObjectSelections objectSelections) {
        // Pairs a data source with the object selections applied to it; importSourceFilter takes
        // any number of these pairs.
        return new ImportSource(dataSource, objectSelections);
    }


    /**
     * @return a composite import results handler
     *
     * @param importResultHandlers the handlers that will all handle metadata result
     */
    @Override
    public ImportMetadataResultHandler compositeImportMetadataResultHandler(ImportMetadataResultHandler... importResultHandlers) {

        return new CompositeModelObjectHandler(importResultHandlers);
    }

    /**
     * @return an empty MetadataImportFunctionChain
     */
    @Override
    public MetadataImportFunctionChain databaseImportChain() {

        // An empty chain; import functions must be added through its add methods before use.
        return new ImportFunctionChain();
    }

    /**
     * @return a filled out MetadataImportFunctionChain puller that will
     * pull the metadata in a valid sequence for resolution.
     */
    public MetadataImportFunctionChain columnsImportChain() {

        // The chain follows the sequence the javadoc calls valid for resolution: tables and views
        // first, then columns, then unique keys, foreign keys and indexes, with synonyms last.
        // Each function is a new element from the factories above.
        ImportFunctionChain importFunctionChain = new ImportFunctionChain();

        importFunctionChain.addTablesImport(tablesImport());
        importFunctionChain.addViewsImport(viewsImport());
        importFunctionChain.addColumnsImport(columnsImport());
        importFunctionChain.addUniqueKeysImport(uniqueKeysImport());
        importFunctionChain.addForeignKeysImport(foreignKeysImport());
        importFunctionChain.addIndexesImport(indexesImport());
        importFunctionChain.addSynonymsImport(synonymsImport());

        return importFunctionChain;
    }


    /**
     * a filled out MetadataImportFunctionChain puller that will
     * pull the metadata for functions and procedures in a valid
     * sequence for resolution.
     *
     * @return routines
     */
    public MetadataImportFunctionChain routinesImportChain() {
        ImportFunctionChain importFunctionChain = new ImportFunctionChain();

        // Routines come first, then routine arguments. Procedures and functions are not added
        // separately here.
        importFunctionChain.addRoutinesImport(routinesImport());
        importFunctionChain.addRoutineArgumentsImport(routineArgumentsImport());

        return importFunctionChain;
    }


    /**
     * creates an import request with the provided import sequence, source and object selections
     * @param importFunctionChain the import sequence to be run
     * @param dataSource the source of the metadata
     * @param objectSelections the object selections applied to the objects to be imported
     *
     * @return a reference to the new import request
     */
    @Override
    public ImportMetadataRequest importMetadataRequest(MetadataImportFunctionChain importFunctionChain,
            MetadataSource dataSource, MetadataObjectSelections objectSelections) {
        return new ImportRequest(importFunctionChain, dataSource, objectSelections);
    }

    /**
     * creates an import result with the provided metadata and import summary
     *
     * @param metadata the metadata imported
     * @param summary the summary of imported and unresolved objects
     *
     * @return a reference to the import result
     */
    @Override
    public ImportMetadataResult importMetadataResult(Metadata metadata, ImportSummary summary) {
        return new ImportResult(metadata, summary);
    }

    /**
     * creates an import results metadata builder that allows the building of import results in xml form
     *
     * @param dataSource the source of the metadata to be processed
     * @param vendorType the vendor specific xml encoding of the metadata instance
     *
     * @return an import metadata results builder
     */
    @Override
    public ImportResultsMetadataBuilder importMetadataResultBuilder(MetadataSource dataSource,
                                                                    Database.EVendorType vendorType) {

        // Seeds a new ModelBuilder with a metadata root and a database element named after the
        // data source and tagged with the vendor type, so import results handled afterwards are
        // built up beneath that database.
        RelationalMetadataElem relationalMetadata = new RelationalMetadataElem();
        DatabaseElem database = new DatabaseElem(dataSource.dataSourceName(), vendorType);

        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.handleMetadata(relationalMetadata);
        modelBuilder.handleDatabase(database);

        return modelBuilder;
    }

    /**
     * create a catalog browse metadata function that will define browsing the
     * catalogs in a data source.
     *
     * @return reference to a metadata catalog browse metadata function
     *
     * @param queryType the query type of the browse
     */
    @Override
    public CatalogsBrowse catalogsBrowse(BrowseQueryType.EQueryType queryType) {

        // A catalogs browse has no parent names, so catalog, schema and object are all null.
        return new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.catalogsBrowse,
                null, null, null, queryType);
    }

    /**
     * create a column browse metadata function that will define browsing the
     * columns in a data source.
     *
     * @param columnParentPath the parent object name path.
     *
     * @return reference to a column browse metadata function
     */
    @Override
    public ColumnsBrowse columnsBrowse(ColumnParentPath columnParentPath) {

        // Column browses always use the regular query type. The parent object name comes from the
        // path, along with the catalog and schema names.
        String parentCatalogName = columnParentPath.parentCatalogName();
        String parentSchemaName = columnParentPath.parentSchemaName();
        String parentObjectName = columnParentPath.parentObjectName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.columnsBrowse,
                parentCatalogName, parentSchemaName, parentObjectName, BrowseQueryType.EQueryType.regular);

        return m_browseFunction;
    }

    /**
     * create a functions browse metadata function that will define browsing
     * the database function names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path
     * @param queryType the query type of the browse
     *
     * @return reference to a function browse metadata function
     */
    @Override
    public FunctionsBrowse functionsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        // The functions, procedures, synonyms, tables and views browses all pass the catalog and
        // schema names from the path with a null object name, and differ only in the function
        // type.
        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.functionsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a procedure browse metadata function that will define browsing
     * the procedure names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path
     * @param queryType the query type of the browse
     *
     * @return reference to a procedure browse metadata function
     */
    @Override
    public ProceduresBrowse proceduresBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.proceduresBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a schemas browse metadata function that will define browsing the
     * schema names in a data source.
     *
     * @param schemaParentPath the parent catalog name path
     * @param queryType the query type of the browse
     *
     * @return reference to a schemas browse metadata function
     */
    @Override
    public SchemasBrowse schemasBrowse(SchemaParentPath schemaParentPath, BrowseQueryType.EQueryType queryType) {

        // A schemas browse is scoped by catalog alone; schema and object stay null.
        String parentCatalogName = schemaParentPath.parentCatalogName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.schemasBrowse,
                parentCatalogName, null, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a synonyms browse metadata function that will define browsing the
     * synonyms names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a synonyms browse metadata function
     */
    @Override
    public SynonymsBrowse synonymsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction =
                new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.synonymsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create columns browse metadata function that will define browsing the
     * columns that are synonymn'd to a column.
     *
     * @param columnParentPath the parent object name path.
     *
     * @return reference to a column browse metadata function
     */
    @Override
    public SynonymColumnsBrowse synonymColumnsBrowse(ColumnParentPath columnParentPath) {

        String parentCatalogName = columnParentPath.parentCatalogName();
        String parentSchemaName = columnParentPath.parentSchemaName();
        String parentObjectName = columnParentPath.parentObjectName();

        // Synonym columns use a dedicated function class that takes only the three parent names
        // and no query type.
        SynonymColumnsBrowseFunction m_browseFunction =
                new SynonymColumnsBrowseFunction(parentCatalogName, parentSchemaName, parentObjectName);

        return m_browseFunction;
    }

    /**
     * create tables browse metadata function that will define browsing the
     * table names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a table browse metadata function
     */
    @Override
    public TablesBrowse tablesBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.tablesBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a views browse metadata function that will define browsing the
     * view names in a data source.
     *
     * @param schemaPath the parent catalog / schema names path.
     * @param queryType the query type of the browse
     *
     * @return reference to a view browse metadata function
     */
    @Override
    public ViewsBrowse viewsBrowse(SchemaPath schemaPath, BrowseQueryType.EQueryType queryType) {

        String parentCatalogName = schemaPath.parentCatalogName();
        String parentSchemaName = schemaPath.parentSchemaName();

        BrowseFunction m_browseFunction = new BrowseFunction(BrowseMetadataFunction.EBrowseFunctionType.viewsBrowse,
                parentCatalogName, parentSchemaName, null, queryType);

        return m_browseFunction;
    }

    /**
     * create a browse metadata request that will define the parameters of
     * a metadata browse request execution.
     *
     * @param browseFunction the browse function to be performed
     * @param dataSource the source of the metadata to be browsed
     *
     * @return reference to a 'fully formed' browse metadata request
     */
    @Override
    public BrowseMetadataRequest browseMetadataRequest(BrowseMetadataFunction browseFunction,
            MetadataSource dataSource) {

        return new BrowseRequest(browseFunction, dataSource);
    }

    /**
     * creates a browse metadata request from an xml request element. The
     * metadata source child becomes the data source, any other child the
     * browse function.
     *
     * @param requestElem an xml dom document node containing the root of
     * the browse request
     *
     * @return a reference to a newly created browse metadata request
     */
    @Override
    public BrowseMetadataRequest browseMetadataRequest(Element requestElem) {

        // Both results start null and stay null if the matching child is missing. Every child
        // other than metadataSource is parsed as the browse function, so with several such
        // children the last one wins; likewise the last metadataSource child wins.
        MetadataSource dataSource = null;
        BrowseFunction browseFunction = null;

        Iterator<Element> elementIter = requestElem.elementIterator();
        while (elementIter.hasNext()) {

            Element currentChildElem = elementIter.next();

            String tagName = currentChildElem.getName();
            if ("metadataSource".equals(tagName)) {

                dataSource = new DataSourceElem(currentChildElem);

            } else {
                browseFunction = new BrowseFunction(currentChildElem);
            }
        }

        return browseMetadataRequest(browseFunction, dataSource);
    }

    /**
     * reads a browse 'result' from an xml input stream. Invokes the callback
     * once for each db object encountered in the stream
     *
     * @param modelStream an inputstream containing the document node for the
     * browse metadata result document.
     * @param browsedObjectHandler the handler that will handle the xml events
     * generated by the content handler
     *
     * @throws SAXException
     * @throws IOException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    @Override
    public void readBrowseMetadataResult(InputStream modelStream,
            BrowsedObjectHandler browsedObjectHandler) throws SAXException,
            IOException, ParserConfigurationException {


        // done() is signalled only after the whole stream has been read. If reading throws, done()
        // is not called.
        XmlContentHandler browseResultContentHandler = new BrowsedObjectsContentHandler(browsedObjectHandler);
        XmlReader reader = new XmlReader(browseResultContentHandler);

        reader.read(modelStream);
        browsedObjectHandler.done();
    }

    /**
     * creates a ColumnParentPath containing the column's parent path
     * information. This is supplied for use by the toolkit clients.
     *
     * @param schemaName the parent schema name. If null or empty then it
     * will be ignored.
     * @param tableViewName the parent table/view name. If null or empty
     * then it will be ignored.
     *
     * @return reference to a column path
     */
    @Override
    public ColumnParentPath columnParentPath(String schemaName, String tableViewName) {

        // The catalog support argument is null in both column path factories, and the catalog name
        // is also null in this two-argument form.
        return new BrowseObjectPath(null, null, schemaName, tableViewName);
    }

    /**
     * creates a ColumnParentPath containing the column's parent path
     * information. This is supplied for use by the toolkit clients.
     *
     * @param catalogName the parent catalog name. If null or empty then it
     * will be ignored.
     * @param schemaName the parent schema name. If null or empty then it
     * will be ignored.
     * @param tableViewName the parent table/view name. If null or empty
     * then it will be ignored.
     *
     * @return reference to a column path
     */
    @Override
    public ColumnParentPath columnParentPath(String catalogName, String schemaName, String tableViewName) {

        return new BrowseObjectPath(null, catalogName, schemaName, tableViewName);
    }

    /**
     * creates a SchemaParentPath containing the schemas parent path
     * information.
     *
     * @return reference to a schema parent path
     */
    @Override
    public SchemaPath schemaParentPath() {

        // Uses the three-argument BrowseObjectPath constructor with every value null to form a
        // path with no parent.
        return new BrowseObjectPath(null, null, null);
    }

    /**
     * creates a SchemaParentPath containing the schemas parent path
     * information.
     *
     * @param catalogName the parent catalog name. If null or empty then it
     * will be ignored.
     *
     * @return reference to a schema parent path
     */
    @Override
    public SchemaPath schemaParentPath(String catalogName) {

        // Only the catalog name is set; catalog support, schema and object stay null.
        return new BrowseObjectPath(null, catalogName, null, null);
    }

    /**
     *
     * @param requestElem request xml document for an import metadata request
     *
     * @return an import metadata request
     */
    @Override
    public ImportMetadataRequest importMetadataRequest(Element requestElem) {

        // The metadataSource child is read up front, and again inside the loop, where a later one
        // replaces it. Any other child that is not metadataObjectSelections is looked up as an
        // EImportFunctionType by exact name, so an unknown tag throws IllegalArgumentException.
        // Functions are appended in document order: importTables then importColumns gives a
        // tables-then-columns chain.
        Element dataSourceElem = requestElem.element("metadataSource");
        MetadataSource dataSource = new DataSourceElem(dataSourceElem);

        MetadataObjectSelections databaseObjectSelections = null;

        ImportFunctionChain extractionFunctionChain = new ImportFunctionChain();

        Iterator<Element> requestElementChildrenIter = requestElem.elementIterator();
        while (requestElementChildrenIter.hasNext()) {

            Element currentChildElem = requestElementChildrenIter.next();

            String tagName = currentChildElem.getName();
            if ("metadataObjectSelections".equals(tagName)) {
                databaseObjectSelections = new ObjectSelectionsDomFactory(currentChildElem);

            } else if ("metadataSource".equals(tagName)) {
                dataSource = new DataSourceElem(currentChildElem);

            } else {
                // any other child element names an import function type
                ImportMetadataFunction.EImportFunctionType extractionFunctionType = ImportMetadataFunction.EImportFunctionType.valueOf(tagName);

                MetadataImportToolkit extractionApi = importToolkit();
                // Enum constants without a case here are accepted but add nothing to the chain.
                switch (extractionFunctionType) {
                    case importTables: {

                        TablesImport tablesImport = extractionApi.tablesImport();
                        extractionFunctionChain.addTablesImport(tablesImport);

                        break;
                    }
                    case importViews: {
                        ViewsImport viewsImport = extractionApi.viewsImport();
                        extractionFunctionChain.addViewsImport(viewsImport);

                        break;
                    }
                    case importColumns:
                        extractionFunctionChain.addColumnsImport(extractionApi.columnsImport());

                        break;
                    case importUniqueKeys:
                        extractionFunctionChain.addUniqueKeysImport(extractionApi.uniqueKeysImport());

                        break;
                    case importForeignKeys:
                        extractionFunctionChain.addForeignKeysImport(extractionApi.foreignKeysImport());

                        break;
                    case importSynonyms:
                        extractionFunctionChain.addSynonymsImport(extractionApi.synonymsImport());

                        break;
                    case importIndexes:
                        extractionFunctionChain.addIndexesImport(extractionApi.indexesImport());

                        break;
                    case importRoutines:
                        extractionFunctionChain.addRoutinesImport(extractionApi.routinesImport());

                        break;
                    case importFunctions:
                        extractionFunctionChain.addFunctionsImport(extractionApi.functionsImport());

                        break;
                    case importProcedures:
                        extractionFunctionChain.addProceduresImport(extractionApi.proceduresImport());

                        break;
                    case importRoutineArguments:
                        extractionFunctionChain.addRoutineArgumentsImport(extractionApi.routineArgumentsImport());

                        break;

                }
            }
        }

        return new ImportRequest(extractionFunctionChain, dataSource, databaseObjectSelections);
    }

    @Override
    public MetadataObjectSelections metadataObjectSelections() {

      return new SelectionsElem("metadataObjectSelections", new RelmdAttributeGroup());
    }

    /**
     * These accessors return this object, which implements each requested toolkit. The source
     * toolkit is reachable under two names, metadataSourceToolkit and sourceToolkit.
     */
    @Override
    public MetadataSourceToolkit metadataSourceToolkit() {
        return this;
    }

    @Override
    public MetadataBrowseToolkit browseToolkit() {
        return this;
    }

    @Override
    public MetadataImportToolkit importToolkit() {
        return this;
    }

    @Override
    public MetadataObjectPathsToolkit objectPathsToolkit() {
        return this;
    }

    @Override
    public MetadataObjectSelectionsToolkit objectSelectionsToolkit() {
        return this;
    }

    @Override
    public MetadataSourceToolkit sourceToolkit() {
        return this;
    }

    @Override
    public MetadataLoader metadataLoader() {

        return new ModelBuilder();
    }

    @Override
    public MetadataToolkit metadataToolkit() {

        return this;
    }

    @Override
    public XmlApiToolkit xmlApiToolkit() {

        return this;
    }

    @Override
    public VendorToolkit vendorToolkit() {

        return this;
    }

    @Override
    public SessionToolkit sessionToolkit() {

        return this;
    }



    @Override
    public SessionQueryRules caseSensitivitySessionQueryRules(final CaseSensitivityRules.EStorage eStorage) {

        // Builds rules carrying only the given storage with sql conversion. Granularity, default
        // schema and code page rules are null, and catalogs are reported as not supported.
        CaseSensitivityRules caseSensitivity = new CaseSensitivityRules() {

            @Override
            public CaseSensitivityRules.EStorage storage() {
                return eStorage;
            }

            @Override
            public CaseSensitivityRules.EConversionType conversionType() {
                return CaseSensitivityRules.EConversionType.sql;
            }

        };

        SessionQueryRules databaseAccessRules = new SessionQueryRules() {

            @Override
            public CaseSensitivityRules caseSensitivityRules() {
                return caseSensitivity;
            }

            @Override
            public CatalogGranularityRules catalogGranularityRules() {
                return null;
            }

            @Override
            public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
                return null;
            }

            @Override
            public Boolean hasCatalogGranularityRules() {
                return null;
            }

            @Override
            public Boolean hasDefaultSchemaQueryRules() {
                return null;
            }

            @Override
            public Database.ECatalogSupport catalogSupport() {
                return Database.ECatalogSupport.catalogsNotSupported;
            }

            @Override
            public CodePageRules codePageRules() {
                return null;
            }
        };

        return databaseAccessRules;
    }

    @Override
    public DatabaseAccessRules caseSensitivityDatabaseAccessRules(final CaseSensitivity.EStorage eStorage) {
        // Every call to caseSensitivity() or catalogSetupRules() builds a new object. The setup
        // rules have null retrieval and set parts, so catalogGranularityRules() returns null for
        // them, and session rules derived from these access rules carry no granularity rules.
        DatabaseAccessRules databaseAccessRules = new DatabaseAccessRules() {
            @Override
            public CaseSensitivity caseSensitivity() {
                CaseSensitivity caseSensitivity = new CaseSensitivity() {
                    @Override
                    public CaseSensitivity.EStorage storage() {
                        return eStorage;
                    }
                };

                return caseSensitivity;
            }

            @Override
            public CatalogSetupRules catalogSetupRules() {

                return new CatalogSetupRules() {

                    @Override
                    public CatalogRetrieval catalogRetrieval() {
                        return null;
                    }

                    @Override
                    public CatalogSet catalogSet() {
                        return null;
                    }
                };
            }
        };

        return databaseAccessRules;
    }


	
	/**
	 * Creates a {@link DefaultCatalogSchema} object with the specified parent
	 * catalog and parent schema object references.
	 * 
	 * @param defaultCatalogRef the parent catalog object ref
	 * @param defaultSchemaRef the parent schema object ref
	 */
	@Override
	public DefaultCatalogSchema defaultCatalogSchema(
			final String defaultCatalogRef, 
			final String defaultSchemaRef) {
		
		// Catalog and schema references are returned as given. Only the catalog is optional, and
		// its presence is reported through hasParentCatalog.
		DefaultCatalogSchema defaultCatalogSchema = 
			new DefaultCatalogSchema() {
				@Override
				public String parentSchemaName() { return defaultSchemaRef; }

				@Override
				/**
				 * This method returns true if the defaultCatalogRef is not null
				 * (the default catalog object reference property is optional).
				 */
				public boolean hasParentCatalog() { return (null != defaultCatalogRef); }

				@Override
				/**
				 * May be null; callers check hasParentCatalog() first.
				 */
				public String parentCatalogName() { return defaultCatalogRef; }
				
			};
		return defaultCatalogSchema;	
	}

	
	/**
	 * A session with no accessible catalogs and no default catalog schema. Its XML form is a bare
	 * session element, built anew on every call.
	 */
	public Session session() {
		Session session = new Session() {
			@Override
			public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet() {
				return null;
			}
			
			@Override
			public DefaultCatalogSchema defaultCatalogSchema() {
				return null;
			}
			
			@Override 
			public XmlElement asXml() {
				return new RelmdElement("session");
			}
		};
		return session;
	}


	/**
	 * Creates a {@link VendorAccessConnection} object with the specified
	 * JDBC {@link Connection} and {@link VendorAccessHandler}
	 * @param connection the Java {@link Connection} object
	 * @param vendorAccessHandler the established {@link VendorAccessHandler} object
	 */
	@Override
	public VendorAccessConnection vendorAccessConnection(
			final Connection connection,
			final VendorAccessHandler vendorAccessHandler,
			final SessionQueryRules sessionQueryRules) {

		// The access event handler is rebuilt through the gateway's vendor toolkit on every call,
		// adapting the captured vendor access handler. Database access rules and the session are
		// always null.
		VendorAccessConnection vendorAccessConnection = 
			new VendorAccessConnection() {
				
				@Override
				public VendorAccessHandler vendorAccessHandler() { return vendorAccessHandler; }

				@Override
				public DatabaseAccessHandler databaseAccessEventHandler() {
					VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
					final DatabaseAccessHandler databaseAccessEventHandler = 
						vendorToolkit.databaseAccessEventHandler(vendorAccessHandler);
					return databaseAccessEventHandler;
				}
				
				@Override
				public Connection jdbcConnection() { return connection; }
				
				@Override
				public SessionQueryRules sessionQueryRules() { return sessionQueryRules; }

				@Override
				public DatabaseAccessRules databaseAccessRules() {
					return null;
				}

				@Override
				public Session session() {
					return null;
				}
				
		};
		return vendorAccessConnection;	
	}

	/**
	 * Returns a new instance each time. Because every field of this class is static, the new
	 * instance behaves the same as this object.
	 */
	@Override
	public SessionQueryToolkit sessionQueryToolkit() { return new RelmdToolkits(); }
	
	
	@Override
	public AccessibleCatalogsQuery accessibleCatalogsQuery(
			final CurrentCatalogSetup currentCatalogSetup, 
			final VendorAccessResults vendorAccess, 
			final Handler<AccessibleCatalogRef> accessibleCatalogRefHandler) {
		
		// The concrete query class is used whatever the vendor type. Granularity rules built by
		// catalogGranularityRules in this class return null accessible-catalogs rules, so they
		// never produce a query here.
		AccessibleCatalogsQuery accessibleCatalogsQuery = null;
		
		// no query is built unless both the granularity rules and their accessible-catalogs rules exist
		CatalogGranularityRules catalogGranularityRules = currentCatalogSetup.catalogGranularityRules();
		if (null != catalogGranularityRules) {
			AccessibleCatalogsQueryRules accessibleCatalogsQueryRules = catalogGranularityRules.accessibleCatalogsQueryRules();
			if (null != accessibleCatalogsQueryRules) {
				VendorAccessHandler vendorAccessHandler = vendorAccess.vendorAccessHandler();
				accessibleCatalogsQuery = 
					new SqlServerAccessibleCatalogsQuery(accessibleCatalogsQueryRules, accessibleCatalogRefHandler, vendorAccessHandler, currentCatalogSetup);
			}
		}

		return accessibleCatalogsQuery;
	}


    /**
     * Missing means null only, so an empty catalog or schema name counts as present. The schema
     * path returned is always empty whatever catalog and schema were given, and the XML-related
     * methods return null or do nothing.
     */
    public SqlObjectQueryPath objectSearchPath(DatabaseAccessRules databaseAccessRules, final String catalog, final String schema, final String objectName) {
        
        SqlObjectQueryPath sqlObjectQueryPath = new SqlObjectQueryPath() {
            
            @Override
            public boolean catalogMissing() { return (null == catalog); }
            
            @Override
            public boolean schemaMissing() { return (null == schema); }
            
            @Override
            public String objectName() { return objectName; }
            
            @Override
            public SchemaPath schemaPath() {
                return new SchemaPath() {

                    @Override
                    public String parentSchemaName() { return null; }

                    @Override
                    public boolean hasParentCatalog() { return false; }

                    @Override
                    public String parentCatalogName() { return null; }
                };
            }

            @Override
            public String getTagName() { return null; }

            @Override
            public void add(XmlAttribute attribute) {
            }

            @Override
            public Collection<? extends XmlAttribute> attributes() { return null; }

            @Override
            public XmlAttribute getAttribute(String name) { return null; }

            @Override
            public Collection<? extends XmlElement> childElements() {
                return null;
            }
        };
        return sqlObjectQueryPath;
    }


	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SessionQueryRules sessionQueryRules, 
			final SchemaPath schemaPath, 
			final String objectName) {
		// Only the names are taken from the path. Whether the new path has a parent catalog is
		// recomputed from the session rules' catalog support in the overloads below.
		final String parentSchemaName = schemaPath.parentSchemaName();
		final String parentCatalogName = schemaPath.parentCatalogName();
		SqlObjectQueryPath sqlObjectQueryPath = 
			sqlObjectQueryPath(sessionQueryRules, parentCatalogName, parentSchemaName, objectName);
		return sqlObjectQueryPath;
	}

	
	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SessionQueryRules sessionQueryRules, 
			final String catalogName, 
			final String schemaName, 
			final String objectName) {
		// The catalog support of the session rules decides whether a catalog takes part in the
		// path.
		final Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
		SqlObjectQueryPath sqlObjectQueryPath = 
			sqlObjectQueryPath(catalogSupport, catalogName, schemaName, objectName);
		return sqlObjectQueryPath;
	}
	
	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final Database.ECatalogSupport catalogSupport, 
			final String parentCatalogName, 
			final String parentSchemaName, 
			final String objectName) { 
		SchemaPath schemaPathNew = new SchemaPath() {
			

			/**
			 * Return true if catalog support is turned on or if a non-empty
			 * catalog name was specified.
			 */
			@Override
			public boolean hasParentCatalog() {
				// With catalogsNotSupported, C1 gives true and an empty or null name gives false;
				// with catalogsSupported even a null name gives true. The value is recomputed on
				// every call from the captured arguments.
				boolean hasParentCatalog = 
					Database.ECatalogSupport.catalogsSupported.equals(catalogSupport) ||
					(parentCatalogName != null && !parentCatalogName.isEmpty());
				return hasParentCatalog;
			}

			@Override
			public String parentCatalogName() { return parentCatalogName; }

			@Override
			public String parentSchemaName() { return parentSchemaName; }
		};
		
		SqlObjectQueryPath sqlObjectQueryPath = sqlObjectQueryPath(schemaPathNew, objectName);
		return sqlObjectQueryPath;
	}


	@Override
	public SqlObjectQueryPath sqlObjectQueryPath(
			final SchemaPath schemaPath,
			final String objectName) { 
		
		// The attribute set is fixed at creation. parentCatalogName is added only when the path
		// has a parent catalog, while parentSchemaName and sqlObjectName are always added, even
		// with null values. add() on the result does nothing, so the set cannot grow.
		RelmdAttributeGroup attributes = new RelmdAttributeGroup();
		
		final boolean hasParentCatalog = schemaPath.hasParentCatalog();
				
		XmlAttribute parentCatalogNameAttribute;

		// Attributes are created through the gateway's XML API toolkit rather than this instance,
		// so the configured toolkit decides the attribute implementation.
		Relmd relmd = RelmdGateway.relmd();
		XmlApiToolkit xmlApiToolkit = relmd.xmlApiToolkit();

		final String parentCatalogName = schemaPath.parentCatalogName();
		if (hasParentCatalog) {
			parentCatalogNameAttribute = 
					xmlApiToolkit.attribute(
							"parentCatalogName", 
							parentCatalogName);
			attributes.add(parentCatalogNameAttribute);
		}

		
		final String parentSchemaName = schemaPath.parentSchemaName();
		XmlAttribute parentSchemaNameAttribute = xmlApiToolkit.attribute("parentSchemaName", parentSchemaName);
		attributes.add(parentSchemaNameAttribute);
		
		XmlAttribute sqlObjectNameAttribute = xmlApiToolkit.attribute("sqlObjectName", objectName);
		attributes.add(sqlObjectNameAttribute);
		

		SqlObjectQueryPath sqlObjectQueryPath = new SqlObjectQueryPath() {
			
			@Override
			/**
			 * Return true if the path has no parent catalog or the parentCatalogName
			 * is null or empty.
			 */
			public boolean catalogMissing() { 
				// Example: a path with the parent catalog flag set but an empty catalog name still
				// reports the catalog as missing.
				return (
						!hasParentCatalog 
						|| (null == parentCatalogName || (0 == parentCatalogName.length())));
			}
			
			@Override
			/**
			 * Return true if the parentSchemaName is null or empty.
			 */
			public boolean schemaMissing() { return (null == parentSchemaName || (0 == parentSchemaName.length())); }

			@Override
			public String objectName() { return objectName; }

			@Override
			public SchemaPath schemaPath() { return schemaPath; }

			@Override
			public String getTagName() { return "sqlObjectQueryPath"; }

			@Override
			public void add(XmlAttribute attribute) {
			}

			@Override
			public Collection<? extends XmlAttribute> attributes() { return attributes.attributes(); }

			@Override
			public XmlAttribute getAttribute(String name) {
				return attributes.getAttribute(name);
			}

			@Override
			public Collection<? extends XmlElement> childElements() {
				return null;
			}


		};
		
		return sqlObjectQueryPath;
	}	

	
	@Override
	public SqlObjectColumnsImport sqlObjectColumnsImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath objectSearchPath,
			SqlObjectColumnsImportRules sqlObjectColumnsImportRules,
			SqlObjectColumnsResults sqlObjectResults) {
		// Builds the plain object import from the nested object rules and results, then wraps it
		// with the column rules and the results' column handler.
		SqlObjectImportRules sqlObjectImportRules = sqlObjectColumnsImportRules.sqlObjectImportRules();
		SqlObjectImport sqlObjectImport = sqlObjectImport(sessionAccess, objectSearchPath, sqlObjectImportRules, sqlObjectResults);

		ColumnsImportRules columnsImportRules = sqlObjectColumnsImportRules.columnsImportRules();
		Handler<Column> columnHandler = sqlObjectResults.columnHandler();
		SqlObjectColumnsImportElem sqlObjectColumnsImportElem = new SqlObjectColumnsImportElem(sqlObjectImport, columnsImportRules, columnHandler);
		return sqlObjectColumnsImportElem;		
	}

	@Override 	
	public SqlObjectImport sqlObjectImport(
			SessionAccess sessionAccess, 
			SqlObjectQueryPath objectSearchPath,
			SqlObjectImportRules sqlObjectImportRules,
			SqlObjectResults sqlObjectResults) {
		// The element takes its arguments in a different order from this method: rules come before
		// the query path.
		SqlObjectImportElem sqlObjectImportElem = new SqlObjectImportElem(sessionAccess, sqlObjectImportRules, objectSearchPath, sqlObjectResults);
		return sqlObjectImportElem;
	}


	
	@Override
	@Deprecated
	public DatabaseAccessHandler databaseAccessEventHandler(final VendorAccessHandler vendorAccessHandler) {
		// Adapts a VendorAccessHandler into the older callback interface. Each callback builds the
		// matching event object through the vendor access toolkit and passes it to the handler
		// obtained from vendorAccessHandler at call time. The toolkit itself is looked up once,
		// through the gateway, when the adapter is created.
		VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
		final VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();
		DatabaseAccessHandler databaseAccessHandler = 
			new DatabaseAccessHandler() {
				@Override
				public void executionError(String errorMsg) {
					Handler<ExecutionError> executionErrorHandler = vendorAccessHandler.executionErrorHandler();
					ExecutionError executionError = vendorAccessToolkit.executionError(errorMsg);
					executionErrorHandler.handle(executionError);
				}
				
				@Override
				public void jdbcApiPrepare(String jdbcMethodName, String[] params) {
					final Handler<BeginJava> beginJavaHandler = vendorAccessHandler.beginJavaHandler();
					BeginJava beginJava = vendorAccessToolkit.beginJava(jdbcMethodName, params);
					beginJavaHandler.handle(beginJava);
				}
				
				@Override
				public void resultSetProcessingError(int recordIndex, String errorMsg) {
					Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = 
						vendorAccessHandler.resultSetProcessingErrorHandler();
					ResultSetProcessingError resultSetProcessingError = 
						vendorAccessToolkit.resultSetProcessingError(recordIndex, errorMsg);
					resultSetProcessingErrorHandler.handle(resultSetProcessingError);
				}
				
				@Override
				public void sqlPrepare(String sqlText) {
					Handler<BeginSql> beginSqlHandler = vendorAccessHandler.beginSqlHandler();
					BeginSql beginSql = vendorAccessToolkit.beginSql(sqlText);
					beginSqlHandler.handle(beginSql);
				}
				
			};
		return databaseAccessHandler;
	}
	
	@Override
	@Deprecated
	public VendorAccessHandler vendorAccessHandler(final DatabaseAccessHandler databaseAccessHandler) {
		
		// The reverse adapter: each event handler unpacks its object and calls the matching
		// DatabaseAccessHandler method. That interface offers only the four callbacks implemented
		// in the adapter above, so execution information and result-set information messages are
		// forwarded to sqlPrepare as if they were SQL text.
		VendorToolkit vendorToolkit = RelmdGateway.relmd().vendorToolkit();
		
		Handler<BeginSql> beginSqlHandler = 
			new Handler<BeginSql>() {
				@Override
				public void handle(BeginSql obj) {
					String sqlText = obj.sqlText();
					databaseAccessHandler.sqlPrepare(sqlText);
				}
			};
			
		Handler<BeginJava> beginJavaHandler = 
			new Handler<BeginJava>() {
				@Override
				public void handle(BeginJava obj) {
					String[] parameters = obj.parameters();
					String methodName = obj.methodName();
					databaseAccessHandler.jdbcApiPrepare(methodName, parameters);					
				}
			};
			
		Handler<ExecutionInformation> executionInformationHandler = 
			new Handler<ExecutionInformation>() {
				@Override
				public void handle(ExecutionInformation obj) {
					String message = obj.message();
					databaseAccessHandler.sqlPrepare(message);					
				}
			};
			
		Handler<ExecutionError> executionErrorHandler = 
			new Handler<ExecutionError>() {
				@Override
				public void handle(ExecutionError obj) {
					String errorMsg = obj.message();
					databaseAccessHandler.executionError(errorMsg);
				}
			};
			
		Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler = 
			new Handler<ResultSetProcessingInformation>() {
				@Override
				public void handle(ResultSetProcessingInformation obj) {
					String message = obj.message();
					databaseAccessHandler.sqlPrepare(message);
				}
			};
			
		Handler<ResultSetProcessingError> resultSetProcessingErrorHandler = 
			new Handler<ResultSetProcessingError>() {
				@Override
				public void handle(ResultSetProcessingError obj) {
					int recordIndex = obj.rowNumber();
					String errorMsg = obj.message();
					databaseAccessHandler.resultSetProcessingError(recordIndex, errorMsg);
				}
			};
			
		VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();	
		VendorAccessHandler vendorAccessHandler = 
			vendorAccessToolkit.vendorAccessHandler(
					beginSqlHandler, 
					beginJavaHandler, 
					executionInformationHandler, executionErrorHandler, 
					resultSetProcessingInformationHandler, resultSetProcessingErrorHandler);
		
		return vendorAccessHandler;
	}
	
	@Override
	public CatalogGranularityRules catalogGranularityRules(CatalogSetupRules catalogSetupRules) {

		CatalogGranularityRules catalogGranularityRules = null;

		// A null setup, or one without a catalog retrieval or set, gives null rules. Otherwise both
		// the retrieval SQL and the set SQL are read once now, and every rules object returned
		// later hands back those same values.
		if (null != catalogSetupRules && null != catalogSetupRules.catalogRetrieval() && null != catalogSetupRules.catalogSet()) {
			CatalogRetrieval catalogRetrieval = catalogSetupRules.catalogRetrieval();
			final Sql catalogRetrievalSql = catalogRetrieval.sql();
			
			CatalogSet catalogSet = catalogSetupRules.catalogSet();
			final CatalogGrainSql catalogSetSql = catalogSet.catalogGrainSql();

			catalogGranularityRules = new CatalogGranularityRules() {
				
				@Override
				public CurrentCatalogRetrievalRules catalogRetrievalRules() {
					// Each call creates a new retrieval-rules wrapper, but every wrapper returns
					// the same SQL captured above; catalogSetRules below works the same way.
					CurrentCatalogRetrievalRules currentCatalogRetrievalRules = new CurrentCatalogRetrievalRules() {
						@Override public Sql sql() { return catalogRetrievalSql; }
					};
					return currentCatalogRetrievalRules;
				}
				
				@Override
				public CurrentCatalogSetRules catalogSetRules() {
					CurrentCatalogSetRules currentCatalogSetRules = new CurrentCatalogSetRules() {
						@Override public CatalogGrainSql catalogGrainSql() { return catalogSetSql; }
					};
					return currentCatalogSetRules;
				}
				
				@Override
				public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules() {
					return null;
				}
			};
		}
		return catalogGranularityRules;
	}


	@Override
	public Session session(
			final DefaultCatalogSchema defaultCatalogSchema,
			final ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet) {

		// The session returns the given default catalog schema and accessible catalogs set by
		// reference.
		Session queriedSession = new Session() {
			
			@Override
			public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet() {
				return accessibleCatalogsSet;
			}
			
			@Override
			public DefaultCatalogSchema defaultCatalogSchema() {
				return defaultCatalogSchema;
			}
			
			@Override 
			public XmlElement asXml() {
				return new RelmdElement("session");
			}
		};
		return queriedSession;
	}


    @SuppressWarnings({"AnonymousInnerClass"})
    public DefaultCatalogSchemaQuery defaultCatalogSchemaQuery(
            final String userName,
            final DefaultCatalogSchemaQueryRules defaultSchemaQueryRules,
            final VendorAccessResults vendorAccess,
            final Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler)
    {
        // Only the vendor access handler is taken from the access results. The element receives
        // the user name, the result handler, the query rules and that access handler.
        VendorAccessHandler vendorAccessHandler = vendorAccess.vendorAccessHandler();


        DefaultCatalogSchemaQueryElem defaultCatalogSchemaQueryElem = new DefaultCatalogSchemaQueryElem(
                                            userName,
                                            defaultCatalogSchemaHandler,
                                            defaultSchemaQueryRules,
                                            vendorAccessHandler
                                        );

        return defaultCatalogSchemaQueryElem;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public Catalog catalog(final String catalogName)
    {

        // The catalog element is created with a null second argument.
        Catalog catalog = new CatalogElem(catalogName, null);

        return catalog;
    }

    @SuppressWarnings({"OverlyComplexAnonymousInnerClass", "AnonymousInnerClass", "ClassWithoutLogger"})
    public Schema schema(final String schemaName )
    {
        // Each schema gets five new empty sets, returned by reference, so objects added through
        // one accessor are visible to every later call on the same schema. asXml builds a new
        // schema element on every call.
        final ReferenceableSetElem<Table> tablesSet = new ReferenceableSetElem<Table>();
        final ReferenceableSetElem<View> viewsSet = new ReferenceableSetElem<View>();
        final ReferenceableSetElem<Synonym> synonymsSet = new ReferenceableSetElem<Synonym>();
        final ReferenceableSetElem<StoredProcedure> proceduresSet = new ReferenceableSetElem<StoredProcedure>();
        final ReferenceableSetElem<UserDefinedFunction> functionsSet = new ReferenceableSetElem<UserDefinedFunction>();

        return new Schema()
        {
            public ReferenceableSet<StoredProcedure> storedProcedureSet()
            {
                return proceduresSet;
            }

            public ReferenceableSet<Synonym> synonymsSet()
            {
                return synonymsSet;
            }

            public ReferenceableSet<Table> tablesSet()
            {
                return tablesSet;
            }

            public ReferenceableSet<UserDefinedFunction> userDefinedFunctionSet()
            {
                return functionsSet;
            }

            public ReferenceableSet<View> viewsSet()
            {
                return viewsSet;
            }

            public String objectName()
            {
                return schemaName;
            }

            public XmlElement asXml()
            {
                return new RelmdElement("schema");
            }
        };
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public BeginSql beginSql(final String sqlText)
    {
        // beginSql, executionError, beginJava, executionInformation and the two result-set
        // factories below are value holders. The parameters array in beginJava is returned as the
        // same array that was passed in.
        BeginSql beginSql = new BeginSql()
        {
            public String sqlText()
            {
                return sqlText;
            }

        };

        return beginSql;
    }
    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public ExecutionError executionError(final String message)
    {
        ExecutionError executionError = new ExecutionError()
        {
            public String message()
            {
                return message;
            }
        };

        return executionError;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public BeginJava beginJava(final String classMethodName, final String[] parameters)
    {
        BeginJava beginJava = new BeginJava()
        {
            public String methodName()
            {
                return classMethodName;
            }

            public String[] parameters()
            {
                return parameters;
            }
        };

        return beginJava;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public ExecutionInformation executionInformation(final String message)
    {
        ExecutionInformation executionInformation = new ExecutionInformation()
        {
            public String message()
            {
                return message;
            }
        };

        return executionInformation;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public ResultSetProcessingError resultSetProcessingError(final int rowNumber, final String message)
    {
        ResultSetProcessingError resultSetProcessingError = new ResultSetProcessingError()
        {
            public String message()
            {
                return message;
            }

            public int rowNumber()
            {
                return rowNumber;
            }
        };

        return resultSetProcessingError;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public ResultSetProcessingInformation resultSetProcessingInformation(
        final int rowNumber,
        final String message)
    {
        ResultSetProcessingInformation resultSetProcessingInformation = new ResultSetProcessingInformation()
        {
            public String message()
            {
                return message;
            }

            public int rowNumber()
            {
                return rowNumber;
            }
        };

        return resultSetProcessingInformation;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public VendorAccessHandler vendorAccessHandler(
        final Handler<BeginSql> beginSqlHandler,
        final Handler<BeginJava> beginJavaHandler,
        final Handler<ExecutionInformation> executionInformationHandler,
        final Handler<ExecutionError> executionErrorHandler,
        final Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler,
        final Handler<ResultSetProcessingError> resultSetProcessingErrorHandler)
    {
        // Holds the six event handlers and returns each one unchanged; nothing here invokes them.
        VendorAccessHandler vendorAccessHandler = new VendorAccessHandler()
        {

            public Handler<BeginJava> beginJavaHandler()
            {
                return beginJavaHandler;
            }

            public Handler<BeginSql> beginSqlHandler()
            {
                return beginSqlHandler;
            }

            public Handler<ExecutionError> executionErrorHandler()
            {
                return executionErrorHandler;
            }

            public Handler<ExecutionInformation> executionInformationHandler()
            {
                return executionInformationHandler;
            }

            public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler()
            {
                return resultSetProcessingErrorHandler;
            }

            public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler()
            {
                return resultSetProcessingInformationHandler;
            }
        };

        return vendorAccessHandler;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public SessionAccess sessionAccess(final ConnectionParameters connectionParameters,
                                       final Session session,
                                       final SessionQueryRules sessionQueryRules,
                                       final VendorAccessResults vendorAccess)
    {
        // Every value is read once from connectionParameters. A null argument turns each value
        // into null, false, or an empty Properties object; sessionAccess(VendorAccessConnection)
        // relies on this to build a session access with no connection details.
        final String userName = null == connectionParameters ? null : connectionParameters.userName();
        final String driverClass = null == connectionParameters ? null : connectionParameters.driverClass();
        final String jdbcConnectionString = null == connectionParameters ? null : connectionParameters.jdbcConnectionString();
        final Database.EVendorType vendorType = null == connectionParameters ? null : connectionParameters.vendorType();
        final Database.EVendorType rawVendorType = null == connectionParameters ? null : connectionParameters.rawVendorType();
        final String language =  null == connectionParameters ? null : connectionParameters.language();

        final String password = null == connectionParameters ? null : connectionParameters.password();
        final String proxyPassword = null == connectionParameters ? null : connectionParameters.proxyPassword();
        final String proxyUserName = null == connectionParameters ? null : connectionParameters.proxyUserName();

        // The session's lookup resolves every name to null, even when the parameters had their own
        // lookup, which is not carried over.
        final ExtendedParameterLookup extendedParameterLookup = null == connectionParameters ? null : new ExtendedParameterLookup()
                {

                   public Object parameter(String name)
                    {
                        // this lookup resolves no parameters
                        return null;
                    }
                };

        final JCAMImpersonator.DelegatedCredential  credential = null == connectionParameters ? null : connectionParameters.getDelegatedCredential();

        final boolean  isKerberos = null == connectionParameters ? false : connectionParameters.isKerberos();

        final boolean  isIntegratedSecurity = null == connectionParameters ? false : connectionParameters.isIntegratedSecurity();

        final String cryptoHandle = null == connectionParameters ? null : connectionParameters.getCryptoHandle();
        final String contentLocale = null == connectionParameters ? null : connectionParameters.getContentLocale();
        // With no parameters a new empty Properties object is created rather than null; otherwise
        // the parameters' own Properties object is shared by reference.
        final Properties properties = null == connectionParameters ? new Properties() : connectionParameters.getProperties();

        final OIDCCredentialsSignon oidcSignon = null != connectionParameters ? connectionParameters.getOIDCCredentialsSignon() : null;
        final ApiTokenSignon apiTokenSignon = null != connectionParameters ? connectionParameters.getApiTokenSignon() : null;
        SessionAccess sessionAccess =  new SessionAccess()
        {
            // Attributes are keyed by name in insertion order, so adding one whose name already
            // exists replaces the value in its original position.
            private LinkedHashMap<String, XmlAttribute> m_attributes = new LinkedHashMap<String, XmlAttribute>();

            public String driverClass()
            {
                return driverClass;
            }

            public String jdbcConnectionString()
            {
                return jdbcConnectionString;
            }

            public Database.EVendorType vendorType()
            {
                return vendorType;
            }

            public Database.EVendorType rawVendorType()
            {
                return rawVendorType;
            }

            public String password()
            {
                return password;
            }

            public String userName()
            {
                return userName;
            }

            public Session session()
            {
                return session;
            }

            public SessionQueryRules sessionQueryRules()
            {
                return sessionQueryRules;
            }

            public VendorAccessResults vendorAccessResults()
            {
                return vendorAccess;
            }

            public String language()
            {
                return language;
            }

            public ExtendedParameterLookup extendedParameterLookup()
            {
                return extendedParameterLookup;
            }

            public String getTagName()
            {
                return "sessionAccess";
            }

            public void add(XmlAttribute attribute)
            {
                m_attributes.put(attribute.getName(), attribute);
            }

            public Collection<? extends XmlAttribute> attributes()
            {
                return m_attributes.values();
            }


            public XmlAttribute getAttribute(String name)
            {
                return m_attributes.get(name);
            }

            public Collection<? extends XmlElement> childElements()
            {
                return new ArrayList<XmlElement>();
            }

            // The setters ignore their values, so vendor type and raw vendor type stay as
            // captured.
            public void setVendorType(Database.EVendorType value)
            {
                // Intentionally ignored.
            }

            public void setRawVendorType(Database.EVendorType value)
            {
                // Intentionally ignored.
            }

            public Database.ECatalogSupport catalogSupport()
            {
                return Database.ECatalogSupport.catalogsNotSupported;
            }

            public String proxyUserName()
            {
                return proxyUserName;
            }

            public String proxyPassword()
            {
                return proxyPassword;
            }

            public JCAMImpersonator.DelegatedCredential getDelegatedCredential() { return credential; }
            
            public boolean isKerberos() {return isKerberos;}

            public boolean isIntegratedSecurity() {return isIntegratedSecurity; }

            public String getCryptoHandle() { return cryptoHandle; }

            public String getContentLocale() { return contentLocale; }

            public Properties getProperties(){ return properties; }

			@Override
			public EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands() {
				return null;
			}

            public OIDCCredentialsSignon getOIDCCredentialsSignon() { 
                return oidcSignon;
            }

            public ApiTokenSignon getApiTokenSignon() { 
              return apiTokenSignon;
            }
        };

        XmlApiToolkit xmlApiToolkit = RelmdGateway.relmd().xmlApiToolkit();

        // vendorType is added only when non-null, but the connection string, user name and driver
        // class attributes are always added, even with null values. With null connectionParameters
        // the result holds exactly those three attributes, all with null values.
        if ( null!=vendorType) {
            XmlAttribute vendorTypeAttribute = xmlApiToolkit.attribute("vendorType", vendorType.toString());
            sessionAccess.add(vendorTypeAttribute);
        }
        XmlAttribute jdbcConnectionStringAttribute =
                xmlApiToolkit.attribute("jdbcConnectionString", jdbcConnectionString);
        sessionAccess.add(jdbcConnectionStringAttribute);

        XmlAttribute userNameAttribute =
                xmlApiToolkit.attribute("userName", userName);
        sessionAccess.add(userNameAttribute);

        XmlAttribute driverClassAttribute =
                xmlApiToolkit.attribute("driverClass", driverClass);
        sessionAccess.add( driverClassAttribute);

        return sessionAccess;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public VendorAccessResults vendorAccessResults(
        final VendorAccessHandler vendorAccessHandler)
    {
        VendorAccessResults vendorAccess = new VendorAccessResults()
        {
            public VendorAccessHandler vendorAccessHandler()
            {
                return vendorAccessHandler;
            }
        };

        return vendorAccess;
    }

    public Session queriedSession(final String userName,
        final Connection connection,
        final SessionQueryRules sessionQueryRules,
        final VendorAccessResults vendorAccess)
    {

        // Only constructs the session element; note that the element takes the user name last.
        QueriedSession queriedSession = new QueriedSession(connection, sessionQueryRules, vendorAccess, userName);


        return queriedSession;
    }

    public SessionAccessToolkit sessionAccessToolkit()
    {
        // sessionAccessToolkit, vendorAccessToolkit and vendorConnectionToolkit each return a new
        // instance. Since the class keeps no instance state, the result behaves as this object
        // would.
        RelmdToolkits relmdToolkits = new RelmdToolkits();

        return relmdToolkits;
    }

    public VendorAccessToolkit vendorAccessToolkit()
    {
        RelmdToolkits relmdToolkits = new RelmdToolkits();

        return relmdToolkits;
    }

    public VendorConnectionToolkit vendorConnectionToolkit()
    {
        RelmdToolkits relmdToolkits = new RelmdToolkits();

        return relmdToolkits;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public Connection connectToDatabase(final ConnectionParameters connectionParameters)
        throws
            ClassNotFoundException,
            SQLException,
            SAXException,
            IOException,
            ParserConfigurationException
    {
        // Goes through the gateway's vendor connection toolkit instead of calling connection()
        // directly, so whichever Relmd the gateway holds decides how the connection is made.
        Relmd rdm = RelmdGateway.relmd();
        VendorToolkit vendorToolkit = rdm.vendorToolkit();
        VendorConnectionToolkit vendorConnectionToolkit = vendorToolkit.vendorConnectionToolkit();
        Connection connection = vendorConnectionToolkit.connection(connectionParameters);

        return connection;
    }

    public VendorAccessSqlToolkit vendorAccessSqlToolkit()
    {
        return this;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public Sql sql(final String sqlText)
    {
        // Wraps the SQL text unchanged; null is accepted and returned as it is.
        Sql sql = new Sql()
        {
            public String value()
            {
                return sqlText;
            }
        };

        return sql;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public ObjectSelectionsInclusion objectSelectionInclusion(final String sqlFragment,
        final WhereClauseInsertionRule.EInsertLocation insertLocation,
        final WhereClauseInsertionRule.EInsertPrefix insertPrefix,
        final String catalogExpression,
        final String schemaExpression,
        final String objectExpression,
        final String columnExpression)
    {
        // The inclusion always carries exactly one condition, built from the four expressions, and
        // the list is returned by reference.
        final ArrayList<ObjectSelectionsCondition> objectSelectionConditionList = new ArrayList<ObjectSelectionsCondition>();

        ObjectSelectionsCondition  objectSelectionsCondition = objectSelectionsCondition(catalogExpression, schemaExpression, objectExpression, columnExpression);

        objectSelectionConditionList.add(objectSelectionsCondition);

        ObjectSelectionsInclusion objectSelectionsInclusion = new ObjectSelectionsInclusion()
        {
            public Collection<ObjectSelectionsCondition> objectSelectionConditionCollection()
            {
                return objectSelectionConditionList;
            }
            public WhereClauseInsertionRule.EInsertLocation getInsertLocation()
            {
                return insertLocation;
            }

            public WhereClauseInsertionRule.EInsertPrefix getInsertPrefix()
            {
                return insertPrefix;
            }

            public String getSqlFragment()
            {
                return sqlFragment;
            }
        };

        return objectSelectionsInclusion;
    }

	@Override
    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
	public SessionQueryRules sessionQueryRules(final CaseSensitivityRules.EStorage storageCaseSensitivity)
	{
		// Both has-methods return false, matching the null granularity and default schema rules.
		// Catalogs are reported as not supported and the conversion type is sql.
		CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules()
		{
			public CaseSensitivityRules.EStorage storage()
			{
				return storageCaseSensitivity;
			}

			public CaseSensitivityRules.EConversionType conversionType()
			{
				return CaseSensitivityRules.EConversionType.sql;
			}
		};

		SessionQueryRules sessionQueryRules = new SessionQueryRules()
		{
			public CaseSensitivityRules caseSensitivityRules()
			{
				return caseSensitivityRules;
			}

			public CatalogGranularityRules catalogGranularityRules()
			{
				return null;
			}

			public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules()
			{
				return null;
			}

			public Boolean hasCatalogGranularityRules()
			{
				return false;
			}

            public Boolean hasDefaultSchemaQueryRules()
            {
                return false;
            }

			@Override
			public Database.ECatalogSupport catalogSupport()
			{
				return Database.ECatalogSupport.catalogsNotSupported;
			}

            @Override
            public CodePageRules codePageRules() {
                return null;
            }
        };

		return sessionQueryRules;
	}

	public SqlFragment sqlFragment(final String conditionText)
    {
        SqlFragment sqlFragment = new SqlFragment()
        {
            public String value()
            {
                return conditionText;
            }
        };

        return sqlFragment;
    }


    @Override
    public ObjectSelectionsCondition objectSelectionsCondition(String catalogExpression,
        String schemaExpression, String objectExpression, String columnExpression)
    {
        // A condition with no XML form: tag name, attributes and children are null, and add()
        // discards its argument.
        ObjectSelectionsCondition retVal = new ObjectSelectionsCondition()
        {
            public String catalogExpression() { return catalogExpression; }

            public String columnExpression() { return columnExpression; }

            public String objectExpression() { return objectExpression; }

            public String schemaExpression() { return schemaExpression; }
            
            public String getTagName() { return null; }
            public void add(XmlAttribute attribute) {}
            public Collection<? extends XmlAttribute> attributes() { return null; }
            public XmlAttribute getAttribute(String attrName) { return null; }
            public Collection<? extends XmlElement> childElements() { return null; }
        };
        return retVal;
    }

    @Override
    public ParentCatalogSchema parentCatalogSchema(String catalog,
        String schema)
    {
        ParentCatalogSchema retVal = new ParentCatalogSchema()
        {
            // Computed once per object. A null or empty catalog becomes null with
            // hasParentCatalogRef false, and the schema is returned as given under both its ref
            // and name accessors. An empty catalog with schema S1 gives hasParentCatalog() false
            // and parentSchemaName() S1.
            final boolean  hasParentCatalogRef = ((null != catalog) && (0 < catalog.length()));
            final String   catalogName         = (hasParentCatalogRef) ? catalog : null;
            
            public Boolean  hasParentCatalogRef()   { return hasParentCatalogRef;};
            public String   parentCatalogRef()      { return catalogName; };
            
            public String   parentSchemaRef()       { return schema; };
            public String   parentSchemaName()      { return schema; };
            
            public boolean  hasParentCatalog()     { return hasParentCatalogRef; };
            public String   parentCatalogName()    { return catalogName; };
        };
        return retVal;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(final SchemaLevelObjectRef obj)
    {
        // The object name is read from the source object when the reference is built, and that
        // string is what objectName() returns afterwards.
        final String objectName = obj.objectName();
        ColumnContainerObjectRef ccoRef = new ColumnContainerObjectRef()
        {
            public String objectName() { return objectName; };
        };
        return ccoRef;
    }

    @Override
    public SchemaPath schemaPath(final AccessibleCatalogRef obj) 
    {
        // A path built from an accessible catalog always reports a parent catalog, and uses the
        // catalog's default schema reference as the schema name.
        final String catalogName = obj.objectName();
        final String defaultSchemaRef = obj.defaultSchemaRef();
        
        SchemaPath schemaPath = new SchemaPath()
        {
            @Override
            public String parentSchemaName() { return defaultSchemaRef; };
            @Override
            public boolean hasParentCatalog() { return true; };
            @Override
            public String parentCatalogName() { return catalogName; };
        };
        return schemaPath;
    }

    @Override
    public void addSchemaObject(SchemaSelection schemaSelection, String objectName) 
    {
        // The same name is added as a table, view, synonym, procedure and function selection at
        // once, so the schema selection lists it under all five object kinds.
        MetadataObjectSelectionsToolkit objectSelectionsToolkit = this;
        TableSelection      tableSelection      = objectSelectionsToolkit.tableSelection(objectName);
        ViewSelection       viewSelection       = objectSelectionsToolkit.viewSelection(objectName);
        ProcedureSelection  procedureSelection  = objectSelectionsToolkit.procedureSelection(objectName);
        FunctionSelection   functionSelection   = objectSelectionsToolkit.functionSelection(objectName);
        SynonymSelection    synonymSelection    = objectSelectionsToolkit.synonymSelection(objectName);

        schemaSelection.tableSelections().selectedObjects().add(tableSelection);
        schemaSelection.viewSelections().selectedObjects().add(viewSelection);
        schemaSelection.synonymSelections().selectedObjects().add(synonymSelection);
        schemaSelection.procedureSelections().selectedObjects().add(procedureSelection);
        schemaSelection.functionSelections().selectedObjects().add(functionSelection);
    }

    @Override
    public Referenceable referenceable(final String objectName)
    {
        Referenceable refObjectName = new Referenceable()
        {
            private String m_objectName = objectName;
            public String objectName() { return m_objectName; }
        };
        return refObjectName;
    }
    
    @Override
    public SqlFragment listDelimiter(Locale locale)
    {
        // The locale argument is ignored; the shared comma delimiter constant is returned for
        // every locale.
        return VendorAccessSqlToolkit.SQLFRAGMENT_COMMA_DELIMITER;
    }
    
    @Override
    public SqlFragment sqlFragmentLeadingSpace(final String sqlText)
    {
        // Non-empty text gets one leading space, so X becomes ' X'. Null or empty text yields an
        // empty string, never null.
        final String value = ((null != sqlText) && (0 < sqlText.length())) ? " " + sqlText : "";
        SqlFragment retVal = new SqlFragment()
        {
            public String value() { return value; }
        };
        return retVal;
    }
    
    @Override
    public SqlFragment sqlFragmentSurroundingSpaces(final String sqlText)
    {
        // Non-empty text gets a space on both sides, so X becomes ' X '. Null or empty text yields
        // an empty string.
        final String value = ((null != sqlText) && (0 < sqlText.length())) ? " " + sqlText + " " : "";
        SqlFragment retVal = new SqlFragment()
        {
            public String value() { return value; }
        };
        return retVal;
    }  
    
    @Override
    public CatalogSelection catalogSelection(AccessibleCatalogRef catalogRef)
    {
        // Uses the gateway's selection toolkit. Selecting a catalog also places its default schema
        // in the catalog's explicit schema list, even when the default schema reference is null.
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.objectSelectionsToolkit();
        String catalogName = catalogRef.objectName();
        CatalogSelection catalogSelection = objectSelectionsToolkit.catalogSelection(catalogName);

        // When selecting a catalog, also select the catalog's default schema.
        String schemaName = catalogRef.defaultSchemaRef();
        SchemaSelection schemaSelection = objectSelectionsToolkit.schemaSelection(schemaName);

        SelectionChoice<SchemaSelection, AllSchemasSelection> schemaChoice = catalogSelection.schemaSelections();

        ReferenceableSet<SchemaSelection> schemaSet = schemaChoice.selectedObjects();
        schemaSet.add(schemaSelection);
        return catalogSelection;
    }
    
    /**
     * Returns the three fragments as given. The delimited-only and surrounding-only variants below
     * pass null for the parts they do not use.
     */
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRules(final SqlFragment listDelimiter, final SqlFragment leading, final SqlFragment trailing ) {
        SqlFragmentConcatenationRules rules = new SqlFragmentConcatenationRules()
        {
            public SqlFragment delimiter() { return listDelimiter; };
            public SqlFragment leading() { return leading; };
            public SqlFragment trailing() { return trailing; };
        };
        return rules;
    }
    
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesDelimitedOnly(SqlFragment listDelimiter)
    {
        SqlFragmentConcatenationRules rules = sqlFragmentConcatenationRules(listDelimiter, null, null);
        return rules;
    }
    
    @Override
    public SqlFragmentConcatenationRules sqlFragmentConcatenationRulesSurroundingOnly(SqlFragment leading, SqlFragment trailing)
    {
        SqlFragmentConcatenationRules rules = sqlFragmentConcatenationRules(null, leading, trailing);
        return rules;
    }
    
    @Override
    public SessionAccess sessionAccess(final VendorAccessConnection relmdConnection)
    {
        Relmd relmd = RelmdGateway.relmd();
        VendorToolkit vendorToolkit = relmd.vendorToolkit();
       
        // The connection's own session rules win. Only when they are absent are rules derived from
        // its database access rules, and a null value there falls back to storage none.
        SessionQueryRules  sessionQueryRules  = relmdConnection.sessionQueryRules();
        if (null == sessionQueryRules)
        {
            DatabaseAccessRules    databaseAccessRules    = relmdConnection.databaseAccessRules();
            sessionQueryRules  = vendorToolkit.sessionQueryRules(databaseAccessRules);
        }
        
        VendorAccessResults  vendorAccessResults  = new VendorAccessResults()
        {
            // The vendor access handler is read from the connection once, when the results object
            // is created.
            private VendorAccessHandler m_vendorAccessHandler = relmdConnection.vendorAccessHandler();
            public VendorAccessHandler vendorAccessHandler() { return m_vendorAccessHandler;}
        };

        Session session = this.session();
        
        // Passing null connection parameters leaves every connection field of the result null,
        // false or empty, combined with the empty session from session().
        SessionAccess sessionAccess = this.sessionAccess( null,
                session,
                sessionQueryRules,
                vendorAccessResults);
        return sessionAccess;
    }

    @Override
    public Handler<SchemaPath> contextHandler(final ParentCatalogSchemaHandler parentCatalogSchemaHandler)
    {
        // Create this schemaPathHandler, that invokes parentCatalogSchemaHandler as required.
        Handler<SchemaPath> schemaPathHandler= new Handler<SchemaPath>()
        {
            // The handler remembers the last catalog and schema across calls, and catalogEquals
            // persists as well. Trace: (C1,S1) reports C1 and S1; (C1,S2) reports only S2; (C1,S2)
            // again reports nothing; a path without catalog and with S2 also reports nothing,
            // because catalogEquals still holds true from the previous call. With a null
            // parentCatalogSchemaHandler nothing happens.
            private String      m_prevCatalog     = null;
            private String      m_prevSchema      = null;
            boolean catalogEquals = false;

            public void handle(SchemaPath obj)
            {
                // Compare the current catalog and schema values with the previous ones, and invoke the
                // handler only for references that changed.
                //
                // The current catalog is kept until another one that differs is found, even if no
                // catalog is received at this point.
                if (null != parentCatalogSchemaHandler)
                {
                    if (obj.hasParentCatalog())
                    {
                        String currentCatalog = obj.parentCatalogName();
                        catalogEquals = currentCatalog.equals(m_prevCatalog);
                        if (!catalogEquals)
                        {
                            parentCatalogSchemaHandler.handleParentCatalogReference(currentCatalog);
                            m_prevCatalog = currentCatalog;
                        }
                    }
                    
                    String currentSchema = obj.parentSchemaName();
                    if (!catalogEquals || !Objects.equals(m_prevSchema, currentSchema))
                    {
                        parentCatalogSchemaHandler.handleParentSchemaReference(currentSchema);
                    }
                    m_prevSchema = currentSchema;
                }
            }
        };
        return schemaPathHandler;
    }

    @Override
    public TableView tableView(final Table obj)
    {
        TableView tableView = new TableView()
        {
            // The two tableView overloads wrap a table or a view, fixing the choice tag and
            // returning null for the other alternative.
            public EChoice choice() { return EChoice.table; };
            public Table table() { return obj; };
            public View view() { return null; };
        };
        return tableView;
    }

    @Override
    public TableView tableView(final View obj)
    {
        TableView tableView = new TableView()
        {
            public EChoice choice() { return EChoice.view; };
            public Table table() { return null; };
            public View view() { return obj; };
        };
        return tableView;
    }

    @Override
    public MetadataImportSelectionsChoice metadataImportSelectionsChoice(
        final MetadataObjectSelections objectSelections)
    {
        // A choice fixed to the metadataObjectSelections alternative; its query path accessor
        // returns null.
        MetadataImportSelectionsChoice objectSelectionsChoice = new MetadataImportSelectionsChoice()
        {
            // Set the choice.
            private EChoice m_choice = EChoice.metadataObjectSelections;
            public EChoice choice() { return m_choice; }

            private MetadataObjectSelections m_objectSelections = objectSelections;
            public MetadataObjectSelections metadataObjectSelections() {return m_objectSelections; }
            
            public SqlObjectQueryPath sqlObjectQueryPath() { return null; }

        };
        return objectSelectionsChoice;
    }

    @Override
    public ColumnsImport columnsImport(SessionAccess sessionAccess,
        MetadataImportSelectionsChoice selectionsChoice, ColumnsImportRules minimumImportRules,
        Handler<Catalog> catalogHandler, Handler<Schema> schemaHandler,
        Handler<ColumnContainerObjectRef> columnParentHandler, Handler<Column> columnHandler)
    {
        // The catalog and schema callbacks are combined into one schema path handler built by the
        // gateway's object paths toolkit, and the element receives that handler next to the column
        // and column-parent handlers.
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.objectPathsToolkit();
        
        Handler<SchemaPath> schemaPathHandler =
            objectPathsToolkit.schemaPathHandler(catalogHandler, schemaHandler);

        ColumnsImport importFunction = new ColumnsImportElem(
            sessionAccess,
            selectionsChoice,
            minimumImportRules,
            columnHandler,
            columnParentHandler,
            schemaPathHandler);
        return importFunction;
    }

    @Override
    public ImportFunction<Synonym, SchemaPath> synonymsImport(SessionAccess sessionAccess,
        MetadataImportSelectionsChoice selectionsChoice, SynonymsImportRules minimumImportRules,
        Handler<Catalog> catalogHandler, Handler<Schema> schemaHandler,
        Handler<Synonym> synonymHandler)
    {
        // Same wiring as columnsImport: a schema path handler combines the catalog and schema
        // callbacks, and the element receives it together with the synonym handler.
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.objectPathsToolkit();
        
        Handler<SchemaPath> schemaPathHandler =
            objectPathsToolkit.schemaPathHandler(catalogHandler, schemaHandler);

        ImportFunction<Synonym, SchemaPath> importFunction = new SynonymsImportElem(
            sessionAccess,
            selectionsChoice,
            minimumImportRules,
            schemaPathHandler,
            synonymHandler);
        return importFunction;
    }

    @Override
    public MetadataImportSelectionsChoice metadataImportSelectionsChoice(
        SqlObjectQueryPath selectionsChoice)
    {
        // A choice fixed to the sqlObjectQueryPath alternative, with null object selections.
        MetadataImportSelectionsChoice objectSelectionsChoice = new MetadataImportSelectionsChoice()
        {
            // Set the choice.
            public EChoice choice() { return EChoice.sqlObjectQueryPath; }
            public MetadataObjectSelections metadataObjectSelections() { return null; }
            public SqlObjectQueryPath sqlObjectQueryPath() { return selectionsChoice; }
        };
        return objectSelectionsChoice;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(TableView tableView) 
    {
        // Table and View are assigned directly to a ColumnContainerObjectRef, so both types
        // implement it. Any other choice leaves the result null.
        ColumnContainerObjectRef columnContainerObjectRef = null;
        TableView.EChoice tableViewChoice = tableView.choice();
        switch (tableViewChoice)
        {
            case table: { columnContainerObjectRef = tableView.table(); break; }
            case view: { columnContainerObjectRef = tableView.view(); break; }
            default: break;
        }
        return columnContainerObjectRef;
    }

    @Override
    public ColumnContainerObjectRef columnContainerObjectRef(
        SchemaObjectPath schemaObjectPath)
    {
        final String objectName = schemaObjectPath.objectName();
        ColumnContainerObjectRef ccoRef = new ColumnContainerObjectRef()
        {
            public String objectName() { return objectName; };
        };
        return ccoRef;
    }
    
    public SqlObjectPath sqlObjectPath(final SchemaPath catalogSchema, final String objectName)
    {
        // A path pairing the given schema path and object name unchanged.
        SqlObjectPath sqlObjectPath = new SqlObjectPath()
        {
            public String objectName() { return objectName; }
            public SchemaPath schemaPath() { return catalogSchema; }
        };
        return sqlObjectPath;
    }

    @Override
    public Handler<SchemaPath> schemaPathHandler(final Handler<Catalog> catalogHandler,
        final Handler<Schema> schemaHandler)
    {
        Relmd relmd = RelmdGateway.relmd();
        MetadataToolkit metadataToolkit = relmd.metadataToolkit();

        // m_prevCatalog starts null, so the first path with a catalog always reports it. Trace: C1
        // reports C1; C1 again reports nothing; a path with a null catalog counts as equal and
        // reports nothing, but resets m_prevCatalog to null, so a following C1 is reported again.
        // A new Schema built from the schema name goes to schemaHandler on every call, changed or
        // not.
        Handler<SchemaPath> obkHandler = new Handler<SchemaPath>()
        {
            private String m_prevCatalog = null;

            @Override
            public void handle(SchemaPath obj)
            {
                String catalogName = obj.parentCatalogName();
                boolean catalogEquals =
                    (m_prevCatalog != null) &&
                    ((catalogName == null) || (m_prevCatalog.equals(catalogName)));
                if (!catalogEquals)
                {
                    if (null != catalogName)
                    {
                        Catalog catalog = metadataToolkit.catalog(catalogName);
                        catalogHandler.handle(catalog);
                    }
                }
                m_prevCatalog = catalogName;
                String schemaName = obj.parentSchemaName();
                Schema schema = metadataToolkit.schema(schemaName);
                schemaHandler.handle(schema);
            }
        };
        return obkHandler;
    }

    @Override
    public Handler<TableView> tableViewHandler(
        final Handler<Table> tableHandler,
        final Handler<View> viewHandler)
    {
        // Dispatches on the wrapped choice; a choice other than table or view calls neither
        // handler.
        Handler<TableView> tableViewHandler = new Handler<TableView>()
        {
            public void handle(TableView obj)
            {
                TableView.EChoice choice = obj.choice();

                switch (choice)
                {
                case table :
                    {
                        Table table = obj.table();
                        tableHandler.handle(table);
                        break;
                    }
                case view :
                    {
                        View view = obj.view();
                        viewHandler.handle(view);
                        break;
                    }
                default:
                    break;
                }
            }
        };
        return tableViewHandler;
    }

    /**
     * Uses the gateway's object paths toolkit to build the schema path from the catalog support
     * and the two referenced objects, then the object path from it.
     */
    public SqlObjectPath sqlObjectPath (Database.ECatalogSupport eCatalogSupport, Catalog parentCatalog, Schema parentSchema, Referenceable objectRef) {
        Relmd relmd = RelmdGateway.relmd();

        MetadataToolkit metadataToolkit = relmd.metadataToolkit();

        MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.metadataObjectPathsToolkit();

        SchemaPath schemaPath = objectPathsToolkit.schemaPath(eCatalogSupport, parentCatalog, parentSchema);

        SqlObjectPath sqlObjectPath = objectPathsToolkit.sqlObjectPath(schemaPath, objectRef);
        return sqlObjectPath;
    }
    @Override
    public CurrentCatalogSetup currentCatalogSetup (CatalogGranularityRules catalogGranularityRules, String catalog, VendorAccessHandler vendorAccessHandler) {
        // The element receives the granularity rules, catalog name and handler as given.
        CurrentCatalogSetupElem currentCatalogSetupElem = new CurrentCatalogSetupElem(catalogGranularityRules, catalog, vendorAccessHandler);
        return currentCatalogSetupElem;
    }
    @Override
    public boolean match (SchemaPath schemaPath1, SchemaPath schemaPath2) {
        
        // The comparison is one-sided: only schemaPath1 decides whether catalogs are compared, and
        // null and empty names count as equal. Path1 without a parent catalog and with schema S1
        // matches path2 C9/S1. Path1 with the catalog flag set and an empty catalog name does not
        // match a path2 whose catalog is C1.
        boolean match = true;
        String parentCatalogName = schemaPath1.parentCatalogName();
        String parentSchemaName = schemaPath1.parentSchemaName();
        
        if (schemaPath1.hasParentCatalog()) {
            
            if (null != parentCatalogName && 0 != parentCatalogName.length()) 
                match = parentCatalogName.equals(schemaPath2.parentCatalogName());
              
             else 
                match = null == schemaPath2.parentCatalogName() || 0 == schemaPath2.parentCatalogName().length()
            ;
        }
        
        if (match) {
            
            if (null != parentSchemaName && 0 != parentSchemaName.length()) 
                match = parentSchemaName.equals(schemaPath2.parentSchemaName());
              
             else 
                match = null == schemaPath2.parentSchemaName() || 0 == schemaPath2.parentSchemaName().length()
            ;
        }
        
        return match;
    }
    /**
     * These return this object under the metadata-prefixed accessor names as well.
     */
    public MetadataBrowseToolkit metadataBrowseToolkit() {
        return this;
    }
    public MetadataImportToolkit metadataImportToolkit() {
        return this;
    }
    public MetadataObjectPathsToolkit metadataObjectPathsToolkit() {
        return this;
    }
    public MetadataObjectSelectionsToolkit metadataObjectSelectionsToolkit() {
        return this;
    }
    public  MetadataSqlColumnConversionToolkit metadataSqlColumnConversionToolkit() {
        return this;
    }
    public MetadataXmlToolkit metadataXmlToolkit() {
        return this;
    }
    @Override
    public SchemaPath schemaPath (String catalogName, String schemaName) {
        
        // Catalog support is inferred from the name: C1 gives catalogsSupported, and null or empty
        // gives catalogsNotSupported, before delegating to the BrowseObjectPath overload.
        Database.ECatalogSupport catalogSupport = null != catalogName && 0 != catalogName.length() ?
            Database.ECatalogSupport.catalogsSupported
        : 
            Database.ECatalogSupport.catalogsNotSupported;
        
        SchemaPath schemaPath = schemaPath(catalogSupport, catalogName, schemaName);
        return schemaPath;
    }
    @Override
    public SqlObjectQueryPath sqlObjectQueryPath (VendorRules vendorRules, String catalog, String schema, String objectName) {
        // Catalog support comes from the vendor rules' session query rules, so both must be
        // non-null.
        SessionQueryRules sessionQueryRules = vendorRules.sessionQueryRules();
        Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();
        SqlObjectQueryPath sqlObjectQueryPath = sqlObjectQueryPath(catalogSupport, catalog, schema, objectName);
        return sqlObjectQueryPath;
    }
    @Override
    public VendorAccess vendorAccess (final VendorAccessHandler vendorAccessHandler) {
        VendorAccess vendorAccess = new VendorAccess() {
        @Override
        public VendorAccessHandler vendorAccessHandler() {
            return vendorAccessHandler ;
        }
        
        @Override
        public VendorAccessResultSet run (VendorAccessConnection relmdConnection, MetadataObjectSelections objectSelections, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
            return null;
        }
        
        @Override
        public VendorAccessRule.EGranularity getGranularity() { return null ;}
        
        @Override
        public VendorAccessResultSet run (Connection connection, SessionAccess sessionAccess, MetadataImportSelectionsChoice metadataImportSelectionsChoice, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) { return null ;}
        
        @Override
        public VendorAccessResultSet runCatalogLevel (VendorAccessConnection relmdConnection, String parentCatalogName) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runDatabaseLevel (VendorAccessConnection relmdConnection) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runGeneric (VendorAccessConnection relmdConnection, MetadataObjectSelections objectSelections, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runObjectLevel (VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName, String parentObjectName) {
            return null;
        }
        
        @Override
        public VendorAccessResultSet runSchemaLevel (VendorAccessConnection relmdConnection, String parentCatalogName, String parentSchemaName) {
            return null;
        }
        }
        ;
        return vendorAccess;
    }
    @Override
    public SchemaPath schemaPath (Database.ECatalogSupport catalogSupport, Referenceable parentCatalogRef, Referenceable parentSchemaRef) {
        
        // Null references become null names before delegating to the BrowseObjectPath-based
        // schemaPath overload.
        String catalog = null == parentCatalogRef ? null : parentCatalogRef.objectName();
        String schema = null == parentSchemaRef ? null : parentSchemaRef.objectName();
        
        SchemaPath schemaPath = schemaPath(catalogSupport, catalog, schema);
        return schemaPath;
    }
    @Override
    public SqlObjectPath sqlObjectPath (final SchemaPath catalogSchema, Referenceable objectRef) {
        
        // A null object reference gives a path whose objectName() is null.
        final String objectName = null == objectRef ? null : objectRef.objectName();
        
        SqlObjectPath sqlObjectPath = new SqlObjectPath() {
        @Override
        public String objectName () {
            return objectName ;
        }
        
        @Override
        public SchemaPath schemaPath () {
            return catalogSchema ;
        }
        }
        ;
        return sqlObjectPath;
    }
    @Override
    public SessionAccess sessionAccess (Connection connection, ConnectionParameters connectionParameters, SessionQueryRules sessionQueryRules, VendorAccessResults vendorAccess) {
        
        // connectionParameters must be non-null here, because its user name is read directly. The
        // queried session is built from the open connection and then handed to the general
        // sessionAccess, which copies the connection details.
        final String userName = connectionParameters.userName();
        
        QueriedSession queriedSession = new QueriedSession(connection, sessionQueryRules, vendorAccess, userName);
         
        SessionAccess sessionAccess = sessionAccess(connectionParameters, queriedSession, sessionQueryRules, vendorAccess);
        return sessionAccess;
    }
    @Override
    public Map <String, String> dataSourceConnectionPropertyMap (String dataSourceConnectionString) {
        LinkedHashMap <String, String> linkedHashMap = new LinkedHashMap<String, String>();
        return linkedHashMap;
    }
    @Override
    public SqlFragment sqlFragment (Referenceable ref) {
        SqlFragment fragment = null;
        
        // Returns null, not an empty fragment, for a null reference or a null or empty object
        // name.
        if (null != ref) {
            
            String objectName = ref.objectName();
            
            if (null != objectName && 0 < objectName.length())
                fragment = sqlFragment(objectName);
            
        }
        
        return fragment;
    }
    /**
     * The table, view, function and procedure import factories follow the same pattern: a new
     * element per call from its no-argument constructor.
     */
    @Override
    public TablesImport tablesImport() {
        return new TablesImportElem();
    } 
    @Override 
    public ViewsImport viewsImport() {
        return new ViewsImportElem();
    }
    @Override
    public FunctionsImport functionsImport() {
        return new FunctionsImportElem();
    }
    @Override
    public ProceduresImport proceduresImport() {
        return new ProceduresImportElem();
    }
    public Table table(final String tableName) {
        
        // Each table gets fresh mutable collections, returned by reference so additions accumulate
        // on the object. asXml builds a new table element on every call, and description is always
        // null.
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<Index> indexes = new ArrayList<Index>();
        final ReferenceableSetElem<UniqueKey> uniqueKeys = new ReferenceableSetElem<UniqueKey>();
        final ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
        final ArrayList<String> aliases = new ArrayList<String>();
        
        Table table;        
        table = new Table () {
            public String objectName ()                                                           { return tableName;      }
            public String    description()                                                        { return null;           }
            public ReferenceableSet<Column>            columnsSet ()                              { return columns;        }
            public ReferenceableSet<TableParameter>    tableParametersSet ()                      { return tableParameters;}
            public Collection<ForeignKey>                  foreignKeysCollection ()               { return foreignKeys;    }
            public Collection<Index>                 indexesCollection ()                       { return indexes;        }
            public ReferenceableSet<UniqueKey>         uniqueKeysSet ()                           { return uniqueKeys;     }
            public Collection<String>                   aliasCollection ()                      {return aliases;          }
            public Collection<String>                   getAliasCollection ()                      {return aliases;          }
                
        @Override
        public XmlElement asXml() {
            RelmdElement relmdElement = new RelmdElement("table");
            return relmdElement ;
        }
        };
        return table;
    }
    public View view(final String viewName) {
        
        // Views carry only columns, table parameters and aliases, each a fresh collection returned
        // by reference; description is null.
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<String> aliases = new ArrayList<String>();        
        View view;        
        view = new View () {
            public String objectName ()                                         { return viewName;          }
            public String    description()                                      { return null;              }
            public ReferenceableSet<Column>            columnsSet ()            { return columns;             }
            public ReferenceableSet<TableParameter>    tableParametersSet ()    { return tableParameters;    }
            public Collection<String>                   aliasCollection ()                      {return aliases;          }
            public Collection<String>                   getAliasCollection ()                      {return aliases;          }
        @Override
        public XmlElement asXml() {
            RelmdElement relmdElement = new RelmdElement("table");
            return relmdElement ;
        }
        };
        return view;        
        
    }
    public ExternalSchemaReference externalSchemaReference (final String synonymTargetExternalHost, final SchemaPath schemaPath) {
        
        // The catalog reference is present only when the path has a parent catalog, and
        // hasExternalCatalogRef follows that flag even if the catalog name is empty; schema and
        // server count only when non-empty. A path without catalog, schema S1 and host H gives
        // catalog null, schema S1, server H.
        final boolean    hasParentCatalog    = schemaPath.hasParentCatalog();
        final String    externalServerRef    = synonymTargetExternalHost;
        final String externalCatalogRef = hasParentCatalog ? schemaPath.parentCatalogName() : null;
        final String  externalSchemaRef = schemaPath.parentSchemaName();
        
        ExternalSchemaReference externalSchemaReference = new ExternalSchemaReference() {
        @Override
        public String externalCatalogRef() {
            return externalCatalogRef ;
        }
        
        @Override
        public String externalSchemaRef() {
            return externalSchemaRef ;
        }
        
        @Override
        public String externalServerRef() {
            return externalServerRef;
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (hasParentCatalog) ;
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            return (null != externalSchemaRef && 0 < externalSchemaRef.length()) ;
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (null != externalServerRef && 0 < externalServerRef.length()) ;
        }
        }
        ;
        return externalSchemaReference;
    }
    public SqlObject sqlObject(Referenceable objectRef, final SqlObject.EType type) {
        
        // The name is read once from the reference, and the type is stored as given, so it may be
        // null.
        final String objectName = objectRef.objectName();
        
        SqlObject sqlObject = new SqlObject() {
            public String objectName () { return objectName; }

            public SqlObject.EType sqlObjectType() { return type; }
        };
        return sqlObject;
    }
    public Synonym synonym (Referenceable refName, final SynonymTarget synonymTarget) {
        
        // Target details are not copied: each accessor asks synonymTarget when it is called. The
        // XML element and alias list are created once and shared by every call.
        final String objectName = refName.objectName();
        
        final RelmdElement relmdElement = new RelmdElement("synonym");
        final ArrayList<String> aliasCollection = new ArrayList<String>();
        
        Synonym synonym = new Synonym() {
        @Override
        public Boolean hasTargetType() {
            return (synonymTarget.hasTargetType()) ;
        }
        
        @Override
        public String targetRef() {
            return (synonymTarget.targetRef()) ;
        }
        
        @Override
        public SqlObject.EType targetType() {
            return (synonymTarget.targetType()) ;
        }
        
        @Override
        public String externalServerRef() {
            return (synonymTarget.externalServerRef()) ;
        }
        
        @Override
        public String externalCatalogRef() {
            return (synonymTarget.externalCatalogRef()) ;
        }
        
        @Override
        public String externalSchemaRef() {
            return (synonymTarget.externalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (synonymTarget.hasExternalCatalogRef());
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            return (synonymTarget.hasExternalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (synonymTarget.hasExternalServerRef());
        }
        
        @Override
        public XmlElement asXml() {
            return (relmdElement);
        }
        @Override
        public Collection<String> aliasCollection() {
            return (aliasCollection) ;
        }
        
        @Override
        public Collection<String> getAliasCollection() { return null ;}
        
        @Override
        public String objectName() {
            return (objectName) ;
        }
        
        @Override
        public String description() {
            return (null);
        }
        }
        ;
        return synonym;
    }
    public SynonymTarget synonymTarget (final ExternalSchemaReference externalSchemaReference, final SqlObject targetSqlObject) {
        
        // hasTargetType is the guard for the target object: targetRef and targetType read it, so
        // they need hasTargetType() to be true. The external parts are delegated to the reference
        // on each call.
        SynonymTarget synonymTarget = new SynonymTarget() {
        @Override
        public Boolean hasTargetType() {
            return null != targetSqlObject ;
        }
        
        @Override
        public String targetRef() {
            return (targetSqlObject.objectName());
        }
        
        @Override
        public SqlObject.EType targetType() {
            return (targetSqlObject.sqlObjectType());
        }
        
        @Override
        public String externalServerRef() {
            return (externalSchemaReference.externalServerRef()) ;
        }
        
        @Override
        public String externalCatalogRef() {
            return (externalSchemaReference.externalCatalogRef()) ;
        }
        
        @Override
        public String externalSchemaRef() {
            return (externalSchemaReference.externalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalCatalogRef() {
            return (externalSchemaReference.hasExternalCatalogRef());
        }
        
        @Override
        public Boolean hasExternalSchemaRef() {
            return (externalSchemaReference.hasExternalSchemaRef());
        }
        
        @Override
        public Boolean hasExternalServerRef() {
            return (externalSchemaReference.hasExternalServerRef());
        }
        }
        ;
        return synonymTarget;
    }
    public Table table(Referenceable tableNameRef) {
        
        // Unlike table(String), this builds the XML element once and returns the same instance
        // from every asXml call.
        final String objectName = tableNameRef.objectName();
        final ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
        final ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
        final ArrayList<Index> indexes = new ArrayList<Index>();
        final ReferenceableSetElem<UniqueKey> uniqueKeys = new ReferenceableSetElem<UniqueKey>();
        final ArrayList<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
        final ArrayList<String> aliases = new ArrayList<String>();
        final RelmdElement relmdElement = new RelmdElement("table");        
        Table table = new Table() {
        public String objectName() {
            return objectName ;
        }
        
        @Override
        public String description() {
            return null ;
        }
        @Override
        public XmlElement asXml() {
            return relmdElement ;
        }
        
        @Override
        public ReferenceableSet<Column> columnsSet() {
            return columns ;
        }
        
        @Override
        public ReferenceableSet<TableParameter> tableParametersSet() {
            return tableParameters ;
        }
        
        @Override
        public ReferenceableSet<UniqueKey> uniqueKeysSet() {
            return uniqueKeys ;
        }
        
        @Override
        public Collection<String> aliasCollection() {
            return aliases ;
        }
        
        @Override
        public Collection<String> getAliasCollection() {
            return aliases ;
        }
        
        @Override
        public Collection<ForeignKey> foreignKeysCollection() {
            return foreignKeys ;
        }
        
        @Override
        public Collection<Index> indexesCollection() {
            return indexes ;
        }
        }
        ;
        return table;
    }

	
	// -----------------------------------------------------------------------------
	// metadata builders

	@Override
	public View view(Referenceable viewNameRef) {
		// A view built from a reference, with fresh collections and one view element reused by
		// asXml.
		String objectName = viewNameRef.objectName();
		ReferenceableSetElem<Column> columns = new ReferenceableSetElem<Column>();
		ReferenceableSetElem<TableParameter> tableParameters = new ReferenceableSetElem<TableParameter>();
		ArrayList<String> aliases = new ArrayList<String>();
		RelmdElement relmdElement = new RelmdElement("view");

		View view = new View() {
			@Override
			public String objectName() {
				return objectName;
			}

			@Override
			public String description() {
				return null;
			}

			@Override
			public ReferenceableSet<Column> columnsSet() {
				return columns;
			}

			@Override
			public ReferenceableSet<TableParameter> tableParametersSet() {
				return tableParameters;
			}

			@Override
			public Collection<String> aliasCollection() {
				return aliases;
			}

			@Override
			public Collection<String> getAliasCollection() {
				return aliases;
			}

			@Override
			public XmlElement asXml() {
				return relmdElement;
			}
		};
		return view;
	}

	// -----------------------------------------------------------------------------
	// import builders
	
	public Referenceable referenceable(DatabaseObjectIndexes databaseObjectIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// Reads the object name from the result set column named by the indexes, and passes the
		// value on as returned, which may be null.
		final int nameRecordIndex = databaseObjectIndexes.nameRecordIndex();
		final String objectName = resultSetValueRetrieval.stringValue(nameRecordIndex);
		Referenceable referenceable = referenceable(objectName);
		return referenceable;
	}
	
	@Override
	public SchemaPath schemaPath(SchemaChildIndexes schemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// Catalog and schema names come from the row's parent columns and catalog support from the
		// indexes; the BrowseObjectPath overload combines them.
		final int parentCatalogNameRecordIndex = schemaIndexes.parentCatalogNameRecordIndex();
		final String parentCatalogName = resultSetValueRetrieval.stringValue(parentCatalogNameRecordIndex);
		final int parentSchemaNameRecordIndex = schemaIndexes.parentSchemaNameRecordIndex();
		final String parentSchemaName = resultSetValueRetrieval.stringValue(parentSchemaNameRecordIndex);
		Database.ECatalogSupport catalogSupport = schemaIndexes.catalogSupport();
		SchemaPath schemaPath = schemaPath(catalogSupport, parentCatalogName, parentSchemaName);
		return schemaPath;
	}
	
	@Override
	public SchemaPath schemaPath(RefSchemaIndexes schemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// Same as the overload above, but reads the referenced catalog and schema columns instead
		// of the parent ones.
		final int refCatalogNameRecordIndex = schemaIndexes.refCatalogNameRecordIndex();
		final String parentCatalogName = resultSetValueRetrieval.stringValue(refCatalogNameRecordIndex);
		final int refSchemaNameRecordIndex = schemaIndexes.refSchemaNameRecordIndex();
		final String parentSchemaName = resultSetValueRetrieval.stringValue(refSchemaNameRecordIndex);
		final Database.ECatalogSupport catalogSupport = schemaIndexes.catalogSupport();
		SchemaPath schemaPath = schemaPath(catalogSupport, parentCatalogName, parentSchemaName);
		return schemaPath;
	}

	@Override
	public ExternalSchemaReference externalSchemaReference(RefExternalSchemaIndexes refExternalSchemaIndexes, VendorAccessResultSetValues resultSetValueRetrieval) {
		// The indexes object is passed to the RefSchemaIndexes overload, so
		// RefExternalSchemaIndexes must extend it. The host column and the referenced schema path
		// together form the reference.
		final int externalHostRefIndex = refExternalSchemaIndexes.externalHostRefIndex();
		final String synonymTargetExternalHost = resultSetValueRetrieval.stringValue(externalHostRefIndex);
		SchemaPath schemaPath = schemaPath(refExternalSchemaIndexes, resultSetValueRetrieval);
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(synonymTargetExternalHost, schemaPath);
		return externalSchemaReference;
	}
	
	@Override
	public Synonym synonym(DatabaseObjectIndexes databaseObjectIndexes,
							RefSynonymTargetIndexes refSynonymTargetIndexes,
							VendorAccessResultSetValues resultSetValueRetrieval) {
		// This overload keeps the external catalog and schema exactly as read; the four-argument
		// overload further down drops any that equal the synonym's own parent.
		Referenceable referenceable = referenceable(databaseObjectIndexes, resultSetValueRetrieval);
		SynonymTarget target = synonymTarget(refSynonymTargetIndexes, resultSetValueRetrieval);
		Synonym synonym = synonym(referenceable, target);
		return synonym;
	}
	
	@Override
	public SynonymTarget synonymTarget(RefSynonymTargetIndexes refSynonymTargetIndexes,
										VendorAccessResultSetValues resultSetValueRetrieval) {
		// RefSynonymTargetIndexes is passed where RefExternalSchemaIndexes is expected, so it is a
		// subtype. The target's own name and type come from its nested object indexes.
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(refSynonymTargetIndexes , resultSetValueRetrieval );
		SqlObjectIndexes sqlObjectIndexes = refSynonymTargetIndexes.refTargetObjectIndexes();
		SqlObject targetSqlObject = sqlObject(sqlObjectIndexes, resultSetValueRetrieval);
		SynonymTarget synonymTarget = synonymTarget(externalSchemaReference, targetSqlObject);
		return synonymTarget;
	}

	@Override
	public SqlObject sqlObject(SqlObjectIndexes sqlObjectIndexes,
								VendorAccessResultSetValues resultSetValueRetrieval) {
		// Without database metadata, the raw type code from the result set is used unchanged.
		return sqlObject( sqlObjectIndexes, resultSetValueRetrieval, null );
	}
	
	@Override
	public SqlObject sqlObject(SqlObjectIndexes sqlObjectIndexes,
								VendorAccessResultSetValues resultSetValueRetrieval,
								final DatabaseMetaData databaseMetaData) {
		Referenceable referenceable = referenceable(sqlObjectIndexes, resultSetValueRetrieval);
		final int objectTypeIndex = sqlObjectIndexes.sqlObjectTypeIndex();
		// A negative type index means there is no type column, which gives a null type code and
		// then a null type. With adaptor metadata, the code is first replaced by the adaptor's
		// effective table type.
		String typeCode = (0 <= objectTypeIndex) ? resultSetValueRetrieval.stringValue(objectTypeIndex) : null;
        if (databaseMetaData != null && (databaseMetaData instanceof IAdaptorDBMetadata)) {
        	typeCode = ((IAdaptorDBMetadata)databaseMetaData).getEffectiveTableType(typeCode);
        }
        SqlObject.EType type = sqlObjectType( typeCode );
		SqlObject sqlObject = sqlObject(referenceable,type);
		return sqlObject;
	}
	
	@Override
	public SqlObject.EType sqlObjectType(String typeCode) {
		// Maps table type codes case-sensitively. The two SYSTEM codes are tested first because
		// they start with S and would otherwise become synonyms. TABLE gives table, VIEW gives
		// view, SYNONYM or ALIAS gives synonym, and any other code starting with S, such as SYSTEM
		// INDEX, also gives synonym. Lower-case codes, other first letters and null give null.
		SqlObject.EType type = null;
	    if(null != typeCode) {
			if (typeCode.equals("SYSTEM TABLE")) {
				type = SqlObject.EType.table;
			}
			else if(typeCode.equals("SYSTEM VIEW")) {
				type = SqlObject.EType.view;
			}
			else if(typeCode.startsWith("T")) {
				type = SqlObject.EType.table;
			}
			else if (typeCode.startsWith("V")) {
				type = SqlObject.EType.view;
			}
			else if (typeCode.startsWith("S") || typeCode.startsWith("A")) {
				type = SqlObject.EType.synonym;
			}
	    }
	    return type;
	}
	
	// -----------------------------------------------------------------------------
	// conversion methods to make the code prettier
	
	@Override
	public Catalog catalog(Referenceable catalogRef) {
		// Both converters read the referenced name and build a fresh catalog or schema element
		// from it.
		String objectName = catalogRef.objectName();
		Catalog catalog = catalog(objectName);
		return catalog;
	}
		
	@Override
	public Schema schema(Referenceable schemaRef) {
		String schemaName = schemaRef.objectName();
		Schema schema = schema(schemaName);
		return schema;
	}
	
	@Override
	public ExternalSchemaReference resolvedExternalSchemaReference(ExternalSchemaReference externalSchemaReference, SchemaPath parentSchemaPath) {
		// Drops the external catalog or schema when it equals the synonym's parent, so only
		// references that point elsewhere remain. Parent C1/S1 with external C1/S2 gives catalog
		// null and schema S2; the server reference passes through unchanged. The parent names are
		// compared through equals on them, so each must be non-null when the matching flag is set.
		final String externalHostRef = externalSchemaReference.externalServerRef();
		final String externalCatalogRef = externalSchemaReference.externalCatalogRef();
		final Boolean hasExternalCatalogRef = externalSchemaReference.hasExternalCatalogRef();
		final String parentCatalogName = parentSchemaPath.parentCatalogName();
		final String resolvedExternalCatalogRef = hasExternalCatalogRef
												?
													( ! parentCatalogName.equals(externalCatalogRef))
														? externalCatalogRef
														: null
												:
													null
												;
			
		final String externalSchemaRef = externalSchemaReference.externalSchemaRef();
		final Boolean hasExternalSchemaRef = externalSchemaReference.hasExternalSchemaRef();
		final String parentSchemaName = parentSchemaPath.parentSchemaName();
		final String resolvedExternalSchemaRef = hasExternalSchemaRef
												?
													( ! parentSchemaName.equals(externalSchemaRef))
														? externalSchemaRef
														: null
												:
													null
												;
		ExternalSchemaReference resolvedExternalSchemaReference = new ExternalSchemaReference() {

			@Override
			public String externalCatalogRef() {
				return resolvedExternalCatalogRef;
			}

			@Override
			public String externalSchemaRef() {
				return resolvedExternalSchemaRef;
			}

			@Override
			public String externalServerRef() {
				return externalHostRef;
			}

			@Override
			public Boolean hasExternalCatalogRef() {
				return null != resolvedExternalCatalogRef;
			}

			@Override
			public Boolean hasExternalSchemaRef() {
				return null != resolvedExternalSchemaRef;
			}

			@Override
			public Boolean hasExternalServerRef() {
				return null != externalHostRef;
			}
			
		};
		return resolvedExternalSchemaReference;
	}

	@Override
	public Synonym synonym(SchemaPath schemaPath,
							DatabaseObjectIndexes databaseObjectIndexes,
							RefSynonymTargetIndexes refSynonymTargetIndexes,
							VendorAccessResultSetValues resultSetValueRetrieval) {
		// The resolved form drops catalog and schema references equal to the given parent path
		// before building the target, then names the synonym from its own columns.
		ExternalSchemaReference externalSchemaReference = externalSchemaReference(refSynonymTargetIndexes, resultSetValueRetrieval);
		ExternalSchemaReference resolvedExternalSchemaReference = resolvedExternalSchemaReference(externalSchemaReference, schemaPath);
		SqlObjectIndexes refTargetObjectIndexes = refSynonymTargetIndexes.refTargetObjectIndexes();
		SqlObject targetSqlObject = sqlObject(refTargetObjectIndexes, resultSetValueRetrieval);
		SynonymTarget synonymTarget = synonymTarget(resolvedExternalSchemaReference, targetSqlObject);
		Referenceable synonymName = referenceable(databaseObjectIndexes, resultSetValueRetrieval);
		Synonym synonym = synonym(synonymName, synonymTarget);
		return synonym;
	}

	@Override
	public XmlAttribute attribute(String name, String value) {
		// The value can be changed after creation through setValue, while the name is fixed.
		XmlAttribute xmlAttribute = new XmlAttribute() {
			private String m_value = value;

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return m_value;
			}

			@Override
			public void setValue(String newValue) {
				m_value = newValue;
			}

			@Override
			public void write(Writer m_writer, String nsPrefix) throws IOException {
			}
		};
		return xmlAttribute;
	}

	@Override
	public CaseSensitivityRules caseSensitivityRules(CaseSensitivityRules.EStorage storage) {
		// Defaults the conversion type to sql.
		CaseSensitivityRules caseSensitivityRules = caseSensitivityRules(storage, CaseSensitivityRules.EConversionType.sql);
		return caseSensitivityRules;
	}

	@Override
	public CaseSensitivityRules caseSensitivityRules(CaseSensitivityRules.EStorage storage,
							CaseSensitivityRules.EConversionType conversionConjunction) {
		CaseSensitivityRules caseSensitivityRules = new CaseSensitivityRules() {
			@Override
			public CaseSensitivityRules.EConversionType conversionType() {
				return conversionConjunction;
			}

			@Override
			public CaseSensitivityRules.EStorage storage() {
				return storage;
			}
		};
		return caseSensitivityRules;
	}

	@Override
	public SessionQueryRules sessionQueryRules(DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules,
							CaseSensitivityRules caseSensitivityRules,
							Database.ECatalogSupport catalogSupport,
							CatalogGranularityRules catalogGranularityRules) {
		// Both has-methods are derived from null checks on the captured rules, and code page rules
		// are always null.
		SessionQueryRules sessionQueryRules = new SessionQueryRules() {
			@Override
			public CaseSensitivityRules caseSensitivityRules() {
				return caseSensitivityRules;
			}

			@Override
			public CatalogGranularityRules catalogGranularityRules() {
				return catalogGranularityRules;
			}

			@Override
			public Database.ECatalogSupport catalogSupport() {
				return catalogSupport;
			}

			@Override
			public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules() {
				return defaultCatalogSchemaQueryRules;
			}

			@Override
			public Boolean hasCatalogGranularityRules() {
				return null != catalogGranularityRules;
			}

			@Override
			public Boolean hasDefaultSchemaQueryRules() {
				return null != defaultCatalogSchemaQueryRules;
			}

			@Override
			public CodePageRules codePageRules() {
				return null;
			}
		};
		return sessionQueryRules;
	}

	@Override
	public MetadataSource dataSource(String dataSourceName) {
		// A data source known by its name alone.
		return new DataSourceElem(dataSourceName);
	}

	@Override
	public CodePageRules.ECodePage codePageRules() {
		return null;
	}
	
	// .............................................................................
	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password) {
		// The short overloads from here on fill in the missing arguments and pass a new Properties
		// object, so every parameters object gets its own property set, which connection() may
		// modify.
		return connectionParameters(vendorType,
				rawVendorType,
				jdbcConnectionString,
				driverClass,
				userName,
				password,
				new Properties());
	}
	
	// ----------------------------------------------------------
	
	@Override
	public ConnectionParameters connectionParameters(final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final Database.ECatalogSupport catalogSupport,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language) {
		// Forwards with the given catalog support, lookup and language, plus a new Properties
		// object.
		return connectionParameters( vendorType,
							rawVendorType,
							catalogSupport,
							jdbcConnectionString,
							driverClass,
							userName,
							password,
							lookup,
							language,
							new Properties());
	}
	
	// ----------------------------------------------------------	

	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language,
			final JCAMImpersonator.DelegatedCredential delegatedCredential,
			final boolean isKerberos,
			final boolean isIntegratedSecurity,
			final String cryptoHandle,
			final String contentLocale,
			final OIDCCredentialsSignon oidcSignon,
			final ApiTokenSignon apiTokenSignon) {
				// Forwards every sign-on argument unchanged, plus a new Properties object.
				return connectionParameters( vendorType,
										rawVendorType,
										jdbcConnectionString,
										driverClass,
										userName,
										password,
										lookup,
										language,
										delegatedCredential,
										isKerberos,
										isIntegratedSecurity,
										cryptoHandle,
										contentLocale,
										oidcSignon,
										apiTokenSignon,
										new Properties());
			}
	
	
	// ----------------------------------------------------------	
	
	
	@Override
	public ConnectionParameters connectionParameters(
			final Database.EVendorType vendorType,
			final Database.EVendorType rawVendorType,
			final String jdbcConnectionString,
			final String driverClass,
			final String userName,
			final String password,
			final ExtendedParameterLookup			lookup,
			final String 							language){
		// Routes through the nine-argument overload, which then applies the security defaults.
		return connectionParameters( vendorType,
				rawVendorType,
				jdbcConnectionString,
				driverClass,
				userName,
				password,
				lookup,
				language,
				new Properties());
	}
	
	// =============================================================================
	
	private static void checkLoadLocation(Driver theDriver) {
        // Locates the class file the driver was loaded from. If that URL contains either of the
        // two location markers and the class name contains none of the three exempt fragments, the
        // driver is refused with invalidDriverLocation. When the resource cannot be found, no
        // check is made.
        Class<? extends Object> theClass = theDriver.getClass();
        String className = theClass.getName();        
        URL resource = theClass.getResource("/" + className.replace('.', '/') + ".class");
        
        if (resource != null) {
            String jar = resource.toString();
            
            if ((jar.contains("v5dataserver") || jar.contains("p2pd/WEB-INF/lib")) && ! className.contains("TWCDriver") && ! className.contains("AutoRESTDriver") && ! className.contains("SFDCDriver"))
                throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.invalidDriverLocation);
        }
    }

}
