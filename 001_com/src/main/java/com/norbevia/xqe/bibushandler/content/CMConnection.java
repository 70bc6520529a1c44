/*
 * Wraps a content manager data source connection item and caches connection command blocks per
 * locale. It also keeps the signons attached to the connection, the search path of its first
 * credential namespace and a user groups string. The constructor parses the command blocks found
 * on its own item for the current run locale. getCommandBlocks serves other locales behind a
 * read/write lock, querying the content manager for the command properties on a miss. Parsing
 * turns &lt;/&gt; back into markup and reads the XML with a pooled SAX reader. It builds one block
 * per session start, session end or SQL command, expanding macros in values that contain '#'. Both
 * construction and cache misses need an ExecutionEnvironment on the current thread context.
 */
package com.norbevia.xqe.bibushandler.content;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.MapCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.map.Flat3Map;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CMConnection extends CMObject
{
    private static final String ELEM_SQL = "sql";
    private static final String ELEM_ARGUMENTS = "arguments";
    private static final String ELEM_COMMANDS = "commands";
    private static final String ELEM_VALUE = "value";
    private static final String ELEM_NAME = "name";

    private static final String CONNECTION_STRING_PROPERTY = "connectionString";
    private static final String DISABLED_STRING_PROPERTY = "disabled";
    private static final String CMD_SESSION_START = "sessionStartCommand";
    private static final String CMD_SESSION_END = "sessionEndCommand";
    private static final String CMD_SQL = "sqlCommand";

    private final String namespace;
    /**
     * Signons are keyed by their default name, so adding a second signon with the same name
     * replaces the first.
     */
    private final Map<String, CMSignon> signons = MapCast.uncheckedCast(new Flat3Map());
    /**
     * Outer key is the locale; inner key is the ordinal of a CMQuery.Commands value, mapped to the
     * parsed blocks for that command. After construction, reads and writes go through rwLock.
     */
    private final Map<Locale, Map<Integer, List<IDataSourceConnectionCommandBlock>>> commandBlockCache = new HashMap<Locale, Map<Integer, List<IDataSourceConnectionCommandBlock>>>();
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Volatile so a value set by one thread is seen by readers on other threads; nothing in this
     * class fills it from the item.
     */
    private volatile String userGroups = null;

    CMConnection(Element itemElement)
    {
        super(itemElement);
        // Parsing the item's command properties needs the thread's execution environment for
        // planning and macro expansion, so construction fails without one.
        ExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (env == null)
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL );
        }
        Map<Integer, List<IDataSourceConnectionCommandBlock>> commands = parseCommandBlocks(env, this);
        // Seeding the cache with the run locale means getCommandBlocks for that locale never
        // queries the content manager.
        commandBlockCache.put(env.getRequestEnvironment().getRunLocale(), commands);

        // save the signon namespace: the default is the first item
        List<CMObject> arrayProperties = getArrayProperty(PropEnum.credentialNamespaces.getValue());
        // Only the first credential namespace is kept; with none, or a null list, the namespace
        // stays null.
        if (arrayProperties != null && arrayProperties.size() > 0)
        {
            CMObject obj = arrayProperties.get(0);
            namespace = obj.getStringProperty(PropEnum.searchPath.getValue());
        }
        else
        {
            namespace = null;
        }
    }

    // adds a signon to the set of signons
    //
    void addSignon(CMSignon theSignon)
    {
        // A null signon is ignored rather than stored under a null key.
        if (theSignon != null)
        {
            signons.put(theSignon.getDefaultName(), theSignon);
        }
    }

    public String getConnectionString()
    {
        return getStringProperty( CONNECTION_STRING_PROPERTY );
    }

    public boolean isDisabled()
    {
        // Falls back to false, meaning enabled, when the disabled property cannot be read as a
        // boolean.
        return getBooleanProperty( DISABLED_STRING_PROPERTY, false );
    }

    public Collection<CMSignon> getSignons()
    {
        // This is the map's values view, not a copy, so signons added later show through it.
        return signons.values();
    }

    // returns null if not found
    //
    public CMSignon getSignon(String name)
    {
        return signons.get(name);
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getUserGroups()
    {
        return this.userGroups;
    }

    public void setUserGroups(String sUserGroups)
    {
        this.userGroups = sUserGroups;
    }

    /**
     * Double-checked lookup: a cheap read-locked probe first, and only on a miss an exclusive
     * write lock. The result is null when the cached map has no entry for the key's ordinal, which
     * happens when that command's property was empty.
     */
    public List<IDataSourceConnectionCommandBlock> getCommandBlocks( Locale locale, CMQuery.Commands key )
    {
        Map<Integer, List<IDataSourceConnectionCommandBlock>> commandBlocks;
        rwLock.readLock().lock();
        try
        {
           commandBlocks = commandBlockCache.get(locale);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        if (commandBlocks != null)
        {
            return commandBlocks.get(key.ordinal());
        }

        // Example: two threads ask for the same uncached locale at once; the first to get the
        // write lock queries and caches it, and the second finds it on the recheck below instead
        // of querying again.
        rwLock.writeLock().lock();
        try
        {
            // recheck miss, we may have already obtained it while waiting for acquiring the write lock
            commandBlocks = commandBlockCache.get(locale);
            if (commandBlocks != null)
            {
                return commandBlocks.get(key.ordinal());
            }

            // Must run under the write lock, because getCommandBlocksForNewLocale writes into the
            // cache.
            commandBlocks = getCommandBlocksForNewLocale();
            return commandBlocks.get(key.ordinal());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Queries the content manager for this item by search path, asking for every command property,
     * then parses and caches the result. The cache key is the run locale of the current execution
     * environment.
     */
    private Map<Integer, List<IDataSourceConnectionCommandBlock>> getCommandBlocksForNewLocale()
    {
        final ContentManagerQueryCommand query = CMEntityPool.instance().createCMQuery();
        query.setQueryObject( getSearchPath() );
        final ExecutionEnvironment execEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        if (execEnv == null)
        {
            throw new XQERuntimeException( XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL );
        }
        final RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        final Locale runLocale = reqEnv.getRunLocale();
        // The header is cloned before detaching, so the request's own header stays inside its
        // document while the copy travels with this query.
        query.setBIBusHeader( (Element)(((Element)reqEnv.getBibusHeader().clone()).detach()) );

        for (CMQuery.Commands cmd : CMQuery.Commands.values())
        {
            query.addQueryPropertyName( cmd.getName() );
        }
        List<CMClass> resultList = null;
        try
        {
            query.execute();
            resultList = CollectionCast.uncheckedCast( query.getResultList() );
        }
        catch (SoapFaultException sfe)
        {
            // A SOAP fault is rethrown with the response envelope so the fault details reach the
            // caller.
            BIBusEnvelope faultEnvelope = query.getResponseEnvelope();
            throw new XQESOAPFaultException( faultEnvelope, sfe );
        }
        catch (CommandExecutionException e)
        {
            throw new XQERuntimeException( XQEMessageKeys.CM_UnableToRetrieveCommandBlocks, e, runLocale, getDefaultName() );
        }
        // Exactly one result is accepted. Zero results, several results or a null list all end in
        // the error below, and nothing is cached for the locale.
        if (resultList != null && resultList.size() == 1)
        {
            CMObject obj = new CMObject( resultList.get(0).getItemElement() );
            Map<Integer, List<IDataSourceConnectionCommandBlock>> commands = parseCommandBlocks(execEnv, obj);
            commandBlockCache.put(runLocale, commands);
            return commands;
        }
        throw new XQERuntimeException( XQEMessageKeys.CM_UnableToRetrieveCommandBlocks, runLocale.toString(), getDefaultName() );
    }

    /**
     * Builds the ordinal-to-blocks map used by the cache. A command whose property is null or
     * empty gets no entry, so lookups for it return null rather than an empty list.
     */
    private Map<Integer, List<IDataSourceConnectionCommandBlock>> parseCommandBlocks(ExecutionEnvironment env, CMObject obj)
    {
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment( env.getRequestEnvironment() );
        HashMap<Integer, List<IDataSourceConnectionCommandBlock>> commands = new HashMap<Integer, List<IDataSourceConnectionCommandBlock>>();
        for (CMQuery.Commands command : CMQuery.Commands.values())
        {
            String commandBlockString = obj.getStringProperty( command.getName() );
            if (commandBlockString != null && commandBlockString.length() > 0)
            {
                // Only the &lt; and &gt; escapes are undone here; other entities stay as they are.
                // Neither pattern contains regex metacharacters, so replaceAll matches them
                // literally.
                commandBlockString = commandBlockString.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
                List<IDataSourceConnectionCommandBlock> commandBlocks = parseCommandBlock(env, planEnv, commandBlockString);
                commands.put(command.ordinal(), commandBlocks);
            }
        }
        return commands;
    }

    /**
     * Every failure inside, including the missing-element errors thrown below, is wrapped in one
     * CM_UnableToParseCommandBlock error that carries the full input text.
     */
    private List<IDataSourceConnectionCommandBlock> parseCommandBlock( ExecutionEnvironment env, PlanningEnvironment planEnv, String input )
       throws DataSourceException
    {
        List<IDataSourceConnectionCommandBlock> commandBlocks = new ArrayList<IDataSourceConnectionCommandBlock>();
        final XQESAXReaderPool pool = XQESAXReaderPool.getInstance();
        try
        {
            // Once borrowed, the reader goes back to the pool in the finally block on every path,
            // including parse errors.
            SAXReader reader = pool.borrowReader();
            try
            {
                // Read String to XML document
                Document doc = reader.read(new StringReader(input));

                // Get through all commands
                List<Element> commandElements = doc.getRootElement().element(ELEM_COMMANDS).elements();
                for(Element commandElement : commandElements)
                {
                    IDataSourceConnectionCommandBlock commandBlock = null;
                    String comandName = commandElement.getName();
                    Map<String, Object> commandProps = new HashMap<String, Object>();

                    // Child elements with any other name yield no block and are skipped at the add
                    // below.
                    if ((comandName.equals(CMD_SESSION_START)) || (comandName.equals(CMD_SESSION_END)))
                    {
                        // instantiate implementation of command block interface according to command type
                        if (comandName.equals(CMD_SESSION_START))
                        {
                            // The block receives the props map now, and the map is filled with
                            // argument values further down.
                            commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_START_COMMAND, commandProps);
                        }
                        else
                        {
                            commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SESSION_END_COMMAND, commandProps);
                        }

                        // process arguments
                        Element argumentsElement = commandElement.element(ELEM_ARGUMENTS);
                        // An arguments element is required for session commands. An argument
                        // without a name is skipped, but a named argument without a value aborts
                        // the whole parse.
                        List<Element> arguments = argumentsElement.elements();
                        // only OCI_ATTR_USERNAME and OCI_ATTR_PASSWORD are kept
                        for(int j = 0; j < arguments.size(); j++)
                        {
                            String nameStr = null, valueStr = null;
                            Element argument = arguments.get(j);
                            Element nameElement = argument.element(ELEM_NAME);
                            if (nameElement != null)
                            {
                                nameStr = nameElement.getText();
                                Element valueElement = argument.element(ELEM_VALUE);
                                if (valueElement != null)
                                {
                                    valueStr = valueElement.getText();
                                }
                                else
                                {
                                    throw new XQERuntimeException( XQEMessageKeys.XML_MissingXMLElement, ELEM_VALUE );
                                }
                                // Macros are expanded before the name is checked, so values of
                                // arguments that are then dropped are expanded too.
                                valueStr = resolveMacro( env, planEnv, valueStr );
                                // store result to command block according argument name
                                if (nameStr.equals("OCI_ATTR_USERNAME"))
                                {
                                    commandProps.put("userName", valueStr);
                                }
                                else if (nameStr.equals("OCI_ATTR_PASSWORD"))
                                {
                                    commandProps.put("password", valueStr);
                                }
                            }
                        }
                    }
                    else if (comandName.equals(CMD_SQL))
                    {
                        // An SQL command must carry an sql element. Its text is macro-expanded and
                        // stored under "sql".
                        commandBlock = new DataSourceConnectionCommandBlock(IDataSourceConnectionCommandBlock.CommandBlockType.SQL_COMMAND, commandProps);
                        // process SQL
                        Element sqlElement = commandElement.element(ELEM_SQL);
                        if (sqlElement == null)
                        {
                            throw new XQERuntimeException( XQEMessageKeys.XML_MissingXMLElement, ELEM_SQL );
                        }
                        String sqlStr = sqlElement.getText();
                        sqlStr = resolveMacro( env, planEnv, sqlStr );
                        commandProps.put("sql", sqlStr);
                    }
                    if (commandBlock != null)
                    {
                        commandBlocks.add(commandBlock);
                    }
                }
            }
            finally
            {
                pool.returnReader( reader );
            }
            return commandBlocks;
        }
        catch (Exception e)
        {
            throw new XQERuntimeException( XQEMessageKeys.CM_UnableToParseCommandBlock, e, input );
        }
    }

    // expands macros only when the input contains a '#'
    private String resolveMacro( ExecutionEnvironment env, PlanningEnvironment planEnv, String input )
    {
        String result = input;
        if (result.contains("#"))
        {
            // A new expander is made per call, and only the planning environment is handed to it.
            MacroExpander expander = new MacroExpander();
            result = expander.expand(null, planEnv, result);
        }
        return result;
    }

    public String toString()
    {
        // Adds the signon map to the parent's text, so each signon's own toString appears in the
        // output.
        return super.toString() + ":Signons=" + signons;
    }

}
