/*
 * Holds the selection for one kind of object: either a single "all objects" selection or a set of
 * individually selected objects. choice() reports all whenever the all selection is non-null.
 * elements() turns whichever side is active into XML elements.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import com.ibm.cognos.internal.relmd.metadata._schema.ReferenceableSetElem;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;

import java.util.ArrayList;
import java.util.Collection;

public class SelectedObjectChoice<T1 extends SelectedObject, T2 extends SelectedAllObjects> implements SelectionChoice<T1, T2> {
	private T2 m_allObjectsSelections;
	private ReferenceableSet<T1> m_objects;
	
	public SelectedObjectChoice(){
		super();
		m_allObjectsSelections = null;
		m_objects = new ReferenceableSetElem<T1>();
	}

	@Override
	public EChoice choice() {
		// Only the all selection decides the result, so an empty selected set still reports
		// selected.
		return null == m_allObjectsSelections ? EChoice.selected : EChoice.all;
	}

	@Override
	public T2 allObjectsSelection() {
		return m_allObjectsSelections;
	}

	@Override
	public ReferenceableSet<T1> selectedObjects() {
		return m_objects;
	}

	@Override
	public void setAll(T2 allObjectsSelection) {
		m_allObjectsSelections = allObjectsSelection;
		// Choosing all discards the selected set, so selectedObjects() returns null from then on
		// until setSelected supplies a new set.
		m_objects = null;
	}
	
	public Collection<? extends XmlElement> elements(){
		ArrayList<XmlElement> elems = new ArrayList<XmlElement>();
		
		if(null != m_allObjectsSelections){
			elems.add( m_allObjectsSelections.asXml() );
		}else{
			// Elements follow the set's iteration order, one per selected object.
			for (T1 object : m_objects) {
				elems.add( object.asXml() );
			}
		}
		return elems;
	}

	@Override
	public void setSelected(ReferenceableSet<T1> selectedObjects) {
		// The all selection is left in place, so once setAll has run, choice() still reports all
		// and elements() still emits only the all element.
		m_objects = selectedObjects;
	}
	
	
}
