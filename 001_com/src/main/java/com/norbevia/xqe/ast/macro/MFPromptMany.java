/*
 * Implements the promptmany macro function. It reuses all of MFPrompt's parameter lookup and
 * registration, and changes only how supplied values become text: every prompt value is rendered
 * and joined into one string with a separator. The separator and the context type are fields that
 * MFPrompt.executeImpl sets before it calls getPromptValue, so this override relies on being
 * reached through that path.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;

public class MFPromptMany extends MFPrompt
{
    /**
     * These constants shadow the identically named ones in MFPrompt, with the same values, and are
     * the ones the SAP escaping below uses.
     */
    static final String SINGLE_QUOTE = "'";
    static final String ESCAPED_SINGLE_QUOTE = "\\'";
    static final String SINGLE_BACKSLASH = "\\";
    static final String DOUBLE_BACKSLASH = "\\\\";

    /**
     * Returns null only when there are no values, so executeImpl falls back to the default or
     * dummy text; otherwise a string is always returned, even when every value is empty.
     */
    @Override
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

        // if the promptmany is being called from within a split function, use the separator passed to the split function
        // else determine what should be the default. For regular filters, the default is ";" and for native filters inside SQL, the default is ", " if enabled otherwise ","
        String listSP = listSeparatorFromSplitFunction;
        if (listSP == null)
        {
            switch (cxtType)
            {
                case eOptionalExpression:
                case eExpression:
                {
                    listSP = ";";
                    break;
                }
                case eNativeSQL:
                {
                    XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
                    // The setting defaults to true when absent, so native SQL gets ", " unless it
                    // is explicitly disabled; for example, unformatted values 1 and 2 give "1, 2"
                    // rather than "1,2".
                    boolean addSpace = configuration.getBooleanProperty("queryPlanning.addSpaceToPromptManySeparatorForNativeSQL[@enabled]", true);
                    if (addSpace)
                    {
                        listSP = ", ";
                    }
                    else
                    {
                        listSP = ",";
                    }
                    break;
                }
                // This case covers the eSQL, eProcedureParameter and eSAPTableFunctionParameter
                // contexts.
                default:
                {
                    listSP = ",";
                    break;
                }
            }
        }

        String promptValue = "";

        for (int i = 0; i < promptValues.length; i++)
        {
            // A separator is written before every value except the first, so three values yield
            // exactly two separators.
            if (i > 0)
            {
                promptValue += listSP;
            }

            Value currentValue = (Value) promptValues[i];
            String currentValueStr;
            // NULL-state values are kept as empty entries rather than skipped, so separators stay
            // in place; for example, unformatted A, NULL, C in an expression context give "A;;C".
            if (currentValue.getState() == ValueState.NULL)
            {
                currentValueStr = "";
            }
            else
            {
                currentValueStr = promptValues[i].toString();
            }

            if (formatTheValue)
            {
                promptValue += MacroPromptUtils.genNicePromptValue(currentValueStr, param.getDataType());
            }
            else
            {
                // escape backslashes and single quotes for SAP table function parameters
                if (cxtType == MFPrompt.ContextType.eSAPTableFunctionParameter)
                {
                    // Backslashes are doubled before quotes are escaped, so the backslash added in
                    // front of a quote is not doubled again; for example, a'b becomes 'a\'b' after
                    // wrapping.
                    String str = currentValue.getString();
                    str = str.replace(SINGLE_BACKSLASH, DOUBLE_BACKSLASH);
                    str = str.replace(SINGLE_QUOTE, ESCAPED_SINGLE_QUOTE);
                    // surround the returned values with single quotes
                    promptValue += "'" + str + "'";
                }
                else
                {
                    promptValue += currentValueStr;
                }
            }
        }

        return promptValue;
    }

    @Override
    public String getFunctionName()
    {
        return "promptmany";
    }


}
