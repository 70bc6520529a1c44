/*
 * Holds the metadata of one database view with the same five containers as a table: columns, input
 * parameters, unique keys, foreign keys and indexes, each created empty by every constructor.
 * Accessors return the containers themselves for callers to fill, and childMetadataElements
 * flattens them into one child list. A view can be built from an XML tag and attributes, from one
 * import result row, or from an explicit description and name.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class ViewElem extends ModelElement implements View {

	private ReferenceableSetElem<Column> m_columns; 
	private ReferenceableSetElem<TableParameter> m_tableParameters; 
	private ReferenceableSetElem<UniqueKey> m_uniqueKeys;
	/**
	 * An array list, so foreign keys keep their insertion order and a repeated key is kept, unlike
	 * the set used for tables.
	 */
	private ArrayList<ForeignKey> m_foreignKeys;
	private ArrayList<Index> m_indexes;

	public ViewElem(String tagName, XmlAttributeGroup attributes) {
		super(tagName, attributes);
		m_columns = new ReferenceableSetElem<Column>();
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();
		m_foreignKeys = new ArrayList<ForeignKey>();
		m_indexes = new ArrayList<Index>();
	}
		
	/**
	 * Reads the description and the name as strings from the current result row at the indexes the
	 * view import rules give; the name is passed as mandatory.
	 */
	public ViewElem (ViewsImportRules tablesRules, VendorAccessResultSetValues resultSetValueRetrieval) { 
		super(TAGNAME_view,
			  resultSetValueRetrieval.stringValue(tablesRules.descriptionRecordIndex()),
			  resultSetValueRetrieval.stringValue(tablesRules.nameRecordIndex()),
			  		true);  // view nodes must have a name.
		m_columns = new ReferenceableSetElem<Column>();	
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();		
		m_foreignKeys = new ArrayList<ForeignKey>();		
		m_indexes = new ArrayList<Index>();		
	}

	
	/**
	 * bMandatoryName goes to ModelElement unchanged, while the import constructor always passes
	 * true.
	 */
	public ViewElem(String description, String viewName, boolean bMandatoryName) {
		super(TAGNAME_view, description, viewName, bMandatoryName);
		
		//initialize my containers 
		m_columns = new ReferenceableSetElem<Column>();
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();		
		m_foreignKeys = new ArrayList<ForeignKey>();		
		m_indexes = new ArrayList<Index>();				
	}
	
	public ReferenceableSet<Column> columnsSet(){
		return m_columns;
	}
	
	public ReferenceableSet<UniqueKey> uniqueKeysSet(){
		return m_uniqueKeys;
	}
			
	public Collection<ForeignKey>  foreignKeysCollection() { 
		return m_foreignKeys;
	}
	
	public  Collection<Index> indexesCollection() {
		return m_indexes;
	}

	/**
	 * Builds a new list on each call in the order columns, input parameters, unique keys, foreign
	 * keys, indexes; for example 2 columns and 1 unique key give column, column, unique key. Empty
	 * containers add nothing.
	 */
	protected Collection<MetadataElement> childMetadataElements() {
		ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();
		//1) add all columns
		ReferenceableSet<Column> columnsSet = columnsSet();
		childElems.addAll(columnsSet);
		ReferenceableSet<TableParameter> tableParametersSet = tableParametersSet();
		childElems.addAll(tableParametersSet);

		//2) add all unique keys
		ReferenceableSet<UniqueKey> uniqueKeysSet = uniqueKeysSet();
		childElems.addAll(uniqueKeysSet);

		//3) add all foreign keys
		Collection<ForeignKey> foreignKeysCollection = foreignKeysCollection();
		childElems.addAll(foreignKeysCollection);
		
		//4) add all indexes
		Collection<Index> indexesCollection = indexesCollection();
		childElems.addAll(indexesCollection);
		return childElems;
	}



	/************************************************
	 * 
	 * Deprecated public members 
	 *
	 */
	@Deprecated
	public ReferenceableSet<Column> getColumns() {
		// The deprecated getters delegate to the current accessors and return the same containers.
		return columnsSet();
	}
	
	@Deprecated
	public ReferenceableSet<UniqueKey> getUniqueKeyCollection() {
		return uniqueKeysSet();
	}
	@Deprecated
	public Collection<ForeignKey> getForeignKeyCollection () {
		return foreignKeysCollection();
	}
	
	@Deprecated
	public Collection<Index> getIndexCollection() {
		return indexesCollection();
	}
	
	/**
	 * Element tag used by the constructors that take no tag name.
	 */
	public final static String TAGNAME_view = "view";

	/**
	 * Returns the parameter container itself, which childMetadataElements lists right after the
	 * columns.
	 */
	public ReferenceableSet<TableParameter> tableParametersSet() {
		return m_tableParameters;
	}
}
