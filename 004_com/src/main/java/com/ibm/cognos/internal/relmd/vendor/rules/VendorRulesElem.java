/*
 * Builds one vendor's rule set from a vendorRules XML element and exposes it through the vendor,
 * session-query, metadata-browse, metadata-import and system-object lookup interfaces, several of
 * whose accessors return this same object. A constructor first picks a column-conversion
 * implementation and a catalog-support mode from the vendor type. createChild is then called for
 * each child element: it stores a new handler in the field for that element name and passes the
 * vendor type, and for import handlers the catalog support, down to it. Getters return those
 * stored handlers, or null when the element never appeared, and some methods wrap them in small
 * anonymous adapters. Browse elements also set a current system-object kind that decides which of
 * three name lists addSystemObject fills, and those lists answer the isSystem lookups.
 */
package com.ibm.cognos.internal.relmd.vendor.rules;

import com.ibm.cognos.internal.relmd.metadata._tools.columnConversion.Db2SqlColumnConversions;
import com.ibm.cognos.internal.relmd.metadata._tools.columnConversion.GenericSqlColumnsConversions;
import com.ibm.cognos.internal.relmd.metadata._tools.columnConversion.HiveSqlColumnConversions;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.NetezzaSqlColumnConversions;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.OracleSqlColumnConversions;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.SqlServerSqlColumnConversions;
import com.ibm.norbevia.internal.relmd.metadata._tools.columnConversion.TeradataSqlColumnConversions;
import com.ibm.cognos.internal.relmd.metadata.browse.BrowseRulesElem;
import com.ibm.cognos.internal.relmd.metadata.import_.rules.ImportRuleElem;
import com.ibm.cognos.internal.relmd.metadata.import_.rules.ObjectsListingRules;
import com.ibm.cognos.internal.relmd.session.query.rules.CaseSensitivityRulesElem;
import com.ibm.cognos.internal.relmd.session.query.rules.CatalogGranularityRulesElem;
import com.ibm.cognos.internal.relmd.session.query.rules.CodePageRulesElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.rules.SqlColumnConversionRules;
import com.ibm.norbevia.relmd.metadata.browse.MetadataBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.CatalogsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.FunctionsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ObjectListingsRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ProceduresBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SchemasBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymColumnsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.SynonymsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.TablesBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.ViewsBrowseRules;
import com.ibm.cognos.relmd.metadata.browse.rules.systemObjects.SystemObjectsLookup;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.DefaultSchemaImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.session.query.rules.CaseSensitivityRules;
import com.ibm.norbevia.relmd.session.query.rules.CatalogGranularityRules;
import com.ibm.norbevia.relmd.session.query.rules.CodePageRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogRetrievalRules;
import com.ibm.norbevia.relmd.session.query.rules.CurrentCatalogSetRules;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.DatabaseAccessRules;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.rules.CaseSensitivity;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogRetrieval;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSet;
import com.ibm.cognos.relmd.vendor.access.rules.CatalogSetupRules;
import com.ibm.cognos.relmd.vendor.access.rules.sql.CatalogGrainSql;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.vendor.access.rules.sql.Sql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Passes the fixed element name vendorRules and the element's attributes to RulesElem; all rule
 * handlers hang off this one object.
 */
