/*
 * Holds one query item's metadata as a plain JAXB-bound bean that is mapped to XML under the type
 * name queryItem. Field access means JAXB reads and writes the fields directly, so the accessors
 * play no part in (un)marshalling. Scalar fields are simple get/set pairs. The item list is
 * created lazily on first read and has no setter.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A query item of a query subject: a column, a level, a measure or a property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queryItem")
public class QueryItem
{
    protected String identifier;
    protected String label;
    /**
     * The Boolean wrapper fields here and below are null when the value is unset. With field
     * access, JAXB writes no element for a null field.
     */
    protected Boolean hidden;
    protected UsageType usage;
    protected String datatype;
    protected HighLevelDataType highlevelDatatype;
    protected RegularAggregateType regularAggregate;
    protected String idForExpression;
    protected SourceCategory sourceCategory;
    protected FacetType facetDefinition;
    protected String expression;
    protected String format;
    protected Boolean nullable;
    protected Boolean hierarchyHasMultipleRoots;
    /**
     * Each list entry maps to its own repeated item element, with no wrapping element around them.
     */
    @XmlElement(name = "item")
    protected List<ItemType> item;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String value)
    {
        identifier = value;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String value)
    {
        label = value;
    }

    /**
     * This may return null. Unboxing the result into a boolean then throws a NullPointerException,
     * so callers should test for null or compare with Boolean.TRUE. The same holds for isNullable
     * and isHierarchyHasMultipleRoots.
     */
    public Boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(Boolean value)
    {
        hidden = value;
    }

    public UsageType getUsage()
    {
        return usage;
    }

    public void setUsage(UsageType value)
    {
        usage = value;
    }

    public String getDatatype()
    {
        return datatype;
    }

    public void setDatatype(String value)
    {
        datatype = value;
    }

    public HighLevelDataType getHighlevelDatatype()
    {
        return highlevelDatatype;
    }

    public void setHighlevelDatatype(HighLevelDataType value)
    {
        highlevelDatatype = value;
    }

    public RegularAggregateType getRegularAggregate()
    {
        return regularAggregate;
    }

    public void setRegularAggregate(RegularAggregateType value)
    {
        regularAggregate = value;
    }

    public String getIdForExpression()
    {
        return idForExpression;
    }

    public void setIdForExpression(String value)
    {
        idForExpression = value;
    }

    public SourceCategory getSourceCategory()
    {
        return sourceCategory;
    }

    public void setSourceCategory(SourceCategory value)
    {
        sourceCategory = value;
    }

    public FacetType getFacetDefinition()
    {
        return facetDefinition;
    }

    public void setFacetDefinition(FacetType value)
    {
        facetDefinition = value;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String value)
    {
        expression = value;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String value)
    {
        format = value;
    }

    public Boolean isNullable()
    {
        return nullable;
    }

    public void setNullable(Boolean value)
    {
        nullable = value;
    }

    public Boolean isHierarchyHasMultipleRoots()
    {
        return hierarchyHasMultipleRoots;
    }

    public void setHierarchyHasMultipleRoots(Boolean value)
    {
        hierarchyHasMultipleRoots = value;
    }

    /** The live list: add to it to add an entry. */
    public List<ItemType> getItem()
    {
        // The field stays null until the first call, for example on a fresh object or after
        // unmarshalling XML with no item elements. From then on this method never returns null.
        // Since there is no setter, replace the contents by calling clear and then adding.
        if (item == null)
        {
            item = new ArrayList<ItemType>();
        }
        return item;
    }
}
