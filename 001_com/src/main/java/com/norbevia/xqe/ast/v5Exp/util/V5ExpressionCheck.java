/*
 * Classifies a V5 expression node as hierarchy, level, member, set, tuple, value or boolean. It
 * uses that class to decide whether an argument should be coerced to a set or a value, to report a
 * failed coercion, and to choose an FDS data type. getExpressionType is the core: it strips data
 * item and expression wrappers, tests node categories, then switches on the node type. It recurses
 * into referenced data items, then clauses and member set references, and resolves model
 * identifiers through getMetadataExpressionType. The predicates and getFDSDataTypeForV5Expression
 * build on it, and nothing is kept between calls.
 */
package com.norbevia.xqe.ast.v5Exp.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated or
 * subclassed elsewhere.
 */
public abstract class V5ExpressionCheck {
  private V5ExpressionCheck() {
  };

  /*
   * Determines the type of a V5Expression. Some expressions, such as a node of type "V5BoundDataItemReference" or
   * "V5BoundModelIdentifier", may have to be resolved before we know if it is a SET or a MEMBER.
   */
  public static V5ExpressionTypeEnum getExpressionType(IXQEQueryNode v5Expr) {
    // Stays UNKNOWN when no category test or switch case below matches.
    V5ExpressionTypeEnum expressionType = V5ExpressionTypeEnum.UNKNOWN;
    IXQEQueryNode exprNode = v5Expr;

    // Skip the wrapping nodes down to the actual expression
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM || exprNode.getType() == V5NodeTypeEnum.EXPRESSION) {
      // Assumes every DATAITEM or EXPRESSION wrapper holds its expression as child 0; a chain of
      // nested wrappers is stripped completely.
      exprNode = exprNode.getChild(0);
    }

