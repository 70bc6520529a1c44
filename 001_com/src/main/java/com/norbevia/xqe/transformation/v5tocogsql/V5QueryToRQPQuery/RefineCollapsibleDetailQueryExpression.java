package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.AbstractV5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.RefineIfThenElseExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
   Refines a detail query whose expression collapses depending on a literal
   master-detail link parameter.
<p>
   For example:
  select [Products].[Product line] from [Cube].[Product List] where if ([Products].[Product type].[Product type] = ?LinkedParam) then([Products].[Product line].[Product line]) else ('')
<p>
   The parameter value is marked as required before planning, the query is
   flagged for replanning when the parameter is a master-detail link, and the
   collapsible expression is replaced with a literal of the same data type.
 */
public class RefineCollapsibleDetailQueryExpression extends RQPTransformation {
    /**
     * Runs only in pass 34, and only on nodes of type 201127, which apply and passesNodeCondition
     * cast to V5BoundParameter.
     */
    public RefineCollapsibleDetailQueryExpression() {
        mName = "RefineCollapsibleDetailQueryExpression";
        mPassNumbers = new int[] { 34 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER };
    }

    /**
       1. mark the parameter value as required before planning
       2. create a placeholder value and replace the collapsible detail query expression with it
     */
    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        V5BoundParameter v5Param = (V5BoundParameter)node;
        RequestEnvironment requestEnv = env.getRequestEnvironment();
        Parameters parameters = requestEnv.getRequestParameters();
        String parameterName = v5Param.getParameterName();
        Parameter parameter = parameters.getParameter(parameterName);
        // Set before any other check, so the value is demanded even when the query is not flagged
        // for replanning below.
        parameter.setParameterValueRequiredBeforePlanning(true);

        // The enclosing RQP query supplies the name that is queued for replanning, so its "name"
        // property must be set by this pass.
        RQPQuery query = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        if (parameter.isMasterDetailLinkParameter()) {
        	requestEnv.addQueryRequiresReplan((String)query.getPropertyValue("name"));
        }

        ArrayList<IXQEQueryNode> allPossibleResults = new ArrayList<IXQEQueryNode>();
        ArrayList<IXQEQueryNode> possibleResults = new ArrayList<IXQEQueryNode>();

