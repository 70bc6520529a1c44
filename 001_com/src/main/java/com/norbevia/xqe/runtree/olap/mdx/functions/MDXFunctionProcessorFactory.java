/*
 * Chooses MDX processor implementations by cube kind. A DMRCube gets the relational aggregate
 * processor, and gets the relational math operator processor when the DMR provider capability
 * enableRelationalMathOperator is true, which is the default; other cubes get the interpreter
 * ones. getExactNumber turns an unsigned numeric literal into an exact smallint, integer, long or
 * decimal Value when its parent expression is one where exactness matters, and caches the outcome,
 * even null, in the literal node's properties under exactvalue. negateValue evaluates a single
 * value with the relational operator processor using function code -1, and only does so when that
 * processor is enabled.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTUnsignedNumericLiteral;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxUnsignedNumericLiteral;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.MDXAggregateProcessorRelationalSetFunction;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.MDXMathOperatorProcessorRelationalOperator;
import com.norbevia.xqe.runtree.olap.mdx.functions.numeric.MDXAggregateProcessor;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MDXMathOperatorProcessor;

import java.util.Map;

public class MDXFunctionProcessorFactory
{
    private static final String ATTRIBUTE_SIGN_XMDXTERM = "sign";
    
    public static IMDXFunctionProcessor getAggregateProcessor(final ICube theCube)
    {
        if (theCube instanceof DMRCube) {
            return new MDXAggregateProcessorRelationalSetFunction();
        } else {
            return new MDXAggregateProcessor();
        }
    }
    
    public static IMDXFunctionProcessor getMathOperatorProcessor(final ICube theCube)
    {
        if (isRelationalMathOperatorEnabled(theCube)) {
            return new MDXMathOperatorProcessorRelationalOperator();
        } else {
            return new MDXMathOperatorProcessor();
        }
    }

    /**
     * True only for a DMRCube; the DMR capabilities entry is fetched or created on demand, and the
     * flag counts as true when unset.
     */
    protected static boolean isRelationalMathOperatorEnabled(final ICube theCube)
    {
        if (theCube instanceof DMRCube) {
            IDataSourceCapabilities lProviderCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
            return lProviderCapabilities.getBooleanValue("enableRelationalMathOperator", true);
        } else {
            return false;
        }
    }

	public static Value getExactNumber(final ICube theCube, XMdxUnsignedNumericLiteral literalNode) 
    {
		// A null literal or a non-DMR cube returns null without reading or writing the cache.
		if (literalNode == null)
		{
			return null;
		}

		if (!(theCube instanceof DMRCube))
		{
			return null;
		}
		
		Map<String,Object> props = literalNode.getProperties();
		// containsKey is used rather than a null check on get, so a cached null from an earlier
		// call also returns at once.
		if (props.containsKey("exactvalue")) {
			return (Value)props.get("exactvalue");
		}
		Value v = null;
		ASTUnsignedNumericLiteral numericLiteralNode = (ASTUnsignedNumericLiteral) literalNode.getParserNode();
		if (numericLiteralNode != null) {
			boolean bApply = false;
			// determine if we are within an expression that may be affected by us using exact numerics 
			IXQEQueryNode parent = literalNode.getParent();
			if (parent != null) {
			    // A numeric value expression or factor parent always applies. A term parent
			    // applies only for multiplication. A value-expression-primary parent applies only
			    // when its own parent is a term with sign /.
			    if ((parent.getType() == XNodeTypeEnum.XMDXNUMERICVALUEEXPRESSION) || (parent.getType() == XNodeTypeEnum.XMDXFACTOR) ){
					bApply = true;
				} else if (parent.getType() == XNodeTypeEnum.XMDXTERM) {
		            String sign= (String) parent.getPropertyValue(ATTRIBUTE_SIGN_XMDXTERM);
				    bApply = sign!=null && sign.equals("*");
				} else if (parent.getType() == XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY) {
					parent = parent.getParent();
		            if (parent != null){
		                if (parent.getType() == XNodeTypeEnum.XMDXTERM) {
		                    String sign= (String) parent.getPropertyValue(ATTRIBUTE_SIGN_XMDXTERM);
		                    bApply = sign!=null &&  sign.equals("/");
		                }
		            }
				}
			}
			// attempt to use exact numerics for this literal if we determined it was in an applicable expression
			String szNumber = numericLiteralNode.getParameter("literal");
			if (bApply && szNumber != null) {
				// Digits only, with no sign, dot or exponent. For example, "40000" parses to
				// 40000, which exceeds Short.MAX_VALUE (32767) but not Integer.MAX_VALUE, so an
				// integer value is created.
				if (szNumber.matches("^([0-9]+)$")) {
					// integer only
					try {
						long iValue = Long.parseLong(szNumber);
						if (iValue <= Short.MAX_VALUE) {
							v = DataValueFactory.createSmallintValue();
						} else if (iValue <= Integer.MAX_VALUE) {
							v = DataValueFactory.createIntegerValue();
						} else {
							v = DataValueFactory.createLongValue();
						}
						v.set(iValue);
					} catch (NumberFormatException e) {
						// too large for a long: use an exact decimal if the precision allows it
						int precision = szNumber.length();
						// A digit string beyond Long.MAX_VALUE makes parseLong throw. Its length
						// becomes the decimal precision, so a 25-digit literal gets DECIMAL(25,0),
						// while more than 256 digits falls back to double.
						if (precision <= 256) {
							v =  DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(precision, 0));
						} else {
							v =  DataValueFactory.createDoubleValue();
						}
						v.set(szNumber);
					}
				} else if (szNumber.matches("^(([0-9]+)\\.([0-9]+))$")) {
					int precision = 0;
					int scale = 0;
					
					// For "123.45" the parts are 123 and 45, giving scale 2 and precision 5, so
					// DECIMAL(5,2). Strings with a leading or trailing dot match neither pattern
					// and leave v null.
					String[] parts = szNumber.split("\\.");
					scale = parts[1].length();
					precision = parts[0].length() + scale;
					if (precision <= 256) {
						v =  DataValueFactory.createDecimalValue(DataTypeFactory.getDecimalType(precision, scale));
					} else {
						v =  DataValueFactory.createDoubleValue();
					}
					v.set(szNumber);
				}
			}
		}
		// The result is stored even when null, so the applicability check runs once per literal
		// node.
		props.put("exactvalue", v);
		return v;
	}

	/**
	 * Returns null without computing anything when the context's cube does not enable the
	 * relational math operator. Otherwise a fresh processor is configured with code -1 and one
	 * parameter, then evaluated.
	 */
	public static Object negateValue(InterpreterContext interpreterContext, Value vlaue){

	    if (! isRelationalMathOperatorEnabled(interpreterContext.getCube())){
            return null;
        }
        MDXMathOperatorProcessorRelationalOperator theNegateProcessor = new MDXMathOperatorProcessorRelationalOperator();
        theNegateProcessor.setFunctionCode((short) -1, 1);
        theNegateProcessor.addParameter(interpreterContext, vlaue);
        return theNegateProcessor.getResult(interpreterContext);
	}
}
