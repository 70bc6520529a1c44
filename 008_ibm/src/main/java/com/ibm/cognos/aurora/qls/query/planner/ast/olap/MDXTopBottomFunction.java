/*
 * Top/bottom set function node covering six variants (count, sum and percent, each from the top or
 * the bottom), stored as an integer code 1 to 6 under the "functionType" property. Callers set the
 * code either directly or from an upper-case MDX keyword. The code is mapped back to that keyword
 * by getMDXTextName and to a camel-case element name for the XML trace. A code must be set before
 * any getter or dump call, because reading it unboxes the stored Integer.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;

import java.util.Iterator;

public class MDXTopBottomFunction extends AbstractMDXSetOperator
{
  protected static final String PROPERTY_FUNCTION_TYPE = "functionType";
  protected static final String PROPERTY_FUNCTION_NAME = "functionName";
  /**
   * Codes stored under PROPERTY_FUNCTION_TYPE; the two switch methods below turn them back into
   * strings.
   */
  public static final int     TOPCOUNT = 1;
  public static final int     TOPSUM = 2;
  public static final int     TOPPERCENT = 3;
  public static final int     BOTTOMCOUNT = 4;
  public static final int     BOTTOMSUM = 5;
  public static final int     BOTTOMPERCENT = 6;

  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION;
  }

  public int getOperatorType()
  {
    // Casts and unboxes the stored value, so an unset property throws NullPointerException.
    return ((Integer)getPropertyValue(PROPERTY_FUNCTION_TYPE)).intValue();
  }

  public void setOperatorType(int type)
  {
    // No range check: any int is stored, and a code outside 1 to 6 later maps to a null name in
    // both switch methods.
    setPropertyValue(PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(type));
  }
  
  public void setOperatorType(String mdxFunctionName)
  {   
    int operatorType = -1;
    // Matching uses equals, so it is case-sensitive: "TOPSUM" gives code 2, while "TopSum" reaches
    // the else branch.
    if(mdxFunctionName.equals("TOPCOUNT"))
    {
      operatorType = MDXTopBottomFunction.TOPCOUNT;
    }
    else if(mdxFunctionName.equals("TOPSUM"))
    {
      operatorType = MDXTopBottomFunction.TOPSUM;
    }
    else if(mdxFunctionName.equals("TOPPERCENT"))
    {
      operatorType = MDXTopBottomFunction.TOPPERCENT;
    }
    else if(mdxFunctionName.equals("BOTTOMCOUNT"))
    {
      operatorType = MDXTopBottomFunction.BOTTOMCOUNT;
    }
    else if(mdxFunctionName.equals("BOTTOMSUM"))
    {
      operatorType = MDXTopBottomFunction.BOTTOMSUM;
    }
    else if(mdxFunctionName.equals("BOTTOMPERCENT"))
    {
      operatorType = MDXTopBottomFunction.BOTTOMPERCENT;
    }
    else
    {
      // An unmatched name goes to throwInternalError while operatorType still holds -1.
      throwInternalError("Invalid operator type.");
    }
    
    setPropertyValue(PROPERTY_FUNCTION_TYPE, XQEIntegerPool.getInteger(operatorType));
  }

  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("apply", -1);
    // The function element is an empty marker closed at once; for example, code 4 writes
    // bottomCountSet, and the children follow it inside apply.
    trace.beginElement(getOperatorTypeString(), -1);
    trace.endElement();
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while (childIterator.hasNext())
    {
      childIterator.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }

  private String getMDXString()
  {
    // Gives the MDX keyword for the code, the reverse of setOperatorType(String); for example, 3
    // gives "TOPPERCENT", and an unmatched code leaves null.
    String operatorTypeString = null;
    int operatorType = getOperatorType();
    switch (operatorType)
    {
      case MDXTopBottomFunction.TOPCOUNT :
      {
        operatorTypeString = "TOPCOUNT";
        break;
      }
      case MDXTopBottomFunction.TOPSUM :
      {
        operatorTypeString = "TOPSUM";
        break;
      }
      case MDXTopBottomFunction.TOPPERCENT :
      {
        operatorTypeString = "TOPPERCENT";
        break;
      }
      case MDXTopBottomFunction.BOTTOMCOUNT:
      {
        operatorTypeString = "BOTTOMCOUNT";
        break;
      }
      case MDXTopBottomFunction.BOTTOMSUM:
      {
        operatorTypeString = "BOTTOMSUM";
        break;
      }
      case MDXTopBottomFunction.BOTTOMPERCENT:
      {
        operatorTypeString = "BOTTOMPERCENT";
        break;
      }
    }
    return operatorTypeString;
  }
  
  private String getOperatorTypeString()
  {
    // Same code mapping, but to XML trace element names; for example, 6 gives "bottomPercentSet".
    String operatorTypeString = null;
    int operatorType = getOperatorType();
    switch (operatorType)
    {
      case MDXTopBottomFunction.TOPCOUNT :
      {
        operatorTypeString = "topCountSet";
        break;
      }
      case MDXTopBottomFunction.TOPSUM :
      {
        operatorTypeString = "topSumSet";
        break;
      }
      case MDXTopBottomFunction.TOPPERCENT :
      {
        operatorTypeString = "topPercentSet";
        break;
      }
      case MDXTopBottomFunction.BOTTOMCOUNT:
      {
        operatorTypeString = "bottomCountSet";
        break;
      }
      case MDXTopBottomFunction.BOTTOMSUM:
      {
        operatorTypeString = "bottomSumSet";
        break;
      }
      case MDXTopBottomFunction.BOTTOMPERCENT:
      {
        operatorTypeString = "bottomPercentSet";
        break;
      }
    }
    return operatorTypeString;
  }
  
  public String getMDXTextName()
  {
    return getMDXString();
  }
}
