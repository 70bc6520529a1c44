/*
 * Holds an unsigned numeric literal as a double Value with the empty format under the "value"
 * property. The constructor seeds NaN, while capture and setParserNode each replace it with a
 * value parsed from the XML attribute or from the parser's "literal" parameter. At execution, an
 * exact number supplied by MDXFunctionProcessorFactory for the current cube and node takes
 * precedence, with the stored double as fallback. The result is returned as a single-value Block
 * wrapped in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.functions.MDXFunctionProcessorFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxUnsignedNumericLiteral extends XMdxNode {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_VALUE = "value";

    public static final String ATTRIBUTE_EXACT_VALUE ="exactvalue";
    
    public XMdxUnsignedNumericLiteral() {
    	// The value is held as a double, initially NaN.
		Value v = DataValueFactory.createDoubleValue();
		v.set(Double.NaN);
		v.setFormatId(FormatId.EMPTY_FORMAT_FID);
		setPropertyValue(ATTRIBUTE_VALUE, v);
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XMDXUNSIGNEDNUMERICLITERAL;
    }

	@Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Here creating and casting literal as double.
        String value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    	Value v = DataValueFactory.createDoubleValue();
    	// The attribute string is converted into the double value by Value.set.
    	v.set(value);
    	v.setFormatId(FormatId.EMPTY_FORMAT_FID);
    	setPropertyValue(ATTRIBUTE_VALUE, v);
    }

	@Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        dumpProperty(trace,ATTRIBUTE_VALUE);
    }

    @Override
    protected IValue executeImpl(XDataContext context) {
    	Block result = null;
                
        // A null exact number means the stored double is used instead.
        Value v = MDXFunctionProcessorFactory.getExactNumber(context.getInterpreterContext().getCube(), this);
        if (v == null)
            v = getValue();

        // The value is wrapped in a Block so it takes part in interpreter evaluation like other
        // MDX results.
        result = new Block(context.getInterpreterContext(), v); 

        return new CubicsValue(result);
    }

	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		ASTUnsignedNumericLiteral numericLiteralNode = (ASTUnsignedNumericLiteral) node;
    	Value v = DataValueFactory.createDoubleValue();
    	v.set(numericLiteralNode.getParameter("literal"));
    	v.setFormatId(FormatId.EMPTY_FORMAT_FID);
    	setPropertyValue(ATTRIBUTE_VALUE, v);
	}

	public Value getValue() {
        return (Value) getPropertyValue(ATTRIBUTE_VALUE);
    }
}