public class VendorRulesElem extends RulesElem implements VendorRules, SystemObjectsLookup, MetadataBrowseRules, MetadataImportRules, SessionQueryRules
{
	/**
	 * Built from an objectListingsRules element and given references to the three system-name
	 * lists declared below.
	 */
	private ObjectsListingRules m_objectListingRules;
	// import rules
	private ImportRuleElem m_foreignKeysRules;
	private ImportRuleElem m_indexesRules;
	private ImportRuleElem m_routinesImportRules;
	private ImportRuleElem m_synonymsImportRules;
	private ImportRuleElem m_tablesImportRules;
	private ImportRuleElem m_viewsImportRules;
	private ImportRuleElem m_functionsImportRules;
	private ImportRuleElem m_proceduresImportRules;
	private ImportRuleElem m_uniqueKeysRules;
	/**
	 * Filled from the routineArgumentsImportRules element and returned by
	 * routineArgumentsImportRules().
	 */
	private ImportRuleElem m_proceduresParamsRules;
	/**
	 * Filled from the procedureRoutineArgusImportRules element; the element name is spelled Argus
	 * while the field and accessor use Arguments, so searching for one spelling will not find the
	 * other.
	 */
	private ImportRuleElem m_procedureRoutineArgumentsParamsRules;
	/**
	 * Filled from the functionRoutineArgusImportRules element, which uses the same Argus spelling.
	 */
	private ImportRuleElem m_functionRoutineArgumentsParamsRules;
	private ImportRuleElem m_columnsImportRules;
	private ImportRuleElem m_tableParametersImportRules;
	/**
	 * Set from the catalogGranularityRules element; databaseAccessRules reads it through
	 * sessionQueryRules() to build catalog setup adapters.
	 */
	private CatalogGranularityRulesElem m_catalogGranularityRules;
	/**
	 * Read by defaultSchemaImportRules, which copies its values into a fixed adapter.
	 */
	private ImportRuleElem m_defaultCatalogSchemaQueryRules;
	/**
	 * Filled from the accessibleCatalogsQueryRules element and set up the same way as the import
	 * handlers.
	 */
	private ImportRuleElem m_accessibleCatalogsQueryRules;
	private ImportRuleElem m_sqlObjectImportRules;
	// browse rules
	private BrowseRulesElem m_browseCatalogsRules;
	private BrowseRulesElem m_browseColumnsRules;
	private BrowseRulesElem m_browseFunctionsRules;
	private BrowseRulesElem m_browseProceduresRules;
	private BrowseRulesElem m_browseSchemasRules;
	private BrowseRulesElem m_browseSynonymsRules;
	private BrowseRulesElem m_browseTablesRules;
	private BrowseRulesElem m_browseViewsRules;
	/**
	 * Null until synonymColumnsBrowseRules is first called, which builds the adapter and keeps it
	 * for later calls.
	 */
	private SynonymColumnsBrowseRules m_synonymColumnsBrowseRules;
	private CatalogGranularityRulesElem m_catalogSetupRules;
	private CaseSensitivityRulesElem m_caseSensitivityRules;
	private CodePageRulesElem m_codePageRules;
	
	// expected system objects
    public ArrayList<String> systemCatalogs = new ArrayList<String>();
    /**
     * Each list keeps duplicates and insertion order; the isSystem lookups use List.contains, so a
     * name matches only by exact, case-sensitive equals.
     */
    public ArrayList<String> systemSchemas = new ArrayList<String>();
    public ArrayList<String> systemObjects = new ArrayList<String>();
    

	/**
	 * Kinds of browse element that createChild can record; the value tells addSystemObject which
	 * list receives a name.
	 */
	enum ESystemObjectType
	{
		unknown,
		systemCatalog,
		systemSchema,
		systemObject
	};
	
	/**
	 * Starts as unknown, so names added before any catalog, schema or object browse element are
	 * dropped. Each later browse element overwrites it, and columnsBrowseRules leaves it
	 * unchanged, so names added after a columns element go to the list chosen by the browse
	 * element before it.
	 */
	private ESystemObjectType m_systemObjectType = ESystemObjectType.unknown;
	
	// column conversion rules
	private SqlColumnConversionRules m_columnConversionRules;
	/**
	 * Fixed at construction and handed to every import and browse handler that createChild builds.
	 */
	private final Database.EVendorType m_vendorType;
	public static final String TAGNAME_sqlColumnConversionsRule = "sqlColumnConversionsRule";
	/**
	 * Set by each constructor branch and passed to every ImportRuleElem and to
	 * ObjectsListingRules, so it is settled before createChild can run.
	 */
	private Database.ECatalogSupport m_catalogSupport;

