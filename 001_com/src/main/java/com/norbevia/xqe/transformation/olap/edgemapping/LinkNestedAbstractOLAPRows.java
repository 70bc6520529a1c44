package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.GenerateContext;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation links the AbstractOLAPRow of a given CogMDXGroup
 * with that of its ancestor CogMDXGroup.
 */
public class LinkNestedAbstractOLAPRows extends Transformation {
  /**
   * Default constructor.
   */
  public LinkNestedAbstractOLAPRows () {
    mName = "This transformation links the AbstractOLAPRow of a given CogMDXGroup with that of its ancestor CogMDXGroup.";
    mPassNumbers = new int[] { 35 };
    mTypes = new int [] { OLAPNodeTypeEnum.COGMDX_GROUP,
                          OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
  }


  /**
   * This transformation links the AbstractOLAPRow of a given CogMDXGroup
   * with that of its ancestor CogMDXGroup.
   *
   * @param target the target node
   * @param environment the planning environment
   */
  public void apply (IXQEQueryNode target, PlanningEnvironment environment) {

    // Initialization of local variables
    CogMDXGroup      cogMDXGroup = (CogMDXGroup) target;
    IHierarchy       hierarchy = cogMDXGroup.getFirstSetHierarchy();
    AbstractOLAPColumn cogMDXGroupFirstColumn = cogMDXGroup.getFirstAbstractOLAPColumn();

    List<AbstractOLAPColumn> abstractOLAPColumnList  = new ArrayList<AbstractOLAPColumn>();
    abstractOLAPColumnList.addAll(cogMDXGroup.getAbstractOLAPColumnList());

    AbstractOLAPRow cogMDXGroupRowParent;
    EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
    MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

    // Search for the candidate ancestor group for linking
    // for each column in the cogMDXGroup
    for (AbstractOLAPColumn cogMDXGroupColumn : abstractOLAPColumnList) {

      AbstractOLAPRow cogMDXGroupRow = cogMDXGroupColumn.getParentRow();
      AbstractOLAPRow orgCogMDXGroupRow = cogMDXGroupRow;
      cogMDXGroupRowParent = cogMDXGroupRow.getParentRow();

      List<AbstractMDXSet> ancestorGroups = null;

      // Get possible targets AbstractMDXSet
      if (!cogMDXGroup.isTopWithinUnbCompCrossjoin()) {

        if (BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)) {
          ancestorGroups = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
        }

        if (ancestorGroups == null) {
          CogMDXGroup ancestorGroup = BuildXOLAPEdgeMappingUtilities.getRaggedCompensationAncestorGroup(cogMDXGroup);
          if (ancestorGroup == null) {
            ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
          }
          if (ancestorGroup != null) {
            ancestorGroups = new ArrayList<AbstractMDXSet>();
            ancestorGroups.add(ancestorGroup);
          }
        }

        if (ancestorGroups == null) {
          // No ancestor group found. In this case, the target group
          // is the top-most group: Reuse the same rowset
          addTopMostRow(cogMDXGroup, cogMDXGroupRow);

          // Build the related actions for summary
          if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
              !cogMDXGroupColumn.hasActions()) {
            BuildXOLAPEdgeMappingUtilities.buildActions(cogMDXGroup, null, edgeElementFactory, cogMDXGroupColumn, mdxEdge);
          }

          continue;
        }
      } else {
        ancestorGroups = new ArrayList<AbstractMDXSet>();
        ancestorGroups.add((AbstractMDXSet) cogMDXGroup.getParent());
      }

      // Navigate through each possible ancestor group, linking the cogMDXGroupRows when necessary
      AbstractMDXSet firstAncestorGroup = null;
      for (AbstractMDXSet currAncestorGroup: ancestorGroups) {

        AbstractMDXSet ancestorGroup = currAncestorGroup;

        // If the target Group is generating the same hierarchy
        //  as a preceding group, move up the parents
        //  to an unrelated hierarchy/group.
        if ((ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) &&
            (((CogMDXGroup)ancestorGroup).getFirstSetHierarchy().equals(hierarchy)) &&
            (ancestorGroup.isGenerateContextRequired())) {

          IHierarchy ancestorHierarchy = ((CogMDXGroup) ancestorGroup).getFirstSetHierarchy();

          // Climb while the ancestor repeats the target's hierarchy and still requires a generate
          // context; the climb stops at the first group with another hierarchy or no generate
          // context.
          while ((ancestorHierarchy.equals(hierarchy)) &&
                 (ancestorGroup.isGenerateContextRequired())) {
            ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            if (ancestorGroup == null) {
              break;
            }
            ancestorHierarchy = ((CogMDXGroup) ancestorGroup).getFirstSetHierarchy();
          }

          // Running out of ancestors during the climb means the target is treated as top-most, and
          // the rest of the linking for this ancestor is skipped.
          if (ancestorGroup == null) {
            // No ancestor group found. In this case, the target group
            // is the top-most group: Reuse the same rowset
            addTopMostRow(cogMDXGroup, cogMDXGroupRow);
            continue;

          }
        }


        // If this is not the first ancestor we've found for this group,
        // then we have to create a new row each time.
        if  (firstAncestorGroup == null) {
          // This is the first group, so we'll use the one we currently have
          firstAncestorGroup = ancestorGroup;
        }
        else {
          // This is a new group: use a copy of the original row.
          cogMDXGroupRow = (AbstractOLAPRow)orgCogMDXGroupRow.copy(edgeElementFactory, false);
          // The group's row is replaced by the copy, so after the loop the group points at the row
          // made for its last ancestor.
          cogMDXGroup.setAbstractOLAPRow(cogMDXGroupRow);
          // A null parent row leaves the copy attached only to the group; it is not added to any
          // row cycle here.
          if (cogMDXGroupRowParent != null) {
            ((OLAPRowCycle)cogMDXGroupRowParent).addRow(cogMDXGroupRow, false);
          }
        }

        AbstractOLAPColumn ancestorColumn = ancestorGroup.getFirstAbstractOLAPColumn();
        // If the ancestor group is already defining a row or a row cycle for
        // the associated context member or measure
        if (ancestorColumn.isContext()) {
          // A context column is expected to sit in an OLAPRowCycle; the cast fails if its parent
          // row is of another kind.
          OLAPRowCycle ancestorRowCycle = (OLAPRowCycle) ancestorGroup.getFirstAbstractOLAPColumn().getParentRow();
          // Is a current member required
          if ((!cogMDXGroupRow.isCycle()) &&
              (!ancestorColumn.getHierarchy().equals(cogMDXGroupRow.getFirstColumn().getHierarchy()))) {
            // Add a current member same as context column
            BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(edgeElementFactory,
                ancestorGroup,
                (OLAPContextColumn)ancestorColumn,
                cogMDXGroupRow,
                mdxEdge);
            // Handle spacers
            if (cogMDXGroup.isSpacerReplacement()) {
              // For a spacer replacement, the rowset moves from the group's first column to the
              // new first column and the old column's rowset is cleared, so exactly one column
              // keeps it.
              cogMDXGroupRow.getFirstColumn().setContextMember(false);
              cogMDXGroupRow.getFirstColumn().setRowset(cogMDXGroupFirstColumn.getRowset());
              cogMDXGroupFirstColumn.setRowset(null);
            }
          }
          // The target row becomes a child of the ancestor's row cycle.
          ancestorRowCycle.addRow(cogMDXGroupRow, false);

          // Build the related actions for summary
          if (ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
              !ancestorColumn.hasActions()) {
            BuildXOLAPEdgeMappingUtilities.buildActions(ancestorGroup, null, edgeElementFactory, ancestorColumn, mdxEdge);
          }

          // The original row is passed rather than the current one, so a copy picks up properties
          // that only the original carries.
          cogMDXGroupRow.updateMissingAbstractMDXSetProp(orgCogMDXGroupRow);
         }
        // If the ancestor group is defining a row or a row cycle for a non-context tuple
        else {
          // Create and insert a copy of the target column in the row
          // associated with the compatible ancestor group
          if (ancestorColumn.getParentRow() != null) {
            AbstractOLAPColumn newAncestorColumn = (AbstractOLAPColumn) ancestorColumn.copy(edgeElementFactory, true);
            ancestorColumn = newAncestorColumn;
          }
          // The ancestor column goes into the target row at its own tuple position, which keeps
          // the tuple order.
          cogMDXGroupRow.insertColumn(ancestorColumn,
                                      ancestorColumn.getTuplePosition());
          // From here on the ancestor group shares the target's row.
          ancestorGroup.setAbstractOLAPRow(cogMDXGroupRow);

          // Push the spacers of the ancestor group down onto the row.
          if (ancestorGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) &&
              ((CogMDXGroup)ancestorGroup).getSpacerList() != null) {
            ActionFactory actionFactory = edgeElementFactory.getActionFactory();
            InsertCrosstabSpacer insertCrosstabSpacer = (InsertCrosstabSpacer)actionFactory.createActionByType(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE);
            cogMDXGroupRow.addAction(insertCrosstabSpacer);

            insertCrosstabSpacer.setSpacerList(((CogMDXGroup)ancestorGroup).getSpacerList());
            ((CogMDXGroup)ancestorGroup).setSpacerList(null);
          }

          if (ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
            RSAPIEdgeRowset rowset = ((CogMDXGroup)ancestorGroup).getRSAPIEdgeRowset();

            // A remove action is added only for a non-detail group whose rowset has at least one
            // group body measure; a null rowset adds nothing.
            if (rowset != null && rowset.getNumberOfGroupBodyMeasures() > 0) {
              if (((CogMDXGroup)ancestorGroup).isNonDetailGroupBodyValue()) {
                cogMDXGroupRow.addRemoveAction(edgeElementFactory);
              }
            }
          }

          // Build the related actions for summary
          if (ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
              !ancestorColumn.hasActions()) {
            BuildXOLAPEdgeMappingUtilities.buildActions(ancestorGroup, null, edgeElementFactory, ancestorColumn, mdxEdge);
          }

          cogMDXGroupRow.updateMissingAbstractMDXSetProp(orgCogMDXGroupRow);

          // The cast in the second operand runs only when the type is not 1030.
          if (ancestorGroup.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN ||
              !((CogMDXGroup)ancestorGroup).isTopWithinUnbCompCrossjoin()) {

            // Ordered-nested ancestors keep the current ancestor; any other group of category 1027
            // moves on to its own nearest ancestor group, so the row is linked one more level up.
            if (ancestorGroup.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) &&
                !BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder((CogMDXGroup)ancestorGroup)) {

              // Search for the next candidate group for linking
              ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
              if (ancestorGroup == null) {
                // No ancestor group found. In this case, the target group
                // is the top-most group: Reuse the same rowset
                addTopMostRow(cogMDXGroup, cogMDXGroupRow);

                // Build the related actions for summary
                boolean isSummary = cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY;
                if (isSummary && !cogMDXGroupColumn.hasActions()) {
                  BuildXOLAPEdgeMappingUtilities.buildActions(cogMDXGroup, null, edgeElementFactory, cogMDXGroupColumn, mdxEdge);
                }

                continue;
              }
            }
            // Here ancestorGroup is either the next ancestor or the unchanged current one; a null
            // first column skips the extra linking.
            ancestorColumn = ancestorGroup.getFirstAbstractOLAPColumn();

            // If the next ancestor group is already defining a row or a row cycle for the associated context member
            if (ancestorColumn != null) {
              if (ancestorColumn.isContext()) {
                OLAPRowCycle ancestorRowCycle = (OLAPRowCycle) ancestorColumn.getParentRow();

                if ((!cogMDXGroupRow.isCycle()) &&
                    (!ancestorColumn.getHierarchy().equals(cogMDXGroupRow.getFirstColumn().getHierarchy()))) {
                  // Add a current member same as context column
                  BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(edgeElementFactory,
                                                                                        ancestorGroup,
                                                                                        (OLAPContextColumn)ancestorColumn,
                                                                                        cogMDXGroupRow,
                                                                                        mdxEdge);
                }

                ancestorRowCycle.addRow(cogMDXGroupRow, false);

                // Build the related actions for summary
                if (ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
                    !ancestorColumn.hasActions()) {
                  BuildXOLAPEdgeMappingUtilities.buildActions(ancestorGroup, null, edgeElementFactory, ancestorColumn, mdxEdge);
                }
              }
            }
          }
        }
      }
    }

    // Build the related actions for summary
    if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
        !cogMDXGroupFirstColumn.hasActions()) {
      List<RSAPIDataItem> rsapiDataItemList = cogMDXGroup.getRSAPIDataItemList();
      RSAPIDataItem rsapiDataItem = null;
      if (rsapiDataItemList != null) {
        // Only the first data item is used, so an empty non-null list throws here.
        rsapiDataItem = rsapiDataItemList.get(0);
      }
      BuildXOLAPEdgeMappingUtilities.buildActions(cogMDXGroup, rsapiDataItem, edgeElementFactory, cogMDXGroupFirstColumn, mdxEdge);
    }



    // Give the crosstab spacer to the row
    InsertCrosstabSpacer insertCrosstabSpacer;
    // Spacer actions are moved from each column up to the row that owns it once linking is done,
    // because linking may have changed which row that is.
    for (AbstractOLAPColumn cogMDXGroupColumn: abstractOLAPColumnList) {
      insertCrosstabSpacer = (InsertCrosstabSpacer) cogMDXGroupColumn.getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);
      if (insertCrosstabSpacer != null) {
        cogMDXGroupColumn.removeAction(insertCrosstabSpacer);
        cogMDXGroupColumn.getParentRow().addAction(insertCrosstabSpacer);
      }
    }

    // Tell environment that we might need to re-walk tree
    environment.setTreeHasBeenModified();
  }

  /**
   * Attaches the row directly under the edge mapping for a group with no ancestor to link to. The
   * caller must make sure the group is under node type 1006.
   */
  private void addTopMostRow(CogMDXGroup cogMDXGroup,
                             AbstractOLAPRow cogMDXGroupRow) {
    MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    XOLAPEdgeMapping xOLAPEdgeMapping = mdxEdge.getXOLAPEdgeMapping();
    xOLAPEdgeMapping.addRow(cogMDXGroupRow, false);

    // Special case, if we've got a generate context and a crosstab spacer we pull the spacer.
    InsertCrosstabSpacer insertCrosstabSpacer;
    insertCrosstabSpacer = (InsertCrosstabSpacer)cogMDXGroupRow.getActionOfTypeForMUN(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE, null);

    AbstractOLAPColumn cogMDXGroupRowFirstColumn = cogMDXGroupRow.getFirstColumn();
    GenerateContext generateContext = (GenerateContext)cogMDXGroupRowFirstColumn.getActionOfTypeForMUN(ActionTypeEnum.GENERATE_CONTEXT_TYPE, null);
    // When the row has a generate context, any spacer descriptor that applies to the first
    // column's rowset lifts the whole spacer action to the root row cycle.
    if (insertCrosstabSpacer != null &&
        generateContext != null) {
      List<CrosstabSpacerDescriptor> descriptors = insertCrosstabSpacer.getSpacerList();
      for (CrosstabSpacerDescriptor descriptor: descriptors) {
        if (descriptor.applies(cogMDXGroupRowFirstColumn.getRowset(), false)) {
          // Several applying descriptors add the same action again each time; the remove after the
          // first match does nothing.
          xOLAPEdgeMapping.getRootRowCycle().addAction(insertCrosstabSpacer);
          cogMDXGroupRow.removeAction(insertCrosstabSpacer);
        }
      }
    }
  }

  /**
   * Evaluates the query condition on the given target.
   *
   * @param target the target node
   * @param environment the planning environment
   * @return true if the query condition is true
   */
  public boolean passesQueryCondition (IXQEQueryNode target, PlanningEnvironment environment) {

    //  Initialization of local variables
    XQETrace trace = environment.getTrace();

    CogMDXGroup cogMDXGroup = (CogMDXGroup) target;

    MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
    if (mdxEdge == null) {
      // The target CogMDXGroup is not under a MDXEdge node.
      // This transformation is not applicable.
      traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
      return false;
    }

    if (mdxEdge.getXOLAPEdgeMapping() == null) {
      // The target MDXEdge has not yet an
      // associated XOLAPEdgeMapping.
      // This transformation is not applicable.
      traceQueryCondition(false, "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
      return false;
    }

    if (cogMDXGroup.getAbstractOLAPColumnList() == null) {
      // The target CogMDXGroup does not have
      // an associated AbstractOLAPColumn.
      // This transformation is not applicable.
      traceQueryCondition(false, "The target CogMDXGroup has not an associated AbstractOLAPColumn.", trace);
      return false;
    }
    // The two checks below assume the first column exists whenever the column list is not null.
    if (cogMDXGroup.getFirstAbstractOLAPColumn().getParentRow() == null) {
      // The target CogMDXGroup does not have
      // an associated AbstractOLAPRow.
      // This transformation is not applicable.
      traceQueryCondition(false, "The target CogMDXGroup has not an associated AbstractOLAPRow.", trace);
      return false;
    }
    // Only rows not yet nested under another row qualify, so each group is linked at most once.
    if (cogMDXGroup.getFirstAbstractOLAPColumn().getParentRow().getParentRow() != null) {
      // The associated AbstractOLAPRow has a parent AbstractOLAPRow.
      // This transformation is not applicable.
      traceQueryCondition(false, "The associated AbstractOLAPRow has a parent AbstractOLAPRow.", trace);
      return false;
    }

    traceQueryCondition(true, "This transformation is applicable.", trace);
    return true;
  }

  /**
   * Evaluates the node condition on the given target.
   *
   * @param target the target node
   * @param environment the planning environment
   * @return true if the node condition is true
   *
   */
  public boolean passesNodeCondition (IXQEQueryNode target, PlanningEnvironment environment) {

    //  Initialization of local variables
    XQETrace       trace = environment.getTrace();
    String         traceMsg1;
    String         traceMsg2;
    String         summaryDetailIsNotReadyYet = "The detail expression of the ancestor CogMDXReportSummary is not ready.";

    CogMDXGroup      cogMDXGroup = (CogMDXGroup) target;
    AbstractOLAPColumn cogMDXGroupColumn = cogMDXGroup.getFirstAbstractOLAPColumn();
    // If the target is a CogMDXReportSummary
    // we have to check if its detail expression is ready
    // in case of success, this transformation will also build
    // the actions for this summary
    if (cogMDXGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
        !cogMDXGroupColumn.hasActions()) {
      IXQEQueryNode detailExpr = ((CogMDXReportSummary) cogMDXGroup).getDetailExpr();
      if (detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {

        CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;
        List<IXQEQueryNode> detailExprs=null;

        if (detailGroup.isGenerateContextRequired()) {
          detailExprs = BuildXOLAPEdgeMappingUtilities.getSummaryDetailExprForGenerateContext(detailGroup);

          // A detail group without a generate context is not checked here.
          for (IXQEQueryNode detailExpression: detailExprs) {
            boolean ready = BuildXOLAPEdgeMappingUtilities.isSummaryDetailReadyForBuildingActions(((CogMDXReportSummary) cogMDXGroup).getFirstAbstractOLAPColumn(), detailExpression);
            if (!ready) {
              // the detail expression is not ready
              // This transformation isn't applicable.
              traceNodeCondition(false, summaryDetailIsNotReadyYet, trace);
              return false;
            }
          }
        }
      }
    }

    // Initialization of local variables
    List<AbstractMDXSet> ancestorGroups = null;
    // Make a copy of the cogMDXGroup's columns
    List<AbstractOLAPColumn> abstractOLAPColumnList  = new ArrayList<AbstractOLAPColumn>();
    abstractOLAPColumnList.addAll(cogMDXGroup.getAbstractOLAPColumnList());

    // Get possible ancestor groups
    boolean sortCase = false;
    // This ancestor search mirrors apply; the two must stay in step, or the checks would test
    // other groups than the ones that get linked.
    if (!cogMDXGroup.isTopWithinUnbCompCrossjoin()) {

      if (BuildXOLAPEdgeMappingUtilities.isGroupNestedUnderOrder(cogMDXGroup)) {
        ancestorGroups = BuildXOLAPEdgeMappingUtilities.getInnerMostOrderedGroup(cogMDXGroup);
        sortCase = true;
        // When a group is nested under an order, apply depends on an ordered ancestor existing, so
        // a null here is reported as an internal error instead of falling back.
        if (ancestorGroups == null) {
          // There's no way we should get here, so fail it up.
          throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "ancestorGroup?");
        }
      }
      if (ancestorGroups == null) {

        CogMDXGroup ancestorGroup = BuildXOLAPEdgeMappingUtilities.getRaggedCompensationAncestorGroup(cogMDXGroup);
        if (ancestorGroup == null) {
          ancestorGroup = (CogMDXGroup) cogMDXGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        }
        if (ancestorGroup != null) {
          ancestorGroups = new ArrayList<AbstractMDXSet>();
          ancestorGroups.add(ancestorGroup);
        }
      }
    } else {
      ancestorGroups = new ArrayList<AbstractMDXSet>();
      ancestorGroups.add((AbstractMDXSet) cogMDXGroup.getParent());
    }

    // Test the conditions
    //  on each possible ancestor group
    if (ancestorGroups == null) {
      // No ancestor group found.
      // This transformation is applicable.
      traceMsg1 = "The target CogMDXGroup is the topmost group.";
      traceNodeCondition(true, traceMsg1, trace);
      return true;
    }

    IHierarchy hierarchy = cogMDXGroup.getFirstSetHierarchy();
    for (AbstractMDXSet currAncestorGroup: ancestorGroups) {



      AbstractMDXSet ancestorGroup = currAncestorGroup;
      // A row shared by id with the ancestor means the pair is already linked.
      if (ancestorGroup.getAbstractOLAPRowList() != null) {
        if (cogMDXGroup.getAbstractOLAPRowList() != null) {
          for (AbstractOLAPRow ancestorRow: ancestorGroup.getAbstractOLAPRowList()) {
            for (AbstractOLAPRow targetGroupRow: cogMDXGroup.getAbstractOLAPRowList()) {
              if (ancestorRow.getId().equals(targetGroupRow.getId())) {
                // The associated AbstractOLAPColumn is in the AbstractOLAPRow of its parent group.
                // This transformation isn't applicable.
                traceMsg1 = "The associated AbstractOLAPColumn is in the AbstractOLAPRow of its parent group.";
                // This failure is traced as a query condition, although it is returned from the
                // node condition.
                traceQueryCondition(false, traceMsg1, trace);
                return false;
              }
            }
          }
        }
      }

      // If the ancestor group is generating the same hierarchy
      //  as a siblings n-1, then we move up the parents until
      //  we find a group with a different hierarchy
      // BUT we limit this to generateContext cases
      if ((ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) &&
          (((CogMDXGroup) ancestorGroup).getFirstSetHierarchy().equals(hierarchy)) &&
          (ancestorGroup.isGenerateContextRequired())) {

        IHierarchy ancestorHierarchy = ((CogMDXGroup) ancestorGroup).getFirstSetHierarchy();

        // This is the same climb as in apply, so both stop at the same ancestor.
        while ((ancestorHierarchy.equals(hierarchy)) &&
               (ancestorGroup.isGenerateContextRequired())) {
          ancestorGroup = (CogMDXGroup) ancestorGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
          if (ancestorGroup == null) {
            break;
          }
          ancestorHierarchy = ((CogMDXGroup) ancestorGroup).getFirstSetHierarchy();
        }

        if (ancestorGroup == null) {
          // No ancestor group found.
          // This transformation is applicable.
          traceMsg1 = "The target CogMDXGroup is the topmost group.";
          traceNodeCondition(true, traceMsg1, trace);
          return true;
        }
      }

      AbstractOLAPColumn ancestorColumn;
      // Type 1113 is expected to have at least two children here, or getChild(1) fails.
      if ((ancestorGroup.getChild(0).getType() == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) &&
          (ancestorGroup.getChild(0).getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN)
         ) {
        // A target nested under the ancestor's 1030 node inside 1113 is rejected, because that
        // case is not handled.
        if (cogMDXGroup.isAncestor(ancestorGroup.getChild(0).getChild(1))) {
          // The ancestor set projects a TNodeUnbCompensation statement
          // nesting an MDXCrossjoin function. This test case is not handled.
          traceMsg1 = "The ancestor set projects a TNodeUnbCompensation node nesting an MDXCrossjoin.";
          traceNodeCondition(false, traceMsg1, trace);
          return false;
        }
      }
      // The ancestor group must have an associated AbstractOLAPColumn.
      ancestorColumn = ancestorGroup.getFirstAbstractOLAPColumn();
      if (ancestorColumn == null) {
        // The ancestor group has not an associated AbstractOLAPColumn.
        // This transformation isn't applicable.
        traceMsg1 = "The ancestor CogMDXGroup has not an associated AbstractOLAPColumn.";
        traceNodeCondition(false, traceMsg1, trace);
        return false;
      }

      // If the ancestor group is a summary we have to check if its detail expression is ready
      // in case of success, this transformation will also build
      // the actions for this summary
      if (ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
              !ancestorColumn.hasActions()) {
        IXQEQueryNode detailExpr = ((CogMDXReportSummary) ancestorGroup).getDetailExpr();
        if (detailExpr != null && detailExpr.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {

          CogMDXGroup detailGroup = (CogMDXGroup)detailExpr;
          List<IXQEQueryNode> detailExprs=null;

          if (detailGroup.isGenerateContextRequired()) {
            detailExprs = BuildXOLAPEdgeMappingUtilities.getSummaryDetailExprForGenerateContext(detailGroup);

            for (IXQEQueryNode detailExpression: detailExprs) {
              boolean ready = BuildXOLAPEdgeMappingUtilities.isSummaryDetailReadyForBuildingActions(((CogMDXReportSummary) ancestorGroup).getFirstAbstractOLAPColumn(), detailExpression);
              if (!ready) {
                // the detail expression is not ready
                // This transformation isn't applicable.
                traceNodeCondition(false, summaryDetailIsNotReadyYet, trace);
                return false;
              }
            }
          }
        }
      }

      // If the ancestor row is a cycle there is nothing more to check.
      // Otherwise fail if the ancestor group is already linked to the target group.
      if (ancestorColumn.getParentRow() != null) {
        // A cycle ancestor accepts rows through addRow, so the checks on nested columns do not
        // apply.
        if (ancestorColumn.getParentRow().isCycle()) {
          continue;
        }
        AbstractOLAPColumn              firstColumn = cogMDXGroup.getFirstAbstractOLAPColumn();
        List<AbstractOLAPColumn>      ancestorColumns = ancestorGroup.getAbstractOLAPColumnList();
        for (AbstractOLAPColumn currAncestorColumn: ancestorColumns) {

          // We use the row the group currently has
          if (currAncestorColumn.getParentRow().findColumnById(firstColumn.getId()) != null) {
            traceMsg1 = "The ancestor CogMDXGroup is already linked to the target CogMDXGroup.";
            traceNodeCondition(false, traceMsg1, trace);
            return false;
          }
        }
      }

      // Verify that each nested group preceding the target under
      //  the ancestor group already has its row set and
      //  ready to place a copy of target column

      // get all the nested groups in order
      List<IXQEQueryNode> descendantGroups = null;
      // In the ordered case, siblings come from the nested measures, kept in their order, instead
      // of the tree order.
      if (sortCase) {
        List<AbstractMDXNode> nestedMeasures = BuildXOLAPEdgeMappingUtilities.getNestedMeasuresForOrderedGroup((CogMDXGroup)ancestorGroup);

        descendantGroups = new ArrayList<IXQEQueryNode>();

        for (AbstractMDXNode nestedMeasure: nestedMeasures) {
          if (nestedMeasure.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
            descendantGroups.add(nestedMeasure);
          }
        }
      } else {
        descendantGroups = ancestorGroup.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
      }

      // Iterate through each group looking for problems
      for (IXQEQueryNode descendantGroup: descendantGroups) {

        // Only siblings before the target matter; the check stops when it reaches the target.
        if (descendantGroup == cogMDXGroup) {
          // If the descendant group is the target then we're done.
          break;
        }

        // Siblings nested under some other intermediate group are not checked.
        if (descendantGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) != ancestorGroup) {
          // The descendant group is not directly nested under the ancestor group.
          continue;
        }

        // Two generate-context groups on the target's hierarchy are copies, and the copy has
        // already been handled.
        if (cogMDXGroup.isGenerateContextRequired() &&
            ((CogMDXGroup)descendantGroup).isGenerateContextRequired() &&
            hierarchy.equals(((CogMDXGroup)descendantGroup).getFirstSetHierarchy())) {
          // Copy of a previously processed generateContext group: nothing to check.
          continue;
        }

        // If the descendant group is projected by the ancestor group
        //  then check for the necessary row and column
        CogMDXGroup                   currGroup = (CogMDXGroup)descendantGroup;
        AbstractOLAPColumn             currGroupColumn;

        if (ancestorGroup.isProjectedDescendant(currGroup)) {
          currGroupColumn = currGroup.getFirstAbstractOLAPColumn();
          if (currGroupColumn == null) {
            traceMsg2 = "A previous sibling of CogMDXGroup is not ready yet.";
            traceNodeCondition(false, traceMsg2, trace);
            return false;
          } else if (currGroupColumn.getParentRow() == null) {
            traceMsg2 = "A previous sibling of CogMDXGroup is not ready yet.";
            traceNodeCondition(false, traceMsg2, trace);
            return false;
          }
          // An earlier sibling's row must already hold a column at the ancestor's tuple position,
          // or linking the target would come too soon.
          if (currGroupColumn.getParentRow().findColumnOfTuplePosition(ancestorColumn.getTuplePosition()) == null) {
            traceMsg2 = "A previous sibling of CogMDXGroup is not ready yet.";
            traceNodeCondition(false, traceMsg2, trace);
            return false;
          }
        }
      }
    }

    // Tests passed
    traceMsg1 = "It is possible to link the associated AbstractOLAPRow with its parent AbstractOLAPRow.";
    traceNodeCondition(true, traceMsg1, trace);

    return true;
  }
}
