package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.i18n.NumericFormat;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.Node;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ParseException;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.ast.v5Exp_new2.parser.TokenMgrError;
import com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserUtil;
import com.norbevia.xqe.ast.v5Exp_new2.visitor.InvalidFunctionArgumentCountException;
import com.norbevia.xqe.ast.v5Exp_new2.visitor.InvalidFunctionParameterTypeException;
import com.norbevia.xqe.ast.v5Exp_new2.visitor.V5ExpressionParserVisitor;
import com.norbevia.xqe.ast.v5Exp_new2.visitor.V5ExpressionValidationVisitor;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class provides the interface to the V5 expression parser.
 *
 * This class is not thread-safe.
 *
 */
public final class V5ExpressionProcessor
{
  /**
   * Detects loops between data items with expression definitions.
   */
  private LoopDetectionChain loopDetectionChain = new LoopDetectionChain();

  /**
   * Regular expression that corresponds to a dot.
   */
  private static final String SPLIT_DOT = "\\.";

  /**
   * The locale in which the expression is specified.
   */
  private Locale mExpressionLocale;

  /**
   * The locale in which the response messages are to be generated.
   */
  private Locale mProductLocale;

  /**
   * Determines if binding is to be done.
   */
  private boolean mDoBinding;

  /**
   * This is the processing environment.
   */
  private PlanningEnvironment mEnvironment;

  /**
   * The execution environment.
   */
  private ExecutionEnvironment mExecEnv;

  /**
   * The root query set for binding.
   */
  private V5QuerySet mRootQuerySet = null;

  /**
   * Private constructor used when processing within a planning environment.
   */
  private V5ExpressionProcessor(PlanningEnvironment environment, ExecutionEnvironment execEnv,
      Locale expressionLocale, boolean doBinding)
  {
    mEnvironment = environment;
    mExecEnv = execEnv;
    mExpressionLocale = expressionLocale;
    mProductLocale = mEnvironment.getRequestEnvironment().getProductLocale();
    mDoBinding = doBinding;

    if (doBinding)
    {
      IXQEQueryNode rootNode = environment.getRoot();
      if (rootNode != null)
      {
        // 101002 is the query set node type
        if (rootNode.getType() != V5NodeTypeEnum.QUERYSET)
        {
          rootNode = rootNode.getChild(0);
        }
        if (rootNode.getType() == V5NodeTypeEnum.QUERYSET)
        {
          mRootQuerySet = (V5QuerySet) rootNode;
        }
      }
    }
  }

  /**
   * Private constructor for parse only.
   */
  private V5ExpressionProcessor(Locale expressionLocale, Locale productLocale)
  {
    mExpressionLocale = expressionLocale;
    mProductLocale = productLocale;
  }


  /**
   * Parses a V5 expression and checks its syntactic validity without any binding. The caller is expected to do that
   * work.
   *
   * @param expression
   *          the V5 expression to parse
   * @param expressionLocale
   *          the locale of the V5 expression
   * @param productLocale
   *          the locale used for messages
   * @return the root of the query tree
   */
  public static IXQEQueryNode parse(final String expression, final Locale expressionLocale, final Locale productLocale)
      throws XQERuntimeException
  {
    return process(expression, expressionLocale, productLocale);
  }

  /**
   * Parse will normally only be done as a precursor to processing. This method is used where the processing needs to be
   * done at a later time.
   *
   * @param expression
   * @param environment
   * @param locale
   * @return the root of the query tree
   */
  public static IXQEQueryNode parse(final String expression, final PlanningEnvironment environment,
      final Locale locale) throws XQERuntimeException
  {
    return process(expression, environment, locale, null, false);
  }

  /**
   * Parses and binds an expression without an expression context.
   *
   * @param expression
   * @param environment
   * @param locale
   * @return the root of the query tree
   */
  public static IXQEQueryNode process(final String expression, final PlanningEnvironment environment,
      final Locale locale) throws XQERuntimeException
  {
    return process(expression, environment, locale, null, true);
  }

