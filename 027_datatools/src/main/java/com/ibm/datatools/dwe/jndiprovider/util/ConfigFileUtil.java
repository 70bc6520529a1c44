package com.ibm.datatools.dwe.jndiprovider.util;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads and writes the cube server configuration file (cubeserver.xml). Its settings are the
 * attributes of the root element's direct children: the repository entries
 * (&lt;repository type="db" .../&gt; and &lt;repository type="file" .../&gt;) and the
 * &lt;JDBCDriver .../&gt; entry. Element and attribute names are matched without regard to case,
 * and attribute names are uppercased when read into properties, as the server does.
 */
public class ConfigFileUtil {

	public static final String ROOT_NODE = "cubeserver"; //$NON-NLS-1$
	public static final String REPOSITORY_NODE = "repository"; //$NON-NLS-1$
	public static final String JDBC_DRIVER_NODE = "JDBCDriver"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ENABLED = "enabled"; //$NON-NLS-1$

	/**
	 * A new configuration document holding a disabled database repository, a disabled file
	 * repository and a disabled JDBC driver entry, to be filled in by the caller.
	 */
	public static Document getDummyDOM() throws Exception {
		// Every entry starts with enabled="false". For this document getRepositoryProperties
		// therefore falls back to the database repository.
		Document doc = newBuilder().newDocument();
		Element root = doc.createElement(ROOT_NODE);
		doc.appendChild(root);
		Element db = doc.createElement(REPOSITORY_NODE);
		db.setAttribute(TYPE, "db"); //$NON-NLS-1$
		db.setAttribute(ENABLED, "false"); //$NON-NLS-1$
		root.appendChild(db);
		Element file = doc.createElement(REPOSITORY_NODE);
		file.setAttribute(TYPE, "file"); //$NON-NLS-1$
		file.setAttribute(ENABLED, "false"); //$NON-NLS-1$
		root.appendChild(file);
		Element driver = doc.createElement(JDBC_DRIVER_NODE);
		driver.setAttribute(ENABLED, "false"); //$NON-NLS-1$
		root.appendChild(driver);
		return doc;
	}

	public static Document getDOMFromXML(String path) throws Exception {
		return newBuilder().parse(new File(path));
	}

	public static void saveDOMToXML(Document doc, String path) throws Exception {
		// Writes indented output and replaces any file already at path.
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		t.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}

	/** The database repository entry, or null. */
	public static Node getRepositoryNode(Document doc) {
		return findChild(doc, REPOSITORY_NODE, "db"); //$NON-NLS-1$
	}

	/** The file repository entry, or null. */
	public static Node getFileRepositoryNode(Document doc) {
		return findChild(doc, REPOSITORY_NODE, "file"); //$NON-NLS-1$
	}

	/** The JDBC driver entry, or null. */
	public static Node getJDBCDriverNode(Document doc) {
		return findChild(doc, JDBC_DRIVER_NODE, null);
	}

	/**
	 * Sets the attribute named <code>key</code> (matched without regard to case) of the node to
	 * <code>value</code>, adding it when absent.
	 */
	public static void updateNodeParams(Node node, String key, String value) {
		// The node must be an Element. An existing attribute keeps its spelling and only gets the
		// new value, so enabled and ENABLED never end up side by side.
		Element el = (Element) node;
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (attr.getNodeName().equalsIgnoreCase(key)) {
				attr.setValue(value);
				return;
			}
		}
		el.setAttribute(key, value);
	}

	/**
	 * The properties of the enabled repository entry of the file (the database one when several
	 * are enabled, the database one when none is).
	 */
	public static RepositoryProperties getRepositoryProperties(String path) throws Exception {
		Document doc = getDOMFromXML(path);
		Node chosen = null;
		// The database entry is checked first, so it wins when both are enabled.
		for (Node n : new Node[] {getRepositoryNode(doc), getFileRepositoryNode(doc)}) {
			// "true" in any case enables an entry. A missing attribute counts as disabled.
			if (n != null && "true".equalsIgnoreCase(getNodeProperties(n).getProperty("ENABLED"))) { //$NON-NLS-1$ //$NON-NLS-2$
				chosen = n;
				break;
			}
		}
		// With nothing enabled, the database entry is used even though it is disabled. Only its
		// absence is an error, even when a file entry exists.
		if (chosen == null)
			chosen = getRepositoryNode(doc);
		if (chosen == null)
			throw new Exception("No repository entry in " + path); //$NON-NLS-1$
		return new RepositoryProperties(getNodeProperties(chosen));
	}

	private static Properties getNodeProperties(Node node) {
		Properties props = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			// Names are uppercased, so type="db" is read as TYPE. Attributes differing only in
			// case overwrite each other, and the later one in the attribute map wins.
			props.setProperty(attr.getNodeName().toUpperCase(), attr.getNodeValue());
		}
		return props;
	}

	private static Node findChild(Document doc, String name, String type) {
		// Only direct element children of the root are searched, and the first match is returned.
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !n.getNodeName().equalsIgnoreCase(name))
				continue;
			// A null type matches any element of that name, which is how the JDBC driver entry is
			// found.
			if (type == null || type.equalsIgnoreCase(getNodeProperties(n).getProperty("TYPE"))) //$NON-NLS-1$
				return n;
		}
		return null;
	}

	private static DocumentBuilder newBuilder() throws Exception {
		// newDefaultInstance uses the platform's built-in parser and ignores system property
		// overrides.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
