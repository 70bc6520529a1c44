package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.determinants.Determinants;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This transformation is responsible for the marking of query items that are keys.
 */
public class ApplyDeterminantInfo extends RQPTransformation {

  /**
   * Constructor.
   */
  public ApplyDeterminantInfo() {
    mName = "Apply determinant information of the querysubject";
    mPassNumbers = new int[] { 5 };
    mTypes = new int[] { RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMMODELQUERYASVIEW };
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
    IXQEQueryNode rmQueryItemList = node.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST);
    // Only items with a usage count above zero take part, so unused columns never become
    // determinant keys.
    Set<IMetadata> rmItems = getUsedItems(rmQueryItemList);
    Determinants detInfo = new Determinants();
    detInfo.instantiate(rmItems, false);

    if (!detInfo.mustGroupBy()) {
      // The marker is cleared so passesNodeCondition rejects this node on later visits.
      node.removeProperty("hasDeterminant");
      return; // no need to group by.
    }

    // if we can group by, then we should.
    markDeterminantKeys(detInfo, rmQueryItemList);
  }

  /**
   * Increments the usage count of the query items that are determinant keys or attributes, and marks the keys.
   */
  private void markDeterminantKeys(Determinants detInfo, IXQEQueryNode rmQueryItemList) {
    List<IMetadata> detKeys = new ArrayList<>();
    List<IMetadata> detAttributes = new ArrayList<>();
    boolean bUseGroupByForDeterminedColumns = getGovernorForSqlGenerationDetAttr(rmQueryItemList);
    if (bUseGroupByForDeterminedColumns) {
      // With the GROUPBY governor the attributes go into the key list as well, so determined
      // columns are grouped and marked like keys.
      detInfo.getKeysAndAttributes(detKeys, detKeys);
    } else {
      detInfo.getKeysAndAttributes(detKeys, detAttributes);
    }
    // while the keys are necessary for sql generation of a group by,
    // they are not necessary to hold onto for interfaces. Mark
    // them temporarily.
    IXQEQueryNode[] items = rmQueryItemList.getChildren();
    for (IXQEQueryNode rmItem : items) {
      IMetadata qitem = ((RMQueryItem) rmItem).getQueryItem();
      if (detKeys.contains(qitem)) {
        ((RMQueryItem) rmItem).incrementCount();
        rmItem.setPropertyValue("isUsedInDeterminantKey", "true");
        // inside a nested query list, also mark the rmqueryitems referenced by the key as used
        if (rmQueryItemList.getAncestorOfType(RQPNodeTypeEnum.RMMODELQUERYASVIEW) != null) {
          List<RMQueryItem> listRMQI = getReferencedRMQueryItems(rmItem);
          for (RMQueryItem refRMQI : listRMQI) {
            refRMQI.incrementCount();
          }
        }
      } else if (detAttributes.contains(qitem)) {
        ((RMQueryItem) rmItem).incrementCount();
      }
    }
  }

  /*
   * Returns the rmqueryitems referenced by the model identifiers under the given rmqueryitem.
   */
  private List<RMQueryItem> getReferencedRMQueryItems(IXQEQueryNode rmItem) {
    List<RMQueryItem> queryItemList = new ArrayList<RMQueryItem>();
    List<IXQEQueryNode> listV5BMi = rmItem.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
    for (IXQEQueryNode node : listV5BMi) {
      V5BoundModelIdentifier v5BMI = (V5BoundModelIdentifier) node;
      // The ancestor query list is looked up for each identifier; identifiers with no matching
      // query or item are skipped silently.
      RMQueryList rmQueryList = (RMQueryList) rmItem.getAncestorOfType(RQPNodeTypeEnum.RMQUERYLIST);
      if (rmQueryList != null) {
        RMQuery rmQuery = rmQueryList.getRMQuery(v5BMI);
        if (rmQuery != null) {
          RMQueryItem rmQI = rmQuery.getRMQueryItem(v5BMI);
          if (rmQI != null) {
            queryItemList.add(rmQI);
          }
        }
      }
    }
    return queryItemList;
  }

  /**
   * our goal here is to determine what is used in the query. query items which have no usages shouldn't be used for
   * determinants.
   */
  Set<IMetadata> getUsedItems(IXQEQueryNode rmQueryItemList) {
    Set<IMetadata> usedItems = new HashSet<>();
    IXQEQueryNode[] rmItems = rmQueryItemList.getChildren();
    for (IXQEQueryNode rmItem : rmItems) {
      if (((RMQueryItem) rmItem).getCount() > 0) {
        usedItems.add(((RMQueryItem) rmItem).getQueryItem());
      }
    }
    return usedItems;
  }

  /**
   * Gets the value of the governor for SQL Generation from determined data items.
   *
   * @param rmQueryItemList
   *          the node whose governors are read
   * @return true if determined columns should be grouped by
   */
  private boolean getGovernorForSqlGenerationDetAttr(IXQEQueryNode rmQueryItemList) {
    boolean bUseGroupByForDeterminedColumns = false;
    Governors.SqlGenerationForAttr sqlGenerationDetAttr = rmQueryItemList.getGovernors().getSqlGenerationDetAttr();

    // Only GROUPBY turns grouping on; MINIMUM, SERVERDETERMINED and any other value give false.
    switch (sqlGenerationDetAttr) {
      case GROUPBY:
        bUseGroupByForDeterminedColumns = true;
        break;
      case MINIMUM:
      case SERVERDETERMINED:
      default:
        bUseGroupByForDeterminedColumns = false;
    }
    return bUseGroupByForDeterminedColumns;
  }

  /**
   * The node has been checked for the current context as well as the correctness of its parent nodes. Determine if a
   * node passes an extra check for this type of transformation. Usually the checks are specific).
   *
   * @param node
   *          the correct node
   * @param environment
   *          The Planning environment
   *
   * @return boolean it returns true, then the transformation will be applied, else it will be skipped.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    if (!super.passesNodeCondition(node, environment)) {
      return false;
    }

    if (node.getPropertyValue("hasDeterminant") != null) {
      return true;
    }

    return false;
  }
}
