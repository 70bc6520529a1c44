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
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 *
 * This class represents a between expression: a value tested against a lower and an upper bound.
 *
 */
public class V5BetweenExpression extends AbstractV5BooleanExpression
{

    /**
     * This is the node type name of a default V5BetweenExpressions.
     */
    @SuppressWarnings("hiding")
    public static final String NODE_TYPE_NAME = "V5BetweenExpression"; //$NON-NLS-1$

    /**
     * The default native name of this expression.
     */
    private static final String BETWEEN = "between"; //$NON-NLS-1$

    /**
     * Number required arguments for valid BetweenExpressions.
     */
    public static final int VALID_NUM_ARGS = 3;

    /**
     *
     * Create a new BetweenExpression with the default native name
     */
    public V5BetweenExpression()
    {
        // The constructor sets the default name, which a nativeName attribute read in capture
        // replaces.
        this.setNativeName(BETWEEN);
    }

    /**
     *
     * returns whether this class implements a specific category type
     *
     * @param nodeCategory The requested nodeCategory
     *
     * @return boolean true if this object implements the needed category
     *
     */
    @Override
    public boolean isOfCategory(int nodeCategory)
    {
        if (nodeCategory == V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP)
        {
            return true;
        }

        return super.isOfCategory(nodeCategory);
    }

    /**
     * Gets the type.
     *
     * @return the inherited class type of an object.
     *
     */
    @Override
    public int getType()
    {
        return V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP;
    }

    /**
     * Gets the node type name.
     *
     * @return This node's type name
     *
     */
    @Override
    public String getNodeTypeName()
    {
        return NODE_TYPE_NAME;
    }

    /**
     * Returns the DataType of this expression (which will be a boolean as always).
     *
     * @return the data type for this AbstractV5BooleanExpression which is always boolean.
     */
    @Override
    public IDataType getDataType()
    {
        return BooleanType.BOOLEANTYPE;
    }

    /**
     * Gets the data type of the parameter child at the given index.
     *
     * @param index the index of the parameter child
     * @return DataType, or null if it cannot be determined yet
     */
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
    {
        IDataType expectedDataType = null;
        IXQEQueryNode lhs = this.getV5ParameterChildAtIndex(index);
        // A reference to a projection item is followed to that item's expression so the type comes
        // from the real value.
        if (lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
            RQPDataItem proj =
                ((RQPDataItemRef) lhs).getReferencedItem();
            lhs = proj.getExpression();
        }

        // An untyped node of this kind has no data type yet, so null tells the caller to decide
        // later.
        if (lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER &&
            lhs.getPropertyValue("datatype") == null)
        {
            return null; // can't determine
                         // datatype at this
                         // point
        }
        else
        {
            // Any other node is cast to V5SimpleNode; a node outside that hierarchy would fail
            // with a ClassCastException.
            expectedDataType = ((V5SimpleNode) lhs).getDataType();
        }

        return expectedDataType;
    }

    /*
     * Reads the native name attribute and the child expressions from the input element.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void capture(PlanningEnvironment env, Element inputNode)
        throws V5InvalidAttributeException,
        V5InvalidElementException
    {
        // The return value is discarded, so attributes other than nativeName are ignored here
        // whatever the spec format.
        env.isReadV5SpecFormat();
        XQENodeFactory factory = env.getNodeFactory();

        int size = inputNode.attributeCount();

        for (int i = 0; i < size; i++)
        {
            Attribute att = inputNode.attribute(i);
            String attname = att.getName();
            if (attname.equals("nativeName"))
            {
                this.setNativeName(att.getValue());
            }
        }
        List<Element> children = inputNode.elements();
        size = children.size();

        for (int i = 0; i < size; i++)
        {
            Element child = children.get(i);

            final String childname = child.getName();
            // Summary functions and literals are built by the expression factory, a plain
            // V5Expression by the general node factory.
            if (childname.equals("V5ValueSummaryFunction") || childname.equals("V5LiteralValue"))
            {
                V5QueryNode node = factory.createV5ExpNode(childname);
                if (node != null)
                {
                    // The child is attached before it captures, so it already has this node as its
                    // parent while it reads its element.
                    this.addChild(node);
                    node.capture(env, child);
                }

            }
            else if (childname.equals("V5Expression"))
            {
                V5QueryNode node = factory.createV5Node(childname);
                if (node != null)
                {
                    this.addChild(node);
                    node.capture(env, child);
                }
            }
            else
            {

                // Any other element name rejects the whole between expression.
                throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement,
                    childname,
                    inputNode.getName());
            }

        }
    }

    /**
     * Writes this expression as "value between lower and upper".
     * @param buffer the buffer to write to
     */
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
        IXQEQueryNode children[] = this.getChildren();
        // When there is no first child, the else branch still reads children[0] and so fails on an
        // empty array.
        if (children.length > 0 && children[0] != null)
        {
            children[0].writeFormattedText(buffer);
        }
        else
        {
            buffer.append(children[0]);
        }

        buffer.append(" "); //$NON-NLS-1$
        buffer.append(this.getNativeName());
        buffer.append(" "); //$NON-NLS-1$
        if (children.length > 1 && children[1] != null)
        {
            children[1].writeFormattedText(buffer);
        }
        else
        {
            buffer.append(children[1]);
        }
        // The upper bound and its "and" are written only when a third child exists, so two
        // children give "a between b".
        if (children.length > 2)
        {
            buffer.append(" "); //$NON-NLS-1$
            buffer.append("and"); //$NON-NLS-1$
            buffer.append(" "); //$NON-NLS-1$

            if (children[2] != null)
            {
                children[2].writeFormattedText(buffer);
            }
            else
            {
                buffer.append(children[2]);
            }
        }
    }
}
