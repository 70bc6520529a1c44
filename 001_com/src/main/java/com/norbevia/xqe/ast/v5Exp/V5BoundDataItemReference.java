package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A V5BoundDataItemReference is a reference to a data item of a query.
 *
 */
public class V5BoundDataItemReference extends V5BoundMultiPartIdentifier
{
    /**
     * This is the node type name of a default V5DataItemReferences.
     */
    public static final String NODE_TYPE_NAME = "V5DataItemReference"; //$NON-NLS-1$

    /**
     * The referenced data-item.
     */
    public static final String PROP_OBJECT_REF_DATAITEM = "refDataItem";

    /**
     * The referenced data-item ID.
     * Used by capture to store the data-item ID for later use.
     */
    public static final String PROP_STRING_REF_DATAITEM_ID = "refDataItemId";

    /**
     * The referenced run time metadata query item, used to get the data type.
     */
    public static final String RM_REF_CALC = "rmRefCalc";

    /**
     * the pattern of the refDataItemId.
     */
    public static final Pattern REF_DATA_ITEM_ID_PATTERN = Pattern.compile("V5DataItem\\(nodeId=(\\d+)\\)$");

    /**
     * The data-type of this data-item reference (sometimes it is easy to get it upfront).
     */
    public static final String PROP_OBJECT_DATATYPE = "dataType";

    /**
     * A flag set on the object if it is an "original" query reference.
     */
    public static final String PROP_IS_QUERYREFITEM = "isQueryRefItem"; //$NON-NLS-1$

    /**
     * A flag set on the object if it is a nested item on a query set's ref query.
     */
    private static final String PROP_IS_NESTEDQUERYSETREFITEM = "isNestedQuerySetRefItem"; //$NON-NLS-1$

    /**
     * This is for the diRefExpression property which is used for containing a reference to its expression.
     */
    private static final String PROP_DIREF_EXPR = "diRefExpression";

    /**
     * This is for the PROP_NUM_TIMES_REFERENCED property which is used for containing the number of
     * times this bounddataitemreference is referenced
     */
    private static final String PROP_NUM_TIMES_REFERENCED = "numReferences";

    /**
     * Sets the ref data item associated with the data item.
     * @param refDataItem the ref data item associated with the data item.
     */
    public void setRefDataItem(V5DataItem refDataItem)
    {
        this.setPropertyValue(PROP_OBJECT_REF_DATAITEM, refDataItem);
    }

    /**
     * Gets the ref data item associated with the data item.
     * @return the ref data item associated with the data item.
     */
    public V5DataItem getRefDataItem()
    {
        return (V5DataItem) this.getPropertyValue(PROP_OBJECT_REF_DATAITEM);
    }

    /**
     * Follows the referenced data items down to their expression
     * and returns the first simple node found there.
     * @return the referenced expression.
     */
    public V5SimpleNode getReferencedExpression()
    {
        V5QueryNode referencedExpr = this;
        // Chains of references are followed through each data item's first child until the node is
        // no longer a reference.
        while (referencedExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
            final V5DataItem dataItem =
                ((V5BoundDataItemReference) referencedExpr).getRefDataItem();
            referencedExpr = (V5QueryNode) dataItem.getChild(0);
        }
        // find the actual simple node to be returned
        while (!referencedExpr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            referencedExpr = (V5QueryNode) referencedExpr.getChild(0);
        }
        return (V5SimpleNode) referencedExpr;
    }

    /**
     * Returns the target expression which this reference has. The target expression can be retrieved
     * through as many levels as needed to get to the final underlying
     * expression that this reference resolves to. This can be different from
     * getReferencedExpression such that if this References points to a
     * V5BoundDataItemReference which in turn points to another
     * V5BoundDataItemReference, then this method will return the expression
     * that the final reference resolves to - but the other method will return
     * the expression of the first reference.
     *
     * @return the target expression
     *
     */
    public V5SimpleNode getTargetExpression()
    {
        IXQEQueryNode refNode;

        // A referenced expression that is itself a reference is resolved again and again, so the
        // result is never a reference.
        for (refNode = this.getReferencedExpression(); refNode.getType() ==
            V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE; refNode =
            ((V5BoundDataItemReference) refNode).getReferencedExpression())
        {
        }
        return (V5SimpleNode) refNode;
    }

