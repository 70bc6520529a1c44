package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implements the Moser API command 'expandMacro'.  This will take a list
 * of expressions and expand the macros in them.
 *
 */
public class ExpandMacros
{
    public static final String RESPONSE = "expandMacroResponse";
    public static final String RESULT = "expandMacroResult";

    /**
     * Generate the response for the {@code expandMacro} command.
     *
     * @param execEnv the Execution environment used for executing the call.
     * @param functionSpec the function spec containing the expressions to be expanded.
     * @return the XML Element containing the JSON response for the command.
     */
    public static Element generateResponse(ExecutionEnvironment execEnv, Element functionSpec)
    {
        List<String> exprsToExpand = MoserCommandUtil.getExpressionsToExpand(functionSpec);
        ExpandMacros expander = new ExpandMacros();
        // One planning environment is built for the whole request and shared by every expression.
        List<String> expandedExprs = expander.expandExpressions(QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment()), exprsToExpand);

        Element elemResponse = DocumentHelper.createElement(RESPONSE);
        Element result = DocumentHelper.createElement(RESULT);
        elemResponse.add(result);

        // Everything goes into one item.
        Element itemEle = DocumentHelper.createElement("item");
        result.add(itemEle);

        // source and target are paired by index. This holds because expandExpressions adds exactly
        // one result per input, in order.
        JSONObject mdResponse = generateJSONResponse(exprsToExpand, expandedExprs);
        if (MoserCommandUtil.getPrettyPrint(functionSpec)) {
            itemEle.setText(JSONUtil.prettyPrint(mdResponse.toString()));
        } else {
            itemEle.setText(mdResponse.toString());
        }

        return elemResponse;
    }

    private static JSONObject generateJSONResponse(List<String> source, List<String> target)
    {
        JSONObject response = new JSONObject();
        JSONArray expandedMacros = new JSONArray();

        // Loops over source.size(). A null expression list from the request would throw here even
        // though expandExpressions tolerates null.
        for (int i = 0; i < source.size(); ++i)
        {
            JSONObject jObj = new JSONObject();
            jObj.put("source", source.get(i));
            jObj.put("target", target.get(i));
            expandedMacros.add(jObj);
        }
        response.put("expandedMacros", expandedMacros);
        return response;
    }

    private List<String> expandExpressions(PlanningEnvironment planEnv, List<String> exprsToExpand)
    {
        List<String> expandedExprs = new ArrayList<String>();
        if (exprsToExpand == null) {
            return expandedExprs;
        }
        for (String exprToExpand : exprsToExpand)
        {
            // A new expander is created for each expression, so no expander state carries from one
            // expression to the next.
            MacroExpander expander = new MacroExpander();
            expandedExprs.add(expander.expand(null, planEnv, exprToExpand));
        }
        return expandedExprs;
    }
}
