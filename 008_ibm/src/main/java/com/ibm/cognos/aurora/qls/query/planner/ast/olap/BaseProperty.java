/*
 * Member property node holding a role and a name. The member caption role, set by default, is
 * written as the keyword CAPTION in MDX text and as memberCaption in the XML trace, while every
 * other role uses the stored name.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

public class BaseProperty extends OLAPQueryNode {
   private EPropertyRole propertyRole;
   private String propertyName;

   public BaseProperty() {
      propertyRole = EPropertyRole.MEMBER_CAPTION;
      propertyName = "memberCaption";
   }

   public int getType() {
      return (QueryNodeTypeEnum.MDX_BASE_PROPERTY);
   }

   public String getMDXName() {
      if (propertyRole == EPropertyRole.MEMBER_CAPTION) {
         return "CAPTION";
      }

      return propertyName;
   }

   public void dumpFormattedXMLQuery(XQETrace trace) {
      trace.beginElement("ci", -1);
      trace.attribute("type", "qs:property");
      if (propertyRole == EPropertyRole.MEMBER_CAPTION) {
         trace.data("memberCaption");
      } else {
         trace.data(propertyName);
      }
      trace.endElement();
   }

   public void writeFormattedText(StringBuilder buffer) {
      buffer.append("\"");
      // Output is quoted, e.g. the caption role gives "CAPTION" and a role with name Key gives
      // "Key".
      if (propertyRole == EPropertyRole.MEMBER_CAPTION) {
         buffer.append("CAPTION");
      } else {
         buffer.append(propertyName);
      }
      buffer.append("\"");

   }

   /**
    * For the caption role the name is kept but never written.
    */
   public void setMemberPropertyName(EPropertyRole role, String name) {
      propertyRole = role;
      propertyName = name;
   }
}
