package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.transformation.v5tocogsql.util.QuerySubjectSQLGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

/**
 * This class is used as a function prompt node in macro processing. Its execute method will return a string using request prompt value or generated prompt/nice values.
 *
 */

public class MFPrompt extends MFAbstractFunction
{

    /**
     * Property key that markParentFilterNodeForRemoval sets on the nearest filter ancestor when a
     * prompt has no value and falls back to its default in an optional or SAP table function
     * context.
     */
    public static final String DROP_FILTER_MACRO_PROMPT_NIL = "dropFilterDueToNilMacroPromptValue";
    /**
     * Property key set on the nearest filter ancestor when the prompt has no default text and the
     * enclosing query set has no-fault prompt handling turned on.
     */
    public static final String DROP_FILTER_PROMPT_HANDLING_NOFAULT = "dropFilterDueToPromptHandlingNoFault";

    /**
     * Where the prompt sits in the query tree, as worked out by getContextType; it decides whether
     * values are formatted and which list separator promptmany uses.
     */
    public enum ContextType
    {
        eExpression,
        eOptionalExpression,
        eSQL,
        eNativeSQL,
        eProcedureParameter,				// for stored procedure parameter
        eSAPTableFunctionParameter
    }

    static final String STRING_TYPE_NAME = "string";

    /**
     * Set again at the start of every executeImpl call and read later by getPromptValue, so
     * getPromptValue is only meaningful after executeImpl has set it for the same node.
     */
    ContextType cxtType = null;

    static final String SINGLE_QUOTE = "'";
    static final String ESCAPED_SINGLE_QUOTE = "\\'";
    static final String SINGLE_BACKSLASH = "\\";
    static final String DOUBLE_BACKSLASH = "\\\\";
    static final String DIGITS = "0123456789";
    static final String PERIOD = ".";
    static final String WHITESPACES = " \n\t";				// white spaces considered
    static final String COMMA = ",";

    /**
     * Reset to null on every execution; set only when a promptmany call is the direct child of a
     * split() whose first argument is exactly ";" or ",".
     */
    String listSeparatorFromSplitFunction;

