/*
 * Builds edge-mapping columns for an unbalanced-compensation node whose second child is a
 * crossjoin, as a planning transformation that runs in pass 35 on unbalanced-compensation nodes.
 * passesQueryCondition accepts the node only when several conditions hold: its edge already has an
 * edge mapping, the crossjoin has no column list, and neither side of the crossjoin is an empty
 * set. checkAbstracOLAPColumns must also find that each group in the crossjoin's second set sits
 * in a row with no column on the compensated hierarchy. apply then walks that second set and,
 * through buildColumn, adds one column to the crossjoin for each group it finds. The check and
 * buildColumn both resolve a group through getCrossjoinSecondChildForGenerateContextCase, so they
 * look at the same group.
 */
package com.norbevia.xqe.transformation.olap.edgemapping.unbalanced;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeUnbCompensation;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;

public class BuildAbstractOLAPColumnForUnbalancedCompensationCrossjoin
        extends Transformation
{
  /**
   * The transformation runs only in pass 35 and only on unbalanced-compensation nodes.
   */
  public BuildAbstractOLAPColumnForUnbalancedCompensationCrossjoin()
  {
    mName = "This transformation builds an AbstractOLAPColumn node for the" +
          " a TNodeUnbCompensation nesting an MDXCrossjoin.";
    mPassNumbers = new int[] {35};
    mTypes = new int[] {OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION};
  }

  /**
   * The casts here hold only for nodes that passed passesQueryCondition: child 1 is a crossjoin
   * and an edge ancestor exists. Each call to buildColumn adds a new column to the same crossjoin.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment env)
  {
    TNodeUnbCompensation tUnbCompensation = (TNodeUnbCompensation) node;
    MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) tUnbCompensation.getChild(1);
    EdgeElementFactory elementFactory = env.getEdgeElementFactory();
    MDXEdge mdxEdge = (MDXEdge) tUnbCompensation.getAncestorOfType(
        OLAPNodeTypeEnum.MDX_EDGE);

    AbstractMDXSet targetSet = (AbstractMDXSet) mdxCrossjoin.getChild(1);

    // A group on the second side gives exactly one column.
    if (targetSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
      // Apply the transformation
      CogMDXGroup crossjoinSecondChild = (CogMDXGroup) targetSet;
      IHierarchy crossjoinSecondChildHierarchy =
          crossjoinSecondChild.getFirstSetHierarchy();

      buildColumn(mdxCrossjoin, elementFactory, mdxEdge, crossjoinSecondChild,
                  crossjoinSecondChildHierarchy);
    }
    else if (targetSet.getType() == OLAPNodeTypeEnum.MDX_SET) {
      MDXSet mdxSet = (MDXSet)targetSet;
      for (IXQEQueryNode mdxSetChild : mdxSet.getChildren()) {
        AbstractMDXSet currAbstractMDXSet = (AbstractMDXSet)mdxSetChild;
        currAbstractMDXSet = AbstractMDXSet.getUnderlyingNonSetOperatorWithSingleSetArgument(currAbstractMDXSet);
        CogMDXGroup crossjoinSecondChild = (CogMDXGroup)currAbstractMDXSet;
        IHierarchy crossjoinSecondChildHierarchy = crossjoinSecondChild.
            getFirstSetHierarchy();

        buildColumn(mdxCrossjoin,
                elementFactory,
                mdxEdge,
                crossjoinSecondChild,
                crossjoinSecondChildHierarchy);
      }

    }
    else {
      // Any other shape uses only the set's first child, unwrapped and cast to a group, so only
      // one column is built.
      targetSet = AbstractMDXSet.getUnderlyingNonSetOperatorWithSingleSetArgument(
          (AbstractMDXSet) targetSet.getChild(0));
      CogMDXGroup crossjoinSecondChild = (CogMDXGroup) targetSet;
      IHierarchy crossjoinSecondChildHierarchy =
          crossjoinSecondChild.getFirstSetHierarchy();

      buildColumn(mdxCrossjoin, elementFactory, mdxEdge, crossjoinSecondChild,
                  crossjoinSecondChildHierarchy);
    }
  }

  /**
   * Creates one column for the crossjoin and picks how to build it from the resolved group's first
   * column, which must already exist; passesQueryCondition checks that it does.
   */
  private void buildColumn(MDXCrossjoin mdxCrossjoin,
                           EdgeElementFactory elementFactory,
                           MDXEdge mdxEdge,
                           CogMDXGroup crossjoinSecondChild,
                           IHierarchy crossjoinSecondChildHierarchy)
  {

    // Descend through generate-context groups so the decision below uses the same group that
    // checkAbstracOLAPColumns inspected.
    crossjoinSecondChild = getCrossjoinSecondChildForGenerateContextCase(
        crossjoinSecondChild,
        crossjoinSecondChildHierarchy);

    AbstractOLAPColumn column = null;

    // When the group's first column is not a context column, the crossjoin's column is built with
    // no parent row and is marked as a context member.
    if (crossjoinSecondChild.getFirstAbstractOLAPColumn().isContext() ==
        false) {
      OLAPRow row = null ;

      column = (BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
          2,
          mdxCrossjoin,
          mdxEdge,
          elementFactory,
          -1, null, row));
      column.setContextMember(true);
    }
    else {
      // Otherwise a new row cycle is created from the factory, linked to the edge mapping's root
      // row cycle and given the same rows-added-by-edge-position setting, and the column is built
      // into that cycle.
      OLAPRowCycle rowCycle = (OLAPRowCycle) elementFactory.
          createEdgeElementByType(1);
      rowCycle.setRootRowCycle(mdxEdge.getXOLAPEdgeMapping().getRootRowCycle());
      rowCycle.setRowsAddedBaseOnEdgePosition(
          mdxEdge.getXOLAPEdgeMapping().getRootRowCycle().
          isRowsAddedBaseOnEdgePosition());

    column = (BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
        3,
        mdxCrossjoin,
        mdxEdge,
        elementFactory,
        -1,
        null,
        rowCycle));}


    // Both branches flag the new column as unbalanced compensation.
    column.setUnbalancedCompensation(true);
  }



  /**
   * passesQueryCondition checks if a TNodeUnbCompensation node nesting a
   * MDXCrossjoin node is contained within a projected MDXEdge and that
   * this MDXCrossjoin node projects a "non" empty set.
   *
   */
  @Override
  public boolean passesQueryCondition(IXQEQueryNode node,
                                      PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    TNodeUnbCompensation tNode = (TNodeUnbCompensation) node;
    MDXEdge mdxEdge = (MDXEdge) tNode.getAncestorOfType(
        OLAPNodeTypeEnum.MDX_EDGE);
    // Without an edge ancestor there is no edge mapping to attach columns to.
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

    if (tNode.getChild(1).getType() != OLAPNodeTypeEnum.MDX_CROSSJOIN) {
      traceNodeCondition(false,
          "The target TNodeUnbCompensation does not project an MDXCrossjoin.", trace);
      return false;
    }

    MDXCrossjoin mdxCrossjoin = (MDXCrossjoin) tNode.getChild(1);
    // A crossjoin that already has a column list is not processed again.
    if (mdxCrossjoin.getAbstractOLAPColumnList() != null) {
      traceQueryCondition(false,
          "The target MDXCrossjoin has an associated AbstractOLAPColumn.", trace);
      return false;
    }

    // An empty set on either side leaves nothing to map.
    if ((mdxCrossjoin.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
        || (mdxCrossjoin.getChild(1).getType() ==
            OLAPNodeTypeEnum.COGMDX_EMPTYSET)) {
      traceNodeCondition(false,
          "The target MDXCrossjoin projects an empty set.", trace);
      return false;
    }

    if (mdxEdge.isProjectedDescendant(tNode) == false) {
       traceQueryCondition(false, "The target TNodeUnbCompensation is not " +
                           "projected.", trace);
       return false;
    }

    String reason = "Target MDXCrossjoin's second set has no " +
        "AbstractOLAPColumn yet.";

    // The compensated set is child 0, and its first projected hierarchy must not appear yet in the
    // row of the second set's group.
    IHierarchy tNodeHierarchy =
        ((AbstractMDXSet) tNode.getChild(0)).getHierarchyInfo().
        getProjectedHierarchy(0);

    AbstractMDXSet targetSet = (AbstractMDXSet) mdxCrossjoin.getChild(1);
    boolean status = checkAbstracOLAPColumns(targetSet, tNodeHierarchy);

    if (!status) {
      traceQueryCondition(false, "Target MDXCrossjoin's second set has no " +
                          "AbstractOLAPColumn yet.", trace);
      return false;
    }
    else {
      traceQueryCondition(true, "This transformation is applicable.", trace);
      return true;
    }
  }

  /**
   * Returns true when every group reached in the set has a first column with a parent row, and
   * that row holds no column on the compensated hierarchy. Unsupported shapes throw
   * OLAPEdgeMappingException instead of returning false. Example: a group whose row holds columns
   * on Products and Measures passes when checked against Time and fails when checked against
   * Products.
   */
  protected static boolean checkAbstracOLAPColumns(AbstractMDXSet targetSet,
                                            IHierarchy tNodeHierarchy)
  {
    String unsupporteChildType = "mdxCrossjoin.getChild(1).getType()?";
    IMessageKey.Param1 xMsgKey =
      XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL;
    boolean status = true;

    // Single-argument wrappers are stripped first, so the shape tests below see the set inside
    // them.
    targetSet = AbstractMDXSet.getUnderlyingNonSetOperatorWithSingleSetArgument(
        targetSet);
    if (targetSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
      CogMDXGroup crossjoinSecondChild = (CogMDXGroup) targetSet;
      IHierarchy crossjoinSecondChildHierarchy =
          crossjoinSecondChild.getFirstSetHierarchy();

    crossjoinSecondChild =
        getCrossjoinSecondChildForGenerateContextCase(crossjoinSecondChild,
        crossjoinSecondChildHierarchy);

    // A group with no column yet, or whose column has no row yet, fails, so those columns must be
    // built before this transformation can apply.
    status = (crossjoinSecondChild.getFirstAbstractOLAPColumn() != null &&
              crossjoinSecondChild.getFirstAbstractOLAPColumn().getParentRow() != null);
    if (status) {
      AbstractOLAPRow row = crossjoinSecondChild. getFirstAbstractOLAPColumn().
                            getParentRow();


      // The loop does not stop at a match; status can only move from true to false here.
      for (int i=0; i<row.getNumberOfColumns();i++) {
        AbstractOLAPColumn column = row.getColumn(i);
        if (column.getHierarchy().equals(tNodeHierarchy)) {
          status =false;
        }
      }
    }
  }
    else if (targetSet.getType() == OLAPNodeTypeEnum.MDX_SET) {
      MDXSet mdxSet = (MDXSet)targetSet;
      // Each member of a set must be, or unwrap to, a group. A false status from any member
      // is kept, so every member must pass for the set to pass.
      for (IXQEQueryNode mdxSetChild : mdxSet.getChildren()) {
        AbstractMDXSet currAbstractMDXSet = (AbstractMDXSet)mdxSetChild;
        if (!currAbstractMDXSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
          currAbstractMDXSet = AbstractMDXSet.getUnderlyingNonSetOperatorWithSingleSetArgument(currAbstractMDXSet);
          if (!currAbstractMDXSet.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
            throw new OLAPEdgeMappingException(xMsgKey, unsupporteChildType);
          }
        }

        CogMDXGroup crossjoinSecondChild = (CogMDXGroup)currAbstractMDXSet;
        IHierarchy crossjoinSecondChildHierarchy = crossjoinSecondChild.
            getFirstSetHierarchy();

        crossjoinSecondChild =
          getCrossjoinSecondChildForGenerateContextCase(
          crossjoinSecondChild,
          crossjoinSecondChildHierarchy);

      // After status turns false the loop still resolves the remaining members, so a later member
      // that is not a group still throws.
      status = status && (crossjoinSecondChild.getFirstAbstractOLAPColumn() != null &&
                crossjoinSecondChild.getFirstAbstractOLAPColumn().getParentRow() != null);
      if (status) {
        AbstractOLAPRow row = crossjoinSecondChild. getFirstAbstractOLAPColumn().
                              getParentRow();


        for (int i = 0; i < row.getNumberOfColumns(); i++) {
          AbstractOLAPColumn column = row.getColumn(i);
          if (column.getHierarchy().equals(tNodeHierarchy)) {
            status = false;
          }
        }
      }
    }
    }
    else if ((targetSet.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN) &&
               (targetSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_ORDER)) {

      // A crossjoin whose first side is an ordered set is checked one side at a time by recursion,
      // and fails as soon as either side fails. If both sides pass, the initial true status is
      // returned.
      if (!checkAbstracOLAPColumns((AbstractMDXSet)targetSet.getChild(0), tNodeHierarchy)) {
        return false;
      }

      if (!checkAbstracOLAPColumns((AbstractMDXSet)targetSet.getChild(1), tNodeHierarchy)) {
        return false;
      }


    }
    else {
      // Any other shape is an internal error, reported with the message text set up at the top of
      // the method.
      throw new OLAPEdgeMappingException(xMsgKey, unsupporteChildType);
    }
    return status;
  }


   /**
    * Follows a chain of groups that need a generate context. While the current group needs one,
    * its second child is read, and if that child's first projected hierarchy equals the hierarchy
    * passed in, the child must be a group and becomes current. The walk stops at a child on
    * another hierarchy, or at a group with a single child, which has no second child to read.
    * Example: G1 needs a context and its second child G2, with two children, is on the same
    * hierarchy; if G2 needs a context and its second child is on another hierarchy, G2 is
    * returned.
    */
   protected static CogMDXGroup getCrossjoinSecondChildForGenerateContextCase(CogMDXGroup crossjoinSecondChild,
        IHierarchy crossjoinSecondChildHierarchy) {
        while(crossjoinSecondChild.isGenerateContextRequired())   {
        AbstractMDXSet currSet = (AbstractMDXSet) crossjoinSecondChild.getChild(1);
        IHierarchy currHierarchy = currSet.getHierarchyInfo().getProjectedHierarchy(0);

        if (currHierarchy.equals(crossjoinSecondChildHierarchy)) {
          if(currSet.getType() == OLAPNodeTypeEnum.COGMDX_GROUP){
            crossjoinSecondChild= (CogMDXGroup)currSet;
          }
          else {
            // A same-hierarchy second child that is not a group cannot be followed, so it is an
            // internal error.
            throw new OLAPEdgeMappingException(
            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            "!OLAPNodeTypeEnum.COGMDX_GROUP");
           }
        }
        else {
           break;
        }

        if (crossjoinSecondChild.getNumberChildren() ==1) {
          break;
        }

      }

      return crossjoinSecondChild;
   }
}
