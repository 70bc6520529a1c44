/*
 * Wraps an Argument so it can be stored as a NestedArgument under a parent argument and serialized
 * as a nestedArgument element. The constructor copies the source's name and description, plus
 * every XML attribute of the source except mode, and the column property accessors (data type,
 * size, precision, scale, nullability, collation, default value, data level) forward to the
 * wrapped source. Deeper arguments are collected in m_nestedArguments, either through
 * addNestedRoutineArgument() or through the collection that nestedArgumentsCollection() returns,
 * which is how RoutineSignatureArgumentsElem.add() attaches children; they become this element's
 * XML children.
 */
package com.ibm.cognos.internal.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttribute;
import com.ibm.cognos.internal.relmd.xmlapi.XmlElement;
import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RoutineArgumentNestingAdapterElem extends ModelElement implements MetadataElement, NestedArgument
{
    /**
     * The accessors read through to this argument on each call instead of keeping copies of its
     * values.
     */
    private final Argument m_sourceArgument;
    private ArrayList<NestedArgument> m_nestedArguments = new ArrayList<NestedArgument>();

    public static final String TAGNAME_nestedArgument = "nestedArgument";

    public RoutineArgumentNestingAdapterElem(Argument argument)
    {
        // With false, ModelElement always writes the name through addOptionalAttribute, whatever
        // the source name is.
        super(TAGNAME_nestedArgument, argument.description(), argument.objectName(), false);
        m_sourceArgument = argument;
        XmlElement argumentXml = argument.asXml();
        Iterator<? extends XmlAttribute> attributesIter = argumentXml.attributes().iterator();
        while (attributesIter.hasNext())
        {
            XmlAttribute attribute = attributesIter.next();
            // Every attribute except mode is copied from the source's XML form, so the
            // nestedArgument element carries no mode.
            if (!"mode".equals(attribute.getName()))
            {
                add(attribute);
            }
        }
    }

    /**
     * Appends to the same list that nestedArgumentsCollection() returns, so children added by
     * either route end up among the XML children.
     */
    public void addNestedRoutineArgument(NestedArgument parameter)
    {
        m_nestedArguments.add(parameter);
    }

    protected Collection<MetadataElement> childMetadataElements()
    {
        ArrayList<MetadataElement> childElems = new ArrayList<MetadataElement>();

        // add the nested arguments
        Collection<NestedArgument> nestedRoutineArgumentCollection = nestedArgumentsCollection();
        childElems.addAll(nestedRoutineArgumentCollection);

        return childElems;
    }

    public Integer dataLevel()
    {
        return m_sourceArgument.dataLevel();
    }

    public Collection<NestedArgument> nestedArgumentsCollection()
    {
        return m_nestedArguments;
    }

    public String collationSequence()
    {
        return m_sourceArgument.collationSequence();
    }

    public String datatype()
    {
        return m_sourceArgument.datatype();
    }

    public String defaultValue()
    {
        return m_sourceArgument.defaultValue();
    }

    public Boolean hasCollationSequence()
    {
        return m_sourceArgument.hasCollationSequence();
    }

    public Boolean hasDefaultValue()
    {
        return m_sourceArgument.hasDefaultValue();
    }

    public Boolean hasIsNullable()
    {
        return m_sourceArgument.hasIsNullable();
    }

    public Boolean hasSize()
    {
        return m_sourceArgument.hasSize();
    }

    public Boolean hasPrecision()
    {
        return m_sourceArgument.hasPrecision();
    }

    public Boolean hasScale()
    {
        return m_sourceArgument.hasScale();
    }

    public Boolean isNullable()
    {
        return m_sourceArgument.isNullable();
    }

    public Integer size()
    {
        return m_sourceArgument.size();
    }

    public Integer precision()
    {
        return m_sourceArgument.precision();
    }

    public Integer scale()
    {
        return m_sourceArgument.scale();
    }

    @Deprecated
    public Integer getDataLevel()
    {
        return dataLevel();
    }

    @Deprecated
    public String getCollationSequence()
    {
        return collationSequence();
    }

    @Deprecated
    public String getDataType()
    {
        return datatype();
    }

    @Deprecated
    public String getDefaultValue()
    {
        return defaultValue();
    }

    @Deprecated
    public Integer getLength()
    {
        return size();
    }

    @Deprecated
    public Boolean getIsNullable()
    {
        return isNullable();
    }

    @Deprecated
    public Integer getPrecision()
    {
        return precision();
    }

    @Deprecated
    public Integer getScale()
    {
        return scale();
    }

    /**
     * All procedure arguments  sources are assumed to be frameworkManager.
     */
    public SqlColumn.SourceType sourceType()
    {
        // A constant that does not depend on the wrapped argument, unlike the other property
        // accessors.
        return SqlColumn.SourceType.frameworkManager;
    }

}
