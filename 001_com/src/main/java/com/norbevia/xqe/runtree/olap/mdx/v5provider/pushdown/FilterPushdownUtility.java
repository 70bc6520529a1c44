/*
 * Decides whether an MDX numeric filter can run in the relational query and records how, then
 * turns recorded comparisons into a detail filter on a V5 query. The one-argument
 * configurePushdown pushes a "Filter" function onto the PushdownManager when the provider and data
 * source allow it. The five-argument configurePushdown handles one comparison: it checks the
 * constant, operator and measured expression, and stores operator/constant pairs, a default value
 * and a join operator under the manager's "Filter" parameters. generateFilterExpression takes such
 * a pair list and operator code and writes the expression string. Any unsupported piece makes the
 * manager cancel with a reason.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxElement;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds no state of its own; everything shared between calls lives in the PushdownManager's
 * "Filter" parameters.
 */
public class FilterPushdownUtility
{
  private static final String STR_UNSUPPORTED_NUMERIC_EXPRESSION = "Unsupported numeric expression.";
  private static final String STR_SPACE = " ";
  private static final String STR_REQUIRED = "required";
  static final String STR_TRUE = "true";
  public static final String STR_FALSE = "false";

  /**
   * Each pair holds an Integer operator code first and a constant second, and pairs are joined
   * with "and" unless the code equals OR_OPERATOR. For pairs (GREATER_THAN, 5) and (LESS_THAN, 10)
   * with the OR code, the text is "N> 5 or N< 10", where N is the generated unique name; the
   * operator follows the name with no space.
   */
  public static void generateFilterExpression(String providerKey, V5Query query, XQENodeFactory nodeFactory, String dataItemName, List<Pair> comparisonExpressions, Integer booleanOperatorCode)
  {
    String booleanOperatorString = "and";
    if ((booleanOperatorCode != null) && (ResultSetProcessor.OR_OPERATOR == booleanOperatorCode.intValue()))
    {
      booleanOperatorString = "or";
    }

    IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(providerKey);

    boolean useCoalesce = providerCapabilities.isSupported("enableCoalesceFilterInPushDownMode");
    String nullComparison = providerCapabilities.getStringValue("null.comparison.operator", null);
    // A provider whose null comparison operator is the word "null" never gets the coalesce item,
    // even when coalesce filtering is enabled.
    if ((useCoalesce) && (nullComparison != null) && (nullComparison.equals("null")))
    {
      useCoalesce = false;
    }

    V5Selection selection = (V5Selection)query.getFirstChildByType(V5NodeTypeEnum.SELECTION);

    String filterItemName = dataItemName;
    if (useCoalesce)
    {
      // The filter then refers to the coalesced item returned here, so the unique name below is
      // derived from it rather than from dataItemName.
      filterItemName = PushdownUtility.addCoalesceDataItem(selection, nodeFactory, dataItemName);
    }

    V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);

    // The filter is attached to the query before its expression node is built and added.
    detailFilter.setPostAutoAggregation(true);
    detailFilter.setStringPropertyValue("use", "required");

    query.addChild(detailFilter);

    IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);

    // One unique name is created and reused for every comparison, so all pairs test the same item.
    String uniqueName = UniqueNameGenerator.createUniqueName(filterItemName);
    StringBuilder filterExpressionString = null;

    for (Object obj : comparisonExpressions)
    {
      Pair aComparison = (Pair)obj;

      // The first pair gets no separator; each later pair is preceded by the spaced boolean
      // keyword.
      if (filterExpressionString == null)
      {
        filterExpressionString = new StringBuilder();
      } else
      {
        filterExpressionString.append(" ").append(booleanOperatorString).append(" ");
      }

      // With a null manager, an unmapped operator or operand yields null from the helpers without
      // any cancel.
      filterExpressionString.append(uniqueName).append(getOperatorString(null, null, ((Integer)aComparison.getFirst()).intValue())).append(" ").append(getConstantOperand(null, null, aComparison.getSecond()));
    }

    filterExpression.setPropertyValue("expression", filterExpressionString.toString());

    detailFilter.addChild(filterExpression);
  }

  /**
   * Picks the operator to push and updates the shared defaultValue, booleanOperator and comparison
   * list. It tests whether a null cell would pass the comparison; when it would, it returns the
   * complemented operator so matching rows can be treated with a default of true.
   */
  private static int getFilterOperator(PushdownManager pushdownManager, InterpreterContext interpreterContext, int opCode, Object constantOperand, ResultSetProcessor resultSetProcessor, NullBehavior[] nullHandling) throws InterpreterException
  {
    DoubleValue zero = DataValueFactory.createDoubleValue();
    DoubleValue nullValue = DoubleValue.NULL_VALUE;

    // Find out how the provider orders nulls relative to zero
    Object zeroGreaterThanNull = resultSetProcessor.performOp(interpreterContext, zero, nullValue, null, ResultSetProcessor.GREATER_THAN_OPERATOR, nullHandling);

    boolean negativeLogic = false;

    IValue larger = null;
    IValue smaller = null;

    // larger and smaller are whichever of zero and null sorts higher or lower for this provider.
    if (isBooleanTrue(zeroGreaterThanNull))
    {
      larger = zero;
      smaller = nullValue;
    } else
    {
      larger = nullValue;
      smaller = zero;
    }

    // Kept so the original operator can be restored if negative logic is later dropped.
    int opCodeBackup = opCode;

    Object val = null;
    switch (opCode)
    {
    // Equality cases compare the constant against a Java null; only a true, non-null result flips
    // = to <> (or <> to =).
    case ResultSetProcessor.EQUAL_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, null, null, ResultSetProcessor.EQUAL_OPERATOR, nullHandling);
      if ((!isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.NOT_EQUAL_OPERATOR;
      negativeLogic = true;
      break;
    case ResultSetProcessor.NOT_EQUAL_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, null, null, ResultSetProcessor.NOT_EQUAL_OPERATOR, nullHandling);
      if ((!isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.EQUAL_OPERATOR;
      negativeLogic = true;
      break;
    // Ordering cases compare the constant with the lower (for < and <=) or higher (for > and >=)
    // boundary value. If zero sorts above null, a > filter with constant 5 tests 5 >= 0; a true
    // result keeps >. With constant -3 the test is false, so the operator becomes <= and
    // negativeLogic is set.
    case ResultSetProcessor.LESS_THAN_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, smaller, null, ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR, nullHandling);
      if ((isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR;
      negativeLogic = true;
      break;
    case ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, smaller, null, ResultSetProcessor.LESS_THAN_OPERATOR, nullHandling);
      if ((isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.GREATER_THAN_OPERATOR;
      negativeLogic = true;
      break;
    case ResultSetProcessor.GREATER_THAN_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, larger, null, ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR, nullHandling);
      if ((isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR;
      negativeLogic = true;
      break;
    case ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR:
      val = resultSetProcessor.performOp(interpreterContext, constantOperand, larger, null, ResultSetProcessor.GREATER_THAN_OPERATOR, nullHandling);
      if ((isBooleanTrue(val)) || (isNullValue(val))) break;
      opCode = ResultSetProcessor.LESS_THAN_OPERATOR;
      negativeLogic = true;
      break;
    // Every other operator cancels at once, before any shared parameter is touched.
    case 10:
    case 12:
    case 14:
    case 16:
    case 18:
    default:
      pushdownManager.cancel(interpreterContext, STR_UNSUPPORTED_NUMERIC_EXPRESSION);
      return ResultSetProcessor.INVALID_OPERATOR;
    }

    // A result that is neither a boolean nor a null value means null handling could not be
    // decided, so the filter is cancelled below.
    if (((val instanceof BooleanValue)) || ((val instanceof Boolean)) || (isNullValue(val)))
    {
      BooleanValue currentDefaultValue = (BooleanValue)pushdownManager.getParameter("Filter", "defaultValue");

      if (currentDefaultValue != null)
      {
        // Negative logic survives only while the stored default is true or unset; once an earlier
        // comparison stored FALSE, a later complement is dropped and the else branch restores the
        // original operator.
        negativeLogic = (negativeLogic) && (currentDefaultValue.getBoolean());
      }

      List<Pair> originalComparisonExpressionList = (List)pushdownManager.getParameter("Filter", "originalComparisonExpression");

      if (negativeLogic)
      {
        pushdownManager.setParameter("Filter", "defaultValue", BooleanValue.TRUE);

        // The OR join is set only when earlier comparisons already exist; a first comparison keeps
        // the default join.
        if ((originalComparisonExpressionList != null) && (!originalComparisonExpressionList.isEmpty()))
        {
          pushdownManager.setParameter("Filter", "booleanOperator", Integer.valueOf(ResultSetProcessor.OR_OPERATOR));
        }

      }
      else
      {
        pushdownManager.setParameter("Filter", "defaultValue", BooleanValue.FALSE);
        // Without negative logic the pushed list is rebuilt from the original conditions. That
        // undoes any complemented operators stored by earlier calls, so every entry agrees on one
        // default, and the join returns to the default "and".
        pushdownManager.setParameter("Filter", "booleanOperator", null);
        opCode = opCodeBackup;

        List<Pair> comparisonExpressionList = (List)pushdownManager.getParameter("Filter", "comparisonExpression");

        if ((comparisonExpressionList != null) && (originalComparisonExpressionList != null))
        {
          comparisonExpressionList.clear();
          comparisonExpressionList.addAll(originalComparisonExpressionList);
        }
      }
    }
    else
    {
      pushdownManager.cancel(interpreterContext, "Unable to distinguish nulls.");
      opCode = ResultSetProcessor.INVALID_OPERATOR;
    }
    return opCode;
  }

  /**
   * Maps the six comparison codes to their filter symbols; any other code yields null, and cancels
   * only when a manager is supplied.
   */
  private static String getOperatorString(PushdownManager pushdownManager, InterpreterContext interpreterContext, int opCode)
  {
    String operator = null;

    switch (opCode)
    {
    case ResultSetProcessor.EQUAL_OPERATOR:
      operator = "=";
      break;
    case ResultSetProcessor.LESS_THAN_OPERATOR:
      operator = "<";
      break;
    case ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR:
      operator = "<=";
      break;
    case ResultSetProcessor.GREATER_THAN_OPERATOR:
      operator = ">";
      break;
    case ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR:
      operator = ">=";
      break;
    case ResultSetProcessor.NOT_EQUAL_OPERATOR:
      operator = "<>";
      break;
    case 10:
    case 12:
    case 14:
    case 16:
    case 18:
    default:
      break;
    }

    if ((operator == null) && (pushdownManager != null))
    {
      pushdownManager.cancel(interpreterContext, STR_UNSUPPORTED_NUMERIC_EXPRESSION);
    }

    return operator;
  }

  /**
   * Accepts exactly the six codes that getOperatorString can render.
   */
  public static boolean isSupportedOperator(int opCode)
  {
    return (opCode == ResultSetProcessor.EQUAL_OPERATOR) || (opCode == ResultSetProcessor.LESS_THAN_OPERATOR) || (opCode == ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR) || (opCode == ResultSetProcessor.GREATER_THAN_OPERATOR) || (opCode == ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR) || (opCode == ResultSetProcessor.NOT_EQUAL_OPERATOR);
  }

  /**
   * Accepts both the engine's BooleanValue and java.lang.Boolean; null or any other type counts as
   * false.
   */
  private static boolean isBooleanTrue(Object val)
  {
    return (((val instanceof BooleanValue)) && (((BooleanValue)val).getBoolean())) || (((val instanceof Boolean)) && ((Boolean)val).booleanValue());
  }

  private static boolean isNullValue(Object val)
  {
    return ((val instanceof IValue)) && (((IValue)val).isNull());
  }

  /**
   * Validates one comparison whose left block holds the measured member or tuple and whose right
   * block holds the constant, and records it for pushdown.
   */
  public static void configurePushdown(InterpreterContext interpreterContext, Block leftBlock, Block rightBlock, int operation, NullBehavior[] nullHandling, ResultSetProcessor resultSetProcessor)
    throws InterpreterException
  {
    PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);

    // A finished earlier pushdown leaves stale "Filter" parameters, which are cleared so this
    // comparison starts a fresh list.
    if ((pushdownManager != null) && (pushdownManager.isPushdownExecutionFinished()))
    {
      pushdownManager.setPushdownExecutionFinished(false);
      pushdownManager.clearParameter("Filter");
    }

    if ((pushdownManager == null) || (!pushdownManager.isFilter())) {
      return;
    }

    Object blockObject = rightBlock.first();
    String constandOperand = getConstantOperand(pushdownManager, interpreterContext, blockObject);

    if (constandOperand == null)
    {
      pushdownManager.cancel(interpreterContext, "No constant operand found.");
      return;
    }

    // Must run before the pairs below are appended, because it may clear the comparison list and
    // refill it from the originals, which do not yet contain this comparison.
    int filterOperator = getFilterOperator(pushdownManager, interpreterContext, operation, blockObject, resultSetProcessor, nullHandling);

    if (filterOperator == ResultSetProcessor.INVALID_OPERATOR)
    {
      pushdownManager.cancel(interpreterContext, "Operator not supported.");
      return;
    }

    List<Pair> originalComparisonExpressionList = (List)pushdownManager.getParameter("Filter", "originalComparisonExpression");

    if (originalComparisonExpressionList == null)
    {
      originalComparisonExpressionList = new ArrayList();
    }

    // The original list keeps the caller's operator, while the comparison list below keeps the
    // possibly complemented one.
    Pair originalFilterCondition = new Pair(Integer.valueOf(operation), blockObject);
    originalComparisonExpressionList.add(originalFilterCondition);
    pushdownManager.setParameter("Filter", "originalComparisonExpression", originalComparisonExpressionList);

    List<Pair> comparisonExpressionList = (List)pushdownManager.getParameter("Filter", "comparisonExpression");

    if (comparisonExpressionList == null)
    {
      comparisonExpressionList = new ArrayList();
    }

    Pair filterCondition = new Pair(Integer.valueOf(filterOperator), blockObject);
    comparisonExpressionList.add(filterCondition);

    pushdownManager.setParameter("Filter", "comparisonExpression", comparisonExpressionList);

    Object obj = leftBlock.first();

    // The pairs are stored before the left side is checked, so a cancel here still leaves them in
    // the parameters.
    if ((!(obj instanceof IMember)) && (!(obj instanceof ITuple)))
    {
      pushdownManager.cancel(interpreterContext, "Only simple (base) numeric expressions are supported.");
      return;
    }

    Set<IMember> calculations = PushdownUtility.collectCalculationsInContext(interpreterContext, leftBlock);

    // Calculated members are allowed only if the data source supports calculation pushdown and
    // each one passes the check below.
    if ((!calculations.isEmpty()) && (!CalculationPushdownUtility.isPushdownSupportedByDatasource(interpreterContext)))
    {
      pushdownManager.cancel(interpreterContext, "Calculated members in filter pushdown context are not supported.");
      return;
    }

    for (IMember cm : calculations)
    {
      if (!isCalculatedMemberValidForPushdown(interpreterContext, (CalculatedMember)cm))
      {
        pushdownManager.cancel(interpreterContext, "Unsupported calculated members in filter pushdown context.");
        return;
      }

    }

    // In configure-only mode the checks and stored parameters stand, but pushdown is not switched
    // on.
    if (!pushdownManager.isConfigureOnly())
      pushdownManager.setEnabled(true);
  }

  /**
   * A measure is judged by evaluateAsMemberOrMeasure. Any other member passes if its runtree node
   * is a simple tuple, or if its first element is Aggregate and every expression under it is a
   * simple tuple.
   */
  private static boolean isCalculatedMemberValidForPushdown(InterpreterContext interpreterContext, CalculatedMember cm)
  {
    boolean isSupported = false;

    if (cm.isMeasure())
    {
      isSupported = PushdownUtility.evaluateAsMemberOrMeasure(cm, interpreterContext);
    }
    else
    {
      XNode runtreeNode = cm.getRuntreeCalculatedMember();

      if (AggregationUtils.isSimpleTupleNode(runtreeNode, interpreterContext, XMdxElement.METAFUNCTIONS))
      {
        isSupported = true;
      }
      else
      {
        List<IXQEQueryNode> elementNodes = runtreeNode.getFirstDescendantsOfTypeOrdered(XNodeTypeEnum.XMDXELEMENT, true);

        if (elementNodes.size() > 0)
        {
          XMdxElement tupleElement = (XMdxElement)elementNodes.get(0);

          // The name match ignores case; an Aggregate with no expression descendants leaves
          // isSupported false.
          if (tupleElement.getValue().equalsIgnoreCase("Aggregate"))
          {
            elementNodes = ((XNode)tupleElement).getFirstDescendantsOfTypeOrdered(XNodeTypeEnum.XMDXEXPRESSION, true);

            for (int i = 0; i < elementNodes.size(); i++)
            {
              isSupported = AggregationUtils.isSimpleTupleNode(elementNodes.get(i), interpreterContext, XMdxElement.METAFUNCTIONS);

              if (!isSupported) {
                break;
              }
            }
          }
        }
      }
    }

    return isSupported;
  }

  /**
   * Renders the constant as filter text: Integer 5 gives "5", Double 2.5 gives "2.5", and numeric
   * or null values use their own getString. Any other type returns null and, given a manager,
   * cancels.
   */
  private static String getConstantOperand(PushdownManager pushdownManager, InterpreterContext interpreterContext, Object constantOperand)
  {
    String strConstantOperand = null;

    if ((constantOperand instanceof NumericValue))
    {
      strConstantOperand = ((NumericValue)constantOperand).getString();
    }
    else if ((constantOperand instanceof Integer))
    {
      strConstantOperand = constantOperand.toString();
    }
    else if ((constantOperand instanceof Double))
    {
      strConstantOperand = constantOperand.toString();
    }
    else if ((constantOperand instanceof NullValue))
    {
      strConstantOperand = ((NullValue)constantOperand).getString();
    }
    else if (pushdownManager != null)
    {
      pushdownManager.cancel(interpreterContext, "Unsupported expression operand, " + constantOperand);
    }

    return strConstantOperand;
  }

  /**
   * Registers a "Filter" pushdown function when the provider, data source and pushdown setting all
   * allow it.
   */
  public static void configurePushdown(InterpreterContext interpreterContext)
  {
    if (!PushdownUtility.doesProviderSupportPushdown(interpreterContext.getProvider())) {
      return;
    }
    PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);

    if (!isPushdownSupportedByDatasource(interpreterContext))
    {
      // A disabled data source cancels only when some pushdown function is already on the
      // manager's stack; otherwise it returns silently.
      if ((pushdownManager != null) && (pushdownManager.peekPushdownFunction() != null))
      {
        pushdownManager.cancel(interpreterContext, "Filter pushdown is not enabled.");
      }

      return;
    }

    if (PushdownUtility.getPushdownEnabled(interpreterContext))
    {
      if ((pushdownManager != null) && (pushdownManager.peekPushdownFunction() != null))
      {
        // Filter is nested only under Head or Tail; any other function on top leaves the manager
        // unchanged.
        if (((String)pushdownManager.peekPushdownFunction().getFirst()).equals("Head") || ((String)pushdownManager.peekPushdownFunction().getFirst()).equals("Tail"))
        {
          pushdownManager.addPushdownFunction("Filter");
        }

      }
      else
      {
        // Reached when there is no manager or its stack is empty, so a new manager is initialized
        // before Filter is pushed.
        pushdownManager = PushdownManager.initializePushdownManager(interpreterContext, false);

        if (pushdownManager != null)
        {
          pushdownManager.addPushdownFunction("Filter");
        }
      }
    }
  }

  /**
   * Reads the "pushdownFilterToRelational" capability; a missing data source yields false.
   */
  public static boolean isPushdownSupportedByDatasource(InterpreterContext interpreterContext) {
    IDataSource dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();

    if (dataSource == null) {
      return false;
    }

    boolean pushdown = false;
    String key = null;

    // ROLAP is tested first, so a source that is both ROLAP and relational uses the "RO"
    // capability set.
    if (dataSource.isROLAP())
    {
      key = "RO";
    }
    else if (dataSource.isRelational())
    {
      key = "DMR";
    }

    if (key != null)
    {
      IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);

      pushdown = providerCapabilities.isSupported("pushdownFilterToRelational");
    }
    else
    {
      // Other sources use their own capabilities, where only a case-insensitive "true" enables
      // pushdown and a missing value defaults to "false".
      pushdown = dataSource.getCapabilities().getStringValue("pushdownFilterToRelational", "false").equalsIgnoreCase("true");
    }

    return pushdown;
  }
}
