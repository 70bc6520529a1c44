package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents detail filters in W and X dimensions. These are split
 * to: @see CogMDXSlicer and
 * @see CogMDXDetailFilter .<p>
 * The node also keeps the list of hierarchies it correlates on.
 */
public abstract class TNodeAbstractDetailFilter extends TNodeAbstractMDXNode {

  /**
   * 1179 is both this node's type and the category that isOfCategory accepts, so every subclass
   * reports membership in it.
   */
  @Override
  public int getType() { return OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER; }

  @Override
  public boolean isOfCategory(int category) {
    if (category == OLAPNodeTypeEnum.TNODE_ABSTRACT_DETAIL_FILTER) { return true; }
    return super.isOfCategory(category);
  }

  /**
   * Stored as a property so it is kept with the node's other properties; an absent value reads as
   * false.
   */
  private static final String PROP_BOOLEAN_POST_AUTO_AGGREGATION
  = "postAutoAggregation";
  private static final String DO_CORRELATE = "doCorrelate";
  
  /**
   * Returns the postAutoAggregation flag; false when it is not set.
   * @return boolean.
   */
  public boolean getPostAutoAggregation() {
    Boolean postAuto = getBooleanPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION);
    if(postAuto == null)
      return false;
    else
      return postAuto.booleanValue();
  }
  
  public void setPostAutoAggregation(boolean value){
    setPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION, value);    
  }

  /**
   * Returns the "timing" property if it is set, otherwise falls back to
   * the query capability v5.postAutoAggregation.timing.
   * 
   * @param mdxQuery The base query node.
   * @return The timing.
   */
  public String getPostAutoAggregationTiming(MDXQuery mdxQuery){
    // A timing set on the node takes precedence; the capability lookup is used only when it is
    // absent and may itself return null.
    String timing = (String)getPropertyValue("timing");
    if(timing == null){
      timing = mdxQuery.getCapabilities(
          ).getStringValue("v5.postAutoAggregation.timing", null);
    }
    return timing;
  }

  private static final String COGMDXIN_HAS_NOT_BEEN_NORMALIZED = 
    "CogMDXIn has not been normalized.";
  private static final String COGMDXIN_DOES_NOT_REFERENCE_ONE_HIERARCHY = 
    "CogMDXIn does not reference one hierarchy.";

  /**
   * Gathers projected hierarchies from every CogMDXIn beneath this filter. Each CogMDXIn must
   * already be normalized and its first child must project exactly one hierarchy, otherwise an
   * internal error is raised. With no CogMDXIn descendants the result is an empty info object.
   */
  public MDXHierInfo getMDFHierarchyInfo(){
    throwOnInvalidChildCategories();
    IXQEQueryNode[] mdxIns = getDescendantsOfType(
        OLAPNodeTypeEnum.COGMDX_IN, false);
    MDXHierInfo hierInfo = new MDXHierInfo();
    for (IXQEQueryNode queryNodeMdxIn: mdxIns){
      CogMDXIn mdxIn =(CogMDXIn)queryNodeMdxIn;
      if(!mdxIn.isNormalized()){
        throwInternalError(COGMDXIN_HAS_NOT_BEEN_NORMALIZED);
      }
      // After normalization the first child of a CogMDXIn is treated as the set being filtered.
      AbstractMDXSet mdfSet = (AbstractMDXSet)mdxIn.getChild(0);
      MDXHierInfo setHierInfo = mdfSet.getHierarchyInfo();
      if(setHierInfo.getNumProjectedHierarchies()!= 1){
        mdfSet.throwInternalError(COGMDXIN_DOES_NOT_REFERENCE_ONE_HIERARCHY);
      }
      hierInfo.appendNewProjectedHierarchies(setHierInfo);
    }
    return hierInfo;
  }
  
  /**
   * Mark a detail filter as a correlation agent for the specified hierarchy.
   */
  public void addCorrelatedHierarchy(IHierarchy hierarchy) {
    // The stored list is mutated in place and stored again; a second call appends, so the same
    // hierarchy can be present twice.
    List<IHierarchy> hierarchies = 
      (List<IHierarchy>) getPropertyValue(DO_CORRELATE);
    if(hierarchies == null){
      hierarchies = new ArrayList<IHierarchy>();
    }
    hierarchies.add(hierarchy);
    setPropertyValue(DO_CORRELATE, hierarchies);
  }
  
  /**
   * Mark a detail filter as a correlation agent for the specified hierarchies.
   */
  public void addCorrelatedHierarchies(List<IHierarchy> hierarchies) {
    // Replaces any existing correlation list with the given one instead of merging; null leaves
    // the current list unchanged.
    if (hierarchies != null) {
      setPropertyValue(DO_CORRELATE, hierarchies);
    }
  }
  
  /**
   * Is a detail filter agregating the specified hierarchy i.e
   * is it a correlation agent for the specified hierarchy?
   */
  public boolean doCorrelate(IHierarchy hierarchy) {
    List<IHierarchy> hierarchies = 
      (List<IHierarchy>) getPropertyValue(DO_CORRELATE);
    // Absent and empty lists both mean the filter correlates on no hierarchy.
    if(hierarchies != null && !hierarchies.isEmpty()){
      return hierarchies.contains(hierarchy);
    }
    return false;
  }
  
  /**
   * Returns the list of hierarchies corrlated on this detail filter.
   */
  public List<IHierarchy> getCorrelatedHierarchies() {
    // May return null when no hierarchy has been added; the returned list is the stored one, not a
    // copy.
    List<IHierarchy> hierarchies = 
      (List<IHierarchy>) getPropertyValue(DO_CORRELATE);
    return hierarchies;
  }

  /**
   * set the expression serialization
   */
  public void setOriginalExpression(String expression){
    // Null clears the property, so a getter returns null in both cases.
    if (expression != null){
      setPropertyValue("originalExpression", expression);
    } else {
      removeProperty("originalExpression");
    }
  }
  /**
   * get the expression Serialization.
   */
  public String getOriginalExpression(){
    String originalExpression = (String)getPropertyValue("originalExpression");
    return originalExpression;
  }
  /**
   * get the masterDetailflag.
   * @return boolean
   */
  public boolean isMasterDetailFilter(){
    Boolean value = (Boolean)getPropertyValue("masterDetailDFilter");
    if (value == null){
      return false;
    } else {
      return value.booleanValue();
    }
  }
  /**
   * set the masterDetail Flag
   * @param value
   */
  public void setMasterDetailFilter(boolean value){
    // False removes the property instead of storing FALSE; isMasterDetailFilter reads an absent
    // value as false.
    if (value){
      setPropertyValue("masterDetailDFilter", Boolean.TRUE);
    } else {
      removeProperty("masterDetailDFilter");
    }
  }
  
  /**
   * get the masterDetailLinkDescription.
   * @return String
   */
  public String getMasterDetailLinkDescription(){
    String value = (String)getPropertyValue("masterDetailLinkDescription");
    return value;
  }
  
  /**
   * set master detail Link Description
   * @param value
   */
  public void setMasterDetailLinkDescription(String value){
    // Null removes the property, so the getter returns null when cleared.
    if (value == null){
      removeProperty("masterDetailLinkDescription");
    } else {
      setPropertyValue("masterDetailLinkDescription", value);
    }
  }
  
  
}
