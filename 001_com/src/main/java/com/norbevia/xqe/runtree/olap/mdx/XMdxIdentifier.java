/*
 * Leaf node that holds an identifier's text in its "value" property, set from the parser node's
 * text or from the plan XML attribute, and on execution returns that text unchanged in a
 * CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxIdentifier extends XMdxNode
{
    private static final long serialVersionUID = 2195126922578987378L;
    private static final String ATTRIBUTE_VALUE = "value";

    public int getType()
    {
        return XNodeTypeEnum.XMDXIDENTIFIER;
    }
  
    protected IValue executeImpl(XDataContext context)
    {
        // No lookup happens here; the raw string itself is the result.
        return new CubicsValue(getValue());
        
    }
    
    public void setParserNode(MDXQueryNode node)
    {
        super.setParserNode(node);
        // Only ASTMDXNode parser nodes supply text; other node kinds leave the value property
        // untouched.
        if(node instanceof ASTMDXNode)
        {
            setPropertyValue(ATTRIBUTE_VALUE, ((ASTMDXNode)node).getText());
        }
    }

    public void capture(PlanningEnvironment env, Element inputNode)
    {
        super.capture(env, inputNode);
        setPropertyValue(ATTRIBUTE_VALUE, inputNode.attributeValue(ATTRIBUTE_VALUE) );
    }

    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        dumpProperty(trace, ATTRIBUTE_VALUE);
    }
    
    public String getValue()
    {
    	return (String)getPropertyValue(ATTRIBUTE_VALUE);
    }

}
