package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Removes a value node and its tuple child when the tuple holds a single bound
 * member, so that the member is used directly. Data item nodes between the
 * value, the tuple and the member are skipped.
 */
public final class RemoveValueTupleFromMeasure extends AbstractV5ToCogMDXTransformation
{

  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public RemoveValueTupleFromMeasure()
  {
    mName = "Remove the Value and Tuple function for measures";
    mPassNumbers = new int[] { 3 };
    // Matches only 201113 value nodes.
    mTypes = new int[1];
    mTypes[0] = V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN;

  }

  // -------------------------------------
  // Transformation Implementation
  // --------------------

  /**
   * @param node IXQEQueryNode
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    //Remove the tuple, skipping any data items
    IXQEQueryNode exprNode = node.getChild(0);
    // Nested data items are skipped only to find the tuple; they stay in the tree, and their
    // children are reached through getChild(0).
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      exprNode = exprNode.getChild(0);
    }
    if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
    {
      // Extracts only a 201110 tuple; passesNodeCondition already checked it has one bound member
      // child.
      exprNode.extract();
    }
    //Remove the value node
    node.extract();
  }

  /**
   * @param node IXQEQueryNode
   * @return boolean True if the value and tuple nodes can be removed
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // Only applies beneath a 101049 ancestor.
    if (node.getAncestorOfType(V5NodeTypeEnum.EDGE) == null)
    {
      return false;
    }
    //The parent must be a v5DataItem
    if (node.getParent().getType() != V5NodeTypeEnum.DATAITEM)
    {
      return false;
    }

    //The data item must not be inside a simple node
    if (node.getParent().getAncestorOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE) != null)
    {
      return false;
    }

    // Data items under a 101056 ancestor are also left alone.
    if (node.getParent().getAncestorOfCategory(V5NodeTypeEnum.SORTITEM) != null)
    {
      return false;
    }

    //Skip any data items below the node
    IXQEQueryNode exprNode = node.getChild(0);
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM)
    {
      exprNode = exprNode.getChild(0);
    }
    if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
    {
      // Only a tuple with a single child is removed; with several members the tuple is needed to
      // combine them.
      if (exprNode.getNumberChildren() > 1)
      {
        return false;
      }

      IXQEQueryNode grandChildExpr = exprNode.getChild(0);
      while (grandChildExpr.getType() == V5NodeTypeEnum.DATAITEM)
      {
        grandChildExpr = grandChildExpr.getChild(0);
      }
      if (grandChildExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
      {
        //Get the metadata and check if it is a member
        IMetadata metaData = ((V5BoundModelIdentifier) grandChildExpr).getMetadata();
        // Only member metadata qualifies; other bound metadata keeps the value and tuple nodes.
        if (metaData.getObjectType() == MetadataType.MEMBER)
        {
          return true;
        }
      }
    }

    return false;
  } 
}
