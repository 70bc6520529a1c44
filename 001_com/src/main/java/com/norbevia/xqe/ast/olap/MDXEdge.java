package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.decoration.exceptions_and_warnings.OLAPDecorationException;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CollectTreeNodesForCondition;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * OLAP query edge node class.
 */
public final class MDXEdge extends AbstractMDXNode
{

  private static final String MDQUERY_AXIS_EDGEID_ATTRIBUTE = "edgeID"; //$NON-NLS-1$

  // Property names.
  public static final String PROP_STRING_V5NAME = "V5Name"; //$NON-NLS-1$
  public static final String PROP_BOOLEAN_MDX_NON_EMPTY = "nonEmpty"; //$NON-NLS-1$
  public static final String PROP_BOOLEAN_PC_ZERO_SUPPRESS = "zeroSuppress"; //$NON-NLS-1$
  public static final String PROPERTY_XOLAPEDGEMAPPING = "xOLAPEdgeMapping";
  public static final String PROP_REPORT_HIERARCHIES = "reportHierarchies"; //$NON-NLS-1$
  public static final String PROP_REPORT_MEASURE = "reportMeasure";
  public static final String PROPERTY_RU_NESTING = "RUNesting";

  public MDXEdge()
  {
    // Default dimension properties object.
    setPropertyValue("dimensionProperties", new MDXDimensionProperties());
  }

  public int getType()
  {
    // Node type code for an edge; isOfCategory and the axis-number lookup both match on this same
    // value.
    return OLAPNodeTypeEnum.MDX_EDGE;
  }

  public boolean isOfCategory(int nodeType)
  {
    if (nodeType == OLAPNodeTypeEnum.MDX_EDGE)
    {
      return true;
    }
    return super.isOfCategory(nodeType);
  }

  /**
   * Throws an internal error instead of returning a default when no edge ID has been set, so
   * callers never see an ID that was never assigned.
   */
  public int getEdgeID()
  {
    Integer edgeID = (Integer) getPropertyValue("edgeID");
    if (edgeID == null)
    {
      throwInternalError("Edge ID not set.");
    }

    return edgeID.intValue();
  }

  public void setEdgeID(int edgeID)
  {
    setPropertyValue("edgeID", XQEIntegerPool.getInteger(edgeID));
  }

  /**
   * A null string gives edge ID 0; a non-numeric string throws NumberFormatException from
   * Integer.parseInt.
   */
  public void setEdgeID(String edgeID)
  {
    int id = 0;
    if (edgeID != null)
    {
      id = Integer.parseInt(edgeID);
    }

    setEdgeID(id);
  }

  /**
   * Sets whether the edge requires non empty.
   * 
   * @param nonEmpty true if the edge requires non empty.
   */
  public void setMDXNonEmptyProperty(boolean nonEmpty)
  {
    if (nonEmpty)
    {
      setPropertyValue(PROP_BOOLEAN_MDX_NON_EMPTY, Boolean.TRUE);
    }
    else
    {
      removeProperty(PROP_BOOLEAN_MDX_NON_EMPTY);
    }
    // Keeps an attached edge mapping in step with the flag; with no mapping only the property
    // changes.
    if (getXOLAPEdgeMapping() != null)
    {
      getXOLAPEdgeMapping().setEdgeHasMDXNonEmpty(nonEmpty);
    }
  }

  public boolean getMDXNonEmptyProperty()
  {
    // Compares by identity with Boolean.TRUE, which holds because the setter only ever stores that
    // constant.
    return getPropertyValue(PROP_BOOLEAN_MDX_NON_EMPTY) == Boolean.TRUE;
  }

  public void setPowerCubeZeroSuppress(boolean powerCubeZeroSuppress)
  {
    if (powerCubeZeroSuppress)
    {
      setPropertyValue(PROP_BOOLEAN_PC_ZERO_SUPPRESS, Boolean.TRUE);
    }
    else
    {
      removeProperty(PROP_BOOLEAN_PC_ZERO_SUPPRESS);
    }
  }

