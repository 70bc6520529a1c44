/*
 * Imports a database's relational metadata. It turns a catalog and schema selection into separate
 * selections for tables, views, synonyms, functions and procedures. It then runs each kind's
 * import and the follow-on imports that depend on it (columns, keys, indexes, table parameters,
 * routine arguments), and gathers every result under one extraction summary. The public methods
 * forward to a delegate chosen once at construction: either the implementation itself, or a
 * wrapper that logs entry and exit and routes JDBC calls through a tracing proxy. Set the vendor
 * types before run, because run reads them to pick the early exit and to configure each import.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.norbevia.internal.relmd.bibus.logging.RelmdLoggerFactory;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.utilities.RelmdConfiguration;
import com.ibm.cognos.jdbc.adaptor.util.LoggingProxyBuilder;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DatabaseImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummaryElem;
import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TableParametersImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.DatabaseAccessRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Serves as the importDatabase function; run, extractObjects and the two vendor-type setters go
 * straight to the delegate, so behaviour depends on which delegate the constructor picked.
 */
public class DatabaseImportElem extends ExtractionElement implements DatabaseImport {
	private static final long serialVersionUID = 1l;

	public final static String TAGNAME = "databaseImport";

	/**
	 * This simple class name is used both to ask whether logging is on and as the logger name and
	 * source class in every entering and exiting record.
	 */
	protected static final String loggingClassName= DatabaseImportElem.class.getSimpleName();
	/**
	 * Holds either the logging wrapper or the plain implementation; each wraps or is an
	 * implementation with its own flags and selections, so all calls on this object share that one
	 * state.
	 */
	IDatabaseImportElemDelegate delegate;

	public DatabaseImportElem() {		
		super(ImportMetadataFunction.EImportFunctionType.importDatabase);
		// Logging is checked only here, so turning it on or off later does not affect an existing
		// instance.
		if (RelmdLoggerFactory.isLoggingEnabled(loggingClassName)){ delegate=new LoggingDatabaseImportElem();}
		else { delegate=new DatabaseImportElemImpl();}
	}
	/**
	 * The delegate keeps the merged selections and flags after this returns; nothing shown resets
	 * them, so a second run on the same instance starts from what the first one built.
	 */
	public ImportSummary run(VendorAccessConnection relmdConnection, MetadataImportRules metadataImportRules,MetadataObjectSelections objectSelections, MetadataElementHandler m_modelBuilder) {
		return delegate.run(relmdConnection, metadataImportRules, objectSelections, m_modelBuilder);
	}
	/**
	 * Calling this directly adds the given schemas to the delegate's per-kind selections and
	 * flags, which a later run then imports along with its own selection.
	 */
	public void extractObjects(ExtractionSummary summary, ReferenceableSet<SchemaSelection> selectedSchemas, CatalogSelection catalogSelection) {
		delegate.extractObjects(summary, selectedSchemas, catalogSelection);
	}
	/**
	 * Must be called before run: run compares this value with local to decide whether to import
	 * anything, and passes it to every import it starts.
	 */
	public void setVendorType(Database.EVendorType vendorType) {
		delegate.setVendorType(vendorType);
	}
	/**
	 * Only the functions and procedures imports receive the raw vendor type; every other import
	 * gets the value from setVendorType.
	 */
	public void setRawVendorType(Database.EVendorType rawVendorType) {
		delegate.setRawVendorType(rawVendorType);
	}
	public void cancel() {
	}
	/** For logging */
	private class LoggingDatabaseImportElem implements IDatabaseImportElemDelegate{
		/**
		 * The logger shares the outer class's logging name, so the same switch that picked this
		 * wrapper also governs these records.
		 */
		private Logger logger=RelmdLoggerFactory.get(loggingClassName);
		/**
		 * Wraps a connection so that only jdbcConnection differs; the handler, rules, event
		 * handler and session all come straight from the wrapped connection.
		 */
		private class VendorAccessConnectionDelegate implements VendorAccessConnection{
			VendorAccessConnection delegate;
			/**
			 * Null until the first jdbcConnection call, then cached so every caller in the import
			 * gets the same proxy object.
			 */
			Connection JDBCproxy;
			public VendorAccessConnectionDelegate(VendorAccessConnection aConnection) {delegate=aConnection;}
			public Connection jdbcConnection() {
				if (JDBCproxy==null) {
					try {
						// Builds a proxy that logs calls on java.sql and javax.sql types, filtered
						// by the pattern in the JDBCTraceFilter setting; if building it throws for
						// any reason, including a bad filter pattern, the raw connection is cached
						// instead, so tracing is lost but the import still runs.
						JDBCproxy=(Connection)LoggingProxyBuilder.getProxy(
								logger,
								Pattern.compile("^(java\\.sql\\..+)|(javax\\.sql\\..+)"),
								Pattern.compile(RelmdConfiguration.getStringProperty("JDBCTraceFilter")), 
								delegate.jdbcConnection());
					}catch (Exception  e) {JDBCproxy=delegate.jdbcConnection();}
				}
				// Whichever object was cached on the first call is returned on every later call,
				// even if the trace setting changes afterwards.
				return JDBCproxy;
			}
			/**
			 * These pass-throughs return the wrapped connection's objects unchanged, so only JDBC
			 * traffic is traced.
			 */
			public VendorAccessHandler vendorAccessHandler() {return delegate.vendorAccessHandler();}
			public SessionQueryRules sessionQueryRules() {return delegate.sessionQueryRules();}
			public DatabaseAccessRules databaseAccessRules() {return delegate.databaseAccessRules();}
			public DatabaseAccessHandler databaseAccessEventHandler() {return delegate.databaseAccessEventHandler();}
			public Session session() {return delegate.session();}
		}
		
