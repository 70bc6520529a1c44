package com.ibm.cognos.internal.relmd.metadata.browse;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlContentHandler;
import com.ibm.norbevia.relmd.metadata.browse._handlers.BrowsedObjectHandler;

/** Provides handling of a list of BrowsedObject elements */
public class BrowsedObjectsContentHandler implements XmlContentHandler
{
	/** Handler to call with the BrowsedObject contents that are passed to this handler */
	private final BrowsedObjectHandler m_browsedObjectHandler;

	/**
	 * Construct this handler .
	 * @param browsedObjectHandler handler to call with the BrowsedObject contents that are passed to this handler
	 */
	public BrowsedObjectsContentHandler( final BrowsedObjectHandler browsedObjectHandler )
	{
		m_browsedObjectHandler = browsedObjectHandler;
	}

	/**
	 * Indicate the start of an element.
	 * If it is a "browsedObject" element, then create a new BrowseObject and pass it to the
	 * registered handler.
	 * 
	 * @param tagName the element tag name
	 * @param attributeGroup a group of attributes associated with the specified element.
	 * @return EElementRule.accept for every element
	 * @throws IllegalArgumentException if a "browsedObject" element has no name attribute
	 */
	@Override
	public EElementRule elementBegin(
			final String tagName,
			final XmlAttributeGroup attributeGroup )
	{
        // Only browsedObject elements create objects; all others are accepted and ignored.
        if( "browsedObject".equals( tagName ) ){
        	String name = null;
        	String description = null;
    		final XmlAttribute nameAttribute = attributeGroup.getAttribute( "name" );
    		// The name is mandatory; its absence aborts parsing, while the description stays null
    		// when it is missing.
    		if( null == nameAttribute ) {
    			throw new IllegalArgumentException();
    		}
    		name = nameAttribute.getValue();

    		final XmlAttribute descriptionAttribute = attributeGroup.getAttribute( "description" );
    		if( descriptionAttribute != null ) {
    			description = descriptionAttribute.getValue();
    		}
    		final BrowseObject browsedObject = new BrowseObject( name, description );
    		// Each object is passed on at once as it is read, in document order, and nothing is
    		// buffered here.
    		m_browsedObjectHandler.handleBrowsedObject( browsedObject );
        }
		
		return EElementRule.accept;
	}

	/**
	 * Callback method. Indicate the contents of an element.
	 * @param text the element contents
	 */
	@Override
	public void elementText( final String text )
	{

	}
	/**
	 * Callback method. Indicate the end of an element.
	 * @param tagName the element tag name
	 */
	@Override
	public void elementEnd( final String tagName )
	{
	}


	public boolean processElement( String elemName )
	{
		return true;
	}

}