    /**
     * Chooses conversions and catalog support from the vendor type alone; for example sqlserver
     * yields SqlServerSqlColumnConversions with catalogsSupported, while oracle yields
     * OracleSqlColumnConversions with catalogsNotSupported. Vendor types without a case get
     * generic conversions and catalogsNotSupported.
     */
    public VendorRulesElem(Database.EVendorType vendorType, XmlAttributeGroup attributeGroup)
    {
    	super("vendorRules", attributeGroup);
    	m_vendorType = vendorType;
    	
    	// Switching on a null enum throws a NullPointerException, so vendorType must be non-null.
    	switch (m_vendorType)
    	{
	    	case db2:
	    		m_columnConversionRules = new Db2SqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case oracle:
	    		m_columnConversionRules = new OracleSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case sqlserver:
	    		m_columnConversionRules = new SqlServerSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	case netezza:
	    		m_columnConversionRules = new NetezzaSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	case teradata:
	    		m_columnConversionRules = new TeradataSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	// Assigns catalog support before conversions, unlike the other branches; the two
	    	// assignments are independent, so the order has no effect.
	    	case spss:
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		break;
	    	case genericHive:
	    		m_columnConversionRules = new HiveSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	// genericSAP has no body of its own and falls through to share the genericSiebel
	    	// settings.
	    	case genericSAP:
	    	case genericSiebel:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	// genericSFDC gets the same generic conversions as SAP and Siebel but with catalogs
	    	// not supported.
	    	case genericSFDC:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	default:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
    	}
   	}
   
    /**
     * Same mapping as the two-argument constructor, except that a vendor type with no case takes
     * catalogSupport from the caller instead of catalogsNotSupported. For a listed vendor such as
     * db2 the argument is ignored and catalogsNotSupported is used.
     */
    public VendorRulesElem(Database.EVendorType vendorType, Database.ECatalogSupport catalogSupport, XmlAttributeGroup attributeGroup)
    {
    	super("vendorRules", attributeGroup);
    	m_vendorType = vendorType;
    	
    	switch (m_vendorType)
    	{
	    	case db2:
	    		m_columnConversionRules = new Db2SqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case oracle:
	    		m_columnConversionRules = new OracleSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case sqlserver:
	    		m_columnConversionRules = new SqlServerSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	case netezza:
	    		m_columnConversionRules = new NetezzaSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	case teradata:
	    		m_columnConversionRules = new TeradataSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case spss:
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		break;
	    	case genericHive:
	    		m_columnConversionRules = new HiveSqlColumnConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	case genericSAP:
	    	case genericSiebel:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsSupported;
	    		break;
	    	case genericSFDC:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		m_catalogSupport = Database.ECatalogSupport.catalogsNotSupported;
	    		break;
	    	default:
	    		m_columnConversionRules = new GenericSqlColumnsConversions();
	    		// Only branch that uses the caller's value; a null argument is stored as is and
	    		// later handed to every import handler.
	    		m_catalogSupport = catalogSupport;
	    		break;
    	}
   	}

