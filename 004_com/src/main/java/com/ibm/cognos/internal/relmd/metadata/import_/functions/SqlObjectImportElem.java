/*
 * Finds one SQL object for a query path. run first picks a search by vendor type: JDBC metadata
 * when the vendor type's name contains "generic", otherwise the rules' extraction query. Each
 * search collects every matching row as a Candidate. run then keeps a single candidate as it is,
 * or asks the connection's qualifier list to choose among several. The choice goes to the caller's
 * SqlObjectResults handlers, and when there is none the candidates go out as one conflict. The
 * searches publish the result set they are reading in m_resultSet so that stop, called from
 * another thread, can close it and end the read loop.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.utilities.TableTypeMapper;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.cognos.relmd.session._schema.SqlObjectConflict;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectImport;
import com.ibm.norbevia.relmd.metadata.import_.results.SqlObjectResults;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds one SQL object (table, view or synonym) named by a query path and reports it with its
 * catalog and schema to the results handlers. A path without a schema may match the object in
 * several schemas: the connection's qualifier list then picks one, and without a match there the
 * candidates are reported as one conflict and no object is reported.
 * Generic vendors are read through JDBC metadata; the others through the rules' extraction query.
 */
public class SqlObjectImportElem implements SqlObjectImport
{
	/**
	 * Tag name of the element that asXml builds.
	 */
	public static final String TAGNAME = "sqlObjectImport";

	/** Positions of the columns of DatabaseMetaData.getTables. */
	private static final int JDBC_TABLE_CAT = 1;
	private static final int JDBC_TABLE_SCHEM = 2;
	private static final int JDBC_TABLE_NAME = 3;
	private static final int JDBC_TABLE_TYPE = 4;
	/**
	 * These positions are handed to the toolkit through the index objects in findWithJdbcMetadata,
	 * so that a getTables row is read the same way as an extraction-query row.
	 */
	private static final int JDBC_REMARKS = 5;

	private final SessionAccess m_sessionAccess;
	private final SqlObjectImportRules m_sqlObjectImportRules;
	private final SqlObjectQueryPath m_sqlObjectQueryPath;
	private final SqlObjectResults m_sqlObjectResults;
	/**
	 * Null when the session access is null; setVendorType can replace it but never sets it back to
	 * null.
	 */
	private Database.EVendorType m_vendorType;
	/**
	 * Holds the result set while a search reads it and is null otherwise; each search clears it in
	 * its finally block.
	 */
	private VendorAccessResultSet m_resultSet;
	/**
	 * Volatile so that a stop from another thread is seen by the read loop on its next check.
	 */
	private volatile boolean m_bCancelled = false;
	/** The qualifier-list entry that chose among several candidates; null otherwise. */
	private SchemaPath m_matchingSchemaPath;

	/** One object found for the query path. */
	private static class Candidate
	{
		/**
		 * Gives the catalog and schema names that the qualifier list compares and that report
		 * sends to the catalog and schema handlers.
		 */
		final SchemaPath schemaPath;
		final SqlObject sqlObject;
		/** Set only for synonyms. */
		final Synonym synonym;

		Candidate(SchemaPath schemaPath, SqlObject sqlObject, Synonym synonym)
		{
			this.schemaPath = schemaPath;
			this.sqlObject = sqlObject;
			this.synonym = synonym;
		}
	}

	public SqlObjectImportElem(SessionAccess sessionAccess, SqlObjectImportRules sqlObjectImportRules,
			SqlObjectQueryPath sqlObjectQueryPath, SqlObjectResults sqlObjectResults)
	{
		m_sessionAccess = sessionAccess;
		m_sqlObjectImportRules = sqlObjectImportRules;
		m_sqlObjectQueryPath = sqlObjectQueryPath;
		m_sqlObjectResults = sqlObjectResults;
		// The vendor type decides which search run uses, so it is read once here.
		m_vendorType = (null != sessionAccess) ? sessionAccess.vendorType() : null;
	}