		/**
		 * A private implementation instance; its state is separate from any other
		 * DatabaseImportElemImpl.
		 */
		private DatabaseImportElemImpl impl=new DatabaseImportElemImpl();
		public ImportSummary run(VendorAccessConnection relmdConnection,MetadataImportRules metadataImportRules, MetadataObjectSelections objectSelections,MetadataElementHandler m_modelBuilder) {
			// The log text is built before the call with toString on each argument, so in logging
			// mode none of the four arguments may be null, unlike the plain path.
			Object[] parms= new Object[] {
					"\nrelmdConnection: "			+RelmdLoggerFactory.connectionLogText(relmdConnection.jdbcConnection()),
					"\nmetadataImportRules: "		+metadataImportRules.toString(),
					"\nobjectSelections: "			+objectSelections.toString(),
					"\nm_modelBuilder: "			+m_modelBuilder.toString()};
			final String methodName="run";
			// The connection text comes from the raw connection passed in, before it is wrapped,
			// so building this entry does not go through the tracing proxy.
			logger.entering(loggingClassName, methodName,parms);
			// The implementation gets the wrapped connection, so the qualifier lookup and every
			// import it runs use the tracing proxy; its own inner extractObjects calls go to impl
			// directly and are not logged here.
			ImportSummary result=impl.run(new VendorAccessConnectionDelegate(relmdConnection),metadataImportRules,objectSelections,m_modelBuilder);
			logger.exiting(loggingClassName, methodName,result);
			return result;
		}
		public void extractObjects(ExtractionSummary summary,ReferenceableSet<SchemaSelection> selectedSchemas,CatalogSelection catalogSelection) {
			Object[] parms= new Object[] {
					"\nsummary: "				+summary.toString(),
					"\nselectedSchemas: "		+selectedSchemas.toString(),
					"\ncatalogSelection: "		+((catalogSelection==null)?"":catalogSelection.toString())};
			final String methodName="extractObjects";
			logger.entering(loggingClassName, methodName,parms);
			impl.extractObjects(summary, selectedSchemas, catalogSelection);
			logger.exiting(loggingClassName, methodName);
		}
		public void setVendorType(Database.EVendorType vendorType) {
			// vendorType.toString() is called for the log entry, so a null vendor type fails here
			// in logging mode.
			Object[] parms= new Object[] {vendorType.toString()};
			final String methodName="setVendorType";
			logger.entering(loggingClassName, methodName,parms);
			impl.setVendorType(vendorType);
			logger.exiting(loggingClassName, methodName);
		}
		public void setRawVendorType(Database.EVendorType rawvendorType) {
			Object[] parms= new Object[] {rawvendorType.toString()};
			final String methodName="setRawVendorType";
			logger.entering(loggingClassName, methodName,parms);
			impl.setRawVendorType(rawvendorType);
			logger.exiting(loggingClassName, methodName);
		}

	}
	/** The actual implementation */
	private class DatabaseImportElemImpl implements IDatabaseImportElemDelegate{
		/**
		 * Fetched again by both run and extractObjects, because extractObjects can be reached
		 * through the outer class without run having set it first.
		 */
		private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
		/**
		 * These flags start false. selectAll sets them true, and extractObjects sets each one that
		 * any schema it visits asks for, so the merged import reads what any of its schemas asked for.
		 */
		private boolean         bImportColumns=false;
		private boolean         bImportPrimaryKeys=false;
		private boolean         bImportForeignKeys=false;
		private boolean         bImportIndexes=false;
		/**
		 * Read only when choosing the vendor type for the foreign-key import; selectAll leaves it
		 * unchanged, so only schemas visited by extractObjects can turn it on.
		 */
		private boolean         bImportForeignKeysUsingGenericMethod=false;

