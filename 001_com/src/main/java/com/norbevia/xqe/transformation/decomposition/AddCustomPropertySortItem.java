package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Add a data item for custom member property and change the sort item to have this data item set as reference.
 * <Description>
 * 1. Query: refDataItem item that is member custom property item
 * sort by the member custom property item.
 * 2. Detect: The returned item is member custom property item
 *  - refDataItem/valueExpresssion points to data item that is member custom property item.
 *  - The member custom property has preserved metadata.
 * 3. Action:
 * insert a data item in parent query for the member custom property item.
 * set the refDataItem in sort item to the new item.
 */
public class AddCustomPropertySortItem extends Transformation
{
  /**
   * Constructor.
   */
  public AddCustomPropertySortItem()
  {
    this.mName = "Add data item for custom member property to do sort by value.";
    this.mPassNumbers = new int[]{ 14 };
    this.mTypes = new int[]
    {
      V5NodeTypeEnum.SORTITEM,
    };
    // Indexed mode and initial iterations only, so each sort item is visited once in the first
    // iteration.
    this.mMode = QTEAbstractTransformation.Mode.INDEXED;
    this.mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }

  /**
   * Apply the transformation on query node
   * @param node query node that transformation works on
   * @param env planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    // Preconditions set by the query condition: the sort item sits under a result definition, and
    // its data item's first child is a bound reference.
    V5QueryResultDefinition qrd = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
    V5SortItem sortItem = (V5SortItem)node;
    String refDataItemName = sortItem.getRefDataItem();
    V5Query query = qrd.getV5Query();
    V5Selection selection = query.getV5Selection();
    V5DataItem dataItem = selection.getDataItemByRefName(refDataItemName);
    V5BoundDataItemReference ref = (V5BoundDataItemReference)dataItem.getChild(0);
    V5DataItem dataItemOrg = ref.getRefDataItem();
    // With a sort item named "Name", both new data items are called "SorT_Name".
    refDataItemName = SORT_PREFIX + refDataItemName;

    // The copy of the referenced sub-query item turns off preserved metadata, so it sorts on the
    // plain value, while the original is left unchanged.
    V5DataItem dataItemSort = (V5DataItem)nodeFactory.deepCopyNode(dataItemOrg);
    dataItemSort.setNameProperty(refDataItemName);
    dataItemSort.setPropPreserveMetadata(Boolean.FALSE);
    dataItemOrg.getParent().addChild(dataItemSort);

    // A copy of the top-level item is made so the original item keeps pointing at the
    // preserved-metadata source.
    V5DataItem dataItemRefSort = (V5DataItem)nodeFactory.deepCopyNode(dataItem);
    dataItemRefSort.setNameProperty(refDataItemName);
    dataItem.getParent().addChild(dataItemRefSort);

    ref = (V5BoundDataItemReference)dataItemRefSort.getChild(0);
    ref.setRefDataItem(dataItemSort);

    // The identifier must be unique within the sub query that now owns the copied item, not within
    // the top query.
    V5Query subQuery = (V5Query)dataItemSort.getAncestorOfType(V5NodeTypeEnum.QUERY);
    String newName = UniqueNameGenerator.createUniqueName(subQuery.getV5QueryName(), refDataItemName);
    ref.setIdentifier(newName);

    // The sort item is switched last, after the new item and its reference both exist.
    sortItem.setPropertyValue("refDataItem", refDataItemName);
  }

  /**
   * Check if transformation can be applied on the node.
   * @param node query node that transformation works on
   * @param env planning environment
   * @return a boolean value indicating whether the transformation can be applied
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    XQETrace tracer = env.getTrace();

    V5QueryResultDefinition qrd = (V5QueryResultDefinition)node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);

    V5Query query = null;
    if (qrd != null)
    {
      query = qrd.getV5Query();
    }

    // Only decomposed queries qualify; the flag defaults to false when unset.
    if (  query != null &&
          query.getBooleanPropertyValue("isDecomposed", Boolean.valueOf(false)) == true)
    {
      V5SortItem sortItem = (V5SortItem)node;
      String refDataItem = sortItem.getRefDataItem();
      V5Selection selection = query.getV5Selection();

      // Auto-summarized selections are skipped.
      if (selection.getAutoSummary() == false)
      {
        V5DataItem dataItem = selection.getDataItemByRefName(refDataItem);

        // The first child must be a bound data item reference before the cast below is made.
        if (dataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
          V5BoundDataItemReference ref = (V5BoundDataItemReference)dataItem.getChild(0);
          V5DataItem dataItemOrg = ref.getRefDataItem();

          if (dataItemOrg.getPropPreserveMetadata() == true)
          {
            traceQueryCondition( true, "Sorting item is member custom property with preserved metadata.", tracer );
            return true;
          }
        }
      }

      traceQueryCondition( false, "Sorting item is not member custom property with preserved metadata.", tracer);
      return false;
    }
    else
    {
      traceQueryCondition( false, "Sorting item is not in decomposed query.", tracer);
      return false;
    }
  }

  /** prefix for sort item. */
  private static final String SORT_PREFIX = "SorT_";
}