	public void run(Connection jdbcConnection)
	{
		// Both fields are cleared on each run, so a stop made before run starts does not cancel
		// that run, and an earlier match is not left behind.
		m_bCancelled = false;
		m_matchingSchemaPath = null;
		final ArrayList<Candidate> candidates;
		// Compares the text of the enum value, so every vendor type whose name contains "generic"
		// takes the JDBC path.
		if (null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1)
			candidates = findWithJdbcMetadata(jdbcConnection);
		else
			candidates = findWithExtractionQuery(jdbcConnection);
		// A cancelled run reports nothing, not even the candidates it already found.
		if (m_bCancelled || candidates.isEmpty())
			return;

		Candidate chosen = null;
		// A single candidate is taken without consulting the qualifier list, which leaves
		// m_matchingSchemaPath null.
		if (1 == candidates.size())
			chosen = candidates.get(0);
		else
			chosen = chooseWithQualifierList(jdbcConnection, candidates);

		// A null here means the qualifier list was absent, empty or had no matching entry.
		if (null != chosen)
			report(chosen);
		else
			reportConflict(candidates);
	}

	/**
	 * Closes the result set being read, which ends the search.
	 */
	public void stop()
	{
		// The flag is set before the close so the loop stops at its next check even if reading
		// fails after the close.
		m_bCancelled = true;
		if (null != m_resultSet)
			m_resultSet.close();
	}

	private ArrayList<Candidate> findWithExtractionQuery(Connection jdbcConnection)
	{
		final ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		final Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		final MetadataImportToolkit importToolkit = metadataToolkit.metadataImportToolkit();
		final MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		final MetadataImportSelectionsChoice choice = objectSelectionsToolkit.metadataImportSelectionsChoice(m_sqlObjectQueryPath);
		final VendorAccess extractionQuery = m_sqlObjectImportRules.extractionQuery();

		// Runs the rules' query with the selections choice built from the query path and with the
		// rules' inclusion collection.
		m_resultSet = extractionQuery.run(jdbcConnection, m_sessionAccess, choice, m_sqlObjectImportRules.objectSelectionsInclusionCollection());
		// A null result set gives an empty list, which makes run return without reporting
		// anything.
		if (null == m_resultSet)
			return candidates;
		try
		{
			final VendorAccessResultSetIterator iterator = m_resultSet.iterator();
			while (!m_bCancelled && iterator.next())
			{
				final VendorAccessResultSetValues values = m_resultSet.values();
				// The rules object is cast to the index interfaces, so the rules in use must
				// implement SchemaChildIndexes and SqlObjectIndexes.
				final SchemaPath schemaPath = importToolkit.schemaPath((SchemaChildIndexes) m_sqlObjectImportRules, values);
				final SqlObject sqlObject = importToolkit.sqlObject((SqlObjectIndexes) m_sqlObjectImportRules, values);
				// Rows whose type the toolkit does not recognise are skipped and never become
				// candidates.
				if (null == sqlObject.sqlObjectType())
					continue;
				Synonym synonym = null;
				if (SqlObject.EType.synonym.equals(sqlObject.sqlObjectType()))
					synonym = importToolkit.synonym(schemaPath, m_sqlObjectImportRules, m_sqlObjectImportRules, values);
				candidates.add(new Candidate(schemaPath, sqlObject, synonym));
			}
		}
		finally
		{
			// Closing and clearing here means stop finds no stale result set after the search
			// ends, whether it ends normally or by an exception.
			m_resultSet.close();
			m_resultSet = null;
		}
		return candidates;
	}

