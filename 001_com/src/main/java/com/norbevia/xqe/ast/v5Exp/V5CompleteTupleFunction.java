/*
 * Identifies a tuple node as the complete tuple function, reporting its own type code and node
 * name.
 */
package com.norbevia.xqe.ast.v5Exp;

/**
 * Node for the complete tuple function.
 */
public class V5CompleteTupleFunction extends AbstractV5Tuple
{
    public final static String 		NODE_TYPE_NAME = "V5CompleteTupleFunction";
    
    @Override
    public boolean isOfCategory ( int category ) 
    {
       if (category == TYPE_V5_COMPLETE_TUPLE_FUNCTION) return true;
       // Other categories defer to the parent class, so broader tuple category checks can still
       // succeed.
       return super.isOfCategory(category);
    }
    @Override
    public int getType () { return TYPE_V5_COMPLETE_TUPLE_FUNCTION; }
    @Override
    public String getNodeTypeName () { return NODE_TYPE_NAME; }
}
