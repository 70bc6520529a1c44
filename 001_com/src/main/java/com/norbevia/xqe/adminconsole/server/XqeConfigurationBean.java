/*
 * Root of the configuration tree behind the admin console. The XML resource is parsed once into a
 * static base tree of categories and elements. Each fetch then copies that tree for a dispatcher
 * and loads the element values from that dispatcher over JMX. Named lists of allowed values found
 * in the XML go into a static map, so elements can refer to them by name while the tree is read.
 * save pushes changed values back category by category and then persists them to file.
 */
package com.norbevia.xqe.adminconsole.server;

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

public class XqeConfigurationBean extends AbstractXqeUIBean
{

    /**
     * Stays null until the first addCategory, so the iterating methods below need a tree that has
     * at least one category.
     */
    private List<XqeConfigurationCategoryBean> mCategories = null;
    private String mDispatcherName = null;
    /**
     * Shared by all instances and filled while the base tree is read. Elements look names up here
     * at read time, so an XQEConfigEnums block must come before any element that refers to it.
     */
    private static Map<String, XqeConfigEnums> mGlobalConfigEnums = new HashMap<String, XqeConfigEnums>();
    /**
     * Template tree built lazily by readBaseConfig with no dispatcher name; here it is only
     * copied.
     */
    private static XqeConfigurationBean mBaseConfig = null;

    /**
     * Keyed by a caller-chosen cache ID; only the two-argument fetchConfiguration stores into it.
     */
    private static final Map<String, XqeConfigurationBean> CONFIG_CACHE = new HashMap<String, XqeConfigurationBean>();

    private static final String UI_CONFIG_FILE_PATH = "/com/norbevia/xqe/adminconsole/XQEUIConfig.xml";

    private static final String XML_NODE_XQECONFIGURATION = "XQEConfiguration";

    private static final String XML_NODE_ATTRIBUTE_NAME = "name";

    XqeConfigurationBean(String name, String dispatcherName)
    {
        super(name);

        mDispatcherName = dispatcherName;
    }

    public void addCategory(XqeConfigurationCategoryBean category)
    {
        super.addChild(category);
        if (mCategories == null)
        {
            mCategories = new ArrayList<XqeConfigurationCategoryBean>();
        }

        mCategories.add(category);
    }

    public List<XqeConfigurationCategoryBean> getCategories()
    {
        return mCategories;
    }

    /**
     * Always reports the root tag rather than the constructor's name, so copies made by createCopy
     * are named XQEConfiguration.
     */
    @Override
    public String getName()
    {
        return XML_NODE_XQECONFIGURATION;
    }

    @Override
    public Object getValue()
    {
        // No value associated
        return null;
    }

    public static XqeConfigEnums getGlobalConfigEnumsRef(String name)
    {
        return mGlobalConfigEnums.get(name);
    }

    /**
     * Walks the root's direct children in document order. XQEConfigEnums blocks are registered in
     * the static map under their name attribute, and XQEConfigurationCategory blocks become
     * category beans. Other elements are ignored. A later enum block with the same name replaces
     * the earlier one.
     */
    public void readConfiguration(Node configNode)
    {
        NodeList categories = configNode.getChildNodes();
        int length = categories.getLength();
        for (int i = 0; i < length; i++)
        {
            Node node = categories.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if (node.getNodeName().equals("XQEConfigEnums"))
            {
                NamedNodeMap attributes = node.getAttributes();
                String name = attributes.getNamedItem(XML_NODE_ATTRIBUTE_NAME).getNodeValue();
                XqeConfigEnums enums = new XqeConfigEnums();
                enums.readEnums(node);
                mGlobalConfigEnums.put(name, enums);
            }
            if (node.getNodeName().equals("XQEConfigurationCategory"))
            {
                String name = node.getAttributes().getNamedItem(XML_NODE_ATTRIBUTE_NAME).getNodeValue();
                XqeConfigurationCategoryBean catBean = new XqeConfigurationCategoryBean(name);
                catBean.readCategory(node);
                addCategory(catBean);
            }
        }
    }

