/*
 * Runs XPath lookups and converts between W3C DOM and dom4j trees. w3c2dom4j serializes a W3C node
 * to text with w3cToString and reparses it with stringToDom4j, so the result is a new dom4j tree
 * and not a view of the original. Parsing goes through createReader. Checked exceptions from the
 * transformer and the parser are rethrown as RuntimeException.
 */
package com.norbevia.mfw4j.utilities;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MFWXMLHelper {

    public static Node selectSingleNode(Node node, String xpath) {

        // reject xpath functions that could reach outside the document
        Pattern p=Pattern.compile("(document|evaluate)\\s*\\(");
        Matcher m=p.matcher(xpath);
        if (m.find()) {
            throw new RuntimeException("Invalid xpath to MFWXMLHelper.selectSingleNode detected");
        }
        
        // Binds the prefix "bus" to the namespace URI of the owning document's root element, so
        // expressions can write bus:name for elements in that namespace.
        SimpleNamespaceContext context = new SimpleNamespaceContext();
        context.addNamespace("bus", node.getDocument().getRootElement().getNamespaceURI());
		DefaultXPath path = new DefaultXPath(xpath);
		path.setNamespaceContext(context);
		Node n = path.selectSingleNode(node);
        return n;
    }
    
	
	public static String w3cToString(org.w3c.dom.Node doc) {
		if (doc == null)
			return "";

		StringWriter domText = new StringWriter();
		StreamResult sr = new StreamResult(domText);
		Transformer t = null;
		try {
			t = TransformerFactory.newInstance().newTransformer();

			// Omits the "<?xml ...?>" declaration, so the output starts directly with the node's
			// markup.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					"yes");
			t.transform(new DOMSource(doc),
					sr);
		} catch (TransformerException tfe) {
			throw new RuntimeException(tfe.getMessage(), tfe);
		}
		return domText.toString();
	}

	public static Element stringToDom4j(String xmlSource) {
		try {
			return createReader().read(new StringReader(xmlSource)).getRootElement();
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		
	}

	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity or DTD reference resolves to empty input instead of being
				// read from its systemId.
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
	
	public static Element w3c2dom4j(org.w3c.dom.Element element) {
		String elmStr = w3cToString(element);
		Element dom4jElement = stringToDom4j(elmStr);
		return dom4jElement;
	}

}
