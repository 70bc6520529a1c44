package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <p>
 * This class represents an XQE node of type V5DataItem. It owns a node property set and an ordered set of children
 * nodes.
 * 
 */
public class V5DataItem extends V5QueryNode
{

    /**
     * This is the string that can be read by getNodeTypeName()
     */
    public static final String NODE_TYPE_NAME = "V5DataItem";

    /**
     * This is the name of the xml node so that it can be detected when parsing a V5Query.
     */
    public static final String V5_NODE_NAME = "dataItem";

    /**
     * This is the name of the property that holds the current name
     */
    public static final String PROP_STRING_NAME = "name";

    /**
     * This is the name of the property that tells whether the label comes from the model
     */
    public static final String PROP_STRING_IS_LABEL_FROM_MODEL = "isLabelFromModel";

    /**
     * This is the name of the property that holds the current label string
     */
    public static final String PROP_STRING_LABEL = "label";

    /**
     * This is the name of the property that holds the current aggregate string
     */
    public static final String PROP_STRING_AGGREGRATE = "aggregate";

    /**
     * This is the name of the property that holds the current rollupAggregate string
     */
    public static final String PROP_STRING_ROLLUP_AGGREGRATE = "rollupAggregate";

    /**
     * This is the name of the property that holds the current original rollup aggregate string
     */
    public static final String PROP_STRING_ORG_ROLLUP_AGGREGRATE = "orgRollupAggregate";

    /**
     * This is the name of the property that holds the id in the original XML file
     */
    public static final String PROP_STRING_ORG_ID = "orgId";

    /**
     * This is the name of the property that holds the current sort string
     */
    public static final String PROP_STRING_SORT = "sort";

    /**
     * This is the name of the property that holds the decomposedFrom string
     */
    public static final String PROP_STRING_DECOMPOSEFROM = "decomposedFrom";

    /**
     * This is the name of the property that holds the current "detail" state
     */
    public static final String PROP_STRING_DETAIL = "detail";
    /**
     * This is the name of the property that holds the custom format string
     */
    public static final String PROP_STRING_CUSTOM_FORMAT = "customFormat";
    /**
     * This is the name of the property that holds the solve order for the custom format string
     */
    public static final String PROP_STRING_CUSTOM_FORMAT_SOLVE_ORDER = "customFormatSolveOrder";
    /**
     * This is the name of the property that holds the uniqueness attribute
     */
    public static final String PROP_BOOLEAN_UNIQUE_ATTRIBUTE = "uniqueAttribute";
    /**
     * This is the name of the property that holds the naInCalcMemberContext attribute
     */
    public static final String PROP_BOOLEAN_NA_IN_CALC_MEMBER_CONTEXT = "naInCalcMemberContext";
    /**
     * This is the name of the property that holds the calc member solve order attribute
     */
    public static final String PROP_INTEGER_SOLVE_ORDER = "solveOrder";
    /**
     * This is the name of the property that holds the onInaccessibleMember attribute
     */
    public static final String PROP_STRING_ON_IN_ACCESSIBLE_MEMBER = "onInaccessibleMember";
    /**
     * This is the name of the property that holds the applyLowestSolveOrder attribute
     */
    public static final String PROP_BOOLEAN_APPLY_LOWEST_SOLVE_ORDER = "applyLowestSolveOrder";
    private static final String EXPRESSION = "expression";
    private static final String XMLATTRIBUTES = "XMLAttributes";

    /**
     * Accepted <i>aggregate</i>/<i>rollupAggregate</i> values: default/unknown
     */
    public static final String STR_REGULAR_UNKNOWN = "unknown";
    /**
     * Accepted <i>aggregate</i> values: sum
     */
    public static final String STR_REGULAR_SUM = "sum";
    /**
     * Accepted <i>detail</i> values: FALSE
     */
    public static final String STR_DETAIL_FALSE = "false";
    /**
     * Accepted <i>detail</i> values: TRUE
     */
    public static final String STR_DETAIL_TRUE = "true";
    /**
     * Accepted <i>detail</i> values: AUTOMATIC
     */
    public static final String STR_DETAIL_AUTOMATIC = "automatic";
    /**
     * Accepted <i>detail</i> values: AUTOMATIC_TRUE
     */
    public static final String STR_DETAIL_AUTOMATIC_TRUE = "automatic_true";
    /**
     * Accepted <i>detail</i> values: AUTOMATIC_FALSE
     */
    public static final String STR_DETAIL_AUTOMATIC_FALSE = "automatic_false";
    /**
     * Accepted <i>detail</i> values: SUMMARIZED
     */
    public static final String STR_DETAIL_SUMMARIZE = "summarize";
    /**
     * Accepted aggregate values beyond defaults: unsupported
     */
    public static final String STR_REGULAR_UNSUPPORTED = "unsupported";
    /**
     * Accepted aggregate values beyond defaults: calculated
     */
    public static final String STR_CALCULATED = "calculated";
    /**
     * Accepted aggregate values beyond defaults: total
     */
    public static final String STR_TOTAL = "total";
    /**
     * Accepted aggregate values beyond defaults: none
     */
    public static final String STR_NONE = "none";
    /**
     * Accepted aggregate values beyond defaults: minimum
     */
    public static final String STR_MINIMUM = "minimum";
    /**
     * Accepted aggregate values beyond defaults: notApplicable
     */
    public static final String STR_NOT_APPLICABLE = "notApplicable";

    /**
     * This is the name of the property that holds the original name
     */
    public static final String PROP_STRING_ORGNAME = "orgName";