    @Override
    IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
    {
        cxtType = getContextType(theFunctionNode);

        listSeparatorFromSplitFunction = null;
        if (this instanceof MFPromptMany) {
            // check if the promptMany function is inside a split() fuction. If yes, we will use the separator string being passed to the split() function
            IXQEQueryNode parent = theFunctionNode.getParent();

            // Type 1001020 is compared against the parent node's type before it is cast to
            // MXFunction.
            if (null != parent && parent.getType() == MXNodeTypeEnum.MXFUNCTION)
            {
                MXFunction function = ((MXFunction)parent);

                // The name is compared by value, so it matches whenever getName returns "split".
                if ("split".equals(function.getName()))
                {
                    int numArgs = function.getNumberChildren();

                    if (numArgs == 2)
                    {
                        // Only the two-argument form of split is checked, and only its first
                        // argument is taken as the separator.
                        IValue firstArg = function.getParameter(theContext, 0);
                        if (firstArg instanceof StringValue)
                        {
                            String token = firstArg.toString();
                            if ((token.equals(";")) || (token.equals(",")))
                            {
                                listSeparatorFromSplitFunction = token;
                            }
                        }
                    }
                }
            }
        }

        final int maxArgsAllowed = 6;
        int numArgs = theFunctionNode.getNumberChildren();

        String promptName = null;
        boolean variableUsedInName = false;
        if (numArgs >= 1)
        {
            // The flag is cleared before the name argument is evaluated and read right after, so
            // it records whether a variable was used in this argument alone and nothing earlier.
            theContext.setVariableUsed(false);
            IValue firstArg = theFunctionNode.getParameter(theContext, 0);
            variableUsedInName = theContext.getVariableUsed();
            theContext.setVariableUsed(false);

            if (firstArg instanceof StringValue)
            {
                promptName = firstArg.toString().trim();

                if (promptName.length() == 0)
                {
                    // A blank or all-whitespace prompt name falls back to a fixed name, so all
                    // such prompts in the same query resolve to one parameter.
                    promptName = "aPrompt";
                }
            }
            else
            {
                throwErrorInvalidArgumentType(1, firstArg, STRING_TYPE_NAME);
            }
        }
        else
        {
            // Macro execution will detect there is no parameter and generate proper message.
            throwErrorNumberOfArguments(numArgs, 1, maxArgsAllowed);
        }

        // Arguments two to six are optional. An argument that is present but not a string is
        // ignored silently and the default is kept, unlike a bad first argument, which raises an
        // error.
        String dataTypeName = STRING_TYPE_NAME;
        if (numArgs >= 2)
        {
            IValue secondArg = theFunctionNode.getParameter(theContext, 1);
            if (secondArg instanceof StringValue)
            {
                dataTypeName = secondArg.toString();
            }
        }

        String defaultText = new String();
        final int thirdArgIndex = 2;
        if (numArgs >= 3)
        {
            IValue thirdArg = theFunctionNode.getParameter(theContext, thirdArgIndex);
            if (thirdArg instanceof StringValue)
            {
                defaultText = thirdArg.toString();
            }
        }

        String textPreceding = new String();
        final int fourthArgIndex = 3;
        if (numArgs >= 4)
        {
            IValue fourthArg = theFunctionNode.getParameter(theContext, fourthArgIndex);
            if (fourthArg instanceof StringValue)
            {
                textPreceding = fourthArg.toString();
            }
        }

        String modelItem = null;
        final int fifthArgIndex = 4;
        if (numArgs >= 5)
        {
            IValue fifthArg = theFunctionNode.getParameter(theContext, fifthArgIndex);
            if (fifthArg instanceof StringValue)
            {
                modelItem = fifthArg.toString();
            }
        }

        String textFollowing = new String();
        final int sixthArgIndex = 5;
        if (numArgs >= 6)
        {
            IValue sixthArg = theFunctionNode.getParameter(theContext, sixthArgIndex);
            if (sixthArg instanceof StringValue)
            {
                textFollowing = sixthArg.toString();
            }
        }

        boolean formatTheValue = true;

        // For token token, if this is not correct, we need to update it to check for SAP function parameter
        DataTypeEnum dataTypeEnumVal = MacroPromptUtils.getEnumValueFromDataTypeName(dataTypeName);

        // A "token" type, an SAP table function parameter, or the type and context pairs in the
        // switch below insert the raw value unchanged. Every other case passes it through
        // genNicePromptValue.
        if ( dataTypeName.equalsIgnoreCase("token") )
        {
            formatTheValue = false;
        }
        else if ( cxtType == ContextType.eSAPTableFunctionParameter )
        {
            formatTheValue = false;
        }
        else
        {
            // There is a set of data type for the parameterized named fragment, and a set for the content type in RS.
            switch ( dataTypeEnumVal )
            {
            // Date, time and interval values are left raw in expressions, procedure parameters and
            // native SQL, but formatted in generic SQL.
            case DATE:
            case TIMESTAMP:
            case TIMESTAMPTZ:
            case TIME:
            case TIMETZ:
            case INTERVAL:
            case INTERVALYM:
                if( cxtType == ContextType.eExpression || cxtType == ContextType.eOptionalExpression || 
                    cxtType == ContextType.eProcedureParameter || cxtType==ContextType.eNativeSQL )
                {
                     formatTheValue = false;
                }
                break;

            case STRING:
                if( cxtType == ContextType.eProcedureParameter )
                {
                    formatTheValue = false;
                }
                break;

            // Decimal types are left raw only in expressions. In SQL and other contexts they are
            // still formatted.
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                if( cxtType == ContextType.eExpression || cxtType == ContextType.eOptionalExpression )
                {
                    formatTheValue = false;
                    break;
                }
                break;
            case MEMBERUNIQUENAME:
                formatTheValue = false;
                break;

            default:
                formatTheValue = true;
                break;
            }
        }

        IDataType dataType = dataTypeEnumVal.getDataType();

        // get request environment, so we know request is "view as" or "report".
        RequestEnvironment reqEnv = (RequestEnvironment) theContext.getEnvironment().getRequestEnvironment();

        Parameters parameters = reqEnv.getRequestParameters();

        // Get queryName and masterDetail information...
        String queryName = getQueryName(theFunctionNode);

        // But if the queryName was a v5 queryPlanPhase 0 queryName, then we cannot get access to the correct query name from the function node - use the query name
        // from the context.
        if ((null == queryName || queryName.isEmpty() || queryName.equals("_prePlanV5Query")) && null != theContext.getQueryName())
        {
            queryName = theContext.getQueryName();
        }

        MasterDetailProvider mdProvider = reqEnv.getMasterDetailProvider();

        // first check link parameters
        boolean isMasterDetail = mdProvider.isMasterDetailLinkParameter(promptName, queryName);

        // then check detail query, where detailed parameter need not be linked and the linear linkParameter name does not exist in mdLInkSet.
        if (!isMasterDetail)
        {
            if (mdProvider.isDetailQuery(queryName))
            {
                // check the same parameter name exists in master query or not.
                isMasterDetail = mdProvider.isSameParameterInMasterQuery(promptName, queryName);
            }
        }

        // Manipulate promptName so it is unique across the runtime
        String parameterName = parameters.getParameterName(promptName, queryName, isMasterDetail, (PlanningEnvironment) theFunctionNode.getPlanningEnvironment());
        Parameter param = parameters.getParameter(parameterName);

        // Check for parameter has been set by residual query or prerequest execution as a global.
        if (param == null)
        {
            MultiRequestContext mrc = theContext.getEnvironment().getMultiRequestContext();
            param = mrc.getEffectiveGlobalParameter(parameterName, reqEnv);
            if (param != null)
            {
                // Add it to the request parameters.
                parameters.addParameter(param.getName(), param);
            }
        }

        // Look in the current context parameters
        if (param == null)
        {
            Parameters contextParams = theContext.getLocalParameters();
            param = contextParams.getParameter(parameterName);

            // If we found it there, we want to use the usual code path.
            if (param != null)
            {
                // Switching to the local set means any parameter created later, and the value
                // lookup in getPromptValue, use these parameters instead of the request's.
                parameters = contextParams;
            }
        }

        boolean bNewParam = false;

        if (null == param)
        {
            // Create a new parameter.
            param = new Parameter(parameterName, queryName);

            if (!promptName.equals(parameterName))
            {
                // If parameterName is different from promptName, set the original name (promptName) in parameter object.
                param.setOriginalName(promptName);
            }

            parameters.addParameter(parameterName, param);
            bNewParam = true;
        }
        else
        {
            // Set queryName explicitly in parameter, in case a parameter loaded from parameter save file.
            param.setQueryName(queryName);
        }

        updateModelPathForParameter(theFunctionNode, param);

        param.setMasterDetailLinkParameter(isMasterDetail);
        param.setDataType(dataType);

        // set parameter to be master detail, and it's value is required before query planning.
        // This will advise planner that
        // these parameters can't be inserted as free variables during sql
        // generation.
        param.setParameterValueRequiredBeforePlanning(param.isMasterDetailLinkParameter());

        // Remember the master detail query names that are affected by this master detail parameter.
        if (param.isMasterDetailLinkParameter())
        {
            // In a master query, every detail query reached through this parameter's links is
            // queued once for replanning. In a detail query, the query itself is queued.
            if (!mdProvider.isDetailQuery(queryName))
            {
                List<String> mdLinkNames = mdProvider.getMasterDetailLinkNamesForParameter(promptName, queryName);
                for (String mdLinkName : mdLinkNames)
                {
                    if (null != mdLinkName)
                    {
                        if (null != mdProvider.getLink(mdLinkName))
                        {
                            String detailQueryName = mdProvider.getLink(mdLinkName).getDetailQueryName();
                            // If not already present in list of queries, add it so we know it will require a replan by the
                            // execution engine once this parameter value is available.
                            if (!reqEnv.getExecutionEnvironment().getMultiRequestContext().queryRequiresReplan(detailQueryName))
                            {
                                reqEnv.addQueryRequiresReplan(detailQueryName);
                            }
                        }
                    }
                }
            }
            else
            {
                // if promptname is not linked, it will cause the detail query not cached by relLink. so we add the queryName to
                // requiresReplan list which forces the detail query to be planned and then the query will be cached by MetadataProvider.
                reqEnv.addQueryRequiresReplan(queryName);
            }
        }

        // Mark the parameter as multivalued only for promptmany
        param.getCapabilities().setMultivalued( getFunctionName().equals( "promptmany" )); 

        // Warn when the parameter is used in both single and multi value contexts.
        if (param.getCapabilities().isUsedInSingleAndMultiValueContext())
        {
            ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                XQEMessageKeys.WRN_PromptMultiAndSingleSelect, parameterName);
            theFunctionNode.getPlanningEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
        }
       
