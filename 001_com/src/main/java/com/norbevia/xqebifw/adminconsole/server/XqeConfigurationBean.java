/*
 * Forms the root of the admin-console configuration tree. The UI layout XML on the classpath is
 * parsed once into a base bean whose categories readConfiguration builds. Each dispatcher then
 * gets a copy made category by category, and the copy's categories load that dispatcher's values.
 * Named enumeration lists met while reading go into a static map shared by all beans. save has
 * each category store its values for the dispatcher and then has JmxUtils write the configuration
 * to file, while the cache-keyed fetchConfiguration keeps one copy per cache id.
 */
package com.norbevia.xqebifw.adminconsole.server;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.norbevia.xqe.adminconsole.server.JmxUtils;

public class XqeConfigurationBean extends AbstractXqeUIBean {

	private List<XqeConfigurationCategoryBean> mCategories = null;
	private String mDispatcherName = null;
	/**
	 * This map is filled while a configuration is read and never cleared, so a later list with the
	 * same name replaces the earlier one.
	 */
	private static Map<String, XqeConfigEnums> mGlobalConfigEnums = new HashMap<String, XqeConfigEnums>();
	/**
	 * This is the parsed template for every dispatcher, built on the first fetchConfiguration
	 * call; its dispatcher name is null.
	 */
	private static XqeConfigurationBean mBaseConfig = null;
	// Not thread safe
	private static final Map<String, XqeConfigurationBean> CONFIG_CACHE = new HashMap<String, XqeConfigurationBean>();
	private static final String UI_CONFIG_FILE_PATH = "/com/norbevia/xqe/adminconsole/XQEUIConfig.xml";

	private static final String XML_NODE_XQECONFIGURATION = "XQEConfiguration";
	private static final String XML_NODE_ATTRIBUTE_NAME = "name";

	XqeConfigurationBean(String name, String dispatcherName) {
		super(name);
		mDispatcherName = dispatcherName;

	}

	public void addCategory(XqeConfigurationCategoryBean category) {
		super.addChild(category);
		if (mCategories == null) {
			mCategories = new ArrayList<XqeConfigurationCategoryBean>();
		}
		mCategories.add(category);
	}

	public List<XqeConfigurationCategoryBean> getCategories() {
		return mCategories;
	}

	/**
	 * Returns the fixed root tag name rather than the constructor's name, so createCopy names
	 * every copy XQEConfiguration. Labels still come from the constructor's name, because the base
	 * class reads its own field.
	 */
	public String getName() {
		return XML_NODE_XQECONFIGURATION;
	}

	public Object getValue() {
		return null;
	}

	public static XqeConfigEnums getGlobalConfigEnumsRef(String name) {
		return mGlobalConfigEnums.get(name);
	}

	/**
	 * Only direct element children are visited. XQEConfigEnums elements register a shared enum
	 * list under their name attribute. XQEConfigurationCategory elements become category beans
	 * that read their own subtree and are added both as named children and to the ordered list.
	 * Other elements are ignored.
	 */
	public void readConfiguration(Node configNode) {
		NodeList categories = configNode.getChildNodes();
		for (int i = 0, length = categories.getLength(); i < length; i++) {
			Node node = categories.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (node.getNodeName().equals("XQEConfigEnums")) {
				NamedNodeMap attributes = node.getAttributes();
				String name = attributes.getNamedItem("name").getNodeValue();
				XqeConfigEnums enums = new XqeConfigEnums();
				enums.readEnums(node);
				mGlobalConfigEnums.put(name, enums);
			}
			if (node.getNodeName().equals("XQEConfigurationCategory")) {

				String name = node.getAttributes().getNamedItem(XML_NODE_ATTRIBUTE_NAME).getNodeValue();

				XqeConfigurationCategoryBean catBean = new XqeConfigurationCategoryBean(name);
				catBean.readCategory(node);
				addCategory(catBean);

			}
		}

	}

