package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Boolean "contains" test whose operands are captured only from V5StringFunction child elements.
 */
public class V5ContainsExpression extends AbstractV5BooleanExpression {

    public static final String NODE_TYPE_NAME = "V5ContainsExpression";

    /**
     * <b>Summary:</b><br>
     * Standard null constructor for query nodes
     * 
     */
    public V5ContainsExpression() {
    }

    /**
     * Reports its own category 201005 and defers every other category to the superclass.
     */
    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP) {
            return true;
        } else {
            return super.isOfCategory(nodeCategory);
        }
    }

    /**
     * <b>Summary:</b><br>
     * Gets the constant type of this query node.
     * 
     * @return Constant representing the type of this node
     */
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP;
    }

    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    /**
     * <b>Summary:</b><br>
     * This method returns the data type of this node, which is always Boolean.
     * 
     * @return - the data type of this node
     */
    public IDataType getDataType() {
        return BooleanType.BOOLEANTYPE;
    }

    /**
     * <b>Summary:</b><br>
     * This method returns the expected datatype for the given Child
     *
     * @param index -
     *            the index of the child
     * @return - the type of the child specified
     */
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
        // Returning null means the expected type is left undetermined, which differs from the
        // varchar default.
        IDataType expectedDataType = null;
        IXQEQueryNode lhs = getV5ParameterChildAtIndex(index);

        // Data item reference: use the referenced expression
        if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
            RQPDataItem proj = ((RQPDataItemRef)lhs).getReferencedItem();
            lhs = proj.getExpression();
        }

        // Indeterminate expression with no datatype specification
        if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {
            // An indeterminate expression with no "datatype" property gives no expected type, so
            // null is returned before the varchar default can apply.
            if (lhs.getPropertyValue("datatype") == null) {
                return null;
            }
        }

        // If, after any projection, the LHS has a datatype, then
        // that becomes our expected datatype.
        if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PERIOD_VALUE_CONSTRUCTOR) {
            // Only a 201143 node supplies its own type; any other node falls back to the default
            // varchar type.
            expectedDataType = ((V5SimpleNode)lhs).getDataType();
        } else {
            // The child does not have a datatype. Go with our defaults.
            expectedDataType = VarcharType.DEFAULTVARCHARTYPE;
        }
        return expectedDataType;
    }

    /**
     * <b>Summary:</b><br>
     * Generate pretty text for contains
     * 
     * @param buffer
     *            StringBuilder to which the text will be appended
     */
    public void writeFormattedText(StringBuilder buffer) {
        // NOTE:
        // This implementation may be too simple for ContainsExpression, but
        // we have
        // no notion of skipping whitespace at this time for the general case.
        // Make use of the general-case code by making sure the two operands are
        // surrounded by whitespace.
        IXQEQueryNode[] children = getChildren();
        // The infix form is written only for exactly two operands; any other count uses the
        // general formatting from the superclass.
        if (children.length != 2) {
            super.writeFormattedText(buffer);
            return;
        }
        children[0].writeFormattedText(buffer);
        buffer.append(" contains ");
        children[1].writeFormattedText(buffer);
    }

    /**
     * <b>Summary:</b><br>
     * This method ensures that the given Query Node XML is valid
     * 
     * @param env
     *            Pipeline Environment
     * @param inputNode
     *            Element that of the Passed in XML query
     * @exception V5InvalidAttributeException
     *                V5InvalidAttribute exception
     * @exception V5InvalidElementException
     *                V5InvalidElement exception
     */
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
            V5InvalidElementException {
        boolean readV5SpecFormat = env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();

        // Attributes: none are valid in spec format
        Attribute att;
        // Any attribute is rejected in spec format; outside it, attributes are read and then
        // ignored.
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; i++) {
            att = inputNode.attribute(i);
            String attname = att.getName();

            if (readV5SpecFormat) {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode
                        .getName());
            }
        }

        // Elements
        Element child;
        List<Element> children = inputNode.elements();
        size = children.size();
        for (int i = 0; i < size; i++) {
            child = children.get(i);
            String childname = child.getName();

            // Only V5StringFunction children are accepted; any other element name fails the whole
            // capture.
            if (childname.equals("V5StringFunction")) {
                V5QueryNode node = factory.createV5ExpNode(childname);
                // A null node from the factory is skipped silently, so no child is added for that
                // element.
                if (node != null) {
                    // The child is attached before its own capture runs, so it is already in the
                    // tree while it is captured.
                    addChild(node);
                    node.capture(env, child);
                }
            }

            else {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
            }
        }
    }

}
