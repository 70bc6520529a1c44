/*
 * Builds OLAP query-tree nodes from an integer type ID or from a type name, as a subclass of
 * XQENodeFactory. componentCreateNode is a single switch that maps each listed OLAPNodeTypeEnum
 * constant to a fresh instance of one node class, and returns null for any other ID.
 * createNodeByName turns a name into an ID through OLAPNodeTypeEnum.getTypeByName and calls
 * componentCreateNode. It then stamps the new node with the next ID from the inherited
 * mIdGenerator, the inherited planning environment and the type the node reports. The factory also
 * reports fixed low and high node ID bounds of 1000 and 101000.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

/**
 * Create nodes from the OLAP subset of the tree.
 * 
 */
public final class OLAPNodeFactory extends XQENodeFactory{
  /**
   * Returns a new, unconfigured node for typeID. This method sets no node ID, planning environment
   * or saved type, so a caller that uses it directly has to do what createNodeByName does after
   * the call. A new node class can be created only once a case for its constant is added here;
   * until then both this method and createNodeByName return null for it.
   */
  @Override
  public IXQEQueryNode componentCreateNode(int typeID) {
    // Java requires every case label to be a distinct constant expression, so each ID reaches
    // exactly one constructor, and a duplicated constant value fails to compile. The order of the
    // cases has no effect on the result.
    switch (typeID) {
    // Each case builds a new object and nothing is cached or shared between calls, so two calls
    // with the same ID give two independent nodes.
    case OLAPNodeTypeEnum.MDX_QUERY:
      return new MDXQuery();
    // These are the definitions of named sets, set aliases and calculated members. The matching
    // reference kinds are created further down, at MDX_CALC_MEMBER_REFERENCE,
    // MDX_NAMED_SET_REFERENCE and MDX_SET_ALIAS_REFERENCE.
    case OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION:
      return new MDXNamedSetDefinition();
    case OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION:
      return new MDXSetAliasDefinition();
    case OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION:
      return new MDXCalculatedMemberDefinition();
    case OLAPNodeTypeEnum.MDX_EDGE:
      return new MDXEdge();
    case OLAPNodeTypeEnum.MDX_FROM_CUBE:
      return new MDXFromCube();
    case OLAPNodeTypeEnum.MDX_DIMENSIONLINE:
      return new MDXDimensionLine();
    case OLAPNodeTypeEnum.COGMDX_SLICER:
      return new CogMDXSlicer();
    case OLAPNodeTypeEnum.COGMDX_DETAILFILTER:
      return new CogMDXDetailFilter();
    case OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER:
      return new CogMDXSummaryFilter();
    case OLAPNodeTypeEnum.COGMDX_AGGREGATE:
      return new CogMDXAggregate();
    case OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE:
      return new MDXCalculatedMemberReference();
    case OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE:
      return new MDXNamedSetReference();
    case OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE:
      return new MDXSetAliasReference();
    case OLAPNodeTypeEnum.COGMDX_PROPERTIES:
      return new CogMDXProperties();
    // TNode classes are mixed in among the MDX and CogMDX kinds rather than grouped by prefix, so
    // searching for the constant is the quickest way to find a mapping.
    case OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET:
      return new TNodeApplyMDFOnSingleHierarchyToSet();
    case OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET:
      return new TNodeApplyVDFToSet();
    // The class name here drops the MDX prefix of its constant: MDX_BASE_PROPERTY creates
    // BaseProperty. The same holds for MDX_BASE_LEVEL, MDX_BASE_MEMBER, MDX_BASE_HIERARCHY and
    // MDX_BASE_SET below.
    case OLAPNodeTypeEnum.MDX_BASE_PROPERTY:
      return new BaseProperty();
    case OLAPNodeTypeEnum.COGMDX_NEST:
      return new CogMDXNest();
    case OLAPNodeTypeEnum.COGMDX_GROUP:
      return new CogMDXGroup();
    case OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR:
      return new CogMDXReportSummaryExpr();
    case OLAPNodeTypeEnum.COGMDX_IN:
      return new CogMDXIn();
    case OLAPNodeTypeEnum.MDX_CROSSJOIN:
      return new MDXCrossjoin();
    case OLAPNodeTypeEnum.MDX_EXCEPT:
      return new MDXExcept();
    case OLAPNodeTypeEnum.MDX_DISTINCT:
      return new MDXDistinct();
    case OLAPNodeTypeEnum.MDX_RELATIVEMEMBER:
      return new MDXRelativeMember();
    case OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD:
      return new MDXFirstLastChild();
    case OLAPNodeTypeEnum.MDX_LEVEL:
      return new MDXLevel();
    case OLAPNodeTypeEnum.MDX_HIERARCHIZE:
      return new MDXHierarchize();
    case OLAPNodeTypeEnum.MDX_INTERSECT:
      return new MDXIntersect();
    case OLAPNodeTypeEnum.MDX_SET:
      return new MDXSet();
    case OLAPNodeTypeEnum.MDX_MEMBERS:
      return new MDXMembers();
    case OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION:
      return new MDXTopBottomFunction();
    case OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION:
      return new MDXHeadTailFunction();
    case OLAPNodeTypeEnum.MDX_ANCESTOR:
      return new MDXAncestor();
    case OLAPNodeTypeEnum.MDX_ANCESTORS:
      return new MDXAncestors();
    case OLAPNodeTypeEnum.MDX_ASCENDANTS:
      return new MDXAscendants();
    case OLAPNodeTypeEnum.MDX_PARENT:
      return new MDXParent();
    case OLAPNodeTypeEnum.MDX_COUSIN:
      return new MDXCousin();
    case OLAPNodeTypeEnum.MDX_CHILDREN:
      return new MDXChildren();
    case OLAPNodeTypeEnum.MDX_PARALLELPERIOD:
      return new MDXParallelPeriod();
    case OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD:
      return new MDXOpeningClosingPeriod();
    case OLAPNodeTypeEnum.MDX_SIBLINGS:
      return new MDXSiblings();
    case OLAPNodeTypeEnum.MDX_DESCENDANTS:
      return new MDXDescendants();
    case OLAPNodeTypeEnum.MDX_FILTER:
      return new MDXFilter();
    case OLAPNodeTypeEnum.MDX_SETITEM:
      return new MDXSetItem();
    case OLAPNodeTypeEnum.MDX_TUPLEITEM:
      return new MDXTupleItem();
    case OLAPNodeTypeEnum.MDX_GENERATE:
      return new MDXGenerate();
    case OLAPNodeTypeEnum.MDX_ORDER:
      return new MDXOrder();
    case OLAPNodeTypeEnum.MDX_VALUE:
      return new MDXValue();
    case OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION:
      return new MDXSummaryFunction();
    case OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT:
      return new MDXNumericConstant();
    case OLAPNodeTypeEnum.MDX_BASE_LEVEL:
      return new BaseLevel();
    case OLAPNodeTypeEnum.MDX_LEVELS:
      return new MDXLevels();
    case OLAPNodeTypeEnum.MDX_BASE_MEMBER:
      return new BaseMember();
    case OLAPNodeTypeEnum.MDX_TUPLE:
      return new MDXTuple();
    case OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR:
      return new MDXComparisonOperator();
    case OLAPNodeTypeEnum.MDX_BASE_HIERARCHY:
      return new BaseHierarchy();
    case OLAPNodeTypeEnum.MDX_LASTPERIODS:
      return new MDXLastPeriods();
    case OLAPNodeTypeEnum.MDX_PERIODSTODATE:
      return new MDXPeriodsToDate();
    case OLAPNodeTypeEnum.MDX_CURRENTMEMBER:
      return new MDXCurrentMember();
    case OLAPNodeTypeEnum.MDX_DEFAULTMEMBER:
      return new MDXDefaultMember();
    case OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY:
      return new CogMDXReportSummary();
    case OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER:
      return new TNodeBuildTagMember();
    case OLAPNodeTypeEnum.TNODE_REMOVE_TAG_TUPLES:
      return new TNodeRemoveTagTuples();
    case OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION:
      return new TNodeApplyHeadSuppression();
    case OLAPNodeTypeEnum.MDX_NUMERIC_OPERATOR:
      return new MDXNumericOperator();
    case OLAPNodeTypeEnum.MDX_NUMERIC_IIF:
      return new MDXNumericIIF();
    case OLAPNodeTypeEnum.MDX_STRING_IIF:
      return new MDXStringIIF();
    case OLAPNodeTypeEnum.MDX_COUNT:
      return new MDXCount();
    case OLAPNodeTypeEnum.MDX_NULL:
      return new MDXNull();
    case OLAPNodeTypeEnum.MDX_SUBSET:
      return new MDXSubset();
    case OLAPNodeTypeEnum.MDX_IS:
      return new MDXIs();
    case OLAPNodeTypeEnum.COGMDX_DEFAULT_MEASURE:
      return new CogMDXDefaultMeasure();
    case OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY:
      return new TNodeMDFOnSingleHierarchy();
    case OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY:
      return new TNodeMDFOnSingleUnrefHierarchy();
    case OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER:
      return new TNodeValueDetailFilter();
    case OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY:
      return new TNodeSlicerOnUnreferencedHierarchy();
    case OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY:
      return new TNodeSlicerOnProjectedHierarchy();
    case OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE:
      return new CogMDXCompleteTuple();
    case OLAPNodeTypeEnum.MDX_RANK:
      return new MDXRank();
    case OLAPNodeTypeEnum.MDX_ORDINAL:
      return new MDXOrdinal();
    case OLAPNodeTypeEnum.MDX_IS_EMPTY:
      return new MDXIsEmpty();
    case OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET:
      return new TNodeShieldContextDependentSet();
    case OLAPNodeTypeEnum.MDX_EXTRACT:
      return new MDXExtract();
    // Here and at several other TNODE_ constants, such as TNODE_PROJECTED_PROPERTY,
    // TNODE_YUKON_CALC_CONTEXT, TNODE_NLC_REPLACEMENT and TNODE_NAMEDSET_EXPRESSION_WRAPPER, the
    // class name does not spell out the constant's name. A text search for one will not find the
    // other.
    case OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS:
      return new TNodeORdMDFsOnDiffHiers();
    case OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS:
      return new TNodeORdMDFsAndVDFs();
    case OLAPNodeTypeEnum.MDX_NOT:
      return new MDXNot();
    case OLAPNodeTypeEnum.MDX_AND:
      return new MDXAnd();
    case OLAPNodeTypeEnum.MDX_OR:
      return new MDXOr();
    case OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET:
      return new TNodeApplyORdMDFsOnDiffHiersToSet();
    case OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION:
      return new TNodeUnbCompensation();
    case OLAPNodeTypeEnum.MDX_IS_LEAF:
      return new MDXIsLeaf();
    case OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY:
      return new TNodeProjProperty();
    case OLAPNodeTypeEnum.TNODE_SORT:
      return new TNodeSort();
    case OLAPNodeTypeEnum.TNODE_SORTITEM:
      return new TNodeSortItem();
    case OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS:
      return new TNodeIntersectingWDSCalcs();
    case OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER:
      return new TNodeIfCurrentMemberIsMember();
    case OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS:
      return new TNodeMergeIntersectingWDS();
    case OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS:
      return new TNodeAddMemberToTupleWithDefaultMembers();
    case OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE:
      return new TNodeBuildTagTuple();
    case OLAPNodeTypeEnum.MDX_SET_IIF:
      return new MDXSetIIF();
    case OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT:
      return new TNodeAddMemberToContext();
    case OLAPNodeTypeEnum.MDX_STRING_CONSTANT:
      return new MDXStringConstant();
    case OLAPNodeTypeEnum.MDX_EXISTS:
      return new MDXExists();
    case OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER:
      return new MDXParameterMember();
    case OLAPNodeTypeEnum.TNODE_DFSL_AGGR_CALC:
      return new TNodeDFSLAggrCalc();
    case OLAPNodeTypeEnum.TNODE_DFSL_AGGR:
      return new TNodeDFSLAggr();
    case OLAPNodeTypeEnum.TNODE_DFSL_AGGR_SET:
      return new TNodeDFSLAggrSet();
    case OLAPNodeTypeEnum.TNODE_ADD_COND_AGGR_TO_DFSL_AGGR_CALC:
      return new TNodeAddCondAggrToDFSLAggrCalc();
    case OLAPNodeTypeEnum.TNODE_ADD_AGGR_TO_DFSL_AGGR_CALC:
      return new TNodeAddAggrToDFSLAggrCalc();
    case OLAPNodeTypeEnum.TNODE_DFSL_AGGR_COND:
      return new TNodeDFSLAggrCond();
    case OLAPNodeTypeEnum.TNODE_RS_NON_MEASURE_COUNT_SET:
      return new TNodeRSNonMeasureCountSet();
    case OLAPNodeTypeEnum.TNODE_FOR_CLAUSE:
      return new TNodeForClause();
    case OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS:
      return new TNodeRemoveNonDetailSets();
    case OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET:
      return new TNodeAddMemberToContextForSet();
    case OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET:
      return new TNodeApplySummaryFilterToSet();
    case OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS:
      return new TNodeYukonImplicitMembers();
    case OLAPNodeTypeEnum.TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET:
      return new TNodeYukonAddMemberToSummarySet();
    case OLAPNodeTypeEnum.COGMDX_SCALAR_FUNCTION:
      return new CogMDXScalarFunction();
    case OLAPNodeTypeEnum.COGMDX_EMPTYSET:
      return new CogMDXEmptySet();
    case OLAPNodeTypeEnum.MDX_RANGE_SET:
      return new MDXRangeSet();
    case OLAPNodeTypeEnum.MDX_BASE_SET:
      return new BaseSet();
    case OLAPNodeTypeEnum.COGMDX_STRING_FUNCTION:
      return new CogMDXStringFunction();
    case OLAPNodeTypeEnum.MDX_DATETIME_CONSTANT:
      return new MDXDateTimeConstant();
    case OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT:
      return new TNodeYukonCalculationContext();
    case OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP:
      return new TNodeBreakApartUnionForCogMDXGroup();
    case OLAPNodeTypeEnum.MDX_ADDCALCULATEDMEMBERS:
      return new MDXAddCalculatedMembers();
    case OLAPNodeTypeEnum.MDX_STRTOVALUE:
      return new MDXStrToValueFunction();
    case OLAPNodeTypeEnum.MDX_TIMETODATE:
      return new MDXTimeToDate();
    case OLAPNodeTypeEnum.MDX_LINKMEMBER:
      return new MDXLinkMember();
    // MDX_MS_VBA_FORMAT is the one MDX_ constant in this switch that yields a CogMDX class,
    // CogMDXExternalFunction. The type that node reports through getType is decided in that class,
    // and createNodeByName saves that reported type rather than this constant.
    case OLAPNodeTypeEnum.MDX_MS_VBA_FORMAT:
      return new CogMDXExternalFunction();
    case OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE:
      return new MDXParameterStringValue();
    case OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR:
      return new TNodeAddMemberToContextForNumValueExpr();
    case OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE:
      return new MDXParameterNumericValue();
    case OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE:
      return new MDXParameterDateTimeValue();
    case OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE:
      return new MDXParameterBooleanValue();
    case OLAPNodeTypeEnum.MDX_NONEMPTYCOUNT:
      return new MDXNonEmptyCount();
    case OLAPNodeTypeEnum.TNODE_TRUE_FALSE:
      return new TNodeTrueFalse();
    case OLAPNodeTypeEnum.MDX_GENERATIONS:
      return new MDXGenerations();
    case OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE:
      return new TNodeGroupBodyMeasureTuple();
    case OLAPNodeTypeEnum.MDX_DATETIME_IIF:
      return new MDXDateTimeIIF();
    case OLAPNodeTypeEnum.MDX_TODATEEX:
      return new MDXToDateEx();
    case OLAPNodeTypeEnum.TNODE_ALTERNATE_MEASURE:
      return new TNodeAlternateMeasure();
    case OLAPNodeTypeEnum.TNODE_NLC_REPLACEMENT:
      return new TNodeNestedLevelCalcReplacement();
    case OLAPNodeTypeEnum.TNODE_APPLY_REAGGREGATION_TO_MEASURE:
      return new TNodeApplyReaggregationToMeasure();
    case OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE:
      return new TNodeApplySummaryFilterToProjectedMeasure();
    case OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER:
      return new CogMDXMemberSummaryFilter();
    case OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET:
      return new TNodeApplyMemberSummaryFilterToSet();
    case OLAPNodeTypeEnum.MDX_INSTR:
      return new MDXInStr();
    case OLAPNodeTypeEnum.MDX_RIGHT:
      return new MDXRight();
    case OLAPNodeTypeEnum.MDX_LEN:
      return new MDXLen();
    case OLAPNodeTypeEnum.MDX_SET_TERMINAL:
      return new MDXSetTerminal();
    case OLAPNodeTypeEnum.TNODE_HEAD_COUNT:
      return new TNodeHeadCount();
    case OLAPNodeTypeEnum.MDX_GENERIC_SET:
      return new MDXGenericSet();
    case OLAPNodeTypeEnum.COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER:
      return new CogMDXCubeCalculatedDefaultMember();
    case OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY:
      return new TNodeSlicerOnReferencedHierarchy();
    case OLAPNodeTypeEnum.COGMDX_NUMERIC_PROPERTIES_WRAPPER:
      return new CogMDXNumericPropertiesWrapper();
    case OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER:
      return new CogMDXROLAPRelativeTimeMember();
    case OLAPNodeTypeEnum.TNODE_NAMEDSET_EXPRESSION_WRAPPER:
      return new TNodeNamedSetExpression();
    case OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_DEFINITION:
      return new MDXPushdownQueryDefinition();
    case OLAPNodeTypeEnum.MDX_PUSHDOWN_QUERY_REFERENCE:
      return new MDXPushdownQueryReference();
    // The pushdown kinds come in groups: a definition node and a reference node, and for custom
    // sets and for custom values a TNode plus an MDX node each.
    case OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET:
      return new TNodePushdownAsCustomSet();
    case OLAPNodeTypeEnum.MDX_CUSTOM_SET:
      return new MDXCustomSet();
    case OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY:
      return new TNodeMDFOnSingleRefHierarchy();
    case OLAPNodeTypeEnum.MDX_NULL_MEMBER:
      return new MDXNullMember();
    case OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMVALUE:
      return new TNodePushdownAsCustomValue();
    case OLAPNodeTypeEnum.MDX_CUSTOM_VALUE:
      return new MDXCustomValue();
    case OLAPNodeTypeEnum.MDX_DRILLDOWNMEMBER:
      return new MDXDrilldownMember();
    // Any ID without a case yields null rather than an exception, so callers have to check the
    // result; createNodeByName does so before configuring the node. This includes category-only
    // constants such as TNODE_ABSTRACT_MDX_SET, TNODE_ABSTRACT_DETAIL_FILTER and
    // TNODE_ABSTRACT_SLICER.
    default:
      return null;
    }
  }
  /**
   * Low end of the fixed node ID bounds that this factory reports. The value is a constant and is
   * not derived from the cases above.
   */
  @Override
  public int getLowNodeID() { return 1000; }
  /**
   * High end of the same bounds; together with the low end of 1000 it spans 100000 values.
   */
  @Override
  public int getHighNodeID() {return 101000; }