	/**
	 * Called for each child element of vendorRules. It matches the name exactly and
	 * case-sensitively, stores the new handler in the matching field and returns it so the parser
	 * can feed it the child's content. A repeated element replaces the earlier handler, and an
	 * unrecognised name yields null.
	 */
	@Override
	public XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
	{
		XmlElementHandler ruleElementHandler = null;
		
		if ( "caseSensitivityRules".equals(elemName))
		{
			m_caseSensitivityRules = new CaseSensitivityRulesElem(attributes);
			ruleElementHandler = m_caseSensitivityRules;
		}
		else if ( "codePageRules".equals(elemName))
		{
			m_codePageRules = new CodePageRulesElem(attributes);
			ruleElementHandler = m_codePageRules;
		}
		else if ( "catalogGranularityRules".equals(elemName))
		{
			// Built without the element's attributes, unlike the case-sensitivity and code-page
			// handlers above.
			m_catalogGranularityRules = new CatalogGranularityRulesElem();
			ruleElementHandler = m_catalogGranularityRules;
		}
		else if ( "defaultCatalogSchemaQueryRules".equals(elemName))
		{
			// Each import handler gets the constructor's catalog support and the attributes, then
			// the vendor type, then setRecordIndexes keyed by the same element name; every import
			// branch below repeats these three steps.
			m_defaultCatalogSchemaQueryRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_defaultCatalogSchemaQueryRules.setVendorType(m_vendorType);
			m_defaultCatalogSchemaQueryRules.setRecordIndexes(elemName);
			ruleElementHandler = m_defaultCatalogSchemaQueryRules;
		}
		else if ( "accessibleCatalogsQueryRules".equals(elemName))
		{
			m_accessibleCatalogsQueryRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_accessibleCatalogsQueryRules.setVendorType(m_vendorType);
			m_accessibleCatalogsQueryRules.setRecordIndexes(elemName);
			ruleElementHandler = m_accessibleCatalogsQueryRules;
		}
		else if ( "tablesImportRules".equals(elemName))
		{
			m_tablesImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_tablesImportRules.setVendorType(m_vendorType);
			m_tablesImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_tablesImportRules;
		}
		else if ( "viewsImportRules".equals(elemName)) 
		{
			m_viewsImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_viewsImportRules.setVendorType(m_vendorType);
			m_viewsImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_viewsImportRules;
		}
		else if ( "columnsImportRules".equals(elemName)) 
		{
			m_columnsImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_columnsImportRules.setVendorType(m_vendorType);
			m_columnsImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_columnsImportRules;
		}
		else if ( "tableParametersImportRules".equals(elemName)) 
		{
			m_tableParametersImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_tableParametersImportRules.setVendorType(m_vendorType);
			m_tableParametersImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_tableParametersImportRules;
		}
		else if ( "foreignKeysImportRules".equals(elemName)) 
		{
			m_foreignKeysRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_foreignKeysRules.setVendorType(m_vendorType);
			m_foreignKeysRules.setRecordIndexes(elemName);
			ruleElementHandler = m_foreignKeysRules;
		}
		else if ( "indexesImportRules".equals(elemName)) 
		{
			m_indexesRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_indexesRules.setVendorType(m_vendorType);
			m_indexesRules.setRecordIndexes(elemName);
			ruleElementHandler = m_indexesRules;
		}
		else if ( "routinesImportRules".equals(elemName)) 
		{
			m_routinesImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_routinesImportRules.setVendorType(m_vendorType);
			m_routinesImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_routinesImportRules;
		}
		else if ( "functionsImportRules".equals(elemName)) 
		{
			m_functionsImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_functionsImportRules.setVendorType(m_vendorType);
			m_functionsImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_functionsImportRules;
		}
		else if ( "proceduresImportRules".equals(elemName)) 
		{
			m_proceduresImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_proceduresImportRules.setVendorType(m_vendorType);
			m_proceduresImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_proceduresImportRules;
		}
		else if ( "synonymsImportRules".equals(elemName))
		{
			m_synonymsImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_synonymsImportRules.setVendorType(m_vendorType);
			m_synonymsImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_synonymsImportRules;
		}
		else if ( "uniqueKeysImportRules".equals(elemName)) 
		{
			m_uniqueKeysRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_uniqueKeysRules.setVendorType(m_vendorType);
			m_uniqueKeysRules.setRecordIndexes(elemName);
			ruleElementHandler = m_uniqueKeysRules;
		}
		else if ( "routineArgumentsImportRules".equals(elemName))
		{
			// Stored in m_proceduresParamsRules, which routineArgumentsImportRules() returns.
			m_proceduresParamsRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_proceduresParamsRules.setVendorType(m_vendorType);
			m_proceduresParamsRules.setRecordIndexes(elemName);
			ruleElementHandler = m_proceduresParamsRules;
		}
		else if ( "procedureRoutineArgusImportRules".equals(elemName))
		{
			// An XML file must use the Argus spelling of the element name to reach this branch.
			m_procedureRoutineArgumentsParamsRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_procedureRoutineArgumentsParamsRules.setVendorType(m_vendorType);
			m_procedureRoutineArgumentsParamsRules.setRecordIndexes(elemName);
			ruleElementHandler = m_procedureRoutineArgumentsParamsRules;
		}
		else if ( "functionRoutineArgusImportRules".equals(elemName))
		{
			m_functionRoutineArgumentsParamsRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_functionRoutineArgumentsParamsRules.setVendorType(m_vendorType);
			m_functionRoutineArgumentsParamsRules.setRecordIndexes(elemName);
			ruleElementHandler = m_functionRoutineArgumentsParamsRules;
		}
		else if ( "sqlObjectImportRules".equals(elemName) ) 
		{
			// Also read by sqlObjectColumnsImportRules and by the synonym columns adapter.
			m_sqlObjectImportRules = new ImportRuleElem(m_catalogSupport, elemName, attributes);
			m_sqlObjectImportRules.setVendorType(m_vendorType);
			m_sqlObjectImportRules.setRecordIndexes(elemName);
			ruleElementHandler = m_sqlObjectImportRules;
		}		
		else if ( "catalogsBrowseRules".equals(elemName))
		{
			// Browse handlers get only the element name and the vendor type, not the attributes or
			// the catalog support.
			m_browseCatalogsRules = new BrowseRulesElem(elemName);
			m_browseCatalogsRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseCatalogsRules;
			// Names added from here on go to systemCatalogs until another browse element changes
			// the kind.
			m_systemObjectType = ESystemObjectType.systemCatalog;
		}
		else if ( "schemasBrowseRules".equals(elemName))
		{
			m_browseSchemasRules = new BrowseRulesElem(elemName);
			m_browseSchemasRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseSchemasRules;
			// Names added from here on go to systemSchemas.
			m_systemObjectType = ESystemObjectType.systemSchema;
		}
		else if ( "tablesBrowseRules".equals(elemName))
		{
			m_browseTablesRules = new BrowseRulesElem(elemName);
			m_browseTablesRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseTablesRules;
			// Tables, views, synonyms, procedures and functions all map to the same systemObjects
			// list.
			m_systemObjectType = ESystemObjectType.systemObject;
		}
		else if ( "viewsBrowseRules".equals(elemName))
		{
			m_browseViewsRules = new BrowseRulesElem(elemName);
			m_browseViewsRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseViewsRules;
			m_systemObjectType = ESystemObjectType.systemObject;
		}
		else if ( "columnsBrowseRules".equals(elemName))
		{
			// Columns browsing does not touch m_systemObjectType, so the previous kind stays in
			// force.
			m_browseColumnsRules = new BrowseRulesElem(elemName);
			m_browseColumnsRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseColumnsRules;
		}
		else if ( "synonymsBrowseRules".equals(elemName))
		{
			m_browseSynonymsRules = new BrowseRulesElem(elemName);
			m_browseSynonymsRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseSynonymsRules;
			m_systemObjectType = ESystemObjectType.systemObject;
		}
		else if ( "proceduresBrowseRules".equals(elemName))
		{
			m_browseProceduresRules = new BrowseRulesElem(elemName);
			m_browseProceduresRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseProceduresRules;
			m_systemObjectType = ESystemObjectType.systemObject;
		}
		else if ( "functionsBrowseRules".equals(elemName))
		{
			m_browseFunctionsRules = new BrowseRulesElem(elemName);
			m_browseFunctionsRules.setVendorType(m_vendorType);
			ruleElementHandler = m_browseFunctionsRules;
			m_systemObjectType = ESystemObjectType.systemObject;
		}
		else if ( "objectListingsRules".equals(elemName))
		{
			// Receives references to the three system-name lists, so anything it adds to them is
			// what isSystemCatalog, isSystemSchema and isSystemObject then see.
			m_objectListingRules = new ObjectsListingRules(m_catalogSupport, attributes,  systemCatalogs, systemSchemas, systemObjects);
			ruleElementHandler = m_objectListingRules;
		}
		
		// Null when elemName matched none of the names above.
		return ruleElementHandler;
    }
	
