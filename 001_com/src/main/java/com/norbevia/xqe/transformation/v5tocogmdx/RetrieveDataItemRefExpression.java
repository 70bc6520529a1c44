/*
 * Fills an unresolved data item reference under an MDX query with a deep copy of the data item it
 * names. The MDX query's refQuery property picks the V5 query in the enclosing query set, and the
 * node's refDataItem property picks the data item from that query's selection. passesNodeCondition
 * rejects a reference that already has children, so after apply adds the copy the node is skipped
 * on later visits.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

public final class RetrieveDataItemRefExpression extends AbstractV5ToCogMDXTransformation {

  public RetrieveDataItemRefExpression(){
    mName = "Retrieve referenced data items and copy it within the MDX query.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{V5NodeTypeEnum.DATAITEMREF};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    MDXQuery mdQuerySpec = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    String refQueryName = mdQuerySpec.getRefQueryProperty();
    // Get v5Selection from V5QuerySet
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    // The query named by refQuery is used without a null check, so it must exist in the query set.
    V5Selection v5Selection = v5QuerySet.getV5Query(refQueryName).getV5Selection();
    String refDataItemName = (String)node.getPropertyValue("refDataItem");
    String errorMsg = "Failed to get referenced data item.";
    // A missing refDataItem property and an unknown data item name both end in the same internal
    // error.
    if (refDataItemName != null) {
      V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
      if (v5DataItem == null) {
        node.throwInternalError(errorMsg);
      }
      // The copy, not the original in the selection, is attached and may receive the default solve
      // order below.
      V5DataItem v5DataItemCopy = (V5DataItem)nodeFactory.deepCopyNode(v5DataItem);

      node.addChild(v5DataItemCopy);
      //
      // If the data item isn't solve-ordered, give the copy the solve order
      // used for undefined data item references.
      //
      if (v5DataItemCopy.getSolveOrderProperty() == null) {
        v5DataItemCopy.setSolveOrderProperty(SolveOrderUtil.getUndefinedV5DataItemRefSolveOrder());
      }

    } else {
      node.throwInternalError(errorMsg);
    }
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
    if (node.getNumberChildren() > 0) {
      traceNodeCondition(false, "The V5DataItemRef node has already been resolved",environment.getTrace());
      return false;
    }
    traceNodeCondition(true, "The V5DataItemRef node is a descendant of an MDXQuery node.",environment.getTrace());
    return true;
  }

}