	/**
	 * Looks the object up with DatabaseMetaData.getTables among the table, view and synonym types;
	 * a missing catalog or schema in the path searches all of them. Plain JDBC metadata names no
	 * synonym target, so a synonym found this way has an empty one.
	 */
	private ArrayList<Candidate> findWithJdbcMetadata(Connection jdbcConnection)
	{
		final ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		final Relmd relmd = RelmdGateway.relmd();
		final MetadataImportToolkit importToolkit = relmd.metadataToolkit().metadataImportToolkit();
		final VendorAccessHandler vendorAccessHandler = m_sessionAccess.vendorAccessResults().vendorAccessHandler();
		final Database.ECatalogSupport catalogSupport = m_sqlObjectImportRules.catalogSupport();
		// Maps the toolkit's schema lookups onto the getTables columns, keeping the catalog
		// support named by the rules.
		final SchemaChildIndexes schemaIndexes = new SchemaChildIndexes() {
			public Database.ECatalogSupport catalogSupport() { return catalogSupport; }
			public int parentCatalogNameRecordIndex() { return JDBC_TABLE_CAT; }
			public int parentSchemaNameRecordIndex() { return JDBC_TABLE_SCHEM; }
		};
		final SqlObjectIndexes objectIndexes = new SqlObjectIndexes() {
			public int nameRecordIndex() { return JDBC_TABLE_NAME; }
			public int descriptionRecordIndex() { return JDBC_REMARKS; }
			public int sqlObjectTypeIndex() { return JDBC_TABLE_TYPE; }
		};
		final SqlObjectIndexes noTargetIndexes = new SqlObjectIndexes() {
			public int nameRecordIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
			public int descriptionRecordIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
			public int sqlObjectTypeIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
		};
		// Every target index is unsupported, which gives a synonym found through getTables an
		// empty target.
		final RefSynonymTargetIndexes noTarget = new RefSynonymTargetIndexes() {
			public SqlObjectIndexes refTargetObjectIndexes() { return noTargetIndexes; }
			public int externalHostRefIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
			public int refCatalogNameRecordIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
			public int refSchemaNameRecordIndex() { return ImportRule.RECORDINDEX_UNSUPPORTED; }
			public Database.ECatalogSupport catalogSupport() { return catalogSupport; }
		};

		try
		{
			final DatabaseMetaData md = jdbcConnection.getMetaData();
			final TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			final EscapeObjectName escapeObjectName = new EscapeObjectName(md);
			final SchemaPath queryParent = m_sqlObjectQueryPath.schemaPath();
			// A null catalog makes getTables search every catalog, while an empty string would
			// match only objects without a catalog. emptyAsNull turns "" into null, so a path with
			// catalog "" searches all catalogs.
			final String catalogName = (m_sqlObjectQueryPath.catalogMissing() || null == queryParent) ? null : emptyAsNull(queryParent.parentCatalogName());
			// getTables treats the schema and table names as LIKE patterns, so both go through
			// EscapeObjectName. The catalog is not a pattern and is passed as it is.
			final String schemaPattern = (m_sqlObjectQueryPath.schemaMissing() || null == queryParent) ? null : escapeObjectName.escape(queryParent.parentSchemaName());
			final String namePattern = escapeObjectName.escape(m_sqlObjectQueryPath.objectName());
			final ArrayList<String> types = new ArrayList<String>();
			// The request covers the vendor's table and view types first and then its synonym
			// types.
			for (String type : tableTypeMapper.getListOfTableAndView_TableTypes())
				types.add(type);
			for (String type : tableTypeMapper.getListOfSynonym_TableTypes())
				types.add(type);

			final ResultSet rsTables = md.getTables(catalogName, schemaPattern, namePattern, types.toArray(new String[types.size()]));
			// Wrapping the JDBC result set lets the loop below use the same iterator and values as
			// the extraction path.
			m_resultSet = new RelmdResultSet(rsTables, vendorAccessHandler);
			try
			{
				final VendorAccessResultSetIterator iterator = m_resultSet.iterator();
				while (!m_bCancelled && iterator.next())
				{
					final VendorAccessResultSetValues values = m_resultSet.values();
					final SchemaPath schemaPath = importToolkit.schemaPath(schemaIndexes, values);
					// The metadata is passed as well, unlike the extraction path, where only the
					// rules and the row are given.
					final SqlObject sqlObject = importToolkit.sqlObject(objectIndexes, values, md);
					if (null == sqlObject.sqlObjectType())
						continue;
					Synonym synonym = null;
					if (SqlObject.EType.synonym.equals(sqlObject.sqlObjectType()))
						synonym = importToolkit.synonym(schemaPath, objectIndexes, noTarget, values);
					candidates.add(new Candidate(schemaPath, sqlObject, synonym));
				}
			}
			finally
			{
				m_resultSet.close();
				m_resultSet = null;
			}
		}
		catch (SQLException e)
		{
			// The SQL error goes to the session's execution error handler instead of being thrown.
			// The method then returns whatever candidates were collected before the failure,
			// possibly none.
			final VendorAccessToolkit vendorAccessToolkit = RelmdGateway.relmd().vendorToolkit().vendorAccessToolkit();
			vendorAccessHandler.executionErrorHandler().handle(vendorAccessToolkit.executionError(e.getMessage()));
		}
		return candidates;
	}