	@Override
	public SessionQueryRules sessionQueryRules()
	{
		// Returns this, so the session-query getters read the same fields createChild fills.
		return this;
	}

	@Override
	public CatalogGranularityRules catalogGranularityRules()
	{
		return m_catalogGranularityRules;
	}
	
	@Override
	public Boolean hasCatalogGranularityRules()
	{
		// True only once a catalogGranularityRules element has been parsed.
		CatalogGranularityRules catalogGranularityRules = catalogGranularityRules();
		return (null != catalogGranularityRules);
	}

	@Override
	public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules()
	{
		return m_defaultCatalogSchemaQueryRules;
	}

	@Override
	public Boolean hasDefaultSchemaQueryRules()
	{
		// Reports whether a defaultCatalogSchemaQueryRules element was parsed; the boxed result is
		// never null.
		DefaultCatalogSchemaQueryRules defaultSchemaQueryRules = defaultCatalogSchemaQueryRules();
		boolean hasValue = (null != defaultSchemaQueryRules);
		return hasValue;
	}
	
	@Override
	public ColumnsImportRules columnsImportRules()
	{
		return m_columnsImportRules;
	}
	
	@Override
	public TableParametersImportRules tableParametersImportRules()
	{
		return m_tableParametersImportRules;
	}

	@Override
	public ForeignKeysImportRules foreignKeysImportRules()
	{
		return m_foreignKeysRules;
	}

