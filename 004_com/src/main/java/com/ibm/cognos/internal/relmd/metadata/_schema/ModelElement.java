/*
 * Base for named relational metadata objects stored as XML elements with name and description
 * attributes. Subclasses supply their children as MetadataElement objects through
 * childMetadataElements(), and childElements() converts each one with asXml() into the XML child
 * list. Identity rests on the name: equals() compares objectName() values with any Referenceable,
 * and hashCode() hashes the same name, so elements with equal names collide in hashed collections.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdAttributeGroup;
import com.ibm.cognos.internal.relmd.xmlapi.attributes.RelmdElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;

public abstract class ModelElement
    extends RelmdElement
    implements Referenceable, DatabaseObject, MetadataElement, Aliasable, Comparable<Object>
{
    public int compareTo(Object o)
    {
        String objectName = getObjectName();
        return objectName == null ? -1 : objectName.compareTo((String) o);
    }

    public static final String ATTRIBUTE_description = "description";
    public static final String ATTRIBUTE_NAME = "name";

    public ModelElement(String elemName)
    {
        this(elemName, new RelmdAttributeGroup());
    }
    
    public ModelElement(String elemName, XmlAttributeGroup attributes)
    {
        super(elemName,attributes);
    }

    public ModelElement(Element elem)
    {
        super(elem);
    }

    /**
     * When the name is mandatory and present it is written with addAttribute; otherwise, including
     * a mandatory but null name, it goes through addOptionalAttribute like the description.
     */
    public ModelElement(String elemName, String objectDescription, String objectName, boolean bMandatoryName)
    {
        super(elemName);

        if (bMandatoryName && (objectName != null))
        {
            addAttribute(ATTRIBUTE_NAME, objectName);
        }
        else
        {
            addOptionalAttribute(ATTRIBUTE_NAME, objectName);
        }
        addOptionalAttribute(ATTRIBUTE_description, objectDescription);
    }

    /**
     * Prefers the name attribute and falls back to dataSourceName; an empty string from either is
     * reported as null, so callers see either null or a non-empty name.
     */
    public String objectName()
    {
        String objectName = attributeValue(ATTRIBUTE_NAME);
        if (objectName == null)
        {
            objectName = attributeValue("dataSourceName");
        }
        return ((objectName != null) && (objectName.length() == 0)) ? null : objectName;
    }

    public String description()
    {
        return attributeValue(ATTRIBUTE_description);
    }

    /**
     * Returns a new empty list on each call, so changes made to it do not reach the element.
     */
    public Collection<String> aliasCollection()
    {
        return new ArrayList<String>();
    }
    
    @Deprecated
    public final String getDescription()
    {
        return description();
    }

    @Deprecated
    public String getObjectName()
    {
        return objectName();
    }

    /**
     * Builds a fresh list on each call and converts the children in the order
     * childMetadataElements() returns them.
     */
    public final Collection<XmlElement> childElements()
    {
        Collection<MetadataElement> modelElems = childMetadataElements();
        ArrayList<XmlElement> childXmlElems = new ArrayList<XmlElement>(modelElems.size());

        Iterator<MetadataElement> modelElemsIter = modelElems.iterator();
        while (modelElemsIter.hasNext())
        {
            MetadataElement childModelElement = modelElemsIter.next();
            childXmlElems.add(childModelElement.asXml());
        }
        return childXmlElems;
    }

    protected abstract Collection<MetadataElement> childMetadataElements();

    /**
     * the hash code is based on the objects name
     */
    public int hashCode()
    {
        return objectName().hashCode();
    }
    
    /**
     * the comparison is based on the objects names
     */
    public boolean equals(Object rhs)
    {
        // Equal only when both names are non-null and identical; a nameless element equals
        // nothing, itself included, and the other side may be any Referenceable, not only a
        // ModelElement.
        boolean bEquals = false;
        if (rhs != null && rhs instanceof Referenceable)
        {
            final String objectName = objectName();
            final String ReferenceableObjectName = ((Referenceable) rhs).objectName();
            if (objectName != null && ReferenceableObjectName != null)
            {
                bEquals = objectName.equals(ReferenceableObjectName);
            }
        }
        return bEquals;
    }
    
    public Collection<String> getAliasCollection()
    {
        return new ArrayList<String>();
    }
}
