package com.ibm.cognos.internal.relmd;
import com.ibm.cognos.internal.relmd.dataSource.ApiTokenSignon;
import com.ibm.cognos.internal.relmd.dataSource.Commands;
import com.ibm.cognos.internal.relmd.dataSource.IDataSourceConnectionCommandBlock;
import com.ibm.cognos.internal.relmd.dataSource.JCAMImpersonator;
import com.ibm.cognos.internal.relmd.dataSource.OIDCCredentialsSignon;
import com.ibm.cognos.internal.relmd.metadata._schema.CatalogElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.session.QueriedSession;
import com.ibm.cognos.internal.relmd.session.query.functions.DefaultCatalogSchemaQueryElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata._schema.Catalog;
import com.ibm.cognos.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.metadata._schema.StoredProcedure;
import com.ibm.cognos.relmd.metadata._schema.Synonym;
import com.ibm.cognos.relmd.metadata._schema.Table;
import com.ibm.cognos.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.cognos.relmd.metadata._schema.View;
import com.ibm.cognos.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata._tools.xml.MetadataXmlToolkit;
import com.ibm.cognos.relmd.metadata.browse.MetadataBrowseToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.metadata.source.MetadataSourceToolkit;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.cognos.relmd.session.query.functions.DefaultCatalogSchemaQuery;
import com.ibm.cognos.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.cognos.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.cognos.relmd.session.query.rules.CodePageRules;
import com.ibm.cognos.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.cognos.relmd.vendor.VendorToolkit;
import com.ibm.cognos.relmd.vendor.access.VendorAccessHandler;
import com.ibm.cognos.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.VendorAccessSqlToolkit;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsCondition;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SqlFragment;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.cognos.relmd.xmlapi.XmlApiToolkit;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;

