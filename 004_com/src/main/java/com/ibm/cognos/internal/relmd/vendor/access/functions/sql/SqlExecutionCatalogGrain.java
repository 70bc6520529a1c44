/*
 * Runs a set of per-catalog SQL texts one catalog at a time and presents all their rows as one
 * result set; the class is its own result set and its own iterator. The constructor captures the
 * session's query rules, catalog granularity rules, handler and an iterator over the
 * catalog-name-to-SqlEvaluation map. run() must be called before next(), because it builds the
 * VendorAccessConnection each query uses. next() drains the current catalog's rows and then moves
 * on, putting the catalog name in place of the "catalogSubstitution" placeholder, until a catalog
 * yields a row. When granularity rules exist, a CurrentCatalogSetupElem is run before each
 * catalog's query and stopped after it.
 */
package com.ibm.cognos.internal.relmd.vendor.access.functions.sql;

import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.session.query.functions.CurrentCatalogSetupElem;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlEvaluation;
import com.ibm.cognos.relmd.vendor.access.functions.sql.SqlExecution;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SqlExecutionCatalogGrain implements VendorAccessResultSet, VendorAccessResultSetIterator, Handler<AccessibleCatalogRef>
{
    private final SessionAccess m_sessionAccess;
	private VendorAccessResultSet m_resultSet;
	private VendorAccessResultSetIterator m_resultSetIterator;
	private Connection m_jdbcConnection;	
	private CatalogGranularityRules m_catalogGranularityRules;
	private SessionQueryRules m_sessionQueryRules;
	private final ReferenceableSet<AccessibleCatalogRef> m_accessibleCatalogRefSet;
	/**
	 * A single pass over the catalogs; once it is exhausted, no later catalog can supply rows.
	 */
	private Iterator<Entry<String, SqlEvaluation>> m_mapIter;
    private VendorAccessConnection m_vendorAccessConnection;
    private VendorToolkit m_vendorToolkit;
    private VendorAccessHandler m_vendorAccessHandler;
	/**
	 * Holds the setup element of the most recent catalog, so the next catalog switch can stop it
	 * again.
	 */
	private CurrentCatalogSetupElem m_currentCatalogSetupElem;
	

    public SqlExecutionCatalogGrain(SessionAccess sessionAccess, Map<String, SqlEvaluation> sqlEvaluationMap) 
    {
    	final Relmd relmom = RelmdGateway.relmd();
    	m_vendorToolkit = relmom.vendorToolkit();
        m_sessionAccess = sessionAccess;
        m_accessibleCatalogRefSet = new ReferenceableSetElem<AccessibleCatalogRef>();
    	m_resultSet = null;
    	m_resultSetIterator = null;
    	m_jdbcConnection = null;
    	m_sessionQueryRules = m_sessionAccess.sessionQueryRules();
    	// Stays null when the session has no query rules, which makes next() run each catalog's
    	// SQL without setup.
    	m_catalogGranularityRules = null;
    	if (null != m_sessionQueryRules)
    	{
    		m_catalogGranularityRules = m_sessionQueryRules.catalogGranularityRules();
    	}

    	// Catalogs are visited in the order of the map's entry set.
    	Set <Entry<String, SqlEvaluation>> valuesSet = sqlEvaluationMap.entrySet();
        m_mapIter = valuesSet.iterator();
        VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
    	m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
    	m_vendorAccessConnection = null;
    }
    
    public VendorAccessResultSet run(Connection jdbcConnection) 
    {
    	m_jdbcConnection = jdbcConnection;
        // Unlike the two-argument RelmdSqlExecution constructor, this connection carries the
        // session's query rules.
        m_vendorAccessConnection = m_vendorToolkit.vendorAccessConnection(m_jdbcConnection, m_vendorAccessHandler, m_sessionQueryRules);
    	// Returning this lets the caller go on through iterator(), which also returns this.
    	return this;
    }
    
    public void close() 
    {
    	// Before any catalog has run there is no result set to close.
    	if (null != m_resultSet)
    	{
    		m_resultSet.close();
    	}
    }
    
    public VendorAccessResultSetIterator iterator() 
    {
    		return this;
    }
    
    public VendorAccessResultSetValues values() 
    {
    	// Only meaningful after next() has returned true; before the first catalog runs,
    	// m_resultSet is null.
    	VendorAccessResultSetValues values = m_resultSet.values();
    	return values;
    }
    

    
	public boolean next() 
	{
    	//	return true if there's a row. If we move to the next catalog, make sure to return true
    	//	first time in, this will be false because m_resultSetIterator isn't defined
    	//	the while loop then moves on until a catalog yields a row
    	boolean _next = false;

        // advance within the current catalog's result set
        if (null != m_resultSetIterator)
    	{
    		// On the first call the iterator is still null, so _next stays false and the loop
    		// below fetches the first catalog.
    		_next = m_resultSetIterator.next();
    	}
        // if that doesn't pan out, need to chase the iterator through all of the catalogs
    	while (!_next && m_mapIter.hasNext())
    	{
    		if (null != m_resultSet)
    		{
    			// The previous catalog's result set is closed before it is replaced.
    			m_resultSet.close();
    			if (null != m_currentCatalogSetupElem)
    			{
    				m_currentCatalogSetupElem.stop();
    			}
    		}

    		Entry<String, SqlEvaluation> entry = m_mapIter.next();
    		SqlEvaluation sqlEvaluation = entry.getValue();
    		
    		String sqlVal = sqlEvaluation.value();
    		String catalogName = entry.getKey();
    		// replace changes every occurrence; for example "SELECT * FROM
    		// catalogSubstitution.dbo.t" with key "sales" becomes "SELECT * FROM sales.dbo.t".
    		sqlVal = sqlVal.replace("catalogSubstitution", catalogName);
    		
    		if (null == m_catalogGranularityRules)
    		{
    			SqlExecution sqlExecution = new RelmdSqlExecution(m_vendorAccessConnection);
    			m_resultSet = sqlExecution.run(sqlVal);
    			if (null != m_resultSet)
    			{
    				m_resultSetIterator =  m_resultSet.iterator();
    				// If this catalog's query yields no row, _next stays false and the loop tries
    				// the next catalog.
    				_next = m_resultSetIterator.next();
    			}
    		}
    		else
    		{
    			// create a CurrentCatalogSetupElem from the grain rules and the catalog name
    			// its ok() tells us whether the sql can be run for this catalog
    	    	m_currentCatalogSetupElem = new CurrentCatalogSetupElem(m_catalogGranularityRules, catalogName, m_vendorAccessHandler);
    			m_currentCatalogSetupElem.run(m_jdbcConnection);
    			// When ok() is false, this catalog's SQL is never run and the loop moves on.
    			boolean ok = m_currentCatalogSetupElem.ok();
    			if (ok)
    			{
    				SqlExecution sqlExecution = new RelmdSqlExecution(m_vendorAccessConnection);
        			m_resultSet = sqlExecution.run(sqlVal);
        			if (null != m_resultSet)
        			{
        				m_resultSetIterator =  m_resultSet.iterator();
        				_next = m_resultSetIterator.next();
        			}
    			}
    			// Setup is stopped whether or not the query ran, so the rest of this catalog's
    			// rows are read after stop().
    			m_currentCatalogSetupElem.stop();
    		}
    	}
    	// False only when the current catalog is drained and no remaining catalog yields a row.
    	return _next;
    }
	
	public void handle( AccessibleCatalogRef accessibleCatalogRef) 
	{
		// Catalog refs delivered through the Handler interface are collected into the set made in
		// the constructor.
		m_accessibleCatalogRefSet.add( accessibleCatalogRef );
	}
	
   
}
