package com.norbevia.xqe.function.xml;

/**
 * XML functions.
 * 
 */
public abstract class XmlFunctions {

	/**
	 * Classes that implement the XML functions
	 */
	public static final Class<?>[] CLASSES = { XMLAttributes.class, XMLComment.class,
	        XMLConcat.class, XMLDocument.class, XMLElement.class, XMLExists.class, XMLForest.class,
	        XMLNamespaces.class, XMLParse.class, XMLPI.class, XMLQuery.class, XMLSerialize.class,
	        XMLTable.class, XMLText.class, XMLTransform.class };

}
