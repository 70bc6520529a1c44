/*
 * Abstract base for the V5 expression nodes. It holds the integer subtype that subclasses switch
 * on and provides shared helpers for data types, formats, hierarchy info and text output. The
 * subtype is kept both in a field and in a property, so it should be set through setSubType.
 * Several helpers unwrap wrapper nodes before inspecting a child: data-item, expression and
 * bound-reference nodes, plus single-child members or hierarchy functions. Most of the remaining
 * methods are defaults that return null, false, true or OK, and subclasses override them.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;

public abstract class V5SimpleNode extends V5QueryNode
{
    public static final String PROP_INTEGER_SUBTYPE = "subtype";
    public static final String PROP_STRING_NATIVE_NAME = "nativeName";
    public static final String PROP_BOOLEAN_IS_COERCION = "isCoercion";
    /**
     * Read directly by subclass switches. setSubType keeps it in step with the
     * PROP_INTEGER_SUBTYPE property.
     */
    protected int mSubtype;    
    
    protected V5SimpleNode()
    {
        super();
    }
    
	public int getSubType()
    {
        return mSubtype;
    }

    public void setSubType(final int iType)
    {
        mSubtype = iType;
        // Stores a copy of the code as a property as well, so that it appears among the syntax
        // properties listed by getSyntaxProperties.
        setPropertyValue(PROP_INTEGER_SUBTYPE, XQEIntegerPool.getInteger(mSubtype));        
    }
        
    @Override
    public void copyContentTo(final IXQENodeFactory oNodeFactory, final IXQEQueryNode oNode)
    {
        super.copyContentTo(oNodeFactory, oNode);
        final V5SimpleNode target = (V5SimpleNode)oNode;

        // The field is assigned directly rather than through setSubType, so the copy's subtype
        // field matches this node's.
        target.mSubtype = mSubtype;
    }
    
    /**
     * The default is null, meaning the type is unknown. Callers such as getChildDataTypes treat
     * null as "type not yet known".
     */
    public IDataType getDataType()
    {
        return null;
    }

    @Override
    public String getFormat()
    {
        final V5NodeFormatResolver formatResolver = V5NodeFormatResolver.getV5NodeFormatResolver();
        String formatString;
        final int nodeType = getType();
        final int subType = getSubType();
        // The format comes from the resolver and is looked up by the pair of node type and
        // subtype.
        formatString = formatResolver.resolveFormat(nodeType, subType);
        if ((formatString != null) && (formatString.startsWith("@")))
        {
            // something like @1 to inherit formatting from child
            final int argu = Integer.valueOf(formatString.substring(1)).intValue() - 1;
            if (getNumberChildren() <= argu)
            {
                // If the referenced child does not exist, or is not a simple node, the node has no
                // format.
                return null;
            }
            final IXQEQueryNode child = getChild(argu);
            if (!(child instanceof V5SimpleNode))
            {
                return null;
            }
            final V5SimpleNode childNode = (V5SimpleNode) child;
            // The child's own format may be another "@" reference, so the call resolves through as
            // many levels as needed.
            formatString = childNode.getFormat();
        }

        return formatString;
    }

    /**
     * Returns an array the same length as the child list. Each entry comes from getNodeDataType
     * and can be null.
     */
    public IDataType[] getChildDataTypes()
    {
        final int numberChildren = getNumberChildren();
        final IDataType[] oDataTypes = new IDataType[numberChildren];
        for (int i = 0; i < numberChildren; i++)
        {
            oDataTypes[i] = getNodeDataType(getChild(i));
        }
        return oDataTypes;
    }

    /**
     * Function to return the data type from one of the overloaded node types 
     * 
     * @param node - the node
     * @return the data type or null
     */
    public static IDataType getNodeDataType(final IXQEQueryNode node)
    {
        IDataType dataType = null;
        if (node instanceof V5SimpleNode)
        {
            // Dispatches on the node's runtime class, because simple nodes, data items and
            // data-item references each get their type in a different way.
            dataType = ((V5SimpleNode) node).getDataType();
        }
        else if (node instanceof V5DataItem)
        {
            dataType = ((V5DataItem) node).getDataType();
        }
        else if (node instanceof RQPDataItemRef)
        {
            final RQPDataItem referencedItem = ((RQPDataItemRef) node).getReferencedItem();
            if (referencedItem != null)
            {
                // A reference takes its type from the first child of the item it points to,
                // recursively. A reference whose target is missing yields null.
                dataType = getNodeDataType(referencedItem.getChild(0));
            }
        }        
        return dataType;
    }

    IXQEQueryNode getV5ParameterChildAtIndex(final int iChildIndex)
    {
        return null;
    }

    /**
     * Returns the first child whose index is not iPosition, after unwrapping. If there is no such
     * child, null is returned.
     */
    IXQEQueryNode getFirstSiblingAtIndex(final int iPosition)
    {
        IXQEQueryNode lhs = null;
        final IXQEQueryNode[] siblings = getChildren();
        // For example, with children [a, b, c], position 0 gives b and position 1 gives a. A node
        // whose only child sits at iPosition gives null.
        for(int i = 0; i < siblings.length; i++)
        {
            if(i != iPosition)
            {
                lhs = siblings[i];
                break;
            }
        }
        if (lhs != null)
        {
            lhs = V5SimpleNode.skipUnrelatedNodes(lhs);
        }
        return lhs;
    }
    /**
     * The default gives no type hint for any argument. Subclasses such as V5ScalarFunction return
     * the type each argument position expects.
     */
    public IDataType getDataTypeOfV5ParameterChildAtIndex(final int iParamIndex)
    {
        return null;
    }
    
    public boolean isMeasure()
    {
        return false;
    }
    
    /**
     * Default implementation. Returns no metadata.
     * @return null
     */
    public IMetadata getMetadata()
    {
        return null;
    }

    @Override
    public String[] getSyntaxProperties()
    {
        return new String[] {PROP_INTEGER_SUBTYPE};
    }

    @Override
    public boolean isOfCategory(int iCategoryID)
    {
        if (iCategoryID == V5ExpNodeTypeEnum.V5_SIMPLE_NODE)
        {
            return true;
        }
        return super.isOfCategory(iCategoryID);
    }

    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_SIMPLE_NODE;
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        final MDXHierInfo hierInfo = new MDXHierInfo();
        return hierInfo;
    }
    
    protected MDXHierInfo getFirstChildHierarchyInfo()
    {
        // Starts from an empty MDXHierInfo, which is what the caller gets when the first-child
        // chain holds no simple node.
        MDXHierInfo hierInfo = new MDXHierInfo();
        if (getNumberChildren() >= 1)
        {
            IXQEQueryNode childNode = getChild(0);
            // Descends through first children until it reaches a simple node. It stops early at a
            // null child or at a non-simple node with no children.
            while (!(childNode instanceof V5SimpleNode))
            {
                if (childNode == null 
                    || childNode.getNumberChildren() < 1)
                {
                    break;
                }
                childNode = childNode.getChild(0);
            }
            if (childNode != null 
                && childNode instanceof V5SimpleNode)
            {
                hierInfo = ((V5SimpleNode) childNode).getHierarchyInfo();
            }
        }
        return hierInfo;
    }
    
    protected MDXHierInfo getSecondChildHierarchyInfo()
    {
        MDXHierInfo hierInfo = new MDXHierInfo();
        if (getNumberChildren() >= 2)
        {
            IXQEQueryNode childNode = getChild(1);
            // Unlike the first-child version, this descends only through data-item wrappers before
            // reading the hierarchy info.
            while (childNode.getType() == V5NodeTypeEnum.DATAITEM)
            {
                childNode = childNode.getChild(0);
            }
            hierInfo = ((V5SimpleNode) childNode).getHierarchyInfo();
        }
        return hierInfo;
    }
    
    //Gets or Sets a V5RollupAggregate enumeration value indicating the type 
    //of aggregation to use. 
    public void setRollupAggregate(final V5RollupAggregateEnum rollupAggregate)
    {
        setPropertyValue("rollupAggregate", rollupAggregate);
    }
    
    public V5RollupAggregateEnum getRollupAggregate()
    {
        // When no aggregate has been set, the property is absent and UNDEFINED is returned instead
        // of null.
        V5RollupAggregateEnum rollupAggregate = (V5RollupAggregateEnum)getPropertyValue("rollupAggregate");
        
        if (rollupAggregate == null)
        {
            rollupAggregate = V5RollupAggregateEnum.UNDEFINED;
        }
        
        return rollupAggregate;
    }
    
    //Gets or sets the native name of the node.
    public void setNativeName(final String nativeName)
    {
        setPropertyValue(PROP_STRING_NATIVE_NAME, nativeName);
    }
    
    public String getNativeName()
    {
        return (String)getPropertyValue(PROP_STRING_NATIVE_NAME);
    }
  
    public void setIsCoercion(final boolean isCoercion)
    {
        // Only true is ever stored, so calling this with false leaves an earlier true in place.
        if (isCoercion)
        {
            setPropertyValue(PROP_BOOLEAN_IS_COERCION, Boolean.TRUE);
        }
    }
    
    public boolean isCoercion()
    {
        // Compares by reference against Boolean.TRUE, the same instance the setter stores. When
        // the property is absent, the result is false.
        return (getPropertyValue(PROP_BOOLEAN_IS_COERCION) == Boolean.TRUE);
    }

    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";
    public static final String OPEN_PARENTHESIS = "(";
    public static final String CLOSE_PARENTHESIS = ")";
    public static final String OPEN_BRACE = "{";
    public static final String CLOSE_BRACE = "}";
    public static final String LIST_SEPARATOR = "; ";
    public static final String SPACE = " ";
    public static final String EMPTY_STRING = "";
    public static final String AND = "and";

    @Override
    public void writeFormattedText(final StringBuilder buffer)
    {
        // Writes the native name followed by the children in parentheses, separated by "; ". For
        // example, a node named "abs" with one child x writes abs(x), and a node with no children
        // writes only the name.
        buffer.append(getNativeName());
        final IXQEQueryNode[] children = getChildren();
        if (children.length > 0)
        {
            buffer.append(OPEN_PARENTHESIS);
            children[0].writeFormattedText(buffer);
            for (int i = 1; i < children.length; i++)
            {
                buffer.append(LIST_SEPARATOR);
                children[i].writeFormattedText(buffer);
            }
            // For an order function, the sort-order string is appended as a final list entry
            // before the closing parenthesis.
            if (this instanceof V5OrderFunction) 
            {
               buffer.append(LIST_SEPARATOR);
               final V5OrderFunction v5Order = (V5OrderFunction)this;
               buffer.append(v5Order.getSortOrderString());
            }
            buffer.append(CLOSE_PARENTHESIS);
        }
    }
    
    /**
     * The default accepts every expression and ignores params.
     */
    public ValidateV5Expression.ErrorCode validateExpression(final ArrayList<String> params)
    {
        return ValidateV5Expression.ErrorCode.OK;
    }

    public static IXQEQueryNode skipUnrelatedNodes(final IXQEQueryNode originalNode)
    {
        // skip over wrapper and bound reference nodes, and over single-child
        // nodes of the skipped categories
        final int[] skipCategories = {V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN, V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN}; 

        IXQEQueryNode newNode = originalNode;
        // A bound reference jumps to the expression it refers to instead of its child. Every other
        // wrapper moves to child 0. The loop stops at the first node that is none of these kinds.
        while ((newNode.getType() == V5NodeTypeEnum.DATAITEM) || (newNode.getType() == V5NodeTypeEnum.EXPRESSION)
                || (newNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
                || ((newNode.getNumberChildren() == 1) 
                        && (newNode.isOfCategories(skipCategories))))
        {
            if (newNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) 
            {
                newNode =  ((V5BoundDataItemReference) newNode).getReferencedExpression();            
            }
            else
            {   
                newNode = newNode.getChild(0); 
            }            
        }
        return newNode;
    }

    /**
     * Tells whether this node is a literal.
     * 
     * @return true by default
     */
    public boolean isLiteral()
    {
        return true;
    }

    /**
     * Example: a node with two simple-node children is non-nullable only if both of those children
     * are non-nullable.
     */
    public boolean isNullable()
    {
        final IXQEQueryNode[] children = getChildren();
        // a node without parameters is nullable
        if (children.length == 0)
        {
            return true;
        }
        for (final IXQEQueryNode child : children)
        {
            // a child that is not a simple node or that can be null
            // makes this node nullable
            if(!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)
                    || ((V5SimpleNode)child).isNullable())
            {
                return true;
            }
        }
        
        return false;
    }
    
    public static MDXHierInfo getHierarchyInfo(final V5SimpleNode projectedExpr)
    {
        MDXHierInfo hierInfo = null;
        // A member-summary function takes its hierarchy from getSetHierarchyInfo(false). Every
        // other node uses its own getHierarchyInfo.
        if (projectedExpr.getType() 
            == V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN)
        {
            hierInfo = ((V5MemberSummaryFunction) projectedExpr).
                        getSetHierarchyInfo(false);
        }
        else
        {
            hierInfo = projectedExpr.getHierarchyInfo();
        }
        return hierInfo;
    }
}
