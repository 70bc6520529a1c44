/*
 * Root element of the relational metadata model: it holds the database children, lists them for
 * traversal, builds them while XML is read, and writes the whole tree as a document. Reading calls
 * createChild for each child element name. Only database elements are kept; each is wrapped as a
 * DatabaseElem and added to the collection that childMetadataElements returns.
 */
package com.ibm.cognos.internal.relmd.metadata;

import com.ibm.cognos.internal.relmd.metadata._schema.DatabaseElem;
import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.cognos.internal.relmd.metadata._schema.ModelElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElementHandler;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Database;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Top element of Relmd business model.
 *
 */

public class RelationalMetadataElem extends ModelElement implements Metadata
{
    /**
     * databaseCollection returns this list directly, so callers who add to that collection change
     * this element.
     */
    private ArrayList<Database> m_databaseCollection = new ArrayList<Database>();
    public static final String applicationVersionValue_10_1 = "10_0"; 
	public static final String XMLSCHEMA_FILENAME = "relmdMetadata.xsd"; 
    public static final String TAGNAME = "relationalMetadata";
    public static final String ATTRIBUTE_applicationVersion = "applicationVersion";
    public static final String SCHEMAFILELOCATION_MODEL = "src/main/resources/etc/webcontent/relmd/metadata/" + XMLSCHEMA_FILENAME;

    public RelationalMetadataElem(XmlAttributeGroup attributes)
	{
		super(TAGNAME, attributes);
        // Keeps an applicationVersion already present in the parsed attributes and adds the
        // default only when it is missing.
        if (null == this.attributeValue(ATTRIBUTE_applicationVersion))
			this.addAttribute(ATTRIBUTE_applicationVersion, applicationVersionValue_10_1);
	}

	public RelationalMetadataElem() 
    { 
        this(new RelmdAttributeGroup());
        this.addAttribute(ATTRIBUTE_applicationVersion,applicationVersionValue_10_1);
    }

    public Collection<Database> databaseCollection() { return m_databaseCollection; }

    protected Collection<MetadataElement> childMetadataElements()
    {
        // Builds a new list on each call, so changes to it do not reach m_databaseCollection.
        ArrayList<MetadataElement> childCollection = new ArrayList<MetadataElement>();
        // add descendants to the metadata collection that we will run through
        Collection<Database> databaseCollection = databaseCollection();
        childCollection.addAll(databaseCollection);
        return childCollection;
    }

    public XmlElement asXml() { return this; }

	protected XmlElementHandler createChild(String elemName, XmlAttributeGroup attributes)
	{
		XmlElementHandler returnValue = null;
        // Any element name other than database is ignored.
        if ("database".equals(elemName))
		{
			DatabaseElem database = new DatabaseElem(attributes);
            Collection<Database> databaseCollection = databaseCollection();
            databaseCollection.add(database);
		}
		// Always returns null, including for database, so no child handler is passed back.
		return returnValue;
	}

	public void write(String schemaLocation, OutputStream os) throws IOException
	{
        // schemaLocation is passed to the writer along with the fixed schema file name.
        XmlWriter writer = new XmlWriter("relmd", XMLSCHEMA_FILENAME, schemaLocation);
		writer.writeDoc(this, os);
	}

    public String applicationVersion() { return applicationVersionValue_10_1; }
}