		/**
		 * Both stay null until the setters are called; run checks only m_vendorType for local.
		 */
		Database.EVendorType   m_vendorType;
		Database.EVendorType   m_rawVendorType;
		
		/**
		 * One selection per object kind; null means no visited schema asked for that kind, so run
		 * skips that kind's import and all its follow-on imports.
		 */
		MetadataObjectSelections   m_tablesMetadataSelection;                        
		MetadataObjectSelections   m_viewsMetadataSelection;                        
		MetadataObjectSelections   m_synonymsMetadataSelection;                        
		MetadataObjectSelections   m_functionsMetadataSelection;                        
		MetadataObjectSelections   m_proceduresMetadataSelection;                        

		public ImportSummary run(
				VendorAccessConnection relmdConnection,
				MetadataImportRules metadataImportRules,
				MetadataObjectSelections objectSelections,
				MetadataElementHandler m_modelBuilder
		)
		{
			Relmd gateway = RelmdGateway.relmd();
			MetadataToolkit metadataToolkit = gateway.metadataToolkit();
			m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
			MetadataImportToolkit metadataImportToolkit = metadataToolkit.metadataImportToolkit();
			MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();

			// The summary is named after the implementation class, so log and summary output show
			// DatabaseImportElemImpl and not the outer class.
			ExtractionSummary summary  =  new ExtractionSummary(this.getClass().getName());
			SchemaSummaryElem schemaSummaryElem = summary.schemaSummaryElem();

			// Started before the checks, so the early returns below hand back a started summary
			// with no child summaries.
			summary.start();
			//
			// check selections
			//
			if ( m_vendorType == Database.EVendorType.local )
			{
				return summary;
			}
			SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = 
				objectSelections.catalogSelections();
			// When every catalog is selected, every kind reads the caller's whole selection object
			// and no per-schema splitting happens.
			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			if ( bAllCatalogsSelected ) {
				selectAll(objectSelections);
			} else {
				// process in schema select "<catalog/>schema" mode
				ReferenceableSet<CatalogSelection> selectedCatalogs = objectSelections.catalogSelections().selectedObjects();

				// A null catalog set ends the import with an empty summary; no qualifier list is
				// built and no import runs.
				if ( null == selectedCatalogs ) return summary;

				// An empty catalog set means schemas were chosen without catalogs, so the
				// top-level schema list is split with a null catalog; the loop below then runs
				// zero times.
				if ( selectedCatalogs.isEmpty() ) {
					// no selected catalogs - use schema list
					ReferenceableSet<SchemaSelection> selectedSchemas = objectSelections.schemaSelections().selectedObjects();
					if ( null != selectedSchemas ) {
						extractObjects(summary, selectedSchemas, null);
					}
				}
				// Each catalog is handled on its own, so two catalogs that select the same schema
				// name both pass that schema to extractObjects, each under its own catalog.
				for (CatalogSelection selectedCatalog : selectedCatalogs ) {
					// process each selected catalog
					String selectedCatalogName = selectedCatalog.objectName();
					// Schemas are filed under this catalog selection, obtained from the toolkit by
					// the selected catalog's name, and not under the caller's own catalog object.
					CatalogSelection catalogSelection = objectSelectionsToolkit.catalogSelection(selectedCatalogName);
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections =	selectedCatalog.schemaSelections();
					boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
					// If any catalog selects all its schemas, every kind switches to the caller's
					// whole selection; later catalogs in the loop then add their schemas to sets
					// taken from that same caller object, because the fields are no longer null.
					if ( bAllSchemaSelected ) {
						selectAll(objectSelections);
					} else {
						ReferenceableSet<SchemaSelection> selectedSchemas =	schemaSelections.selectedObjects();
						// selectedSchemas goes into a for-each loop in extractObjects, so this set
						// must not be null here; the no-catalog branch above checks for null
						// first.
						extractObjects(summary, selectedSchemas, catalogSelection);
					}
				}
			} // end of catalog processing
			
			// The qualifier list is read from the connection once, after the selections are
			// settled, and passed to the tables, views, synonyms, functions and procedures
			// imports.
			QualifierList ql = new QualifierList(relmdConnection);
			ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = ql.getQualifierList();

			// Read once and shared by the table-columns and view-columns imports, which differ
			// only in which selection they read.
			ColumnsImportRules columnsImportRules = metadataImportRules.columnsImportRules();
			TableParametersImportRules tableParametersImportRules = metadataImportRules.tableParametersImportRules();

			if ( m_tablesMetadataSelection != null ) 
			{
				TablesImport tablesExtraction = metadataImportToolkit.tablesImport();
				TablesImportRules tablesImportRules = metadataImportRules.tablesImportRules();

				tablesExtraction.setVendorType(m_vendorType);
				// The tables import needs the qualifier list before run; its follow-on imports
				// instead take the single qualified catalog and schema that this import settles.
				tablesExtraction.setQualifierList(m_qualifierList);
				
				// The same model builder goes into every handler slot, so tables and everything
				// after them add to one model.
				ImportSummary tablesSummary = tablesExtraction.run(relmdConnection, tablesImportRules, m_tablesMetadataSelection, m_modelBuilder, m_modelBuilder);
				// The tables row count drives both the summary's table count and the gate on the
				// columns, keys and indexes imports: with zero rows none of them run.
				long tablesRowsProcessed = tablesSummary.rowsProcessed();
				schemaSummaryElem.tablesCount( tablesRowsProcessed );
				summary.addChildImportSummary(tablesSummary);
				
				// extract columns
				if ( bImportColumns && tablesRowsProcessed > 0 )
				{
					// Columns need bImportColumns from selectAll or a visited schema, plus at
					// least one table read.
					ColumnsImport columnsExtraction = metadataImportToolkit.columnsImport();
					// Read after the tables run, so the columns import targets the catalog and
					// schema the tables import resolved; moving this before that run would leave
					// it unset.
					columnsExtraction.setQualifiedCatalogSchema(tablesExtraction.getQualifiedCatalogSchema());
					columnsExtraction.setVendorType(m_vendorType);
					ImportSummary columnsSummary = 
						columnsExtraction.run(relmdConnection, columnsImportRules, m_tablesMetadataSelection,m_modelBuilder, m_modelBuilder, m_modelBuilder);
					summary.addChildImportSummary(columnsSummary);
				}

				// extract primary keys
				if ( bImportPrimaryKeys && tablesRowsProcessed > 0 )
				{
					// Primary keys use the unique-keys import and the same qualified catalog and
					// schema as the columns.
					UniqueKeysImport uniqueKeysExtraction = metadataImportToolkit.uniqueKeysImport();
					UniqueKeysImportRules uniqueKeysImportRules = metadataImportRules.uniqueKeysImportRules();
					uniqueKeysExtraction.setQualifiedCatalogSchema(tablesExtraction.getQualifiedCatalogSchema());
					uniqueKeysExtraction.setVendorType(m_vendorType);
					ImportSummary uniqueKeysSummary = 
						uniqueKeysExtraction.run(relmdConnection, uniqueKeysImportRules, m_tablesMetadataSelection, m_modelBuilder, m_modelBuilder, m_modelBuilder);
					summary.addChildImportSummary(uniqueKeysSummary);
				}

				// extract indexes
				if ( bImportIndexes && tablesRowsProcessed > 0 )
				{
					// The indexes summary is added without keeping a local reference, because
					// nothing later reads its row count.
					IndexesImport indexesExtraction = metadataImportToolkit.indexesImport();
					IndexesImportRules indexesImportRules = metadataImportRules.indexesImportRules();
					indexesExtraction.setQualifiedCatalogSchema(tablesExtraction.getQualifiedCatalogSchema());
					indexesExtraction.setVendorType(m_vendorType);
					summary.addChildImportSummary(indexesExtraction.run(relmdConnection, indexesImportRules, m_tablesMetadataSelection, m_modelBuilder, m_modelBuilder, m_modelBuilder));
				}

				// extract foreign keys
				if ( bImportForeignKeys && tablesRowsProcessed > 0 )
				{
					// Foreign keys run last among the table imports, after keys and indexes, and
					// likewise only when tables were read.
					ForeignKeysImport foreignKeysExtraction = metadataImportToolkit.foreignKeysImport();
					ForeignKeysImportRules foreignKeysImportRules = metadataImportRules.foreignKeysImportRules();
					foreignKeysExtraction.setQualifiedCatalogSchema(tablesExtraction.getQualifiedCatalogSchema());
					// If any visited schema asked for the generic foreign-key method, the generic
					// vendor type replaces the real one for this import only; all other imports
					// keep m_vendorType.
					if ( bImportForeignKeysUsingGenericMethod )
					{
						foreignKeysExtraction.setVendorType(Database.EVendorType.generic);
					} else {
						foreignKeysExtraction.setVendorType(m_vendorType);
					}
					ImportSummary foreignKeysSummary = 
						foreignKeysExtraction.run(relmdConnection, foreignKeysImportRules, m_tablesMetadataSelection,m_modelBuilder, m_modelBuilder, m_modelBuilder);
					summary.addChildImportSummary(foreignKeysSummary);
				}
			}

			// Views run after all table work, with the same qualifier list, and do not depend on
			// whether any tables were found.
			if ( m_viewsMetadataSelection != null  )
			{
				ViewsImport viewsExtraction = metadataImportToolkit.viewsImport();
				ViewsImportRules viewsImportRules = metadataImportRules.viewsImportRules();
				viewsExtraction.setVendorType(m_vendorType);
				viewsExtraction.setQualifierList(m_qualifierList);
				
				ImportSummary viewsSummary = 
					viewsExtraction.run(relmdConnection, viewsImportRules, m_viewsMetadataSelection, m_modelBuilder, m_modelBuilder);
				// As for tables, this count fills the summary's views count and gates the view
				// columns and parameters imports.
				long viewsRowsProcessed = viewsSummary.rowsProcessed();
				schemaSummaryElem.viewsCount( viewsRowsProcessed );
				summary.addChildImportSummary(viewsSummary);
				
				// extract columns
				if ( bImportColumns && viewsRowsProcessed > 0 )
				{
					// A fresh columns import is taken from the toolkit for views, configured from
					// the views run, while sharing the same column rules as tables.
					ColumnsImport viewColumnsExtraction = metadataImportToolkit.columnsImport();
					viewColumnsExtraction.setQualifiedCatalogSchema(viewsExtraction.getQualifiedCatalogSchema());
					viewColumnsExtraction.setVendorType(m_vendorType);
					ImportSummary viewColumnsSummary = 
						viewColumnsExtraction.run(relmdConnection, columnsImportRules, m_viewsMetadataSelection,  m_modelBuilder, m_modelBuilder, m_modelBuilder);
					summary.addChildImportSummary(viewColumnsSummary);
				
					// Table parameters for views are gated by bImportColumns as well: with column
					// import off, view parameters are skipped even when views were read.
					TableParametersImport parametersExtraction = metadataImportToolkit.tableParametersImport();
					parametersExtraction.setQualifiedCatalogSchema(viewsExtraction.getQualifiedCatalogSchema());
					parametersExtraction.setVendorType(m_vendorType);
					summary.addChildImportSummary(parametersExtraction.run(relmdConnection, tableParametersImportRules,m_viewsMetadataSelection,  m_modelBuilder, m_modelBuilder, m_modelBuilder));
				}
			}
			
			// Synonyms have no follow-on import; only their count and summary are recorded.
			if ( m_synonymsMetadataSelection != null ) 
			{
				SynonymsImport synonymsExtraction = metadataImportToolkit.synonymsImport();
				SynonymsImportRules synonymsImportRules = metadataImportRules.synonymsImportRules();
				synonymsExtraction.setQualifierList(m_qualifierList);
				synonymsExtraction.setVendorType(m_vendorType);
				ImportSummary synonymsSummary = 
					synonymsExtraction.run(relmdConnection, synonymsImportRules, m_synonymsMetadataSelection, m_modelBuilder, m_modelBuilder);
				long synonymsRowsProcessed = synonymsSummary.rowsProcessed();
				schemaSummaryElem.synonymsCount( synonymsRowsProcessed );
				summary.addChildImportSummary(synonymsSummary);
			}

			// Functions get both vendor types; their argument import below runs whenever a
			// function selection exists, whatever the functions row count.
			if ( m_functionsMetadataSelection != null ) 
			{
				FunctionsImport functionsExtraction = metadataImportToolkit.functionsImport();
				FunctionsImportRules functionsImportRules = metadataImportRules.functionsImportRules();
				functionsExtraction.setQualifierList(m_qualifierList);
				functionsExtraction.setVendorType(m_vendorType);
				// The raw vendor type is used only here and in the procedures import.
				functionsExtraction.setRawVendorType(m_rawVendorType);
				ImportSummary functionsSummary = 
					functionsExtraction.run(relmdConnection, functionsImportRules, m_functionsMetadataSelection, m_modelBuilder, m_modelBuilder);
				long functionsRowsProcessed = functionsSummary.rowsProcessed();
				schemaSummaryElem.functionsCount( functionsRowsProcessed );
				summary.addChildImportSummary(functionsSummary);
				
				// Argument import takes the qualified catalog and schema from the functions run,
				// so it must come after that run.
				FunctionRoutineArgumentsImport functionParamsExtraction = metadataImportToolkit.functionRoutineArgumentsImport();
				FunctionRoutineArgumentsImportRules functionRoutineArgumentsImportRules = metadataImportRules.functionRoutineArgumentsImportRules();
				functionParamsExtraction.setQualifiedCatalogSchema(functionsExtraction.getQualifiedCatalogSchema());
				functionParamsExtraction.setVendorType(m_vendorType);
				ImportSummary functionArgumentsSummary = functionParamsExtraction.run(relmdConnection, functionRoutineArgumentsImportRules, m_functionsMetadataSelection,
						m_modelBuilder, m_modelBuilder, m_modelBuilder);
				summary.addChildImportSummary(functionArgumentsSummary);
			}

			// Procedures mirror functions: main import, count, then argument import from the
			// qualified catalog and schema the procedures run resolved.
			if ( m_proceduresMetadataSelection != null ) 
			{
				ProceduresImport proceduresExtraction = metadataImportToolkit.proceduresImport();
				ProceduresImportRules proceduresImportRules = metadataImportRules.proceduresImportRules();
				proceduresExtraction.setQualifierList(m_qualifierList);
				proceduresExtraction.setVendorType(m_vendorType);
				proceduresExtraction.setRawVendorType(m_rawVendorType);
				ImportSummary proceduresSummary = 
					proceduresExtraction.run(relmdConnection, proceduresImportRules, m_proceduresMetadataSelection, m_modelBuilder, m_modelBuilder);
				long proceduresRowsProcessed = proceduresSummary.rowsProcessed();
				schemaSummaryElem.proceduresCount( proceduresRowsProcessed );
				summary.addChildImportSummary(proceduresSummary);

				// Runs even when the procedures import read zero rows, since no row-count check
				// guards it.
				ProcedureRoutineArgumentsImport procedureParamsExtraction = metadataImportToolkit.procedureRoutineArgumentsImport();
				ProcedureRoutineArgumentsImportRules procedureRoutineArgumentsImportRules = metadataImportRules.procedureRoutineArgumentsImportRules();
				procedureParamsExtraction.setQualifiedCatalogSchema(proceduresExtraction.getQualifiedCatalogSchema());
				procedureParamsExtraction.setVendorType(m_vendorType);
				ImportSummary procedureArgumentsSummary = procedureParamsExtraction.run(relmdConnection, procedureRoutineArgumentsImportRules, m_proceduresMetadataSelection,
						m_modelBuilder, m_modelBuilder, m_modelBuilder);
				summary.addChildImportSummary(procedureArgumentsSummary);
			}

			// The schema summary element is attached once, after every count is set, and holds the
			// counts of each kind that ran.
			summary.addChildSchemaSummary(schemaSummaryElem);

			// Stopped only on this path; the early returns above skip it.
			summary.stop();
			return summary;
		}
		
