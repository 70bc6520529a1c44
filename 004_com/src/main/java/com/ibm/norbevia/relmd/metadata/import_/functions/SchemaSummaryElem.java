/*
 * Builds the schemaSummary XML element. The location setters add databaseName, catalogName and
 * schemaName attributes. Each count setter both stores its value in a field and adds it as a
 * decimal attribute, so the getters and the XML agree as long as counts change only through the
 * setters.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;

public class SchemaSummaryElem extends RelmdElement implements SchemaSummary {

	static public final String    TAGNAME                    = SchemaSummary.TAGNAME;
    
	// Location Attributes
	static public final String    ATTR_DATABASE_NAME     	 = "databaseName";
    static public final String    ATTR_CATALOG_NAME     	 = "catalogName";
    static public final String    ATTR_SCHEMA_NAME     	 = "schemaName";
    
    // Import Count Attributes
    static public final String    ATTR_TABLES_COUNTS	     = "tablesCount";
    static public final String    ATTR_VIEWS_COUNTS	     = "viewsCount";
    static public final String    ATTR_SYNONYMS_COUNTS	 = "synonymsCount";
    static public final String    ATTR_PROCEDURES_COUNTS	 = "proceduresCount";
    static public final String    ATTR_FUNCTIONS_COUNTS	 = "functionsCount";
    
    /**
     * Counts start at 0 and are read back only by the getters; the XML copy is written only by the
     * setters.
     */
    private long				m_tablesCount;
    private long				m_viewsCount;
    private long				m_synonymsCount;
    private long				m_proceduresCount;
    private long				m_functionsCount;
    
	
	/**
	 * The element always takes the SchemaSummary tag name.
	 */
	public SchemaSummaryElem(String elemName) {
		super(TAGNAME);
		
	}
	
	/**
	 * Location values are kept only as attributes, and this class offers no getters for them.
	 */
	public void databaseName(String databaseName) {
		addAttribute(ATTR_DATABASE_NAME, databaseName);
	}
	
	public void catalogName(String catalogName) {
		addAttribute(ATTR_CATALOG_NAME, catalogName);
	}
	
	public void schemaName(String schemaName) {
		addAttribute(ATTR_SCHEMA_NAME, schemaName);
	}

	@Override
	public void tablesCount(long tablesCount) {
		// The value is stored here so that getTablesCount returns the number, while the attribute
		// holds its string form; for example, 42 becomes "42".
		m_tablesCount = tablesCount;
		addAttribute(ATTR_TABLES_COUNTS, Long.toString(tablesCount));
	}

	@Override
	public void viewsCount(long viewsCount) {
		m_viewsCount = viewsCount;
		addAttribute(ATTR_VIEWS_COUNTS, Long.toString(viewsCount));
	}

	@Override
	public void synonymsCount(long synonymsCount) {
		m_synonymsCount = synonymsCount;
		addAttribute(ATTR_SYNONYMS_COUNTS, Long.toString(synonymsCount));
	}

	@Override
	public void proceduresCount(long proceduresCount) {
		m_proceduresCount = proceduresCount;
		addAttribute(ATTR_PROCEDURES_COUNTS, Long.toString(proceduresCount));
	}

	@Override
	public void functionsCount(long functionsCount) {
		m_functionsCount = functionsCount;
		addAttribute(ATTR_FUNCTIONS_COUNTS, Long.toString(functionsCount));
	}

	/**
	 * Returns 0 if tablesCount was never called.
	 */
	public long getTablesCount() {
		return m_tablesCount;
	}

	public long getViewsCount() {
		return m_viewsCount;
	}

	public long getSynonymsCount() {
		return m_synonymsCount;
	}

	public long getProceduresCount() {
		return m_proceduresCount;
	}

	public long getFunctionsCount() {
		return m_functionsCount;
	}
	
}
