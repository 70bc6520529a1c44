/*
 * Represents a query item whose parent is a query subject, and infers a hierarchy or level from
 * the refobj references in its tagged expression. The constructor rejects parents not named
 * "querySubject". The query subject is resolved lazily from the parent handle or injected through
 * setQuerySubject. getHierarchy and getLevel both reparse the expression through getMetadata on
 * every call.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MFWQueryItemOfQuerySubject extends MFWQueryItem
{
	/**
	 * Cached parent; null until the first lookup or an explicit set.
	 */
	IQuerySubject querySubject = null;

	MFWQueryItemOfQuerySubject( MFWMetadataConnection mfwConnection,
								MFWMultiRequestHandle[] mfwHandle )
	{
		super( mfwConnection, mfwHandle );
		MFWMultiRequestHandle parent = getParentHandle();
		if( parent == null || !"querySubject".equals(parent.getName()) )
			throwInvalidObject();
	}

	public IQuerySubject getQuerySubject()
	{
		if( querySubject == null )
			querySubject = (IQuerySubject)getConnection().mfwObjectToMetadataObject( getParentHandle() );
		return querySubject;
	}

	public void setQuerySubject(IQuerySubject qsObj)
	{
		querySubject = qsObj;
	}
	
	public IHierarchy getHierarchy()
	{
		IHierarchy hierarchy = null;
		// Returns the one hierarchy shared by all referenced objects. For example, refs in the
		// same hierarchy h give h, refs in h1 and h2 give null, and an expression with no refs
		// gives null.
		for( IMetadata metadata : getMetadata() ) {
			if( hierarchy == null ) {
				hierarchy = MetadataUtil.getHierarchy(metadata);
			}
			else if( hierarchy != MetadataUtil.getHierarchy(metadata) ) {
				hierarchy = null;
				break;
			}
		}
		return hierarchy;
	}
	
	public ILevel getLevel()
	{
		ILevel level = null;
		// Same rule as getHierarchy, applied to levels: one shared level or null.
		for( IMetadata metadata : getMetadata() ) {
			if( level == null ) {
				level = MetadataUtil.getLevel(metadata);
			}
			else if( level != MetadataUtil.getLevel(metadata) ) {
				level = null;
				break;
			}
		}
		return level;
	}
	
	private List<IMetadata> getMetadata()
	{
		List<IMetadata> metadataRef = new LinkedList<IMetadata>();
		String expression = getTaggedExpression();
		if( expression != null ) {
			try {
				XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(expression);
				// Only the children of the first "expression" element are read. Each "refobj"
				// element's text is bound through the connection and unresolved references are
				// dropped, while any other element is skipped whole.
				if( StaxUtil.moveToElement(xmlReader, "expression") ) {
					ChildElementIterator childIter = new ChildElementIterator(xmlReader);
					while( childIter.next() ) {
						if( xmlReader.getLocalName().equals("refobj") ) {
							String ref = xmlReader.getElementText();
							IMetadata metadata = getConnection().bindMetadataReference(ref);
							if( metadata != null )
								metadataRef.add( metadata );							
						}
						else
							StaxUtil.skipElement(xmlReader);
					}
				}
				xmlReader.close();
			}
			catch( XMLStreamException ex ) {
				// Stream parse errors surface as the unchecked XQERuntimeException.
				throw new XQERuntimeException(ex);
			}
		}
		return metadataRef;
	}
	

}
