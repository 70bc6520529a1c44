package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqemoser.MoserItemNormalization;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Avoids double counting of denormalized query items, using the item normalization hint of the query subject.
 */
public class AvoidDoubleCountingItemNormalization extends RQPTransformation {
  /**
   * Constructor.
   */
  public AvoidDoubleCountingItemNormalization() {
    mName = "Avoid double counting for denormalized query item.";
    mPassNumbers = new int[] { 79 };
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
  }

  /**
   * Transformation.
   *
   * @param node
   *          The node to work on - input and output.
   *
   * @param environment
   *          Any extra environment information for the transformation.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // Replace the dataitem refs with a case/row number expression to avoid double counting;
    // the first ref builds the expression, the others get a copy of it.
    IXQEQueryNode[] diRefs = AvoidDoubleCountingOfDetAttribute.getDIRefsExcludeConditionNew(node.getChild(0));
    RQPDataItemRef firstCaseExprRef = null;
    for (IXQEQueryNode ref : diRefs) {
      RQPDataItemRef diRef = (RQPDataItemRef) ref;
      if (firstCaseExprRef == null) {
        // Only the first reference builds the case/row number expression; every later reference
        // gets a deep copy, so no node is shared between two parents.
        firstCaseExprRef = AvoidDoubleCountingOfDetAttribute.buildCaseRowNumberExpr(node, diRef, environment, false);
      } else {
        diRef.exchange(environment.getNodeFactory().deepCopyNode(firstCaseExprRef));
      }
    }
  }

  /**
   * The node has been checked for the current context as well as the correctness of its parent nodes. Determine if a
   * node passes an extra check for this type of transformation. Usually the checks are specific).
   *
   * @param node
   *          the correct node
   * @param environment
   *          The Planning environment
   * @return boolean it returns true, then the transformation will be applied, else it will be skipped.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
    RQPQuery[] rqpQuery = new RQPQuery[] { null };
    // preCheck fills ids and rqpQuery[0]; the array wraps the query so the helper can hand it
    // back. ids.get(0) is read only after preCheck returns true.
    boolean b = AvoidDoubleCountingOfDetAttribute.preCheck(node, ids, rqpQuery, false);
    if (!b) {
      return false;
    }

    IMetadata md = ((V5BoundModelIdentifier) ids.get(0)).getMetadata();

    // Currently only moser query items are handled.
    if (!(md instanceof MoserQueryItem)) {
      return false;
    }

    // The item's query subject is assumed to be a MoserQuerySubject; a subject with no item
    // normalization hint is skipped.
    MoserQuerySubject qs = (MoserQuerySubject) ((MoserQueryItem) md).getQuerySubject();
    MoserItemNormalization itemNormalization = qs.getItemNormalization();
    if (itemNormalization == null) {
      return false;
    }

    // Now we know the querySubject where the item comes from has a item normalization hint.
    // Check need of rowcount adjustment.
    Boolean bNeed = itemNormalization.hasDenormalizedValues((MoserQueryItem) md);
    // A null answer means the hint cannot decide, so nothing is changed.
    if (bNeed == null) {
      return false;
    }
    // With no denormalized values the row count is adjusted only when the query subject is on one
    // side of a join.
    if (Boolean.FALSE.equals(bNeed)) {
      return AvoidDoubleCountingOfDetAttribute.detQSIsOnOneSideOfJoin(rqpQuery[0], environment, qs);
    }
    return true;
  }

  /**
   * get key field set information for the given MoserQueryItem. If aggregateScope != null, the items referenced by
   * aggregateScope in the same query subject are passed as preferred keys.
   *
   * @param determinedAttribute
   *          the MoserQueryItem to find the hint info applied.
   * @param aggregateScope
   *          specifies the scope of the Aggregate Expression.
   * @return Set<IMetadata> keys
   */
  protected static Set<IMetadata> getKeys(V5BoundModelIdentifier determinedAttribute,
      IXQEQueryNode[] aggregateScope) {
    // option 1 of key, use aggregate scoping
    HashSet<IMetadata> prefer = new HashSet<IMetadata>();
    if (aggregateScope != null) {
      for (IXQEQueryNode node : aggregateScope) {
        IXQEQueryNode theNode = node;
        // A self reference is replaced by its expression so the model identifiers inside it are
        // collected.
        if (theNode.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF) {
          theNode = ((RQPDataItemSelfRef) theNode).getExpression();
        }
        List<IXQEQueryNode> outList = new ArrayList<IXQEQueryNode>();
        ExpressionAnalyzer.getAllReferencedModelID(theNode, outList);
        for (IXQEQueryNode id : outList) {
          prefer.add(((V5BoundModelIdentifier) id).getMetadata());
        }
      }
    }

    IMetadata md = determinedAttribute.getMetadata();
    // check the query item (cast as MoserQueryItem) hint settings
    MoserQuerySubject qs = (MoserQuerySubject) ((MoserQueryItem) md).getQuerySubject();
    MoserItemNormalization itemNormalization = qs.getItemNormalization();

    // need to clear non moser ones
    HashSet<IMetadata> preferQS = new HashSet<IMetadata>();
    // Preferred keys are limited to Moser items of the same query subject; with no aggregate scope
    // the set is empty.
    for (IMetadata aMd : prefer) {
      if (aMd instanceof MoserQueryItem) {
        MoserQuerySubject aQS = (MoserQuerySubject) ((MoserQueryItem) aMd).getQuerySubject();
        // only add the ones referenced in the same querysubject
        if (qs.equals(aQS)) {
          preferQS.add(aMd);
        }
      }
    }
    return itemNormalization.getKeys((MoserQueryItem) md, preferQS);
  }
}