    /**
     * Returns the data type for the data item reference.
     * @return the data type for the data item reference.
     */
    @Override
    public IDataType getDataType()
    {
        // A data type set through setDataType takes priority over every lookup below.
        IDataType dataType = (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
        if (dataType == null)
        {
            RMQueryItem rmItem = (RMQueryItem) getPropertyValue(RM_REF_CALC);
            // A run time metadata item wins next, and its result is returned even when it is null.
            if (rmItem != null)
            {
                IXQEQueryNode node = rmItem.getChild(0);
                return getDTFromSimpleOrRefNode(node);
            }
            // find the datatype
            final V5DataItem refDataItem = getRefDataItem();
            // outside of an RQP query use the referenced data item's datatype
            if (RQPQuery.getRQPQuery(this) == null)
            {
                return refDataItem.getDataType();
            }

            // look in the RQP query of the referenced item's parent v5query
            final V5Query query = (V5Query) refDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
            RQPQuery rqpQuery = null;
            if (query != null)
            {
                rqpQuery = (RQPQuery) query.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
                if (rqpQuery != null)
                {
                    dataType = getDTFromRQPQuery(rqpQuery);
                    if (dataType != null)
                    {
                        return dataType;
                    }
                }
            }

            // if this is part of the original query, we can just return
            // the refDataItem's datatype
            if (isQueryRefItem())
            {
                return refDataItem.getDataType();
            }

            // if datatype is not found, try to find it through
            // rqpquery parent.
            rqpQuery = RQPQuery.getRQPQuery(this);
            if (rqpQuery != null)
            {
                dataType = getDTFromRQPQuery(rqpQuery);
                if (dataType != null)
                {
                    return dataType;
                }
            }

            // if all else fails try to get the datatpe from the dataitem
            return refDataItem.getDataType();
        }
        else
        {
            return dataType;
        }
    }

    /**
     * Gets DataType associated with a RQPQuery node.
     * @param rqpQuery RQPQuery
     * @return DataType retrieved from the rqpQuery
     */
    private IDataType getDTFromRQPQuery(RQPQuery rqpQuery)
    {
        // for RQPProjectionList
        // need to check if V5DataItemReference is referred to a projection list function
        final String name = this.getDataItemName();
        final RQPProjectionList projection = rqpQuery.getProjectionList();
        final IXQEQueryNode[] children = projection.getChildren();
        for (IXQEQueryNode child : children)
        {
            RQPDataItem dataItem;
            // Wrapped projection entries hold their data item as their first child.
            if (child.getType() == SQLNodeTypeEnum.SQLALIAS)
            {
                dataItem = (RQPDataItem) child.getChild(0);
            }
            else

            {
                dataItem = (RQPDataItem) child;
            }
            // Matching uses the original name, so items renamed in the projection are still found.
            if (name.equals(dataItem.getOriginalName()))
            {
                final IXQEQueryNode node = dataItem.getChild(0);
                final IDataType dt = getDTFromSimpleOrRefNode(node);
                if (dt != null)
                {
                    return dt;
                }
                // Only the first name match is used; a match with no type stops the search and
                // returns null.
                break;
            }
        }

        return null;
    }

    /**
     * Gets the datatype from a simpleNode that may possibly be of type RQPDataItemRef.
     * @param node IXQEQueryNode
     * @return IDataType
     */
    private IDataType getDTFromSimpleOrRefNode(IXQEQueryNode node)
    {
        if (node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            V5SimpleNode simpleNode = (V5SimpleNode) node;
            return simpleNode.getDataType();
        }
        // A reference is followed one step; a referenced item whose first child is neither kind
        // gives null.
        if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
            RQPDataItemRef ref = (RQPDataItemRef) node;
            RQPDataItem item = ref.getReferencedItem();
            if (item.getChild(0) instanceof V5SimpleNode)
            {
                V5SimpleNode simpleNode = (V5SimpleNode) item.getChild(0);
                return simpleNode.getDataType();
            }
            else if (item.getChild(0) instanceof SQLQueryNode)
            {
                SQLQueryNode sqlNode = (SQLQueryNode) item.getChild(0);
                return sqlNode.getDataType();
            }
        }
        return null;
    }

    /**
     * Sets the data type for the data item reference.
     * @param dataType DataType
     */
    public void setDataType(IDataType dataType)
    {
        this.setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     *
     * returns whether this class implements a specific category type
     * @param nodeCategory
     *            The requested nodeCategory
     * @return boolean true if this object implements the needed category
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        // The number serves as both the category and the type code of this node, so it must match
        // getType.
        switch (nodeCategory)
        {
            case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
                return true;
        }

        return super.isOfCategory(nodeCategory);
    }