  /**
   * @param expression
   * @param environment
   * @param locale
   * @param expressionContext
   * @return the root of the query tree
   */
  public static IXQEQueryNode process(final String expression, final PlanningEnvironment environment, final Locale locale,
      final IXQEQueryNode expressionContext) throws XQERuntimeException
  {
    return process(expression, environment, locale, expressionContext, true);
  }

  /**
   * Processing an expression includes parsing the expression to check for syntax, optionally binding identifiers and
   * validating the expression when the environment asks for it.
   *
   * @param expression
   * @param environment
   * @param locale
   * @param expressionContext
   * @param doBinding
   * @return the root of the query tree
   */
  public static IXQEQueryNode process(String expression, PlanningEnvironment environment, Locale locale,
      IXQEQueryNode expressionContext, boolean doBinding) throws XQERuntimeException

  {
    V5Query query;

    ExecutionEnvironment execEnv = environment.getExecutionEnvironment();

    IXQEQueryNode xqeQueryNode = null;
    V5ExpressionProcessor processor = new V5ExpressionProcessor(environment, execEnv, locale, doBinding);

    query = null;
    // A context is used only when binding found a root query set. For a data item context its own
    // unique name is pushed first, so an expression that refers back to that item is reported as a
    // loop.
    if (expressionContext != null && processor.mRootQuerySet != null)
    {
      // 101006 is the query node type, 101003 the data item node type
      query = (V5Query) expressionContext.getAncestorOfType(V5NodeTypeEnum.QUERY);

      if (expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
      {
        String identifier = UniqueNameGenerator.createUniqueName(query.getV5QueryName(),
            ((V5DataItem) expressionContext).getNameProperty());

        processor.loopDetectionChain.push(identifier);
      }
    }

    xqeQueryNode = processor.processExpression(expression, expressionContext, query);

    return xqeQueryNode;

  }

  /**
   * This private method does all the work for the public parse method.
   */
  private static IXQEQueryNode process(String expression, Locale expressionLocale, Locale productLocale)
      throws XQERuntimeException
  {
    V5ExpressionProcessor processor = new V5ExpressionProcessor(expressionLocale, productLocale);
    return processor.processExpression(expression, null, null);
  }

  /**
   * This private method does the parsing, binding and query tree generation work on behalf of the public functions.
   *
   *
   * @param expression
   *          the V5 expression to parse and process
   * @param expressionContext
   *          the node the expression belongs to; can be null
   * @param query
   *          the query containing the expression; can be null
   * @return the root of a query tree
   */
  private IXQEQueryNode processExpression(final String expression, final IXQEQueryNode expressionContext,
      V5Query query)
  {
    SimpleNode parserNode = null;

    if (mExecEnv != null)
    {
      // A session cache hit skips parsing entirely; only processors built with an execution
      // environment use the cache, so parse-only processing always parses afresh.
      parserNode = mExecEnv.getMultiRequestContext().getSessionContext().getNewV5(expression);
    }

    if (parserNode == null)
    {

      // A unique name such as a dotted identifier is tried first with the non-throwing parser;
      // only when it is not recognised does the full grammar parser run.
      ASTMultiPartIdentifier mpi = parseUsingUniqueNameParserReturningAST(expression);
      if (mpi != null)
      {
        parserNode = mpi;
      }
      else
      {
        parserNode = parseUsingNewParser(expression, query, expressionContext);
      }

      if (mExecEnv != null)
      {
        // The tree is cached before binding and completion, so the cached form is the unbound
        // parse result; a null result from the parser is passed to the cache as well.
        mExecEnv.getMultiRequestContext().getSessionContext().cacheNewV5(expression, parserNode);

      }
    }

    if (parserNode != null)
    {
      if (mExecEnv != null)
      {
        // The cache holds one shared tree per expression string, so each use gets a deep copy;
        // binding and the visitors below would otherwise change the cached tree seen by later
        // requests.
        parserNode = parserNode.deepCopy();
      }
      return completeExpression(parserNode, query, expressionContext, expression);
    }
    else
    {
      return null;
    }
  }

  private ASTMultiPartIdentifier parseUsingUniqueNameParserReturningAST(String expression)
  {
    // Surrounding whitespace is dropped so a padded unique name is still recognised; the trimmed
    // text is also what the identifier node keeps.
    String trimmedExp = expression.trim();
    String[] parts = UniqueNameParser.parseNoThrow(trimmedExp);
    if (parts != null)
    {
      return new ASTMultiPartIdentifier(parts, trimmedExp);
    }
    return null;
  }

  private SimpleNode parseUsingNewParser(final String expression, final V5Query query,
      final IXQEQueryNode expressionContext)
  {
    SimpleNode parserNode = null;
    try
    {
      parserNode = V5ExpressionParserUtil
          .parseExpression(expression, mExpressionLocale);


    }
    catch (ParseException pex)
    {
      String[] strings = V5ExpressionParserUtil.getInvalidTokenImageAndValidSyntax(expression,
          pex);
      String invalidTokenImage = null;
      String validSyntax = null;
      // The helper is expected to return the bad token and the valid syntax as a pair; any other
      // length leaves both null, which leads to the unexpected end of input message.
      if (strings.length == 2)
      {
        invalidTokenImage = strings[0];
        validSyntax = strings[1];
      }

      throw buildSyntaxException(expression, query, expressionContext, invalidTokenImage, validSyntax);
    }
    catch (TokenMgrError terr)
    {
      // 0 denotes a lexical error, which is tokenizing invalid characters like '`'.
      if (terr.getErrorCode() == 0)
      {
        String[] strings = V5ExpressionParserUtil.getInvalidTokenImageAndValidSyntax(expression,
            terr);
        String invalidTokenImage = strings[0];
        String validSyntax = strings[1];

        throw buildSyntaxException(expression, query, expressionContext, invalidTokenImage, validSyntax);
      }
      throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, terr);
    }
    catch (Exception ex)
    {
      throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
    }

    return parserNode;
  }