  public boolean getPowerCubeZeroSuppress()
  {
    return getPropertyValue(PROP_BOOLEAN_PC_ZERO_SUPPRESS) == Boolean.TRUE;
  }

  /**
   * Whether a group of a ragged or unbalanced hierarchy nests within a group of the same
   * hierarchy on this edge; null until that has been worked out.
   */
  public Boolean getRUNesting()
  {
    return (Boolean) getPropertyValue(PROPERTY_RU_NESTING);
  }

  public void setHasRUNesting(boolean hasRUNesting)
  {
    setPropertyValue(PROPERTY_RU_NESTING, Boolean.valueOf(hasRUNesting));
  }

  /**
   * True only when the edge is NON EMPTY, the parent query is both a list report and DMR, and its
   * cube holds a non-default measure. The parent must be an MDXQuery and the cube a CubeWrapper,
   * or the casts throw.
   */
  public boolean applyExcludeEmptyHeadSuppression()
  {
    MDXQuery query = (MDXQuery) getParent();

    if (getMDXNonEmptyProperty())
    {
      if (query.isListReport() && query.isDMR())
      {
        ICube cube = query.getMDXFrom().getCube();
        if (((CubeWrapper) cube).containsNonDefaultMeasure())
        {
          return true;
        }
      }
    }
    return false;
  }

  public void dumpFormattedXMLQuery(XQETrace trace)
  {
    trace.beginElement("edge", -1);
    Iterator<IXQEQueryNode> nodeIterator = getChildrenIterator();
    while (nodeIterator.hasNext())
    {
      nodeIterator.next().dumpFormattedXMLQuery(trace);
    }
    getDimensionProperties().dumpFormattedXMLQuery(trace);

    // Zero and null suppression each get their own suppress element, so both can appear on one
    // edge.
    if (getPowerCubeZeroSuppress())
    {
      trace.beginElement("suppress", -1);
      trace.beginElement("suppressZeros", -1);
      trace.endElement();
      trace.endElement();
    }

    if (getMDXNonEmptyProperty())
    {
      trace.beginElement("suppress", -1);
      trace.beginElement("suppressNulls", -1);
      trace.endElement();
      trace.endElement();
    }
    else
    {
      // Output explicit suppress none per edge only if there is no other
      // suppress requirement
      if (getPowerCubeZeroSuppress() == false)
      {
        MDXQuery mdxQuery = (MDXQuery) getParent();
        String nnHint = mdxQuery.getSuppressNullsQueryHint();
        if ("none".equalsIgnoreCase(nnHint))
        {
          trace.beginElement("suppress", -1);
          trace.beginElement("suppressNone", -1);
          trace.endElement();
          trace.endElement();
        }
      }
    }

    trace.endElement();
  }

  public void writeFormattedText(StringBuilder output)
  {
    if (getMDXNonEmptyProperty() == true)
    {
      output.append("NON EMPTY").append(" ");
    }
    else
    {
      MDXQuery query = (MDXQuery) getParent();
      String nnHint = query.getSuppressNullsQueryHint();

      // SUPPRESS NONE is only written for TM1 and PowerCube sources.
      if ("none".equalsIgnoreCase(nnHint) && 
          (DataSourceTypeEnum.isTM1(query.getDataSourceType()) || 
           DataSourceTypeEnum.isPowerCube(query.getDataSourceType())))
      {
        output.append(" /* SUPPRESS NONE */ "); //$NON-NLS-1$
      }
    }

    // Assumes at least one child, even though the minimum child count is 0; an edge with no
    // children fails here.
    getChild(0).writeFormattedText(output);

    getDimensionProperties().writeFormattedText(output);

    // Output the axis number
    output.append(" ").append("ON AXIS");
    output.append("(");
    output.append(getMDXAxisNumber());
    output.append(")");
  }

