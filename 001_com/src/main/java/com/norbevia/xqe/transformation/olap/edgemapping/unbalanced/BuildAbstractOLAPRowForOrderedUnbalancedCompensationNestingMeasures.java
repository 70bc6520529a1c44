/*
 * Adds rows for the measures nested under an ordered ancestor group when an
 * unbalanced-compensation node inside that group's first child needs them, as a pass-35
 * transformation on unbalanced-compensation nodes. passesQueryCondition requires the ancestor
 * group to carry a context column whose row cycle already holds the columns of the group's nested
 * measures. apply then copies each measure column's row, replaces the copy's first column with one
 * tied to the context column, and adds the copy to that row cycle. A node property records that
 * apply ran, and passesQueryCondition rejects the node once it is set, so the rows are added only
 * once.
 */
package com.norbevia.xqe.transformation.olap.edgemapping.unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

import java.util.ArrayList;
import java.util.List;

public class BuildAbstractOLAPRowForOrderedUnbalancedCompensationNestingMeasures
    extends Transformation
{
  /**
   * Property key that apply sets on the node and passesQueryCondition reads, so the same rows are
   * not added to the row cycle twice.
   */
  private static final String WAS_THIS_APPLIED = "BuildAbstractOLAPRowForOrderedUnbalancedCompensationNestingMeasuresApplied";

  public BuildAbstractOLAPRowForOrderedUnbalancedCompensationNestingMeasures()
  {
    mName = "This transformation builds an OLAPColumn node for the" +
          " a TNodeUnbCompensation nesting a different hierarchy.";
    mPassNumbers = new int[] {35};
    mTypes = new int[] {OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION};
  }

  @Override

  public void apply(IXQEQueryNode node, PlanningEnvironment env) {
    TNodeUnbCompensation tUnb = (TNodeUnbCompensation) node;
    // The casts and get(0) calls depend on passesQueryCondition having found a context column with
    // a parent row on this group.
    CogMDXGroup ancestorGroup=  (CogMDXGroup) tUnb.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

    OLAPContextColumn ancestorColumn= (OLAPContextColumn) ancestorGroup.getAbstractOLAPColumnList().get(0);
    OLAPRowCycle rowCycle = (OLAPRowCycle)ancestorGroup.getAbstractOLAPColumnList().get(0).getParentRow();
    MDXEdge mdxEdge = (MDXEdge) tUnb.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

    // Every nested measure must be a group, and any other node is an internal error here, although
    // passesQueryCondition checks only the measures that are groups.
    List<AbstractMDXNode> nestedMeasures = BuildXOLAPEdgeMappingUtilities.getNestedMeasuresForOrderedGroup(ancestorGroup) ;

    for (AbstractMDXNode nestedMeasure:  nestedMeasures) {
      if (nestedMeasure.getType() != OLAPNodeTypeEnum.COGMDX_GROUP) {
          throw new OLAPEdgeMappingException(
              XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
              "nestedMeasure.getType() != OLAPNodeTypeEnum.COGMDX_GROUP");
        }

      CogMDXGroup measureGroup = (CogMDXGroup) nestedMeasure;
      // Copying the column list gives the loop a fixed snapshot, so changes to the group's own
      // list while rows are added do not affect the iteration.
      List<AbstractOLAPColumn> measureColumns = new ArrayList<AbstractOLAPColumn> () ;
      measureColumns.addAll(measureGroup.getAbstractOLAPColumnList());
      for (AbstractOLAPColumn measureColumn: measureColumns) {
        AbstractOLAPRow row =  measureColumn.getParentRow();
        EdgeElementFactory edgeElementFactory = env.getEdgeElementFactory();
        // Each measure column's row is copied, the copy's first column is removed, and a column
        // tied to the ancestor's context column is built for the copy. A measure with two columns
        // therefore adds two rows to the cycle.
        AbstractOLAPRow rowCopy = (AbstractOLAPRow) row.copy(edgeElementFactory, true);
        rowCopy.removeColumn(rowCopy.getColumn(0));
        BuildXOLAPEdgeMappingUtilities.createSameAsContextCurrentMemberColumn(
         edgeElementFactory,
         ancestorGroup,
         ancestorColumn,
         rowCopy,
         mdxEdge);

        rowCycle.addRow(rowCopy, true);

      }
    }

    // Marks the node so that passesQueryCondition rejects it from now on.
    tUnb.setPropertyValue(WAS_THIS_APPLIED, Boolean.TRUE);
  }

  /**
   * passesQueryCondition checks if a TNodeUnbCompensation node that does not
   * project a crossjoin is a projected descendant of an ordered CogMDXGroup
   * nesting measures, whose context column already belongs to a row cycle
   * containing the columns of all nested measures.
   *
   */
  @Override

  public boolean passesQueryCondition(IXQEQueryNode node,
                                      PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    TNodeUnbCompensation tUnb = (TNodeUnbCompensation) node;
    MDXEdge mdxEdge = (MDXEdge) tUnb.getAncestorOfType(
        OLAPNodeTypeEnum.MDX_EDGE);
    if (mdxEdge == null) {
      traceQueryCondition(false,
          "The target TNodeUnbCompensation is not under a MDXEdge node.", trace);
      return false;
    }

    if (mdxEdge.getXOLAPEdgeMapping() == null) {
      traceQueryCondition(false,
          "The target MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
      return false;
    }

    // The identity comparison matches the Boolean.TRUE constant that apply stores.
    Object o = tUnb.getPropertyValue(WAS_THIS_APPLIED);
    if (o ==Boolean.TRUE) {
      traceQueryCondition(false,
      "This transformation was applied already.", trace);
      return false;
    }

    // A crossjoin in child 1 is the case the crossjoin column transformation accepts, so this
    // transformation takes only the other cases.
    if (tUnb.getChild(1).getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) {
      traceNodeCondition(false,
          "The target TNodeUnbCompensation does project a crossjoin.", trace);
      return false;
    }


    CogMDXGroup ancestorGroup=  (CogMDXGroup) tUnb.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);

    // The node must be projected under the group's first child, and the group must be ordered and
    // nest measures. The group's first column must be a context column that already has a parent
    // row.
    if ((!((AbstractMDXSet)ancestorGroup.getChild(0)).isProjectedDescendant(tUnb))||
        ((!BuildXOLAPEdgeMappingUtilities.isOrderedNestingMeasures(
            ancestorGroup))) ||
        ancestorGroup.getAbstractOLAPColumnList() == null ||  ancestorGroup.getAbstractOLAPColumnList().get(0) == null ||
        ancestorGroup.getAbstractOLAPColumnList().get(0).isContext() != true ||
        ancestorGroup.getAbstractOLAPColumnList().get(0).getParentRow() == null) {

      traceQueryCondition(false, "This transformation is not applicable.", trace);
      return false;
    }

    OLAPRowCycle rowCycle = (OLAPRowCycle)ancestorGroup.getAbstractOLAPColumnList().get(0).getParentRow();
    List<AbstractMDXNode> nestedMeasures = BuildXOLAPEdgeMappingUtilities.getNestedMeasuresForOrderedGroup(ancestorGroup) ;

    // Only measures that are groups are checked, each by its first column's id. The check returns
    // false until every such column is in the row cycle.
    for (AbstractMDXNode nestedMeasure:  nestedMeasures) {
      if (nestedMeasure.getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {
        CogMDXGroup measureGroup = (CogMDXGroup) nestedMeasure;
        AbstractOLAPColumn measureColumn = measureGroup.getAbstractOLAPColumnList().get(0);
        //Make sure all nested measures are part of this row cycle across row.

        if (rowCycle.findColumnById(measureColumn.getId()) == null) {
        traceQueryCondition(false, "This transformation is not applicable yet.", trace);
          return false;
        }

      }
    }
    traceQueryCondition(true, "This transformation is applicable.", trace);
   return true;
}
}
