/*
 * Base element for database access requests: it holds a MetadataSource and can write itself out as
 * an XML document. Subclasses supply the request-specific content, while metadataSource returns
 * the source given at construction.
 */
package com.ibm.cognos.internal.relmd.vendor.connection;

import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.cognos.relmd.metadata.source.MetadataSource;
import com.ibm.cognos.relmd.metadata.source._schema.DatabaseAccessRequest;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Element;

/**
 * base class for database access requests that delegates handing of the Data Source to a 
 * subordinate class
 */
public abstract class DatabaseAccessRequestElem extends RelmdElement 
											    implements DatabaseAccessRequest, ApiSpecification {
	
	private final MetadataSource m_dataSourceElem;	

	public DatabaseAccessRequestElem(final Element sourceElement) {
		// The request takes the source element's tag name, and that same element is wrapped as a
		// DataSourceElem to serve as its data source.
		this(sourceElement.getName(), new DataSourceElem(sourceElement));
	}
	
	public DatabaseAccessRequestElem(final String tagName, final MetadataSource dataSource) {
		super(tagName);
		
		m_dataSourceElem = dataSource;
	}
	

	public final MetadataSource metadataSource() {
		return m_dataSourceElem;
	}
	
	public final void write(final String schemaLocation, final OutputStream os) throws IOException {
		// Passes the fixed values relmd and relmdApi.xsd along with the caller's schema location
		// to XmlWriter, which then writes this element to the stream.
		XmlWriter writer = new XmlWriter("relmd", "relmdApi.xsd", schemaLocation);
		writer.writeDoc(this, os);
	}	

}