        markParamForNoFaultPromptHandlingHint(theFunctionNode, param);
        
        // defaultText is never null here, so this runs whenever no default text was given.
        if(defaultText == null || defaultText.isEmpty())
        {
            // if the function is inside a filter, mark it as candidate for dropping
            // for the no-fault prompt handling hint.
            markParentFilterNodeForRemovalForNoFaultHandlingHint(theFunctionNode);
        }
        
        String promptValue = null;
        final boolean hasDefaultValue;
        // In an optional filter, a missing default is replaced by a placeholder built from the
        // data type and prompt name, so the filter still parses and can be dropped later.
        if (cxtType == ContextType.eOptionalExpression)
        {
            // When this parameter was optional at design time, replaced blank default text with a special name
            // that has little chance to conflict with any string in user's query/expression.
            param.getCapabilities().setOptional(true);

            hasDefaultValue = true;
            if (defaultText.length() == 0)
            {
                defaultText = MacroPromptUtils.getDummyValue4DataType(dataType, promptName);
                if (formatTheValue)
                {
                    defaultText = MacroPromptUtils.genNicePromptValue(defaultText, dataType);
                }
            }
        }
        else
        {
            // A required prompt with no default needs an explicit value. Without one, a dummy
            // value is produced below.
            if (defaultText.length() == 0)
            {
                // Required when the user not specified an explicit default value.
                param.getCapabilities().setOptional(false);
                hasDefaultValue = false;
                param.setExplicitValueRequired(true);
            }
            else
            {
                // Optional when the user specified an explicit default value.
                param.getCapabilities().setOptional(true);
                hasDefaultValue = true;
            }
        }

