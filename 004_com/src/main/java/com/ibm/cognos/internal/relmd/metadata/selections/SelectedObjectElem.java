/*
 * Serves as one XML element type for every selectable database object, from catalog and schema
 * down to column. Each instance carries seven child choices, one for each nested object kind, and
 * all of them start empty whichever constructor is used. The instance's attributes hold its name
 * and its import flags. The import flags are read back with defaults and written as "true" or
 * "false" strings. childElements emits the child choices in a fixed order for XML output.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllColumnsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SystemObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;

import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.Element;

/**
 * Because this one class implements every selection interface, a single instance can stand in as a
 * schema, table, column or any other selection, and the kind is fixed only by the element name it
 * is given.
 */
public class SelectedObjectElem extends RelmdElement implements SchemaSelection, TableSelection, ViewSelection, SynonymSelection, ProcedureSelection, FunctionSelection, ColumnSelection, CatalogSelection {

	/**
	 * Each field is one choice between an all selection and a set of selected objects; the choices
	 * that apply depend on which kind of object this element stands for.
	 */
	private SelectedObjectChoice<SchemaSelection, AllSchemasSelection>         		m_schemaSelections;
	private SelectedObjectChoice<TableSelection, AllTablesSelection>				 	m_tableSelections;
	private SelectedObjectChoice<ViewSelection, AllViewsSelection>				 		m_viewSelections;
	private SelectedObjectChoice<SynonymSelection, AllSynonymsSelection>				 	m_synonymSelections;
	private SelectedObjectChoice<ProcedureSelection, AllProceduresSelection>			 	m_proceduresSelections;
	private SelectedObjectChoice<FunctionSelection, AllFunctionsSelection>				m_functionSelections;
	private SelectedObjectChoice<ColumnSelection, AllColumnsSelection> 	m_ColumnSelections;
	/**
	 * Null until setSystemObjectSelections is called; hasSystemObjectSelections reports whether it
	 * has been set.
	 */
	private SystemObjectSelections		m_systemObjectSelections;

	public SelectedObjectElem(String elemName, String objectName) {
		super(elemName, new RelmdAttributeGroup());
		
		// objectName() reads this attribute back, so both must use the same "name" key.
		super.addAttribute("name", objectName);

		m_schemaSelections    = new SelectedObjectChoice<SchemaSelection,   AllSchemasSelection>();
		m_tableSelections     = new SelectedObjectChoice<TableSelection,    AllTablesSelection>();
		m_viewSelections      = new SelectedObjectChoice<ViewSelection,     AllViewsSelection>();
		m_synonymSelections   = new SelectedObjectChoice<SynonymSelection,  AllSynonymsSelection>();
		m_proceduresSelections = new SelectedObjectChoice<ProcedureSelection, AllProceduresSelection>();
		m_functionSelections  = new SelectedObjectChoice<FunctionSelection, AllFunctionsSelection>();
		m_ColumnSelections    = new SelectedObjectChoice<ColumnSelection,   AllColumnsSelection>();	
	}

	public SelectedObjectElem(String elemName, XmlAttributeGroup attributeGroup) {
		// The name, if any, comes from the given group, for example the attributes copied from a
		// DOM element.
		super(elemName, attributeGroup);

		m_schemaSelections    = new SelectedObjectChoice<SchemaSelection,   AllSchemasSelection>();
		m_tableSelections     = new SelectedObjectChoice<TableSelection,    AllTablesSelection>();
		m_viewSelections      = new SelectedObjectChoice<ViewSelection,     AllViewsSelection>();
		m_synonymSelections   = new SelectedObjectChoice<SynonymSelection,  AllSynonymsSelection>();
		m_proceduresSelections = new SelectedObjectChoice<ProcedureSelection, AllProceduresSelection>();
		m_functionSelections  = new SelectedObjectChoice<FunctionSelection, AllFunctionsSelection>();
		m_ColumnSelections    = new SelectedObjectChoice<ColumnSelection,   AllColumnsSelection>();	
	}

	/**
	 * Takes the element's name and attributes; the child choices start empty, as with the other
	 * constructors.
	 */
	public SelectedObjectElem(Element elem) {
		super( elem );

		m_schemaSelections    = new SelectedObjectChoice<SchemaSelection,   AllSchemasSelection>();
		m_tableSelections     = new SelectedObjectChoice<TableSelection,    AllTablesSelection>();
		m_viewSelections      = new SelectedObjectChoice<ViewSelection,     AllViewsSelection>();
		m_synonymSelections   = new SelectedObjectChoice<SynonymSelection,  AllSynonymsSelection>();
		m_proceduresSelections = new SelectedObjectChoice<ProcedureSelection, AllProceduresSelection>();
		m_functionSelections  = new SelectedObjectChoice<FunctionSelection, AllFunctionsSelection>();
		m_ColumnSelections    = new SelectedObjectChoice<ColumnSelection,   AllColumnsSelection>();	
	}

	@Override
	public String objectName() {
		// Null when the element has no name attribute.
		return attributeValue("name");
	}

	@Override
	public SelectionChoice<TableSelection, AllTablesSelection> tableSelections() {
		return m_tableSelections;
	}