    /**
     * Gets the type.
     * @return the inherited class type of an object.
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE;
    }

    /**
     * Gets the node type name.
     * @return This node's type name
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     *
     * Returns the hierarchy information that comes from the referenced data item
     * @return MDXHierInfo
     */
    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        return this.getRefDataItem().getHierarchyInfo();
    }

    /**
     * Returns the level information of the referenced data item
     * @param forHierarchy the level information being requested
     * @param fncs List of V5 nodes
     * @return MDXLevelInfo
     */
    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        return this.getRefDataItem().getHierarchyLevelInfo(forHierarchy, fncs);
    }

    /**
     * Returns the native name of this reference
     * @return the identifier of this reference
     */
    @Override
    public String getNativeName()
    {
        return this.getIdentifier();
    }

    /**
     * Returns the data item name.
     *
     * @return the data item name.
     */
    public String getDataItemName()
    {
        int pos = 0;
        // For an original query reference the first name part is skipped and the second is the
        // data item name, as in "query.item".
        if (this.isQueryRefItem())
        {
            pos = 1;
        }

        return this.getNameParts()[pos];
    }

    /**
     * Is this item an original query reference?
     *
     * @return if this item is an original query reference.
     */
    public boolean isQueryRefItem()
    {
        // Returns true only for the Boolean.TRUE instance; any other value or a missing flag
        // counts as false.
        return getBooleanPropertyValue(PROP_IS_QUERYREFITEM) == Boolean.TRUE;
    }

    /**
     * Sets this item as an original query reference.
     *
     */
    public void setIsQueryRefItem()
    {
        setPropertyValue(PROP_IS_QUERYREFITEM, Boolean.TRUE);
    }

    /**
     * Marks this item as not related to the original query.
     *
     */
    public void clearIsQueryRefItem()
    {
        removeProperty(PROP_IS_QUERYREFITEM);
    }

    /**
     * Is this item a nested query set item?
     *
     * @return if this item is part of a queryset's reference query.
     */
    public boolean isNestedQuerySetRefItem()
    {
        return getBooleanPropertyValue(PROP_IS_NESTEDQUERYSETREFITEM) == Boolean.TRUE;
    }

    /**
     * Sets this item as a nested queryset's reference query item.
     *
     */
    public void setIsNestedQuerySetRefItem()
    {
        setPropertyValue(PROP_IS_NESTEDQUERYSETREFITEM, Boolean.TRUE);
    }

    /**
     * Is this an explicit property.
     *
     * @return the isExplicitProperty flag, false if it is not set.
     */
    public boolean isExplicitProperty()
    {
        return getBooleanPropertyValue("isExplicitProperty", Boolean.FALSE);
    }

    /**
     *
     * Use this method to get the metadata if the data item is a data item reference
     *
     * @return metadata for the reference
     *
     */
    @Override
    public IMetadata getMetadata()
    {
        // Original query references return null rather than walking into the other query.
        if (isQueryRefItem())
        {
            // do not get metadata for query items
            return null;
        }

        IXQEQueryNode childNode = this.getRefDataItem().getChild(0);

        while (!childNode.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            childNode = childNode.getChild(0);
        }

        return ((V5SimpleNode) childNode).getMetadata();
    }

    /**
     * Returns the projection item whose name matches the referenced data item.
     *
     * @return the matching projection item, null otherwise.
     */
    public RQPDataItem getRQPDataITem()
    {
        V5DataItem refDataItem = getRefDataItem();
        V5Query query = (V5Query) refDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // A referenced item with no enclosing V5Query makes this line throw a
        // NullPointerException.
        RQPQuery rqpQuery = (RQPQuery) query.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
        if (rqpQuery == null)
        {
            return null;
        }

        String name = refDataItem.getNameProperty();
        RQPProjectionList projection = rqpQuery.getProjectionList();
        IXQEQueryNode[] children = projection.getChildren();
        for (IXQEQueryNode child : children)
        {
            RQPDataItem dataItem;
            if (child.getType() == SQLNodeTypeEnum.SQLALIAS)
            {
                dataItem = (RQPDataItem) child.getChild(0);
            }
            else
            {
                dataItem = (RQPDataItem) child;
            }

            // Unlike getDTFromRQPQuery, this matches the projected name against the data item's
            // name property.
            if (name.equals(dataItem.getName()))
            {
                return dataItem;
            }
        }

        return null;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException,
        V5InvalidElementException
    {
        final boolean isV5Spec = env.isReadV5SpecFormat();
        env.getNodeFactory();

        int size = inputNode.attributeCount();

        for (int i = 0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // The flag is set by the attribute's presence alone; its value is not read.
            if (attname.equals(PROP_IS_QUERYREFITEM))
            {
                setIsQueryRefItem();
            }
            else if (attname.equals("identifier"))
            {
                this.setIdentifier(att.getValue());
            }
            else if (attname.equals("refDataItem"))
            {
                // Only values ending in the nodeId form are kept; for "V5DataItem(nodeId=42)" the
                // id "42" is stored, and other values are skipped.
                final Matcher refDIMatcher = REF_DATA_ITEM_ID_PATTERN.matcher(att.getValue());
                if (refDIMatcher.find())
                {
                    // grab the id. it is the numeric group in this pattern - group(1)
                    setPropertyValue(PROP_STRING_REF_DATAITEM_ID, refDIMatcher.group(1));
                }
            }
            else if (isV5Spec)
            {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute,
                    attname,
                    inputNode.getName());
            }
        }
        List<Element> children = inputNode.elements();
        size = children.size();

        // child elements are not allowed
        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);
            final String childname = child.getName();

            // The first child element of any kind throws, so a valid reference element is always
            // empty.
            throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement,
                childname,
                inputNode.getName());
        }
    }

    /**
     *
     * Compares this reference with another one by the names of the referenced data items and their queries.
     *
     * @param that -- another node
     * @param compareCalcDefiniton -- not used by this comparison
     * @return true if both reference the same data item name in queries with the same name
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode that, boolean compareCalcDefiniton)
    {
        if (that == null)
        {
            return false;
        }
        // Type 201060 is this class's type, which makes the cast below valid.
        if (that.getNodeType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
            return false;
        }
        V5DataItem thisDataItem = this.getRefDataItem();
        if (thisDataItem == null)
        {
            return false;
        }
        V5DataItem thatDataItem = ((V5BoundDataItemReference) that).getRefDataItem();
        if (thatDataItem == null)
        {
            return false;
        }
        String thisName = thisDataItem.getNameProperty();
        // With no name on this item the names are not compared, so only the query names decide.
        if (thisName != null)
        {
            if (!thisName.equals(thatDataItem.getNameProperty()))
            {
                return false;
            }
        }
        V5Query thisQuery = (V5Query) thisDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5Query thatQuery = (V5Query) thatDataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // When either item has no enclosing query, or this query has no name, the references are
        // never equal.
        if (thisQuery != null && thatQuery != null)
        {
            String thisQueryName = thisQuery.getV5QueryName();
            if (thisQueryName != null)
            {
                return thisQueryName.equals(thatQuery.getV5QueryName());
            }
        }

        return false;
    }

    /**
     * Set a reference to an expression for this V5BoundDataItemReference.
     * @param expr The expression to point to
     */
    public void setRefDataItemExpression(IXQEQueryNode expr)
    {
        this.setPropertyValue(PROP_DIREF_EXPR, expr);
    }

    /**
     * Get saved off reference to an expression for this V5BoundDataItemReference.
     * @returns the saved expression
     */
    public IXQEQueryNode getRefDataItemExpression()
    {
        @SuppressWarnings("unchecked")
        List<IXQEQueryNode> expandedCalcs = (List<IXQEQueryNode>) this.getPropertyValue("expandedCalcs");
        // The expandedCalcs property must be set first; without it this loop fails with a
        // NullPointerException.
        for (IXQEQueryNode calc : expandedCalcs)
        {
            V5BoundDataItemReference ref = (V5BoundDataItemReference) calc;
            // A matching expanded reference is preferred, and its saved expression is returned
            // even when that is null.
            if (this.getDataItemName().equals(ref.getDataItemName()))
            {
                return (IXQEQueryNode) ref.getPropertyValue(PROP_DIREF_EXPR);
            }
        }
        // If we don't find the match for this inside of the expandedCalcs, we will return the one that is on this
        return (IXQEQueryNode) this.getPropertyValue(PROP_DIREF_EXPR);
    }

    /**
     * Increment the number of times referenced and save it off.
     */
    public void incrementNumTimesReferenced()
    {
        Integer numRefs = (Integer) this.getPropertyValue(PROP_NUM_TIMES_REFERENCED);
        if (numRefs == null)
        {
            // A missing count starts at zero, so the first call stores 1.
            numRefs = 0;
        }
        numRefs++;
        this.setPropertyValue(PROP_NUM_TIMES_REFERENCED, numRefs);
    }

    /**
     * This is to get back the number of times this was referenced
     *
     * @returns the number of times this node has been referenced
     */
    public int getNumTimesReferenced()
    {
        Integer numRefs = (Integer) this.getPropertyValue(PROP_NUM_TIMES_REFERENCED);
        if (numRefs == null)
        {
            return 0;
        }
        return numRefs;
    }

}
