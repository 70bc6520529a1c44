/*
 * Builds the detailContext node of the V5 result tree from a dom4j element. capture accepts only
 * the refQueryResultDefinition attribute, which it stores as a string property. It turns each
 * dataItemContext or parameterContext child element into a child node made by the environment's
 * node factory, then has that node capture its own element. Any other attribute or child element
 * stops capture with an exception. After capture, callers can read the stored reference or test it
 * against a query result definition name.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class V5DetailContext extends V5QueryNode {
    public static final String NODE_TYPE_NAME = "V5DetailContext";

    public static final String V5_NODE_NAME = "detailContext";

    public static final String PROP_STRING_REF_QUERY_RESULT_DEFINITION = "refQueryResultDefinition";

    private static final String DATAITEM_CONTEXT = "dataItemContext";

    private static final String PARAMETER_CONTEXT = "parameterContext";

    @Override
    public int getType() {
        return V5NodeTypeEnum.DETAILCONTEXT;
    }

    @Override
    public String getNodeTypeName() {
        return "V5DetailContext";
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException {
        XQENodeFactory nodeFactory = env.getNodeFactory();

        int attCount = inputNode.attributeCount();
        // Every attribute is checked by name, so a single unexpected attribute rejects the whole
        // element, even when the reference is present.
        for (int i = 0; i < attCount; i++) {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("refQueryResultDefinition")) {
                setStringPropertyValue(attname, att.getValue());
            } else {
                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
            }
        }
        List<Element> children = inputNode.elements();
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            Element child = children.get(i);
            String childname = child.getName();
            // Both accepted child kinds are handled the same way: the element name itself selects
            // the node type from the factory.
            if ((childname.equals(DATAITEM_CONTEXT)) || (childname.equals(PARAMETER_CONTEXT)))
            {
                V5QueryNode v5node = nodeFactory.createV5Node(childname); // get
                                                                          // the
                                                                          // corresponding
                                                                          // V5QueryNode
                if (v5node != null) {
                    // The node is added to this node's children before its own capture, keeping
                    // the children in document order.
                    addChild(v5node);
                    v5node.capture(env, child);
                }
            } else {
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());

            }
        }
    }
    
    public String getRefQueryResultDefinition() {
        return (String) getPropertyValue("refQueryResultDefinition");
    }

    /**
     * Matching is an exact, case-sensitive String.equals on the stored reference; for example,
     * with stored "orders", the name "orders" gives true, while "Orders" or null gives false.
     */
    public boolean referencesDetailQRD(String qrdName) {
        return getRefQueryResultDefinition().equals(qrdName);
    }
}
