package com.ibm.datatools.dwe.security.xml;

import java.io.File;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the security metadata of cubes from an XML file:
 *
 * <pre>
 * &lt;securityMetadata&gt;
 *   &lt;cube name="Sales"&gt;
 *     &lt;role name="Managers"&gt;
 *       &lt;hierarchy name="[Sales].[Region].[Region]" access="allowed" set="{[Region].[All Regions], [Region].[East]}"/&gt;
 *     &lt;/role&gt;
 *   &lt;/cube&gt;
 * &lt;/securityMetadata&gt;
 * </pre>
 *
 * access is "allowed" (the members of the MDX set are visible) or "denied" (they are hidden). A
 * hierarchy is named [cube].[dimension].[hierarchy]; the cube server hides a hierarchy none of whose
 * root members is visible.
 */
public class SecurityMetadataXMLUtility {

	private SecurityMetadataXMLUtility() {
	}

	/** The name of the role every user of the cube belongs to. */
	public static String getRoleName(String cubeName) {
		// E.g. cube Sales gives role "Sales:", one character longer than the cube name;
		// validateCubeNameLength allows for that.
		return cubeName + ":";
	}

	public static SecurityMetadataXMLData loadMetadataFromXMLFileToMemory(Locale locale, String fileName)
			throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Entity references stay unexpanded and any DOCTYPE is rejected, so the file cannot pull
		// in external entities.
		factory.setExpandEntityReferences(false);
		// A parser that does not know this feature makes setFeature throw before any parsing is
		// done.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = factory.newDocumentBuilder().parse(new File(fileName));
		// Only the root element is passed on; the data reads its cube children.
		return new SecurityMetadataXMLData(locale, doc.getDocumentElement());
	}
}
