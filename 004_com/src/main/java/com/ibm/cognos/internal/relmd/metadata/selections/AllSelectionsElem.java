/*
 * Stands for a selection of all objects of each kind, namely catalogs, schemas, tables, views,
 * synonyms, procedures and functions. One class implements every per-kind selection interface, so
 * the same element can answer wherever any of those selections is expected. Its only own behavior
 * is the includeSystemObjects flag, read from an attribute.
 */
package com.ibm.cognos.internal.relmd.metadata.selections;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;

public class AllSelectionsElem extends RelmdElement 
implements SelectedAllObjects, AllCatalogsSelection, AllSchemasSelection, 
AllTablesSelection, AllViewsSelection, AllSynonymsSelection,
AllProceduresSelection, AllFunctionsSelection 
{

	/**
	 * The attribute group is passed to the superclass here.
	 */
	public AllSelectionsElem(String tagName, XmlAttributeGroup attributes) {
		super(tagName, attributes);
	}

	@Override
	public Boolean includeSystemObjects() 
	{
		// Only the exact lowercase string "true" gives true. Values such as "TRUE" or "yes", and a
		// null value, give false. The result is never null despite the Boolean return type.
		String attributeValue = attributeValue("includeSystemObjects");
		return "true".equals(attributeValue);
	}
}