  /**
   * Returns the MDX axis number for the edge by examining the children of the
   * parent and the position of this edge among those children of the same type.
   * 
   * @return MDX axis number for the edge.
   */
  private int getMDXAxisNumber()
  {
    int axisNumber = -1;

    IXQEQueryNode parent = getParent();
    if (parent != null)
    {
      IXQEQueryNode[] children = parent.getChildrenOfTypeOrdered(getType());

      // Stops at the first identity match; equal but distinct edge nodes are not counted as this
      // one.
      for (int idx = 0; (idx < children.length) && (axisNumber == -1); idx++)
      {
        if (children[idx] == this)
        {
          axisNumber = idx;
        }
      }
    }

    // Also covers a parent that does not list this edge, so the result is never negative.
    if (axisNumber == -1)
    {
      // This edge was not a child of the parent or this edge does not have a
      // parent; fall back to the first axis.
      axisNumber = 0;
    }

    return axisNumber;
  }

  public int getMinimumNumberChildren()
  {
    // Handle case where no children exist.
    return 0;
  }

  /**
   * Only the first child must be a set (category 1021); any later index allows no category.
   */
  public int[] getRequiredCategoriesForChildAtIndex(int index)
  {
    int[] categories;

    if (index == 0)
    {
      categories = new int[1];
      categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_SET;
    }
    else
    {
      categories = new int[0];
    }

    return categories;
  }
  
  /**
   * An edge with no children returns empty hierarchy info instead of validating its children.
   */
  public MDXHierInfo getHierarchyInfo() {
    if (getNumberChildren() == 0) {
      return new MDXHierInfo();
    }
    
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
  }
  
  /**
   * Has no guard for zero children, unlike getHierarchyInfo.
   */
  public MDXLevelInfo getLevelInfo(IHierarchy hierarchy) {
    throwOnInvalidChildCategories();
    return ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
  }

  public MDXDimensionProperties getDimensionProperties()
  {
    return (MDXDimensionProperties) getPropertyValue("dimensionProperties");
  }

  /**
   * Marks the planning tree as modified before the change so later passes see it.
   */
  public void addMemberProperty(String property)
  {
    getPlanningEnvironment().setTreeHasBeenModified();

    // Add property.
    getDimensionProperties().addMemberProperty(property);
  }

  public void addCustomMemberProperty(IQueryItem qi)
  {
    getPlanningEnvironment().setTreeHasBeenModified();

    // Add property.
    getDimensionProperties().addCustomMemberProperty(qi);
  }

  public boolean hasMemberProperty(String property)
  {
    return getDimensionProperties().containsMemberProperty(property);

  }

  /**
   * Marks the tree modified on both steps; removing a property that is absent still adds the new
   * one.
   */
  public void replaceMemberProperty(String origProperty, String newProperty)
  {
    // Remove original property.
    removeMemberProperty(origProperty);

    // Add new property.
    addMemberProperty(newProperty);
  }

  public void removeMemberProperty(String property)
  {
    getPlanningEnvironment().setTreeHasBeenModified();

    // Remove the property.
    getDimensionProperties().removeMemberProperty(property);
  }

  /**
   * Validates the children first, so an invalid tree throws even when there are no children.
   */
  public boolean isProjectedDescendant(AbstractMDXNode searchNode)
  {
    throwOnInvalidChildCategories();

    if (getNumberChildren() == 0)
    {
      return false;
    }

    return ((AbstractMDXSet) getChild(0)).isProjectedDescendant(searchNode);
  }
  
  public void isProjectedDescendant(Collection<IXQEQueryNode> searchNodeSet, Collection<IXQEQueryNode> returnSet) {
    throwOnInvalidChildCategories();
    
    if (getNumberChildren() > 0)
    {
      ((AbstractMDXNode)getChild(0)).isProjectedDescendant(searchNodeSet, returnSet);
    }
    
    return;
  }

  public void getProjectedReference(Collection<IXQEQueryNode> searchNodeSet, MDXCalculatedMemberDefinition defNode)
  {
    CollectTreeNodesForCondition.getProjectedReferenceForDefinition(searchNodeSet, this, defNode);
  }

  public boolean validateChildCategories()
  {
    // Check to see if the type and children are valid.
    if (super.validateChildCategories())
    {
      // If we have a parent make sure it is the query root.
      IXQEQueryNode prnt = getParent();
      // A parentless edge is accepted; otherwise the parent must be the query root type 1002.
      if (prnt == null || prnt.getType() == OLAPNodeTypeEnum.MDX_QUERY)
      {
        return true;
      }
    }

    return false;
  }
  
