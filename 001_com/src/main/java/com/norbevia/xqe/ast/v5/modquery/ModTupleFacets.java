/*
 * Builds a container node from a modTupleFacets element, creating and capturing one child per
 * modTupleFacet, modTupleCurrentFacet or modTupleFacetUniqueNess element in document order. The
 * last two kinds throw from their own capture, so capture completes only when each child is a
 * modTupleFacet or one the factory yields no node for. Attributes are not read, and an empty
 * element is accepted.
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
 * Implements the v5 ModTupleFacets node
 * 
 */
public class ModTupleFacets extends V5QueryNode
{
	/***************************************************************************
	 * Constants
	 **************************************************************************/
	// node name
	public final static String NODE_TYPE_NAME ="ModTupleFacets";
	public final static String V5_NODE_NAME="modTupleFacets";

	public int getType()
	{
		return V5NodeTypeEnum.MODTUPLEFACETS;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	public void capture( PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, 
	V5InvalidElementException
	{
        XQENodeFactory factory = env.getNodeFactory();
        // process node elements
        List<Element> children = inputNode.elements();
        int size = children.size();
        for( int i = 0; i < size; i++ )
        {
            Element child = children.get(i);

            String childname = child.getName();
            // Any other name aborts capture with V5InvalidElementException; children before it
            // have already been added.
            if( ! childname.equals(ModTupleFacet.V5_NODE_NAME) && 
            		! childname.equals(ModTupleCurrentFacet.V5_NODE_NAME) &&
            		! childname.equals(ModTupleFacetUniqueNess.V5_NODE_NAME) )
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
