/*
 * Answers three kinds of metadata commands for a named data source: listing catalogs and cubes (or
 * the schema), listing tables, and importing a module. Each static entry point creates an importer
 * and calls setCommandParameters first, which reads the data source name, type, catalog, schema
 * and provider code from the command element and recreates the response objects. For JSON sources,
 * the lazily opened metadata connection's root namespace is walked, and the query subjects left in
 * allObjects become table names or module tables. For OLAP sources, XML metadata commands carrying
 * connection-string parameters and signon credentials are run through MDQueryAdapter, and names
 * are read back from the reply after it is converted to JSON.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.ICubePasswordSignon;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IOIDCSignon;
import com.norbevia.xqe.data.model.ITicketSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.types.StructType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.mdquery.MDQueryAdapter;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Pair;
import com.ibm.bi.platform.moser.common.generated.metadata.Column;
import com.ibm.bi.platform.moser.common.generated.metadata.DataSource;
import com.ibm.bi.platform.moser.common.generated.metadata.Module;
import com.ibm.bi.platform.moser.common.generated.metadata.Multiset;
import com.ibm.bi.platform.moser.common.generated.metadata.ObjectFactory;
import com.ibm.bi.platform.moser.common.generated.metadata.Struct;
import com.ibm.bi.platform.moser.common.generated.metadata.Table;
import com.ibm.bi.platform.moser.common.generated.metadata.TableItemType;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.axis.encoding.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * This class implements an importer for external metadata sources. Current implementations are for JSON and any OLAP
 * datasource.
 */
public class MFW4JImporter extends GenerateModuleMetadataForPackage
{
    /**
     * Name of the command parameter whose value sets cmDataSource; the other parameter-name
     * constants below are matched the same way in setCommandParameters.
     */
    private static final String CM_DATA_SOURCE = "cmDataSource";

    private static final String DATA_SOURCE_TYPE = "dataSourceType";
    private static final String PROVIDER_CODE = "providerCode";

    /**
     * Values compared with dataSourceType: only a JSON source may omit the data source name, and
     * getCatalogsAndSchemas chooses its branch by these two values.
     */
    private static final String JSON = "JSON";

    private static final String OLAP = "OLAP";

    private static final String CATALOG = "catalog";
    private static final String SCHEMA = "schema";

    private static final String QUOTE = "'";

    /**
     * Used with ENCRYPTED_VALUE_ELEM to wrap a Base64 value as an encryptedValue element nested
     * inside a credential element.
     */
    private static final String CLOSE_ELEM = "\"/>";
    private static final String ENCRYPTED_VALUE_ELEM = "<encryptedValue value=\"";
    /**
     * Used only by encode, which logs a serialization failure here and then returns null.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(
            ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    private static final ObjectFactory FACTORY = new ObjectFactory();

    /**
     * Format arguments: 1 the escaped data source name, 2 the provider name, 3 the run locale, 4
     * the product locale, 5 the connection and credential markup inserted as built; the query asks
     * for the Catalog_Name of each catalog.
     */
    private static final String CATALOG_COMMAND = "<command><connection><dataSource value=\"%1$s\"/>" +
            "<dataSourceType value=\"%2$s\"/><runLocale value=\"%3$s\"/><productLocale value=\"%4$s\"/>" +
            "%5$s</connection><metadata class=\"Catalog\" depth=\"0\" resultCount=\"0\" resultStart=\"0\" returnSchema" +
            "=\"false\"><properties><property name=\"./@Catalog_Name\"/></properties></metadata></command>";

    /**
     * Takes the same first five arguments as CATALOG_COMMAND; argument 6, the escaped catalog
     * name, is used twice, as the connection catalog and in the constraint that limits the Cube
     * query to that catalog.
     */
    private static final String CATALOG_CUBES_COMMAND = "<command><connection><dataSource value=\"%1$s\"/>" +
            "<dataSourceType value=\"%2$s\"/><runLocale value=\"%3$s\"/><productLocale value=\"%4$s\"/>%5$s" +
            "<catalog value=\"%6$s\"/></connection><metadata class=\"Cube\" depth=\"0\" resultCount=\"0\"" +
            " resultStart=\"0\" returnSchema=\"false\"><properties><property name=\"./@Cube_Name\"/>" +
            "<property name=\"./@Is_Optimized\"/></properties><constraints><constraint " +
            "condition=\".[@Catalog_Name='%6$s']\"/></constraints></metadata></command>";

