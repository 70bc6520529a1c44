/*
 * Keeps one selection choice for each kind of database object (catalogs, schemas, tables, views,
 * synonyms, procedures, functions and columns) and turns them into child XML elements. The
 * constructor gives every kind a fresh SelectedObjectChoice, and callers reach each choice through
 * its accessor. childElements later walks the choices in a fixed order and passes each one to
 * addElems. For each choice, addElems adds either the single "all objects" element or one element
 * per selected object, depending on which side of the choice is active.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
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
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ObjectSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SystemObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An XML element that holds the selections for each type of database object.
 */
public class SelectionsElem extends RelmdElement implements MetadataObjectSelections, SchemaSelectionsContainer, ObjectSelectionsContainer, SystemObjectSelections {
    
    /**
     * Each field pairs a per-object selection type with its "select all" type. Which of the two
     * ends up in the XML is read from choice() only when childElements runs.
     */
    private SelectionChoice<CatalogSelection, AllCatalogsSelection> m_catalogSelectionsChoice;
    private SelectionChoice<SchemaSelection, AllSchemasSelection> m_schemaSelectionsChoice;
    private SelectionChoice<TableSelection, AllTablesSelection> m_tableSelectionsChoice;
    private SelectionChoice<ViewSelection, AllViewsSelection> m_viewSelectionsChoice;
    private SelectionChoice<SynonymSelection, AllSynonymsSelection> m_synonymSelectionsChoice;
    private SelectionChoice<ProcedureSelection, AllProceduresSelection> m_procedureSelectionsChoice;
    private SelectionChoice<FunctionSelection, AllFunctionsSelection> m_functionSelectionsChoice;
    private SelectionChoice<ColumnSelection, AllColumnsSelection> m_columnSelectionsChoice;


    /**
     * All eight choices are created here, before any accessor can be reached, so the accessors
     * hand back live objects from the start.
     */
    public SelectionsElem(String elemName,XmlAttributeGroup attributeGroup) {
        super(elemName,attributeGroup);
        
        m_catalogSelectionsChoice = new SelectedObjectChoice<CatalogSelection, AllCatalogsSelection>();
        m_schemaSelectionsChoice = new SelectedObjectChoice<SchemaSelection, AllSchemasSelection>();
        
        m_tableSelectionsChoice = new SelectedObjectChoice<TableSelection, AllTablesSelection>();
        m_viewSelectionsChoice = new SelectedObjectChoice<ViewSelection, AllViewsSelection>();
        m_synonymSelectionsChoice = new SelectedObjectChoice<SynonymSelection, AllSynonymsSelection>();
        m_procedureSelectionsChoice = new SelectedObjectChoice<ProcedureSelection, AllProceduresSelection>();
        m_functionSelectionsChoice = new SelectedObjectChoice<FunctionSelection, AllFunctionsSelection>();
        
        m_columnSelectionsChoice = new SelectedObjectChoice<ColumnSelection, AllColumnsSelection>();
    }

    /**
     * Every accessor returns the same stored instance on each call. Changes made through it
     * therefore show up the next time childElements builds the XML.
     */
    @Override
    public SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections() {
        return m_catalogSelectionsChoice;
    }

    @Override
    public SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections() {
        return m_schemaSelectionsChoice;
    }

    @Override
    public SelectionChoice<TableSelection, AllTablesSelection> tableSelections() {
        return m_tableSelectionsChoice;
    }

    @Override
    public SelectionChoice<ViewSelection, AllViewsSelection> viewSelections() {
        return m_viewSelectionsChoice;
    }

    @Override
    public SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections() {
        return m_synonymSelectionsChoice;
    }

    @Override
    public SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections() {
        return m_procedureSelectionsChoice;
    }

    @Override
    public SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections() {
        return m_functionSelectionsChoice;
    }

    public SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections() {
        return m_columnSelectionsChoice;
    }

    /**
     * A new list is built on each call. Its order is fixed by the calls below: catalogs, schemas,
     * tables, views, functions, synonyms, procedures, then columns. For example, with tables set
     * to "all" and two views selected, the list holds the all-tables element followed by the two
     * view elements.
     */
    @Override
    public Collection<? extends XmlElement> childElements() {
        
        Collection<XmlElement> childXmlElements = new ArrayList<XmlElement>();
        
        if (null != m_catalogSelectionsChoice) {
            addElems(catalogSelections(),childXmlElements);
        }
        if (null != m_schemaSelectionsChoice) {
            addElems(schemaSelections(),childXmlElements);
        }
        
        // These calls pass through the accessors without a guard of their own; addElems checks for
        // a null choice itself.
        addElems(tableSelections(),childXmlElements);
        addElems(viewSelections(),childXmlElements);
        // Functions are emitted before synonyms and procedures, which is not the field order.
        // Changing the call order changes the order of children in the output.
        addElems(functionSelections(),childXmlElements);
        addElems(synonymSelections(),childXmlElements);
        addElems(procedureSelections(),childXmlElements);
        addElems(columnSelections(),childXmlElements);

        return childXmlElements;
    }
    
    /**
     * Appends to the caller's list rather than returning one. A null choice adds nothing.
     */
    private void addElems(SelectionChoice<? extends SelectedObject,? extends SelectedAllObjects> selectedObjectsChoice,Collection<XmlElement> childXmlElements) {
        
        if (null != selectedObjectsChoice) {
            
            // A null value from choice() would make the switch below throw NullPointerException.
            // Any value other than all or selected matches no case and adds nothing.
            SelectionChoice.EChoice choice = selectedObjectsChoice.choice();
            switch(choice) {
            case all:
                // The "all" case adds exactly one element, however many objects of that kind
                // exist.
                SelectedAllObjects allObjectsSelection = selectedObjectsChoice.allObjectsSelection();
                XmlElement asXml = allObjectsSelection.asXml();
                childXmlElements.add(asXml);
                break;

            case selected:
                // The "selected" case adds one element per member, in the set's iteration order.
                // An empty set adds nothing.
                ReferenceableSet<? extends SelectedObject> selectedObjects = selectedObjectsChoice.selectedObjects();
                for (SelectedObject selectable : selectedObjects) {
                    XmlElement asXml2 = selectable.asXml();
                    childXmlElements.add(asXml2);
                }
                break;
            }
            
        }
    }

}
