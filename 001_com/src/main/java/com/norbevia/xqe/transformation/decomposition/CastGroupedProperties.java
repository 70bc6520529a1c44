package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5CastFunction;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.binding.IdentifyGroupedProperties;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts a cast function on the value expression of each data item that is projected
 * by a grouped value set of the query result definition.
 */
public class CastGroupedProperties extends Transformation
{

  public CastGroupedProperties()
  {
    this.mName = "Insert cast function on data items value expressions based on properties projected in valuesets which are grouping the result.";
    this.mPassNumbers = new int[]{ 9 };
    this.mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }

  /**
   * Apply the transformation.
   *
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

    List<V5DataItem> items = getGroupedDataItems(qrd);

    for (V5DataItem dataItem : items)
    {
      IXQEQueryNode valueExpression = dataItem.getChild(0);
      // This walks down first children until it reaches a node of category 201120; the cast is
      // inserted directly above that node.
      while (!valueExpression.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
      {
        valueExpression = valueExpression.getChild(0);
      }

      // The metadata comes from the data item's top expression, not from the node found by the
      // walk.
      IQueryItem property = IdentifyGroupedProperties.getPropertyMetadata(dataItem.getChild(0));

      // add a label from the property caption if one doesn't exist.
      if (dataItem.getPropertyValue("label") == null)
      {
        // A label that is already set is kept; only a missing label is filled from the caption.
        String label = property.getCaption();
        dataItem.setPropertyValue( "label", label );
        dataItem.setPropertyValue( "isLabelFromModel", Boolean.TRUE );
      }

      // insert a cast function on the value expression.
      V5CastFunction castFunction = (V5CastFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
      castFunction.setPropertyValue("forceDMRtoRQP", Boolean.TRUE);

      valueExpression.insertParent(castFunction);

      V5CastTarget castTarget = (V5CastTarget)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);

      // The cast target keeps the expression's own data type, so the value is unchanged but is
      // evaluated through the forced path.
      IDataType dataType = ((V5SimpleNode)valueExpression).getDataType();
      castTarget.setDataType(dataType);
      castFunction.addChild(castTarget);
    }
  }

  /**
   * Returns a list of V5DataItem<br/>
   * Each data item is the one in the referenced query's selection that a grouped value set
   * of the qrd's edges refers to.
   *
   * @param qrd the query result definition to search
   * @return a list of data items
   */
  public static List<V5DataItem> getGroupedDataItems(V5QueryResultDefinition qrd)
  {
    List<V5DataItem> items = new ArrayList<V5DataItem>();

    String qName = qrd.getRefQueryProperty();
    V5QuerySet querySet = (V5QuerySet)qrd.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    V5Query query = querySet.getV5Query(qName);
    V5Selection selection = query.getV5Selection();

    // for each edge in this qrd
    IXQEQueryNode[] edges = qrd.getChildrenOfType(V5NodeTypeEnum.EDGE);
    for (IXQEQueryNode edge : edges)
    {
      // get the list of value sets
      for (IXQEQueryNode valueSetNode : edge.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false))
      {
        V5ValueSet valueSet = (V5ValueSet)valueSetNode;

        // if the value set is grouped
        if (valueSet.getPropertyValue("isGroupedProperty") == Boolean.TRUE)
        {
          // lookup the dataitem from the query selection
          String refDataItemName = valueSet.getRefDataItemProperty();
          V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);
          // Value sets whose data item cannot be found are skipped silently.
          if (dataItem != null)
          {
            items.add(dataItem);
          }
        }
      }
    }
    return items;
  }

  /**
   * Check if the query has grouped properties.
   * @return a boolean value indicating whether the transformation can be applied
   */
  @Override
  public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    XQETrace tracer = env.getTrace();
    V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

    if (getGroupedDataItems(qrd).size() > 0)
    {
      traceNodeCondition(true, "There are grouped data items in the qrd.", tracer);
      return true;
    }

    traceNodeCondition(false, "There are no grouped data items in the qrd.", tracer);
    return false;
  }

}
