package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation is applied to top query of decomposition where the query is on top of OLAP.
 * For a distinct query it adds member unique name data items for grouped items that
 * reference OLAP properties.
 */
public class AddMUNDataItemForDistinct extends Transformation
{
  /**
   * Constructor.
   */
  public AddMUNDataItemForDistinct()
  {
    this.mName = "Add MUN data item for distinct operation.";
    this.mPassNumbers = new int[]{ 14 };
    // Bottom-up mode lets sub queries be transformed before the queries above them.
    this.mTypes = new int[]{ V5NodeTypeEnum.QUERY, };
    this.mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
  }

  /**
   * Apply the transformation on query node
   * @param node query node that transformation works on
   * @param env planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    V5Query query = (V5Query) node;
    V5Selection selection = query.getV5Selection();

    // Locate relational data items that have the same data type and refers one of the groupable olap item.
    // Add "MUN" prefix for generated identifier.
    IXQENodeFactory nodeFactory = env.getNodeFactory();

    IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
    // The condition has already rejected a null sub query or a tabular one, so this is an OLAP sub
    // query.
    V5Query subQuery = MoveReportAggregatedItemsToMainQuery.getSubQuery(query, env);
    String subQueryName = subQuery.getV5QueryName();

    IXQEQueryNode[] olapDataItems = subQuery.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
    for (IXQEQueryNode current : dataItems)
    {
      V5DataItem currentDI = (V5DataItem)current;
      V5DataItem di = findReferencedDataItem(currentDI, olapDataItems);
      if (di != null)
      {
        // The copy goes next to the OLAP item, so the sub query now returns its member unique name
        // as well.
        V5DataItem diMUN = (V5DataItem)nodeFactory.deepCopyNode(di);
        di.getParent().addChild(diMUN);
        // Set the data item name to be changed.
        diMUN.setNameProperty(PREFIX_MUN_ITEM + di.getNameProperty());

        // Transform reference to become Member unique name
        V5RoleValueFunction roleValueFn = (V5RoleValueFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
        V5LiteralValue propertyName = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        // The varchar length equals the literal's length, 17 characters.
        propertyName.setDataType(DataTypeFactory.getVarcharType("_memberUniqueName".length()));
        propertyName.setValue("_memberUniqueName");
        roleValueFn.addChild(propertyName, 0);
        // need to insert this role value function.
        IXQEQueryNode expressionNode = diMUN.getChild(0);
        // Wrapping the copied expression makes the copy return the member's unique name rather
        // than its property value.
        expressionNode.insertParent(roleValueFn);

        // Add new groupable item for expanded olap item
        V5DataItem diGroup = (V5DataItem)nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
        // Set the data item name to be changed.
        diGroup.setNameProperty(PREFIX_MUN_ITEM + currentDI.getNameProperty());
        // Aggregate "none" keeps the new item grouped, so it takes part in the distinct like the
        // item it stands beside.
        diGroup.setAggregateProperty("none");
        diGroup.setRollupAggregateProperty("none");
        selection.addChild(diGroup);

        // Made unique within the sub query, because the new reference names an item of that sub
        // query.
        String newName = UniqueNameGenerator.createUniqueName(subQueryName, diMUN.getNameProperty());

        // Add variable to trace original item that this new data item is generated for.
        diGroup.setOriginalDistinctItem(currentDI.getNameProperty());

        // need to insert the query reference node for values selection
        V5BoundDataItemReference newNode =  (V5BoundDataItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
        newNode.setIdentifier(newName);
        newNode.setRefDataItem(diMUN);
        newNode.setIsQueryRefItem();
        diGroup.addChild(newNode);
      }
    }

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
    V5Query query = (V5Query) node;
    // Only distinct queries need the extra member unique name item for their comparisons.
    if (query.getDistinct() == false)
    {
      traceQueryCondition(false, "Extra MUN item is required for distinct query only.", tracer );
      return false;
    }

    V5Query subQuery = MoveReportAggregatedItemsToMainQuery.getSubQuery(query, env);
    if (subQuery == null || subQuery.isTabular() == true)
    {
      traceQueryCondition(false, "Query is not tabular on top of OLAP.", tracer);
      return false;
    }

    V5Selection selection = query.getV5Selection();
    IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);

    IXQEQueryNode[] olapDataItems = subQuery.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

    for (IXQEQueryNode current : dataItems)
    {
      V5DataItem currentDI = (V5DataItem)current;
      V5DataItem di = findReferencedDataItem(currentDI, olapDataItems);
      if (di != null)
      {
        traceQueryCondition(true, "Tabular query on top of OLAP contains data item that require MUN comparison.", tracer);
        return true;
      }
    }
    traceQueryCondition(false, "Tabular query on top of OLAP does not contain data item that require MUN comparison", tracer);
    return false;
  }

  /**
   * Finds the OLAP data item, named by the last name part of the given grouped data item's
   * reference, whose data type is a metadata type other than member.
   * @param node the data item holding the reference
   * @param olapDataItems the data items of the OLAP sub query
   * @return the referenced OLAP data item, or null if there is none
   */
  V5DataItem findReferencedDataItem(V5DataItem node, IXQEQueryNode[] olapDataItems)
  {
    IXQEQueryNode item = node.getChild(0);
    // Only a plain bound reference is matched; any expression around it skips the item.
    if (item.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
    {
      // not simple boundDataItemReference
      return null;
    }

    if (node.getAggregateProperty().equals("none") == false)
    {
      // Not grouped by data item.
      return null;
    }

    V5BoundDataItemReference bdiRef = (V5BoundDataItemReference)item;

    String name;
    {
      String[] parts = bdiRef.getNameParts();
      if (parts == null || parts.length == 0)
      {
        // the data item reference is not assigned a name.
        return null;
      }
      // Only the last name part is used, so a reference "[q].[Prop]" matches a sub-query item
      // named "Prop".
      name = parts[parts.length - 1];
    }

    for (IXQEQueryNode current: olapDataItems)
    {
      V5DataItem di = (V5DataItem)current;
      if (name.equals(di.getNameProperty()) == true)
      {
        IDataType dt = di.getDataType();
        if (dt != null)
        {
          // The member type is left out on purpose, so only property-like metadata types are
          // matched.
          if (dt.getSubType() == DataSubType.METADATATYPE && dt != MemberType.MEMBERTYPE )
          {
            return di;
          }
        }
      }
    }
    return null;
  }


  /** Possible prefix for data item to be generated. */
  private static final String PREFIX_MUN_ITEM = "MUN_";

}
