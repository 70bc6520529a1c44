package com.norbevia.xqe.data.providers.olap.mdds.util;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.pool.connection.ConnectionParameters;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Utility methods for the MDDS provider.
 */
public final class MDDSUtils 
{
	/** Namespace URI of the qs command XML **/
	public static final String XML_NAMESPACE_URI = "http://developer.vendor.example/schemas/qsapi/2/";
	/** Namespace prefix required so that it is consistent throughout entire application **/
	public static final String XML_NAMESPACE_PREFIX = "qs";
	/** XML Command QName - without prefix **/
	public static final String XML_COMMAND_ELEMENT = "command";
	
	/**
	 * Filled once in the static initializer from the JDK's ISO 639 codes and only read afterwards.
	 */
	private static final List<String> LANGUAGES = new LinkedList<String>();
	
	/** Initialise the data required **/
	static
	{
		// Runs when the class first loads, before any validation call.
		init();
	}
	
	/**
	 * Package-private so the class is used only through its static methods.
	 */
	MDDSUtils()
	{	
	}
	
	/**
	 * Set up the data required
	 */
    private static void init()
    {
    	String[] languages = Locale.getISOLanguages();
    	for(String lang : languages)
    	{
    		LANGUAGES.add(lang);
    	}
    }
    
	/**
	 * Determines if the supplied value is a valid langauge string.
	 * 
	 * For example "en" is valid but "zz" is not. 
	 *  
	 * @param language The language string to validate.
	 */
	public static boolean isValidLanguageString(String language)
	{
    	// Exact, case-sensitive match on two-letter lowercase codes, so "EN" or "eng" is rejected.
    	return LANGUAGES.contains(language);
	}
	

	/**
	 * Write the starting XML of an md query to the on-going xml document:
	 * the XML declaration and the opening qs:command element with its namespace.
	 * 
	 * @param writer
	 * @throws XMLStreamException
	 */
	public static void writeStartMDQuery(XMLStreamWriter writer)
			throws XMLStreamException {
		// Writes the declaration, opens qs:command and binds the qs prefix; writeEndMDQuery must
		// follow to close the element and document.
		writer.writeStartDocument();
		writer.writeStartElement(XML_NAMESPACE_PREFIX, XML_COMMAND_ELEMENT, XML_NAMESPACE_URI);
		writer.writeNamespace(XML_NAMESPACE_PREFIX, XML_NAMESPACE_URI);		
	}
	
	/**
	 * Write the ending XML of an md query to the on-going xml document
	 * </qs:command>
	 * 
	 * @param writer
	 * @throws XMLStreamException
	 */	
	public static void writeEndMDQuery(XMLStreamWriter writer)
			throws XMLStreamException {
		writer.writeEndElement();
		writer.writeEndDocument();
	}
	
	/**
	 * Returns null if any link is missing: the data source parameter, its data source or its
	 * connection.
	 */
	public static String getNamespace(ConnectionParameters params){
		String namespace = null;
		DataSourceParameter param = params.get(DataSourceParameter.class);
		if(param != null){
			IDataSource ds = param.getDataSource();
			if(ds!=null){			
				IDataSourceConnection conn = ds.getDataSourceConnection();
				if(conn != null) {
					namespace = conn.getNamespace();
				}
			}			
		}
		return namespace;
	}
}
