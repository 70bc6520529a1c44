package com.norbevia.xqe.metadata.mdquery.parser;

import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionCommandBlock;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.providers.connection.ConnectionStringBuilder;
import com.norbevia.xqe.exception.XQESOAPFaultException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implements IDataSourceConnection from a connection string and a signon.
 * These connections are not allowed to have commands defined in them or to
 * be invalidated.
 */
final class MDDataSourceConnection implements IDataSourceConnection {
    
    /**
     * Kept as given; the signon is substituted into it only when a completed string is requested,
     * so this field itself never carries signon values.
     */
    private final String connectionString;
    
    /**
     * May be null; getConnectionString() then passes null to the substitution and asXML() leaves
     * out the signon element.
     */
    private final IDataSourceConnectionSignon signon;
    
    /**
     * Starts null and changes only through setUserGroups; nothing else in this class reads or
     * writes it.
     */
    private String userGroups = null;

    /**
     * Constructs an MDDataSourceConnection from a connection
     * string and a signon (see IDataSourceConnectionSignon).
     * 
     * @param  theConnectionString the connection string, non-null
     * @param  theSignon the signon, can be null
     */
    MDDataSourceConnection(String theConnectionString, 
            IDataSourceConnectionSignon theSignon) {
        connectionString = theConnectionString;
        signon = theSignon;
        userGroups = null;
    }

    /**
     * Builds the connection string for this connection using the specified
     * signon information.
     * 
     * @param  dataSourceConnectionSignon the signon information to use 
     *         to complete the connection string.
     *         
     * @return the completed connection string
     */
    @Override
    public String getConnectionString(
            IDataSourceConnectionSignon dataSourceConnectionSignon) {
         // The stored string is never changed here; each call builds a new completed string from
         // it and the given signon.
         return ConnectionStringBuilder.substituteSignonInConnectionString(connectionString,
         		dataSourceConnectionSignon);
    }

    /**
     * Returns the connection string completed with this connection's signon.
     * 
     * @return the connection string
     */
    @Override
    public String getConnectionString() {
        // Uses the signon fixed at construction, so repeated calls with the same signon give the
        // same completed string.
        return getConnectionString(signon);
    }

    /**
     * @return the IDataSourceConnectionSignon object (never throws
     *         DataSourceException).
     */
    @Override
    public IDataSourceConnectionSignon getSignon() throws DataSourceException, XQESOAPFaultException{
        return signon;
    }
    
    /**
     * Not supported; always returns <code>null</code>.
     */
    public String getEncryptedSignonString() {
        return null;
    }
    
    /**
     * Not supported; does nothing.
     */
    public void setEncryptedSigonString(String encryptedSignonString) {
        return;
    }

    /**
     * This method always returns true.
     * 
     * @return true
     */
    @Override
    public boolean hasResolvedSignon() {
        // The signon is fixed at construction, so there is nothing left to resolve and callers
        // never wait on resolution.
        return true;
    }

    /**
     * This method does nothing.
     */
    @Override
    public void invalidateResolvedSignon() {
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getConnectionParameter(java.lang.String)
     */
    @Override
    public Object getConnectionParameter(String key) {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#setConnectionParameter(java.lang.String, java.lang.Object)
     */
    @Override
    public void setConnectionParameter(String key, Object value) {
        return;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getCommandBlock(com.norbevia.xqe.bibushandler.Commands)
     */
    @Override
    public List<IDataSourceConnectionCommandBlock> getCommandBlock(Commands key) {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getName()
     */
    @Override
    public String getName() {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getIsolationLevel()
     */
    @Override
    public String getIsolationLevel() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getApiToken()
     */
    @Override
    public String getApiToken() {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getSearchPath()
     */
    @Override
    public String getSearchPath() {
        return null;
    }

    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#getNamespace()
     */
    @Override
    public String getNamespace() {
        return null;
    }
    
    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.data.model.IDataSourceConnection#asXML()
     */
    @Override
    public Element asXML() {
    	// Holds only a fixed name value and an optional signon; the connection string is not
    	// written out.
    	Element connectionElement = DocumentHelper.createElement("connection");
    	Element nameElement = connectionElement.addElement("name");
        nameElement.addAttribute("value", "MDDataSourceConnection");
    	// A null signon is allowed, so the signon element is added only when one is present.
    	if( this.getSignon()!= null)
    		connectionElement.add(getSignon().asXML());
    	
    	return connectionElement;
    }

    @Override
    public String toString()
    {
    StringBuilder buffer = new StringBuilder();

        // getName() always returns null here, so this prints "name=null".
        buffer.append("MDDataSourceConnection[name=").append(getName());
        // Passes a null signon so the logged string is built without credential values substituted
        // into it.
        buffer.append(", connectionString=").append(this.getConnectionString(null));
        buffer.append("]");

        return buffer.toString();
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getUserGroups()
	 */
	@Override
	public String getUserGroups() {
		return this.userGroups;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#setUserGroups(java.lang.String)
	 */
	@Override
	public void setUserGroups(String newUserGroups) {
		this.userGroups = newUserGroups;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#isModelConnection()
	 */
	@Override
	public boolean isModelConnection() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getEncryptedSignon()
	 */
	@Override
	public String getEncryptedSignon() {
		return null;
	} 
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.data.model.IDataSourceConnection#getDBUserNameFromConnectionElementOrCredential()
	 */
	@Override
	public String getDBUserNameFromConnectionElementOrCredential() {
		return null;
	} 
}
