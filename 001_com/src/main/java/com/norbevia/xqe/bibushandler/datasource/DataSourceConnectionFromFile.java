/*
 * Builds a data source connection from an XML connections file. The constructor reads the file
 * once and finds the first directory/database entry whose name attribute matches the given name,
 * ignoring case. It keeps that entry's connectionString and, when a connection/signon child
 * exists, a user-name/password signon built from it. Later calls only read that stored state, the
 * per-instance parameter map or the user-group string, and most other interface getters return
 * null or false. Any failure while reading or walking the document, including a missing element or
 * attribute, comes out of the constructor as an XQERuntimeException carrying the data source name.
 */
package com.norbevia.xqe.bibushandler.datasource;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.connection.ConnectionStringBuilder;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class DataSourceConnectionFromFile implements IDataSourceConnection {

    /**
     * Wraps the password text read from the file so it can be passed where an IEncryptedObject is
     * expected; decrypt returns the stored text unchanged, and hasValue reports true whatever that
     * text is.
     */
    private class EncryptedPassword implements IEncryptedObject<String> {
        private String object;

        EncryptedPassword(String theObject)
        {
            this.object = theObject;
        }
        public final String decrypt()
        {
            return object;
        }

        public final boolean hasValue()
        {
            return true;
        }

        public final byte[] getSecureData()
        {
            return object.getBytes();
        }
    }

    private String name;
    private String connectionString;
    private File connectionsFile;
    private ExecutionEnvironment environment;
    /**
     * Per-instance key/value store, filled only through setConnectionParameter; nothing from the
     * file is put into it.
     */
    private HashMap<String, Object> connectionParameters;
    /**
     * Starts as an empty string rather than null and changes only through setUserGroups.
     */
    private String userGroups;
    /**
     * Stays null when no database entry matches or when the matching entry has no connection
     * child.
     */
    private IDataSourceConnectionSignon signon;

    DataSourceConnectionFromFile(String theName, File theConnectionsFile)
    {
        this.name = theName;
        this.connectionsFile = theConnectionsFile;
        this.connectionParameters = new HashMap<String, Object>();
        // Stays null if no database element matches the name, so getConnectionString then hands
        // null to the builder.
        this.connectionString = null;
        this.userGroups = "";

        // The reader is borrowed from a shared pool and must go back on every path, so the finally
        // below returns it even when parsing or lookup throws.
        XQESAXReaderPool aSAXReaderPool = XQESAXReaderPool.getInstance();
        try
        {
            SAXReader aSaxReader = aSAXReaderPool.borrowReader();
            try
            {
                // The stream is closed once the document is read; the SAX reader is handed back to
                // the pool in the finally block.
                Document aDocument;
                try (BufferedInputStream aStream = new BufferedInputStream(new FileInputStream(connectionsFile)))
                {
                    aDocument = aSaxReader.read(aStream);
                }
                Element aRootNode = aDocument.getRootElement();
                Element aDirectoryNode = aRootNode.element("directory");
                // Only direct database children of the directory element are scanned, in document
                // order.
                List aDataSourceNodes = aDirectoryNode.elements("database");
                Iterator aIterator = aDataSourceNodes.iterator();
                while (aIterator.hasNext())
                {
                    Element theDatabaseElement = (Element) aIterator.next();
                    String aName = theDatabaseElement.attributeValue("name");
                    // Matching ignores case, so an entry named SALES is picked for the name sales;
                    // a database element without a name attribute makes this call throw, which
                    // ends in the wrapped exception below.
                    if (aName.compareToIgnoreCase(this.name) == 0)
                    {
                        this.connectionString = theDatabaseElement.attributeValue("connectionString");
                        Element aConnectionElement = theDatabaseElement.element("connection");
                        if (aConnectionElement != null)
                        {
                            Element aSignonElement = aConnectionElement.element("signon");
                            // A connection element with no signon child makes this lookup throw,
                            // and the constructor fails; the user id and password attributes are
                            // taken as they appear, possibly null.
                            String aUserName = aSignonElement.attributeValue("dbUserId");
                            String aPassword = aSignonElement.attributeValue("dbPassword");
                            this.signon = new UsernamePasswordSignon(aUserName, new EncryptedPassword(aPassword));
                        }
                        // Stops at the first match, so later entries with the same name are never
                        // read.
                        break;
                    }
                }
            }
            finally
            {
                aSAXReaderPool.returnReader(aSaxReader);
            }
        }
        catch (Exception ex)
        {
            // Every failure, from opening the file through element lookup, is rethrown as this
            // runtime exception with the data source name as its argument.
            throw new XQERuntimeException(XQEMessageKeys.DS_UnableToRetrieveDataSourceConnections, ex, name);
        }
    }

    @Override
    public String getConnectionString(IDataSourceConnectionSignon aSignon)
    {
        // Use the ConnectionStringBuilder if the connectionString needs to be updated
        return ConnectionStringBuilder.substituteSignonInConnectionString(this.connectionString, aSignon);
    }

    @Override
    public String getConnectionString()
    {
        // Delegates with a null signon, which is also what toString uses.
        return getConnectionString(null);
    }

    public ExecutionEnvironment getEnvironment()
    {
        return environment;
    }

    @Override
    public IDataSourceConnectionSignon getSignon()
    {
        return signon;
    }

    @Override
    public Object getConnectionParameter(String key)
    {
        return connectionParameters.get(key);
    }

    @Override
    public void setConnectionParameter(String key, Object value)
    {
        connectionParameters.put(key, value);
    }

    @Override
    public List<IDataSourceConnectionCommandBlock> getCommandBlock(Commands key)
    {
        // File-based connections keep no command blocks; callers receive null, not an empty list.
        return null;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getIsolationLevel()
    {
        return null;
    }

    @Override
    public String getApiToken()
    {
        return null;
    }

    @Override
    public String getSearchPath()
    {
        return null;
    }

    @Override
    public String getNamespace()
    {
        return null;
    }

    @Override
    public Element asXML()
    {
        // Serializes only the name, as connection/name with a value attribute; the connection
        // string and signon are left out.
        Element aRootNode = DocumentHelper.createElement("connection");
        Element aNameNode = aRootNode.addElement("name");
        aNameNode.addAttribute("value", name);
        return aRootNode;
    }

    @Override
    public boolean hasResolvedSignon()
    {
        // Always reports that no signon has been resolved, and invalidateResolvedSignon below has
        // nothing to clear.
        return false;
    }

    @Override
    public void invalidateResolvedSignon()
    {
    }
    
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("DataSourceConnectionFromFile[");
        buffer.append("name=").append(getName());
        // The string shown is the builder's output for a null signon, not the raw field.
        buffer.append(", connectionString=").append(getConnectionString(null));
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public String getUserGroups()
    {
        return userGroups;
    }

    @Override
    public void setUserGroups(String newUserGroups)
    {
        userGroups = newUserGroups;
    }

    @Override
    public boolean isModelConnection()
    {
        return false;
    }

    @Override
    public String getEncryptedSignon()
    {
        return null;
    }

    @Override
    public String getDBUserNameFromConnectionElementOrCredential()
    {
        return null;
    }
}