        if (modelItem != null && modelItem.length() > 0)
        {
            // Call method to properly handle alias references.
            String trimmedModelItem = RQPUtilities.getTrimmedModelItemWithAlias(theContext.getEnvironment(), modelItem);
            param.setModelItem(trimmedModelItem);
        }

        if (variableUsedInName)
        {
            param.setNameVariable(true);
        }

        param.bindToRequest(reqEnv);

        // This uses `parameters`, which may be the local context set chosen above, not the request
        // set.
        String providedValue = getPromptValue(param, parameters, formatTheValue, bNewParam, theContext.getMacroContext().getPlanningEnvironment());

        if (providedValue != null)
        {
            // Put the prompt value provided by the request or the DAS.
            promptValue = textPreceding + providedValue + textFollowing;
        }
        else
        {
            if (hasDefaultValue)
            {
                // A default used in an optional or SAP context also flags the filter for removal,
                // so the default only keeps the expression valid.
                promptValue = defaultText;
                
                // if the parent is optional OR
                // the parent is a special filter for SAP
                // then mark the filter node as candidate for removal because we have no prompt value.
                if (cxtType == ContextType.eOptionalExpression || cxtType==ContextType.eSAPTableFunctionParameter)
                {
                    markParentFilterNodeForRemoval(theFunctionNode);
                }
              }
            else
            {
                promptValue = MacroPromptUtils.getDummyValue4DataType(dataType, promptName);
                if (formatTheValue)
                {
                    promptValue = MacroPromptUtils.genNicePromptValue(promptValue, param.getDataType());
                }
                promptValue = textPreceding + promptValue + textFollowing;
            }
        }

