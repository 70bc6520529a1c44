/*
 * One category of the configuration tree. It reads its element beans from the child elements of a
 * category node and passes load, save and copy on to each element. After loading, it links each
 * element that names another element of the same category as the one it depends on.
 */
package com.norbevia.xqe.adminconsole.server;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XqeConfigurationCategoryBean extends AbstractXqeUIBean
{

    /**
     * Null until the first element is added. save, load, createCopy and
     * processParameterDependencies iterate it, so a category needs at least one element.
     */
    private List<XqeConfigurationElementBean> mConfigElements = null;

    XqeConfigurationCategoryBean(String name)
    {
        super(name);
    }

    public List<XqeConfigurationElementBean> getConfigElements()
    {
        return mConfigElements;
    }

    public void addConfigElement(XqeConfigurationElementBean configElement)
    {
        super.addChild(configElement);
        if (mConfigElements == null)
        {
            mConfigElements = new ArrayList<XqeConfigurationElementBean>();
        }
        mConfigElements.add(configElement);
    }

    /**
     * Every element child becomes a setting, whatever its tag name, and must carry a name
     * attribute; whitespace and other non-element nodes are skipped.
     */
    public void readCategory(Node category)
    {
        NodeList elements = category.getChildNodes();
        int length = elements.getLength();

        for (int i = 0; i < length; i++)
        {
            Node element = elements.item(i);
            if (element.getNodeType() == Node.ELEMENT_NODE)
            {
                NamedNodeMap attributes = element.getAttributes();
                String name = attributes.getNamedItem("name").getNodeValue();
                XqeConfigurationElementBean elementBean = new XqeConfigurationElementBean(name);
                elementBean.readconfigurationElement(element);

                addConfigElement(elementBean);
            }
        }
    }

    public void save(String dispatcherName)
    {
        ListIterator<XqeConfigurationElementBean> elemsIter = getConfigElements().listIterator();
        while (elemsIter.hasNext())
        {
            XqeConfigurationElementBean elem = elemsIter.next();

            elem.save(dispatcherName);
        }
    }

    public void load(String dispatcherName)
    {
        ListIterator<XqeConfigurationElementBean> elemsIter = getConfigElements().listIterator();
        while (elemsIter.hasNext())
        {
            XqeConfigurationElementBean elem = elemsIter.next();

            elem.load(dispatcherName);
        }
        // Runs after all values are loaded. On repeat loads the parent is set again, and the child
        // set skips names it already holds.
        processParameterDependencies();
    }

    public XqeUIBean createCopy()
    {
        XqeConfigurationCategoryBean newCategory = new XqeConfigurationCategoryBean(getName());

        ListIterator<XqeConfigurationElementBean> elemsIter = getConfigElements().listIterator();
        while (elemsIter.hasNext())
        {
            XqeConfigurationElementBean elem = elemsIter.next();
            XqeConfigurationElementBean newElem = elem.createCopy();

            newCategory.addConfigElement(newElem);
        }

        return newCategory;
    }

    @Override
    public Object getValue()
    {
        // no op
        return null;
    }

    /**
     * Each element with a dependsOn name is linked to the first element in this category with that
     * name. The parent is set on the child, the child joins the parent's set, and the child's
     * dependent value is copied onto the parent. Example: if B has dependentElement A and
     * dependentValue true, A gains child B and A's getDependentValue returns true. If several
     * children name one parent, the last one processed sets its value. A name not found here
     * leaves the element unlinked.
     */
    public void processParameterDependencies()
    {
        XqeConfigurationElementBean configBean = null;
        ListIterator<XqeConfigurationElementBean> elemsIter = getConfigElements().listIterator();
        while (elemsIter.hasNext())
        {
            XqeConfigurationElementBean elem = elemsIter.next();
            if (elem.mDependsOn != null) // when property has dependent parent
            {
                for (int i = 0; i < mConfigElements.size(); i++)
                {
                    configBean = mConfigElements.get(i);
                    if (configBean.getName().equals(elem.mDependsOn))
                    {
                        elem.setMDependingParent(configBean);
                        configBean.addMDependentChild(elem);
                        configBean.mDependingValue = elem.mDependingValue;
                        break;
                    }
                }

            }
        }

    }
}
