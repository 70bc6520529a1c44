/*
 * A query-tree node for one property reference in an MDX expression, with its state kept in the
 * node's property map under the key constants below. It is filled by one of two bind methods: one
 * takes a metadata item, the other takes a role type with fallbacks. Later, getMDXName,
 * writeFormattedText and dumpFormattedXMLQuery read that state back. They choose between the
 * metadata item, an "externalName" entry and the plain property name, in a fixed order of
 * preference, to emit MDX text or an XML trace.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;

public final class BaseProperty extends AbstractMDXNode
{
    public static final String PROPERTY_METADATA = "propertyMetadata";

    public static final String PROPERTY_NAME = "propertyName";

    public static final String PROPERTY_ROLE_TYPE = "propertyRoleType";

    public static final String PROPERTY_DATA_TYPE = "propertyDataType";

    public static final String SUPPLEMENTARY_METADATA = "supplementaryMetadata";

    /**
     * Shared by every instance; getMDXName logs a name-parsing failure here before raising it as
     * an internal error.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * propertyMetadata must be non-null, since its name and datatype name are read at once. This
     * path never sets the role type, so PROPERTY_ROLE_TYPE keeps whatever value it already had.
     */
    public void bind(IQueryItem propertyMetadata)
    {
        setPropertyValue(PROPERTY_METADATA, propertyMetadata);
        setPropertyValue(PROPERTY_NAME, propertyMetadata.getName());

        String propType = propertyMetadata.getDatatypeName();
        setPropertyValue(PROPERTY_DATA_TYPE, MetadataUtil.convertDataType(propType));
    }

    /**
     * The role type's own data type and MDX keyword win, and the caller's dataType and mdxName are
     * used only where the role gives null. The role, data type and name are stored even when the
     * result is false. Example: a role with a null keyword and a null mdxName stores a null name
     * and returns false.
     */
    public boolean bind(RoleTypeEnum roleType, IDataType dataType, String mdxName)
    {
        boolean status = false;

        setPropertyValue(PROPERTY_ROLE_TYPE, roleType);

        IDataType propertyDataType = roleType.getDataType();

        if (propertyDataType == null)
        {
            propertyDataType = dataType;
        }
        setPropertyValue(PROPERTY_DATA_TYPE, propertyDataType);

        String propertyMdxName = roleType.toMDXKeyword();

        if (propertyMdxName == null)
        {
            propertyMdxName = mdxName;
        }
        setPropertyValue(PROPERTY_NAME, propertyMdxName);

        if (propertyMdxName != null)
        {
            status = true;
        }

        return status;
    }

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_BASE_PROPERTY;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == OLAPNodeTypeEnum.MDX_BASE_PROPERTY)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * The qualified name is looked up in this order: a non-empty "externalName" property, then the
     * bound metadata's unique name, then the plain property name. Only the last identifier of that
     * name is returned, so writeFormattedText emits an unqualified name.
     */
    public String getMDXName()
    {
        String unqualifiedPropertyName = null;

        String qualifiedPropertyName = null;

        IQueryItem property = getPropertyMetadata();

        qualifiedPropertyName = (String) getPropertyValue("externalName");

        if ((qualifiedPropertyName == null) || (qualifiedPropertyName.length() == 0))
        {
            if (property != null)
            {
                qualifiedPropertyName = property.getUniqueName();
            }
            else
            {
                qualifiedPropertyName = getPropertyName();
            }
        }

        if (qualifiedPropertyName != null)
        {
            // The RSAPI-to-MDX keyword mapping runs on the whole qualified name, before the last
            // identifier is split off.
            if (RoleTypeEnum.isRSAPIKeyword(qualifiedPropertyName))
            {
                qualifiedPropertyName = RoleTypeEnum.rsapiToMdx(qualifiedPropertyName);
            }
        }
        else
        {
            // Reached only when there is no external name, no metadata and no property name.
            throwInternalError("qualifiedPropertyName == null");
        }

        try
        {
            unqualifiedPropertyName = UniqueNameParser.parseLastIdentifier(qualifiedPropertyName);
        }
        catch (Exception e)
        {
            mErrorLogger.log(e);
            // The parse exception is passed on as the cause after it has been logged.
            throwInternalError("", e);
        }

        return unqualifiedPropertyName;
    }

    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        // With metadata bound, the text comes from getMDXName, which may prefer the external name.
        // Without metadata, the stored name is written as is, with no keyword mapping.
        buffer.append("\"");
        if (getPropertyMetadata() != null)
        {
            buffer.append(getMDXName());
        }
        else if (getPropertyName() != null)
        {
            buffer.append(getPropertyName());
        }
        else
        {
            throwInternalError("");
        }

        buffer.append("\"");
    }

    @Override
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // The trace takes the metadata's full unique name, not the last identifier. Without
        // metadata, it converts the MDX name back to its RSAPI form, the reverse of the mapping in
        // getMDXName.
        trace.beginElement("ci", -1);
        trace.attribute("type", "qs:property");
        if (getPropertyMetadata() != null)
        {
            trace.data(getPropertyMetadata().getUniqueName());
        }
        else if (getPropertyName() != null)
        {
            trace.data(RoleTypeEnum.mdxToRsapi(getPropertyName()));
        }
        else
        {
            throwInternalError("");
        }
        trace.endElement();
    }

    /**
     * Returns false when node is not a BaseProperty. Metadata items are
     * compared by identity, and names by equals with null equal to null.
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        boolean status = false;

        int thisType = getType();
        int nodeType = node.getType();

        if (!(node instanceof BaseProperty))
        {
            return status;
        }

        IQueryItem thisMetadataProperty = getPropertyMetadata();
        IQueryItem nodeMetadataProperty = ((BaseProperty) node).getPropertyMetadata();

        String thisCustomProperty = getPropertyName();
        String nodeCustomProperty = ((BaseProperty) node).getPropertyName();

        if (thisType == nodeType && thisMetadataProperty == nodeMetadataProperty &&
            (thisCustomProperty == nodeCustomProperty
                || (thisCustomProperty != null && thisCustomProperty.equals(nodeCustomProperty))))
        {
            status = true;
        }

        return status;
    }

    @Override
    public int isValidPlannedQuery()
    {
        // Returns -1 only when a metadata item or a name is bound and the node has no children; in
        // every other case it returns this node's id.
        int status = getId();

        if ((getPropertyMetadata() != null || getPropertyName() != null) && getNumberChildren() == 0)
        {
            status = -1;
        }

        return status;
    }

    @Override
    public int getMinimumNumberChildren()
    {
        return 0;
    }

    public IQueryItem getPropertyMetadata()
    {
        return (IQueryItem) getPropertyValue(PROPERTY_METADATA);
    }

    public void setPropertyName(String name)
    {
        setPropertyValue(PROPERTY_NAME, name);
    }

    public String getPropertyName()
    {
        return (String) getPropertyValue(PROPERTY_NAME);
    }

    @Override
    public String[] getSyntaxProperties()
    {
        // Supplementary metadata is not listed, so it is kept apart from the syntax properties.
        return new String[]
        {
            PROPERTY_METADATA, PROPERTY_NAME, PROPERTY_ROLE_TYPE, PROPERTY_DATA_TYPE
        };
    }

    public IDataType getDataType()
    {
        return (IDataType) getPropertyValue(PROPERTY_DATA_TYPE);
    }

    /**
     * Stored and returned for callers; none of the other methods in this class read it.
     */
    public IQueryItem getSupplementaryMetadata()
    {
        return (IQueryItem) getPropertyValue(SUPPLEMENTARY_METADATA);
    }

    public void setSupplementaryMetadata(IQueryItem supplementryMetadata)
    {
        setPropertyValue(SUPPLEMENTARY_METADATA, supplementryMetadata);
    }
}