    /**
     * Set by setCommandParameters from the catalog parameter; stays null when the command has
     * none.
     */
    protected String dataSourceCatalog = null;

    protected String dataSourceSchema = null;

    /**
     * Selects the connection in getConnection and the branch in getCatalogsAndSchemas; when the
     * parameter is absent it stays null and neither JSON nor OLAP matches.
     */
    protected String dataSourceType = null;

    /**
     * Recreated as an empty object by setCommandParameters for each command.
     */
    protected JSONObject mdExceptions = null;

    /**
     * Supplies the request environment (locales and adapter context) and registers the data source
     * whose connection string and signon build OLAP commands.
     */
    private ExecutionEnvironment execEnv;

    /**
     * Turned into a provider name by DataSourceTypeEnum.getProviderName to fill the dataSourceType
     * element of OLAP commands.
     */
    private String providerCode;

    /**
     * Instances come from the static entry points, which call setCommandParameters right after
     * construction, before any method reads the parameter fields.
     */
    protected MFW4JImporter(ExecutionEnvironment env)
    {
        execEnv = env;
    }

    /**
     * Retrieves the data source used for import.
     * 
     * @return The data source name.
     */
    protected String getCmDataSource()
    {
        return cmDataSource;
    }

    /**
     * Retrieves the metadata connection object for the data source.
     * 
     * @return the connection.
     */
    protected MetadataConnection getConnection()
    {
        // Opened once and cached in the inherited connection field; the lookup uses dataSourceType
        // and cmDataSource, so setCommandParameters must have run before the first call.
        if (connection == null)
        {
            connection = MetadataService.getInstance().getConnection(dataSourceType, cmDataSource, execEnv, Boolean.TRUE);
        }
        return connection;
    }

    @Override
    protected void setCommandParameters(ExecutionEnvironment env, Element functionSpec)
    {
        // Each child element becomes a name/value Pair; a null Pair is skipped, unknown names are
        // ignored, and a repeated name overwrites the earlier value because later assignments win.
        Iterator params = functionSpec.elements().iterator();
        while (params.hasNext())
        {
            Pair keyValue = MoserCommandUtil.getNameAndValueMap((Element) params.next());
            if (keyValue == null)
            {
                continue;
            }
            if (CM_DATA_SOURCE.equals(keyValue.getFirst()))
            {
                cmDataSource = (String) keyValue.getSecond();
            }
            else if (DATA_SOURCE_TYPE.equals(keyValue.getFirst()))
            {
                dataSourceType = (String) keyValue.getSecond();
            }
            else if (CATALOG.equals(keyValue.getFirst()))
            {
                dataSourceCatalog = (String) keyValue.getSecond();
            }
            else if (SCHEMA.equals(keyValue.getFirst()))
            {
                dataSourceSchema = (String) keyValue.getSecond();
            }
            else if (PROVIDER_CODE.equals(keyValue.getFirst()))
            {
                providerCode = (String) keyValue.getSecond();
            }
            else if ("jsonPrettyPrint".equals(keyValue.getFirst()))
            {
                String booleanValue = (String) keyValue.getSecond();
                // Boolean.parseBoolean treats only a case-insensitive "true" as true, so any other
                // text or a missing value turns pretty printing off.
                setPrettyPrint(Boolean.parseBoolean(booleanValue));
            }
        }
        // Only a JSON source may omit the data source name; for example type OLAP, or no type at
        // all, with no cmDataSource throws MSR_InvalidMoserCommandSpec before any connection is
        // attempted.
        if (cmDataSource == null && !JSON.equals(dataSourceType))
        {
            throw new XQERuntimeException(XQEMessageKeys.MSR_InvalidMoserCommandSpec, "getPackageMetadata", "1", Integer
                    .valueOf(0));
        }
        // Recreated after parsing so that the extract methods write into fresh response objects
        // for this command.
        mdResponse = new JSONObject();
        mdExceptions = new JSONObject();
    }

    /**
     * Serializes the accumulated mdResponse and hands the text to the inherited String overload.
     */
    private Element generateMetadataResponse()
    {
        return generateMetadataResponse(mdResponse.toString());
    }

