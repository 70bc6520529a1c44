package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTExpression;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * MDX expression node. When it is flagged as an inline set, it also casts its value to a set and
 * registers it under a name with the calculation engine.
 */
public class XMdxExpression extends XMdxNode
{
    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_INLINESET = "inlineSet";

    private static final String INLINE_IDENTIFIER = "InlineIdentifier";

    public XMdxExpression()
    {
        super();
        // The default set here is not inline. capture() below does the opposite and treats a
        // missing attribute as inline.
        setPropertyValue(ATTRIBUTE_INLINESET, Boolean.FALSE);
    }

    public int getType()
    {
        return XNodeTypeEnum.XMDXEXPRESSION;
    }

    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        String inlineSet = inputNode.attributeValue(ATTRIBUTE_INLINESET);
        if (inlineSet == null)
        {
           // A missing inlineSet attribute in the captured plan means the expression is an inline
           // set.
           setPropertyValue(ATTRIBUTE_INLINESET, Boolean.TRUE);
        }
        else
        {
            setPropertyValue(ATTRIBUTE_INLINESET, new Boolean(inlineSet));
        }
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        dumpProperty(trace, ATTRIBUTE_INLINESET);
    }
    
    protected IValue executeImpl(XDataContext context)
    {
        if (getNumberChildren() <= 0)
        {
            return null;
        }
        // Child 0 is evaluated first and is always returned, whether or not it is also registered
        // as an inline set.
        Object result = executeXMdxChildNode(0, context);
        
        try
        {
            if (isInlineSet())
            {
                // We need to precede the processing with setting the in line set parameter.

                setParameterObject(INLINE_IDENTIFIER, Boolean.TRUE, context);

                // We need to add the block to the set list in the calculation engine
                InterpreterContext interpreterContext = context.getInterpreterContext();

                // Child 1 of an inline set holds the set name. Its first value is read as a
                // string.
                Block setNameBlock = (Block) executeXMdxChildNode(1, context);
                String setName = ((Value) setNameBlock.first()).getString();
                // If the expression node is a string expression statement, the resulting block
                // contains one entry. The expression statement should be cast to a set and given
                // a name. The named set should be added to the list of inline sets in the
                // calculation engine

                Block setBlock = (Block) result;
                setBlock = Caster.cast(setBlock, Set.class, interpreterContext);
                NamedSet namedSet = new NamedSet(setName, setBlock, true, interpreterContext);

                ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();

                calculationEngine.addNamedSet(namedSet);

                // Finished collecting the inline set, so now set the inline identifier parameter
                // object to false.
                setParameterObject(INLINE_IDENTIFIER, Boolean.FALSE, context);
            }
        }
        catch (InterpreterException e)
        {
            throw new MDXEngineException(e);
        }
        return new CubicsValue(result);
    }

    public void setParserNode(MDXQueryNode node)
    {
        super.setParserNode(node);

        ASTExpression expression = (ASTExpression) node;
        String keyword = expression.getKeyword();

        if ("InlineSet".equals(keyword))
        {
            setPropertyValue(ATTRIBUTE_INLINESET, Boolean.TRUE);
        }
        else
        {
            setPropertyValue(ATTRIBUTE_INLINESET, Boolean.FALSE);
        }
    }

    public boolean isInlineSet()
    {
        return ((Boolean) getPropertyValue(ATTRIBUTE_INLINESET)).booleanValue();
    }

    public boolean isInlineIdentifier(XDataContext context)
    {
        Object o = getParameterObject(INLINE_IDENTIFIER, context);
        if (o != null && o instanceof Boolean)
        {
            return ((Boolean) o).booleanValue();
        }
        return false;
    }
}
