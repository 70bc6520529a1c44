/*
 * Builds a sort-key node from a modSortBy element by creating and capturing one child node for
 * each modAttribute or modTuple element, in document order. Attributes of the element are not
 * read. An element with no children is accepted and leaves the node childless.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import java.util.List;

import org.dom4j.Element;

/**
 * 
 * <P>
 * Implements the v5 modSortBy node
 * 
 */
public class ModSortBy extends V5QueryNode
{
    /***************************************************************************
     * Constants
     **************************************************************************/
    // node name
    public final static String NODE_TYPE_NAME="ModSortBy";
    public final static String V5_NODE_NAME="modSortBy";

    /***************************************************************************
     * Inherited methods
     **************************************************************************/
	
	public int getType()
	{
		return V5NodeTypeEnum.MODSORTBY;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}
	
	/**
	 * Each child does its own checking inside node.capture, so rules such as ModTuple requiring a
	 * modMeasure are enforced through this loop.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
        XQENodeFactory factory = env.getNodeFactory();
        // process node elements
        List<Element> children = inputNode.elements();
        int size = children.size();
        for( int i = 0; i < size; i++ )
        {
            Element child = children.get(i);

            String childname = child.getName();
            // Any other child name aborts capture with V5InvalidElementException; the children
            // before it have already been added.
            if( ! childname.equals("modAttribute") && ! childname.equals(ModTuple.V5_NODE_NAME) )
                throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName() );
            V5QueryNode node = factory.createV5Node(childname);
            // A name for which the factory yields no node is skipped without error.
            if( node != null )
            {
                addChild(node);
                node.capture(env,child);
            }
        }
	}

}