		@Override
		public void extractObjects(ExtractionSummary summary, 
				ReferenceableSet<SchemaSelection> selectedSchemas, 
				CatalogSelection catalogSelection) 
		{
			// Gets its own toolkit references, since it can be called directly through the outer
			// class as well as from run.
			Relmd gateway = RelmdGateway.relmd();
			MetadataToolkit metadataToolkit = gateway.metadataToolkit();
			m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
			MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
			// Each schema's options are merged into the shared flags and its object kinds into the
			// per-kind selections; for-each over a null set throws, so callers pass a non-null
			// set.
			for ( SchemaSelection selectedSchema : selectedSchemas ) {
				// process each selected schema
				SchemaSelection schemaSelection = selectedSchema; 
				
				// Compound OR means a flag once true stays true: with schema A asking for columns
				// and schema B not, columns are imported for every table selection, B's included.
				bImportColumns |= schemaSelection.bImportColumns();
				bImportPrimaryKeys |= schemaSelection.bImportPrimaryKeys();
				bImportForeignKeys |= schemaSelection.bImportForeignKeys();
				bImportIndexes |= schemaSelection.bImportIndexes();
				bImportForeignKeysUsingGenericMethod |= schemaSelection.bImportForeignKeysUsingGenericMethod();
								
				// The catalog name, when given, and the schema name are written onto the summary's
				// schema element for each visited schema.
				SchemaSummaryElem schemaSummaryElem = summary.schemaSummaryElem();
				if ( catalogSelection != null ) {
					String catalogName = catalogSelection.objectName();
					schemaSummaryElem.catalogName(catalogName);
				}
				String schemaName = selectedSchema.objectName();
				schemaSummaryElem.schemaName(schemaName);
				
				SelectionChoice<TableSelection, AllTablesSelection> tableSelections =	schemaSelection.tableSelections();
				// anySelected decides membership: a schema whose table choice selects nothing adds
				// no table entry, so with no such schema the tables selection stays null and run
				// skips tables.
				boolean bAnyTableSelected = m_objectSelectionsToolkit.anySelected(tableSelections);
				if ( bAnyTableSelected ) 
				{
					// Created on first need and reused, so schemas A and B that both pick tables
					// end up in one tables selection imported by a single run.
					if ( m_tablesMetadataSelection == null ) 
					{
						m_tablesMetadataSelection = objectSelectionsToolkit.metadataObjectSelections();
					}
					// With a catalog, the catalog is added to this kind's catalog set and the
					// schema is added under the catalog; without one, the schema goes straight
					// into the kind's top-level schema set.
					if ( catalogSelection != null ) {
						ReferenceableSet<CatalogSelection> catalogSelections = m_tablesMetadataSelection.catalogSelections().selectedObjects();
						catalogSelections.add(catalogSelection);
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = catalogSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					} else {
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = m_tablesMetadataSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					}
				}
				
				// Same pattern for views; e.g. schema A with tables and views and schema B with
				// only functions give tables {A}, views {A}, functions {B}, and synonyms and
				// procedures stay null.
				SelectionChoice<ViewSelection, AllViewsSelection> viewSelections =	schemaSelection.viewSelections();
				boolean bAnyViewSelected = m_objectSelectionsToolkit.anySelected(viewSelections);
				if ( bAnyViewSelected ) 
				{
					if ( m_viewsMetadataSelection == null ) 
					{
						m_viewsMetadataSelection = objectSelectionsToolkit.metadataObjectSelections();
					}
					if ( catalogSelection != null ) {
						SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = m_viewsMetadataSelection.catalogSelections();
						ReferenceableSet<CatalogSelection> selectedObjects = catalogSelections.selectedObjects();
						selectedObjects.add(catalogSelection);
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = catalogSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedSchemaObjects = schemaSelections.selectedObjects();
						selectedSchemaObjects.add(schemaSelection);
					} else {
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = m_viewsMetadataSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					}
				}
				
				// Same pattern for synonyms: built lazily, filled only by schemas whose synonym
				// choice selects something.
				SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections =	schemaSelection.synonymSelections();
				boolean bAnySynonymSelected = m_objectSelectionsToolkit.anySelected(synonymSelections);
				if ( bAnySynonymSelected ) 
				{
					if ( m_synonymsMetadataSelection == null ) 
					{
						m_synonymsMetadataSelection = objectSelectionsToolkit.metadataObjectSelections();
					}
					if ( catalogSelection != null ) {
						SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = m_synonymsMetadataSelection.catalogSelections();
						ReferenceableSet<CatalogSelection> selectedObjects = catalogSelections.selectedObjects();
						selectedObjects.add(catalogSelection);
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = catalogSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedSchemaObjects = schemaSelections.selectedObjects();
						selectedSchemaObjects.add(schemaSelection);
					} else {
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = m_synonymsMetadataSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					}
				}
				
				// Same pattern for functions, filing the schema under the catalog when one was
				// given.
				SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections =	schemaSelection.functionSelections();
				boolean bAnyFunctionSelected = m_objectSelectionsToolkit.anySelected(functionSelections);
				if ( bAnyFunctionSelected ) 
				{
					if ( m_functionsMetadataSelection == null ) 
					{
						m_functionsMetadataSelection = objectSelectionsToolkit.metadataObjectSelections();
					}
					if ( catalogSelection != null ) {
						SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = m_functionsMetadataSelection.catalogSelections();
						ReferenceableSet<CatalogSelection> selectedObjects = catalogSelections.selectedObjects();
						selectedObjects.add(catalogSelection);
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = catalogSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedSchemaObjects = schemaSelections.selectedObjects();
						selectedSchemaObjects.add(schemaSelection);
					} else {
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = m_functionsMetadataSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					}
				}
				
				// Same pattern for procedures, the last of the five kinds checked for each schema.
				SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections =	schemaSelection.procedureSelections();
				boolean bAnyProcedureSelected = m_objectSelectionsToolkit.anySelected(procedureSelections);
				if ( bAnyProcedureSelected ) 
				{
					if ( m_proceduresMetadataSelection == null ) 
					{
						m_proceduresMetadataSelection = objectSelectionsToolkit.metadataObjectSelections();
					}
					if ( catalogSelection != null ) {
						SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = m_proceduresMetadataSelection.catalogSelections();
						ReferenceableSet<CatalogSelection> selectedObjects = catalogSelections.selectedObjects();
						selectedObjects.add(catalogSelection);
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = catalogSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedSchemaObjects = schemaSelections.selectedObjects();
						selectedSchemaObjects.add(schemaSelection);
					} else {
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = m_proceduresMetadataSelection.schemaSelections();
						ReferenceableSet<SchemaSelection> selectedObjects = schemaSelections.selectedObjects();
						selectedObjects.add(schemaSelection);
					}
				}
				
			}
		}
		
