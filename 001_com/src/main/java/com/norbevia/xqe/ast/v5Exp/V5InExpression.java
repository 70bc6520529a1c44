/*
 * Models an IN predicate node: child 0 is the tested operand and every later child is a candidate
 * value, and the node's data type is always boolean. capture builds the children from a dom4j
 * element through the planning environment's node factory, then each new child captures its own
 * sub-element. writeFormattedText renders the children as "x in (a; b)". dump writes a trace
 * element, and when runtime details are left out, the simple right-hand operands are sorted with
 * ChildCompare before they are written.
 */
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
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The IN expression
 **/
public class V5InExpression extends AbstractV5BooleanExpression
{
	public static final String NODE_TYPE_NAME = "V5InExpression";

	@Override
	public boolean isOfCategory ( int type )
	{
		// Only the IN type code is matched here, and every other code is passed up the superclass
		// chain.
		if ( type == V5ExpNodeTypeEnum.V5_EXP_IN_EXP )
			return true;
		else
			return super.isOfCategory ( type );
	}

	@Override
	public int getType ( )
	{
		return V5ExpNodeTypeEnum.V5_EXP_IN_EXP;
	}

	@Override
	public String getNodeTypeName ( )
	{
		return NODE_TYPE_NAME;
	}
	
	@Override
	public IDataType getDataType ( )
	{
	    return BooleanType.BOOLEANTYPE;
	}
	
    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
    {
        IDataType expectedDataType = null;

        // The data type comes from the child's own expression; a data item reference is first
        // replaced by the expression of the item it refers to.
        IXQEQueryNode lhs = getV5ParameterChildAtIndex(index);
        if(lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
            RQPDataItem proj = ((RQPDataItemRef) lhs).getReferencedItem();
            lhs = proj.getExpression();
        }
        // A parameter with no "datatype" property has no known type, so null is returned. Any
        // other node reaching the cast must be a V5SimpleNode.
        if(lhs.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER && lhs.getPropertyValue( "datatype") == null)
            return null;
        expectedDataType = ((V5SimpleNode) lhs).getDataType();
        return expectedDataType;
    }

	/**
     * Create a formatted text of a value expression
     * 
     **/
    @Override
    public void writeFormattedText(StringBuilder buffer)
    {
       String in = " in (";
    
       IXQEQueryNode[] children = getChildren();
       // With no children, only the " in (" prefix is appended.
       if( children.length == 0)
       {
          buffer.append(in);
          return;
       }
    
       children[0].writeFormattedText(buffer);
       buffer.append(in);
    
       // With only the tested operand, the text ends at "x in (" because there are no values to
       // list.
       if( children.length == 1)
       { // This still has zero params but started with in (
          return;
       }
    
       // Each value is followed by "; ". For children x, 1, 2 this builds "x in (1; 2; ".
       for(int i = 1; i < children.length; i++)
       {
    	   ((V5QueryNode) children[i]).writeFormattedText(buffer);
          buffer.append("; ");
       }
    
       // The loop ran at least once, so a trailing "; " is always present here. Removing it and
       // appending ")" turns "x in (1; 2; " into "x in (1; 2)".
       buffer.delete(buffer.length()-2, // ; space 
             buffer.length());
       buffer.append(")");
    }
    
