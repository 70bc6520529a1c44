package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTFactor;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.MDXFunctionProcessorFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Signed MDX factor. A "-" sign negates every value of the child block, and any other sign or no
 * sign passes the block through unchanged.
 */
public class XMdxFactor extends XMdxNode
{
    private static final long serialVersionUID = 1L;
    private String sign;
    private static final String ATTRIBUTE_SIGN = "sign";

    public int getType()
    {
        return XNodeTypeEnum.XMDXFACTOR;
    }

    public void setParserNode(MDXQueryNode node)
    {
        super.setParserNode(node);

        ASTFactor factor = (ASTFactor)node;
        
        // Set the properties using values from the parser node
        sign = factor.getParameter(ATTRIBUTE_SIGN);
        // The sign is also kept in a field, because executeImpl reads the field rather than the
        // property; capture restores both.
        setPropertyValue(ATTRIBUTE_SIGN, sign);
    }

    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        sign = inputNode.attributeValue(ATTRIBUTE_SIGN);
        setPropertyValue(ATTRIBUTE_SIGN, sign);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.olap.mdx.XMdxNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
     */
    protected IValue executeImpl(XDataContext context)
    {
        Object result = null;
 
        Block factorValueBlock = (Block)executeXMdxChildNode(0,context);
        
        // Default Sign Value
        double factor = 1;
        if (sign != null)
        {
            if (sign.equals("-"))
            {
                // Negative Value
                factor = -1;
                InterpreterContext interpreterContext = context.getInterpreterContext();
                try
                {
                    // The values are computed before iterating so that the iterator sees
                    // materialized cells. The returned values are not used directly.
                    factorValueBlock.getValues(interpreterContext);
                }
                catch (InterpreterException e)
                {
                    throw new MDXEngineException(e);
                }
                Block[] wrkBlocks = {factorValueBlock};
                // The new block is built with the child as its template and is then filled cell by
                // cell in the iterator's order.
                Block block = new Block(interpreterContext, wrkBlocks);
                IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
                while (blockIter.hasNext())
                {
                    Object[] blockObj = (Object[])blockIter.next();
                    Object signedValue = null;
                    if (blockObj[0] instanceof Double)
                    {
                        Double value = (Double) blockObj[0];
                        signedValue = new Double(value.doubleValue() * factor);
                    }
                    // This is where it gets ugly. All the items in the
                    // dataset should be converted to Values when entering the block iterator.
                    else if (blockObj[0] instanceof Value)
                    {
                        // A null result from negateValue means this value type is not supported
                        // for negation.
                        signedValue = MDXFunctionProcessorFactory.negateValue(interpreterContext, (Value)blockObj[0]);
                        // if the negate value call returns null, that means that the value is not supported.
                        // We need to multiply by -1 if the -1 is still there...
                        if (signedValue == null)
                        {
                            // As a fallback the value is negated as a double, keeping the original
                            // format id. For example, a value of 5 with format f becomes -5.0 with
                            // format f.
                            Double value = new Double(((Value)blockObj[0]).getDouble() * factor);
                            signedValue = DataValueFactory.createDoubleValue();
                            ((Value)signedValue).set(value.doubleValue());
                            ((Value)signedValue).setFormatId(((Value)blockObj[0]).getFormatId());
                        }
                    }
                    else
                    {
                        // Values that are neither numbers nor Value objects, such as strings or
                        // nulls, are copied through without a sign change.
                        signedValue = blockObj[0];
                    }
                    block.add(blockIter, signedValue);
                }
                result = block;
            }
            else
            {
                // We are done just return the value
                result = factorValueBlock;
            }
        }
        else
        {
            result = factorValueBlock;
        }
        return new CubicsValue(result);
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        dumpProperty(trace, ATTRIBUTE_SIGN);
    }
}
