package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.RoleTypeEnum;

import java.util.List;

/**
 * Value function whose data type, role type, property metadata and MDX name are stored as node
 * properties. Its hierarchy and level info come from the second child.
 */
public class V5RoleValueFunction extends AbstractV5ValueExpression
{
    public static final String NODE_TYPE_NAME = "V5RoleValueFunction";
    public static final String NATIVE_NAME = "rolevalue";

    public static final String PROP_OBJECT_DATATYPE = "dataType";
    public static final String PROP_OBJECT_ROLETYPE = "roleType";
    public static final String PROP_OBJECT_CONVERTED_FROM_CAPTION = "convertedFromCaption";

    public static final String PROPERTY_METADATA = "propertyMetadata";

    public static final String PROP_STRING_MDX_NAME = "propertyMdxName";

    /**
     * Returns true if this node is a member of the specified category.
     * @param category - category of node types
     */
    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
            return true;
        }
        return super.isOfCategory(category);
    }

    /**
     * Returns type of this node
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN;
    }

    /**
     * Returns type name of this node.
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public void setDataType(IDataType dType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, dType);
    }

    /**
     * Returns the data type stored on this node.
     */
    @Override
    public IDataType getDataType()
    {
        return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setPropertyMetadata(IQueryItem propertyMetadata)
    {
        setPropertyValue(PROPERTY_METADATA, propertyMetadata);
    }

    public IQueryItem getPropertyMetadata()
    {
        return (IQueryItem) getPropertyValue(PROPERTY_METADATA);
    }

    public void setRoleType(RoleTypeEnum roleType)
    {
        setPropertyValue(PROP_OBJECT_ROLETYPE, roleType);
    }

    public RoleTypeEnum getRoleType()
    {
        return (RoleTypeEnum) getPropertyValue(PROP_OBJECT_ROLETYPE);
    }

    /**
     * Returns the hierarchy info of the second child, looking through nested
     * nodes of type 101003; an empty info for any other kind of child.
     */
    public MDXHierInfo getHierarchyInfo()
    {
        MDXHierInfo hierInfo = null;

        // At least two children are required, because hierarchy info is read from child 1.
        if (getNumberChildren() < 2)
            throwInternalError("");

        // information should be in the second child.
        if (getChild(1).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
            // non null cast is valid, just checked it
            hierInfo = ((V5SimpleNode) getChild(1)).getHierarchyInfo();
        } else if (getChild(1).getType() == V5NodeTypeEnum.DATAITEM) {
            IXQEQueryNode child = getChild(1).getChild(0);
            // Wrapper nodes of type 101003 are unwrapped through their first child until a
            // different node is reached. That node is assumed to be a V5SimpleNode.
            while (child.getType() == V5NodeTypeEnum.DATAITEM) {
                child = child.getChild(0);
            }
            hierInfo = ((V5SimpleNode) child).getHierarchyInfo();
        } else {
            hierInfo = new MDXHierInfo();
        }
        return hierInfo;
    }

    /**
     * Returns a level info for this node.
     * @param forHierarchy - Target Hierarchy symbol
     * @param fncs - A List of OLAP functions which have explicitly provided a context
     */
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
            // Level info comes from child 1, matching where getHierarchyInfo looks.
            return getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
    }

    @Override
    public String getNativeName()
    {
        return NATIVE_NAME;
    }

    /**
     * If present, return query item related to this node.
     * @return IMetadata
     */
    @Override
    public IMetadata getMetadata()
    {
        // Explicitly set property metadata takes priority over metadata derived from the bound
        // child.
        IMetadata metadata = getPropertyMetadata();

        if (null == metadata) {
            IXQEQueryNode boundDataitemRef = getChild(1);

            if (null != boundDataitemRef) {
                boundDataitemRef = V5SimpleNode.skipUnrelatedNodes(boundDataitemRef);

                // Only a child in category 201120 supplies metadata. Any other kind of child gives
                // null even after skipping.
                if (boundDataitemRef.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
                    metadata = ((V5SimpleNode) boundDataitemRef).getMetadata();
                } else {
                    return null;
                }
            }
        }

        return metadata;
    }

    /**
     * Always true: this node is an OLAP construct.
     */
    @Override
    public boolean isOLAPConstruct()
    {
        return true;
    }

    /**
     * Sets the MDX name of this node.
     */
    public void setMDXName(String mdxFormatedName)
    {
        setPropertyValue(PROP_STRING_MDX_NAME, mdxFormatedName);
    }

    /**
     * Returns the MDX name of this node.
     */
    public String getMDXName()
    {
        return (String) getPropertyValue(PROP_STRING_MDX_NAME);
    }
}
