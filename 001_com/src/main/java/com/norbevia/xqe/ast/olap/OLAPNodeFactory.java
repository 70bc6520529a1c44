package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;

/**
 * Create nodes from the OLAP subset of the tree.
 * 
 */
public final class OLAPNodeFactory extends XQENodeFactory{
  @Override
  public IXQEQueryNode componentCreateNode(int typeID) {
    // Each type ID maps to a fresh, unconfigured node instance; callers such as createNodeByName
    // assign the node ID, environment and saved type afterwards. IDs that have no case here fall
    // through to null.
    switch (typeID) {
    case 1002:
      return new MDXQuery();
    case 1003:
      return new MDXNamedSetDefinition();
    case 1004:
      return new MDXSetAliasDefinition();
    case 1005:
      return new MDXCalculatedMemberDefinition();
    case 1006:
      return new MDXEdge();
    case 1007:
      return new MDXFromCube();
    case 1008:
      return new MDXDimensionLine();
    case 1009:
      return new CogMDXSlicer();
    case 1010:
      return new CogMDXDetailFilter();
    case 1011:
      return new CogMDXSummaryFilter();
    case 1012:
      return new CogMDXAggregate();
    case 1013:
      return new MDXCalculatedMemberReference();
    case 1014:
      return new MDXNamedSetReference();
    case 1015:
      return new MDXSetAliasReference();
    case 1016:
      return new CogMDXProperties();
    case 1018:
      return new TNodeApplyMDFOnSingleHierarchyToSet();
    case 1020:
      return new TNodeApplyVDFToSet();
    case 1025:
      return new BaseProperty();
    case 1026:
      return new CogMDXNest();
    case 1027:
      return new CogMDXGroup();
    case 1028:
      return new CogMDXReportSummaryExpr();
    case 1029:
      return new CogMDXIn();
    case 1030:
      return new MDXCrossjoin();
    case 1032:
      return new MDXExcept();
    case 1033:
      return new MDXDistinct();
    case 1034:
      return new MDXRelativeMember();
    case 1035:
      return new MDXFirstLastChild();
    case 1036:
      return new MDXLevel();
    case 1037:
      return new MDXHierarchize();
    case 1038:
      return new MDXIntersect();
    case 1039:
      return new MDXSet();
    case 1040:
      return new MDXMembers();
    case 1041:
      return new MDXTopBottomFunction();
    case 1042:
      return new MDXHeadTailFunction();
    case 1043:
      return new MDXAncestor();
    case 1044:
      return new MDXAncestors();
    case 1045:
      return new MDXAscendants();
    case 1046:
      return new MDXParent();
    case 1047:
      return new MDXCousin();
    case 1048:
      return new MDXChildren();
    case 1049:
      return new MDXParallelPeriod();
    case 1050:
      return new MDXOpeningClosingPeriod();
    case 1051:
      return new MDXSiblings();
    case 1052:
      return new MDXDescendants();
    case 1053:
      return new MDXFilter();
    case 1054:
      return new MDXSetItem();
    case 1055:
      return new MDXTupleItem();
    case 1057:
      return new MDXGenerate();
    case 1058:
      return new MDXOrder();
    case 1059:
      return new MDXValue();
    case 1060:
      return new MDXSummaryFunction();
    case 1064:
      return new MDXNumericConstant();
    case 1065:
      return new BaseLevel();
    case 1066:
      return new MDXLevels();
    case 1067:
      return new BaseMember();
    case 1069:
      return new MDXTuple();
    case 1070:
      return new MDXComparisonOperator();
    case 1073:
      return new BaseHierarchy();
    case 1074:
      return new MDXLastPeriods();
    case 1075:
      return new MDXPeriodsToDate();
    case 1076:
      return new MDXCurrentMember();
    case 1077:
      return new MDXDefaultMember();
    case 1080:
      return new CogMDXReportSummary();
    case 1081:
      return new TNodeBuildTagMember();
    case 1082:
      return new TNodeRemoveTagTuples();
    case 1083:
      return new TNodeApplyHeadSuppression();
    case 1084:
      return new MDXNumericOperator();
    case 1085:
      return new MDXNumericIIF();
    case 1086:
      return new MDXStringIIF();
    case 1087:
      return new MDXCount();
    case 1089:
      return new MDXNull();
    case 1090:
      return new MDXSubset();
    case 1091:
      return new MDXIs();
    case 1092:
      return new CogMDXDefaultMeasure();
    case 1093:
      return new TNodeMDFOnSingleHierarchy();
    case 1094:
      return new TNodeMDFOnSingleUnrefHierarchy();
    case 1095:
      return new TNodeValueDetailFilter();
    case 1097:
      return new TNodeSlicerOnUnreferencedHierarchy();
    case 1098:
      return new TNodeSlicerOnProjectedHierarchy();
    case 1099:
      return new CogMDXCompleteTuple();
    case 1100:
      return new MDXRank();
    case 1101:
      return new MDXOrdinal();
    case 1104:
      return new MDXIsEmpty();
    case 1105:
      return new TNodeShieldContextDependentSet();
    case 1106:
      return new MDXExtract();
    case 1107:
      return new TNodeORdMDFsOnDiffHiers();
    case 1108:
      return new TNodeORdMDFsAndVDFs();
    case 1109:
      return new MDXNot();
    case 1110:
      return new MDXAnd();
    case 1111:
      return new MDXOr();
    case 1112:
      return new TNodeApplyORdMDFsOnDiffHiersToSet();
    case 1113:
      return new TNodeUnbCompensation();
    case 1114:
      return new MDXIsLeaf();
    case 1116:
      return new TNodeProjProperty();
    case 1117:
      return new TNodeSort();
    case 1118:
      return new TNodeSortItem();
    case 1119:
      return new TNodeIntersectingWDSCalcs();
    case 1120:
      return new TNodeIfCurrentMemberIsMember();
    case 1121:
      return new TNodeMergeIntersectingWDS();
    case 1122:
      return new TNodeAddMemberToTupleWithDefaultMembers();
    case 1124:
      return new TNodeBuildTagTuple();
    case 1125:
      return new MDXSetIIF();
    case 1126:
      return new TNodeAddMemberToContext();
    case 1127:
      return new MDXStringConstant();
    case 1128:
      return new MDXExists();
    case 1129:
      return new MDXParameterMember();
    case 1130:
      return new TNodeDFSLAggrCalc();
    case 1131:
      return new TNodeDFSLAggr();
    case 1133:
      return new TNodeDFSLAggrSet();
    case 1134:
      return new TNodeAddCondAggrToDFSLAggrCalc();
    case 1135:
      return new TNodeAddAggrToDFSLAggrCalc();
    case 1136:
      return new TNodeDFSLAggrCond();
    case 1137:
      return new TNodeRSNonMeasureCountSet();
    case 1138:
      return new TNodeForClause();
    case 1139:
      return new TNodeRemoveNonDetailSets();
    case 1140:
      return new TNodeAddMemberToContextForSet();
    case 1141:
      return new TNodeApplySummaryFilterToSet();
    case 1142:
      return new TNodeYukonImplicitMembers();
    case 1143:
      return new TNodeYukonAddMemberToSummarySet();
    case 1144:
      return new CogMDXScalarFunction();
    case 1145:
      return new CogMDXEmptySet();
    case 1147:
      return new MDXRangeSet();
    case 1148:
      return new BaseSet();
    case 1149:
      return new CogMDXStringFunction();
    case 1151:
      return new MDXDateTimeConstant();
    case 1152:
      return new TNodeYukonCalculationContext();
    case 1153:
      return new TNodeBreakApartUnionForCogMDXGroup();
    case 1154:
      return new MDXAddCalculatedMembers();
    case 1155:
      return new MDXStrToValueFunction();
    case 1156:
      return new MDXTimeToDate();
    case 1157:
      return new MDXLinkMember();
    case 1158:
      return new CogMDXExternalFunction();
    case 1159:
      return new MDXParameterStringValue();
    case 1160:
      return new TNodeAddMemberToContextForNumValueExpr();
    case 1161:
      return new MDXParameterNumericValue();
    case 1162:
      return new MDXParameterDateTimeValue();
    case 1163:
      return new MDXParameterBooleanValue();
    case 1164:
      return new MDXNonEmptyCount();
    case 1165:
      return new TNodeTrueFalse();
    case 1166:
      return new MDXGenerations();
    case 1167:
      return new TNodeGroupBodyMeasureTuple();
    case 1168:
      return new MDXDateTimeIIF();
    case 1169:
      return new MDXToDateEx();
    case 1170:
      return new TNodeAlternateMeasure();
    case 1171:
      return new TNodeNestedLevelCalcReplacement();
    case 1172:
      return new TNodeApplyReaggregationToMeasure();
    case 1173:
      return new TNodeApplySummaryFilterToProjectedMeasure();
    case 1174:
      return new CogMDXMemberSummaryFilter();
    case 1175:
      return new TNodeApplyMemberSummaryFilterToSet();
    case 1176:
      return new MDXInStr();
    case 1177:
      return new MDXRight();
    case 1178:
      return new MDXLen();
    case 1180:
      return new MDXSetTerminal();
    case 1182:
      return new TNodeHeadCount();
    case 1183:
      return new MDXGenericSet();
    case 1184:
      return new CogMDXCubeCalculatedDefaultMember();
    case 1185:
      return new TNodeSlicerOnReferencedHierarchy();
    case 1186:
      return new CogMDXNumericPropertiesWrapper();
    case 1187:
      return new CogMDXROLAPRelativeTimeMember();
    case 1188:
      return new TNodeNamedSetExpression();
    case 1189:
      return new MDXPushdownQueryDefinition();
    case 1190:
      return new MDXPushdownQueryReference();
    case 1191:
      return new TNodePushdownAsCustomSet();
    case 1192:
      return new MDXCustomSet();
    case 1193:
      return new TNodeMDFOnSingleRefHierarchy();
    case 1194:
      return new MDXNullMember();
    case 1195:
      return new TNodePushdownAsCustomValue();
    case 1196:
      return new MDXCustomValue();
    case 1197:
      return new MDXDrilldownMember();
    // Unknown or unsupported type IDs yield null instead of throwing, so callers must check the
    // result; createNodeByName passes that null straight back.
    default:
      return null;
    }
  }
  /**
   * This factory claims type IDs from 1000 upward; every ID in the switch lies between these
   * bounds, but IDs inside the range with no case still produce null.
   */
  @Override
  public int getLowNodeID() { return 1000; }
  /**
   * The upper bound is far above the highest ID handled here, so the range reserves room for IDs
   * with no case yet.
   */
  @Override
  public int getHighNodeID() {return 101000; }

  /**
   * Resolves a node name to its OLAP type ID and builds the node fully configured; returns null
   * when the name is unknown or the ID has no case in componentCreateNode.
   */
  @Override
  public IXQEQueryNode createNodeByName(String name) {
    IXQEQueryNode xNode = null;
    // A null type means the name is not an OLAP node name; no node is created and no ID is
    // consumed.
    Integer type = OLAPNodeTypeEnum.getTypeByName(name);
    if (type != null){
     xNode = componentCreateNode(type.intValue());
     if (xNode != null) {
       // The ID is drawn only after a node was actually created, so unknown names or unhandled
       // types never advance the generator.
       xNode.setNodeId(mIdGenerator.getNextID());
       xNode.setPlanningEnvironment(environment);
       // The node records its own getType() value, which for subclasses overriding getType may
       // differ from the ID used to build it.
       xNode.saveNodeType(xNode.getType());
     }
    }
    return xNode;
  }
}
