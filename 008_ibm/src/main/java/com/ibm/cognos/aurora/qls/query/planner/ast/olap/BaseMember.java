/*
 * Member node identified by a member unique name, with a measure flag stored as a Boolean
 * property. The name drives equality tests, plain-text and XML trace output, and a named member
 * left childless is reported invalid.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class BaseMember extends OLAPQueryNode {
   public static final String PROP_MEMBER_UNIQUE_NAME = "memberUniqueName";

   public static final String PROP_IS_MEASURE = "isMeasure";

   public int getType() {
      return (QueryNodeTypeEnum.MDX_BASE_MEMBER);
   }

   public boolean isOfCategory(int category) {
      if (category == QueryNodeTypeEnum.MDX_BASE_MEMBER) {
         return true;
      }

      return (super.isOfCategory(category));
   }

   public boolean isSameExpression(IXQEQueryNode node) {
      boolean status = false;

      // Only nodes with the same type code are compared, and the other node is then cast to
      // BaseMember. Two null names match; a null and a non-null name do not.
      if (getType() == node.getType()) {
         String thisMUN = getMemberUniqueName();
         String otherMUN = ((BaseMember) node).getMemberUniqueName();
         if (null == thisMUN) {
            status = (null == otherMUN);
         } else {
            status = thisMUN.equals(otherMUN);
         }
      }

      return status;
   }

   public int isValidPlannedQuery() {
      // The node id signals a valid node and -1 the invalid case; an unnamed childless member
      // keeps its id.
      int status = getId();

      // a named member without children is not valid
      if (getNumberChildren() == 0 && getMemberUniqueName() != null) {
         status = -1;
      }

      return status;
   }

   public String[] getSyntaxProperties() {
      // Both the name and the measure flag are listed as syntax properties.
      return new String[] { PROP_MEMBER_UNIQUE_NAME, PROP_IS_MEASURE };
   }

   public String getMemberUniqueName() {
      return (String) getPropertyValue(PROP_MEMBER_UNIQUE_NAME);
   }

   public void setMemberUniqueName(String mun) {
      setPropertyValue(PROP_MEMBER_UNIQUE_NAME, mun);
   }

   public boolean isMeasure() {
      // Unset or non-Boolean values give false; only a stored Boolean.TRUE gives true.
      return Boolean.TRUE.equals(getPropertyValue(PROP_IS_MEASURE));
   }

   public void setMeasure(boolean isMeasure) {
      setPropertyValue(PROP_IS_MEASURE, Boolean.valueOf(isMeasure));
   }

   public void writeFormattedText(StringBuilder buffer) {
      buffer.append(getMemberUniqueName());
   }

   public void dumpFormattedXMLQuery(XQETrace trace) {
      trace.beginElement("ci", -1);
      trace.attribute("type", "qs:member");
      trace.data(getMemberUniqueName());
      trace.endElement();
   }

   public void dumpExtraInfo(XQETrace trace) {
      // Writes only the type attribute, with no element of its own.
      trace.attribute("type", "qs:member");
   }
}