	@Override
	public IndexesImportRules indexesImportRules()
	{
		return m_indexesRules;
	}
	
	@Override
	public RoutinesImportRules routinesImportRules()
	{
		return m_routinesImportRules;
	}
	
	@Override
	public SynonymsImportRules synonymsImportRules()
	{
		return m_synonymsImportRules;
	}

	@Override
	public UniqueKeysImportRules uniqueKeysImportRules()
	{
		return m_uniqueKeysRules;
	}

	@Override
	public RoutineArgumentsImportRules routineArgumentsImportRules()
	{
		return m_proceduresParamsRules;
	}

	@Override
	public ProcedureRoutineArgumentsImportRules procedureRoutineArgumentsImportRules()
	{
		return m_procedureRoutineArgumentsParamsRules;
	}

	@Override
	public FunctionRoutineArgumentsImportRules functionRoutineArgumentsImportRules()
	{
		return m_functionRoutineArgumentsParamsRules;
	}
	
	/**
	 * Set by the constructor from the vendor type, so it is non-null no matter which child
	 * elements appear.
	 */
	@Override
	public SqlColumnConversionRules sqlColumnConversionRules()
	{
		return m_columnConversionRules;
	}

	/**
	 * Returns null when no defaultCatalogSchemaQueryRules element was parsed. Otherwise the five
	 * values are read once and captured, so the returned object is a snapshot that later parsing
	 * cannot change.
	 */
	@Override
	public DefaultSchemaImportRules defaultSchemaImportRules()
	{
		SessionQueryRules sessionQueryRules = sessionQueryRules();
		DefaultCatalogSchemaQueryRules defaultSchemaQueryRules = sessionQueryRules.defaultCatalogSchemaQueryRules();
		DefaultSchemaImportRules defaultSchemaImportRules = null;
		
		if ( null != defaultSchemaQueryRules )
		{
			// Record indexes are copied now; if the query handler reports catalog index 0 and
			// schema index 1, the adapter keeps returning 0 and 1 on every call.
			final int defaultCatalogRecordIndex = defaultSchemaQueryRules.defaultCatalogRecordIndex();
			final int defaultSchemaRecordIndex = defaultSchemaQueryRules.defaultSchemaRecordIndex();
			final String extractionFailureFallback = defaultSchemaQueryRules.extractionFailureFallback();
			final VendorAccess extractionQuery = defaultSchemaQueryRules.extractionQuery();
			final boolean hasExtractionFailureFallback = defaultSchemaQueryRules.hasExtractionFailureFallback();

			defaultSchemaImportRules = new DefaultSchemaImportRules()
			{
				@Override
				public int defaultCatalogRecordIndex()
				{
					return defaultCatalogRecordIndex;
				}

				@Override
				public int defaultSchemaRecordIndex()
				{
					return defaultSchemaRecordIndex;
				}

				@Override
				public String extractionFailureFallback()
				{
					return extractionFailureFallback;
				}

				@Override
				public VendorAccess extractionQuery()
				{
					return extractionQuery;
				}

				@Override
				public boolean hasExtractionFailureFallback()
				{
					return hasExtractionFailureFallback;
				}

				// Yields null rather than an empty collection, so callers must check before
				// iterating.
				@Override
				public Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection() {
					return null;
				}
			};
		}
		
		return defaultSchemaImportRules;
	}

	@Override
	public ObjectListingsRules objectsListingRules()
	{
		// Null until an objectListingsRules element has been parsed.
		return m_objectListingRules;
	}	
	
	@Override
	public CatalogsBrowseRules catalogsBrowseRules()
	{
		return m_browseCatalogsRules;
	}
	
	/**
	 * The browse getters below return the stored handlers, each null until its element has been
	 * parsed.
	 */
	@Override
	public ColumnsBrowseRules columnsBrowseRules() {
		return m_browseColumnsRules;
	}

	@Override
	public FunctionsBrowseRules functionsBrowseRules() {
		return m_browseFunctionsRules;
	}

	@Override
	public ProceduresBrowseRules proceduresBrowseRules() {
		return m_browseProceduresRules;
	}

