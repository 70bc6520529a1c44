package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.HashSet;
import java.util.Set;

/**
 * Disable query reuse for queries that use user-defined functions.
 */
public class DisableQueryReuseForUDF extends RQPTransformation{

    /**
     * The property holds a mutable Set<String> that is shared and added to in place, never
     * replaced once created.
     */
    public static final String PROP_UDF_NAMES ="UDFNames";

    public DisableQueryReuseForUDF() {
        mName = "Disable Query Reuse For User-Defined Functions";
        mPassNumbers = new int[] { 49 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLFUNCTION };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	disableQueryReuseForUDF(node);
        // Reports a change even though no node is added or removed, because only properties on an
        // ancestor change.
        environment.setTreeHasBeenModified();
    }

    /**
     * Set the "query reusable" flag of the enclosing RQPSql to false and add the UDF name
     * to its set of UDF names. Without an enclosing RQPSql, the UDF name is added to the
     * enclosing RQPQuery.
     * 
     * @param node a function or an aggregate node.
     */
    public static void disableQueryReuseForUDF(IXQEQueryNode node) {
        IXQEQueryNode rqpSql = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        String functionName = null;
        // For any other node type the function name stays null and a null entry is added to the
        // set.
        if (node.getType() == SQLNodeTypeEnum.SQLFUNCTION) {
            functionName = ((SQLFunction) node).getFunctionName();
        }
        if (node.getType() == SQLNodeTypeEnum.SQLAGGREGATE) {
            functionName = ((SQLAggregate) node).getFunctionName();
        }
        // Only an enclosing RQPSql is marked not reusable; with only an RQPQuery ancestor the name
        // is recorded without changing any reuse flag, and with neither, nothing happens.
        if(rqpSql != null ) {
            ((RQPSql)rqpSql).setQueryReusable(false);
            addUdfName(rqpSql, functionName);
        } else {
            IXQEQueryNode rqpQuery = node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if(rqpQuery != null) {
                addUdfName(rqpQuery, functionName);
            }
        }
    }
    
    /**
     * Add a UDF name to the set.
     * 
     * @param node a node to which a UDF name set is to be added.
     * @param udfName UDF name to be added to the set.
     */
    public static void addUdfName(IXQEQueryNode node, String udfName) {        
        // The unchecked cast assumes only these helpers write this property.
        Set<String> udfNames = (Set<String>)node.getPropertyValue(PROP_UDF_NAMES);
        if(udfNames == null) {
            udfNames = new HashSet<String>();
            node.setPropertyValue(PROP_UDF_NAMES, udfNames);
        }
        udfNames.add(udfName);        
    }
    
    /**
     * Add a set of UDF names to a node.
     * 
     * @param node a node to which a UDF name set is to be added.
     * @param anotherUdfNameSet a set of UDF names to be merged to the UDF name set of node.
     */
    public static void addUdfName(IXQEQueryNode node, Set<String> anotherUdfNameSet) {
        Set<String> udfSet = (Set<String>)node.getPropertyValue(PROP_UDF_NAMES);
        if(udfSet == null) {
            udfSet = new HashSet<String>();
            node.setPropertyValue(PROP_UDF_NAMES, udfSet);
        }
        // Throws if anotherUdfNameSet is null; an empty set leaves the names unchanged but still
        // creates the property.
        udfSet.addAll(anotherUdfNameSet);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        boolean status = true;
        XQETrace trace = environment.getTrace();
        status = status && super.passesNodeCondition(node, environment);
        // The cast holds because this pass is registered only for type 301033.
        status = status && ((SQLFunction)node).getSubType() == SQLFunction.SubType.UDF;        
        if (status)
            traceQueryCondition(status, "Disable query reuse for the userd-defined function.", trace);
        else
            traceQueryCondition(status, "The function is not a user-defined function.", trace);
        return status;
    }

}
