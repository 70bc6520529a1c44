/*
 * Holds a string literal as a StringValue property. That property is filled from the "stringValue"
 * attribute of an XML element, or from the first child of the parser node, in which case
 * double-quoted text has its outer quotes removed and doubled double quotes collapsed. At
 * execution the stored literal is returned, wrapped in a Block when an interpreter context exists,
 * unless the first child is a run-tree node, which is then evaluated instead.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCharacterStringLiteral;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxStringValueExpressionPrimary extends XMdxNode
{

    /**
     * the serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_STRING_VALUE= "stringValue"; //$NON-NLS-1$ //=quoted String without first and last quotes 
    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XMDXSTRINGVALUEEXPRESSIONPRIMARY;
    }

    @Override
    public void capture(PlanningEnvironment idp, Element el)
    {
        super.capture(idp, el);
        // The attribute text is stored as given, with no quote handling.
        StringValue v=DataValueFactory.createStringValue();
        v.set(el.attributeValue(ATTRIBUTE_STRING_VALUE));
        setPropertyValue(ATTRIBUTE_STRING_VALUE, v);

    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean bDumpRuntimeData)
    {
        dumpProperty(trace, ATTRIBUTE_STRING_VALUE);
    }

    @Override
    public void setParserNode(MDXQueryNode n)
    {
        super.setParserNode(n);
        addContextNode(n);
        MDXQueryNode node=n;
        // Only the first child of the parser node supplies the literal; other child types leave
        // the property unset.
        IXQEQueryNode childNode=node.getChild(0);
        StringValue v = DataValueFactory.createStringValue();
        if(childNode instanceof ASTMDXNode)
        {
            String s = ((ASTMDXNode)childNode).getText();
            
            //handle double quotes
            if(s.charAt(0)=='"' && s.charAt(s.length()-1)=='"')
            {
                s=s.substring(1, s.length()-1);
                s=XMdxStringValueExpression.unescapeQuotes(s, '"');
            }
            
            v.set(s);
            setPropertyValue(ATTRIBUTE_STRING_VALUE, v);
        }
        else if(childNode instanceof ASTCharacterStringLiteral)
        {
            // The literal parameter is stored unchanged.
            String s = ((ASTCharacterStringLiteral)childNode).getParameter("literal");//$NON-NLS-1$
            v.set(s);
            setPropertyValue(ATTRIBUTE_STRING_VALUE, v);
        }

    }

    @Override
    protected IValue executeImpl(XDataContext xdc)
    {
        Object result=null;
        // The stored property is used when there are no children or when the first child is still
        // a parser node; otherwise child 0 is evaluated.
        if (getNumberChildren()==0 || (getChild(0) instanceof MDXQueryNode))
        {
        	if (xdc.getInterpreterContext()==null)
        		result = getPropertyValue(ATTRIBUTE_STRING_VALUE);
        	else
        		result = new Block(xdc.getInterpreterContext(),getPropertyValue(ATTRIBUTE_STRING_VALUE));
        }
        else
        {
            // Delegates to the run-tree child, whose result is wrapped as it is.
            result=executeXMdxChildNode(0, xdc);
        }
        return new CubicsValue(result);
    }

}