        StringValue outputVal = DataValueFactory.createStringValue();
        outputVal.set(promptValue);
        return outputVal;
    }

    /**
     * Marks the nearest detail, summary, embedded or procedure-type filter ancestor for dropping,
     * but only when its V5 query set (type 101002) has no-fault prompt handling enabled.
     */
    private void markParentFilterNodeForRemovalForNoFaultHandlingHint(MXFunction theFunctionNode)
    {
        IXQEQueryNode filter = theFunctionNode.getAncestorOfTypes(new int[] {
            V5NodeTypeEnum.PROCPARAMETER,
            V5NodeTypeEnum.DETAILFILTER,
            V5NodeTypeEnum.SUMMARYFILTER,
            RQPNodeTypeEnum.RMEMBEDDEDFILTER });
        if(null != filter)
        {
            V5QuerySet querySet = (V5QuerySet)filter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            
            if(null != querySet && querySet.getIsPromptHandlingNoFault())
            {
                filter.setPropertyValue(DROP_FILTER_PROMPT_HANDLING_NOFAULT, true);
            }
        }
    }
    
    /**
     * Uses the same ancestor and query-set test as the method above, but marks the parameter
     * instead of the filter.
     */
    private void markParamForNoFaultPromptHandlingHint(MXFunction theFunctionNode, Parameter param)
    {
        IXQEQueryNode filter = theFunctionNode.getAncestorOfTypes(new int[] {
            V5NodeTypeEnum.PROCPARAMETER,
            V5NodeTypeEnum.DETAILFILTER,
            V5NodeTypeEnum.SUMMARYFILTER,
            RQPNodeTypeEnum.RMEMBEDDEDFILTER });
        if(null != filter)
        {
            V5QuerySet querySet = (V5QuerySet)filter.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            
            if(null != querySet && querySet.getIsPromptHandlingNoFault())
            {
                // indicate this parameter was for prompt handling no-fault
                param.setPromptHandlingNoFault();
            }
        }
    }

    /**
     * Runs only in the multi-model case. SQL queries get no model path here, and the planning
     * environment's default is used only when the query gives none.
     */
    public static void updateModelPathForParameter(MXFunction theFunctionNode, Parameter theParameter)
    {
        // Determine model path to set into parameter (in multi source manifests), so security can be enforced against correct source.        
        IPlanningEnvironment planEnv = theFunctionNode.getPlanningEnvironment();
        if ((planEnv instanceof PlanningEnvironment) && (((PlanningEnvironment) planEnv).isMultimodelCase()))
        {
            String modelPath = null;
            boolean sqlQuery = false;

            if (planEnv.getRoot().getType() == V5NodeTypeEnum.QUERYSET && theParameter.getQueryName() != null)
            {
                V5Query v5Query = ((V5QuerySet) planEnv.getRoot()).getV5Query(theParameter.getQueryName());
                if (v5Query != null)
                {
                    if (v5Query.isSqlQuery())
                    {
                        // For SQL type of query, we defer setting the model path until SQL plan time, so we will know which query subject in a table source
                        // is actually referenced by the parameter. The sql planner will handle setting the model path for SQL type of query, if not run in passthrough mode.
                        sqlQuery = true;
                    }

                    // Get model path from metadata path.
                    modelPath = v5Query.getMetadataPathInSource();
                }
            }

            if (!sqlQuery && (modelPath == null))
            {
                // Use default model path if none available from other sources (this should only happen when defining prompt in an expression in a query subject.
                modelPath = planEnv.getModelPath();
            }

            if (modelPath != null && !modelPath.isEmpty())
            {
                theParameter.setModelPath(modelPath);
            }

        }
    }

    /**
     * Checks in order and returns the first match: detail or summary filter ("optional" use makes
     * it optional), embedded filter ("asNeeded" apply), procedure nodes (SAP format or not), SQL
     * nodes by sqlType, then a V5 SQL query. Anything else is a plain expression.
     */
    public ContextType getContextType(MXFunction funcNode)
    {
        ContextType result = ContextType.eExpression;
        IXQEQueryNode filter = funcNode.getAncestorOfTypes(new int[] {
            V5NodeTypeEnum.DETAILFILTER,
            V5NodeTypeEnum.SUMMARYFILTER });
        if (filter != null)
        {
            if (filter.getType() == V5NodeTypeEnum.DETAILFILTER)
            {
                if ( ((V5DetailFilter)filter).getUseProperty().equals("optional")  )
                {
                    result = ContextType.eOptionalExpression;
                }
            }
            else if (filter.getType() == V5NodeTypeEnum.SUMMARYFILTER)
            {
                if ( ((V5SummaryFilter)filter).getUseProperty().equals("optional"))
                {
                    result = ContextType.eOptionalExpression;
                }
            }
            return result;
        }
        IXQEQueryNode rmEmbeddedFilter = funcNode.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
        if (rmEmbeddedFilter != null)
        {
            if (((RMEmbeddedFilter)rmEmbeddedFilter).getApply().equals("asNeeded"))
            {
                result = ContextType.eOptionalExpression;
            }
            return result;
        }
        IXQEQueryNode storedProcNode = funcNode.getAncestorOfTypes(new int[] { RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE, V5NodeTypeEnum.PROCPARAMETER });
        if(storedProcNode != null)
        {
            // If the node has a "format" property, check whether it is SAP or not.
            String prop = (String)storedProcNode.getPropertyValue("format");
            if("sap".equals(prop))
            {
                // SAP table function parameters are processed differently.
                return ContextType.eSAPTableFunctionParameter;
            }
            else
            {
                return ContextType.eProcedureParameter;
            }
        }

        IXQEQueryNode sqlNode = funcNode.getAncestorOfTypes(new int[] {RQPNodeTypeEnum.RMSQLASVIEW, RQPNodeTypeEnum.RMSQLCALCFILTER});
        if (sqlNode != null)
        {
            // The context type depends on the sqlType of the query subject.
            QuerySubjectSQLGenerator.SqlType sqlType = (QuerySubjectSQLGenerator.SqlType) sqlNode.getPropertyValue("sqlType");
            if (sqlType == QuerySubjectSQLGenerator.SqlType.NATIVE || sqlType == QuerySubjectSQLGenerator.SqlType.PASS_THROUGH)
            {
                return ContextType.eNativeSQL;
            }
            return ContextType.eSQL;
        }
        sqlNode = funcNode.getAncestorOfType(V5NodeTypeEnum.SQLQUERY);
        if (sqlNode != null)
        {
            String sqlTypeStr = ((V5SqlQuery) sqlNode).getSqlType();
            if (sqlTypeStr != null)
            {
                QuerySubjectSQLGenerator.SqlType sqlType = QuerySubjectSQLGenerator.getSqlType(((V5SqlQuery) sqlNode).getSqlType());
                if ((sqlType == QuerySubjectSQLGenerator.SqlType.NATIVE) || (sqlType == QuerySubjectSQLGenerator.SqlType.PASS_THROUGH))
                {
                    return ContextType.eNativeSQL;
                }
                return ContextType.eSQL;
            }
            // A V5 SQL query with no sqlType is treated as native SQL.
            return ContextType.eNativeSQL;
        }

        return result;
    }


    public void markParentFilterNodeForRemoval(MXFunction funcNode)
    {
        IXQEQueryNode filter = funcNode.getAncestorOfTypes(new int[] {
            V5NodeTypeEnum.PROCPARAMETER,
            V5NodeTypeEnum.DETAILFILTER,
            V5NodeTypeEnum.SUMMARYFILTER,
            RQPNodeTypeEnum.RMEMBEDDEDFILTER });
        if (filter != null)
        {
            filter.setPropertyValue(MFPrompt.DROP_FILTER_MACRO_PROMPT_NIL, true);
        }
    }

    /**
     * Returns null when there are no values, the first value is NULL, or it is empty, so the
     * caller falls back to the default. Only the first value is used.
     */
    public String getPromptValue(Parameter param, Parameters contextParams, boolean formatTheValue, boolean bNewParam, IPlanningEnvironment env)
    {
        IValue[] promptValues = MacroPromptUtils.getParameterPromptValues(param, contextParams, bNewParam, env);
        if (promptValues == null)
        {
            return null;
        }
        if (promptValues.length == 0)
        {
            return null;
        }
        Value value = (Value) promptValues[0];
        if (value.getState() == ValueState.NULL)
        {
            return null;
        }
        String promptValueStr = value.toString();
        if (promptValueStr.length() == 0)
        {
            return null;
        }
        if (formatTheValue)
        {
            promptValueStr = MacroPromptUtils.genNicePromptValue(promptValueStr, param.getDataType());
        }
        // else for non-formatted value
        else
        // escape backslashes and single quotes for SAP table function parameters
        {
            if (cxtType == ContextType.eSAPTableFunctionParameter)
            {
                // Backslashes are doubled before quotes are escaped. Doing it the other way round
                // would double the backslash just added before each quote.
                promptValueStr = promptValueStr.replace(SINGLE_BACKSLASH, DOUBLE_BACKSLASH);
                promptValueStr = promptValueStr.replace(SINGLE_QUOTE, ESCAPED_SINGLE_QUOTE);
            }
        }
        return promptValueStr;
    }

    @Override
    public String getFunctionName()
    {
        return "prompt";
    }

    /**
     * Get queryName from current function node
     * @param theFunctionNode
     * @return the query name, or an empty string if none is found
     */
    public static String getQueryName(MXFunction theFunctionNode)
    {
        V5Query v5Query = (V5Query)theFunctionNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (null != v5Query)
        {
            return v5Query.getRootQueryName();
        }
        else
        {
            // this is rqpQueryNode during preProcessing, so use its name.
            RQPQuery rqpQuery = (RQPQuery)theFunctionNode.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if (null != rqpQuery)
            {
                return rqpQuery.getName();
            }
        }
        return new String();
    }


}
