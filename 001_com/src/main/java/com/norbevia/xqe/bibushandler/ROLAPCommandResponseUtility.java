/*
 * Builds the SOAP response element for a query-service command. The command name gets a Response
 * suffix, and the element carries the qs prefix, an encodingStyle attribute set to the SOAP
 * encoding URI, and a declaration of the qs namespace.
 */
package com.norbevia.xqe.bibushandler;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.dom.DOMDocumentFactory;

public class ROLAPCommandResponseUtility {
    // ------------
    // Namespaces
    // ------------

    private static final Namespace NS_QS = 
        Namespace.get(
            "qs", 
            "http://developer.norbevia.com/schemas/queryService/1/"); //$NON-NLS-1$

    private static final Namespace NS_SOAP_ENV = Namespace.get(
        "SOAP-ENV",
        "http://schemas.xmlsoap.org/soap/envelope/");

     private static final Namespace NS_SOAP_ENC = Namespace.get(
        "SOAP-ENC",
        "http://schemas.xmlsoap.org/soap/encoding/");

    // --------------
    // QNames 
    // --------------
    private static final QName QN_SOAP_ENV_ENCODING_STYLE = DocumentHelper
        .createQName("encodingStyle", NS_SOAP_ENV);

    // creates the response element for the specified command. 
    public static Element createCommandResponseElement(
        String commandName) 
    {
        // create response bus message.
        String commandResponseElementName = getResponseElementName(commandName);
        
        // The name is built as a prefixed string rather than a QName, and the namespace declared
        // at the next steps gives the prefix its meaning; for "execute" the element is
        // qs:executeResponse.
        Element commandResponseElement = DOMDocumentFactory.getInstance().createElement(NS_QS.getPrefix() + ":" + commandResponseElementName);
        commandResponseElement.addAttribute(QN_SOAP_ENV_ENCODING_STYLE, NS_SOAP_ENC.getURI());
        commandResponseElement.add(NS_QS);

        return commandResponseElement;
    }
    
    // get the response element name corresponding to the passed in command name.
    public static String getResponseElementName(String requestElementName){
        // Appends Response, for example "execute" becomes "executeResponse".
        return requestElementName+"Response";
    }
}