  private V5SyntaxException buildSyntaxException(String expression, V5Query query, IXQEQueryNode expressionContext,
      String invalidTokenImage, String validSyntax)
  {
    V5SyntaxException v5SyntaxException = null;
    // A null invalid token means the parse hit the end of the input. A data item context gives a
    // message naming the item and query; any other context reports the whole expression.
    if (invalidTokenImage == null)
    {
      if (expressionContext != null && expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
      {
        String dataItemName = ((V5DataItem) expressionContext).getNameProperty();
        v5SyntaxException = new V5SyntaxException(XQEMessageKeys.V5_SyntaxErrorUnexpectedEOF1, dataItemName,
            query.getV5QueryName(), expression);
      }
      else
      {
        v5SyntaxException = new V5SyntaxException(XQEMessageKeys.V5_SyntaxErrorUnexpectedEOF2, expression);
      }
    }
    else
    {
      if (expressionContext != null && expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
      {
        String dataItemName = ((V5DataItem) expressionContext).getNameProperty();
        v5SyntaxException = new V5SyntaxException(XQEMessageKeys.V5_SyntaxError4, dataItemName,
            query.getV5QueryName(), invalidTokenImage, validSyntax);
      }
      else
      {
        v5SyntaxException = new V5SyntaxException(XQEMessageKeys.V5_SyntaxError3, expression, invalidTokenImage,
            validSyntax);
      }
    }
    return v5SyntaxException;
  }

  private IXQEQueryNode completeExpression(SimpleNode node, V5Query query, IXQEQueryNode expressionContext,
      String expression)
  {
    IXQENodeFactory nodeFactory = null;
    if (mEnvironment != null)
    {
      nodeFactory = mEnvironment.getNodeFactory();
    }
    IXQEQueryNode xqeQueryNode = null;
    if (mDoBinding)
    {
      V5NameBinding bindingImpl = new V5NameBinding(mEnvironment, mRootQuerySet, query, expressionContext);
      V5ExpressionParserUtil.bindExpression(node, bindingImpl);

      // data items the identifiers were bound to need to be processed now.

      List<ASTMultiPartIdentifier> boundToDataItems = bindingImpl.getBoundToDataItems();
      if (boundToDataItems != null)
      {
        for (ASTMultiPartIdentifier boundToDataItem : boundToDataItems)
        {
          V5DataItem dataItem;

          if (boundToDataItem.getStatus() == ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_DATA_ITEM
              || boundToDataItem.getStatus() == ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_QUERY_ITEM)
          {
            dataItem = (V5DataItem) boundToDataItem.getPropertyValue("refDataItem");
            processDataItem(dataItem, boundToDataItem);
          }
          else if (boundToDataItem.getStatus() == ASTMultiPartIdentifier.IdentifierStatusEnum.BOUND_MEMBER_SET)
          {
            ArrayList<V5DataItem> refDataItems = (ArrayList<V5DataItem>) boundToDataItem
                .getPropertyValue("refDataItemsToValueSets");
            for (V5DataItem refDataItem : refDataItems)
            {
              processDataItem(refDataItem, boundToDataItem);
            }
          }
        }
      }

      // dataitems found by the binder are processed as well

      List<V5DataItem> referencedDataItems = bindingImpl.getReferencedDataItems();
      if (referencedDataItems != null)
      {
        for (V5DataItem dataItem : referencedDataItems)
        {
          processDataItem(dataItem, null);
        }
      }
    }

    // Validation runs after binding, so the checks see bound identifiers and their types.
    if (mEnvironment != null && mEnvironment.validateExpressions())
    {
      validateExpression(node, query, expressionContext, expression);
    }


    V5ExpressionParserVisitor visitor = new V5ExpressionParserVisitor(nodeFactory, mDoBinding);
    xqeQueryNode = (IXQEQueryNode) node.jjtAccept(visitor, null);

    return xqeQueryNode;

  }

  private void validateExpression(SimpleNode node, V5Query query, IXQEQueryNode expressionContext, String expression)
  {
    // Explicit checks first before calling the more detailed structural checks later.

    checkSelfReference(node, expressionContext, expression);

    // Then validate for structure and types required.

    boolean shouldValidateOLAPParameters = (query != null);
    String interfaceID = null;
    // OLAP parameter checks apply only to a query over a multidimensional source that does not
    // need querying over a tabular stream; without a model data source they are off.
    if (shouldValidateOLAPParameters)
    {
      if (query.getV5Source().needQueryOverTabularStream())
      {
        shouldValidateOLAPParameters = false;
      }
      IModelDataSource dataSource = query.getModelDataSource();
      if (dataSource != null)
      {
        interfaceID = dataSource.getInterface();
        if (!dataSource.isMultidimensional())
        {
          shouldValidateOLAPParameters = false;
        }
      }
      else
      {
        shouldValidateOLAPParameters = false;
      }
    }

    // 101013 and 101008 are the detail filter context node types
    boolean inDetailFilterContext = ((expressionContext != null) && (expressionContext.getType() == V5NodeTypeEnum.FILTEREXPRESSION
        || expressionContext.getType() == V5NodeTypeEnum.DETAILFILTER));

    try
    {
      MetadataConnection metadataConnection = null;
      if (mEnvironment != null)
      {
        metadataConnection = mEnvironment.getMetadataConnection();
      }

      validateExpression(node, interfaceID, shouldValidateOLAPParameters, inDetailFilterContext, metadataConnection);
    }
    catch (InvalidFunctionParameterTypeException invalidFunction)
    {
      String dataTypeNames = fdsDataTypesToString(invalidFunction.getExpectedDataTypes());


      XQEOlapUnsupportedQueryException exception = null;
      if (expressionContext != null && query != null)
      {
        String queryName = query.getV5QueryName();
        V5DataItem dataItem = null;
        if (expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
        {
          dataItem = (V5DataItem) expressionContext;
          exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidFunctionParameter,
              invalidFunction.getParameterPosition(), invalidFunction.getFunctionName(), dataItem.getNameProperty(),
              queryName, dataTypeNames);
        }
        else
        {
          exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidFunctionParameterInFilter,
              invalidFunction.getParameterPosition(), invalidFunction.getFunctionName(), expression, queryName,
              dataTypeNames);
        }
      }
      else
      {
        exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidFunctionParameterNoQuery,
            invalidFunction.getParameterPosition(), invalidFunction.getFunctionName(), expression, dataTypeNames);
      }

      // A parameter type error whose logging is allowed only fails the request when OLAP checks
      // apply or a non-value type was expected; otherwise it is logged as a planning message and
      // processing goes on.
      if (invalidFunction.isLoggingAllowed())
      {
        boolean expectedNonValue = false;
        for (FDSDataTypeEnum dataType : invalidFunction.getExpectedDataTypes())
        {
          if (dataType.isValueType() == false)
          {
            expectedNonValue = true;
            break;
          }
        }

        if (shouldValidateOLAPParameters || expectedNonValue)
        {

          throw exception;
        }
        else
        {
          mEnvironment
              .getRequestEnvironment()
              .getResponseMessageFolder()
              .appendPlanningResponseMessage(
                  new ResponseMessage(1,
                                      ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, exception), 
                  expressionContext,
                  mEnvironment.getRoot());
        }
      }
      else
      {
        throw exception;
      }
    }
    catch (InvalidFunctionArgumentCountException invalidFunction)
    {
      RuntimeException exception = null;
      if (expressionContext != null && query != null)
      {
        String queryName = query.getV5QueryName();
        if (expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
        {
          String dataItemName = ((V5DataItem) expressionContext).getNameProperty();

          exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidArgumentCount2,
              invalidFunction.getFunctionName(), String.valueOf(invalidFunction.getParameterCount()), dataItemName,
              queryName);
        }
        else
        {

          exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidArgumentCountInFilter,
              invalidFunction.getFunctionName(), String.valueOf(invalidFunction.getParameterCount()), expression,
              queryName);
        }
      }
      else
      {
        exception = new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidArgumentCountNoQuery,
            invalidFunction.getFunctionName(), String.valueOf(invalidFunction.getParameterCount()), expression);
      }
      throw exception;
    }
  }


  /**
   * @param node
   * @param expressionContext
   * @param expression
   */
  private void checkSelfReference(final Node node, final IXQEQueryNode expressionContext, final String expression)
  {
    if (expressionContext == null)
    {
      return;
    }

    // Only direct identifier children are compared with the context; any other child is searched
    // recursively, so identifiers nested inside function calls are found too.
    if (node.jjtGetNumChildren() > 0)
    {
      for (int i = 0; i < node.jjtGetNumChildren(); i++)
      {
        Node n = node.jjtGetChild(i);
        if (n instanceof ASTMultiPartIdentifier)
        {
          ASTMultiPartIdentifier mpi = (ASTMultiPartIdentifier) n;
          String nativeName = mpi.getNativeName();
          if ("validate".equals(mEnvironment.getRequestEnvironment().getOperationName()))
          {
            String contextIdentifier = (String) expressionContext
                .getPropertyValue("contextIdentifier");
            if (contextIdentifier != null)
            {
              // In a validate request the context identifier is expected as two dot-separated
              // parts, and the second part is compared with the identifier name, e.g. "Q.Item"
              // matches "Item".
              String[] parts = contextIdentifier.split(SPLIT_DOT);
              if (parts.length == 2)
              {
                if (parts[1].equals(nativeName))
                {
                  addMessageForValidate(expressionContext, nativeName, expression);
                }
              }
            }
          }
          else if ("validateAll".equals(mEnvironment.getRequestEnvironment().getOperationName()))
          {
            Object o1 = expressionContext.getPropertyValue("contextMetadata");
            Object o2 = mpi.getPropertyValue("metadata");
            // In a validateAll request metadata objects are compared when both exist; otherwise
            // the context name is matched, either as a whole or by the part after the one dot.
            if (o1 != null && o2 != null)
            {
              if (o1.equals(o2))
              {
                addMessageForValidate(expressionContext, nativeName, expression);
              }
            }
            else
            {
              String contextName = (String) expressionContext.getPropertyValue("name");
              if (contextName != null)
              {
                String[] parts = contextName.split(SPLIT_DOT);
                if ((parts.length == 1 && contextName.equals(nativeName)) ||
                    (parts.length == 2 && parts[1].equals(nativeName)))
                {
                  addMessageForValidate(expressionContext, nativeName, expression);
                }
              }
            }
          }
        }
        else
        {
          checkSelfReference(n, expressionContext, expression);
        }
      }
    }
  }

  /**
   * @param dataItem
   * @param identifier
   * @param expression
   */
  private void addMessageForValidate(final IXQEQueryNode dataItem, final String identifier, final String expression)
  {
    IMessageKey.Param2 msgParam = XQEMessageKeys.PLN_ExpressionHasSelfReference;
    ResponseMessage msg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, msgParam,
        identifier, expression);
    mEnvironment.getRequestEnvironment().getResponseMessageFolder()
        .appendPlanningResponseMessage(msg, dataItem, mEnvironment.getRoot());
  }

  /**
   * This function walks the tree of a dataItem. It handles the recursive processing constraint for data items that
   * refer to each other circularly. Then it calls to process the actual expression and adds it into the tree. At last
   * it annotates the meta-model identifier with the correct data type and indicates whether the identifier is for a
   * property or measure.
   *
   * @param dataItem
   * @param multiPartIdentifier
   */
  private void processDataItem(V5DataItem dataItem, ASTMultiPartIdentifier multiPartIdentifier)
  {
    IXQEQueryNode enode = null;
    Object prop;
    IXQEQueryNode child;

    child = dataItem.getChild(0);
    // 101004 is the node type carrying the unparsed expression
    if (child.getType() == V5NodeTypeEnum.EXPRESSION)
    {
      prop = child.getPropertyValue("expression");
      // The raw expression is removed before parsing, so a data item reached again later is no
      // longer of the unparsed kind with a string property and is not parsed a second time.
      child.removeProperty("expression");

      V5Query currentQuery = (V5Query) dataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
      String identifier = UniqueNameGenerator.createUniqueName(currentQuery.getV5QueryName(),
          dataItem.getNameProperty());
      // The push fails when this data item is already on the chain, which means its expression
      // refers back to itself through other items; the serialized chain names the loop in the
      // error.
      if (!loopDetectionChain.push(identifier))
      {
        throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, currentQuery.getV5QueryName(),
            loopDetectionChain.serialize());
      }

      if (prop instanceof String)
      {
        String expression = (String) prop;

        MetadataContext metadataContext = (MetadataContext) child
            .getPropertyValue("metadataContext");
        if (metadataContext == null)
        {
          String mcName = (String) child.getPropertyValue("metadataContextName");
          if (mcName != null)
          {
            MetadataConnection conn = mEnvironment.getMetadataConnection();
            if (conn != null)
            {

              IMetadataContextManager mcMgr = conn.getMetadataContextManager();
              if (mcMgr != null)
              {
                metadataContext = mcMgr.getExistingMetadataContext(mcName);
              }
            }
          }
        }

        // Macro expansion runs only when the text has a '#', and it runs before parsing so the
        // parser sees the expanded expression.
        if (expression.contains("#"))
        {
          MacroExpander expander = new MacroExpander();
          expression = expander.expand(child, mEnvironment, expression);
        }

        Boolean bOrg = null;
        try
        {
          // binding is suspended while a metadata context applies
          if (mDoBinding && metadataContext != null)
          {
            bOrg = Boolean.valueOf(true);
            mDoBinding = false;
          }
          enode = processExpression(expression, dataItem, currentQuery);

          if (enode != null)
          {
            // Attach the expression tree to the existing child identifier.
            child.addChild(enode);
          }
          if (metadataContext != null)
          {
            // The metadata context is applied to the first child of the expression node, which is
            // the tree just attached or one attached earlier.
            metadataContext.setMetadataContextOnV5MultiPartIdentifier(child.getChild(0));
          }
        }
        catch (XQERuntimeException xre)
        {
          // Don't stop when calculation will not compile in a validate request. Stop otherwise.

          if (!mEnvironment.getRequestEnvironment().isValidateRequest())
          {
            throw xre;
          }
          else
          {
            mEnvironment
                .getRequestEnvironment()
                .getResponseMessageFolder()
                .appendPlanningResponseMessage(
                    new ResponseMessage(0,
                                        ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, xre),
                                                        dataItem, mEnvironment.getRoot());
            child.setPropertyValue("isInvalidExpression", Boolean.valueOf(true));
          }
        }
        finally
        {
          if (bOrg != null)
          {
            mDoBinding = true;
          }
        }
      }
      // Every successful push is matched by this pop once the data item has been processed, so
      // sibling references to the same item are not reported as loops. A rethrown exception skips
      // the pop.
      loopDetectionChain.pop();
    }

    // Annotate the identifier with the data type of the referenced expression.
    if (multiPartIdentifier != null && multiPartIdentifier.getFDSDataType() == null)
    {
      // When no new tree was built here, because the item was already processed or had no string
      // expression, the type comes from the existing child tree instead.
      if (enode == null)
      {
        enode = child;
        if (enode.getType() == V5NodeTypeEnum.EXPRESSION)
        {
          // An expression node without children has no tree whose type could be read, so the
          // identifier keeps a null data type.
          if (enode.getNumberChildren() == 0)
          {
            // without an expression tree the type can't be determined.

            return;
          }
          enode = enode.getChild(0);
        }
      }
      multiPartIdentifier.setFDSDataType(V5ExpressionCheck.getFDSDataTypeForV5Expression(enode));
      // 201116 is the bound model identifier node type
      if (enode.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
      {
        V5BoundModelIdentifier identifier = (V5BoundModelIdentifier) enode;
        if (identifier.isMeasure())
        {
          multiPartIdentifier.setIsMeasure();
        }
        else
        {
          IMetadata metadata = identifier.getMetadata();

          if (MetadataType.isQueryItem(metadata)
              && ((IQueryItem) metadata).isProperty())
          {
            multiPartIdentifier.setIsExplicitProperty();
          }
        }
      }
    }
  }

  /**
   * Convert a List of FDSDataTypeEnum into a readable list of data types.
   */
  private String fdsDataTypesToString(List<FDSDataTypeEnum> dataTypes)
  {
    StringBuilder dataTypeNames = new StringBuilder();
    NumericFormat format = new NumericFormat(mProductLocale);
    // Type names are joined with the grouping separator of the product locale and a space; for
    // example with "," the result reads "a, b". ANY_VALUE is shown with the generic value type
    // name.
    char grouping = format.getGroupingSeparator();
    for (int i = 0; i < dataTypes.size(); i++)
    {
      if (i > 0)
      {
        dataTypeNames.append(grouping);
        dataTypeNames.append(" ");
      }
      FDSDataTypeEnum dataType = dataTypes.get(i);
      if (dataType == FDSDataTypeEnum.ANY_VALUE)
      {
        dataTypeNames.append(V5ExpressionTypeEnum.VALUE.getExpressionTypeName());
      }
      else
      {
        dataTypeNames.append(dataType.toFDSKeyword());
      }
    }

    return dataTypeNames.toString();
  }

  /**
   * Validates the expression structure with a validation visitor.
   *
   * @param node
   *          the node structure on which to apply the validation
   * @param interfaceID
   *          the data source kind
   * @param shouldValidateOLAPParameters
   *          a flag to indicate if functions should be validated against OLAPness of parameters
   * @param inDetailFilterContext
   *          is the context the top of a detail filter.
   * @param mdc
   */
  private static void validateExpression(final SimpleNode node, final String interfaceID,
      final boolean shouldValidateOLAPParameters, final boolean inDetailFilterContext, final MetadataConnection mdc)
  {
    V5ExpressionValidationVisitor visitor = new V5ExpressionValidationVisitor(interfaceID, shouldValidateOLAPParameters,
        inDetailFilterContext, mdc);

    node.jjtAccept(visitor, null);
  }


}
