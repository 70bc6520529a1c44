/*
 * Evaluates a binary multiplicative term. The sign, taken from an ASTTerm parameter or an XML
 * attribute, is kept both in a field and as a property. Execution evaluates child 0 and then child
 * 1, maps the sign to a ResultSetProcessor operator, and lets a processor built over the context's
 * cube combine the two operands.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTTerm;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxTerm extends XMdxNode 
{
	private static final long serialVersionUID = 1L;
  /**
   * executeImpl reads this field rather than the property, so setParserNode or capture must run
   * before execution.
   */
  String sign;
  
  private static final String ATTRIBUTE_SIGN = "sign"; //$NON-NLS-1$
  
  
  @Override
  public int getType() 
  {
    return XNodeTypeEnum.XMDXTERM;
  }

  @Override
  public void setParserNode(MDXQueryNode n) 
  {
    super.setParserNode(n);
    ASTTerm p = (ASTTerm)n;
    sign=p.getParameter(ATTRIBUTE_SIGN);
    setPropertyValue(ATTRIBUTE_SIGN, new String(sign));
  }

  @Override
  public void capture(PlanningEnvironment idp, Element el) 
  {
    super.capture(idp, el);
    sign=el.attributeValue(ATTRIBUTE_SIGN);
    // Stores the attribute text directly, even when it is null.
    setPropertyValue(ATTRIBUTE_SIGN, sign);
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
  {
      dumpProperty(trace, ATTRIBUTE_SIGN);
  }

  @Override
  protected IValue executeImpl(XDataContext xdc)
  {
    InterpreterContext ic=xdc.getInterpreterContext();
    // Both operands are evaluated, left before right, before the sign is examined.
    Object factor1=executeXMdxChildNode(0, xdc);
    Object factor2=executeXMdxChildNode(1, xdc);
    
    Object result;
    try
    {
      // Any sign other than "*", "/" or "%" leaves oper at Integer.MAX_VALUE, and that value is
      // passed on as it is.
      int oper=Integer.MAX_VALUE;
      
      // interpreter operator codes: 24 = divide, 26 = multiply, 28 = modulo
      
      if(sign.equals("*"))//$NON-NLS-1$
      {
          oper=ResultSetProcessor.MULTIPLY_OPERATOR;
      }
      else if(sign.equals("/"))//$NON-NLS-1$
      {
          oper=ResultSetProcessor.DIVIDE_OPERATOR;
      }
      else if(sign.equals("%"))//$NON-NLS-1$
      {
          oper=ResultSetProcessor.MODULO_OPERATOR;
      }
      // A new processor is created for each evaluation, using the cube of the current interpreter
      // context.
      ResultSetProcessor rsProcessor=new ResultSetProcessor(ic.getCube());  
      result=rsProcessor.performSimpleOp(ic, factor1, factor2, oper);
    }
    catch(InterpreterException e)
    {
      // Interpreter failures are rethrown wrapped in MDXEngineException.
      throw new MDXEngineException(e);
    }
    return new CubicsValue(result);
  }

}