	@Override
	public SchemasBrowseRules schemasBrowseRules() {
		return m_browseSchemasRules;
	}

	@Override
	public SynonymsBrowseRules synonymsBrowseRules() {
		return m_browseSynonymsRules;
	}

	@Override
	public TablesBrowseRules tablesBrowseRules() {
		return m_browseTablesRules;
	}

	@Override
	public ViewsBrowseRules viewsBrowseRules() {
		return m_browseViewsRules;
	}

	@Override
	public CaseSensitivityRules caseSensitivityRules() {
		return m_caseSensitivityRules;
	}
	
	@Override
	public CodePageRules codePageRules() {
		return m_codePageRules;
	}

	/**
	 * Returns this, so lookups consult the three public lists directly.
	 */
	@Override
	public SystemObjectsLookup systemObjectsLookup() {
		return this;
	}

	@Override
	public boolean isSystemCatalog(String catalogName) {
		// A null name matches only if null was added to the list.
		return systemCatalogs.contains(catalogName);
	}

	@Override
	public boolean isSystemObject(String objectName) {
		return systemObjects.contains(objectName);
	}

	@Override
	public boolean isSystemSchema(String schemaName) {
		return systemSchemas.contains(schemaName);
	}

	@Override
	public SqlObjectImportRules sqlObjectImportRules() {
		return m_sqlObjectImportRules;
	}

	/**
	 * Builds a new adapter on every call. The SQL-object rules are captured now, while
	 * columnsImportRules reads the field each time, so a later columnsImportRules element is seen
	 * but a later sqlObjectImportRules element is not.
	 */
	@Override
	public SqlObjectColumnsImportRules sqlObjectColumnsImportRules() {
		final SqlObjectImportRules sqlObjectImportRules = sqlObjectImportRules();
		
		SqlObjectColumnsImportRules sqlObjectColumnsImportRules = new SqlObjectColumnsImportRules()
		{
			@Override
			public ColumnsImportRules columnsImportRules() {
				return m_columnsImportRules;
			}

			@Override
			public SqlObjectImportRules sqlObjectImportRules() {
				return sqlObjectImportRules;
			}
			
		};
		
		return sqlObjectColumnsImportRules;
	}

	@Override
	public MetadataBrowseRules metadataBrowseRules() {
		return this;
	}

	@Override
	public MetadataImportRules metadataImportRules() {
		return this;
	}

	/**
	 * Creates fresh adapters on each call. Catalog granularity is captured when this runs, whereas
	 * case sensitivity is looked up again each time storage() is called.
	 */
	@Override
	public DatabaseAccessRules databaseAccessRules() {
		
		SessionQueryRules sessionQueryRules = sessionQueryRules();
		final CatalogGranularityRules catalogGranularityRules = sessionQueryRules.catalogGranularityRules();
		
		CaseSensitivity caseSensitivity = new CaseSensitivity()
		{
			@Override
			public EStorage storage() {
				// Requires a parsed caseSensitivityRules element; without one, calling storage()
				// throws a NullPointerException.
				CaseSensitivityRules caseSensitivityRules = sessionQueryRules.caseSensitivityRules();
				String string = caseSensitivityRules.storage().toString();
				// Maps between the two enum types by constant name, so both must declare the same
				// names; Enum.valueOf throws IllegalArgumentException for a name that EStorage
				// lacks.
				EStorage valueOf = CaseSensitivity.EStorage.valueOf(string);
				return valueOf;
			}
			
		};
		
		DatabaseAccessRules databaseAccessRules = new DatabaseAccessRules()
		{
			@Override
			public CaseSensitivity caseSensitivity()
			{
				return caseSensitivity;
			}

			@Override
			public CatalogSetupRules catalogSetupRules() {

				// Stays null when no catalog granularity rules existed at the time
				// databaseAccessRules was called, so callers must check the result.
				CatalogSetupRules catalogSetupRules = null;
				
				if ( null != catalogGranularityRules)
				{
					catalogSetupRules = new CatalogSetupRules()
					{
						@Override
						public CatalogRetrieval catalogRetrieval() {
							
							return new CatalogRetrieval()
							{
								@Override
								public Sql sql()
								{
									Sql sqlValue = null;
									// catalogGranularityRules is a captured final value that was
									// checked for null before this adapter was built, so this
									// branch is taken whenever the adapter exists.
									if ( null != catalogGranularityRules)
									{
										CurrentCatalogRetrievalRules catalogRetrievalRules = catalogGranularityRules.catalogRetrievalRules();
										// Relies on catalogRetrievalRules() returning a non-null
										// value; a null there throws a NullPointerException.
										Sql sql = catalogRetrievalRules.sql();
										sqlValue = sql;
									}
									
									return sqlValue;
								}
							};
						}
	
						@Override
						public CatalogSet catalogSet() {
							
							return new CatalogSet()
							{
								@Override
								public CatalogGrainSql catalogGrainSql()
								{
									CatalogGrainSql sqlValue = null;
									if ( null != catalogGranularityRules)
									{
										CurrentCatalogSetRules catalogSetRules = catalogGranularityRules.catalogSetRules();
										// Relies on catalogSetRules() returning a non-null value
										// in the same way.
										CatalogGrainSql sql = catalogSetRules.catalogGrainSql();
										sqlValue = sql;
									}
									return sqlValue;
								}
								
							};
						}
					};
				}
				return catalogSetupRules;
			}
		};
		
		return databaseAccessRules;
	}

