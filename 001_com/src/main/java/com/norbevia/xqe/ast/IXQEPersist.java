/*
 * Contract for query-model objects that are written to XML and read back through dom4j. persist
 * writes under a unique name into an XQEPersistContext, and restore reads an Element through an
 * XQERestoreContext. The constants fix the XML vocabulary that both directions share: for each
 * value kind a namespace URI, an element prefix and an xmlns attribute name, plus names for nulls,
 * arrays, references and property elements. Changing a value here changes the names in the XML, so
 * XML written with the old value would carry names that no longer match.
 */
package com.norbevia.xqe.ast;

import org.dom4j.Element;

public interface IXQEPersist {  
    public final static String STRING_PNAME						= "pname";		// used as property 'name'	
    
    /**
     * Plain text 'null', separate from NS_TYPE_NULL and the 'n:' prefix, which belong to the
     * namespace scheme below.
     */
    public final static String STRING_NULL						= "null";
    /**
     * '[]' cannot appear in an XML element name while '-array' can; swapping one for the other
     * turns 'int[]' into 'int-array'.
     */
    public final static String STRING_ARRAY						= "[]";
    public final static String STRING_ARRAY_REPLACE				= "-array";
    
	/**
	 * There are 19 namespace URIs, one per value kind. Each pairs by suffix with one NS_PREFIX_
	 * and one XMLNS_PREFIX_ constant below, and the URI's last path segment does not always repeat
	 * the suffix, e.g. NS_TYPE_DATATYPE ends in 'IDataType'.
	 */
	public final static String NS_TYPE_INTEGER					    = "http://developer.norbevia.com/Types/Integer";
	public final static String NS_TYPE_LONG						    = "http://developer.norbevia.com/Types/Long";
	public final static String NS_TYPE_BOOLEAN					    = "http://developer.norbevia.com/Types/Boolean";
	public final static String NS_TYPE_STRING					    = "http://developer.norbevia.com/Types/String";
	public final static String NS_TYPE_DOUBLE					    = "http://developer.norbevia.com/Types/Double";
	public final static String NS_TYPE_OBJECT					    = "http://developer.norbevia.com/Types/Object";
	public final static String NS_TYPE_NULL						    = "http://developer.norbevia.com/Types/null";
	public final static String NS_TYPE_DATATYPE				    = "http://developer.norbevia.com/Types/IDataType";
	public final static String NS_TYPE_FDSDATATYPE				    = "http://developer.norbevia.com/Types/FDSDataTypeEnum";
	public final static String NS_TYPE_METADATA					    = "http://developer.norbevia.com/Types/IMetadata";
	public final static String NS_TYPE_CUBE						    = "http://developer.norbevia.com/Types/ICube";
	public final static String NS_TYPE_SUBTYPE					    = "http://developer.norbevia.com/Types/SubType";
	public final static String NS_TYPE_NULLORDERING			        = "http://developer.norbevia.com/Types/NullOrdering";
	public final static String NS_TYPE_JOINTYPE					    = "http://developer.norbevia.com/Types/JoinType";
	public final static String NS_TYPE_IXQEQUERYNODE			    = "http://developer.norbevia.com/Types/IXQEQueryNode";  
	public final static String NS_TYPE_IXQEPERSIST				    = "http://developer.norbevia.com/Types/IXQEPersist";
	public final static String NS_TYPE_REF						    = "http://developer.norbevia.com/Types/Reference";
	public final static String NS_TYPE_LOCALE					    = "http://developer.norbevia.com/Types/Locale";
	public final static String NS_TYPE_ROLLUP_AGGREGATE		        = "http://developer.norbevia.com/Types/V5RollupAggregateEnum";
	
