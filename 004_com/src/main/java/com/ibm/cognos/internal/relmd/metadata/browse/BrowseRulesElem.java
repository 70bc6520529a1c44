/*
 * Holds browse rules built from configuration XML and turns them into vendor queries. While the
 * XML is parsed, createChild makes the first child the SQL rule and offers later children to that
 * rule. When the rule declines a child, that child becomes the system-object filter, and further
 * declined children go to the filter. addText feeds the SQL rule until a filter exists. Once
 * built, the same SQL serves every browse interface, and the query methods wrap it either
 * unchanged or with a condition that keeps or drops the configured system objects.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.internal.relmd.metadata.import_.rules.SystemObjectFilterElem;
import com.ibm.cognos.internal.relmd.vendor.access.functions.sql.VendorAccessRuleElem;
import com.ibm.norbevia.internal.relmd.vendor.access.functions.sql.VendorAccessSql;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.cognos.relmd.metadata.browse.rules.CatalogsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.FunctionsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ProceduresBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SchemasBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.TablesBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ViewsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObject;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.SchemaGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.WhereClauseInsertionRule;

import java.util.Collection;
import java.util.Iterator;

public class BrowseRulesElem implements CatalogsBrowseRules, ColumnsBrowseRules, 
	FunctionsBrowseRules, ProceduresBrowseRules, SchemasBrowseRules, 
	SynonymsBrowseRules, TablesBrowseRules, ViewsBrowseRules, 
	XmlElementHandler{
    
	/** System object elements from the configuration file. */
	private SystemObjectFilterElem m_systemObjectFilter;

	/** The element name. */
	private String m_tagName;

	/**
	 * One element backs getSql and the three grain getters, which all return it under different
	 * interface types.
	 */
	private VendorAccessRuleElem m_sql;

	/** Represents the vendor type. */
	private Database.EVendorType m_vendorType;
	
	public BrowseRulesElem( String tagName )
	{
		m_tagName = tagName;
	}
	
	@Override
	public String getTagName() {
		return m_tagName;
	}

	@Override
	public int nameRecordIndex() {
		// Name and description positions in a result record are fixed at 1 and 2 for every browse
		// kind handled here.
		return 1;
	}

	@Override
	public int descriptionRecordIndex() {
		return 2;
	}

	@Override
	public Sql getSql() {
		return m_sql;
	}

	@Override
	public ObjectGrainSql getObjectGrainSql() {
		return m_sql;
	}

	@Override
	public SchemaGrainSql getSchemaGrainSql() {
		return m_sql;
	}

	@Override
	public CatalogGrainSql getCatalogGrainSql() {
		return m_sql;
	}

	@Override
	public SystemObjectFilterElem getSystemObjectFilter() {
		return m_systemObjectFilter;
	}

	@Override
	public void addText( String text ) {
		// Text that arrives before the SQL rule exists, or after the filter has been created, is
		// dropped.
		if( m_sql != null && m_systemObjectFilter == null ) {
			m_sql.addText( text );
		}
	}
	
	@Override
	public XmlElementHandler createChild(
			String elemName,
			XmlAttributeGroup attributes ) {
		XmlElementHandler elem = null;
		// Only the very first child creates the SQL rule; it is returned without being offered to
		// anything else.
		if( m_sql == null ) {
			m_sql = new VendorAccessRuleElem( elemName );
			elem = m_sql;
		}
		if( elem == null ) {
			elem = m_sql.createChild( elemName, attributes );
		}
		// A null from the SQL rule means it did not take the element; the first such element
		// becomes the filter.
		if( elem == null && m_systemObjectFilter == null ) {
			m_systemObjectFilter = new SystemObjectFilterElem( elemName, attributes );
			elem = m_systemObjectFilter;
		}
		if( elem == null ) {
			// Once the filter exists, elements the SQL rule declines are passed to the filter.
			elem = m_systemObjectFilter.createChild( elemName, attributes );
		}
		return elem;
	}
	
	@Override
	public VendorAccess allObjectsQuery() {
        // A new wrapper is made on each call, with no system-object condition.
        final VendorAccessSql vendorAccessSql = new VendorAccessSql( m_sql );
		return vendorAccessSql;
	}
	
	@Override
	public VendorAccess systemObjectsQuery() {
		VendorAccess filteredQuery = filteredQuery( BrowseQueryType.EQueryType.systemObjects );
		return filteredQuery;
	}
	
	@Override
	public VendorAccess userObjectsQuery() {
		VendorAccess filteredQuery = filteredQuery( BrowseQueryType.EQueryType.regular );
		return filteredQuery;
	}
	
	private VendorAccess filteredQuery( BrowseQueryType.EQueryType queryType ){
        final SystemObjectFilterElem systemObjectFilter = getSystemObjectFilter();
        final VendorAccessSql vendorAccessSql = new VendorAccessSql( m_sql );
		// With no filter configured, system and user queries are built exactly like
		// allObjectsQuery.
		if( systemObjectFilter != null ) {
			final WhereClauseInsertionRule.EInsertLocation insertLocation = systemObjectFilter.getInsertLocation();
			final WhereClauseInsertionRule.EInsertPrefix insertPrefix = systemObjectFilter.getInsertPrefix();
			final Collection<SystemObject> systemObjects = systemObjectFilter.getSystemObjects();
			final String objectExpression = systemObjectFilter.getObjectExpression();
			final String insertText = buildSystemObjectWhereCondition( insertPrefix, systemObjects, objectExpression, queryType );
			final String sqlFragment = systemObjectFilter.getSqlFragment();
			// Where the text goes, and relative to which SQL fragment, is taken from the filter's
			// configuration.
			vendorAccessSql.insertSql( insertText, sqlFragment, insertLocation );
		}
		return vendorAccessSql;
	}
	
	private String buildSystemObjectWhereCondition( 
			WhereClauseInsertionRule.EInsertPrefix insertPrefix, 
			Collection<SystemObject> systemObjects,
			String objectExpression, 
			BrowseQueryType.EQueryType browseQueryType )
	{
		final StringBuilder stringBuilder = new StringBuilder();
		String insertValue = "";
		stringBuilder.append( insertPrefix.toString() );
		stringBuilder.append( " (" );
        stringBuilder.append( " (" );
		stringBuilder.append( objectExpression );
		stringBuilder.append( ") " );
		// Any query type other than systemObjects adds NOT, so regular queries select objects
		// outside the list.
		if( !BrowseQueryType.EQueryType.systemObjects.equals( browseQueryType ) ){
			stringBuilder.append( " NOT " );
		}
		stringBuilder.append( " IN " );
		stringBuilder.append("(");
		final Iterator<SystemObject> systemObjectsIter = systemObjects.iterator();
		boolean bSystemObjectsBegin = true;
		while( systemObjectsIter.hasNext() ){
			if( ! bSystemObjectsBegin ){
				stringBuilder.append( ", " );
			}
			final SystemObject systemObject = systemObjectsIter.next();
			// Example: prefix P, expression owner and objects A and B give "P ( (owner)  NOT  IN
			// (a, b)) ", where a and b are each name as returned by surroundSingleQuotes.
			stringBuilder.append( VendorAccessSql.surroundSingleQuotes( systemObject.getName() ) );
			bSystemObjectsBegin = false;
		}
        stringBuilder.append( ")" );
        stringBuilder.append( ") " );
        insertValue = stringBuilder.toString();
		return insertValue;
	}
	
	public void setVendorType( Database.EVendorType vendorType ) {
		m_vendorType = vendorType;
	}
}
