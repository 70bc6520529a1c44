/*
 * Models a schema element that holds five child sets, one each for tables, views, synonyms, stored
 * procedures and user-defined functions, each backed by its own ReferenceableSetElem. Callers
 * reach the sets through the accessor methods. The TableViewHandler callbacks feed tables and
 * views into the same sets while metadata is read. childMetadataElements later flattens all five
 * sets into one list of children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableViewHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <b>'schema'</b>  element implementation.
 */
public class SchemaElem extends ModelElement implements Schema, TableViewHandler
{
	/** Implementation of the Schema->Table parent->child relationship. */
	private ReferenceableSetElem<Table> m_tables = new ReferenceableSetElem<Table>();
	/** Implementation of the Schema->View parent->child relationship. */
	private ReferenceableSetElem<View> m_views = new ReferenceableSetElem<View>();
	/** Implementation of the Schema->Synonym parent->child relationship. */
	private ReferenceableSetElem<Synonym> m_synonyms = new ReferenceableSetElem<Synonym>();
	/** Implementation of the Schema->StoredProcedure parent->child relationship. */
	private ReferenceableSetElem<StoredProcedure> m_storedProcedureSet = new ReferenceableSetElem<StoredProcedure>();
	/** Implementation of the Schema->UserDefinedFunction parent->child relationship. */
	private ReferenceableSetElem<UserDefinedFunction> m_userDefinedFunctionSet = new ReferenceableSetElem<UserDefinedFunction>();
	
	public static final String TAGNAME = "schema";
	public SchemaElem( XmlAttributeGroup attributes )
	{
		super( TAGNAME, attributes);
	}

	/**
	 * Builds the schema from an import row. The rules give the column index of the parent schema
	 * name, and that column's string value becomes the schema name through the String constructor.
	 */
	public SchemaElem(SchemaChildIndexes tablesRules,
            VendorAccessResultSetValues resultSetValueRetrieval) {
		this(resultSetValueRetrieval.stringValue(tablesRules.parentSchemaNameRecordIndex()));
	}

    /**
     * Takes only a name. The empty string sits where the other element classes in this package
     * pass a description, and the final true matches their mandatory-name flag.
     */
    public SchemaElem(String schemaName) {
        super(TAGNAME, "", schemaName, true);
    }

    @Override
	public ReferenceableSet<Table> tablesSet()
	{
		return m_tables;
	}

	@Override
	public ReferenceableSet<View> viewsSet()
	{
		return m_views;
	}

	@Override
	public ReferenceableSet<Synonym> synonymsSet()
	{
		return m_synonyms;
	}

	@Override
	public ReferenceableSet<StoredProcedure> storedProcedureSet()
	{
		return m_storedProcedureSet;
	}


	@Override
	public ReferenceableSet<UserDefinedFunction> userDefinedFunctionSet()
	{
		return m_userDefinedFunctionSet;
	}

	/**
	 * Goes through tablesSet rather than m_tables, so a subclass that overrides the accessor also
	 * receives the tables delivered by the handler; handleView does the same for views.
	 */
	@Override
	public void handleTable(Table table)
	{
		tablesSet().add(table);		
	}
	
	@Override
	public void handleView(View view)
	{
		viewsSet().add(view);
	}
	
	@Override
	protected Collection<MetadataElement> childMetadataElements()
	{
		// Children come out grouped by kind in a fixed order: tables first, then views, synonyms,
		// stored procedures and finally user-defined functions. A new list is built on each call.
		ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();
		ReferenceableSet<Table> tablesSet = tablesSet();
		childElems.addAll(tablesSet);
		ReferenceableSet<View> viewsSet = viewsSet();
		childElems.addAll(viewsSet);
		ReferenceableSet<Synonym> synonymsSet = synonymsSet();
		childElems.addAll(synonymsSet);
		ReferenceableSet<StoredProcedure> storedProcedureSet = storedProcedureSet();
		childElems.addAll(storedProcedureSet);
		ReferenceableSet<UserDefinedFunction> userDefinedFunctionSet = userDefinedFunctionSet();
		childElems.addAll(userDefinedFunctionSet);
		return childElems;
	}
}