	/**
	 * Each element prefix ends in a colon so it can go straight before a local name. All 19 are
	 * distinct, and they must stay that way, because two kinds sharing one prefix would bind it to
	 * two URIs.
	 */
	public final static String NS_PREFIX_INTEGER					= "i:";
	public final static String NS_PREFIX_LONG						= "l:";
	public final static String NS_PREFIX_BOOLEAN					= "b:";
	public final static String NS_PREFIX_STRING						= "s:";
	public final static String NS_PREFIX_DOUBLE						= "d:";
	public final static String NS_PREFIX_OBJECT						= "o:";
	public final static String NS_PREFIX_NULL						= "n:";
	public final static String NS_PREFIX_SUBTYPE					= "sub:";
	public final static String NS_PREFIX_NULLORDERING				= "no:";
	public final static String NS_PREFIX_JOINTYPE					= "jt:";
	public final static String NS_PREFIX_DATATYPE					= "dt:";
	public final static String NS_PREFIX_FDSDATATYPE				= "fdt:";
	public final static String NS_PREFIX_METADATA					= "md:";
	public final static String NS_PREFIX_CUBE						= "cb:";
	public final static String NS_PREFIX_IXQEQUERYNODE				= "x:";
	public final static String NS_PREFIX_IXQEPERSIST				= "p:";
	public final static String NS_PREFIX_REF						= "r:";
	public final static String NS_PREFIX_LOCALE						= "lcl:";
	public final static String NS_PREFIX_ROLLUP_AGGREGATE			= "ra:";
	
	/**
	 * Each attribute name declares one prefix: 'xmlns:' plus the prefix without its colon. For
	 * example, 'xmlns:i' with the value NS_TYPE_INTEGER binds 'i:' to the Integer URI. When adding
	 * a kind, add to all three groups together.
	 */
	public final static String XMLNS_PREFIX_INTEGER					= "xmlns:i";
	public final static String XMLNS_PREFIX_LONG					= "xmlns:l";
	public final static String XMLNS_PREFIX_BOOLEAN					= "xmlns:b";
	public final static String XMLNS_PREFIX_STRING					= "xmlns:s";
	public final static String XMLNS_PREFIX_DOUBLE					= "xmlns:d";
	public final static String XMLNS_PREFIX_OBJECT					= "xmlns:o";
	public final static String XMLNS_PREFIX_NULL					= "xmlns:n";
	public final static String XMLNS_PREFIX_SUBTYPE					= "xmlns:sub";
	public final static String XMLNS_PREFIX_NULLORDERING			= "xmlns:no";
	public final static String XMLNS_PREFIX_JOINTYPE				= "xmlns:jt";
	public final static String XMLNS_PREFIX_DATATYPE				= "xmlns:dt";
	public final static String XMLNS_PREFIX_FDSDATATYPE				= "xmlns:fdt";
	public final static String XMLNS_PREFIX_METADATA				= "xmlns:md";
	public final static String XMLNS_PREFIX_CUBE					= "xmlns:cb";
	public final static String XMLNS_PREFIX_IXQEQUERYNODE   		= "xmlns:x";
	public final static String XMLNS_PREFIX_IXQEPERSIST     		= "xmlns:p";
	public final static String XMLNS_PREFIX_REF             		= "xmlns:r";	
	public final static String XMLNS_PREFIX_LOCALE          		= "xmlns:lcl";
	public final static String XMLNS_PREFIX_ROLLUP_AGGREGATE		= "xmlns:ra";

	// our element types for persisting an XMLNode to XML
	public final static String STRING_ELEMENT_REF                   = "REF";
    	
	// property names used as qualified XML element names
	public final static String STRING_PROPERTY_PID                  = "pid";
	/**
	 * STRING_PROPERTY_REF 'ref' differs from STRING_ELEMENT_REF 'REF' only by case, and XML names
	 * are case-sensitive, so the two never match each other.
	 */
	public final static String STRING_PROPERTY_REF                  = "ref";
	public final static String STRING_PROPERTY_VALUE                = "value";
    
    /**
     * This is the writing side: the object goes into aContext under aUniqueName, while restore
     * below receives a dom4j Element rather than a name.
     */
    public void persist( XQEPersistContext aContext, String aUniqueName );

    /**
     * This is the reading side. It is an instance method, so it fills an object that already
     * exists; building an object from an element is IXQEPersistCreate.create, which takes the same
     * XQERestoreContext and Element pair.
     */
    public void restore( XQERestoreContext aContext, Element anElement );
}
