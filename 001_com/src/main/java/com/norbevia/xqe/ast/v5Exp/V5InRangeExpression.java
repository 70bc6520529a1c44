/*
 * Models a boolean in_range node: child 0 is the tested operand, child 1 is the first bound, and
 * an optional child 2 is the second bound. The constructor sets the native name to "in_range", and
 * writeFormattedText reads that name back to render text such as "a in_range {1 : 10}".
 * getDataTypeOfV5ParameterChildAtIndex resolves a child's type the same way as the IN expression
 * does: it follows data item references, and it returns null for an untyped parameter.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.IDataType;

public class V5InRangeExpression extends AbstractV5BooleanExpression
{
    private static final String IN_RANGE = "in_range";
	public static final String NODE_TYPE_NAME = "V5InRangeExpression";

	public V5InRangeExpression ( )
	{
	    // The native name set here is the keyword that writeFormattedText places between the
	    // operand and the braces.
	    setNativeName(IN_RANGE);
	}
	
	@Override
	public boolean isOfCategory ( int type )
	{
		if ( type == V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP )
			return true;
		else
			return super.isOfCategory ( type );
	}

	@Override
	public int getType ( )
	{
		return V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP;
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

        IXQEQueryNode lhs = getV5ParameterChildAtIndex(index);
        if(lhs.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
        {
            RQPDataItem proj = ((RQPDataItemRef) lhs).getReferencedItem();
            lhs = proj.getExpression();
        }
        // A parameter without a "datatype" property yields null; any other node is cast to
        // V5SimpleNode for its type.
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
       //in_range is assumed to always have at least 2 children
       IXQEQueryNode[] children = getChildren();
       
       // A child slot holding null is written through StringBuilder.append(Object), which appends
       // the text "null".
       if (children.length > 0 && children[0] != null )
       {
           children[0].writeFormattedText(buffer);
       }
       else 
       {
           buffer.append(children[0]);
       }
       
       buffer.append (" ");
       buffer.append (getNativeName());
       buffer.append (" ");
       buffer.append ("{");
       if (children.length > 1 && children[1] != null )
       {
           children[1].writeFormattedText(buffer);
       }
       else 
       {
           buffer.append(children[1]);
       }
       // The third child is optional. When present, it is separated by " : ", so children a, 1, 10
       // give "a in_range {1 : 10}", and two children give "a in_range {1}".
       if ( children.length > 2 )
       {
          buffer.append (" ");
          buffer.append (':');
          buffer.append (" ");
          if (children[2] != null )
          {
              children[2].writeFormattedText(buffer);
          }
          else 
          {
              buffer.append(children[2]);
          }
       }
       buffer.append ("}");
    }
}