        // The result lists are filled but not used here; the call is repeated only to find the
        // expression again, so it relies on passesNodeCondition having seen a non-null result for
        // the same node.
        AbstractV5ValueExpression collapsibleExp = (AbstractV5ValueExpression) getCollapsibleDetailQueryExpression(v5Param, allPossibleResults, possibleResults);
        IDataType dataType = collapsibleExp.getDataType();
        IXQENodeFactory nodeFactory = env.getNodeFactory();
		// The placeholder gets the collapsible expression's data type, so the surrounding
		// expression keeps the type it had before the swap.
		V5LiteralValue dummyValue = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        dummyValue.setDataType(dataType);
        // placeholder value of the expression's data type
		dummyValue.setValue((Value)dataType.createValue());
        // Replaces the whole if, case or sequence expression, not only the parameter node.
        collapsibleExp.exchange(dummyValue);
    }

    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        // The node must be a literal master-detail parameter used in a collapsible expression.
        if (!super.passesNodeCondition(node, env))
            return false;

        XQETrace trace = env.getTrace();
        V5BoundParameter v5Param = (V5BoundParameter)node;

        // Only a literal master-detail parameter qualifies; any other kind falls through to the
        // trace at the end and is rejected.
        if (v5Param.isMasterDetailParameter() && v5Param.isLiteral()) {
            ArrayList<IXQEQueryNode> allPossibleResults = new ArrayList<IXQEQueryNode>();
            ArrayList<IXQEQueryNode> possibleResults = new ArrayList<IXQEQueryNode>();

            IXQEQueryNode collapsibleExpr = getCollapsibleDetailQueryExpression(v5Param, allPossibleResults, possibleResults);
            if (collapsibleExpr == null) {
                traceNodeCondition(false, "the linked parameter is not in collapsible expression", trace);
                return false;
            }
            
            // Not needed when all possible results use the same query subjects and fact streams.
            boolean bNeeded = true;
            // An empty list means the results could not all be determined, so the refinement stays
            // needed.
            if (!allPossibleResults.isEmpty()) {                
                boolean bAllResultUseSameQuerySubjectsAndFactStreams = true;                
                RQPQuery rootQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
                RQPFactManager factManager = rootQuery.getFactManager();
                TreeSet<String> involvedQSs = null;
                TreeSet<String> involvedFSs = null;
                for (IXQEQueryNode aResult : allPossibleResults) {
                    // querySubjects collects this result's query subjects, so each result is
                    // compared by its query subjects and its supporting fact streams.
                    TreeSet<String> querySubjects = new TreeSet<String>();
                    TreeSet<String> factStreams = new TreeSet<String>();
                    // Each call gets this result's own query subject set to fill.
                    List<String> supportingFactStreams = factManager.getSupportingStreams(aResult, querySubjects);
                    for (String stream : supportingFactStreams) {
                        factStreams.add(stream);
                    }                    

                    // The first result sets the baseline, and every later result must match it
                    // exactly.
                    if (involvedQSs == null) {
                        involvedQSs = querySubjects;
                        involvedFSs = factStreams;
                    } else {
                        if (involvedQSs.equals(querySubjects) &&
                            involvedFSs.equals(factStreams)) {
                            continue;
                        }
                        bAllResultUseSameQuerySubjectsAndFactStreams = false;
                        // One differing result is enough to need the refinement, so the loop stops
                        // early.
                        break;
                    }
                }                
                // If every result uses the same streams, collapsing the expression would not
                // change which sources are read, and the transform is skipped.
                bNeeded = !bAllResultUseSameQuerySubjectsAndFactStreams;
            }
            traceNodeCondition(bNeeded, "refine the detail query", trace);
            return bNeeded;
        }

        traceNodeCondition(false, "not a simple literal parameter for master-detail", trace);
        return false;
    }

    
    /**
       Finds the sequence, 'if' or 'case' expression that collapses depending on the parameter.
       The result expressions are added to 'allPossibleResults' (cleared when not every
       result can be determined), and the results reachable through the parameter
       are added to 'possibleResults'.
     e.g.
     select [Products].[Product line] from [Cube].[Product List] where if ([Products].[Product type].[Product type] = ?LinkedParam) then([Products].[Product line].[Product line]) else ('')
     @param v5Param - the bound parameter to look up
     @return the collapsible expression, or null if there is none
*/
    public static IXQEQueryNode getCollapsibleDetailQueryExpression(V5BoundParameter v5Param, List<IXQEQueryNode> allPossibleResults, List<IXQEQueryNode> possibleResults) {
        IXQEQueryNode parent = v5Param.getParent();
        // A parameter directly under a case node is the searched value of a simple case, and that
        // form is handled separately.
        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) {
            return getCollapsibleSearchCaseExpression(parent, v5Param, allPossibleResults, possibleResults);
        }

        IXQEQueryNode booleanExpr = getCollapsibleBooleanExpression(v5Param);
        if (booleanExpr == null)
            return null;

        parent = booleanExpr.getParent();
        // The boolean expression must be the first child, meaning the condition of an if or of a
        // when branch, not a result value.
        if ((parent.getType() != V5ExpNodeTypeEnum.V5_EXP_IF_EXP && 
             parent.getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) ||
            (parent.getChild(0) != booleanExpr))
            return null;

        if (parent.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP) {
            // Without a metadata object among its descendants the expression cannot change which
            // query subjects are used, so it is not collapsible.
            if (!useMetadataObjects(parent))
            {
                return null;
            }
            IXQEQueryNode[] children = parent.getChildren();
            // Child 0 is the condition, and every later child is a possible result, all of them
            // reachable.
            for (int i = 1; i < children.length; i ++) {
                allPossibleResults.add(children[i]);
                possibleResults.add(children[i]);
            }            
            return parent;
        }

        // A when branch has to sit inside a searched case expression before it can be collapsed.
        parent = parent.getParent();

        if (parent.getType() != V5ExpNodeTypeEnum.V5_EXP_CASE_EXP) {
            return null;
        }

        if (!useMetadataObjects(parent))
        {
            return null;
        }

        boolean bReturnAllPossibleResults = true;
        IXQEQueryNode children[] = parent.getChildren();
        for (int i = 0; i < children.length; i ++) {
            // Children that are not when branches, such as an else value, are always possible
            // results.
            if (children[i].getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
                allPossibleResults.add(children[i]);
                possibleResults.add(children[i]);
            } else {
                // the branch condition must be a collapsible boolean expression using the same parameter
                V5BoundParameter paramAsName = getV5BoundParameterSameName(children[i].getChild(0), v5Param.getParameterName());
                // A branch whose condition is not collapsible on the same parameter can still be
                // chosen at run time, so the full result list cannot be trusted.
                if (paramAsName != null && getCollapsibleBooleanExpression(paramAsName) != null) {
                    possibleResults.add(children[i].getChild(1));                    
                } else {
                    bReturnAllPossibleResults = false;
                }
                // Each branch result is recorded even when uncertain, but the list is cleared
                // afterwards if any branch was uncertain.
                allPossibleResults.add(children[i].getChild(1));                
            }
        }

        if (bReturnAllPossibleResults == false)
        {
            // An empty list tells passesNodeCondition that the results are unknown, which keeps
            // the refinement needed.
            allPossibleResults.clear();
        }
        return parent;       
    }


    /** 
     * Returns the boolean expression around the parameter, including any enclosing NOT
     * operators, if it can be collapsed:
     * - for a comparison, the other operand must be a literal;
     * - for a list, at least one value must be a literal, and under an odd number of
     *   NOTs all values must be literals.
     *@param v5Param a bound parameter expression
     *@return the collapsible boolean expression, otherwise null
     */
    protected static  IXQEQueryNode getCollapsibleBooleanExpression(V5BoundParameter v5Param) {
        IXQEQueryNode parentExpr = v5Param.getParent();
        // Only operators accepted by RefineIfThenElseExpression can be evaluated once the
        // parameter value is known.
        if (!RefineIfThenElseExpression.isSupportedOperator(parentExpr, null)) {
            return null;
        }
        int type = parentExpr.getType();
        int nNotSkipped = 0;
        IXQEQueryNode exprSkipNotOP = parentExpr;

        // Climbs through NOT operators, subtype 2 of type 201003, so the whole negated expression
        // is returned and later checked as a child of the enclosing node.
        while (exprSkipNotOP.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP &&
               ((V5LogicalExpression)exprSkipNotOP.getParent()).getSubType() == V5LogicalExpression.SUBTYPE_NOT) {
            exprSkipNotOP = exprSkipNotOP.getParent();
            nNotSkipped ++;
        }

        // Only the parity matters, since two NOTs cancel. For example, three NOTs give 1, which
        // means negated.
        nNotSkipped = nNotSkipped % 2;        

        // This operator type needs no literal-operand check.
        if (type == V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP) {
            return exprSkipNotOP;
        }

        IXQEQueryNode[] children = parentExpr.getChildren();
        if (type == V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP) {
            IXQEQueryNode other = null;
            // The parameter may be on either side of the comparison; if it is on neither, other
            // stays null and the result is null.
            if (children[0] == v5Param) {
                other = children[1];
            } else if (children[1] == v5Param) {
                other = children[0];
            }

            if (other != null && isLiteral(other)) 
                return exprSkipNotOP;
            return null;
        }

        boolean bCheckLiteralInIN = false;        
        // Child 0 is the tested value and children from 1 on are the list; in the plain case one
        // literal member can make the test true.
        if (nNotSkipped == 0) {
            // at least one of the values must be a literal
            for (int i = 1; i < children.length; i ++) {
                if (isLiteral(children[i])) {
                    bCheckLiteralInIN = true;
                    break;
                }
            }
        } else {
            // negated: all of the values must be literals
            boolean bHasNonLiteral = false;
            // Under negation a single non-literal member keeps the outcome unknown, so all members
            // must be literals. An empty list gives null.
            for (int i = 1; i < children.length; i ++) {
                if (!isLiteral(children[i])) {
                    bHasNonLiteral = true;
                } else {
                    bCheckLiteralInIN = true;
                }
            }
            if (bHasNonLiteral) {
                bCheckLiteralInIN = false;
            }
        }

        if (bCheckLiteralInIN) {
            return exprSkipNotOP;
        }
        return null;
    }

    /**
       Handles a case expression whose first child is the parameter.
       It is collapsible when at least one branch condition is a literal and the
       expression uses metadata objects.
     */
    protected static IXQEQueryNode getCollapsibleSearchCaseExpression(IXQEQueryNode caseExpr, V5BoundParameter v5Param, List<IXQEQueryNode> allPossibleResults, List<IXQEQueryNode> possibleResults) {
        
        // A case needs the searched value plus at least one branch.
        if (caseExpr.getNumberChildren() >= 2) {
            if (caseExpr.getChild(0) == v5Param) {
                IXQEQueryNode ret = null;
                boolean bReturnAllPossibleResults = true;
                IXQEQueryNode[] children = caseExpr.getChildren();
                for (int i = 1; i < children.length; i ++) {
                    if (children[i].getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
                        allPossibleResults.add(children[i]);
                        possibleResults.add(children[i]);
                    } else {
                        // In a simple case the when child 0 is the value being compared, and only
                        // a literal one can be matched once the parameter is known.
                        if (isLiteral(children[i].getChild(0))) {
                            ret = caseExpr;
                            possibleResults.add(children[i].getChild(1));                        
                        } else {
                            bReturnAllPossibleResults = false;
                        }
                        allPossibleResults.add(children[i].getChild(1));                        
                    }                    
                }                

                // Without any literal branch the case cannot collapse, and the partly filled lists
                // are left as they are for the caller.
                if (ret == null)
                {
                    return null;
                }

                if (!useMetadataObjects(caseExpr))
                {
                    return null;
                }

                if (bReturnAllPossibleResults == false) {
                    allPossibleResults.clear();
                }

                return ret;
            }
        }
        return null;
    }

    protected static boolean isLiteral(IXQEQueryNode node) {
        int type = node.getType();
        if (type == V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL ||
            type == V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
            return true;
        } else if (type == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {
            return ((V5Parameter)node).isLiteral();
            
        } else if (type == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER) {
            return ((V5BoundParameter)node).isLiteral();        
        }
        return false;
    }

    protected static boolean useMetadataObjects(IXQEQueryNode expr) {
        int[] types = new int[3];
        types[0] = V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER;
        types[1] = V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE;
        types[2] = V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE;
        // The boolean argument is passed through unchanged to the descendant search.
        return expr.getDescendantsOfTypes(types, true).length > 0;
    }

    
    protected static V5BoundParameter getV5BoundParameterSameName(IXQEQueryNode expr, String name) {
        IXQEQueryNode[] params = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, true);
        for (IXQEQueryNode p : params) {
            if (name.equals(((V5BoundParameter)p).getParameterName()))
                return (V5BoundParameter) p;
        }
        return null;
    }
}
// vim:ts=4:sts=4:sw=4:et:wrap:
