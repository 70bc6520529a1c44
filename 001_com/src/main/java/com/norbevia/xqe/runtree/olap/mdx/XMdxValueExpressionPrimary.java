/*
 * Evaluates a primary value expression. With no children it returns the stored "value" property,
 * which is text from the XML attribute or from an ASTMDXNode context. With children it executes
 * them in order, and each child after the first sees the previous child's result as the
 * "elementContext" parameter. The last result is returned in a CubicsValue, and elementContext is
 * reset to null afterwards.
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

public class XMdxValueExpressionPrimary extends XMdxNode {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_VALUE = "value";
    
    @Override
    public int getType() {
        return XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY;
    }

    
	@Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // The value is stored only when the attribute exists, so with no children an absent
        // attribute gives a null result.
        String value = inputNode.attributeValue(ATTRIBUTE_VALUE);
        if (value != null)
        	setPropertyValue(ATTRIBUTE_VALUE, value);
    	
    }

	@Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		if (getPropertyValue(ATTRIBUTE_VALUE) != null)
			dumpProperty(trace,ATTRIBUTE_VALUE);
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
    	
    	Object result = null;
    	
    	if (getNumberChildren() == 0)
    		result = getPropertyValue(ATTRIBUTE_VALUE);
    	else
    		result = executeXMdxChildNode(0, context);
    	
    	// Child 0 has already run above, so with several children the loop starts at child 1.
    	if (getNumberChildren() > 1) {
    		// each child's result becomes the elementContext for the
    		// next child
    	
    		// set child of 0 as an elementContext
    		setParameterObject("elementContext", result, context);
    		// For example, with three children, child 1 runs with child 0's result as
    		// elementContext, and child 2 runs with child 1's result.
    		for (int i = 1; i < getNumberChildren(); i++){
    			result = executeXMdxChildNode(i, context);
    			setParameterObject("elementContext", result, context);            
    		}
    		
    		// set value back to null
    		setParameterObject("elementContext", null, context);
    	} 
            
        return new CubicsValue(result);
    }

	@Override
	protected void processAddContextNode(MDXQueryNode contextNode) {
		if (contextNode instanceof ASTMDXNode) {
			setPropertyValue(ATTRIBUTE_VALUE, ((ASTMDXNode)contextNode).getText());
		}
	}
}
