package com.norbevia.xqe.config;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/**
 * RSVP Proeprties file parser
 */
public class RSVPProperties
{
	private static final String RSVP_PROPERTIES_FILE_NAME = "rsvpproperties.xml";
	public static final String DEFAULT_SESSION_TIMEOUT_NAME = "SessionInactivityTimeout";
	public static final String DEFAULT_SESSION_TIMEOUT_VALUE = "3600";
	private final Element root;
	
	/**
	 * Constructor - Take the path of the configuration directory
	 * @param effectiveConfigurationDirectoryPath The effective path to the configuration directory
	 */
	public RSVPProperties(String effectiveConfigurationDirectoryPath)
	{
		// The file name is resolved inside the given directory.
		this(new File(effectiveConfigurationDirectoryPath, RSVP_PROPERTIES_FILE_NAME));
	}
	
	/**
	 * Constructor - take the path to the properties file itself
	 * @param rsvpPropertiesFile Path to the properties file
	 */
	public RSVPProperties(File rsvpPropertiesFile)
	{
		// Load File and parse xml
		this.root = getRootElement(rsvpPropertiesFile);
	}
	
    /**
     * Load XML configuration file and return the document root element
     * @param rsvpPropertiesFile path to the xml file
     * @return the root element, or null if the file does not exist
     */
    @SuppressWarnings("unchecked")
	private static Element getRootElement(File rsvpPropertiesFile)
    {
    	Element root = null;
        try
       {
    	   // A missing file is not an error: root stays null and every property lookup returns
    	   // null.
    	   if (rsvpPropertiesFile.exists() )
    	   {
    		   // The borrowed reader is always returned in the finally block, even when parsing
    		   // fails.
    		   SAXReader saxReader = XQESAXReaderPool.getInstance().borrowReader();
    		   try {
    			   Document doc = saxReader.read(rsvpPropertiesFile);

    			   root = doc.getRootElement();
    		   } finally {
    			   XQESAXReaderPool.getInstance().returnReader(saxReader);
    		   }
    	   }
           return root;
        }
        catch (Exception exception)
        {
            // Parse and I/O failures are rethrown as a configuration error that names the absolute
            // file path.
            throw new ConfigFileException(XQEMessageKeys.CFG_FileLoadError, exception, rsvpPropertiesFile.getAbsolutePath());
        }
    }
	
    /**
     * Simple function to pull out the property based on the given name.
     * This code is assuming that there is going to be only one node with that entry.
     * If there are more than one, no value is returned and a warning is logged.
     * 
     * @param propertyName The name of the property
     * @return The value of the property
     */
	@SuppressWarnings("unchecked")
	public String getPropertyValue(String propertyName)
	{
		String result = null;
		// With no loaded file, every property is reported as absent (null).
		if (null != root)
		{
			// normalize-space makes names with surrounding or repeated whitespace in the file
			// still match.
			XPath xpath = DocumentHelper.createXPath("/rsvp_property/structure[normalize-space(property)=$propertyName]/value");
			// Bind the name as a variable so it is never parsed as part of the expression
			SimpleVariableContext variables = new SimpleVariableContext();
			// String.valueOf turns a null name into the text "null" instead of an unbound
			// variable.
			variables.setVariableValue("propertyName", String.valueOf(propertyName));
			xpath.setVariableContext(variables);
			List<Node> nodeList = CollectionCast.uncheckedCast(xpath.selectNodes(root));
			// Exactly one match returns its text; zero matches leave null; several matches log a
			// warning and also return null.
			if (nodeList.size() == 1)
                result = nodeList.get(0).getText();
			else if (nodeList.size() > 1)
			{
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources.Session", LogLevel.WARN).log(LogLevel.WARN,
                    "Two many " + propertyName + " defined, ignoring");
			}
		}
		return result;
	}

    /**
     * Returns the string value of the session timeout in seconds
     * @return the timeout value in seconds
     */
    public String getSessionTimeOut()
    {
    	return getPropertyValue(DEFAULT_SESSION_TIMEOUT_NAME);
    }
}
