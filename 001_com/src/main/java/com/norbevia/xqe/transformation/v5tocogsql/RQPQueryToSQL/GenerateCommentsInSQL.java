/*
 * Builds a comment for the native SQL of an RQPSql node, but only when the configuration enables
 * it. First, the query name held in the "_env" parameter map is brought in line with the node's
 * name. Next, a comment macro is read from configuration, falling back to a built-in default. The
 * macro is expanded against the request's parameters and stored on the enclosing RSAPIDataset.
 * Finally, the node is flagged as processed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.IParameterMaps;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.norbevia.xqe.util.ParameterMapsApp;

import java.util.ArrayList;

public class GenerateCommentsInSQL extends RQPTransformation
{
    /**
     * Set to true on the RQPSql node once apply has stored the comment.
     */
    public static final String PROP_COMMENTS_IN_SQL_APPLIED = "commentsInSQLApplied";
    /**
     * Fallback macro used when the configuration property is absent; it joins request values such
     * as account name, report path, query name and request ID into one string.
     */
    private final String defaultCommentMacro = "#'user=' + $account.defaultName + ' reportPath=' + $reportPath + ' queryName=' + $queryName + ' REMOTE_ADDR=' + $REMOTE_ADDR + ' SERVER_NAME=' + $SERVER_NAME + ' requestID=' + $requestID#";
    
    public GenerateCommentsInSQL()
    {
        mName = "Generate comments in sql.";
        mPassNumbers = new int[] 
           { 62 };
        mTypes = new int[] 
           { RQPNodeTypeEnum.RQPSQL };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RequestEnvironment reqEnv = environment.getRequestEnvironment();
        ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator(environment);
        RQPSql sqlNode = (RQPSql)node;
        
        // If the query name differs from _env.queryName, update that
        // parameter so the comment will display the current query name.
        String val = sqlNode.getName();
        // A node without a name leaves the parameter maps untouched and the macro sees whatever
        // query name was already there.
        if (val != null)
        {
            String queryName = "queryName";
            if (! val.equals(pac.get("_env", queryName)))
            {
                // Only ParameterMapsApp maps named "_env" that already hold a queryName entry are
                // overwritten, each with a one-element list; no map gains a new entry.
                for (IParameterMaps map : pac.getAllMaps())
                {
                    if (map instanceof ParameterMapsApp)
                    {
                        ParameterMapsApp parameterMap = (ParameterMapsApp)map;
                        if ("_env".equals(parameterMap.getMapName()))
                        {
                            if (parameterMap.get(queryName) != null)
                            {
                                ArrayList<String> list = new ArrayList<String>();
                                list.add(val);
                                parameterMap.setArray("_env", queryName, list);
                            }
                        }
                    }
                }
            }
        }
        
        //retrieve macro string from configuration
        String macStr = (String)environment.getMultiRequestContext().fetchXQEConfigurationProperty(
                  "queryPlanning.NativeCommentMacro[@value]", defaultCommentMacro);
        //macro expansion
        MacroExpander expander = new MacroExpander();
        // Expansion runs after the parameter update above, so a $queryName reference resolves to
        // this node's name.
        String comments = expander.expand(node, environment, pac, macStr, 5);
        //add comments property to RSAPIDataset
        RSAPIDataset dataSet = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET); 
        // The comment is kept on the nearest enclosing dataset rather than on the SQL node itself.
        dataSet.setSQLComments(comments);
        //set property on transformation
        node.setPropertyValue(PROP_COMMENTS_IN_SQL_APPLIED, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // The feature is off unless configured; when on, no further condition is checked here, so
        // any node reaching this method passes.
        if (! environment.getMultiRequestContext().fetchBooleanConfiguration(
                "queryPlanning.generateCommentsInNativeSQL[@enabled]", false))
        {
            traceQueryCondition(false, "Comments in native SQL is not enabled.", trace);
            return false;
        }
        
        return true;
    }
}
