/*
 * Represents a query filter element parsed from v5 XML, together with filter metadata that other
 * code sets later. capture reads the use, postAutoAggregation and timing attributes and tolerates
 * two others. It then detaches the node when use is prohibited or when there are no child
 * elements, so such filters leave the tree. The remaining children become filter-expression or
 * logical/in-expression nodes made by the environment's factory; a filter-expression child's
 * expression becomes the original expression that formatForMessage quotes. The other accessors
 * wrap named properties, some with defaults applied on read.
 */
package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5DetailFilter extends V5QueryNode
{
    public static final String NODE_TYPE_NAME = "V5DetailFilter";
    public static final String V5_NODE_NAME = "detailFilter";
    public static final String PROP_STRING_USE = "use";
    public static final String PROP_BOOLEAN_MASTER_DETAIL_DFILTER = "masterDetailDFilter";
    public static final String PROP_BOOLEAN_MASTER_DETAIL_SECTIONED_XTAB = "masterDetailSectionedXtab";
    public static final String PROP_STRING_MASTER_DETAIL_LINK_DESCRIPTION = "masterDetailLinkDescription";
    public static final String PROP_STRING_USE_VALUE_PROHIBITED = "prohibited";
    public static final String PROP_STRING_USE_VALUE_REQUIRED = "required";
    public static final String PROP_STRING_USE_VALUE_OPTIONAL = "optional";
    public static final String PROP_BOOLEAN_POST_AUTO_AGGREGATION = "postAutoAggregation";
    public static final String PROP_STRING_TIMING = "timing";
    public static final String PROP_CONVERTED_FROM_MODFILTER = "convertedFromModFilter";
    /**
     * Element name of the filter-expression child; the class name V5FilterExpression is accepted
     * alongside it.
     */
    private static final String FILTER_EXPRESSION = "filterExpression";
    private static final String PROP_OBJ_FILTER_OWNER = "filterOwner";
    private static final String PROP_OBJ_INTRODUCING_FILTER_OWNER = "introducingFilterOwner";
    public static final String PROP_BOOLEAN_USING_DIMENSIONALOBJS = "usingDimensionalObjs";
    public static final String PROP_STRING_QRDNAME = "qrdName";
    public static final String PROP_BOOLEAN_DMR_SLICER = "dmrSlicer";
    public static final String PROP_DMR_SLICER_SET = "dmrSlicerSet";
    public static final String PROP_BOOLEAN_PROP_BOOLEAN_DETAILFILTER_CONVERTFROM_SUMMARYFILTER = "convertedFromSummary";
    public static final String PROP_BOOLEAN_DMR_SKIP_MEMBERS = "DMRSkipMembers";
    public static final String PROP_BOOLEAN_DMR_MANDATORY_EMBEDDEDFILTER = "DMRMandatoryEmbeddedFilter";
    public static final String PROP_RMQUERYOPERATION_NAME = "RMQueryOperationName";

    @Override
    public int getType()
    {
        return V5NodeTypeEnum.DETAILFILTER;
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

    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
            V5InvalidElementException
    {
        XQENodeFactory factory = env.getNodeFactory();
        // attributes that are accepted but not captured
        List<String> attributesToIgnore = Arrays.asList("canBeChangedInAdvancedViewer", "id");
        Attribute att;
        String attname;
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++)
        {
            att = inputNode.attribute(i);
            attname = att.getName();
            if (attname.equals(PROP_STRING_USE))
            {
                setStringPropertyValue(attname, att.getValue());
            }
            else if (attname.equals(PROP_BOOLEAN_POST_AUTO_AGGREGATION))
            {
                // Stored through the boolean setter; getPostAutoAggregation later reads this key
                // back as a Boolean.
                setBooleanPropertyValue(attname, att.getValue());
            }
            else if (attname.equals(PROP_STRING_TIMING))
            {
                // timing goes through the generic setPropertyValue rather than the string setter.
                setPropertyValue(attname, att.getValue());
            }
            else if(!attributesToIgnore.contains(attname))
            {
                // Attributes named in attributesToIgnore fall through every branch, so they are
                // neither stored nor rejected.
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());

            }

        }

        // getUseProperty never returns null and defaults to required, so only an explicit
        // prohibited value takes this path. Returning here means the children of a prohibited
        // filter are never parsed or validated.
        if (getUseProperty().equals(PROP_STRING_USE_VALUE_PROHIBITED))
        {
            detach();
            return;
        }

        List<Element> children = inputNode.elements();
        // A filter with no child elements has nothing to test and is detached the same way.
        if (children.isEmpty())
        {
            detach();
            return;
        }

        size = children.size();
        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);
            String childname = child.getName();
            // Both the spec element name and the class name are accepted. The new node's
            // expression property becomes the original expression; with several such children, the
            // last one captured sets it.
            if (childname.equals(FILTER_EXPRESSION) || childname.equals("V5FilterExpression"))
            {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                    setOriginalExpression((String)node.getPropertyValue("expression"));
                }
            }
            else if (childname.equals("V5LogicalExpression") || childname.equals("V5InExpression"))
            {
                // These names go to createV5ExpNode instead of createV5Node and leave the original
                // expression unchanged.
                V5QueryNode node = factory.createV5ExpNode(childname);
                if (node != null)
                {
                    addChild(node);
                    node.capture(env, child);
                }
            }
            else
            {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

    // override to include the owning query and the filter expression
    @Override
    public void formatForMessage(StringBuilder sb)
    {
        // The filter must sit under a node of type QUERY, as this cast and call require. The
        // output is the query's own text, then ": ", this element described by its v5 element
        // name, ": ", and finally the original expression passed to XQEMessage.appendQuotedItem.
        V5Query v5Query = (V5Query) getAncestorOfType(V5NodeTypeEnum.QUERY);
        v5Query.formatForMessage(sb);
        sb.append(':');
        sb.append(' ');
        super.formatForMessage(sb, getV5ElementName(), null);
        sb.append(':');
        sb.append(' ');
        String exp = getOriginalExpression();
        XQEMessage.appendQuotedItem(sb, exp);
    }

    @Override
    public V5QueryNode getEffectiveNodeForMessage()
    {
        // Unlike expression nodes, which hand messages to their parent, a filter reports messages
        // against itself.
        return this;
    }

    public String getUseProperty()
    {
        String usePropValue = (String) getPropertyValue(PROP_STRING_USE);
        if (usePropValue == null)
        {
            // Example: a filter captured without a use attribute reports required, so it is kept
            // rather than detached.
            usePropValue = PROP_STRING_USE_VALUE_REQUIRED; // default for the
                                                           // property
        }
        return usePropValue;
    }

    public void setUseProperty(String use)
    {
        setPropertyValue(PROP_STRING_USE, use);
    }

    public IMetadata getFilterOwner()
    {
        return (IMetadata) getPropertyValue(PROP_OBJ_FILTER_OWNER);
    }

    public void setFilterOwner(IMetadata metadata)
    {
        setPropertyValue(PROP_OBJ_FILTER_OWNER, metadata);
    }

    public IMetadata getIntroducingFilterOwner()
    {
        return (IMetadata) getPropertyValue(PROP_OBJ_INTRODUCING_FILTER_OWNER);
    }

    public void setIntroducingFilterOwner(IMetadata metadata)
    {
        setPropertyValue(PROP_OBJ_INTRODUCING_FILTER_OWNER, metadata);
    }

    public boolean getPostAutoAggregation()
    {
        Boolean value = (Boolean) getPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION);
        if (null != value)
        {
            return value.booleanValue();
        }
        // A property that was never set reads as false.
        return false;

    }

    public void setPostAutoAggregation(boolean value)
    {
        setPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION, value);

    }

    public String getMasterDetailLinkDescription()
    {
        String value = (String) getPropertyValue(PROP_STRING_MASTER_DETAIL_LINK_DESCRIPTION);
        return value;
    }

    public void setMasterDetailLinkDescription(String value)
    {
        // Passing null removes the property instead of storing a null value.
        if (value == null)
        {
            removeProperty(PROP_STRING_MASTER_DETAIL_LINK_DESCRIPTION);
            return;
        }
        setPropertyValue(PROP_STRING_MASTER_DETAIL_LINK_DESCRIPTION, value);
    }

    /**
     * Used when single query contains both DMR and Relational Data items.
     */
    public Boolean isMixedDMRRelational()
    {
        // Returns the boxed value with no default, unlike getPostAutoAggregation. The key is a
        // literal repeated in the setter below, so both must stay in step.
        return (Boolean) getPropertyValue("mixedDMRRelational");
    }

    public void setMixedDMRRelational(Boolean mixedDMRRelational)
    {
        if (mixedDMRRelational == null)
        {
            // Same rule as the link description: null removes the property.
            removeProperty("mixedDMRRelational");
            return;
        }
        setPropertyValue("mixedDMRRelational", mixedDMRRelational);
    }
}
