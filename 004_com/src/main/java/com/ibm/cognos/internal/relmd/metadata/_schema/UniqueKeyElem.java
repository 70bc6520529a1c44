/*
 * Represents one unique key as a model element whose only children are its column references, kept
 * in one list that every constructor starts empty. It can be built from an import result row, from
 * an explicit description and name, or from XML attributes; the first two pass the name to
 * ModelElement as mandatory.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.UniqueKeyColumnRef;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueKeyElem extends ModelElement implements UniqueKey {

	public UniqueKeyElem(UniqueKeysImportRules uniqueKeysRules, 
			 VendorAccessResultSetValues resultSetValueRetrieval) {
		// The description is read at the rules' index, but the name is read from fixed result
		// column 6 rather than from a rules index.
		super(TAGNAME, 
		resultSetValueRetrieval.stringValue(uniqueKeysRules.descriptionRecordIndex()), 
											resultSetValueRetrieval.stringValue(6)  // accept the name
											, true);		// always specify the name 		
		m_uniqueKeyColumnRefCollection = new ArrayList<UniqueKeyColumnRef>();		
	}
	public UniqueKeyElem(UniqueKeysImportRules uniqueKeysRules, String strDescription, String strName) {
		super(TAGNAME, 
				strDescription, 
				strName
				, true);		// always specify the name 		
		m_uniqueKeyColumnRefCollection = new ArrayList<UniqueKeyColumnRef>();
		
	}

	public UniqueKeyElem(XmlAttributeGroup attrs) {
		super(TAGNAME, attrs);
		m_uniqueKeyColumnRefCollection = new ArrayList<UniqueKeyColumnRef>();
	}


	
	/**
	 * Returns the list itself, so references added through it appear in childMetadataElements; the
	 * same list is also reachable through the public field.
	 */
	public Collection<UniqueKeyColumnRef>  uniqueKeyColumnRefsCollection() {
		return m_uniqueKeyColumnRefCollection;
	}


	protected Collection<MetadataElement> childMetadataElements() {
		ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();
		// 1) add all definitions 
		Collection<UniqueKeyColumnRef> uniqueKeyColumnRefsCollection = uniqueKeyColumnRefsCollection();
		childElems.addAll(uniqueKeyColumnRefsCollection);
		return childElems;
	}
	
	String m_keyName;
	public ArrayList<UniqueKeyColumnRef> m_uniqueKeyColumnRefCollection = new ArrayList<UniqueKeyColumnRef>();

	
	public final static String TAGNAME = "uniqueKey";
}
