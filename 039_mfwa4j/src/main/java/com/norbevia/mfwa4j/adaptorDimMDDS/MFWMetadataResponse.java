package com.norbevia.mfwa4j.adaptorDimMDDS;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Dimensional adaptor helper class that deals with the YUCK of processing
 *  the threetier response but does it in a way that makes the call to MDDS
 *  easier for dimensional specific handling.
 * <br><br>
 * Instance methods are not synchronized on the assumption that instances
 *  will be short-lived and restricted to a single thread.
 */
final class MFWMetadataResponse
{	
	/** 
	 * The 'response' element in the metadata response
	 */
	private Element		mRoot = null;

	
	/** 
	 * an iterator over the child entities under the response
	 */
	private Iterator	mCurrentEntity = null;
	
	
	/**
	 * Construct a MFWMetadataResponse object
	 *  
	 * @param domResponse	The document for the metadata response structure
	 */
	MFWMetadataResponse(Element domResponse)
	{
		// Every later call relies on the stored root, so a null response is rejected here rather
		// than at first use.
		MFWException.ASSERT((domResponse != null), "bad response");
		
		
		//<response>
		//	<response>
		//
		//      <respinfo/>
		//      <status/>
		//      <entity/>
		//
		//  </response>
		//</response>
		mRoot = (Element)domResponse.selectSingleNode("response//response");
	}

	Element getFirstEntity()
	{
		// Each call starts a fresh iteration over the 'entity' children, so calling it again
		// restarts the walk that getNextEntity continues.
		mCurrentEntity = mRoot.elementIterator("entity");
		if ((mCurrentEntity != null)
			&& mCurrentEntity.hasNext())
		{
			return ((Element)mCurrentEntity.next());
		}
		
		return null;
	}
	
	Element getNextEntity()
	{
		// getFirstEntity must have run first; it is what creates the iterator this method
		// advances.
		MFWException.ASSERT((mCurrentEntity != null), "Expecting a valid entity iteratro");
		if ((mCurrentEntity != null)
			&& mCurrentEntity.hasNext())
		{
			return ((Element)mCurrentEntity.next());
		}
		
		return null;
	}
	
	static String getPropertyValue(Element anEntity, String propName)
	{
		MFWException.ASSERT((anEntity != null),
								"getPropertyValue expects a valid non-null entity element");
			
		return anEntity.attributeValue(propName);
	}
	
	static String getPropertyValue(Element anEntity, String propName, String propLocale)
	{
		MFWException.ASSERT((anEntity != null),
								"getPropertyValue expects a valid non-null entity element");
		
		String outValue = null;
		// The locale is quoted through xpathLiteral so quote characters in it cannot change the
		// expression. Only the first alias with that locale is read, and null comes back when no
		// such alias or attribute exists.
		Element node = (Element)anEntity.selectSingleNode("alias[@locale=" + xpathLiteral(propLocale) + "]");
		if (node != null)
		{
			outValue = node.attributeValue(propName);
		}
			
		return outValue;
	}
	
	/**
	 * Quote a value as an XPath string literal so that quotes in it
	 *  cannot alter the expression.
	 */
	private static String xpathLiteral(String value)
	{
		if ((value == null) || (value.indexOf('\'') < 0))
		{
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0)
		{
			return "\"" + value + "\"";
		}
		// A value holding both quote kinds is split at each apostrophe. For example, it's"x
		// becomes concat('it',"'",'s"x').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	
}
