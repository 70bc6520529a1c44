/*
 * Collects the objects a browse reports and writes them out as an XML document. A browse function
 * receives this object as its BrowsedObjectHandler and calls handleBrowsedObject once per object,
 * which appends to an in-memory list. childElements then turns that list into XML children in the
 * same order, and write serializes the whole element as a relmd document.
 */
package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.XmlWriter;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataResult;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;
import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowsedObject;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The <code>BrowseResult</code> class implements the <code>BrowseMetadataResult</code>
 * public interface.
 */
public class BrowseResult extends RelmdElement implements BrowseMetadataResult, BrowsedObjectHandler, ApiSpecification {

    /** All browse requests must result in a collection of browse objects */
    private Collection<BrowsedObject> m_browsedObjectCollection;

    public BrowseResult() {
        super( "browseMetadataResult" );
        m_browsedObjectCollection = new ArrayList<BrowsedObject>();
    }

    /**
     * @see com.ibm.norbevia.relmd.metadata.browse.BrowseMetadataResult#getBrowsedObjectCollection()
     */
    @Override
    public Collection<BrowsedObject> getBrowsedObjectCollection() {
        // Returns the live list, so changes a caller makes to it show up in later XML output.
        return m_browsedObjectCollection;
    }

    /**
     * @see com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler#handleBrowsedObject(BrowsedObject)
     */
    @Override
    public void handleBrowsedObject( BrowsedObject object ) {
        // Objects are appended in arrival order, with no check for duplicates.
        m_browsedObjectCollection.add( object );
    }

    @Override
    public Collection<? extends XmlElement> childElements() {
        final ArrayList<XmlElement> childElementsCollection = new ArrayList<XmlElement>();
        // Each object's asXml result becomes one child, keeping the list's order.
        final Iterator<BrowsedObject> browsedObjectsIter = getBrowsedObjectCollection().iterator();
        while( browsedObjectsIter.hasNext() ) {
            final BrowsedObject browsedObject = browsedObjectsIter.next();
            final XmlElement asXml = browsedObject.asXml();
            childElementsCollection.add( asXml );
        }

        return childElementsCollection;
    }

    @Override
    public void write( String schemaLocation, OutputStream os ) throws IOException {
        final XmlWriter writer = new XmlWriter( "relmd", "relmdApi.xsd", schemaLocation );
        writer.writeDoc( this, os );
    }

    @Override
    public void done() {
    }

}
