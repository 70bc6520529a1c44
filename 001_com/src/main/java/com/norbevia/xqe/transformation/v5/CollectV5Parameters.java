package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the V5Parameters of the query set.
 * <br/>
 * 1, collect parameters and put to a map with the parameter name as key
 * 2, for master-detail requests, generate "MultiplePromptsWithSameName" warnings message if parameters with same name in different queries
 */
public class CollectV5Parameters extends Transformation
{
    /**Constructor.*/
    public CollectV5Parameters(int[] passNumbers)
    {
        mName = "Collect V5Parameters.";
        mPassNumbers = passNumbers;
        // INITIAL limits this collection to the first iteration.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
    }
    
    /**
     * Collect V5Parameters
     * 
     * Identify parameter names used in different queries and generate warning messages if any found
     */
    @SuppressWarnings("unchecked")
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Every 201024 node in the index is collected, not only the ones under this query set.
        Collection<IXQEQueryNode> paramList = environment.getNodeIndex().getNodesByType(V5ExpNodeTypeEnum.V5_EXP_PARAMETER);
        Map<String, List<V5Parameter>> v5ParametersMap = new HashMap<String, List<V5Parameter>>();
        Map<String, List<String>> v5ParameterQueryMap = new HashMap<String, List<String>>();
        boolean isMasterDetail = false;
        for (IXQEQueryNode aNode : paramList)
        {
            V5Parameter v5Param = (V5Parameter)aNode;
            String paramName = v5Param.getParameterName();
            String queryName = v5Param.getOriginalQueryName();
            // Once any parameter belongs to a detail query, the check is no longer made.
            if (!isMasterDetail)
            {
                isMasterDetail = environment.getRequestEnvironment().getMasterDetailProvider().isDetailQuery(queryName);
            }
            //collect parameters and query names per parameter name
            if (v5ParametersMap.containsKey(paramName)) 
            {
                //parameter with the same name exists
                v5ParametersMap.get(paramName).add(v5Param);
                // Query names stay unique per parameter, so a size above one means the name
                // appears in several queries.
                if (!v5ParameterQueryMap.get(paramName).contains(queryName))
                {
                    v5ParameterQueryMap.get(paramName).add(queryName);
                }
            }
            else
            {
                List<V5Parameter> paramListSameName = new ArrayList<V5Parameter>();
                paramListSameName.add(v5Param);
                v5ParametersMap.put(paramName, paramListSameName);
                
                List<String> queryNames = new ArrayList<String>();
                queryNames.add(queryName);
                v5ParameterQueryMap.put(paramName, queryNames);
            }
        }
        V5QuerySet v5QuerySet = (V5QuerySet)node;
        v5QuerySet.setV5ParametersMap(v5ParametersMap);
        //
        //issue warnings for the same parameter name in different query
        //
        if (isMasterDetail)
        {
            // Severity 1 marks these messages as warnings, which do not stop planning.
            int aSeverity = 1;
            for (Map.Entry<String, List<String>> entry: v5ParameterQueryMap.entrySet())
            {
                String parameterName = entry.getKey();
                List<String> queryNames = entry.getValue();
                // Sorting makes the query list in the warning come out in a fixed order. With 'Q2'
                // and 'Q1', the message reads "Q1, Q2".
                Collections.sort(queryNames);
                if (queryNames != null && !queryNames.isEmpty() && queryNames.size() > 1)
                {
                    StringBuilder queryNamesList = new StringBuilder();
                    for (String queryName : queryNames)
                    {
                        if (queryNamesList.length() > 0)
                        {
                            queryNamesList.append(", ");
                        }
                        queryNamesList.append(queryName);
                    }
                    //generate warning message for multiple prompts with the same name
                    environment.getResponseMessageFolder().appendPlanningResponseMessage(
                                    new ResponseMessage(aSeverity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                        XQEMessageKeys.WRN_MultiplePromptsWithSameName, 
                                                        parameterName, queryNamesList.toString()));
                }
            }
        }
    }
    
    /**
     * Check if node condition is satisfied
     * @param node - root of AST
     * @param environment - planning environment
     * @return true if this node condition is satisfied
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = true;
        // Only the root qualifies, so one query set gets the full map.
        if (node.getParent() != null)
        {
            //only apply to the root node (parent == null)
            return false;
        }
        return status;
    }
}