  /**
   * Returns null when the name is unknown or maps to an ID without a case. Otherwise it returns a
   * node that already has its ID, environment and saved type set. For example, a name whose type
   * is MDX_QUERY yields a new MDXQuery carrying the generator's next ID.
   */
  @Override
  public IXQEQueryNode createNodeByName(String name) {
    IXQEQueryNode xNode = null;
    // The Integer wrapper lets an unmatched name come back as null. That null is checked before
    // intValue unboxes it, because unboxing a null would throw NullPointerException.
    Integer type = OLAPNodeTypeEnum.getTypeByName(name);
    if (type != null){
     xNode = componentCreateNode(type.intValue());
     // Covers a name that OLAPNodeTypeEnum knows but for which componentCreateNode has no case.
     if (xNode != null) {
       // Each successful call draws a new ID from the factory's shared generator, so two nodes
       // made by name never get the same ID from it. A null result consumes no ID.
       xNode.setNodeId(mIdGenerator.getNextID());
       // Uses the factory's inherited environment field, so every node made through this path
       // carries the factory's planning environment.
       xNode.setPlanningEnvironment(environment);
       // Saves the type the node itself reports through getType, not the looked-up number. The two
       // can differ only if a created class reports a different constant.
       xNode.saveNodeType(xNode.getType());
     }
    }
    return xNode;
  }
}