    /**
     * Retrieves the JSON representation for catalogs, schemas and cubes.
     * 
     * @param functionSpec The command specification element.
     * @return An XML Element for the response, or null if the data source type is neither JSON nor OLAP
     */
    public static Element getCatalogsAndSchemas(ExecutionEnvironment environment, Element functionSpec)
    {
        MFW4JImporter generator = new MFW4JImporter(environment);
        generator.setCommandParameters(environment, functionSpec);
        // Any other type, including a missing one, skips both branches and returns null without
        // building a response.
        if (JSON.equals(generator.getDataSourceType()))
        {
            return generator.getCatalogsAndSchemasJSON();
        }
        else if (OLAP.equals(generator.getDataSourceType()))
        {
            return generator.getCatalogsAndSchemasOLAP();
        }
        return null;
    }

    private Element getCatalogsAndSchemasOLAP()
    {
        // One catalog query is followed by one cube query per catalog, so n catalogs cost n + 1
        // adapter calls; the result has the shape {"catalogs":[{"name":...,"cubes":[...]}]} in
        // reply order.
        List<String> catalogs = getCatalogsOLAP();
        JSONObject jResponse = new JSONObject();
        JSONArray jCatalogs = new JSONArray();
        jResponse.put("catalogs", jCatalogs);
        Iterator<String> it = catalogs.iterator();
        while (it.hasNext())
        {
            String catalog = it.next();
            JSONObject jCatalog = new JSONObject();
            List<String> cubes = getCatalogCubes(catalog);

            jCatalog.put("name", catalog);

            JSONArray jCubes = new JSONArray();
            Iterator<String> it2 = cubes.iterator();
            while (it2.hasNext())
            {
                String cube = it2.next();
                jCubes.add(cube);
            }
            jCatalog.put("cubes", jCubes);
            jCatalogs.add(jCatalog);
        }
        return generateMetadataResponse(jResponse.toString());
    }

