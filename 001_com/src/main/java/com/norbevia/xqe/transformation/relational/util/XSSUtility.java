/*
 * Reads two settings from the CCL configuration: whether XSS checking is on, and the configured
 * dispatcher value. isXSSEnabled scans the parameters of the CAF element, and getDispatcherURL
 * returns the sdk value directly.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.exception.XQERuntimeException;

import org.dom4j.Element;

public class XSSUtility
{

	private static final String VALUE_ATTRIBUTE = "value"; //$NON-NLS-1$

    /** determine if XSS checking enabled
     * 
     * @return true if XSS checking enabled
     */
    public static boolean isXSSEnabled()
    {
    	boolean isCAFEnabled = true;
    	boolean isXSSEnabled = false;
    	
    	// Defaults are CAF enabled and XSS checking off, so a configuration exception or a missing
    	// parameter yields false unless both parameters are set.
    	String cafConfig = "true"; //$NON-NLS-1$
    	String xssConfig = "false"; //$NON-NLS-1$
    	
        Element isXSSCheckingEnabledElement = null;
        
        try {        	
        	
        	ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
            isXSSCheckingEnabledElement = cclConfig.getValueElement("CAF", false); //$NON-NLS-1$
                        
            // Each parameter element is matched by its name attribute, and the text of its value
            // child is read.
            for ( Object parameter : isXSSCheckingEnabledElement.elements() )
            {
                Element p = (Element)parameter;
                String key = p.attributeValue("name"); //$NON-NLS-1$
                if ( key.equals("caf_enabled") ) //$NON-NLS-1$
                {
                    cafConfig = p.element(VALUE_ATTRIBUTE).getText();
                }
                else if ( key.equals("caf_tpXSSCheckingUsed") ) //$NON-NLS-1$
                {
                    xssConfig = p.element(VALUE_ATTRIBUTE).getText();
                }
            }
        }
        catch (CCLConfigurationException e) {}
        
        // Boolean.valueOf ignores case and treats anything other than "true" as false; both
        // settings must be true for the result to be true.
        isCAFEnabled = Boolean.valueOf(cafConfig);
        isXSSEnabled = Boolean.valueOf(xssConfig);

        return isCAFEnabled && isXSSEnabled;        
    }


    /**
     * return dispatcher URL
     * 
     * @return dispatcher url
     */
    public static String getDispatcherURL()
    {
        try {
            ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();

            String dispatcherURL = cclConfig.getValue("sdk", false ); //$NON-NLS-1$

            return dispatcherURL;
       	}
        catch (CCLConfigurationException e) 
        {
        	// Unlike isXSSEnabled, this method rethrows a configuration failure wrapped in an
        	// unchecked exception.
        	throw new XQERuntimeException(e);
        }
    }

}