	/**
	 * The first qualifier, in list order, that holds a candidate chooses it; a qualifier naming
	 * only a schema or only a catalog matches on that part alone.
	 */
	private Candidate chooseWithQualifierList(Connection jdbcConnection, ArrayList<Candidate> candidates)
	{
		final Relmd relmd = RelmdGateway.relmd();
		final VendorAccessConnection vendorAccessConnection = relmd.vendorToolkit().vendorAccessConnection(jdbcConnection,
				m_sessionAccess.vendorAccessResults().vendorAccessHandler(), m_sessionAccess.sessionQueryRules());
		final QualifierList qualifierList = new QualifierList(vendorAccessConnection);
		// A connection without a qualifier list makes run report a conflict.
		if (!qualifierList.hasQualifierListInConnection(vendorAccessConnection))
			return null;
		final ArrayList<QualifierList.CatalogSchemaPath> qualifiers = qualifierList.getQualifierList();
		if (null == qualifiers)
			return null;
		for (QualifierList.CatalogSchemaPath qualifier : qualifiers)
		{
			final String qualifierCatalog = qualifier.getCatalog();
			final String qualifierSchema = qualifier.getSchema();
			// An entry with neither part set would match every candidate, so it is skipped.
			if (null == qualifierCatalog && null == qualifierSchema)
				continue;
			for (Candidate candidate : candidates)
			{
				// A null part matches anything. For example, with qualifiers (null, HR) then (C1,
				// SALES) and candidates C1.SALES and C2.HR, the first entry already picks C2.HR;
				// list order wins over candidate order.
				final boolean catalogMatches = (null == qualifierCatalog) || qualifierCatalog.equals(candidate.schemaPath.parentCatalogName());
				final boolean schemaMatches = (null == qualifierSchema) || qualifierSchema.equals(candidate.schemaPath.parentSchemaName());
				if (catalogMatches && schemaMatches)
				{
					// Kept for getMatchingSchemaPathFromQualifierList after run returns.
					m_matchingSchemaPath = candidate.schemaPath;
					return candidate;
				}
			}
		}
		return null;
	}

	private void report(Candidate candidate)
	{
		final Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		final MetadataObjectPathsToolkit objectPathsToolkit = metadataToolkit.metadataObjectPathsToolkit();
		// Passes the candidate's catalog and schema to their handlers before the object itself is
		// reported.
		final Handler<SchemaPath> schemaPathHandler = objectPathsToolkit.schemaPathHandler(catalogHandler(), schemaHandler());
		schemaPathHandler.handle(candidate.schemaPath);
		// A type with no case here is still reported by its catalog and schema, though no object
		// handler is called.
		switch (candidate.sqlObject.sqlObjectType())
		{
			case table:
				// Tables and views are built from the SqlObject, while a synonym is reported as
				// the Synonym built during the search.
				tableHandler().handle(metadataToolkit.table(candidate.sqlObject));
				break;
			case view:
				viewHandler().handle(metadataToolkit.view(candidate.sqlObject));
				break;
			case synonym:
				synonymHandler().handle(candidate.synonym);
				break;
			default:
				break;
		}
	}

