/*
 * A query-tree node of the report-measure type that keeps its measure name as a string property
 * under the reportMeasureName key.
 */
package com.norbevia.xqe.ast.v5.result;

import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;

public class V5ReportMeasure extends V5QueryNode
{
public static final String   NODE_TYPE_NAME   = "V5ReportMeasure";
public static final String   V5_NODE_NAME     = "reportMeasure";
public static final String   REPORT_MEASURE_NAME = "reportMeasureName";
@Override
public int getType()
{
  return V5NodeTypeEnum.REPORT_MEASURE;
}

@Override
public String getNodeTypeName()
{
  return NODE_TYPE_NAME;
}

public void setReportMeasureNameProperty(String reportMeasureName)
{
  // A null name leads to throwInternalError with an empty message.
  if (reportMeasureName == null)
  {
    throwInternalError("");
  }

  setPropertyValue(REPORT_MEASURE_NAME, reportMeasureName);
}

public String getReportMeasureNameProperty()
{
  // The value stored under the key is cast to String; this class's setter only stores strings.
  return (String) getPropertyValue(REPORT_MEASURE_NAME);
}

}
