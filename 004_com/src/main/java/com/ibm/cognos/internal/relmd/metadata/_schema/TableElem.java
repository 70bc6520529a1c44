/*
 * Holds the metadata of one database table: its columns, input parameters, unique keys, foreign
 * keys and indexes, each in its own container that every constructor creates empty. Callers fill
 * the containers through the accessors, which return them directly, and childMetadataElements
 * flattens them into one child list in a fixed order. The constructors differ only in how the
 * inherited element is set up: from an XML tag and attributes, from one row of vendor import
 * results, or from an explicit description and name.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class TableElem  extends ModelElement implements Table {

	private ReferenceableSetElem<Column> m_columns; 
	private ReferenceableSetElem<TableParameter> m_tableParameters; 
	private ReferenceableSetElem<UniqueKey> m_uniqueKeys;
	/**
	 * A hash set, so a foreign key equal to one already held is not added twice, and its iteration
	 * order, which childMetadataElements passes on, follows the set rather than insertion order.
	 */
	private Set<ForeignKey> m_foreignKeys;
	private ArrayList<Index> m_indexes;

	/**
	 * Takes the tag as given, so an element built here need not use TAGNAME_table.
	 */
	public TableElem(String tagName, XmlAttributeGroup attributes) {
		super(tagName, attributes);
		m_columns = new ReferenceableSetElem<Column>();
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();
		m_foreignKeys = new HashSet<ForeignKey>();
		m_indexes = new ArrayList<Index>();
	}
	
	/**
	 * Reads the description and the name as strings from the current result row, at the record
	 * indexes the rules supply, and passes them to ModelElement description first.
	 */
	public TableElem (TablesImportRules tablesRules, VendorAccessResultSetValues resultSetValueRetrieval) { 
		super(TAGNAME_table,
			  resultSetValueRetrieval.stringValue(tablesRules.descriptionRecordIndex()),
			  resultSetValueRetrieval.stringValue(tablesRules.nameRecordIndex()),
			  		true);  // table nodes must have a name.
		m_columns = new ReferenceableSetElem<Column>();	
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();		
		m_foreignKeys = new HashSet<ForeignKey>();		
		m_indexes = new ArrayList<Index>();		
	}

	
	public TableElem(String elemName, String objectDescription, String objectName, boolean bMandatoryName ) {
		super(elemName, objectDescription, objectName, bMandatoryName);	
		m_columns = new ReferenceableSetElem<Column>();	
		m_tableParameters = new ReferenceableSetElem<TableParameter>();
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();		
		m_foreignKeys = new HashSet<ForeignKey>();		
		m_indexes = new ArrayList<Index>();		
	}	
	
	/**
	 * bMandatoryName goes to ModelElement unchanged, while the import constructor always passes
	 * true.
	 */
	public TableElem(String objectDescription, String objectName, boolean bMandatoryName) {
		super(TAGNAME_table, objectDescription, objectName, bMandatoryName);	
		m_columns = new ReferenceableSetElem<Column>();	
		m_tableParameters = new ReferenceableSetElem<TableParameter>();				
		m_uniqueKeys = new ReferenceableSetElem<UniqueKey>();		
		m_foreignKeys = new HashSet<ForeignKey>();		
		m_indexes = new ArrayList<Index>();		
	}	
	
	
	public ReferenceableSet<Column> columnsSet() {
		return m_columns;
	}
	
	
	public ReferenceableSet<TableParameter> tableParametersSet(){
		return m_tableParameters;
	}
	
	public ReferenceableSet<UniqueKey> uniqueKeysSet() {
		return m_uniqueKeys;
	}
	
	public Collection<ForeignKey> foreignKeysCollection () {
		return m_foreignKeys;
	}
	
	public Collection<Index> indexesCollection() {
		return m_indexes;
	}
	
	/**
	 * Builds a new list on each call, so changing it leaves the table's containers untouched. The
	 * order is columns, input parameters, unique keys, foreign keys, then indexes; for example 3
	 * columns and 1 index give a list of 4 with the index last, and a table with all containers
	 * empty yields an empty list.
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
		// Each deprecated getter delegates to its current accessor and returns the same container.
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
	public final static String TAGNAME_table = "table";
}