    /**
     * This is the name of the property that holds an optional aggregate expression to be used by the dataItem
     */
    public static final String PROP_AGGREGATE_EXPRESSION = "aggregateExpression";

    /**
     * This is the name of the property that holds an optional rollup expression to be used by the dataItem
     */
    public static final String PROP_ROLLUP_EXPRESSION = "rollupExpression";

    /**
     * This is the sort order ascending
     */
    public static final String STR_SORT_ASCENDING = "ascending";

    /**
     * This is the sort order descending
     */
    public static final String STR_SORT_DESCENDING = "descending";

    /**
     * This is a boolean property set for all dataItems that are projected (that is, used as an output)
     */
    public static final String PROP_IS_PROJECTED = "isProjected";

    /**
     * This is the name of the property that contains an (optional) detail context expression to be used by the dataItem
     */
    public static final String PROP_DETAIL_CONTEXT = "detailContext";

    /**
     * This is a boolean property set for all dataItems that are referenced
     */
    private static final String PROP_IS_REFERENCED = "isReferenced";

    /**
     * This is a boolean property set for all dataItems that are wrappers or errorCells of a dataItem with ID attribute.
     */
    public static final String PROP_IS_ORIGINAL = "isOriginal";

    private static final String PROP_REFERENCES_WALKED = "referencesWalked";

    public static final String PROP_STRING_ORG_DEFINED = "orgDefined";

    public static final String PROP_STRING_FACTITEM = "factItem";

    public static final String PROP_STRING_REFOTHER = "refOther";

    public static final String PROP_STRING_DISTINCT_MUN = "originalDistinctDataItem";

    public static final String PROP_STRING_ORIGINAL_AGGR = "originalAggregate";

    public static final String PROP_ORIGINAL_V5DATAITEM = "originalV5DataItem";

    public static final String PROP_CURRENCY = "currency";

    /**
     * Reference QMO Object name for rulesets
     */
    public static final String PROP_REFMODELOBJ_NAME = "refModelObjectName";

    /**
     * INTERNAL ONLY! Property for tagging dataItems created delibrately because of an error
     */
    public static final String PROP_IS_ERROR_CELL = "errorCell";

    /**
     * INTERNAL ONLY! Property for tagging missed preserve metadata propertys
     */
    private static final String PROP_PRESERVE_METADATA = "PreserveMetadata";

    public static final String PROP_IS_ROLAP_NAMEDSET_EXPRESSION = "rolapNamedSetExpression";

    /**
     * Property that flags the data item as a rollup expression
     */
    public static final String PROP_IS_ROLLUP_EXPRESSION = "isRollupExpression";

    /**
     * Property to store the cast data type.
     */
    public static final String PROP_OBJECT_CAST_DATATYPE = "castDataType";

    /**
     * This property is for parsing XMLAttributes from the QModel metadata, the name of the property is the key, and the
     * value is stored in the property value with the key
     */
    public static final String PROP_XMLATTRS = "xmlAttributes";

    /**
     * This is the name of the property that is set to true if the dataItem captures a lookup or a simple relationship
     * traversal
     */
    public static final String PROP_LOOKUP = "lookup";
    
    /**
     * This is the name of the property that is set to the name of the data item 
     * that this data item references in this subquery
     */
    public static final String PROP_IS_SUBQUERY_DI_REF = "subQueryDataItemRef";
	
    /**
     * Contains a list of data item names that will be used as a context for level navigation expression. For example,
     * $$[Product].categories creates a levelnavnode that has a child levelref node. The levelref node levels property is
     * set to categories and the context property to "products".
     */
    public static final String PROP_CONTEXT = "context";

    /**
     * This flag is set as the showall property to true or false. This is to instruct the query processor to not apply
     * any of the filters that the query author instructed.
     */
    public static final String PROP_SHOW_ALL = "showall";

    /**
     * This property is used to make sure that the context list is processed properly with its order of occurence. This
     * is nessesary because same data item name may occur several times in the list.
     */
    public static final String PROP_CONTEXT_IDENTIFIER = "contextIdentifier";

    /**
     * Flag the dataItem as module calculation.
     */
    private static final String PROP_IS_MODULE_CALCULATION = "isModuleCalculation";

    /**
     * The model calculation id property should be set on calculated members, model calculation dataItems, ...
     */
    public static final String PROP_MODEL_CALCULATION_ID = "modelCalculationID";

    /**
     * The calculation expression for non-aggregated generic module calculation data items
     */
    private static final String PROP_CALCULATION_EXPRESSION = "calculationExpression";