	private void reportConflict(ArrayList<Candidate> candidates)
	{
		final MetadataObjectPathsToolkit objectPathsToolkit = RelmdGateway.relmd().metadataToolkit().metadataObjectPathsToolkit();
		final ArrayList<SqlObjectPath> paths = new ArrayList<SqlObjectPath>();
		// Every candidate goes into the conflict, in the order the search found them.
		for (Candidate candidate : candidates)
			paths.add(objectPathsToolkit.sqlObjectPath(candidate.schemaPath, candidate.sqlObject));
		final SqlObjectConflict conflict = new SqlObjectConflict() {
			public Collection<SqlObjectPath> sqlObjectPathCollection() { return paths; }
		};
		sqlObjectConflictHandler().handle(conflict);
	}

	private static String emptyAsNull(String value)
	{
		// For example, "" and null both become null, and "C1" stays "C1".
		return (null == value || 0 == value.length()) ? null : value;
	}

	// SqlObjectImport

	public SqlObjectQueryPath sqlObjectQueryPath()
	{
		return m_sqlObjectQueryPath;
	}

	public SqlObjectImportRules sqlObjectImportRules()
	{
		return m_sqlObjectImportRules;
	}

	public void setVendorType(Database.EVendorType vendorType)
	{
		// A null argument leaves the current vendor type unchanged.
		if (null != vendorType)
			m_vendorType = vendorType;
	}

	/**
	 * @return the schema the qualifier list chose in the last run, or null when it chose none
	 */
	public SchemaPath getMatchingSchemaPathFromQualifierList()
	{
		return m_matchingSchemaPath;
	}

	public SessionAccess sessionAccess()
	{
		return m_sessionAccess;
	}

	// SqlObjectResults: the caller's handlers

	public Handler<Catalog> catalogHandler()
	{
		return m_sqlObjectResults.catalogHandler();
	}

	public Handler<Schema> schemaHandler()
	{
		return m_sqlObjectResults.schemaHandler();
	}

	public Handler<Table> tableHandler()
	{
		return m_sqlObjectResults.tableHandler();
	}

	public Handler<View> viewHandler()
	{
		return m_sqlObjectResults.viewHandler();
	}

	public Handler<Synonym> synonymHandler()
	{
		return m_sqlObjectResults.synonymHandler();
	}

	public Handler<SqlObjectConflict> sqlObjectConflictHandler()
	{
		return m_sqlObjectResults.sqlObjectConflictHandler();
	}

	/**
	 * The request as XML: no attributes of its own, the session access and the query path as
	 * children.
	 */
	public XmlElement asXml()
	{
		final RelmdAttributeGroup attributeGroup = new RelmdAttributeGroup();
		final ArrayList<XmlElement> childElements = new ArrayList<XmlElement>();
		// Absent parts are left out, so the element can have zero, one or two children.
		if (null != m_sessionAccess)
			childElements.add(m_sessionAccess);
		if (null != m_sqlObjectQueryPath)
			childElements.add(m_sqlObjectQueryPath);
		return new XmlElement() {
			public String getTagName() { return TAGNAME; }
			// The attribute group starts empty, so the element has attributes only when a caller
			// adds them.
			public void add(XmlAttribute attribute) { attributeGroup.add(attribute); }
			public Collection<? extends XmlAttribute> attributes() { return attributeGroup.attributes(); }
			public XmlAttribute getAttribute(String name) { return attributeGroup.getAttribute(name); }
			public Collection<? extends XmlElement> childElements() { return childElements; }
		};
	}

	@Override
	public String toString()
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			new XmlWriter("relmd", "relmdApi.xsd", "../webcontent/relmd").writeElem(asXml(), out, "relmd");
			// The bytes are decoded as UTF-8. If writing fails, the object's default text is
			// returned instead.
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			return super.toString();
		}
	}
}
