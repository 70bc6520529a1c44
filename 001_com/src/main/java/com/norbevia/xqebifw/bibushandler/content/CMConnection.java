/*
 * Represents a stored data source connection and turns its stored command properties into command
 * blocks for query execution. A connection is built either from a content item XML element or from
 * a DataSourceConnection object. Both record the search path of a credential namespace, and the
 * second also copies the connection's command, isolation level, connection string, namespace and
 * token values into the property map. Signons are kept by their default name. Callers get command
 * blocks from getCommandBlocks, which finds or builds a CommandBlockCache for the current
 * execution environment. That cache parses the XML command text per run locale and expands '#'
 * macros against the request. When a locale is missing, it queries the content manager for that
 * locale's values, under a read/write lock shared by every cache of this connection.
 */
package com.norbevia.xqebifw.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.DataSourceConnection;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.bibushandler.content.ICMObject;
import com.norbevia.xqe.bibushandler.content.ICMSignon;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionCommandBlock;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock.CommandBlockType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CMConnection extends CMObject implements ICMConnection
{
    /**
     * Name of the trace category for TRACE_LOGGER, which logs at INFO level how command block
     * caches are found, built and filled.
     */
    public static final String CMD_BLOCK_CACHE = "CommandBlockCache";
    private static final XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
                                                                   "XQE",
                                                                   CMD_BLOCK_CACHE,
                                                                   LogLevel.INFO);
    /**
     * Element names looked for inside the command block XML; a child of the commands element whose
     * name matches none of the CMD_ values below yields no block.
     */
    private static final String ELEM_SQL = "sql";
    private static final String ELEM_ARGUMENTS = "arguments";
    private static final String ELEM_COMMANDS = "commands";
    private static final String ELEM_VALUE = "value";
    private static final String ELEM_NAME = "name";
    /**
     * Property keys read from the property map for the connection string and the disabled flag.
     */
    private static final String CONNECTION_STRING_PROPERTY = "connectionString";
    private static final String DISABLED_STRING_PROPERTY = "disabled";
    private static final String CMD_SESSION_START = "sessionStartCommand";
    private static final String CMD_SESSION_END = "sessionEndCommand";
    private static final String CMD_SQL = "sqlCommand";
    /**
     * Marker whose presence in a string triggers macro expansion; text without it is returned
     * unchanged and no planning environment is built for it.
     */
    private static final String POUND_SIGN = "#";

    /**
     * Search path of the credential namespace, or null when none is found; set once in the
     * constructor.
     */
    private final String namespace;

    /**
     * Signons keyed by their default name, filled by addSignon.
     */
    private final Map<String, ICMSignon> signons = MapCast.uncheckedCast(new Flat3Map());
    /**
     * First cache built for this connection; while it has expanded no macros, any execution
     * environment without a cache of its own reuses it instead of parsing again.
     */
    private volatile CommandBlockCache originalCommandBlockCache = null;
    /**
     * Holds one cache per execution environment, so repeated calls within the same request reuse
     * the same parsed blocks.
     */
    private final MultiRequestReference<CommandBlockCache> commandBlockCacheRef = new MultiRequestReference<>();
    /**
     * Guards mapCmdBlockCache in every CommandBlockCache of this connection, since a shared cache
     * can be read and filled by several requests at once.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Set and read as given with no checks; volatile so a value set on one thread is seen by
     * others.
     */
    private volatile String userGroups = null;

    public CMConnection(Element itemElement)
    {
        // The superclass fills the property map from the element before the namespace is read from
        // it.
        super(itemElement);

        // getting namspace property
        List<ICMObject> arrayProperties = getArrayProperty(PropEnum.credentialNamespaces.getValue());
        // Only the first listed namespace is read; when the list is null or empty, or its first
        // entry has no search path, the namespace ends up null.
        if(arrayProperties!= null && arrayProperties.isEmpty() == false)
        {
            // for now only 1 element supported
            ICMObject obj = arrayProperties.get(0);

            this.namespace = obj.getStringProperty(PropEnum.searchPath.getValue());
        }
        else
        {
            this.namespace = null;
        }
    }

    public CMConnection(DataSourceConnection dsConnection)
    {
        // The superclass is built first, and the properties below are added to its map so
        // getProperty can find the credential namespaces.
        super(dsConnection);

        // add dataSourceConnection properties to CMObject property map
        extractConnectionProperties(dsConnection);

        // credentialNamespace
        Object obj = getProperty(PropEnum.credentialNamespaces.getValue());
        // The property holds the BaseClass array that extractConnectionProperties stored, so the
        // cast relies on that step having run just before.
        if(obj != null)
        {
            BaseClass[] props = (BaseClass[]) obj;

            String searchPath = null;
            // Example: for entries [null, a namespace with no search path value, a namespace with
            // path P], the first two are skipped and P is used; if no entry has a path, namespace
            // stays null.
            for(BaseClass prop : props)
            {
                if(prop!=null && prop.getSearchPath().getValue()!=null)
                {
                    // use the search path of the first namespace that has one
                    searchPath = prop.getSearchPath().getValue();
                    break;
                }
            }
            this.namespace = searchPath;
        }
        else
        {
            this.namespace = null;
        }
    }


    @Override
    public void addSignon(ICMSignon theSignon)
    {
        // A null signon is ignored; one whose default name is already present replaces the earlier
        // entry.
        if (theSignon != null)
        {
            signons.put(theSignon.getDefaultName(), theSignon);
        }
    }

    @Override
    public String getConnectionString()
    {
        // The stored string is expanded on every call, so a connection string containing '#' can
        // differ from request to request; one without '#' is returned as stored, and a missing
        // property gives null.
        String connStr = getStringProperty(CONNECTION_STRING_PROPERTY);
        connStr = resolveMacro(connStr);
        return connStr;
    }

    @Override
    public boolean isDisabled()
    {
        // A missing disabled property counts as enabled.
        return getBooleanProperty(DISABLED_STRING_PROPERTY, false);
    }

    @Override
    public Collection<ICMSignon> getSignons()
    {
        // Returns the map's values view rather than a copy.
        return signons.values();
    }

    @Override
    public ICMSignon getSignon(String name)
    {
        // Null when no signon with that default name was added.
        return signons.get(name);
    }

    @Override
    public String getNamespace()
    {
       return this.namespace;
    }


    @Override
    public String getUserGroups()
    {
        return userGroups;
    }

    @Override
    public void setUserGroups(String sUserGroups)
    {
        userGroups = sUserGroups;
    }

    /**
     * Returns the cache already recorded for the request's execution environment, or picks or
     * builds one and records it there before returning it.
     */
    private CommandBlockCache getOrCreateCommandBlockCache(RequestEnvironment reqEnv)
    {
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
        {
            TRACE_LOGGER.log(LogLevel.INFO, "Calling getOrCreateCommandBlockCache");
        }
        CommandBlockCache cache = commandBlockCacheRef.get(execEnv);
        if (null == cache)
        {
            // The first cache is reused only while it has expanded no macros; hasMacros is read at
            // this moment, so once a later parse turns it true, each new execution environment
            // builds its own cache.
            if(originalCommandBlockCache != null && originalCommandBlockCache.hasMacros() == false)
            {
                if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                {
                    TRACE_LOGGER.log(LogLevel.INFO, "Not found. Using original command block cache (i.e. no macros)");
                }
                cache = originalCommandBlockCache;
            }
            else
            {
                Element commandElement = null;

                // Use existing request document as template for creating a new Request document for CM client
                Document reqDoc = execEnv.getMultiRequestContext().getRequestDocument();
                if (reqDoc != null)
                {
                    commandElement = reqDoc.getRootElement();
                }

                // Create NEW Request PAC for this request
                reqEnv.initializeRequestPAC(commandElement);

                if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                {
                    TRACE_LOGGER.log(LogLevel.INFO, "Not found. Creating new command block cache (has macros)");
                }
                // Constructing the cache parses this connection's own command properties at once,
                // in the request's run locale, with macros expanded against this request.
                cache = new CommandBlockCache(this);
                
                // Only the first cache built becomes the original; later ones serve only the
                // execution environment they are recorded for.
                if (originalCommandBlockCache == null)
                {
                    originalCommandBlockCache = cache;
                }
            }

            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "CommandBlockCache content: " + cache.toString());
            }
            // Recorded for this execution environment so later calls within it take the found
            // branch.
            commandBlockCacheRef.set(execEnv, cache);
        }
        else
        {
            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Found command block cache");
            }
        }

        return cache;
    }

    @Override
    public List<IDataSourceConnectionCommandBlock> getCommandBlocks(RequestEnvironment reqEnv, Locale locale, Commands key)
    {
        // The list returned is null when the connection has no text for that command.
        return getOrCreateCommandBlockCache(reqEnv).getCommandBlocks(locale, key);
    }

    @Override
    public String toString()
    {
        return super.toString() + ":Signons=" + signons;
    }

    /**
     * Copies only values that are set; the four command properties are stored as the string form
     * of their value, while isolation level, connection string, credential namespaces and API
     * token are stored as given.
     */
    private void extractConnectionProperties(DataSourceConnection dsConnection)
    {
        // get commands
        if (dsConnection.getOpenConnectionCommands().getValue() != null)
        {
            addProperty(PropEnum.openConnectionCommands.toString(),
                        dsConnection.getOpenConnectionCommands().getValue().toString());
        }

        if (dsConnection.getOpenSessionCommands().getValue() != null)
        {
            addProperty(PropEnum.openSessionCommands.toString(),
                        dsConnection.getOpenSessionCommands().getValue().toString());
        }

        if (dsConnection.getCloseSessionCommands().getValue() != null)
        {
            addProperty(PropEnum.closeSessionCommands.toString(),
                        dsConnection.getCloseSessionCommands().getValue().toString());
        }

        if (dsConnection.getCloseConnectionCommands().getValue() != null)
        {
            addProperty(PropEnum.closeConnectionCommands.toString(),
                        dsConnection.getCloseConnectionCommands().getValue().toString());
        }

        // get isolationLevel
        if (dsConnection.getIsolationLevel().getValue() != null)
        {
            addProperty(PropEnum.isolationLevel.toString(),
                        dsConnection.getIsolationLevel().getValue());
        }

        // get connection string
        if (dsConnection.getConnectionString().getValue() != null)
        {
            addProperty(PropEnum.connectionString.toString(),
                        dsConnection.getConnectionString().getValue());
        }

        // get credentialNamespaces
        if (dsConnection.getCredentialNamespaces().getValue() != null)
        {
            addProperty(PropEnum.credentialNamespaces.toString(),
                        dsConnection.getCredentialNamespaces().getValue());
        }

        // Get apiToken
        if (dsConnection.getApiToken() != null && dsConnection.getApiToken().getValue() != null)
        {
            addProperty(PropEnum.apiToken.toString(),
                        dsConnection.getApiToken().getValue());
        }
    }

    /**
     * Null-safe; when '#' is present it builds a planning environment from the execution
     * environment bound to the current thread, so such strings can only be expanded within a
     * request.
     */
    private String resolveMacro(String input)
    {
        String result = input;

        if(result!=null && result.indexOf(POUND_SIGN) >= 0)
        {
            ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(env.getRequestEnvironment());
            MacroExpander expander = new MacroExpander();
            result = expander.expand(null, planEnv, result);
        }

        return result;
    }

    private final class CommandBlockCache
    {
        /**
         * Set once any macro expansion changes some text, either in the construction parse or in a
         * later per-locale parse; it is never reset to false.
         */
        private volatile boolean hasMacros = false;
        // True when the blocks parsed at construction expanded no macros, so other requests may
        // share this cache.
        private final boolean shareable;
        /**
         * Parsed blocks by run locale, then by command; read and written only under rwLock after
         * construction.
         */
        private final Map<Locale, EnumMap<Commands, List<IDataSourceConnectionCommandBlock>>> mapCmdBlockCache =
                new HashMap<>();
        /**
         * Connection whose properties are parsed at construction; blocks for later locales are
         * parsed from the query result instead.
         */
        private final CMObject cmobject;

        CommandBlockCache(CMObject cmObj)
        {
            cmobject = cmObj;
            // Must run before shareable is computed, because that reads the hasMacros value left
            // by this first parse.
            populateCommandBlockCache();
            shareable = hasMacros == false;
        }

        /**
         * Looks up the locale under the read lock and, on a miss, checks again and fills it under
         * the write lock; the list returned for the command may be null if that command had no
         * text.
         */
        public List<IDataSourceConnectionCommandBlock> getCommandBlocks(Locale runLocale, Commands command)
        {
            EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commandBlocks = null;
            rwLock.readLock().lock();
            try
            {
                commandBlocks = mapCmdBlockCache.get(runLocale);
            }
            finally
            {
                // The read lock is released before the write lock is taken, since a
                // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock.
                rwLock.readLock().unlock();
            }
            if (commandBlocks != null)
            {
                if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                {
                    TRACE_LOGGER.log(LogLevel.INFO, "(readlock) Command block found for locale: " + runLocale.toString());
                }
                return commandBlocks.get(command);
            }
            else
            {
                if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                {
                    TRACE_LOGGER.log(LogLevel.INFO, "(readlock) Command block NOT found for locale: " + runLocale.toString());
                }

                rwLock.writeLock().lock();
                try
                {
                    String localeStr = runLocale.toString();
                    if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                    {
                        TRACE_LOGGER.log(LogLevel.INFO, "(writelock) Getting cached command block for locale: " + localeStr);
                    }

                    // Another thread may have filled this locale between releasing the read lock
                    // and taking the write lock, so the map is checked again before querying.
                    commandBlocks = mapCmdBlockCache.get(runLocale);
                    // retry with write lock
                    if (commandBlocks != null)
                    {
                        TRACE_LOGGER.log(LogLevel.INFO, "(writelock) Command block found for locale: " + localeStr);
                        return commandBlocks.get(command);
                    }
                    else
                    {
                        if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                        {
                            TRACE_LOGGER.log(LogLevel.INFO, "(writelock) Command block NOT found for locale: " + localeStr);
                        }
                        // Example: a cache first built for en_US and then asked for fr_FR gets
                        // here once; the fr_FR blocks are queried, parsed and normally stored, so
                        // the next fr_FR call returns from the read path.
                        commandBlocks = getCommandBlocksForNewLocale();
                        return commandBlocks.get(command);
                    }
                }
                finally
                {
                    rwLock.writeLock().unlock();
                }
            }
        }

        public boolean hasMacros()
        {
            return hasMacros;
        }

        /**
         * Runs only from the constructor, before the cache is handed out, so it fills the map
         * without taking rwLock.
         */
        private void populateCommandBlockCache()
        {
            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Calling populateCommandBlockCache");
            }
            ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
            // Fails when no execution environment is bound to the current thread.
            if(env == null)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
            }
            EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands = parseCommandBlocks(env, cmobject);
            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Adding command blocks to cache for locale: " + env.getRequestEnvironment().getRunLocale());
            }
            // Keyed by the request's run locale, so the construction parse only covers the locale
            // of the request that built the cache.
            mapCmdBlockCache.put(env.getRequestEnvironment().getRunLocale(), commands);
        }

        private EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> parseCommandBlocks(ExecutionEnvironment env,
                                                                                              CMObject obj)
        {
            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Calling parseCommandBlocks");
            }
            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(env.getRequestEnvironment());
            // The execution environment's metadata connection is filled in when the planning
            // environment has none.
            if(planEnv.getMetadataConnection() == null)
            {
                planEnv.setMetdataConnection(env.getMetadataConnection());
            }
            EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> commands =
                    new EnumMap<>(Commands.class);
            // One entry per command that has non-empty text; commands without text get no entry,
            // which getCommandBlocks then returns as null.
            for (Commands command : Commands.values())
            {
                String commandBlockString = obj.getStringProperty(command.getName());
                if ((commandBlockString != null) && commandBlockString.length() > 0)
                {
                    // The stored XML may arrive with its angle brackets escaped as entities. They
                    // are turned back into markup before the text goes to the SAX reader. Only
                    // &lt; and &gt; are handled.
                    commandBlockString = commandBlockString.replaceAll("&lt;", "<");
                    commandBlockString = commandBlockString.replaceAll("&gt;", ">");

                    // Every command's text is parsed with the same planning environment, so
                    // parameters pruned while parsing one command stay pruned for the next.
                    List<IDataSourceConnectionCommandBlock> commandBlocks =
                            parseCommandBlock(planEnv, commandBlockString);

                    commands.put(command, commandBlocks);
                }
            }
            return commands;
        }

        private List<IDataSourceConnectionCommandBlock> parseCommandBlock(PlanningEnvironment planEnv, String input)
        {
            List<IDataSourceConnectionCommandBlock> commandBlocks = new ArrayList<>();
            XQESAXReaderPool pool = XQESAXReaderPool.getInstance();
            try
            {
                // The borrowed reader goes back to the pool in the finally block, also when
                // parsing fails.
                SAXReader reader = pool.borrowReader();
                try
                {
                    Document doc = reader.read(new StringReader(input));
                    // Expects a root element with a commands child; each child element of commands
                    // describes one command.
                    List<Element> commandElements = doc.getRootElement().element(ELEM_COMMANDS).elements();
                    for (Element commandElement : commandElements)
                    {
                        DataSourceConnectionCommandBlock commandBlock = null;

                        String comandName = commandElement.getName();
                        if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                        {
                            TRACE_LOGGER.log(LogLevel.INFO, "Parsing command block name: " + comandName);
                        }
                        Map <String, Object> commandProps = new HashMap<>();
                        // Session start and end commands carry name/value arguments; only two
                        // argument names end up as block properties.
                        if (comandName.equals(CMD_SESSION_START) || comandName.equals(CMD_SESSION_END))
                        {
                            if (comandName.equals(CMD_SESSION_START))
                            {
                                commandBlock = new DataSourceConnectionCommandBlock(CommandBlockType.SESSION_START_COMMAND, commandProps);
                            }
                            else
                            {
                                commandBlock = new DataSourceConnectionCommandBlock(CommandBlockType.SESSION_END_COMMAND, commandProps);
                            }
                            Element argumentsElement = commandElement.element(ELEM_ARGUMENTS);
                            // Without an arguments element, or with an empty one, the block is
                            // still added but has no properties.
                            if(argumentsElement != null)
                            {
                                List<Element> arguments = argumentsElement.elements();
                                if (arguments.isEmpty() == false)
                                {
                                    for (int j = 0; j < arguments.size(); j++)
                                    {
                                        Element argument = arguments.get(j);
                                        Element nameElement = argument.element(ELEM_NAME);
                                        // Arguments without a name element are skipped, while one
                                        // with a name but no value element aborts the whole parse.
                                        if(nameElement != null)
                                        {
                                            String nameStr = nameElement.getText();
                                            String valueStr = null;
                                            Element valueElement = argument.element(ELEM_VALUE);
                                            if (valueElement == null)
                                            {
                                                throw new XQERuntimeException(XQEMessageKeys.XML_MissingXMLElement,
                                                                              ELEM_VALUE);
                                            }
                                            valueStr = valueElement.getText();
                                            // The value is expanded even when its name is not one
                                            // of the two kept below.
                                            valueStr = resolveMacro(planEnv, valueStr);

                                            // Remove unresolved optional parameters that do not require an explicit value
                                            Parameters parameters = planEnv.getRequestEnvironment()
                                                                           .getRequestParameters();
                                            // Macro expansion can leave request parameters
                                            // unresolved; optional ones that need no explicit
                                            // value are dropped from both the unresolved set and
                                            // the request parameters.
                                            Parameters unresolvedParams = parameters.getUnresolvedParameters();

                                            // Matches are collected first so the removal below
                                            // does not change unresolvedParams while its values
                                            // are being iterated.
                                            Parameters parameterWithDefaultValue = new Parameters();

                                            for (Parameter p : unresolvedParams.values())
                                            {
                                                if (p.getCapabilities().isOptional() &&
                                                    !p.isExplicitValueRequired())
                                                {
                                                    parameterWithDefaultValue.put(p.getName(), p);
                                                }
                                            }

                                            for (Parameter p : parameterWithDefaultValue.values())
                                            {
                                                unresolvedParams.removeParameter(p.getName());
                                                parameters.removeParameter(p.getName());
                                            }

                                            // Any other argument name is read and expanded but not
                                            // stored in the block.
                                            if("OCI_ATTR_USERNAME".equals(nameStr))
                                            {
                                                commandProps.put("userName", valueStr);
                                            }
                                            else if("OCI_ATTR_PASSWORD".equals(nameStr))
                                            {
                                                commandProps.put("password", valueStr);
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        else if (comandName.equals(CMD_SQL))
                        {
                            commandBlock = new DataSourceConnectionCommandBlock(CommandBlockType.SQL_COMMAND, commandProps);
                            Element sqlElement = commandElement.element(ELEM_SQL);
                            if (sqlElement == null)
                            {
                                // A sqlCommand without an sql element aborts the whole parse.
                                throw new XQERuntimeException(XQEMessageKeys.XML_MissingXMLElement, ELEM_SQL);
                            }
                            String sqlStr = sqlElement.getText();
                            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                            {
                                TRACE_LOGGER.log(LogLevel.INFO, "sqlCommand (before macro resolve): " + sqlStr);
                            }
                            // Expanding here can set hasMacros, which decides whether this cache
                            // may be shared or may keep further locales.
                            sqlStr = resolveMacro(planEnv, sqlStr);

                            // Must remove all unsolved parameters from the
                            // request if they are optional and have an optional mapping
                            Parameters parameters = planEnv.getRequestEnvironment()
                                                           .getRequestParameters();
                            // The same pruning of optional unresolved parameters as for session
                            // arguments is applied after the SQL is expanded.
                            Parameters unresolvedParams = parameters.getUnresolvedParameters();

                            Parameters parameterWithDefaultValue = new Parameters();

                            for (Parameter p : unresolvedParams.values())
                            {
                                if (p.getCapabilities().isOptional() &&
                                    !p.isExplicitValueRequired())
                                {
                                    parameterWithDefaultValue.put(p.getName(), p);
                                }
                            }

                            for (Parameter p : parameterWithDefaultValue.values())
                            {
                                unresolvedParams.removeParameter(p.getName());
                                parameters.removeParameter(p.getName());
                            }

                            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                            {
                                TRACE_LOGGER.log(LogLevel.INFO, "sqlCommand (after macro resolve): " + sqlStr);
                            }

                            // The SQL is stored after expansion, so the block holds the text with
                            // macros already replaced.
                            commandProps.put("sql", sqlStr);
                        }

                        // Elements named other than the three known commands leave commandBlock
                        // null and are dropped.
                        if(commandBlock != null)
                        {
                            commandBlocks.add(commandBlock);
                        }
                    }
                }
                finally
                {
                    pool.returnReader(reader);
                }
            }
            catch (Exception e)
            {
                // Any failure, such as malformed XML, a missing commands element or a missing
                // value or sql element, is rethrown as one parse error that carries the input
                // text.
                throw new XQERuntimeException(XQEMessageKeys.CM_UnableToParseCommandBlock, e, input);
            }
            return commandBlocks;
        }

        /**
         * Queries Content Manager for this connection's command properties in the current run
         * locale. The result is parsed, stored in mapCmdBlockCache unless macros have been expanded
         * into a cache built without them, and returned. The caller must hold the write lock.
         */
        private EnumMap<Commands, List<IDataSourceConnectionCommandBlock>> getCommandBlocksForNewLocale()
        {
            if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
            {
                TRACE_LOGGER.log(LogLevel.INFO, "Calling getCommandBlocksForNewLocale");
            }
            // Reads the execution environment bound to the current thread, which the task below
            // captures for parsing.
            final ExecutionEnvironment execEnv =
                (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
            if(execEnv == null)
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
            }
            final RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
            // The task hands its result out through this holder because a Runnable returns
            // nothing.
            final AtomicReference<EnumMap<Commands, List<IDataSourceConnectionCommandBlock>>> commands =
                new AtomicReference<>();

            // The query runs through the request's content manager executor instead of being sent
            // straight from this method.
            reqEnv.getCMRequestExecutor()
                  .execute(new Runnable()
                            {
                               @Override
                                public void run()
                                {
                                    // Reset RequestElement to CM_BibusExecutor
                                    reqEnv.resetEnvelopeFromExecutor();

                                    // Get CMQuery object
                                    ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();
                                    // The query targets this connection by its search path.
                                    query.setQueryObject(getSearchPath());

                                    Locale runLocale = reqEnv.getRunLocale();
                                    if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                                    {
                                        TRACE_LOGGER.log(LogLevel.INFO, "Executing CM query to get command blocks for locale: "+ runLocale.toString());
                                    }
                                    // The request header is cloned and detached so the query gets
                                    // its own copy and the request's header element is left where
                                    // it is.
                                    query.setBIBusHeader((Element) ((Element) reqEnv.getBibusHeader().clone()).detach());
                                    // Add all command names as query property names
                                    for(Commands cmd: Commands.values())
                                    {
                                        // Every command property is requested in one query.
                                        query.addQueryPropertyName(cmd.getName());
                                    }

                                    List<CMClass> resultList = null;
                                    try
                                    {
                                        query.execute();
                                        resultList = CollectionCast.uncheckedCast(query.getResultList());
                                    }
                                    catch (SoapFaultException sfe)
                                    {
                                        // The response envelope of the failed query is carried in
                                        // the thrown fault.
                                        BIBusEnvelope faultEnvelope = query.getResponseEnvelope();
                                        throw new XQESOAPFaultException(faultEnvelope, sfe);
                                    }
                                    catch (CommandExecutionException e)
                                    {
                                        throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveCommandBlocks,
                                                                      e,
                                                                      runLocale, getDefaultName());
                                    }

                                    // Exactly one item must come back; zero or several results end
                                    // in an error naming the locale and this connection.
                                    if(resultList!=null && resultList.size()==1)
                                    {
                                        // Parsed with the execution environment captured above, so
                                        // macros expand against the current request's parameters.
                                        CMObject obj = new CMObject(resultList.get(0).getItemElement());
                                        commands.set(parseCommandBlocks(execEnv, obj));
                                        // A cache built without macros may be shared by other
                                        // requests, so once text has been expanded for one
                                        // request, no more is kept in it.
                                        if(shareable && hasMacros)
                                        {
                                            // The parsed blocks were already set into commands, so
                                            // the caller still gets them; only storing them is
                                            // skipped, and the next call for this locale queries
                                            // again.
                                            return;
                                        }
                                        if(TRACE_LOGGER.isOnIgnoreSLF4JLogger(LogLevel.INFO))
                                        {
                                            TRACE_LOGGER.log(LogLevel.INFO, "Adding command blocks to the cache for locale: " + runLocale.toString());
                                        }
                                        // Stored under the request's run locale, so later calls
                                        // for that locale are served from the read path.
                                        mapCmdBlockCache.put(runLocale, commands.get());
                                    }
                                    else
                                    {
                                        throw new XQERuntimeException(XQEMessageKeys.CM_UnableToRetrieveCommandBlocks,
                                                                      LocaleConverter.toString(runLocale),
                                                                      getDefaultName());
                                    }
                                }
                            });
            // Null if the task returned without setting a result.
            return commands.get();
        }

        /**
         * Unlike the outer resolveMacro, this needs non-null input, and it records in hasMacros
         * whether expansion changed anything.
         */
        private String resolveMacro(PlanningEnvironment planEnv, String input)
        {
            RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
            String result = input;

            if(result.indexOf(POUND_SIGN) >= 0)
            {
                try
                {
                    // The request is flagged as expanding command block macros only while the
                    // expansion runs; the finally block clears the flag even when expansion
                    // throws.
                    reqEnv.setMacroInCommandBlocks(true);
                    MacroExpander expander = new MacroExpander();
                    result = expander.expand(null, planEnv, result);

                    // Only a changed result marks the cache; text that contains '#' but expands to
                    // the same string leaves hasMacros as it was.
                    if(result.equals(input) == false)
                    {
                        hasMacros = true;
                    }
                }
                finally
                {
                    reqEnv.setMacroInCommandBlocks(false);
                }
            }

            return result;
        }
    };
}
