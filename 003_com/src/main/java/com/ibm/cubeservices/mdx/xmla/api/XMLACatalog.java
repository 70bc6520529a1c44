/*
 * Answers catalog queries by sending XMLA Discover requests of type MDSCHEMA_CUBES through the
 * shared XMLAConnection and reading the CUBE_NAME elements of the reply. getCube narrows the
 * request to one escaped name and wraps the first match in an XMLACube bound to the same
 * connection, while getCubes returns every name. The option and locale accessors throw
 * UnsupportedOperationException.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICatalog;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLACatalog implements ICatalog {

	XMLACube cubes[] = null;
	
	XMLAConnection con = null;
	
	public XMLACatalog(XMLAConnection con){
		this.con = con;
	}
	
	
	public void clear() throws MDXException {
		cubes = null;
	}

	public ICube getCube(String cubeName) throws MDXException {
		// The name goes into the restriction XML, so escaping is needed: "A&B" is sent as
		// "A&amp;B".
		String escapedCubeName = XMLAConnection.escapeString(cubeName);
		Document document = con.discover("MDSCHEMA_CUBES", "<CUBE_NAME>"+escapedCubeName+"</CUBE_NAME>");
		NodeList names = document.getElementsByTagName("CUBE_NAME");
		// No matching cube gives null rather than an exception.
		if (names.getLength() == 0)
			return null;
		return new XMLACube(con, names.item(0).getTextContent());
	}

	public String[] getCubes() throws MDXException {
		Document document = con.discover("MDSCHEMA_CUBES", "");
		NodeList names = document.getElementsByTagName("CUBE_NAME");
		// An empty reply gives a zero-length array.
		String[] cubeNames = new String[names.getLength()];
		for (int i = 0; i < names.getLength(); i++)
			cubeNames[i] = names.item(i).getTextContent();
		return cubeNames;
	}

	public String getName() throws MDXException {
		throw new UnsupportedOperationException();
    }

	public Locale[] getLocale() {
		throw new UnsupportedOperationException();
	}

	public String getOption(String oName) {
		throw new UnsupportedOperationException();
	}

	public void setLocale(Locale[] locales) {
		throw new UnsupportedOperationException();
	}

	public void setOption(String oName, String oValue) {
		throw new UnsupportedOperationException();
	}
}