  public boolean areIntersectingProjDescendants(AbstractMDXNode ans1, AbstractMDXNode ans2) {
    throwOnInvalidChildCategories();

    // If this edge has a child, check if the intersecting projected
    // decendents are descandants of its first child.
    // If there are no children, the edge doesn't have projected decendants.
    // So return false.
    if (getNumberChildren() == 0) {
      return false;
    }

    return ((AbstractMDXSet)getChild(0)).areIntersectingProjDescendants(ans1, ans2);
  }

  public String[] getSyntaxProperties()
  {
    String[] syntaxProperties = new String[]{ "dimensionProperties", PROP_BOOLEAN_MDX_NON_EMPTY, PROP_BOOLEAN_PC_ZERO_SUPPRESS };
    return syntaxProperties;
  }

  /**
   * Checks whether the NL decoration rules should be applied for this query based on the
   * nested level decoration setting of the cube, the Non-Empty property and the
   * Non-Empty-Friendly-MDX setting.
   * 
   * @param planningEnv the planning environment
   * @return true if the NL decoration rules should be applied
   */

  public boolean useNLDecorationRules(PlanningEnvironment planningEnv)
  {
    MDXQuery query = (MDXQuery) this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    ICube cube = query.getMDXFrom().getCube();

    ExecutionEnvironment execEnv = planningEnv.getExecutionEnvironment();
    // The cube setting may be null, "never", "always" or "automatic"; any other value throws a
    // decoration exception.
    String aUseNLDecorationRules = execEnv.applyNestedLevelDecorationRules(cube);

    boolean aDoDecorate = false;
    if (aUseNLDecorationRules == null)
    {
      aDoDecorate = false;
    }
    else if (aUseNLDecorationRules.equals("never"))
    {
      aDoDecorate = false;
    }
    else if (aUseNLDecorationRules.equals("always"))
    {
      aDoDecorate = true;
    }
    else if (aUseNLDecorationRules.equals("automatic"))
    {
      // With "automatic" decoration applies when the edge is NON EMPTY or non-empty friendly MDX
      // is on.
      aDoDecorate = getMDXNonEmptyProperty() || isNonEmptyFriendlyMDXOn();
    }
    else
    {
      throw new OLAPDecorationException(XQEMessageKeys.DEC_InternalError_INTERNAL, "aUseNLDecorationRules = ?");
    }
    return aDoDecorate;
  }

