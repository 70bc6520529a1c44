/*
 * Base for expressions that work on a whole row batch instead of a single row. By default evaluate
 * runs each child on the same batch in order, which lets vectorized expressions nest. The
 * row-at-a-time executeImpl path throws. The class also holds the plan attribute names and an
 * on-error policy that defaults to ERROR.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.XExpression;

public abstract class XVectorExpression extends XExpression
{
	private static final long serialVersionUID                       = 1L;

    protected static final String    ATTRIBUTE_DATATYPE          = "dataType";
    protected static final String    ATTRIBUTE_COLUMNNO          = "columnNo";

    protected static final String    ATTRIBUTE_LEFTCOLUMNNO      =  "leftColumnNo";
    protected static final String    ATTRIBUTE_RIGHTCOLUMNNO     = "rightColumnNo";
    protected static final String    ATTRIBUTE_VALUE             = "value";
    
    //for the output of the computed vectorized expression value
    protected static final String    ATTRIBUTE_OUTPUTCOLUMNNO    =   "outputColumnNo";

    protected SQLAbstractFunction.OnErrorPolicy onErrorPolicy        = SQLAbstractFunction.OnErrorPolicy.ERROR;

    /**
     * Every child must be an XVectorExpression, or the cast throws ClassCastException; with no
     * children the call does nothing.
     */
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        // this allows vectorized expressions that have children that are vectorized expressions.  Such as a 
        // parameter to a function
        // could just return if no children
        for(IXQEQueryNode child : getChildren())
        {
            ((XVectorExpression)child).evaluate(context, batch);
        }

    }

    @Override
    protected IValue executeImpl(XDataContext context)
    {
        // Scalar, per-row evaluation is not supported for vectorized expressions.
        throw new UnsupportedOperationException();
    }

    public String getNodeTypeName()
    {
        return this.getClass().getSimpleName();
    }
   
    public int getType()
    {
        // -1 is not a node type; subclasses such as XVectorExists override it.
        return -1;
    }

    public void saveNodeType(int type)
    {
        // Stores the given type in the inherited mNodeType field.
        mNodeType = type;
    }

    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy()
    {
        return onErrorPolicy;
    }

    public void setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy oep)
    {
        onErrorPolicy = oep;
    }

}