	/**
	 * Appends name to the list chosen by the most recent browse element, keeping duplicates; while
	 * the kind is unknown the name is discarded. For example, after catalogsBrowseRules and then
	 * tablesBrowseRules, a name goes to systemObjects.
	 */
	public void addSystemObject(String name) {
		
		switch ( m_systemObjectType)
		{
		case systemCatalog:
	        systemCatalogs.add(name);
	        break;
		case systemSchema:
	        systemSchemas.add(name);
			break;
		case systemObject:
	        systemObjects.add(name);
			break;
		default:
			break;
		}
	}

	public CatalogSetupRules catalogSetupRules() {
		return m_catalogSetupRules;
	}

	/**
	 * Builds the adapter once and caches it. The columns browse handler is captured on that first
	 * call, so calling before a columnsBrowseRules element is parsed caches null, and every
	 * delegating method then throws a NullPointerException; call it only after parsing.
	 */
	@Override
	public SynonymColumnsBrowseRules synonymColumnsBrowseRules() {
		
		if ( null == m_synonymColumnsBrowseRules )
		{
			final ColumnsBrowseRules columnsBrowseRules = columnsBrowseRules();
			
			m_synonymColumnsBrowseRules = new SynonymColumnsBrowseRules()
			{
				@Override
				public ColumnsBrowseRules columnsBrowseRules() {
					return columnsBrowseRules;
				}

				@Override
				public VendorAccess allObjectsQuery() {
					// The query and index methods delegate to the captured columns handler, so
					// synonym columns are browsed with the same queries and record indexes as
					// ordinary columns.
					return columnsBrowseRules.allObjectsQuery();
				}

				@Override
				public int descriptionRecordIndex() {
					return columnsBrowseRules.descriptionRecordIndex();
				}

				@Override
				public int nameRecordIndex() {
					return columnsBrowseRules.nameRecordIndex();
				}

				@Override
				public VendorAccess systemObjectsQuery() {
					return columnsBrowseRules.systemObjectsQuery();
				}

				@Override
				public VendorAccess userObjectsQuery() {
					return columnsBrowseRules.userObjectsQuery();
				}

				// Reads the field on each call, unlike the columns handler, which was captured
				// when the adapter was built.
				@Override
				public SqlObjectImportRules sqlObjectImportRules() {
					return m_sqlObjectImportRules;
				}
			};
		}
		
		return m_synonymColumnsBrowseRules;
	}

	@Override
	public Database.ECatalogSupport catalogSupport() {
		
		// Value chosen by the constructor; createChild reads it but never changes it.
		return m_catalogSupport;
	}

	@Override
	public ViewsImportRules viewsImportRules() {
		// The import getters below return the stored handlers, each null until its element has
		// been parsed.
		return m_viewsImportRules;
	}

	@Override
	public TablesImportRules tablesImportRules() {
		return m_tablesImportRules;
	}

	@Override
	public FunctionsImportRules functionsImportRules() {
		return m_functionsImportRules;
	}

	@Override
	public ProceduresImportRules proceduresImportRules() {
		return m_proceduresImportRules;
	}
}
