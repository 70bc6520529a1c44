/*
 * Rules that match a member by its exact unique name, captured from the memberName attribute. They
 * extend tag-based rules: the inherited key and strict-match logic apply unless a non-empty name
 * is present. The same stored name is dumped to the trace, used as the key and contributed to the
 * checksum properties. Subclasses reuse capture and dump and change the matching.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Element;

/**
 * Decoration Rules are used to eliminate ambiguity in the member key, thereby
 * allowing QP to work on unique members. This places rules for the Member
 * Decoration. Contains help method to check if the input decoration rule set
 * belongs to a MemberDecoration.
 * 
 */
public class OLAPMemberDecorationRules extends AbstractTagBasedDecorationRule {

  public static final String ELEMENT_NAME = "OLAPMemberDecorationRules";

  /**
   * Null when the captured XML has no memberName attribute.
   */
  private String memberUniqueName;
  

  protected String getMemberUniqueName() {
    return memberUniqueName;
  }
  
  public void setMemberUniqueName(String memberUniqueName) {
    this.memberUniqueName = memberUniqueName;
  }

  @SuppressWarnings("unchecked")
  public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
    // The inherited capture runs first. The member name is then read, and it is null if the
    // attribute is absent.
    super.capture(env, inputNode, edgeOrdinal);
    //get member's name
    memberUniqueName = inputNode.attributeValue(OLAPDecorationRulesStrings.MEMBER_NAME);
  }

  protected void dumpAdditionalAttributes(XQETrace trace) {
    super.dumpAdditionalAttributes(trace);
    trace.attribute(OLAPDecorationRulesStrings.MEMBER_NAME, memberUniqueName);
  }

  /**
   * An empty string counts as no name, just as in generateKey and couldBeMatchedStrictlyByName.
   */
  public boolean isNameBased() {
    return getMemberUniqueName() != null && !getMemberUniqueName().equals("");
  }

  public boolean isMemberDecorationRules() {
    return true;
  }

  public void reset(INestingVisitor nestingVisitor, boolean b) {
  }

  public boolean applies(IMember aMember) {
    // This is an exact, case-sensitive comparison. A rule captured without a memberName therefore
    // matches no member.
    if (aMember.getUniqueName().equals(memberUniqueName)) {
      return true;
    }

    return false;
  }

  /**
   * A non-tag rule with a name such as "[A].[B]" is keyed by that name. Tag-based or unnamed rules
   * fall back to the inherited key.
   */
  public String generateKey() {
    if (!isTagBasedDecorationRules() && getMemberUniqueName() != null
        && !getMemberUniqueName().equals("")) {
      return getMemberUniqueName();
    }
    return super.generateKey();
  }

  public boolean isOncePerRoundRule() {
    return true;
  }
  
  @Override
  public int getType() {
    return 9;
  }
  
  @Override
  public SortedMap<String, String> getCheckSumPropertiesMap() {
    final SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
    // A null name adds no entry, so the map holds only the inherited properties.
    if(memberUniqueName != null){
      // Names containing XQE all contribute the fixed value XQE_CM, so they checksum as equal.
      if(!(memberUniqueName.contains("XQE"))){
        propertiesMap.put(OLAPDecorationRulesStrings.MEMBER_NAME, memberUniqueName);
      }
      else{
        StringBuffer sb = new StringBuffer("XQE");
        sb.append("_CM");
        propertiesMap.put(OLAPDecorationRulesStrings.MEMBER_NAME, sb.toString()); 
      }
    }
    return propertiesMap;
  }
  /**
   * True if the inherited check passes, or otherwise if a non-empty member name was captured.
   */
  public boolean couldBeMatchedStrictlyByName() {
    boolean couldBeMatchedStrictlyByName = super.couldBeMatchedStrictlyByName();
    return couldBeMatchedStrictlyByName ? couldBeMatchedStrictlyByName
        : getMemberUniqueName() != null && getMemberUniqueName().length() > 0;
  }
}
