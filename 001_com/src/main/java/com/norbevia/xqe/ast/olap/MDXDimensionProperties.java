/*
 * Collects the member property names an axis asks for in its DIMENSION PROPERTIES clause, and
 * renders them as MDX text or as an XML trace. Names live in a sorted set that starts with
 * PARENT_UNIQUE_NAME and PARENT_LEVEL. Custom properties are IQueryItem objects kept in a separate
 * set, and adding one also adds its unique name to the name set, so text output lists it. toString
 * drops "_rollupType", and the XML dump writes only names that RoleTypeEnum.isRSAPIDefault
 * rejects.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MDXDimensionProperties
{
    public static final String MDX_EDGE_DIMENSION_PROPERTIES = "dimensionProperties";
    //mDimensionProperties contains both the default DIMENSION PROPERTIES and
    // other properties which have been added explicitly for the requested axis.
    private Set<String>     mDimensionProperties;
    /**
     * Held in a HashSet, so items equal by equals() collapse and iteration order is not defined.
     */
    private Set<IQueryItem> mDimensionCustomProperties;

    public MDXDimensionProperties()
    {
        // A TreeSet keeps names unique and in natural String order, so output order does not
        // depend on the order of adds.
        mDimensionProperties = new TreeSet<String>();
        mDimensionCustomProperties = new HashSet<IQueryItem>();
        mDimensionProperties.add("PARENT_UNIQUE_NAME");
        mDimensionProperties.add("PARENT_LEVEL");
    }

    public void addMemberProperty(String memberProperty)
    {
        mDimensionProperties.add(memberProperty);
    }

    public void addCustomMemberProperty(IQueryItem queryItemProperty)
    {
        // The name is added only when absent, but the item itself is always added to the custom
        // set.
        if (!containsMemberProperty(queryItemProperty.getUniqueName()))
        {
            addMemberProperty(queryItemProperty.getUniqueName());
        }
        mDimensionCustomProperties.add(queryItemProperty);
    }

    public void addCustomerDimensionProperties(MDXDimensionProperties dimensionProperties)
    {
        // Copies only the other object's custom items and their names; its plain string names are
        // not copied.
        List<IQueryItem> dimensionPropertiesList = dimensionProperties.getCustomMemberProperties();
        for (IQueryItem property : dimensionPropertiesList)
        {
            addCustomMemberProperty(property);
        }
    }

    public void removeMemberProperty(String memberProperty)
    {
        // Only the name is removed; a custom item with that unique name stays in the custom set.
        mDimensionProperties.remove(memberProperty);
    }

    public boolean containsMemberProperty(String memberProperty)
    {
        return mDimensionProperties.contains(memberProperty);
    }

    public List<IQueryItem> getCustomMemberProperties()
    {
        // Returns a new list, so changes to it do not reach the internal set; its order follows
        // HashSet iteration.
        List<IQueryItem> customMemberProperties = new ArrayList<IQueryItem>();
        customMemberProperties.addAll(mDimensionCustomProperties);
        return customMemberProperties;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        for (Iterator<String> it = mDimensionProperties.iterator(); it.hasNext();)
        {
            String currentProperty = it.next();
            //do not return the rollup type property
            if (currentProperty.equals("_rollupType"))
            {
            	continue;
            }

            // A separator goes before each name except the first, and it is ", " plus " ", so
            // {PARENT_LEVEL, PARENT_UNIQUE_NAME} renders as "PARENT_LEVEL,  PARENT_UNIQUE_NAME".
            if (buffer.length() > 0)
            {
                buffer.append(", ");
                buffer.append(" ");
            }
            buffer.append(currentProperty);
        }
        return buffer.toString();
    }

    public void writeFormattedText(StringBuilder buffer)
    {
        // The clause is written when either set is non-empty; with the two seeded names it is
        // written unless both were removed and no custom item exists.
        if (mDimensionProperties.size() > 0 || mDimensionCustomProperties.size() > 0)
        {
            buffer.append(" ");
            buffer.append("DIMENSION PROPERTIES");
            buffer.append(" ");
            buffer.append(this.toString());
        }
    }

    public boolean hasNonMDDSDefault()
    {
        boolean hasNonMDDSDefault = false;
        // Stops at the first name that isRSAPIDefault rejects.
        for (Iterator<String> it = mDimensionProperties.iterator(); it.hasNext();)
        {
            String propertyNameOrg = it.next();
            if (!RoleTypeEnum.isRSAPIDefault(propertyNameOrg))
            {
                hasNonMDDSDefault = true;
                break;
            }
        }
        return hasNonMDDSDefault;
    }

    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // No element is written when every name is a default, so an all-default set leaves the
        // trace untouched.
        if (hasNonMDDSDefault())
        {
            trace.beginElement(MDX_EDGE_DIMENSION_PROPERTIES, -1);
            for (Iterator<String> it = mDimensionProperties.iterator(); it.hasNext();)
            {
                String propertyNameOrg = it.next();
                if (!RoleTypeEnum.isRSAPIDefault(propertyNameOrg))
                {
                    trace.beginElement("ci", -1);
                    trace.attribute("type", "qs:property");
                    // DESCRIPTION is only lowercased; any other name is mapped through
                    // RoleTypeEnum.mdxToRsapi.
                    if (propertyNameOrg.equals("DESCRIPTION"))
                    {
                        trace.data(propertyNameOrg.toLowerCase());
                    }
                    else
                    {
                        String propertyName = RoleTypeEnum.mdxToRsapi(propertyNameOrg);
                        trace.data(propertyName);
                    }
                    trace.endElement();
                }
            }
            trace.endElement();
        }
    }

    public String dumpFormattedXMLQueryString()
    {
        // Builds its own trace with all levels on and one-space indenting, writing into a
        // StringWriter whose contents are returned.
        XQETrace trace = new XQETrace();
        trace.setNodeIDGenerator(new XQEIDGenerator());
        trace.setTraceLevelAll();
        trace.setIndentString(" ");
        StringWriter stringWriter = new StringWriter();
        trace.addStream(stringWriter);
        dumpFormattedXMLQuery(trace);
        return stringWriter.toString();
    }

}
