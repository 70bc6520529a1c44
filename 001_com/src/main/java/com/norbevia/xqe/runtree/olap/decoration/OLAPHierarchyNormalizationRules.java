/*
 * Rules that share member-rule capture and dump but match by hierarchy and level, or by an exact
 * default member name. They are tied to a parent rowset read from the input XML. acceptContext
 * admits only that parent rowset. Capture must run before applies, generateKey or acceptContext
 * give meaningful results, because the member name, hierarchy, levels and parent rowset all come
 * from it. The checksum and strict-name behaviour both depend on the strictMatchByName flag.
 */
package com.norbevia.xqe.runtree.olap.decoration;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * OLAPHierarchyNormalizationRules type matches OLAPMemberDecorationRules in
 * capture and in dump, feature of same parent rowset/rulesFromRowsetEdge,
 * but applies ruleId through hierarchy match instead of name match.
 * 
 */
public class OLAPHierarchyNormalizationRules extends OLAPMemberDecorationRules {

  public static final String ELEMENT_NAME = "OLAPHierarchyNormalizationRules";

  /**
   * Set only when the input carries a parent rowset id, and otherwise stays null.
   */
  private RSAPIEdgeRowset mParentRowset = null;
  private static final String PARENT_ROWSET_EDGE_ORDINAL = "parentRowsetEdgeOrdinal";
  private static final String PARENT_ROWSET_NAME = "parentRowsetName";
  private static final String PARENT_ROWSET_ID = "parentRowsetId";
  private static final String STRICT_MATCH_BY_NAME = "strictMatchByName";

  /**
   * Defaults to false and becomes true only when capture reads a strictMatchByName value of
   * "true".
   */
  protected boolean strictMatchByName = false;

  /**
   * Returns false where the inherited member rules return true, so this class is not reported as
   * member decoration rules.
   */
  public boolean isMemberDecorationRules() {
    return false;
  }

  protected void dumpAdditionalAttributes(XQETrace trace) {
    super.dumpAdditionalAttributes(trace);
    RSAPIEdgeRowset parentRowset = getParentRowset();
    if (parentRowset == null) {
      // When there is no parent rowset, only a null id is written and the name and edge attributes
      // are omitted.
      trace.attribute(PARENT_ROWSET_ID, null);
    } else {
      trace.attribute(PARENT_ROWSET_ID, parentRowset.getRowsetId());
      trace.attribute(PARENT_ROWSET_NAME, parentRowset.getName());
      trace.attribute(PARENT_ROWSET_EDGE_ORDINAL,
          parentRowset.getEdge().getPositionalOrdinal());
    }

    // The flag is written only when true, and capture treats a missing attribute as false, so dump
    // and capture agree.
    if (isStrictMatchByName()) {
      trace.attribute(STRICT_MATCH_BY_NAME, isStrictMatchByName());
    }
  }

  @SuppressWarnings("unchecked")
  public void capture(PlanningEnvironment env, Element inputNode, int edgeOrdinal) {
    super.capture(env, inputNode, edgeOrdinal);
    //get parent rowset.
    int rowsetEdgeOrdinal = edgeOrdinal;
    Attribute attribute = inputNode.attribute(PARENT_ROWSET_EDGE_ORDINAL);
    if (attribute != null) {
      rowsetEdgeOrdinal = Integer.parseInt(attribute.getValue());

    }
    attribute = inputNode.attribute(PARENT_ROWSET_ID);
    if (attribute != null) {
      // The parent rowset is looked up by id on the chosen edge. Without the id attribute, any
      // earlier parent rowset is left unchanged.
      setParentRowset(getRowset(attribute.getStringValue(), rowsetEdgeOrdinal));
    }

    attribute = inputNode.attribute(STRICT_MATCH_BY_NAME);
    if (attribute != null) {
      strictMatchByName = Boolean.parseBoolean(attribute.getValue());
    }
  }

  public RSAPIEdgeRowset getParentRowset() {
    return mParentRowset;
  }

  public void setParentRowset(RSAPIEdgeRowset parentRowset) {
    mParentRowset = parentRowset;
  }

  public boolean isHierarchyNormalizationRules() {
    return true;
  }

  /**
   * A non-empty member name decides alone. Otherwise, when a hierarchy is set, the member must be
   * in it and, if levels are listed, at the first one. For example, with levels [L1, L2], a member
   * at L2 is rejected. With neither a name nor a hierarchy, every member matches.
   */
  public boolean applies(IMember aMember) {
    String defaultMember = getMemberUniqueName();
    if (defaultMember != null && !"".equals(defaultMember)) {
      //if the defaultMember is defined, then we don't care about the rest.
      if (defaultMember.equals(aMember.getUniqueName()))
        return true;
      else
        return false;
    }

    if (getHierarchy() != null) {
      if (!aMember.getHierarchy().equals(getHierarchy()))
        return false;
      if (!getLevelsList().isEmpty()) {
        // only the first level of the rule is compared
        Iterator<ILevel> levelIt = getLevelsList().iterator();
        ILevel level = levelIt.next();
        if (!level.equals(aMember.getLevel()))
          return false;
      }
    }

    return true;
  }

  /**
   * Accepts only the parent rowset of this rule.
   */
  public boolean acceptContext(RSAPIEdgeRowset rowset) {
    // This is an identity comparison, so a different rowset object with the same id is rejected.
    // While the parent rowset is unset, only a null argument is accepted.
    if (rowset == mParentRowset) {
      return true;
    }
    return false;
  }

  /**
   * Tag-based rules use the inherited key. Otherwise a non-empty member name is the key, and if
   * there is none the rule key is generated.
   */
  public String generateKey() {
    if (isTagBasedDecorationRules()) {
      return super.generateKey();
    }

    String key = null;
    if (getMemberUniqueName() != null && !getMemberUniqueName().equals("")) {
      key = getMemberUniqueName();
    } else {
      key = generateRuleKey();
    }
    return key;
  }

  /** 
   * When true, the rule can be matched strictly by member name.
   */
  public boolean isStrictMatchByName() {
    return strictMatchByName;
  }

  public void setStrictMatchByName(boolean isStrict) {
    this.strictMatchByName = isStrict;
  }

  /**
   * Replaces the member-rule version, so a member name alone does not make the rule strict. Only
   * tagging or the strict flag does.
   */
  public boolean couldBeMatchedStrictlyByName() {
    boolean isTagged = isTagBasedDecorationRules();
    if (isTagged) {
      return isTagged;
    }
    return isStrictMatchByName();
  }

  public boolean isOncePerRoundRule() {
    return true;
  }

  public int getType() {
    return 7;
  }
  
  @Override
  public SortedMap<String, String> getCheckSumPropertiesMap() {
    final SortedMap<String, String> propertiesMap = super.getCheckSumPropertiesMap();
    // When not strict, this overwrites the member-name entry from the superclass with the name as
    // stored, undoing its XQE substitution. When strict, the superclass entry stays.
    if (!isStrictMatchByName()){
      propertiesMap.put(OLAPDecorationRulesStrings.MEMBER_NAME, getMemberUniqueName());
    }
    propertiesMap.put(STRICT_MATCH_BY_NAME, Boolean.toString(isStrictMatchByName()));
    return propertiesMap;
  }

}
