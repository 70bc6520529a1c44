/*
 * Holds a module calculation as a JAXB bean with field access: JAXB reads and writes the protected
 * fields directly, and each field becomes an element named after it, so renaming a field changes
 * the XML. Every property is an object type that starts null, and the getters and setters only
 * read and assign the fields, with no checks or defaults.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A calculation of a module: an expression over its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "calculation")
public class Calculation
{
    protected String identifier;
    protected String label;
    /**
     * A Boolean, so an absent value stays null rather than turning false.
     */
    protected Boolean hidden;
    protected UsageType usage;
    protected String datatype;
    /**
     * Typed by the HighLevelDataType enum, whose XML form is the lowercase name such as "decimal";
     * datatype above holds the type as free text.
     */
    protected HighLevelDataType highlevelDatatype;
    protected RegularAggregateType regularAggregate;
    protected String idForExpression;
    protected SourceCategory sourceCategory;
    /**
     * Nested FacetType with the enabled state and sort list of the member list; null when never
     * set.
     */
    protected FacetType facetDefinition;
    protected String expression;
    protected String format;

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
     * Returns the wrapper Boolean, which is null when never set, so unboxing it into a boolean
     * then throws NullPointerException.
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
}