	/**
	 * Dumps the node; without runtime specifics the simple right-hand
	 * operands are written in sorted order.
	 * 
     * @see V5QueryNode#dump(com.norbevia.xqe.trace.XQETrace,
     *      boolean)
     **/
	@Override
	public void dump ( XQETrace trace, boolean includeRuntimeSpecifics )
	{
		// The id stays -1 unless runtime specifics are requested, so a plain dump carries no
		// per-node id.
		Integer nodeID= -1;
		if ( includeRuntimeSpecifics )
		{
			nodeID = getId ( );
		}
		trace.beginElement( getNodeTypeName ( ), nodeID);
				
		dumpNodeLineage ( trace);

		dumpProperties ( trace);
		
		dumpExtraInfo ( trace, includeRuntimeSpecifics );

		int numberChildren = getNumberChildren ( );
		// With runtime specifics, the children are dumped in their stored order.
		if ( includeRuntimeSpecifics )
		{
			for ( int i = 0; i < numberChildren; i++ )
			{
				getChild ( i ).dump ( trace, includeRuntimeSpecifics );
			}
		}
		else{
		    // Child 0 is dumped first, then the non-simple right-hand children in order, and
		    // finally the simple ones in sorted order. A simple value can therefore appear after a
		    // non-simple one that followed it among the children.
		    if ( numberChildren > 0 )
            {
                // child 0
                getChild ( 0 ).dump ( trace, includeRuntimeSpecifics );
         
                //gather value nodes for future sort but dump others now.
                List<V5SimpleNode> rhsChildren = new ArrayList<V5SimpleNode>();
                for ( int i = 1; i < numberChildren; i++ )
                {
                    if ( getChild ( i ) instanceof V5SimpleNode )
                        rhsChildren.add( (V5SimpleNode)getChild (i ));
                    else
                        getChild ( i ).dump ( trace, includeRuntimeSpecifics );
                }
                
                //sort value nodes and dump them
                ChildCompare comparator = this.new ChildCompare( );
                Collections.sort(rhsChildren, comparator);
                for(V5SimpleNode childNode : rhsChildren)
                	childNode.dump( trace, includeRuntimeSpecifics);
            }
		
		}
		trace.endElement ( );
	}

	/**
	 * Nodes of different types compare as -1 whichever comes first, and two non-literal nodes of
	 * the same type compare equal. Literal values are compared with Value.compareTo, and a null
	 * value sorts before a non-null one.
	 */
	private class ChildCompare implements Comparator<V5SimpleNode>
	{

    	@Override
    	public int compare(V5SimpleNode arg0, V5SimpleNode arg1)
		{
			if ( arg0.getType() != arg1.getType() )
				return -1;
			if ( arg0.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE )
				return 0;
			
			Value arg0Value = ((V5LiteralValue)arg0).getValue();
			Value arg1Value = ((V5LiteralValue)arg1).getValue();
    		// Reference equality returns 0 for the same Value object and also when both values are
    		// null, before the single-null checks run.
    		if ( arg0Value == arg1Value ) return 0;
    		if ( arg0Value == null ) return -1;
    		if ( arg1Value == null ) return 1;
    		return arg0Value.compareTo(arg1Value);
    	}
    }
	
	/**
	 * Captures the operands of the IN expression from the spec element.
	 * Attributes are rejected when reading the V5 spec format, and only
	 * the listed operand element kinds are accepted.
	 */
	@Override
	public void capture ( PlanningEnvironment env, Element inputNode ) throws V5InvalidAttributeException,
			V5InvalidElementException
	{
		// The format flag is read once, and it decides whether any attribute is an error.
		boolean readV5SpecFormat = env.isReadV5SpecFormat();

		XQENodeFactory factory = env.getNodeFactory( );

		int size = inputNode.attributeCount( );
		// An attribute is only rejected when the V5 spec format is being read; otherwise every
		// attribute is ignored.
		for ( int i = 0; i < size; i++ )
		{
			Attribute att = inputNode.attribute( i );
			String attname = att.getName( );
			if ( readV5SpecFormat )
			{
				throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname,
						inputNode.getName( ) );
			}
		}

		List<Element> children = inputNode.elements( );
		size = children.size( );
		for ( int i = 0; i < size; i++ )
		{
			Element child = children.get( i );
			String childname = child.getName( );
			// Only these six element names are accepted as operands, and any other child element
			// throws V5InvalidElementException.
			if ( !childname.equals( "V5LiteralValue" )
					&& !childname.equals( "V5MultiPartIdentifier" ) && !childname.equals( "V5MemberUniqueName" )
					&& !childname.equals( "V5BoundMemberUniqueName" )
					&& !childname.equals( "V5BoundModelIdentifier" ) && !childname.equals( "V5DataItemReference" ) )
			{
				throw new V5InvalidElementException( XQEMessageKeys.V5_InvalidElement, childname, inputNode
						.getName( ) );
			}
			// When the factory returns null for an accepted name, that element is skipped with no
			// error. The node is added as a child before its own capture runs.
			V5QueryNode node = factory.createV5ExpNode( childname );
			if ( node != null )
			{
				addChild( node );
				node.capture( env, child );
			}
		}
	}
}