    /**
     * Cache the embedded expression of a link-parameter data item.
     */
    public static final String PROP_LINK_PARAM = "linkParameter";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.DATAITEM;
    }

    @Override
    public boolean isOfCategory(int category)
    {
        if (category == V5NodeTypeEnum.DATAITEM)
        {
            return true;
        }
        return super.isOfCategory(category);
    }

    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    public String getV5ElementName()
    {
        return V5_NODE_NAME;
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
        V5InvalidElementException
    {

        // In V5 spec format only the defined attributes are allowed.
        // Otherwise the id attribute is kept as the original id and unknown attributes are ignored.

        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();

        // check the attributes
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            // Outside V5 spec format the id is kept as orgId and never stored as a regular
            // property; in spec format "id" falls through to the checks below and is rejected
            // unless it matches one of them.
            if (!readV5SpecFormat && attname.equals("id"))
            {
                setStringPropertyValue(PROP_STRING_ORG_ID, att.getValue());
            }
            else
            {
                if (attname.equals(PROP_STRING_NAME) || attname.equals(PROP_STRING_LABEL)
                    || attname.equals(PROP_STRING_AGGREGRATE) || attname.equals(PROP_STRING_ROLLUP_AGGREGRATE)
                    || attname.equals(PROP_STRING_SORT) || attname.equals(PROP_STRING_DETAIL)
                    ||  attname.equals(PROP_STRING_ON_IN_ACCESSIBLE_MEMBER)
                    || attname.equals(PROP_STRING_DECOMPOSEFROM)
                    || attname.equals(PROP_STRING_ORGNAME)
                    // the V5 spec says the name should be identifier but existing code uses name, so we support both
                    || attname.equals("identifier"))
                {
                    // The attribute name is used directly as the property key, so "identifier" is
                    // stored under its own key, not under "name".
                    setStringPropertyValue(attname, att.getValue());
                }
                else if (attname.equals(PROP_BOOLEAN_APPLY_LOWEST_SOLVE_ORDER)
                    || attname.equals(PROP_BOOLEAN_NA_IN_CALC_MEMBER_CONTEXT)
                    || attname.equals(PROP_IS_ROLLUP_EXPRESSION))
                {
                    // The value text is passed through unchanged; how it becomes a boolean is left
                    // to the setter.
                    setBooleanPropertyValue(attname, att.getValue());
                }
                else if (attname.equals(PROP_INTEGER_SOLVE_ORDER))
                {
                    setIntegerPropertyValue(attname, att.getValue());
                }
                else if (attname.equals(PROP_BOOLEAN_UNIQUE_ATTRIBUTE))
                {
                    // uniqueAttribute is accepted but only logged and not stored, so it never
                    // raises an exception, even in spec format.
                    XQEDebugLog.err.println("Invalid V5 attribute: " + PROP_BOOLEAN_UNIQUE_ATTRIBUTE);
                }
                else if (attname.equals(PROP_STRING_ORG_ROLLUP_AGGREGRATE))
                {
                    XQEDebugLog.err.println("Invalid V5 attribute: " + PROP_STRING_ORG_ROLLUP_AGGREGRATE);
                }
                else if (attname.equals(PROP_CONTEXT))
                {
                    // as per specification in tuple_use cases
                    // the following syntax is associated
                    // contexts=\"[di1];[di2]\
                    // this is converted to an array of String
                    String context = att.getValue();
                    // A malformed list throws IllegalStateException from the parser, not a V5
                    // attribute exception.
                    String[] contextArray = parseContextList(context);
                    // An empty or all-empty list removes the context property instead of storing
                    // an empty array.
                    setContextProperty(contextArray);
                }
                else if (attname.equals(PROP_SHOW_ALL))
                {
                    setBooleanPropertyValue(attname, att.getValue());
                }
                else if (attname.equals(PROP_IS_REFERENCED))
                {
                    // The attribute value is ignored; the mere presence of isReferenced marks the
                    // item as referenced.
                    setIsReferenced();
                }
                else if (readV5SpecFormat)
                {
                    throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode
                        .getName());
                }

            }
        }

        // Capture the expression children, the value summary function and the XML attributes.
        // Any other child element is invalid.
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // need to support V6 terminology instead of V5Expression
            if (childname.equals(EXPRESSION) || childname.equals("V5Expression"))
            {
                // The child is added before it is captured, so it is already attached to this item
                // while its own capture runs.
                V5QueryNode node = factory.createV5Node(childname);
                // A null from the factory leaves the element out with no error.
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else if (childname.equals("V5ValueSummaryFunction"))
            {
                V5QueryNode node = factory.createV5ExpNode(childname);
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else if (childname.equals(XMLATTRIBUTES))
            {
                // The node looks like this:
                // <XMLAttributes>
                // <XMLAttribute name="key" value="123"/>
                // Each name/value pair is stored in the xmlAttributes property.
                List<Element> xmlAttrs = child.elements();
                // The map is created only when the first valid name/value pair is found, so an
                // empty XMLAttributes element leaves no property set.
                TreeMap<String, String> xmlAttrProp = null;
                for (Element xmlAttr : xmlAttrs)
                {
                    String aEleName = xmlAttr.getName();
                    if (aEleName.equals("XMLAttribute"))
                    {
                        String attrName = xmlAttr.attributeValue("name");
                        String attrValue = xmlAttr.attributeValue("value");
                        // Pairs missing either name or value are skipped; a repeated name keeps
                        // the last value, and the TreeMap keeps keys in sorted order.
                        if (attrName != null && attrValue != null)
                        {
                            if (xmlAttrProp == null)
                            {
                                xmlAttrProp = new TreeMap<String, String>();
                                setPropertyValue(PROP_XMLATTRS, xmlAttrProp);
                            }

                            xmlAttrProp.put(attrName, attrValue);
                        }
                    }
                }
            }
            else
            {
                // Any child element other than the expression, value summary function or
                // XMLAttributes is rejected, whatever the format.
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

    /**
     * Method getRollupAggregateProperty.
     * 
     * @return String
     */
    public String getRollupAggregateProperty()
    {
        return (String)this.getPropertyValue(PROP_STRING_ROLLUP_AGGREGRATE);
    }

    /**
     * Method setRollupAggregateProperty.
     * 
     * @param rollupAggregate
     *            String
     */
    public void setRollupAggregateProperty(String rollupAggregate)
    {
        this.setPropertyValue(PROP_STRING_ROLLUP_AGGREGRATE, rollupAggregate);
    }

    /**
     * Return the aggregate property value (STR_NONE, STR_NOT_APPLICABLE, STR_REGULAR_SUM, ...)
     * 
     * @see #STR_NONE aggregate values
     * 
     * @return String
     */
    public String getAggregateProperty()
    {
        return (String)this.getPropertyValue(PROP_STRING_AGGREGRATE);
    }

    /**
     * Method setAggregateProperty.
     * 
     * @param aggregate
     *            String
     */
    public void setAggregateProperty(String aggregate)
    {
        this.setPropertyValue(PROP_STRING_AGGREGRATE, aggregate);
    }

    /**
     * Return the solveOrder of a dataItem.
     * 
     * @return Integer
     */
    public Integer getSolveOrderProperty()
    {
        Object obj = this.getPropertyValue(PROP_INTEGER_SOLVE_ORDER);
        if (obj != null)
        {
            return (Integer)obj;
        }

        return null;
    }

    /**
     * Set the solveOrder of a dataItem.
     * 
     * @param solveOrder
     *            int
     */
    public void setSolveOrderProperty(int solveOrder)
    {
        // Integer instances come from a shared pool rather than being boxed fresh.
        this.setPropertyValue(PROP_INTEGER_SOLVE_ORDER, XQEIntegerPool.getInteger(solveOrder));
    }

    /**
     * Return the naInCalcMemberContext property
     * 
     * @return boolean
     */
    public boolean getNaInCalcMemberContextProperty()
    {
        Boolean bool = this.getBooleanPropertyValue(PROP_BOOLEAN_NA_IN_CALC_MEMBER_CONTEXT);

        // An unset flag reads as false.
        if (bool == null)
            return false;
        return bool;
    }

    /**
     * @return the data type for the data item.
     */
    public IDataType getDataType()
    {
        IXQEQueryNode child = getChild(0);
        // Nested data items are unwrapped through their first child until a node of another type
        // is reached; this expects every level to have a child.
        while (child.getType() == V5NodeTypeEnum.DATAITEM)
        {
            child = child.getChild(0);
        }

        // Category 201120 nodes answer for their own type; anything else is assumed to be a
        // V5Expression, and the cast fails otherwise.
        if (child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            return ((V5SimpleNode)child).getDataType();
        }
        return ((V5Expression)child).getDataType();
    }

    /**
     * @return The detail property
     */
    public final String getDetailProperty()
    {
        // Any value other than the four values checked below, including null, "automatic" or
        // "summarize", is reported as "automatic".
        String detail = STR_DETAIL_AUTOMATIC;
        String sDetail = (String)this.getPropertyValue(PROP_STRING_DETAIL);
        if (sDetail != null && sDetail.equals(STR_DETAIL_FALSE))
        {
            detail = STR_DETAIL_FALSE;
        }
        if (sDetail != null && sDetail.equals(STR_DETAIL_AUTOMATIC_FALSE))
        {
            detail = STR_DETAIL_AUTOMATIC_FALSE;
        }
        if (sDetail != null && sDetail.equals(STR_DETAIL_TRUE))
        {
            detail = STR_DETAIL_TRUE;
        }
        if (sDetail != null && sDetail.equals(STR_DETAIL_AUTOMATIC_TRUE))
        {
            detail = STR_DETAIL_AUTOMATIC_TRUE;
        }
        return detail;
    }

    /**
     * @return true if the dataItem is Aggregate.
     */
    public boolean isAggregate()
    {
        // Every item that is not a grouping item counts as aggregate, including items with no
        // aggregate property.
        return !isGroupingItem();
    }

    /**
     * @return true if the dataItem is Aggregate or Aggregate by the string passed in
     */
    public boolean isAggregate(String aggregateString)
    {
        String aggregateAttr = this.getAggregateProperty();
        if (aggregateAttr != null && aggregateAttr.equals(aggregateString))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the property V5DataItem is a grouping item or not
     * 
     * @return boolean
     */
    public boolean isGroupingItem()
    {
        String aggregateAttr = this.getAggregateProperty();
        // Only aggregate "none" can make a grouping item, and even then not when the expression
        // holds an aggregate with no explicit for clause.
        if (aggregateAttr != null && aggregateAttr.equals(STR_NONE))
        {
            return !expressionHasAggregateWithAutoForClause(getChild(0));
        }
        return false;
    }

    /**
     * Walks the whole expression tree depth first and stops at the first match.
     */
    private static boolean expressionHasAggregateWithAutoForClause(IXQEQueryNode expr)
    {
        if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
            || expr.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
        {
            // we are only interested in 'auto for clause' - if there is a for clause,
            // the this node does not count towards grouping items
            if (expr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null)
            {
                return true;
            }
        }

        IXQEQueryNode[] children = expr.getChildren();
        for (IXQEQueryNode child : children)
        {
            if (expressionHasAggregateWithAutoForClause(child))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Set the optional aggregate expression string
     * 
     * @param aggregateExpr
     */
    public void setAggregateExpression(IXQEQueryNode aggregateExpr)
    {
        this.setPropertyValue(PROP_AGGREGATE_EXPRESSION, aggregateExpr);
    }

    /**
     * Set the optional rollup expression string
     * 
     * @param rollupExpr
     */
    public void setRollupExpression(IXQEQueryNode rollupExpr)
    {
        this.setPropertyValue(PROP_ROLLUP_EXPRESSION, rollupExpr);
    }

    /**
     * Set the optional detail context expression string
     * 
     * @param detailContextExpr
     */
    public void setDetailContext(IXQEQueryNode detailContextExpr)
    {
        this.setPropertyValue(PROP_DETAIL_CONTEXT, detailContextExpr);
    }

    /**
     * Returns the dataItem's expression.
     * 
     * @return IXQEQueryNode
     */
    public IXQEQueryNode getDetailExpression()
    {
        return getChild(0);
    }

    /**
     * Returns the rollupExpression expression.
     * 
     * @return IXQEQueryNode
     */
    public IXQEQueryNode getRollupExpression()
    {
        return (IXQEQueryNode)this.getPropertyValue(PROP_ROLLUP_EXPRESSION);
    }

    /**
     * Returns the aggregate expression.
     * 
     * @return IXQEQueryNode
     */
    public IXQEQueryNode getAggregateExpression()
    {
        return (IXQEQueryNode)this.getPropertyValue(PROP_AGGREGATE_EXPRESSION);
    }

    /**
     * Returns the aggregate expression for this data item. <br />
     * This method returns the aggregate expression of this data item if any (code execution path when called from
     * internal code that has a planning environment)
     * 
     * @param environment
     *            the current environment
     * @return
     */
    public IXQEQueryNode getAggregateExpression(PlanningEnvironment environment)
    {
        IXQEQueryNode aggregateExpr = (IXQEQueryNode)this.getPropertyValue(PROP_AGGREGATE_EXPRESSION);
        if (aggregateExpr != null)
        {
            // we may have a dataitemref with the name of this data item in that case we replace it by the
            // expression of this data item.
            IXQEQueryNode[] dataItemRefs = aggregateExpr.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, true);
            for (IXQEQueryNode v5DiRef : dataItemRefs)
            {
                V5DataItemRef diRef = (V5DataItemRef)v5DiRef;
                if (diRef.getDataItemRefProperty().equals(getNameProperty()))
                {
                    // Each reference gets its own deep copy so no node is shared between two
                    // parents.
                    diRef.exchange(environment.getNodeFactory().deepCopyNode(getChild(0)));
                }
            }
        }

        // If there is no aggregate expression but there is an original V5 data item, return the
        // aggregate expression of the original V5 data item.
        if (aggregateExpr == null)
        {
            V5DataItem originalDataItem = (V5DataItem)this.getPropertyValue(PROP_ORIGINAL_V5DATAITEM);
            if (originalDataItem != null)
            {
                return originalDataItem.getAggregateExpression(environment);
            }
        }

        return aggregateExpr;
    }

    /**
     * Returns the detail context expression for this data item. <br />
     * This method returns a copy of the detail context expression of this data item if any, otherwise the one of the
     * original V5 data item (code execution path when called from internal code that has a planning environment)
     * 
     * @param environment
     *            the current environment
     * @return
     */
    public IXQEQueryNode getDetailContext(PlanningEnvironment environment)
    {
        IXQEQueryNode detailContext = (IXQEQueryNode)this.getPropertyValue(PROP_DETAIL_CONTEXT);

        if (detailContext != null)
        {
            // A detail context that refers to this item itself is replaced by its own expression.
            if (detailContext.getType() == V5NodeTypeEnum.DATAITEMREF
                && ((V5DataItemRef)detailContext).getDataItemRefProperty().equals(getNameProperty()))
            {
                detailContext = environment.getNodeFactory().deepCopyNode(getDetailExpression());
            }

            // The caller always receives a copy, so changing the result leaves the stored property
            // untouched; in the self-reference case the expression is copied twice.
            return environment.getNodeFactory().deepCopyNode(detailContext);
        }

        V5DataItem originalDataItem = (V5DataItem)this.getPropertyValue(PROP_ORIGINAL_V5DATAITEM);
        if (originalDataItem != null)
        {
            return originalDataItem.getDetailContext(environment);
        }

        return null;
    }

    /**
     * @return the override format for the type if one exists
     */
    @Override
    public String getFormat()
    {
        String formatString = (String)this.getPropertyValue(PROP_STRING_CUSTOM_FORMAT);
        if (formatString == null)
        {
            formatString = super.getFormat();
        }

        return formatString;
    }

    @Override
    public void formatForMessage(StringBuilder sb)
    {
        // Expects this item to sit under a V5Query and to have a V5Expression as its first child;
        // the casts fail otherwise.
        V5Query v5Query = (V5Query)this.getAncestorOfType(V5NodeTypeEnum.QUERY);
        v5Query.formatForMessage(sb);
        sb.append(':');
        sb.append(' ');
        super.formatForMessage(sb, this.getV5ElementName(), this.getNameProperty());
        sb.append(':');
        sb.append(' ');
        V5Expression exp = (V5Expression)this.getDetailExpression();
        StringBuilder expSB = new StringBuilder();
        exp.writeFormattedText(expSB);
        XQEMessage.appendQuotedItem(sb, expSB.toString());
    }

    /**
     * Method getFullName.
     * 
     * @return String
     */
    public String getFullName()
    {
        V5Query v5Query = (V5Query)getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (v5Query != null)
        {
            // Under a query the name is qualified by the query name; otherwise only the square
            // brackets in the name are escaped.
            return UniqueNameGenerator.createEscapedUniqueName(v5Query.getV5QueryName(), getNameProperty());

        }
        // If this data item is not under a query, just return escaped name
        return UniqueNameParser.escapeSquareBrackets(getNameProperty());
    }

    @Override
    public V5QueryNode getEffectiveNodeForMessage()
    {
        return this;
    }

    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        IXQEQueryNode child = this.getChild(0);
        // Descends through single-child wrappers to the first node of category 201120; any wrapper
        // with other than one child raises the invalid-children error.
        while (!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            // Shouldn't ever have more than one child here
            if (child.getNumberChildren() != 1)
            {
                throwOnInvalidChildCategories();
            }

            child = child.getChild(0);
        }
        child.writeFormattedText(buffer);
    }

    /**
     * Method getNameProperty.
     * 
     * @return String
     */
    public String getNameProperty()
    {
        return (String)this.getPropertyValue(PROP_STRING_NAME);
    }

    /**
     * Method setNameProperty.
     * 
     * @param name
     *            String
     */
    public void setNameProperty(String name)
    {
        this.setPropertyValue(PROP_STRING_NAME, name);
    }

    /**
     * @return The model calculation ID of the referenced model calculation or calculated member. Result is undefined
     *         for other type of data item reference.
     */
    public String getModelCalculationID()
    {
        return (String)this.getPropertyValue(PROP_MODEL_CALCULATION_ID);
    }

    public void setModelCalculationID(String value)
    {
        // An empty string removes the property just as null does, so a calculation ID that is
        // present is never empty.
        if ((value == null) || value.isEmpty())
        {
            // This property is reused in query cache, we need to remove it if an existing dataitem has its calculation
            // reference removed
            removeProperty(PROP_MODEL_CALCULATION_ID);
        }
        else
        {
            this.setPropertyValue(PROP_MODEL_CALCULATION_ID, value);
        }
    }

    /**
     * Method setIsProjected.
     */
    public void setIsProjected()
    {
        this.setPropertyValue(PROP_IS_PROJECTED, true);
    }
    
    /**
     * Method getIsProjected.
     * @return true if dataItem is projected
     */
    public boolean getIsProjected()
    {
        // Projection is judged by presence alone; the stored value itself is never read.
        return this.getPropertyValue(PROP_IS_PROJECTED) != null;
    }
    
    /**
     * Method setIsReferenced.
     */
    public void setIsReferenced()
    {
        this.setPropertyValue(PROP_IS_REFERENCED, true);
    }

    /**
     * Method setErrorCell.
     */
    public void setErrorCell()
    {
        this.setPropertyValue(PROP_IS_ERROR_CELL, true);
    }

    /**
     * Method setIsOriginal.
     */
    public void setIsOriginal()
    {
        this.setPropertyValue(PROP_IS_ORIGINAL, true);
    }

    public void setReferencesWalked()
    {
        this.setPropertyValue(PROP_REFERENCES_WALKED, Boolean.TRUE);
    }

    public boolean referencesWalked()
    {
        // Compared by identity with Boolean.TRUE, so only that cached instance counts as true; the
        // setter always stores it.
        return this.getBooleanPropertyValue(PROP_REFERENCES_WALKED) == Boolean.TRUE;
    }

    /**
     * Method isReferenced.
     * 
     * @return boolean
     */
    public boolean isReferenced()
    {
        // Identity check against Boolean.TRUE; setIsReferenced stores autoboxed true, which is the
        // same cached instance.
        return this.getBooleanPropertyValue(PROP_IS_REFERENCED) == Boolean.TRUE;
    }

    /**
     * @return true if the data item is flagged as an error cell
     */
    public boolean isErrorCell()
    {
        return this.getBooleanPropertyValue(PROP_IS_ERROR_CELL) == Boolean.TRUE;
    }

    /**
     * Method isOriginal.
     * 
     * @return boolean
     */
    public boolean isOriginal()
    {
        return this.getBooleanPropertyValue(PROP_IS_ORIGINAL) == Boolean.TRUE;
    }

    /**
     * Get the original distinct item
     * 
     * @return String (names with unique prefix / suffix)
     */
    public String getOriginalDistinctItem()
    {
        return (String)this.getPropertyValue(PROP_STRING_DISTINCT_MUN);
    }

    /**
     * @param nameDataItem
     */
    public void setOriginalDistinctItem(String nameDataItem)
    {

        this.setPropertyValue(PROP_STRING_DISTINCT_MUN, nameDataItem);

    }

    /**
     * @return the original V5DataItem if there is one
     */
    public V5DataItem getOriginalV5DataItem()
    {
        return (V5DataItem)this.getPropertyValue(PROP_ORIGINAL_V5DATAITEM);
    }

    /**
     * set the original V5DataItem if there is one
     * 
     * @param originalV5DataItem
     */
    public void setOriginalV5DataItem(V5DataItem originalV5DataItem)
    {
        this.setPropertyValue(PROP_ORIGINAL_V5DATAITEM, originalV5DataItem);
    }

    @Override
    public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs)
    {
        return this.getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
    }

    @Override
    public MDXHierInfo getHierarchyInfo()
    {
        MDXHierInfo hierInfo = new MDXHierInfo();
        // With no children an empty MDXHierInfo is returned rather than null.
        if (this.getNumberChildren() >= 1)
        {
            IXQEQueryNode childNode = this.getChild(0);
            while (childNode.getType() == V5NodeTypeEnum.DATAITEM)
            {
                childNode = childNode.getChild(0);
            }
            // A single expression wrapper is skipped; the node below is then assumed to be a
            // V5SimpleNode.
            if (childNode.getType() == V5NodeTypeEnum.EXPRESSION)
            {
                childNode = childNode.getChild(0);
            }

            hierInfo = ((V5SimpleNode)childNode).getHierarchyInfo();
        }

        return hierInfo;
    }

    /**
     * @return the metadata preservation property
     */
    public Boolean getPropPreserveMetadata()
    {
        return getBooleanPropertyValue(PROP_PRESERVE_METADATA, Boolean.FALSE);
    }

    /**
     * Set the metadata preservation property
     * 
     * @param value
     *            represent the boolean preserveMetadata value
     */
    public void setPropPreserveMetadata(Boolean value)
    {
        this.setPropertyValue(PROP_PRESERVE_METADATA, value);
    }

    /**
     * Set the data item as a rollup expression
     * 
     * @param value
     *            represents the rollup expression flag
     */
    public void setPropIsRollupExpression(Boolean value)
    {
        this.setPropertyValue(PROP_IS_ROLLUP_EXPRESSION, value);
    }

    /**
     * @return true if the dataItem is a rollup expression.
     */
    public boolean getPropIsRollupExpression()
    {
        Boolean bool = this.getBooleanPropertyValue(PROP_IS_ROLLUP_EXPRESSION);

        if (bool == null)
            return false;
        return bool;
    }

    /**
     * @return Case V5Expression or Expression, it returns the first child if any. Otherwise return null
     */
    public V5Expression getExpression()
    {
        // forget about those implicit children
        IXQEQueryNode[] expressions = this.getChildrenOfType(V5NodeTypeEnum.EXPRESSION);
        // Only children of expression type are looked at; other children, such as a value summary
        // function, are ignored.
        if (expressions != null && expressions.length > 0)
        {
            return (V5Expression)expressions[0];
        }
        return null;
    }

    /**
     * Skip Expression node when it returns the first child node
     * 
     * @param skipV5Expression
     * @return IXQEQueryNode
     */
    public IXQEQueryNode getExpression(boolean skipV5Expression)
    {
        // forget about those implicit children
        IXQEQueryNode child = this.getChild(0);
        // The expression wrapper is skipped only when it is the first child and the flag is set;
        // otherwise the first child is returned as it is.
        if (child.getType() == V5NodeTypeEnum.EXPRESSION && skipV5Expression)
        {
            return child.getChild(0);
        }

        return child;
    }

    public IXQEQueryNode getExpr()
    {
        IXQEQueryNode child = this.getChild(0);
        while (child.getType() == V5NodeTypeEnum.DATAITEM)
        {
            child = child.getChild(0);
        }

        // A bound reference yields the expression it refers to, not the reference node.
        if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
            return ((V5BoundDataItemReference)child).getReferencedExpression();
        }
        else if (child.getType() == V5NodeTypeEnum.EXPRESSION)
        {
            return child.getChild(0);
        }
        else if (child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            return child;
        }

        // Returns null when the unwrapped first child is none of the handled kinds.
        return null;
    }

    /**
     * Returns the cast data type for this data item.
     * 
     * @return IDataType
     */
    public IDataType getCastDataType()
    {
        return (IDataType)getPropertyValue(PROP_OBJECT_CAST_DATATYPE);
    }

    /**
     * Sets the cast data type for this data item
     * 
     * @param dataType
     *            the data type
     */
    public void setCastDataType(IDataType dataType)
    {
        this.setPropertyValue(PROP_OBJECT_CAST_DATATYPE, dataType);
    }

    /**
     * Set the context list to an array of data item names, or remove it when the array is null or empty
     * 
     * @param context
     */
    public void setContextProperty(String[] context)
    {
        if (context != null && context.length > 0)
        {
            setPropertyValue(PROP_CONTEXT, context);
        }
        else
        {
            removeProperty(PROP_CONTEXT);
        }
    }

    /**
     * Get the list of context data items
     * 
     * @return array of data item names as strings
     */
    public String[] getContextProperty()
    {
        return (String[])this.getPropertyValue(PROP_CONTEXT);
    }

    /**
     * Set the property that determines if all members of a level should be retrieved
     * 
     * @param value
     */
    public void setShowAllProperty(boolean value)
    {
        // false is stored as absence, so getShowAllProperty gives null rather than false for an
        // unset flag.
        if (value == false)
        {
            removeProperty(PROP_SHOW_ALL);
        }
        else
        {
            setPropertyValue(PROP_SHOW_ALL, Boolean.TRUE);
        }
    }

    /**
     * @return true if query should retrieve all levels from a hierarchy
     */
    public Boolean getShowAllProperty()
    {
        return this.getBooleanPropertyValue(PROP_SHOW_ALL);
    }

    /**
     * This method is called during DI ref resolving phase to get subquery data item reference sub queryset
     * 
     * @return V5QuerySet
     */
    public V5QuerySet getShowAllSubQuerySet()
    {
        return (V5QuerySet)this.getPropertyValue("subQuerySet");
    }

    /**
     * Setting a subQuerySet property to DataItem to be used later for check against data items in query set
     * 
     * @param subQuerySet
     */
    public void setShowAllSubQuerySet(V5QuerySet subQuerySet)
    {
        // Null clears the property, so a stored subquery set is never null.
        if (null != subQuerySet)
        {
            setPropertyValue("subQuerySet", subQuerySet);
        }
        else
        {
            this.removeProperty("subQuerySet");
        }
    }

    /**
     * Node has a context list with data items referenced in the format [dataItemName];... And this needs to be
     * processed into an array of Strings without the enclosing [] as follows dataItemName
     * 
     * @param contextList
     *            context list of dataitems
     * @return String[]
     */
    private String[] parseContextList(String contextList)
    {

        // Names are kept in the order they appear; PROP_CONTEXT_IDENTIFIER relies on this order
        // because a name may repeat.
        List<String> list = new ArrayList<String>();

        String openBracket = "[", closeBracket = "]", escCloseBracket = "]]", semicolon = ";";
        int start, end;
        String dataItemNameList = contextList;

        // as per specification in tuple_use cases
        // the following syntax is associated
        // contexts=\"[di1];[di2]\
        // so extract data items out
        while (!dataItemNameList.isEmpty())
        {
            // start points just past the first '[', so the name begins after the bracket; any text
            // before the '[' (such as a leading ';' left from the previous round) is skipped.
            start = dataItemNameList.indexOf(openBracket) + 1; // exclude the '['
            // indexOf returns -1 when there is no '[', and the +1 has already been applied, so
            // start is 0 here and this check never fires; a list without '[' is read from its
            // first character instead.
            if (start == -1)
            {
                throw new IllegalStateException("Missing [ before data item name.");
            }

            end = dataItemNameList.indexOf(closeBracket, start);
            if (end == -1)
            {
                throw new IllegalStateException("Missing ] after data item name.");
            }

            // The data item name may contain escaped closing brackets, so move the end past any following
            // closing brackets to find the real end of the data item name
            while (dataItemNameList.length() - 1 > end && dataItemNameList.substring(end + 1, end + 2).equals(
                closeBracket))
            {
                end++;
            }

			// After the closing bracket, the only character accepted is the ';' delimiter;
			// reaching the end of the string is handled further down.
			if ((dataItemNameList.length() - 1 > end))
            {
                if (!dataItemNameList.substring(end + 1, end + 2).equals(semicolon))
                {
                    throw new IllegalStateException("Missing ; delimiter.");

                }
            }

            // With end moved past a run of brackets, the substring keeps every bracket in the run
            // but the last; "[x]]]" gives "x]]", which the replace below turns into "x]".
            String dataItemName = dataItemNameList.substring(start, end); // now check the internal escaped ] from the
                                                                          // dataItemName
            if (!dataItemName.isEmpty())
            {
                dataItemName = dataItemName.replaceAll(escCloseBracket, closeBracket);
                list.add(dataItemName);
            }

            // If the closing ']' is the last character, the list is done; without this break the
            // remainder would be empty only by chance of the loop test, and any trailing text
            // would be parsed again.
            if (dataItemNameList.length() - 1 == end)
            {
                // in case if there are only one data item and could be the last data item name
                // of a multiple list data item name in a context list
                break;
            }
            // trim off the processed data item name and its closing ']'
            dataItemNameList = dataItemNameList.substring(end + 1);
        }

        // Example: "[di1];[di2]" gives {"di1", "di2"}; an empty input gives an empty array, which
        // setContextProperty treats as removing the property.
        return list.toArray(new String[0]);
    }

    /**
     * @return Return the isModuleCalculation boolean property
     */
    public boolean isModuleCalculation()
    {
        return this.getBooleanPropertyValue(PROP_IS_MODULE_CALCULATION) == Boolean.TRUE;
    }

    /**
     * Set the isModuleCalculation property to the given boolean value
     * 
     * @param value
     */
    public void setModuleCalculation(boolean value)
    {
        // false is stored as absence, which isModuleCalculation reads as false.
        if (value)
        {
            this.setPropertyValue(PROP_IS_MODULE_CALCULATION, Boolean.TRUE);
        }
        else
        {
            removeProperty(PROP_IS_MODULE_CALCULATION);
        }
    }

    /**
     * This method clones the child of the first child expression into the property PROP_CALCULATION_EXPRESSION when
     * the first child is an expression node with children and that child is of category 201125 but not of category
     * 201026.
     */
    public void setCalculationExpression()
    {
        if (this.getNumberChildren() > 0)
        {
            IXQEQueryNode child = getChild(0);
            // Only an expression wrapper with a child is considered; other first children leave
            // the property unchanged, and an earlier value is kept.
            if (child.getType() == V5NodeTypeEnum.EXPRESSION && child.getNumberChildren() > 0)
            {
                child = child.getChild(0);
                // Stored only for category 201125 nodes outside category 201026, as a deep copy so
                // later changes to the tree do not reach it.
                if (child.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION) && !child.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE))
                {
                    this.setPropertyValue(PROP_CALCULATION_EXPRESSION, environment.getNodeFactory().deepCopyNode(child));
                }
            }
        }
    }

    /**
     * @return The expression contained within this dataItem to be used for model calculations
     */
    public IXQEQueryNode getCalculationExpression()
    {
        return (IXQEQueryNode)this.getPropertyValue(PROP_CALCULATION_EXPRESSION);
    }

    public Boolean isMixedDMRRelational()
    {
        return (Boolean)this.getPropertyValue("mixedDMRRelational");
    }

    /**
     * Sets the mixedDMRRelational property
     * 
     * @param mixedDMRRelational
     *            Boolean or null to clear
     */
    public void setMixedDMRRelational(Boolean mixedDMRRelational)
    {
        // Null clears the property, so isMixedDMRRelational returns null when it is unset.
        if (mixedDMRRelational == null)
        {
            removeProperty("mixedDMRRelational");
        }
        else
        {
            this.setPropertyValue("mixedDMRRelational", mixedDMRRelational);
        }
    }
}
