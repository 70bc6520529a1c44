package com.ibm.cubeservices.mdx.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads the cube server configuration file (cubeserver.xml): its settings are the attributes of
 * the root element's direct children, element and attribute names matched without regard to
 * case. &lt;JDBCDriver ENABLED="true" CLASSNAME="..."/&gt; names a JDBC driver to load;
 * &lt;DataSource name="..." .../&gt; holds a cube server's parameters under their external names.
 */
public class Config {

	/** The class names of the enabled JDBC driver entries. */
	public static ArrayList<String> getJDBCDrivers(File configFile) throws Exception {
		ArrayList<String> drivers = new ArrayList<String>();
		for (Node node = parse(configFile).getDocumentElement().getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("JDBCDriver")) {
				Properties props = attributes(node);
				// ENABLED compares without case; an enabled entry without CLASSNAME is skipped.
				if ("true".equalsIgnoreCase(props.getProperty("ENABLED")) && props.getProperty("CLASSNAME") != null) {
					drivers.add(props.getProperty("CLASSNAME"));
				}
			}
		}
		return drivers;
	}

	/** The cube server of the given name, or null when the file has no entry for it. */
	public static DataSource getDataSource(String csName, File configFile) throws Exception {
		for (Node node = parse(configFile).getDocumentElement().getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equalsIgnoreCase("DataSource")) {
				continue;
			}
			Properties ext = attributes(node);
			// The attribute names were upper-cased by attributes(), so the name key is upper-cased
			// too; its value must equal csName exactly, with case, and the first such entry wins.
			if (!csName.equals(ext.getProperty(DataSource.PROP_DS_NAME_EXT.toUpperCase()))) {
				continue;
			}
			Properties props = new Properties();
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				String name = attrs.item(i).getNodeName();
				String key = null;
				try {
					key = DataSource.intKey(name);
				} catch (AssertionError unknownName) {
					// not one of the named parameters: kept under its own name
				}
				// An attribute that is not a named parameter keeps its upper-cased name, so later
				// lookups of it must use upper case.
				props.setProperty(key != null ? key : name.toUpperCase(), attrs.item(i).getNodeValue());
			}
			return new DataSource(props);
		}
		return null;
	}

	private static Document parse(File configFile) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE makes the parse fail, so the file can pull in no DTD or external entity.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(configFile);
	}

	private static Properties attributes(Node node) {
		Properties props = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Names are upper-cased so lookups match whatever case the file uses; two names
			// differing only in case keep the one read last.
			props.setProperty(attr.getNodeName().toUpperCase(), attr.getNodeValue());
		}
		return props;
	}
}