@SuppressWarnings({"UnusedDeclaration", "MagicNumber", "PublicInnerClass", "ClassWithTooManyMethods", "OverlyComplexAnonymousInnerClass", "OverlyComplexClass", "OverlyLongMethod"})
public class RelmdToolkits
    implements
        Relmd,
        MetadataToolkit,
        MetadataImportToolkit,
        MetadataXmlToolkit,
        MetadataBrowseToolkit,
        MetadataSqlColumnConversionToolkit,
        MetadataObjectSelectionsToolkit,
        MetadataObjectPathsToolkit,
        XmlApiToolkit,
        MetadataSourceToolkit,
        VendorToolkit,
        VendorAccessToolkit,
        VendorConnectionToolkit,
        SessionToolkit,
        SessionQueryToolkit,
        SessionAccessToolkit,
        VendorAccessSqlToolkit
{

    @SuppressWarnings({"AnonymousInnerClass"})
    public DefaultCatalogSchemaQuery defaultCatalogSchemaQuery(
            final String userName,
            final DefaultCatalogSchemaQueryRules defaultSchemaQueryRules,
            final VendorAccessResults vendorAccess,
            final Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler)
    {
        // The handler is read once here. A handler set on vendorAccess later does not reach the
        // query built below.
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

        // The second constructor argument is null, so the catalog is built from its name alone.
        Catalog catalog = new CatalogElem(catalogName, null);

        return catalog;
    }

    @SuppressWarnings({"OverlyComplexAnonymousInnerClass", "AnonymousInnerClass", "ClassWithoutLogger"})
    public Schema schema(final String schemaName )
    {
        // Each call makes five new empty sets. The Schema getters return these same instances on
        // every call, so anything added through one getter can be seen later through the same
        // getter.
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

            // A new "schema" element is built on each call. It carries no attributes, and
            // schemaName is not written into it.
            public XmlElement asXml()
            {
                return new RelmdElement("schema");
            }
        };
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public BeginSql beginSql(final String sqlText)
    {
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

            // The same array passed to beginJava is returned, so changes to it by either side are
            // visible to both.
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
        // A null connectionParameters is accepted. Each string and object value then becomes null,
        // both flags become false and properties becomes a new empty Properties. Every value is
        // read once here, so the returned object does not follow later changes to
        // connectionParameters.
        final String userName = null == connectionParameters ? null : connectionParameters.userName();
        final String driverClass = null == connectionParameters ? null : connectionParameters.driverClass();
        final String jdbcConnectionString = null == connectionParameters ? null : connectionParameters.jdbcConnectionString();
        final Database.EVendorType vendorType = null == connectionParameters ? null : connectionParameters.vendorType();
        final Database.EVendorType rawVendorType = null == connectionParameters ? null : connectionParameters.rawVendorType();
        final String language =  null == connectionParameters ? null : connectionParameters.language();

        final String password = null == connectionParameters ? null : connectionParameters.password();
        final String proxyPassword = null == connectionParameters ? null : connectionParameters.proxyPassword();
        final String proxyUserName = null == connectionParameters ? null : connectionParameters.proxyUserName();

        final ExtendedParameterLookup extendedParameterLookup = null == connectionParameters ? null : new ExtendedParameterLookup()
                {

                   // Every name resolves to null. Callers get a usable lookup object whenever
                   // connection parameters exist, and a null lookup only when they don't.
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
        // This is the only value with a non-null default. getProperties() never returns null when
        // connectionParameters is null, so callers may add to it without checking.
        final Properties properties = null == connectionParameters ? new Properties() : connectionParameters.getProperties();

        final OIDCCredentialsSignon oidcSignon = null != connectionParameters ? connectionParameters.getOIDCCredentialsSignon() : null;
        final ApiTokenSignon apiTokenSignon = null != connectionParameters ? connectionParameters.getApiTokenSignon() : null;
        SessionAccess sessionAccess =  new SessionAccess()
        {
            // LinkedHashMap keeps attributes in insertion order, so they are emitted as vendorType
            // (when present), jdbcConnectionString, userName, driverClass. The map is keyed by
            // attribute name, so adding a name again replaces the value but keeps its first
            // position.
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

            // A new empty list is returned on each call. This element never has children, and
            // changes to the returned list are not kept.
            public Collection<? extends XmlElement> childElements()
            {
                return new ArrayList<XmlElement>();
            }

            // The vendor type is fixed when the object is built, so vendorType() keeps returning
            // the captured value after this call.
            public void setVendorType(Database.EVendorType value)
            {
                // Intentionally ignored.
            }

            // As with setVendorType, rawVendorType() keeps the value captured at construction.
            public void setRawVendorType(Database.EVendorType value)
            {
                // Intentionally ignored.
            }

            // This always reports catalogsNotSupported, whatever the vendor type is.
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

        // The attributes are built with the toolkit from the gateway, not with this instance.
        XmlApiToolkit xmlApiToolkit = RelmdGateway.relmd().xmlApiToolkit();

        // The vendorType attribute is added only when a vendor type exists. The other three
        // attributes are always added, even when their value is null.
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
        // This wraps only the handler. defaultCatalogSchemaQuery reads it back through
        // vendorAccessHandler().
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

        // The constructor takes the user name last, after connection, rules and results.
        QueriedSession queriedSession = new QueriedSession(connection, sessionQueryRules, vendorAccess, userName);


        return queriedSession;
    }

    public SessionAccessToolkit sessionAccessToolkit()
    {
        // Each of these toolkit getters returns a new RelmdToolkits, while vendorAccessSqlToolkit
        // returns this. The class has no fields, so both kinds of result behave the same.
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
        // The connection is opened through the gateway's vendor toolkit, not through this
        // instance. Any exception from connection(...) reaches the caller unchanged.
        Relmd rdm = RelmdGateway.relmd();
        VendorToolkit vendorToolkit = rdm.vendorToolkit();
        VendorConnectionToolkit vendorConnectionToolkit = vendorToolkit.vendorConnectionToolkit();
        Connection connection = vendorConnectionToolkit.connection(connectionParameters);

        return connection;
    }

    // This returns the same instance, which already implements VendorAccessSqlToolkit.
    public VendorAccessSqlToolkit vendorAccessSqlToolkit()
    {
        return this;
    }

    @SuppressWarnings({"AnonymousInnerClass", "OverlyComplexAnonymousInnerClass"})
    public Sql sql(final String sqlText)
    {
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
        // The list always holds exactly one condition, built from the four expressions. The getter
        // returns this same list on every call.
        final ArrayList<ObjectSelectionsCondition> objectSelectionConditionList = new ArrayList<ObjectSelectionsCondition>();

        // The condition is built from the catalog, schema, object and column expressions only.
        // sqlFragment, insertLocation and insertPrefix are kept on the inclusion itself.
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
		// Only the storage mode comes from the caller. The conversion type is always sql.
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

			// The null rule getters below match the false values from hasCatalogGranularityRules
			// and hasDefaultSchemaQueryRules. Callers are expected to check the has... flag before
			// using a rule object.
			public CatalogGranularityRules catalogGranularityRules()
			{
				return null;
			}

			public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules()
			{
				return null;
			}

			// These return Boolean objects. With the flags always false, null never reaches a
			// caller that unboxes them.
			public Boolean hasCatalogGranularityRules()
			{
				return false;
			}

            public Boolean hasDefaultSchemaQueryRules()
            {
                return false;
            }

			// This matches SessionAccess.catalogSupport(), which also reports
			// catalogsNotSupported.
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

	// The condition text is returned from value() exactly as given.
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
}
