/*
 * Reads a dom4j element of database object selections and rebuilds it as an in-memory selection
 * tree, then serves the MetadataObjectSelections interface by passing each call on to that tree.
 * The constructor walks the root's children. Catalog elements go into the tree's catalog choice,
 * and every other child is handed to processSchemaSelectionsElem with the root tree as container.
 * processSchemaSelectionsElem does the same for schemas: it descends into each schema for tables,
 * views, synonyms, procedures and functions, and into tables, views and synonyms for columns.
 * attributeGroup copies each DOM element's attributes as the walk goes, and element names not
 * matched at a level are skipped.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllColumnsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ObjectSelectionsDomFactory implements MetadataObjectSelections {

	/**
	 * Separator that attributeGroup looks for when cutting a prefix off an attribute name.
	 */
	private static final String	XMLSEPARATOR_COLON		= ":";
	/**
	 * The tree is built once, in the constructor. toString, catalogSelections, schemaSelections
	 * and asXml all read from it.
	 */
	private MetadataObjectSelections	m_objectSelections;

	public ObjectSelectionsDomFactory(Element databaseObjectSelectionsElem) {
		super();
		// The root is created with an empty attribute group, so attributes on the passed element
		// itself are not copied; only its children are read.
		m_objectSelections = new SelectionsElem("metadataObjectSelections", new RelmdAttributeGroup());
		
		Iterator<Element> elementIterator = databaseObjectSelectionsElem.elementIterator();
		while(elementIterator.hasNext()){
			Element databaseObjectSelectionsChildElem = elementIterator.next();
			String childElemName = databaseObjectSelectionsChildElem.getName();
			// Attributes are copied for every child before its name is checked, including children
			// that end up ignored.
			XmlAttributeGroup childElemAttributes = attributeGroup(databaseObjectSelectionsChildElem);	
			
			// An allCatalogsSelection child sets the all variant of the root's catalog choice
			// instead of adding a catalog to the selected set.
			if("allCatalogsSelection".equals( childElemName )){
				AllCatalogsSelection allCatalogsSelection = new AllSelectionsElem(childElemName, childElemAttributes);
				SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelectionsChoice = m_objectSelections.catalogSelections();
				catalogSelectionsChoice.setAll( allCatalogsSelection );
			}else if("catalogSelection".equals( childElemName )){
				// The catalog keeps the child's attributes (for example its name) and is added to
				// the root's selected catalogs before its own children are read.
				CatalogSelection selectedCatalog = new SelectedObjectElem(childElemName, childElemAttributes);
				SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelectionsChoice = m_objectSelections.catalogSelections();
				catalogSelectionsChoice.selectedObjects().add( selectedCatalog );
				
				// Each child of a catalog is processed on its own with the catalog as container,
				// so a catalog can carry an allSchemasSelection or several schemaSelection
				// elements.
				Iterator<Element> catalogChildElemIter = databaseObjectSelectionsChildElem.elementIterator();
				while(catalogChildElemIter.hasNext()){
					Element catalogSelectionChildElem = catalogChildElemIter.next();
					processSchemaSelectionsElem(selectedCatalog, catalogSelectionChildElem);
				}
			}else { // not catalog object
				// Schemas written directly under the root, with no catalog around them, go into
				// the root's own schema choice. For example, a schemaSelection child of the root
				// is added to m_objectSelections.schemaSelections().
				processSchemaSelectionsElem( m_objectSelections, databaseObjectSelectionsChildElem);
			}
		}

	}
	
	
	/**
	 * Handles a single element under a schema container. Only allSchemasSelection and
	 * schemaSelection do anything; any other name falls through both branches and leaves the
	 * container unchanged.
	 */
	private void processSchemaSelectionsElem(SchemaSelectionsContainer schemaSelectionsContainer, Element schemaSelectionsElem){

		// The choice is fetched before the name is checked, so it is read even for elements that
		// are then ignored.
		SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelectionsChoice = schemaSelectionsContainer.schemaSelections();
		
		String childElemName = schemaSelectionsElem.getName();
		XmlAttributeGroup schemaSelectionsElemAttributes = attributeGroup(schemaSelectionsElem);					
		
		if("allSchemasSelection".equals( childElemName )){
			AllSchemasSelection allSchemasSelection = new AllSelectionsElem(childElemName, schemaSelectionsElemAttributes);
			schemaSelectionsChoice.setAll( allSchemasSelection );
		}else if("schemaSelection".equals( childElemName )){
			SchemaSelection selectedSchema = new SelectedObjectElem(childElemName, schemaSelectionsElemAttributes);
			schemaSelectionsChoice.selectedObjects().add( selectedSchema );								
			
			// Every child of a selected schema is matched against the five object kinds in turn; a
			// name that matches none of them is dropped.
			Iterator<Element> schemaSelectionChildElemIter = schemaSelectionsElem.elementIterator();
			while(schemaSelectionChildElemIter.hasNext()){
				SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects> choice = null;
				Element schemaSelectionChildElem = schemaSelectionChildElemIter.next();
				String schemaSelectionChildElemName = schemaSelectionChildElem.getName();
				// Both an all variant and a selected variant are built for every child before its
				// kind is known, and at most one of them is attached. The all variant gets a fresh
				// empty attribute group, so attributes on an allTablesSelection and similar
				// elements are not carried over.
				AllSelectionsElem allSelectionsElem = new AllSelectionsElem(schemaSelectionChildElemName, new RelmdAttributeGroup());					
				// The selected variant copies the child's attributes, so a tableSelection name="T"
				// becomes a SelectedObjectElem whose objectName() is T.
				SelectedObjectElem selectedObjectElem = new SelectedObjectElem(schemaSelectionChildElemName, attributeGroup(schemaSelectionChildElem));
				
				if("allTablesSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<TableSelection, AllTablesSelection> tableSelections = selectedSchema.tableSelections();
					choice = tableSelections;
					tableSelections.setAll( allSelectionsElem );
				}else if("tableSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<TableSelection, AllTablesSelection> tableSelections = selectedSchema.tableSelections();
					choice = tableSelections;
					tableSelections.selectedObjects().add( selectedObjectElem );
					
					// Only columnSelection children of a table are read. Each one is added to the
					// table's own column choice, and other child names are skipped.
					Iterator<Element> tableSelectionChildElemIter = schemaSelectionChildElem.elementIterator();
					while(tableSelectionChildElemIter.hasNext()){
						Element tableSelectionChildElem = tableSelectionChildElemIter.next();
						String tableSelectionChildElemName = tableSelectionChildElem.getName();
						// A column element is built for every child of the table, but it is
						// attached only when the name check below succeeds.
						SelectedObjectElem selectedColumnElem = new SelectedObjectElem(tableSelectionChildElemName, attributeGroup(tableSelectionChildElem));
						
						if("columnSelection".equals( tableSelectionChildElemName )){
							SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections = selectedObjectElem.columnSelections();
							columnSelections.selectedObjects().add( selectedColumnElem );
						}
					}					
				}else if("allViewsSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<ViewSelection, AllViewsSelection> viewSelections = selectedSchema.viewSelections();
					choice = viewSelections;
					viewSelections.setAll( allSelectionsElem );
				}else if("viewSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<ViewSelection, AllViewsSelection> viewSelections = selectedSchema.viewSelections();
					choice = viewSelections;
					viewSelections.selectedObjects().add( selectedObjectElem );
					
					// Views read their columns the same way tables do, into the view element's own
					// column choice.
					Iterator<Element> viewSelectionChildElemIter = schemaSelectionChildElem.elementIterator();
					while(viewSelectionChildElemIter.hasNext()){
						Element viewSelectionChildElem = viewSelectionChildElemIter.next();
						String viewSelectionChildElemName = viewSelectionChildElem.getName();
						SelectedObjectElem selectedColumnElem = new SelectedObjectElem(viewSelectionChildElemName, attributeGroup(viewSelectionChildElem));
						
						if("columnSelection".equals( viewSelectionChildElemName )){
							SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections = selectedObjectElem.columnSelections();
							columnSelections.selectedObjects().add( selectedColumnElem );
						}
					}										
				}else if("allSynonymsSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = selectedSchema.synonymSelections();
					choice = synonymSelections;
					synonymSelections.setAll( allSelectionsElem );
				}else if("synonymSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = selectedSchema.synonymSelections();
					choice = synonymSelections;
					synonymSelections.selectedObjects().add( selectedObjectElem );
					
					// Synonyms read their columns the same way tables do, into the synonym
					// element's own column choice.
					Iterator<Element> synonymSelectionChildElemIter = schemaSelectionChildElem.elementIterator();
					while(synonymSelectionChildElemIter.hasNext()){
						Element synonymSelectionChildElem = synonymSelectionChildElemIter.next();
						String synonymSelectionChildElemName = synonymSelectionChildElem.getName();
						SelectedObjectElem selectedColumnElem = new SelectedObjectElem(synonymSelectionChildElemName, attributeGroup(synonymSelectionChildElem));
						
						if("columnSelection".equals( synonymSelectionChildElemName )){
							SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections = selectedObjectElem.columnSelections();
							columnSelections.selectedObjects().add( selectedColumnElem );
						}
					}
				}else if("allProceduresSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = selectedSchema.procedureSelections();
					choice = procedureSelections;
					procedureSelections.setAll( allSelectionsElem );
				}else if("procedureSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = selectedSchema.procedureSelections();
					choice = procedureSelections;
					procedureSelections.selectedObjects().add( selectedObjectElem );
				}else if("allFunctionsSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = selectedSchema.functionSelections();
					choice = functionSelections;
					functionSelections.setAll( allSelectionsElem );
				}else if("functionSelection".equals( schemaSelectionChildElemName )){
					SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = selectedSchema.functionSelections();
					choice = functionSelections;
					functionSelections.selectedObjects().add( selectedObjectElem );
				}							
			}									
		}
	}
	
	@Override
	public String toString() {
		return m_objectSelections.toString();
	}

	/**
	 * Builds an attribute group from an element, cutting off the part up to the first colon only
	 * when that colon is not the first character. For example, "x:name" becomes "name", ":name"
	 * stays as it is, and "name" has no colon and is kept. Values are copied unchanged, in the
	 * order dom4j iterates the attributes.
	 */
	private XmlAttributeGroup attributeGroup(Element element) {
		RelmdAttributeGroup attributeGroup = new RelmdAttributeGroup();
		
		Iterator<Attribute> attributeIter = element.attributeIterator();
		while(attributeIter.hasNext()){
			Attribute attribute = attributeIter.next();
			String qName = attribute.getName();
			int colonPos = qName.indexOf(XMLSEPARATOR_COLON);
			if( colonPos > 0 ){
				qName = qName.substring( colonPos + 1 );
			}
			XmlAttribute relmdAttribute = new RelmdAttribute(qName, attribute.getValue());
			attributeGroup.add(relmdAttribute);			
		}
		return attributeGroup;
	}

	/**
	 * Returns the catalog choice filled in by the constructor.
	 */
	@Override
	public SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections() {
		return m_objectSelections.catalogSelections();
	}

	/**
	 * Returns the schema choice filled in by the constructor for schemas that sit directly under
	 * the root.
	 */
	@Override
	public SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections() {
		return m_objectSelections.schemaSelections();
	}

	/**
	 * XML output comes from the rebuilt tree, not from the DOM element that was passed in.
	 */
	@Override
	public XmlElement asXml() {
		return m_objectSelections.asXml();
	}

}
