package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.IDataSource;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The data sources a client knows: the DataSource elements of csdatasources.xml in the directory
 * the system property cubingservices_home names. Each attribute is a data source setting under
 * its external name (name, host, port, user, pwd, locale, xmla_http_port, ...).
 */
class DataSources {
	static final String CLIENT_CONFIG_FILENAME = "csdatasources.xml";

	static IDataSource[] read() throws MDXException {
		String home = System.getProperty(DataSource.PROP_CUBESERVER_HOME);
		// An unset or empty property fails before any file is read.
		if (home == null || home.length() == 0) {
			throw new MDXException.CannotGetDataSources();
		}
		File config = new File(home, CLIENT_CONFIG_FILENAME);
		List<IDataSource> list = new ArrayList<IDataSource>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// The parser fails on any DOCTYPE, so no DTD or external entity is read from the file.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(config);
			NodeList nodes = doc.getElementsByTagName("DataSource");
			for (int i = 0; i < nodes.getLength(); i++) {
				NamedNodeMap attrs = ((Element) nodes.item(i)).getAttributes();
				Properties props = new Properties();
				for (int j = 0; j < attrs.getLength(); j++) {
					String ext = attrs.item(j).getNodeName();
					String key = null;
					try {
						// intKey reports an unknown name with AssertionError; such names are
						// stored upper-cased, e.g. "myOpt" as "MYOPT".
						key = DataSource.intKey(ext);
					} catch (AssertionError unknownName) {
						// not one of the named settings: kept under its own name
					}
					// Locale.ENGLISH keeps the upper-casing the same whatever the default locale
					// is.
					props.setProperty(key != null ? key : ext.toUpperCase(java.util.Locale.ENGLISH),
							attrs.item(j).getNodeValue());
				}
				list.add(new DataSource(props));
			}
		} catch (Exception e) {
			throw new MDXException.NotACubingEngineDataSource(e);
		}
		return list.toArray(new IDataSource[list.size()]);
	}

	static IDataSource lookup(String name) throws MDXException {
		// The file is read again on every lookup, and the first data source with the name wins; a
		// null name throws NullPointerException once the file lists any.
		IDataSource[] all = read();
		for (int i = 0; i < all.length; i++) {
			if (name.equals(all[i].getName())) {
				return all[i];
			}
		}
		throw new MDXException.NoSuchMetadataObject(name);
	}
}