	/**
	 * getCategories stays null until a category is added, so this method, save, load and
	 * createCopy all need at least one category.
	 */
	public void displayConfigOnConsole() {
		for (ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator(); catsIter.hasNext();) {
			XqeConfigurationCategoryBean cat = catsIter.next();
			XQEDebugLog.out.println("================" + cat.getLabel() + "=================");
			for (ListIterator<XqeConfigurationElementBean> elemsIter = cat.getConfigElements().listIterator(); elemsIter
					.hasNext();) {
				XqeConfigurationElementBean elem = elemsIter.next();
				XQEDebugLog.out.println(elem.getLabel() + " = " + elem.getValue() + " [type = " + elem.getType()
						+ "] ");
				// Only enumeration elements print their allowed choices, each shown through
				// XqeConfigEnum.toString.
				if (elem.getType().equals(
						XqeConfigurationElementBean.XqeConfigurationElementType.Enumeration)) {
					XQEDebugLog.out.println(elem.getEnumerations());
				}
			}

		}

	}

	public void save() {
		save(mDispatcherName);
	}

	/**
	 * Categories save in list order before JmxUtils writes the file, so an exception from any
	 * category skips the file write.
	 */
	private void save(String dispatcherName) {
		for (ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator(); catsIter.hasNext();) {
			XqeConfigurationCategoryBean cat = catsIter.next();
			cat.save(dispatcherName);
		}
		JmxUtils.saveXQEConfigurationToFile(mDispatcherName);
	}

	public void load() {
		load(mDispatcherName);
	}

	private void load(String dispatcherName) {
		for (ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator(); catsIter.hasNext();) {
			XqeConfigurationCategoryBean cat = catsIter.next();
			cat.load(dispatcherName);
		}
	}

	/**
	 * Builds a new root for the given dispatcher by copying each category in order. Enum lists are
	 * not copied, because they live in the static map.
	 */
	public XqeUIBean createCopy(String dispatcherName) {
		XqeConfigurationBean newConfig = new XqeConfigurationBean(getName(), dispatcherName);
		for (ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator(); catsIter.hasNext();) {
			XqeConfigurationCategoryBean cat = catsIter.next();
			XqeConfigurationCategoryBean newCategory = (XqeConfigurationCategoryBean) cat.createCopy();
			newConfig.addCategory(newCategory);
		}
		return newConfig;
	}

	/**
	 * Reads the layout through XqeService's class, without validation or namespace awareness.
	 * Parser setup errors and parse failures, including an absent resource passed as a null
	 * stream, are rethrown as XQERuntimeException.
	 */
	private static Document parseConfigFile()

	{
		InputStream is = XqeService.class.getResourceAsStream(UI_CONFIG_FILE_PATH);
		Document document;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(false);
		f.setValidating(false);
		DocumentBuilder b = null;
		try {
			b = f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		try {
			document = b.parse(is);
		} catch (Exception e) {
			throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, e);
		}
		return document;
	}

	/**
	 * The first XQEConfiguration element in the document becomes the root, and its name attribute
	 * names the base bean, which has no dispatcher.
	 */
	private static void readBaseConfig() {
		Document doc = parseConfigFile();

		Node root = doc.getElementsByTagName(XML_NODE_XQECONFIGURATION).item(0);
		NamedNodeMap attributes = root.getAttributes();
		String name = attributes.getNamedItem(XML_NODE_ATTRIBUTE_NAME).getNodeValue();
		mBaseConfig = new XqeConfigurationBean(name, null);
		mBaseConfig.readConfiguration(root);
	}

	/**
	 * Each call builds a new copy from the base configuration and loads the dispatcher's values
	 * into it; only the first call parses the layout file.
	 */
	public static XqeConfigurationBean fetchConfiguration(String dispatcherName) {
		XqeConfigurationBean config = CONFIG_CACHE.get(dispatcherName);

		if (mBaseConfig == null) {
			readBaseConfig();
		}
		config = (XqeConfigurationBean) mBaseConfig.createCopy(dispatcherName);
		config.load();
		return config;
	}
	
	/**
	 * Returns the configuration cached under cacheID, fetching and caching it
	 * for the given dispatcher if it is not cached yet.
	 */
	public static XqeConfigurationBean fetchConfiguration(String dispatcherName, String cacheID) {
            // The cache is keyed by cacheID rather than by dispatcher, so a cached id keeps
            // returning its first copy even if a later call passes a different dispatcherName,
            // while two ids for one dispatcher hold separate copies.
            XqeConfigurationBean config = CONFIG_CACHE.get(cacheID);
            if(config != null) {
                return config;
            }
            config = fetchConfiguration(dispatcherName);
            CONFIG_CACHE.put(cacheID, config);
            return config;
	}

}