	@Override
	public SelectionChoice<ViewSelection, AllViewsSelection> viewSelections() {
		return m_viewSelections;
	}

	@Override
	public SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections() {
		return m_synonymSelections;
	}

	@Override
	public SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections() {
		return m_proceduresSelections;
	}

	@Override
	public SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections() {
		return m_functionSelections;
	}

	@Override
	public SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections() {
		return m_ColumnSelections;
	}

	/**
	 * Concatenates the children in a fixed order: schemas, tables, views, synonyms, procedures,
	 * functions, columns. Each choice contributes its all element or its selected elements.
	 * m_systemObjectSelections is not part of this list.
	 */
	@Override
	public Collection<? extends XmlElement> childElements() {
		Collection<XmlElement>	 	  childXmlElements = new ArrayList<XmlElement>();

		childXmlElements.addAll( m_schemaSelections.elements() );
		childXmlElements.addAll( m_tableSelections.elements() );
		childXmlElements.addAll( m_viewSelections.elements() );
		childXmlElements.addAll( m_synonymSelections.elements() );
		childXmlElements.addAll( m_proceduresSelections.elements() );
		childXmlElements.addAll( m_functionSelections.elements() );
		childXmlElements.addAll( m_ColumnSelections.elements() );
		return childXmlElements;
	}

	@Override
	public SystemObjectSelections systemObjectSelections() {
		return m_systemObjectSelections;
	}

	@Override
	public SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections() {
		return m_schemaSelections;
	}

	@Override
	public boolean hasSystemObjectSelections() {
	    return null != m_systemObjectSelections;
	}

	@Override
	public void setSystemObjectSelections( SystemObjectSelections systemObjectSelections ) {
		m_systemObjectSelections = systemObjectSelections;
	}
	
	@Deprecated
	// use objectName() instead
	public String getObjectName() {
	    return objectName();
	}

	@Override
	public boolean bImportColumns() {
		// Columns are imported unless the attribute is exactly "false". A missing attribute or
		// "FALSE" both give true, because the comparison is case-sensitive.
		String importColumns = attributeValue("importColumns");
		if (importColumns != null && importColumns.equals("false")){
			return false;
		}
		return true;
	}

	
	
	@Override
	public boolean bImportPrimaryKeys() {
		// Defaults to true the same way: only the exact string "false" turns primary key import
		// off.
		String importPrimaryKeys = attributeValue("importPrimaryKeys");
		if (importPrimaryKeys != null && importPrimaryKeys.equals("false")){
			return false;
		}
		return true;
	}

	@Override
	public boolean bImportForeignKeys() {
		// Defaults to true the same way: only the exact string "false" turns foreign key import
		// off.
		String importForeignKeys = attributeValue("importForeignKeys");
		if (importForeignKeys != null && importForeignKeys.equals("false")){
			return false;
		}
		return true;
	}
	
	@Override
	public boolean bImportIndexes() {
		// Defaults to true the same way: only the exact string "false" turns index import off.
		String importIndexes = attributeValue("importIndexes");
		if (importIndexes != null && importIndexes.equals("false")){
			return false;
		}
		return true;
	}
	
	@Override
	public boolean bImportForeignKeysUsingGenericMethod() {
		// This flag has the opposite default. It is false unless the attribute is exactly "true",
		// so a missing attribute or "TRUE" both give false.
		String importForeignKeysUsingGenericMethod = attributeValue("importForeignKeysUsingGenericMethod");
		if (importForeignKeysUsingGenericMethod != null && importForeignKeysUsingGenericMethod.equals("true")){
			return true;
		}
		return false;
	}

	@Override
	public void setImportColumns(boolean value) {
		// Writes the literal strings the getters compare against, so a value that is set always
		// reads back unchanged.
		if (value == false) {
			this.addAttribute("importColumns", "false");
		} else {
			this.addAttribute("importColumns", "true");
		}

	}

	@Override
	public void setImportPrimaryKeys(boolean value) {
		if (value == false) {
			this.addAttribute("importPrimaryKeys", "false");
		} else {
			this.addAttribute("importPrimaryKeys", "true");
		}
	}

	@Override
	public void setImportForeignKeys(boolean value) {
		if (value == false) {
			this.addAttribute("importForeignKeys", "false");
		} else {
			this.addAttribute("importForeignKeys", "true");
		}
	}
	
	@Override
	public void setImportIndexes(boolean value) {
		// Writing "false" is the only way to make bImportIndexes return false; writing "true"
		// matches the default when the attribute is absent.
		if (value == false) {
			this.addAttribute("importIndexes", "false");
		} else {
			this.addAttribute("importIndexes", "true");
		}
	}

	@Override
	public void setImportForeignKeysUsingGenericMethod(boolean value) {
		// "true" is the only value that makes bImportForeignKeysUsingGenericMethod return true.
		if (value == false) {
			this.addAttribute("importForeignKeysUsingGenericMethod", "false");
		} else {
			this.addAttribute("importForeignKeysUsingGenericMethod", "true");
		}
	}
}