    /**
     * For enumeration elements the allowed values are printed after the value line.
     */
    public void displayConfigOnConsole()
    {
        ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator();

        while (catsIter.hasNext())
        {
            XqeConfigurationCategoryBean cat = catsIter.next();
            XQEDebugLog.out.println("================" + cat.getLabel() + "=================");

            ListIterator<XqeConfigurationElementBean> elemsIter = cat.getConfigElements().listIterator();
            while (elemsIter.hasNext())
            {
                XqeConfigurationElementBean elem = elemsIter.next();
                XQEDebugLog.out.println(elem.getLabel() + " = " + elem.getValue() + " [type = " + elem.getType()
                        + "] ");
                if (elem.getType().equals(XqeConfigurationElementBean.XqeConfigurationElementType.Enumeration))
                {
                    XQEDebugLog.out.println(elem.getEnumerations());
                }
            }
        }

    }

    public void save()
    {
        save(mDispatcherName);
    }

    /**
     * Each category writes only its changed elements. The file is written once, after all
     * categories have been pushed.
     */
    private void save(String dispatcherName)
    {
        ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator();

        while (catsIter.hasNext())
        {
            XqeConfigurationCategoryBean cat = catsIter.next();
            cat.save(dispatcherName);
        }

        // persist configuration in file
        JmxUtils.saveXQEConfigurationToFile(mDispatcherName);
    }

    public void load()
    {
        load(mDispatcherName);
    }

    /**
     * After each category loads its values, it also links its dependent elements to their parents.
     */
    private void load(String dispatcherName)
    {
        ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator();

        while (catsIter.hasNext())
        {
            XqeConfigurationCategoryBean cat = catsIter.next();

            cat.load(dispatcherName);
        }
    }

    /**
     * The copies share their lists of allowed values with the source but start with no dependency
     * links; load rebuilds those links.
     */
    public XqeUIBean createCopy(String dispatcherName)
    {
        XqeConfigurationBean newConfig = new XqeConfigurationBean(getName(), dispatcherName);

        ListIterator<XqeConfigurationCategoryBean> catsIter = getCategories().listIterator();
        while (catsIter.hasNext())
        {
            XqeConfigurationCategoryBean cat = catsIter.next();
            XqeConfigurationCategoryBean newCategory = (XqeConfigurationCategoryBean) cat.createCopy();

            newConfig.addCategory(newCategory);
        }

        return newConfig;
    }

    /**
     * Reads the UI definition as an absolute classpath resource, with external general and
     * parameter entities turned off. A missing resource gives parse a null stream, which it
     * rejects. That failure, like any parser setup or parse failure, surfaces as
     * XQERuntimeException.
     */
    private static Document parseConfigFile()
    {

        InputStream is = XqeService.class.getResourceAsStream(UI_CONFIG_FILE_PATH);

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setValidating(false);

        DocumentBuilder b = null;
        try
        {
            // keep external entities out of the parse
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            b = f.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }

        try
        {
            return b.parse(is);
        } catch (Exception e)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
        }
    }

    /**
     * The first XQEConfiguration element anywhere in the document is the root and must carry a
     * name attribute. Reading it also fills the static enum map.
     */
    private static void readBaseConfig()
    {
        Document doc = parseConfigFile();
        Node root = doc.getElementsByTagName(XML_NODE_XQECONFIGURATION).item(0);

        NamedNodeMap attributes = root.getAttributes();
        String name = attributes.getNamedItem(XML_NODE_ATTRIBUTE_NAME).getNodeValue();

        mBaseConfig = new XqeConfigurationBean(name, null);
        mBaseConfig.readConfiguration(root);
    }

    /**
     * Parses the base tree on first use, then returns a new loaded copy, so each call queries the
     * dispatcher again.
     */
    public static XqeConfigurationBean fetchConfiguration(String dispatcherName)
    {
        XqeConfigurationBean config = CONFIG_CACHE.get(dispatcherName);

        if (mBaseConfig == null)
        {
            readBaseConfig();
        }

        config = (XqeConfigurationBean) mBaseConfig.createCopy(dispatcherName);

        config.load();

        return config;
    }

    /*
     * This is another variant, with caching support as well
     */
    public static XqeConfigurationBean fetchConfiguration(String dispatcherName, String cacheID)
    {
        // A hit returns the stored object itself, so every caller using one cache ID shares a
        // single tree, including its unsaved edits.
        XqeConfigurationBean config = CONFIG_CACHE.get(cacheID);
        if (config != null)
        {
            return config;
        }

        config = fetchConfiguration(dispatcherName);

        // The dispatcher is not part of the key, so a later call with the same ID and another
        // dispatcher gets this entry.
        CONFIG_CACHE.put(cacheID, config);

        return config;
    }
}