		/**
		 * Points every kind at the same caller selection object, so all five imports read one
		 * shared selection, and turns on the column, key and index imports that its tables take.
		 */
		private void selectAll(MetadataObjectSelections objectSelections)
		{
			// Extract all imported objects selections
			m_tablesMetadataSelection = objectSelections;
			// After this all five fields refer to the same caller object, so each import filters
			// that one full selection by its own kind.
			m_viewsMetadataSelection = objectSelections;
			m_synonymsMetadataSelection = objectSelections;
			m_functionsMetadataSelection = objectSelections;
			m_proceduresMetadataSelection = objectSelections;
			// bImportForeignKeysUsingGenericMethod is not set here, so after selectAll foreign
			// keys keep the real vendor type unless a visited schema asked for the generic method.
			bImportColumns = true;
			bImportPrimaryKeys = true;
			bImportForeignKeys = true;
			bImportIndexes = true;
		}
		/**
		 * Only stores the value; run reads it later for the local check and for every import it
		 * configures.
		 */
		@Override
		public void setVendorType(Database.EVendorType vendorType) {m_vendorType = vendorType;}

		@Override
		public void setRawVendorType(Database.EVendorType rawVendorType) {m_rawVendorType = rawVendorType;}

	}
	
	/**
	 * The delegate interface
	 */
	protected interface IDatabaseImportElemDelegate {
		/**
		 * The contract both delegates follow; the logging delegate adds logging around an inner
		 * implementation, and the plain one does the work.
		 */
		ImportSummary run(
				VendorAccessConnection relmdConnection,
				MetadataImportRules metadataImportRules,
				MetadataObjectSelections objectSelections,
				MetadataElementHandler m_modelBuilder
		);
		void extractObjects(ExtractionSummary summary, 
				ReferenceableSet<SchemaSelection> selectedSchemas, 
				CatalogSelection catalogSelection);
		void setVendorType(Database.EVendorType vendorType);
		void setRawVendorType(Database.EVendorType rawVendorType);
	}


	@Override
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return null;
	}
	@Override
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
	}
	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return null;
	}
	@Override
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
	}
}
