/*
 * Level node identified by a level unique name held as a node property. The name drives equality
 * tests, plain-text output and the XML trace, and a named level left childless is reported
 * invalid.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class BaseLevel extends AbstractMDXLevel {
   public static final String PROP_LEVEL_UNIQUE_NAME = "levelUniqueName";

   public int getType() {
      return (QueryNodeTypeEnum.MDX_BASE_LEVEL);
   }

   public boolean isOfCategory(int category) {
      if (category == QueryNodeTypeEnum.MDX_BASE_LEVEL) {
         return true;
      }

      return (super.isOfCategory(category));
   }

   public boolean isSameExpression(IXQEQueryNode node) {
      boolean status = false;

      // Only nodes with the same type code are compared, and the other node is then cast to
      // BaseLevel. Two null names match; a null and a non-null name do not.
      if (getType() == node.getType()) {
         String thisLUN = getLevelUniqueName();
         String otherLUN = ((BaseLevel) node).getLevelUniqueName();
         if (null == thisLUN) {
            status = (null == otherLUN);
         } else {
            status = thisLUN.equals(otherLUN);
         }
      }

      return status;
   }

   public int isValidPlannedQuery() {
      // The node id signals a valid node and -1 the invalid case; an unnamed level with no
      // children keeps its id.
      int status = getId();

      // a named level without children is not valid
      if (getLevelUniqueName() != null && getNumberChildren() == 0) {
         status = -1;
      }

      return status;
   }

   public int getMinimumNumberChildren() {
      return 0;
   }

   public String[] getSyntaxProperties() {
      return new String[] { PROP_LEVEL_UNIQUE_NAME };
   }

   public String getLevelUniqueName() {
      return (String) getPropertyValue(PROP_LEVEL_UNIQUE_NAME);
   }

   public void setLevelUniqueName(String levelUniqueName) {
      setPropertyValue(PROP_LEVEL_UNIQUE_NAME, levelUniqueName);
   }

   public void dumpFormattedXMLQuery(XQETrace trace) {
      trace.beginElement("ci", -1);
      trace.attribute("type", "qs:level");
      String lun = getLevelUniqueName();
      // Skipping a null name leaves an empty ci element instead of writing missing data.
      if (lun != null) {
         trace.data(lun);
      }
      trace.endElement();
   }

   public void writeFormattedText(StringBuilder buffer) {
      buffer.append(getLevelUniqueName());
   }
}
