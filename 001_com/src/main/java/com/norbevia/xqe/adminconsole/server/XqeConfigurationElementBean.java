/*
 * A single configuration setting. Reading it from XML fixes its type, its allowed values for
 * enumerations, an optional dependency on another setting and the JMX attribute it maps to. load
 * fetches the value from a dispatcher, setValue marks the bean changed only for a new non-null
 * value, and save writes back only when changed. The owning category links the dependency fields
 * to other beans.
 */
package com.norbevia.xqe.adminconsole.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XqeConfigurationElementBean extends AbstractXqeUIBean
{
    public enum XqeConfigurationElementType
    {
        Numeric, Character, Enumeration, Date
    }

    private XqeConfigurationElementType mType = null;

    /**
     * Set by the category while linking; typed as Object, but it holds the parent element bean.
     */
    private Object mDependingParent = null;

    public void setMDependingParent(Object dependingParent)
    {
        this.mDependingParent = dependingParent;
    }

    public Object getMDependingParent()
    {
        return mDependingParent;
    }

    public Set<Object> getMDependentChildren()
    {

        return mDependentChildrens;
    }

    /**
     * Elements that depend on this one; addMDependentChild keeps at most one entry per name.
     */
    private Set<Object> mDependentChildrens = new HashSet<Object>();

    /**
     * Skips the add when a child with the same name is already present. The argument and every
     * entry are cast to XqeConfigurationElementBean.
     */
    public void addMDependentChild(Object dependentChild)
    {
        Iterator<Object> iter = mDependentChildrens.iterator();
        while (iter.hasNext())
        {
            XqeConfigurationElementBean configElemBean = (XqeConfigurationElementBean) iter.next();
            if (configElemBean.getName().equals(((XqeConfigurationElementBean) dependentChild).getName()))
            {
                return;
            }
        }
        mDependentChildrens.add(dependentChild);
    }

    /**
     * From the dependentElement attribute; package-visible so the category can link it by name.
     */
    String mDependsOn = null;

    /**
     * From the dependentValue attribute; the category copies it onto the parent too.
     */
    String mDependingValue = null;

    public Object getDependsOn()
    {
        return mDependsOn;
    }

    public String getDependentValue()
    {
        return mDependingValue;
    }

    private String mJmxAttributeName = null;

    XqeConfigurationElementBean(String name)
    {
        super(name);
    }

    /**
     * Set only by setValue and never cleared in this class, so once set it stays true for the life
     * of the bean.
     */
    private boolean isDirty = false;

    public void setValue(Object value)
    {
        // Uses the new value's equals, so an Integer 5 replacing a String 5 counts as a change.
        if (value != null && !value.equals(mValue))
        {
            mValue = value;
            isDirty = true;
        }
    }

    public void save(String dispatcherName)
    {
        if (isDirty)
        {
            JmxUtils.setConfigAttributeValue(getJmxAttributeName(), getValue(), dispatcherName);
        }
    }

    public String getJmxAttributeName()
    {
        return mJmxAttributeName;
    }

    public void load(String dispatcherName)
    {
        // Replaces the value directly without touching the changed flag.
        mValue = JmxUtils.getConfigAttributeValue(getJmxAttributeName(), dispatcherName);
    }

    public XqeConfigurationElementType getType()
    {
        return mType;
    }

    public void setType(XqeConfigurationElementType type)
    {
        mType = type;
    }

    public void addEnum(XqeConfigEnum pEnum)
    {
        if (mEnums == null)
        {
            mEnums = new ArrayList<XqeConfigEnum>();
        }
        mEnums.add(pEnum);
    }

    public void readconfigurationElement(Node node)
    {
        NamedNodeMap attributes = node.getAttributes();
        // The type attribute must be present.
        String type = attributes.getNamedItem("type").getNodeValue();
        if ("enum".equals(type))
        {
            mType = XqeConfigurationElementType.Enumeration;
        }
        else if ("numeric".equals(type))
        {
            mType = XqeConfigurationElementType.Numeric;
        }
        else if ("date".equals(type))
        {
            mType = XqeConfigurationElementType.Date;
        }
        else
        {
            // Any other type string becomes Character.
            mType = XqeConfigurationElementType.Character;
        }

        if (mType.equals(XqeConfigurationElementType.Enumeration))
        {
            // A configEnumRef takes the same list object from the static map, and an unknown name
            // leaves the list unset. Without the reference, the element's own XQEConfigEnum
            // children are read.
            Node configEnumRefNode = attributes.getNamedItem("configEnumRef");
            if (configEnumRefNode != null)
            {
                String configEnumRef = configEnumRefNode.getNodeValue();
                XqeConfigEnums configEnums = XqeConfigurationBean.getGlobalConfigEnumsRef(configEnumRef);
                if (configEnums != null)
                {
                    mEnums = configEnums.getEnums();
                }
            }
            else
            {
                XqeConfigEnums newEnums = new XqeConfigEnums();
                newEnums.readEnums(node);
                mEnums = newEnums.getEnums();
            }
        }

        Node configDependsOnNode = attributes.getNamedItem("dependentElement");
        Node configDependentValueNode = attributes.getNamedItem("dependentValue");

        if (configDependsOnNode != null)
        {
            mDependsOn = configDependsOnNode.getNodeValue();
        }

        if (configDependentValueNode != null)
        {
            mDependingValue = configDependentValueNode.getNodeValue();
        }

        if (attributes != null)
        {
            // - get jmx attribute name, if available for a ui element
            Node jmxAttributeName = attributes.getNamedItem("jmxAttributeName");
            if (jmxAttributeName != null)
            {
                this.mJmxAttributeName = jmxAttributeName.getNodeValue();
            }
        }
    }

    /**
     * Copies the definition but not the value or the changed flag. The list of allowed values is
     * shared, and the dependency links are reset so the category can rebuild them after load.
     */
    public XqeConfigurationElementBean createCopy()
    {
        XqeConfigurationElementBean newElem = new XqeConfigurationElementBean(getName());

        newElem.mJmxAttributeName = mJmxAttributeName;
        newElem.mType = mType;
        newElem.mEnums = mEnums;

        newElem.mDependsOn = mDependsOn;
        newElem.mDependingValue = mDependingValue;
        newElem.mDependingParent = null;
        newElem.mDependentChildrens = new HashSet<Object>();

        return newElem;
    }
}
