/*
 * Collects metadata import steps for a relational source and runs them as one chain. Callers
 * either obtain a whole-database import through getDatabaseImport or register per-object imports
 * through the add methods, and getChainType reads those fields to pick the branch run takes. The
 * vendor type and raw vendor type stored on the chain are copied onto each delegate just before it
 * runs, so they must be set before run is called. The per-object list is rebuilt on every call in
 * a fixed order, with one slot per kind of object.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.DatabaseImportElem;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;

import com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains.MetadataImportFunctionChain;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.DatabaseImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutinesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;

import java.util.ArrayList;
import java.util.Iterator;

public class ImportFunctionChain implements MetadataImportFunctionChain {

	public ImportFunctionChain() {
	}
	
	/**
	 * The chain counts as full once getDatabaseImport has been called, or while no per-object import
	 * is registered, and as partial otherwise. run picks its branch from this value.
	 */
	public EChainType getChainType() {
		// For example, with only addTablesImport called, the list holds one entry and the database
		// field is null, so the result is partial. With nothing registered and getDatabaseImport
		// never called, the list is empty and the result is full, so run falls back to the
		// toolkit's database import.
		return ((null == m_databaseExtraction && !getImportFunctionCollection().isEmpty()) ? EChainType.partial : EChainType.full);
	}

	/**
	 * Each call replaces the stored database import with a new one, so anything set on an earlier
	 * returned object is lost. After the first call, getChainType reports full.
	 */
	public DatabaseImport getDatabaseImport() {
		m_databaseExtraction = new DatabaseImportElem();	// override any previous
		return m_databaseExtraction;
	}
	/**
	 * A full chain delegates to the database import obtained from getDatabaseImport, or to one
	 * from the import toolkit when none was obtained. A partial
	 * chain runs each registered per-object import in the order given by
	 * getImportFunctionCollection. Both branches pass on the vendor types stored on this chain.
	 */
	public ImportSummary run(VendorAccessConnection relmdConnection, MetadataObjectSelections objectSelections, MetadataImportRules importRules, MetadataElementHandler objectHandler) {
		// The type is read once and reused for both the summary label and the branch, since
		// getChainType rebuilds the whole import list on each call.
		EChainType chainType = getChainType();
		ImportSummary extractionSummary = new ExtractionSummary(chainType.toString());
		// The gateway and toolkits are fetched on every run, but only the full branch uses the
		// import toolkit, and only when getDatabaseImport was never called.
		Relmd relmdGateway = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmdGateway.metadataToolkit();
		MetadataImportToolkit importToolkit = metadataToolkit.metadataImportToolkit();
		// The full branch runs the database import created by the latest getDatabaseImport call,
		// or a new one from the toolkit when that was never called.
		if (EChainType.full.equals(chainType)) {
			// This summary is replaced a few lines later by the one the database import returns,
			// so in the full branch the caller receives the delegate's own summary.
			extractionSummary = new ExtractionSummary(EChainType.partial.toString());
			DatabaseImport databaseExtraction = (null == m_databaseExtraction) ? importToolkit.databaseImport() : m_databaseExtraction;
			// Both vendor types are written onto the delegate on every run, replacing any values a
			// caller set directly on the object returned by getDatabaseImport; null fields pass
			// null.
			databaseExtraction.setVendorType(m_vendorType);
			databaseExtraction.setRawVendorType(m_rawVendorType);
			// The delegate takes the rules before the selections, the reverse of run's own
			// parameter order, so a change to either signature must keep this mapping.
			extractionSummary = databaseExtraction.run(relmdConnection, importRules, objectSelections, objectHandler);
		}
		else {
	        // In the partial branch the caller gets this fresh summary labelled with the chain
	        // type; the loop never hands it to the imports, so nothing they produce is added to it
	        // here.
	        extractionSummary = new ExtractionSummary(chainType.toString());
	        // The list is a new snapshot built from the fields at this moment, so the loop cannot
	        // be disturbed by later add calls on this chain.
	        ArrayList<ImportMetadataFunction> functions = getImportFunctionCollection();
	        Iterator<ImportMetadataFunction> functionsIter = functions.iterator();
	    	while (functionsIter.hasNext()) {
	    		ImportMetadataFunction importFunction = functionsIter.next();
	    		importFunction.setVendorType(m_vendorType);
	    		importFunction.setRawVendorType(m_rawVendorType);
	    		// Imports run one after another in list order with no catch, so an exception from
	    		// one stops every import after it and leaves run without a summary.
	    		importFunction.run(relmdConnection, importRules, objectSelections, objectHandler);
	    	}
		}
		return extractionSummary;
	}
	
	/**
	 * The order is fixed: tables, views, columns, unique keys, foreign keys, indexes, synonyms,
	 * routines, functions, procedures, then routine arguments, whatever order the add methods were
	 * called in. An empty list means no per-object import is registered.
	 */
	public ArrayList<ImportMetadataFunction> getImportFunctionCollection() {
        ArrayList<ImportMetadataFunction> functions = new ArrayList<ImportMetadataFunction>();
    	// Each has check tests its getter for null, so an unregistered kind is simply skipped and
    	// never leaves a null entry in the list.
    	if (hasTablesImport())
    		functions.add(getTablesImport());
    	if (hasViewsImport())
    		functions.add(getViewsImport());
    	if (hasColumnsImport())
    		functions.add(getColumnsImport());
    	if (hasUniqueKeysImport())
    		functions.add(getUniqueKeysImport());
    	if (hasForeignKeysImport())
    		functions.add(getForeignKeysImport());
    	if (hasIndexesImport())
    		functions.add(getIndexesImport());
    	if (hasSynonymsImport())
    		functions.add(getSynonymsImport());
    	if (hasRoutinesImport())
    		functions.add(getRoutinesImport());
    	if (hasFunctionsImport())
    		functions.add(getFunctionsImport());
    	if (hasProceduresImport())
    		functions.add(getProceduresImport());
    	if (hasRoutineArgumentsImport())
    		functions.add(getRoutineArgumentsImport());
    	return functions;
	}

    /**
     * The has methods go through the getters rather than the fields, so the list and the chain
     * type follow whatever the getters return.
     */
    public boolean hasTablesImport() {                          return (null != getTablesImport());  }
    public boolean hasViewsImport() {                           return (null != getViewsImport());  }
    
    public TablesImport getTablesImport() {                     return m_tablesImport;  }
    public ViewsImport getViewsImport() {                       return m_viewsImport;  }
    
    /**
     * The add methods replace the single stored import of that kind instead of appending, so a
     * second call discards the first, and passing null removes the kind from the chain.
     */
    public void addTablesImport(TablesImport tablesImport) {        m_tablesImport = tablesImport;  }
    public void addViewsImport(ViewsImport viewsImport) {           m_viewsImport = viewsImport;  }
    
    public boolean hasColumnsImport() {                         return (null != getColumnsImport());  }
    public ColumnsImport getColumnsImport() {                   return m_columnsImport;  }
    public void addColumnsImport(ColumnsImport columnsImport) {     m_columnsImport = columnsImport;  }
    
    public boolean hasUniqueKeysImport() {                      return (null != getUniqueKeysImport());  }
    public UniqueKeysImport getUniqueKeysImport() {             return m_uniqueKeysImport;  }
    public void addUniqueKeysImport(UniqueKeysImport uniqueKeysImport) {
    																	m_uniqueKeysImport = uniqueKeysImport;  }
    
    public boolean hasForeignKeysImport() {                     return (null != getForeignKeysImport());  }
    public ForeignKeysImport getForeignKeysImport() {           return m_foreignKeysImport;  }
    public void addForeignKeysImport(ForeignKeysImport foreignKeysImport) {
    																	m_foreignKeysImport = foreignKeysImport;  }
    
    public boolean hasIndexesImport() {                         return (null != getIndexesImport());  }
    public IndexesImport getIndexesImport() {                   return m_indexesImport;  }
    public void addIndexesImport(IndexesImport indexesImport) {     m_indexesImport = indexesImport;  }
    
    public boolean hasSynonymsImport() {                        return (null != getSynonymsImport());  }
    public SynonymsImport getSynonymsImport() {                 return m_synonymsImport;  }
    public void addSynonymsImport(SynonymsImport synonymsImport) {
    																	m_synonymsImport = synonymsImport;  }
    
    public boolean hasRoutinesImport() {                        return (null != getRoutinesImport());  }
    public RoutinesImport getRoutinesImport() {                 return m_routinesImport;  }
    public void addRoutinesImport(RoutinesImport routinesImport) {
    																	m_routinesImport = routinesImport;  }
    
    public boolean hasFunctionsImport() {                       return (null != getFunctionsImport());  }
    public FunctionsImport getFunctionsImport() {               return m_functionsImport;  }
    public void addFunctionsImport(FunctionsImport functionsImport) {
    																	m_functionsImport = functionsImport;  }
    
    public boolean hasProceduresImport() {                      return (null != getProceduresImport());  }
    public ProceduresImport getProceduresImport() {             return m_proceduresImport;  }
    public void addProceduresImport(ProceduresImport proceduresImport) {
    																	m_proceduresImport = proceduresImport;  }
    
    public boolean hasRoutineArgumentsImport() {                return (null != getRoutineArgumentsImport());  }
    public RoutineArgumentsImport getRoutineArgumentsImport() {
    																	return m_routineArgumentsImport;  }
    public void addRoutineArgumentsImport(RoutineArgumentsImport routineArgumentsImport) {
    																m_routineArgumentsImport = routineArgumentsImport;  }

    /**
     * The vendor types are only stored here; run copies them onto each delegate, so setting them
     * after run has no effect on imports that already ran.
     */
    public void setVendorType(Database.EVendorType vendorType) {        m_vendorType = vendorType;  }
	public void setRawVendorType(Database.EVendorType rawVendorType) {  m_rawVendorType = rawVendorType;  }

    /**
     * Stays null until getDatabaseImport is called; once set, the chain reports full and the
     * per-object imports below are ignored by run.
     */
    private DatabaseImport m_databaseExtraction;
	/**
	 * Each per-object field holds at most one import of its kind and is null when that kind is not
	 * registered.
	 */
	private TablesImport m_tablesImport;
	private ViewsImport m_viewsImport;
	private ColumnsImport m_columnsImport;
	private UniqueKeysImport m_uniqueKeysImport;
	private ForeignKeysImport m_foreignKeysImport;
	private IndexesImport m_indexesImport;
	private SynonymsImport m_synonymsImport;
	private RoutinesImport m_routinesImport;
	private ProceduresImport m_proceduresImport;
	private FunctionsImport m_functionsImport;
	private RoutineArgumentsImport m_routineArgumentsImport;
	/**
	 * Both vendor fields start as null and are handed unchanged to every import that run executes.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;

}