  /**
   * Throws if the children are invalid. Returns false as soon as ragged or unbalanced-hierarchy
   * compensation has tagged the edge.
   */
  public boolean isSafeToApplyNonEmpty()
  {
    if (!validateChildCategories())
      throwInternalError("!mdxEdge.validateChildCategories()");

    Object raggedCompensationTag = getPropertyValue("raggedCompensationApplied");
    Object ubCompensationTag = getPropertyValue("ubCompensationApplied");
    if ((raggedCompensationTag == null) && (ubCompensationTag == null))
    {
      MDXQuery query = (MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
      MDXEdge[] edges = query.getEdges();

      // A query with a single edge is safe.
      if (edges.length == 1)
        return true;

      // A query with only one edge that has children is safe.
      int edgeWithChildrenCount = query.getNumberOfEdgesWithChildren();
      // With only one edge that has children, non empty on one axis cannot remove cells needed by
      // another.
      if (edgeWithChildrenCount == 1)
        return true;

      // Not safe when this edge projects a filler calculated member on the measures dimension.
      IXQEQueryNode[] calcRefs = getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
      for (IXQEQueryNode currCalRef : calcRefs)
      {
        MDXCalculatedMemberReference mdxCalcRef = (MDXCalculatedMemberReference) currCalRef;
        if (mdxCalcRef.getDefinition().isFillerTag())
        {
          IHierarchy hier = mdxCalcRef.getHierarchy();
          if (hier.getDimension().isMeasuresDimension())
          {
            if (isProjectedDescendant(mdxCalcRef))
              return false;
          }
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Returns whether non-empty friendly MDX should be generated for this edge.
   * Never for TM1 sources processed database only; otherwise "always" turns it on
   * and "forNonEmpty" (the default) turns it on when the edge requires non empty.
   * 
   * @return true if non-empty friendly MDX should be generated
   */
  public boolean isNonEmptyFriendlyMDXOn()
  {
    // The parent must be the MDXQuery itself, not just an ancestor, or the cast fails.
    MDXQuery query = (MDXQuery) this.getParent();
    String datasourceType = query.getDataSourceType();
    if ((DataSourceTypeEnum.isTM1(datasourceType)) && (MultiRequestContext.RequestProcessing.DATABASEONLY == query.getRequestProcessing()))
    {
      return false;
    }

    // Only the exact values "always" and "forNonEmpty" turn this on; any other value turns it off.
    String mdxPredPushSetting = query.getCapabilities().getStringValue("mdx.generateNonEmptyFriendlyMDX",
        "forNonEmpty");

    if (mdxPredPushSetting.equals("always"))
    {
      return true;
    }

    if (mdxPredPushSetting.equals("forNonEmpty") && (getMDXNonEmptyProperty()))
    {
      return true;
    }
    return false;
  }

  public XOLAPEdgeMapping getXOLAPEdgeMapping()
  {
    return (XOLAPEdgeMapping) this.getPropertyValue(PROPERTY_XOLAPEDGEMAPPING);
  }

  /**
   * A null mapping removes the property, so getXOLAPEdgeMapping returns null afterwards.
   */
  public void setXOLAPEdgeMapping(XOLAPEdgeMapping aXEdgeMapping)
  {
    if (aXEdgeMapping != null)
    {
      setPropertyValue(PROPERTY_XOLAPEDGEMAPPING, aXEdgeMapping);
    }
    else
    {
      removeProperty(PROPERTY_XOLAPEDGEMAPPING);
    }
  }

  /**
   * Gets the V5Name property for this edge.
   * 
   * @return The V5Name property for this edge or null when it is not set.
   */
  public String getV5Name()
  {
    return (String) getPropertyValue(PROP_STRING_V5NAME);
  }

  /**
   * Sets the V5Name property for this edge.
   * 
   * @param theV5Name The V5Name for this edge.
   */
  public void setV5Name(String theV5Name)
  {
    // An empty name is treated like null and removes the property.
    if (theV5Name == null || theV5Name.length() == 0)
    {
      removeProperty(PROP_STRING_V5NAME);
    }
    else
    {
      setPropertyValue(PROP_STRING_V5NAME, theV5Name);
    }
  }
  
  /**
   * @return the set of report hierarchies of this edge
   */
  @SuppressWarnings("unchecked")
  public Set<IHierarchy> getReportHierarchies(){
    return (Set<IHierarchy>) this.getPropertyValue(PROP_REPORT_HIERARCHIES);
  }
  
  /**
   * Return the ordered list of layout spacer descriptors
   * for this edge, or null if none is set.
   * @return the spacer descriptors
   */
  @SuppressWarnings("unchecked")
  public List<CrosstabSpacerDescriptor> getSpacerList() {
	  return (List<CrosstabSpacerDescriptor>) this.getPropertyValue("spacerList");
  }

  /**
   * Sets the ordered list of spacer descriptors for this edge.
   * A null list removes the property.
   * @param lst the spacer descriptors
   */
  public void setSpacerList(List<CrosstabSpacerDescriptor> lst) {
	  if (lst == null) {
		  this.removeProperty("spacerList");
		  return;
	  }
	  this.setPropertyValue("spacerList",lst);
  }
  
  /**
   * Order of magnitude comes from the single child only; any other child count or non-AST child
   * gives unknown.
   */
  public MDXOOMInfo computeOOM(MDXOOMContext context) {
    IXQEQueryNode[] children = this.getChildren();
    
    if(children.length == 1 && children[0] instanceof AbstractMDXNode){
      return ((AbstractMDXNode)children[0]).computeOOM(context);
    }
    
    return MDXOOMInfo.unkownOOM();
  }
}
