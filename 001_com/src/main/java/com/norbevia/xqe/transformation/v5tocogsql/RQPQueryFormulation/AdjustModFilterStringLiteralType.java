package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.moser.util.ConvertModQueryToV5QueryUtil;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqemoser.MoserQueryItem;

/**
 * In a ModFilter, the string literal value on the right side of a filter must match the data type of the data item
 * referenced on the left side of the filter. This transformation associates the literal with the data type of the
 * filtered data item, or replaces it with a value expression when the value can't be converted in place.
 */
public final class AdjustModFilterStringLiteralType extends RQPTransformation {
  /**
   * Constructor.
   */
  public AdjustModFilterStringLiteralType() {
    mName = "Adjust the V5Literal String Value to the datatype of the data item being filtered.";
    mPassNumbers = new int[] { 5 };
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE };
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

    // Remove the property set before.
    node.removeProperty("needToAdjustDataType");

    // Resolved before the cast, so a node with no filter ancestor or a non-simple left side fails
    // here with an internal error instead of getting through to the value conversion.
    IDataType dt = getCorrectDataType(node);
	V5LiteralValue literal = (V5LiteralValue) node;
    if (dt == null) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
          "The correct data type for the value " + literal.getValue() + " in ModFilter can't be found.");
    }

    Value v = literal.getValue();
    String sValue = v.getString();
    // try to change the value in place.
    if (ConvertModQueryToV5QueryUtil.setDataTypeAndValueInV5LiteralValue(literal, dt, sValue, false)) {
      return;
    }
    // it means we need to replace the v5literal with a Value expression to retain the original string format.
    IXQEQueryNode newNode =
        RQPUtilities.createV5ValueExpression(sValue, environment, null,
            environment.getRequestEnvironment().getExpressionLocale());
    node.exchange(newNode);    
  }

  /**
   * Finds the data type of the data item on the left side of the filter condition that contains the given literal.
   *
   * @param node
   *          the literal node
   *
   * @return the data type of the filtered data item, or null if it can't be determined.
   */
  protected IDataType getCorrectDataType(IXQEQueryNode node) {

    int[] types = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP, V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP };
    // Only the nearest ancestor of one of these comparison types counts; fewer than two children
    // means there is no left side to read a type from.
    IXQEQueryNode filterCondition = node.getAncestorOfTypes(types);
    if (filterCondition != null && filterCondition.getNumberChildren() >= 2) {
      IXQEQueryNode first = filterCondition.getChild(0);
      // Follows chains of data item references to the expression that finally defines the item,
      // since a reference carries no type itself.
      while (first.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
        RQPDataItemRef ref = (RQPDataItemRef) first;
        RQPDataItem rqpDI = ref.getReferencedItem();
        first = rqpDI.getChild(0);
      }
      // A left side outside this category has no data type to copy, so the literal stays
      // untouched.
      if (!first.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
        return null;
      }
      V5SimpleNode simpleNode = (V5SimpleNode) first;
      IDataType dt = simpleNode.getDataType();
      if (dt != null) {
        return dt;
      }

      // If it has dt == null, the data type of the nested V5BoundModelIdentifiers must be resolved.
      IXQEQueryNode[] objects = simpleNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
      for (IXQEQueryNode object : objects) {
        V5BoundModelIdentifier modelId = (V5BoundModelIdentifier) object;
        if (modelId.getDataType() == null) {
          // 1. get the resolved data type from the rmquerylist
          // 2. if it is got, then store it in the MoserQueryItem by calling setResolvedDataType.
          IMetadata meta = modelId.getMetadata();
          IDataType resolvedDT = getResolvedDataType(RQPUtilities.getRMQueryList(node), modelId);
		  // A missing type is fatal; the message names the item as querySubject.item when a query
		  // subject exists, else by the item name alone.
		  if (resolvedDT == null) {
            StringBuilder error = new StringBuilder();
            if (meta instanceof MoserQueryItem) {
              IQuerySubject qs = ((MoserQueryItem) meta).getQuerySubject();
              if (qs != null) {
                error.append(qs.getName());
                error.append(".");
              }
            }
            error.append(meta.getName());
            throw new XQERuntimeException(XQEMessageKeys.MSR_DataTyeMissing, error.toString());
          }
		  // Now set the found data type to the metadata - MoserQueryItem. (from the rmquerylist).
          // For any other metadata, just return null.
          if (!(meta instanceof MoserQueryItem)) {
            return null;
          }

          ((MoserQueryItem) meta).setResolvedDataType(resolvedDT);
        }
      }
      // May still be null if the node cannot derive its type from the resolved identifiers; apply
      // then throws.
      return simpleNode.getDataType();
    } else {
      return null;
    }
  }

  /**
   * Gets the data type of the RMQueryItem matching the given model identifier.
   *
   * @param rmQueryList
   *          The list in which QueryItems are found.
   * @param modelIdentifier
   *          The identifier to find the specific RMQueryItem in the rmQueryList. Then try to get the
   *          v5simplenode of the RMQueryItem and return its dataType.
   * @return the data type, or null if it can't be found
   */
  protected IDataType getResolvedDataType(RMQueryList rmQueryList, V5BoundModelIdentifier modelIdentifier) {
    if (rmQueryList == null) {
      return null;
    }

    RMQuery rmQuery = rmQueryList.getRMQuery(modelIdentifier);
    if (rmQuery == null) {
      return null;
    }
    RMQueryItem rmQueryItem = rmQuery.getRMQueryItem(modelIdentifier);
    if (rmQueryItem == null) {
      return null;
    }

    // Only the first child of the query item is inspected; any other expression shape gives null.
    IXQEQueryNode v5Expr = rmQueryItem.getChild(0);
    if (!v5Expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
      return null;
    }
    V5SimpleNode sNode = (V5SimpleNode) v5Expr;
    IDataType aDT = sNode.getDataType();
    return aDT;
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

    XQETrace trace = environment.getTrace();
    // The flag must be exactly Boolean.TRUE; null or false skips the node, and apply removes the
    // flag so it does not fire twice.
    Boolean b = (Boolean) node.getPropertyValue("needToAdjustDataType");

    if (Boolean.TRUE == b) {
      traceNodeCondition(true, "need to adjust data type for literal in ModFilter.", trace);
      return true;
    } else {
      traceNodeCondition(false, "no need to adjust data type for literal in ModFilter.", trace);
      return false;
    }
  }
}