    // Category tests run before the type switch and in this order, so a node in more than one
    // category takes the first match, MEMBER ahead of SET.
    if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER)) {
      expressionType = V5ExpressionTypeEnum.MEMBER;
    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
      expressionType = V5ExpressionTypeEnum.SET;
    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
      expressionType = V5ExpressionTypeEnum.VALUE;
    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
      expressionType = V5ExpressionTypeEnum.TUPLE;
    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)) {
      expressionType = V5ExpressionTypeEnum.BOOLEAN;
    } else {
      switch (exprNode.getType()) {
      case V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE:
        expressionType = V5ExpressionTypeEnum.VALUE;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE:
        // The type is taken from the then clause
        IXQEQueryNode thenClause = V5SimpleNode.skipUnrelatedNodes(exprNode.getChild(1));
        // Recursive: a then clause holding a set makes the whole when clause a SET, one holding a
        // calculation makes it a VALUE.
        expressionType = getExpressionType(thenClause);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_PARAMETER:
        // A parameter marked literal stands for a plain value; any other parameter is treated as a
        // member.
        V5Parameter literalPrompt = (V5Parameter)exprNode;
        if (literalPrompt.isLiteral()) {
          expressionType = V5ExpressionTypeEnum.VALUE;
        } else {
          expressionType = V5ExpressionTypeEnum.MEMBER;
        }
        break;

      case V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME:
        expressionType = V5ExpressionTypeEnum.MEMBER;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:
        V5BoundDataItemReference ref = (V5BoundDataItemReference)exprNode;
        V5DataItem dataItem = ((V5BoundDataItemReference)exprNode).getRefDataItem();
        // The query checked is the nearest QUERY ancestor of the reference node itself; inside a
        // relational-style query a query-reference item is a VALUE whatever the referenced data
        // item holds, so this returns at once.
        if (ref.isQueryRefItem()) {
          V5Query refererencedQuery = (V5Query)ref.getAncestorOfType(V5NodeTypeEnum.QUERY);
          if (refererencedQuery != null && refererencedQuery.isRelStyle()) {
            return V5ExpressionTypeEnum.VALUE;
          }
        }
        // Otherwise the referenced data item is classified; its DATAITEM wrapper is stripped by
        // the loop at the top of the recursive call.
        expressionType = getExpressionType(dataItem);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
        IMetadata metaData = ((V5BoundModelIdentifier)exprNode).getMetadata();
        // Shortcuts are followed and the kind of the final metadata object decides the type.
        expressionType = getMetadataExpressionType(metaData);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN:
        expressionType = V5ExpressionTypeEnum.HIERARCHY;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN:
        expressionType = V5ExpressionTypeEnum.LEVEL;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER:
        V5BoundParameter boundParameter = (V5BoundParameter)exprNode;
        if (boundParameter.isLiteral()) {
          expressionType = V5ExpressionTypeEnum.VALUE;
        } else {
          expressionType = V5ExpressionTypeEnum.MEMBER;
        }
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE:
        V5BoundMemberSetReference ms = (V5BoundMemberSetReference)exprNode;

        // Only the first data item the reference resolves to by name decides the type; dataItem
        // reuses the variable declared in the data item case.
        dataItem = ms.getFirstRefDataItemByName();
        expressionType = getExpressionType(dataItem);
        break;

      case LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION:
        RelationalOlapDecorationNode wrapNode = (RelationalOlapDecorationNode)exprNode;
        // The decoration node carries its own expression type, which is returned unchanged.
        expressionType = wrapNode.getExpressionType();
        break;

      }
    }
    return expressionType;
  }

  public static V5ExpressionTypeEnum getExpressionTypeLookingForProjectedValueExpression(IXQEQueryNode v5Expr) {
    // Same classes as getExpressionType, except that a member, set or tuple that is guaranteed to
    // yield one projected value reports VALUE instead.
    V5ExpressionTypeEnum expressionType = V5ExpressionTypeEnum.UNKNOWN;
    IXQEQueryNode exprNode = v5Expr;

    // Skip the wrapping nodes down to the actual expression
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM || exprNode.getType() == V5NodeTypeEnum.EXPRESSION) {
      exprNode = exprNode.getChild(0);
    }

    if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER)) {
      // exprNode is for a member.
      // Return Value if the member yields a single projected value.
      if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
        // A member function yields a single projected value.
        expressionType = V5ExpressionTypeEnum.VALUE;
      } else if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN) {
        // An item function takes its type from its first argument; only a VALUE result is kept,
        // anything else becomes MEMBER just below.
        expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(0));
      }
      if (expressionType != V5ExpressionTypeEnum.VALUE) {
        expressionType = V5ExpressionTypeEnum.MEMBER;
      }

    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) {
      // exprNode is for a set.
      // Look at the children to see if the set is guaranteed to yield a single value.
      expressionType = V5ExpressionTypeEnum.SET;

      // The switch may lower SET to VALUE; e.g. a Children set whose first argument is a member
      // function recurses into that function, gets VALUE and keeps it.
      switch (exprNode.getType()) {
      case V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN:
        // The first argument decides
        expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(0));
        break;
      case V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN:
        // With a single argument these keep SET; with two or more, only the second argument is
        // inspected.
        if (exprNode.getNumberChildren() > 1) {
          // With more than one argument the second one decides
          expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(1));
        }
        break;
      case V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_RANGE_SET:
        // These always stay a set.
        break;
      case V5ExpNodeTypeEnum.V5_EXP_SET_FCN:
        // Test each of the possible set arguments to see if any guarantee lookup of one value
        for (int i = 0; i < exprNode.getNumberChildren(); ++i) {
          // Stops at the first argument giving VALUE; otherwise the last argument's result is left
          // and collapsed to SET below.
          expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(i));
          if (expressionType == V5ExpressionTypeEnum.VALUE) {
            break;
          }
        }
        break;

      default:
        // Look for a set child that yields a single value
        for (int i = 0; i < exprNode.getNumberChildren(); ++i) {
          // Only children whose plain type is SET are re-examined with the refining rules; member
          // or value children do not count.
          if (getExpressionType(exprNode.getChild(i)) == V5ExpressionTypeEnum.SET) {
            expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(i));
            if (expressionType == V5ExpressionTypeEnum.VALUE) {
              break;
            }
          }
        }
        break;
      }
      // A MEMBER, TUPLE or UNKNOWN left by the argument checks falls back to SET.
      if (expressionType != V5ExpressionTypeEnum.VALUE) {
        expressionType = V5ExpressionTypeEnum.SET;
      }

    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
      // exprNode is for a value
      expressionType = V5ExpressionTypeEnum.VALUE;

    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
      // exprNode is for a tuple.
      // We want to see if at least one of the members in the tuple returned as a single value
      for (int i = 0; i < exprNode.getNumberChildren(); ++i) {
        // A tuple with no children leaves UNKNOWN, which the check below turns into TUPLE.
        expressionType = getExpressionTypeLookingForProjectedValueExpression(exprNode.getChild(i));
        if (expressionType == V5ExpressionTypeEnum.VALUE) {
          break;
        }
      }
      // If not a value, it is a tuple.
      if (expressionType != V5ExpressionTypeEnum.VALUE) {
        expressionType = V5ExpressionTypeEnum.TUPLE;
      }
    } else {
      // This switch covers fewer node types than the one in getExpressionType; a when clause, an
      // unbound member unique name or a relational OLAP decoration stays UNKNOWN here.
      switch (exprNode.getType()) {
      case V5ExpNodeTypeEnum.V5_EXP_PASSTHROUGH:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE:
        expressionType = V5ExpressionTypeEnum.VALUE;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_PARAMETER:
        V5Parameter literalPrompt = (V5Parameter)exprNode;
        if (literalPrompt.isLiteral()) {
          expressionType = V5ExpressionTypeEnum.VALUE;
        } else {
          expressionType = V5ExpressionTypeEnum.MEMBER;
        }
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE:

        // Unlike getExpressionType, a query-reference item in a relational-style query is not
        // turned into VALUE here; the referenced data item's plain type is used.
        V5DataItem dataItem = ((V5BoundDataItemReference)exprNode).getRefDataItem();
        // Call the non-combining version from here
        expressionType = getExpressionType(dataItem);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER:
        IMetadata metaData = ((V5BoundModelIdentifier)exprNode).getMetadata();
        // Call the non-combining version from here
        expressionType = getMetadataExpressionType(metaData);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN:
        expressionType = V5ExpressionTypeEnum.HIERARCHY;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN:
      case V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN:
        expressionType = V5ExpressionTypeEnum.LEVEL;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE:
        V5BoundMemberSetReference ms = (V5BoundMemberSetReference)exprNode;

        dataItem = ms.getFirstRefDataItemByName();
        // Call the non-combining version from here
        expressionType = getExpressionType(dataItem);
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME:
      case V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME:
        expressionType = V5ExpressionTypeEnum.MEMBER;
        break;

      case V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER:
        V5BoundParameter boundParameter = (V5BoundParameter)exprNode;
        if (boundParameter.isLiteral()) {
          expressionType = V5ExpressionTypeEnum.VALUE;
        } else {
          expressionType = V5ExpressionTypeEnum.MEMBER;
        }
        break;

      }
    }
    return expressionType;
  }

  /**
   * Resolves shortcuts to their final target, then maps the object's metadata kind to an
   * expression type; a query item that is neither business key, fact nor property, and any kind
   * not listed, gives UNKNOWN.
   */
  private static V5ExpressionTypeEnum getMetadataExpressionType(IMetadata metadata) {
    IMetadata metaData = metadata;
    V5ExpressionTypeEnum expressionType = V5ExpressionTypeEnum.UNKNOWN;
    // The check below runs after each hop and before the counter grows, so the 35th hop (counter
    // 34, which exceeds 33) raises the loop error.
    int maxRecursionDepth = 33;

    int recursionDepth = 0;
    // Move through shortcuts to get to the object.
    // But don't be fooled by a loop of shortcuts in metadata - stop after a bounded number of hops.
    while (metaData.getObjectType() == MetadataType.SHORTCUT) {
      metaData = ((IShortcut)metaData).getTarget();

      if (recursionDepth > maxRecursionDepth) {
        // A loop of shortcuts in metadata. Collect the chain of IDs and report the error.
        Set<String> setID = new HashSet<String>();
        StringBuilder sb = new StringBuilder();
        // Takes up to 34 further hops, joining IDs with "->" and stopping right after the first ID
        // already seen, so the message ends where the cycle closes; the first ID listed is the
        // target after the one the main loop reached.
        for (int rd = 0; rd <= maxRecursionDepth; ++rd) {
          metaData = ((IShortcut)metaData).getTarget();
          if (rd > 0) {
            sb.append("->");
          }
          sb.append(metaData.getID());
          if (!setID.add(metaData.getID())) {
            // found a repeated ID - time to end the error message.
            break;
          }
        }

        // Thrown once the limit is passed, whether or not the message loop found a repeated ID.
        throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInModel, sb.toString());
      }
      recursionDepth++;
    }

    // Measures count as members, while a measures dimension counts as a hierarchy in the next
    // branch.
    if (metaData.getObjectType() == MetadataType.MEMBER || MetadataType.isMeasure(metaData)) {
      expressionType = V5ExpressionTypeEnum.MEMBER;
    } else if (metaData.getObjectType() == MetadataType.HIERARCHY
        || (metaData.getObjectType() == MetadataType.DIMENSION && ((IDimension)metaData).isMeasuresDimension())) {
      expressionType = V5ExpressionTypeEnum.HIERARCHY;
    } else if (metaData.getObjectType() == MetadataType.LEVEL) {
      expressionType = V5ExpressionTypeEnum.LEVEL;
    } else if (metaData.getObjectType() == MetadataType.NAMED_SET) {
      expressionType = V5ExpressionTypeEnum.SET;
    } else if (MetadataType.isProperty(metaData)) {
      expressionType = V5ExpressionTypeEnum.VALUE;
    } else if (MetadataType.isCalculation(metaData)) {
      // Only calculations whose calc type equals the string namedSet are sets.
      if (((ICalculation)metaData).getCalcType().equals("namedSet")) {
        expressionType = V5ExpressionTypeEnum.SET;
      } else {
        // All other calculations are just considered as values for coercion analysis
        expressionType = V5ExpressionTypeEnum.VALUE;
      }
    } else if (MetadataType.isQueryItem(metaData)) {
      IQueryItem qItem = (IQueryItem)metaData;
      if (qItem.isBusinessKey() || qItem.isFact() || qItem.isProperty()) {
        expressionType = V5ExpressionTypeEnum.VALUE;
      }
    }
    return expressionType;
  }

  /**
   * Each predicate below classifies with getExpressionType, not the projected-value variant, and
   * compares the result with one or more classes.
   */
  public static boolean isValueExpression(IXQEQueryNode v5Expr) {
    V5ExpressionTypeEnum expressionType = getExpressionType(v5Expr);
    return expressionType == V5ExpressionTypeEnum.VALUE;
  }

  public static boolean isBooleanExpression(IXQEQueryNode v5Expr) {
    V5ExpressionTypeEnum expressionType = getExpressionType(v5Expr);
    return expressionType == V5ExpressionTypeEnum.BOOLEAN;
  }

  /**
   * True only for MEMBER and TUPLE; an expression already classed as VALUE gives false, as does
   * BOOLEAN.
   */
  public static boolean canBeCoercedToValueExpression(IXQEQueryNode v5Expr) {
    V5ExpressionTypeEnum expressionType = getExpressionType(v5Expr);
    return expressionType == V5ExpressionTypeEnum.MEMBER || expressionType == V5ExpressionTypeEnum.TUPLE;
  }

  public static boolean isMemberExpression(IXQEQueryNode node) {
    V5ExpressionTypeEnum expressionType = getExpressionType(node);
    return expressionType == V5ExpressionTypeEnum.MEMBER;
  }

  public static boolean isHierarchyExpression(IXQEQueryNode node) {
    V5ExpressionTypeEnum expressionType = getExpressionType(node);
    return expressionType == V5ExpressionTypeEnum.HIERARCHY;
  }

  public static boolean isSetExpression(IXQEQueryNode node) {
    V5ExpressionTypeEnum expressionType = getExpressionType(node);
    return expressionType == V5ExpressionTypeEnum.SET;
  }

  /**
   * Hierarchy, level, member and tuple can be coerced; an expression already classed as SET gives
   * false.
   */
  public static boolean canBeCoercedToSet(IXQEQueryNode node) {
    V5ExpressionTypeEnum expressionType = getExpressionType(node);
    return expressionType == V5ExpressionTypeEnum.HIERARCHY || expressionType == V5ExpressionTypeEnum.LEVEL
    || expressionType == V5ExpressionTypeEnum.MEMBER || expressionType == V5ExpressionTypeEnum.TUPLE;
  }

  /**
   * Strips only DATAITEM wrappers, not EXPRESSION ones; true only for a bound model identifier
   * whose metadata is a query item marked as property with no query subject.
   */
  public static boolean isExplicitProperty(IXQEQueryNode node) {
    IXQEQueryNode exprNode = node;
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
      exprNode = exprNode.getChild(0);
    }
    if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
      IMetadata metaData = ((V5BoundModelIdentifier)exprNode).getMetadata();
      MetadataType type = metaData.getObjectType();
      if (type == MetadataType.QUERY_ITEM &&
          ((IQueryItem)metaData).isProperty() && ((IQueryItem)metaData).getQuerySubject() == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips DATAITEM wrappers and returns true by default; non-OLAP V5 nodes give false, and over a
   * tabular stream only a node inside a detail filter applied after auto aggregation gives true.
   */
  public static boolean shouldBeCoercedToSet(IXQEQueryNode node) {
    IXQEQueryNode exprNode = node;
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
      exprNode = exprNode.getChild(0);
    }

    // Nodes of this category that are not OLAP constructs are never wrapped in a set.
    if (exprNode.isOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE)
        && !((V5QueryNode)exprNode).isOLAPConstruct()) {
      return false;
    }

    // Only the nearest QUERY ancestor is consulted; with no enclosing query the tabular-stream
    // rule is skipped and the result is true.
    V5Query query = (V5Query)exprNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
    if (query != null && query.getV5Source().needQueryOverTabularStream()) {
      // Over a tabular stream, only wrap inside a detail filter that is applied after auto aggregation.
      V5DetailFilter filter = (V5DetailFilter)exprNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
      if (filter != null) {
        return filter.getPostAutoAggregation();
      }
      return false;
    }

    return true;
  }

  /**
   * Both paths throw XQEOlapUnsupportedQueryException; the method never returns normally, and the
   * node must have a parent.
   */
  public static void throwInvalidCoercionException(IXQEQueryNode node, V5ExpressionTypeEnum coercionTargetType) {
    // exprNode becomes the nearest ancestor that is not a DATAITEM, the function or operator whose
    // argument failed; the argument number, though, is the position under the immediate parent, so
    // child index 1 is reported as argument 2.
    IXQEQueryNode exprNode = node.getParent();
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
      exprNode = exprNode.getParent();
    }
    // Find the parameter number (1 based, whereas the child position is 0 based)
    int nodePosition = node.getParent().getPositionOfChild(node) + 1;

    // Find the original data item
    V5DataItem v5DataItem = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
    // Without an enclosing data item the message names the context instead, trying detail filter,
    // then summary filter, then slicer; the name stays null if none encloses the node.
    if (v5DataItem == null) {
      String contextName = null;
      if (node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER) != null) {
        contextName = "detailFilter";
      } else if (node.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER) != null) {
        contextName = "summaryFilter";
      } else if (node.getAncestorOfType(V5NodeTypeEnum.V5_SLICER) != null) {
        contextName = "slicer";
      }

      throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidCoercionNoDataItem,
          String.valueOf(nodePosition), ((V5SimpleNode)exprNode).getNativeName(),
          contextName, coercionTargetType.getExpressionTypeName());
    }
    String dataItemName = v5DataItem.getNameProperty();

    // When the actual type is UNKNOWN the message leaves it out and names only the target type.
    V5ExpressionTypeEnum expressionType = getExpressionType(node);
    XQEMessage message = null;
    if (expressionType != V5ExpressionTypeEnum.UNKNOWN) {
      message = new XQEMessage(XQEMessageKeys.PLN_InvalidCoercion, String.valueOf(nodePosition),
          ((V5SimpleNode)exprNode).getNativeName(), dataItemName, expressionType.getExpressionTypeName(),
          coercionTargetType.getExpressionTypeName(), node);
    } else {
      message = new XQEMessage(XQEMessageKeys.PLN_InvalidCoercionOnlyWithTargetType, String.valueOf(nodePosition),
          ((V5SimpleNode)exprNode).getNativeName(), dataItemName,
          coercionTargetType.getExpressionTypeName(), node);
    }
    throw new XQEOlapUnsupportedQueryException(message);
  }

  /**
   * Any node in a query that is both tabular and relational-style gives false; otherwise the
   * result depends on the stripped node as traced below.
   */
  public static boolean shouldBeCoercedToValue(IXQEQueryNode node) {
    V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
    if (query != null && query.isTabular() && query.isRelStyle()) {
      // tabular and relational
      return false;
    }
    IXQEQueryNode exprNode = node;
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
      exprNode = exprNode.getChild(0);
    }
    // For a bound model identifier the result is whether its metadata is OLAP, apart from the DMR
    // early exits below.
    if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
      IMetadata metaData = ((V5BoundModelIdentifier)exprNode).getMetadata();
      if (metaData.isDMR() && ((V5BoundModelIdentifier)exprNode).isDMRInQueryContext(metaData)) {
        MetadataType type = metaData.getObjectType();

        // DMR levels and properties in query context return false here.
        if (type == MetadataType.LEVEL || type == MetadataType.PROPERTY) {
          return false;
        }
        // Over a tabular stream, inside a detail filter the post-auto-aggregation flag decides;
        // outside one, the item gives false unless some ancestor is a member function, in which
        // case the OLAP test below applies.
        if (query != null && query.getV5Source().needQueryOverTabularStream()) {
          V5DetailFilter detailFilter = (V5DetailFilter)exprNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
          if (detailFilter != null) {
            return detailFilter.getPostAutoAggregation();
          }
          if (exprNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) == null) {
            return false;
          }
        }
      }
      return MetadataType.isOLAP(metaData);
    } else if (query != null && query.isTabular() && exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
      // This branch is reached only when the stripped node is not a bound model identifier.
      return false;
    }

    // A boolean expression placed directly under a detail filter is not coerced to a value.
    if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR)) {
      // Example: in a detail filter a > 1 OR b < 2, the comparison's parent is the logical node,
      // whose parent is the DETAILFILTER, so false is returned; the same comparison under any
      // other parent gives true.
      IXQEQueryNode p;
      // Skip the enclosing logical nodes
      for (p = exprNode.getParent(); p != null &&
          (p.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP || p.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP
              || p.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE || p.getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP); p = p.getParent()) {
      }
      if (p != null && p.getType() == V5NodeTypeEnum.DETAILFILTER) {
        return false;
      } else {
        return true;
      }
    }
    // Every other expression defaults to coercion.
    return true;
  }

  /**
   * Strips DATAITEM and EXPRESSION wrappers; bound model identifiers and SQL query item references
   * report their own FDS type, and everything else is mapped from getExpressionType, with BOOLEAN,
   * UNKNOWN or a VALUE without data type giving null.
   */
  public static FDSDataTypeEnum getFDSDataTypeForV5Expression(IXQEQueryNode v5Expr) {
    IXQEQueryNode exprNode = v5Expr;
    while (exprNode.getType() == V5NodeTypeEnum.DATAITEM || exprNode.getType() == V5NodeTypeEnum.EXPRESSION) {
      exprNode = exprNode.getChild(0);
    }

    if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)) {
      IMetadata metadata = ((V5BoundModelIdentifier)exprNode).getMetadata();
      // A model identifier with null metadata falls through to the mapping from its expression
      // type.
      if (metadata != null) {
        return V5NameBinding.getMetadataFDSDataType(metadata);
      }
    } else if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE)) {
      return ((V5BoundSQLQueryItemReference)exprNode).getFDSDataType();
    }

    FDSDataTypeEnum fdsDataType = null;
    V5ExpressionTypeEnum v5ExprType = getExpressionType(exprNode);
    switch (v5ExprType) {
    case HIERARCHY:
      fdsDataType = FDSDataTypeEnum.HIERARCHY;
      break;
    case LEVEL:
      fdsDataType = FDSDataTypeEnum.LEVEL;
      break;
    case MEMBER:
      fdsDataType = FDSDataTypeEnum.MEMBER;
      break;
    case SET:
      fdsDataType = FDSDataTypeEnum.MEMBERSET;
      break;
    case TUPLE:
      fdsDataType = FDSDataTypeEnum.TUPLE;
      break;
    case VALUE:
      // Assumes the stripped node is a V5SimpleNode; its own data type is converted through the
      // name binding.
      IDataType v5DataType = ((V5SimpleNode)exprNode).getDataType();
      if (v5DataType != null) {
        fdsDataType = V5NameBinding.v5DataTypeToFDS(v5DataType);
      }
      break;
    }
    return fdsDataType;
  }
}