    private List<String> getCatalogsOLAP()
    {
        MDQueryAdapter adapter = new MDQueryAdapter();
        try
        {
            // The command text is rebuilt for each call, so each query fetches the data source's
            // connection parameters and credentials again.
            String response = adapter.execute(execEnv.getRequestEnvironment(), getCatalogsCommand());
            return extractFromResponse(response, "Catalog_Name");
        }
        catch (SAXException e)
        {
            // Parsing and IO failures of the reply are rethrown unchecked as XQERuntimeException,
            // ending the whole catalog listing.
            throw new XQERuntimeException(e);
        }
        catch (IOException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    private List<String> getCatalogCubes(String catalog)
    {
        MDQueryAdapter adapter = new MDQueryAdapter();
        try
        {
            String response = adapter.execute(execEnv.getRequestEnvironment(), getCatalogCubesCommand(catalog));
            return extractFromResponse(response, "Cube_Name");
        }
        catch (SAXException e)
        {
            throw new XQERuntimeException(e);
        }
        catch (IOException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Converts the XML reply to JSON and reads response.entity; several entities arrive as an
     * array and a single one as an object, so both shapes are handled, and a missing entity yields
     * an empty list. For example, an array of two entity objects gives two names in array order.
     */
    private List<String> extractFromResponse(String response, String property) throws SAXException, IOException
    {
        List<String> catalogs = new ArrayList<String>();
        String jsonResponse = JSONUtil.convertXMLToJSON(response, "UTF-8");
        JSONObject jResponse = JSONObject.parse(jsonResponse);
        jResponse = (JSONObject) jResponse.get("response");
        Object jEntityObj = jResponse.get("entity");
        if (jEntityObj != null)
        {
            if (jEntityObj instanceof JSONArray)
            {
                JSONArray jEntities = (JSONArray) jEntityObj;
                Iterator<?> it = jEntities.iterator();
                while (it.hasNext())
                {
                    JSONObject jEntity = (JSONObject) it.next();
                    // An entity without the requested property adds null to the list rather than
                    // being skipped.
                    catalogs.add((String) jEntity.get(property));
                }
            }
            else
            {
                JSONObject jCatalog = (JSONObject) jEntityObj;
                catalogs.add((String) jCatalog.get(property));
            }
        }
        return catalogs;
    }

    private String getCatalogsCommand()
    {
        // The name is XML-escaped because it goes into an attribute value of the command.
        String escapedCMDataSourceName = StringEscapeUtils.escapeXml(cmDataSource);
        return String.format(CATALOG_COMMAND, escapedCMDataSourceName, DataSourceTypeEnum
                .getProviderName(getProviderCode()), execEnv.getRequestEnvironment().getRunLocale().toString(), execEnv
                .getRequestEnvironment().getProductLocale().toString(), getConnectionParameters());
    }

    private String createConnectionParametersFromConnectionString(final String connString)
    {
        // Each key/value pair becomes an element named by the key, e.g. "a=1" gives <a
        // value="1"/>; keys are inserted without escaping, values are XML-escaped.
        Map<String, Object> connParms = ConnectionUtil.extractKeyValuePairs(connString);
        StringBuffer parms = new StringBuffer();
        Iterator<Entry<String, Object>> it = connParms.entrySet().iterator();
        while (it.hasNext())
        {
            Entry<String, Object> entry = it.next();
            parms.append("<").append(entry.getKey()).append(" value=\"").append(
                    StringEscapeUtils.escapeXml((String) entry.getValue())).append(
                    "\"/>");
        }
        return parms.toString();
    }

    private String getCatalogCubesCommand(String catalog)
    {
        String escapedCMDataSourceName = StringEscapeUtils.escapeXml(cmDataSource);
        return String.format(CATALOG_CUBES_COMMAND, escapedCMDataSourceName, DataSourceTypeEnum
                .getProviderName(getProviderCode()), execEnv.getRequestEnvironment().getRunLocale().toString(), execEnv
                .getRequestEnvironment().getProductLocale().toString(), getConnectionParameters(),
                StringEscapeUtils.escapeXml(catalog));
    }

    /**
     * Looks up or registers the data source using its name as both identifiers and an empty
     * property map, then concatenates the connection-string parameter elements with the credential
     * elements; the result fills argument 5 of both command templates.
     */
    private String getConnectionParameters()
    {
        Map<String, Object> props = new HashMap<String, Object>();
        IDataSource ds = execEnv.getOrAddDataSource(cmDataSource, cmDataSource, null, props);
        IDataSourceConnection conn = ds.getDataSourceConnection();
        StringBuffer connParmBuf = new StringBuffer();
        String connString = conn.getConnectionString();
        connParmBuf.append(createConnectionParametersFromConnectionString(connString));
        connParmBuf.append(getCredentialsFromSignon(conn));
        return connParmBuf.toString();
    }

    /**
     * Builds the credential elements of a command from the signon of the connection.
     * 
     * @param conn The data source connection.
     * @return The credential markup, empty if the connection has no signon.
     */
    public String getCredentialsFromSignon(IDataSourceConnection conn)
    {
        StringBuffer credBuf = new StringBuffer();
        IDataSourceConnectionSignon signon = conn.getSignon();
        if (signon != null)
        {
            // Each supported signon type appends its own elements; any other type hits the default
            // case and adds nothing, so the command carries no credentials.
            switch (signon.getType())
            {
                case TICKET:
                    ITicketSignon sapTicketSignon = (ITicketSignon) signon;
                    sapTicketSignon.getTicket();
                    credBuf.append("<SAPLogonTicket value=\"").append(sapTicketSignon.getTicket()).append("\"/>");
                    break;
                case USERNAME_PASSWORD:
                    IUsernamePasswordSignon up = (IUsernamePasswordSignon) signon;
                    // The user name is escaped as an attribute value, while the password bytes are
                    // Base64-encoded into a nested encryptedValue element, leaving the password
                    // element's own value attribute empty.
                    credBuf.append("<username value=\"").append(StringEscapeUtils.escapeXml(up.getUserName())).append("\"/>")
                            .append("<password value=\"\">")
                            .append(ENCRYPTED_VALUE_ELEM).append(
                                    Base64.encode(up.getPassword().getSecureData())).append(CLOSE_ELEM)
                            .append("</password>");
                    break;
                case CUBE_PASSWORD:
                    ICubePasswordSignon cp = (ICubePasswordSignon) signon;
                    // The cube password bytes are Base64-encoded straight into the value
                    // attribute, without a nested encryptedValue element.
                    credBuf.append("<cubePassword value=\"").append(Base64.encode(cp.getPassword().getSecureData()))
                            .append(CLOSE_ELEM);
                    break;
                case OIDC:
                    IOIDCSignon oidc = (IOIDCSignon) signon;
                    // Both the access token and the ID token are sent, each Base64-encoded in its
                    // own encryptedValue element inside an element whose value attribute is empty.
                    credBuf.append("<oidcAccessToken value=\"\">")
                            .append(ENCRYPTED_VALUE_ELEM).append(
                                    Base64.encode(oidc.getAccessToken().getSecureData())).append(CLOSE_ELEM)
                            .append("</oidcAccessToken>");
                    credBuf.append("<oidcIdToken value=\"\">")
                            .append(ENCRYPTED_VALUE_ELEM).append(
                                    Base64.encode(oidc.getIdToken().getSecureData())).append(CLOSE_ELEM)
                            .append("</oidcIdToken>");
                    break;
                default:
                    break;
            }
        }
        return credBuf.toString();
    }

    private String getProviderCode()
    {
        return providerCode;
    }

    private String getDataSourceType()
    {
        return dataSourceType;
    }

    /**
     * Retrieves the JSON representation of the table namespace.
     * 
     * @return An XML Element for the response
     */
    public Element getCatalogsAndSchemasJSON()
    {
        // For a JSON source only the root namespace name is reported, as the Schema entry of
        // mdResponse.
        MetadataConnection connection = getConnection();
        INamespace rootNS = connection.getRootNamespace();
        extractSchema(rootNS);
        return generateMetadataResponse();
    }

    /**
     * This method retrieves the names of all query subjects (tables)
     * 
     * @param functionSpec The command specification element.
     * @return An XML Element for the response
     */
    public static Element getTables(ExecutionEnvironment environment, Element functionSpec)
    {
        MFW4JImporter generator = new MFW4JImporter(environment);
        generator.setCommandParameters(environment, functionSpec);
        MetadataConnection connection = generator.getConnection();
        INamespace rootNS = connection.getRootNamespace();
        // The empty list is the starting path for visitMetadataObject, which runs before
        // extractQuerySubjects reads the inherited allObjects list.
        LinkedList<IMetadata> stack = new LinkedList<IMetadata>();
        generator.visitMetadataObject(rootNS, false, stack);
        generator.extractQuerySubjects();
        return generator.generateMetadataResponse();
    }

    /**
     * Retrieves a Module Metadata JSON object for a JSON data source. The encoded external metadata request contains
     * the name of a data source.
     * 
     * @param functionSpec The command specification element.
     * @return An XML Element containing the encoded module.
     */
    public static Element doImport(ExecutionEnvironment environment, Element functionSpec)
    {
        MFW4JImporter generator = new MFW4JImporter(environment);
        generator.setCommandParameters(environment, functionSpec);
        MetadataConnection connection = generator.getConnection();
        INamespace rootNS = connection.getRootNamespace();
        // The module is named after the root namespace and gets one data source carrying the
        // command's data source name; the tables created later are added to that data source.
        Module module = FACTORY.createModule();
        module.setIdentifier(rootNS.getName());
        module.setDescription("Generated module for JSON dataSource '" + generator.getCmDataSource() + "'");

        module.setContainer("com.norbevia.phys");
        DataSource dataSource = FACTORY.createDataSource();
        module.getDataSource().add(dataSource);
        dataSource.setName(generator.getCmDataSource());
        dataSource.setSchema(rootNS.getName());
        dataSource.setDescription("Generated datasource for JSON module named '" + generator.getCmDataSource() + "'");
        dataSource.setCmDataSource(generator.getCmDataSource());

        LinkedList<IMetadata> stack = new LinkedList<IMetadata>();
        generator.visitMetadataObject(rootNS, false, stack);
        generator.createTables(dataSource);
        // When serialization fails, encode logs the error and returns null, and that null is
        // passed on to generateMetadataResponse.
        String encodedModule = generator.encode(module);

        return generator.generateMetadataResponse(encodedModule);
    }

    protected void extractSchema(IMetadata nameSpace)
    {
        // Stores only the namespace name under the Schema key, replacing any earlier value.
        mdResponse.put("Schema", nameSpace.getName());
    }

    /**
     * Iterates over all the objects in allObjects and extracts just the query subjects.
     */
    protected void extractQuerySubjects()
    {
        // One name per query subject is added, in allObjects order, with no removal of repeated
        // names.
        JSONArray tables = new JSONArray();
        Iterator it = getQuerySubjects().iterator();
        while (it.hasNext())
        {
            IMetadata qs = (IMetadata) it.next();
            tables.add(qs.getName());
        }

        mdResponse.put("Tables:", tables);
    }

    /**
     * Extracts all query subjects from allObjects
     * 
     * @return a list of query subject objects
     */
    List<IMetadata> getQuerySubjects()
    {
        List<IMetadata> qsList = new ArrayList<IMetadata>();
        // Each allObjects entry is a chain of objects; only its last element is tested, so an
        // object is picked when a chain ends at a query subject.
        for (int objPos = 0; objPos < allObjects.size(); objPos++)
        {
            ArrayList<IMetadata> objChain = allObjects.get(objPos);
            IMetadata obj = objChain.get(objChain.size() - 1);
            if (obj.getObjectType() == MetadataType.QUERY_SUBJECT)
            {
                qsList.add(obj);
            }
        }
        return qsList;
    }

    /**
     * Adds a table with its items to the data source for each query subject.
     */
    protected void createTables(DataSource dataSource)
    {
        // Each query subject becomes one Table named after it, and each of its direct children
        // becomes one table item through createTableItem.
        Iterator it = getQuerySubjects().iterator();
        while (it.hasNext())
        {
            IMetadata obj = (IMetadata) it.next();
            Table table = FACTORY.createTable();
            dataSource.getTable().add(table);
            table.setName(obj.getName());

            List<IMetadata> children = obj.getChildMetadataObjects();
            for (IMetadata child : children)
            {
                // Children that are neither query items nor folders come back as null from
                // createTableItem and are added as null.
                TableItemType tableItem = createTableItem(child);
                table.getTableItem().add(tableItem);
            }
        }
    }

    /**
     * A query item becomes a Column with its name, nullability and, when present, the string form
     * of its data type; a folder becomes a Multiset or Struct filled by converting its children
     * recursively, so nesting depth follows the metadata tree.
     */
    protected TableItemType createTableItem(IMetadata object)
    {
        MetadataType tp = object.getObjectType();
        if (tp == MetadataType.QUERY_ITEM)
        {
            IQueryItem qi = (IQueryItem) object;
            Column column = FACTORY.createColumn();
            TableItemType tableItem = FACTORY.createTableItemType();
            tableItem.setColumn(column);
            column.setName(qi.getName());
            column.setNullable(qi.isNullable());
            IDataType dt = qi.getDataType();
            if (dt != null)
            {
                column.setDatatype(dt.toString());
            }
            return tableItem;
        }
        else if (tp == MetadataType.FOLDER)
        {
            IFolder folder = (IFolder) object;
            IDataType folderType = folder.getDataType();
            TableItemType tableItem = FACTORY.createTableItemType();

            // A folder whose data type is neither a multiset nor a struct still returns a
            // TableItemType, but one with nothing set.
            if (folderType instanceof MultisetType)
            {
                Multiset multiset = FACTORY.createMultiset();
                tableItem.setMultiset(multiset);
                multiset.setName(folder.getName());

                List<IMetadata> children = object.getChildMetadataObjects();
                for (IMetadata child : children)
                {
                    TableItemType innerTableItem = createTableItem(child);
                    multiset.getTableItem().add(innerTableItem);
                }
            }
            else
                if (folderType instanceof StructType)
                {
                    Struct struct = FACTORY.createStruct();
                    tableItem.setStruct(struct);
                    struct.setName(folder.getName());

                    List<IMetadata> children = object.getChildMetadataObjects();
                    for (IMetadata child : children)
                    {
                        TableItemType innerTableItem = createTableItem(child);
                        struct.getTableItem().add(innerTableItem);
                    }
                }
            return tableItem;
        }
        return null;
    }

    /**
     * Takes a module and converts it to a JSONArtifact String.
     * 
     */
    public String encode(Module module)
    {
        // Serializes the module's JSON form with serialize(true); on IOException the error is
        // logged and null is returned instead of a string.
        String encodedString = null;

        try
        {
            encodedString = module.toJSON().serialize(true);
        }
        catch (IOException e)
        {
            MFW4JImporter.mErrorLogger.log(e);
        }
        return encodedString;
    }
}
