/*
 * Summary function node whose kind is kept in the node's property map under "type" and falls back
 * to AGGREGATE when unset. The kind names the XML trace element and decides the associativity
 * test, and a separate boolean property marks use within a detail calculation.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;

public class MDXSummaryFunction extends AbstractMDXNumericValueFunction
{
  final public static String PROP_BOOLEAN_WITHIN_DETAIL_FUNC = "withinDetailFunc";

  @Override
  public int getType()
  {
    return QueryNodeTypeEnum.MDX_SUMMARY_FUNCTION;
  }

  @Override
  public boolean isOfCategory(int category)
  {
    if (QueryNodeTypeEnum.MDX_SUMMARY_FUNCTION == category)
      return true;
    else
      return super.isOfCategory(category);
  }
  
  public static final String PROPERTY_TYPE = "type";

  public void dumpExtraInfo(XQETrace trace)
  {
    trace.attribute("summaryName", getSummaryType().toString());
  }
  
  public ESummaryFunctionType getSummaryType()
  {
    // An unset property reads as null and is replaced by AGGREGATE, so this method never returns
    // null.
    ESummaryFunctionType type = (ESummaryFunctionType) getPropertyValue(PROPERTY_TYPE);
    if (type == null)
      type = ESummaryFunctionType.AGGREGATE;
    
    return type;
  }
  
  public void setSummaryType(ESummaryFunctionType type)
  {
    setPropertyValue(PROPERTY_TYPE, type);
  }

  @Override
  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("apply", -1);
    trace.beginElement(getSummaryType().toString(), -1);
    trace.endElement();
    Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
    while (childIterator.hasNext())
    {
      childIterator.next().dumpFormattedXMLQuery(trace);
    }
    trace.endElement();
  }
  
  public boolean isAssociativeSummaryFunction()
  {
    if(getSummaryType() == null)
      return false;
    
    // Only SUM, MINIMUM and MAXIMUM count as associative; AGGREGATE, the default for an unset
    // kind, falls through to false.
    switch(getSummaryType())
    {
      case SUM:
      case MINIMUM:
      case MAXIMUM:
          return true;
      default:
        return false;  
    }
  }

  public void setIsWithinDetailCalc(boolean bool)
  {
    setPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC, bool);
  }
  
  public boolean isWithinDetailCalc()
  {
    // Comparing against Boolean.TRUE makes an unset (null) property read as false without
    // unboxing.
    return Boolean.TRUE.equals(getPropertyValue(PROP_BOOLEAN_WITHIN_DETAIL_FUNC));
  }
}
