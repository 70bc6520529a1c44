/*
 * Imports routine metadata by running the rules' extraction query and turning its rows into
 * routine elements sent to a handler. The main run stores the rules, handler and result set in
 * fields, then walks the rows. Each row goes first to an optional parent schema processor and then
 * to handleResultSetRecord. That method groups adjacent rows with the same name into one
 * RoutineElem and tells the handler once per routine. cancel closes the result set the last run
 * opened, and the second run overload draws its rules from general import rules.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionElement;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;

import com.ibm.cognos.internal.relmd.metadata._schema.RoutineElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.ParentSchemaReferenceProcessor;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineHandler;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutinesImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutinesImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;

/**
* 
* Retrieval of routines metadata
*/
public class RoutinesImportElem extends ExtractionElement 
							   implements VendorAccessResultSetHandler, 
							              I_ChildElementHandler,
							              RoutinesImport
{
	private RoutinesImportRules m_routinesImportRules = null;
	private RoutineHandler m_routineHandler = null;
	/**
	 * Routine built from the most recent name change; its name is compared with each row to decide
	 * whether a new routine starts.
	 */
	private RoutineElem m_routine = null;
	/**
	 * Kept in a field rather than a local so that cancel can close the result set of a run in
	 * progress.
	 */
	private VendorAccessResultSet m_resultSet = null;
		
	/**
	*  RoutinesImportElem
	*
	*/
	public RoutinesImportElem()
	{
		super(ImportMetadataFunction.EImportFunctionType.importRoutines);		
	}

	/**
	*  run
	* 
	* @param relmdConnection 
	* @param routinesImportRules 
	* @param objectSelections 
	* @param routineHandler 
	* @param parentCatalogSchemaHandler 
	* @return ImportSummary
	*
	*/	
	public ImportSummary run(VendorAccessConnection relmdConnection, 
							 RoutinesImportRules routinesImportRules,
							 MetadataObjectSelections objectSelections,
							 RoutineHandler routineHandler,
							 ParentCatalogSchemaHandler parentCatalogSchemaHandler)
	{
		m_resultSet = null;
		// Cleared so that a routine left from an earlier run cannot absorb the first row of this
		// run when both share a name.
		m_routine = null;
		m_routineHandler = routineHandler;
		m_routinesImportRules = routinesImportRules;
		
		VendorAccess m_extractionQuery = m_routinesImportRules.extractionQuery();
		
		ParentSchemaReferenceProcessor m_resultSetSchemaLocator = null;
		// The schema processor is built only when a parent handler is given. Each row reaches it
		// before handleResultSetRecord sees the same row.
		if (parentCatalogSchemaHandler != null) {
			
			// Passes this object as the child handler; handleParentObjectChanged here does
			// nothing.
			m_resultSetSchemaLocator = new ParentSchemaReferenceProcessor(m_routinesImportRules,
					                                                      parentCatalogSchemaHandler,
					                                                      this);
		}
		
		// Named after the runtime class, so a subclass reports under its own name.
		ExtractionSummary	summary = new ExtractionSummary(this.getClass().getName());	
		summary.start(); 
		
	
		m_resultSet = m_extractionQuery.run(relmdConnection, 
										   objectSelections,
										   m_routinesImportRules.objectSelectionsInclusionCollection());
			
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while (resultSetIterator.next()) {
			
		    VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
		
		    // Counts every row, including rows that only repeat the current routine's name, so the
		    // count can exceed the number of routines.
		    summary.incrementRowCount();
		    
		    if (m_resultSetSchemaLocator != null) {
		    	m_resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
		    }
		    
		    handleResultSetRecord(resultSetValueRetrieval);
		}
			
	    // close up things and we are done for now
		done();
		summary.stop();
	    return summary;
	}
	
	/**
	*  run
	* 
	* @param relmdConnection 
	* @param metadataImportRules 
	* @param objectSelections 
	* @param modelElementHandler 
	* @return ImportSummary
	*
	*/		
	public ImportSummary run(VendorAccessConnection relmdConnection, 
							 MetadataImportRules metadataImportRules,
							 MetadataObjectSelections objectSelections,
							 MetadataElementHandler modelElementHandler)
	{
		// The one handler fills both the RoutineHandler and ParentCatalogSchemaHandler roles. When
		// it is not null, the schema processor is always created.
		ImportSummary summary = run(relmdConnection, 
									metadataImportRules.routinesImportRules(),
									objectSelections, 
									modelElementHandler,
									modelElementHandler);
		return (summary);
	}

	// a new routine starts whenever the name in the record changes
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval)
	{
		int nameRecordIndex = m_routinesImportRules.nameRecordIndex();
		String routineName = resultSetValueRetrieval.stringValue(nameRecordIndex);			
		
		// Only adjacent rows are grouped. Names A, A, B yield two routines, while A, B, A yield
		// three, with A reported twice.
		if ((m_routine == null) || !(m_routine.objectName().equals(routineName))) {
			
			int invocationTypeRecordIndex = m_routinesImportRules.routineTypeRecordIndex();
			String invocationType = resultSetValueRetrieval.stringValue(invocationTypeRecordIndex);			
			
			// A type value starting with F or f makes a user-defined function. Any other value,
			// including an empty string, makes a stored procedure.
			if (invocationType.startsWith("F") || invocationType.startsWith("f")) {
				m_routine = new RoutineElem("userDefinedFunction", m_routinesImportRules, resultSetValueRetrieval);
				m_routineHandler.handleUserDefinedFunction(m_routine);
			}	
			else {
				m_routine = new RoutineElem("storedProcedure", m_routinesImportRules, resultSetValueRetrieval);
				m_routineHandler.handleStoredProcedure(m_routine);
			}
		}
	}
	
	/**
	 * Parent changes do not clear m_routine, so a routine with the same name under a new parent
	 * still merges with the previous one.
	 */
	public void handleParentObjectChanged() {}
		
	/**
	*  routinesImportRule
	* 
	* @return RoutinesImportRules
	*
	*/	
	public RoutinesImportRules routinesImportRule() { return m_routinesImportRules; }
	/**
	*  done
	* 
	* 
	*
	*/	
	public void done() {}

	/**
	*  cancel
	* 
	* 
	*
	*/	
	public void cancel() {
		// The null check covers cancel being called before any run has stored a result set.
		if (null != m_resultSet) m_resultSet.close();
	}

	public void setVendorType(Database.EVendorType vendorType) {}
	public void setRawVendorType(Database.EVendorType rawVendorType) {}

	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return null;
	}

	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		
	}

	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return null;
	}

	public void setQualifiedCatalogSchema(
			QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		
	}
}
